package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import jp.gartador.bacchus.beacon.BeaconManager;
import jp.gartador.bacchus.common.custom_layout.CustomLayout;
import jp.gartador.bacchus.common.helper.FragmentHelper;
import jp.gartador.bacchus.fragment.DismissibleFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.network.api.ApiClient;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.storage.SessionPrefs;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener, FragmentHelper.FragmentCallback, DismissibleFragment.DismissListener,
        ApiClient.ResponseListener, ApiRequest.Callback {

    public static int timeoutMillis = 30000;
    public static StampCardData appSettings3  = new StampCardData();

    public  DrawerLayout drawerLayout;
    public CustomLayout customLayout;
    public String appId;
    public CookieManager cookieManager;
    public static String appDataDir = null;
    public static String zipDir = null;
    public boolean downloadInProgress;
    public final String logTag;
    private Context appContext;
    public boolean featureEnabled;
    public final int requestCodeStorage;
    private int networkErrorCount;
    int templateVersion;
    int templateUpdateVersion;
    int themeUpdateVersion;
    int backStackDepth;
    boolean sessionFlag;
    ProgressDialog progressDialog;
    String remoteFileName;
    private File templateFile;
    private File commonFile;
    private String baseThemeUrl;
    String apiBaseUrl;
    private String dataUrl;
    private String templateUrl;
    int commonVersion;
    private String commonDownloadUrl;


    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jSresult ) {
            RootActivityImpl.this.webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.introduceFragment.onCodeReceived(message);
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }
        @Override
        public void onPageFinished(WebView webView, String url) {
            progressDialog.hide();
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; " +
                    "if(elem) alert(elem.childNodes[0].nodeValue);");
        }
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            if (this.progressDialog == null) {
                String dialogLoadMessage = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(dialogLoadMessage);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            this.progressDialog.show();
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            if (RootActivityImpl.this.linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                webView.loadUrl(RootActivityImpl.this.linkUrl);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }
    }

    public class TemplateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(),
                        Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                templateVersion = Integer.parseInt(headersSplitting[1]);

                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(zipDir+"/template.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    outputStream.write(tempByteArray, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                        Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                        if (!templateFile.exists()) {
                            new TemplateDownloadTask().execute(dataUrl);
                        }
                }else {
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(zipDir + "/template.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new TemplateRetryUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new TemplateDownloadTask().execute(dataUrl);
                }
            }
        }
    }

    public class TemplateUpdateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                templateUpdateVersion = Integer.parseInt(headersSplitting[1]);

                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(appDataDir + "/template_update.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    fileOutput.write(tempByteArray, 0, read);
                }
                fileOutput.flush();
                fileOutput.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (commonFile.exists()) {
                        new TemplateUpdateDownloadTask().execute(new String[]{templateUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(appDataDir + "/template_update.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new TemplateUpdateUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new TemplateUpdateDownloadTask().execute(new String[]{templateUrl});
                }
            }
        }
    }

    public class ThemeUpdateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                themeUpdateVersion = Integer.parseInt(headersSplitting[1]);
               InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(appDataDir + "/theme_update.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    fileOutput.write(tempByteArray, 0, read);
                }
                fileOutput.flush();
                fileOutput.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (commonFile.exists()) {
                        new ThemeUpdateDownloadTask().execute(new String[]{baseThemeUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(appDataDir + "/theme_update.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new ThemeUpdateUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new ThemeUpdateDownloadTask().execute(new String[]{baseThemeUrl});
                }
            }
        }
    }
    public class CommonDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... commonUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(commonUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();
                InputStream inputStream = connection.getInputStream();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                commonVersion = Integer.parseInt(headersSplitting[1]);

                OutputStream outputStream = new FileOutputStream(zipDir + "/" + "common" + ".zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    outputStream.write(tempByteArray, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (!commonFile.exists()) {
                        new CommonDownloadTask().execute(new String[]{commonDownloadUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(zipDir + "/common.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new CommonUnzipDoneTask().execute(new String[]{"/registration_id"});
                }else{
                    new CommonDownloadTask().execute(commonDownloadUrl);
                }
            }
        }
    }
}
