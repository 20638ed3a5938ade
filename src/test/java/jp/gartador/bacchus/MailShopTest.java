/*
 * Tests the two mail paths. The footer MAIL tab must start an ACTION_SEND intent to the address in
 * the shop setting. The settings contact row must open a chooser around an ACTION_SENDTO intent to
 * the support address, whose body names the member number and the app name. Both tests stop at the
 * intent, read through OtherAppSteps.started.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.testing.AppHarness;

/** Contact the shop by mail (the mail app is another app: the test ends at the intent). */
@RunWith(RobolectricTestRunner.class)
public class MailShopTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The mail tab opens a mail to the shop's address. */
    @Test
    public void mailTabWritesToShop() throws Exception {
        app.registeredUser();
        // The tests rely on this MAIL entry, whose middle field is the shop address, turning
        // R.id.menu_frame into the mail tab.
        app.appSetting.put("menu_navigation", "MAIL,shop@localhost,mail");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        Intent shopMail = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_SEND, shopMail.getAction());
        // The message/rfc822 type limits the send to apps that handle mail.
        assertEquals("message/rfc822", shopMail.getType());
        assertArrayEquals(new String[] {"shop@localhost"}, shopMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The settings' contact item writes to the support address, with the member and the app in the body. */
    @Test
    public void settingsContactWritesToSupport() throws Exception {
        app.registeredUser();
        app.appSetting.put("contact", "1").put("support_email", "support@localhost");
        // The space-separated list is split into the common image paths that the harness supplies
        // before launch.
        app.common(("common/common/common_line common/setting/setting_icon_contact common/setting/setting_icon_faq"
                + " common/setting/setting_icon_howto common/setting/setting_icon_license").split(" "));
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.setting_frame);
        String contact = app.context.getString(R.string.app_contact);
        // Waits until the settings screen shows the contact text, then taps the clickable row
        // around it.
        OtherAppSteps.tapRow(OtherAppSteps.screen(app, "MOVE_SETTING", contact).getView(), contact);
        Intent chooser = OtherAppSteps.started(app);
        // The support mail goes through a chooser, so the inner mail intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent supportMail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, supportMail.getAction());
        // SENDTO with a bare mailto: URI is handled only by mail apps, and the address goes in
        // EXTRA_EMAIL instead.
        assertEquals("mailto:", supportMail.getDataString());
        assertArrayEquals(new String[] {"support@localhost"}, supportMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = supportMail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must contain the member number 7 and the app name Shop, each right after its
        // label string; the body text is also the failure message.
        assertTrue(body, body.contains(app.context.getString(R.string.usernumber_phone) + "7")
                && body.contains(app.context.getString(R.string.name_app) + "Shop"));
    }
}
