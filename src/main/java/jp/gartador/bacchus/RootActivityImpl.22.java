package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import jp.gartador.bacchus.beacon.BeaconMonitor.BeaconListener;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.fragment.CommonDialogFragment.DismissListener;
import jp.gartador.bacchus.fragment.point2.PointFragment;
import jp.gartador.bacchus.fragment.point2.PointFragment2;
import jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaDetailFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.MemberCarData;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.PointInfo;
import jp.gartador.bacchus.model.PointInfo2;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , AbstractCommonFragment.FragmentCallback,BeaconListener, DismissListener
        , NetworkClient.ResponseListener,ApiRequest.Callback,SensorEventListener {

    public final String logTag;

    public final boolean debugMode;

    public String appId;
    public int currentFragmentIndex;
    public static AppSettings appSettings;

    private Context appContext;
    private String appVersion; // Version of Application used for Inquiry

    private FirebaseAnalytics analytics;

    Resources resources;

    // タイムアウトセッティング（ミリ秒）
    public static int timeoutMillis = 30*1000;

    // 関連ポイントユニバ（PointUnivaFragment）セッティング
    public PointUnivaFragment pointUnivaFragment;
    public PointUnivaDetailFragment pointUnivaDetailFragment;

    public static MemberInfo2 memberInfo;

    // 会員カード
    public static MemberCarData cartHolder = new MemberCarData();
    // ポイントユニバ会員情報
    public static PointInfo cartPlusStore = new PointInfo();
    // 会員カード（カープラス）
    public static PointInfo2 cartStore = new PointInfo2();
    public PointFragment2 cartLoginFragment;    // PointFragment2
    public PointFragment cartFragment2;         // PointFragment

    public static boolean dialogShowing;
    public RoadServiceMapFragment addressForm;
    public RoadServiceInputFragment contactInfoForm;
    public AdvancedSearchFragment carListFragment;
    public boolean statusFlag;
    public boolean cartDirty;
    public boolean analyticsOptOut;
    public boolean analyticsEnabled;
    public boolean detailsOpen;
    public boolean busyFlag;
    public boolean activeFlag;
    public boolean readyFlag;
    boolean resetPending;
    public int retryCount;
    public float posX;
    public float posY;

    /**
     * Builds the text of a road-service request from the current address form, contact form,
     * stored members and device details. addressForm, contactInfoForm, memberInfo and appSettings
     * must all be set before this is called.
     */
    public String buildInquiryBody() {
        String userNickname = "";
        // The name line uses only the first member. With no members it stays empty.
        if(cartHolder.members.size() > 0){
            userNickname = cartHolder.members.get(0).getName();
        }else{
            userNickname = "";
        }
        String mailBody = "アプリから、ロードサービス依頼が届きました。\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。\n\n" +
                "----------------------------------\n" +
                "■依頼内容： " + SessionPrefs.getInstance(appContext).getRequestTitle() + "\n" +
                "■住所： " + addressForm.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q="+addressForm.latitude+","+addressForm.longitude+"\n"
                +
                "■お名前： " + userNickname + "\n" +
                "■連絡先：" + contactInfoForm.telInput.getText().toString() + "\n";
        String useremail = SessionPrefs.getInstance(appContext).getArrayUser();
        // split drops trailing empty strings, so "a,b," yields two entries, while an empty string
        // yields one blank entry and adds no member block.
        String[] splite = useremail.split(",");
        // Each comma-separated entry from getArrayUser() is matched by position to
        // cartHolder.members, so entry i describes member i. Blank entries are skipped, but the
        // list must hold at least as many members as there are entries, or get(i) throws. For
        // example, "a,,c" adds blocks for members 0 and 2.
        for(int i=0;i<splite.length;i++) {
            if (!splite[i].equals("")) {
                    mailBody = mailBody + "----------------------------------\n" +
                            "■会員番号  :" + cartHolder.members.get(i).getMemberNumber() + "\n" +
                            "■プラン名  :" + cartHolder.members.get(i).getPlanName() + "\n" +
                            "■氏名  :   " + cartHolder.members.get(i).getName() + "\n" +
                            "■有効期限  :" + cartHolder.members.get(i).getExpiryYear() + "/" + cartHolder.members.get(i).getExpiryMonth()+ "/" + cartHolder.members.get(i).getExpiryDay() + "\n" +
                            "■車種   :  " + cartHolder.members.get(i).getCarModel() + "\n" +
                            "■ナンバー  :" + cartHolder.members.get(i).getPlateNumber() + "\n";
            }
        }
        mailBody = mailBody +
                "----------------------------------\n" +
                "機種OS： Android " + Build.VERSION.RELEASE + "\n" +
                "機種情報： " + Build.MODEL + "\n" +
                "モバイル会員番号：" + memberInfo.getMobileMemberNumber() + "\n" +
                "アプリ名：" + appSettings.getAppName() + "\n" +
                "アプリバージョン：" + appVersion + "\n" +
                "----------------------------------";

        return mailBody;
    }

    public boolean isValidEmail(String mailAddress) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        return pattern.matcher(mailAddress).find();
    }

    public String buildRequestMailBody() {
        String userNickname = "";

        if (cartHolder.members.size() > 0){
            userNickname = cartHolder.members.get(0).getName();
        }else{
            userNickname= "";
        }
        // This body starts with its own subject and body headings, so the whole request can be
        // read as one block of text.
        String mailBody = "■件名\n【SAMPLE-SHOP】ロードサービス依頼\n\n";
        mailBody = mailBody +
                "■本文\nアプリから、ロードサービス依頼が届きました。\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。\n\n" +
                "\n" +
                "----------------------------------\n" +
                "■依頼内容： " + SessionPrefs.getInstance(appContext).getRequestTitle() + "\n" +
                "■住所： " + addressForm.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q="+addressForm.latitude+","+addressForm.longitude+"\n" +
                "■お名前： " + userNickname + "\n" +
                "■連絡先：" + contactInfoForm.telInput.getText().toString() + "\n";
        String useremail = SessionPrefs.getInstance(appContext).getArrayUser();
        String[] splite = useremail.split(",");
        // Same positional rule as in buildInquiryBody: entry i of the split list picks member i,
        // and blank entries add no block.
        for(int i=0;i<splite.length;i++) {
            if (!splite[i].equals("")) {
                    // Unlike buildInquiryBody, this body uses getMemberCode() rather than
                    // getMemberNumber() for the member number line.
                    mailBody = mailBody + "----------------------------------\n" +
                            "■会員番号  :" + cartHolder.members.get(i).getMemberCode() + "\n" +
                            "■プラン名  :" + cartHolder.members.get(i).getPlanName() + "\n" +
                            "■氏名  :   " + cartHolder.members.get(i).getName() + "\n" +
                            "■有効期限  :" + cartHolder.members.get(i).getExpiryYear() + "/" + cartHolder.members.get(i).getExpiryMonth() + "/" + cartHolder.members.get(i).getExpiryDay() + "\n" +
                            "■車種   :  " + cartHolder.members.get(i).getCarModel() + "\n" +
                            "■ナンバー  :" + cartHolder.members.get(i).getPlateNumber() + "\n";
            }
        }
        mailBody = mailBody +
                "----------------------------------\n" +
                "機種OS： Android " + Build.VERSION.RELEASE + "\n" +
                "機種情報： " + Build.MODEL + "\n" +
                "モバイル会員番号：" + memberInfo.getMobileMemberNumber() + "\n" +
                "アプリ名：" + appSettings.getAppName() + "\n" +
                "アプリバージョン：" + appVersion + "\n" +
                "----------------------------------";

        return mailBody;
    }

    // Firebase Analytics に現在の画面名を送る
    public void trackScreen2(String screenName) {
        // Null and empty names are not sent.
        if (screenName != null && !screenName.isEmpty()) {
            analytics.setCurrentScreen(this, screenName, null);
        }
    }

    // 会員カード取得（カープラス）
    public class CartPlusInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                // Both values are URL-encoded, so reserved characters such as "&" or "=" in an id
                // cannot break the query string.
                String member_id = URLEncoder.encode(params[0], "UTF-8");
                String client_id = URLEncoder.encode(params[1], "UTF-8");

                String p1 = URLEncoder.encode("client_id", "UTF-8") + "=" + client_id;
                String p2 = URLEncoder.encode("member_id", "UTF-8") + "=" + member_id;
                // The card info is fetched with a GET, with both parameters appended to the
                // resource URL.
                String urls = resources.getString(R.string.get_cart_plus_info) + "?" + p1 + "&" + p2;


                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

            }catch(IOException ex){
                // Any I/O failure becomes this fixed text. It is not JSON, so onPostExecute lands
                // in its JSONException branch and shows the error dialog.
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A reply without a "code" key also throws JSONException and shows the same error
                // dialog.
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");

                if(code.equals("200")){
                    cartStore.parse(json);

                    showProgress(false);

                    // The card fragment is created once and reused. An existing fragment is
                    // refreshed only while it is active, and it is pushed again in either case.
                    if(cartFragment2 == null) {
                        cartFragment2 = new PointFragment();
                        cartFragment2.setRootActivity(RootActivityImpl.this);
                    }else{
                        if(cartFragment2.active){
                            cartFragment2.refresh();
                            showProgress(false);
                        }
                    }
                    pushFragment(cartFragment2,"fragment_details_cart_plus");

                }else{

                    // ログイン画面が既にある場合は何もしない
                    if(cartLoginFragment != null) {
                        return;
                    }else {
                        cartLoginFragment = new PointFragment2();
                        cartLoginFragment.setRootActivity(RootActivityImpl.this);

                        pushFragment(cartLoginFragment,"MOVE_LOGIN_CART_PLUS");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_cart_plus);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    // ユーザ認証（カープラス）
    public class CartPlusLoginTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                StringBuffer sb = new StringBuffer();

                // The four fields are sent in this order as a form-encoded POST body, each
                // URL-encoded.
                String mail_address = URLEncoder.encode(params[0], "UTF-8");
                String password = URLEncoder.encode(params[1], "UTF-8");
                String client_id = URLEncoder.encode(params[2], "UTF-8");
                String mobile_number = URLEncoder.encode(params[3], "UTF-8");

                sb.append(URLEncoder.encode("mail_address", "UTF-8") + "=" + mail_address)
                        .append("&" + URLEncoder.encode("password", "UTF-8") + "=" + password)
                        .append("&" + URLEncoder.encode("client_id", "UTF-8") + "=" + client_id)
                        .append("&" + URLEncoder.encode("mobile_number", "UTF-8") + "=" + mobile_number);

                String urls = resources.getString(R.string.get_cart_plus_login);

                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();
                // setDoOutput(true) makes the connection a POST, and it must come before
                // getOutputStream().
                con.setDoOutput(true);
                // flush() sends the body before the reply is read. Reading first would send a
                // request with no body.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(sb.toString());
                wr.flush();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb2 = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb2.append(line);
                }

                result = sb2.toString();

            }catch(IOException ex){
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The progress indicator is stopped before parsing, so it also stops when the
                // reply is not JSON.
                showProgress(false);    // Stop loading process

                JSONObject json = new JSONObject(result);
                String code = json.getString("code");
                String member_id = "";

                if(code.equals("200")){
                    JSONObject resultJson = json.getJSONObject("result");

                    //以下のブロックで存在しないキーを参照した場合にエラーが発生する

                    //トークンとカープラス会員番号（member_id)取得
                    member_id = resultJson.getString("token");
                    SessionPrefs.getInstance(appContext).setTokenCartPlus(appId, member_id);
                    // A missing or null member_id is stored nowhere and becomes "". The info
                    // request is then made with an empty member_id.
                    if(!resultJson.isNull("member_id")){
                        member_id = resultJson.getString("member_id");
                        // Cart type "2" stores the id under a separate key. Every other value uses
                        // the cart plus key.
                        if(appSettings.getCartType().equals("2")){
                            SessionPrefs.getInstance(appContext).setMemberIdCartJoy(appId, member_id);
                        }else{
                            SessionPrefs.getInstance(appContext).setMemberIdCartPlus(appId, member_id);
                        }
                    }else{
                        member_id = "";
                    }

                    //カードプラス会員カードを取得
                    new CartPlusInfoTask().execute(member_id, resources.getString(R.string.cliend_id));

                }else{
                    String title = "";
                    String body = "";
                    String okButton = "";
                    //201 の場合は専用のエラーメッセージを表示する
                    if (code.equals("201")){
                        title = getString(R.string.dialog_error_title);
                        if (appSettings.getCartType().equals("2")) {
                            body = getString(R.string.error_201_cart_joy);
                        }else {
                            body = getString(R.string.error_201_cart_plus);
                        }
                        okButton = getString(R.string.dialog_button_close);
                        showAlertDialog(title, body, okButton);
                    } else if (code.equals("202")) {
                        title = getString(R.string.dialog_error_title);
                        body = getString(R.string.error_202_cart_plus);
                        okButton = getString(R.string.dialog_button_close);

                        showAlertDialog(title, body, okButton);
                    } else {
                        // API response error
                        title = getString(R.string.dialog_error_title);
                        body = getString(R.string.dialog_error_cart_plus);
                        okButton = getString(R.string.dialog_button_close);

                        showAlertDialog(title, body, okButton);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_cart_plus);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    // ポイントユニバ会員情報取得
    public class PointUnivaTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                StringBuffer sb = new StringBuffer();

                String p1 = URLEncoder.encode(params[0], "UTF-8");
                String p2 = URLEncoder.encode(params[1], "UTF-8");

                // The body is client_id then member_id. params[0] must be the client id and
                // params[1] the member id, which is the reverse of CartPlusInfoTask's argument
                // order.
                sb.append(URLEncoder.encode("client_id", "UTF-8") + "=" + p1)
                        .append("&" + URLEncoder.encode("member_id", "UTF-8") + "=" + p2);

                String urls=AppConfig.getInstance().getUnivaPointUrl();


                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();
                con.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(sb.toString());
                wr.flush();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb2 = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb2.append(line);
                }

                result = sb2.toString();

            }catch(IOException ex){
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");

                if(code.equals("200")){
                    // Only a 200 reply is parsed into cartPlusStore. The detail fragment is
                    // created once, refreshed while active, and pushed again.
                    cartPlusStore.parse(json);

                    showProgress(false);

                    if(pointUnivaDetailFragment == null) {
                        pointUnivaDetailFragment = new PointUnivaDetailFragment();
                        pointUnivaDetailFragment.setRootActivity(RootActivityImpl.this);
                    }else{
                        if(pointUnivaDetailFragment.active ){
                            pointUnivaDetailFragment.refresh();
                            showProgress(false);

                        }
                    }
                    pushFragment(pointUnivaDetailFragment,"fragment_point_univa_detail");

                }else{
                    // Any non-200 reply clears the stored id, so the next run starts without one.
                    SessionPrefs.getInstance(appContext).setIdPointUniva(appId, "");
                    // The entry screen is pushed only when it has not been created yet, and
                    // detailsOpen is reset only then.
                    if(pointUnivaFragment == null) {
                        pointUnivaFragment = new PointUnivaFragment();
                        pointUnivaFragment.setRootActivity(RootActivityImpl.this);
                        pushFragment(pointUnivaFragment,"MOVE_POINT_UNIVA");
                        detailsOpen = false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_univa);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    /**
     * WebViewクライアント
     */
    private class PageWebViewClient extends WebViewClient {

        private ProgressDialog progressDialog;

        public PageWebViewClient(){

        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // ページ読み込み開始時にぐるぐるを表示する
            if(progressDialog == null) {

                String message = resources.getString(R.string.dialog_load_message);

                progressDialog = new ProgressDialog(view.getContext());
                // ダイアログにメッセージを表示
                progressDialog.setMessage(message);
                // プログレスダイアログのスタイルを「くるくる」に設定
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            // show() runs on every page start, including redirects and pages loaded from
            // shouldOverrideUrlLoading.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ページ読み込み完了時にぐるぐるを非表示にする
            progressDialog.hide();

            // Show the text of the page's first code element as an alert
            view.loadUrl("javascript:var elem = " +
                    "document.getElementsByTagName('code')[0];" +
                    " if(elem) alert(elem.childNodes[0].nodeValue);");
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Reference twitter URL redirection
            if (linkUrl != null) {
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = linkUrl;
                }
            }
            view.loadUrl(url);
            // Returning true tells the WebView that navigation has been handled here, so every
            // link stays inside this view through the loadUrl above.
            return true;
        }

    }

    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The view is hidden on every alert, even an empty one. A non-empty message is handed
            // to introduceFragment.
            webView.setVisibility(View.INVISIBLE);
            if(message != null && message.length() != 0) {
                introduceFragment.showMessage(message);
            }
            // Returning true means the WebView shows no alert dialog of its own.
            return true;
        }
    }
}
