/*
 * Fetches one image with a POST request on a background thread and hands it to the loader
 * framework as a Bitmap. The constructor records the request and the screen size, loadInBackground
 * runs fetchBitmap, and the result passes through deliverResult and deliverBitmap to the listener.
 * URLs beginning with http: are posted once and decoded straight from the response, with no
 * credentials and no scaling. Every other URL takes the HTTPS path: the request is sent twice with
 * Basic authentication, first to read only the image dimensions and pick an inSampleSize, then to
 * read the whole body and decode it with those options.
 */
package jp.gartador.bacchus.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/***
 * PalletImageLoader
 * バックグランドスレッドを利用する
 */
public class PalletImageLoader
        extends AsyncTaskLoader<Bitmap> {

    private final String tag        = "PalletImageLoader";

    /**
     * Target address; its scheme prefix decides which branch fetchBitmap takes.
     */
    private String  url         = null;

    private String  postData   = null;

    /**
     * Credentials for the Basic Authorization header, sent only on the HTTPS branch.
     */
    private String user;

    private String password;

    /**
     * Screen size in pixels, captured once at construction; only screenWidth feeds the sample-size
     * calculation.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Read by the manager after delivery; fetchBitmap clears it to false at the start of each
     * fetch.
     */
    public boolean maintenance = false;

    public PalletImageLoader(final Context context, final String url,
                         final String postData,
                         String user, String password, boolean downsample)
    {
        super(context);

        this.downsample = downsample;

        this.url = url;
        this.postData = postData;
        this.user = user;
        this.password = password;

        // 画面サイズを取得
        // 非推奨メソッドを避けるために分岐あり
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // HONEYCOMB_MR2 is API level 13, the first with Display.getSize; older devices fall back
        // to getWidth and getHeight.
        if ( Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.HONEYCOMB_MR2) {
            //HoneyCombMR2より前
            screenWidth = display.getWidth(); // deprecated
            screenHeight = display.getHeight(); // deprecated
        } else {
            // getSize is called twice, each time filling a fresh Point; index 0 is the width (x)
            // and index 1 the height (y).
            screenWidth = getSize(display)[0];
            screenHeight = getSize(display)[1];
        }
    }
    /**
     * Lint's new-API warning is suppressed because getSize is reached only from the API 13+ branch
     * of the constructor.
     */
    @SuppressLint("NewApi")
    private int[] getSize(Display disp)
    {
        Point size = new Point();
        disp.getSize(size);
        int[] ret = new int[2];
        ret[0] = size.x;
        ret[1] = size.y;
        return ret;
    }

    public Bitmap fetchBitmap() {

        this.maintenance = false;

        URL requestUrl = null;
        HttpsURLConnection httpsConn = null;
        HttpURLConnection httpConn = null;
        Bitmap result = null;
        StringBuilder data = null;

        try{

            // Any URL starting with http: takes this branch, so the staticmap prefix lands here as
            // well; every other URL goes to the else branch, where the cast to HttpsURLConnection
            // requires an https URL.
            if ( url.startsWith("http://maps.google.com/maps/api/staticmap") || url.startsWith("http:") ){

                requestUrl = new URL(this.url);

                httpConn = (HttpURLConnection)requestUrl.openConnection();

                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setConnectTimeout(1000 * 10);
                httpConn.setReadTimeout(1000 * 10);
                httpConn.setUseCaches(true);

                // Without a body nothing is written, and the POST goes out when the input stream
                // is requested.
                if (this.postData != null && !this.postData.isEmpty()) {
                    if (!this.postData.equals("")) {

                        OutputStream os = httpConn.getOutputStream();
                        os.write(this.postData.getBytes());
                        os.flush();
                        os.close();
                    }
                }

                InputStream is = httpConn.getInputStream();

                // Decoded straight from the stream at full size: this branch sends no credentials
                // and never applies downsampling.
                result = BitmapFactory.decodeStream(new BufferedInputStream(is));

                // Characters left after decoding are drained into data, which the finally block
                // only trims; result is already set by this point.
                InputStreamReader responseStream = new InputStreamReader(is);
                data = new StringBuilder();
                char[] _buffer = new char[1024];
                int _receivedLength;
                while ((_receivedLength = responseStream.read(_buffer)) >= 0) {
                    data.append(_buffer, 0, _receivedLength);
                }


            }else{

                requestUrl = new URL(this.url);

                // httpS用追加
                httpsConn = (HttpsURLConnection) requestUrl.openConnection();

                httpsConn.setRequestMethod("POST");
                httpsConn.setDoOutput(true);
                httpsConn.setConnectTimeout(1000 * 10);
                httpsConn.setReadTimeout(1000 * 10);
                httpsConn.setUseCaches(true);

                // 画像リクエストでもベーシック通す httpSにも対応
                String authorization = user + ":" + password;
                // NO_WRAP keeps the encoded user:password on one line, since a line break would
                // break the header value.
                String basicAuth = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                httpsConn.setRequestProperty("Authorization", basicAuth);

                // ポストデータが空である状態とデータはあるが空状態とデータ付きの3つの状態がある
                if (this.postData != null && !this.postData.isEmpty()) {
                    if (!this.postData.equals("")) {

                        OutputStream os = httpsConn.getOutputStream();
                        os.write(this.postData.getBytes());
                        os.flush();
                        os.close();
                    }
                }

                // APIからのレスポンスを取得
                InputStream is = httpsConn.getInputStream();

                // BufferedInputStreamでラップする
                BufferedInputStream bis = new BufferedInputStream(is);

                // まずはサイズ取得
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode returns no bitmap but fills outWidth and outHeight, and it
                // consumes the stream, which cannot be rewound; that is why the request is sent a
                // second time below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bis, null, options);

                // inJustDecodeBounds = true のデコード結果はBitmapにnullが返る
                // inJustDecodeBounds = trueのデコードで実際の大きさが取得可能
                if(downsample){
                    // The sample size is the largest power of two not above the ratio, applied
                    // only when the ratio exceeds 2. Example: image 4000, screen 1080, ratio about
                    // 3.7 gives 2; 9000 wide gives 8. Skipped when downsample is false.
                    float scaleWidth = ((float)options.outWidth/screenWidth);
                    // Only the width ratio is considered; the image height and screenHeight play
                    // no part.
                    if(scaleWidth > 2) {
                        for (int i = 2; i <= scaleWidth; i *= 2)   // Start i at 2 so smallest image is half smallest screenDim
                            options.inSampleSize = i;
                    }
                }

                // Reset so the second decode produces pixels and keeps any inSampleSize chosen
                // above; with downsample off, inSampleSize stays unset and the image decodes at
                // full size.
                options.inJustDecodeBounds = false;

                // Only the first stream is closed here; httpsConn is then replaced by a new
                // connection, and the finally block disconnects that second one.
                is.close();
                is = null;

                // 再び通信継続する大きさが知りたいだけのなのでInputStreamだけ閉じる
                httpsConn = (HttpsURLConnection) requestUrl.openConnection();

                // The second request repeats the method, timeouts, Authorization header and body
                // of the first, so the server returns the same image.
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoOutput(true);
                httpsConn.setConnectTimeout(1000 * 10);
                httpsConn.setReadTimeout(1000 * 10);
                httpsConn.setUseCaches(true);

                // 画像リクエストでもベーシック通す httpSにも対応
                httpsConn.setRequestProperty("Authorization", basicAuth);

                // ポストデータが空である状態とデータはあるが空状態とデータ付きの3つの状態がある
                if (this.postData != null && !this.postData.isEmpty()) {
                    if (!this.postData.equals("")) {

                        OutputStream os = httpsConn.getOutputStream();
                        os.write(this.postData.getBytes());
                        os.flush();
                        os.close();
                    }
                }

                // The whole body is buffered in memory before decoding, so a large image costs
                // both the byte array and the bitmap.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                is = httpsConn.getInputStream();

                // APIから取得したデータをbyte配列として読み込む。
                int nRead;
                byte[] chunk = new byte[1024];
                try {
                    while ((nRead = is.read(chunk)) != -1) {
                        buffer.write(chunk, 0, nRead);
                    }

                    byte bytes[] = buffer.toByteArray();

                    // Decoded with the options from the bounds pass, so the chosen inSampleSize
                    // shrinks the result; decodeByteArray returns null if the bytes are not an
                    // image.
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                } finally {
                    buffer.close();
                }

            }

        } catch (MalformedURLException e) { // Bad URL

        } catch(IOException e) { // Can't set up connection

        } catch(OutOfMemoryError memoryKill) {

            System.exit(-1);// メモリ不足時はプロセスを終了する

        } finally {

            if (data != null) {
                data.trimToSize();
            }
            // Disconnects whichever connection the chosen branch opened; the other reference stays
            // null.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        // Null when the URL is malformed, a connection or read fails, or the data does not decode;
        // on the http: branch, a read failure after decoding still returns the decoded bitmap.
        return result;
    }

    @Override
    public void onStartLoading() {
        // Starts a fresh fetch each time loading starts, since no earlier result is kept for
        // reuse.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Passes the bitmap to the base class, which hands it to the registered listener, through
     * LoaderManager to the manager's onLoadFinished.
     */
    public void deliverBitmap(Bitmap bitmap){

        super.deliverResult(bitmap);

    }

    @Override
    public void deliverResult(Bitmap data) {
        deliverBitmap(data);
    }

    @Override
    public Bitmap loadInBackground() {
        // Runs on the worker thread supplied by AsyncTaskLoader; its return value is what
        // deliverResult receives.
        return fetchBitmap();
    }


    @Override
    public void onReset() {
        super.onReset();
    }

    /**
     * Set from the constructor argument; it only matters on the HTTPS branch.
     */
    public boolean downsample = false;




}
