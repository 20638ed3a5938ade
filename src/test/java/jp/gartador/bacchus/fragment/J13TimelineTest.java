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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;

/** J13: visit history and the timeline; post a dated comment with a photo. */
@RunWith(RobolectricTestRunner.class)
public class J13TimelineTest {
    private AppHarness app;
    /** The timeline as the server holds it: the shop's entry, then the user's posts. */
    private final List<String> timeline = new CopyOnWriteArrayList<>(List.of("<resource><id>1</id>"
            + "<content>Thanks for coming</content><author>shop</author><reserve_date>2020-05-01</reserve_date></resource>"));
    private final List<byte[]> uploads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        G3.template(app, "nav_icon_add", "nav_icon_done", "nav_icon_back");
        G3.common(app, G3.HISTORY, "common/history/date_circle", "common/history/timeline_bg",
                "common/history/timeline_icon_link", "common/history/timeline_icon_write", "common/history/timeline_point",
                "ja/history/add_history_icon_camera", "ja/history/history_comment", "ja/history/timeline_edit_delete");
        app.api.on("user_request", "<root><users_id>7</users_id><app_token>token7</app_token>"
                + "<created>2020-04-01 10:00:00</created></root>");
        app.api.on("timeline_request", r -> new MockResponse().setBody("<root>" + String.join("", timeline) + "</root>"));
        app.api.on("image_regist", r -> {
            uploads.add(r.getBody().clone().readByteArray());
            return new MockResponse().setBody("<root><id>77</id></root>");
        });
        app.api.on("timeline_add_request", r -> {
            String[] p = r.getBody().clone().readUtf8().split("&");
            String value = "";
            for (String kv : p) value += kv.startsWith("content=") || kv.startsWith("image1_id=") ? kv : "";
            timeline.add("<resource><id>2</id><content>" + value.replaceAll("content=|image1_id=\\d+", "")
                    + "</content><author>user</author><reserve_date>2020-05-02</reserve_date>"
                    + "<image1_id>" + value.replaceAll(".*image1_id=", "") + "</image1_id></resource>");
            return new MockResponse().setBody("<root/>");
        });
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
        G3.tapFooter(app, R.id.menu_frame);
        View history = G3.screen(app, "fragment_history").getView();
        // the calendar is built on a worker thread; leaving before it is done is a race of its own
        app.waitFor("calendar", () -> G3.views(history, ImageButton.class).size() >= 4);

        G3.tapHeaderRight(app);
        TimelineEditFragment edit = (TimelineEditFragment) G3.screen(app, "fragment_timeline");
        edit.commentField.setText("Delicious");
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A5");
        shadowOf(app.context.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(StandInApi.PNG));
        edit.photoButton1.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        app.waitFor("photo", () -> edit.hasPendingImage());

        G3.tapHeaderRight(app);
        G3.screen(app, "fragment_history");
        app.waitFor("timeline reload", () -> timeline.size() == 2);
        assertArrayEquals(StandInApi.PNG, uploads.get(0));
        String post = G3.sent(app, "timeline_add_request");
        assertTrue(post, post.matches("&year=\\d{4}&month=\\d+&date=\\d+&content=Delicious&image1_id=77"));
        assertEquals("/timeline_add_request/apps_id/" + AppHarness.APP_ID, app.api.last("timeline_add_request").getPath());

        // the timeline shows the shop's entry and the user's new one
        app.waitFor("timeline button", () -> app.fragment("fragment_history").isResumed());
        // the calendar's image buttons: month back, month forward, reserve, timeline
        G3.views(app.fragment("fragment_history").getView(), ImageButton.class).get(3).performClick();
        G3.screen(app, "fragment_timeline_detail");
        G3.waitText(app, "fragment_timeline_detail", "Delicious");
        G3.waitText(app, "fragment_timeline_detail", "Thanks for coming");
    }
}
