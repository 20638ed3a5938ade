/*
 * Full-screen, see-through dialog that shows the Drawable handed in through setDrawable, scaled to
 * fit the display. setDrawable must be called before the fragment is created: onCreate builds the
 * Dialog and its window, with a height equal to the activity's touchY minus the height of the
 * scaled nav_bar_bg.png, and onCreateDialog puts the fitted image into the inflated layout and
 * returns that Dialog. A tap on the image or backdrop dismisses it, and a long-press hands the
 * shown bitmap to the activity's imageSaver.
 */
package jp.gartador.bacchus.common.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.CustomImageView;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ImageDialogFragment extends DialogFragment {
    public CustomImageView imageView;
    Dialog dialog;
    private RootActivityImpl activity;

    /**
     * Scales keeping the aspect ratio so one side fills the display and the other fits inside it.
     * On a 1080x1920 display, a 2000x1000 image gives height 1080/2000*1000 = 540, under 1920, so
     * 1080x540; a square 1000x1000 takes the else branch, where width 1920 is not under 1080, so
     * 1080x1080.
     */
    public Bitmap fitToScreen(Bitmap image) {
        float width_image = image.getWidth();
        float height_image = image.getHeight();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width_result, height_result;

        if (width_image > height_image) {
            float height = size.x / width_image * height_image;
            if (height < size.y) {
                width_result = size.x;
                height_result = (int) height;
            } else {
                // Scaling to full width would be too tall, so the height is fixed to the display
                // and the width follows.
                width_result = (int) (width_image * (size.y / height_image));
                height_result = size.y;
            }
        } else {
            float width = size.y / height_image * width_image;

            if (width < size.x) {
                width_result = (int) width;
                height_result = size.y;
            } else {
                width_result = size.x;
                height_result = (int) (height_image * (size.x / width_image));
            }
        }
        image = Bitmap.createScaledBitmap(image, width_result, height_result,
                true);

        return image;
    }


    private Drawable drawable;
    Resources resources;

    /**
     * The argument is cast to Drawable here and later to BitmapDrawable in onCreateDialog, so
     * anything else throws ClassCastException.
     */
    public void setDrawable(Object drawable) {
        this.drawable = (Drawable) drawable;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (e.g. on rotation) without setDrawable: nothing to show, so close.
        if (drawable == null) {
            // With showsDialog off the fragment does not call onCreateDialog, which would use the
            // null drawable and dialog.
            setShowsDialog(false);
            dismiss();
            return;
        }
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The Dialog is made here rather than in onCreateDialog, which only fills in its content
        // and returns this instance.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Lets the dialog show over the lock screen, turn the screen on and keep it on while
        // shown.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Bitmap source = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon()
                + "nav_bar_bg.png").getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            source = CommonUtils.scaleBitmap(source, source.getWidth()
                            * activity.getAccelX(), source.getHeight()
                            * activity.getAccelX());
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // With touchY 1500 and a 120-pixel-high bar image, the window is 1380 pixels high and,
        // with bottom gravity, sits against the screen's bottom edge.
        int windowHeight = (int) (activity.getTouchY()- source.getHeight());
        lp.height = windowHeight;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FrameLayout layout = (FrameLayout) ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_image_dialog, null);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Alpha 80 of 255 gives a faint black backdrop; clicks on it dismiss through the listener
        // above.
        layout.setBackgroundColor(Color.argb(80, 0, 0, 0));

        Bitmap imageBitmap = ((BitmapDrawable)drawable).getBitmap();

        imageBitmap = fitToScreen(imageBitmap);

        imageView = new CustomImageView(getActivity());
        imageView.setImageBitmap(imageBitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.dialogMode = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);

        // removeAllViews clears whatever the layout file placed inside, leaving imageView as the
        // only child.
        if (layout.getVisibility() == View.VISIBLE) {
            layout.removeAllViews();
            layout.addView(imageView);
            layout.setVisibility(View.VISIBLE);
            layout.bringToFront();
        }

        // long-press on the image hands its bitmap to the activity
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imageView.getDrawable() != null) {
                    // This is the fitted bitmap from fitToScreen, not the one passed to
                    // setDrawable.
                    Bitmap selectedBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    RootActivityImpl parentActivity = (RootActivityImpl) getActivity();
                    // Needs the host activity to be a RootActivityImpl with imageSaver set.
                    parentActivity.imageSaver.showSaveDialog(selectedBitmap);
                }
                // Returning true consumes the long-press, so the click listener below does not
                // also dismiss the dialog.
                return true;
            }
        });
        // set onlick for Imageview and close dialog when click on it
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setContentView(layout);

        return dialog;
    }
}
