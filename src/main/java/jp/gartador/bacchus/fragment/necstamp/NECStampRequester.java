/*
 * Registers the device with the stamp service over HTTPS and then submits scanned stamps,
 * reporting the outcomes through RequestCallback. The constructor restores the equipment ID,
 * customer ID and customer number from a per-app SharedPreferences file. startRequests fills in
 * whatever is still missing, one POST at a time, and each POST runs in a PostLoader under its own
 * loader ID. Each reply comes back through onLoadFinished to handleResponse, which stores new
 * values. After an EC1010 reply it calls startRequests again, so the EC1020 step follows.
 * sendStamp uses the stored equipment ID and customer number, so registration is expected to have
 * finished first.
 */
package jp.gartador.bacchus.fragment.necstamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NECStampRequester implements LoaderManager.LoaderCallbacks {
    private String tag = "NECStampService";

    /**
     * Each request kind gets its own loader ID. handleResponse checks for stampLoaderId to tell a
     * failed stamp reply from a failed registration reply.
     */
    private final int customerIdLoaderId = 20000;
    private final int customerNoLoaderId = 20001;
    private final int stampLoaderId = 20002;


    private String url = "https://stamp.pluszone.jp/app/EG1200.action";      // HTTPS
    /**
     * The constructor replaces this empty default, and the value is sent as svcCd in every
     * request.
     */
    private String serviceCode = "";    // サービスコード
    private String systemGroup = "R";   // システムグループ R固定
    private String equipType = "A";     // 端末タイプ A(Android）固定
    /**
     * Stays empty until it is restored from preferences or generated by ensureEquipmentId.
     */
    private String equipmentId = "";    // 端末ID UUIDなどの一意性のある文字列
    /**
     * An empty value means no ID has been issued yet; requestCustomerId skips the EC1010 call once
     * this is set.
     */
    private String customerId = "";     // 加盟店カスタマID
    private String customerNo = "";     // カスタマ番号
    private String customerPassword = "1111"; // カスタマパスワード
    private String generation = "1";    // 世代区分
    private String areaCode = "13";     // 地域コード
    // function EC1010:カスタマID払出依頼  EC1020:絵スタンプ登録依頼  EC2040:スタンプ登録依頼
    private String function;

    FragmentActivity activity;
    RootActivityImpl rootActivity;

    private jp.gartador.bacchus.fragment.necstamp.NECStampRequester.RequestCallback callback;

    public NECStampRequester(FragmentActivity activity, RequestCallback callback) {
        this.activity = activity;
        // The activity must be a RootActivityImpl, otherwise this cast throws ClassCastException;
        // its appId forms part of the preference file name.
        this.rootActivity = (RootActivityImpl)activity;
        this.callback = callback;
        // Loads the stored IDs before any request, so startRequests can skip steps already
        // completed on an earlier run.
        loadPreferences();
        this.serviceCode = RootActivityImpl.appSettings.getReserveAddRequestUrl();

    }

    // カスタマID払出レスポンス内容解析
    private boolean parseCustomerId(JSONObject response) throws JSONException {
        // Succeeds only when result is a present, non-null object with a non-empty custId.
        // Otherwise customerId is left unchanged and false is returned.
        if (!response.isNull("result") && response.has("result")) {
            JSONObject result = response.getJSONObject("result");
            if (result != null && result.has("custId")) {
                String custId = result.getString("custId");
                if (!custId.isEmpty()) {
                    // カスタマIDを保存
                    customerId = custId;
                    return true;
                }
            }
        }
        return false;
    }

    // カスタマIDやカスタマ番号（function指定により どっちか１つ保存）
    private boolean saveCustomerInfo(String function) {
        // アプリごとの preference ファイル名を取得.
        String key = AppConfig.getInstance().getPrefKey() + "_"
                + rootActivity.appId;

        // Uses the same file-name scheme as loadPreferences and ensureEquipmentId (pref key, "_",
        // appId), so values written here are read back the next time the class is constructed.
        SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Only EC1010 and EC1020 write a value; any other function applies an empty edit and still
        // returns true.
        if(function.equals("EC1010")){
            edit.putString("CUSTMER_ID", customerId);
        }else if(function.equals("EC1020")){
            edit.putString("CUSTMER_NO", customerNo);
        }
        // apply writes asynchronously, so later requests in this instance rely on the in-memory
        // fields rather than on the preferences.
        edit.apply();
        return true;
    }

    // カスタマ番号レスポンス内容解析
    private boolean parseCustomerNo(JSONObject response) throws JSONException {
        // Applies the same checks as parseCustomerId, but reads custNo and sets customerNo.
        if (!response.isNull("result") && response.has("result")) {
            JSONObject result = response.getJSONObject("result");
            if (result != null && result.has("custNo")) {
                String no = result.getString("custNo");
                if (!no.isEmpty()) {
                    // カスタマ番号を保存
                    customerNo = no;
                    return true;
                }
            }
        }
        return false;
    }

    // カスタマID払出依頼 （EC1010）
    private boolean requestCustomerId() {
        // A known ID returns true at once so startRequests moves on. Otherwise the request is
        // started, and false tells startRequests to stop until the reply arrives.
        if (!customerId.isEmpty() && !customerId.equals(""))
            return true;

        function = "EC1010";    // カスタマID払出依頼
        // Values are joined into a form body as they are, e.g.
        // svcCd=X&sysGbn=R&equipTyp=A&equipNo=<uuid>&function=EC1010.
        String params =
                "svcCd=" + serviceCode + "&" + "sysGbn=" + systemGroup + "&" + "equipTyp=" + equipType + "&" +
                        "equipNo=" + equipmentId + "&" + "function=" + function;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("params", params);
        // initLoader reuses an existing loader with the same ID instead of starting a new one,
        // which is why handleResponse destroys each loader first.
        activity.getSupportLoaderManager().initLoader(customerIdLoaderId, bundle, this);
        return false;
    }

    /**
     * Returns true for any parsed EC2040 reply, so the success flag only says the reply was
     * readable JSON; the caller has resCode to judge by.
     */
    private boolean parseStampResult(JSONObject response) {
        return true;
    }

    // 絵スタンプ登録依頼 （EC1020）
    private boolean requestCustomerNo() {
        // Runs only once customerId is known, because startRequests stops at requestCustomerId
        // until then. The body adds custId, generation, area code and password.
        if (!customerNo.isEmpty() && !customerNo.equals(""))
            return true;

        function = "EC1020";    // 絵スタンプ登録依頼
        String params =
                "svcCd=" + serviceCode + "&" + "sysGbn=" + systemGroup + "&" + "equipTyp=" + equipType + "&" +
                        "equipNo=" + equipmentId + "&" + "custId=" + customerId + "&" + "gen=" + generation + "&" + "areaCd=" + areaCode + "&" + "custPwd=" + customerPassword + "&" +
                        "function=" + function;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(customerNoLoaderId, bundle, this);
        return false;
    }

    private boolean loadPreferences() {
        // アプリごとの preference ファイル名を取得.
        String key = AppConfig.getInstance().getPrefKey() + "_"
                + rootActivity.appId;

        SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        pref.edit();
        // Missing keys give empty strings, which the request methods treat as values not yet
        // obtained.
        equipmentId = pref.getString("EQUIP_NO", "");
        customerId = pref.getString("CUSTMER_ID", "");
        customerNo = pref.getString("CUSTMER_NO", "");
        return true;
    }

    // APIからのレスポンスを受けてカスタマID払出/絵スタンプ登録の処理をする（functionで分岐）
    public void handleResponse(Loader<String> loader, String response) {
        boolean result = false;
        // Destroying the loader first lets the next initLoader with this ID start a fresh request
        // with new params.
        activity.getSupportLoaderManager().destroyLoader(loader.getId());

        try {
            JSONObject jsonRes = new JSONObject(response);

            // getString throws JSONException when resCd or function is missing, which sends
            // control to the catch block.
            String resCode = jsonRes.getString("resCd");
            // The reply's own function value, not the function field, decides how the reply is
            // handled.
            String function = jsonRes.getString("function");

            // Stamp replies skip the resCd check and are reported whatever their code.
            if (function.equals("EC2040")) {
                result = parseStampResult(jsonRes);
                callback.onStampResult(resCode, result);
                return;
            }


            // Only code 0000 is handled as success; any other code falls through to
            // onRegistrationResult(false) at the end.
            if (!resCode.isEmpty() && resCode.equals("0000")) {
                if (!function.isEmpty()) {
                    if(function.equals("EC1010")){
                        result = parseCustomerId(jsonRes);
                    }else if(function.equals("EC1020")){
                        result = parseCustomerNo(jsonRes);
                    }
                }
                // If parsing fails, nothing is saved, but the EC1010 and EC1020 branches below
                // still run.
                if(result){
                    saveCustomerInfo(function);
                }
                if(function.equals("EC1010")){
                    // When the ID was parsed, startRequests now finds customerId set, skips EC1010
                    // and issues EC1020.
                    startRequests();
                    return;
                }
                if(function.equals("EC1020")){
                    callback.onRegistrationResult(result);
                    return;
                }
            }
        } catch (JSONException e) {
            // A parse failure on the stamp loader is reported as a stamp failure with an empty
            // code; registration loaders continue to the lines below.
            if (loader.getId() == stampLoaderId) {
                callback.onStampResult("", false);
                return;
            }
        }
        // An empty body from PostLoader for a registration request makes the JSON parse fail and
        // lands here with result false. Only a null response shows the toast.
        if (response == null) {
            Toast.makeText(activity, "データ取得に失敗しました。", Toast.LENGTH_LONG).show();
        } else {
            callback.onRegistrationResult(result);
        }
    }

    // スタンプ受信したらスタンプ登録依頼 （EC2040）
    public void sendStamp(String barcode) {
        // Sends the stored customerNo as it is. barcode is expected to be name=value pairs already
        // joined by &, as NECStampView.onStamp builds them.
        function = "EC2040";    // スタンプ登録依頼
        String params =
                "svcCd=" + serviceCode + "&" + "sysGbn=" + systemGroup + "&" + "equipTyp=" + equipType + "&" +
                        "equipNo=" + equipmentId + "&" + "custNo=" + customerNo + "&" + barcode + "&"+ "function=" + function;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("params", params);
        // Only one stamp request runs at a time. Until handleResponse destroys the loader,
        // initLoader with stampLoaderId returns the existing one and these params are not posted.
        activity.getSupportLoaderManager().initLoader(stampLoaderId, bundle, this);
    }

    /**
     * Returns true only when both IDs were already stored. False means a request is in flight and
     * the outcome arrives through the callback.
     */
    public boolean startRequests(){
        ensureEquipmentId();
        if (!requestCustomerId())
            return false;

        if (!requestCustomerNo())
            return false;

        return true;
    }

    public void ensureEquipmentId(){
        // Keeps a stored ID so the device is identified the same way across runs; a random UUID is
        // created and saved only when none exists.
        if(!equipmentId.isEmpty() && !equipmentId.equals("")) return;
        equipmentId = UUID.randomUUID().toString();
        String key = AppConfig.getInstance().getPrefKey() + "_"
                + rootActivity.appId;

        SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("EQUIP_NO", equipmentId);
        edit.apply();

    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Stays null when args lack params or when reading them throws.
        Loader<String> loader = null;
        try {
            String url = args.getString("url");
            if (args.containsKey("params")) {
                String params = args.getString("params");
                loader = new PostLoader(activity.getApplicationContext(), url, params);
            }
        } catch (Exception e) {

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader started here reports back through this one method, so handleResponse tells
        // requests apart by the reply's function and the loader ID.
        handleResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Runs one form-encoded POST off the main thread and delivers the response body as its result,
     * or an empty string when the connection or read fails.
     */
    private static class PostLoader extends AsyncTaskLoader {
        private final String tag = "NECStampLoader";

        private final String url;
        private String params;

        public PostLoader(Context context, String url, String params) {
            super(context);
            this.url = url;
            this.params = params;
        }


        /**
         * HTTP通信でPOSTリクエスト
         * @return レスポンス文字列
         */
        public String postRequest() {
            String result = "";
            StringBuilder stringBuilder = null;

            HttpsURLConnection con = null;
            InputStream is = null;

            try {
                con = (HttpsURLConnection)new URL(url).openConnection();
            } catch (SocketTimeoutException e) {
                return result;
            } catch (MalformedURLException e) {
                return result;
            } catch (IOException e) {
                return result;
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError ends the whole process with status -1.
                System.exit(-1);
            }

            try {
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setDoOutput(true);
                // Connecting and reading each wait at most 10 000 ms; a timeout is caught below
                // and returns an empty string.
                con.setConnectTimeout(10 * 1000);
                con.setReadTimeout(10 * 1000);
                con.setUseCaches(true);

                // The body is written only when params is non-empty; getBytes uses the platform
                // default charset.
                if(!params.isEmpty() && !params.equals("")) {
                    OutputStream os = con.getOutputStream();
                    os.write(params.getBytes());
                    os.flush();
                    os.close();
                }

                //リクエスト開始
                con.connect();
                //レスポンス取得
                is = con.getInputStream();

                // getContentLength is -1 when the length is unknown. ensureCapacity ignores a
                // non-positive value, so in that case the buffer just grows as it reads.
                int contentLength = con.getContentLength();
                InputStreamReader reader = new InputStreamReader(is);
                stringBuilder = new StringBuilder();
                stringBuilder.ensureCapacity(contentLength);
                char[] buffer = new char[1024];
                int read;
                // read returns -1 at the end of the stream; on every other turn the chars read are
                // appended.
                while ((read = reader.read(buffer)) >= 0) {
                    stringBuilder.append(buffer, 0, read);
                }
                is.close();
                stringBuilder.trimToSize();
            } catch (SocketTimeoutException e) {
                // タイムアウト時は空文字を返す
                return result;
            } catch (MalformedURLException e) {

            } catch (IOException e) {

            } catch (OutOfMemoryError e) {
                System.exit(-1);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // result stays empty unless the stream opened and at least one char was read, so
            // caught IOExceptions and empty bodies both yield "".
            if (is != null && stringBuilder.length() != 0) {
                result = stringBuilder.toString();
            }

            return result;
        }

        public void deliverResponse(String data) {
            try {
                // Any exception thrown during delivery is dropped, so the callbacks receive
                // nothing for that load.
                super.deliverResult(data);
            } catch (Exception e) {

            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverResponse((String) data);
        }

        @Override
        public Object loadInBackground() {
            return postRequest();
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        @Override
        public void onStartLoading() {
            // Every start forces a fresh POST rather than redelivering an earlier result.
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            // Stopping the loader cancels a load that is in progress.
            cancelLoad();
        }
    }

    /**
     * NECStampView implements this to forward both results to its own StampCallback.
     */
    public interface RequestCallback{
        void onStampResult(String resCode, boolean success);
        void onRegistrationResult(boolean success);
    }
}
