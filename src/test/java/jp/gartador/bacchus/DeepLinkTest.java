/*
 * Checks that browser links on the partner host resolve to RootActivityImpl alone. It also checks
 * that a view=member link brings up a resumed MemberCardNewFragment, both when the link is
 * delivered to a running app through newIntent and when it is the launch intent.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.fragment.MemberCardNewFragment;
import jp.gartador.bacchus.testing.AppHarness;

/** Deep links: a browser link with view=member opens the member card, in the running app or when it starts the app. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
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

    @Test
    public void memberLinkOpensMemberCard() {
        // the system hands the links DeepLinkParser reads (and the SanAiOil reset links) to this app
        for (String url : new String[] {"app?view=member", "account/password?token=T1", "account/mail?token=T1"}) {
            List<ResolveInfo> handlers = app.context.getPackageManager().queryIntentActivities(link(url), 0);
            // Exactly one handler means no other activity claims these links, so the system opens
            // the app without a chooser.
            assertEquals(1, handlers.size());
            assertEquals(RootActivityImpl.class.getName(), handlers.get(0).activityInfo.name);
        }
        app.launchToTop();
        // the running app shows the member card
        app.controller.newIntent(link("app?view=member"));
        // The fragment under the MOVE_MEMBER tag must be a MemberCardNewFragment and resumed
        // before the wait ends.
        app.waitFor("member card", () -> app.fragment("MOVE_MEMBER") instanceof MemberCardNewFragment
                && app.fragment("MOVE_MEMBER").isResumed());
    }

    /** A link that starts the app opens the member card once the start-up screen is ready. */
    @Test
    public void memberLinkStartingTheAppOpensMemberCard() {
        app.launch(link("app?view=member"));
        app.waitFor("member card", () -> app.fragment("MOVE_MEMBER") instanceof MemberCardNewFragment
                && app.fragment("MOVE_MEMBER").isResumed() && app.fragment("fragment_footer") != null);
    }

    private static Intent link(String path) {
        // Builds a VIEW intent with the BROWSABLE category, as a browser sends it, on the fixed
        // host base, with the given path and query appended.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example/" + path)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
