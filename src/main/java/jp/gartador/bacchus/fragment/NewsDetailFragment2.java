/*
 * Shows one news item as a scrollable card of title, date, separator images, an image pager, the
 * body and an optional link, and lets the pager toggle between that card and a full-size frame.
 * onCreate looks the item up in the activity's shared news lists from the NEWS_ID and
 * NEWS_CATEGORY arguments, and onCreateView then builds the card through buildLayout only when an
 * item was found. A single tap on the pager moves it, with its page dots, into the zoom frame or a
 * zoom layout, and a double tap puts both back at their old positions in the card. The adapter,
 * pager, page control and zoom frame are fields shared by these steps, and the adapter's paused
 * flag follows onStart and onStop.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.ZoomLinearLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.common.method.ImagePagerAdapter;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.common.method.PageControl;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Acts as the link-click listener for the body and link labels, and as the page control's listener
 * so a tapped dot can move the pager.
 */
public class NewsDetailFragment2 extends AbstractCommonFragment implements LinkClickMovement.OnLinkClickListener ,PageControl.OnPageControlGuidListener{

    /**
     * Inflated once in onCreateView and cleared in onDestroy; onCreateView builds a new one only
     * when this is null or there is no saved state.
     */
    RelativeLayout rootView;
    RootActivityImpl rootActivity;
    Resources resources;
    DisplayMetrics displayMetrics;
    ImageView backgroundImage;
    LinearLayout contentLayout;
    /**
     * Full-size frame for the zoomed pager; its visibility is the state that the tap handlers test
     * to tell zoomed from normal.
     */
    FrameLayout zoomFrame;

    GestureViewPager pager = null;
    private ImagePagerAdapter adapter;
    PageControl pageControl=null;
    int newsId;
    String date;
    /**
     * Stays null when the id is -1 or matches no item in the chosen list, and then buildLayout is
     * skipped.
     */
    NewsList.NewsItem news = null;
    /**
     * Set by buildLayout and reused by onDoubleTap, so the pager gets the same height when it
     * returns to the card.
     */
    int pagerHeight = 0;
    /**
     * 2 selects the important-items list; any other value, including the default 1, selects the
     * full list.
     */
    int category;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int position) {
            ((ImagePagerAdapter)pager.getAdapter()).resetCustomViews();
            // Moves the highlighted dot to the pager's current item, so dots and pages stay in
            // step however the page was changed.
            pageControl.setSelectedControl(pager.getCurrentItem());
        }

        // This method will be invoked when the current page is scrolled
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // Called when the scroll state changes:
        // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Shared by the pager's gesture detector and the zoom layout, so a double tap in either place
     * leaves the zoomed state.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only a zoomed pager can be restored; in the normal card a double tap does nothing
            // beyond the default handling.
            if (zoomFrame.getVisibility() == View.INVISIBLE) {
                return super.onDoubleTap(e);
            }

            // Back in the card the pager shows its primary views and does not react to pinches or
            // drags.
            ImagePagerAdapter sadapter = (ImagePagerAdapter) pager.getAdapter();
            sadapter.switchToPrimary();
            sadapter.setInteractive(false);

            int margin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

            // The width is 86% of getTouchX(), the same share buildLayout uses; with 1000 it gives
            // 860 px.
            double rate = 0.86;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ((double) rootActivity.getTouchX()*rate), pagerHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            params.setMargins(margin, margin, margin, margin);

            pager.setBackgroundColor(Color.rgb(220, 217, 212));// デフォルトの背景色

            // In zoom-layout mode the frame holds only the inflated zoom view, so it is emptied;
            // otherwise the pager itself sits in the frame and is taken out.
            if (RootActivityImpl.appSettings.useZoomLayout()){
                zoomFrame.removeAllViews();
            }else{
                zoomFrame.removeView(pager);
            }
            // Index 3 puts the pager back after the title, date and separator line, and index 4
            // below puts the dots right after it, as buildLayout first ordered them.
            contentLayout.addView(pager,3, params);
            if (pageControl != null) {
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                params1.setMargins(margin, margin/10, margin, margin/4);
                pageControl.setLayoutParams(params1);
                pageControl.setPageControlSelectedColor(Color.DKGRAY);
                // The dots are taken out of the frame before being added to the card, since a view
                // can have only one parent.
                zoomFrame.removeView(pageControl);
                contentLayout.addView(pageControl, 4, params1);
            }
            // Hiding the frame marks the state as normal again for the next tap.
            zoomFrame.setVisibility(View.INVISIBLE);

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        // A confirmed single tap, one not followed by a second, is what enters the zoomed state.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Already zoomed: nothing to move.
            if (zoomFrame.getVisibility() == View.VISIBLE) {
                return super.onSingleTapConfirmed(e);
            }

            // Detail images are reloaded and the secondary, interactive views are shown while
            // zoomed.
            ImagePagerAdapter sadapter = (ImagePagerAdapter) pager.getAdapter();
            sadapter.reloadDetailImages();
            sadapter.switchToSecondary();
            sadapter.setInteractive(true);

            // Zoom-layout mode shows a copy of the current image in an inflated layout instead of
            // moving the pager into the frame.
            if (RootActivityImpl.appSettings.useZoomLayout()){
                pager.setBackgroundColor(Color.TRANSPARENT);
                // The pager and dots leave the card and are not placed anywhere else; onDoubleTap
                // adds them back.
                contentLayout.removeView(pager);
                if (pageControl != null) {
                    contentLayout.removeView(pageControl);
                }
                zoomFrame.setVisibility(View.VISIBLE);
                // Inflating with zoomFrame as root attaches the layout to the frame and returns
                // the frame, so the lookups below search inside it.
                View zoom_view = getLayoutInflater().inflate(R.layout.news_zoom_layout, zoomFrame);

                final ZoomLinearLayout zoom_linear_layout =
                        (ZoomLinearLayout) zoom_view.findViewById(R.id.zoom_linear_layout);
                if (zoom_linear_layout != null) {
                    // The same gesture listener is passed on, so a double tap on the zoom layout
                    // runs onDoubleTap and restores the card.
                    zoom_linear_layout.setGestureListener(getActivity(), gestureListener);

                    // Each touch sets up the layout's own touch handling and is consumed by
                    // returning true.
                    zoom_linear_layout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // タッチリスナーを設置
                            zoom_linear_layout.setupTouchListener(rootActivity);
                            return true;
                        }
                    });
                }

                ImageView img_view = (ImageView)zoom_view.findViewById(R.id.zoom_imageView);
                if (img_view!= null) {
                    // Takes the drawable of the primary view at the current page, so the zoom
                    // image shows the page that was tapped.
                    ImageView src_image_view = sadapter.getPrimaryView(pager.getCurrentItem());
                    img_view.setImageDrawable(src_image_view.getDrawable());
                }
            }
            else {
                // 15 dp converted to pixels with the screen density, e.g. 30 px at density 2.0.
                int margin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

                // In frame mode the pager itself fills the zoom frame.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                pager.setLayoutParams(params);
                pager.setBackgroundColor(Color.TRANSPARENT);
                contentLayout.removeView(pager);
                zoomFrame.addView(pager);

                // The dots are drawn at the bottom centre over the images, in white.
                if (pageControl != null) {
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    params1.bottomMargin = margin;

                    pageControl.setLayoutParams(params1);
                    pageControl.setPageControlSelectedColor(Color.WHITE);
                    contentLayout.removeView(pageControl);
                    zoomFrame.addView(pageControl);
                }

                // The frame is shown and brought above the scroll view so it covers the card.
                zoomFrame.setVisibility(View.VISIBLE);
                zoomFrame.bringToFront();
            }
            return super.onSingleTapConfirmed(e);
        }
    };


    /**
     * 画面構成
     */
    private void buildLayout() {
        // Builds the card top to bottom; the order of the addView calls sets the child indexes
        // that onDoubleTap relies on.
        ScrollView scroll_view = (ScrollView)rootView.findViewById(R.id.scrollView1);

        FrameLayout newsFrame = (FrameLayout)scroll_view.findViewById(R.id.news_detail_frame);
        // Looked up here because the tap handlers use it after the layout is built.
        zoomFrame = (FrameLayout)rootView.findViewById(R.id.news_image_frame);

        // Vertical scale used below for the top margins of the separator line and the card.
        float _y_scale = rootActivity.getAccelY() * rootActivity.getAccelX();
        Bitmap sBitmap = null;

        contentLayout = new LinearLayout(getActivity());

        // 境界線を設ける
        contentLayout.setBackgroundColor(Color.WHITE);
        // The border drawable replaces the white colour set on the line before.
        contentLayout.setBackgroundResource(R.drawable.frame_border);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Sizes are dp converted to pixels, divided by touchStartY and multiplied by getAccelX();
        // e.g. 15 dp at density 2.0 is 30 px, and with touchStartY 2.0 and getAccelX() 1.5 gives
        // 22 after truncation.
        int sideMargin= (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics)
                / rootActivity.touchStartY * rootActivity.getAccelX());

        pagerHeight= (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 200f, displayMetrics)
                / rootActivity.touchStartY * rootActivity.getAccelX());

        int margin= (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics)
                / rootActivity.touchStartY * rootActivity.getAccelX());

        // Text sizes scale with getAccelX() and are truncated; 17 with 1.2 gives 20, used as sp by
        // setTextSize.
        int news_body_size= (int)((float)12*rootActivity.getAccelX());

        // タイトル表示
        TextView title_label=new TextView(getActivity());
        TextView body_label=new TextView(getActivity());
        TextView link_label=new TextView(getActivity());
        title_label.setTextSize((int)((float)17*rootActivity.getAccelX()));
        title_label.setTypeface(null, Typeface.BOLD);
        title_label.setTextColor(Color.rgb(68, 68, 68));
        title_label.setText(news.getTitle());

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(margin, margin, margin, 0);
        title_label.setLayoutParams(params1);
        contentLayout.addView(title_label);

        // 日付表示
        TextView date_label=new TextView(getActivity());
        date_label.setTextSize((int)((float)12*rootActivity.getAccelX()));
        date_label.setTypeface(null, Typeface.BOLD);
        date_label.setEllipsize(TextUtils.TruncateAt.END);
        date_label.setTextColor(Color.rgb(152, 149, 134));

        // Picks the date order from the default locale string: one containing "ja", or exactly
        // "zh_TW" or "yo", gives y/m/d; one containing "th" or "vi" gives d/m/y; any other gives
        // m/d/y. This replaces the date read from the arguments.
        if(Locale.getDefault().toString().contains("ja")
                ||Locale.getDefault().toString().equals("zh_TW")
                ||Locale.getDefault().toString().equals("yo")
                ){
            //yyyy/mm/dd
            date = news.getYear()+"/" + news.getMonth()+"/" + news.getDay();
        }
        else if(Locale.getDefault().toString().contains("th")
                ||Locale.getDefault().toString().contains("vi")) {
            //dd/mm/yyyy
            date = news.getDay()+"/" + news.getMonth()+"/" + news.getYear();
        }
        else{
            //mm/dd/yyyy
            date = news.getMonth()+"/" + news.getDay()+"/" + news.getYear();
        }

        date_label.setText(date);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(margin,margin/3,margin,0);
        date_label.setLayoutParams(params2);
        contentLayout.addView(date_label);

        // 区切り線表示
        String tmpfile =
                SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
                        + "common/common_line.png";

        // The separator image is read from a file under the path given by SessionPrefs.
        sBitmap = BitmapFactory.decodeFile(new File(tmpfile).getAbsolutePath());

        // When getAccelX() is not 1 the image is rescaled to getTouchX() wide and its height times
        // getAccelX(), e.g. 4 px times 1.5 becomes 6 px.
        if (rootActivity.getAccelX() != 1.0f) {
            sBitmap = CommonUtils.scaleBitmap(
                    sBitmap,
                    rootActivity.getTouchX(),
                    (float) sBitmap.getHeight() * rootActivity.getAccelX());
        }

        ImageView dot_line_view = new ImageView(getActivity());
        ImageView line_view = new ImageView(getActivity());
        line_view.setImageBitmap(null);
        if (!sBitmap.isRecycled()) {
            line_view.setImageBitmap(sBitmap);
            line_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The line is a fixed 1 px high whatever the bitmap height.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params3.topMargin=(int)((float)10*_y_scale);
        line_view.setLayoutParams(params3);
        contentLayout.addView(line_view);

        // イメージ表示
        adapter = new ImagePagerAdapter(getActivity(), ImagePagerAdapter.ViewMode.DETAIL);

        // Up to four images are possible, and an offscreen limit of 4 keeps all their pages.
        pager = new GestureViewPager(getActivity());
        pager.setBackgroundColor(Color.rgb(220, 217, 212));// デフォルトの背景色
        pager.setOffscreenPageLimit(4);

        // Counts image ids above zero; only those become pages.
        int count = 0;
        if(news.getImage1Id()>0){
            count++;
        }
        if(news.getImage2Id()>0){
            count++;
        }
        if(news.getImage3Id()>0){
            count++;
        }
        if(news.getImage4Id()>0){
            count++;
        }

        // The expected count is set before the ids are added, and ids are added in slot order 1 to
        // 4, skipping empty slots.
        adapter.setExpectedCount(count);

        if(news.getImage1Id()>0){
            adapter.addPageId(news.getImage1Id());
        }
        if(news.getImage2Id()>0){
            adapter.addPageId(news.getImage2Id());
        }
        if(news.getImage3Id()>0){
            adapter.addPageId(news.getImage3Id());
        }
        if(news.getImage4Id()>0){
            adapter.addPageId(news.getImage4Id());
        }

        // Progress is shown only when there is something to load.
        if (count > 0) {
            adapter.showProgress();
        }
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);
        // Added as the fourth child, index 3, after title, date and line.
        contentLayout.addView(pager);

        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                (int) ((double) rootActivity.getTouchX() * 0.86), pagerHeight);
        pagerParams.gravity = Gravity.CENTER_HORIZONTAL;
        pagerParams.setMargins(margin, margin, margin, margin/2);
        pager.setLayoutParams(pagerParams);

        // Without images the pager gets no gesture detector, so taps never open the zoom frame.
        if (count > 0) {
            pager.initGestureDetector(getActivity(), gestureListener);
        }

        // ページコントロール表示
        if(count>1){

            // Dots appear only for two or more images, one per page, at index 4 right after the
            // pager.
            pageControl=new PageControl(getActivity());
            pageControl.setOnPageControlGuidListener(this);

            pageControl.setPageControlColor(Color.LTGRAY);
            pageControl.setPageControlSelectedColor(Color.DKGRAY);

            for(int i=0;i<count;i++){
                pageControl.addControl();
            }
            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageParams.gravity = Gravity.CENTER_HORIZONTAL;
            pageParams.setMargins(margin, margin/10, margin, margin/4);
            pageControl.setLayoutParams(pageParams);

            contentLayout.addView(pageControl);
        }

        // The dotted separator follows the same load-and-scale steps as the line above.
        tmpfile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png";
        sBitmap = BitmapFactory.decodeFile(new File(tmpfile).getAbsolutePath());

        if (rootActivity.getAccelX() != 1.0f) {
            sBitmap = CommonUtils.scaleBitmap(
                    sBitmap,
                    rootActivity.getTouchX(),
                    (float) sBitmap.getHeight() * rootActivity.getAccelX());
        }

        dot_line_view.setImageBitmap(null);
        if (!sBitmap.isRecycled()) {
            dot_line_view.setImageBitmap(sBitmap);
        }
        // Unlike the line above, this view is as high as the (scaled) bitmap.
        int sepa_height= sBitmap.getHeight();

        dot_line_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sepa_height));
        contentLayout.addView(dot_line_view);


        // 本文表示
        body_label.setTextSize((float)news_body_size);
        // The body is never cut short, however long.
        body_label.setMaxLines(Integer.MAX_VALUE);
        body_label.setEllipsize(null);
        // Adds 1.3 px and multiplies line height by 1.3.
        body_label.setLineSpacing(1.3f, 1.3f);

        body_label.setTextColor(Color.rgb(91, 91, 91));
        body_label.setText(news.getBody());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, 0);
        body_label.setLayoutParams(params);
        body_label.setLinksClickable(true);
        contentLayout.addView(body_label);

        // The shared LinkClickMovement instance reports link taps to onLinkClicked.
        LinkClickMovement movement = (LinkClickMovement) LinkClickMovement.getInstance();
        movement.setOnLinkClickListener(this);
        body_label.setMovementMethod(movement);

        // リンク表示
        link_label.setTextSize((float)news_body_size);
        link_label.setMaxLines(Integer.MAX_VALUE);
        link_label.setEllipsize(null);
        link_label.setTextColor(Color.rgb(91, 91, 91));
        // The link text gets a trailing newline; if a URL exists, newlines become <br> and an
        // anchor showing the URL is appended, e.g. "Shop" and URL U give "Shop<br><a
        // href="U">U</a>" parsed as HTML.
        String srctext = "";
        CharSequence linkCs = "";
        if (!news.getLinkText().equals("")) {
            srctext = news.getLinkText()+"\n";
        }
        // Only with a URL is the text parsed as HTML; link text alone leaves linkCs empty.
        if (!news.getLinkUrl().equals("")) {
            srctext = srctext.replace("\n", "<br>") +
                    "<a href=\""+news.getLinkUrl()+"\">"+news.getLinkUrl()+"</a>";

            linkCs = Html.fromHtml(srctext);
        }
        // The label is added only when there is link text or a URL.
        if(!srctext.equals("")) {
            if(linkCs.length() != 0) {
                link_label.setText(linkCs);
            } else {
                // Plain link text gets web addresses turned into links automatically.
                link_label.setAutoLinkMask(Linkify.WEB_URLS);
                link_label.setText(srctext);
            }
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linkParams.setMargins(margin, margin * 2, margin, margin * 2);
            link_label.setLayoutParams(linkParams);
            contentLayout.addView(link_label);
        }

        // The movement method is set even when the label was not added to the card.
        movement = (LinkClickMovement) LinkClickMovement.getInstance();
        movement.setOnLinkClickListener(this);
        link_label.setMovementMethod(movement);

        // 60 dp of bottom padding leaves room under the last text.
        int bottom_margin= CommonUtils.dpToPx(getActivity(), 60);
        contentLayout.setPadding(0,0,0,bottom_margin);

        // 本表示フレーム表示
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                (int)((double)rootActivity.getTouchX() * 0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The card is 95% of getTouchX() wide, centred, with equal top and bottom margins of 23
        // times the vertical scale.
        contentParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        contentParams.topMargin = (int)(23f * _y_scale);
        contentParams.leftMargin = sideMargin;
        contentParams.rightMargin = sideMargin;
        contentParams.bottomMargin = contentParams.topMargin;
        contentLayout.setLayoutParams(contentParams);

        newsFrame.addView(contentLayout);
    }

    @Override
    public void onLinkClicked(TextView textView, Uri uri) {

        // Only logs the tapped URL as a "move_web" event with ACCESS "1".
        final Bundle param = new Bundle();
        param.putString("MOVE_URL", uri.toString());
        param.putString("ACCESS", "1");
        listener.logEvent(tag, "move_web", param);
    }

    public void markNewsRead(){
        // Sends the item id with "news_unread_update" so the listener can mark it read.
        Bundle editData = new Bundle();

        editData.putInt("NEWS_ID", newsId);

        listener.sendEvent(tag
                , "news_unread_update"
                , editData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any event is sent, so every event here carries this tag.
        tag = "NewsDetailFragment";

        // Arguments are read on the first create of this instance, including one restored from
        // saved state. If newsId is -1, or no item in the chosen list matches it, news stays null.
        if (rootActivity == null) {
            Bundle data = getArguments();
            date = data.getString("NEWS_DATE");
            newsId = data.getInt("NEWS_ID");
            category = 1;
            if (data.containsKey("NEWS_CATEGORY")) {
                category = data.getInt("NEWS_CATEGORY");
            }
            rootActivity = (RootActivityImpl) getActivity();
            // A restored instance has no listener set: the activity is its listener.
            if (listener == null) {
                setRootActivity(rootActivity);
            }
            resources = getActivity().getResources();
            displayMetrics = resources.getDisplayMetrics();

            // Clears the news id stored for this app id in the session preferences.
            SessionPrefs.getInstance(getContext()).setNewsId(rootActivity.appId, null);

            // "open_news" is sent only when this id is newly added to newsOpenHistory.
            if (RootActivityImpl.newsOpenHistory.add(newsId)) {
                listener.sendEvent(tag, "open_news", data);
            }

            if (newsId != -1) {
                rootActivity.sendJsonToServer("news", String.valueOf(newsId));
            }

            if (newsId!= -1) {
                ArrayList<NewsList.NewsItem> list;
                if (category == 2) {
                    list = RootActivityImpl.newsList.getImportantItems();
                } else {
                    list = RootActivityImpl.newsList.getItems();
                }
                for (NewsList.NewsItem item : list) {
                    if (item.getId() == newsId) {
                        news = item;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bitmap back;
        // The view is built on a fresh create and whenever none is kept, as on a new instance
        // restored from saved state.
        if (savedInstanceState == null || rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);

            // 背景画像(木目)
            String backgroundPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/common/bg_wood.png";
            // Wood background decoded from a file under the SessionPrefs path.
            File file = new File(backgroundPath);
            back = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable bg = new BitmapDrawable(resources, back);
            rootView.setBackground(bg);

            // The read event is sent each time the view is built, even when no item was found.
            markNewsRead();
            if (news != null) {
                buildLayout();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops the background and all child views before the fragment goes away, then asks the
        // runtime to collect garbage.
        if(backgroundImage != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                backgroundImage.setBackgroundDrawable(null);
            } else {
                backgroundImage.setBackground(null);
            }
            backgroundImage = null;
        }
        if(rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume sets retryCount to 5, clears the back flag, sets both bottom-menu
        // buttons, hides the footer and records the screen view.
        if (rootActivity != null) {
            rootActivity.retryCount=5;
            rootActivity.clearBackFlag();
            if(rootActivity.bottomMenuFragment !=null){
                rootActivity.bottomMenuFragment.setLeftIcon(1);
                rootActivity.bottomMenuFragment.setLeftAction(1);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }
            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }

            rootActivity.trackScreen(getActivity().getString(R.string.ga_news_detail));
        }
    }

    @Override
    public void setCurrentPage(int page) {
        // Page numbers from the page control start at 1 and pager items at 0, so page 2 selects
        // item 1.
        pager.setCurrentItem(page-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starting and stopping flip the adapter's paused flag; on stop the progress is also
        // hidden after a delay.
        if (adapter != null) {
            adapter.paused = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(adapter != null) {
            adapter.hideProgressDelayed();
            adapter.paused = true;
        }
    }

}
