/*
 * Shows a point history screen with a title, a fixed-size list box drawn over an image, a note and
 * a back image, all added in code to a LinearLayout inside a ScrollView. onCreate shows the
 * progress indicator. onCreateView inflates the layout once and starts a thread that waits 400 ms
 * and then posts three steps to the main thread: buildLayout, hiding the progress indicator and
 * showing the header. The entries come from activity.hakujuHistoryResponse at build time, and the
 * inner HistoryAdapter turns each entry into a row of date, kind label and grouped point count.
 * Sizes and margins are fractions of activity.getTouchX() or are scaled by activity.getAccelX().
 */
package jp.gartador.bacchus.fragment.hakuju;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.HakujuHistoryResponse;
import jp.gartador.bacchus.storage.SessionPrefs;

public class HistoryHakujuFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl activity;
    /**
     * Set in the constructor, then overwritten in buildLayout with activity.hakujuHistoryResponse;
     * only the latter's entries reach the list.
     */
    HakujuHistoryResponse historyModel;
    RelativeLayout rootView;
    Resources resources;
    ScrollView scrollView;
    /**
     * Shared with HistoryAdapter, which takes both the row count and each row's entry from this
     * field rather than from ArrayAdapter's own list.
     */
    List<HakujuHistoryResponse.PointHistoryEntry> historyItems;
    HistoryAdapter adapter;

    public HistoryHakujuFragment() {
        super();

        historyModel = new HakujuHistoryResponse();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tag = "HistoryHakujuFragment";

        activity = (RootActivityImpl) this.getActivity();

        resources = getActivity().getResources();

        // The indicator shown here is hidden only by the task posted from run, after the 400 ms
        // wait.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragmentのレイアウトを構築し、そのViewを返します。
        if (rootView != null) {

            // A view kept from a previous call may still hang on its old parent and must be
            // detached before it can be attached again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The view is built here both on first creation and when restoring from saved state.
        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_history_hajaku,null);
            rootView.setBackgroundColor(Color.rgb(
                    242, 246, 248));

            // The background thread only supplies the 400 ms delay; the view returned here has no
            // history content until the posted task builds it.
            new Thread(this).start();
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the children and the reference means a task posted after destruction sees
        // rootView as null and skips buildLayout.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // フッターの制御
        if (activity != null) {
            activity.clearBackFlag();
            // retryCount is set to 2 each time this screen resumes.
            activity.retryCount = 2;

            // 位置変更
            if ( activity.bottomMenuFragment != null ) {
                activity.bottomMenuFragment.setLeftIcon(1);
                activity.bottomMenuFragment.setLeftAction(1);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }

            if ( activity.footerFragment != null ) {
                activity.showNavigationFooter("", (NavigationButton) null);
                activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // The 400 ms wait happens off the main thread. An InterruptedException falls into the
            // empty catch, and then nothing is posted.
            Thread.sleep(400);

            Handler handler = new Handler(android.os.Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView is null after onDestroy, so the layout is built only for a live
                    // view, while the progress indicator is hidden either way.
                    if (rootView != null) {
                        buildLayout();
                    }

                    // プログレス非表示
                    activity.showProgress(false);

                    // ヘッダの表示
                    if ( activity != null ) {
                        if ( activity.bottomMenuFragment != null ) {
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void buildLayout() {
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
        // The steps below add content to this LinearLayout in order: title, list frame, note and
        // back image.
        LinearLayout bodyLayout = (LinearLayout) scrollView.findViewById(R.id.linearHistoryHakuju);

        TextView historytitleText = new TextView(getActivity());
        historytitleText.setText(resources.getString(R.string.history_title));
        historytitleText.setTextSize(14f * activity.getAccelX());
        historytitleText.setTextColor(Color.rgb(33, 174, 230));
        historytitleText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams historyTitleLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        historyTitleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Gaps are fractions of getTouchX(): if it returns 1080, then 0.05 gives 54px above the
        // title.
        historyTitleLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.05);
        historytitleText.setLayoutParams(historyTitleLayoutParams);
        bodyLayout.addView(historytitleText);

        FrameLayout listFrameLayout = new FrameLayout(getActivity());

        LinearLayout.LayoutParams listFrameLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        listFrameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        listFrameLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.05);
        listFrameLayout.setLayoutParams(listFrameLayoutParams);

        Bitmap imageboxListBg = BitmapFactory.decodeFile(
                new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_history_box.png")
                        .getAbsolutePath());
        // The box image is scaled by accelX and then sets both the list background and the list's
        // exact width and height, so the rows sit inside the drawn box.
        if (activity.getAccelX() != 1.0f) {
            imageboxListBg = CommonUtils.scaleBitmap(imageboxListBg, activity.getAccelX() * imageboxListBg.getWidth(), activity.getAccelX() * imageboxListBg.getHeight());
        }

        BitmapDrawable backgroundDrawable = new BitmapDrawable( getResources(), imageboxListBg );
        ListView listView = new ListView(getActivity());
        listView.setBackground(backgroundDrawable);

        // Padding keeps the rows inside the box art. getTouchX() is truncated to int first, so
        // 1080 gives 54px left, 75px top, 54px right and no bottom padding.
        listView.setPadding(
                (int) ((double) (int)activity.getTouchX() * 0.05 ),
                (int) ((double) (int)activity.getTouchX() * 0.07 ),
                (int) ((double) (int)activity.getTouchX() * 0.05 ),
                0
        );

        listView.setDivider(
                new ColorDrawable(
                        Color.rgb(224, 229, 232)
                )
        );
        listView.setDividerHeight(1);

        // The activity's response must already be filled when this runs, and getHistories() must
        // return a list, because the adapter calls size() on it.
        historyModel = activity.hakujuHistoryResponse;

        historyItems = historyModel.getHistories();
        // Resource id 0 is passed to ArrayAdapter but is not used, because getView inflates
        // history_hakuju_cell itself.
        adapter = new HistoryAdapter(getActivity(), 0, historyItems);
        listView.setAdapter(adapter);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
                imageboxListBg.getWidth(),
                imageboxListBg.getHeight()
        );

        listView.setLayoutParams(listParams);
        // While moving, the list keeps the touch events; on release the parents may intercept again
        listView.setOnTouchListener(new View.OnTouchListener(){
            int touchSlop = 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        listView.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    // On release both requests are cleared so the ScrollView can intercept the
                    // next gesture.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        listView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        listFrameLayout.addView(listView);
        bodyLayout.addView(listFrameLayout);
        // Sets the same intercept state once when the list is added, before any touch arrives.
        listView.getParent().requestDisallowInterceptTouchEvent(true);
        scrollView.getParent().requestDisallowInterceptTouchEvent(false);

        TextView historynoteText = new TextView(getActivity());
        historynoteText.setText(resources.getString(R.string.history_note));
        historynoteText.setTextColor(Color.rgb(34, 34, 34));
        historynoteText.setTextSize(11f * activity.getAccelX());
        LinearLayout.LayoutParams historyNoteLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The note sits 3% of getTouchX() below the list and 5% in from the left; with 1080 that
        // is 32px and 54px.
        historyNoteLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.03);
        historyNoteLayoutParams.leftMargin = (int) ((double) activity.getTouchX() * 0.05);
        historynoteText.setLayoutParams(historyNoteLayoutParams);
        bodyLayout.addView(historynoteText);

        Bitmap imageHakujuBack = BitmapFactory.decodeFile(
                new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_btn_back.png")
                        .getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            imageHakujuBack = CommonUtils.scaleBitmap(imageHakujuBack, activity.getAccelX() * imageHakujuBack.getWidth(), activity.getAccelX() * imageHakujuBack.getHeight());
        }

        ImageView hakujuBackimage = new ImageView(getActivity());
        hakujuBackimage.setImageBitmap(imageHakujuBack);
        LinearLayout.LayoutParams backLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        backLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        backLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.04);
        backLayoutParams.bottomMargin = (int) ((double) activity.getTouchX() * 0.1);
        hakujuBackimage.setLayoutParams(backLayoutParams);
        hakujuBackimage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the back image pops the top entry of the activity's support fragment
                // back stack.
                activity.getSupportFragmentManager().popBackStack();
            }
        });
        bodyLayout.addView(hakujuBackimage);
    }

    /**
     * Builds one row per history entry; because the count and the items are read from the outer
     * historyItems field, changing that field changes what the list shows on its next redraw.
     */
    public class HistoryAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        public HistoryAdapter(Context context, int textViewResourceId, List<HakujuHistoryResponse.PointHistoryEntry> pointHistoryEntries) {
            super(context, textViewResourceId, pointHistoryEntries);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return historyItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HakujuHistoryResponse.PointHistoryEntry item = historyItems.get(position);

            // A new cell is inflated on every call and the passed convertView is not reused, so
            // each row's views, sizes and margins are set up from scratch.
            convertView = inflater.inflate(R.layout.history_hakuju_cell, null);
            LinearLayout accountLayout = (LinearLayout) convertView.findViewById(R.id.history_hakuju_cell_frame);

            TextView dateView = (TextView) convertView.findViewById(R.id.txtDate);
            dateView.setText(item.getDate());
            // The size is 13 times accelX truncated to a whole number, so accelX 1.5 gives 19
            // rather than 19.5.
            dateView.setTextSize((int)(13 * activity.getAccelX()));
            dateView.setTextColor(Color.rgb(34, 34, 34));

            String typeLabel = null;
            // Kinds 1 and 2 each get their own label; every other value, including 0 and
            // negatives, gets the third label.
            if (item.getKind() == 1){
                typeLabel = "加算";
            } else if (item.getKind() == 2){
                typeLabel = "利用";
            } else {
                typeLabel = "来店";
            }

            TextView typeView = (TextView) convertView.findViewById(R.id.txtGender);
            typeView.setText(typeLabel);
            typeView.setTextSize((int)(13 * activity.getAccelX()));
            typeView.setTextColor(Color.rgb(34, 34, 34));

            FrameLayout framePointLayout = (FrameLayout) convertView.findViewById(R.id.framePoint);

            // "%,d" inserts grouping separators for the default locale, so 12345 becomes "12,345"
            // in an English locale.
            String pointText = String.format("%,d", item.getPoint());

            TextView pointView = (TextView) convertView.findViewById(R.id.txtPoint);
            pointView.setText(pointText);
            pointView.setTextSize((int)(13 * activity.getAccelX()));
            pointView.setTextColor(Color.rgb(34, 34, 34));

            LinearLayout.LayoutParams dateViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // Columns are placed by left margins as fractions of getTouchX(). With 1080, the date
            // sits 14px in, the kind label 156px after it and the point frame 145px after that;
            // the frame is 324px wide and each column has 16px above and below.
            dateViewLayoutParams.leftMargin = (int) ((double) activity.getTouchX() * 0.013);
            dateViewLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.015);
            dateViewLayoutParams.bottomMargin = (int) ((double) activity.getTouchX() * 0.015);
            dateView.setLayoutParams(dateViewLayoutParams);

            LinearLayout.LayoutParams typeViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            typeViewLayoutParams.leftMargin = (int) ((double) activity.getTouchX() * 0.145);
            typeViewLayoutParams.topMargin = (int) ((double) activity.getTouchX() * 0.015);
            typeViewLayoutParams.bottomMargin = (int) ((double) activity.getTouchX() * 0.015);
            typeView.setLayoutParams(typeViewLayoutParams);

            LinearLayout.LayoutParams framePointViewParams = new LinearLayout.LayoutParams(
                    (int) ((double) activity.getTouchX() * 0.3),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            framePointViewParams.leftMargin = (int) ((double) activity.getTouchX() * 0.135);
            framePointViewParams.topMargin = (int) ((double) activity.getTouchX() * 0.015);
            framePointViewParams.bottomMargin = (int) ((double) activity.getTouchX() * 0.015);

            framePointLayout.setLayoutParams(framePointViewParams);

            FrameLayout.LayoutParams pointViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The point text is centered in its fixed-width frame, so counts of different lengths
            // share one center line.
            pointViewParams.gravity = Gravity.CENTER;

            pointView.setLayoutParams(pointViewParams);

            return convertView;
        }
    }
}
