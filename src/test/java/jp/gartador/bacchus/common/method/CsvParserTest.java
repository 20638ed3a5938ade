package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CsvParserTest {

    /** The shop CSV import keeps a quoted comma inside its field and then strips the quotes. */
    @Test
    public void quotedCommaStaysInItsField() {
        // Only a comma outside quotes splits a field, so this line has three fields, not four.
        List<String> fields = CsvParser.parseLine("1,\"Tokyo, Shibuya\",x");

        assertEquals(3, fields.size());
        assertEquals("Tokyo, Shibuya", CsvParser.stripQuotes(fields.get(1)));
    }

    /** A record ends in an empty column and a CRLF; the count of 21 columns depends on both. */
    @Test
    public void trailingEmptyFieldIsKeptAndCarriageReturnDropped() {
        // The comma before the \r opens a third, empty field, and the \r does not end up in it.
        assertEquals(Arrays.asList("a", "b", ""), CsvParser.parseLine("a,b,\r"));
    }

    /** A line break inside quotes leaves the first physical line short, so the import joins the next one. */
    @Test
    public void openQuoteSwallowsTheRestOfTheLine() {
        // The unclosed quote keeps the comma between x and y inside the second field: 2 fields,
        // not 3.
        assertEquals(2, CsvParser.parseLine("a,\"x,y").size());
    }
}
