/*
 * Builds a friend-introduction screen that shows an invitation text made from app settings and the
 * user's name, plus three image buttons for LINE, Twitter and Facebook, and handles the sharing
 * flows behind them. onCreate caches the host activity and resources and starts the Facebook SDK.
 * onCreateView inflates the layout and starts a background thread whose run waits 400 ms and then
 * posts buildIntroduceLayout to the main thread. A shared sharing flag blocks repeated button taps
 * until a launch, a dialog button or an SNS callback clears it. onSend, called from the share
 * dialog listener, sends the dialog's text to Twitter, LINE or the Facebook feed according to
 * shareTarget.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.twitter.FacebookFragment;
import jp.gartador.bacchus.network.twitter.TwitterSender;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself can be the delayed-build thread body, and receives
 * share-dialog and TwitterSender callbacks, all of which clear the sharing flag or continue a
 * share.
 */
public class IntroduceFragment extends AbstractCommonFragment implements Runnable,SnsDialogFragment.ShareListener, TwitterSender.Listener {
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;
    /**
     * Created on each shareToTwitter call and reused by onTwitterPinEntered, so a PIN must arrive
     * only after a Twitter share has started.
     */
    TwitterSender twitterShare = null;
    FacebookFragment facebookFragment = null;
    private SnsDialogFragment shareTextSource = null;
    /**
     * Text sent by the Twitter, LINE-message and Facebook paths; onSend fills it from
     * shareTextSource just before dispatching.
     */
    private String shareText = "";
    private String userId = "";
    /**
     * Selects the branch in onSend: "TW", "LINE" or "FB". Any other value just clears sharing; the
     * launch methods set it to null.
     */
    private String shareTarget = "";
    /**
     * Invitation text built in buildIntroduceLayout; it is both shown on screen and sent by
     * launchLine.
     */
    private String lineShareText = null;
    /**
     * Tap guard shared by all three SNS buttons: set on a tap, and cleared by the launch methods,
     * the "not installed" dialog button, and the onFailure, onRetry, onCancel and onSend
     * fallbacks.
     */
    public boolean sharing = false;
    CallbackManager callbackManager;
    AccessToken accessToken;
    ShareDialog shareDialog;
    /**
     * Screen name passed to trackFirebaseScreen each time the view is created.
     */
    private String title = "友達紹介";

    /**
     * Shows a non-cancelable dialog whose only button dismisses it. The returnTop flag only picks
     * the title: the error title when true and the confirm title when false. The flag does not
     * change navigation.
     */
    private void showAlertDialog(String message, final boolean returnTop){
        int title = R.string.dialog_confirm_title;
        if(!returnTop) title = R.string.dialog_confirm_title;
        else title = R.string.dialog_error_title;
        String titleStr = this.getActivity().getResources().getString(title);
        AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
        bld.setTitle(titleStr);
        bld.setMessage(message);
        bld.setCancelable(false);
        bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        bld.show();
    }

    /**
     * Builds the whole introduction screen in code on top of the inflated layout, in this order:
     * title, framed text, the three SNS buttons and a bottom note. Sizes scale by
     * activity.getAccelX(), while fixed margins scale by accel, which is getAccelY() times
     * getAccelX(). It returns early when onDestroy has already cleared rootView before the posted
     * build runs.
     */
    private void buildIntroduceLayout(){
        if (rootView == null) return;
        final ScrollView scrollView1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // フレーム
        final FrameLayout introduceFrame = (FrameLayout) scrollView1.findViewById(R.id.introduce_frame);
        // フレーム
        final FrameLayout scrollFrame = (FrameLayout) introduceFrame.findViewById(R.id.scroll_frame);
        // スクロールビュー
        final ScrollView scrollIntro = (ScrollView) rootView.findViewById(R.id.scrollIntro);
        // 紹介文
        final TextView txtIntroduce = (TextView) scrollIntro.findViewById(R.id.txt_introduce);
        // タイトル(JA)
        final TextView txtTopTitle = new TextView(getActivity());
        txtTopTitle.setText(resources.getString(R.string.introduce_title_top));
        txtTopTitle.setTypeface(null, Typeface.BOLD);
        // The default locale string, such as "en_US", is matched by substring. Thai and English
        // use 16, Vietnamese uses 12 and others use 18, each times accelX. For example, "vi_VN"
        // with accelX 1.2 gives a size of 14.4.
        if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("en")){
            txtTopTitle.setTextSize(activity.getAccelX()*16);
        }else if(Locale.getDefault().toString().contains("vi")) {
            txtTopTitle.setTextSize(activity.getAccelX()*12);
        }else {
            txtTopTitle.setTextSize(activity.getAccelX()*18);
        }
        txtTopTitle.setTextColor(Color.rgb(0x2a, 0x2a, 0x2a));
        FrameLayout.LayoutParams newLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        newLayoutParam.gravity = Gravity.CENTER;
        // Top margin is a fraction of getTouchX(). For example, 1080 × 0.035 gives 37 after the
        // int cast.
        newLayoutParam.topMargin = (int)(activity.getTouchX()*(0.035));
        txtTopTitle.setLayoutParams(newLayoutParam);
        introduceFrame.addView(txtTopTitle);
        // テキストエリア背景
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the resource's raw pixel size, without density scaling, so the only scaling
        // applied is the accelX scaling below.
        options.inScaled = false;

        Bitmap textBG = null;
        if(Locale.getDefault().toString().contains("ja")){
            textBG = BitmapFactory.decodeResource(getResources(), R.drawable.box_copy_text_ja, options);
        }else if(Locale.getDefault().toString().contains("en")){
            textBG = BitmapFactory.decodeResource(getResources(),R.drawable.box_copy_text_en, options);
        }else if(Locale.getDefault().toString().contains("th")) {
            textBG = BitmapFactory.decodeResource(getResources(), R.drawable.box_copy_text_th, options);
        }else if(Locale.getDefault().toString().contains("vi")){
            textBG = BitmapFactory.decodeResource(getResources(), R.drawable.box_copy_text_vn, options);
        }else{
            textBG = BitmapFactory.decodeResource(getResources(), R.drawable.box_copy_text_en, options);
        }

        // Scaling is skipped only at exactly 1.0. For example, a 600×400 background with accelX
        // 1.5 becomes 900×600, and the frame takes that size so the text area matches the image.
        if (activity.getAccelX() != 1.0f) {
            textBG = CommonUtils.scaleBitmap(textBG, textBG.getWidth() * activity.getAccelX(), textBG.getHeight() * activity.getAccelX());
        }
        // Combined factor for the fixed pixel offsets of the buttons and bottom text. For example,
        // accelX 1.5 and accelY 1.0 give 1.5, so the LINE button's top margin becomes 645.
        float accel = activity.getAccelY() * activity.getAccelX();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(textBG.getWidth(), textBG.getHeight());
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int) ((activity.getTouchX()) * (0.150));
        scrollFrame.setLayoutParams(flp);
        scrollFrame.setBackground(new BitmapDrawable(getResources(), textBG));
        // テキスト
        FrameLayout.LayoutParams scrollIntroParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollIntroParams.topMargin = (int) ((activity.getTouchX()) * (0.075));
        scrollIntroParams.bottomMargin = (int) ((activity.getTouchX()) * (0.02));
        scrollIntro.setLayoutParams(scrollIntroParams);
        String introTop = resources.getString(R.string.dialog_introduce_top);
        String introCenter = resources.getString(R.string.dialog_introduce_center);
        String introLast = resources.getString(R.string.dialog_introduce_last);
        String introHead;
        // For ja or "yo" the shop name is put in front of the fixed top phrase. Other locales use
        // the formatted English resource, which also overwrites introTop and so
        // changes the text built at 164.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("yo")) {
            introHead = "\n\n" + RootActivityImpl.appSettings.getIntroTitle() + introTop + "\n";
        }else{
            introTop = "\n\n"+resources.getString(R.string.dialog_introduce_top_en,RootActivityImpl.appSettings.getIntroTitle());
            introHead = introTop;
        }
        // With the intro code enabled, the text is the head, then the footer text, the center
        // phrase, the user's name in parentheses and the last phrase. For Japanese this looks like
        // "\n\n" + title + top + "\n" + footer + center + "(name)" + last.
        lineShareText = introHead + RootActivityImpl.appSettings.getFooterText() + introCenter + "(" + RootActivityImpl.userInfo.getName() + ")" + introLast;

        // With the intro code disabled, the text is replaced by the title, introTop, a newline and
        // the footer only. In non-Japanese locales introTop already starts with two newlines and
        // holds the formatted title, so the title appears twice.
        if(!RootActivityImpl.appSettings.isIntroduceCodeEnabled()){
            lineShareText = RootActivityImpl.appSettings.getIntroTitle() + introTop + "\n" + RootActivityImpl.appSettings.getFooterText();
        }

        txtIntroduce.setText(lineShareText);
        // Adds 6dp of extra line spacing with a multiplier of 1; the bottom note uses the same
        // spacing.
        txtIntroduce.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        txtIntroduce.setTextSize(activity.getAccelX() * 13);
        txtIntroduce.setTextColor(Color.rgb(0x2a, 0x2a, 0x2a));
        FrameLayout.LayoutParams lpTextView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The shorter text without the code is pinned near the top with a 5dp margin; the full
        // text is centered in its frame.
        if(!RootActivityImpl.appSettings.isIntroduceCodeEnabled()){
            lpTextView.gravity = Gravity.CENTER_HORIZONTAL;
            lpTextView.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,resources.getDisplayMetrics());
        }else{
            lpTextView.gravity = Gravity.CENTER;
        }
        lpTextView.leftMargin = (int) ((activity.getTouchX()) * (0.040));
        lpTextView.rightMargin = (int) ((activity.getTouchX()) * (0.040));
        txtIntroduce.setLayoutParams(lpTextView);

        // On long press, copies the currently displayed text to the clipboard as plain text with
        // an empty label and shows a confirmation. Returning false leaves the event unconsumed.
        txtIntroduce.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", txtIntroduce.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        String message = resources.getString(R.string.dialog_copy_box);
                        showMessageDialog(message);
                        return false;
                    }
                }
        );

        // On touch, the text lets its immediate parent intercept but stops the container above
        // that from intercepting, so drags over the text scroll the inner text area. Returning
        // false keeps the long-press handling working.
        txtIntroduce.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                txtIntroduce.getParent().requestDisallowInterceptTouchEvent(false);
                txtIntroduce.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // LINEボタン
        File fileLineButton = new File(SessionPrefs.getInstance(
                activity.getApplicationContext()).getUrlCommon()
                + "introduce/introduce_sns_line.png");
        // Button images are read from files under the session's common URL path, not from app
        // resources. The same decode, optional accelX scaling and cleared background repeat for
        // all three buttons.
        Bitmap bmpBtnLine = BitmapFactory.decodeFile(fileLineButton.getAbsolutePath());
        if(activity.getAccelX() != 1.0f){
            bmpBtnLine = CommonUtils.scaleBitmap(bmpBtnLine, bmpBtnLine.getWidth() * activity.getAccelX(), bmpBtnLine.getHeight() * activity.getAccelX());
        }
        ImageButton btnLine = new ImageButton(getActivity());
        // 画像設定
        btnLine.setImageBitmap(bmpBtnLine);
        // 背景色
        int apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        if (apiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btnLine.setBackgroundDrawable(null);
        }else {
            btnLine.setBackground(null);
        }
        // イベントリスナー
        btnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a share is in progress. Setting the flag before the install
                // check also blocks the other two buttons until the dialog's close button or
                // launchLine clears it.
                if(sharing)
                    return;
                sharing = true;
                // ラインアプリのインストールチェック
                if (!isLineInstalled()) {
                    // アプリが未インストールの場合アラート出す
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String content = resources.getString(R.string.dialog_install_line);
                    String close = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // テキスト部分が編集できるようにする
                                    sharing = false;
                                }
                            })
                            .show().setCancelable(false);
                } else {
                    // ライン起動しテキストを直接送付する
                    launchLine();
                    // The tracking call runs right after launchLine has already cleared sharing
                    // and started the LINE activity.
                    activity.trackScreen(getActivity().getString(R.string.ga_line));
                }
            }
        });
        // ライン
        FrameLayout.LayoutParams flBtnLine = new FrameLayout.LayoutParams(bmpBtnLine.getWidth(),bmpBtnLine.getHeight());
        flBtnLine.gravity = Gravity.TOP;
        // The buttons sit in a column at a fixed left offset of 12×accel. The top offsets are 430,
        // 607 and 784 for LINE, Twitter and Facebook, and the note uses 980, all times accel.
        flBtnLine.topMargin = (int)(430.0*accel);
        flBtnLine.leftMargin = (int)(12.0*accel);
        btnLine.setLayoutParams(flBtnLine);
        introduceFrame.addView(btnLine);

        // Twitterボタン
        File fileTwitterButton = new File(SessionPrefs.getInstance(
                activity.getApplicationContext()).getUrlCommon()
                + "introduce/introduce_sns_twitter.png");
        Bitmap bmpBtnTwitter = BitmapFactory.decodeFile(fileTwitterButton.getAbsolutePath());
        if(activity.getAccelX() != 1.0f){
            bmpBtnTwitter = CommonUtils.scaleBitmap(bmpBtnTwitter, bmpBtnTwitter.getWidth() * activity.getAccelX(), bmpBtnTwitter.getHeight() * activity.getAccelX());
        }
        ImageButton btnTwitter = new ImageButton(getActivity());
        // 画像設定
        btnTwitter.setImageBitmap(bmpBtnTwitter);
        // 背景色
        apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        if (apiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btnTwitter.setBackgroundDrawable(null);
        }else {
            btnTwitter.setBackground(null);
        }
        // イベントリスナー
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sharing)
                    return;
                sharing = true;
                // Twitterアプリのインストールチェック
                if (isTwitterInstalled()==false) {
                    // アプリが未インストールの場合アラート出す
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String content = resources.getString(R.string.dialog_install_twitter);
                    String close = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // テキスト部分が編集できるようにする
                                    sharing = false;
                                }
                            })
                            .show().setCancelable(false);
                } else {
                    // ツイッター起動
                    launchTwitter();
                    activity.trackScreen(getActivity().getString(R.string.ga_twitter));
                }
            }
        });
        // twitter
        FrameLayout.LayoutParams flBtnTwitter = new FrameLayout.LayoutParams(bmpBtnTwitter.getWidth(),bmpBtnTwitter.getHeight());
        flBtnTwitter.gravity = Gravity.TOP;
        flBtnTwitter.topMargin = (int)(607.0*accel);
        flBtnTwitter.leftMargin = (int)(12.0*accel);
        btnTwitter.setLayoutParams(flBtnTwitter);
        introduceFrame.addView(btnTwitter);

        // Facebookボタン
        File fileFacebookButton = new File(SessionPrefs.getInstance(
                activity.getApplicationContext()).getUrlCommon()
                + "introduce/introduce_sns_facebook.png");
        Bitmap bmpBtnFacebook = BitmapFactory.decodeFile(fileFacebookButton.getAbsolutePath());
        if(activity.getAccelX() != 1.0f){
            bmpBtnFacebook = CommonUtils.scaleBitmap(bmpBtnFacebook, bmpBtnFacebook.getWidth() * activity.getAccelX(), bmpBtnFacebook.getHeight() * activity.getAccelX());
        }
        ImageButton btnFacebook = new ImageButton(getActivity());
        // 画像設定
        btnFacebook.setImageBitmap(bmpBtnFacebook);
        // 背景色
        apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        if (apiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btnFacebook.setBackgroundDrawable(null);
        }else {
            btnFacebook.setBackground(null);
        }
        // イベントリスナー
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sharing)
                    return;
                sharing = true;
                // Facebookアプリのインストールチェック
                if (isFacebookInstalled()==false) {
                    // アプリが未インストールの場合アラート出す
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String content = resources.getString(R.string.dialog_install_facebook);
                    String close = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // テキスト部分が編集できるようにする
                                    sharing = false;
                                }
                            })
                            .show().setCancelable(false);
                } else {
                    // Facebook起動
                    launchFacebook();
                    activity.trackScreen(getActivity().getString(R.string.ga_facebook));
                }
            }
        });
        // facebook
        FrameLayout.LayoutParams flBtnFacebook = new FrameLayout.LayoutParams(bmpBtnFacebook.getWidth(),bmpBtnFacebook.getHeight());
        flBtnFacebook.gravity = Gravity.TOP;
        flBtnFacebook.topMargin = (int)(784.0*accel);
        flBtnFacebook.leftMargin = (int)(12.0*accel);
        btnFacebook.setLayoutParams(flBtnFacebook);
        introduceFrame.addView(btnFacebook);

        // 下部説明文
        final TextView txtBottmExpLine = new TextView(getActivity());
        txtBottmExpLine.setTextSize(activity.getAccelX()*12);
        txtBottmExpLine.setTextColor(Color.rgb(0x2a, 0x2a, 0x2a));
        txtBottmExpLine.setGravity(Gravity.LEFT);
        txtBottmExpLine.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        txtBottmExpLine.setPadding((int)(30.0*accel),0,(int)(30.0*accel),0);
        txtBottmExpLine.setText(resources.getString(R.string.introduce_expline_bot));
        // The note's height is tied to the scaled Facebook button height; its width fills the
        // frame.
        FrameLayout.LayoutParams newLayoutParam2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,bmpBtnFacebook.getHeight());
        newLayoutParam2.gravity = Gravity.TOP;
        newLayoutParam2.topMargin = (int)(980.0*accel);
        txtBottmExpLine.setLayoutParams(newLayoutParam2);

        /*****************************************************/
        // スクロールビュー 紹介文エリア外のタッチは背景スクロールへ
        scrollView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollIntro.getParent().requestDisallowInterceptTouchEvent(false);
                Log.v("PARENT", "PARENT TOUCH");
                return false;
            }
        });

        // フレーム 紹介文エリアのタッチは紹介文のスクロールへ
        scrollIntro.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches in the inner text area stop its parent from intercepting, so the inner
                // area scrolls instead of the page.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                Log.v("PARENT", "PARENT TOUCH");
                return false;
            }
        });
        /*****************************************************/

        introduceFrame.addView(txtBottmExpLine);
    }

    /**
     * ライン実行確認
     *
     * @return ライン有無
     */
    private boolean isLineInstalled() {
        // Lists every launcher activity and compares each label, not the package name, against two
        // strings. An empty or null result yields false, and the first match stops the loop.
        final PackageManager packageManager = getActivity().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> applications = packageManager.queryIntentActivities(intent, 0);
        boolean isInstalled = false;
        if (applications != null) {
            for (ResolveInfo app : applications) {
                // LINE requires an exact, case-sensitive label match; the Twitter and Facebook
                // checks compare one of their strings ignoring case.
                if (app.loadLabel(packageManager).toString().equals("jp.naver.line.android") || app.loadLabel(packageManager).toString().equals("LINE")) {
                    isInstalled = true;
                    break;
                }
            }
        }

        return isInstalled;
    }

    /**
     * ツイッター実行確認
     *
     * @return ツイッター有無
     */
    private boolean isTwitterInstalled() {
        final PackageManager packageManager = getActivity().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> applications = packageManager.queryIntentActivities(intent, 0);
        boolean isInstalled = false;
        if (applications != null) {
            for (ResolveInfo app : applications) {
                if (app.loadLabel(packageManager).toString().equals("com.twitter.android") || app.loadLabel(packageManager).toString().compareToIgnoreCase("TWITTER") == 0) {
                    isInstalled = true;
                    break;
                }
            }
        }

        return isInstalled;
    }


    /**
     * Facebook実行確認
     *
     * @return Facebook有無
     */
    private boolean isFacebookInstalled() {
        final PackageManager packageManager = getActivity().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> applications = packageManager.queryIntentActivities(intent, 0);
        boolean isInstalled = false;
        if (applications != null) {
            for (ResolveInfo app : applications) {
                if (app.loadLabel(packageManager).toString().equals("com.facebook.katana") || app.loadLabel(packageManager).toString().compareToIgnoreCase("FACEBOOK") == 0) {
                    isInstalled = true;
                    break;
                }
            }
        }

        return isInstalled;
    }

    /**
     * ツイート実処理
     */
    private void shareToTwitter() {
        // A new sender is created per share and bound to this fragment, so its login, send and
        // failure callbacks return here.
        twitterShare = new TwitterSender(getActivity(), shareText);
        twitterShare.setListener(this);
        // Tokens are stored in private preferences whose name is the app's pref key plus "_" and
        // the appId. For example, "key" and appId 7 give "key_7".
        String prefKey = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences sp = getActivity().getSharedPreferences(prefKey, 0);

        String oauthToken = sp.getString("OAUTH_TOKEN", null);
        String oauthTokenSecret = sp.getString("OAUTH_TOKEN_SECRET", null);

        // If either the token or the secret is missing, the login flow starts and the status is
        // not sent on this call.
        if (oauthToken == null || oauthTokenSecret == null) {
            twitterShare.startLogin();
        }
        else {
            // Text longer than 140 characters is not sent; the dialog reports the count. For
            // example, 141 characters show ":141" after the number-of-characters label, while
            // exactly 140 characters are sent.
            if (shareText.length() > 140) {
                String title = resources.getString(R.string.dialog_confirm_title);
                String content = resources.getString(R.string.twitter_share_error) + "\n" + resources.getString(R.string.number_of_characters) + ":" + String.valueOf(shareText.length());
                String close = resources.getString(R.string.dialog_button_close);

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show().setCancelable(false);

            }
            else {
                twitterShare.sendStatus();
            }
        }
    }

    /**
     * LINE送付実処理
     */
    private void shareToLine() {
        // Clears the share state before opening LINE's message URI. The text is URI-encoded so
        // that spaces, newlines and Japanese characters survive in the query part.
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("line://msg/text/?" + Uri.encode(shareText)));
        startActivity(intent);
    }

    /**
     * ライン起動処理
     */
    private void launchLine() {
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // Unlike shareToLine, this sends the on-screen invitation text rather than shareText.
        intent.setData(Uri.parse("line://msg/text/?" + Uri.encode(lineShareText)));
        startActivity(intent);
    }

    /**
     * ツイッター起動処理
     */
    private void launchTwitter() {

        shareTarget = null;
        sharing = false;
        PackageManager pkgMgr = getActivity().getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launchable activity; then
        // nothing is started, and sharing has already been cleared.
        Intent intent = pkgMgr.getLaunchIntentForPackage("com.twitter.android");
        if (intent != null) {
            intent.setData(Uri.parse("https://twitter.com/"));
            startActivity(intent);
        }
    }


    /**
     * Facebook起動処理
     */
    private void launchFacebook() {

        shareTarget = null;
        sharing = false;
        PackageManager pkgMgr = getActivity().getPackageManager();
        // Same pattern as launchTwitter: the app opens only if a launch intent exists, with a
        // profile URI attached as data.
        Intent intent = pkgMgr.getLaunchIntentForPackage("com.facebook.katana");
        if (intent != null) {
            intent.setData(Uri.parse("fb://profile/"));
            startActivity(intent);
        }
    }

    /**
     * TwitterSender failure callback; it only unlocks the buttons.
     */
    @Override
    public void onFailure() {
        sharing = false;
    }

    /**
     * Facebookへ投稿
     */
    public void shareToFacebook() {
        Bundle params = new Bundle();

        // Posts the text as the "message" field to the current user's feed through the Graph API
        // with the current access token.
        params.putString("message", shareText);

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    // The success dialog is shown on completion regardless of the response
                    // contents, since the response is not inspected.
                    public void onCompleted(GraphResponse response) {
                        String message = getResources().getString(R.string.sns_share_success);
                        showAlertDialog(message, false);
                    }
                }
        ).executeAsync();
        // The flag is cleared as soon as the request is queued, before the asynchronous callback
        // runs.
        sharing = false;

    }

    /**
     * PIN入力後にアクセストークンを取得
     *
     * @param pin
     */
    public void onTwitterPinEntered(String pin) {
        // Requires a prior shareToTwitter call so that twitterShare exists. The verifier must be
        // set before the access token request uses it.
        twitterShare.setVerifier(pin);
        twitterShare.requestAccessToken();
    }


    @Override
    public void onRetry() {
        sharing = false;
    }

    @Override
    public void onAuthorizeUrl(String authorUrl) {
        // Passes the authorization URL to the base fragment's listener, which shows it as a toast.
        listener.showToast(authorUrl);
    }

    @Override
    public void onSend() {

        // Pulls the text from the share dialog at send time, so edits made in the dialog are what
        // gets sent.
        shareText = shareTextSource.getIntroText();

        // shareTarget must be non-null here, because equals is called on it directly.
        if (shareTarget.equals("TW")) {
            shareToTwitter();
        } else if (shareTarget.equals("LINE")) {
            shareToLine();
        }
        else if (shareTarget.equals("FB")){
            shareToFacebook();
        }
        else {
            sharing = false;
        }
    }

    /**
     * ダイアログ出力
     */
    public void showMessageDialog(String message) {
        // Same dialog as showAlertDialog with the confirm title, except that cancelable is turned
        // off on the shown dialog rather than on the builder.
        int title = R.string.dialog_confirm_title;
        String titleStr = this.getActivity().getResources().getString(title);
        AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
        bld.setTitle(titleStr);
        bld.setMessage(message);
        bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = bld.show();
        alert.setCancelable(false);
    }

    @Override
    public void onCancel() {
        sharing = false;
    }

    protected void initFacebookSdk() {
        // Must run before the callback manager is used; onCreate calls it before creating the
        // ShareDialog.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Facebook callback manager. This depends on
        // initFacebookSdk having run in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Identifier stored in the base class field.
        this.tag = "IntroduceFragment";

        this.initFacebookSdk();

        // Cached here for buildIntroduceLayout, the button handlers and onResume. The progress
        // indicator shown here is hidden only after the delayed build runs.
        activity = (RootActivityImpl) this.getActivity();
        resources = getActivity().getResources();
        // Copies the activity's textDu value into userId at creation.
        userId = activity.textDu;
        activity.showProgress(true);

        shareDialog = new ShareDialog(this);
        accessToken = AccessToken.getCurrentAccessToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // retain Fragment
        if (savedInstanceState == null || rootView == null) {
            // Inflate the layout for this fragment
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);

            // The wood background is loaded from the common-common session path, unlike the button
            // images, which come from the common path.
            File backgroundFile = new File(SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommonCommon()
                    + "common/bg_wood.png");
            Bitmap backgroundBitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
            int apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
            if (apiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                rootView.setBackgroundDrawable(bgDrawable);
            }else {
                rootView.setBackground(bgDrawable);
            }

            // Starts the delayed build. The layout is filled only when run posts
            // buildIntroduceLayout, so the inflated view is shown empty at first.
            new Thread(this).start();
        }

        if(activity!=null) {
            activity.trackFirebaseScreen(title);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes all child views and drops the reference, so a build posted afterwards stops at
        // buildIntroduceLayout's null check.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * フラグメントが開始したときの初期設定
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without the cached activity, none of the menu or footer setup runs.
        if(activity == null){
            return;
        }
        activity.clearBackFlag();
        activity.retryCount = 6;
        // 下部メニューバーの初期化
        if (activity.bottomMenuFragment != null) {
            // A non-negative navigation index from the base class selects side icons and actions
            // for that slot. Otherwise fixed defaults are applied: 0 for the left slot and 2 for
            // the right.
            if (leftNavigation >= 0) {
                activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
            }else{
                activity.bottomMenuFragment.setLeftIcon(0);
                activity.bottomMenuFragment.setLeftAction(0);
            }
            if (rightNavigation >= 0) {
                activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
            }else{
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
        }

        if (activity.footerFragment != null) {
            // Selects the footer navigation by the "FRIENDS," key and then hides the footer
            // fragment for this screen.
            activity.showNavigationFooter("FRIENDS,", (NavigationButton) null);
            activity.setFooterFragmentVisible(false);
        }
    }

    @Override
    public void run() {
        try {
            // Runs on the thread started in onCreateView. The sleep delays the build by 400 ms,
            // then all view work is posted to the main looper, because views may only be touched
            // there.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Builds first, then hides the progress indicator. If the fragment is detached
                    // by then, screen tracking and the header update are skipped.
                    buildIntroduceLayout();
                    activity.showProgress(false);
                    if (getActivity() == null) return;
                    activity.trackScreen(getActivity().getString(R.string.ga_introduce));

                    if(activity != null && activity.bottomMenuFragment != null){
                        // The header is shown only when the bottom menu fragment exists.
                        activity.setHeaderVisible(true);
                    }
                }
            });

        } catch (Exception e) {
        }
    }
}
