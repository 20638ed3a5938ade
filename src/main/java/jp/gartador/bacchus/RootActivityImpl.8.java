package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.util.FragmentEvents;
import jp.gartador.bacchus.database.ShopDatabaseHelper;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DbHelper;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener
        , GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , BeaconCallbacks.BeaconListener
        , FragmentEvents.FragmentCallback
        , BeaconDialogFragment.DismissListener
        , ApiRequest.ResponseListener
        , NetworkClient.Callback
{
    public WebFragment contentFragment;
    public jp.gartador.bacchus.fragment.mycar.WebFragment cartFragment4;

    public PointDetailFragment detailFragment;

    public String currentTitle;
    public ListMemberCardFragment bookmarkFragment;
    public RoadServiceMapFragment addressForm;
    public boolean busyFlag;
    public boolean isBusy;
    public boolean dataLoaded;
    public boolean firstLaunch;
    public boolean isPaused;
    public boolean isReady;
    public boolean dialogShowing;
    public boolean isInitialized;
    public boolean isResumed;
    public boolean isAuthJoyCar;
    private String appVersion;

    public String appId;
    public ShopDatabaseHelper dataEV;
    public final String tag;
    public float touchStartX;
    public float touchStartY;
    public static StampCardData appSettings3 = new StampCardData();

    public static ShopListData managerBy = new ShopListData();
    public static NewsList managerBB = new NewsList();
    public static AppConfig2 appSettings = new AppConfig2();

    Resources resources;
    private Context appContext;
    private Location lastLocation;

    public DbHelper cameraHelper;
    public static MemberInfo2 memberInfo;
    public static AppSettings appConfig;


    public JSONArray arrayEd;
    List<ShopAppList> beaconList;
    List<DemoShopRecord> cachedDetails;

    private FragmentManager fragmentManager;
    public NavigationDrawer customLayout;

    private TicketList.Ticket listenerHP;

    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Hides the page first, then shows the message outside the WebView. Returning true
            // tells the WebView the alert is handled, so it shows no default dialog. A null or
            // empty message shows nothing, and the page stays hidden.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                introduceFragment.showAlert(message);
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The injected script calls alert() only if the page has at least one code element.
            // That alert then reaches onJsAlert when this view uses JsAlertChromeClient.
            progressDialog.hide();
            // Reports the text of the page's first <code> element through an alert.
            view.loadUrl( "javascript:var elem = document.getElementsByTagName('code')[0];" +
                    " if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built once, on the first page start, and reused for every later page
            // in this client.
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
            // Only this exact authorize URL is swapped for linkUrl, and only when linkUrl is set.
            // Every other URL loads unchanged in the same view. Returning true means the WebView
            // does not handle the link itself.
            String currentUrl = linkUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ?linkUrl
                    :url;
            view.loadUrl(currentUrl);
            return true;
        }
    }

    /**
     * Per-language directory. Example: with container id 12 and language "en", the result is
     * <externalFilesDir>/<app_name>_12/common/en/ with a trailing slash.
     */
    public String getCacheDirPath() {
        StringBuilder commonDir = new StringBuilder();
        commonDir.append(getExternalFilesDir(null)).append("/").append(resources.getString(R.string.app_name))
                .append("_").append(AppConfig.getInstance().getContainerAppId())
                .append("/common").append("/")
                .append(SessionPrefs.getInstance(getApplicationContext()).getLanguage(AppConfig.getInstance().getContainerAppId()))
                .append("/");

        return commonDir.toString();
    }

    /**
     * Same root as getCacheDirPath, but with the fixed segment "common" where the language would
     * go. Example: <externalFilesDir>/<app_name>_12/common/common/.
     */
    public String getCommonDirPath() {
        StringBuilder commonDir = new StringBuilder();
        commonDir.append(getExternalFilesDir(null)).append("/").append(resources.getString(R.string.app_name))
                .append("_").append(AppConfig.getInstance().getContainerAppId())
                .append("/common/common/");
        return commonDir.toString();
    }

    /**
     * Returns null on any failure, including a missing file or an unavailable algorithm. Callers
     * must treat null as "no hash", not as a mismatch.
     */
    public static String fileMd5(String filePath){
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads until read() returns -1. A read of 0 bytes is skipped rather than ending the
            // loop.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = digest.digest();
            return toHexString(md5Bytes);
        } catch (Exception e) {
            return null;
        }
        finally {
            // The stream is closed on every path. A failure while closing is ignored and does not
            // change the returned value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void fetchRemoteConfig() {
        PointUnivaTask myAsyncTask = new PointUnivaTask();
        myAsyncTask.execute(AppConfig.getInstance().getClientIdUniva(), SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId));
    }

    public void fetchAccessToken() {
        CartPlusInfoTask myAsyncTask = new CartPlusInfoTask();
        myAsyncTask.execute(SessionPrefs.getInstance(appContext).getMemberIdCartPlus(this.appId), resources.getString(R.string.cliend_id));
    }

    public void fetchRefreshToken() {
        CartPlusInfoTask myAsyncTask = new CartPlusInfoTask();
        myAsyncTask.execute(SessionPrefs.getInstance(appContext).getMemberIdCartJoy(this.appId), resources.getString(R.string.cliend_id));
    }

    public void showMessage(String message, String url) {
        dispatchRequest(message, url, (Object) null);
    }

    public void openFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The helper is created once and kept. Its context is set again on every call.
        if (cameraHelper == null) {
            cameraHelper = new DbHelper();
        }
        cameraHelper.setContext((Context) this);
        cameraHelper.showFileChooser(valueCallback, fileChooserParams);
    }

    public TicketList.Ticket getNavigationState() {
        return listenerHP;
    }

    // Browsers that also offer a Custom Tabs service.
    public ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent browsableIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(browsableIntent, 0);
        ArrayList<ResolveInfo> customTabsPackages = new ArrayList<>();
        for (ResolveInfo info : resolvedActivities) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info);
            }
        }
        return customTabsPackages;
    }

    public void clearBikeshopFragments() {
        getSupportFragmentManager().b();
        int i;
        for (i = 0; i < getSupportFragmentManager().d(); i++) {
            String entryName = getSupportFragmentManager().a(i).h();
            if (entryName.equals("fragment_loadservices_bikeshop")) {
                getSupportFragmentManager().a("fragment_loadservices_bikeshop", i);
            }
        }
    }

    public void clearLoadServiceFragments() {
        getSupportFragmentManager().b();
        int i;
        for (i = 0; i < getSupportFragmentManager().d(); i++) {
            String entryName = getSupportFragmentManager().a(i).h();
            if (entryName.equals("fragment_load_service")) {
                getSupportFragmentManager().a("fragment_load_service", i + 1);
            }
        }
    }

    public void replaceFragment(Fragment fragment, String tag, boolean allowStateLoss, boolean addToBackStack) {
        try {
            // A failure to hide the keyboard is logged and does not stop the fragment transaction.
            hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.a()
                .b(R.id.container, fragment, tag)
                .a(tag);
        // The flag chooses between the two commit calls. The state-loss variant is for calls made
        // after the activity may have saved its state.
        if (allowStateLoss) {
            fragmentTransaction.c();
        } else {
            fragmentTransaction.b();
        }
    }

    // Great-circle distance in km from the last known location.
    public double distanceKm(double lat2, double lon2) {
        // With no known location this starts a location update and returns 0. A caller cannot tell
        // this apart from a real distance of 0.
        if (lastLocation == null) {
            updateLocation();
            return 0;
        }
        double lat1 = lastLocation.getLatitude();
        double lon1 = lastLocation.getLongitude();
        // Haversine formula with mean Earth radius in km. As a check, 1 degree of latitude gives
        // about 6371.01 × π/180 ≈ 111.19 km.
        double earthRadius = 6371.01;

        double deltaLatitude = toRadians(lat2 - lat1);
        double deltaLongitude = toRadians(lon2 - lon1);

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                Math.sin(deltaLongitude / 2)* Math.sin(deltaLongitude / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadius * c;
    }

    public boolean matchesKeyword(String text) {
        // With no keyword list this always returns false. Otherwise it returns true on the first
        // keyword contained in text.
        if (appSettings.keywords != null) {
            int length = appSettings.keywords.length();
            for (int index = 0; index < length; index++) {
                String keyword;
                try {
                    keyword = appSettings.keywords.getString(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                    keyword = null;
                }
                if (text.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveFavorites() {

        // An id of 0 means "no record", both in the list and in the database result. When
        // beaconList is null or empty, the previous cachedDetails is written again unchanged.
        if (beaconList != null && beaconList.size() > 0) {
            cachedDetails = new ArrayList<>();
            for (ShopAppList document: beaconList) {
                if (document.getId() != 0) {
                    int shopId = document.getId();
                    String shopCode = document.getShopCode();
                    DemoShopRecord demoShopDetail = dataEV.getShop(shopId, shopCode);
                    if (demoShopDetail.getId() != 0) {
                        cachedDetails.add(demoShopDetail);
                    }
                }
            }
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<DemoShopRecord>>() {
        }.getType();
        String json = gson.toJson(cachedDetails, type);
        // Persisting also clears the update flag, so the saved list is considered current.
        SessionPrefs.getInstance(this).setArrayShop(json);
        SessionPrefs.getInstance(this).setIsUpdateOmise(false);
    }

    public void recalculateDistances() {
        // The location is refreshed before measuring. Without a location every shop gets distance
        // 0 before sorting.
        updateLocation();
        ArrayList<ShopListData> shops;
        int index = 0;
        shops = managerBy.getShops();
        for (index = 0; index < shops.size(); index++) {
            ShopListData shopData22 = managerBy.getShops().get(index);
            ShopListData shopData23 = managerBy.getShops().get(index);
            double distance = distanceKm(shopData22.getLatitude(), shopData23.getLongitude());
            ShopListData shopData = managerBy.getShops().get(index);
            shopData.setDistance(distance);
        }
        managerBy.sortByDistance();
    }

    /**
     * Adds one shop to the saved list held in prefs. Shops are matched by shop code compared as
     * text. A shop already in the list is not added again.
     */
    public void updateFavoriteState(final int id, final String shop_code) {
        DemoShopRecord demoShopDetail = null;
        Gson gson = new Gson();
        DemoShopRecord savedDemoShopDetail = null;

        arrayEd = new JSONArray();
        // Stored counter used as the id of the next saved shop. It is advanced by one each time a
        // shop is added.
        int editIndex2 = SessionPrefs.getInstance(appContext).getId();
        String arrayShop = SessionPrefs.getInstance(appContext).getArrayShop();
        Gson gson22 = new Gson();
        Type type22 = new TypeToken<List<DemoShopRecord>>() {
        }.getType();
        ArrayList<DemoShopRecord> demoShopSavedList22 = gson22.fromJson(arrayShop, type22);

        // An empty or unparsable-to-null preference is treated as an empty list, so the loops
        // below run zero times.
        if (demoShopSavedList22 == null || demoShopSavedList22.size() == 0) {
            demoShopSavedList22 = new ArrayList<>();
        }
        for (DemoShopRecord demoShopSavedDetail22 : demoShopSavedList22) {
            if (String.valueOf(demoShopSavedDetail22.getShopCode()).equals(shop_code)) {
                savedDemoShopDetail = demoShopSavedDetail22;
                break;
            }
        }
        // Only a shop not yet saved is taken from the database and given the next index.
        if (savedDemoShopDetail == null) {
            for (DemoShopRecord demoShopDetail22 : dataEV.getShops()) {
                if (String.valueOf(demoShopDetail22.getShopCode()).equals(shop_code) && demoShopDetail22.getId() == id) {
                    // Replaces the database id with the stored counter before saving. The record
                    // therefore keeps the counter value, not its database id.
                    demoShopDetail22.setId(editIndex2);
                    SessionPrefs.getInstance(appContext).setId(editIndex2 + 1);
                    demoShopDetail = demoShopDetail22;
                    break;
                }
            }
        }
        if (demoShopDetail != null) {
            String myJson = gson.toJson(demoShopDetail);

            try {
                // The extra "null" check covers a list that was serialized from null, which Gson
                // writes as the text "null".
                if (arrayShop.length() != 0 && !arrayShop.equals("null")) {
                    arrayEd = new JSONArray(arrayShop);
                }
                // A JSON parse error is ignored. Whatever arrayEd holds at that point stays in
                // place.
                arrayEd.put(new JSONObject(myJson));
            } catch (JSONException e) {
            }
            // The preference is written back only when some saved entry shares the new shop's app
            // id. The in-memory cachedDetails is rebuilt from arrayEd either way.
            for (DemoShopRecord savedDetail : demoShopSavedList22) {
                if (savedDetail.getAppId() == demoShopDetail.getAppId()) {
                    SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arrayEd.toString());
                    Gson gson2 = new Gson();
                    Type type2 = new TypeToken<List<DemoShopRecord>>() {
                    }.getType();
                    cachedDetails = gson2.fromJson(arrayEd.toString(), type2);

                    break;
                }
            }

            Gson gson2 = new Gson();
            Type type2 = new TypeToken<List<DemoShopRecord>>() {
            }.getType();
            cachedDetails = gson2.fromJson(arrayEd.toString(), type2);


        }
    }

    public void openNewsDetail(int newsId) {
        NewsList.NewsItem newsInfo = null;
        for (NewsList.NewsItem item : managerBB.getNewsItems()) {
            if (item.getId() == newsId) {
                newsInfo = item;
                break;
            }
        }
        // Date parts are joined without zero padding, in the order year/month/day.
        String newsDate = newsInfo.getYear() + "/" + newsInfo.getMonth() + "/" + newsInfo.getDay();
        int foundId = newsInfo.getId();
        Bundle bundle = new Bundle();
        bundle.putString("NEWS_DATE", newsDate);
        bundle.putInt("NEWS_ID", foundId);
        logEvent("RootActivity", "move_news_detail", bundle);
    }

    public void openPdf(String url) {
        // Only URLs containing ".pdf" anywhere are opened. If no app can view the PDF, the
        // exception is swallowed and nothing happens.
        if (url.contains(".pdf")) {
            Uri path = Uri.parse(url);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(pdfIntent);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Missing bundle keys become empty text. memberInfo and appConfig must already be set, because
     * both are read without a null check.
     */
    public String buildInquiryMessage(Bundle inquiryBundle) {
        // The bundle's POSITION value is appended as-is to the maps query, so it is expected to be
        // in a form the query accepts, such as "lat,lng".
        String description = "\u25a0\u4ef6\u540d\n" +
                "\u30ed\u30fc\u30c9\u30b5\u30fc\u30d3\u30b9\u4f9d\u983c\n\n" +
                "\u25a0\u672c\u6587\n" +
                "\u30a2\u30d7\u30ea\u304b\u3089\u3001\u30ed\u30fc\u30c9\u30b5\u30fc\u30d3\u30b9\u4f9d\u983c\u304c\u5c4a\u304d\u307e\u3057\u305f\u3002\n\n" +
                "\u4e0b\u8a18\u306e\u5185\u5bb9\u3092\u3054\u78ba\u8a8d\u306e\u3046\u3048\u3001\u3054\u5bfe\u5fdc\u304a\u9858\u3044\u3044\u305f\u3057\u307e\u3059\u3002\n\n" +
                "----------------------------------\n" +
                "\u25a0\u4f9d\u983c\u5185\u5bb9\uff1a" + inquiryBundle.getString("TITLE", "") + "\n" +
                "\u25a0\u4f4f\u6240\uff1a" + inquiryBundle.getString("ADDRESS_DESCRIPTION", "") + "\n" +
                        "Google map\u30ea\u30f3\u30af : https://maps.google.com/maps?q=" + inquiryBundle.getString("POSITION", "") + "\n" +
                "\u25a0\u304a\u540d\u524d\uff1a" + inquiryBundle.getString("NAME", "") + "\n" +
                "\u25a0\u9023\u7d61\u5148\uff1a" + inquiryBundle.getString("TEL", "") + "\n" +
                        "\u25a0\u30e1\u30e2\uff1a" + inquiryBundle.getString("NOTE", "") + "\n" +
                "----------------------------------\n" +
                "\u6a5f\u7a2eOS\uff1a Android " + android.os.Build.VERSION.RELEASE  + "\n" +
                "\u6a5f\u7a2e\u60c5\u5831\uff1a " + android.os.Build.MODEL + "\n" +
                "\u30e2\u30d0\u30a4\u30eb\u4f1a\u54e1\u756a\u53f7\uff1a" + memberInfo.getMemberNumber() + "\n" +
                "\u30a2\u30d7\u30ea\u540d\uff1a" + appConfig.getAppName() + "\n" +
                "\u30a2\u30d7\u30ea\u30d0\u30fc\u30b8\u30e7\u30f3\uff1a" + appVersion +
                "\n----------------------------------";
        return description;
    }

}
