/*
 * Shows a screen whose content is built in code from cached PNG files and string resources.
 * onCreate turns on the host's progress indicator. onCreateView inflates a base layout once and
 * starts a thread on this instance. That thread waits 400 ms and posts buildLayout to the main
 * thread, then hides the progress indicator. buildLayout fills the scroll view's container with a
 * banner image, a white top block holding texts, two buttons and a caution image, and a middle
 * block holding texts and an apply button. Button taps only store a title or build a URL bundle
 * and report an event through the activity or listener. onResume sets up the header, footer and
 * bottom menu slots. rootView is shared between the view callbacks, the posted task and onDestroy.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
 * Acts as its own worker Runnable: onCreateView starts a Thread on this instance, and run() hands
 * all view work back to the main looper.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    /**
     * Host activity, cast in onCreate, so the fragment must be attached to a RootActivityImpl or
     * the cast throws ClassCastException. Every sizing value, cache path and navigation call below
     * goes through it.
     */
    RootActivityImpl rootActivity;
    /**
     * Kept across onCreateView calls so the built layout survives view recreation. Null means a
     * fresh inflate and a new worker thread are needed, and onDestroy resets it to null.
     */
    RelativeLayout rootView;
    /**
     * Captured in onCreate and read later by the apply button's click handler to resolve its URL
     * string.
     */
    Resources resources;

    @Override
    public void onImageReady(Bitmap bitmap, String imageId) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag is used by Log and by every logEvent call from the buttons.
        tag = "LoadServiceFragment";

        // ルートアクティビティに参照を保持
        rootActivity = (RootActivityImpl) getActivity();
        // The progress indicator turned on next is turned off only by the task posted from run(),
        // so it stays up for at least the 400 ms sleep.
        resources = getActivity().getResources();

        // プログレスを表示する
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view may still be attached to the container from an earlier view creation. A View
        // can have only one parent, so it is detached before being returned again. No new thread
        // starts on this path, so buildLayout runs once per inflated view.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // The layout and the worker thread are created whenever no view is kept, including
            // when the fragment is recreated with saved state.
            if (rootView == null) {
                // Inflated with a null parent, so the XML root's layout params are not resolved
                // against any container. The fragment container attaches the returned view itself.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);

                // 先に背景色を設定
                rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

                (new Thread(this)).start();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the children and the reference makes the next onCreateView inflate anew. A task
        // still pending from run() then sees rootView as null and skips buildLayout.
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

        Log.d(tag, "onResume");

        if (rootActivity != null) {
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 2;

            // フッターを設定
            if(rootActivity.bottomMenuFragment != null) {
                // 左メニュー
                if (leftNavigation >= 0) {
                    // A non-negative leftNavigation selects the side icon and action for slot 0. A
                    // negative value falls back to the fixed left icon and action 0.
                    rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    rootActivity.bottomMenuFragment.setLeftIcon(0);
                    rootActivity.bottomMenuFragment.setLeftAction(0);
                }
                // 中央メニュー
                if (rightNavigation >= 0) {
                    // Likewise, a non-negative rightNavigation fills slot 1, and a negative value
                    // falls back to the fixed right icon and action 2.
                    rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    rootActivity.bottomMenuFragment.setRightIcon(2);
                    rootActivity.bottomMenuFragment.setRightAction(2);
                }
            }

            // メインフラグメントがある場合はフッターを設定
            if (rootActivity.footerFragment != null) {
                rootActivity.showNavigationFooter("POINT,", (NavigationButton) null);
                rootActivity.setHeaderVisible(true);
            }

            if(rootActivity != null && rootActivity.bottomMenuFragment != null) {
                rootActivity.setFooterVisible(true);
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
            // Sleeping here delays buildLayout by at least 400 ms without blocking the main
            // thread. If the sleep throws, the catch below ends the thread without posting
            // anything, and the progress indicator stays on.
            Thread.sleep(400);

            // UIスレッドとしてUI更新メソッドを実行する
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Views may only be changed on the main thread, so the building work is posted to a
            // Handler on the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Guards against the fragment being destroyed or detached during the sleep.
                    // showProgress(false) below runs either way, since rootActivity is a field set
                    // in onCreate.
                    if (rootView != null && getActivity() != null)
                        buildLayout();
                    rootActivity.showProgress(false);
                    // The footer is shown here only while isBikeShopSearchContainer is false. onResume shows
                    // it whenever the bottom menu exists.
                    if(rootActivity != null && rootActivity.bottomMenuFragment != null && !rootActivity.isBikeShopSearchContainer) {
                        rootActivity.setFooterVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void buildLayout(){
        // 倍率の指定
        float ratio = rootActivity.getAccelY()*rootActivity.getAccelX();
        // The ScrollView and its loadService_frame container come from fragment_loadservice.
        // Everything built below is appended to that container in order: banner image, top block,
        // middle block.
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout baseview = (LinearLayout) scrollView.findViewById(R.id.loadService_frame);
        // ScrollView is a FrameLayout subclass, so its child takes FrameLayout params. A
        // wrap_content height lets the container grow past the visible area and scroll.
        baseview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // ------------------------ ここから最上部のゆずっとライドの文字 ------------------------ //
        // 上部バー

        String wkImgFilePath = rootActivity.getCacheDirPath() + "zuttoride/roadservice_bar.png";
        // Images are read from files under the cache directory path. decodeFile returns null when
        // a file is missing or cannot be decoded, and the getWidth and getHeight calls that follow
        // would then throw, so these files must exist before this screen is built.
        Bitmap wkBitmap = BitmapFactory.decodeFile((new File(wkImgFilePath)).getAbsolutePath());
        // サイズ調整
        if(rootActivity.getAccelX() !=  1.0) {
            // Each image is scaled by getAccelX in both directions only when that value differs
            // from 1.0. For example, a 300x60 bitmap with getAccelX 1.5 becomes 450x90, and the
            // layout params that follow use the scaled size.
            wkBitmap = CommonUtils.scaleBitmap(wkBitmap, wkBitmap.getWidth()*rootActivity.getAccelX(), wkBitmap.getHeight()*rootActivity.getAccelX());
        }
        ImageView contentImage = new ImageView(getActivity());
        contentImage.setImageBitmap(wkBitmap);
        // The banner's width comes from getTouchX and its height from the scaled bitmap, centered
        // horizontally.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), wkBitmap.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        contentImage.setLayoutParams(params);
        baseview.addView(contentImage);

        // A FrameLayout stacks its children from its top edge. Each child's vertical place in this
        // block is set only by its topMargin, so these margins alone keep the texts, buttons and
        // caution image apart.
        FrameLayout topfl = new FrameLayout(getActivity());
        topfl.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams tparam;
        if(rootActivity.getTouchX() == 480){
            tparam = new FrameLayout.LayoutParams((int)rootActivity.getTouchX(), (int)(rootActivity.getTouchY()*0.61));
        } else if(rootActivity.getTouchX() == 768){
            tparam = new FrameLayout.LayoutParams((int)rootActivity.getTouchX(), (int)(rootActivity.getTouchY()*0.62));
        }
        tparam = new FrameLayout.LayoutParams((int)rootActivity.getTouchX(), (int)(rootActivity.getTouchY()*0.58));

        topfl.setLayoutParams(tparam);

        // ゆずっとライド表記
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.title_load_service);
        textView.setTextColor(Color.rgb(0, 90, 177));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Only this margin uses ratio, the product of getAccelY and getAccelX. For example, a
        // ratio of 1.5 gives (int)(18*1.5) = 27.
        params.topMargin = (int) (18*ratio);
        textView.setLayoutParams(params);
        topfl.addView(textView);

        // ------------------------ ここから上部の説明文 ------------------------ //
        // １つ目の説明文
        textView = new TextView(getActivity());
        textView.setText(R.string.mess_load_service_1);
        textView.setTextColor(Color.rgb(59, 58, 56));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // 位置指定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The remaining margins are fractions of getTouchX truncated to int. With getTouchX at
        // 640, this text sits at 69 and the next at 104.
        params.topMargin = (int) (rootActivity.getTouchX()*0.108);
        textView.setLayoutParams(params);
        topfl.addView(textView);

        // ２つ目の説明文
        textView = new TextView(getActivity());
        textView.setText(R.string.mess_load_service_2);
        textView.setTextColor(Color.rgb(59, 58, 56));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // 位置指定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (rootActivity.getTouchX()*0.163);
        textView.setLayoutParams(params);
        topfl.addView(textView);



        // ------------------------ ここから事故・故障部分のボタン ------------------------ //
        // 左側の故障ボタン
        wkImgFilePath = rootActivity.getCacheDirPath() + "zuttoride/roadservice_btn_left.png";
        wkBitmap = BitmapFactory.decodeFile((new File(wkImgFilePath)).getAbsolutePath());
        // サイズ調整
        if(rootActivity.getAccelX() !=  1.0) {
            wkBitmap = CommonUtils.scaleBitmap(wkBitmap, wkBitmap.getWidth()*rootActivity.getAccelX(), wkBitmap.getHeight()*rootActivity.getAccelX());
        }
        final ImageView leftButtonView = new ImageView(getActivity());
        leftButtonView.setImageBitmap(wkBitmap);
        params = new FrameLayout.LayoutParams(wkBitmap.getWidth(),wkBitmap.getHeight());
        // Both buttons share the 0.25 top margin (160 at getTouchX 640). The left one is inset
        // 0.055 of getTouchX from the left edge (35 at 640).
        params.topMargin = (int) (rootActivity.getTouchX()*0.25);
        params.leftMargin = (int) (rootActivity.getTouchX()*0.055);
        leftButtonView.setLayoutParams(params);
        leftButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Both buttons store a title in SessionPrefs and then log the same
                // move_road_service event with no bundle. The stored title is the only difference
                // between the two handlers.
                SessionPrefs prefs = SessionPrefs.getInstance(getContext());
                prefs.setZuttorideTitle("故障");
                rootActivity.logEvent(tag, "move_road_service", null);
            }
        });
        topfl.addView(leftButtonView);

        // 右側の事故ボタン
        wkImgFilePath = rootActivity.getCacheDirPath() + "zuttoride/roadservice_btn_right.png";
        wkBitmap = BitmapFactory.decodeFile((new File(wkImgFilePath)).getAbsolutePath());
        // サイズ調整
        if(rootActivity.getAccelX() !=  1.0) {
            wkBitmap = CommonUtils.scaleBitmap(wkBitmap, wkBitmap.getWidth()*rootActivity.getAccelX(), wkBitmap.getHeight()*rootActivity.getAccelX());
        }
        final ImageView rightButtonView = new ImageView(getActivity());
        rightButtonView.setImageBitmap(wkBitmap);
        params = new FrameLayout.LayoutParams(wkBitmap.getWidth(),wkBitmap.getHeight());
        params.topMargin = (int) (rootActivity.getTouchX()*0.25);
        // Mirrors the left inset so the right edge lands 0.055 of getTouchX from the right. With
        // getTouchX 640 and a 250-pixel-wide bitmap: 640 - (35.2 + 250) = 354.8, truncated to 354.
        params.leftMargin = (int) (rootActivity.getTouchX()
                                        - (rootActivity.getTouchX() * 0.055 + wkBitmap.getWidth()));

        rightButtonView.setLayoutParams(params);
        rightButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                SessionPrefs prefs = SessionPrefs.getInstance(getContext());
                prefs.setZuttorideTitle("事故");
                rootActivity.logEvent(tag, "move_road_service", null);
            }
        });
        topfl.addView(rightButtonView);


        // ------------------------ ここから注意書き ------------------------ //
        wkImgFilePath = rootActivity.getCacheDirPath() + "zuttoride/roadservice_input_caution.png";
        wkBitmap = BitmapFactory.decodeFile((new File(wkImgFilePath)).getAbsolutePath());
        // サイズ調整
        if(rootActivity.getAccelX() !=  1.0) {
            wkBitmap = CommonUtils.scaleBitmap(wkBitmap, wkBitmap.getWidth()*rootActivity.getAccelX(), wkBitmap.getHeight()*rootActivity.getAccelX());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(wkBitmap);
        params = new FrameLayout.LayoutParams(wkBitmap.getWidth(),wkBitmap.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Centered at 0.81 of getTouchX (518 at 640), below the buttons, as the last child of the
        // top block.
        params.topMargin = (int) (rootActivity.getTouchX()*0.81);
        image.setLayoutParams(params);
        topfl.addView(image);

        baseview.addView(topfl);


        // 中の部分
        FrameLayout midfl = new FrameLayout(getActivity());
        // The middle block has a fixed width from getTouchX and wraps its height. Its height
        // therefore follows the lowest child's margin plus height, including the last text's
        // bottom margin.
        midfl.setLayoutParams(new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), FrameLayout.LayoutParams.WRAP_CONTENT));

        // 最初の説明文
        textView = new TextView(getActivity());
        // EVフラグが立っている場合は専用の文言へ置き換える
        int idString = R.string.content_load_service_1;
        // The same isUmediaApp test selects the apply button's URL below. The text and the link switch
        // together.
        if (rootActivity.isUmediaApp)
            idString = R.string.content_load_service_umedia; // 専用に差し替え

        textView.setText(idString);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        textView.setTextColor(Color.rgb(59, 58, 56));
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (rootActivity.getTouchX()*0.03);
        textView.setLayoutParams(params);
        midfl.addView(textView);

        // 2つ目の説明文
        textView = new TextView(getActivity());
        textView.setText(R.string.content_load_service_2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        textView.setTextColor(Color.rgb(59, 58, 56));

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (rootActivity.getTouchX()*0.08);
        textView.setLayoutParams(params);
        midfl.addView(textView);

        // ----------ここから依頼書送信ボタン-----------
        String applyImgFilePath = rootActivity.getCacheDirPath() + "zuttoride/roadservice_btn_apply.png";
        // Same cache-file precondition and getAccelX scaling as the images above.
        Bitmap applyBitmap = BitmapFactory.decodeFile((new File(applyImgFilePath)).getAbsolutePath());
        // サイズ調整
        if(rootActivity.getAccelX() !=  1.0) {
            applyBitmap = CommonUtils.scaleBitmap(applyBitmap, applyBitmap.getWidth()*rootActivity.getAccelX(), applyBitmap.getHeight()*rootActivity.getAccelX());
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(applyBitmap);
        params = new FrameLayout.LayoutParams(applyBitmap.getWidth(),applyBitmap.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (rootActivity.getTouchX()*0.15);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Bundle bundle = new Bundle();
                // The URL is resolved at tap time with the Resources captured in onCreate. It
                // travels under MOVE_URL in the bundle of a move_web event, which is sent through
                // listener rather than rootActivity.
                int idString = R.string.zuttoride_link_order_url;
                if (rootActivity.isUmediaApp)
                    idString = R.string.umedia_service_support;

                bundle.putString("MOVE_URL", resources.getString(idString));
                listener.logEvent(tag, "move_web", bundle);
            }
        });
        midfl.addView(imageView);

        // 3つ目の説明文
        textView = new TextView(getActivity());

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The middle block stacks by margin as well. With getTouchX at 640, the texts and button
        // start at 19, 51, 96 (button), 179 and 211.
        params.topMargin = (int) (rootActivity.getTouchX()*0.28);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(params);
        textView.setText(R.string.content_load_service_3);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        textView.setTextColor(Color.rgb(59, 58, 56));
        midfl.addView(textView);

        // 4つ目の説明文
        textView = new TextView(getActivity());
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (rootActivity.getTouchX()*0.33);
        // The bottom margin counts toward the middle block's wrapped height, leaving 0.2 of
        // getTouchX (128 at 640) of empty space below the last text.
        params.bottomMargin = (int) (rootActivity.getTouchX()*0.2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(params);
        textView.setText(R.string.content_load_service_4);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        textView.setTextColor(Color.rgb(59, 58, 56));
        midfl.addView(textView);

        baseview.addView(midfl);
    }
}
