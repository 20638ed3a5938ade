/*
 * Shows the user's cars as a swipeable card pager inside a vertical scroll view, with a header
 * image above it and two image buttons below it. onCreateView inflates the layout, shows progress
 * and starts a thread whose run() waits 400 ms and then posts buildLayout() to the main thread.
 * buildLayout() creates the header, adapter, listeners and buttons, and the progress is then
 * hidden. Because adapter and pager are set there, refreshPager() and reload() can only be called
 * after it has run. updateCloseButtons() keeps the close button visible on the selected card
 * alone, and is rerun on every page change, refresh and reload.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyCarDataFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    /**
     * Host activity, cast in onCreate. It supplies getAccelX() and getTouchX(), the selected car
     * position, and the progress, header and bottom menu controls.
     */
    RootActivityImpl activity = null;
    public GestureViewPager pager;
    RelativeLayout rootView;
    ScrollView scrollView;
    FrameLayout contentFrame;
    /**
     * Car list shown by the pager. buildLayout assigns it the list returned by
     * carManager.getCars(), and reload() refills that same object in place.
     */
    public ArrayList<CarData> cars = new ArrayList<CarData>();
    public MyCarPagerAdapter adapter;
    /**
     * Height in pixels of the scaled header bitmap, or 0 when the header image could not be
     * decoded.
     */
    double headerHeight;
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Screen name sent to Firebase screen tracking each time onCreateView runs.
     */
    private String dataKey = "MyCarDATA";

    /**
     * Walks the pager's current child views and shows the close button only on the child whose tag
     * equals currentPos. Each child must carry an Integer tag holding its page position. A child
     * without a tag throws NullPointerException on unboxing, and one without R.id.img_button_close
     * throws on setVisibility. Only pages that exist as children at that moment are updated.
     */
    private void updateCloseButtons(GestureViewPager viewPager, int currentPos){
        // ViewPagerの子ビューの数を取得
        int childCount = viewPager.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = viewPager.getChildAt(i);
            // ページビューのボタンを取得
            ImageView closeButton = childView.findViewById(R.id.img_button_close);

            // ページ番号を取得
            int posPager = ((Integer) childView.getTag()).intValue();

            // 現在のページ番号とビューに設定されたページ番号を比較
            if ( posPager == currentPos) {
                // ページ番号が一致する場合、ボタンを表示
                closeButton.setVisibility(View.VISIBLE);
            } else {
                // ページ番号が一致しない場合、ボタンを非表示
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    // レイアウトを作る
    private void buildLayout() {

        int margin, padding;

        // All views are looked up through rootView, so onCreateView must have inflated it before
        // this runs.
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        contentFrame = (FrameLayout) scrollView.findViewById(R.id.mycar_data_frame);

        this.pager = contentFrame.findViewById(R.id.viewPager);
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
        padding = (int) (activity.getAccelX() * margin / activity.touchStartY);

        // Images are read from local files under getUrlCommon(), not from app resources.
        String sPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_header.png";
        Bitmap bitmap = BitmapFactory.decodeFile( new File(sPath).getAbsolutePath() );
        // getAccelX() is the screen scale factor. At 1.5 a 640x200 header becomes 960x300.
        // decodeFile returns null for a missing file; the header is then left out (height 0).
        if (bitmap != null && activity.getAccelX()!= 1){   //画面サイズで画像をリサイズ
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }
        Resources res = getResources();
        BitmapDrawable drawableImage = new BitmapDrawable(res,bitmap);
        FragmentActivity activity1  = getActivity();
        FrameLayout pointLayout = new FrameLayout(activity1);
        pointLayout.setBackground(drawableImage);

        // レイアウトパラメータを設定
        int height1  = (bitmap != null) ? bitmap.getHeight() : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height1);
        pointLayout.setLayoutParams(params);

        //ヘッダー画像サイズ計算用
        this.headerHeight = (bitmap != null) ? bitmap.getHeight() : 0;

        //ビューにヘッダーを追加
        contentFrame.addView(pointLayout);

        //車一覧を取得
        this.cars = RootActivityImpl.carManager.getCars();

        // カスタムアダプター
        adapter = new MyCarPagerAdapter( getActivity(), this.cars);
        pager.setAdapter(adapter);
        // フリック時の次ページ数指定
        pager.setOffscreenPageLimit(RootActivityImpl.carManager.getCars().size() );

        pager.initCenterPosition();

        // 現在のページをセンターに表示
        pager.setCurrentItemInCenter( pager.getCurrentItem() );

        // ※onTouchEvent()より先に実行
        pager.setOnTouchListener(new View.OnTouchListener() {

            // Threshold in raw pixels that a vertical move must exceed before vertical scrolling
            // wins. It is not scaled by screen density.
            int touchSlop = 30;
            int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                // getAction() is compared without masking, so multi-touch pointer actions and
                // ACTION_CANCEL fall through to the final return false and leave the disallow
                // flags as they are.
                switch (action) {

                    case MotionEvent.ACTION_DOWN:

                        // イベントを保存しておく
                        lastX = (int)event.getRawX();
                        lastY = (int)event.getRawY();

                        return false;

                    case MotionEvent.ACTION_MOVE:

                        // イベントのマイナス差分を補正しておく
                        int diffX = Math.abs((int)event.getRawX()-lastX);
                        int diffY = Math.abs((int)event.getRawY()-lastY);

                        // Example: down at (100, 200) and a move to (110, 250) give diffX 10 and
                        // diffY 50; diffY beats both diffX and 30, so the scroll view path is
                        // taken. A move to (160, 215) gives diffX 60, so the pager keeps the
                        // gesture. Any move with diffY of 30 or less also takes the pager branch,
                        // even if it is mostly vertical.
                        if ( diffY > diffX && diffY > touchSlop )
                        {
                            // 縦スクロールを受け付ける
                            pager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                        else
                        {
                            // 縦スクロールは無視してpagerを優先
                            pager.getParent().requestDisallowInterceptTouchEvent(true);

                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    case MotionEvent.ACTION_UP:

                        // スクロールビューのイベント制御を解除
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);

                        // ページャーのイベント制御を解除
                        pager.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                }

                return false;
            }
        });

        // ページが変わるたびに実行
        pager.setOnPageChangeListener(new GestureViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reapplies close-button visibility so that only the newly selected card shows its
                // button.
                updateCloseButtons(pager, position);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // 大きさを渡してカード表示
        int cardViewHeight = (int)(activity.getTouchX() * 1.68);
        FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardViewHeight);
        pagerParams.topMargin = (int)(activity.getTouchX() * 0.08 );
        pager.setLayoutParams(pagerParams);

        // elementを動的にはりつける
        FragmentActivity actionActivity  = getActivity();
        FrameLayout actionLayout = new FrameLayout( actionActivity );
        // pagerParams is the same object already set on the pager, so these lines change the
        // pager's gravity and margins, replacing the 0.08 top margin with 0.07. actionLayout
        // itself gets params3 further down.
        pagerParams.gravity = Gravity.CENTER;
        pagerParams.topMargin = (int)(activity.getTouchX() * 0.07 );
        pagerParams.bottomMargin = (int)(activity.getTouchX() * 0.07 );

        sPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/btn_add_mycar.png";
        Bitmap addCar = BitmapFactory.decodeFile( new File(sPath).getAbsolutePath() );

        if (addCar != null && activity.getAccelX()!= 1){
            addCar = CommonUtils.scaleBitmap(addCar, addCar.getWidth() * activity.getAccelX(), addCar.getHeight() * activity.getAccelX());
        }

        FragmentActivity activity2 = getActivity();
        ImageView imageView = new ImageView(activity2);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Both images sit at the bottom centre of actionLayout. This one is raised by 0.14 ×
        // getTouchX() (89 px at 640), while the point image below is raised by 0.02 × getTouchX()
        // (12 px), so the add button stays above it.
        params2.bottomMargin = (int)(activity.getTouchX() * 0.14);
        imageView.setLayoutParams(params2);
        imageView.setImageBitmap(addCar);

        // 画像にタッチイベントを設定
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the event through the listener inherited from the base fragment, with this
                // fragment's tag and no payload.
                listener.sendEvent(tag, "MYCAR_LOGIN_REFRESH", null);
            }
        });
        actionLayout.addView(imageView);

        sPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_point.png";
        Bitmap point = BitmapFactory.decodeFile( new File(sPath).getAbsolutePath() );

        if (point != null && activity.getAccelX()!= 1){
            point = CommonUtils.scaleBitmap(point, point.getWidth() * activity.getAccelX(), point.getHeight() * activity.getAccelX());
        }

        FragmentActivity activity3 = getActivity();
        ImageView imageView2 = new ImageView(activity3);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params3.bottomMargin = (int)(activity.getTouchX() * 0.02);
        imageView2.setLayoutParams(params3);
        imageView2.setImageBitmap(point);

        // 画像にタッチイベントを設定
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the point image logs an analytics event under this fragment's tag and
                // does nothing else.
                activity.logEvent(tag, "move_transfer", (Object) null);
            }
        });
        actionLayout.addView(imageView2);

        // actionLayout receives params3, the same params object already given to imageView2, so it
        // shares that bottom gravity and the 0.02 margin.
        actionLayout.setLayoutParams(params3);
        contentFrame.addView(actionLayout);

        // 選択中の車両を表示
        pager.setCurrentItem(activity.selectedCarPosition);
        updateCloseButtons(pager, pager.getCurrentItem());

    }

    /**
     * Asks the adapter to refresh without refetching the car list, then reapplies close-button
     * visibility for the current page. adapter and pager must already exist from buildLayout.
     */
    public void refreshPager(){

        // 更新
        this.adapter.refresh();

        // ボタンの表示/非表示更新
        updateCloseButtons(pager, pager.getCurrentItem());
    }

    // ImageCallbackを実装
    @Override
    public void onImageReady(Bitmap bitmap, String resourceName){
    }

    // 車一覧を再取得して更新
    public void reload(){

        // Refills the existing list object instead of assigning a new one, so the field keeps
        // pointing at the list handed to the adapter in buildLayout. Like refreshPager(), this
        // needs buildLayout to have run first.
        this.cars.clear();
        this.cars.addAll( RootActivityImpl.carManager.getCars() );

        // 更新
        this.adapter.refresh();

        // ボタンの表示/非表示更新
        updateCloseButtons(pager, pager.getCurrentItem());
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is inherited from the base fragment and is passed along when the buttons send or log
        // events.
        this.tag = "MyCarDataFragment";
        this.activity = (RootActivityImpl)getActivity();
        this.displayMetrics = getResources().getDisplayMetrics();
        this.resources = getActivity().getResources();
        // Every new instance starts on the first car, because buildLayout reads this value when it
        // sets the pager's current item.
        this.activity.selectedCarPosition = 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built on a fresh create, and after a restore when this instance holds none.
        if (savedInstanceState == null || this.rootView == null) {
            // Inflated without a parent. The real build is deferred to the thread started below,
            // so onCreateView returns a bare layout while the progress indicator is shown.
            this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data,
                    null);
            this.rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            this.activity.showProgress(true);

            new Thread(this).start();
        }

        // トラッカー設定
        if(activity != null){
            // Tracked on every onCreateView call, including calls that reuse the existing
            // rootView.
            activity.trackFirebaseScreen(dataKey);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 2;
            if(activity.bottomMenuFragment != null){
                // leftNavigation and rightNavigation come from the base fragment. A value of 0 or
                // more picks a side icon and action for slot 0 (left) or 1 (right), and a negative
                // value falls back to the fixed left 0 and right 2 settings.
                if(0 <= leftNavigation){
                    activity.bottomMenuFragment.setSideIcon(leftNavigation,0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation,0);
                }else{
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }
                if(0 <= rightNavigation){
                    activity.bottomMenuFragment.setSideIcon(rightNavigation,1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation,1);
                }else{
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }
            // バックキー無効処理
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //バックキーが押されたときは処理を何もしない。
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            if(activity.footerFragment != null){
                // Whenever a footer fragment exists on resume, it is hidden.
                activity.setFooterFragmentVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // マルチスレッド
    @Override
    public void run() {
        try {
            // Waits 400 ms off the main thread before building. If the sleep is interrupted, the
            // catch only prints the trace, so buildLayout never runs and the progress indicator
            // stays shown.
            Thread.sleep(400);
            // View work has to happen on the main thread, so the build is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // If the fragment was detached during the delay, the runnable stops here
                    // before touching any view.
                    if (getActivity() == null) {
                        return;
                    }
                    // レイアウトを作る
                    buildLayout();
                    activity.showProgress(false);

                    if (activity != null && activity.bottomMenuFragment != null) {
                        // The header is shown only when the bottom menu fragment exists.
                        activity.setHeaderVisible(true);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
