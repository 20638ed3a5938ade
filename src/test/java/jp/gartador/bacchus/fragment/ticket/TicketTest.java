/*
 * Drives the ticket screens through AppHarness and ScreenSteps against a seeded fake server. setUp
 * makes the shop's HISTORY tab the ticket tab, turns tickets on and grants the camera permission.
 * One test opens the coffee ticket, uses its last unit with a two-finger press and checks the
 * request and the reloaded detail. The other tests reach the QR scanner through openScanner and
 * feed it decoded codes. Every test launches the app anew, and tearDown closes the harness after
 * each one.
 */
package jp.gartador.bacchus.fragment.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.ScreenSteps;
import jp.gartador.bacchus.testing.AppHarness;

/** See the tickets and use one; get a ticket by scanning its QR code. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // a shop with tickets and the standard layout (no app_customize): its HISTORY tab is the ticket tab
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        // Keeps the standard layout, so the menu_navigation entry above decides which footer tab
        // leads to the ticket list.
        ScreenSteps.noCustomize(app);
        // Without this app flag set to "1" the shop has no tickets to show.
        app.apps.put("ticket_flag", "1");
        app.common("common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "ja/ticket/ticket_list-noimg",
                "ja/ticket/ticket_hanko_finished", "ja/ticket/ticket_hanko_finished_small",
                "ja/ticket/ticket_mv_default", "ja/point/point_popup_close");
        // The scanner screen needs the camera, so the permission is granted up front and no
        // permission request interrupts the QR tests.
        shadowOf(app.context).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The ticket tab lists the seed's coffee ticket; its detail shows 3 unused units; the shop
     * presses the last unit with two fingers and confirms: one unit is used on the server and shown
     * as used today.
     */
    @Test
    public void userUsesTicket() {
        app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        ScreenSteps.screen(app, "fragment_ticket_list");
        // waitText returns the view carrying the text, not the row, so the loop below climbs the
        // parents to the TableRow, which takes the click.
        View row = ScreenSteps.waitText(app, "fragment_ticket_list", "Coffee ticket");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();

        TicketDetailFragment detail = (TicketDetailFragment) ScreenSteps.screen(app, "fragment_ticket_detail");
        // The detail fills its list after loading, so the test polls until both the ListView and
        // its adapter exist before counting rows.
        app.waitFor("units", () -> detail.listView != null && detail.listView.getAdapter() != null);
        ListView units = detail.listView;
        assertEquals(4, units.getAdapter().getCount()); // the header and 3 units
        // Position 3 is the last of the three units, because position 0 is the header; the first
        // child of its ticketLayout is the view that takes the press.
        View last = ((ViewGroup) units.getAdapter().getView(3, null, units).findViewById(R.id.ticketLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (10, 10); a second pointer cannot be added until a first
        // is down.
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The second finger: its pointer index 1 is shifted into the action bits, two pointers
        // (ids 0 and 1) sit at x 10 and 60 on the same y, and precision 1 is passed on both axes.
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new int[] {0, 1}, new MotionEvent.PointerCoords[] {coords(10), coords(60)}, 0, 1, 1, 0, 0, 0, 0));
        // Moves the main looper's clock forward by 700 ms, so work the press has delayed runs
        // before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ScreenSteps.dialog(app, "チケットを1枚").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the detail reloads: the last unit shows the day it was used
        String today = new SimpleDateFormat("yy. MM. dd").format(new Date());
        // The row is built again from the adapter on every poll, because after reloading the
        // adapter gives a fresh view for position 3.
        app.waitFor("used unit", () -> ScreenSteps.text(units.getAdapter().getView(3, null, units), today) != null);
        // The body names the seed's users_tickets_id 31 and asks to use one unit.
        ScreenSteps.assertSent(app, "ticket", "users_tickets_id=31&use_quantity=1");
        assertEquals("/ticket/use/apps_id/" + AppHarness.APP_ID, app.api.last("ticket").getPath());
    }

    /** The list's QR button opens the scanner; the lunch ticket's code (tk42) gets that ticket, and the list shows it. */
    @Test
    public void userGetsTicketByQrCode() {
        openScanner();
        // Hands the scanner screen a decoded result as if the camera had read tk42.
        ScreenSteps.decoded(app, "fragment_ticket_qrcode", "tk42");

        ScreenSteps.waitText(app, "fragment_ticket_list", "Lunch ticket");
        // The code goes to the server exactly as it was read, as the only form field.
        assertEquals("qr_code=tk42", ScreenSteps.sent(app, "ticket"));
        assertEquals("/ticket/qrcode/apps_id/" + AppHarness.APP_ID, app.api.last("ticket").getPath());
    }

    /** A QR code that is no ticket's is refused; once the alert is closed the scanner reads the lunch ticket's code. */
    @Test
    public void scannerReadsAgainAfterRefusedCode() {
        openScanner();
        // A URL matches no ticket's code, so the server refuses it and an alert opens.
        ScreenSteps.decoded(app, "fragment_ticket_qrcode", "http://example.com/");
        ScreenSteps.dialog(app, "このQRコードは存在しません").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only once the alert is closed may the scanner take a second code; the test passes only
        // if that read gets through.
        ScreenSteps.decoded(app, "fragment_ticket_qrcode", "tk42");

        ScreenSteps.waitText(app, "fragment_ticket_list", "Lunch ticket");
    }

    /** Opens the ticket list and, through its QR button, the scanner. */
    private void openScanner() {
        app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        TicketListFragment list = (TicketListFragment) ScreenSteps.screen(app, "fragment_ticket_list");
        // The list has to finish loading before its QR button is looked for.
        ScreenSteps.waitText(app, "fragment_ticket_list", "Coffee ticket");
        // The QR button is told apart from the ticket images by three things: its class is exactly
        // ImageView (no subclass), it has a click listener, and it is a direct child of the
        // fragment's root view.
        for (ImageView v : ScreenSteps.views(list.getView(), ImageView.class)) { // the QR button
            if (v.getClass() == ImageView.class && v.hasOnClickListeners() && v.getParent() == list.getView()) v.performClick();
        }
        ScreenSteps.screen(app, "fragment_ticket_qrcode");
    }

    /**
     * Builds one pointer's position with y fixed at 10, so both fingers press the same row and
     * differ only in x.
     */
    private static MotionEvent.PointerCoords coords(float x) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = 10;
        return c;
    }
}
