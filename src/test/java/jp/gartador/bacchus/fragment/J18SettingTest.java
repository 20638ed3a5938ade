package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** J18: edit the settings (SettingFragment: push notices). */
@RunWith(RobolectricTestRunner.class)
public class J18SettingTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The SETTING tab shows the member number; switching push notices off is saved on the server. */
    @Test
    public void pushNoticesSwitchedOffIsSaved() {
        app.launchToTop();
        SettingViews.tab(app, "MOVE_SETTING").performClick();
        app.waitFor("settings", () -> app.fragment("MOVE_SETTING") != null && app.fragment("MOVE_SETTING").isResumed()
                && SettingViews.byText(app.fragment("MOVE_SETTING").getView(), "0000007") != null);
        assertNotNull(SettingViews.byText(app.fragment("MOVE_SETTING").getView(), app.context.getString(R.string.setting_notif_placeholder)));

        SeekBar push = (SeekBar) SettingViews.find(app.fragment("MOVE_SETTING").getView(), v -> v instanceof SeekBar);
        assertEquals(push.getMax(), push.getProgress());
        push.setProgress(0); // the user slides the switch to off
        shadowOf(push).getOnSeekBarChangeListener().onStopTrackingTouch(push);
        app.waitFor("saved", () -> app.api.last("user_update_request").getBody().clone().readUtf8().equals("push_message_on_flag=0"));
        assertFalse(RootActivityImpl.userInfo.isNewsPublish());
    }
}
