package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.shopdetails.EditShopFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment;
import jp.gartador.bacchus.loader.PalletXmlLoader;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback, BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiRequest.Callback {
    public static StampCardData appSettings3 = new StampCardData();
    public static String cacheDirPath = null;
    /**
     * timeoutMillis is a shared static default of 30 s. The tasks shown set their own timeouts
     * instead of reading it.
     */
    public static int timeoutMillis = 30000;
    public CookieManager cookieManager;
    private Context appContext;
    public NavigationDrawer customLayout;
    public boolean dialogShowing;
    public boolean firstLaunch;
    public boolean databaseChecked;
    public boolean flagF;
    boolean flagR;
    public boolean flagH;
    public String lastReviewText;
    public boolean detailsOpen;
    public EditShopFragment fragmentAx;
    public OmiseSearchMapFragment fragmentAv;
    public float touchStartX;
    public float touchStartY;
    public FileBitmapStore dataStore;
    public int retryCount;
    public boolean flagI2;

    public String appId;

    public final String logTag;

    private class JsAlertChromeClient extends WebChromeClient {
        private JsAlertChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            // Any JS alert hides the WebView (visibility 4 is INVISIBLE). The message is forwarded
            // only when it is non-empty.
            RootActivityImpl.this.webView.setVisibility(4);
            if (!(message == null || message.length() == 0)) {
                RootActivityImpl.this.introduceFragment.showAlert(message);
            }
            // Returning true without calling result.confirm() or cancel() leaves the JS alert call
            // unresolved.
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            this.progressDialog.hide();
            // After each page loads, the text of the first <code> element is raised as a JS alert.
            // JsAlertChromeClient then picks up that text.
            view.loadUrl("javascript:var elem = document.getElementsByTagName(\'code\')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog is created once, on the first page start, and reused for later
            // pages.
            if (this.progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(view.getContext());
                this.progressDialog.setMessage(message);
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When linkUrl is set, the fixed Twitter authorize address is swapped for linkUrl.
            // Every other URL loads in this same WebView rather than an external browser.
            if (RootActivityImpl.this.linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = RootActivityImpl.this.linkUrl;
            }
            view.loadUrl(url);
            return true;
        }
    }

    public class LoginTask2 extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... data) {
            try {
                // This builds a form-encoded body from the first four arguments in this order:
                // mail address, password, client id, mobile number. Fewer than four arguments
                // throws ArrayIndexOutOfBoundsException.
                String data2 = new StringBuffer().append(URLEncoder.encode("mail_address", "UTF-8") + "=" + URLEncoder.encode(data[0], "UTF-8")).append("&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(data[1], "UTF-8")).append("&" + URLEncoder.encode("client_id", "UTF-8") + "=" + URLEncoder.encode(data[2], "UTF-8")).append("&" + URLEncoder.encode("mobile_number", "UTF-8") + "=" + URLEncoder.encode(data[3], "UTF-8")).toString();
                URLConnection conn = new URL(AppConfig.getInstance().getUserLoginUrl()).openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data2);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return sb.toString();
                    }
                    sb.append(line);
                }
            } catch (IOException e) {
                // A network failure returns the literal "error connect". That string is not JSON,
                // so onPostExecute falls into its JSONException branch and shows the generic
                // error.
                return "error connect";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                RootActivityImpl.this.showProgress(false);
                // The response body is parsed twice, once for "code" and again for "result".
                String code = new JSONObject(result).getString("code");
                if (code.equals("200")) {
                    Bundle bParams;
                    JSONObject result2 = new JSONObject(result).getJSONObject("result");
                    // The token is stored before user_info is checked. When user_info is null,
                    // idUser stays "" and is still passed to PointUnivaTask.
                    SessionPrefs.getInstance(RootActivityImpl.this.appContext).setTokenUniva(RootActivityImpl.this.appId, result2.getString("univa_token"));
                    String idUser = "";
                    if (!result2.isNull("user_info")) {
                        JSONObject userInfo = result2.getJSONObject("user_info");
                        idUser = userInfo.getString("id");
                        SessionPrefs.getInstance(RootActivityImpl.this.appContext).setIdPointUniva(RootActivityImpl.this.appId, idUser);
                    }
                    // If details were open, the saved review text is logged as a move_web event
                    // and the flag is cleared. Otherwise the point lookup runs instead.
                    if (RootActivityImpl.this.detailsOpen) {
                        bParams = new Bundle();
                        bParams.putString("MOVE_URL", RootActivityImpl.this.lastReviewText);
                        RootActivityImpl.this.logEvent("RootActivity", "move_web", bParams);
                        RootActivityImpl.this.detailsOpen = false;
                    } else {
                        PointUnivaTask task = new PointUnivaTask();
                        task.execute(new String[]{AppConfig.getInstance().getClientIdUniva(), idUser});
                    }
                } else if (code.equals("201")) {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.error_201_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                } else if (code.equals("202")) {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.error_202_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                } else {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.dialog_error_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.dialog_error_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
            }
        }
    }

    class ShopDatabaseDownloadTask extends AsyncTask<Void, Integer, File> {
        private ProgressDialog progressDialog;

        ShopDatabaseDownloadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(RootActivityImpl.this);
            this.progressDialog.setMessage(RootActivityImpl.this.getResources().getString(R.string.app_search_update_database_text));
            this.progressDialog.setMax(100);
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;
            try {
                String userId = AppConfig.getInstance().getUserId();
                String userPass = AppConfig.getInstance().getUserPass();
                String url = AppConfig.getInstance().getBaseUrl() + RootActivityImpl.this.getResources().getString(R.string.csv_url);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // The Basic credentials are userId:userPass encoded in Base64. Flag 2 is
                // Base64.NO_WRAP, which keeps the header on a single line.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userId + ":" + userPass).getBytes(), 2));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoInput(true);
                // setDoOutput(true) is set even though this is a GET with no body written.
                connection.setDoOutput(true);
                input = connection.getInputStream();
                // The file goes under the static cacheDirPath. If that path was never set, the
                // file path becomes "null/shop_db.csv".
                String filePath = RootActivityImpl.cacheDirPath + "/shop_db.csv";
                output = new FileOutputStream(filePath);
                long total = (long) connection.getContentLength();
                long count = 0;
                byte[] data = new byte[1024];
                while (true) {
                    int read = input.read(data);
                    if (read == -1) {
                        break;
                    }
                    count += (long) read;
                    // Progress is count * 100 / total; with 512 of 2048 bytes read that is 25. If
                    // the server sends no Content-Length, getContentLength() returns -1 and the
                    // value comes out negative.
                    publishProgress(new Integer[]{Integer.valueOf((int) ((100L * count) / total))});
                    output.write(data, 0, read);
                }
                input.close();
                output.close();
                file = new File(filePath);
            } catch (IOException e) {
                // a failed download yields null, which makes onPostExecute start again
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            this.progressDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(File downloadFile) {
            super.onPostExecute(downloadFile);
            if (downloadFile != null) {
                RootActivityImpl.this.importCsvFile(downloadFile);
                // The follow-up steps run only while databaseChecked is false. The CSV itself is
                // imported on every successful download.
                if (!RootActivityImpl.this.databaseChecked) {
                    // Favorites are saved before startSettingsLoad runs, and only when the
                    // isUpdateOmise flag is set.
                    if (SessionPrefs.getInstance(RootActivityImpl.this.getApplicationContext()).isUpdateOmise()) {
                        RootActivityImpl.this.saveFavorites();
                    }
                    RootActivityImpl.this.startSettingsLoad();
                }
                // The dialog is dismissed only when a download succeeds. onPreExecute never shows
                // it here, so this branch does nothing unless other code shows it.
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                    return;
                }
                return;
            }
            // A null file means the download threw, and a fresh task is started at once. The retry
            // has no limit and no delay, so an unreachable server keeps it looping.
            new ShopDatabaseDownloadTask().execute(new Void[0]);
        }
    }

    public class HttpPostTask extends AsyncTask<String, Void, String> {
        private String url ="";
        private String body;
        HttpPostTask(String url, String body) {
            this.url = url;
            this.body = body;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RootActivityImpl.this.showProgress( true );
        }
        @Override
        protected String doInBackground(String... data) {
            URL url = null;
            HttpsURLConnection conn = null;
            StringBuilder sb = null;
            String result = "";
            try {
                url = new URL(new String(this.url));
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                String userId = AppConfig.getInstance().getUserId();
                String userPass = AppConfig.getInstance().getUserPass();


                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userId+":"+userPass).getBytes(), Base64.NO_WRAP));
                // The language header is read from SessionPrefs for the current appId.
                conn.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                // The extra auth headers are added after Basic auth, so any header PalletXmlLoader
                // sets with the same name overrides the earlier one.
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this , conn);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);
                //パラメータ
                if(!this.body.isEmpty()&&!this.body.equals("")) {
                    OutputStream os = conn.getOutputStream();
                    os.write(this.body.getBytes());
                    os.flush();
                    os.close();
                }
                InputStream is = conn.getInputStream();
                // getContentLength() is only a capacity hint. A value of -1, meaning the length is
                // unknown, leaves the capacity unchanged.
                int bufLen = conn.getContentLength();
                InputStreamReader isr = new InputStreamReader(is);
                sb = new StringBuilder();
                sb.ensureCapacity(bufLen);
                char[] buf = new char[1024];
                while (true) {
                    int num = isr.read(buf);
                    if (num < 0) {
                        break;
                    }
                    sb.append(buf, 0, num);
                }
                is.close();
            } catch (SocketTimeoutException e) {
                // a timeout discards whatever was read
                sb = null;
            } catch (MalformedURLException e) {
                // keeps whatever was read so far
            } catch (IOException e) {
                // keeps whatever was read so far
            } catch (OutOfMemoryError e) {
                // Running out of memory while buffering the response ends the whole process
                // instead of returning.
                System.exit(-1);
            } finally {
                if (sb != null) {
                    sb.trimToSize();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A null or empty buffer leaves result as "" rather than null. The caller therefore
            // always receives a non-null string.
            if (sb != null && sb.length() != 0) {
                result = sb.toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The response is delivered under the fixed key "DO_MYCAR_UPDATE_LIST_END", whatever
            // URL was posted to, and the original body is passed along as the extra argument.
            RootActivityImpl.this.onResponseReceived("DO_MYCAR_UPDATE_LIST_END", result, (Object) this.body);

        }
    }

}
