/*
 * Shows a Facebook login button, and once the user is logged in, a share dialog whose text is
 * posted to the user's feed through the Graph API. onCreate creates the CallbackManager and opens
 * the dialog immediately if an access token already exists. onCreateView inflates the layout once
 * and starts a thread that, after 400 ms, sets up the login button on the main thread. A
 * successful login also opens the dialog, whose send and cancel callbacks either post the text or
 * leave the screen. onActivityResult forwards login results to the CallbackManager.
 */
package jp.gartador.bacchus.network.twitter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.fragment.SnsDialogFragment;

public class FacebookFragment extends AbstractCommonFragment implements Runnable, SnsDialogFragment.ShareListener {

    /**
     * Created in onCreate through ensureCallbackManager; it must exist before initLoginButton
     * registers the login callback with it.
     */
    CallbackManager callbackManager;

    /**
     * Cast from getActivity in onCreate; the code that uses it assumes the host activity is a
     * RootActivityImpl.
     */
    RootActivityImpl activity;

    /**
     * Kept across view recreation: onCreateView detaches this layout and reuses it instead of
     * inflating a new one.
     */
    RelativeLayout layout;

    LoginButton loginButton;

    /**
     * Created by the first showRecoverDialog call and reused afterwards; onSend reads the typed
     * text from it.
     */
    private SnsDialogFragment dialog = null;

    ShareDialog shareDialog;

    // シェアするテキスト
    private String shareText = "";

    Resources resources;

    /**
     * Runs on the main thread, posted from run after the delay.
     */
    private void initLoginButton() {
        loginButton = layout.findViewById(R.id.login_button);
        // Posting to the feed needs the publish permission.
        loginButton.setPublishPermissions("publish_actions");
        // Makes login results arrive in this fragment's onActivityResult rather than the
        // activity's.
        loginButton.setFragment(this);

        //Facebookアプリがインストールされていればアプリでのログインのみにする
        try {
            // When the package is not installed, this call throws; the empty catch then leaves the
            // button's default login behavior, and the registration below still runs.
            ApplicationInfo appinfo = activity.getPackageManager().getApplicationInfo(
                    "com.facebook.katana", 0);
            if (appinfo != null) {
                // With the app present, login goes only through the app.
                loginButton.setLoginBehavior(LoginBehavior.KATANA_ONLY);
            } else {
                loginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        registerLoginCallback(loginButton);
    }

    /**
     * Page 2 is set both by updatePage when the dialog is reused and by the PAGE_DIALOG argument;
     * because the dialog cannot be canceled, the user has to choose send or cancel.
     */
    private void showRecoverDialog() {
        if (dialog == null) {
            dialog = new SnsDialogFragment();
            dialog.setListener(this);
        } else {
            dialog.updatePage(2);
        }
        dialog.setCancelable(false);
        dialog.setListener(this);
        Bundle args = new Bundle();
        args.putInt("PAGE_DIALOG", 2);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "recover");
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Only success reacts; after cancel or error the login button simply stays on screen.
     */
    protected void registerLoginCallback(LoginButton loginButton) {
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                showRecoverDialog();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
    }

    /**
     * Shows the Graph API result. Both outcomes share the OK handler, which clears
     * introduceFragment and logs move_introduce with -1.
     */
    public void showMessage(String message, boolean isError) {
        String title;
        if (!isError) {
            title = getActivity().getResources().getString(R.string.dialog_confirm_title);
        } else {
            title = getActivity().getResources().getString(R.string.dialog_error_title);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.introduceFragment = null;
                listener.logEvent(tag, "move_introduce", -1);
            }
        });
        alert.show();
    }

    /**
     * Creates the manager only once, so callbacks registered earlier stay attached to the same
     * instance.
     */
    protected void ensureCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
    }

    //送るをタップした時
    @Override
    public void onSend() {
        //入力した投稿文を取得
        shareText = dialog.getIntroText();

        //FBに送る内容
        Bundle params = new Bundle();
        // The typed text is sent as message to /me/feed, using the current access token.
        params.putString("message", shareText);

        //グラフAPIを使う
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // On error, the server's message is shown under the error title, and the
                        // method returns before the success text.
                        if (response.getError() != null) {
                            showMessage(response.getError().getErrorMessage(), true);
                            return;
                        }
                        String alertText = getResources().getString(R.string.sns_share_success);
                        showMessage(alertText, false);
                    }
                });
        // The callback shows an error for responses carrying one in GraphResponse, else success.
        request.executeAsync();
    }

    //キャンセルをタップ時
    @Override
    public void onCancel() {
        // The same exit as the OK button in showMessage, but logged with null instead of -1.
        activity.introduceFragment = null;

        listener.logEvent(tag, "move_introduce", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callback from registerLoginCallback never receives the
        // login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Names this screen in the logEvent calls made by onCancel and showMessage.
        tag = "FacebookFragment";

        ensureCallbackManager();

        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();
        // The progress indicator is shown and hidden within this one call, around the token check.
        activity.showProgress(true);
        shareDialog = new ShareDialog(this);

        //既にFBアカウントと紐づいているか調べる
        //既にFBアカウントと紐づいている場合、シェア用ダイアログを表示
        if(AccessToken.getCurrentAccessToken() != null) {
            // An existing token skips login, and the share dialog opens before any view exists.
            showRecoverDialog();
        }
        activity.showProgress(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept layout must be removed from its old parent first, because a view can have only
        // one parent.
        if(layout != null){
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            return layout;
        }
        // With no kept layout, a new one is inflated, including on recreation with saved state.
        if (layout == null) {
            // It is inflated without a parent, so the root's XML layout params are not applied.
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.button_login_layout, null);
            layout.setBackgroundColor(android.graphics.Color.WHITE);

            //新しいスレット生成：ボタン遅延表示用
            Thread t = new Thread(this);
            // The thread only sleeps and then posts to the main thread, so the button is set up
            // after this view has been returned.
            t.start();
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is set in onCreate; while it is null nothing here is configured.
        if (activity!=null) {
            activity.clearBackFlag();

            activity.retryCount = 6;
            if (activity.bottomMenuFragment != null) {
                // A non-negative leftNavigation selects the side icon and action for slot 0,
                // otherwise the fixed left icon and action 0 are used; the right side works the
                // same way with slot 1 and fallback 2.
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }

            //フッタナビゲーションを初期化
            if(activity.footerFragment != null) {
                activity.showNavigationFooter("FRIENDS,", (NavigationButton) null);
                activity.setFooterFragmentVisible(true);
            }
        }

    }


    @Override
    public void run() {
        try {
            // If the thread is interrupted during the sleep, the empty catch skips the button
            // setup entirely.
            Thread.sleep(400);

            // View and activity calls must run on the main thread, so the work is posted to the
            // main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initLoginButton();
                    activity.showProgress(false);
                    activity.clearBackFlag();
                }
            });

        } catch (Exception e) {
        }
    }
}
