package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment;
import jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment;
import jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.fragment.mybike.BikeList;
import jp.gartador.bacchus.fragment.mybike.MaintenanceStatus;
import jp.gartador.bacchus.fragment.mybike.MyBikeFragment;
import jp.gartador.bacchus.model.ActivityParams;
import jp.gartador.bacchus.model.GeoLocation;
import jp.gartador.bacchus.model.HakujuHistoryResponse;
import jp.gartador.bacchus.model.HakujuPointResponse;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
        implements
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener,
        NetworkClient.ResponseListener,
        ApiRequest.Callback{
    public final String logTag;

    public ActivityParams moveParams;

    public jp.gartador.bacchus.fragment.NavigationFragment bottomMenuFragment;

    public CookieManager cookieManager;
    public String appId;

    public static int timeoutMillis = 30000;

    private AlertDialog alertDialog;
    public boolean dataLoaded;

    // マイバイク関連
    public static BikeList bikeList = new BikeList();
    public static MaintenanceStatus maintenanceHistoryResponse = new MaintenanceStatus();
    public MyBikeFragment myBikeFragment;

    // 白寿ポイントカード
    public LoginHakujuFragment loginHakujuFragment;// ログインフォーム
    public static HakujuPointResponse hakujuPointResponse = new HakujuPointResponse();// ポイントAPI用
    public static HakujuHistoryResponse hakujuHistoryResponse = new HakujuHistoryResponse();// ポイント利用履歴API用
    public RegisterHakujuFragment registerHakujuFragment;// ログイン/新規登録選択フォーム
    public static GeoLocation hakujuAddressResponse = new GeoLocation();// 白寿登録用API用住所情報API用
    public ConfirmRegisterHakujuFragment confirmRegisterHakujuFragment;// 新規登録確認
    public boolean initialized;
    public boolean active;

    public RoadServiceMapFragment addressForm;// 住所フォーム表示
    public boolean downloadInProgress;
    Resources resources;
    public int updateCount;

    public int couponCount;

    boolean restarted;
    public float touchStartX;

    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilSmsTelFragment smsTelFragment;// トップ画面(電話番号入力)
    public jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment smsCodeFragment;// 認証番号入力・登録完了画面
    public boolean dialogShowing;
    private androidx.fragment.app.j fragmentManager;

    /**
     * Single dispatch point for every network/API result; the action string selects the branch and
     * unknown actions fall through silently. The progress indicator is always hidden first, so
     * every branch starts with no spinner showing.
     */
    @Override
    public void onComplete(String action, String response, Object obj, boolean moveToPrevious) {

        showProgress(false);

        // A back request takes priority over any payload: the response is ignored entirely, even
        // if non-empty.
        if (moveToPrevious) { // 戻る要求

            resetAfterLogin();

        }else if(response != null && !response.isEmpty()) {

            // result_code arrives as a string here, so "100" is compared as text; a JSON parse
            // failure leaves resultCode empty and nothing at all is shown.
            if (action.equals("zuttoride_market_login_success")) {

                String resultCode = "";

                String message_login = "";
                String token = "";
                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("token")) {
                        token = mainObject.getString("token");
                    }
                    if (mainObject.has("message")) {
                        message_login = mainObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                    // On success the stored token is only overwritten when the server sent one, so
                    // a success without a token keeps the previous token.
                    if (resultCode.equals("100")) {
                        if (!token.isEmpty()) {
                            // The preference key is scoped per app, e.g. appId "42" gives key
                            // "token_42".
                            SessionPrefs.getInstance(this).setZuttorideMarketToken("token_" + appId, token);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_UPDATE", false);
                        // IS_UPDATE false marks this as the initial list load after login, not a
                        // refresh.
                        sendEvent("", "request_zuttoride_market_list", bundle);

                    } else {
                        // The response is parsed a second time only to read "message"; if parsing
                        // failed above, this fails the same way and the message stays empty.
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("message")) {
                                message_login = mainObject.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showMyBikeLoginError(true, resultCode, message_login);
                    }
                }
            } else if (action.equals("request_zuttoride_market_list_new")) {

                // The shared static list is cleared before parsing so a failed or partial response
                // never leaves items from an earlier request mixed in.
                bikeList.clear();
                bikeList.parseResponse(response);
                // Excluded entries are removed even when the result code is an error, so whatever
                // was parsed is always filtered.
                bikeList.removeExcluded(this);
                if(bikeList.getResultCode() == 100) {
                    logEvent("", "zuttoride_market_login_success", null);
                }else {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, String.valueOf(bikeList.getResultCode()), message_login);
                }
            } else if (action.equals("request_zuttoride_market_list_update")) {
                bikeList.clear();
                bikeList.parseResponse(response);
                if (bikeList.getResultCode() != 100) {
                    // Codes 111 and 121 surface a login error; any other non-100 code is treated
                    // as a soft failure that only decrements the pending update counter.
                    if (bikeList.getResultCode() != 111 && bikeList.getResultCode() != 121) {
                        // The counter is clamped at zero: with updateCount 0 it stays 0 rather
                        // than going to -1.
                        if (updateCount - 1 >= 0) {
                            updateCount--;
                        } else {
                            updateCount = 0;
                        }
                        bikeList.removeExcluded(this);
                    } else {
                        String message_login = "";
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("message")) {
                                message_login = mainObject.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showMyBikeLoginError(false, String.valueOf(bikeList.getResultCode()), message_login);
                    }
                } else {
                    bikeList.removeExcluded(this);
                }

                if (myBikeFragment != null) {
                    // With an empty back stack there is no screen to refresh, and the success
                    // event below is skipped too because of the early return.
                    if (fragmentManager.d() <= 0) {
                        return;
                    }
                    // If the bike screen is already on top, its items are reloaded in place
                    // instead of popping the stack, and the success event is again skipped.
                    if (((Fragment) fragmentManager.e().get(fragmentManager.e().size() - 1)).getTag().equals("fragment_zuttoride_mybike")) {
                        myBikeFragment.reloadItems();//バイクリストリロード
                        return;
                    }
                    try {
                        // Otherwise the back stack is popped back to the bike screen; flag 0 keeps
                        // that entry itself on the stack.
                        fragmentManager.a("fragment_zuttoride_mybike", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no bike fragment exists or the pop was attempted, so the
                // success event is logged on those paths only.
                logEvent("", "zuttoride_market_login_success", null);
            } else if (action.equals("request_zuttoride_market_logout")) {

                String resultCode = "";

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty resultCode (parse failure) is reported as an error too, unlike the
                // login branch which shows nothing.
                if (resultCode.isEmpty() || !resultCode.equals("100")) {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, resultCode, message_login);
                } else {
                    // On logout both the stored token and the hidden-bike setting are reset to
                    // empty strings.
                    SessionPrefs.getInstance(this).setZuttorideMarketToken("token_" + appId, "");
                    SessionPrefs.getInstance(this).setZuttorideMarketHideBike("");
                    logEvent("RootActivity", "zuttoride_market_login", null);
                }

            } else if (action.equals("request_zuttoride_market_history_maintain_list")) {

                maintenanceHistoryResponse.clear();
                maintenanceHistoryResponse.parseResponse(response);

                if (maintenanceHistoryResponse.getResultCode() == 100) {
                    logEvent("", "zrmarket_maintenance_history", null);
                }else {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, String.valueOf(maintenanceHistoryResponse.getResultCode()), message_login);
                }
            }
            else if (action.equals("hakuju_regist_success")) {

                String resultCode = "";

                String message_hakuju = "";

                String hakujuId="";
                String retry="";

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("hakuju_id")) {
                        hakujuId = mainObject.getString("hakuju_id");
                    }
                    if (mainObject.has("retry")) {
                        retry = mainObject.getString("retry");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                    if (resultCode.equals("100")) {
                        // retry "1" means the phone number is already registered; only without it
                        // is the id saved and the completion screen opened.
                        if(!retry.equals("1")) {

                            // The second check repeats the first; a non-empty id is the only
                            // condition for saving.
                            if(!hakujuId.isEmpty() && !hakujuId.equals("")) {
                                SessionPrefs.getInstance(this).setHakujuId("hakuju_id_" + appId, hakujuId);
                            }
                            logEvent("RootActivity", "move_register_complete_hakuju", null);
                        }else{
                            String title1 = getResources().getString(R.string.dialog_confirm_title);
                            String negativeText = getResources().getString(R.string.dialog_button_cancel);
                              // The negative button continues registration, passing "1" to
                              // submitRegistration, while the positive button, labelled cancel,
                              // just dismisses.
                              alertDialog = new AlertDialog.Builder(this)
                                      .setTitle(title1)
                                      .setMessage("電話番号がすでに登録されています。\nキャンセルし、お持ちの友の会カードの会員Noでのログインをお勧めします。\n\nなお、新たに登録する場合はポイント等が引継ぎされませんのでご注意ください。")
                                      .setNegativeButton("新規登録", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // 新規登録を続行
                                        confirmRegisterHakujuFragment.submitRegistration("1");
                                    }
                                })
                                    .setPositiveButton(negativeText, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            alertDialog.dismiss();
                                        }
                                    }).show();
                            // Set after show(), so it applies to the dialog that is already
                            // visible; back and outside taps do not close it.
                            alertDialog.setCancelable(false);
                            showProgress(false);
                        }

                    } else {
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("err_msg")) {
                                message_hakuju = mainObject.getString("err_msg");
                            }
                            // For known codes a fixed local message replaces any err_msg from the
                            // server; unknown codes keep err_msg, or empty if it is absent.
                            if (resultCode.equals("124")) {
                                message_hakuju = "ログインに失敗しました。";
                            } else if (resultCode.equals("200")) {
                                message_hakuju = "トークン期限切れ";
                            } else if (resultCode.equals("123")) {
                                message_hakuju = "パラメータエラー";
                            } else if (resultCode.equals("111")) {
                                message_hakuju = "認証エラー";
                            } else if (resultCode.equals("999")) {
                                message_hakuju = "その他エラー";
                            }
                            showErrorDialog(message_hakuju);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (action.equals("hakuju_login_success")) {

                String resultCode = "";
                String token = "";
                String message_hakuju = "";
                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("token")) {
                        token = mainObject.getString("token");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                     // The login flag is cleared only when a result code was parsed; on a parse
                     // failure it stays set.
                     loginHakujuFragment.loginInProgress = false;
                    if (resultCode.equals("100")) {
                        // The member id typed in the form is saved together with the token, and
                        // only when a token came back.
                        if (!token.isEmpty()) {
                            SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, token);
                            SessionPrefs.getInstance(this).setHakujuId("hakuju_id_" + appId, loginHakujuFragment.memberIdInput.getText().toString());
                        }
                        //ログイン成功なのでポイントを取得
                        Bundle bundle = new Bundle();
                        bundle.putString("type_hakuju", "GET_POINT");

                        // A successful login immediately chains into the point request.
                        sendEvent("", "request_hakuju_get_point", bundle);
                    } else {
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("err_msg")) {
                                message_hakuju = mainObject.getString("err_msg");
                            }
                            if (resultCode.equals("124")) {
                                message_hakuju = "ログインに失敗しました。";
                            } else if (resultCode.equals("200")) {
                                message_hakuju = "トークン期限切れ";
                            } else if (resultCode.equals("123")) {
                                message_hakuju = "パラメータエラー";
                            } else if (resultCode.equals("111")) {
                                message_hakuju = "認証エラー";
                            } else if (resultCode.equals("999")) {
                                message_hakuju = "その他エラー";
                            }
                            loginHakujuFragment.showServerError(message_hakuju);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Repeats the call made at the top of the method; the hakuju point request above
                // may already have started.
                showProgress(false);

            } else if (action.equals("hakuju_get_point")) {
                hakujuPointResponse.clear();
                hakujuPointResponse.parseResponse(response);

                if (hakujuPointResponse.getResultCode() == 100) {
                    logEvent("", "move_point_card_hakuju", null);
                }else {
                    try {
                        String displayErrMsgHakuju = "";
                        // Codes are ints here, unlike the string codes in the login branches;
                        // these messages serve only as the fallback when the server sends no
                        // "message".
                        if (hakujuPointResponse.getResultCode() == 124) {
                            displayErrMsgHakuju = "データ取得に失敗しました。";
                        } else if (hakujuPointResponse.getResultCode() == 200) {
                            displayErrMsgHakuju = "トークン期限切れ";
                        } else if (hakujuPointResponse.getResultCode() == 123) {
                            displayErrMsgHakuju = "パラメータエラー";
                        } else if (hakujuPointResponse.getResultCode() == 111) {
                            displayErrMsgHakuju = "認証エラー";
                        } else if (hakujuPointResponse.getResultCode() == 999) {
                            displayErrMsgHakuju = "その他エラー";
                        }
                        JSONObject mainObject = new JSONObject(response.toString());
                        // A server "message" always wins; e.g. code 200 with no message gives
                        // "トークン期限切れ".
                        final String displayErrMsg = mainObject.has("message") ? mainObject.getString("message") : displayErrMsgHakuju;
                        //再ログインが必要な為トークン削除
                        SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, "");
                        logEvent("RootActivity", "move_login_hakuju_repair", "");

                        // 画面遷移の後にエラーメッセージを表示する
                        Handler handler = new Handler();
                        // The 600 ms delay lets the transition to the login screen finish before
                        // the error is shown; the login fragment field must be set by then.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //再ログインを促すメッセージ表示
                                loginHakujuFragment.showServerError(displayErrMsg);
                            }
                        }, 600);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (action.equals("hakuju_get_history")) {
                // Same handling as the point branch: any failure clears the token and sends the
                // user back to login.
                hakujuHistoryResponse.clear();
                hakujuHistoryResponse.parseResponse(response);

                if (hakujuHistoryResponse.getResultCode() == 100) {
                    logEvent("", "move_history_hakuju", null);
                }else {
                    try {
                        String displayErrMsgHakuju = "";
                        if (hakujuHistoryResponse.getResultCode() == 124) {
                            displayErrMsgHakuju = "データ取得に失敗しました。";
                        } else if (hakujuHistoryResponse.getResultCode() == 200) {
                            displayErrMsgHakuju = "トークン期限切れ";
                        } else if (hakujuHistoryResponse.getResultCode() == 123) {
                            displayErrMsgHakuju = "パラメータエラー";
                        } else if (hakujuHistoryResponse.getResultCode() == 111) {
                            displayErrMsgHakuju = "認証エラー";
                        } else if (hakujuHistoryResponse.getResultCode() == 999) {
                            displayErrMsgHakuju = "その他エラー";
                        }
                        JSONObject mainObject = new JSONObject(response.toString());
                        final String displayErrMsg = mainObject.has("message") ? mainObject.getString("message") : displayErrMsgHakuju;
                        //再ログインが必要な為トークン削除
                        SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, "");
                        logEvent("RootActivity", "move_login_hakuju_repair", "");

                        // 画面遷移の後にエラーメッセージを表示する
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loginHakujuFragment.showServerError(displayErrMsg);
                            }
                        }, 600);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (action.equals("get_address_hakuju_success")) {

                // The address result is reduced to a single string handed to the registration
                // form, which must already exist.
                hakujuAddressResponse.clear();
                hakujuAddressResponse.parseAddress(response);

                String addressName = hakujuAddressResponse.getAddress();
                registerHakujuFragment.setAddress(addressName);
                showProgress(false);
            } else if (action.equals("get_location_hakuju_success")) {

                // The location result is parsed first so the follow-up address request can use it;
                // that request arrives back as get_address_hakuju_success.
                hakujuAddressResponse.clear();
                hakujuAddressResponse.parseLocation(response);
                sendEvent("RootActivity", "get_address_hakuju", "");
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_sms_tel_success")) {

                try {
                    // These branches expect a string "result" field; if it is missing a
                    // JSONException is thrown and the callback is skipped, though the spinner is
                    // still hidden.
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        // The fragment may already be gone when the response arrives, so it is
                        // null-checked.
                        if(smsTelFragment != null) {
                            smsTelFragment.handleSmsResult(resultValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_sms_code_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        if(smsCodeFragment != null) {
                            smsCodeFragment.onSmsResult(resultValue, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_user_status_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleSmsResult(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_check_store")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleStoreResponse(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_set_store")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        // Store counts are updated before the code screen is notified, with true
                        // marking a store-setting result.
                        handleStoreCountResponse(result);
                        if(smsCodeFragment != null) {
                            smsCodeFragment.onSmsResult(resultValue, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_before_move_reserve_page")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleStoreCountResponse(result);

                        // moveParams must have been set before this request was sent; the stored
                        // page is opened only once the status comes back non-empty.
                        openMoveUrl(moveParams.getMessage(),moveParams.getExtras());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_user_stamp_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    // Only the exact text "OK" counts as success; anything else shows the coupon
                    // registration error.
                    if(resultValue.equals("OK")){
                        sendEvent("StampFragment", "complete_stamp", null);
                    }else {
                        CommonUtils.showAlertDialog(this, resources.getString(R.string.error_title),
                                resources.getString(R.string.sanaioil_coupon_regist_error),
                                resources.getString(R.string.dialog_button_close));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            }
        }
    }

    /**
     * Keeps all navigation inside the WebView and shows one reused spinner dialog while each page
     * loads.
     */
    private class PageWebViewClient extends WebViewClient {

        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // ProgressDialog を非表示にする
            progressDialog.hide();

            // javascriptのalertを実行。
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The dialog is created lazily on the first page start and then reused for later
            // pages.
            if (null == progressDialog) {
                // プログレス文字列設定
                String loadMessage = resources.getString(R.string.dialog_load_message);
                // プログレス中表示設定
                progressDialog = new ProgressDialog(view.getContext());
                //通常スタイルを指定
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(loadMessage);
            }

            // プログレスを表示
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A request for the twitter authorize URL is swapped for linkUrl, only when linkUrl is
            // set and the URL matches exactly.
            if(linkUrl!=null) {
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = linkUrl;
                }
            }
            view.loadUrl(url);
            // Returning true after loadUrl means the WebView itself handles every link rather than
            // an external app.
            return true;
        }
    }

    /**
     * JsAlertChromeClient
     * javascriptのalertメッセージを表示する。
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The WebView is hidden whenever any alert fires, even an empty one.
            webView.setVisibility(View.INVISIBLE);

            if( message != null && message.length() != 0 ){
                introduceFragment.showMessage(message);
            }

            // Returning true marks the alert handled, so no system alert dialog is shown.
            return true;
        }
    }

}
