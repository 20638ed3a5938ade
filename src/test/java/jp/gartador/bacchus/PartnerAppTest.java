/*
 * Checks the footer's OPENAPP item from launch to the started intent: the setting names a partner
 * package, the harness launches to the home screen, the tab on menu_frame is tapped, and the
 * intent the app started is examined. Whether the package is installed decides between a MAIN
 * launch of that package and a VIEW of its store page.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.testing.AppHarness;

/** Open a partner app, or its store page when it is not installed. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // Put in setUp so that both tests launch with this footer item already in the app
        // settings.
        app.appSetting.put("menu_navigation", "OPENAPP,com.partner.app:Partner,partner");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The partner tab launches the installed partner app. */
    @Test
    public void installedPartnerAppIsLaunched() {
        OtherAppSteps.install(app, "com.partner.app", "Partner");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        Intent launch = OtherAppSteps.started(app);
        assertEquals("com.partner.app", launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    /** Without the partner app the tab opens its store page. */
    @Test
    public void missingPartnerAppOpensStorePage() {
        // There is no install step here, so the same tab has to fall back to the store page.
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        Intent store = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.partner.app", store.getDataString());
    }
}
