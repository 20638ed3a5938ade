/*
 * Signs one Twitter API request with OAuth 1.0 HMAC-SHA1 and POSTs it with HttpURLConnection
 * inside a background loader, returning the response text or null. The caller supplies the sorted
 * OAuth parameters and the token secret, while the consumer key and secret come from AppConfig.
 * signAndFetch builds the base string from the method, the encoded endpoint and the joined
 * parameters, then adds oauth_signature to the same map. It writes every entry except status into
 * the Authorization header. onStartLoading always forces a load, so each start sends a new
 * request.
 */
package jp.gartador.bacchus.network.twitter;

import android.content.res.Resources;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.bacchus.model.AppConfig;

public class TwitterLoader extends AsyncTaskLoader<String> {

    private Resources resources;

    private final String endpoint;
    private final String httpMethod = "POST";
    private final String consumerKey;
    private final String consumerSecret;
    /**
     * Joined after the encoded consumer secret with & to form the HMAC key.
     */
    private final String tokenSecret;
    private final String statusText;

    /**
     * A sorted map, which gives the key order that the OAuth base string needs; signAndFetch
     * changes it by adding the signature and, for status posts, removing status.
     */
    private SortedMap<String, String > params = null;
    private URL url;
    private HttpURLConnection connection;
    /**
     * Stays null unless a response stream was read, and that makes signAndFetch return null on
     * failure.
     */
    private StringBuilder response = null;

    /**
     * True for status posts: status is signed but sent in the URL query instead of the header.
     */
    private boolean withStatus = false;

    public TwitterLoader (FragmentActivity activity, String endpoint,
                          SortedMap<String, String> params,
                          boolean withStatus, String statusText,
                          String tokenSecret) {
        super(activity.getApplicationContext());
        this.endpoint = endpoint;
        this.params = params;
        this.withStatus = withStatus;
        resources = activity.getResources();

        this.consumerKey = AppConfig.getInstance().getTwitterKey();
        this.consumerSecret = AppConfig.getInstance().getTwitterSecret();
        this.tokenSecret = tokenSecret;
        this.statusText = statusText;
    }

    /**
     * Encodes as UTF-8 and turns the form encoder's + into %20, so "a b" becomes a%20b.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    public String signAndFetch() {
        try {
            String oauthSignature = "";
            String restParams = "";
            // Pairs are joined as they are, in key order; for example {a=1, b=2} gives &a=1&b=2,
            // and the leading & is cut next.
            for (Map.Entry<String,String> entry: params.entrySet()) {
                restParams += "&" + entry.getKey() + "=" + entry.getValue();
            }
            // Assumes at least one parameter: with an empty map, substring(1) throws an unchecked
            // exception that the catch below does not cover.
            restParams = restParams.substring(1);
            String percetEncodedUrl = urlEncode(endpoint);
            String percetEncodedParams = urlEncode(restParams);
            // The joined string is encoded as a whole, so each & and = inside it becomes %26 and
            // %3D.
            String signatureBaseString = httpMethod + "&" + percetEncodedUrl + "&" + percetEncodedParams;
            String signatureKey = urlEncode(consumerSecret) + "&" + urlEncode(tokenSecret);
            SecretKey key = new SecretKeySpec(signatureKey.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            byte[] newsig = mac.doFinal(signatureBaseString.getBytes());
            // Base64.NO_WRAP adds no trailing newline; the value is then percent-encoded into the
            // header.
            byte[] sig = Base64.encode(newsig, Base64.NO_WRAP);
            oauthSignature = new String(sig);
            // Added after signing, so the signature does not cover itself.
            params.put("oauth_signature", oauthSignature);
            String authHeader = "";
            if (withStatus) {
                params.remove("status");
            }
            for (Map.Entry<String, String> each : params.entrySet()) {
                // Entries come out in key order, each value encoded and quoted, for example
                // oauth_version="1.0".
                authHeader += ", " + each.getKey() + "=" + "\"" + urlEncode(each.getValue()) + "\"";
            }
            authHeader = "OAuth " + authHeader.substring(2);
            if (!withStatus) {
                this.url = new URL(endpoint);
            } else {
                // The query value is encoded here from the raw statusText.
                this.url = new URL(endpoint + "?status=" + urlEncode(statusText));
            }
            this.connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", authHeader);
            connection.connect();
            // An error status of 400 or above makes getInputStream throw an IOException, which is
            // swallowed and leaves response null.
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            response = new StringBuilder();
            char[] buf = new char[1024];
            while (true) {
                int len = isr.read(buf);
                if (len < 0) { break; }
                response.append(buf, 0, len);
            }
        } catch (NoSuchAlgorithmException
                | IOException | InvalidKeyException e) {
        }
        return response == null ? null : response.toString();
    }

    public void deliverText(String result) {
        super.deliverResult(result);
    }

    /**
     * Forces a new load without checking for a cached result.
     */
    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(String result) {
        deliverText(result);
    }

    @Override
    public String loadInBackground() {
        return signAndFetch();
    }
}
