/*
 * Reads a maintenance flag and its message from the root of an XML reply. reset restores the
 * defaults, not in maintenance and no text, between replies.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

public class MaintenanceData extends XmlResultParser
{
    private String dataName = "MaintenanceData";
    private boolean maintenance = false;
    private String text = "";

    public void reset(){
        maintenance = false;
        text = "";
    }

    @Override
    protected void onOpenTag(String name)
    {
    }

    @Override
    protected void onValue(String tagPath, String name, String value)
    {
        try
        {
            if(tagPath.equals("root")){
                if(name.equals("maintenance_flg"))
                {
                    // Only the exact text "1" turns maintenance on, and any other value turns it
                    // off. A null value throws and is dropped by the catch, leaving the flag as it
                    // was.
                    if(value.equals("1")) maintenance = true;
                    else maintenance = false;
                }else if (name.equals("maintenance_text")){
                    text = value;
                }
            }
        }
        catch(Exception e){}
    }

    public boolean isMaintenance(){
        return maintenance;
    }

    public String getText(){
        return text;
    }
}
