/*
 * Builds a full-screen dialog with three layers over a transparent window: a translucent cover, a
 * popup image and a close button. Both images are read from the hakuju folder under the common
 * path held in SessionPrefs. onCreate creates the Dialog, sets its window flags and content
 * layout, then calls buildLayout to add the views into the layout's frame. onCreateDialog only
 * hands back that prepared Dialog, so it relies on onCreate having run first. Both images are
 * resized by the activity's getAccelX factor, and the close button dismisses that same Dialog
 * instance.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class LoginIdDialogFragment extends DialogFragment {
    private Dialog dialog;

    private RootActivityImpl activity;

    Resources resources;

    public static LoginIdDialogFragment newInstance() {
        return new LoginIdDialogFragment();
    }

    private void buildLayout() {//ダイアログ内をレイアウトする
        ScrollView scVwResults = dialog.findViewById(R.id.scrollView1);
        FrameLayout flayout = scVwResults.findViewById(R.id.layout_dialog_frame);
        //ダイアログ全体を覆う半透明ビューを作成
        RelativeLayout cover = new RelativeLayout(getActivity());
        // The cover's width and height are the activity's getTouchX and getTouchY values cast to
        // int, so any fraction is dropped; for example, 1080.6 becomes 1080.
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams((int)activity.getTouchX(), (int)activity.getTouchY());
        cover.setLayoutParams(lp0);
        // Alpha 204 of 255 makes the cover about 80% opaque, so the screen behind shows through
        // only faintly.
        cover.setBackgroundColor(Color.argb(204,209 , 220, 226));
        flayout.addView(cover);

        //親レイアウト配下に、ポップアップ画像とボタン画像配置用フレームレイアウト作成
        FrameLayout paLayout = new FrameLayout(getActivity());
        //ポップアップ画像からスケーリング画像取得
        Bitmap popupBitmap =  BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()+"hakuju/login_popup_id.png").getAbsolutePath());
        // Images are scaled only when the factor differs from 1.0. A factor of 1.5 turns a 400x300
        // image into 600x450. decodeFile returns null for a missing file, so the popup is then
        // skipped.
        if (popupBitmap == null) {
            // Returning here leaves the dialog holding the cover alone, with no popup image and no
            // close button.
            return;
        }
        if(activity.getAccelX()!=1.0f){
            popupBitmap =  CommonUtils.scaleBitmap(popupBitmap, popupBitmap.getWidth() * activity.getAccelX(), popupBitmap.getHeight() * activity.getAccelX());
        }
        ImageView imgVw = new ImageView(getActivity());
        // The popup view and its holder paLayout both take the scaled bitmap's size. The close
        // button placed at the holder's top right therefore lands on the popup image's own corner.
        FrameLayout.LayoutParams imgVwParams = new FrameLayout.LayoutParams(popupBitmap.getWidth(), popupBitmap.getHeight());
        imgVwParams.gravity = Gravity.CENTER;
        imgVw.setLayoutParams(imgVwParams);
        imgVw.setImageBitmap(popupBitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(popupBitmap.getWidth(), popupBitmap.getHeight());
        lp.gravity = Gravity.CENTER;
        paLayout.setLayoutParams(lp);
        paLayout.addView(imgVw);
        //ボタン画像からスケーリング画像取得
        Bitmap bitmap1 =  BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()+"hakuju/login_btn_close.png").getAbsolutePath());
        if (bitmap1 == null) {
            // Without a close button image, the popup holder is still attached, just with no
            // button on it.
            flayout.addView(paLayout);
            return;
        }
        if(activity.getAccelX()!=1.0f){
            bitmap1 =  CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * activity.getAccelX(), bitmap1.getHeight() * activity.getAccelX());
        }
        ImageView btnVw = new ImageView(getActivity());
        FrameLayout.LayoutParams btnVwParams = new FrameLayout.LayoutParams(bitmap1.getWidth(), bitmap1.getHeight());
        btnVwParams.gravity = Gravity.TOP | Gravity.RIGHT;
        btnVw.setLayoutParams(btnVwParams);
        btnVw.setImageBitmap(bitmap1);
        paLayout.addView(btnVw);
        //ボタンが押された場合に、ダイアログを閉じる
        btnVw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is the same instance onCreateDialog returned, so this closes the dialog
                // on screen.
                dialog.dismiss();
            }
        });

        //フレームレイアウトへ貼付け
        flayout.addView(paLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RootActivityImpl, because the touch sizes, the scale factor and the
        // application context all come from it; any other host fails this cast.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();


        // The Dialog is built here rather than in onCreateDialog, so buildLayout can fill it while
        // the fragment is still being created.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        //ダイアログ起動に表示されるタイトルを非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //全画面表示
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //画面ロック中でも表示し、画面を点灯したままにする
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //ダイアログの背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //ダイアログのレイアウトを指定
        dialog.setContentView(R.layout.dialog_login_hakuju);
        // レイアウト構築
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog assembled in onCreate rather than creating a new one.
        return dialog;
    }
}
