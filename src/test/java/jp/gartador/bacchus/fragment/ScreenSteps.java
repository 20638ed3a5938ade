/*
 * Shared helpers for Robolectric screen tests that keep no state of their own: every method works
 * on the AppHarness passed in, finding fragments by tag and walking their view trees. Taps go
 * through the real buttons' performClick. Waits poll app.waitFor until a fragment, text or dialog
 * is there, then look it up again. sent reads the request bodies the harness recorded. decoded
 * drives the barcode scanner by sending the decode-success message to BarcodeView's private
 * handler, found by reflection, once the screen has started decoding.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

/** Shared screen steps of the coupon, news, menu, timeline, reservation, ticket and point tests: the history screen's PNGs, taps, and looking at views. */
public final class ScreenSteps {
    /** The common PNGs of the history (calendar) screen, for AppHarness.common. */
    public static final String[] HISTORY = {"common/common/bg_wood", "common/history/calendar_arrow_left",
            "common/history/calendar_arrow_right", "common/history/calendar_icon_circle",
            "common/history/calendar_icon_star", "common/history/calendar_on", "common/history/calendar_today",
            "ja/history/calendar_background", "ja/history/reserve_button", "ja/history/reserve_frame",
            "ja/history/reserve_label", "ja/history/timeline_button"};

    private ScreenSteps() {
    }

    /** The shop has no app_customize (the standard layout): that download answers 404. */
    public static void noCustomize(AppHarness app) {
        app.seedApp.remove("app_customize");
    }

    /** Taps the header's right button. */
    public static void tapHeaderRight(AppHarness app) {
        ((NavigationFragment) app.fragment("fragment_navigation")).rightButton.performClick();
    }

    /** Taps the button of a footer tab (R.id.coupon_frame, ...). */
    public static void tapFooter(AppHarness app, int frame) {
        // Only the direct children of the tab's frame are searched, not deeper levels; the first
        // NavigationButton among them is clicked once and the method returns.
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) {
                tab.getChildAt(i).performClick();
                return;
            }
        }
        // Reached when the frame holds no NavigationButton child, so a changed footer layout fails
        // the test here instead of tapping nothing.
        throw new AssertionError("no tab button");
    }

    /** Taps the button of drawer row i (see AppHarness.DRAWER_PAGES). */
    public static void tapDrawer(AppHarness app, int i) {
        // The drawer list is the first child of left_drawer_linear. The row is built afresh from
        // the adapter with no view to reuse, and the first NavigationButton in it is clicked, so
        // the tap runs whatever listener the adapter gives row i.
        ListView drawer = (ListView) ((ViewGroup) app.controller.get().findViewById(R.id.left_drawer_linear)).getChildAt(0);
        views(drawer.getAdapter().getView(i, null, drawer), NavigationButton.class).get(0).performClick();
    }

    /** Waits for the fragment with this tag to be shown with a view, and returns it. */
    public static Fragment screen(AppHarness app, String tag) {
        // A tag can be present before its view is made or before onResume; requiring both means
        // the returned fragment can be tapped and read at once.
        app.waitFor(tag, () -> app.fragment(tag) != null && app.fragment(tag).getView() != null
                && app.fragment(tag).isResumed());
        return app.fragment(tag);
    }

    /** The views of this class under root, in tree order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: root goes in before its children, and children in index order. For a layout
        // holding TextView A, then a frame with TextView B, the result is [A, B]; root itself
        // counts when it matches.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The text view under root whose text contains this text, or null. */
    public static TextView text(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // Substring match, first in tree order: searching "007" finds a view showing
            // "0000007".
            if (v.getText().toString().contains(text)) return v;
        }
        return null;
    }

    /** Waits until a text view under the fragment's view shows this text, and returns it. */
    public static TextView waitText(AppHarness app, String tag, String text) {
        app.waitFor("\"" + text + "\" on " + tag, () -> app.fragment(tag) != null
                && app.fragment(tag).getView() != null && text(app.fragment(tag).getView(), text) != null);
        // Looked up again after the wait, whose condition has already shown that a match exists.
        return text(app.fragment(tag).getView(), text);
    }

    /** Waits for a showing alert dialog with this message and returns it. */
    public static AlertDialog dialog(AppHarness app, String message) {
        app.waitFor("dialog " + message, () -> showing(message) != null);
        return showing(message);
    }

    private static AlertDialog showing(String message) {
        // Robolectric lists the dialogs shown during the test, including ones since closed, so
        // isShowing keeps only open ones; dialogs with no message view are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView m = d.findViewById(android.R.id.message);
                if (m != null && m.getText().toString().contains(message)) return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The body of the last request to this path key, asserting there was one. */
    public static String sent(AppHarness app, String key) {
        // The failure message lists every recorded path, so a missing request shows what was sent
        // instead.
        assertNotNull("no " + key + " request; requests: " + app.api.paths(), app.api.last(key));
        // Reads from a clone, leaving the recorded body itself unread for later reads of the same
        // request.
        return app.api.last(key).getBody().clone().readUtf8();
    }

    /**
     * Hands this text to the scanner of the screen with this tag as ZXing's decoder thread does:
     * the zxing_decode_succeeded message to its BarcodeView's result handler, once it decodes.
     */
    public static void decoded(AppHarness app, String tag, String text) {
        app.waitFor("scanner", () -> app.fragment(tag) != null && app.fragment(tag).getView() != null
                && app.fragment(tag).getView().findViewById(R.id.zxing_barcode_scanner) != null);
        BarcodeView camera = ((DecoratedBarcodeView) app.fragment(tag).getView().findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // The callback is the view's receiver of decode results; waiting for it means the screen
        // has started decoding and the result has somewhere to go.
        app.waitFor("decoding", () -> field(camera, "callback") != null);
        // sendToTarget queues the message on the handler's looper, the way a real decode thread's
        // result arrives; the Result has no raw bytes or points and the BarcodeResult has no
        // source image.
        Message.obtain((Handler) field(camera, "resultHandler"), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }

    private static Object field(BarcodeView camera, String name) {
        try {
            // getDeclaredField sees only fields declared by BarcodeView itself; a missing or
            // unreadable field becomes an IllegalStateException that fails the test.
            Field f = BarcodeView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(camera);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes when the last request to key has a body containing body as a substring; the failure
     * message shows the whole body sent.
     */
    public static void assertSent(AppHarness app, String key, String body) {
        String got = sent(app, key);
        assertTrue(key + " sent " + got, got.contains(body));
    }
}
