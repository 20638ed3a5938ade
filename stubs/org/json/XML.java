// Stand-in for JSON-java's org.json.XML (org.json:json would clash with Android's own org.json).
// Own code on Android's org.json and XmlPullParser, with JSON-java's mapping: an element becomes
// a key; its attributes and child elements become keys of its object, repeated keys an array;
// its text goes under "content", or is the value itself when the element holds nothing else; an
// empty element is ""; text and attribute values that read as booleans, null or numbers are
// turned into them (CDATA text stays a string).
package org.json;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        Deque<JSONObject> open = new ArrayDeque<>();
        open.push(new JSONObject());
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(string));
            for (int t = parser.nextToken(); t != XmlPullParser.END_DOCUMENT; t = parser.nextToken()) {
                if (t == XmlPullParser.TEXT || t == XmlPullParser.ENTITY_REF || t == XmlPullParser.IGNORABLE_WHITESPACE) {
                    text.append(parser.getText());
                    continue;
                }
                String content = text.toString().trim();
                text.setLength(0);
                if (open.size() > 1 && content.length() > 0) {
                    open.peek().accumulate("content", stringToValue(content));
                }
                if (t == XmlPullParser.CDSECT) {
                    if (open.size() > 1 && parser.getText().length() > 0) {
                        open.peek().accumulate("content", parser.getText());
                    }
                } else if (t == XmlPullParser.START_TAG) {
                    JSONObject element = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.accumulate(parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
                    }
                    open.push(element);
                } else if (t == XmlPullParser.END_TAG) {
                    JSONObject element = open.pop();
                    Object value = element;
                    if (element.length() == 0) {
                        value = "";
                    } else if (element.length() == 1 && element.has("content")) {
                        value = element.get("content");
                    }
                    open.peek().accumulate(parser.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
        return open.getLast();
    }

    private static Object stringToValue(String s) {
        if (s.isEmpty()) {
            return s;
        }
        if (s.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (s.equalsIgnoreCase("null")) {
            return JSONObject.NULL;
        }
        char c = s.charAt(0);
        if ((c >= '0' && c <= '9') || c == '-') {
            try {
                return stringToNumber(s);
            } catch (NumberFormatException e) {
                // not a number: stays a string
            }
        }
        return s;
    }

    private static Number stringToNumber(String s) {
        if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0 || s.equals("-0")) {
            try {
                BigDecimal d = new BigDecimal(s);
                return s.charAt(0) == '-' && d.signum() == 0 ? (Number) (-0.0) : d;
            } catch (NumberFormatException e) {
                Double d = Double.valueOf(s);
                if (d.isNaN() || d.isInfinite()) {
                    throw e;
                }
                return d;
            }
        }
        // leading zeros ("007", "-01") keep the text as it is
        int digit = s.charAt(0) == '-' ? 1 : 0;
        if (s.length() > digit + 1 && s.charAt(digit) == '0' && Character.isDigit(s.charAt(digit + 1))) {
            throw new NumberFormatException(s);
        }
        BigInteger i = new BigInteger(s);
        if (i.bitLength() <= 31) {
            return i.intValue();
        }
        if (i.bitLength() <= 63) {
            return i.longValue();
        }
        return i;
    }
}
