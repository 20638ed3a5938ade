/*
 * Shows a scrolling timeline of dated entries, each drawn beside a vertical line as a date circle
 * or small point marker, with a comment and up to four photos, all built in code rather than from
 * layout files. onCreate caches the host activity, resources and display metrics, shows a progress
 * indicator and clears the stored unread-timeline marker. onCreateView inflates the layout once,
 * paints its background and starts a worker that waits 400 ms and then, on the main thread, fills
 * the grid and scrolls to its last row. populateTimeline builds one TimelineItemView per entry of
 * the shared RootActivityImpl.timelineList, but the adapter's getView builds a fresh
 * TimelineItemView for each row it returns and uses that list only for its count. Every size and
 * margin is a base number times the product of getAccelY() and getAccelX(), or a dp value divided
 * by touchStartY, so all rows depend on the activity's current scale values.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Fragment that is also the Runnable for its own delayed load, so both onCreateView and onResume
 * start a new Thread(this) that runs run() below.
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements Runnable
{

    /**
     * Set only in onCreate when there is no saved state; after a restore it stays null, and
     * onResume then returns before touching the menus.
     */
    RootActivityImpl rootActivity = null;
    /**
     * Resources and the display metrics below are cached with rootActivity and feed every
     * dp-to-pixel conversion and bitmap decode in the item views.
     */
    Resources resources;

    /**
     * Inflated once and reused across onCreateView calls; onDestroy nulls it, and the delayed
     * main-thread task checks for that before building anything.
     */
    RelativeLayout detailLayout;
    GridView gridView;
    /**
     * Replaced on every populateTimeline; scrollToLatest reads its count, so it must be set before
     * scrolling.
     */
    TimelineAdapter adapter;
    FrameLayout imageFrame;

    DisplayMetrics metrics;

    /**
     * Filled by populateTimeline; the adapter reads this field's size for getCount, so replacing,
     * emptying or nulling it changes how many rows the grid asks for.
     */
    private List<TimelineItemView> timelineItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag identifies this fragment in every listener event and log call made below,
        // including those from item views and the adapter.
        tag = "TimelineDetailFragment";

        // Setup runs only on a fresh create; on a restore none of the cached fields are set and
        // the rest of the fragment sees them as null.
        if (savedInstanceState == null) {
            rootActivity = (RootActivityImpl) getActivity();

            resources = rootActivity.getResources();
            metrics = resources.getDisplayMetrics();

            //データ構築中は処理ウェイトを出します。
            rootActivity.busyFlag = true;
            // The busy flag and progress stay on until populateTimeline clears both at the end of
            // its run on the main thread.
            rootActivity.showProgress(true);

            //私がまだ未読の新着のタイムラインがないものとする
            SessionPrefs.getInstance(getContext()).setTimelineId(rootActivity.appId, null);
            // The stored timeline id for this app has just been set to null; when the user record
            // holds any timelines, the host is also told to refresh its unread state.
            if(RootActivityImpl.userInfo.timelines != null && RootActivityImpl.userInfo.timelines.size() != 0) {
                listener.sendEvent(tag, "update_unread_timeline", null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // A kept layout may still be attached to the container of an earlier view; detaching it
        // first lets it be returned again, since a view can have only one parent.
        if (detailLayout != null) {
            ViewGroup parent = (ViewGroup) detailLayout.getParent();
            if (parent != null) {
                parent.removeView(detailLayout);
            }
        }
        else {
            // With no kept layout and a saved state present, nothing is inflated and the method
            // returns null.
            if (savedInstanceState == null ) {
                detailLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);

                BitmapFactory.Options bgOptions = new BitmapFactory.Options();
                // inSampleSize 4 decodes at a quarter of the width and height; a 1080x1920 image
                // becomes 270x480, a sixteenth of the pixels.
                bgOptions.inSampleSize = 4;
                Bitmap bitmap2 = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_bg.png")).getAbsolutePath(), bgOptions);
                BitmapDrawable bgDrawable = new BitmapDrawable( resources, bitmap2);

                // setBackground exists only from Jelly Bean on, so older releases use
                // setBackgroundDrawable; the same split recurs for the other backgrounds below.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    detailLayout.setBackgroundDrawable( bgDrawable );
                }
                else {
                    detailLayout.setBackground( bgDrawable );
                }
                // The grid is filled later by run(), which hands the work back to the main thread
                // after a short wait.
                new Thread(this).start();
            }
        }
        return detailLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing the list and the layout's children drops this fragment's references to the item
        // views; nulling detailLayout also makes a still-pending run() task return early.
        if (timelineItems != null) {
            timelineItems.clear();
            timelineItems = null;
        }
        if (detailLayout != null) {
            detailLayout.removeAllViews();
            detailLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload requested by the host starts another delayed rebuild, and the flag is reset so
        // the next resume does not repeat it.
        if (rootActivity != null && rootActivity.timelineReloadRequested == true) {
            new Thread(this).start();
            rootActivity.timelineReloadRequested = false;
        }


        // After a restore rootActivity is null, so the back-flag, feature, menu and footer setup
        // below is skipped.
        if( rootActivity == null ) {
            return;
        }
        rootActivity.clearBackFlag();

        rootActivity.fetchMemberFeature("timeline");

        //下部メニュー表示設定
        if( rootActivity.bottomMenuFragment != null ) {
            rootActivity.bottomMenuFragment.setLeftIcon(1);
            rootActivity.bottomMenuFragment.setLeftAction( 9 );

            rootActivity.bottomMenuFragment.setRightIcon(2);
            rootActivity.bottomMenuFragment.setRightAction( 2 );
        }

        //左メニュー表示状態設定
        if( rootActivity.footerFragment != null ) {
            // All footer entries are selected and the footer is hidden while this screen is
            // showing.
            rootActivity.footerFragment.selectAll();
            rootActivity.setFooterFragmentVisible(false);
        }
    }

    @Override
    public void run() {
        try {
            // The worker thread only sleeps and posts; all view work happens in the posted task on
            // the main looper, since views may be touched only from the main thread.
            Thread.sleep(400);
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The task may run after onDestroy or after the fragment has left its
                    // activity; either case leaves nothing to build into, so it stops.
                    if (detailLayout == null || getActivity() == null) {
                        return;
                    }
                    // populateTimeline sets the adapter that scrollToLatest reads, so this order
                    // must hold.
                    populateTimeline();
                    scrollToLatest();
                    float accelerationX = rootActivity.getAccelX();
                    float accelerationY = rootActivity.getAccelY();

                    ImageView timelineBalloon = (ImageView) detailLayout.findViewById(R.id.imageView1);
                    timelineBalloon.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The left margin is 105 times the product of the two scale values, cast down
                    // to an int; with getAccelY() 1.2 and getAccelX() 1.0 it is 126 pixels.
                    lp.leftMargin = (int)(accelerationY * accelerationX * 105);
                    timelineBalloon.setLayoutParams(lp);

                    // Screen tracking fires each time the grid is rebuilt, including rebuilds
                    // started from onResume.
                    rootActivity.trackScreen(getActivity().getString(R.string.ga_timeline));
                }
            });
        } catch (Exception ex) {};
    }

    private void populateTimeline() {
        // Views are looked up on each call, since a rebuild can run more than once for the same
        // layout.
        gridView = (GridView) detailLayout.findViewById(R.id.gridView1);
        imageFrame = (FrameLayout) detailLayout.findViewById(R.id.news_image_frame);

        //背景を透明にしたい
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            gridView.setBackgroundDrawable(null);
        } else {
            gridView.setBackground(null);
        }

        //前のアイテムを一旦解放
        if (timelineItems != null && timelineItems.size() > 0) {
            timelineItems.clear();
        }

        //各アイテムを読みます。
        timelineItems = new ArrayList<>();
        // lastDate carries the previous entry's date through the loop and is updated after each
        // comparison, so every entry is compared with the one just before it in list order.
        Date lastDate = null;
        // Set after the first entry whatever its author, so from then on every 'user' entry takes
        // the simple binding; with authors system, user, user, system the calls are full(false),
        // simple, simple, full(true).
        boolean firstUserCommented = false;
        TimelineItemView item;
        boolean isDifferentDate, isDifferentDate2;
        List<TimelineList.TimelineItem > items = RootActivityImpl.timelineList.getItems();
        for (TimelineList.TimelineItem t : items) {
            // Each entry gets a new item view, and each item view creates its own image loader in
            // its constructor.
            item = new TimelineItemView(getActivity());
            FrameLayout f = new FrameLayout(getActivity());

            isDifferentDate = false;
            // The first entry always counts as a new date, so it is bound with the date circle
            // rather than the point.
            if (lastDate == null) {
                isDifferentDate = true;
            }
            else {
                isDifferentDate = isDifferentDate(lastDate, t.getReserveDate());
            }
            lastDate = t.getReserveDate();

            // getAuthor() must be non-null for every entry after the first, as equals is called on
            // it.
            if (firstUserCommented && t.getAuthor().equals("user")) {
                // 2つ目以降のユーザコメント。（インストールテキストが最初のユーザーとして一番古いひとつ目のものになる。)
                item.bindTimelineSimple(t, isDifferentDate);
            }
            else {
                // システムアイテムの場合。インストール、ステップメッセージ。
                // 1つ目のユーザーコメント：コメントに編集ボタンをつける。その他のものはそのまま。
                item.bindTimelineFull(t, firstUserCommented, isDifferentDate);
                firstUserCommented = true;
            }
            // Items are appended in list order, so the item at index i matches entry i of
            // timelineList.
            timelineItems.add(item);
        }

        // The adapter takes its count from the timelineItems field rather than from the list
        // passed here, so later replacing that field changes the count it reports.
        adapter = new TimelineAdapter(getActivity(), R.layout.grid_layout, timelineItems);
        gridView.setAdapter(adapter);

        // Clearing the busy flag and progress here ends the wait begun in onCreate.
        rootActivity.busyFlag = false;
        rootActivity.showProgress(false);
    }

    /**
     * Compares two dates by calendar day in the default time zone; the pattern chosen by locale
     * always holds year, month and day, so the field order never changes the result. A reserve
     * time of 23:59 and one of 00:01 the next day format to different strings and count as
     * different; two times on the same day match. The locale tests use the default locale's
     * toString, so ja_JP passes the contains("ja") test.
     */
    private boolean isDifferentDate(Date p, Date d) {

        SimpleDateFormat sdf;
        if (Locale.getDefault().toString().contains("ja") ||
                Locale.getDefault().toString().equals("zh_TW") ||
                Locale.getDefault().toString().equals("yo")
                ) {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        } else {
            sdf = new SimpleDateFormat("MM/dd/yyyy");
        }
        return !sdf.format(p).equals(sdf.format(d));
    }

    private void scrollToLatest() {
        // Selects the last position, the last entry of the list; with 12 items the grid selects
        // position 11.
        gridView.setSelection(adapter.getCount() - 1);
    }

    /**
     * One timeline row built entirely in code: contentFrame holds the line pieces, date circle,
     * day and year labels and point marker, and commentLayout holds the comment frame and photo
     * rows. The view never adds these two layouts to itself; the adapter adds them to an inflated
     * row frame. It is also the callback for its own image loader, matching returned images to
     * photo slots by id.
     */
    private class TimelineItemView extends FrameLayout implements PalletImageManager.ImageCallback {

        private ImageView circleView, topLineView, lineView, pointView;
        private TextView dayLabel, yearLabel;
        private TextView commentView;
        private FrameLayout contentFrame;
        private PalletImageManager imageLoader;
        private ImageButton editButton, howtoButton;
        private LinearLayout photoRow, photoRow2;
        private ImageView photoView1, photoView2, photoView3, photoView4;
        private LinearLayout commentLayout;
        private TimelineList.TimelineItem timeline;

        /**
         * -1 marks a slot with no requested image; onImageReady matches returned keys against
         * these ids, and a positive id never equals -1.
         */
        int photoId1 = -1;
        int photoId2 = -1;
        int photoId3 = -1;
        int photoId4 = -1;

        public TimelineItemView(Context context) {
            super(context);
            // Registering this view as the callback routes every image this item's loader finishes
            // back to onImageReady.
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);

            // contentFrame is created here so every binding method can add to it; commentLayout is
            // created later by each binding.
            contentFrame = new FrameLayout(getActivity());
        }
        /**
         * Adds the circle image, day label, year label and point marker to contentFrame, each
         * placed by margins scaled by percent_w; updateDateLabels later decides whether the circle
         * or the point is shown.
         */
        private void buildDateCircle(TimelineList.TimelineItem timeline, boolean isDifferentDate) {
            // percent_w is the product of the two scale values and multiplies every margin here;
            // with a product of 1.5 the circle's 30 and 39 become 45 and 58 pixels.
            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();
            BitmapFactory.Options bgOptions = new BitmapFactory.Options();
            bgOptions.inSampleSize = 4;
            Bitmap bitmap2 = null;

            // The circle is decoded at full size and then scaled to a square 20% of getTouchX() on
            // each side; a value of 1080 gives 216 by 216.
            bitmap2 = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/date_circle.png")).getAbsolutePath());

            int circleHeight = (int) (rootActivity.getTouchX() * 0.2);
            int circleWidth = (int) (rootActivity.getTouchX() * 0.2);
            Bitmap bm = CommonUtils.scaleBitmap(bitmap2, circleHeight, circleWidth);
            Bitmap timelineBgBitmap = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_bg.png")).getAbsolutePath(), bgOptions);
            // When getAccelX() is not 1, the circle's background becomes a copy of the scaled
            // circle resized by getAccelX(); when it is exactly 1 the quarter-sampled timeline
            // background is used instead.
            if (rootActivity.getAccelX() != 1) {
                int newWidth = (int)(bm.getWidth() * rootActivity.getAccelX());
                int newHeight = (int)(bm.getHeight() * rootActivity.getAccelX());
                timelineBgBitmap = CommonUtils.scaleBitmap(bm, newWidth, newHeight);
            }

            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), timelineBgBitmap);

            this.circleView = new ImageView(getActivity());
            circleView.setAdjustViewBounds(false);
            // The circle bitmap is set only if it has not been recycled; its size still sets the
            // layout boxes below either way.
            if (!bm.isRecycled()) {
                circleView.setImageBitmap(bm);
            }
            circleView.setBackground(bgDrawable);
            // The circle, the day label and the year label all take the circle bitmap's size as
            // their box, so the text is positioned by the margins alone.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            lp.gravity = Gravity.TOP;
            int marginTop = (int)(30*percent_w);
            lp.topMargin = marginTop;
            int marginLeft = (int)(39*percent_w);
            lp.leftMargin = marginLeft;
            circleView.setLayoutParams(lp);
            this.contentFrame.addView(circleView);

            SimpleDateFormat sdf;
            if (Locale.getDefault().toString().contains("ja") ||
                    Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")
            ) {
                sdf = new SimpleDateFormat("yyyy/MM/dd");
            } else if (Locale.getDefault().toString().contains("th") ||
                    Locale.getDefault().toString().contains("vi")) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                sdf = new SimpleDateFormat("MM/dd/yyyy");
            }
            // Splitting on '/' gives three numeric parts whose order follows the pattern: year,
            // month, day for yyyy/MM/dd; day, month, year for dd/MM/yyyy; month, day, year for
            // MM/dd/yyyy.
            String[] dateStringArray = sdf.format(timeline.getReserveDate()).split("/");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Integer.valueOf(dateStringArray[0]), Integer.valueOf(dateStringArray[1]), Integer.valueOf(dateStringArray[2]), 0, 0, 0);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            String weekdayStr = CommonUtils.getKanjiWeekday(weekday);

            //日付
            this.dayLabel = new TextView(getActivity());
            // Label text sizes scale with getAccelX() alone, not with the percent_w product used
            // for margins.
            this.dayLabel.setTextSize(14 * rootActivity.getAccelX());
            this.dayLabel.setTextColor(Color.parseColor("#cf393a"));
            this.dayLabel.setTypeface(null, Typeface.BOLD);
            // Each branch picks the two parts other than the year, in the order of its pattern;
            // for 7 March 2016 the label reads 03/07 under ja, 07/03 under th or vi, and 03/07
            // otherwise.
            if (Locale.getDefault().toString().contains("ja") ||
                    Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")
            ) {
                this.dayLabel.setText(dateStringArray[1] + "/" + dateStringArray[2]);
            } else if (Locale.getDefault().toString().contains("th")) {
                this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
            } else if (Locale.getDefault().toString().contains("vi")) {
                this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
            } else {
                this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
            }
            rootActivity.getClass();

            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            lp2.gravity = Gravity.TOP;
            marginTop = (int)(70*percent_w);
            lp2.topMargin = (int)(70*percent_w);
            marginLeft = (int)(75*percent_w);
            lp2.leftMargin = marginLeft;
            this.dayLabel.setLayoutParams(lp2);
            this.contentFrame.addView(this.dayLabel);

            this.yearLabel = new TextView(getActivity());
            this.yearLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            this.yearLabel.setTextSize(12 * rootActivity.getAccelX());
            this.yearLabel.setTextColor(Color.parseColor("#cf393a"));
            this.yearLabel.setTypeface(null, Typeface.BOLD);
            // Whatever pattern applies, the chosen part is the four-digit year: first in the ja
            // pattern and last in the other two.
            if (Locale.getDefault().toString().contains("ja") ||
                    Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")
                    ) {
                this.yearLabel.setText(dateStringArray[0]);
            } else if (Locale.getDefault().toString().contains("th")) {
                this.yearLabel.setText(dateStringArray[2]);
            } else if (Locale.getDefault().toString().contains("vi")) {
                this.yearLabel.setText(dateStringArray[2]);
            } else {
                this.yearLabel.setText(dateStringArray[2]);
            }

            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            lp3.gravity = Gravity.TOP;
            marginTop = (int)(102*percent_w);
            lp3.topMargin = marginTop;
            marginLeft = (int)(38*percent_w);
            lp3.leftMargin = marginLeft;
            this.yearLabel.setLayoutParams(lp3);
            this.contentFrame.addView(this.yearLabel);

            // The point image is decoded at full size and scaled by getAccelX() unless that is
            // exactly 1.
            Bitmap bitmap3 = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_point.png")).getAbsolutePath());
            if (rootActivity.getAccelX() != 1) {
                int newWidth = (int)(bitmap3.getWidth() * rootActivity.getAccelX());
                int newHeigth = (int)(bitmap3.getHeight() * rootActivity.getAccelX());
                bitmap3 = CommonUtils.scaleBitmap(bitmap3, newWidth, newHeigth);
            }

            this.pointView = new ImageView(getActivity());
            pointView.setAdjustViewBounds(false);
            pointView.setImageBitmap(bitmap3);

            // The point box is 13 dp in pixels divided by touchStartY and times getAccelX(); at
            // density 2, touchStartY 2 and getAccelX() 1 it is 13 pixels square.
            int pointSize = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 13, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
            FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(pointSize, pointSize);
            lp4.gravity = Gravity.TOP;
            marginTop = (int)(35*percent_w);
            lp4.topMargin = marginTop;
            marginLeft = (int)(98*percent_w);
            lp4.leftMargin = marginLeft;
            pointView.setLayoutParams(lp4);
            this.contentFrame.addView(pointView);
        }

        /**
         * buildPhotoRow must have run first, since it creates the four views this clears.
         */
        public void clearPhotos() {
            this.photoView1.setImageBitmap(null);
            this.photoView2.setImageBitmap(null);
            this.photoView3.setImageBitmap(null);
            this.photoView4.setImageBitmap(null);
        }

        @Override
        public void onImageReady(final Bitmap bitmap, final String key) {

            try {
                if (key.equals("maintenance")) {
                    listener.sendEvent(tag, "maintenance", null);
                    return;
                }
                // Posting to the main looper keeps view updates on the main thread whichever
                // thread delivers this callback.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                     @Override
                     public void run() {
                         // The first slot whose id matches takes the bitmap; a key of 42 fills
                         // photoView1 when photoId1 is 42 and touches no other view, and a slot
                         // still at -1 never matches.
                         int photoId = Integer.valueOf(key);
                         if (photoId1 == photoId) {
                             // A slot whose view has not been built yet skips the update and the
                             // image is dropped.
                             if (photoView1 == null) {
                                 return;
                             }
                             photoView1.setImageBitmap(bitmap);
                             photoView1.invalidate();
                         } else if (photoId2 == photoId) {
                             if (photoView2 == null) {
                                 return;
                             }
                             photoView2.setImageBitmap(bitmap);
                             photoView2.invalidate();
                         } else if (photoId3 == photoId) {
                             if (photoView3 == null) {
                                 return;
                             }
                             photoView3.setImageBitmap(bitmap);
                             photoView3.invalidate();
                         } else if (photoId4 == photoId) {
                             if (photoView4 == null) {
                                 return;
                             }
                             photoView4.setImageBitmap(bitmap);
                             photoView4.invalidate();
                         }
                     }
                });
            } catch (Exception ex) {}
        }

        /**
         * Builds every part an adapter row needs: both line pieces, the date circle and labels,
         * the comment text, the edit and how-to buttons and the photo rows. It is the only binding
         * that creates all of these, and the adapter's later calls to updateDateLabels,
         * bindEditMode or updateBalloon and setPhotoDates each use them, so it must run first on a
         * fresh item.
         */
        public void bindTimeline(TimelineList.TimelineItem timeline) {
            this.timeline = timeline;
            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();
            int typedValueDp;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 4;
            String fileUrl = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_bg.png";
            File imgFile = new File(fileUrl);
            // The top piece reuses the timeline background at quarter sampling, then scales it by
            // getAccelX() unless that is exactly 1.
            Bitmap mBitmap =  BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
            if (rootActivity.getAccelX() != 1) {
                int newWidth = (int)(mBitmap.getWidth() * rootActivity.getAccelX());
                int newHeight = (int)(mBitmap.getHeight() * rootActivity.getAccelX());
                mBitmap = CommonUtils.scaleBitmap(mBitmap, newWidth, newHeight);
            }

            this.topLineView = new ImageView(getActivity());
            this.topLineView.setImageBitmap(mBitmap);
            this.topLineView.setScaleType( ImageView.ScaleType.CENTER );

            typedValueDp = TypedValue.COMPLEX_UNIT_DIP;
            // The top piece is a square of 60 dp in pixels divided by touchStartY and times
            // getAccelX(); density 3, touchStartY 1.5 and getAccelX() 1 give 120 pixels.
            int size = (int)(TypedValue.applyDimension(
                    typedValueDp, 60, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.TOP;
            // A negative top margin pulls the piece up past the frame's top edge by 10 times
            // percent_w.
            int marginTop = -(int)(10*percent_w);
            lp.topMargin = marginTop;
            this.topLineView.setLayoutParams(lp);
            this.contentFrame.addView(this.topLineView);


            Bitmap topLineImage = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
            // Only the height of the line image is scaled by getAccelX(); its width stays as
            // decoded.
            if (rootActivity.getAccelX() != 1) {
                int newWidth = topLineImage.getWidth();
                int newHeigth = (int)(topLineImage.getHeight() * rootActivity.getAccelX());
                topLineImage = CommonUtils.scaleBitmap(topLineImage, newWidth, newHeigth);
            }
            this.lineView = new ImageView(getActivity());
            lineView.setAdjustViewBounds(false);
            lineView.setImageBitmap(topLineImage);

            int topLineSize = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, topLineSize);
            lp2.gravity = Gravity.TOP;
            marginTop = (int)(90*percent_w);
            lp2.topMargin = (int)(90*percent_w);
            lp2.leftMargin = (int)(87*percent_w);
            lineView.setLayoutParams(lp2);
            this.contentFrame.addView(lineView);

            // The circle and labels are added after the two line pieces, so a FrameLayout draws
            // them on top of the lines.
            this.buildDateCircle(timeline, false);

            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setTag("COMMENT_LAYOUT");
            this.commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout commentFrame = new FrameLayout(getActivity());

            typedValueDp = TypedValue.COMPLEX_UNIT_DIP;
            TypedValue.applyDimension(typedValueDp, 6, metrics);
            float prop = rootActivity.touchStartY;
            float percent_w2 = rootActivity.getAccelX();

            this.commentView = new TextView(getActivity());
            // The size is truncated to an int after scaling, so 12 times 1.3 gives 15 rather than
            // 15.6.
            this.commentView.setTextSize((int)(12 * rootActivity.getAccelX()));
            this.commentView.setLineSpacing(1.2f, 1.2f);
            this.commentView.setTextColor(Color.parseColor("#58585a"));
            this.commentView.setPadding( 0, 0, (int)(30*percent_w), 0);
            this.commentView.setText(timeline.getContent());

            // The comment is 210 dp wide in pixels with no scale applied; at density 2 that is 420
            // pixels.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 210,
                    getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(px, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.TOP;
            marginTop = (int)(20 * percent_w);
            lp3.topMargin = (int)(20 * percent_w);
            this.commentView.setLayoutParams(lp3);
            commentFrame.addView(this.commentView );

            FrameLayout.LayoutParams commentTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            commentTextLp.gravity = Gravity.TOP;
            // The bottom margin separates this comment frame from the photo rows added after it in
            // the vertical commentLayout.
            commentTextLp.bottomMargin = (int)(50 * percent_w);
            commentFrame.setLayoutParams(commentTextLp);

            // The edit icon is decoded from the common files folder and scaled by getAccelX()
            // unless that is exactly 1.
            String fileUrl3 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_icon_write.png";
            File imgFile3 = new  File(fileUrl3);
            Bitmap bitmapIcon3 =  BitmapFactory.decodeFile(imgFile3.getAbsolutePath());
            if (rootActivity.getAccelX() != 1) {
                int newWidth = (int)(rootActivity.getAccelX() * bitmapIcon3.getWidth());
                int newHeight = (int)(rootActivity.getAccelX() * bitmapIcon3.getHeight());
                bitmapIcon3 = CommonUtils.scaleBitmap(bitmapIcon3, newWidth, newHeight);
            }

            int px2 = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
            percent_w2 = rootActivity.touchStartY;
            float percent_h2 = rootActivity.getAccelX();

            this.editButton = new ImageButton(getActivity());

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                this.editButton.setBackgroundDrawable(null);
            } else {
                this.editButton.setBackground(null);
            }
            this.editButton.setAdjustViewBounds(false);
            this.editButton.setImageBitmap( bitmapIcon3 );

            FrameLayout.LayoutParams editImgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Top-right gravity and the comment's own top margin, 20 times percent_w, keep the
            // edit icon level with the comment's top at the frame's right edge.
            editImgLp.gravity = Gravity.TOP | Gravity.RIGHT;
            editImgLp.topMargin = marginTop;
            editImgLp.rightMargin = (int)(10 * percent_w);
            editButton.setLayoutParams(editImgLp);

            commentFrame.addView(editButton);

            int px3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 240,
                    metrics);
            percent_w2 = rootActivity.touchStartY;
            percent_h2 = rootActivity.getAccelX();
            px3 = (int)(0.659 * rootActivity.getTouchX());
            FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(px3, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp6.gravity = Gravity.TOP;
            int marginLeft = (int)(215 * percent_w);
            lp6.leftMargin = (int)(215 * percent_w);
            // px3 was 0.659 times getTouchX() for lp6 and is now reset to 0.69 times getTouchX()
            // for the line-width count below.
            px3 = (int)(0.69 * rootActivity.getTouchX());

            int px4 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12,
                    getActivity().getResources().getDisplayMetrics());
            String content = resources.getString(R.string.timeline_install_txt);
            int length = content.length();
            int newlineCount = (length) / ((px3 - (int)(40*percent_w) - (int)(15 * percent_w)) / px4);
            int newlineLength = 0;
            int temp_targetSize = 0;
            // Walks the install text in line-sized steps: a line holds the row width, less 40 and
            // 15 times percent_w, divided by 12 dp in pixels, characters, and each step whose last
            // character is 。 or 、 pushes all later steps on by 2. With 50 characters, 14 per line
            // and a 。 at index 13, the steps run 14, 30, 44, then 58 ends the loop.
            for (int j = 1; ; j++) {
                temp_targetSize = (px3 - (int)(40*percent_w) - (int)(15 * percent_w)) / px4 * j + newlineLength;
                if (temp_targetSize >= length) {
                    break;
                } else {
                    String targetContent = content.substring(temp_targetSize - 1, temp_targetSize);
                    if (targetContent.equals("。") || targetContent.equals("、") ) {
                        newlineLength += 2;
                    }
                }
            }

            String fileUrl2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_icon_link.png";
            File imgFile2 = new  File(fileUrl2);
            Bitmap bitmapIcon =  BitmapFactory.decodeFile(imgFile2.getAbsolutePath());
            if (rootActivity.getAccelX() != 1) {
                int w = (int)(rootActivity.getAccelX() * bitmapIcon.getWidth());
                int h = (int)(rootActivity.getAccelX() * bitmapIcon.getHeight());
                bitmapIcon = CommonUtils.scaleBitmap(bitmapIcon, w, h);
            }

            int btnWidth = (int)(50 * rootActivity.getAccelX());
            this.howtoButton = new ImageButton(getActivity());
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                this.howtoButton.setBackgroundDrawable(null);
            } else {
                this.howtoButton.setBackground(null);
            }
            this.howtoButton.setAdjustViewBounds(false);
            // Tapping the how-to button logs 'move_timeline_howto' through the shared listener
            // with no extra data.
            this.howtoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.logEvent(tag, "move_timeline_howto", null);
                }
            });

            // The button is a square of 50 times getAccelX(), placed 130 and 610 times percent_w
            // from the top and left; with percent_w 1.0 that is 130 and 610 pixels.
            FrameLayout.LayoutParams lpImg2 = new FrameLayout.LayoutParams(
                    btnWidth, btnWidth);
            lpImg2.gravity = Gravity.TOP;
            marginTop = (int)(130*percent_w);
            lpImg2.topMargin = (int)(130*percent_w);
            marginLeft = (int)(610*percent_w);
            lpImg2.leftMargin = (int)(610*percent_w);
            howtoButton.setLayoutParams(lpImg2);
            commentFrame.addView(howtoButton);

            this.commentLayout.addView(commentFrame);

            // Photo rows are appended to commentLayout below the comment frame, so commentLayout
            // must already exist when this runs.
            this.buildPhotoRow(timeline, true);
        }

        /**
         * Used by populateTimeline for the first entry and for later entries not by 'user': the
         * line pieces only when hasPreviousItem is false, the date circle, and a comment in a
         * nine-patch balloon with white text. It creates no edit button, and the how-to button
         * only for the first item.
         */
        public void bindTimelineFull(TimelineList.TimelineItem timeline, boolean hasPreviousItem, boolean isDifferentDate) {
            this.timeline = timeline;
            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();

            // 最初の項目のみ上部の線を表示する。
            if (!hasPreviousItem) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 4;
                String fileUrl = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_bg.png";
                Bitmap mBitmap = BitmapFactory.decodeFile(new File(fileUrl).getAbsolutePath(), opt);
                if (rootActivity.getAccelX() != 1) {
                    int newWidth = (int)(mBitmap.getWidth() * rootActivity.getAccelX());
                    int newHeight = (int)(mBitmap.getHeight() * rootActivity.getAccelX());
                    mBitmap = CommonUtils.scaleBitmap(mBitmap, newWidth, newHeight);
                }
                this.topLineView = new ImageView(getActivity());
                this.topLineView.setImageBitmap(mBitmap);
                this.topLineView.setScaleType( ImageView.ScaleType.CENTER );

                int size = (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = Gravity.TOP;
                lp.topMargin = -(int)(10*percent_w);
                this.topLineView.setLayoutParams(lp);
                this.contentFrame.addView(this.topLineView);

                Bitmap topLineImage = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
                if (rootActivity.getAccelX() != 1) {
                    int newWidth = topLineImage.getWidth();
                    int newHeigth = (int)(topLineImage.getHeight() * rootActivity.getAccelX());
                    topLineImage = CommonUtils.scaleBitmap(topLineImage, newWidth, newHeigth);
                }
                this.lineView = new ImageView(getActivity());
                lineView.setImageBitmap(topLineImage);

                int topLineSize = (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, topLineSize);
                lp2.gravity = Gravity.TOP;
                lp2.topMargin = (int)(90*percent_w);
                lp2.leftMargin = (int)(87*percent_w);
                lineView.setLayoutParams(lp2);
                this.contentFrame.addView(lineView);
            }

            this.buildDateCircle(timeline, isDifferentDate);

            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout commentFrame = new FrameLayout(getActivity());

            // The nine-patch chunk lets the balloon stretch around text of any length; the padding
            // set on the view after the background replaces any padding the drawable supplies.
            Bitmap resImage = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte [] chunk = resImage.getNinePatchChunk();
            Rect padding = new Rect();
            NinePatchDrawable drawable = new NinePatchDrawable( resImage, chunk, padding, null );

            this.commentView = new TextView(getActivity());
            this.commentView.setTextSize(12 * rootActivity.getAccelX());
            this.commentView.setLineSpacing(1.2f, 1.2f);
            this.commentView.setGravity(Gravity.CENTER_VERTICAL);
            this.commentView.setTextColor(Color.WHITE);
            this.commentView.setBackground(drawable);
            // Padding scales with percent_w; at 1.5 it is 60 on the left, 37 top and bottom and 22
            // on the right.
            int paddingLeft = (int)(40*percent_w);
            int paddingVertical = (int)(25*percent_w);
            int paddingRight = (int)(15*percent_w);
            this.commentView.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical);
            this.commentView.setText(timeline.getContent());

            int px3 = (int)(0.69 * rootActivity.getTouchX());
            int px4 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12,
                    getActivity().getResources().getDisplayMetrics());
            int length = timeline.getContent().length();
            // Characters per line divide the width left after padding by 12 dp in pixels; with
            // getTouchX() 1080, padding 60 and 22 and density 3 that is (745 - 82) / 36 = 18.
            int charsPerLine = (px3 - (paddingRight + paddingLeft)) / px4;
            int newlineCount = length / charsPerLine;
            int contentLength = timeline.getContent().length();
            int newlineLength = 0;
            int temp_targetSize = 0;
            // Same stepping as in bindTimeline but over this entry's own content: each step adds
            // charsPerLine, and a line ending in 。 or 、 pushes later steps on by 2.
            for (int j = 1; ; j++) {
                temp_targetSize = charsPerLine * j + newlineLength;
                if (temp_targetSize >= contentLength) {
                    break;
                } else {
                    String targetContent = timeline.getContent().substring(temp_targetSize - 1, temp_targetSize);
                    if (targetContent.equals("。") || targetContent.equals("、") ) {
                        newlineLength += 2;
                    }
                }
            }
            timeline.getContent().length();

            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams((int)(0.69 * rootActivity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.TOP;
            // Both this top margin and the frame's bottom margin below reuse the left padding
            // value, 40 times percent_w.
            lp3.topMargin = paddingLeft;
            lp3.leftMargin = (int)(175 * percent_w);
            this.commentView.setLayoutParams(lp3);
            commentFrame.addView(this.commentView);

            FrameLayout.LayoutParams commentTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            commentTextLp.gravity = Gravity.TOP;
            commentTextLp.bottomMargin = paddingLeft;
            commentFrame.setLayoutParams(commentTextLp);

            // Only the first item gets a how-to button; later items bound here have none.
            if (!hasPreviousItem) {
                int btnWidth = (int)(50 * rootActivity.getAccelX());
                this.howtoButton = new ImageButton(getActivity());
                this.howtoButton.setBackground(null);
                this.howtoButton.setAdjustViewBounds(false);
                this.howtoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.logEvent(tag, "move_timeline_howto", null);
                    }
                });

                FrameLayout.LayoutParams lpImg2 = new FrameLayout.LayoutParams(
                        btnWidth, btnWidth);
                lpImg2.gravity = Gravity.TOP;
                lpImg2.topMargin = (int)(130*percent_w);
                lpImg2.leftMargin = (int)(610*percent_w);
                howtoButton.setLayoutParams(lpImg2);
                commentFrame.addView(howtoButton);
            }

            this.commentLayout.addView(commentFrame);

            this.buildPhotoRow(timeline, true);
        }

        /**
         * Appends a vertical block of two horizontal rows, each with two square photo views, to
         * commentLayout; both rows start hidden and setPhotoDates shows the ones that have images.
         */
        public void buildPhotoRow(TimelineList.TimelineItem timeline, boolean isPhotoRowGone) {
            float percent_w2 = rootActivity.getAccelY() * rootActivity.getAccelX();
            LinearLayout verticalPhotoRow = new LinearLayout(getActivity());
            verticalPhotoRow.setOrientation(LinearLayout.VERTICAL);

            // Each photo is 100 dp in pixels divided by touchStartY and times getAccelX(); density
            // 2, touchStartY 2 and getAccelX() 1 give 100 pixels square.
            int photoSize = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());

            this.photoRow = new LinearLayout(getActivity());
            this.photoRow.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams vllp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            this.photoRow.setLayoutParams(vllp);

            this.photoRow2 = new LinearLayout(getActivity());
            this.photoRow2.setOrientation(LinearLayout.HORIZONTAL);

            FrameLayout.LayoutParams vllp2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            this.photoRow2.setLayoutParams(vllp2);

            this.photoView1 = new ImageView(getActivity());
            this.photoView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.photoView1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView clickedImage = (ImageView) v;

                    // A tap sends the view's current drawable with the 'timeline_detail_magnify'
                    // event; before its image arrives that drawable is null.
                    listener.sendEvent(tag, "timeline_detail_magnify", clickedImage.getDrawable());
                }
            });
            photoView1.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A long press offers to save the photo only once a drawable is set, and
                    // returning true consumes the press so no tap follows; the cast holds because
                    // images arrive through setImageBitmap, which wraps them in a BitmapDrawable.
                    if(photoView1.getDrawable() != null) {
                        rootActivity.imageSaver.showSaveDialog(((BitmapDrawable)photoView1.getDrawable()).getBitmap());
                    }

                    return true; }
            });

            LinearLayout.LayoutParams lpImge = new LinearLayout.LayoutParams(photoSize, photoSize);
            lpImge.gravity = Gravity.TOP;
            int marginTop = (int)(20 * percent_w2);
            lpImge.topMargin = marginTop;
            // The first photo of each row is indented 210 times percent_w; the second sits 20
            // times percent_w after it, reusing marginTop as its left margin.
            int marginLeft = (int)(210 * percent_w2);
            lpImge.leftMargin = marginLeft;
            photoView1.setLayoutParams(lpImge);
            this.photoRow.addView(photoView1);

            this.photoView2 = new ImageView(getActivity());
            photoView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView clickedImage = (ImageView) v;

                    listener.sendEvent(tag, "timeline_detail_magnify", clickedImage.getDrawable());
                }
            });
            photoView2.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(photoView2.getDrawable() != null) {
                        rootActivity.imageSaver.showSaveDialog(((BitmapDrawable)photoView2.getDrawable()).getBitmap());
                    }

                    return true; }
            });
            LinearLayout.LayoutParams lpImge2 = new LinearLayout.LayoutParams(photoSize, photoSize);
            lpImge2.gravity = Gravity.TOP;
            lpImge2.topMargin = marginTop;
            lpImge2.leftMargin = marginTop;
            photoView2.setLayoutParams(lpImge2);
            this.photoRow.addView(photoView2);

            verticalPhotoRow.addView(this.photoRow);

            this.photoView3 = new ImageView(getActivity());
            photoView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView clickedImage = (ImageView) v;

                    listener.sendEvent(tag, "timeline_detail_magnify", clickedImage.getDrawable());
                }
            });
            photoView3.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(photoView3.getDrawable() != null) {
                        rootActivity.imageSaver.showSaveDialog(((BitmapDrawable)photoView3.getDrawable()).getBitmap());
                    }

                    return true; }
            });
            LinearLayout.LayoutParams lpImge3 = new LinearLayout.LayoutParams(photoSize, photoSize);
            lpImge3.gravity = Gravity.TOP;
            lpImge3.topMargin = marginTop;
            lpImge3.leftMargin = marginLeft;
            // The lower row alone gets a fixed 10-pixel bottom margin that is not scaled.
            lpImge3.bottomMargin = 10;

            photoView3.setLayoutParams(lpImge3);
            this.photoRow2.addView(photoView3);

            this.photoView4 = new ImageView(getActivity());
            photoView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView clickedImage = (ImageView) v;

                    listener.sendEvent(tag, "timeline_detail_magnify", clickedImage.getDrawable());
                }
            });
            photoView4.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(photoView4.getDrawable() != null) {
                        rootActivity.imageSaver.showSaveDialog(((BitmapDrawable)photoView4.getDrawable()).getBitmap());
                    }

                    return true; }
            });
            LinearLayout.LayoutParams lpImge4 = new LinearLayout.LayoutParams(photoSize, photoSize);
            lpImge4.gravity = Gravity.TOP;
            lpImge4.topMargin = marginTop;
            lpImge4.leftMargin = marginTop;
            photoView4.setLayoutParams(lpImge4);
            this.photoRow2.addView(photoView4);

            verticalPhotoRow.addView(this.photoRow2);

            // Both rows start GONE so they take no space until setPhotoDates finds images for
            // them.
            this.photoRow.setVisibility(View.GONE);
            this.photoRow2.setVisibility(View.GONE);

            this.commentLayout.addView(verticalPhotoRow);
        }

        /**
         * Requests each positive image id and records it in its slot for onImageReady. A slot
         * without an image is INVISIBLE, keeping its space so its neighbour stays in place; a row
         * is GONE only when both its ids are zero or less. Ids 5, 0, 0, 9 show both rows, with the
         * second and third slots blank.
         */
        public void setPhotoDates(TimelineList.TimelineItem timeline) {
            clearPhotos();

            if (timeline.getImage1Id() > 0) {
                photoId1 = timeline.getImage1Id();
                String str = String.valueOf(photoId1);
                // The query is 'id=' plus the id, and the key is the bare id, which onImageReady
                // parses back to an int.
                imageLoader.loadImage(getActivity(), "id=" + str, str);
                photoView1.setVisibility(View.VISIBLE);
            } else {
                photoView1.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImage2Id() > 0) {
                photoId2 = timeline.getImage2Id();
                String str = String.valueOf(photoId2);
                imageLoader.loadImage(getActivity(), "id=" + str, str);
                photoView2.setVisibility(View.VISIBLE);
            } else {
                photoView2.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImage1Id() <= 0 && timeline.getImage2Id() <= 0) {
                photoRow.setVisibility(View.GONE);
            } else {
                photoRow.setVisibility(View.VISIBLE);
            }

            if (timeline.getImage3Id() > 0) {
                photoId3 = timeline.getImage3Id();
                String str = String.valueOf(photoId3);
                imageLoader.loadImage(getActivity(), "id=" + str, str);
                photoView3.setVisibility(View.VISIBLE);
            } else {
                photoView3.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImage4Id() > 0) {
                photoId4 = timeline.getImage4Id();
                String str = String.valueOf(photoId4);
                imageLoader.loadImage(getActivity(), "id=" + str, str);
                photoView4.setVisibility(View.VISIBLE);
            } else {
                photoView4.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImage3Id() <= 0 && timeline.getImage4Id() <= 0) {
                photoRow2.setVisibility(View.GONE);
            } else {
                photoRow2.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Switches an adapter row between the date circle with its labels and the small point
         * marker, and shows the line pieces only on the first row; it needs the views made by
         * bindTimeline.
         */
        public void updateDateLabels(TimelineList.TimelineItem timeline, boolean showDate, boolean isNotFirst) {
            // 月日、期間表示
            if (!isNotFirst) {
                // 最初の項目のみ線を表示する。
                this.topLineView.setVisibility(View.VISIBLE);
                this.lineView.setVisibility(View.VISIBLE);
            } else {
                this.topLineView.setVisibility(View.GONE);
                this.lineView.setVisibility(View.GONE);
            }

            // 丸印（月日、曜日、縦線つき）を表示する場合。日付が新しくなっている場合。
            if (showDate) {
                this.circleView.setVisibility(View.VISIBLE);
                this.pointView.setVisibility(View.GONE);

                SimpleDateFormat sdf;
                if (Locale.getDefault().toString().contains("ja") ||
                        Locale.getDefault().toString().equals("zh_TW") ||
                        Locale.getDefault().toString().equals("yo")
                        ) {
                    sdf = new SimpleDateFormat("yyyy/MM/dd");
                } else if (Locale.getDefault().toString().contains("th") ||
                        Locale.getDefault().toString().contains("vi")) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    sdf = new SimpleDateFormat("MM/dd/yyyy");
                }
                // The day and year labels are set again with the same locale rules as
                // buildDateCircle, so a change to one must be copied to the other.
                String[] dateStringArray = sdf.format(timeline.getReserveDate()).split("/");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.valueOf(dateStringArray[0]), Integer.valueOf(dateStringArray[1]), Integer.valueOf(dateStringArray[2]), 0, 0, 0);
                int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                String weekdayStr = CommonUtils.getKanjiWeekday(weekday);

                if (Locale.getDefault().toString().contains("ja") ||
                        Locale.getDefault().toString().equals("zh_TW") ||
                        Locale.getDefault().toString().equals("yo")
                        ) {
                    this.dayLabel.setText(dateStringArray[1] + "/" + dateStringArray[2]);
                } else if (Locale.getDefault().toString().contains("th")) {
                    this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
                } else if (Locale.getDefault().toString().contains("vi")) {
                    this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
                } else {
                    this.dayLabel.setText(dateStringArray[0] + "/" + dateStringArray[1]);
                }
                rootActivity.getClass();

                if (Locale.getDefault().toString().contains("ja") ||
                        Locale.getDefault().toString().equals("zh_TW") ||
                        Locale.getDefault().toString().equals("yo")
                        ) {
                    this.yearLabel.setText(dateStringArray[0]);
                } else if (Locale.getDefault().toString().contains("th")) {
                    this.yearLabel.setText(dateStringArray[2]);
                } else if (Locale.getDefault().toString().contains("vi")) {
                    this.yearLabel.setText(dateStringArray[2]);
                } else {
                    this.yearLabel.setText(dateStringArray[2]);
                }
            } else {
                // Without a new date the circle and both labels are removed from layout and only
                // the point shows.
                this.circleView.setVisibility(View.GONE);
                this.pointView.setVisibility(View.VISIBLE);
                this.dayLabel.setVisibility(View.GONE);
                this.yearLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Turns an adapter row built by bindTimeline into a plain grey comment with an edit
         * button, reusing its commentView and editButton rather than creating new ones. The
         * comment sits 30 times percent_w from the top, or 36 times when hasPreviousDate is true;
         * at percent_w 1.5 that is 45 or 54 pixels.
         */
        public void bindEditMode(TimelineList.TimelineItem timeline, boolean hasPreviousDate) {
            this.timeline = timeline;
            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();

            // comment
            int commentMargin = 30;
            if (hasPreviousDate) {
                commentMargin = 36;
            }

            int typedValueDp;
            typedValueDp = TypedValue.COMPLEX_UNIT_DIP;
            // Width is 210 dp in pixels divided by touchStartY and times getAccelX(), unlike the
            // unscaled 210 dp used in bindTimeline.
            int px = (int)(TypedValue.applyDimension(
                    typedValueDp, 210, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());


            this.commentView.setTextSize((int)(12 * rootActivity.getAccelX()));
            this.commentView.setTextColor(Color.parseColor("#58585a"));
            this.commentView.setPadding( 0, 0, (int)(30*percent_w), 0);
            this.commentView.setText(timeline.getContent());

            FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(px, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp5.gravity = Gravity.TOP;
            // marginTop is kept so the edit button below shares the comment's top offset.
            int marginTop = (int)(commentMargin * percent_w);
            lp5.topMargin = (int)(commentMargin * percent_w);
            lp5.leftMargin = (int)(220 * percent_w);
            this.commentView.setLayoutParams(lp5);


            int editSize = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
            FrameLayout.LayoutParams editImgLp = new FrameLayout.LayoutParams(
                    editSize,
                    editSize);
            editImgLp.gravity = Gravity.TOP | Gravity.RIGHT;
            editImgLp.topMargin = marginTop;
            editImgLp.rightMargin = (int)(10 * percent_w);
            // The edit icon becomes a square of 30 dp scaled the same way, level with the
            // comment's top at the right edge.
            this.editButton.setLayoutParams(editImgLp);
            this.editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf;
                    if (Locale.getDefault().toString().contains("ja") ||
                            Locale.getDefault().toString().equals("zh_TW") ||
                            Locale.getDefault().toString().equals("yo")
                            ) {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } else if (Locale.getDefault().toString().contains("th") ||
                            Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    // The entry is read from the item when tapped, so it is the one last bound
                    // here; its date is formatted with the same locale rule as the labels.
                    String dateStr = sdf.format(TimelineItemView.this.timeline.getReserveDate());

                    // The bundle carries the entry id, its date text and a fixed
                    // TIMELINE_DATE_DETAIL of 1 with the 'move_timeline_editor' event.
                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", TimelineItemView.this.timeline.getId());
                    bundle.putString("TIMELINE_DATE", dateStr);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    listener.logEvent(tag, "move_timeline_editor", bundle);
                }
            });

            // Removing the background clears any balloon the comment had from an earlier binding.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                this.commentView.setBackgroundDrawable(null);
            }
            else {
                this.commentView.setBackground(null);
            }
            // The edit button shows and the how-to button is removed, the reverse of
            // updateBalloon.
            this.editButton.setVisibility(View.VISIBLE);
            this.howtoButton.setVisibility(View.GONE);
        }

        /**
         * Used by populateTimeline for every 'user' entry after the first: a date circle, a plain
         * grey comment, an edit button and photo rows. It builds no line pieces and no how-to
         * button, and commentLayout gets its own margins of 215 times percent_w.
         */
        public void bindTimelineSimple(TimelineList.TimelineItem timeline, boolean showTimestamp) {
            // 2つ目以降のユーザーコメントを構築する（吹き出しなし、編集ボタンつき）。

            this.timeline = timeline;

            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();
            int commentMargin = 20;
            // A new date raises the comment's top margin from 20 to 40 times percent_w; at 1.5
            // that is 30 or 60 pixels.
            if (showTimestamp) {
                commentMargin = 40;
            }


            this.buildDateCircle(timeline, showTimestamp);

            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setTag("COMMENT_LAYOUT");
            this.commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout commentFrame = new FrameLayout(getActivity());

            this.commentView = new TextView(getActivity());
            this.commentView.setTextSize((int)(12 * rootActivity.getAccelX()));
            this.commentView.setLineSpacing(1.2f, 1.2f);
            this.commentView.setTextColor(Color.parseColor("#58585a"));
            this.commentView.setPadding( 0, 0, (int)(30*percent_w), 0);
            this.commentView.setText(timeline.getContent());

            int typedValueDp;
            typedValueDp = TypedValue.COMPLEX_UNIT_DIP;
            int px = (int)(TypedValue.applyDimension(
                    typedValueDp, 210, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(px, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.TOP;
            // marginTop is kept so the edit button below shares the comment's top offset.
            int marginTop = (int)(commentMargin * percent_w);
            lp3.topMargin = (int)(commentMargin * percent_w);
            this.commentView.setLayoutParams(lp3);
            commentFrame.addView(this.commentView );

            FrameLayout.LayoutParams commentTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            commentTextLp.gravity = Gravity.TOP;
            commentTextLp.bottomMargin = (int)(50 * percent_w);
            commentFrame.setLayoutParams(commentTextLp);


            String fileUrl3 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"history/timeline_icon_write.png";
            File imgFile3 = new  File(fileUrl3);
            Bitmap bitmapIcon3 =  BitmapFactory.decodeFile(imgFile3.getAbsolutePath());
            if (rootActivity.getAccelX() != 1) {
                int newWidth = (int)(rootActivity.getAccelX() * bitmapIcon3.getWidth());
                int newHeight = (int)(rootActivity.getAccelX() * bitmapIcon3.getHeight());
                bitmapIcon3 = CommonUtils.scaleBitmap(bitmapIcon3, newWidth, newHeight);
            }

            int editSize = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, metrics) / rootActivity.touchStartY * rootActivity.getAccelX());

            this.editButton = new ImageButton(getActivity());
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                this.editButton.setBackgroundDrawable(null);
            } else {
                this.editButton.setBackground(null);
            }

            this.editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap( bitmapIcon3 );
            // Tap handling matches bindEditMode: the same bundle and event for the entry last
            // bound here.
            this.editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf;
                    if (Locale.getDefault().toString().contains("ja") ||
                            Locale.getDefault().toString().equals("zh_TW") ||
                            Locale.getDefault().toString().equals("yo")
                            ) {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } else if (Locale.getDefault().toString().contains("th") ||
                            Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    String dateStr = sdf.format(TimelineItemView.this.timeline.getReserveDate());

                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", TimelineItemView.this.timeline.getId());
                    bundle.putString("TIMELINE_DATE", dateStr);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    listener.logEvent(tag, "move_timeline_editor", bundle);
                }
            });

            FrameLayout.LayoutParams editImgLp = new FrameLayout.LayoutParams(
                    editSize,
                    editSize);
            editImgLp.gravity = Gravity.TOP | Gravity.RIGHT;
            editImgLp.topMargin = marginTop;
            editImgLp.rightMargin = (int)(10 * percent_w);
            this.editButton.setLayoutParams(editImgLp);

            commentFrame.addView(this.editButton);

            this.commentLayout.addView(commentFrame);

            // buildPhotoRow appends to the commentLayout created above, so it must come after it.
            this.buildPhotoRow(timeline, false);

            // commentLayout is 0.659 times getTouchX() wide; at 1080 that is 711 pixels, with top
            // and left margins of 215 times percent_w.
            int px3 = (int) (0.659 * rootActivity.getTouchX());
            FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(px3, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp6.gravity = Gravity.TOP;
            int margin = (int)(215 * percent_w);
            lp6.topMargin = margin;
            lp6.leftMargin = margin;
            this.commentLayout.setLayoutParams(lp6);
        }

        /**
         * Gives an adapter row the balloon look: white text in the nine-patch balloon, the how-to
         * button only on the first row, and the edit button INVISIBLE so it keeps its space. It
         * reuses views made by bindTimeline.
         */
        public void updateBalloon(final TimelineList.TimelineItem timeline, boolean isNotFirst, boolean isDifferentDate) {

            if (!isNotFirst) {
                this.howtoButton.setVisibility(View.VISIBLE);
            } else {
                this.howtoButton.setVisibility(View.GONE);
            }
            this.editButton.setVisibility(View.INVISIBLE);
            float percent_w = rootActivity.getAccelY() * rootActivity.getAccelX();
            rootActivity.getTouchX();
            Bitmap resImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.timeline_baloon);
            byte [] chunk = resImage.getNinePatchChunk();
            boolean res = NinePatch.isNinePatchChunk(chunk);

            Rect padding = new Rect(); // Rect( left, top, right, bottom )
            NinePatchDrawable drawable = new NinePatchDrawable( resImage, chunk, padding, null );


            //*******************************
            // Comment
            //*******************************
            this.commentView.setTextSize(12 * rootActivity.getAccelX());
            this.commentView.setTextColor(Color.WHITE);
            this.commentView.setBackground(drawable);
            // Padding scales with percent_w; at 1.5 it is 60 left, 37 top and bottom and 22 right,
            // the same values bindTimelineFull uses.
            this.commentView.setPadding( (int)(40*percent_w), (int)(25*percent_w), (int)(15*percent_w), (int)(25*percent_w));
            this.commentView.setText(timeline.getContent());

            // The balloon is 0.69 times getTouchX() wide, placed 33 and 210 times percent_w from
            // the top and left.
            FrameLayout.LayoutParams editLp3 = new FrameLayout.LayoutParams( (int)(rootActivity.getTouchX() * 0.69), FrameLayout.LayoutParams.WRAP_CONTENT );
            editLp3.gravity = Gravity.TOP;
            int marginTop = (int)(33 * percent_w);
            editLp3.topMargin = marginTop;
            int marginLeft = (int)(210 * percent_w);
            editLp3.leftMargin = marginLeft;
            this.commentView.setLayoutParams(editLp3);


            // インストールコメントをタップすると使い方画面へ移動する。
            this.commentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comparison happens at tap time against the install text resource, so
                    // only a comment whose content equals it exactly logs 'move_timeline_howto';
                    // other balloons ignore taps.
                    String content = getResources().getString(R.string.timeline_install_txt);
                    if (timeline.getContent().equals(content)) {
                        listener.logEvent(tag, "move_timeline_howto", null);
                    }
                }
            });
        }
    }

    /**
     * Grid adapter whose row count comes from the fragment's timelineItems while each row's data
     * comes from RootActivityImpl.timelineList at the same position; populateTimeline builds one
     * item per entry, so the counts agree until that list changes.
     */
    class TimelineAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int layoutId;

        public TimelineAdapter(Context context, int layoutId, List<TimelineItemView> items) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            return timelineItems.size();
        }

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // A position past the end of the shared list returns the given convertView
                // unchanged, which may be null.
                if (position >= RootActivityImpl.timelineList.getItems().size()) {
                    return convertView;
                }
                TimelineItemView item = timelineItems.get(position);
                TimelineList.TimelineItem listItem = RootActivityImpl.timelineList.getItems().get(position);

                ItemHolder holder;

                // A new row is inflated on every call and convertView is not reused, so each row
                // shown again rebuilds its item and decodes its bitmaps anew.
                convertView = inflater.inflate(R.layout.timeline_layout, null);

                holder = new ItemHolder();
                holder.frame = (FrameLayout) convertView.findViewById(R.id.timeline_frame);

                // The order bindTimeline, updateDateLabels, then bindEditMode or updateBalloon,
                // then setPhotoDates is required, because each later call uses views the earlier
                // ones made.
                holder.item = new TimelineItemView(getActivity());
                holder.item.bindTimeline(listItem);

                // Only the item's two inner layouts are added to the row frame; the item view
                // itself stays unattached.
                holder.frame.addView(holder.item.contentFrame);
                holder.frame.addView(holder.item.commentLayout);

                boolean isDifferentToNextDate;
                boolean isNotFirst;

                // date is shown only when the previous date differs.
                Date previousDate;
                // Position 0 always shows its date and the line pieces; later rows compare their
                // date with the entry just above, as populateTimeline does.
                if (position == 0) {
                    isDifferentToNextDate = true;
                    isNotFirst = false;
                }
                else {
                    // previous Date
                    previousDate = RootActivityImpl.timelineList.getItems().get(position-1).getReserveDate();
                    isDifferentToNextDate = isDifferentDate(previousDate, listItem.getReserveDate());
                    isNotFirst = true;
                }

                holder.item.updateDateLabels(listItem, isDifferentToNextDate, isNotFirst);

                // インストールコメントの編集ボタンを出さない。
                if (isNotFirst && listItem.getAuthor().equals("user")) {
                    // 編集モードに変更する
                    holder.item.bindEditMode(listItem, isDifferentToNextDate);
                } else {
                    // Any row after the first whose author is 'user' switches to edit mode; the
                    // rest, the first row included, get the balloon, with the how-to button on row
                    // 0 only.
                    holder.item.updateBalloon(listItem, isNotFirst, isDifferentToNextDate);
                }
                // Photos load after the branch, so both looks get the same photo handling.
                holder.item.setPhotoDates(listItem);
            } catch (Exception ex) { }

            // An exception while building leaves the row as far as it got and still returns it.
            return convertView;
        }
    }

    /**
     * Pairs the inflated row frame with its item view within one getView call; it is not stored on
     * the row.
     */
    class ItemHolder {
        FrameLayout frame;
        TimelineItemView item;
    }
}
