/*
 * Sends HTTP requests to the app's server through the activity's support LoaderManager and passes
 * each XML response to one registered listener. startRequest maps a resource name to a URL, puts
 * the URL and parameters in a Bundle, starts a loader under a new id and records the resource
 * name, extra and parameters under that id; onCreateLoader builds the loader from the Bundle, and
 * onLoadFinished hands the result to handleResponse. When a response reports a token or parameter
 * error, handleResponse requests a new token and counts retries across calls. Call setListener and
 * startRequest before any response arrives; after release the client is not usable.
 */
package jp.gartador.bacchus.network.api;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.loader.PalletXmlLoader;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ResourceXmlParser;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.xmlpull.v1.XmlPullParserException;

public class NetworkClient implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Reported to the listener as the request type when a loader returns a null result.
     */
    private String tag = "NetworkClient";

    public interface ResponseListener {
        /**
         * tag is the resource name of the finished request, or "TokenNewError"; token receives the
         * extra string given to startRequest, or null.
         */
        void onRequestResult(String tag, String result, String token);
    }

    /**
     * parseResponse also returns SUCCESS when the XML cannot be parsed or reports any other error.
     */
    public enum ResultCode {
        SUCCESS,
        TOKEN_ERROR,
        INVALID_PARAM
    }

    private RootActivityImpl activity;                  //ルートアクティビティ
    private ResponseListener listener;

    private LoaderManager loaderManager;                 //ローダーマネージャ
    private Context context;                            //コンテキスト

    /**
     * Ids start at 10000 and grow by one per request, so each request in flight has its own
     * entries in the three maps below.
     */
    private int nextLoaderId = 10000;
    /**
     * All three maps are keyed by loader id, filled in startRequest and read in handleResponse;
     * entries are not removed when a loader finishes.
     */
    private HashMap<Integer, String> requestTypes = new HashMap<Integer, String>();      //要求種別
    private HashMap<Integer, String> requestExtras = new HashMap<Integer, String>();      //再送用パラメータ
    private HashMap<Integer, String> requestParams = new HashMap<Integer, String>();      //リクエストパラメータ
    /**
     * Shared by every request of this instance, not kept per loader.
     */
    private int retryCount = 0;

    public NetworkClient(Context context) {
        this.context = context;
    }

    /**
     * レスポンスを解析してトークンエラー / 不正パラメーターの場合はエラーとする
     */
    private ResultCode parseResponse(String xmlString) {
        // Only the results "token error" and "invalid parameter" count as failures; for example a
        // parsed error with any other result falls through to SUCCESS.
        try {
            ResourceXmlParser parser = new ResourceXmlParser();
            parser.parse(xmlString);
            if (parser.hasError()) {
                if (parser.getResult().equals("token error")) {
                    return ResultCode.TOKEN_ERROR;
                } else if (parser.getResult().equals("invalid parameter")) {
                    return ResultCode.INVALID_PARAM;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return ResultCode.SUCCESS;
    }

    /**
     * ハッシュを取得
     */
    private String sha256Hex(String raw) {
        try {
            // Hashes the platform default charset bytes of raw and returns 64 lowercase hex
            // characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(raw.getBytes());
            byte[] sha256 = digest.digest();

            StringBuilder result = new StringBuilder(sha256.length * 2);

            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 prints as "ff"
            // rather than a sign-extended value.
            for (byte b : sha256) result.append(String.format("%02x", Integer.valueOf(b & 0xFF)));

            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws.
        return "";
    }

    /**
     * cleanup memory
     */
    public void release() {
        // The maps and references are set to null, so startRequest and handleResponse must not run
        // after this.
        context = null;
        activity = null;
        listener = null;

        if (requestTypes != null) {
            requestTypes.clear();
            requestTypes = null;
        }
        if (requestExtras != null) {
            requestExtras.clear();
            requestExtras = null;
        }
        if (requestParams != null) {
            requestParams.clear();
            requestParams = null;
        }
    }

    /**
     * Handle response from the network resource loader
     */
    public void handleResponse(Loader<String> loader, String result) {
        // Destroys the finished loader through the manager saved by the latest startRequest.
        loaderManager.destroyLoader(loader.getId());

        if (result != null) {
            ResultCode code = parseResponse(result);
            // Looks up what startRequest stored under this loader's id.
            String requestType = requestTypes.get(loader.getId());
            String extras = requestExtras.get(loader.getId());
            String params = requestParams.get(loader.getId());

            if (code == ResultCode.SUCCESS) {
                // A TokenNew success leaves the count, so a request that keeps failing after each
                // new token still reaches the retry limit.
                if (!requestType.equals("TokenNew")) retryCount = 0;
                listener.onRequestResult(requestType, result, extras);
            } else {
                // Built from the saved user id and code of the current activity's app, before the
                // retry limit is checked.
                String query = buildAuthQuery();             //トークン要求パラメータ作成

                // The count is checked before it is increased: failures seen with counts 0 to 10
                // each start a token request, and the next one, seen with count 11, is reported as
                // "TokenNewError", so eleven token requests are sent in a row.
                if (retryCount > 10) {
                    listener.onRequestResult("TokenNewError", result, null);
                } else {
                    // A failed token request passes its extra on unchanged, so the packed original
                    // request survives repeated retries.
                    if (requestType.equals("TokenNew")) {   //トークン要求だった場合
                        startRequest("TokenNew", activity, query, extras);
                    } else {    //その他リクエストだった場合
                        // Packs the failed request into the token request's extra, joined by
                        // colons; type "NEWS_REQUEST", extra "x" and params "page=1" give
                        // "NEWS_REQUEST:x:page=1", and a null extra appears as "null".
                        startRequest("TokenNew", activity, query, requestType + ":" + extras + ":" + params);
                    }
                }

                // A null result or a success other than TokenNew sets this back to zero.
                retryCount++;
            }
        } else {
            // The listener gets this class's tag instead of the resource name, together with the
            // null result.
            retryCount = 0;
            listener.onRequestResult(tag, result, null);
        }
    }

    /**
     * Initialize a network resource request
     */
    public void startRequest(String resource, FragmentActivity act, String params, String extra) {
        // The activity must be a RootActivityImpl, otherwise this cast throws ClassCastException.
        this.activity = (RootActivityImpl) act;

        // Kept so handleResponse can destroy loaders through the same manager.
        loaderManager = act.getSupportLoaderManager();

        Resources resources = context.getResources();
        String id = activity.appId;
        // Most branches append a path from AppConfig to this base, often followed by the app id; a
        // resource that matches no branch is requested at the bare base URL.
        String url = AppConfig.getInstance().getBaseUrl();
        boolean isGet = true;

        if (resource.equals("USER_REGIST")) {
            url += AppConfig.getInstance().getUserRegistUrl() + "apps_id/" + id;
        } else if (resource.equals("BASE_REQUEST")) {
            url += AppConfig.getInstance().getBasisRequestUrl();
        } else if (resource.equals("APPS_REQUEST") || "APPS_REQUEST_COUPON".equals(resource)) {
            url += AppConfig.getInstance().getAppsRequestUrl() + "id/" + id;
        } else if (resource.equals("USER_REQUEST")) {
            url += AppConfig.getInstance().getUserRequestUrl();
        } else if (resource.equals("USER_CHECK_REQUEST")) {
            url += AppConfig.getInstance().getUserCheckRequestUrl() + "apps_id/" + id;
        } else if ("LIST_SHOP_CODE".equals(resource) || "LOAD_MORE_APP".equals(resource)) {
            url += AppConfig.getInstance().getSearchAppOmiseUrl();
        } else if (resource.equals("USER_UPDATE_REQUEST")) {
            url += AppConfig.getInstance().getUserUpdateRequestUrl();
        } else if (resource.equals("IMAGE_REGIST")) {
            url += AppConfig.getInstance().getImageRegistUrl();
            // Only this resource is sent under the "uri" key, which makes onCreateLoader build a
            // UriRequestLoader.
            isGet = false;
        } else if (resource.equals("IMAGE_REQUEST")) {
            url += AppConfig.getInstance().getImageRequestUrl();
        } else if (resource.equals("STAMP_REQUEST")) {
            url += AppConfig.getInstance().getStampRequestUrl();
        } else if (resource.equals("STAMP_ADD_REQUEST")) {
            url += AppConfig.getInstance().getStampAddRequestUrl();
        } else if (resource.equals("STAMP_COUPON_REQUEST")) {
            url += AppConfig.getInstance().getStampCouponRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("RESERVE_REQUEST")) {
            url += AppConfig.getInstance().getReserveRequestUrl();
        } else if (resource.equals("RESERVE_ADD_REQUEST")) {
            url += AppConfig.getInstance().getReserveAddRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("TIMELINE_REQUEST")) {
            url += AppConfig.getInstance().getTimelineRequestUrl();
        } else if (resource.equals("TIMELINE_ADD_REQUEST")) {
            url += AppConfig.getInstance().getTimelineAddRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("NEWS_REQUEST")) {
            url += AppConfig.getInstance().getNewsRequestUrl();
        } else if (resource.equals("NEWS_READ_REQUEST")) {
            url += AppConfig.getInstance().getNewsReadRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("MENU_REQUEST")) {
            url += AppConfig.getInstance().getMenuRequestUrl();
            // Replaces whatever parameters the caller passed.
            params = "apps_id=" + id;
        } else if (resource.equals("COUPON_REQUEST")) {
            url += AppConfig.getInstance().getCouponRequestUrl();
        } else if (resource.equals("COUPON_ADD_REQUEST")) {
            url += AppConfig.getInstance().getCouponAddRequestUrl();
        } else if (resource.equals("COUPON_USE_REQUEST")) {
            url += AppConfig.getInstance().getCouponUseRequestUrl();
        } else if (resource.equals("COUPON_SCRATCH_REQUEST")) {
            url += AppConfig.getInstance().getCouponScratchRequestUrl();
        } else if (resource.equals("FAVORITE_REQUEST")) {
            url += AppConfig.getInstance().getFavoriteRequestUrl();
        } else if (resource.equals("FAVORITE_REGIST_REQUEST")) {
            url += AppConfig.getInstance().getFavoriteRegistRequestUrl();
        } else if (resource.equals("FAVORITE_DELETE_REQUEST")) {
            url += AppConfig.getInstance().getFavoriteDeleteRequestUrl();
        } else if (resource.equals("BEACON_REQUEST")) {
            url += AppConfig.getInstance().getBeaconRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("BEACON_AD_REQUEST")) {
            url += AppConfig.getInstance().getBeaconAdRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("BEACON_NOTICE_REQUEST")) {
            url += AppConfig.getInstance().getBeaconNoticeRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("UPDATE_LANGUAGE")) {
            url += AppConfig.getInstance().getUpdateLanguageUrl();
        } else if (resource.equals("GET_TEMPLATE_ID")) {
            url += AppConfig.getInstance().getThemeIdUrl() + id;
        } else if (resource.equals("RETRY_DOWNLOAD")) {
            url += AppConfig.getInstance().getRetryDownloadUrl() + id;
        } else if (resource.equals("GET_VERSION_UPDATE")) {
            url += AppConfig.getInstance().getVersionUpdateUrl();
        } else if (resource.equals("QRCODE_STAMP_REQUEST")) {
            url += AppConfig.getInstance().getQrcodeCheckUrl();
        } else if (resource.equals("GET_LANGUAGE")) {
            url += AppConfig.getInstance().getLanguageUrl() + id;
        } else if (resource.equals("GET_POINT")) {
            url += AppConfig.getInstance().getPointUrl() + "apps_id/" + id;
        } else if (resource.equals("TICKET_REQUEST")) {
            url += AppConfig.getInstance().getTicketRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("TICKET_USE_REQUEST")) {
            // These two paths come from string resources rather than AppConfig.
            url += resources.getString(R.string.ticket_use) + "apps_id/" + id;
        } else if (resource.equals("QRCODE_TICKET_REQUEST")) {
            url += resources.getString(R.string.ticket_qrcode) + "apps_id/" + id;
        } else if (resource.equals("TICKET_READ_REQUEST")) {
            url += AppConfig.getInstance().getTicketReadRequestUrl() + "apps_id/" + id;
        } else if (resource.equals("FUTUREPAY_REGIST")) {
            url += AppConfig.getInstance().getFuturepayApiRegistUrl() + "apps_id/" + id;
        } else if (resource.equals("APP_SETING_OMISE")) {
            url += AppConfig.getInstance().getConfigBaseUrl();
        } else if ("SEND_MAIL_ZUTTORIDE".equals(resource)) {
            url += resources.getString(R.string.send_mail_zuttoride) + "apps_id/" + id;
        } else if ("ZUTTORIDE_LOGIN".equals(resource)) {
            // These four branches replace the URL entirely instead of appending to the base URL.
            url = resources.getString(R.string.member_login_zuttoride);
        } else if ("ZUTTORIDE_MEMBER_INFO".equals(resource)) {
            url = resources.getString(R.string.get_info_member_zuttoride);
        } else if ("UMEDIA_LOGIN".equals(resource)) {
            url = resources.getString(R.string.member_login_umedia);
        } else if ("UMEDIA_MEMBER_INFO".equals(resource)) {
            url = resources.getString(R.string.get_info_member_umedia);
        } else if ("STAMP_QUANTITY".equals(resource)) {
            url += AppConfig.getInstance().getStampQuantityUrl();
        } else if ("SEND_MAIL_LOAD_SERVICE".equals(resource)) {
            // Path read from the current activity's app settings.
            String appleCarAdvancedUrl = activity.appSettings.getAppleCarAdvancedUrl();
            url += appleCarAdvancedUrl + "apps_id/" + id;
        } else if ("GET_SHOP".equals(resource)) {
            url += AppConfig.getInstance().getAppsRequestUrl() + "id/" + id;
        } else if ("TokenNew".equals(resource)) {
            // The resource handleResponse uses for token retries.
            url += AppConfig.getInstance().getTokenNewUrl();
        }

        // A null is stored as an empty string, so the bundle and requestParams never hold null
        // parameters.
        if (params == null || params.isEmpty()) {
            params = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // The key chosen here tells onCreateLoader which loader type to create.
        bundle.putString(isGet ? "params" : "uri", params);
        // Each call uses an id not used before by this instance, so initLoader creates a new
        // loader through onCreateLoader rather than reusing one.
        act.getSupportLoaderManager().initLoader(nextLoaderId, bundle, this);

        // Stored under the id just used, before it is increased.
        requestTypes.put(nextLoaderId, resource);
        requestExtras.put(nextLoaderId, extra);
        requestParams.put(nextLoaderId, params);
        nextLoaderId++;
    }

    /**
     * コールバックリスナー適用
     */
    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * トークン要求用の認証クエリを作成（キーと値はそれぞれハッシュ化）
     */
    public String buildAuthQuery() {
        // Both values are kept per app id in the session storage.
        String usersId = SessionPrefs.getInstance(context).getUserId(activity.appId);
        String transperCode = SessionPrefs.getInstance(context).getTransperCode(activity.appId);
        // Parsing and printing normalises the id, so "007" becomes "7"; a non-numeric or null user
        // id throws NumberFormatException.
        String temp = String.valueOf(Integer.parseInt(usersId));

        // Key and value hash the same three parts in opposite order, giving a query like
        // "apps_id=A&users_id=7&" followed by two 64-character hex strings joined by "=".
        String temp1 = sha256Hex(activity.appId + ":" + temp + ":" + transperCode);

        String temp2 = sha256Hex(transperCode + ":" + temp + ":" + activity.appId);

        return "apps_id=" + activity.appId + "&users_id=" + temp
                + "&" + temp1 + "=" + temp2;
    }

    /**
     * ローダー作成
     */
    @Override
    public Loader<String> onCreateLoader(int loadId, Bundle bundle) {
        // Without a bundle, or if building the loader throws, null is returned.
        if (bundle != null) {
            try {
                String url = bundle.getString("url");

                String userId = AppConfig.getInstance().getUserId();
                String userPass = AppConfig.getInstance().getUserPass();

                if (bundle.containsKey("uri")) {
                    // For uploads the parameter string is parsed as a Uri and passed to the loader
                    // as is.
                    Uri uri = Uri.parse(bundle.getString("uri", ""));

                    return new UriRequestLoader(context, url, uri, userId, userPass);
                } else {
                    String params = bundle.containsKey("params") ? bundle.getString("params") : null;

                    return new PalletXmlLoader(context, url, params, userId, userPass);
                }
            } catch (Exception ex) {
                //何もしない
            }
        }

        return null;
    }

    /**
     * ローダー読み込み後
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        // Every completed load, successful or not, goes through handleResponse.
        handleResponse(loader, result);
    }

    /**
     * No loader data is held here, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
