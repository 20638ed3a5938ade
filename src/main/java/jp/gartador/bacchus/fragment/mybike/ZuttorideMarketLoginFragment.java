/*
 * Shows a login form: a header image, an error line, username and password fields, a login button,
 * a forgot-password link and two image buttons that open web pages through activity.moveMarketWeb.
 * onCreate shows the activity's progress indicator. onCreateView inflates the root layout and
 * starts a thread whose run waits 700 ms and then posts buildLayout to the main thread, which
 * fills the layout and hides the indicator. A login tap checks both fields and sends their trimmed
 * values as a Bundle through listener.sendEvent. The loginInProgress flag blocks further taps
 * until showErrorMessage or setErrorVisible clears it.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;

public class ZuttorideMarketLoginFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Host activity, taken in onCreate and read throughout for sizes, directories, progress and
     * navigation.
     */
    RootActivityImpl activity = null;
    Resources resources = null;
    DisplayMetrics displayMetrics = null;
    /**
     * Inflated once in onCreateView, filled by buildLayout and nulled in onDestroy; a null value
     * tells the posted build to skip.
     */
    RelativeLayout rootLayout = null;
    /**
     * Created in buildLayout, so the click handler and key listeners use them only after the
     * layout is built.
     */
    EditText usernameInput, passwordInput;
    /**
     * Single error line; showErrorMessage writes its text and visibility.
     */
    TextView errorText;
    /**
     * Set on a login tap and cleared only inside showErrorMessage, which setErrorVisible also
     * reaches.
     */
    boolean loginInProgress = false;

    /**
     * Runs on the main thread, posted from run after onCreate and onCreateView. It appends, in
     * order, the header, the form frame, a thin gray strip and two image buttons to
     * zrmarketLoginFrame, then adds the form's own children.
     */
    public void buildLayout() {
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        LinearLayout zrmarketLoginFrame = (LinearLayout) scrollView.findViewById(R.id.zrmarket_login_frame);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Unlike the dialog, this unit ignores getAccelX; e.g. dp 3.0 and touchStartY 2 give 1.
        // Values below 1 truncate to 0 and remove every DP-based padding and margin.
        int DP = (int) (dp / activity.touchStartY);

        //ヘッダ部分
        String headerPath = activity.getCacheDirPath() + "bikeshop/login_header.png";
        // decodeFile returns null for an unreadable file, and the bitmap is used at once, so each
        // asset file here must exist.
        Bitmap bmimg = BitmapFactory.decodeFile(new File(headerPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView headerImageView = new ImageView(getActivity());
        headerImageView.setImageBitmap(bmimg);
        // The header is getTouchX wide and as tall as the scaled bitmap.
        FrameLayout.LayoutParams header_layoutParams = new FrameLayout.LayoutParams(
                (int) activity.getTouchX(),
                bmimg.getHeight()
        );
        headerImageView.setLayoutParams(header_layoutParams);
        zrmarketLoginFrame.addView(headerImageView);

        //フォーム部分
        LinearLayout formFrame = new LinearLayout(getActivity());
        formFrame.setOrientation(LinearLayout.VERTICAL);
        // 20 DP padding on three sides and none at the bottom.
        formFrame.setPadding(DP * 20, DP * 20, DP * 20, DP * 0);

        //注意文
        String cautionPath = activity.getCommonDirPath() + "bikeshop/caution.png";
        Bitmap cautionBmimg = BitmapFactory.decodeFile(new File(cautionPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = cautionBmimg.getWidth() * activity.getAccelX();
            float height = cautionBmimg.getHeight() * activity.getAccelX();
            cautionBmimg = CommonUtils.scaleBitmap(cautionBmimg, width, height);
        }
        Resources res = getResources();
        BitmapDrawable bmpDrawableCaution = new BitmapDrawable(res, cautionBmimg);
        // errorText must exist before setErrorVisible is called, because showErrorMessage writes
        // to it.
        errorText = new TextView(getActivity());
        errorText.setText(R.string.error_mybike_login);
        errorText.setTextSize(11f * activity.getAccelX());
        errorText.setTextColor(Color.rgb(255, 1, 21));
        errorText.setPadding(0, 0, 0, DP * 12);
        // Puts the caution image to the left of the error text, at its own size.
        errorText.setCompoundDrawablesWithIntrinsicBounds(bmpDrawableCaution, null, null, null);
        errorText.setCompoundDrawablePadding(DP * 4);
        // Starts hidden; this call also clears loginInProgress.
        setErrorVisible(false);
        formFrame.addView(errorText);

        //ユーザー名入力欄
        usernameInput = new EditText(getActivity());
        usernameInput.setTextSize(14f * activity.getAccelX());
        usernameInput.setHint(R.string.hint_mybike_login_username);
        usernameInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        usernameInput.setHintTextColor(Color.rgb(154, 154, 154));
        usernameInput.setTextColor(Color.rgb(34, 34, 34));
        usernameInput.setPadding(DP * 18, DP * 15, DP * 18, DP * 15);

        String inputAreaPath = activity.getCommonDirPath() + "bikeshop/input-area.png";
        Bitmap bitmap = BitmapFactory.decodeFile(new File(inputAreaPath).getAbsolutePath()); // 絶対パスでファイルの場所を指定して読み出し
        if (activity.getAccelX() != 1) {
            float width = bitmap.getWidth() * activity.getAccelX();
            float height = bitmap.getHeight() * activity.getAccelX();
            bitmap = CommonUtils.scaleBitmap(bitmap, width, height);
        }
        // This local shadows the resources field; both come from the activity.
        Resources resources = activity.getResources();
        // The same drawable also backs passwordInput.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        usernameInput.setBackground(bitmapDrawable);

        usernameInput.setMaxLines(1);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps input at 128 characters; longer pasted text is cut to fit.
        InputFilter[] filterArray = {new InputFilter.LengthFilter(128)};
        usernameInput.setFilters(filterArray);
        LinearLayout.LayoutParams username_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        username_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        usernameInput.setLayoutParams(username_layoutParams);
        // On Enter key-down it hides the soft keyboard and returns true to consume the key, so no
        // newline is entered; every other key returns false and the EditText handles it.
        usernameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //キーボードを隠す
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String editString = usernameInput.getText().toString();
                    //テキストセット
                    usernameInput.setText(editString);
                    return true;
                }
                return false;
            }
        });
        formFrame.addView(usernameInput);

        //パスワード入力欄
        passwordInput = new EditText(getActivity());
        passwordInput.setTextSize(14f * activity.getAccelX());
        passwordInput.setHint(R.string.hint_mybike_login_passwork);
        passwordInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        passwordInput.setHintTextColor(Color.rgb(154, 154, 154));
        passwordInput.setTextColor(Color.rgb(34, 34, 34));
        passwordInput.setPadding(DP * 18, DP * 15, DP * 18, DP * 15);
        // The password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setBackground(bitmapDrawable);
        passwordInput.setMaxLines(1);
        InputFilter[] filterArray2 = {new InputFilter.LengthFilter(128)};
        passwordInput.setFilters(filterArray2);
        LinearLayout.LayoutParams password_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        password_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        password_layoutParams.topMargin = DP * 10;
        passwordInput.setLayoutParams(password_layoutParams);
        // On Enter key-down it hides the soft keyboard and consumes the key; other keys pass
        // through.
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //キーボードを隠す
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String editString = usernameInput.getText().toString();
                    //テキストセット
                    usernameInput.setText(editString);
                    return true;
                }
                return false;
            }
        });
        formFrame.addView(passwordInput);

        //ログインボタン
        String loginButtonPath = activity.getCacheDirPath() + "bikeshop/login_button.png";
        bmimg = BitmapFactory.decodeFile(new File(loginButtonPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(bmimg);
        // FIT_XY stretches the image to the button's full width.
        loginButton.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams login_button_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        login_button_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        login_button_layoutParams.topMargin = DP * 20;
        loginButton.setLayoutParams(login_button_layoutParams);
        // Created during buildLayout on the main thread, so delayed tasks posted to it run there.
        final Handler handler = new Handler();
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignores taps while a request is pending; the flag stays true until
                // showErrorMessage runs.
                if (!loginInProgress) {
                    loginInProgress = true;
                    if (errorText.getVisibility() == View.VISIBLE) {
                        // This also clears loginInProgress through showErrorMessage, so once a
                        // visible error is hidden, the guard is released again.
                        setErrorVisible(false);
                    }

                    // Trimming makes whitespace-only input count as empty, e.g. "  " becomes "".
                    if (usernameInput.getText().toString().trim().isEmpty() || passwordInput.getText().toString().trim().isEmpty()) {
                        //未入力があった場合
                        setErrorVisible(true);
                        // Both fields are emptied and focus returns to the username field.
                        usernameInput.setText("");
                        passwordInput.setText("");
                        usernameInput.requestFocus();
                        // Cancels any pending hide, so the 10-second timer restarts; e.g. two
                        // empty taps 4 s apart hide the error 10 s after the second tap.
                        handler.removeCallbacksAndMessages(null);   //ハンドラの動作をキャンセル
                        // Hides the error after 10000 ms if it is still showing; that hide also
                        // clears loginInProgress.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (errorText.getVisibility() == View.VISIBLE) {
                                    setErrorVisible(false);
                                }
                            }
                        }, 10000);
                    } else {
                        // The indicator is shown only around sendEvent, and loginInProgress stays
                        // true because nothing on this path clears it.
                        activity.showProgress(true);

                        Bundle bundle = new Bundle();
                        // Both values are sent trimmed, under the keys "login_id" and "password".
                        bundle.putString("login_id", usernameInput.getText().toString().trim());
                        bundle.putString("password", passwordInput.getText().toString().trim());
                        listener.sendEvent(tag, "request_zuttoride_market_login", bundle);
                        activity.showProgress(false);
                    }
                }
            }
        });
        formFrame.addView(loginButton);

        //パスワードを忘れた場合はコチラ
        TextView forgotPassword = new TextView(getActivity());
        LinearLayout.LayoutParams forgot_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        forgot_layoutParams.topMargin = DP * 15;
        forgotPassword.setLayoutParams(forgot_layoutParams);
        forgotPassword.setTextColor(Color.rgb(84, 184, 236));
        forgotPassword.setTextSize(12f * activity.getAccelX());

        //下線ここから
        String foruslStr = getResources().getString(R.string.mybike_forgot_password);
        SpannableString content = new SpannableString(foruslStr);
        // The underline spans the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, getResources().getString(R.string.mybike_forgot_password).length(), 0);
        forgotPassword.setText(content);
        //下線ここまで

        forgotPassword.setVisibility(View.VISIBLE);
        // The link shows only when activity.marketForgotPasswordEnabled is true; otherwise it is GONE and takes no
        // space.
        if (activity.marketForgotPasswordEnabled == false) {
            forgotPassword.setVisibility(View.GONE);
        }
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the URL held in activity.marketForgotPasswordUrl.
                activity.moveMarketWeb(activity.marketForgotPasswordUrl);
            }
        });
        formFrame.addView(forgotPassword);

        zrmarketLoginFrame.addView(formFrame);//ログインフォーム部分

        //ログインフォーム部分の下
        LinearLayout bottomFrame = new LinearLayout(getActivity());
        // A strip 99% of getTouchX wide and DP*1 tall with a gray background, e.g. 1069 px by 1 px
        // when getTouchX is 1080 and DP is 1.
        LinearLayout.LayoutParams bottom_layoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getTouchX() * 0.99),
                DP * 1
        );
        bottom_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        bottom_layoutParams.topMargin = DP * 20;
        bottomFrame.setLayoutParams(bottom_layoutParams);
        bottomFrame.setPadding(DP * -20, 0, DP * -20, DP * 20);
        bottomFrame.setOrientation(LinearLayout.VERTICAL);
        bottomFrame.setBackgroundColor(Color.rgb(216, 216, 216));
        zrmarketLoginFrame.addView(bottomFrame);

        //ショップアカウントについてボタン
        String accountButtonPath = activity.getCacheDirPath() + "bikeshop/account_button.png";
        bmimg = BitmapFactory.decodeFile(new File(accountButtonPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView accountButton = new ImageView(getActivity());
        accountButton.setImageBitmap(bmimg);
        accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams account_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        account_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        account_layoutParams.topMargin = DP * 20;
        accountButton.setPadding(DP * 20, 0, DP * 20, 0);
        accountButton.setLayoutParams(account_layoutParams);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The page URL is the registration prefix string followed by the current user's
                // id.
                activity.moveMarketWeb(ZuttorideMarketLoginFragment.this.resources.getString(R.string.url_login_mybike_registration_prefix) + RootActivityImpl.userInfo.getUserId());
            }
        });
        zrmarketLoginFrame.addView(accountButton);

        //バイクショップについてボタン
        String mybikeButtonPath = activity.getCacheDirPath() + "bikeshop/mybike_button.png";
        bmimg = BitmapFactory.decodeFile(new File(mybikeButtonPath).getAbsolutePath());
        if (activity.getAccelX() != 1) {
            float width = bmimg.getWidth() * activity.getAccelX();
            float height = bmimg.getHeight() * activity.getAccelX();
            bmimg = CommonUtils.scaleBitmap(bmimg, width, height);
        }
        ImageView mybikeButton = new ImageView(getActivity());
        mybikeButton.setImageBitmap(bmimg);
        LinearLayout.LayoutParams mybike_button_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mybike_button_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mybike_button_layoutParams.topMargin = DP * 15;
        mybikeButton.setLayoutParams(mybike_button_layoutParams);
        mybikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the fixed URL from the url_login_mybike_about string resource.
                activity.moveMarketWeb(ZuttorideMarketLoginFragment.this.resources.getString(R.string.url_login_mybike_about));
            }
        });
        zrmarketLoginFrame.addView(mybikeButton);
    }

    //エラーメッセージ表示、非表示
    public void showErrorMessage(String msg, boolean isShown) {
        // Clears loginInProgress first, so every call re-enables login. An empty msg restores the
        // default error string; e.g. ("", false) hides the line and resets its text. errorText
        // must exist, so call this only after buildLayout.
        loginInProgress = false;
        if (!msg.isEmpty()) {
            errorText.setText(msg);
        } else {
            errorText.setText(R.string.error_mybike_login);
        }

        errorText.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    //エラーメッセージ表示、非表示
    public void setErrorVisible(boolean isShown) {
        // Always shows the default message and, through showErrorMessage, also clears
        // loginInProgress.
        showErrorMessage("", isShown);
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sender name passed with the login event in sendEvent.
        tag = "ZuttorideMarketLoginFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // The indicator is hidden again by the task that run posts after the layout is built.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初回起動の場合は、一旦ログイン画面を生成する
        if (savedInstanceState == null || rootLayout == null) {
            // The layout is built only when there is no saved state or no layout yet; otherwise
            // the existing rootLayout is returned without another build.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_login, null);
            rootLayout.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
            // Runs this fragment's run on a new thread, which delays the build and hands it back
            // to the main thread.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Nulling rootLayout makes a build that is still pending skip buildLayout.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Sets the bottom menu's left slots to code 0 and its right slots to code 2, then
            // shows the footer with an empty string and no NavigationButton.
            activity.clearBackFlag();
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(0);
                activity.bottomMenuFragment.setLeftAction(0);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
            if (activity.footerFragment != null) {
                activity.showNavigationFooter("", (NavigationButton) null);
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
        // Runs on the background thread started in onCreateView. If the sleep throws, the
        // exception is only printed and nothing is posted, so the layout stays empty and the
        // indicator stays shown.
        try {
            //バックグラウンド処理開始
            //scrollView内にレイアウトをセット
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(//メインスレッドにポスト
                    new Runnable() {
                        @Override
                        public void run() {
                            // Skips the build when onDestroy has already cleared rootLayout.
                            if (rootLayout != null) {
                                buildLayout();
                            }
                            activity.showProgress(false);
                            if (activity != null && activity.bottomMenuFragment != null) {
                                // The header is made visible only when the activity has a
                                // bottomMenuFragment.
                                activity.setHeaderVisible(true);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
