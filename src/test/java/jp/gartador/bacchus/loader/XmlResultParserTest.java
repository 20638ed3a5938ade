/*
 * Checks the callbacks XmlResultParser makes while walking a result document. A test subclass
 * turns each callback into a string, and the tests compare the strings in order. Values directly
 * under the root are reported with the tag "root". Each resource element opens and closes an item
 * named after its enclosing list, or "root" at the top level. The last close belongs to the root
 * element itself.
 */
package jp.gartador.bacchus.loader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlResultParserTest {

    /**
     * The anonymous subclass is the only receiver of events. Whitespace-only values are dropped,
     * so text between indented tags cannot add entries.
     */
    private static List<String> events(String xml) throws Exception {
        final List<String> events = new ArrayList<>();
        new XmlResultParser() {
            @Override protected void onOpenTag(String name) { events.add("open " + name); }
            @Override protected void onValue(String tag, String name, String value) {
                if (!value.trim().isEmpty()) events.add(tag + "/" + name + "=" + value);
            }
            @Override protected void onCloseTag(String name) { events.add("close " + name); }
        }.parse(xml);
        return events;
    }

    /** Root scalars come under "root"; each top-level resource opens and closes an item under "root". */
    @Test
    public void rootScalarsAndTopLevelRecords() throws Exception {
        // Both resources open under "root" because they sit directly in the root. The trailing
        // "close root" is the root element closing.
        assertEquals(Arrays.asList("root/result=ok",
                        "open root", "root/id=1", "close root",
                        "open root", "root/id=2", "close root", "close root"),
                events("<root><result>ok</result><resource><id>1</id></resource><resource><id>2</id></resource></root>"));
    }

    /** A named list reports its name; a list nested in a record returns to the record after it. */
    @Test
    public void namedAndNestedLists() throws Exception {
        // Each list closes twice: once for its resource and once for the list element. After
        // "histories" closes, name=a is reported under "root" again, because the parser has
        // returned to the outer record.
        assertEquals(Arrays.asList("open coupons", "coupons/id=7", "close coupons", "close coupons",
                        "open root", "root/id=1", "open histories", "histories/change_to=2", "close histories",
                        "close histories", "root/name=a", "close root", "close root"),
                events("<root><coupons><resource><id>7</id></resource></coupons>"
                        + "<resource><id>1</id><histories><resource><change_to>2</change_to></resource></histories>"
                        + "<name>a</name></resource></root>"));
    }

    @Test
    public void indentationDoesNotChangeTheShape() throws Exception {
        String compact = "<root><app_name>A</app_name><shop><resource><id>3</id><shop_name>S</shop_name></resource></shop></root>";
        String indented = "<root>\n  <app_name>A</app_name>\n  <shop>\n    <resource>\n      <id>3</id>\n"
                + "      <shop_name>S</shop_name>\n    </resource>\n  </shop>\n</root>\n";
        // Whitespace around tags, if reported at all, is filtered out in events, so both documents
        // must give identical event lists.
        assertEquals(events(compact), events(indented));
    }
}
