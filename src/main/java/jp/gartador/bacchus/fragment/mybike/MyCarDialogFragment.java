/*
 * Builds a full-screen confirmation dialog with yes, no and close image buttons for the item named
 * in the fragment's arguments. onCreate reads the "id" and "position" arguments, creates the
 * Dialog and calls buildContent, which lays out images decoded from files under the activity's
 * cache and common directories. onCreateDialog then returns that same prebuilt Dialog. Yes stores
 * the position on the activity and passes the id to the my-bike adapter's addBike; every button
 * dismisses the dialog and clears activity.isDialogShowing.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.app.Dialog;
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

import java.io.File;

import androidx.fragment.app.DialogFragment;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyCarDialogFragment extends DialogFragment {

    // ルートActivity(RootActivity)
    private RootActivityImpl activity = null;
    Resources resources = null;
    private Dialog dialog = null;

    FrameLayout dialogLayout = null;
    int screenWidth;

    /**
     * Item id from the "id" argument, handed to addBike when yes is tapped.
     */
    String itemId;
    /**
     * Starts at -1, but onCreate always overwrites it, and Bundle.getInt returns 0 for a missing
     * key, so -1 does not survive onCreate.
     */
    int position = -1;

    /**
     * Returns an instance with no arguments; the caller must call setArguments with "id" and
     * "position" before showing it, because onCreate reads getArguments without a null check.
     */
    public static MyCarDialogFragment newInstance() {
        return new MyCarDialogFragment();
    }

    /**
     * Requires onCreate to have set dialog, activity and the content view, since every view is
     * looked up in the dialog. Children are added to dialContent in order (the image frame, then
     * the close button), so the close button draws on top.
     */
    private void buildContent(){
        dialogLayout = (FrameLayout) dialog.findViewById(R.id.mycar_fragment_dialog);
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout dialContent = (FrameLayout) scrollView.findViewById(R.id.dialog_mycar_frame);
        // Pixels per one density-independent pixel for this display, e.g. 3.0 on a 480 dpi screen.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Integer unit used for margins below; e.g. getAccelX 1, dp 3.0, touchStartY 2 gives 1.5,
        // truncated to 1. Results below 1 truncate to 0 and remove those margins.
        int DP = (int) (activity.getAccelX() * dp / activity.touchStartY);

        SessionPrefs sessionPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
        //ヘッダー分の高さ取得
        String iconBg = sessionPrefs.getUrlTemplateCommon() + "nav_bar_bg.png";
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the result is
        // used right away, so this and every later asset file must exist.
        Bitmap bmimg = BitmapFactory.decodeFile(new File(iconBg).getAbsolutePath());
        // Each image is resized by the getAccelX multiplier only when it differs from 1, so at 1
        // the decoded bitmap is used as is.
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        FrameLayout.LayoutParams layoutBodyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Pushes the dialog body below the header image, less 2% of getTouchX; e.g. a 120 px
        // bitmap with getTouchX 1080 gives 120 - 21 = 99.
        layoutBodyParams.topMargin = bmimg.getHeight() - (int) (activity.getTouchX() * 0.02);
        dialogLayout.setLayoutParams(layoutBodyParams);
        // Alpha 229 of 255 makes the white body about 90% opaque.
        dialogLayout.setBackgroundColor(Color.argb(229, 255, 255, 255));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Content starts 45% of getTouchX down, e.g. 486 px when getTouchX is 1080.
        layoutParams.topMargin = (int) (activity.getTouchX() * 0.45);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        dialContent.setLayoutParams(layoutParams);



        FrameLayout mycar_frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams mycar_frame_layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Margins in DP units: 3 on top and 4 on each side, e.g. 3 px and 4 px when DP is 1.
        mycar_frame_layoutParams.topMargin = DP * 3;
        mycar_frame_layoutParams.rightMargin = mycar_frame_layoutParams.leftMargin = DP * 4;
        mycar_frame.setLayoutParams(mycar_frame_layoutParams);

        //背景
        String filePath = activity.getCacheDirPath() + "bikeshop/mycardate_popup.png";
        bmimg = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        // The popup image becomes the frame's background, so with WRAP_CONTENT the frame takes at
        // least the image's size.
        Resources mResources = getResources();
        BitmapDrawable bdDrawable = new BitmapDrawable(mResources,bmimg);
        mycar_frame.setBackground(bdDrawable);

        //NoButton
        String noPath = activity.getCacheDirPath() + "bikeshop/mycardate_button_no.png";
        bmimg = BitmapFactory.decodeFile(new File(noPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView noButton = new ImageView(getActivity());
        FrameLayout.LayoutParams noButton_layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        noButton_layoutParams.gravity = Gravity.LEFT;
        // Both buttons sit 30% of getTouchX down and 6% in from their side, e.g. 324 and 64 px for
        // getTouchX 1080.
        noButton_layoutParams.topMargin = (int) (activity.getTouchX() * 0.3);
        noButton_layoutParams.leftMargin = (int) (activity.getTouchX() * 0.06);
        noButton.setLayoutParams(noButton_layoutParams);
        noButton.setImageBitmap(bmimg);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
                // Every dismiss path resets the activity's isDialogShowing.
                activity.isDialogShowing = false;
            }
        });
        mycar_frame.addView(noButton);

        //YesButton
        String yesPath = activity.getCacheDirPath() + "bikeshop/mycardate_button_yes.png";
        bmimg = BitmapFactory.decodeFile(new File(yesPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView yesButton = new ImageView(getActivity());
        FrameLayout.LayoutParams yesButton_layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Mirrors the no button on the right edge, using the same 30% and 6% offsets.
        yesButton_layoutParams.gravity = Gravity.RIGHT;
        yesButton_layoutParams.topMargin = (int) (activity.getTouchX() * 0.3);
        yesButton_layoutParams.rightMargin = (int) (activity.getTouchX() * 0.06);
        yesButton.setLayoutParams(yesButton_layoutParams);
        yesButton.setImageBitmap(bmimg);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The stored position is set before addBike runs, so the handler can read
                // it.
                activity.selectedBikePosition = position;
                // itemId is the "id" argument read in onCreate.
                activity.myBikeFragment.adapter.addBike(itemId);
                dialog.dismiss();
                activity.isDialogShowing = false;
            }
        });
        mycar_frame.addView(yesButton);

        //マイカー情報セットFRAMEINへ
        dialContent.addView(mycar_frame);

        //Close Button
        String closePath = activity.getCommonDirPath() + "beacon/pop_close.png";
        bmimg = BitmapFactory.decodeFile(new File(closePath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView closeButton = new ImageView(getActivity());
        FrameLayout.LayoutParams closeButton_layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // END places the close button at the trailing edge of dialContent, above the image frame
        // because it is added later.
        closeButton_layoutParams.gravity = Gravity.END;
        closeButton.setLayoutParams(closeButton_layoutParams);
        closeButton.setImageBitmap(bmimg);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
                activity.isDialogShowing = false;
            }
        });
        dialContent.addView(closeButton);

        //ポップアップ
        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        // Runs the bounce animation once on the whole content block when the layout is built.
        dialContent.startAnimation(bounce);
    }

    /**
     * Builds the whole dialog here rather than in onCreateDialog, so the dialog and its views
     * already exist when onCreateDialog is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The full-screen theme makes the dialog window cover the display.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature must come before setContentView; Android rejects it once content has been
        // added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        );
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        // A transparent window background leaves only the layout's own colours visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mycar);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        Bundle arguments = getArguments();
        // アイテムコード取得
        itemId = arguments.getString("id");
        // Bundle.getInt gives 0 when "position" is missing.
        position = arguments.getInt("position");

        // Must follow setContentView and the argument reads, since buildContent looks up views in
        // the dialog and its buttons use itemId and position.
        buildContent();
    }

    /**
     * Returns the dialog built in onCreate, so its content and listeners are already in place.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
