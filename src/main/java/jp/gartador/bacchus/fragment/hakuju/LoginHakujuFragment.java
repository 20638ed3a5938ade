/*
 * Builds a login screen that takes a member ID and a phone number, checks that both are non-empty,
 * and sends them as a login request through the listener. onCreate shows a progress indicator.
 * onCreateView inflates a base layout and starts a background thread on this Runnable. run waits
 * 400 ms, then posts a task to the main thread that calls buildLayout to add every view in code
 * and then hides the progress indicator. The error boxes and input fields are fields created in
 * that sequence, so validateInputs and showServerError work only after buildLayout has run.
 * onResume sets the activity's bottom menu and footer according to whether initial login mode is
 * on.
 */
package jp.gartador.bacchus.fragment.hakuju;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.membercard.LoginIdDialogFragment;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that onCreateView can pass this fragment to a new Thread; run is the
 * delayed entry point into view building.
 */
public class LoginHakujuFragment extends AbstractCommonFragment implements Runnable{
    /**
     * Inflated once and cached across onCreateView calls until onDestroy clears it; the build task
     * posted from run also checks it before building.
     */
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;

    /**
     * Each holds the last message put into the matching error text view; validateInputs and
     * showServerError write them just before setting the text, and they stay empty until then.
     */
    String memberIdErrorMessage = "";
    String phoneErrorMessage = "";
    String serverErrorMessage = "";

    /**
     * Each error is a TextView inside a bordered FrameLayout, and visibility is toggled on the
     * frame, so the whole box appears or disappears; all six are null until buildLayout runs.
     */
    TextView memberIdError;
    FrameLayout memberIdErrorFrame;
    TextView phoneError;
    FrameLayout phoneErrorFrame;
    TextView serverErrorText;
    FrameLayout serverErrorFrame;

    /**
     * Set from the activity in onCreate; buildLayout reads every label string through it, so
     * onCreate must come first.
     */
    Resources resources;

    /**
     * Created in buildLayout and read by validateInputs and the login tap handler; they are
     * public, so code outside this class can read them too.
     */
    public EditText memberIdInput;
    public EditText phoneInput;

    /**
     * Set to true by a login tap that passes validation; while it is true, further taps return
     * before another request is sent.
     */
    public boolean loginInProgress = false;

    /**
     * Holds the most recent member ID help dialog, replaced each time the transparent button is
     * tapped.
     */
    LoginIdDialogFragment memberIdDialog;

    /**
     * Adds every view to the LinearLayout inside the inflated ScrollView, top to bottom in the
     * order added: title, three hidden error boxes, the two labelled inputs, login image, contact
     * row, two explanation sections, new entry image and, only in initial login mode, a skip
     * image. Sizes and margins are fractions of rootActivity.getTouchX(); if it returns 1080, each
     * box is 972 by 108 with a 54 left margin. Must run on the main thread, after onCreate has set
     * resources and rootActivity.
     */
    private void buildLayout(){
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scroll);

        //親のリニアレイアウトを取得する。
        LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.linearLoginHakuju);

        //タイトルを設定
        TextView titleText = new TextView(getActivity());
        titleText.setText(resources.getString(R.string.login_title));
        // The cast truncates only the scaled size: with getAccelX() at 1.5, 14 * 1.5 = 21.0 gives
        // 21, while 13 * 1.5 = 19.5 elsewhere gives 19.
        titleText.setTextSize((int) (14 * rootActivity.getAccelX()));
        titleText.setTextColor(Color.rgb(33,174,230));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = (int)(rootActivity.getTouchX()*0.05);
        titleText.setLayoutParams(titleParams);
        linearLayout.addView(titleText);

        //会員ID入力エラー
        memberIdErrorFrame = new FrameLayout(getActivity());
        // Error frames use the same 0.9 by 0.1 size and 0.05 left margin as the input boxes, so
        // each error box lines up with the fields.
        memberIdErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams memberIdErrorFrameParams =
                new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.9),
                        (int)(rootActivity.getTouchX()*0.1));
        memberIdErrorFrameParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        memberIdErrorFrameParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        memberIdErrorFrame.setLayoutParams(memberIdErrorFrameParams);

        memberIdError = new TextView(getActivity());
        memberIdError.setTextSize(13*rootActivity.getAccelX());
        memberIdError.setTextColor(Color.rgb(228,48,0));
        FrameLayout.LayoutParams memberIdParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        memberIdParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        memberIdParams.leftMargin=(int)(rootActivity.getTouchX()*0.02);
        memberIdError.setLayoutParams(memberIdParams);
        memberIdErrorFrame.addView(memberIdError);
        linearLayout.addView(memberIdErrorFrame);

        // Stays hidden until validateInputs finds the member ID empty; GONE rather than INVISIBLE
        // means it takes no space in the column.
        memberIdErrorFrame.setVisibility(View.GONE);

        //電話番号入力エラー
        phoneErrorFrame = new FrameLayout(getActivity());
        phoneErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams phoneErrorFrameParams =
                new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.9),
                        (int)(rootActivity.getTouchX()*0.1));
        phoneErrorFrameParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        phoneErrorFrameParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        phoneErrorFrame.setLayoutParams(phoneErrorFrameParams);
        phoneError = new TextView(getActivity());
        phoneError.setTextSize(13*rootActivity.getAccelX());
        phoneError.setTextColor(Color.rgb(228,48,0));

        FrameLayout.LayoutParams phoneParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        phoneParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        phoneParams.leftMargin=(int)(rootActivity.getTouchX()*0.02);

        phoneError.setLayoutParams(phoneParams);
        phoneErrorFrame.addView(phoneError);
        linearLayout.addView(phoneErrorFrame);

        // Hidden until validateInputs finds the phone field empty.
        phoneErrorFrame.setVisibility(View.GONE);

        //ログインエラー
        serverErrorFrame = new FrameLayout(getActivity());
        serverErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams serverErrorFrameParams =
                new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.9),
                        (int)(rootActivity.getTouchX()*0.1));
        serverErrorFrameParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        serverErrorFrameParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        serverErrorFrame.setLayoutParams(serverErrorFrameParams);
        serverErrorText = new TextView(getActivity());
        serverErrorText.setTextSize(13*rootActivity.getAccelX());
        serverErrorText.setTextColor(Color.rgb(228,48,0));

        FrameLayout.LayoutParams serverErrorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        serverErrorParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        serverErrorParams.leftMargin=(int)(rootActivity.getTouchX()*0.02);

        serverErrorText.setLayoutParams(serverErrorParams);
        serverErrorFrame.addView(serverErrorText);
        linearLayout.addView(serverErrorFrame);

        // Shown by showServerError and hidden again at the start of every login tap.
        serverErrorFrame.setVisibility(View.GONE);

        //会員ID入力ラベルを設定
        TextView memberIdLabel = new TextView(getActivity());
        memberIdLabel.setText(resources.getString(R.string.login_member_id));
        memberIdLabel.setTextSize((int) (13 * rootActivity.getAccelX()));
        memberIdLabel.setTextColor(Color.rgb(34,34,34));
        memberIdLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams memberIdLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdLabelParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        memberIdLabelParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        memberIdLabel.setLayoutParams(memberIdLabelParams);
        linearLayout.addView(memberIdLabel);

        //会員ID入力エリアを作成
        FrameLayout memberIdFrameLayout = new FrameLayout(getActivity());
        // layout_border marks an input box, while the error frames above use layout_border_error.
        memberIdFrameLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams memberIdFrameParams =
                new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.9),
                        (int)(rootActivity.getTouchX()*0.1));
        memberIdFrameParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        memberIdFrameParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        memberIdFrameLayout.setLayoutParams(memberIdFrameParams);


        //会員IDの入力エリアを作成
        memberIdInput = new EditText(getActivity());
        // The EditText's own background is removed, so the bordered FrameLayout around it is the
        // visible box.
        memberIdInput.setBackground(null);
        memberIdInput.bringToFront();
        // The number input class gives a numeric keyboard for the ID.
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberIdInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        // The cast covers only 13 * getAccelX(); the truncated value is then divided by
        // rootActivity.touchStartY. The watcher below uses the same pattern with 18.
        memberIdInput.setTextSize((int) (13 * rootActivity.getAccelX()) / rootActivity.touchStartY);
        memberIdInput.setSingleLine();
        memberIdInput.setHint(R.string.login_hint_member_id);
        memberIdInput.setHintTextColor(Color.rgb(174, 174, 174));
        memberIdInput.setPadding(0, 1, 0, 1);
        memberIdInput.setEnabled(true);
        memberIdInput.setMaxLines(1);

        //保存済みの会員IDを取得して表示
        SessionPrefs pref = SessionPrefs.getInstance(this.getContext());
        String prefsKeyHakujuId = "hakuju_id_"+this.rootActivity.appId;
        String hakujuId = pref.getHakujuId(prefsKeyHakujuId);
        // A saved ID also switches the field to the larger entered-text size, matching what the
        // watcher would pick once text is present.
        if(!hakujuId.equals("")){
            memberIdInput.setText(hakujuId);
            memberIdInput.setTextSize((int) (18 * rootActivity.getAccelX()) / rootActivity.touchStartY);
        }

        // Uses the 18-based size while the field holds text and the 13-based size when it is
        // empty, so the hint is drawn smaller than typed digits.
        memberIdInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String str = memberIdInput.getText().toString();
                if(str != null && !str.equals("")) {
                    memberIdInput.setTextSize((int) (18 * rootActivity.getAccelX()) / rootActivity.touchStartY);
                } else {
                    memberIdInput.setTextSize((int) (13 * rootActivity.getAccelX()) / rootActivity.touchStartY);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The field fills the bordered frame except for the 0.03 left margin, which keeps the text
        // off the border.
        ViewGroup.LayoutParams memberIdInputParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) memberIdInputParams).gravity = Gravity.RIGHT;
        ((FrameLayout.LayoutParams) memberIdInputParams).leftMargin=(int)(rootActivity.getTouchX()*0.03);
        memberIdInput.setLayoutParams(memberIdInputParams);

        memberIdFrameLayout.addView(memberIdInput);
        linearLayout.addView(memberIdFrameLayout);

        //電話番号の入力ラベルを作成
        TextView phoneLabel = new TextView(getActivity());
        phoneLabel.setText(resources.getString(R.string.login_member_phone));
        phoneLabel.setTextSize((int) (13 * rootActivity.getAccelX()));
        phoneLabel.setTextColor(Color.rgb(34,34,34));
        phoneLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams phoneLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneLabelParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        // The phone label's 0.04 top margin is double the member ID label's 0.02, which separates
        // it from the member ID box above.
        phoneLabelParams.topMargin=(int)(rootActivity.getTouchX()*0.04);
        phoneLabel.setLayoutParams(phoneLabelParams);
        linearLayout.addView(phoneLabel);

        //電話番号の入力エリアを作成
        FrameLayout phoneInputLayout = new FrameLayout(getActivity());
        phoneInputLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams phoneInputParams =
                new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.9),
                        (int)(rootActivity.getTouchX()*0.1));
        phoneInputParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        phoneInputParams.topMargin=(int)(rootActivity.getTouchX()*0.02);
        phoneInputLayout.setLayoutParams(phoneInputParams);

        //電話番号の入力エリア
        phoneInput = new EditText(getActivity());
        phoneInput.setBackground(null);
        phoneInput.bringToFront();
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        phoneInput.setTextSize((int) (13 * rootActivity.getAccelX()) / rootActivity.touchStartY);
        phoneInput.setSingleLine();
        phoneInput.setHint(R.string.login_hint_member_phone);
        phoneInput.setHintTextColor(Color.rgb(174, 174, 174));
        phoneInput.setPadding(0, 1, 0, 1);
        phoneInput.setEnabled(true);
        phoneInput.setMaxLines(1);
        // Same size switch as on the member ID field, between the 18-based and 13-based sizes.
        phoneInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String str = phoneInput.getText().toString();
                if(str != null && !str.equals("")) {
                    phoneInput.setTextSize((int) (18 * rootActivity.getAccelX()) / rootActivity.touchStartY);
                } else {
                    phoneInput.setTextSize((int) (13 * rootActivity.getAccelX()) / rootActivity.touchStartY);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        ViewGroup.LayoutParams phoneEditParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) phoneEditParams).gravity = Gravity.RIGHT;
        ((FrameLayout.LayoutParams) phoneEditParams).leftMargin=(int)(rootActivity.getTouchX()*0.03);
        phoneInput.setLayoutParams(phoneEditParams);

        phoneInputLayout.addView(phoneInput);
        linearLayout.addView(phoneInputLayout);

        //login画像
        String pathLogin = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "hakuju/login_btn_login.png";
        File fileLogin = new File(pathLogin);
        Bitmap bitLogin = BitmapFactory.decodeFile(fileLogin.getAbsolutePath());

        //端末に合わせてサイズ変更
        if(rootActivity.getAccelX() != 1){
            bitLogin = CommonUtils.scaleBitmap(bitLogin ,bitLogin.getWidth() * rootActivity.getAccelX() ,bitLogin.getHeight() * rootActivity.getAccelX());
        }
        ImageView loginImage = new ImageView(getActivity());
        loginImage.setImageBitmap(bitLogin);
        LinearLayout.LayoutParams paramsLogin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLogin.gravity=Gravity.CENTER_HORIZONTAL;
        paramsLogin.topMargin=(int)(rootActivity.getTouchX()*0.05);
        loginImage.setLayoutParams(paramsLogin);
        linearLayout.addView(loginImage);

        //画像がタップされた時の処理
        loginImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serverErrorFrame.setVisibility(View.GONE);

                // 入力チェック
                if(!validateInputs()) return;

                // 処理中の場合処理を無視する
                if(loginInProgress) return;
                loginInProgress = true;

                // ロード開始
                rootActivity.showProgress(true);

                // The request carries three strings: the member ID, the phone field under the
                // password key, and the current user info's user ID under mobile_number.
                Bundle param = new Bundle();
                param.putString("hakuju_id",  memberIdInput.getText().toString());
                param.putString("password", phoneInput.getText().toString());
                param.putString("mobile_number", RootActivityImpl.userInfo.getUserId() );
                // Sends the request with this fragment's tag, set in onCreate, and the event name
                // request_login_hakuju; the progress indicator shown just above is left on.
                listener.sendEvent(tag, "request_login_hakuju", param);
           }
        });

        // A horizontal, centred row that places the forgot-ID text and the tappable contact text
        // side by side.
        LinearLayout memberLayout = new LinearLayout(getActivity());
        memberLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams memberLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        memberLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        memberLayoutParams.topMargin = (int)(rootActivity.getTouchX()*0.03);
        memberLayout.setLayoutParams(memberLayoutParams);

        //会員ID忘れた場合テキスト部分
        TextView idRemember = new TextView(getActivity());
        idRemember.setTextColor(Color.rgb(34,34,34));
        idRemember.setText(resources.getString(R.string.login_forgot_member));
        idRemember.setTextSize((int) (12 * rootActivity.getAccelX()));
        memberLayout.addView(idRemember);

        //メール部分
        TextView idMail = new TextView(getActivity());
        idMail.setTextColor(Color.rgb(33,174,230));
        idMail.setText(resources.getString(R.string.login_member_mail));
        idMail.setTextSize((int) (12 * rootActivity.getAccelX()));
        idMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only logs a move_contact_hakuju event through the listener, with this fragment's
                // tag.
                listener.logEvent(tag, "move_contact_hakuju", null);
            }
        });
        memberLayout.addView(idMail);
        linearLayout.addView(memberLayout);

        //会員ＩＤって何？の部分
        TextView memberIdTitle = new TextView(getActivity());
        memberIdTitle.setText(resources.getString(R.string.login_member_id_title));
        memberIdTitle.setTextColor(Color.rgb(34,34,34));
        memberIdTitle.setTextSize(13*rootActivity.getAccelX());
        memberIdTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams memberIdTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdTitleParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        memberIdTitleParams.topMargin=(int)(rootActivity.getTouchX()*0.07);
        memberIdTitle.setLayoutParams(memberIdTitleParams);
        linearLayout.addView(memberIdTitle);

        //説明表示
        FrameLayout memberDetailIdLayout = new FrameLayout(getActivity());
        // Fixed-width frame holding the explanation text, with the transparent button layered on
        // top; a FrameLayout draws later children over earlier ones.
        LinearLayout.LayoutParams memberDetailIdParams = new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.9),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        memberDetailIdParams.gravity = Gravity.CENTER_HORIZONTAL;
        memberDetailIdParams.topMargin = (int)(rootActivity.getTouchX() * 0.01) ;
        memberDetailIdLayout.setLayoutParams(memberDetailIdParams);

        //説明文の指定文字に色を設定
        String detailIdString = resources.getString(R.string.login_member_detail_id);
        String detailExplainString = resources.getString(R.string.login_member_detail_explain);
        String totalMailString = detailIdString + detailExplainString;
        SpannableString totalMailSpannable = new SpannableString(totalMailString);
        int color = Color.rgb(33,174,230);
        ForegroundColorSpan colorSpanMail = new ForegroundColorSpan(color);
        //説明文の34文字目から41文字目に変更後の色を設定。文言が変更になった場合ここを修正する。
        totalMailSpannable.setSpan(colorSpanMail, 34, 41, 0);

        //会員IDの説明文の部分
        TextView memberIdDetail = new TextView(getActivity());
        memberIdDetail.setTextColor(Color.rgb(34,34,34));
        memberIdDetail.setText(totalMailSpannable);
        memberIdDetail.setTextSize((int) (12 * rootActivity.getAccelX()));
        memberDetailIdLayout.addView(memberIdDetail);

        //透明のボタンを配置
        FrameLayout memberIdDialogButton = new FrameLayout(getActivity());
        FrameLayout.LayoutParams memberIdDialogParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX()*0.4), (int) (rootActivity.getTouchY() * 0.04));
        memberIdDialogParams.gravity = Gravity.BOTTOM;
        memberIdDialogParams.leftMargin = (int)(rootActivity.getTouchX() * 0.1);
        memberIdDialogButton.setLayoutParams(memberIdDialogParams);
        memberIdDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every tap makes a new dialog and a new transaction; DialogFragment.show with a
                // transaction adds the dialog and commits it.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                LoginHakujuFragment.this.memberIdDialog = LoginIdDialogFragment.newInstance();
                LoginHakujuFragment.this.memberIdDialog.show(ft, "Tag");
            }
        });
        memberDetailIdLayout.addView(memberIdDialogButton);

        linearLayout.addView(memberDetailIdLayout);

        //電話番号本人確認って何？の部分
        TextView phoneTitle = new TextView(getActivity());
        phoneTitle.setText(resources.getString(R.string.login_member_phone_title));
        phoneTitle.setTextColor(Color.rgb(34,34,34));
        phoneTitle.setTextSize(13*rootActivity.getAccelX());
        phoneTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams phoneTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneTitleParams.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        phoneTitleParams.topMargin=(int)(rootActivity.getTouchX()*0.05);
        phoneTitle.setLayoutParams(phoneTitleParams);
        linearLayout.addView(phoneTitle);

        //電話説明1の部分
        TextView phoneText1 = new TextView(getActivity());
        phoneText1.setText(resources.getString(R.string.login_member_detail_phone1));
        phoneText1.setTextColor(Color.rgb(34,34,34));
        phoneText1.setTextSize(13*rootActivity.getAccelX());
        LinearLayout.LayoutParams textParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams1.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        textParams1.topMargin=(int)(rootActivity.getTouchX()*0.02);
        phoneText1.setLayoutParams(textParams1);
        linearLayout.addView(phoneText1);

        //電話説明2の部分
        TextView phoneText2 = new TextView(getActivity());
        phoneText2.setText(resources.getString(R.string.login_member_detail_phone2));
        phoneText2.setTextColor(Color.rgb(34,34,34));
        phoneText2.setTextSize(13*rootActivity.getAccelX());
        // Unlike phoneText1, this text gets a fixed 0.9 width, so longer text wraps inside the
        // side margins.
        LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX()*0.9),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams2.leftMargin=(int)(rootActivity.getTouchX()*0.05);
        phoneText2.setLayoutParams(textParams2);
        linearLayout.addView(phoneText2);

        //新規登録画像
        String pathNewEntry = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "hakuju/login_btn_new-entry.png";
        File fileNewEntry = new File(pathNewEntry);
        Bitmap bitNewEntry = BitmapFactory.decodeFile(fileNewEntry.getAbsolutePath());

        //端末に合わせてサイズ変更
        if(rootActivity.getAccelX() != 1){
            bitNewEntry = CommonUtils.scaleBitmap(bitNewEntry ,bitNewEntry.getWidth() * rootActivity.getAccelX() ,bitNewEntry.getHeight() * rootActivity.getAccelX());
        }
        ImageView newEntryImage = new ImageView(getActivity());
        newEntryImage.setImageBitmap(bitNewEntry);
        LinearLayout.LayoutParams paramsNewEntry = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsNewEntry.gravity=Gravity.CENTER_HORIZONTAL;
        paramsNewEntry.topMargin=(int)(rootActivity.getTouchX()*0.05);
        //スキップボタンが表示されない場合、下に余白を作る
        if(!rootActivity.initialLoginMode){
            paramsNewEntry.bottomMargin=(int)(rootActivity.getTouchX()*0.07);
        }

        newEntryImage.setLayoutParams(paramsNewEntry);

        //画像がタップされた時の処理
        newEntryImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through rootActivity.logEvent directly rather than the listener, with the
                // move_register_hakuju event.
                rootActivity.logEvent(tag, "move_register_hakuju", (Object) null);
            }
        });
        linearLayout.addView(newEntryImage);

        // The skip image is built only in initial login mode, and building it records
        // skipButtonShown on the activity.
        if((rootActivity.initialLoginMode)){
            //スキップ画像
            String pathSkip = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "hakuju/login_btn_skip.png";
            File fileSkip = new File(pathSkip);
            Bitmap bitSkip = BitmapFactory.decodeFile(fileSkip.getAbsolutePath());

            //端末に合わせてサイズ変更
            if(rootActivity.getAccelX() != 1){
                bitSkip = CommonUtils.scaleBitmap(bitSkip ,bitSkip.getWidth() * rootActivity.getAccelX() ,bitSkip.getHeight() * rootActivity.getAccelX());

            }
            ImageView skipImage = new ImageView(getActivity());
            skipImage.setImageBitmap(bitSkip);
            LinearLayout.LayoutParams paramsSkip = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsSkip.gravity=Gravity.CENTER_HORIZONTAL;
            paramsSkip.topMargin=(int)(rootActivity.getTouchX()*0.02);
            // This bottom margin equals the 0.07 used on the new entry image when no skip image
            // follows, so the column ends with the same space either way.
            paramsSkip.bottomMargin=(int)(rootActivity.getTouchX()*0.07);

            skipImage.setLayoutParams(paramsSkip);

            //画像がタップされた時の処理
            skipImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Logs move_home through the activity, with this fragment's tag.
                    rootActivity.logEvent(tag, "move_home", (Object) null);
                }
            });
            linearLayout.addView(skipImage);
            rootActivity.skipButtonShown = true;
        }
    }

    /**
     * Checks each field for empty text and shows or hides its error frame to match, so a later
     * call hides an error once that field is filled. Both checks always run, so both errors can
     * show at once. Returns true only when neither field is empty; spaces count as input, since
     * only an exactly empty string fails.
     */
    public boolean validateInputs() {
        boolean isValid = true;

        if (memberIdInput.getText().toString().equals("")) {
            memberIdErrorMessage = "会員IDを入力してください。";
            memberIdError.setText(memberIdErrorMessage);
            memberIdErrorFrame.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            memberIdErrorFrame.setVisibility(View.GONE);
        }

        if (phoneInput.getText().toString().equals("")) {
            phoneErrorMessage = "電話番号を入力してください。";
            phoneError.setText(phoneErrorMessage);
            phoneErrorFrame.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            phoneErrorFrame.setVisibility(View.GONE);
        }

        return isValid;
    }

    /**
     * Shows the given message in the server error box, which stays visible until the next login
     * tap hides it. Needs buildLayout to have run, because serverErrorText is created there.
     */
    public void showServerError(String message) {
        serverErrorMessage = message;
        serverErrorText.setText(serverErrorMessage);
        serverErrorFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag identifies this fragment in the listener and logEvent calls made by the tap
        // handlers in buildLayout.
        tag = "LoginHakujuFragment";

        //rootActivity取得
        rootActivity = (RootActivityImpl) getActivity();

        // resources設定
        this.resources = this.getActivity().getResources();

        // ロード開始
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onCreateView can be called again while rootLayout is still cached. The view is detached
        // from its old parent first, because Android will not add a view that already has a
        // parent. It is then returned without rebuilding or starting another thread.
        if(rootLayout != null) {
            // 既に生成されたViewが存在する場合、親から外す
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The layout is inflated and the build thread started whenever there is no cached view,
        // including after a restore with saved state.
        if(rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_hakuju, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));
            // Starts run on a new thread; views are added later on the main thread, so the
            // rootLayout returned here starts out empty.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing and nulling rootLayout makes the next onCreateView inflate and build again, and
        // makes a build task still pending from run skip buildLayout.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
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

        // Returns before touching the activity when onCreate has not set rootActivity.
        if(rootActivity == null) return;
        rootActivity.clearBackFlag();
        // In initial login mode the navigation buttons are hidden and the activity records that
        // the initial login screen was shown. Otherwise the buttons are set as below.
        if (rootActivity.initialLoginMode) {
            // bottomMenuFragment may be null, so each use of it is guarded.
            if (rootActivity.bottomMenuFragment != null) rootActivity.bottomMenuFragment.hideButtons();
            rootActivity.initialLoginShown = true;

        //通常時
        } else {
            if (rootActivity.bottomMenuFragment != null) {
                // Icon and action are set in pairs, left then right, each pair with the same code.
                rootActivity.bottomMenuFragment.setLeftIcon(0);
                rootActivity.bottomMenuFragment.setLeftAction(0);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }

            // Without footerFragment, this returns before the footer call and before
            // setFooterFragmentVisible(false).
            if (rootActivity.footerFragment == null) {
                return;
            }
            // Passes an empty title and no navigation button.
            rootActivity.showNavigationFooter("", (NavigationButton) null);
        }
        // Reached in initial login mode, and in normal mode when footerFragment exists; both hide
        // the footer fragment.
        rootActivity.setFooterFragmentVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {

        try {
            // The 400 ms pause happens on the background thread, so onCreateView returns at once.
            // Building is then posted to the main looper, because views may only be changed on the
            // main thread.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Skips building when onDestroy has cleared rootLayout or the fragment is no
                    // longer attached to an activity.
                    if(rootLayout != null && getActivity() != null) buildLayout();
                    // Pairs with the showProgress(true) in onCreate. It is hidden after every view
                    // has been added, or at once when the screen is already gone.
                    rootActivity.showProgress(false);
                }
            });
        }
        catch (Exception ex) {

        }
    }


}
