/*
 * Reads only the root result_code from an XML reply and keeps it as text; every other value is
 * ignored. The code stays null until that tag is seen, so reset must be called before the object
 * is reused for another reply.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

public class NetworkRequest extends XmlResultParser
{
    private String resultCode;
    private String loginTag = "MycarLoginData";
    private String pendingValue;

    public void reset(){
        resultCode = null;
        pendingValue = null;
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
            e.printStackTrace();
        }
    }

    /**
     * Null when no root result_code has been seen since the last reset.
     */
    public String getResultCode()
    {
        return resultCode;
    }

    @Override
    protected void onCloseTag(String name)
    {
        // Only hands the tag to the base parser.
        super.onCloseTag(name);
    }
}
