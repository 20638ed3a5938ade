package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment;
import jp.gartador.bacchus.loader.PalletXmlLoader;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener,
        ApiRequest.Callback {
    public final String logTag;

    /**
     * 30 * 1000 = 30000 ms. The login and car-info connections set their own 10000 ms limits, so
     * they do not read this value.
     */
    public static int timeoutMillis = 30 * 1000;

    public IntroduceFragment introduceFragment;
    public WebFragment contentFragment;
    public OmiseSearchShopListFragment shopListFragment;
    public NavigationDrawer customLayout;
    public FileBitmapStore dataStore;

    public int retryCount;
    public boolean busyFlag;
    boolean pendingRefresh;
    boolean restored;
    public boolean launched;
    public boolean isActive;
    public boolean foreground;
    public boolean dialogShowing;

    public static UserResource userResource = new UserResource();
    public String appId;
    public boolean resourceLoaded;

    private String linkUrl;
    private WebView webView;
    public boolean debugLogEnabled;
    public boolean analyticsOptOut;

    public static String cacheDirPath = null;

    private Context appContext;

    Resources resources;

    /**
     * Posts car_no and phone_no as a form body to loginUrl. onPostExecute hands the raw response
     * and the original parameters to doAction, using the refresh variant when setRefreshMode(true)
     * was called.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        private String loginUrl = "";
        private JSONObject loginParams ;
        private boolean refreshing = false;
        LoginTask(String url, JSONObject params) {
            this.loginUrl = url;
            this.loginParams = params;
        }

        // ログイン処理のリフレッシュの場合
        public LoginTask setRefreshMode(boolean refreshFlag){
            // Returns this so the mode can be set in the same expression that creates and runs the
            // task.
            refreshing = refreshFlag;
            return this;
        }

        @Override
        protected String doInBackground(String... strings) {

            URL url = null;
            HttpsURLConnection urlConnection = null;
            StringBuilder outputStringBuilder = null;
            InputStream in = null;

            try {
                url = new URL(loginUrl);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                // NO_WRAP keeps the Base64 text on one line. A line break inside an HTTP header
                // value would corrupt the Authorization header.
                String basicAuth = "Basic " + Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
                // The language header is read per appId from SessionPrefs, so each app id can send
                // a different language.
                urlConnection.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                // Extra authentication headers are added after the fixed ones. If they use the
                // same names, they replace the earlier values.
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this, urlConnection);

                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);

                // リクエストのボディ設定
                String output = "&car_no=" + URLEncoder.encode(loginParams.getString("car_no"), "UTF-8") + "&phone_no=" + URLEncoder.encode(loginParams.getString("phone_no"), "UTF-8");

                if (!output.isEmpty() && !output.equals("")) {
                    // The body must be written and closed before getInputStream(), because reading
                    // the response ends the request phase of the connection.
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(output.getBytes());
                    os.flush();
                    os.close();
                }

                in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                outputStringBuilder = new StringBuilder();
                // for speed-up
                outputStringBuilder.ensureCapacity(urlConnection.getContentLength());

                int len = 0;
                char[] buffer = new char[1024];
                // read() returns -1 at end of stream, so ">= 0" keeps reading through any
                // zero-length reads. Only the first len chars of the buffer are appended, because
                // a short read leaves old data in the rest of it.
                while ((len = isw.read(buffer)) >= 0) {
                    outputStringBuilder.append(buffer, 0, len);
                }
                in.close();

            } catch (SocketTimeoutException e) {
            } catch (MalformedURLException error) {
            } catch (IOException error) {
            } catch (OutOfMemoryError error) {
                // An OutOfMemoryError while reading the response ends the whole process instead of
                // returning a partial body.
                System.exit(-1);
            }catch (JSONException jsone) {
                jsone.printStackTrace();
            } finally {

                if (outputStringBuilder != null) {
                    // メモリ開放
                    outputStringBuilder.trimToSize();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            // Every failure path (timeout, bad URL, I/O or JSON error) leaves the builder null or
            // empty, so the caller always gets "" and never null. Result handlers must treat "" as
            // "no response".
            if (outputStringBuilder == null || outputStringBuilder.length() == 0) {
                return "";
            }

            return outputStringBuilder.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // ログイン終了後のアクション実行
            if(!refreshing)
                doAction("DO_MYCAR_LOGIN_END" , result,loginParams);
            else
                doAction("DO_MYCAR_LOGIN_END_REFRESH" , result,loginParams);

        }
    }

    // 車両情報取得通信の非同期処理クラス
    public class CarInfoTask extends AsyncTask<String, Void, String> {
        private String requestType = "";
        private JSONObject carInfoParams;

        CarInfoTask(String process) {
            this.requestType = process;
        }


        @Override
        protected String doInBackground(String... args) {

            URL url = null;
            HttpsURLConnection urlConnection = null;
            StringBuilder outputStringBuilder = null;
            InputStream in = null;

            try {
                url = new URL(args[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                String basicAuth = "Basic " + Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this, urlConnection);

                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);

                // args[0] is the URL and args[1] a JSON string. If args[1] does not parse, the
                // JSONException is thrown before any request is sent, carInfoParams stays null,
                // and the task returns "".
                carInfoParams = new JSONObject(args[1]);


                in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                outputStringBuilder = new StringBuilder();
                // for speed-up
                outputStringBuilder.ensureCapacity(urlConnection.getContentLength());

                int len = 0;
                char[] buffer = new char[1024];
                while ((len = isw.read(buffer)) >= 0) {
                    outputStringBuilder.append(buffer, 0, len);
                }
                in.close();

            } catch (SocketTimeoutException e) {
            } catch (MalformedURLException error) {
            } catch (IOException error) {
            } catch (OutOfMemoryError error) {
                System.exit(-1);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            } finally {

                if (outputStringBuilder != null) {
                    // メモリ開放
                    outputStringBuilder.trimToSize();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            if (outputStringBuilder == null || outputStringBuilder.length() == 0) {
                return "";
            }

            return outputStringBuilder.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 通信終了後のアクション実行
            if (requestType.equals("GET_INFO_CAR")) {
                // Only these three request types lead to an action. Any other value finishes
                // silently, with no message or follow-up action.
                doAction("MYCAR_GET_INFO_CAR_END", result,carInfoParams);
            }
            else if (requestType.equals("GET_INFO_CAR_UPDATE")) {
                // Processing after data update
                showMessage("MYCAR_GET_INFO_CAR_UPDATE_END", result);
            }
            else if (requestType.equals("GET_INFO_CAR_REFRESH_UPDATE")) {
                // Processing after refresh
                showMessage("MYCAR_GET_INFO_CAR_REFRESH_END", result);
            }

        }
    }


    /**
     * args[0] is the JSON request body and args[1] a decimal integer passed to parseResources. Any
     * exception, including a non-numeric args[1], is swallowed, and null is always returned.
     */
    public class PaymentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String tempBasicAuth = "";
            try {
                tempBasicAuth = android.util.Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                // The unread-items URL is built by joining the base URL and the path with no
                // separator, so one of the two configured values must supply the slash.
                String url = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserUnreadUrl();
                String payToken = SessionPrefs.getInstance(RootActivityImpl.this).getAppToken(appId);
                String payUserId = SessionPrefs.getInstance(RootActivityImpl.this).getUserId(appId);
                String bacchusHeader = "Basic " + tempBasicAuth;
                RequestBody body = RequestBody.create(JSON, args[0]);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("authorization" , bacchusHeader)
                        .addHeader("content-type" , "application/json")
                        .addHeader("language", SessionPrefs.getInstance(appContext).getLanguage(appId))
                        .addHeader("x-omise-app-access-token", payToken)
                        .addHeader("x-omise-app-users-id", payUserId)
                        .post(body)
                        .build();
                okhttp3.Response response = client.newCall(request).execute();
                JSONObject paymentJSON = null;
                // The response body is parsed as XML and converted to JSON before it is passed to
                // parseResources.
                paymentJSON = XML.toJSONObject(response.body().string());

                // userResource is static and shared by every activity instance. It is cleared
                // first so the parse replaces its children instead of adding to them.
                userResource.clearChildren();
                userResource.parseResources(paymentJSON, Integer.parseInt(args[1]));

            }catch(Exception e){}

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The flag is false while the task runs. onPostExecute sets it back to true even when
            // the request or the parse failed.
            resourceLoaded = false ;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            resourceLoaded = true ;
            Handler handler = new Handler();
            // Fragments are refreshed 200 ms after completion, not immediately. The isFinishing()
            // check skips the refresh if the activity is closing by then.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()){
                        return;
                    }
                    refreshFragments();
                }

            }, 200);
        }
    }

    /**
     * JavaScript用ChromeWebViewClient
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden as soon as any alert arrives, even an empty one, so the page
            // is not left on screen after the code is extracted.
            webView.setVisibility(View.INVISIBLE);

            if (message != null && message.length() != 0) {
                // callbackメソッド呼び出し
                introduceFragment.onTwitterPinEntered(message);
            }

            return true;
            // このようにJsResultをtrueにして返すと、ダイアログは表示されない
        }
    }
    /**
     * ページ取得用WebViewClient
     *
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // Runs script in the loaded page. If a <code> element exists, its first text node is
            // raised as a JavaScript alert, which JsAlertChromeClient receives as the message.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is created once, on the first page start, and reused for later loads.
            // onPageFinished assumes onPageStarted has already run, because it calls hide()
            // without a null check.
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebView内でURLを開く
            String webViewUrl = url;

            // Only this exact URL is swapped for linkUrl, and only when linkUrl has been set.
            // Every other URL loads unchanged.
            if (linkUrl != null && webViewUrl.equals("https://twitter.com/oauth/authorize")) {
                webViewUrl = linkUrl;
            }

            view.loadUrl(webViewUrl);

            // Returning true tells the WebView the load has been handled here, so links stay
            // inside this WebView instead of opening another app.
            return true;
        }
    }
}
