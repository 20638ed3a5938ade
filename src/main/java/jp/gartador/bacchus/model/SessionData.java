/*
 * Keeps the root result_code of an XML reply as text and ignores all other values. reset sets it
 * back to null, which is also what getResultCode returns when the reply has no such tag.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

public class SessionData extends XmlResultParser
{
    private String resultCode;

    public void reset(){
        resultCode = null;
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
            if(tagPath.equals("root"))
            {
                if(name.equals("result_code"))
                {
                    resultCode = value;
                }
            }
        }
        catch(Exception e)
        {
            // Errors are printed and not passed on, so a failed value leaves resultCode unchanged.
            e.printStackTrace();
        }
    }

    public String getResultCode()
    {
        return resultCode;
    }

    @Override
    protected void onCloseTag(String name)
    {
        super.onCloseTag(name);
    }
}
