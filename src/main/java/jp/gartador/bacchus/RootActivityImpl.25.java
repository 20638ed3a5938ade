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

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import jp.gartador.bacchus.beacon.BeaconScanner;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.util.FragmentHelper;
import jp.gartador.bacchus.fragment.BaseDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.network.api.ApiClient;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.storage.SessionPrefs;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		BeaconScanner.BeaconListener, FragmentHelper.FragmentCallback,
		BaseDialogFragment.DismissListener, ApiClient.ResponseListener,
		ApiRequest.Callback {
	public boolean allowTemplateSwitch;

	public int currentFragmentIndex;

	public String appId;
	private String themeVersion;
	private static String deviceResolution;

	public static StampCardData appSettings3 = new StampCardData();
	public static DisplayStyle appCustomizeSettings = new DisplayStyle();
	public static AppConfig2 appSettings2 = new AppConfig2();
	public static DisplayStyle appState = new DisplayStyle();

	public static String appDataDir = null;
	public static String zipDir = null;
	public static String cacheDirPath = null;

	public static String themeName = null;
	public static String themeCode = null;
	private Context appContext;
	private int installedThemeVersion;
	ProgressDialog progressDialog;
	boolean refreshRequested;
	int commonVersion;
	int requiredTemplateSize;
	private float remoteBaseScore;
	private float remoteTemplateScore;
	private float localBaseScore;
	private float localTemplateScore;
	private int templateRetryCount;
	private int unzipRetryCount;
	private int latestThemeVersion;
	private File appDataFolder, downloadDir;
	private String dataUrl;
	private String baseThemeUrl;
	private String appsVersion;
	private String templateUrl;
	private String templateVersion;
	public static String languageCode;
	public static int timeoutMillis = 30000;

	public FooterFragment mainFragment;

	public boolean resumeFlag;
	int backStackDepth;
	public boolean isActive;
	public boolean isLoading;

	/**
	 * ドロワー
	 */
	public DrawerLayout drawerLayout;
	public NavigationDrawer customLayout;

	public CookieManager cookieManager;
	public final String logTag;
	public final int firstRequestCode;
	public final int secondRequestCode;
	public final int thirdRequestCode;
	public float widthScale;
	public float heightScale;

	public String currentUrl;
	public boolean dialogShowing;

	/**
	 * Rejects any zip entry whose canonical path would land outside destinationPath, such as a
	 * name containing "../", and it does so before anything is written. Because every header is
	 * checked first, one bad entry means no file from the archive is extracted. When
	 * destinationPath is null the check is skipped and the call goes straight to extractAll.
	 */
	private static void extractAllWithin(ZipFile zip, String destinationPath) throws ZipException {
		if (destinationPath != null) {
			File base = new File(destinationPath);
			try {
				String basePath = base.getCanonicalPath();
				for (Object header : zip.getFileHeaders()) {
					String name = ((FileHeader) header).getFileName();
					String target = new File(base, name).getCanonicalPath();
					// Appending the separator stops a sibling directory that shares the prefix
					// from passing, so "/data/app2" is not accepted under the base "/data/app".
					// The entry that resolves to the base itself is allowed.
					if (!target.equals(basePath) && !target.startsWith(basePath + File.separator)) {
						throw new ZipException("invalid entry: " + name);
					}
				}
			} catch (IOException e) {
				// A failure to canonicalise a path is rethrown as a ZipException, so callers only
				// ever have to catch that one type.
				throw new ZipException(e);
			}
		}
		zip.extractAll(destinationPath);
	}

	private class PageWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		public PageWebViewClient() {}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressDialog == null) {
				String message = resources
						.getString(R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressDialog.hide();
			// Runs after each page load. If the page has a <code> element, its first text node is
			// raised as a JS alert, and JsAlertChromeClient picks that alert up.
			String fixBlackScreenHackJs = "javascript:"
					+ "var elem = document.getElementsByTagName('code')[0]; "
					+ "if(elem) alert(elem.childNodes[0].nodeValue);";
			view.loadUrl(fixBlackScreenHackJs);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the exact Twitter authorize URL is redirected to linkUrl, and only when linkUrl
			// is set. Every other URL is loaded inside this WebView, and returning true keeps the
			// system browser from handling it.
			if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
				view.loadUrl(linkUrl);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	private class JsAlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url,
				String message, JsResult result) {
			// Every alert hides the WebView, even one with an empty message. The result is never
			// confirmed or cancelled here.
			webView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				dialogHelper.showAlert(message);
			}

			return true;
		}
	}

	public class ThemeDownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * requestParams[0] is the apps id, and each later element is the file prefix to fetch. A
		 * file is saved to the cache as "<prefix>_<appsId>.dat". For example, ("42",
		 * "app_setting") fetches and writes "app_setting_42.dat".
		 */
		protected String downloadThemeFiles(String... requestParams) {
			String appsId = requestParams[0];
			InputStream inputStream = null;

			OutputStream outputStream = null;
			HttpURLConnection connection = null;
			try {
				for (int i = 1; i < requestParams.length; i++) {

					String strURL = AppConfig.getInstance().getBaseUrl()
							+ AppConfig.getInstance().getConfigBaseUrl()
							+ appsId + "/" + requestParams[i] + "_" + appsId
							+ ".dat";
					String user = AppConfig.getInstance().getUserId();
					String pass = AppConfig.getInstance().getUserPass();
					URL url = new URL(strURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					String userpass = user + ":" + pass;
					String basicAuth = "Basic "
							+ Base64.encodeToString(userpass.getBytes(),
									Base64.NO_WRAP);
					
					connection.setRequestProperty("Authorization", basicAuth);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					// The content length is read before the response code. It is -1 when the
					// server does not send it.
					int fileUrlLength = connection
							.getContentLength();

					boolean responseOK = (connection.getResponseCode() == 200);
					
					// A non-200 answer for an "app_customize" file resets the customize settings
					// and goes on to the next file. For any other file a non-200 answer still
					// reads the stream, and getInputStream then throws.
					if (!responseOK
							&& requestParams[i].startsWith("app_customize")) {
						appCustomizeSettings.reset();
					} else {
						inputStream = connection.getInputStream();

						outputStream = new FileOutputStream(cacheDirPath + "/"
								+ requestParams[i] + "_" + appsId + ".dat");

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							// This gives a percentage of the declared length, so 512 of 1024 bytes
							// reports 50. If the length is 0, the long division throws
							// ArithmeticException, which the IOException catch does not handle.
							publishProgress((int) (total * 100 / fileUrlLength));
							outputStream.write(data, 0, count);
						}
						outputStream.flush();

						outputStream.close();
						inputStream.close();
					}

				}
				// These run only if every file downloaded without an IOException. One failure
				// skips both reloads and leaves the earlier static settings as they were.
				appSettings2 = loadAppSetting(appsId);
				appState = loadAppCustomize(appsId);

			} catch (IOException e) {
			}
			return null;
		}

		protected void handleThemeDownloadResult(String result) {
			// This is AsyncTask's own onPostExecute, which does nothing. Reload, settings and
			// language then run on the UI thread.
			super.onPostExecute(result);
			reloadAppData();
			loadSettings();
			initLanguage();
		}

		@Override
		protected String doInBackground(String... requestParams) {
			return downloadThemeFiles(requestParams);
		}

		@Override
		protected void onPostExecute(String result) {
			handleThemeDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class FileDownloadTask extends AsyncTask<String, Integer, String> {
		protected String downloadFiles(String... requestParams) {
			// Unlike ThemeDownloadTask, the apps id comes from the appId field. requestParams[0]
			// is ignored, because the loop still starts at index 1.
			String appsId = appId;
			InputStream inputStream = null;

			OutputStream outputStream = null;
			HttpURLConnection connection = null;

			try {
				for (int i = 1; i < requestParams.length; i++) {
					String strURL = AppConfig.getInstance().getBaseUrl()
							+ AppConfig.getInstance().getConfigBaseUrl()
							+ appsId + "/" + requestParams[i] + "_" + appsId
							+ ".dat";
					String user = AppConfig.getInstance().getUserId();
					String pass = AppConfig.getInstance().getUserPass();
					URL url = new URL(strURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					String userpass = user + ":" + pass;
					String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", basicAuth);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					boolean responseOK = (connection.getResponseCode() == 200);

					if (!responseOK
						&& requestParams[i].startsWith("app_customize")) {
					appCustomizeSettings.reset();
					} else {
						// Here the content length is read only after a 200 check, or for a
						// non-customize file.
						int fileUrlLength = connection.getContentLength();

						inputStream = connection.getInputStream();

						outputStream = new FileOutputStream(cacheDirPath + "/"
								+ requestParams[i] + "_" + appsId + ".dat");


						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							publishProgress((int) (total * 100 / fileUrlLength));
							outputStream.write(data, 0, count);
						}
						outputStream.flush();

						outputStream.close();
						inputStream.close();

					}

				}
				appSettings2 = loadAppSetting(appsId);
				appState = loadAppCustomize(appsId);
				// loadSettings runs here on the background thread, after the files are saved, and
				// before showUpdateCheck runs on the UI thread.
				loadSettings();

			} catch (IOException e) {
			}
			return null;
		}

		protected void handleDownloadResult(String result) {
			super.onPostExecute(result);
			showUpdateCheck();
		}

		@Override
		protected String doInBackground(String... requestParams) {
			return downloadFiles(requestParams);
		}

		@Override
		protected void onPostExecute(String result) {
			handleDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class CommonUnzipDoneTask extends AsyncTask<String, Integer, String> {

		/**
		 * Extraction errors are swallowed, and the finish handler marks the download as successful
		 * anyway.
		 */
		protected String extractCommonZipAgain(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/common.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleCommonZipResult(String result) {
			super.onPostExecute(result);
			// Dismisses the activity-level progressDialog, so it must have been shown before this
			// task finished. Otherwise the call hits a null.
			progressDialog.dismiss();
			SessionPrefs prefs = SessionPrefs
					.getInstance(RootActivityImpl.this);
			// The success flag is stored before the template download starts, so it is set even if
			// the template download then fails.
			prefs.setDownloadSuccess(appId, true);
			new TemplateDownloadTask().execute(dataUrl);
		}

		@Override
		protected String doInBackground(String... params) {
			return extractCommonZipAgain(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleCommonZipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class ZipExtractTask extends AsyncTask<String, Integer, String> {

		protected String extractCommonZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/common.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleCommonUnzipResult(String result) {
			super.onPostExecute(result);
			// When more than three unzip retries have failed, an error is shown instead of
			// starting another template unzip. ZipExtractTask never increments the count itself.
			if (unzipRetryCount > 3) {
				showNetworkErrorDialog();
			} else {
				new TemplateUnzipTask().execute();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractCommonZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleCommonUnzipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class TemplateUnzipTask extends AsyncTask<String, Integer, String> {

		protected String extractTemplateZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/template.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateUnzipResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (unzipRetryCount > 3) {
				showNetworkErrorDialog();
			} else {
				// The extracted folder is judged complete by total size. If it is smaller than
				// commonVersion + requiredTemplateSize, the folder is wiped, re-created and
				// extracted again from common.zip, and the retry counter goes up.
				if (getDirectorySize(appDataFolder) < commonVersion + requiredTemplateSize) {
					unzipRetryCount += 1;
					deleteRecursively(appDataFolder);
					appDataFolder.mkdir();
					new ZipExtractTask().execute();
				} else {
					// A newer template is handled before a newer base theme, and the base theme is
					// checked only when the template is current. When both are current, the final
					// state is stored and the download directory is deleted.
					if (remoteTemplateScore > localTemplateScore) {
						new ThemeUpdateDownloadTask().execute(templateUrl);
					} else {
						if (remoteBaseScore > localBaseScore) {
							new TemplateUpdateDownloadTask()
									.execute(baseThemeUrl);
						} else {
							showMessage("BASE_THEMA_REQUEST_START", (String) null);
							SessionPrefs stf = SessionPrefs.getInstance(RootActivityImpl.this);
							stf.setVersionThemeApp(appId, themeVersion);
							stf.setFinishDownload(appId, true);
							stf.setThemeId(appId, themeName);
							stf.setThemeColor(appId, themeCode);
							// A completed install resets the template retry counter.
							// unzipRetryCount is left as it is.
							templateRetryCount = 0;
							deleteRecursively(downloadDir);
						}
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateUnzipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the activity-level progressDialog, which the finish handlers then dismiss.
			// If this dialog is never shown, handlers that dismiss it would find null or a stale
			// dialog.
			progressDialog = new ProgressDialog(RootActivityImpl.this);
			progressDialog.setMessage(getResources().getString(R.string.dialog_error_unzip));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public class TemplateRetryUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractTemplateRetryZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/template.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateRetryResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (getDirectorySize(appDataFolder) < commonVersion + requiredTemplateSize) {
				// A size shortfall raises templateRetryCount, but the counter is set back to 0 at
				// the end of this method, so it never builds up across calls.
				templateRetryCount += 1;
				deleteRecursively(appDataFolder);
				appDataFolder.mkdir();
				new ZipExtractTask().execute();
			} else {
				if (remoteTemplateScore > localTemplateScore
						|| (latestThemeVersion > installedThemeVersion && allowTemplateSwitch)) {
					new ThemeUpdateDownloadTask().execute(templateUrl);
				} else {
					if (remoteBaseScore > localBaseScore) {
						new TemplateUpdateDownloadTask().execute(baseThemeUrl);
					} else {
						showMessage("BASE_THEMA_REQUEST_START", (String) null);
						SessionPrefs stf = SessionPrefs.getInstance(RootActivityImpl.this);
						stf.setFinishDownload(appId, true);
						stf.setThemeId(appId, themeName);
						stf.setThemeColor(appId, themeCode);
						deleteRecursively(downloadDir);
					}
				}
			}
			templateRetryCount = 0;
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateRetryZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateRetryResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class TemplateUpdateUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractTemplateUpdateZip(String... params) {
			// Update archives are read from appDataDir itself rather than zipDir. They are
			// extracted in place, and the zip is deleted from the cache afterwards.
			String zipFile = RootActivityImpl.appDataDir + "/template_update.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateUpdateResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			deleteCacheFile("template_update.zip");
			showMessage("BASE_THEMA_REQUEST_START", (String) null);
			SessionPrefs stf = SessionPrefs
					.getInstance(RootActivityImpl.this);
			stf.setVersionApp(appId, templateVersion);
			// The in-memory installed version is updated along with the stored one, so later
			// comparisons with latestThemeVersion in this session see the new value.
			installedThemeVersion = latestThemeVersion;
			stf.setVersionAppLocal(latestThemeVersion);
			stf.setFinishDownload(appId, true);
			stf.setThemeId(appId, themeName);
			stf.setThemeColor(appId, themeCode);
			templateRetryCount = 0;
			deleteRecursively(downloadDir);
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateUpdateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateUpdateResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class ThemeUpdateUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractThemeUpdateZip(String... params) {
			String zipFile = RootActivityImpl.appDataDir + "/theme_update.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleThemeUpdateResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			SessionPrefs stf = SessionPrefs
					.getInstance(appContext);
			// appsVersion has to be read before baseThemeUrl is built below, because it goes into
			// the URL path.
			appsVersion = stf.getVersionApp(appId);
			stf.setVersionThemeApp(appId, themeVersion);
			deleteCacheFile("theme_update.zip");
			if (remoteBaseScore > localBaseScore || (latestThemeVersion > installedThemeVersion && allowTemplateSwitch)) {
				// The update URL is built from path segments, for example
				// ".../apps_id/42/device_type/android/device_resolution/<res>/apps_version/<ver>/language/<lang>".
				// A null static value comes out as the text "null".
				baseThemeUrl = AppConfig.getInstance().getBaseUrl()
						+ AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId +
						"/device_type/android" +
						"/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion +
						"/language/" + languageCode;
				new TemplateUpdateDownloadTask().execute(baseThemeUrl);
			} else {
				showMessage("BASE_THEMA_REQUEST_START", (String) null);
				SessionPrefs activityPrefs = SessionPrefs.getInstance(RootActivityImpl.this);
				activityPrefs.setFinishDownload(appId, true);
				activityPrefs.setThemeId(appId, themeName);
				activityPrefs.setThemeColor(appId, themeCode);
				templateRetryCount = 0;
				deleteRecursively(downloadDir);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractThemeUpdateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleThemeUpdateResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
