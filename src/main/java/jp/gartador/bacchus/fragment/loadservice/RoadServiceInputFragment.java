/*
 * Builds a road-service request form in code at run time: a banner, a white card with name, phone
 * and memo fields, and a grey button area. The phone button sends the entered values to the host
 * activity. onCreate caches the host activity and shows a progress indicator, and onCreateView
 * inflates an empty root layout and starts a background thread whose body is run. That thread
 * waits briefly, then posts buildLayout to the main thread, which fills the ScrollView and hides
 * the progress. Every image is decoded from a local file path built from SessionPrefs and scaled
 * by activity.getAccelX(), and every offset is a fraction of activity.getTouchX(); rootView is the
 * state shared by the lifecycle methods and the posted runnable.
 */
package jp.gartador.bacchus.fragment.loadservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself is the body of the thread started in onCreateView,
 * and ImageCallback so it can register itself with its PalletImageManager.
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    /**
     * Host activity and its resources, both set in onCreate; buildLayout and every listener
     * dereference them, so all of them must run after onCreate.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Created and given this fragment as its callback in onCreateView; no request is started on it
     * here.
     */
    PalletImageManager networkClient;
    /**
     * The three input fields are created by buildLayout and stay null until the posted layout
     * runs; the phone button's click listener reads all three.
     */
    public EditText nameInput;
    public EditText telInput;
    public EditText noteInput;

    /**
     * Inflated root, set in onCreateView and cleared in onDestroy; the runnable posted from run
     * checks it before calling buildLayout.
     */
    RelativeLayout rootView;

    /**
     * Must run on the main thread after rootView is inflated. It appends views to the LinearLayout
     * inside the ScrollView, so a second call on the same rootView adds a second copy of
     * everything. getAccelX() multiplies image and text sizes, and getTouchX() is the base length
     * for widths and margins. For example, with getAccelX() at 1.5, a 200 by 40 image becomes 300
     * by 60 and the title text becomes 24.
     */
    public void buildLayout() {
        activity.getAccelY();
        activity.getAccelX();

        //スクロールビューを取得
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        //フレームレイアウトを取得
        LinearLayout frameLayout = scrollView.findViewById(R.id.road_service_input_frame);

        //フレームレイアウトのWidthのみマッチ
        FrameLayout.LayoutParams scrollParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // ScrollView is a FrameLayout subclass, so its content takes FrameLayout params: full
        // width, with the height wrapping the content so the scroll range follows the form's
        // length.
        frameLayout.setLayoutParams(scrollParam);
        //バー画像ファイルの読み込み
        String signalMenuFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_bar.png";

        // decodeFile returns null when the file is absent or cannot be decoded, and the getWidth
        // and getHeight calls that follow need a bitmap, so every asset path used in this method
        // must exist on disk before the layout runs.
        Bitmap signalMenuImage = BitmapFactory.decodeFile(new File(signalMenuFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            // Scaling is skipped only when the factor is exactly 1.0, and then the decoded bitmap
            // is used as is; otherwise both sides are multiplied, so 720 by 60 at 1.5 becomes 1080
            // by 90.
            float imageMagni = activity.getAccelX();
            //スケール処理
            signalMenuImage = CommonUtils.scaleBitmap(signalMenuImage,
                    signalMenuImage.getWidth() * imageMagni, signalMenuImage.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView imageView = new ImageView (getActivity());
        imageView.setImageBitmap(signalMenuImage);
        //画像貼付
        FrameLayout.LayoutParams imageParam  = new FrameLayout.LayoutParams(
                (int) activity.getTouchX(), signalMenuImage.getHeight());
        // The banner's width is getTouchX() while its height is the scaled bitmap height, so the
        // view's width is not tied to the bitmap's own width.
        imageParam.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(imageParam);

        //フレームレイアウトに追加
        frameLayout.addView(imageView);

        // The white card is a FrameLayout, so its children would overlap at the top. Each label,
        // badge and field below gets its vertical place only from a topMargin that is a fraction
        // of getTouchX().
        FrameLayout cardView = new FrameLayout(getActivity());
        cardView.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams cardFrameParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(cardFrameParam);

        //文字列を描画させる
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setText(R.string.road_title_service_input);
        // Text sizes use the same factor as the images, so 16 at a factor of 1.5 becomes 24.
        titleTextView.setTextSize(16.0f * activity.getAccelX());

        titleTextView.setTextColor(Color.rgb(47, 47, 47));
        titleTextView.setTypeface(null, Typeface.BOLD);
        //フレームに対して中心に配置
        FrameLayout.LayoutParams titleTextParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTextParam.gravity = Gravity.CENTER_HORIZONTAL;
        // With getTouchX() at 1000, this margin is 50. The card's other rows then fall at 170 for
        // the name label, 250 for the name field, 420 and 500 for the phone row and field, 670 and
        // 750 for the memo row and field, and 1050 for the button area, with the int cast dropping
        // any fraction.
        titleTextParam.topMargin = (int) (activity.getTouchX() * 0.05);
        titleTextView.setLayoutParams(titleTextParam);
        cardView.addView(titleTextView);

        //テキスト配置
        TextView nameTextView = new TextView(getActivity());
        nameTextView.setText("お名前");
        nameTextView.setTextSize(14.0f * activity.getAccelX());
        nameTextView.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams nameTextParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameTextParam.gravity = Gravity.LEFT;
        nameTextParam.leftMargin = (int) (activity.getTouchX() * 0.04);
        // Uses the same topMargin as the required badge added next, so label and badge share one
        // row at opposite sides, each inset by 0.04 of getTouchX().
        nameTextParam.topMargin = (int) (activity.getTouchX() * 0.17);
        nameTextView.setLayoutParams(nameTextParam);
        cardView.addView(nameTextView);

        //画像貼付
        String requireFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_required.png";

        // Decoded on its own, apart from the phone row's badge below, so each ImageView holds its
        // own bitmap.
        Bitmap requiredImage = BitmapFactory.decodeFile(new File(requireFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            requiredImage = CommonUtils.scaleBitmap(requiredImage,
                    requiredImage.getWidth() * imageMagni, requiredImage.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView requiredView = new ImageView (getActivity());
        //imageViewに必須イメージを設定
        requiredView.setImageBitmap(requiredImage);
        //画像貼付
        FrameLayout.LayoutParams requiredParam = new FrameLayout.LayoutParams(
                requiredImage.getWidth(), requiredImage.getHeight());
        requiredParam.gravity = Gravity.RIGHT;
        requiredParam.rightMargin = (int) (activity.getTouchX() * 0.04);
        requiredParam.topMargin = (int) (activity.getTouchX() * 0.17);
        requiredView.setLayoutParams(requiredParam);
        cardView.addView(requiredView);

        //入力欄背景読み込み
        String cardFilePath = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + "roadservice/roadservice_input.png";

        // The field backgrounds take their path prefix from getUrlCommonCommon(), while the
        // badges, banner and buttons use getUrlCommon().
        Bitmap nameInputBg = BitmapFactory.decodeFile(new File(cardFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            nameInputBg = CommonUtils.scaleBitmap(nameInputBg,
                    nameInputBg.getWidth() * imageMagni, nameInputBg.getHeight() * imageMagni);
        }

        //背景としてbitmapをセット
        BitmapDrawable drawable = new BitmapDrawable(getResources(), nameInputBg);
        FrameLayout nameInputFrame = new FrameLayout(getActivity());
        nameInputFrame.setBackground(drawable);
        // The frame is sized to the scaled background bitmap, and that size also bounds the
        // EditText placed inside it.
        FrameLayout.LayoutParams nameInputFrameParam = new FrameLayout.LayoutParams(
                nameInputBg.getWidth(), nameInputBg.getHeight());

        nameInputFrameParam.gravity = Gravity.CENTER_HORIZONTAL;
        nameInputFrameParam.topMargin = (int) (activity.getTouchX() * 0.25);
        nameInputFrame.setLayoutParams(nameInputFrameParam);

        nameInput = new EditText(getActivity());

        nameInput.setTextSize(14.0f * activity.getAccelX());

        nameInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        //プレースホルダーの色を指定
        nameInput.setHintTextColor(Color.rgb(183, 180, 180));
        //枠線を透明にする
        nameInput.setBackground(null);
        //一行のみ
        nameInput.setMaxLines(1);
        // On the Enter key-down, this sets the text colour, hides the soft keyboard and writes the
        // field's plain string back into it, replacing the current Editable with the same
        // characters. Returning true consumes that event; every other key returns false and
        // reaches the field as usual.
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    nameInput.setTextColor(Color.rgb(47, 47, 47));


                    // 入力後、ソフトキーボードを下げる
                    InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder spannable = (SpannableStringBuilder)nameInput.getText();

                    String checkString = nameInput.getText().toString();

                    nameInput.setText(checkString);

                    return true;
                }
                return false;
            }
        });
        // MATCH_PARENT on both sides fills the background frame, and the small margins inset the
        // text, giving 5 at the top and 15 at the left when getTouchX() is 1000.
        FrameLayout.LayoutParams nameInputParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        nameInputParam.gravity = Gravity.CENTER_VERTICAL;
        nameInputParam.topMargin = (int) (activity.getTouchX() * 0.005);
        nameInputParam.leftMargin = (int) (activity.getTouchX() * 0.015);
        nameInput.setLayoutParams(nameInputParam);
        nameInputFrame.addView(nameInput);

        cardView.addView(nameInputFrame);

        //テキスト配置
        TextView telTextView = new TextView(getActivity());
        telTextView.setText("電話番号（連絡先）");
        telTextView.setTextSize(14.0f * activity.getAccelX());
        telTextView.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams telTextParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        telTextParam.gravity = Gravity.LEFT;
        telTextParam.leftMargin = (int) (activity.getTouchX() * 0.04);
        // The phone label sits 0.25 of getTouchX() below the name label, the same step the name
        // field uses below its label, so the two rows repeat one pattern.
        telTextParam.topMargin = (int) (activity.getTouchX() * 0.42);
        telTextView.setLayoutParams(telTextParam);
        cardView.addView(telTextView);

        //画像貼付
        String requireFilePath2 = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_required.png";

        Bitmap requiredImage2 = BitmapFactory.decodeFile(new File(requireFilePath2).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            requiredImage2 = CommonUtils.scaleBitmap(requiredImage2,
                    requiredImage2.getWidth() * imageMagni, requiredImage2.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView requiredView2 = new ImageView (getActivity());
        //imageViewに必須イメージを設定
        requiredView2.setImageBitmap(requiredImage2);
        //画像貼付
        FrameLayout.LayoutParams requiredParam2 = new FrameLayout.LayoutParams(
                requiredImage2.getWidth(), requiredImage2.getHeight());
        requiredParam2.gravity = Gravity.RIGHT;
        requiredParam2.rightMargin = (int) (activity.getTouchX() * 0.04);
        requiredParam2.topMargin = (int) (activity.getTouchX() * 0.42);
        requiredView2.setLayoutParams(requiredParam2);
        cardView.addView(requiredView2);

        //入力欄背景読み込み
        String cardFilePath2 = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + "roadservice/roadservice_input.png";

        Bitmap telInputBg = BitmapFactory.decodeFile(new File(cardFilePath2).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            telInputBg = CommonUtils.scaleBitmap(telInputBg,
                    telInputBg.getWidth() * imageMagni, telInputBg.getHeight() * imageMagni);
        }

        //背景としてbitmapをセット
        BitmapDrawable drawable2 = new BitmapDrawable(getResources(), telInputBg);
        FrameLayout telInputFrame = new FrameLayout(getActivity());
        telInputFrame.setBackground(drawable2);
        FrameLayout.LayoutParams telInputFrameParam = new FrameLayout.LayoutParams(
                telInputBg.getWidth(), telInputBg.getHeight());

        telInputFrameParam.gravity = Gravity.CENTER_HORIZONTAL;
        telInputFrameParam.topMargin = (int) (activity.getTouchX() * 0.5);
        telInputFrame.setLayoutParams(telInputFrameParam);

        telInput = new EditText(getActivity());
        telInput.setTextSize(14.0f * activity.getAccelX());
        telInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        //プレースホルダーの色を指定
        telInput.setHintTextColor(Color.rgb(183, 180, 180));
        //枠線を透明にする
        telInput.setBackground(null);
        //一行のみ
        telInput.setMaxLines(1);
        // Same Enter handling as the name field, applied to the phone field.
        telInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    telInput.setTextColor(Color.rgb(47, 47, 47));

                    // 入力後、ソフトキーボードを下げる
                    InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder spannable = (SpannableStringBuilder)telInput.getText();

                    String checkString = telInput.getText().toString();

                    telInput.setText(checkString);

                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams telInputParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        telInputParam.gravity = Gravity.CENTER_VERTICAL;
        telInputParam.topMargin = (int) (activity.getTouchX() * 0.005);
        telInputParam.leftMargin = (int) (activity.getTouchX() * 0.015);
        telInput.setLayoutParams(telInputParam);
        telInputFrame.addView(telInput);

        cardView.addView(telInputFrame);

        // The card joins the scroll content here. The memo row and button area are added to the
        // card afterwards and still appear, because the card is already in the view tree.
        frameLayout.addView(cardView);


        //テキスト配置
        TextView memoTextView = new TextView(getActivity());
        memoTextView.setText("メモ");
        memoTextView.setTextSize(14.0f * activity.getAccelX());
        memoTextView.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams memoTextParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        memoTextParam.gravity = Gravity.LEFT;
        memoTextParam.leftMargin = (int) (activity.getTouchX() * 0.04);
        memoTextParam.topMargin = (int) (activity.getTouchX() * 0.67);
        memoTextView.setLayoutParams(memoTextParam);
        cardView.addView(memoTextView);

        //画像貼付
        String notRequireFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_any.png";

        // The memo row uses a different badge file from the two required rows, and the memo is the
        // one field the phone button's check does not require.
        Bitmap notRequiredImage = BitmapFactory.decodeFile(new File(notRequireFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            notRequiredImage = CommonUtils.scaleBitmap(notRequiredImage,
                    notRequiredImage.getWidth() * imageMagni, notRequiredImage.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView notRequiredView = new ImageView (getActivity());
        //imageViewに任意イメージを設定
        notRequiredView.setImageBitmap(notRequiredImage);
        //画像貼付
        FrameLayout.LayoutParams notRequiredParam = new FrameLayout.LayoutParams(
                notRequiredImage.getWidth(), notRequiredImage.getHeight());
        notRequiredParam.gravity = Gravity.RIGHT;
        notRequiredParam.rightMargin = (int) (activity.getTouchX() * 0.04);
        notRequiredParam.topMargin = (int) (activity.getTouchX() * 0.67);
        notRequiredView.setLayoutParams(notRequiredParam);
        cardView.addView(notRequiredView);

        //メモ欄背景読み込み
        String cardFilePath3 = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + "roadservice/member_login-input_memo.png";

        Bitmap noteInputBg = BitmapFactory.decodeFile(new File(cardFilePath3).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            noteInputBg = CommonUtils.scaleBitmap(noteInputBg,
                    noteInputBg.getWidth() * imageMagni, noteInputBg.getHeight() * imageMagni);
        }

        //背景としてbitmapをセット
        BitmapDrawable drawable3 = new BitmapDrawable(getResources(), noteInputBg);
        FrameLayout noteInputFrame = new FrameLayout(getActivity());
        noteInputFrame.setBackground(drawable3);
        FrameLayout.LayoutParams noteInputFrameParam = new FrameLayout.LayoutParams(
                noteInputBg.getWidth(), noteInputBg.getHeight());

        noteInputFrameParam.gravity = Gravity.CENTER_HORIZONTAL;
        noteInputFrameParam.topMargin = (int) (activity.getTouchX() * 0.75);
        noteInputFrame.setLayoutParams(noteInputFrameParam);

        noteInput = new EditText(getActivity());

        noteInput.setTextSize(14.0f * activity.getAccelX());

        noteInput.setHint("100文字以内で入力してください。");

        // Text starts at the top left because this field holds several lines. The spacing set
        // below adds 6dp, converted to pixels for the display density, with a 1.4 multiplier.
        noteInput.setGravity(Gravity.TOP | Gravity.LEFT);
        //プレースホルダーの色を指定
        noteInput.setHintTextColor(Color.rgb(183, 180, 180));
        //行間を設定
        noteInput.setLineSpacing(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()),
                1.4f);
        //枠線を透明にする
        noteInput.setBackground(null);
        // Limits the field's visible height to five lines; the amount of text is limited by the
        // filter below.
        noteInput.setMaxLines(5);

        /* 文字数制限 */
        InputFilter[] filters = new InputFilter[1];
        // The length filter rejects input past 100 characters, the same limit the hint states.
        filters[0] = new InputFilter.LengthFilter(100);
        noteInput.setFilters(filters);
        
        // On the Enter key-down, this listener hides the soft keyboard and returns true, consuming
        // the event; other keys return false.
        noteInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    nameInput.setHintTextColor(Color.rgb(47, 47, 47));


                    // 入力後、ソフトキーボードを下げる
                    InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder spannable = (SpannableStringBuilder)nameInput.getText();

                    String checkString = nameInput.getText().toString();

                    nameInput.setText(checkString);

                    return true;
                }
                return false;
            }
        });

        FrameLayout.LayoutParams noteInputParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        noteInputParam.gravity = Gravity.CENTER_VERTICAL;
        noteInputParam.topMargin = (int) (activity.getTouchX() * 0.005);
        noteInputParam.leftMargin = (int) (activity.getTouchX() * 0.015);
        noteInput.setLayoutParams(noteInputParam);

        //EditText内でのスクロール操作を有効にする
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the memo field has focus, it asks its parent chain not to intercept
                // touches, so the surrounding ScrollView does not take the drag and the field can
                // scroll its own lines. Returning false still lets the field handle the touch
                // itself.
                if (noteInput.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        // A scroll action hands interception back to the parents and is consumed
                        // here.
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        noteInputFrame.addView(noteInput);

        cardView.addView(noteInputFrame);

        //ボタン配置用フレーム生成
        FrameLayout buttonsView = new FrameLayout(getActivity());
        // Same grey as the root background set in onCreateView.
        buttonsView.setBackgroundColor(Color.rgb(238, 238, 238));

        FrameLayout.LayoutParams buttonsViewParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        buttonsViewParam.gravity = Gravity.CENTER_HORIZONTAL;
        // Placed inside the white card below the memo field, at 1.05 times getTouchX(), which is
        // 1050 when getTouchX() is 1000.
        buttonsViewParam.topMargin = (int) (activity.getTouchX() * 1.05);

        buttonsView.setLayoutParams(buttonsViewParam);

        //-------------------------------
        //電話ボタン読み込み
        //-------------------------------
        String tel_btnFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_tel.png";

        Bitmap tel_btnImage = BitmapFactory.decodeFile(new File(tel_btnFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            tel_btnImage = CommonUtils.scaleBitmap(tel_btnImage,
                    tel_btnImage.getWidth() * imageMagni, tel_btnImage.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView btn_telView = new ImageView (getActivity());
        btn_telView.setImageBitmap(tel_btnImage);
        //画像貼付
        FrameLayout.LayoutParams btn_telParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        btn_telParam.gravity = Gravity.CENTER_HORIZONTAL;
        // Offsets inside the button area are measured from that frame's top. The phone button is
        // at 0.06, the caution image at 0.25, and the back button at 0.36 with a bottom margin of
        // 0.2.
        btn_telParam.topMargin = (int) (activity.getTouchX() * 0.06);
        btn_telView.setLayoutParams(btn_telParam);

        buttonsView.addView(btn_telView);

        // Submits only when name and phone both hold non-blank text after trimming. A name of
        // three spaces trims to empty and shows the required-input dialog instead, while an empty
        // memo is accepted.
        btn_telView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //入力されたか無いかを判定
                if(!nameInput.getText().toString().trim().equals("") &&
                        !telInput.getText().toString().trim().equals("") )
                {
                    //呼び出し元のBundle情報を取得
                    Bundle bundle = getArguments();
                    // The values go into the fragment's arguments bundle when one exists, so any
                    // keys it already holds travel with the request; a new bundle is used when the
                    // fragment has none.
                    if(bundle == null){
                        bundle = new Bundle();
                    }
                    bundle.putString("NAME", nameInput.getText().toString());
                    bundle.putString("TEL", telInput.getText().toString());
                    bundle.putString("NOTE", noteInput.getText().toString());
                    // The request is handed to the activity first, and the call confirmation with
                    // the configured road-service message is shown after it.
                    activity.dispatchRequest("SEND_MAIL_LOAD_SERVICE", "",bundle);


                    String Msg = RootActivityImpl.appSettings.getRoadServiceMessage();

                    activity.showCallConfirm(Msg);

                }else
                {
                    //入力に不備があるので文言表示
                    String errorMsg = resources.getString(R.string.dialog_required_input);

                    //メッセージダイアログ表示
                    activity.showErrorDialog(errorMsg);
                }

            }
        });

        String cautionStrFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_caution.png";

        Bitmap cautionBitmap = BitmapFactory.decodeFile(new File(cautionStrFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            cautionBitmap = CommonUtils.scaleBitmap(cautionBitmap,
                    cautionBitmap.getWidth() * imageMagni, cautionBitmap.getHeight() * imageMagni);
        }

        //背景としてbitmapをセット
        BitmapDrawable cautionDrawable = new BitmapDrawable(getResources(), cautionBitmap);
        FrameLayout cautionLayout = new FrameLayout(getActivity());
        cautionLayout.setBackground(cautionDrawable);
        FrameLayout.LayoutParams cautionParam = new FrameLayout.LayoutParams(
                cautionBitmap.getWidth(), cautionBitmap.getHeight());

        cautionParam.gravity = Gravity.CENTER_HORIZONTAL;
        // Its top margin is measured inside the button area, so it sits between the phone button
        // and the back button.
        cautionParam.topMargin = (int) (activity.getTouchX() * 0.25);
        cautionLayout.setLayoutParams(cautionParam);

        buttonsView.addView(cautionLayout);

        //-------------------------------
        //戻るボタンを配置
        //-------------------------------
        String btn_reImageFilePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_re.png";

        Bitmap btn_reImage = BitmapFactory.decodeFile(new File(btn_reImageFilePath).getAbsolutePath());
        //倍率を算出
        if(activity.getAccelX() != 1.0f) {
            float imageMagni = activity.getAccelX();
            //スケール処理
            btn_reImage = CommonUtils.scaleBitmap(btn_reImage,
                    btn_reImage.getWidth() * imageMagni, btn_reImage.getHeight() * imageMagni);
        }

        //ImageView生成
        ImageView btn_reView = new ImageView (getActivity());
        btn_reView.setImageBitmap(btn_reImage);
        //画像貼付
        FrameLayout.LayoutParams btn_reParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        btn_reParam.gravity = Gravity.CENTER_HORIZONTAL;
        btn_reParam.topMargin = (int) (activity.getTouchX() * 0.36);
        // The bottom margin leaves space under the back button at the bottom of the grey area.
        btn_reParam.bottomMargin = (int) (activity.getTouchX() * 0.2);

        btn_reView.setLayoutParams(btn_reParam);

        buttonsView.addView(btn_reView);

        //タッチイベントの割り当て
        btn_reView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only passes this fragment's tag and an event name to
                // activity.logEvent; nothing else is done here.
                activity.logEvent(tag, "move_loadservice_common", null);
            }
        });

        cardView.addView(buttonsView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is inherited; the back button's click passes it to logEvent.
        tag = "RoadServiceInputCommonFragment";

        // The cast means this fragment works only when hosted by RootActivityImpl. The progress
        // shown below is hidden by the runnable that run posts after buildLayout.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        //プログレス表示
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates on a fresh creation or whenever no view is held. When state is being restored
        // and rootView is still held, the same view is returned without rebuilding it or starting
        // another thread.
        if (savedInstanceState == null || rootView == null) {
            //rootViewにLayoutを流し込む
            rootView = (RelativeLayout)getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_road_service_input, null);

            //背景色を背景に設定
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            //ネットワーククライアントの生成
            networkClient = new PalletImageManager(getActivity());
            //レスポンス受領時のコールバックを自分に設定
            networkClient.setCallback(this);

            // The thread body is run below; it only sleeps and posts, so views are changed only on
            // the main thread.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        //インスタンス解放
        if(rootView != null) {
            // With rootView cleared, a layout post still queued from run returns early, and the
            // next onCreateView inflates a new view.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }



    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {

            //backキー押下フラグのクリア
            activity.clearBackFlag();

            // Set again on every resume, not only the first.
            activity.retryCount = 7;

            if( activity.bottomMenuFragment != null ){
                //一応アイコン復帰
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }

            //フラグメント制御
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(true);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //----------------------------------------
    //非同期通信時の結果受領
    //----------------------------------------
    @Override
    public void onImageReady(Bitmap bitmap, String strImageType) {
    }

    /**
     * Runs on the background thread started in onCreateView.
     */
    @Override
    public void run() {

        // Sleeps 400 ms off the main thread, then posts the build to the main looper, because
        // views may only be changed there. An interrupt during the sleep lands in the catch, so
        // nothing is posted and buildLayout does not run.
        try {
            //少し待ってからレイアウトを構築する
            Thread.sleep(400);

            //描画処理の開始を通知
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed or detached during the wait. rootView is null
                    // after onDestroy and getActivity() is null when detached, and either case
                    // skips the build.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }

                    //レイアウトの更新
                    buildLayout();

                    //プログレスを閉じる
                    activity.showProgress(false);

                    //ヘッダを表示する
                    if(activity != null && activity.bottomMenuFragment != null){
                        // The header is shown only when the activity has a bottom menu fragment.
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
