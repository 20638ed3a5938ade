/*
 * Builds a share dialog in which the user edits an introduction text containing the user's
 * introduce code. onCreate reads the PAGE_DIALOG argument and creates a title-less Dialog with a
 * transparent background and the sns_dialog layout. It then calls setupViews, which adds the views
 * in code: a frame image, a title chosen by page type, the editable text, a hidden message area
 * that swallows touches, and cancel and send buttons. onCreateDialog returns that prebuilt dialog.
 * updatePage changes the title, text and positions of views setupViews already created, so it must
 * run after onCreate. Both buttons call the ShareListener given to setListener and then dismiss
 * the dialog; getIntroText returns the edited text.
 */
package jp.gartador.bacchus.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class SnsDialogFragment extends DialogFragment {

    private RootActivityImpl activity;
    private String tag = "SNSDialogFragment";
    /**
     * Argument key for the page type. Bundle.getInt gives 0 when it is missing, which selects the
     * dialog_introduce_line title.
     */
    private final static String PAGE_DIALOG = "PAGE_DIALOG";
    private FrameLayout frameLayout;
    private Dialog dialog;
    private int pageType;
    private TextView titleText;
    TextView footerText;
    private ImageView frameImage;
    private EditText introEditText;
    ScrollView scrollView;
    TextView messageText;
    ImageButton cancelButton, sendButton;
    Resources resources;
    /**
     * Both button handlers call this without a null check, so setListener must be called before
     * the user can tap a button.
     */
    private ShareListener listener = null;

    /**
     * Needs activity, resources, pageType and the dialog's content view to be set first; onCreate
     * does this before calling it. Sizes come from getAccelX and positions from accel, the product
     * of getAccelY and getAccelX. For example, with 1.5 and 1.0, accel is 1.5, the title size is
     * (int)(17*1.5)=25 and its top margin is (int)(19*1.5)=28.
     */
    public void setupViews() {
        double accel = activity.getAccelY() * activity.getAccelX();
        frameLayout = (FrameLayout) dialog.findViewById(R.id.sns_dialog_frame);

        //画像読み込み
        String img_url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "/introduce/sns_dialog_frame.png";

        // The frame image's scaled size is the base from which the edit box and the scroll area
        // take their sizes.
        Bitmap bmpImage = BitmapFactory.decodeFile(new File(img_url).getAbsolutePath());
        if(activity.getAccelX() != 1) {
            bmpImage = CommonUtils.scaleBitmap(bmpImage, bmpImage.getWidth()*activity.getAccelX(), bmpImage.getHeight()*activity.getAccelX());
        }

        frameImage = new ImageView(getActivity());
        frameImage.setImageBitmap(bmpImage);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bmpImage.getWidth(), bmpImage.getHeight());
        params.gravity = Gravity.CENTER;
        frameImage.setLayoutParams(params);
        frameLayout.addView(frameImage);


        //タイトル
        titleText = new TextView(getActivity());
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize((int)(17*activity.getAccelX()));
        titleText.setTypeface(null, Typeface.BOLD);

        // Only 0, 1 and 2 set a title; any other page type leaves the title empty.
        switch (pageType) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }
        FrameLayout.LayoutParams params_title = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_title.topMargin = (int)(19*accel);
        params_title.leftMargin = (int)(30*accel);
        titleText.setLayoutParams(params_title);
        frameLayout.addView(titleText);


        //編集可能なEditText
        introEditText = new EditText(getActivity());
        introEditText.setTextSize((int) (14 * activity.getAccelX()));
        introEditText.setTextColor(Color.BLACK);
        //android:background="#00000000" (透明色)
        if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
            introEditText.setBackgroundDrawable(null);
        } else {
            introEditText.setBackground(null);
        }

        String strTop = resources.getString(R.string.dialog_introduce_top);
        String strCenter = resources.getString(R.string.dialog_introduce_center);
        String strLast = resources.getString(R.string.dialog_introduce_last);
        // When the default locale string neither contains "ja" nor equals "yo", the intro title is
        // formatted into the dialog_introduce_top_en string. Otherwise the title is put in front
        // of dialog_introduce_top. Both branches then add the footer text, the center string, the
        // introduce code and the last string.
        if(!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo")) {
            strTop = resources.getString(R.string.dialog_introduce_top_en, activity.appSettings.getIntroTitle());
            introEditText.setText(strTop + activity.appSettings.getFooterText() + strCenter + activity.userInfo.getIntroduceCode() + strLast);
        } else {
            introEditText.setText(activity.appSettings.getIntroTitle() + strTop + activity.appSettings.getFooterText() + strCenter + activity.userInfo.getIntroduceCode() + strLast);
        }

        introEditText.setPadding(10, 10, 10, 10);
        introEditText.setGravity(Gravity.TOP | Gravity.LEFT);

        // The edit box is 89% of the frame's width and 50% of its height, e.g. a 600x800 frame
        // gives 534x400.
        FrameLayout.LayoutParams params_introedit = new FrameLayout.LayoutParams((int) (bmpImage.getWidth() * 0.89), (int) (bmpImage.getHeight() * 0.50));
        params_introedit.topMargin = (int)(200 * accel);
        params_introedit.leftMargin = (int)(35 * accel);
        introEditText.setLayoutParams(params_introedit);
        frameLayout.addView(introEditText);

        //メッセージ表示用のscrollview（タッチは無効）
        scrollView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        messageText = new TextView(getActivity());
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize((int) (15 * activity.getAccelX()));
        messageText.setGravity(Gravity.TOP);
        // Disabling the message means it only displays text and does not respond to input.
        messageText.setEnabled(false);
        String message = resources.getString(R.string.dialog_introduce_txt);

        // The Japanese-side branch appends the introduce code and a closing bracket to
        // dialog_introduce_txt. The other branch replaces the literal "(0000000)" in
        // facebook_share_mes with the code in brackets.
        if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("yo")) {
            messageText.setText(message + activity.userInfo.getIntroduceCode() + "）");
        } else {
            message = resources.getString(R.string.facebook_share_mes).replace("(0000000)", "(" + activity.userInfo.getIntroduceCode() + "）");
            messageText.setText(message);
        }
        LinearLayout.LayoutParams messageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParam.setMargins((int) (13 * activity.getAccelX()), (int)(65 * (float) accel), 0, 0);
        messageText.setLayoutParams(messageParam);
        linearLayout.addView(messageText);

        footerText = new TextView(getActivity());
        footerText.setTextColor(Color.parseColor("#858585"));
        footerText.setTextSize((int) (12 * activity.getAccelX()));

        footerText.setText(activity.appSettings.getFooterText());
        footerText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins((int) (10 * activity.getAccelX()), (int) (10 * activity.getAccelX()), (int) (10 * activity.getAccelX()), 0);
        footerText.setLayoutParams(footerParams);


        scrollView.addView(linearLayout);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setScrollBarStyle(3);

        // Both sides are taken from the frame's width, e.g. a width of 600 gives 534 by
        // (int)(600*0.335)=201.
        FrameLayout.LayoutParams params_scroll = new FrameLayout.LayoutParams((int) (bmpImage.getWidth() * 0.89), (int) (bmpImage.getWidth() * 0.335));
        params_scroll.topMargin = (int)(396 * accel);
        params_scroll.leftMargin = (int)(30 * accel);
        scrollView.setLayoutParams(params_scroll);
        //タッチイベントをすべて消費する
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                return true;
            }
        });
        // INVISIBLE keeps the area's space in the layout while hiding it; updatePage sets the same
        // state again.
        scrollView.setVisibility(View.INVISIBLE);
        frameLayout.addView(scrollView);

        //キャンセルボタン
        String btn_url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "/introduce/btn_share_cancel.png";
        Bitmap bmpBtnCancel = BitmapFactory.decodeFile(new File(btn_url).getAbsolutePath());
        if(activity.getAccelX() != 1) {
            bmpBtnCancel = CommonUtils.scaleBitmap(bmpBtnCancel, bmpBtnCancel.getWidth()*activity.getAccelX(), bmpBtnCancel.getHeight()*activity.getAccelX());
        }

        cancelButton = new ImageButton(getActivity());
        cancelButton.setImageBitmap(bmpBtnCancel);
        //android:background="#00000000" (透明色)
        if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
            cancelButton.setBackgroundDrawable(null);
        } else {
            cancelButton.setBackground(null);
        }

        // onCancel runs before dismiss, so the listener still sees the dialog in place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });
        FrameLayout.LayoutParams params_cancel = new FrameLayout.LayoutParams(bmpBtnCancel.getWidth(), bmpBtnCancel.getHeight());
        params_cancel.topMargin = (int)(556 * accel);
        params_cancel.leftMargin = (int)(30 * accel);
        cancelButton.setLayoutParams(params_cancel);

        frameLayout.addView(cancelButton);

        //送信ボタン
        btn_url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "/introduce/btn_share_send.png";
        // The variable is reused for the send image, and the send button takes its size from that
        // image.
        bmpBtnCancel = BitmapFactory.decodeFile(new File(btn_url).getAbsolutePath());
        if(activity.getAccelX() != 1) {
            bmpBtnCancel = CommonUtils.scaleBitmap(bmpBtnCancel, bmpBtnCancel.getWidth()*activity.getAccelX(), bmpBtnCancel.getHeight()*activity.getAccelX());
        }
        sendButton = new ImageButton(getActivity());
        sendButton.setImageBitmap(bmpBtnCancel);
        //android:background="#00000000" (透明色)
        if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
            sendButton.setBackgroundDrawable(null);
        } else {
            sendButton.setBackground(null);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSend();
                dismiss();

            }
        });
        params = new FrameLayout.LayoutParams(bmpBtnCancel.getWidth(), bmpBtnCancel.getHeight());
        // Sharing the cancel button's top margin puts both buttons on one row, with send further
        // right at 307*accel.
        params.topMargin = params_cancel.topMargin;
        params.leftMargin = (int)(307 * accel);
        sendButton.setLayoutParams(params);

        frameLayout.addView(sendButton);


    }

    /**
     * pageId changes only the title; the pageType field is left unchanged. The frame and the intro
     * text are reloaded, and the edit box and buttons are moved to new fixed offsets (170 and 486
     * times accel) instead of those used in setupViews.
     */
    public void updatePage(int pageId) {
        double accel = activity.getAccelY() * activity.getAccelX();

        switch (pageId) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }
        titleText.invalidate();
        // Keeps the message area hidden after the page changes.
        scrollView.setVisibility(View.INVISIBLE);

        //画像読み込み
        String img_url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "/introduce/sns_dialog_frame.png";

        Bitmap bmpImage = BitmapFactory.decodeFile(new File(img_url).getAbsolutePath());
        if(activity.getAccelX() != 1) {
            bmpImage = CommonUtils.scaleBitmap(bmpImage, bmpImage.getWidth()*activity.getAccelX(), bmpImage.getHeight()*activity.getAccelX());
        }

        frameImage.setImageBitmap(bmpImage);

        String strTop = resources.getString(R.string.dialog_introduce_top);
        String strCenter = resources.getString(R.string.dialog_introduce_center);
        String strLast = resources.getString(R.string.dialog_introduce_last);

        // The locale branch matches the one in setupViews.
        if(!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo")) {
            strTop = resources.getString(R.string.dialog_introduce_top_en, activity.appSettings.getIntroTitle());
            introEditText.setText(strTop + activity.appSettings.getFooterText() + strCenter + activity.userInfo.getIntroduceCode() + strLast);
        } else {
            introEditText.setText(activity.appSettings.getIntroTitle() + strTop + activity.appSettings.getFooterText() + strCenter + activity.userInfo.getIntroduceCode() + strLast);
        }
        // The padding here is 5 on each side, against 10 in setupViews.
        introEditText.setPadding(5, 5, 5, 5);
        introEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        FrameLayout.LayoutParams params_introedit = new FrameLayout.LayoutParams((int) (bmpImage.getWidth() * 0.89), (int) (bmpImage.getHeight() * 0.50));
        params_introedit.topMargin = (int)(170 * accel);
        params_introedit.leftMargin = (int)(30 * accel);
        introEditText.setLayoutParams(params_introedit);


        //キャンセルボタン
        String btn_url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "/introduce/btn_share_cancel.png";
        Bitmap bmpBtnCancel = BitmapFactory.decodeFile(new File(btn_url).getAbsolutePath());
        if(activity.getAccelX() != 1) {
            bmpBtnCancel = CommonUtils.scaleBitmap(bmpBtnCancel, bmpBtnCancel.getWidth()*activity.getAccelX(), bmpBtnCancel.getHeight()*activity.getAccelX());
        }
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(bmpBtnCancel.getWidth(), bmpBtnCancel.getHeight());
        params.topMargin = (int)(486 * accel);
        params.leftMargin = (int)(30 * accel);
        cancelButton.setLayoutParams(params);

        //送信ボタン
        params = new FrameLayout.LayoutParams(bmpBtnCancel.getWidth(), bmpBtnCancel.getHeight());
        params.topMargin = (int)(486 * accel);
        params.leftMargin = (int)(287 * accel);
        sendButton.setLayoutParams(params);

    }


    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the EditText's current content, so any edits the user made are included.
     */
    public String getIntroText() {
        return ((SpannableStringBuilder)introEditText.getText()).toString();
    }

    /**
     * The dialog is built here rather than in onCreateDialog, so setupViews can fill it as soon as
     * the fragment is created. requestFeature has to come before setContentView, because a window
     * feature can't be requested once content has been set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        Bundle extras = getArguments();
        // The caller must pass arguments, since getArguments is used without a null check.
        pageType = extras.getInt(PAGE_DIALOG);

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_sns_dialog);

        setupViews();
    }

    /**
     * DialogFragment calls this after onCreate, so the dialog returned here already holds every
     * view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateで生成したダイアログを返す
        return dialog;
    }

    /**
     * The dialog calls onSend or onCancel, according to the button tapped, immediately before it
     * dismisses itself.
     */
    public interface ShareListener {
        void onSend();
        void onCancel();
    }

}
