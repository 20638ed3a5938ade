/*
 * Robolectric tests of TicketList, each parsing tickets under one root element and then calling
 * one step: keepActive, markExpired, sortByStatus or expandOneTime. The helpers build ticket
 * resources and read ids back in list order, so each expected result is a list of ids. PAST and
 * FUTURE lie far on either side of the current time.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    private static final String PAST = "2000-01-01 00:00:00";
    private static final String FUTURE = "2099-01-01 00:00:00";

    /**
     * Builds a ticket resource with the given id and a tickets_id of 100 plus that id, followed by
     * the given fields; ticket 3 gets tickets_id 103.
     */
    private static String ticket(int id, String fields) {
        return "<resource><id>" + id + "</id><tickets_id>" + (100 + id) + "</tickets_id>" + fields + "</resource>";
    }

    private static TicketList parsed(String... tickets) throws Exception {
        TicketList list = new TicketList();
        list.parse("<root>" + String.join("", tickets) + "</root>");
        return list;
    }

    private static List<Integer> ids(TicketList list) {
        List<Integer> ids = new ArrayList<>();
        for (TicketList.Ticket t : list.getTickets()) ids.add(t.getId());
        return ids;
    }

    /** Histories nested in a ticket belong to that ticket; fields after them still reach the ticket. */
    @Test
    public void nestedHistoriesBelongToTheirTicket() throws Exception {
        // The histories block comes before name and bg_color, so parsing must return to the ticket
        // once the nested resources end.
        TicketList list = parsed(ticket(1, "<histories><resource><change_to>1</change_to><created>" + PAST + "</created></resource>"
                        + "<resource><change_to>2</change_to><created>" + PAST + "</created></resource></histories>"
                        + "<name>Lunch</name><bg_color>fff</bg_color>"),
                ticket(2, "<name>Dinner</name>"));

        TicketList.Ticket first = list.getTickets().get(0);
        assertEquals(2, first.getHistories().size());
        assertEquals(2, first.getHistories().get(1).getChangeTo());
        assertEquals("Lunch", first.getName());
        assertEquals("000000", first.getBgColor());
        assertEquals(0, list.getTickets().get(1).getHistories().size());
    }

    /** A ticket shows once it is available, or before that when it is flagged to keep showing. */
    @Test
    public void onlyAvailableOrKeptTicketsStay() throws Exception {
        // Ticket 1 is available and stays; 2 is not yet available and not flagged, so it goes; 3
        // is not yet available but flagged, so it stays; 4 is flagged but has no availability time
        // and goes too.
        TicketList list = parsed(ticket(1, "<availabled_at>" + PAST + "</availabled_at><keep_display_on>0</keep_display_on>"),
                ticket(2, "<availabled_at>" + FUTURE + "</availabled_at><keep_display_on>0</keep_display_on>"),
                ticket(3, "<availabled_at>" + FUTURE + "</availabled_at><keep_display_on>1</keep_display_on>"),
                ticket(4, "<keep_display_on>1</keep_display_on>"));

        list.keepActive();
        assertEquals(Arrays.asList(1, 3), ids(list));
    }

    /** A ticket expires once its expiry time has passed; one without expiry never does. */
    @Test
    public void expiresAfterItsExpiryTime() throws Exception {
        // Ticket 1 expires in the future, 2 in the past and 3 has no expiry field, giving not
        // expired, expired and not expired.
        TicketList list = parsed(ticket(1, "<expired_at>" + FUTURE + "</expired_at>"),
                ticket(2, "<expired_at>" + PAST + "</expired_at>"), ticket(3, ""));

        list.markExpired();

        assertFalse(list.getTickets().get(0).isExpired());
        assertTrue(list.getTickets().get(1).isExpired());
        assertFalse(list.getTickets().get(2).isExpired());
    }

    /** Usable tickets come first (newest first), then expired ones, then used-up ones by last use. */
    @Test
    public void usableThenExpiredThenUsedUp() throws Exception {
        String used = "<histories><resource><change_to>0</change_to><created>%s</created></resource></histories>";
        TicketList list = parsed(
                ticket(1, "<inventory_quantity>0</inventory_quantity>" + String.format(used, "2020-01-01 00:00:00")),
                ticket(2, "<inventory_quantity>1</inventory_quantity><created>2020-01-01 00:00:00</created>"),
                ticket(3, "<inventory_quantity>1</inventory_quantity><expired_at>" + PAST + "</expired_at>"),
                ticket(4, "<inventory_quantity>0</inventory_quantity>" + String.format(used, "2020-05-01 00:00:00")),
                ticket(5, "<inventory_quantity>1</inventory_quantity><created>2020-06-01 00:00:00</created>"));

        // markExpired runs before the sort, as the expected order puts ticket 3, whose expiry has
        // passed, in the middle group.
        list.markExpired();
        list.sortByStatus();
        // Usable tickets 5 and 2 come first, ordered by creation with the later one first; then
        // expired ticket 3; then used-up 4 before 1, since 4's last change to 0 is later.
        assertEquals(Arrays.asList(5, 2, 3, 4, 1), ids(list));
    }

    /** A one-time ticket becomes a parent plus one child per remaining unit; used children take a history each. */
    @Test
    public void oneTimeTicketIsSplitIntoUnits() throws Exception {
        // Ticket 1 is one-time with inventory 2, one unit used and one history; ticket 2 is not
        // one-time and must stay a single entry with inventory 3.
        TicketList list = parsed(ticket(1, "<onetime>1</onetime><inventory_quantity>2</inventory_quantity><used_quantity>1</used_quantity>"
                + "<histories><resource><change_to>0</change_to><created>2020-05-01 00:00:00</created></resource></histories>"),
                ticket(2, "<onetime>0</onetime><inventory_quantity>3</inventory_quantity>"));

        list.expandOneTime();

        List<TicketList.Ticket> t = list.getTickets();
        // Children follow right after their parent: two children for inventory 2, then ticket 2
        // unchanged.
        assertEquals(Arrays.asList(1, 1, 1, 2), ids(list));
        TicketList.Ticket parent = t.get(0);
        assertEquals(1, parent.getInventoryQuantity());
        assertEquals(2, parent.getChildren().size());
        assertSame(parent, t.get(1).getParent());
        assertEquals(1, t.get(1).getInventoryQuantity());
        // The second child carries the used unit and takes the single history, while the first
        // child has inventory 1.
        assertEquals(1, t.get(2).getUsedQuantity());
        assertEquals(1, t.get(2).getHistories().size());
        assertEquals(3, t.get(3).getInventoryQuantity());
    }
}
