/*
 * Builds a member login screen in code on top of an inflated layout: a mobile field, a name field,
 * a login button image, and notice and link text. onCreateView inflates the root and starts a
 * thread. That thread's run() waits 700 ms, then posts buildLayout to the main thread and hides
 * the progress indicator that onCreate showed. Bitmap sizes scale by activity.getAccelX(), and
 * positions are fractions of activity.getTouchX(). A tap on the button sends a "zuttoride_login"
 * event only when both fields are filled and no token is stored for the mobile number. onDestroy
 * nulls activity and layoutRoot, and the posted runnable checks both before building.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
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
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * ログインフラグメント
 */
public class MemberLoginFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    /**
     * Set in onCreate from getActivity() and nulled in onDestroy. Every layout step and the posted
     * runnable read it, so it must be set before buildLayout runs.
     */
    public RootActivityImpl activity;
    /**
     * Inflated root that onCreateView returns; buildLayout adds its views inside this root's login
     * frame. It is null after onDestroy.
     */
    public RelativeLayout layoutRoot;
    //ローダー
    public PalletImageManager loader;
    ImageView background;
    /**
     * Read from the ICON_MENU argument in onCreate. onResume uses it to pick footer left index 0
     * when true and 1 when false.
     */
    boolean iconMenu = false;
    /**
     * Holds a stored token, and an empty string means none. buildLayout sets it from the saved
     * user list to decide whether the name field is locked, and each button tap overwrites it with
     * the token for the typed mobile.
     */
    public String memberCode = "";

    /**
     * Copy of the activity's Resources taken in onCreate. The click listener reads it through
     * MemberLoginFragment.this because buildLayout declares a local variable with the same name.
     */
    Resources resources;

    /**
     * Required by PalletImageManager.ImageCallback. The layout decodes its bitmaps straight from
     * files, so loader results are ignored.
     */
    @Override
    public void onImageReady(android.graphics.Bitmap bitmap, String pallet) {
        //何もしない
    }

    //画面の作成処理
    public void buildLayout() {
        activity.getAccelY();
        activity.getAccelX();

        //ScrollView内のログイン枠を取得
        ScrollView scrollView = (ScrollView)layoutRoot.findViewById(R.id.scrollView1);
        LinearLayout loginFrame = (LinearLayout) scrollView.findViewById(R.id.zuttoride_login_frame);
        //レイアウトのサイズを指定
        loginFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Files are read in this order: the bar and login box from getCacheDirPath(), the input
        // background from getCommonDirPath(), the note from the common URL, and the button from
        // the cache directory again.
        String path = activity.getCacheDirPath() + "zuttoride/member_bar.png";

        android.graphics.Bitmap b = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

        //表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1.0f) {
            // Scales width and height by the same factor, so with getAccelX() at 1.5 a 400×60
            // bitmap becomes 600×90. At exactly 1.0 the decoded bitmap is used as is.
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());
        }

        Activity a = getActivity();
        ImageView image = new ImageView(a);
        //取得したイメージをセット
        image.setImageBitmap(b);

        //サイズと配置を設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)activity.getTouchX(), b.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(params);
        loginFrame.addView(image);

        a = getActivity();
        FrameLayout frameLayout = new FrameLayout(a);
        // White container for the title, body, form and notices. It is attached to loginFrame only
        // at the end of this method, after all its children are added.
        frameLayout.setBackgroundColor(Color.WHITE);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        a = getActivity();
        TextView textView = new TextView(a);
        textView.setText(activity.isUmediaApp ? R.string.title_umedia_motors_login : R.string.title_zuttoride_login);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Color.rgb(57, 57, 57));
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of getTouchX(). With a value of 1000, the title sits 50 px down,
        // the body 80 px, the form frame 150 px and the notice frame 950 px from the top of this
        // frame.
        params.topMargin = (int)(activity.getTouchX() * 0.05);
        textView.setLayoutParams(params);
        frameLayout.addView(textView);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(R.string.body_zuttoride_login);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Color.rgb(57, 57, 57));
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int)(activity.getTouchX() * 0.08);
        textView.setLayoutParams(params);

        // The body text is built in both cases but attached only when isUmediaApp is false.
        if (!activity.isUmediaApp)
            frameLayout.addView(textView);

        a = getActivity();
        FrameLayout formFrame = new FrameLayout(a);
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Children of formFrame are placed by top margins relative to this frame: the fields at
        // 0.14 and 0.3, the note at 0.47 and the button at 0.53 of getTouchX().
        params.topMargin = (int)(activity.getTouchX() * 0.15);
        formFrame.setLayoutParams(params);

        path = activity.getCacheDirPath() + "zuttoride/member_login-box.png";

        // Kept in a variable because the same login-box file is decoded again later to size the
        // notice frame and the link panel.
        File file = new File(path);

        b = BitmapFactory.decodeFile(file.getAbsolutePath());

        //表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1.0f) {
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());
        }

        a = getActivity();
        image = new ImageView(a);
        //取得したイメージをセット
        image.setImageBitmap(b);

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams((int)activity.getTouchX(), b.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(params);
        // The login-box image is the first child of formFrame, so the fields, note and button
        // added later draw on top of it.
        formFrame.addView(image);

        path = activity.getCommonDirPath() + "zuttoride/member_login-input.png";
        b = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

        //表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1.0f) {
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());
        }

        Resources resources = getResources();
        a = getActivity();

        // One drawable serves as the background of both input frames, and b keeps this scaled
        // input bitmap for sizing both of them.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, b);

        FrameLayout inputFrame = new FrameLayout(a);
        inputFrame.setBackground(bitmapDrawable);
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(b.getWidth(), b.getHeight());
        params.topMargin = (int)(activity.getTouchX() * 0.14);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        inputFrame.setLayoutParams(params);

        a = getActivity();
        final EditText mobileText = new EditText(a);
        //EditTextのテキストサイズ、色などを設定します。
        mobileText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mobileText.setHint(activity.isUmediaApp ? R.string.mobile_member_login_umedia : R.string.mobile_member_login);
        mobileText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mobileText.setHintTextColor(Color.rgb(151, 151, 151));
        // Removing the EditText's own background lets the input-frame image act as the field's
        // look.
        mobileText.setBackground(null);
        mobileText.setMaxLines(1);

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.topMargin = (int)(activity.getTouchX() * 0.005);
        params.leftMargin = (int)(activity.getTouchX() * 0.04);
        mobileText.setLayoutParams(params);

        //ソフトキーボードの決定ボタン押下時のイベント
        mobileText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //Enterキーが押された場合
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // ソフトキーボードを非表示に
                    InputMethodManager inputManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder enteredText = (SpannableStringBuilder) mobileText.getText();
                    //テキストを再設定する。
                    String str = enteredText.toString();
                    // Setting the plain string back replaces the field's content with text that
                    // carries no spans.
                    mobileText.setText(str);
                    return true;
                }
                return false;
            }
        });

        inputFrame.addView(mobileText);
        formFrame.addView(inputFrame);

        a = getActivity();
        inputFrame = new FrameLayout(a);
        inputFrame.setBackground(bitmapDrawable);
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(b.getWidth(), b.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int)(activity.getTouchX() * 0.3);
        inputFrame.setLayoutParams(params);

        a = getActivity();
        final EditText nameText = new EditText(a);
        //EditTextのテキストサイズ、色などを設定します。
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        nameText.setHint(activity.isUmediaApp ? R.string.user_name_umedia_motors_login : R.string.user_name_login);
        nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nameText.setHintTextColor(Color.rgb(151, 151, 151));
        nameText.setBackground(null);
        nameText.setMaxLines(1);

        // The saved user list is a comma-separated string. An empty list splits into one empty
        // entry, so the loop still runs once.
        String[] strUsers = SessionPrefs.getInstance(getContext()).getArrayUser().split(",");

        for (int i = 0; i < strUsers.length; i++) {
            // Each pass overwrites memberCode, so after the loop it holds only the token of the
            // last entry in the list.
            memberCode = SessionPrefs.getInstance(getContext()).getZuttorideToken(strUsers[i]);
        }
        //セッションを保持しているかどうかを判断する
        if (!memberCode.equals("")) {
            nameText.setEnabled(false);
            nameText.setFocusable(false);
            /**
             * ログイン済みの場合、名前は編集できず先頭のユーザー名が表示される
             */
            String names = activity.memberCarData.members.get(0).getName();
            nameText.setText(names);
            //テキストの色を黒くする
            nameText.setTextColor(Color.BLACK);
        }
        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.topMargin = (int)(activity.getTouchX() * 0.005);
        params.leftMargin = (int)(activity.getTouchX() * 0.04);
        nameText.setLayoutParams(params);

        //ソフトキーボードの決定ボタン押下時のイベント
        nameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //Enterキーが押された場合
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // ソフトキーボードを非表示に
                    InputMethodManager inputManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder enteredText = (SpannableStringBuilder) nameText.getText();
                    // Trimmed before encoding, as the login button does, so that a trailing space
                    // does not become a full-width one that the button's trim keeps.
                    String str = enteredText.toString().trim();
                    String encodedName;
                    // Applies the same conversion as the login button, half-width kana when
                    // isUmediaApp and full-width spaces otherwise, so the field shows the form the
                    // button produces.
                    if (activity.isUmediaApp) {
                        encodedName = CommonUtils.toHalfWidthKana(str);
                    } else {
                        encodedName = CommonUtils.toFullWidthSpaces(str);
                    }

                    nameText.setText(encodedName);
                    return true;
                }
                return false;
            }
        });

        inputFrame.addView(nameText);
        formFrame.addView(inputFrame);

        // This path uses the common URL from SessionPrefs as its prefix, not a local directory
        // getter. The decoded image is only added when isUmediaApp is false; otherwise a text note goes
        // in the same position.
        path = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/member_login-inputnote.png";
        b = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

        if (activity.getAccelX() != 1.0f) {
            //表示倍率に合わせて拡大縮小
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());

        }

        a = getActivity();
        image = new ImageView(a);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(activity.getTouchX() * 0.47);
        params.leftMargin = (int)(activity.getTouchX() * 0.11);
        image.setLayoutParams(params);

        image.setImageBitmap(b);

        // The note image and the isUmediaApp text use the same margins (0.47 top, 0.11 left), so
        // exactly one of them fills that slot.
        if (!activity.isUmediaApp) {
            formFrame.addView(image);
        } else {
            a = getActivity();
            textView = new TextView(a);
            textView.setText(R.string.input_note_umedia_motors);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView.setTextColor(Color.rgb(57, 57, 57));
            //サイズと配置を設定
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int)(activity.getTouchX() * 0.11);
            params.topMargin = (int)(activity.getTouchX() * 0.47);
            textView.setLayoutParams(params);

            formFrame.addView(textView);
        }

        //ログインボタンの画像を読み込む
        path = activity.getCacheDirPath() + "zuttoride/member_login-btn.png";
        b = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

        if (activity.getAccelX() != 1.0f) {
            //表示倍率に合わせて拡大縮小
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());

        }

        a = getActivity();
        image = new ImageView(a);
        image.setImageBitmap(b);

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The button sits at 0.53 of getTouchX(), below the second field at 0.3.
        params.topMargin = (int)(activity.getTouchX() * 0.53);
        image.setLayoutParams(params);

        //ボタンにリスナーをセットし、クリックされた場合の挙動を設定する
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed. The empty check below uses the trimmed name before
                // encoding, so a name of only spaces counts as empty.
                String strMobile = mobileText.getText().toString().trim();
                String names = nameText.getText().toString().trim();
                Bundle bundle = new Bundle();
                String encodedName;
                if (activity.isUmediaApp) {
                    encodedName = CommonUtils.toHalfWidthKana(names);
                } else {
                    encodedName = CommonUtils.toFullWidthSpaces(names);
                }

                bundle.putString("USER_NAME", encodedName);
                bundle.putString("USER_MOBILE", strMobile);

                // Stores the trimmed mobile text in activity.zuttorideMobileNumber as a side effect of every
                // tap, even when validation then fails.
                activity.zuttorideMobileNumber = mobileText.getText().toString().trim();

                // Looks up a token keyed by the typed mobile. A non-empty result blocks login with
                // the duplicate message.
                memberCode = SessionPrefs.getInstance(getContext()).getZuttorideToken(strMobile);

                String errorMsg = "";
                // Checks run in order: empty input first, then the duplicate token. Only when both
                // pass is the event sent, and a failed check leaves the fields as typed.
                if (names.equals("") ||
                    strMobile.trim().equals("")) {
                    //アプリのリソースファイルからエラーメッセージを取得
                    errorMsg = MemberLoginFragment.this.resources.getString(R.string.dialog_not_input_zuttoride);
                    //エラーダイアログを表示
                    activity.showErrorDialog(errorMsg);
                } else if (!memberCode.equals("")) {
                    //アプリのリソースファイルからエラーメッセージを取得
                    errorMsg = MemberLoginFragment.this.resources.getString(R.string.dialog_member_duplicate);
                    //エラーダイアログを表示
                    activity.showErrorDialog(errorMsg);
                } else {
                    // Only this branch sends the login event. The name in the bundle is the
                    // encoded form (4224 when isUmediaApp is set, otherwise 8), not the raw text.
                    listener.sendEvent(tag, "zuttoride_login", bundle);
                }
            }
        });

        formFrame.addView(image);
        frameLayout.addView(formFrame);

        a = getActivity();
        FrameLayout noticeFrame = new FrameLayout(a);
        // Decodes the login-box file again so the notice frame and the link panel share its scaled
        // width.
        b = BitmapFactory.decodeFile(file.getAbsolutePath());

        if (activity.getAccelX() != 1.0f) {
            //表示倍率に合わせて拡大縮小
            b = CommonUtils.scaleBitmap(b, b.getWidth() * activity.getAccelX(), b.getHeight() * activity.getAccelX());
        }

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(b.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Placed at 0.95 of getTouchX() from the top of frameLayout, below the button. The 0.1
        // bottom margin leaves space at the end of the scroll content.
        params.topMargin = (int)(activity.getTouchX() * 0.95);
        params.bottomMargin = (int)(activity.getTouchX() * 0.1);
        noticeFrame.setLayoutParams(params);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(activity.isUmediaApp ? R.string.notice_login_1_umedia_motors : R.string.notice_login_1);
        textView.setTextColor(Color.rgb(57, 57, 57));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        noticeFrame.addView(textView);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(activity.isUmediaApp ? R.string.notice_login_2_umedia_motors : R.string.notice_login_2);
        textView.setTextColor(Color.rgb(57, 57, 57));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(activity.getTouchX() * 0.05);
        textView.setLayoutParams(params);

        noticeFrame.addView(textView);
        a = getActivity();

        FrameLayout frameZuttoride = new FrameLayout(a);
        // Panel and link colours depend on isUmediaApp: grey with black text, or light blue with
        // blue text.
        frameZuttoride.setBackgroundColor(activity.isUmediaApp ? Color.rgb(234, 234, 234) : Color.rgb(229, 242, 255));

        int linkPanelWidth = b.getWidth();
        // Height is a quarter of getTouchX(). With 1000, the panel is 250 px tall and its four
        // link lines sit at 30, 80, 130 and 180 px.
        double linkPanelHeight = activity.getTouchX() * 0.25;
        //サイズを設定
        FrameLayout.LayoutParams paramsLink = new FrameLayout.LayoutParams(linkPanelWidth, (int)linkPanelHeight);
        paramsLink.topMargin = (int)(activity.getTouchX() * 0.115);
        paramsLink.bottomMargin = (int)(activity.getTouchX() * 0.05);

        frameZuttoride.setLayoutParams(paramsLink);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(R.string.url_link_web_1);
        textView.setTextColor(activity.isUmediaApp ? Color.rgb(0, 0, 0) : Color.rgb(0, 90, 177));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        paramsLink = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLink.topMargin = (int)(activity.getTouchX() * 0.03);
        paramsLink.leftMargin = (int)(activity.getTouchX() * 0.03);
        textView.setLayoutParams((paramsLink));

        frameZuttoride.addView(textView);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(R.string.url_link_web_2);
        textView.setTextColor(activity.isUmediaApp ? Color.rgb(0, 0, 0) : Color.rgb(0, 90, 177));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        paramsLink = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLink.topMargin = (int)(activity.getTouchX() * 0.08);
        paramsLink.leftMargin = (int)(activity.getTouchX() * 0.03);
        textView.setLayoutParams((paramsLink));

        frameZuttoride.addView(textView);

        a = getActivity();
        textView = new TextView(a);
        textView.setText(R.string.url_link_web_3);
        textView.setTextColor(activity.isUmediaApp ? Color.rgb(0, 0, 0) : Color.rgb(0, 90, 177));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        paramsLink = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLink.topMargin = (int)(activity.getTouchX() * 0.13);
        paramsLink.leftMargin = (int)(activity.getTouchX() * 0.03);
        textView.setLayoutParams((paramsLink));

        frameZuttoride.addView(textView);

        a = getActivity();

        textView = new TextView(a);
        textView.setText(R.string.url_link_web_4);
        textView.setTextColor(activity.isUmediaApp ? Color.rgb(0, 0, 0) : Color.rgb(0, 90, 177));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        //サイズと配置を設定
        paramsLink = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLink.topMargin = (int)(activity.getTouchX() * 0.18);
        paramsLink.leftMargin = (int)(activity.getTouchX() * 0.03);
        textView.setLayoutParams((paramsLink));

        frameZuttoride.addView(textView);

        noticeFrame.addView(frameZuttoride);
        frameLayout.addView(noticeFrame);
        // Attaching the filled frame last adds the whole built tree to the on-screen layout in one
        // step.
        loginFrame.addView(frameLayout);
    }

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Identifies this fragment in the listener.sendEvent call made by the login button.
        tag = "MemberLoginFragment";
        // The host must be a RootActivityImpl, or this cast throws.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        Bundle bundle = getArguments();

        // getArguments() must not be null here. ICON_MENU reads as false when the key is absent.
        iconMenu = bundle.getBoolean("ICON_MENU");
        // Progress stays visible until the runnable posted from run() has finished buildLayout.
        activity.showProgress(true);
    }

    /**
     * Returns layoutRoot before buildLayout fills it, so the content appears about 700 ms later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflation and loader setup happen on a fresh start and on an instance restored from
        // saved state, which has no layoutRoot yet; a layoutRoot this instance holds is reused.
        if (savedInstanceState == null || layoutRoot == null) {
            //レイアウトを読み込む
            layoutRoot = (RelativeLayout)(getActivity().getLayoutInflater()).inflate(R.layout.fragment_zuttoride_member_login, null);
            layoutRoot.setBackgroundColor(Color.rgb(255, 255, 255));
            //画像ローダー初期化
            loader = new PalletImageManager(getActivity());
            loader.setCallback(this);
            // The layout is built from run() on a separate thread, then handed back to the main
            // thread.
            Thread thread = new Thread(this);
            thread.start();
        }
        return layoutRoot;
    }

    public void onDestroy() {
        //各ペインの不要なViewGroupと変数を開放
        if (layoutRoot != null) {
            // Clearing the views and nulling activity and layoutRoot makes a still-pending posted
            // runnable return early instead of building into a dead view.
            layoutRoot.setBackground(null);
            layoutRoot.removeAllViews();
            layoutRoot = null;
        }
        activity = null;
        resources = null;

        if (loader != null) {
            loader.release();
            loader = null;
        }

        if (background != null) {
            background.setImageDrawable(null);
            background.setBackgroundDrawable(null);
        }

        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // activity is null after onDestroy, so the footer setup is skipped then.
        if (activity != null) {
            activity.clearBackFlag();

            if (activity.bottomMenuFragment != null) {
                if (iconMenu) {
                    //アイコンのインデックスを設定
                    //フッターメニューのカテゴリ選択インデックスを設定
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                } else {
                    //アイコンのインデックスを設定
                    //フッターメニューのカテゴリ選択インデックスを設定
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                // The right icon and action are 2 in both cases; only the left index depends on
                // iconMenu.
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }

            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(true);
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // If the sleep is interrupted, the catch prints the trace and nothing is posted, so
            // buildLayout never runs and the progress stays shown.
            Thread.sleep(700);

            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because buildLayout creates and attaches views, which is
            // only allowed on the UI thread. The runnable does nothing if the fragment was
            // destroyed during the 700 ms wait; onDestroy sets activity to null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutRoot == null || activity == null) {
                        return;
                    }
                    buildLayout();
                    //ローディング画面非表示
                    activity.showProgress(false);
                    if (activity != null && activity.bottomMenuFragment != null) {
                        // The header is shown only outside the bike shop search container, and
                        // only when a bottom menu fragment exists.
                        if (!activity.isBikeShopSearchContainer) {
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
