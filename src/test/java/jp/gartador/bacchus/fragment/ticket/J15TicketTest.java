package jp.gartador.bacchus.fragment.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.G3;
import jp.gartador.bacchus.testing.AppHarness;

/** J15: see the tickets and use one; get a ticket by scanning its QR code. */
@RunWith(RobolectricTestRunner.class)
public class J15TicketTest {
    private AppHarness app;
    /** Server state: the user's tickets (users_tickets id to name) and units used of each. */
    private final Map<Integer, String> tickets = new ConcurrentHashMap<>(Map.of(31, "Coffee ticket"));
    private final Map<Integer, Integer> used = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // a shop with tickets and the standard layout (no app_customize): its HISTORY tab is the ticket tab
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        G3.noCustomize(app);
        app.api.on("apps_request", G3.APPS + "<ticket_flag>1</ticket_flag></root>");
        G3.common(app, new String[0], "common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "ja/ticket/ticket_list-noimg",
                "ja/ticket/ticket_hanko_finished", "ja/ticket/ticket_hanko_finished_small",
                "ja/ticket/ticket_mv_default", "ja/point/point_popup_close");
        app.api.on("ticket_request", r -> {
            StringBuilder xml = new StringBuilder("<root>");
            tickets.forEach((id, name) -> {
                int n = used.getOrDefault(id, 0);
                xml.append("<resource><id>").append(id).append("</id><tickets_id>").append(id + 100)
                        .append("</tickets_id><name>").append(name).append("</name><bg_color>ffcc00</bg_color><inventory_quantity>")
                        .append(3 - n).append("</inventory_quantity><used_quantity>").append(n)
                        .append("</used_quantity><availabled_at>2020-01-01 00:00:00</availabled_at>")
                        .append("<expired_at>2099-12-31 00:00:00</expired_at><keep_display_on>0</keep_display_on>")
                        .append("<is_new>0</is_new><barcode_number>1234567890128</barcode_number><onetime>0</onetime>");
                if (n > 0) {
                    xml.append("<histories><resource><change_to>-").append(n)
                            .append("</change_to><created>2020-06-01 12:00:00</created></resource></histories>");
                }
                xml.append("</resource>");
            });
            return new MockResponse().setBody(xml.append("</root>").toString());
        });
        app.api.on("ticket", r -> {
            String body = r.getBody().clone().readUtf8();
            if (r.getPath().startsWith("/ticket/use/")) { // users_tickets_id=31&use_quantity=1
                String[] p = body.replaceAll("[a-z_]+=", "").split("&");
                used.merge(Integer.valueOf(p[0]), Integer.valueOf(p[1]), Integer::sum);
            } else if (body.equals("qr_code=tk42")) { // a shop's ticket QR code
                tickets.put(32, "Lunch ticket");
            } else {
                return new MockResponse().setBody("<root><error>unknown</error></root>");
            }
            return new MockResponse().setBody("<root><result>ok</result></root>");
        });
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The ticket tab lists the ticket; its detail shows 3 unused units; the shop presses the last
     * unit with two fingers and confirms: one unit is used on the server and shown as used.
     */
    @Test
    public void userUsesTicket() {
        app.launchToTop();
        G3.tapFooter(app, R.id.menu_frame);
        G3.screen(app, "fragment_ticket_list");
        View row = G3.waitText(app, "fragment_ticket_list", "Coffee ticket");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();

        TicketDetailFragment detail = (TicketDetailFragment) G3.screen(app, "fragment_ticket_detail");
        app.waitFor("units", () -> detail.listView != null && detail.listView.getAdapter() != null);
        ListView units = detail.listView;
        assertEquals(4, units.getAdapter().getCount()); // the header and 3 units
        View last = ((ViewGroup) units.getAdapter().getView(3, null, units).findViewById(R.id.ticketLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new int[] {0, 1}, new MotionEvent.PointerCoords[] {coords(10), coords(60)}, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        G3.dialog(app, "チケットを1枚").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the detail reloads: the last unit shows the day it was used
        app.waitFor("used unit", () -> G3.text(units.getAdapter().getView(3, null, units), "20. 06. 01") != null);
        assertEquals(1, (int) used.get(31));
        G3.assertSent(app, "ticket", "users_tickets_id=31&use_quantity=1");
        assertEquals("/ticket/use/apps_id/" + AppHarness.APP_ID, app.api.last("ticket").getPath());
    }

    /** The list's QR button opens the scanner; a scanned ticket code gets the ticket, and the list shows it. */
    @Test
    public void userGetsTicketByQrCode() {
        app.launchToTop();
        G3.tapFooter(app, R.id.menu_frame);
        TicketListFragment list = (TicketListFragment) G3.screen(app, "fragment_ticket_list");
        G3.waitText(app, "fragment_ticket_list", "Coffee ticket");
        for (ImageView v : G3.views(list.getView(), ImageView.class)) { // the QR button
            if (v.getClass() == ImageView.class && v.hasOnClickListeners() && v.getParent() == list.getView()) v.performClick();
        }
        G3.screen(app, "fragment_ticket_qrcode");
        // what the scanner posts for a code it read
        Bundle scan = new Bundle();
        scan.putString("QRCODE_ID", "tk42");
        app.controller.get().sendEvent("TicketQRCodeCameraFragment", "qrcode_ticket", scan);

        G3.waitText(app, "fragment_ticket_list", "Lunch ticket");
        assertEquals("qr_code=tk42", G3.sent(app, "ticket"));
        assertEquals("/ticket/qrcode/apps_id/" + AppHarness.APP_ID, app.api.last("ticket").getPath());
    }

    private static MotionEvent.PointerCoords coords(float x) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = 10;
        return c;
    }
}
