/*
 * Shows one of two card screens, chosen by the REGISTRATION argument: a form taking a card number
 * and PIN, or a completion screen with a single activation button. onCreate reads the arguments,
 * and onCreateView inflates and caches the root layout, then starts a thread whose run() posts
 * initialize() to the main looper. initialize() creates the API client and its result callback,
 * then builds whichever screen the registration flag selects. Each request disables registerButton
 * and shows the progress dialog, and the shared callback reverses both before it parses the reply.
 * In form mode a good reply posts the next-screen message; in completion mode it logs a tracking
 * event whose name depends on the install flag.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.RegistrationBox;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.FuturePayAccessor;
import jp.gartador.bacchus.network.api.FuturePayAccessor.ResultCallback;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FuturePay登録画面 フラグメント
 */
public class FuturePayRegistFragment extends AbstractCommonFragment implements Runnable, ResultCallback {
    /**
     * Parent activity cast once in onCreate; every builder, click handler and lifecycle method
     * goes through it, so it must be set before the layout is built.
     */
    RootActivityImpl activity;
    /**
     * Display metrics from onCreate; they convert every dip margin in the two builders into
     * pixels.
     */
    DisplayMetrics displayMetrics;
    /**
     * Inflated root view, cached across onCreateView calls so that the layout is built only once
     * per fragment instance.
     */
    FrameLayout rootLayout;
    /**
     * Created only by buildRegisterLayout, so it stays null on the completion screen, and
     * getCardNumberParam and saveCardNumber then do nothing.
     */
    RegistrationBox cardNumberField;
    /**
     * Also created only by buildRegisterLayout; its text is sent as pin_code.
     */
    RegistrationBox pinCodeField;
    /**
     * Assigned by whichever builder runs; the callback and activateCard toggle its clickability,
     * so neither may run before initialize().
     */
    ImageButton registerButton;
    /**
     * Client whose replies all go to the anonymous callback set in initialize(), not to this
     * class's own onResult.
     */
    FuturePayAccessor apiClient;
    /**
     * Set from the REGISTRATION argument in onCreate and read both when choosing the layout and
     * when handling replies.
     */
    boolean registration = false; // true:FuturePay登録完了画面 false:入力画面
    /**
     * Set from the INSTALL argument; it only picks the tracking event name after a successful
     * reply on the completion screen.
     */
    boolean install = false; // true:アプリのインストール初回起動時

    /**
     * Must run on the main thread, because it builds views; run() posts it there, after
     * onCreateView has returned the inflated root.
     */
    private void initialize() {
        apiClient = new FuturePayAccessor(getActivity());
        apiClient.setCallback(new ResultCallback() {
            @Override
            public void onResult(String data) {
                // Declared outside the try so the error and success branches both use the parsed
                // object.
                JSONObject json;
                String message;
                try {
                    //　ProgressDialogの停止
                    activity.showProgress(false);

                    // ボタン制御を解除
                    registerButton.setClickable(true);

                    // 返却データを整形
                    String modifiedString = data.substring(1, data.length() - 1);

                    // JSONException from malformed text is caught below and ignored, so no dialog
                    // or screen change follows; progress and the button were already restored
                    // above.
                    json = new JSONObject(modifiedString);
                    // errorエレメントがある場合はエラーと判定
                    if (!json.isNull("error")) {
                        // Defaults to the user-input error text, which fits the inquiry sent from
                        // the form screen.
                        String title = getActivity().getString(R.string.dialog_error_title);
                        message = getActivity().getString(R.string.future_pay_regist_user_error);
                        String button_text = getActivity().getString(R.string.dialog_button_close);
                        // On the completion screen the only request this class builds is
                        // activateCard's, so the error there is shown with the server-error title
                        // and message instead.
                        if(registration){
                            title = getResources().getString(R.string.dialog_server_error_title);
                            message = getResources().getString(R.string.future_pay_regist_server_error);
                        }
                        // アラート表示
                        activity.showAlertDialog(title, message, button_text);
                        // Returns early so that an error reply neither logs an event nor moves to
                        // the next screen.
                        return;
                    }

                    // Reached only when "error" is absent or JSON null, because isNull returns
                    // true in both cases.
                    if (registration) {
                        // 登録完了をトラッキング
                        // 画面Tag, 送信イベント名, データ
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // install false logs move_home; install true logs
                                // move_futurepay_detail. The event is posted to the main looper.
                                if(!install){
                                    // アプリ起動からの登録導線の場合
                                    listener.logEvent(tag, "move_home", null);
                                }else{
                                    // 初回起動時の登録導線の場合
                                    listener.logEvent(tag, "move_futurepay_detail", null);
                                }
                            }
                        });
                    } else {
                        // 次の画面へ (登録完了画面を表示)
                        postMessageWithData(tag, "futurepay_regist_number", null);
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        });

        // 登録済みか否かで表示を切り替え
        if(registration){
            // 登録完了画面バージョン
            buildCardLayout();
        }else{
            // 登録画面バージョン
            buildRegisterLayout();
        }
    }

    /**
     * 登録画面用の画面構成
     */
    private void buildRegisterLayout() {

        // レイアウト取得
        LinearLayout layout = (LinearLayout)rootLayout.findViewById(R.id.fragment_futurepay_regist);

        ///////
        // ヘッダーエリアの設定
        ///////
        String urlImgCommon = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() ;
        // Title image is loaded from the image folder path in SessionPrefs, not from app
        // resources.
        Bitmap bmp = BitmapFactory.decodeFile(new File(urlImgCommon + "orix/entry_title.png").getAbsolutePath());
        // Scaling is skipped when getAccelX is exactly 1. Otherwise both sides are multiplied by
        // it, so a 300x80 image at 1.5 becomes 450x120.
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }
        // titleView and explainView come from the inflated XML; the views created below are
        // appended after them in addView order.
        ImageView titleImage = (ImageView)layout.findViewById(R.id.titleView);
        titleImage.setBackground(null);
        titleImage.setImageBitmap(bmp);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleImage.setLayoutParams(titleParams);

        //------------------------------
        // 文字間隔
        //------------------------------
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float spacingMulti = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        //------------------------------
        // 説明文設定
        //------------------------------
        String explainString = getResources().getString(R.string.future_pay_regist_explain);
        TextView explainText = (TextView)layout.findViewById(R.id.explainView);
        explainText.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            explainText.setLetterSpacing(letterSpacing);
        }
        explainText.setLineSpacing(0f, spacingMulti);
        explainText.setTextColor(Color.rgb(95, 95, 95));
        explainText.setTextSize(12 * activity.getAccelX());
        explainText.setText(explainString);
        // Margins are dip converted to pixels, then multiplied by getAccelX and truncated. For
        // example, 15dp at density 2 is 30px, and at factor 1.5 that becomes (int)45.0 = 45.
        int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics) * activity.getAccelX());
        int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = topMargin;
        explainParams.leftMargin = leftMargin;
        explainParams.rightMargin = rightMargin;
        explainText.setLayoutParams(explainParams);

        //------------------------------
        // カード番号タグ設定
        //------------------------------
        String cardTagString = getResources().getString(R.string.future_pay_regist_card_tag);
        TextView cardTagText = new TextView(getContext());
        cardTagText.setTypeface(null, Typeface.BOLD);
        cardTagText.setTextColor(Color.rgb(63, 63, 63));
        cardTagText.setTextSize(14 * activity.getAccelX());
        cardTagText.setText(cardTagString);
        // The margin variables are reused and reassigned for each view; the values here are 20dp
        // above and 5dp below the label.
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics) * activity.getAccelX());
        leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams cardTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardTagParams.topMargin = topMargin;
        cardTagParams.leftMargin = leftMargin;
        cardTagParams.bottomMargin = bottomMargin;
        cardTagText.setLayoutParams(cardTagParams);
        // レイアウトに対してタグを追加
        layout.addView(cardTagText);

        //------------------------------
        // カード番号入力フィールド設定
        //------------------------------
        cardNumberField = new RegistrationBox(getActivity());
        // インプットボックス設定
        cardNumberField.addBox("", "");
        cardNumberField.getEditBox().setTextSize(30 * activity.getAccelX());
        // Numeric input type, so the soft keyboard offers digits for the card number.
        cardNumberField.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberField.setBackgroundResource(R.drawable.futurepay_box_border);
        FrameLayout.LayoutParams cardNumberParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only the card-number edit box gets MATCH_PARENT width here; the PIN box keeps whatever
        // addBox gave it.
        cardNumberField.getEditBox().setLayoutParams(cardNumberParams);
        // レイアウトに対して入力フィールドを追加
        layout.addView(cardNumberField);

        //------------------------------
        // 暗証番号タグ設定
        //------------------------------
        String pinTagString = getResources().getString(R.string.future_pay_regist_pin_tag);
        TextView pinTagText = new TextView(getContext());
        pinTagText.setTypeface(null, Typeface.BOLD);
        pinTagText.setTextColor(Color.rgb(63, 63, 63));
        pinTagText.setTextSize(14 * activity.getAccelX());
        pinTagText.setText(pinTagString);
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics) * activity.getAccelX());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams pinTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pinTagParams.topMargin = topMargin;
        // Reuses the leftMargin computed for the card label (10dp scaled), so the two labels line
        // up.
        pinTagParams.leftMargin = leftMargin;
        pinTagParams.bottomMargin = bottomMargin;
        pinTagText.setLayoutParams(pinTagParams);
        // レイアウトに対してタグを追加
        layout.addView(pinTagText);

        //------------------------------
        // 暗証番号入力フィールド設定
        //------------------------------
        pinCodeField = new RegistrationBox(getActivity());

        // インプットボックス設定
        pinCodeField.addBox("", "");
        pinCodeField.getEditBox().setTextSize(30 * activity.getAccelX());
        // Same numeric input type as the card field; the PIN is not masked by this setting.
        pinCodeField.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        pinCodeField.setBackgroundResource(R.drawable.futurepay_box_border);
        // レイアウトに対して入力フィールドを追加
        layout.addView(pinCodeField);

        //------------------------------
        // 登録ボタンの作成
        //------------------------------
        registerButton = new ImageButton(getActivity());

        // CENTER_CROP fills the button bounds with the scaled image and crops any overflow instead
        // of letterboxing.
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Same SessionPrefs folder as the title image, and scaled the same way by getAccelX.
        bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        registerButton.setImageBitmap(bmp);
        // A null background removes the default button frame, so only the image shows.
        registerButton.setBackground(null);

        //------------------------------
        // ボタン処理
        //------------------------------
        registerButton.setOnClickListener(new View.OnClickListener() {
            // This button sends the balance inquiry that checks the entered card and PIN; the
            // reply is handled by the callback set in initialize().
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // ボタン制御
                registerButton.setClickable(false);

                // ProgressDialogの表示
                activity.showProgress(true);

                // 送信データを作成
                JSONObject jsonparam = new JSONObject();
                // put only throws JSONException for invalid keys or values; it is caught and
                // ignored.
                try {
                    // 必須データ
                    jsonparam.put("Path", "inquiry_balance");

                    // カード番号
                    String number = CommonUtils.getTextString(cardNumberField.getEditBox());
                    // A null or empty number leaves out the card_no key entirely rather than
                    // sending an empty string; pin_code is treated the same way below.
                    if (number != null && !number.equals("")) {
                        jsonparam.put("card_no", number);
                    }

                    // 暗証番号
                    String pinCode = CommonUtils.getTextString(pinCodeField.getEditBox());
                    if (pinCode != null && !pinCode.equals("")) {
                        jsonparam.put("pin_code", pinCode);
                    }

                    // リクエストを送信
                    apiClient.request(getActivity(), jsonparam);
                } catch (JSONException e) {
                    // ignore
                }
            }
        });

        // 30dp above and below the button, multiplied by getAccelX.
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * activity.getAccelX());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers the button horizontally and pushes it to the bottom of its slot.
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ;
        buttonParams.topMargin = topMargin;
        buttonParams.leftMargin = 0;
        buttonParams.bottomMargin = bottomMargin;
        registerButton.setLayoutParams(buttonParams);
        layout.addView(registerButton);
    }


    /**
     * 登録完了画面用の画面構成
     */
    private void buildCardLayout() {
        // レイアウト取得
        LinearLayout layout = (LinearLayout)rootLayout.findViewById(R.id.fragment_futurepay_regist);

        ///////
        // ヘッダーエリアの設定
        ///////
        String urlImgCommon = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() ;
        // Same header image and scaling as in buildRegisterLayout.
        Bitmap bmp = BitmapFactory.decodeFile(new File(urlImgCommon + "orix/entry_title.png").getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }
        ImageView titleImage = (ImageView)layout.findViewById(R.id.titleView);
        titleImage.setBackground(null);
        titleImage.setImageBitmap(bmp);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleImage.setLayoutParams(titleParams);

        //------------------------------
        // 文字間隔
        //------------------------------
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        // Again both values pass through unchanged: 0.02 and 1.1.
        float spacingMulti = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        //------------------------------
        // 説明文設定
        //------------------------------
        String explainString = getResources().getString(R.string.future_pay_regist_card_explain);
        // Reuses the XML explanation view with different text, centered horizontally and sized 14
        // instead of 12.
        TextView explainText = (TextView)layout.findViewById(R.id.explainView);
        explainText.setTextColor(Color.rgb(95,95,95));
        explainText.setGravity(Gravity.CENTER_HORIZONTAL);
        explainText.setTypeface(null, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            explainText.setLetterSpacing(letterSpacing);
        }
        explainText.setLineSpacing(0f, spacingMulti);
        explainText.setTextColor(Color.rgb(95, 95, 95));
        explainText.setTextSize(14 * activity.getAccelX());
        explainText.setText(explainString);
        // The top margin is 30dp here, against 15dp on the form screen.
        int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * activity.getAccelX());
        int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = topMargin;
        explainParams.leftMargin = leftMargin;
        explainParams.rightMargin = rightMargin;
        explainText.setLayoutParams(explainParams);

        //------------------------------
        // 再登録ボタンの作成
        //------------------------------
        registerButton = new ImageButton(getActivity());

        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        registerButton.setImageBitmap(bmp);
        registerButton.setBackground(null);

        //------------------------------
        // ボタン処理
        //------------------------------
        registerButton.setOnClickListener(new View.OnClickListener() {
            // Sends no request itself; it only posts the futurepay_activate message, so the
            // activation step is handled by whoever receives that message.
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // FuturePay有効化
                postMessageWithData(tag, "futurepay_activate", null);
            }
        });

        // Same 30dp spacing and bottom-center gravity as the form's button.
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * activity.getAccelX());
        int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * activity.getAccelX());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ;
        buttonParams.topMargin = topMargin;
        buttonParams.leftMargin = 0;
        buttonParams.bottomMargin = bottomMargin;
        registerButton.setLayoutParams(buttonParams);
        layout.addView(registerButton);

    }

    /**
     *  入力されたFuturePayカード番号をパラメータ形式で取得
     */
    public String getCardNumberParam(){
        // Returns an empty string on the completion screen, or when nothing was typed.
        if(cardNumberField != null){
            String number = CommonUtils.getTextString(cardNumberField.getEditBox());
            if (number != null && !number.equals("")){
                // For an entered number 1234, the returned fragment ends with =1234 and starts
                // with an ampersand, ready to append to an existing query string.
                return "&orix_future_pay_card_number="+number;
            }
        }

        return "";
    }

    /**
     * Required by ResultCallback but not the one registered with apiClient; replies go to the
     * anonymous callback in initialize().
     */
    @Override
    public void onResult(String data) {

    }

    /**
     * Copies a non-empty entered number into the static userInfo, which is where activateCard
     * later reads card_no from.
     */
    public void saveCardNumber() {
        if(cardNumberField != null){
            String number = CommonUtils.getTextString(cardNumberField.getEditBox());
            if (number != null && !number.equals("")){
                // A null or empty entry leaves any previously stored number unchanged.
                RootActivityImpl.userInfo.setFuturePayCardNumber(number);
            }
        }
    }

    /**
     * Needs initialize() to have run, since it uses registerButton and apiClient, and needs
     * userInfo to hold a card number, typically stored by saveCardNumber.
     */
    public void activateCard(){

        // ProgressDialogの表示
        activity.showProgress(true);

        // ボタン制御
        registerButton.setClickable(false);

        // 送信データを作成
        JSONObject jsonparam = new JSONObject();
        try {
            // 必須データ
            jsonparam.put("Path", "activation");

            // カード番号
            jsonparam.put("card_no", RootActivityImpl.userInfo.getFuturePayCardNumber());

            // account_type and amount are both sent as the string "0", not as numbers.
            jsonparam.put("account_type", "0");

            jsonparam.put("amount", "0");

            // リクエストを送信
            apiClient.request(getActivity(), jsonparam);
        } catch (JSONException e) {
            // ignore
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only calls the superclass.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup here runs before onCreateView, which relies on activity and displayMetrics.
        super.onCreate(savedInstanceState);

        // タグの設定
        tag = "FuturePayRegistFragment";

        // 親Activityのインスタンスを一時的に保持
        activity = (RootActivityImpl)getActivity() ;

        // ディスプレイサイズを取得
        Resources resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();

        // Missing keys leave both flags at their false defaults, which selects the form screen.
        Bundle extras = getArguments() ;

        //----------------------
        // FuturePay登録完了画面or登録画面の表示切り替え
        //----------------------
        if(extras.containsKey("REGISTRATION")){
            registration = extras.getBoolean("REGISTRATION");
        }
        if(extras.containsKey("INSTALL")){
            install = extras.getBoolean("INSTALL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container means no parent to attach to, so no view is created and nothing is
        // built.
        if(container == null){
            // ビューを生成しない場合はnullを返すのみ
            return null;
        }

        // On a repeat call the cached root is detached from its old parent, because a view can
        // have only one parent, and reused without being rebuilt.
        if(rootLayout != null){
            // すでに生成されている場合はここで設定
            // 親がいる場合は削除
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null){
                parent.removeView(rootLayout);
            }

            return rootLayout;
        }

        // The layout is inflated both on first creation and on restore from saved state.
        if (rootLayout == null) {
            // Inflated with a null parent, so it can be attached to whatever container the
            // fragment manager supplies.
            rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_regist, null);

            // 背景色の変更
            rootLayout.setBackgroundColor(Color.rgb(242,240,235));

            // 別スレッドから画面構築を開始
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static beaconActive flag on RootActivityImpl when this fragment is destroyed.
        RootActivityImpl.beaconActive = false;
    }

    @Override
    public void onDestroyView() {
        // Keeps rootLayout, which is what lets onCreateView reuse it.
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Only calls the superclass.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activityインスタンスがあることが前提
        if(activity == null){
            // Skips every reset below if onCreate did not store the activity.
            return;
        }

        // Resets the activity's beacon flag and retry counter each time this screen resumes.
        activity.beaconStopped = false;

        // 各種バックフラグをリセット
        activity.clearBackFlag();

        activity.retryCount = 0;

        // ボトムメニューのアイコン・動作を更新
        if(activity.bottomMenuFragment != null){
            // Sets left and right icon and action codes 1 and 4 on the bottom menu, only when that
            // fragment exists.
            activity.bottomMenuFragment.setLeftIcon(1);
            activity.bottomMenuFragment.setLeftAction(1);
            activity.bottomMenuFragment.setRightIcon(4);
            activity.bottomMenuFragment.setRightAction(4);
        }

        // 利用券一覧のスライドメニューを表示しないように
        if(activity.footerFragment != null){
            // Checks footerFragment for null first, then hides the footer through the activity
            // while this screen shows.
            activity.setFooterFragmentVisible(false);
        }
    }

    @Override
    public void onStart() {
        // Only calls the superclass.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only calls the superclass.
        super.onStop();
    }

    @Override
    public void run() {
        // The catch swallows anything thrown while posting; exceptions inside the posted Runnable
        // are not covered by it.
        try {
            // UI更新(メインスレッドに処理を移す)
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Builds the client and the layout before the progress dialog is hidden on the
                    // next line.
                    initialize();

                    activity.showProgress(false);
                }
            });
        }catch(Exception e){

        }
    }
}
