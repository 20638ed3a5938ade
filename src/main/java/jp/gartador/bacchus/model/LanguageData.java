/*
 * Collects a comma-separated "languages" value from an XML reply into a list shared by all
 * instances. reset must run before parsing, because onValue adds to the list that reset creates
 * and any exception is silently dropped.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.loader.XmlResultParser;

public class LanguageData extends XmlResultParser
{
    String rawLanguages;
    /**
     * Static, so every instance and every caller of getLanguages sees the same list.
     */
    public static List<String> languages;

    public void reset(){
        if(languages!=null && languages.size() != 0) languages.clear();
        languages = new ArrayList<String>();
    }

    @Override
    protected void onValue(String tagPath, String name, String value)
    {
        try
        {
            if(tagPath.equals("languages") && name.equals("languages"))
            {
                rawLanguages = value;
                // Parts are not trimmed: "ja, en" gives "ja" and " en".
                for(String str : rawLanguages.split(","))
                {
                    languages.add(str);
                }
            }
        }
        catch(Exception e){}
    }

    public List<String> getLanguages(){
        return languages;
    }
}
