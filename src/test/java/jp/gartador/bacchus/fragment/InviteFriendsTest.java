/*
 * Drives the invite screen end to end on Robolectric. The harness seeds a registered member, the
 * shop's introduction texts and a FRIENDS footer entry, installs LINE and Twitter but not Facebook
 * as other apps, and launches to the top screen. The test then taps the footer, reads the
 * introduction text, and clicks the three share buttons in layout order. After each click it
 * checks either the intent the harness caught or, for Facebook, the dialog shown in its place.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.gartador.bacchus.OtherAppSteps;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** Invite friends by LINE, Twitter or Facebook (the share ends at the intent to the other app). */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    /**
     * A new harness for each test, built in setUp and closed in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The invite screen shows the shop's introduction with the member's name as the code; LINE gets
     * that text, Twitter is opened, and a missing Facebook app is reported.
     */
    @Test
    public void memberSharesInvitation() throws Exception {
        app.registeredUser();
        // Puts FRIENDS in the footer navigation so that the footer tab tapped below opens the
        // MOVE_FRIENDS screen.
        app.appSetting.put("menu_navigation", "FRIENDS,,friends");
        app.apps.put("introduce_title", "Cafe Bacchus").put("introduce_footer_text", "A free drink for you.").put("introduce_coupon", 1);
        // The first seeded member's USER_NAME is the code that the invite text must show in
        // brackets.
        app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties").put("USER_NAME", "Hanako");
        // Background and the three share button images that the invite screen loads.
        app.common("common/common/bg_wood", "ja/introduce/introduce_sns_line", "ja/introduce/introduce_sns_twitter",
                "ja/introduce/introduce_sns_facebook");
        // Only LINE and Twitter are installed; Facebook is left out so that its button takes the
        // not-installed path.
        OtherAppSteps.install(app, "jp.naver.line.android", "LINE");
        OtherAppSteps.install(app, "com.twitter.android", "Twitter");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        Fragment invite = OtherAppSteps.screen(app, "MOVE_FRIENDS", "A free drink for you.");
        // The introduction view is found by its footer text, and its whole text is what LINE must
        // receive.
        String text = OtherAppSteps.text(invite.getView(), "A free drink for you.").getText().toString();
        assertTrue(text, text.contains("Cafe Bacchus") && text.contains("(Hanako)"));
        // The ImageButtons in view order are LINE, Twitter and Facebook, which the indexes below
        // rely on.
        List<ImageButton> sns = OtherAppSteps.views(invite.getView(), ImageButton.class);

        sns.get(0).performClick();
        Intent line = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/?" + Uri.encode(text), line.getDataString());

        sns.get(1).performClick();
        Intent twitter = OtherAppSteps.started(app);
        // Twitter is opened through an explicit component, and its data is only the home page URL.
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertEquals("https://twitter.com/", twitter.getDataString());

        sns.get(2).performClick();
        AlertDialog notInstalled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.context.getString(R.string.dialog_install_facebook), shadowOf(notInstalled).getMessage().toString());
        // No other app is started for Facebook; only the dialog appears.
        assertNull(OtherAppSteps.started(app));
    }
}
