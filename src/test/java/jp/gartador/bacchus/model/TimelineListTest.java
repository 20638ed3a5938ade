/*
 * Robolectric tests of TimelineList, built on the application context: parse reads posts, load
 * puts the install entry first and orders the posts, and removeDeleted drops posts marked as
 * deleted.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineListTest {

    /**
     * Builds one post with its id, the content "post" plus that id, a reserve date and the given
     * first image id.
     */
    private static String post(int id, String date, int image1) {
        return "<resource><id>" + id + "</id><content>post " + id + "</content><author>user</author>"
                + "<reserve_date>" + date + "</reserve_date><image1_id>" + image1 + "</image1_id></resource>";
    }

    private static List<Integer> ids(TimelineList list) {
        List<Integer> ids = new ArrayList<>();
        for (TimelineList.TimelineItem item : list.getItems()) ids.add(item.getId());
        return ids;
    }

    /** The install entry heads the timeline once, however often it loads; posts follow oldest first. */
    @Test
    public void installEntryFirstThenPostsByDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static member info is set before load; the second test, which never calls load,
        // leaves it alone.
        RootActivityImpl.userInfo = new MemberInfo2(context);
        TimelineList list = new TimelineList(context);
        list.parse("<root>" + post(7, "2020-03-02", 0) + post(8, "2020-03-01", 0) + "</root>");

        list.load();
        list.load();

        // Post 7 is dated after post 8, so 8 comes first; the install entry has id 0 and appears
        // once after two loads.
        assertEquals(Arrays.asList(0, 8, 7), ids(list));
        assertEquals(context.getString(R.string.timeline_install_txt),
                list.getItems().get(0).getContent());
    }

    /** A post whose first image is -1 was deleted. */
    @Test
    public void deletedPostsAreDropped() throws Exception {
        TimelineList list = new TimelineList(RuntimeEnvironment.getApplication());
        // Post 7's first image id is -1, so it is removed; post 8 has image 3 and stays.
        list.parse("<root>" + post(7, "2020-03-02", -1) + post(8, "2020-03-01", 3) + "</root>");

        list.removeDeleted();

        assertEquals(Arrays.asList(8), ids(list));
    }
}
