package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceXmlParserTest {

    private static ResourceXmlParser parsed(String xml) throws Exception {
        ResourceXmlParser parser = new ResourceXmlParser();
        parser.parse(xml);
        return parser;
    }

    /** An error element under root is a failure carrying its text; a result element means "ok". */
    @Test
    public void errorAndResult() throws Exception {
        ResourceXmlParser error = parsed("<root><error>token error</error></root>");
        assertTrue(error.hasError());
        // getResult returns the error text itself, through the same getter that gives "ok" on
        // success.
        assertEquals("token error", error.getResult());

        ResourceXmlParser ok = parsed("<root><result>1</result></root>");
        assertFalse(ok.hasError());
        // The text of result ("1") is not returned. A result element gives "ok".
        assertEquals("ok", ok.getResult());
    }

    /** Property rows map id to name/value when all three are given; users ids are kept as 7 digits. */
    @Test
    public void propertyRowsGiveNestedValuesKeysAndLastId() throws Exception {
        ResourceXmlParser parser = parsed("<root>"
                + "<resource><id>5</id><users_id>42</users_id><name>TRANSFER_CODE</name><value>ABC123</value>"
                + "<created>2020-01-01 10:00:00</created><modified/></resource>"
                + "<resource><id>6</id><users_id>7</users_id><name>TRANSFER_CODE</name><value></value></resource>"
                + "</root>");

        // Only row 5 has an id, a name and a non-empty value. Row 6's empty value keeps it out of
        // the map.
        assertEquals(Collections.singletonMap("5", Collections.singletonMap("TRANSFER_CODE", "ABC123")),
                parser.getNestedValues());
        // users_id is zero padded to 7 digits: 42 becomes 0000042 and 7 becomes 0000007. Every row
        // adds a key, including the one left out of the map.
        assertEquals(Arrays.asList("0000042", "0000007"), parser.getKeys());
        // The last id is the id of the final row read.
        assertEquals("6", parser.getLastId());
    }

    /** An upload answers with a bare id under root. */
    @Test
    public void bareIdIsTheLastId() throws Exception {
        assertEquals("31", parsed("<root><id>31</id></root>").getLastId());
    }
}
