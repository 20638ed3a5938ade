/*
 * Drives Twitter's OAuth login and the status post through a LoaderManager, using one
 * TwitterLoader per step. startLogin requests a request token, and handleResponse keeps it and
 * gives the authorize URL to the Listener. After setVerifier and requestAccessToken, the access
 * token is encrypted and stored in preferences keyed by app id, and then sendStatus posts the
 * message. requestType and the token fields are shared between the method that starts a loader and
 * handleResponse, so the steps must run in that order on one instance. The listener must be set
 * before a response arrives.
 */
package jp.gartador.bacchus.network.twitter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.model.AppConfig;

public class TwitterSender implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Must be a RootActivityImpl, because the constructor casts it; its loader manager, resources
     * and preferences are used throughout.
     */
    private FragmentActivity host;

    private String logTag = "PalletTwitterSender";

    /**
     * onCreateLoader increments this for every loader it creates, so the next step's initLoader
     * gets a new id instead of reusing a finished loader.
     */
    private int loaderId = 100000;

    /**
     * Called without a null check in handleResponse, so it has to be set before the first
     * response.
     */
    private Listener listener = null;

    private String consumerKey = "";
    private String consumerSecret = "";
    /**
     * Set from each response and read by onCreateLoader when it builds the next request.
     */
    private String token = "";
    private String tokenSecret = "";
    private String verifier = "";
    private String message = "";

    /**
     * One of LOGIN, GET_TOKEN or SEND_MESSAGE; handleResponse branches on it.
     */
    private String requestType;

    private Resources resources;

    RootActivityImpl activity;

    public TwitterSender(FragmentActivity host, String message) {
        this.host = host;
        resources = host.getResources();
        activity = (RootActivityImpl)host;
        this.message = message;
    }

    public interface Listener {
        void onAuthorizeUrl(String s);
        void onFailure();
        void onRetry();
    }

    /**
     * The titles fall back to fixed text when host is null; the OK button calls onRetry when a
     * listener is set.
     */
    private void showDialog(String message, boolean isError) {
        String title;
        Resources res;
        if (!isError) {
            if (host == null) {
                title = "確認";
            } else {
                res = host.getResources();
                title = res.getString(R.string.dialog_confirm_title);
            }
        } else {
            if (host == null) {
                title = "エラー";
            } else {
                res = host.getResources();
                title = res.getString(R.string.dialog_error_title);
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(host);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) { listener.onRetry(); }
            }
        });
        alert.show();
    }


    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Seconds since the epoch, used as oauth_timestamp.
     */
    private static int timestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    //Twitterログイン画面のリクエスト発行
    public void startLogin() {
        String endpoint = "https://api.twitter.com/oauth/request_token";
        requestType = "LOGIN";

        consumerKey = AppConfig.getInstance().getTwitterKey();
        consumerSecret = AppConfig.getInstance().getTwitterSecret();
        // The request token call is signed only with the consumer pair, so any earlier token state
        // is cleared here.
        token = "";
        tokenSecret = "";

        Bundle bundle = new Bundle();
        bundle.putString("url", endpoint);
        bundle.putString("REQUEST", requestType);

        this.host.getSupportLoaderManager().initLoader(loaderId, bundle, this);
    }

    //レスポンスから認証画面のリクエストをとる処理
    public void handleResponse(Loader<String> loader, String response) {
        // Destroyed first so that the next step starts a new loader.
        this.host.getSupportLoaderManager().destroyLoader(loader.getId());
        // A null response means the loader's request failed; both the error dialog and onFailure
        // run.
        if (response == null) {
            System.out.println("arg1 null");
            showDialog(host.getResources().getString(R.string.twitter_share_error), true);
            listener.onFailure();
            return;
        }

        if (requestType.equals("LOGIN")) {
            // Expects the body to begin with oauth_token=A&oauth_token_secret=B, which gives token
            // A and secret B; if the first two parts have no =, this throws.
            String[] split = response.split("&");
            token = split[0].split("=")[1];
            tokenSecret = split[1].split("=")[1];
            // The authorize URL carries the request token that was just received.
            String embedUrl = "https://twitter.com/oauth/authorize?oauth_token=" + split[0].split("=")[1];
            listener.onAuthorizeUrl(embedUrl);
        } else if (requestType.equals("GET_TOKEN")) {
            System.out.println("GET_TOKEN");
            String[] split = response.split("&");
            token = split[0].split("=")[1];
            tokenSecret = split[1].split("=")[1];

            //AppIdでプリファレンス区別
            String prefName = AppConfig.getInstance().getPrefKey()  + "_" + this.activity.appId;
            SharedPreferences pref = host.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            CipherUtil tokenCipher = new CipherUtil(host);
            // Each value is encrypted and then has its string bytes Base64-encoded; sendStatus
            // undoes both steps.
            String encryptedToken = tokenCipher.encrypt(host, token);

            CipherUtil secretCipher = new CipherUtil(host);
            String encryptedTokenSecret = secretCipher.encrypt(host, tokenSecret);

            String base64Token = Base64.encodeToString(encryptedToken.getBytes(), Base64.DEFAULT);
            String base64TokenSecret = Base64.encodeToString(encryptedTokenSecret.getBytes(), Base64.DEFAULT);

            editor.putString("OAUTH_TOKEN", base64Token);
            editor.putString("OAUTH_TOKEN_SECRET", base64TokenSecret);
            editor.apply();
            // apply updates the in-memory preferences at once, so sendStatus can read the new
            // token back immediately.
            sendStatus();
        } else if (requestType.equals("SEND_MESSAGE")) {
            // The OK button on this success dialog also calls onRetry.
            showDialog(host.getResources().getString(R.string.sns_share_success), false);
        }
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    //アクセス許可してもらった後、トークン取得のリクエストを発行
    public void requestAccessToken() {
        // Relies on the token and secret from the LOGIN response, on the verifier from
        // setVerifier, and on the consumer pair set in startLogin.
        String endpoint = "https://api.twitter.com/oauth/access_token";
        System.out.println("GET_TOKEN_REQUEST");
        requestType = "GET_TOKEN";
        Bundle bundle = new Bundle();
        bundle.putString("url", endpoint);
        bundle.putString("REQUEST", requestType);

        this.host.getSupportLoaderManager().initLoader(loaderId, bundle, this);
    }

    //メッセージを投稿するリクエストを発行
    public void sendStatus() {
        // Reloads the consumer pair and the stored tokens, so it also works on an instance that
        // never went through login.
        String endpoint = "https://api.twitter.com/1.1/statuses/update.json";
        requestType = "SEND_MESSAGE";

        consumerKey = AppConfig.getInstance().getTwitterKey();
        consumerSecret = AppConfig.getInstance().getTwitterSecret();

        //AppIdでプリファレンス区別
        String prefName = AppConfig.getInstance().getPrefKey()  + "_" + this.activity.appId;
        SharedPreferences pref = this.host.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String base64Token = pref.getString("OAUTH_TOKEN", null);
        if (base64Token != null && base64Token.length() > 0) {
            byte[] bytes = Base64.decode(base64Token,Base64.DEFAULT);
            String decode = new String(bytes);
            CipherUtil c = new CipherUtil(host);
            token = c.decrypt(host, decode);
        }
        String base64TokenSecret = pref.getString("OAUTH_TOKEN_SECRET", null);
        if (base64TokenSecret != null && base64TokenSecret.length() > 0) {
            byte[] bytes = Base64.decode(base64TokenSecret,Base64.DEFAULT);
            String decode = new String(bytes);
            CipherUtil c = new CipherUtil(host);
            tokenSecret = c.decrypt(host, decode);
        } else {
            token = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", endpoint);
        bundle.putString("REQUEST", requestType);

        this.host.getSupportLoaderManager().initLoader(loaderId, bundle, this);
    }

    //ローダー作成（リクエスト用パラメータを作成する処理）
    @Override
    public Loader<String> onCreateLoader(int arg0, Bundle arg1) {
        // All three steps pass a bundle; with none, no loader is created.
        if (arg1 != null) {
            loaderId++;
            String endpoint = arg1.getString("url");
            String requestType = arg1.getString("REQUEST");
            SortedMap<String, String> params = new TreeMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp", String.valueOf(timestamp()));
            // Math.random gives a different decimal string for each request as the nonce.
            params.put("oauth_nonce", String.valueOf(Math.random()));
            params.put("oauth_version", "1.0");
            // The token is signed for every step except LOGIN, and the verifier only for the
            // access token exchange.
            if (!requestType.equals("LOGIN")) {
                params.put("oauth_token", token);
            }
            if (requestType.equals("GET_TOKEN")) {
                params.put("oauth_verifier", verifier);
            }
            boolean withStatus = false;
            if (requestType.equals("SEND_MESSAGE")) {
                // status is signed in encoded form, while the raw message goes to the loader for
                // the query string.
                String statusText = urlEncode(message);
                params.put("status", statusText);
                withStatus = true;
            }
            // The loader receives this map itself and changes it while signing.
            return new TwitterLoader(host, endpoint, params, withStatus, message, tokenSecret);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String response) {
        handleResponse(loader, response);
    }

    @Override
    public void onLoaderReset(Loader<String> arg0) {

    }

}
