/*
 * Runs one HTTPS POST on a background thread through the androidx loader framework and returns the
 * response text as a String. The constructor captures the URL, body and Basic-auth credentials.
 * When the loader starts, forceLoad runs loadInBackground, which calls fetch, and the result is
 * returned through deliverResult. The context must be a RootActivityImpl, because its appId keys
 * every SessionPrefs lookup for the language header and for the token and user-id headers set by
 * setAuthHeaders.
 */
package jp.gartador.bacchus.loader;

import android.content.Context;
import android.util.Base64;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class PalletXmlLoader extends AsyncTaskLoader<String>{
    private final String logTag = "PalletXMLLoader";
    private final String url;
    private String body;
    private String username;
    private String password;

    private Context context = null;
    RootActivityImpl activity;

    public PalletXmlLoader(Context context, String url, String body, String username, String password) {
        super(context);
        this.url = url;
        this.body = body;
        this.username = username;
        this.password = password;
        this.context = context;
        // The cast throws ClassCastException for any other kind of Context.
        activity = (RootActivityImpl)this.context;
    }
    //認証情報をヘッダに追加
    public static void setAuthHeaders(Context context, HttpsURLConnection conn){
        // Static so other connection code can reuse it. Each header is set only when its stored
        // value is non-null and non-empty, so a missing token or user id just leaves that header
        // off.
        RootActivityImpl activity = (RootActivityImpl)context;
        String appToken = SessionPrefs.getInstance(context).getAppToken(activity.appId);
        String userId = SessionPrefs.getInstance(context).getUserId(activity.appId);
        if( appToken != null && !appToken.equals("") ){
            conn.setRequestProperty("x-omise-app-access-token", appToken);
        }
        if( userId != null && !userId.equals("") ){
            conn.setRequestProperty("x-omise-app-users-id", userId);
        }
    }
    //HTTPアクセス自体はここで実行
    public String fetch(){
        HttpsURLConnection connection = null;
        InputStream in = null;
        InputStreamReader isr = null;
        StringBuilder oveallResponse = null;
        String appToken = SessionPrefs.getInstance(context).getAppToken(activity.appId);
        String userId = SessionPrefs.getInstance(context).getUserId(activity.appId);

        try {
            //コネクション確立処理
            URL urlObj = new URL(url);
            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setRequestMethod("POST");
            //認証情報設定
            connection.setRequestProperty("Authorization", "Basic "+ Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            //言語指定
            connection.setRequestProperty("language", SessionPrefs.getInstance(context).getLanguage(activity.appId));
            //認証情報をヘッダに設置
            setAuthHeaders(context, connection);

            // Set to POST
            connection.setDoOutput(true);
            // Both limits are 10,000 ms. A connect or read that runs longer raises
            // SocketTimeoutException, which is caught below and yields an empty result.
            connection.setConnectTimeout(10*1000);
            connection.setReadTimeout(10*1000);
            connection.setUseCaches(true);

            // With an empty body no output stream is opened, so the POST goes out without a body.
            if (!body.isEmpty() && !body.equals("")) {
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes());
                os.flush();
                os.close();
            }

            in = connection.getInputStream();
            // getContentLength is -1 when the server sends no length. ensureCapacity ignores
            // non-positive values, so the builder then grows as data arrives.
            int transSize = connection.getContentLength();

            isr = new InputStreamReader(in);
            oveallResponse = new StringBuilder();
            oveallResponse.ensureCapacity(transSize);
            final char buffer[] = new char[1024];
            int size;

            // read returns -1 only at the end of the stream, so the loop copies chunks of up to
            // 1024 chars until the server ends the body.
            while ((size = isr.read(buffer)) >= 0) {
                oveallResponse.append(buffer, 0, size);
            }
            in.close();
            oveallResponse.trimToSize();
        } catch( SocketTimeoutException e ){
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
            // Running out of memory while buffering ends the whole process instead of returning.
            System.exit(-1);
        } finally {
            if( oveallResponse != null ){ oveallResponse.trimToSize(); }
            if( connection != null ){ connection.disconnect(); }
        }
        // Callers get an empty string, not null, both for a failed request and for an empty
        // response, so the two cases look the same.
        return ( oveallResponse != null && oveallResponse.length() != 0 ) ? oveallResponse.toString() : "";

    }

    public void deliverString(String response) {
        try {
            // Any exception thrown while delivering the result is discarded.
            super.deliverResult(response);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void deliverResult(String data){
        deliverString(data);
    }

    @Override
    public String loadInBackground() {
        return fetch();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // No result is cached, so every start, including a restart, sends the request again.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
