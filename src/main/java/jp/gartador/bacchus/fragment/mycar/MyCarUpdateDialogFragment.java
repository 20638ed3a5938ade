/*
 * Shows a full-screen confirmation dialog for one car, with No, Yes and close image buttons on a
 * translucent panel that bounces in. The car id and pager position arrive as fragment arguments in
 * onCreate. Yes sends them to the activity as a MYCAR_UPDATE_LIST event, while No and close only
 * dismiss. The Dialog is built and filled in onCreate, and onCreateDialog just returns it. The
 * activity's myCarDataFragment and its adapter must exist while this dialog is open, since each
 * exit path writes to that adapter.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyCarUpdateDialogFragment extends DialogFragment {
    private Dialog dialog;
    FrameLayout dialogRoot;
    private RootActivityImpl activity = null;
    Resources resources;
    /**
     * Car id and page position copied from the arguments in onCreate. They are sent unchanged when
     * Yes is tapped.
     */
    String carId;
    int position;

    int screenWidth;

    public static MyCarUpdateDialogFragment newInstance() {
        return new MyCarUpdateDialogFragment();
    }

    private void buildContent() {

        float margin;
        int padding;
        String sPath;

        dialogRoot = (FrameLayout) dialog.findViewById(R.id.mycar_fragment_dialog);
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);

        FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.dialog_mycar_frame);

        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        // 1 dp in pixels, multiplied by getAccelX(), divided by touchStartY and truncated to int.
        // It is used for the popup's margins.
        padding = (int) (activity.getAccelX() * margin / activity.touchStartY);

        sPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png";
        // Like every image decoded here, this file must decode to a non-null Bitmap, since its
        // width and height are read for scaling.
        Bitmap navBarBgRaw = BitmapFactory.decodeFile(new File(sPath).getAbsolutePath());

        Bitmap navBarBg = navBarBgRaw;

        //ヘッダーを拡大
        if (activity.getAccelX() != 1) {
            navBarBg = CommonUtils.scaleBitmap(navBarBgRaw, navBarBgRaw.getWidth() * activity.getAccelX(), navBarBgRaw.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel begins at the nav bar image's height minus 2% of getTouchX(). A 150 px bar
        // with getTouchX() at 640 gives 150 − 12 = 138 px.
        frameParams.topMargin = navBarBg.getHeight() - (int) (activity.getTouchX()*0.02);
        dialogRoot.setLayoutParams(frameParams);
        dialogRoot.setBackgroundColor(Color.argb(229, 255, 255, 255));
        // 既存サイズのまま画面中央配置
        // フレームレイアウトのスタイルを指定してViewを作成
        FrameLayout.LayoutParams containerStyle = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // 親に依存せずViewのサイズ
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // At 640 this puts the content frame 288 px down (640 × 0.45).
        containerStyle.topMargin = (int)(activity.getTouchX() * 0.45);
        containerStyle.gravity = Gravity.CENTER_HORIZONTAL;  // 中央配置
        frame.setLayoutParams(containerStyle);

        //スクロールビューにも追加
        FrameLayout popupFrame = new FrameLayout( this.getActivity() );
        // WRAP_CONTENT lets the popup frame take its size from the popup bitmap background and the
        // two buttons, rather than from a fixed box.
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        popupParams.topMargin = padding * 3;
        popupParams.rightMargin = padding * 4;
        popupParams.leftMargin = padding * 4;
        popupFrame.setLayoutParams( popupParams );

        // ポップアップ画像
        String popUpPath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "gnote/mycardate_popup.png";
        Bitmap inputCodeLable = BitmapFactory.decodeFile(new File(popUpPath).getAbsolutePath());

        if (activity.getAccelX() != 1) {
            inputCodeLable = CommonUtils.scaleBitmap(inputCodeLable, inputCodeLable.getWidth() * activity.getAccelX(), inputCodeLable.getHeight() * activity.getAccelX());
        }

        // 背景を適用
        Resources res = getResources();
        BitmapDrawable drawableLabelSelectTicket = new BitmapDrawable( res, inputCodeLable );
        popupFrame.setBackground( drawableLabelSelectTicket );

        // いいえボタン
        String no = SessionPrefs.getInstance(getContext()).getUrlCommon() + "gnote/mycardate_button_no.png";
        Bitmap noButtonRaw = BitmapFactory.decodeFile(new File(no).getAbsolutePath());

        Bitmap noButton = noButtonRaw;
        if (activity.getAccelX() != 1) {
            noButton = CommonUtils.scaleBitmap(noButtonRaw,noButtonRaw.getWidth() * activity.getAccelX(), noButtonRaw.getHeight() * activity.getAccelX());
        }


        FragmentActivity activity1  = getActivity();
        ImageView imageView = new ImageView(activity1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // No and Yes share a top margin of 0.3 × getTouchX() and sit 0.06 × getTouchX() in from
        // opposite edges. At 640 that is 192 px down and 38 px in.
        params.gravity = Gravity.LEFT;
        params.topMargin = ((int)(activity.getTouchX() * 0.3 ));
        params.leftMargin = ((int)(activity.getTouchX() * 0.06 ));
        imageView.setLayoutParams(params);


        imageView.setImageBitmap(noButton);


        // 画像にタッチイベントを設定
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();
                // Every dismiss path clears clickLocked on the form fragment's adapter. This
                // needs myCarDataFragment and its adapter to be non-null.
                activity.myCarDataFragment.adapter.clickLocked =false;
            }
        });
        popupFrame.addView(imageView);

        String yes = SessionPrefs.getInstance(getContext()).getUrlCommon() + "gnote/mycardate_button_yes.png";
        Bitmap yesButtonRaw = BitmapFactory.decodeFile(new File(yes).getAbsolutePath());


        Bitmap yesButton = yesButtonRaw;
        if (activity.getAccelX() != 1) {
            yesButton = CommonUtils.scaleBitmap(yesButtonRaw,yesButtonRaw.getWidth() * activity.getAccelX(), yesButtonRaw.getHeight() * activity.getAccelX());
        }

        FragmentActivity activity2  = getActivity();
        ImageView imageView2 = new ImageView(activity2);
        FrameLayout.LayoutParams params2  = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.RIGHT;
        params2.topMargin = ((int)(activity.getTouchX() * 0.3 ));
        params2.rightMargin = ((int)(activity.getTouchX() * 0.06 ));
        imageView2.setLayoutParams(params2);


        imageView2.setImageBitmap(yesButton);


        // 画像にタッチイベントを設定
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The event carries the position and car id read from the arguments, under an
                // empty tag. The activity is told before the dialog closes.
                Bundle params = new Bundle();
                params.putInt("position", position);
                params.putString("car_id", carId);
                activity.sendEvent("", "MYCAR_UPDATE_LIST",params);
                dialog.dismiss();
                activity.myCarDataFragment.adapter.clickLocked =false;
            }
        });
        popupFrame.addView(imageView2);

        frame.addView( popupFrame );

        // Imageとして読み込み
        String sImageName = "beacon/pop_close.png";
        sPath = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + sImageName;

        Bitmap bitmap3 = BitmapFactory.decodeFile( new File(sPath).getAbsolutePath() );

        if (activity.getAccelX() != 1) {
            bitmap3 = CommonUtils.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getAccelX(), bitmap3.getHeight() * activity.getAccelX());
        }
        ImageView imageView0;
        FragmentActivity hostActivity = getActivity();
        imageView0 = new ImageView(hostActivity);
        FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity START places the close button at the frame's top start corner, over the popup
        // that was added just before it.
        params0.gravity = Gravity.START;
        imageView0.setLayoutParams(params0);

        imageView0.setImageBitmap(bitmap3);

        imageView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like No, the close button sends no event.
                dialog.dismiss();
                activity.myCarDataFragment.adapter.clickLocked =false;
            }
        });

        frame.addView(imageView0);

        // アニメーション
        Context ctx = getContext();
        // The bounce animation is started on the content frame, so the popup, both buttons and the
        // close button move together.
        Animation animation =
                AnimationUtils.loadAnimation(ctx, R.anim.bounce_dialog);
        frame.startAnimation(animation);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (RootActivityImpl)getActivity();

        this.resources = getActivity().getResources();

        //ダイアログを作成
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        //ダイアログのウィンドウを設定
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // FLAG_LAYOUT_IN_SCREEN lets the window be placed over the whole screen area.
        // FLAG_FULLSCREEN is not set on this window.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_mycar);


        //画面のサイズ取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        // The caller must pass arguments holding "car_id" and "position". With no arguments
        // getArguments() returns null and onCreate throws. A missing "position" reads as 0 and a
        // missing "car_id" as null.
        Bundle args = getArguments();

        this.carId = args.getString("car_id");
        this.position = args.getInt("position");

        // Must follow setContentView, because buildContent looks up views by id in the dialog.
        buildContent();

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A cancel from the back key or an outside touch bypasses the button listeners, so
        // clickLocked is reset here as well. The dialog.dismiss() calls in the listeners do not
        // reach onCancel.
        activity.myCarDataFragment.adapter.clickLocked =false;
    }

    @Override
    public void onResume() {
        super.onResume();


    }
}
