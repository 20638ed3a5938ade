/*
 * Starts image requests, serves cached copies when present, and routes every resulting bitmap
 * through one ImageCallback. A load call first checks the memory cache and then the disk store or
 * a Base64 copy in preferences. On a miss it builds the URL from AppConfig, derives a loader id,
 * records the file name and save path under that id, and asks LoaderManager for a loader, which
 * onCreateLoader builds as a PalletImageLoader. When the loader finishes, onLoadFinished hands the
 * bitmap to deliverBitmap, which looks up the name by the loader's id, stores the image in both
 * caches and calls the callback. setCallback must be called before any load, and the activity
 * passed in must be a RootActivityImpl.
 */
package jp.gartador.bacchus.network.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.imagecache.BitmapLruCache;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.apache.commons.lang.math.NumberUtils;

/***
 * PalletImageManager
 *
 */
public class PalletImageManager
    implements LoaderManager.LoaderCallbacks<Bitmap>
{
    /** ログ出力タグ． */
    private String logTag           = "PalletImageData";

    /**
     * Taken from the activity on each network load and used by deliverBitmap to destroy the
     * finished loader.
     */
    private LoaderManager loaderManager;
    /**
     * The most recently created loader; deliverBitmap reads its maintenance flag, whichever loader
     * actually finished.
     */
    private PalletImageLoader    loader;
    /**
     * Running counter that each network load increases and nothing resets, so ids keep growing
     * across calls.
     */
    private int loaderId            = 20000;
    private HashMap<Integer,String> urls     = new HashMap<>();
    /**
     * Loader id to requested file name; deliverBitmap uses the name as the cache key and as the
     * name passed to the callback.
     */
    private HashMap<Integer,String> imageNames    = new HashMap<>();

    // Loaderの識別コードとイメージ保存先パスのHashMap
    private HashMap<Integer,String> imagePaths    = new HashMap<>();

    private Context context;
    private RootActivityImpl activity;

    /** コンストラクタ */
    public PalletImageManager(final Context aContext){

        // Used to build save paths and to construct loaders; release sets it to null.
        this.context = aContext;

        // リソース取得.
        Resources rsc = context.getResources();
    }

    /**
     * Base64文字列をBitmapにデコードする
     */
    private Bitmap decodeBitmap(String img) {
        byte[] decodedBuf = Base64.decode(img,Base64.DEFAULT);
        // decodeByteArray returns null when the decoded bytes are not an image, and that null
        // reaches the callback.
        return BitmapFactory.decodeByteArray(decodedBuf, 0, decodedBuf.length);
    }

    /**
     * Receives every result; while it is null, the load methods return false and deliverBitmap
     * returns right after destroying the loader.
     */
    private ImageCallback callback;

    /**
     * Drops all references and empties the maps; a loader that finishes afterwards is still
     * destroyed, but nothing is delivered.
     */
    public void  release(){
        this.context = null;
        this.activity = null;
        this.callback = null;
        if (urls != null){
            urls.clear();
            urls = null;
        }
        if (imageNames != null){
            imageNames.clear();
            imageNames = null;
        }
        if (imagePaths != null){
            imagePaths.clear();
            imagePaths = null;
        }

    }

    public void deliverBitmap(Loader<Bitmap> loader, Bitmap data){

        // Destroyed first, even when there is no callback, so the id can be reused and the loader
        // does not deliver again.
        loaderManager.destroyLoader(loader.getId());

        if (this.callback == null) {
            return;
        }

        Bitmap clientBmp = null;
        final int loaderId = loader.getId();
        // Looked up by id: when two loads share an id, the later name and path replace the earlier
        // ones.
        final String imageName = this.imageNames.get(loaderId);
        final String bmpPath = this.imagePaths.get(loaderId);

        // マップ配信はキャッシュせずに configに渡して終わり
        if (imageName.equals("request_map")) {
            // Map results skip the maintenance check, file handling and caching entirely.
            this.callback.onImageReady(data, imageName);

            return;
        }

        if (this.loader != null) {
            // A maintenance response reports null under the name maintenance instead of the
            // requested name, and caches nothing.
            if (this.loader.maintenance) {

                // メンテナンス処理を返す
                this.callback.onImageReady(null,"maintenance");

                return ;
            }
        }

        // ダウンロード先にファイルがあれば、代替画像を読み込んでおく
        if (bmpPath != null) {
            // The bounds-only decode below fills only the options and returns no bitmap; the
            // fallback icon read next is used only if the download produced nothing.
            File bmpFile = new File(bmpPath);
            if (bmpFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // サイズのみ取得する
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                options.inDensity = dm.densityDpi;
                options.inScaled = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(bmpPath, options);

                // 代替画像を読み込んで保持しておく
                clientBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "history/timeline_icon_link.png").getAbsolutePath());

                // Deleted after the fallback is read, so a later delivery with the same path finds
                // no file and gets no fallback.
                bmpFile.delete();
            }
        }

        if (data != null) {

            // success 配信画像をキャッシュに保存
            try{
                // The memory cache is written before the disk, so a FileNotFoundException from
                // saveBitmap still leaves the image in memory, and the callback still runs.
                BitmapLruCache.putBitmap(imageName, data);
                activity.dataStore.saveBitmap(imageName, data);

            }
            // FileNotFoundException
            catch (FileNotFoundException e){

            }
        }
        else if (clientBmp != null) {

            // クライアント側に保持していた画像をキャッシュに保存
            try{
                BitmapLruCache.putBitmap(imageName, clientBmp);
                activity.dataStore.saveBitmap(imageName, clientBmp);
            }
            // FileNotFoundException
            catch (FileNotFoundException e){

            }

        }

        // 配信画像をconfigに渡す
        // 画像配信なしで続ける
        if (data == null && clientBmp != null) {
            // The fallback is passed only when the download produced nothing; otherwise the
            // callback gets data, which may be null.
            this.callback.onImageReady(clientBmp, imageName);
        } else {
            this.callback.onImageReady(data, imageName);

        }

    }

    /**
     * For network loads onImageReady runs when the loader result is delivered; for cache hits it
     * runs synchronously inside the load call.
     */
    public interface ImageCallback {
        public void onImageReady(Bitmap bmp, String imageName);
    }

    public void setCallback(ImageCallback callback){
        this.callback = callback;
    }

    /****
     * 最新画像をサーバーに取得しに行く
     * @param params
     * @param fileName
     * @return
     */
    public boolean loadImage(final FragmentActivity activity, final String params, final String fileName) {
        // Same as loadImageIgnoringCache with the cache check turned on.
        return loadImageIgnoringCache(activity, params, fileName, false);
    }

    /****
     * 最新画像をサーバーに取得しに行く
     * @param params
     * @param fileName
     * @return
     */
    public boolean loadImageWithContext(final FragmentActivity activity, final String params, final String fileName, Context context) {
        // Same as loadImageIgnoringCacheWithContext with the cache check turned on.
        return loadImageIgnoringCacheWithContext(activity, params, fileName,false, context);
    }

    /****
     * 最新画像をサーバーに取得しに行く
     * @param params
     * @param fileName
     * @return
     */
    public boolean loadImageIgnoringCache(final FragmentActivity activity, final String params, final String fileName, boolean ignoreCache) {

        // Stored before the null check; a null activity returns false, and an activity of any type
        // other than RootActivityImpl fails this cast.
        this.activity = (RootActivityImpl) activity;

        if (activity == null) {
            return false;
        }

        if (this.callback == null) {
            return false;
        }

        if(!ignoreCache) {

            // Memory cache is checked before disk; a hit returns at once through the callback with
            // no network request. A NullPointerException falls through to a network load.
            try {

                //キャッシュが保存されていればキャッシュを読み込む
                if (BitmapLruCache.contains(fileName)) {
                    Bitmap img = BitmapLruCache.getBitmap(fileName);
                    this.callback.onImageReady(img, fileName);
                    return true;
                } else if (this.activity.dataStore.loadBitmap(fileName) != null) {

                    Bitmap img = this.activity.dataStore.loadBitmap(fileName);
                    this.callback.onImageReady(img, fileName);

                    return true;
                }

            } catch (NullPointerException e) {

            }
        }

        // リソース取得.
        Resources rsc = context.getResources();

        // ベースurl+レストapi共通部分
        String url = AppConfig.getInstance().getBaseUrl();
        // +レストapi各機能のURL部分
        url += AppConfig.getInstance().getImageRequestUrl();

         String path = "";
        // Checked only after the cache lookup, so a cached image is still delivered when params is
        // null or empty; otherwise no loader starts and false is returned.
        if (params == null || params == "") {
            return false;
        }

        if (params.isEmpty()) {
            return false;
        }

        // 保存先パス生成

        String domain = AppConfig.getInstance().getPrefKey();
        // Save path is the app files directory, then the preference key, then the file name; for
        // example, key k and name 12 give files/k/12.
        path = context.getApplicationContext().getFilesDir()+ "/" + domain + "/" + fileName;

        Bundle bundle = new Bundle();

        bundle.putString("url", url);
        bundle.putString("params",params);

        // Loaderの動的ID生成
        if (fileName.equals("StampPlus") || !NumberUtils.isNumber(fileName)) {
            loaderId += 1;
        } else {
            loaderId += Integer.valueOf(fileName);
        }
        loaderManager = activity.getSupportLoaderManager();
        Loader<Bitmap> loaderFromManager = loaderManager.getLoader(loaderId);

        // Loaderが存在したら破棄する(重複しないように)
        if (loaderFromManager != null) {

            // Without this, initLoader would reuse the existing loader with this id and could
            // redeliver its old result instead of fetching again.
            loaderManager.destroyLoader(loaderId);
        }

        // Loader生成
        activity.getSupportLoaderManager().initLoader(loaderId, bundle, this);

        // Loaderの識別コードと画像ファイル名のHashMap
        imageNames.put(loaderId, fileName);

        // Loaderの識別コードとイメージ保存先パスのHashMap
        imagePaths.put(loaderId, path);

        // True means either a cached image was delivered or a loader was started; a network result
        // arrives later through the callback.
        return true;
    }

    /****
     * 最新画像をサーバーに取得しに行く
     * @param params
     * @param fileName
     * @return
     */
    public boolean loadImageIgnoringCacheWithContext(final FragmentActivity activity, final String params, final String fileName, boolean ignoreCache, Context context) {

        // Differs from loadImageIgnoringCache in its second cache tier, a Base64 string from
        // SessionPrefs; the context argument is used only for that lookup.
        this.activity = (RootActivityImpl) activity;

        if (activity == null) {
            return false;
        }

        if (this.callback == null) {
            return false;
        }

        if(!ignoreCache) {

            try {

                //キャッシュが保存されていればキャッシュを読み込む
                if (BitmapLruCache.contains(fileName)) {
                    Bitmap img = BitmapLruCache.getBitmap(fileName);
                    this.callback.onImageReady(img, fileName);
                    return true;
                }  else {

                    // ヘッダー画像のbase64からbitmapを返す
                    String encodeHeaderImg = SessionPrefs.getInstance(context).getEncodeHeaderImg(fileName);

                    // An empty string falls through to the network; a null string throws inside
                    // the try and also falls through.
                    if(!encodeHeaderImg.isEmpty()) {

                        Bitmap img = decodeBitmap(encodeHeaderImg);
                        this.callback.onImageReady(img, fileName);

                        return true;
                    }
                }

            } catch (NullPointerException e) {

            }
        }

        // リソース取得.
        Resources rsc = this.context.getResources();

        // ベースurl+レストapi共通部分
        String url = AppConfig.getInstance().getBaseUrl();
        // +レストapi各機能のURL部分
        url += AppConfig.getInstance().getImageRequestUrl();

        String path = "";
        if (params == null || params == "") {
            return false;
        }

        if (params.isEmpty()) {
            return false;
        }

        // 保存先パス生成

        String domain = AppConfig.getInstance().getPrefKey();
        // Built from the stored context, not from the context argument.
        path = this.context.getApplicationContext().getFilesDir()+ "/" + domain + "/" + fileName;

        Bundle bundle = new Bundle();

        bundle.putString("url", url);
        bundle.putString("params",params);

        // Loaderの動的ID生成
        if (fileName.equals("StampPlus") || !NumberUtils.isNumber(fileName)) {
            loaderId += 1;
        } else {
            loaderId += Integer.valueOf(fileName);
        }
        loaderManager = activity.getSupportLoaderManager();
        Loader<Bitmap> loaderFromManager = loaderManager.getLoader(loaderId);

        // Loaderが存在したら破棄する(重複しないように)
        if (loaderFromManager != null) {

            loaderManager.destroyLoader(loaderId);
        }

        // Loader生成
        activity.getSupportLoaderManager().initLoader(loaderId, bundle, this);

        // Loaderの識別コードと画像ファイル名のHashMap
        imageNames.put(loaderId, fileName);

        // Loaderの識別コードとイメージ保存先パスのHashMap
        imagePaths.put(loaderId, path);

        return true;
    }

    protected void finalize() throws Throwable {
        super.finalize();


    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // With no bundle, no loader is created.
        if(args != null){
            // configから引き継ぐ情報を渡す
            String user     = AppConfig.getInstance().getUserId();
            String pass     = AppConfig.getInstance().getUserPass();
            String url      = args.getString("url");
            String params   = "";
            if (args.containsKey("params")) {
                params   = args.getString("params");
            }
            this.loader = new PalletImageLoader(this.context, url, params, user, pass, downsample);
            return this.loader;
        }
        return null;
    }

    /**
     * Copied into each new loader; only HTTPS loads make use of it.
     */
    public boolean downsample = false;

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bmp) {

        // Called for every finished load, including those whose bitmap is null.
        deliverBitmap(loader, bmp);

        return;
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }
}
