package jp.gartador.bacchus.fragment.ctc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose:
 * Manages the network requests to the CTC service.
 *
 */
public class CtcController implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    /**
     * This field is static, so each new controller replaces the activity that every instance uses.
     * The last constructed controller wins.
     */
    private static androidx.fragment.app.FragmentActivity activity;
    // Tag identifying this service:
    private String serviceTag = "CTCService";
    // The listener for receiving the result of data load requests:
    private CtcResultListener listener;
    // The loader ids for the various types of load request:
    private final int registerDeviceLoaderId = 300000;
    private final int loginLoaderId = 300001;
    private final int setupLoaderId = 300002;
    private final int detailLoaderId = 300003;
    private final int userLoaderId = 300004;
    private final int cardLoaderId = 300005;
    // socket timeout length:
    private int timeoutMillis = 20000;
    /**
     * loaderUrls and loaderParams are never written or read here; request details travel in the
     * loader Bundle.
     */
    private HashMap<Integer, String> loaderUrls = new HashMap<>();
    private HashMap<Integer, String> loaderParams = new HashMap<>();

    /**
     * Returns a new CtcController instance.
     *
     * @param activity The parent Activity instance.
     * @param listener The listener to be notified of any data load results.
     */
    public CtcController(androidx.fragment.app.FragmentActivity activity, CtcResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Displays a dialog with an error message provided by the back-end.
     *
     * @param id The loader id of the failed request.
     * @param message The error message provided by the remote service
     */
    private void showErrorDialog(final long id, final String message) {
        // Set a generic error message initially:
        String errorMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_error_others);

        // If the status code is 400 or 401:
        if(message.equals("STATUS_CODE:400") || message.equals("STATUS_CODE:401")) {
            // Override the default error message:
            errorMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_error404);
        }
        // If the error message indicates lack of card detail:
        else if(message.equals("STATUS_CODE:CARDNO_NONE")) {
            // Override the error message:
            errorMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_cardno_error);
        }

        // Create a new Alert Dialog:
        new AlertDialog.Builder(activity).setTitle("").setMessage(errorMessage)
        .setPositiveButton(
            // Add the "Close" button label:
            activity.getResources().getString(R.string.dialog_button_close),
            new DialogInterface.OnClickListener() {
                // On the button being clicked:
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a failed registration clears credentials and notifies the listener when
                    // the dialog closes; other ids just close it.
                    switch((int)id) {
                        // If the id is for the registration method:
                        case registerDeviceLoaderId:
                            // Clear and stored service credentials:
                            clearCredentials();
                            // And notify the listener that registration has failed:
                            listener.onRegisterResult(message);
                            break;
                    }
                }
            }
        // Display the dialog:
        ).show().setCancelable(false);
    }

    /**
     * Stores user details in the application prefs.
     *
     * @param message The service response.
     * @return true if the credentials were found and stored.
     * @throws JSONException
     */
    private boolean saveCredentials(String message) throws JSONException {
        // Clean the response text to ensure correct parsing as a JSONObject:
        message = message.replace(
            "user\":",
            "user\":\""
        ).replace(
            ",\"lastMemberLogin",
            "\",\"lastMemberLogin"
        );
        // Parse the service response as a JSONObject:
        JSONObject jObject = new JSONObject(message.toString());

        // If the response does not contain user credentials:
        if(jObject.isNull("user") || jObject.isNull("api")) {
            // Abort the save and return false:
            return false;
        }

        // Otherwise parse the user id:
        String protectedName = jObject.getString("user");
        // And the password:
        String protectedPass = jObject.getString("api");
        // Retrieve the app preferences identified with the Bacchus app id:
        String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
        // Retrieve the app preferences:
        SharedPreferences prefFile = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // Request a preferences editor:
        SharedPreferences.Editor prefEditor = prefFile.edit();
        // Encrypt and store the user id:
        protectedName = jp.gartador.bacchus.common.method.CipherUtil.encrypt(activity, protectedName);
        // Encrypt and store the user password:
        protectedPass = jp.gartador.bacchus.common.method.CipherUtil.encrypt(activity, protectedPass);
        // Add the encrypted user id to the prefs:
        prefEditor.putString("CTC_ID", protectedName);
        // And the encrypted password:
        prefEditor.putString("CTC_PASS", protectedPass);
        // Save the preferences using the editor:
        prefEditor.apply();
        // Return the completed operation:
        return true;
    }

    /**
     * Clears any service credentials from the local prefs file.
     */
    private void clearCredentials() {
        // Retrieve the app preferences identified with the Bacchus app id:
        String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
        // Open the app preferences file:
        SharedPreferences prefFile = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // Request a preferences editor:
        SharedPreferences.Editor prefEditor = prefFile.edit();
        // Remove the user id and password access tokens:
        prefEditor.remove("CTC_ID");
        prefEditor.remove("CTC_PASS");
        // Commit the changes:
        prefEditor.apply();
    }

    /**
     * Handles a response loaded from the CTC Service.
     *
     * @param loader A CtcLoader instance.
     * @param message The assembled response from the service.
     */
    public void dispatchLoadResult(androidx.loader.content.Loader<String> loader, String message) {
        // Wrap the operation in a try...catch statement:
        try {
            // Retrieve the loader id:
            long id = loader.getId();
            // Destroy the loader:
            activity.getSupportLoaderManager().destroyLoader(loader.getId());
            // If the loader returned no message:
            if(message == null) {
                // Abort the load and return doing nothing:
                return;
            }
            // If the load was a registration or login attempt:
            if(id == this.registerDeviceLoaderId || id == this.loginLoaderId) {
                // If the response indicates that the service returned credentials:
                if(!message.startsWith("STATUS_CODE:")) {
                    // Store the returned credentials locally:
                    saveCredentials(message);
                }
            }
            // If the response contains an error message:
            if(message.startsWith("STATUS_CODE:")) {
                // Dispay an error dialog:
                showErrorDialog(id, message);
            }

            // If the request was a device registration:
            if(id == this.registerDeviceLoaderId) {
                // If the request did not produce an error message:
                if(!message.startsWith("STATUS_CODE:")) {
                    // Notify the app that the request completed:
                    listener.onRegisterResult(message);
                }
            }
            // Or if the request was to send login credentials:
            else if(id == this.loginLoaderId) {
                // Notify the app that the request completed:
                listener.onLoginResult(message);
            }
            // Or if the request was the setup request:
            else if(id == this.setupLoaderId) {
                // Notify the app that the request completed:
                listener.onSetupResult(message);
            }
            // Or if the request was a fetch of details:
            else if(id == this.detailLoaderId) {
                // Notify the app that the request completed:
                listener.onDetailResult(message);
            }
            else if(id == this.cardLoaderId) {
                // Notify the app that the request completed:
                listener.onCardResult(message);
            }
            // Or if the request was a fetch of user info:
            else if(id == this.userLoaderId) {
                // Notify the app that the request completed:
                listener.onUserInfoResult(message);
            }
        }
        // If the response string cannot be processed as JSON:
        catch(JSONException jsone) {
        }
        finally {
            ((RootActivityImpl) activity).showProgress(false);
        }
    }

    /**
     * Initiates a request to retrieve details of a submitted card number.
     * @param cardNumber  The card number to lookup
     */
    public void lookupCard(String cardNumber) {

        // If the card number is missing:
        if(cardNumber == null || cardNumber.length() == 0) {
            // Display the error return and terminate the operation:
            showErrorDialog(this.cardLoaderId, "STATUS_CODE:CARDNO_NONE");
            return;
        }

        ((RootActivityImpl) activity).showProgress(true);

        // Retrieve the app preferences identified with the Bacchus app id:
        String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
        String userId = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE).getString("CTC_ID", "");

        // getString with a "" default returns "" when the key is missing, so decryption runs only
        // on a stored value.
        if(userId != null && userId.length() > 0) { // decrypt CTC ID
            userId = jp.gartador.bacchus.common.method.CipherUtil.decrypt(activity, userId);
        }

        final String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcLinksCardUrl();
        final String method = "GET";
        // Only the card number is URL-encoded. userId is empty when nothing is stored, which sends
        // "userId=&cardNo=...".
        final String params = "userId="+userId+"&cardNo="+Uri.encode(cardNumber);

        // Direct the load to the URL for card details:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.cardLoaderId, bundle, this);
    }

    /**
     * Initiates a Login request to the remote CTC server. This creates a new CtcLoader to run
     * the load and then a new thread in which it runs.
     *
     * @param loginId  The member id to log in with.
     * @param password The password credentials to log in with.
     */
    public void login(String loginId, String password) {

        ((RootActivityImpl) activity).showProgress(true);

        // Discard any previously stored credentials:
        clearCredentials();

        String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcMembersAuthUrl();
        String appUserId = ((RootActivityImpl)activity).userInfo.getUserId();
        String notificationId = ((RootActivityImpl)activity).userInfo.getRegistrationId();
        String deviceId = FirebaseInstanceId.getInstance().getId();
        if(TextUtils.isEmpty(deviceId)) {
            // This uses id -1, so closing the dialog notifies nobody, and the progress indicator
            // shown above stays visible.
            showErrorDialog(-1, "");
            return;
        }
        String appVersion = ((RootActivityImpl)activity).userInfo.getAppVersion();
        // The login id and password are quoted and escaped as JSON strings:
        String params = "{ \"appUserId\":\""+String.format("%07d", Integer.valueOf(appUserId))+"\",\"notificationId\":\""+notificationId+"\",\"loginId\":"+JSONObject.quote(loginId)+",\"password\":"+JSONObject.quote(password)+",\"deviceId\":\""+deviceId+"\", \"version\":\""+appVersion+"\", \"os\":2 }";

        // If a notification id is not available:
        if(null == notificationId || notificationId.length() == 0) {
            // Construct the string without it:
            params = "{ \"appUserId\":\""+String.format("%07d", Integer.valueOf(appUserId))+"\",\"loginId\":"+JSONObject.quote(loginId)+",\"password\":"+JSONObject.quote(password)+",\"deviceId\":\""+deviceId+"\", \"version\":\""+appVersion+"\", \"os\":2 }";
        }
        String method = "POST";

        // Send load details to the loader:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.loginLoaderId, bundle, this);
    }

    /**
     * Checks whether service credentials are stored.
     *
     * @return true if credentials are stored.
     */
    public boolean isLoggedIn() {
        // Check whether service credentials are stored on the device:
        if(!hasStoredCredentials()) {
            // And return false if none are available:
            return false;
        }
        // Return true to indicate logged in status:
        return true;
    }

    /**
     * Initiates a Registration request to the remote CTC server. This creates a new CtcLoader to run
     * the load and then a new thread in which it runs.
     */
    public void registerDevice() {

        ((RootActivityImpl) activity).showProgress(true);

        String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcDeviceAuthUrl();
        String appUserId = ((RootActivityImpl)activity).userInfo.getUserId();
        String notificationId = ((RootActivityImpl)activity).userInfo.getRegistrationId();
        String deviceId = FirebaseInstanceId.getInstance().getId();
        if(TextUtils.isEmpty(deviceId)) {
            showErrorDialog(-1, "");
            return;
        }
        String appVersion = ((RootActivityImpl)activity).userInfo.getAppVersion();
        // Unlike the login body, notificationId, deviceId and version are inserted without JSON
        // escaping.
        String params = "{ \"appUserId\":\""+String.format("%07d", Integer.valueOf(appUserId))+"\",\"notificationId\":\""+notificationId+"\",\"deviceId\":\""+deviceId+"\", \"version\":\""+appVersion+"\" }";

        // If a notification id is not available:
        if(null == notificationId || notificationId.length() == 0) {
            // Construct the string without it:
            params = "{ \"appUserId\":\""+String.format("%07d", Integer.valueOf(appUserId))+"\",\"deviceId\":\""+deviceId+"\", \"version\":\""+appVersion+"\" }";
        }
        String method = "POST";

        // Send load details to the loader:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.registerDeviceLoaderId, bundle, this);
    }

    /**
     * In a background thread, sends a POST request to the CTC amount URL.
     */
    public void requestSetup() {

        ((RootActivityImpl) activity).showProgress(true);

        String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcAmountUrl();
        String method = "POST";
        String params = "";

        // Direct the load to the URL for overall details:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.setupLoaderId, bundle, this);
    }

    /**
     * In a background thread, calls the remote CTC server to fetch user details.
     */
    public void fetchUserInfo() {

        ((RootActivityImpl) activity).showProgress(true);

        // Retrieve the app preferences identified with the Bacchus app id:
        String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
        String userId = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE).getString("CTC_ID", "");

        if(userId != null && userId.length() > 0) {
            // decrypt CTC ID
            userId = jp.gartador.bacchus.common.method.CipherUtil.decrypt(activity, userId);
        }

        String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcLinksNewsUrl();
        String method = "GET";
        String params = "userId=" + userId;

        // Direct the load to the URL for user details:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.userLoaderId, bundle, this);
    }

    /**
     * In a background thread, calls the remote CTC server to fetch details.
     */
    public void fetchDetails() {

        ((RootActivityImpl) activity).showProgress(true);

        String urlPath = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcRequestCodeUrl();
        String method = "GET";
        String params = "";

        // Direct the load to the URL for overall details:
        Bundle bundle = new Bundle();
        bundle.putString("url", urlPath);
        bundle.putString("method", method);
        bundle.putString("params", params);

        // Initiate the loader:
        activity.getSupportLoaderManager().initLoader(this.detailLoaderId, bundle, this);
    }

    /**
     * Checks the local prefs file to see whether user details are stored.
     *
     * @return true if a user id and password are stored.
     */
    public boolean hasStoredCredentials() {
        // Retrieve the app preferences identified with the Bacchus app id:
        String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
        // Open the app preferences file:
        SharedPreferences prefFile = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // Request the member id stored in the prefs file:
        String id = prefFile.getString("CTC_ID", "");
        // Request the member password stored in the prefs file:
        String pass = prefFile.getString("CTC_PASS", "");
        // Return true if credentials are available:
        return ((id != null && id.length() > 0) && (pass != null && pass.length() > 0));
    }

    /**
     * Called on loader init, this prepares a loader to run a specific load
     * @param id  The loader id
     * @param data  A Bundle object containing the urls and parameters for the load
     * @return The new loader, or null if the arguments are missing.
     */
    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int id, Bundle data) {
        // If arguments were supplied:
        if(data != null) {
            // A null return tells the loader manager it has no loader, so onLoadFinished will not
            // be called and progress stays visible.
            try {
                // Retrieve the url argument:
                String urlPath = data.getString("url");
                // If the argument contains the parameters:
                if(data.containsKey("params")) {
                    // Retrieve the load method (eg: GET or POST):
                    String method = data.getString("method");
                    // Retrieve the load parameters:
                    String params = data.getString("params");
                    // Construct a new loader using parsed data:
                    return new CtcLoader(this.activity, urlPath, method, params);
                }
            }
            // If, eg, the url doesn't match:
            catch(Exception e) {
            }
        }
        // A Bundle without "params" also ends here; every request method puts params, even when
        // they are empty.
        return null;
    }

    /**
     * Invoked on loader completion: deliveres the result.
     * @param loader  The loader that's completed
     * @param data  The data returned
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        dispatchLoadResult(loader, (String)data);
    }

    /**
     * Invoked on loader reset: currently empty.
     * @param loader  The loader being reset
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {}

    /*
     * Inner class CtcLoader
     * The CtcLoader manages the data load from the backend CTC services.
     */
    private static class CtcLoader extends androidx.loader.content.AsyncTaskLoader {
        // String tag identifying this loader:
        private final String tag = "CTCLoader";
        // Reference to the calling Activity:
        private final androidx.fragment.app.FragmentActivity context;
        // The app resources:
        private final Resources resources;
        // The CTC service starting URL:
        private final String baseUrl;
        // The specific request path for this load:
        private final String path;
        // The HTTP request method (GET | PUT | etc.):
        private final String method;
        // Any parameters to send with the load request:
        private String params;

        /**
         * Constructs a new CtcLoader instance.
         * @param context  The parent Activity instance.
         * @param path  The specific url path (starting from CTC) for this load.
         * @param method  The HTTP method to use for the load (eg: GET or POST).
         * @param params  Any parameters to be included in the load.
         */
        public CtcLoader(androidx.fragment.app.FragmentActivity context, String path, String method, String params) {
            super(context);
            // Store the instance variables:
            this.context = context;
            resources = context.getResources();
            // The base URL is read once per loader, so every request joins this base with the
            // given path.
            baseUrl = jp.gartador.bacchus.model.AppConfig.getInstance().getCtcBaseUrl();
            this.path = path;
            this.method = method;
            this.params = params;
            buildUserAgent();
        }

        /**
         * Generates a random string of indicated length.
         * @param length  The required length of the string.
         * @return The random string.
         */
        private String randomString(int length) {
            StringBuffer randStr = new StringBuffer();
            String chars = new String("abcdefghijklmnopqrstuvwxyz0123456789");
            SecureRandom random = new SecureRandom();

            for(int i = 0; i < length; i++) {
                randStr.append(chars.charAt(random.nextInt(chars.length())));
            }
            return randStr.toString();
        }

        /**
         * Called within a background thread to perform a GET request to the remote CTC server.
         * @return The response text, or a STATUS_CODE string if there is none.
         */
        private String performGet() {
            // Initialise a connection instance:
            HttpsURLConnection connection = null;
            // Initialise an input string stream:
            InputStream is = null;
            // Initialise the output string stream:
            StringBuilder httpResult = null;
            // Assemble the full URL (including parameters):
            String fullUrl = this.baseUrl+this.path;
            if(this.params != null && this.params.length() > 0) {
                fullUrl += "?" + this.params;
            }
            // Initialise an integer to hold HTTP status information:
            int statusCode = -1;
            // Open a try block to contain exceptions:
            try {
                // Open the URL (using https):
                URL url = new URL(fullUrl);
                // Connect to the URL:
                connection = (HttpsURLConnection)url.openConnection();
                // Set the request method (in this case GET):
                connection.setRequestMethod(this.method);
                // Set the permitted language header property to restrict to Japanese:
                connection.setRequestProperty("Accept-Language", "jp");
                // Set the datatype header property accepted back from the server:
                connection.setRequestProperty("Accept-Type", "application/json");
                // Set custom user-agent header using device information:
                connection.setRequestProperty("User-Agent", buildUserAgent());
                // Redirects are not followed so that the 301, 303 and 307 cases below can return
                // the Location value as the result text.
                connection.setInstanceFollowRedirects(false);
                // Deselect output (GET requests don't send any):
                connection.setDoOutput(false);
                // Set the socket timeout duration:
                connection.setConnectTimeout(10000);
                // Set the read timeout duration:
                connection.setReadTimeout(10000);
                // Allow the returned content to be cached:
                connection.setUseCaches(true);
                // Fetch an Authorization header:
                String digest = fetchDigestHeader();
                // If the fetch was successful:
                if(digest.length() > 0) {
                    // Add the digest to the Authorization header:
                    connection.setRequestProperty("Authorization", digest);
                }
                // Send the request:
                connection.connect();

                // Fetch the status code returned with the response:
                int responseCode = connection.getResponseCode();
                // Parse the response:
                switch(responseCode) {
                    // Redirect: return the value of the Location header:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case 307:
                        String redirect_path = "";
                        httpResult = new StringBuilder();
                        // Fetch the headers from the current connection:
                        Map<String, List<String>> headers = connection.getHeaderFields();
                        // Iterate over the headers:
                        for (String header : headers.keySet()) {
                            // If the header is named "Location":
                            if(header != null && header.equals("Location")) {
                                // Iterate over the header value:
                                for(String value : headers.get(header)) {
                                    // Append it to the output string stream:
                                    redirect_path += value.toString();
                                }
                                break;
                            }
                        }
                        // A redirect with no Location header leaves the result empty, which is
                        // then reported as "STATUS_CODE:-1" or similar.
                        httpResult.append(redirect_path);
                        break;
                    // Handle HTTP 200 OK:
                    case HttpURLConnection.HTTP_OK:
                        // Fetch the input stream from the response:
                        is = connection.getInputStream();
                        // Fetch the input content length:
                        int count = connection.getContentLength();
                        // Wrap the input stream:
                        InputStreamReader reader = new InputStreamReader(is);
                        // Initialise the output string stream:
                        httpResult = new StringBuilder();
                        // Set the capacity of the output string stream:
                        httpResult.ensureCapacity(count);
                        // Initialise a buffer for the input stream:
                        char[] buffer = new char[1024];
                        int rd = -1;
                        // Loop through the entire input stream:
                        while((rd = reader.read(buffer)) >= 0) {
                            // Load the buffer's contents into the input stream:
                            httpResult.append(buffer, 0, rd);
                        }
                        // Close the input stream:
                        is.close();
                        break;
                    // Default:
                    // Any other HTTP result code:
                    default:
                        // Initialise the output string stream:
                        httpResult = new StringBuilder();
                        // Hold the status code; the empty result is reported as a STATUS_CODE string:
                        statusCode = responseCode;
                        break;
                }
            }
            catch(SocketTimeoutException ste) {
                // Report the status code instead of any partial content:
                try {
                    // connection is assigned before anything can time out, but getResponseCode may
                    // itself block or fail; a failure leaves statusCode at -1.
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
                // On a timeout, partial content is discarded so that the status string below is
                // returned instead.
                httpResult = null;
            }
            catch(MalformedURLException mue) {
            }
            catch(IOException ioe) {
                try {
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
            }
            catch(OutOfMemoryError oome) {
                try {
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
                // Terminate the app immediately:
                System.exit(-1);
            }
            finally {
                // Close the input stream if open:
                try {
                    if(is != null) {
                        is.close();
                    }
                }
                catch(IOException ioe) {}

                // Remove excess buffer length:
                if(httpResult != null) {
                    httpResult.trimToSize();
                }
                // Close the connection:
                if(connection != null) {
                    connection.disconnect();
                }
            }

            // If the http result is empty:
            if(!(null != httpResult && httpResult.toString().length() > 0)) {
                // Include the status
                return "STATUS_CODE:" + String.valueOf(statusCode);
            }
            // Return the http result:
            return httpResult.toString();
        }

        /**
         * Called within a background thread to perform a POST request to the remote CTC server.
         * @return The response text, or a STATUS_CODE string if there is none.
         */
        private String performPost() {
            // Initialise a connection instance:
            HttpsURLConnection connection = null;
            // Initialise the output string stream:
            StringBuilder httpResult = null;
            // Assemble the full URL:
            String fullUrl = this.baseUrl+this.path;
            // Initialise an integer to hold HTTP status information:
            int statusCode = -1;
            // Open a try block to contain exceptions:
            try {
                // Open the URL (using https):
                URL url = new URL(fullUrl);
                // Connect to the URL:
                connection = (HttpsURLConnection)url.openConnection();
                // Set the request method (in this case POST):
                connection.setRequestMethod(this.method);
                // Set the content type header:
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Set the datatype header property accepted back from the server:
                connection.setRequestProperty("Accept-Type", "application/json");
                // Set custom user-agent header using device information:
                connection.setRequestProperty("User-Agent", buildUserAgent());
                // Select output:
                connection.setDoOutput(true);
                // Set the socket timeout duration:
                connection.setConnectTimeout(10000);
                // Set the read timeout duration:
                connection.setReadTimeout(10000);
                // Allow the returned content to be cached:
                connection.setUseCaches(true);
                // Fetch an Authorization header:
                String digest = fetchDigestHeader();
                // If the fetch was successful:
                if(digest.length() > 0) {
                    // Add the digest to the Authorization header:
                    connection.setRequestProperty("Authorization", digest);
                }
                // Send the request:
                connection.connect();
                // The body is written only after connect(). An empty params string, as in
                // requestSetup, sends no body at all.
                if(!this.params.isEmpty() && !this.params.equals("")) {
                    // Fetch an output stream on the server:
                    OutputStream os = connection.getOutputStream();
                    // Write the parameters to the stream:
                    os.write(this.params.getBytes());
                    // Flush the output stream:
                    os.flush();
                    // Close the output stream:
                    os.close();
                }
                // Fetch an input stream from the server:
                InputStream is = connection.getInputStream();
                // Fetch the input content length:
                int count = connection.getContentLength();
                // Wrap the input stream:
                InputStreamReader reader = new InputStreamReader(is);
                // Initialise the output string stream:
                httpResult = new StringBuilder();
                // Set the capacity of the output string stream:
                httpResult.ensureCapacity(count);
                // Initialise a buffer for the input stream:
                char[] buffer = new char[1024];
                int rd = -1;
                // Loop through the entire input stream:
                while((rd = reader.read(buffer)) >= 0) {
                    // Load the buffer's contents into the input stream:
                    httpResult.append(buffer, 0, rd);
                }
                // Close the input stream:
                is.close();
                // Read the headers (to find the WWW-Authenticate header):
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // iterate thru the headers...
                for(Iterator<String> it = headerFields.keySet().iterator(); it.hasNext();) {
                    String hFieldKey = it.next();
                    // If the header is WWW-Authenticate:
                    if(hFieldKey != null && hFieldKey.equals("WWW-Authenticate")) {
                        List<String> h = headerFields.get(hFieldKey);
                        StringBuilder authHeader = new StringBuilder();
                        for(Iterator<String> it2 = h.iterator(); it2.hasNext();) {
                            //Note this may result in an "OutOfMemoryError"
                            authHeader.append(it2.next().toString());
                        }
                        break;
                    }
                }
            }
            catch(SocketTimeoutException ste) {
                // Report the status code instead of any partial content:
                try {
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
                httpResult = null;
            }
            catch(MalformedURLException mue) {
            }
            catch(IOException ioe) {
                try {
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
            }
            catch(OutOfMemoryError oome) {
                try {
                    statusCode = connection.getResponseCode();
                }
                catch(IOException e) {}
                // Terminate the app immediately:
                System.exit(-1);
            }
            finally {
                // Remove excess buffer length:
                if(httpResult != null) {
                    httpResult.trimToSize();
                }
                // Close the connection:
                if(connection != null) {
                    connection.disconnect();
                }
            }

            // If the http result is empty:
            if(!(null != httpResult && httpResult.length() != 0)) {
                // Include the status
                return "STATUS_CODE:" + String.valueOf(statusCode);
            }
            // Return the http result:
            return httpResult.toString();
        }

        /**
         * Makes a request to the CTC server to receive the WWW-Authenticate header and builds
         * a Digest Authorization value from it.
         * @return The Authorization value, or an empty string if none could be built.
         */
        private String fetchDigestHeader() {
            HttpsURLConnection connection = null;
            // Assemble the full URL:
            String fullUrl = this.baseUrl+this.path;
            // Open a try block to contain exceptions:
            try {
                // Open the URL (using https):
                URL url = new URL(fullUrl);
                // Connect to the URL:
                connection = (HttpsURLConnection)url.openConnection();
                // Set the request method:
                connection.setRequestMethod(this.method);
                // Set the content type header:
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Set the datatype header property accepted back from the server:
                connection.setRequestProperty("Accept-Type", "application/json");
                // Select output:
                connection.setDoOutput(true);
                // Set the socket timeout duration:
                connection.setConnectTimeout(10000);
                // Set the read timeout duration:
                connection.setReadTimeout(10000);
                // Allow the returned content to be cached:
                connection.setUseCaches(true);
                // Send the request:
                connection.connect();
                // Read the headers (to find the WWW-Authenticate header):
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // iterate thru the headers...
                for(Iterator<String> it = headerFields.keySet().iterator(); it.hasNext();) {
                    String hFieldKey = it.next();
                    // If the header is WWW-Authenticate:
                    if(hFieldKey != null && hFieldKey.equals("WWW-Authenticate")) {
                        List<String> h = headerFields.get(hFieldKey);
                        StringBuilder authHeader = new StringBuilder();
                        for(Iterator<String> it2 = h.iterator(); it2.hasNext();) {
                            //Note this may result in an "OutOfMemoryError"
                            authHeader.append(it2.next().toString());
                        }
                        // If the authorisation string contains the digest header:
                        if(authHeader.toString().contains("Digest")) {
                            // Retrieve the realm value:
                            String realm = "";
                            // Retrieve the QOP value:
                            String qop = "";
                            // Retrieve the nonce value:
                            String nonce = "";
                            // Initialise the algorithm value:
                            String algo = "MD5";
                            // Split the header value by commas:
                            String[] items = authHeader.toString().split(",");
                            // Iterate over the resulting items:
                            for(String value : items) {
                                // If the op is for the Realm subvalue:
                                if(value.contains("realm")) {
                                    // Grab the realm substring:
                                    realm = value.substring(14, value.length()-1);
                                }
                                // Or if the op is for the QOP subvalue:
                                else if(value.contains("qop")) {
                                    // Grab the QOP substring:
                                    qop = value.substring(6, value.length()-1);
                                }
                                // Or if the op is for the Nonce subvalue:
                                else if(value.contains("nonce")) {
                                    // Grab the Nonce substring:
                                    nonce = value.substring(8, value.length()-1);
                                }
                                // Or if the op is for the Algorithm subvalue:
                                else if(value.contains("algorithm")) {
                                    // Grab the Algorithm substring:
                                    algo = value.substring(12, value.length()-1);
                                }
                            }
                            // Read the default username and password from data/ctc.dat:
                            String dataStr = jp.gartador.bacchus.common.method.CipherUtil.readFile(activity, "data/ctc.dat");
                            // Split the file contents into lines:
                            String[] credentials = dataStr.split("\n");
                            // Attempt to retrieve a username from the file:
                            String username = credentials[0];
                            // Attempt to retrieve a password from the file:
                            String password = credentials[1];

                            // Retrieve the app preferences identified with the Bacchus app id:
                            String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
                            // Open the app preferences file:
                            SharedPreferences prefFile = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
                            // Retrieve the user id from the prefs file:
                            String prefId = prefFile.getString("CTC_ID", "");
                            // Fetch the password string:
                            String prefPass = prefFile.getString("CTC_PASS", "");
                            // If user id and password exist:
                            if((prefId != null && prefId.length() > 0) && (prefPass != null && prefPass.length() > 0)) {
                                // Decrypt and store the user id for use:
                                prefId = jp.gartador.bacchus.common.method.CipherUtil.decrypt(activity, prefId);
                                // Decrypt and store the user password:
                                prefPass = jp.gartador.bacchus.common.method.CipherUtil.decrypt(activity, prefPass);
                                // If the decrypted user details are not empty:
                                if(null != prefId && prefId.length() > 0 && (null != prefPass && prefPass.length() > 0)) {
                                    // Override the Bacchus-file defined user and password:
                                    username = prefId;
                                    password = prefPass;
                                }
                            }

                            String nc = nextNonceCount();
                            String cnonce = randomString(16);
                            // A1 joins username, realm and password with colons; with username
                            // "u", realm "r" and password "p" it is "u:r:p".
                            String A1 = username+":"+realm+":"+password;
                            String HA1 = jp.gartador.bacchus.common.method.CipherUtil.hash(A1);
                            // A2 uses only the request path, without the query string that
                            // performGet appends, so the uri in the header matches what was hashed
                            // here.
                            String A2 = this.method+":"+this.path;
                            String HA2 = jp.gartador.bacchus.common.method.CipherUtil.hash(A2);
                            // The response digest joins HA1, nonce, nc, cnonce, qop and HA2 in
                            // that order; changing the order or the separators changes the hash
                            // the server compares against.
                            String digest = HA1+":"+nonce+":"+nc+":"+cnonce+":"+qop+":"+HA2;
                            String HDigest = jp.gartador.bacchus.common.method.CipherUtil.hash(digest);
                            // Assemble the Authorization header value:
                            return "Digest username=\""+username+"\", realm=\""+realm+"\", nonce=\""+nonce+"\", uri=\""+this.path+"\", algorithm="+algo+", response=\""+HDigest+"\", qop="+qop+", nc="+nc+", cnonce=\""+cnonce+"\"";
                        }
                        // Only the first WWW-Authenticate header is examined; if it holds no
                        // Digest challenge the method returns an empty string.
                        break;
                    }
                }
            }
            catch(MalformedURLException mue) {
            }
            catch(NoSuchAlgorithmException nsae) {
            }
            catch(UnsupportedEncodingException usee) {
            }
            catch(ProtocolException pe) {
            }
            catch(IOException ioe) {
            }
            finally {
                // Close the connection:
                if(connection != null) {
                    connection.disconnect();
                }
            }

            // An empty result makes the caller send the real request with no Authorization header.
            return "";
        }

        // Returns the current digest nonce count and stores the next one.
        private String nextNonceCount() {
            // Retrieve the app preferences identified with the Bacchus app id:
            String prefKey = jp.gartador.bacchus.model.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.bacchus.model.AppConfig.getInstance().getContainerAppId();
            // Openthe app preferences file:
            SharedPreferences sp = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // The default applies only when no count has ever been stored; the count is shared by
            // every request that uses this prefs file and is never reset here.
            String nc = sp.getString("CTC_NC", "00000001");
            // Reads the stored count as hex and stores count+1 as eight lowercase hex digits, so
            // the first request sends "00000001" and leaves "00000002" behind; a value of
            // "00000009" becomes "0000000a". The count returned is the one read, not the one
            // stored.
            String newNc = String.format("%08x", Integer.parseInt(nc, 16) + 1);

            editor.putString("CTC_NC", newNc);
            // commit() writes synchronously, so the next loader on another thread reads the
            // advanced count rather than a stale one and never repeats a nonce count.
            editor.commit();

            return nc;
        }

        private String buildUserAgent() {
            String deviceId = FirebaseInstanceId.getInstance().getId();
            if(TextUtils.isEmpty(deviceId)) {
                // With no device id the agent is empty. The constructor calls this method and
                // ignores the result, and each request calls it again.
                return "";
            }
            // The device id is placed inside the closing bracket of the system agent: "X (A; B)"
            // becomes "X (A; B,<id>)".
            String agent = System.getProperty("http.agent");
            int len = agent.length();
            int pos = len -1;
            boolean closeBracket = false;
            // Skip trailing spaces and closing brackets:
            while(true) {
                // An agent that is all spaces or brackets leaves pos at 0, so only the device id
                // and possibly ")" remain.
                if(pos <= 0) {
                    pos = 0;
                    break;
                }
                char ch = agent.charAt(pos);
                if(ch != ' ') {
                    if(ch != ')') {
                        break;
                    }
                    closeBracket = true;
                }
                pos--;
            }
            // substring(0, pos) drops the last character that is neither a space nor ")", since
            // pos points at it. The final ")" is added back only when at least one closing bracket
            // was skipped.
            agent = agent.substring(0, pos) + "," + deviceId;
            if(closeBracket) {
                agent += ")";
            }
            return agent;
        }

        /**
         * Invoked by loadInBackground()
         * @return The response of the request, or an empty string for other methods.
         */
        public String doRequest() {
            String result = "";
            // If the request is a GET:
            if(this.method.equals("GET")) {
                result = performGet();
            }
            // Otherwise, if the request is a POST:
            else if(this.method.equals("POST")) {
                result = performPost();
            }
            return result;
        }

        /**
         * Called to deliver the final data.
         * @param data  The response text
         */
        public void deliverText(String data) {
            try {
                // Exceptions thrown while delivering, for example after the loader was reset, are
                // swallowed.
                super.deliverResult(data);
            }
            catch(Exception e) {
            }
        }

        /**
         * Called by the Loader framework; in turn calls deliverText()
         * @param data  The response text
         */
        @Override
        public void deliverResult(Object data) {
            deliverText((String)data);
        }

        /**
         * Invoked by loader.forceLoad after onStartLoading(); calls doRequest()
         * @return The response of the request.
         */
        @Override
        public Object loadInBackground() {
            return doRequest();
        }

        /**
         * Called when the Loader is being released.
         */
        @Override
        public void onReset() {
            // Invoke the parent method:
            super.onReset();
        }

        /**
         * Called on loader intialisation: should be overriden to ensure that the loader is started.
         */
        @Override
        public void onStartLoading() {
            // Every start forces a new network load; no earlier result is cached or reused.
            forceLoad();
        }

        /**
         * Closes the loader: should be overriden to ensure that the loader closes down cleanly.
         */
        @Override
        public void onStopLoading() {
            cancelLoad();
        }
    }

    /**
     * Interface used to connect the asynchronous Loader to the activity.
     *
     */
    public interface CtcResultListener {
        /**
         * Callbacks run on the thread that delivers loader results. Error results arrive as
         * "STATUS_CODE:..." text, except for registration, whose errors come only after its dialog
         * is closed.
         */
        public void onRegisterResult(String value);
        public void onLoginResult(String value);
        public void onSetupResult(String value);
        public void onDetailResult(String value);
        public void onUserInfoResult(String value);
        public void onCardResult(String value);
    }

}
