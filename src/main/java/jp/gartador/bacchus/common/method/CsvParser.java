package jp.gartador.bacchus.common.method;

import java.util.ArrayList;
import java.util.List;

/**
 * CSV parser which can take ','-separated text and split it into fields. It
 * handles quotedelimitered fields with escaped quotation marks within the text
 *
 */
public class CsvParser {
    /**
     * Return a list containing each of the individual fields in line as a
     * string.
     *
     * @param line text of a CSV line
     * @return a list containing the individual fields of the line (without
     *         delimiters)
     */
    public static List<String> parseLine(String line) {
        // Quotes that start a field are dropped, except that a field not at the start of the line
        // keeps its opening quote.
        return parseFields(line, ',', '\"');
    }

    /**
     * Splits line on separator, treating text between quote characters as
     * part of a single field.
     *
     * @param line text of a CSV line
     * @param separator field separator (a space means ',')
     * @param quote quote character (a space means '"')
     * @return the individual fields of the line
     */
    private static List<String> parseFields(String line,
                                            char separator, char quote) {

        List<String> retList = new ArrayList<String>();
        // If the line is blank then return empty list
        if (line == null || line.isEmpty()) {
            // An empty or null line gives an empty list, not one empty field.
            return retList;
        }
        if (quote == ' ')
            quote = '"';
        if (separator == ' ')
            separator = ',';

        StringBuffer currentString = new StringBuffer();
        boolean inquotes = false;
        boolean containsQuotes = false;
        boolean currentStringEscaped = false;

        char[] chars = line.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (inquotes) {
                if (chars[i] == quote) {
                    inquotes = false;
                    // A closing quote ends quoted mode without being added to the field.
                    currentStringEscaped = false;
                } else {
                    if (chars[i] == '"') {
                        // Only the first of back-to-back inner quotes is kept, so a doubled quote
                        // is added once.
                        if (!currentStringEscaped) {
                            currentString.append(chars[i]);
                            currentStringEscaped = true;
                        }
                    } else {
                        currentString.append(chars[i]);
                    }
                }
                containsQuotes = true;
            } else {
                if (chars[i] == quote) {
                    // Reads chars[0], so whether a field keeps its quote depends on the first line
                    // character.
                    if (chars[0] != '"' && quote == '"') {
                        currentString.append('"');
                    }
                    if (containsQuotes) {
                        currentString.append('"');
                    }
                    inquotes = true;
                } else {
                    if (chars[i] == separator) {
                        retList.add(currentString.toString());
                        currentString = new StringBuffer();
                        containsQuotes = false;
                    } else {
                        // Carriage returns outside quotes are dropped, which trims a CRLF ending.
                        if (chars[i] != '\r') {
                            currentString.append(chars[i]);
                        }
                    }
                }
            }



        }
        // The last field is always added, so "a," gives two fields.
        retList.add(currentString.toString());
        return retList;
    }

    /**
     * Removes every double quote; s must not be null.
     */
    public static String stripQuotes(String s) {
        final String qq = "\"";
        if (!s.contains(qq)) {
            return s;
        }

        return stripQuotes(s.replace(qq, ""));
    }
}
