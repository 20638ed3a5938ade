package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;
import standin.StandInServer;

/** Visit history and the timeline; post a dated comment with a photo. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private AppHarness app;
    /** The photo the user picks. */
    private byte[] picked;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        picked = StandInServer.png("photo");
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        app.template("nav_icon_add", "nav_icon_done", "nav_icon_back");
        app.common(ScreenSteps.HISTORY);
        app.common("common/history/date_circle", "common/history/timeline_bg",
                "common/history/timeline_icon_link", "common/history/timeline_icon_write", "common/history/timeline_point",
                "ja/history/add_history_icon_camera", "ja/history/history_comment", "ja/history/timeline_edit_delete");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The history tab shows the calendar; "add" opens the editor for the day; the user writes a
     * comment and picks a photo; "done" uploads the photo, posts the entry with the photo's id,
     * and the timeline then shows it.
     */
    @Test
    public void userPostsTimelineEntryWithPhoto() {
        Activity activity = app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        View history = ScreenSteps.screen(app, "fragment_history").getView();
        // the calendar is built on a worker thread; leaving before it is done is a race of its own
        app.waitFor("calendar", () -> ScreenSteps.views(history, ImageButton.class).size() >= 4);

        ScreenSteps.tapHeaderRight(app);
        TimelineEditFragment edit = (TimelineEditFragment) ScreenSteps.screen(app, "fragment_timeline");
        edit.commentField.setText("Delicious");
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A5");
        shadowOf(app.context.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(picked));
        edit.photoButton1.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        app.waitFor("photo", () -> edit.hasPendingImage());

        ScreenSteps.tapHeaderRight(app);
        ScreenSteps.screen(app, "fragment_history");
        app.waitFor("timeline reload", () -> app.api.last("timeline_add_request") != null && app.api.requests
                .indexOf(app.api.last("timeline_request")) > app.api.requests.indexOf(app.api.last("timeline_add_request")));
        assertArrayEquals(picked, app.api.last("image_regist").getBody().readByteArray());
        String post = ScreenSteps.sent(app, "timeline_add_request");
        Matcher sentPost = Pattern.compile("&year=\\d{4}&month=\\d+&date=\\d+&content=Delicious&image1_id=(\\d+)").matcher(post);
        assertTrue(post, sentPost.matches());
        assertEquals("/timeline_add_request/apps_id/" + AppHarness.APP_ID, app.api.last("timeline_add_request").getPath());

        // the timeline shows the shop's entry and the user's new one
        app.waitFor("timeline button", () -> app.fragment("fragment_history").isResumed());
        // the calendar's image buttons: month back, month forward, reserve, timeline
        ScreenSteps.views(app.fragment("fragment_history").getView(), ImageButton.class).get(3).performClick();
        ScreenSteps.screen(app, "fragment_timeline_detail");
        ScreenSteps.waitText(app, "fragment_timeline_detail", "Delicious");
        ScreenSteps.waitText(app, "fragment_timeline_detail", "Thanks for coming");
        // with the photo, loaded by its id
        app.waitFor("photo shown", () -> app.api.requests.stream().anyMatch(r -> r.getPath().startsWith("/image_request")
                && r.getBody().clone().readUtf8().equals("id=" + sentPost.group(1))));
    }
}
