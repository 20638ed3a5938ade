/*
 * Builds a screen of images and text inside a scroll view, loading PNG files from a "roadservice/"
 * folder under the session's common path and placing them at offsets derived from the activity's
 * scale values. onCreate turns the activity's progress indicator on, and onCreateView inflates the
 * layout and starts a background thread, with the fragment itself as the Runnable. That thread
 * waits 400 ms, then posts buildLayout to the main thread, where the progress indicator is turned
 * off. The inflated rootView is kept when the view is recreated and released only in onDestroy, so
 * buildLayout runs at most once per inflation. onResume reconfigures the activity's bottom menu
 * and footer each time the fragment returns to the foreground.
 */
package jp.gartador.bacchus.fragment.loadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Acts as its own Runnable, so the delayed build in run() shares the rootView and activity fields
 * directly.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    @Override
    public void onImageReady(Bitmap bitmap, String imageName) {

    }


    //root画面のアクティビティ
    RootActivityImpl activity;
    //画像格納用ルートレイアウト
    RelativeLayout rootView;
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "LoadServiceCommonFragment";
        // The cast assumes the hosting activity is a RootActivityImpl. The reference is kept and
        // used by onResume, run and both click handlers.
        activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();

        // Progress stays visible until the task posted from run() hides it after the delayed
        // build.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //フラグメントを表示するレイアウトファイルを設定
        //セッション復元状態の判定を行う。

        if (rootView != null) {
            // A kept rootView may still be attached to the previous container. A view can have
            // only one parent, so it must be detached before it is returned again.
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) vg.removeView(rootView);
        } else {
            // The layout is built whenever no root view is kept, including when the fragment is
            // recreated with saved state.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
            rootView.setBackgroundColor(Color.parseColor("#ffffff"));
            // The build is started only for a freshly inflated rootView. A reused rootView already
            // holds its built children and is not rebuilt.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Nulling rootView makes a still-pending task from run() skip buildLayout, and makes
            // the next onCreateView inflate a fresh layout.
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

        Log.d(tag, "onResume");


        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 2;

            //下部メニュー
            if (activity.bottomMenuFragment != null) {
                // A non-negative leftNavigation is passed as the value for side slot 0, and a
                // negative one falls back to left icon and action 0. The right side mirrors this,
                // with slot 1 and fallback 2.
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }

                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }

            }

            // The footer is shown only when the activity has a footer fragment. It is shown with
            // the navigation footer "POINT," and no button.
            if (activity.footerFragment != null) {
                //スクロールフッターを表示
                activity.showNavigationFooter("POINT,", (NavigationButton) null);
                //下部チケット表示
                activity.setFooterFragmentVisible(true);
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

            // The sleep runs off the main thread, so the 400 ms wait does not block the UI. If the
            // thread is interrupted, control goes to the catch and nothing is posted.
            Thread.sleep(400);

            // View changes must happen on the main thread, so the build is handed to a Handler
            // bound to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the build if onDestroy nulled rootView, or if the fragment lost its
                    // activity during the delay.
                    if (rootView != null && getActivity() != null) {
                        buildLayout();
                    }
                    activity.showProgress(false);
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    private void buildLayout(){
        // scaleSize is the product of both scale values and is used only for the title's top
        // margin. With getAccelX() at 1.5 and getAccelY() at 1.2 it is 1.8, so the margin is
        // (int)(28 * 1.8) = 50.
        float scaleSize = activity.getAccelX() * activity.getAccelY();

        ScrollView scrollview = rootView.findViewById(R.id.scrollView1);
        LinearLayout frameLayout = scrollview.findViewById(R.id.loadService_frame);
        // FrameLayout params are used because the ScrollView parent is a FrameLayout subclass.
        // Wrap-content on both axes lets the content grow past the screen and scroll.
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Each image path is this base string joined directly to a relative name, so the base must
        // end with a path separator.
        String url = SessionPrefs.getInstance(getContext()).getUrlCommon();

        File file = new File(url + "roadservice/roadservice_bar.png");
        String filePath = file.getAbsolutePath();
        Bitmap bitmap =BitmapFactory.decodeFile(filePath);

        // Images are resized only when getAccelX() is not exactly 1, and both sides are scaled by
        // that factor: a 200x40 file with factor 1.5 becomes 300x60.
        if(activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());

        }

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        // The bar's width comes from getTouchX() rather than from the bitmap, while its height
        // follows the bitmap as scaled above.
        imageView.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getTouchX(), bitmap.getHeight()));
        frameLayout.addView(imageView);

        // Children of infoLayout overlap, so their vertical order comes only from topMargin
        // values, and all but the title's are proportional to getTouchX(). With getTouchX() at
        // 1000, the texts sit at 108 and 163, the buttons at 250 and 720, and the caution image at
        // 1190 with a bottom margin of 250.
        FrameLayout infoLayout = new FrameLayout(getActivity());
        infoLayout.setBackgroundColor(Color.WHITE);
        infoLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView titleTextView = new TextView(getActivity());
        titleTextView.setText(R.string.title_load_service);
        titleTextView.setTextColor(Color.rgb(47,47,47));
        // setTextSize(float) takes scaled pixels, so the title grows with getAccelX(): for example
        // 16 * 1.5 = 24 sp.
        titleTextView.setTextSize(16 * activity.getAccelX());
        titleTextView.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams titleTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleTextParams.topMargin = (int)(28 * scaleSize);

        titleTextView.setLayoutParams(titleTextParams);

        infoLayout.addView(titleTextView);

        TextView titleTextView1 = new TextView(getActivity());
        titleTextView1.setText(R.string.mess_load_service_1);
        titleTextView1.setTextColor(Color.rgb(47,47,47));
        titleTextView1.setTextSize(13 * activity.getAccelX());
        FrameLayout.LayoutParams titleText1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleText1Params.gravity = Gravity.CENTER_HORIZONTAL;
        titleText1Params.topMargin = (int)(activity.getTouchX() * 0.108);

        titleTextView1.setLayoutParams(titleText1Params);

        infoLayout.addView(titleTextView1);

        TextView titleTextView2 = new TextView(getActivity());
        titleTextView2.setText(R.string.mess_load_service_2);
        titleTextView2.setTextColor(Color.rgb(47,47,47));
        // Unlike the other two texts, this one keeps a fixed size of 15 dp whatever getAccelX()
        // returns.
        titleTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams titleText2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleText2Params.gravity = Gravity.CENTER_HORIZONTAL;
        titleText2Params.topMargin = (int)(activity.getTouchX() * 0.163);

        titleTextView2.setLayoutParams(titleText2Params);

        infoLayout.addView(titleTextView2);

        String url1 = SessionPrefs.getInstance(getContext()).getUrlCommon();

        File file1 = new File(url1 + "roadservice/roadservice_btn_up.png");
        String filePath1 = file1.getAbsolutePath();
        Bitmap bitmap1 =BitmapFactory.decodeFile(filePath1);

        if(activity.getAccelX() != 1) {
            bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * activity.getAccelX(), bitmap1.getHeight() * activity.getAccelX());

        }

        ImageView imageView1 = new ImageView(getActivity());
        imageView1.setImageBitmap(bitmap1);

        // The button's box matches the bitmap after scaling, so the tap area follows the drawn
        // image.
        FrameLayout.LayoutParams imageView1Params = new FrameLayout.LayoutParams(bitmap1.getWidth(), bitmap1.getHeight());
        imageView1Params.topMargin = (int)(activity.getTouchX() * 0.25);
        imageView1Params.gravity = Gravity.CENTER_HORIZONTAL;

        imageView1.setLayoutParams(imageView1Params);

        // Tapping calls activity.logEvent with the fragment's tag. Both buttons share the event
        // name and differ only in the TITLE string put in the bundle.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("TITLE", "事故");
                activity.logEvent(tag, "move_road_service_common", bundle);
            }
        });

        infoLayout.addView(imageView1);

        String url2 = SessionPrefs.getInstance(getContext()).getUrlCommon();

        File file2 = new File(url2 + "roadservice/roadservice_btn_under.png");
        String filePath2 = file2.getAbsolutePath();
        Bitmap bitmap2 =BitmapFactory.decodeFile(filePath2);

        if(activity.getAccelX() != 1) {
            bitmap2 = CommonUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * activity.getAccelX(), bitmap2.getHeight() * activity.getAccelX());

        }
        ImageView imageView2 = new ImageView(getActivity());
        imageView2.setImageBitmap(bitmap2);

        FrameLayout.LayoutParams imageView2Params = new FrameLayout.LayoutParams(bitmap2.getWidth(), bitmap2.getHeight());
        imageView2Params.topMargin = (int)(activity.getTouchX() * 0.72);
        imageView2Params.gravity = Gravity.CENTER_HORIZONTAL;

        imageView2.setLayoutParams(imageView2Params);

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("TITLE", "故障");
                activity.logEvent(tag, "move_road_service_common", bundle2);
            }
        });

        infoLayout.addView(imageView2);

        String url3 = SessionPrefs.getInstance(getContext()).getUrlCommon();

        File file3 = new File(url3 + "roadservice/roadservice_input_caution.png");
        String filePath3 = file3.getAbsolutePath();
        Bitmap bitmap3 =BitmapFactory.decodeFile(filePath3);

        if(activity.getAccelX() != 1) {
            bitmap3 = CommonUtils.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getAccelX(), bitmap3.getHeight() * activity.getAccelX());

        }

        ImageView imageView3 = new ImageView(getActivity());
        imageView3.setImageBitmap(bitmap3);

        FrameLayout.LayoutParams imageView3Params = new FrameLayout.LayoutParams(bitmap3.getWidth(), bitmap3.getHeight());
        imageView3Params.gravity = Gravity.CENTER_HORIZONTAL;
        imageView3Params.topMargin = (int)(activity.getTouchX() * 1.19);
        // The bottom margin leaves space after the last image, so the scrolled content does not
        // end flush with it.
        imageView3Params.bottomMargin = (int)(activity.getTouchX() * 0.25);

        imageView3.setLayoutParams(imageView3Params);

        infoLayout.addView(imageView3);

        // infoLayout is added after the bar image, so it follows the bar within frameLayout.
        frameLayout.addView(infoLayout);


    }

}
