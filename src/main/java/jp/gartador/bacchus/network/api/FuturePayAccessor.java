/*
 * Sends a JSON object as a POST to the FuturePay endpoint through a background loader and passes
 * the decoded response text to a ResultCallback. request puts the JSON string in a Bundle and
 * starts a loader under an id. onCreateLoader turns that Bundle into a FormPostLoader, whose fetch
 * builds the URL and Basic-auth credentials from the AppConfig singleton. onLoadFinished destroys
 * the loader before calling the callback, so a later request with the same id starts fresh.
 */
package jp.gartador.bacchus.network.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppConfig;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class FuturePayAccessor implements  LoaderManager.LoaderCallbacks<String> {
    public interface ResultCallback {
        public void onResult(String response);
    }

    private String logTag = "FuturePayAccessor";
    /**
     * Loader id counter for the one-argument request. Each instance starts at 50000 and advances
     * after every call, so successive requests get distinct ids.
     */
    private int requestId = 50000;
    private Context context;
    private ResultCallback callback;
    private LoaderManager loaderManager;

    public FuturePayAccessor(Context con){
        this.context = con;
    }

    public void request(FragmentActivity act, JSONObject obj ) {
        request(act, obj, requestId);
        requestId++;
    }

    /**
     * initLoader reuses an existing loader with the same id instead of creating one. A caller
     * passing an id that is still in use therefore gets that loader's result rather than a new
     * request.
     */
    public void request(FragmentActivity act, JSONObject obj, int requestId ) {
        Bundle data = new Bundle();
        data.putString("JSONObj", obj.toString());
        this.loaderManager = act.getSupportLoaderManager();
        this.loaderManager.initLoader(requestId,data,this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Without a Bundle no loader is created, and null is returned to the LoaderManager.
        if(args != null) {
            try {
                String post = args.getString("JSONObj");
                // The loader receives this accessor's context, not the activity passed to request.
                return new FormPostLoader(this.context, post);
            } catch (Exception ignore) {

            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        onLoaderResult(loader, result);
    }

    public void onLoaderResult(Loader<String> loader, String result) {
        // Destroying the loader by id before the callback frees that id. If no callback is set,
        // the result is dropped.
        loaderManager.destroyLoader(loader.getId());
        if ( this.callback != null){
            this.callback.onResult(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    public void setCallback(ResultCallback callback){
        this.callback = callback;
    }



    /**
     * Posts the JSON body with credentials from AppConfig and returns the response as text with
     * Java-style escapes decoded. It starts a new request on every start and cancels on stop.
     */
    private static class FormPostLoader extends AsyncTaskLoader<String> {
        private Context context = null;
        private String url = "";
        private String body = null;

        public FormPostLoader(Context context, String body) {
            super(context);
            this.context = context;
            this.body = body;
        }

        public String fetch(){
            HttpsURLConnection connection = null;
            InputStream in = null;
            InputStreamReader isr = null;
            ByteArrayOutputStream buf = null;
            String rawResponse = null;
            RootActivityImpl activity = (RootActivityImpl)context;
            String baseUrl = AppConfig.getInstance().getBaseUrl();
            String userId = AppConfig.getInstance().getUserId();
            String userPass = AppConfig.getInstance().getUserPass();

            try {
                // The full URL is the configured base URL followed by the FuturePay API path.
                url =  baseUrl + AppConfig.getInstance().getFuturepayApiUrl();
                URL urlObj = new URL(this.url);
                connection = (HttpsURLConnection) urlObj.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic "+ Base64.encodeToString((userId + ":" + userPass).getBytes(), Base64.NO_WRAP) );
                // Set to POST
                connection.setDoOutput(true);
                connection.setConnectTimeout(10*1000);
                connection.setReadTimeout(10*1000);
                connection.setUseCaches(true);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                // The body is encoded as UTF-8 so non-ASCII JSON text is sent intact.
                dos.write(this.body.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                in = connection.getInputStream();

                isr = new InputStreamReader(in,"UTF-8");
                buf = new ByteArrayOutputStream();
                final byte buffer[] = new byte[1024];
                int size;
                // The response is collected as raw bytes and decoded once at the end. A multi-byte
                // UTF-8 character split across two 1024-byte reads is therefore still decoded
                // correctly.
                while ((size = in.read(buffer)) >= 0) {
                    buf.write(buffer, 0, size);
                }
                in.close();
                rawResponse = buf.toString("UTF8");
                return StringEscapeUtils.unescapeJava(rawResponse);
            } catch( SocketTimeoutException e ){
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
                System.exit(-1);
            } finally {
                if(connection != null){
                    connection.disconnect();
                }
            }
            // Reached only after a caught failure. rawResponse is assigned just before the
            // successful return, so this returns null and the callback receives null.
            return rawResponse;
        }

        public void deliverString(String response) {
            try {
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
            return this.fetch();
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        @Override
        public void onStartLoading() {
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            cancelLoad();
        }
    }

}
