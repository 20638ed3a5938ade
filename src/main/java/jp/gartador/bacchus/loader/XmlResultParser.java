/*
 * Walks an XML string with a pull parser and reports its structure to subclass hooks: onValue for
 * text, onCloseTag when a tracked parent ends, and onOpenTag for children under a resource
 * element. A list of enclosing tag names keeps track of parents. A tag joins that list only once a
 * child opens inside it, so leaf elements are reported by name in onValue but never pushed.
 */
package jp.gartador.bacchus.loader;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResultParser {
    HashMap<String, Object> values = new HashMap<>();

    /**
     * The three hooks do nothing by default, and subclasses override only the ones they need.
     */
    protected void onOpenTag(String name){}

    protected void onValue(String tag, String name, String value){}

    protected void onCloseTag(String name){}

    public void parse(String content) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content.toString()));
        int event = parser.getEventType();
        String lastTag="";
        List<String> tagList = new ArrayList<String>();
        while (event != XmlPullParser.END_DOCUMENT) {
            if( event == XmlPullParser.START_DOCUMENT
                    || event == XmlPullParser.END_DOCUMENT ){
                //NOP
            } else if( event == XmlPullParser.START_TAG ){
                // Example: for <item><name>A</name></item>, item is pushed when name opens. The
                // text A gives onValue("item", "name", "A"), the end of name fires nothing, and
                // the end of item fires onCloseTag("item") and pops it.
                if( !lastTag.equals("") && !lastTag.equals( "resource" ) ){
                    tagList.add(lastTag);
                }
                // A "resource" tag is never pushed, so when a child opens inside it the current
                // top of tagList, if any, is reported as opened.
                if( lastTag.equals("resource") && !tagList.isEmpty() ){
                    onOpenTag(tagList.get(tagList.size()-1));
                }
                lastTag = parser.getName();
            } else if( event == XmlPullParser.END_TAG ){
                if( tagList.size() != 0
                        && (tagList.get(tagList.size()-1).equals(parser.getName())
                            || parser.getName().equals("resource") ) ){
                    onCloseTag(tagList.get(tagList.size()-1));
                }
                if( !tagList.isEmpty() && tagList.contains(parser.getName())){
                    // remove(Object) drops the first match, which for nested tags with the same
                    // name is the outermost one.
                    tagList.remove(parser.getName());
                }
                // Clearing lastTag means text after a closing tag, such as whitespace between
                // elements, reaches onValue with an empty name.
                lastTag = "";
            } else if( event == XmlPullParser.TEXT ){
                if( !tagList.isEmpty()){
                    onValue(tagList.get(tagList.size()-1), lastTag, parser.getText());
                } else {
                    onValue("", lastTag, parser.getText());
                }
            } else {
                //NOP
            }
            event = parser.next();
        }
    }
}
