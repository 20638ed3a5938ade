/*
 * Robolectric tests of the footer's tel tab. setUp creates a registered user whose settings make
 * R.id.menu_frame a TEL tab and whose shop has a reservation number. Each test launches to the top
 * screen, grants or denies CALL_PHONE, and taps the tab. It then checks the confirm dialog through
 * ShadowDialog, the permission request through the activity shadow, or the started intent through
 * OtherAppSteps.started.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.testing.AppHarness;

/** Call the shop after a confirmation (the call itself is the phone's: the test ends at the intent). */
@RunWith(RobolectricTestRunner.class)
public class CallShopTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // Adds a TEL entry to the app settings, which the tests rely on to turn the
        // R.id.menu_frame tab into the call tab.
        app.appSetting.put("menu_navigation", "TEL,,tel");
        // menu_phone_flag 1 enables the call, and reserve_tel supplies the number that appears in
        // the dialog message and in the tel: URI.
        app.apps.put("menu_phone_flag", "1").put("reserve_tel", "0312345678");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The tel tab asks whether to call the shop's reservation number and, on yes, calls it. */
    @Test
    public void userConfirmsAndCallsShop() {
        app.launchToTop();
        // Granted after launch but before the tap, because the permission is checked when the tab
        // is tapped.
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);

        OtherAppSteps.tab(app, R.id.menu_frame);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The message is the confirm string with the number appended right after it, with no
        // separator.
        assertEquals(app.context.getString(R.string.dialog_call_confirm) + "0312345678", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // started skips the Bluetooth enable request made at start-up and returns the call intent.
        Intent call = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());
    }

    /** "No" in the call dialog leaves the menus working: the next tap asks again. */
    @Test
    public void afterNoTheTabsStillWork() {
        app.launchToTop();
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);

        OtherAppSteps.tab(app, R.id.menu_frame);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        OtherAppSteps.tab(app, R.id.menu_frame);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // assertNotSame proves that the second tap built a new dialog instead of showing the
        // dismissed one again.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    /** Without the call permission the app asks for it (request 1001) and neither asks to call nor calls. */
    @Test
    public void missingPermissionIsRequestedFirst() {
        app.launchToTop();
        shadowOf(app.context).denyPermissions(Manifest.permission.CALL_PHONE);

        OtherAppSteps.tab(app, R.id.menu_frame);
        // Robolectric records the request instead of showing the system prompt, so its code and
        // permissions can be read back.
        ShadowActivity.PermissionsRequest request = shadowOf(app.controller.get()).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Passes either when the last dialog is not an AlertDialog or when it is closed, so no
        // call confirm is on screen.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(Intent.ACTION_CALL, OtherAppSteps.started(app).getAction()); // only the permission prompt
    }
}
