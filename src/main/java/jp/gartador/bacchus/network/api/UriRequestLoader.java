/*
 * Uploads the bytes behind a content Uri as the body of a Basic-authenticated HTTPS POST and
 * returns the reply text. loadInBackground runs the whole request on the loader's worker thread.
 * onStartLoading forces a fresh load each time the loader starts, and onStopLoading cancels it.
 * Any exception empties the partial reply, so callers see "" on failure.
 */
package jp.gartador.bacchus.network.api;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.loader.content.AsyncTaskLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.loader.PalletXmlLoader;

/**
 * 画像登録(IMAGE_REGIST)用ローダー。Uriが指す画像をそのままPOSTし、レスポンス文字列を返す（失敗時は""）。
 */
public class UriRequestLoader extends AsyncTaskLoader<String> {
    private final Context context;
    private final String url;
    private final Uri uri;
    private final String username;
    private final String password;

    public UriRequestLoader(Context context, String url, Uri uri, String username, String password) {
        super(context);
        this.context = context;
        this.url = url;
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    @Override
    public String loadInBackground() {
        HttpsURLConnection connection = null;
        StringBuilder response = new StringBuilder();
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // NO_WRAP keeps the Base64 on one line, since a line break would end the header value;
            // the credentials are encoded with the platform default charset.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            // When the resolver reports no type, no Content-Type header is sent.
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                connection.setRequestProperty("Content-Type", type);
            }
            // The shared loader's headers go on before getOutputStream, because request headers
            // can no longer be set once the body has started.
            PalletXmlLoader.setAuthHeaders(context, connection);
            connection.setDoOutput(true);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);

            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream os = connection.getOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            // Copies in 4 KB chunks until read returns -1, so the image never has to fit in memory
            // at once.
            while ((size = in.read(buffer)) >= 0) {
                os.write(buffer, 0, size);
            }
            in.close();
            os.close();

            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] chars = new char[1024];
            while ((size = reader.read(chars)) >= 0) {
                response.append(chars, 0, size);
            }
            reader.close();
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw,
            // discards what was read so far.
            response.setLength(0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response.toString();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
