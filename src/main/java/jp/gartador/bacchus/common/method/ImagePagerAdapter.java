/*
 * A ViewPager adapter that builds one page per image ID added through addPageId and loads each
 * image asynchronously through PalletImageManager. When onImageReady fires, the bitmap goes into
 * the views whose tag equals the ID string. In TOP mode each page is a plain ImageView with a
 * shadow and label underneath. In DETAIL and ZOOM modes each page holds a visible plain ImageView
 * and a hidden CustomImageView, kept pairwise in primaryViews and secondaryViews;
 * switchToSecondary and switchToPrimary swap which set currentViews points to. loadedCount is
 * checked against setExpectedCount to hide the progress, and release must come last because it
 * nulls the shared state.
 */
package jp.gartador.bacchus.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.CustomImageView;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter implements PalletImageManager.ImageCallback {
    // 表示モード
    public enum ViewMode { TOP, DETAIL, ZOOM }

    //  コールバック処理用
    private RootActivityImpl activity;
    //  コンテキスト
    private Context context;
    //  画像ID
    private List<Integer> imageIds;
    // 画像読込・セット
    private PalletImageManager imageLoader;

    //タグ
    String tag;

    private List<String> tags;
    //読込完了数
    public int loadedCount = 0;
    //ドラッグ有効
    public boolean interactive = false;

    //閉じてるかどうか
    public boolean paused = false;

    /**
     * Snapshot of activity.getTouchX() taken in initialize; the DETAIL scaling reads the live
     * value instead.
     */
    private float touch_x = 0;
    private float touch_y = 0;

    // モード別ビュー配列
    private ArrayList<ImageView> currentViews; // 現在表示中のビュー
    /**
     * In DETAIL and ZOOM mode, entries are appended together with secondaryViews, so the same
     * index in both lists belongs to one page; createPageLayout relies on this to find a reused
     * page's CustomImageView.
     */
    private ArrayList<ImageView> primaryViews; // プライマリ画像（TOP用）
    private ArrayList<ImageView> secondaryViews; // セカンダリ画像（DETAIL用）

    /**
     * Compared with loadedCount only by equality, so the progress is hidden only at the exact load
     * that makes the counts meet.
     */
    private int expectedCount = 0; // 画像読み込み想定数
    /**
     * Product of activity.getAccelY() and getAccelX(); it multiplies the fixed sizes 536, 13 and
     * -3 used in the TOP layouts.
     */
    private float base_h = 0f; // 基準縦サイズ（TOP画像用）

    /**
     * Always overwritten by initialize.
     */
    private ViewMode mode = ViewMode.ZOOM; // デフォルトモード

    // スケール設定
    private double scale_x = 1d;
    /**
     * Both scales stay 1 unless loadedAppCustomize.scaleEnabled is set.
     */
    private double scale_y = 1d;

    /**
     * When false, TOP pages are built without the label page.
     */
    private boolean display_shadow = true;

    // トップ画像用コンストラクタ
    public ImagePagerAdapter(androidx.fragment.app.FragmentActivity a){
        // Used as the event category passed to activity.logEvent on TOP image clicks.
        tag = "CustomPagerAdapter";
        // The one-argument form always builds TOP pages.
        initialize(a, ViewMode.TOP);
    }
    
    // モード指定コンストラクタ
    public ImagePagerAdapter(androidx.fragment.app.FragmentActivity a, ViewMode mode){
        tag = "CustomPagerAdapter";
        initialize(a, mode);
    }
    
    // 初期化処理
    private void initialize(androidx.fragment.app.FragmentActivity a, ViewMode mode){
        // 共通初期化
        activity = (RootActivityImpl)a;
        // Views are created with the application context; the activity reference is kept
        // separately for callbacks, preferences and event logging.
        context = a.getApplicationContext();
        imageIds = new ArrayList<>();
        currentViews = new ArrayList<>();
        primaryViews = new ArrayList<>();
        secondaryViews = new ArrayList<>();
        loadedCount = 0;
        paused = false;
        imageLoader = new PalletImageManager(activity);
        // Registering this adapter routes every finished load to onImageReady.
        imageLoader.setCallback(this);
        touch_x = activity.getTouchX();
        // Example: accelY 1.5 and accelX 2 give base_h 3.0, so a TOP image is 536 × 3 = 1608
        // pixels tall before scale_y.
        base_h = activity.getAccelY() * activity.getAccelX();

        // モード設定
        this.mode = mode;

        // スケール設定
        if(RootActivityImpl.loadedAppCustomize.scaleEnabled){
            scale_x = RootActivityImpl.loadedAppCustomize.scaleX;
            scale_y = RootActivityImpl.loadedAppCustomize.scaleY;
            display_shadow = RootActivityImpl.loadedAppCustomize.showShadow;
        }
    }

    // ページ用レイアウト作成
    private FrameLayout createPageLayout(ImageView imageView, int position) {
        // 親レイアウト
        FrameLayout pageLayout = new FrameLayout(context);
        // Throws for an out-of-range position; instantiateItem reads the same index before its try
        // block.
        Integer imageId = imageIds.get(position);

        // Stays null in TOP mode, so the secondary-view steps below are skipped there.
        CustomImageView customImg = null;

        // imageViewの存在確認: 既存インスタンスの再利用、無ければ空の表示領域を作成
        if( imageView == null ){
            // imageViewがnullの場合
            if( this.mode == ViewMode.TOP ) {
                // タッチ処理が不要なので通常のImageViewを使用
                imageView = new ImageView(context);
            } else {
                // A new non-TOP page gets a fresh pair, appended at the same index of both lists;
                // only the plain view enters currentViews.
                customImg = new CustomImageView(context);
                ImageView normalImg = new ImageView(context);
                primaryViews.add(normalImg);
                secondaryViews.add(customImg);
                imageView = normalImg ;
            }
            currentViews.add(imageView);
        } else if( this.mode != ViewMode.TOP ){
            // A reused view is matched to its CustomImageView by index, and that view is detached
            // from its old page so it can be added to this one.
            int index = primaryViews.indexOf(imageView);
            if( index >= 0 ){
                customImg = (CustomImageView) secondaryViews.get(index);
                ViewGroup oldParent = (ViewGroup) customImg.getParent();
                if( oldParent != null ){
                    oldParent.removeView(customImg);
                }
            }
        }

        // タグを付与
        imageView.setTag(String.valueOf(imageId));

        // 画像読込
        if( imageId > 0 ){
            // 通常画像
            String img_id = String.valueOf(imageId);
            // Nothing is counted here; loadedCount rises only when onImageReady finds a matching
            // view.
            imageLoader.loadImageWithContext(activity,"id="+img_id,img_id, activity);
        } else if ( imageId == -1 ) {
            // プレースホルダー画像
            loadedCount += 1;
            imageView.setImageResource(R.drawable.gmocheckin_img);
            if( customImg != null){
                customImg.setImageResource(R.drawable.gmocheckin_img);
            }
        }
        pageLayout.addView(imageView);

        // スケーリング設定
        String side_shadow_img_path;
        File side_shadow_f;

        Bitmap side_shadow_img;
        if ( this.mode == ViewMode.TOP ){
            imageView.setOnTouchListener(null);
            if( activity.isEuApp ){
                // EUの場合は、FIT_XYで画面幅いっぱいに画像を表示
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams eu_param = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                eu_param.gravity = Gravity.CENTER;
                imageView.setLayoutParams(eu_param);
                pageLayout.setLayoutParams(eu_param);
            } else {
                ImageView shadowImageView = new ImageView(context);
                String pathMaterial = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon();
                side_shadow_img_path = pathMaterial + "nav_bar_shadow.png";
                side_shadow_f = new File(side_shadow_img_path);
                // If the file cannot be decoded, decodeFile returns null. When accelX is not 1,
                // getHeight then throws, and instantiateItem's catch leaves the page out of the
                // container.
                side_shadow_img = BitmapFactory.decodeFile(side_shadow_f.getAbsolutePath());
                if (activity.getAccelX() != 1.0f) {
                    side_shadow_img = CommonUtils.scaleBitmap(side_shadow_img, activity.getTouchX(), side_shadow_img.getHeight() * activity.getAccelX());
                }
                shadowImageView.setImageBitmap(side_shadow_img);
                pageLayout.addView(shadowImageView);
                // LayoutParams
                // 536を基準縦サイズで画像サイズに変換
                int image_height = (int) (536.0f * base_h );
                FrameLayout.LayoutParams img_params = new FrameLayout.LayoutParams(
                        (int)((double)(activity.getTouchX()) * scale_x),
                        (int)((double)(image_height) * scale_y)
                );

                // ScaleType 
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(img_params);
            }
            // The listener captures this page's imageId, so each page logs its own ID.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // イベント測定: TOP画像選択
                    String param = String.valueOf(imageId);
                    activity.logEvent(tag, "move_top_image", (Object) param);
                }
            });
        } else {
            // CustomImageViewの場合はタッチ操作の可否を設定
            if(imageView.getClass() == CustomImageView.class){
                ((CustomImageView) imageView).zoomEnabled = interactive;
            }

            // ScaleType 
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The CustomImageView starts hidden; switchToSecondary makes it visible.
            if(customImg!=null){
                // CustomImageViewの場合はタッチ操作の可否を設定
                if(customImg.getClass() == CustomImageView.class){
                    customImg.zoomEnabled = interactive;
                }
                // ScaleType 
                customImg.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Gets the same tag as the plain view, so onImageReady fills both views of the
                // pair.
                customImg.setTag(String.valueOf(imageId));
                customImg.setVisibility(View.GONE);
                pageLayout.addView(customImg);
            }

            // LayoutParams
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // LinearLayout params are used because the page sits in the vertical wrapper built by
            // instantiateItem.
            pageLayout.setLayoutParams(param);
        }

        return pageLayout;
    }

    /**
     * Builds the strip under a TOP image: a shadow bitmap and one bold line of text in the theme
     * colour, taken from the TopImage whose ID matches this page.
     */
    private FrameLayout createLabelPage(int position){
        // 親レイアウト
        FrameLayout pageLayout = new FrameLayout(context);

        Integer image_id = imageIds.get(position);

        // 影画像の作成
        ImageView shadow_img = new ImageView(context);
        String pathMaterial = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon();
        File shadow_path = new File(pathMaterial + "slide_shadow.png");
        Bitmap shadow_bitmap = BitmapFactory.decodeFile(shadow_path.getAbsolutePath());
        if( activity.getAccelX() != 1.0f ){
            // スケール処理
            shadow_bitmap = CommonUtils.scaleBitmap(shadow_bitmap, activity.getTouchX(),shadow_bitmap.getHeight() * activity.getAccelX());
        }
        // 設定
        shadow_img.setImageBitmap(shadow_bitmap);
        shadow_img.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams img_param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        img_param.gravity = Gravity.TOP;
        // The negative margin pulls the shadow up by 3 × base_h pixels, for example by 9 when
        // base_h is 3.
        img_param.setMargins(0,(int)(-3.0f * base_h),0,0);
        shadow_img.setLayoutParams(img_param);
        pageLayout.addView(shadow_img);

        // ラベル領域作成
        double scale;
        // The smaller of the two scales is used, for example 0.8 when scale_x is 1.2 and scale_y
        // is 0.8.
        if( this.scale_x > this.scale_y ){
            scale = this.scale_y;
        } else {
            scale = this.scale_x;
        }
        TextView labelView = new TextView(context);

        // The placeholder "-" remains when no TopImage matches.
        labelView.setText("-");
        labelView.setLines(1);
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setTextColor(Color.parseColor(activity.colorForRgb(
                SessionPrefs.getInstance(activity.getApplicationContext()).getThemeColor(activity.appId))));
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);

        // The size is truncated to an int and applied in sp by the default setTextSize unit;
        // accelX 1.5 gives 16.
        int label_text_height = (int)(activity.getAccelX() * 11.0f);
        labelView.setTextSize(label_text_height);

        // The loop does not stop at a match, so with duplicate IDs the last TopImage's content is
        // shown.
        for(AppSettings.TopImage topImage : RootActivityImpl.appSettings.getTopImages()){
            if(topImage.getImageId() == image_id){
                labelView.setText(topImage.getContent());
            }
        }

        FrameLayout.LayoutParams label_param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
	        	ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: base_h 3 and scale 0.8 give a top margin of (int)(39 × 0.8) = 31.
        label_param.topMargin = (int)((13.0f * base_h) * scale);
        labelView.setLayoutParams(label_param);
        pageLayout.addView(labelView);

        return pageLayout;
    }

    // TOP画像取得
    public ImageView getPrimaryView(int position){
        // Indexes pages by the order they were first created, which equals the position only when
        // pages were instantiated in order. TOP mode never fills this list, so any call throws
        // there.
        return primaryViews.get(position);
    }

    // ページ生成
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String keyword = String.valueOf(imageIds.get(position));
        ImageView imageView = null;

        // 表示済みcheck
        for(ImageView i : currentViews) {
            // When several pages share an ID, the last match is reused, and it is taken from
            // whichever page showed it before.
            if(i.getTag().equals(keyword)){
                //  viewが画面に表示されていた場合、addViewできないため一度removeします。
                ViewGroup parent = (ViewGroup) i.getParent();
                if (parent != null) {
                    parent.removeView(i);
                }

                imageView = i;
            }
        }

        LinearLayout wrapper = null;
        // Any exception is swallowed; the wrapper is then returned even if it was never added to
        // the container.
        try{
            wrapper = new LinearLayout(context);
            // 表示コンテナ
            wrapper.setOrientation(LinearLayout.VERTICAL);

            // 画像を持つContainer
            wrapper.addView(createPageLayout(imageView, position));

            // Label pages appear only in TOP mode, with the shadow enabled, outside EU apps.
            if ( this.mode == ViewMode.TOP && display_shadow == true && activity.isEuApp==false ) {
                wrapper.addView(createLabelPage(position));
            }

            container.addView(wrapper);
        }catch (Exception e){}

        return wrapper;
    }

    // 読み込んだ画像をタグが一致するビューにセット
    @Override
    public void onImageReady(Bitmap bitmap, String tag) {
        // A null bitmap is ignored and is not counted toward expectedCount.
        if (bitmap == null) {
            return;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDensity = activity.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(tag, options);

            // 縮小
            int srcHeight = options.outHeight;
            int srcWidth = options.outWidth;
            double widthRatio = srcWidth / activity.getTouchX();
            double heightRatio = srcHeight / activity.getTouchY();
            double ratio = (widthRatio < heightRatio ? widthRatio : heightRatio);

            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) ratio;

            float wr = this.touch_x;
            int bmw = bitmap.getWidth();

            // DETAIL表示時は画面サイズに合わせて拡縮
            if( mode == ViewMode.DETAIL ){
                int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        200, context.getResources().getDisplayMetrics());
                float bh = dpHeight;
                int tw = (int)(activity.getTouchX() * 0.86);

                float width_rate = (float)tw / (float)(bitmap.getWidth());
                float height_rate = bh / (float)(bitmap.getHeight());
                float z_w = activity.getTouchX();
                float power = 1.5f;
                if ( z_w <= 540f ){ power = 3f; }
                else if ( z_w <= 800f && z_w > 540f ){  power = 2f; }
                float use_rate = Math.min(width_rate, height_rate);
                // A zero rate would request a zero-size bitmap, so scaling is skipped.
                if (use_rate != 0) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*use_rate*power, bitmap.getHeight()*use_rate*power);
                }
            }

            // Only the first view with a matching tag is filled and counted.
            for (int n = 0; n < currentViews.size(); n++) {
                ImageView view = currentViews.get(n);
                if(view != null){
                    if (view.getTag().equals(tag)) {
                        view.setImageBitmap(bitmap);
                        loadedCount += 1;
                        break;
                    }
                }
            }

            // 全画像の読み込みが完了したらプログレスを非表示
            if( secondaryViews != null && secondaryViews.size() > 0 ){
                if( this.loadedCount == this.expectedCount){
                    hideProgressDelayed();
                }
            }

            // Imageview Custom set
            if( secondaryViews !=null ){
                for (int n = 0; n < secondaryViews.size(); n++) {
                    ImageView view = secondaryViews.get(n);
                    if(view != null){
                        if (view.getTag().equals(tag)) {
                            view.setImageBitmap(bitmap);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the wrapper leaves the container; its ImageViews stay in the lists and
        // instantiateItem reuses them by tag.
        container.removeView((View) object);
    }

    //画像ID追加
    public void addPageId(Integer id){
        // IDs added after the pager has read getCount need notifyDataSetChanged before they
        // appear.
        imageIds.add(id);
    }

    //ドラッグ可能に
    public void setInteractive(boolean enter){
        // Also decides the zoom state of pages created later through createPageLayout.
        this.interactive = enter;
        for (int i = 0; i < currentViews.size(); ++i) {
            ImageView view = currentViews.get(i);
            // Only CustomImageViews are affected, which means currentViews must hold them, as it
            // does after switchToSecondary.
            if(view.getClass() == CustomImageView.class){
                CustomImageView iv = (CustomImageView)view;
                if(!enter) {
                    //無効の場合はリセット
                    iv.resetZoom();
                }
                iv.zoomEnabled = enter;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        //ビューとオブジェクトが同じかどうか
        return view == object;
    }

    //ページ数
    @Override
    public int getCount() {
        // Returns 0 after release has nulled imageIds.
        return imageIds != null ? imageIds.size() : 0;

    }

    // 画像読込予定数を設定
    public void setExpectedCount(Integer exCount){
        this.expectedCount = exCount;
    }
    
    // ProgressDialog表示
    public void showProgress(){
        if (activity != null) {
            activity.showProgress(true);
        }
    }
    
    // ProgressDialog非表示
    public void hideProgressDelayed(){
        // paused is checked both before posting and after the 500 ms delay, so pausing during the
        // delay leaves the progress shown.
        if (activity != null && !paused) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !paused) {
                        activity.showProgress(false);
                    }
                }
            }, 500);
        }
    }
    
    // 詳細画像に切り替え
    public void switchToSecondary(){
        // primaryViewsを非表示
        for( ImageView v : primaryViews ){
            v.setVisibility(View.GONE);
        }
        // secondaryViewsを表示
        currentViews = secondaryViews;
        for( ImageView v : currentViews ){
            v.setVisibility(View.VISIBLE);
        }
    }
    
    // トップ画像に切り戻し
    public void switchToPrimary(){
        // secondaryViewsを非表示
        for( ImageView v : secondaryViews ){
            v.setVisibility(View.GONE);
        }
        // primaryViewsを表示
        currentViews = new ArrayList<>(primaryViews);
        for( ImageView v : currentViews ){
            v.setVisibility(View.VISIBLE);
        }
    }

    // DETAIL画像の強制リロード
    public void reloadDetailImages(){
        // Each view's tag, the ID string, is used to request the image again.
        for( ImageView v : this.secondaryViews ){
            // 画像再読み込み
            imageLoader.loadImageWithContext(activity,"id="+v.getTag(),v.getTag().toString(), activity);
        }
    }

    // カスタムビューリセット
    public void resetCustomViews(){
        // タッチ＆ズーム時の元画像に戻す処置
        // customViewにのみ実行
        for( ImageView v : currentViews ){
            if (v.getClass() == CustomImageView.class) {
                ((CustomImageView) v).resetZoom();
            }
        }
    }

    // リソース解放
    public void release() {
        // After this call the adapter cannot be reused: getCount returns 0, and onImageReady ends
        // in its catch because activity is null.
        activity = null;
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        context = null;
        if (tags != null) {
            tags.clear();
            tags = null;
        }
        if (imageIds != null) {
            imageIds.clear();
            imageIds = null;
        }
        if (currentViews != null) {
            for (ImageView view : currentViews) {
                if (view != null) {
                    view.setOnClickListener(null);
                    view.setImageDrawable(null);
                    view.setBackgroundDrawable(null);
                }
            }
            currentViews.clear();
            currentViews = null;
        }
    }
}
