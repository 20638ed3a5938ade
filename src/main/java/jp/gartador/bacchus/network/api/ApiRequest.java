/*
 * Sends one HTTP request through OkHttp on an AsyncTask worker thread and passes the response body
 * back through Callback on the main thread. On failure the body is an empty string. Builder fills
 * a private ApiRequest with the url, credentials, headers, params, method, auth type, tag, payload
 * and connect timeout, and execute wraps that request in a RequestTask. RequestTask chooses
 * executeBasic or executeDigest by authType; both build a GET, a form POST or a JSON POST from
 * params in the same way. An IOException whose message mentions a connect failure sets timedOut,
 * which the callback receives along with the tag and payload.
 */
package jp.gartador.bacchus.network.api;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Builds one HTTP call with Basic or Digest auth and reports the body through Callback on the main
 * thread; create it with Builder, then call execute.
 */
public class ApiRequest {

    /**
     * Called once for each execute, on the main thread, whether the request succeeded or not.
     */
    private Callback callback;

    /**
     * Sent as a Basic header, or handed to the digest authenticator when authType is DIGEST.
     */
    private String username;
    private String password;

    private String url;
    /**
     * Added to every request; a map set through Builder.setHeaders must not be null, because both
     * execute paths iterate over it.
     */
    private Map<String, String> headers;
    /**
     * Form fields for POST_FORM; for POST_JSON only the value under the key json is sent, and for
     * GET the map is ignored.
     */
    private Map<String, String> params;
    /**
     * Returned unchanged in the callback so that one Callback can tell requests apart; it defaults
     * to an empty string.
     */
    private String tag;
    /**
     * Returned as it is to the callback; the default is a fresh Object rather than null.
     */
    private Object payload;

    private AuthType authType;

    private RequestMethod method;

    /**
     * Connect timeout in seconds, passed to OkHttp with TimeUnit.SECONDS.
     */
    private int connectTimeout = 10;

    private int readTimeout = 30;

    /**
     * Only Builder calls this, so a request built with no setters is a Basic-auth GET with no
     * extra headers or params.
     */
    private ApiRequest(String url, String username, String password, Callback callback) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.callback = callback;
        headers = new HashMap<>();
        params = new HashMap<>();
        authType = AuthType.BASIC;
        method = RequestMethod.GET;
        tag = "";
        connectTimeout = 10;
        readTimeout = 30;
        payload = new Object();
    }

    /**
     * Each call starts a new RequestTask; AsyncTask.execute has to be called from the main thread,
     * and the callback arrives there later.
     */
    public void execute() {
        RequestTask task = new RequestTask(this);
        task.execute();
    }


    public enum AuthType {
        BASIC,
        DIGEST
    }

    public enum RequestMethod {
        GET,
        POST_FORM,
        POST_JSON
    }

    public interface Callback {
        public void onComplete(String tag, String response, Object payload, boolean timeout);
    }

    /**
     * Static, so it holds only the ApiRequest and not an outer instance; timedOut is written in
     * doInBackground and read in onPostExecute, and AsyncTask runs those two in that order.
     */
    private static class RequestTask extends AsyncTask<Void, Void, String> {

        private ApiRequest request;
        private boolean timedOut = false;

        RequestTask(ApiRequest request) {
            super();
            this.request = request;
        }

        private String executeBasic() throws IOException {
            Request.Builder builder = new Request.Builder();
            builder.url(request.url);

            //ベーシック認証のためにヘッダに情報を追加
            builder.addHeader("authorization",
                    "Basic " + Base64.encodeToString((request.username + ":" + request.password).getBytes(), Base64.NO_WRAP));

            // Added after authorization with addHeader, which appends, so a caller's own
            // authorization header is sent alongside the Basic one instead of replacing it.
            for (String key : request.headers.keySet()) {
                builder.addHeader(key, request.headers.get(key));
            }

            if (request.method == RequestMethod.GET) {
                builder.get();
            } else {
                RequestBody body = null;
                if (request.method == RequestMethod.POST_FORM) {
                    FormBody.Builder f = new FormBody.Builder();
                    for (String key : request.params.keySet()) {
                        f.add(key, request.params.get(key));
                    }
                    body = f.build();
                } else if (request.method == RequestMethod.POST_JSON) {
                    // A missing json key sends an empty body instead of failing; for example
                    // params {json={"a":1}} posts exactly {"a":1} as UTF-8 JSON.
                    String json = request.params.get("json") != null ? request.params.get("json") : "";
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                }
                builder.post(body);
            }

            Request okHttpReq = builder.build();
            // A new client is built for every call, so no connection pool is shared between
            // requests.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(request.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(request.readTimeout, TimeUnit.SECONDS)
                    .build();

            Response res = client.newCall(okHttpReq).execute();
            // A non-2xx response is closed and turned into an IOException such as "Unexpected code
            // 401", which runRequest catches so that the callback gets an empty string.
            if (!res.isSuccessful()) {
                res.close();
                throw new IOException("Unexpected code " + res.code());
            }
            // Reading the body into a string also closes it.
            return res.body().string();
        }

        private String executeDigest() throws IOException {
            com.burgstaller.okhttp.digest.Credentials credential = new com.burgstaller.okhttp.digest.Credentials(request.username, request.password);
            com.burgstaller.okhttp.digest.DigestAuthenticator authenticator = new com.burgstaller.okhttp.digest.DigestAuthenticator(credential);
            // ダイジェスト認証で発行されたnonce,qopなどを次のリクエストで使えるようにConcurrentハッシュに保存させておく
            ConcurrentHashMap<String, com.burgstaller.okhttp.digest.CachingAuthenticator> authCache = new ConcurrentHashMap<String, com.burgstaller.okhttp.digest.CachingAuthenticator>();

            // OkHttpClientの設定
            OkHttpClient client = new OkHttpClient.Builder()
                    .authenticator(new com.burgstaller.okhttp.CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new com.burgstaller.okhttp.AuthenticationCacheInterceptor(authCache))
                    .connectTimeout(request.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(request.readTimeout, TimeUnit.SECONDS)
                    .build();

            // リクエストの生成と送信
            Request.Builder builder = new Request.Builder();
            // No authorization header is set here; the authenticator answers the server's 401
            // challenge and retries the request with digest credentials.
            builder.url(request.url);

            for (String key : request.headers.keySet()) {
                builder.addHeader(key, request.headers.get(key));
            }

            if (request.method == RequestMethod.GET) {
                builder.get();
            } else {
                RequestBody body = null;
                if (request.method == RequestMethod.POST_FORM) {
                    FormBody.Builder f = new FormBody.Builder();
                    for (String key : request.params.keySet()) {
                        f.add(key, request.params.get(key));
                    }
                    body = f.build();
                } else if (request.method == RequestMethod.POST_JSON) {
                    String json = request.params.get("json") != null ? request.params.get("json") : "";
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                }
                builder.post(body);
            }

            // The body is returned whatever the status code is; only an IOException leads to the
            // empty result.
            Response res = client.newCall(builder.build()).execute();
            return res.body().string();
        }

        /**
         * Passes the tag, the body or empty string, the payload and the connect-failure flag to
         * the listener.
         */
        protected void postResult(String result) {
            super.onPostExecute(result);
            request.callback.onComplete(request.tag, result, request.payload, timedOut);
        }

        /**
         * Returns the body from the chosen auth path, or the empty result when either path throws
         * an IOException.
         */
        protected String runRequest(Void... voids) {
            String result = "";
            try {
                switch (request.authType) {
                    case BASIC:
                        return executeBasic();
                    case DIGEST:
                        return executeDigest();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only connect failures count as timeouts, and they are judged by the exception
                // text; an HTTP error status from executeBasic, for example, leaves timedOut false
                // even though the result is empty.
                if (e.getMessage() != null
                        && (e.getMessage().contains("connect timed out") || e.getMessage().contains("failed to connect"))) {
                    timedOut = true;
                }
            }
            return result;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return runRequest(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            postResult(result);
        }

    }

    /**
     * Each Builder wraps exactly one ApiRequest, and build returns that same instance, so setters
     * called after build still change it.
     */
    public static class Builder {

        ApiRequest request;

        public Builder(String url, String username, String password, Callback callback) {
            this.request = new ApiRequest(url, username, password, callback);
        }

        /**
         * Stores the caller's map itself rather than a copy, so later changes to that map are seen
         * when the request is sent.
         */
        public Builder setParams(Map<String, String> params) {
            this.request.params = params;
            return this;
        }

        public Builder setMethod(RequestMethod method) {
            this.request.method = method;
            return this;
        }

        public Builder setAuthType(AuthType authType) {
            this.request.authType = authType;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.request.headers = headers;
            return this;
        }

        public Builder setTag(String tag) {
            this.request.tag = tag;
            return this;
        }

        public Builder setPayload(Object payload) {
            this.request.payload = payload;
            return this;
        }

        /**
         * The value is in seconds; the read timeout keeps its default of 30.
         */
        public Builder setConnectTimeout(int seconds) {
            this.request.connectTimeout = seconds;
            return this;
        }

        public ApiRequest build() {
            return this.request;
        }
    }


}
