/*
 * Shows the detail screen for one coupon, picked from RootActivityImpl.couponStore by the
 * COUPON_ID argument in onCreate. onCreateView inflates the frame and starts a thread that waits
 * 400 ms. It then posts to the main looper, which either lays a scratch seal over a promotion not
 * yet scratched or builds the coupon card through CouponInfoView. The card's countdown timer ticks
 * once a second from the shared clockOffset. Tapping the use button leads through confirmation
 * dialogs into CouponBarcodeDialogFragment, whose results return through onBarcodeResult,
 * onTimeExpired and onDismissRequested. Outcomes reach the activity as events through
 * listener.sendEvent, logEvent or postMessage.
 */
package jp.gartador.bacchus.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Runnable is the background job started from onCreateView. The two listener interfaces receive
 * link taps from descriptionView and results from the barcode dialog. Most state lives in
 * package-private fields that the inner view classes below read and write directly.
 */
public class CouponDetailFragment extends AbstractCommonFragment
        implements Runnable
        ,LinkClickMovement.OnLinkClickListener
        ,CouponBarcodeDialogFragment.CouponBarcodeListener
{

    /**
     * Host activity, cast in onCreate only while still null, so the setup block there runs once
     * per instance. It supplies getAccelX, getAccelY and getTouchX, which size every bitmap, font
     * and margin on this screen.
     */
    RootActivityImpl activity;

    /**
     * Resources of the host activity, taken in onCreate; every label and dialog string comes from
     * here.
     */
    Resources resources;

    /**
     * Display width in pixels. A width from 1440 to 1600 inclusive makes buildLayout use countdown
     * label fonts two units larger.
     */
    int screenWidth;

    /**
     * Card body built by buildCouponLayout. It stays null on the scratch path and when no coupon
     * was found.
     */
    CouponInfoView infoView;

    /**
     * Body text view created in onCreateView with web URL auto-linking, then colored, sized and
     * added by CouponInfoView.buildLayout. onCreateView must therefore run before buildLayout.
     */
    TextView descriptionView;

    /**
     * Inflated root of the screen. onDestroy empties and clears it, and the delayed builder in run
     * checks it for null before touching the layout.
     */
    RelativeLayout rootLayout;

    /**
     * Seal drawn over the hit image. Dragging a finger erases the seal along the path. A press on
     * a pixel that is already transparent reports the coupon as scratched.
     */
    public class ScratchView extends View implements View.OnTouchListener {

        /**
         * Canvas wrapping scratchBitmap, created in onSizeChanged; strokes drawn into it change
         * the very bitmap that onDraw paints.
         */
        private Canvas scratchCanvas;

        /**
         * Path of the current gesture: reset on each ACTION_DOWN and extended by each MOVE and UP.
         */
        private Path scratchPath = new Path();

        // ScratchViewで使用する変数
        ArrayList<Path> strokes = new ArrayList<Path>();
        /**
         * Seal image. Pixels erased by drawStroke become fully transparent (0x00000000), and
         * onTouch reads them back to detect a scratched spot.
         */
        private Bitmap scratchBitmap = null;

        /**
         * Decodes the seal once so the view has something to draw before its first size change.
         * Scaling by accelX gives the same size that addScratchLayers uses for this view's layout
         * params.
         */
        public ScratchView(Context context) {
            super(context);

            //Bitmap
            scratchBitmap  = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
            // A factor of exactly 1 skips scaling. For example, accelX 1.5 requests a 600 by 300
            // bitmap from a 400 by 200 seal.
            if ( activity.getAccelX() != 1 ){
                scratchBitmap = CommonUtils.scaleBitmap(scratchBitmap, scratchBitmap.getWidth() * activity.getAccelX(), scratchBitmap.getHeight() * activity.getAccelX());
            }
            // 画面タッチのリスナー登録
            setOnTouchListener(this);
        }

        // ペイントオブジェクトを生成して描画するメソッド
        private void drawStroke(Canvas c, Path path) {
            // SRC transfer mode writes the paint color in place of the existing pixels instead of
            // blending. Stroking with a fully transparent color therefore punches transparent
            // holes in the seal. Round caps and joins at width 60 give a soft track 60 pixels
            // wide. The whole path is stroked on each call, so the track from the last press to
            // the current point is re-erased each time.
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.argb(0, 0, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(60);
            c.drawPath(path, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Paints the seal, with its erased holes, at the view's origin. Any exception, such as
            // from a seal that failed to decode, is swallowed and nothing is painted.
            try {
                // 描画
                canvas.drawBitmap(scratchBitmap, 0, 0, null);
                super.onDraw(canvas);
            }catch (Exception ex){
                //何も処理しない。
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Decodes the seal again on each size change, this time as mutable. This replaces the
            // constructor's bitmap, so any erasing done before the size change is lost.
            try{
                //画像
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inMutable asks BitmapFactory for a writable bitmap; a Canvas can only wrap a
                // mutable bitmap.
                options.inMutable = true;

                scratchBitmap = null;
                scratchBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath(),options);
                if ( activity.getAccelX() != 1 ){
                    scratchBitmap = CommonUtils.scaleBitmap(scratchBitmap, scratchBitmap.getWidth() * activity.getAccelX(), scratchBitmap.getHeight() * activity.getAccelX());
                }
                scratchCanvas = null;
                // Every later drawStroke writes into this canvas. Any failure in this block is
                // swallowed by the catch below.
                scratchCanvas = new Canvas(scratchBitmap);
            }catch (Exception ex){
                //何も処理しない。
            }

            // Placed after the try so the framework's size handling runs even when the seal fails
            // to load.
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // タッチされたx,yの情報を取得します。
            float x = event.getX();
            float y = event.getY();

            // Touch coordinates are view-local and are used directly as bitmap pixel coordinates.
            // This works because addScratchLayers sizes the view to the scaled seal.
            switch (event.getAction()) {

                // Pressing a pixel that is already fully transparent sends scratch_clear with the
                // coupon id and returns false, so that gesture is not tracked. Otherwise a new
                // stroke starts at the press point and a single dot is erased.
                case MotionEvent.ACTION_DOWN:
                    // タッチされた位置をチェック
                    if(scratchBitmap.getPixel((int)x, (int)y) == (0x00000000)){
                        // 既に削られた位置ならスクラッチ完了を通知
                        Bundle bundle = new Bundle();
                        bundle.putInt("COUPON_ID", coupon.getId());
                        listener.sendEvent(tag, "scratch_clear", bundle);
                        return false;
                    }

                    // スクラッチパスを初期化
                    scratchPath.reset();
                    scratchPath.moveTo(x, y);

                    // スクラッチキャンバスにペイントオブジェクトを描画
                    drawStroke(scratchCanvas, scratchPath);

                    // ViewにonDrawメソッドを呼び出す
                    invalidate();
                    // Returning true claims the gesture, so the following MOVE and UP events keep
                    // arriving at this listener.
                    return true;
                // Each move adds a segment and re-strokes the whole path. The invalidate after the
                // switch then repaints.
                case MotionEvent.ACTION_MOVE:
                    // x,yからスクラッチパスに描画を繰り返す
                    scratchPath.lineTo(x, y);
                    drawStroke(scratchCanvas, scratchPath);
                    break;
                case MotionEvent.ACTION_UP:
                    // x,yからスクラッチパスに描画
                    scratchPath.lineTo(x, y);
                    drawStroke(scratchCanvas, scratchPath);
                    RectF bounds = new RectF();
                    // スクラッチパスの領域をbounds変数に格納する
                    scratchPath.computeBounds(bounds, true);
                    // bounds変数を再設定
                    bounds.left -= 30;
                    bounds.right += 30;
                    bounds.top -= 30;
                    bounds.bottom += 30;
                    break;
                // Other actions, such as ACTION_CANCEL, end here without repainting.
                default:
                    return false;
            }
            // Repaints after MOVE and UP so onDraw shows the newly erased pixels.
            invalidate();
            return false;
        }
    }

    /**
     * Vertical body of the coupon card. It holds a header with the category icon and title, the
     * description, an optional image, the detail table with target, conditions and end date, and
     * the period bar with the countdown. It also owns the countdown timer logic and receives the
     * asynchronously loaded coupon image through ImageCallback.
     */
    private class CouponInfoView extends LinearLayout
        implements PalletImageManager.ImageCallback
    {

        /**
         * Set to true by buildLayout when the coupon has no end date, and when a countdown is
         * built with time left. stopCountdown resets it to false.
         */
        boolean isExpired = false;

        /**
         * Loads the coupon image asynchronously and calls back onImageReady with the key passed to
         * loadImage.
         */
        PalletImageManager imageLoader;

        /**
         * Created only for a positive image id and null otherwise; onImageReady checks for null
         * before using it.
         */
        ImageView couponImageView = null;

        TextView limitLabelView = null;

        TextView titleView = null;

        TextView subtitleView = null;

        /**
         * Created only when buildLayout shows a countdown; startCountdown does nothing while it is
         * null.
         */
        TextView countdownView = null;

        /**
         * The loader and its callback are set up here, before buildLayout requests the image.
         */
        public CouponInfoView(Context context) {
            super(context);
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);
            this.setOrientation(VERTICAL);
        }

        /**
         * Detail table built in buildLayout. addExpiredStamp places the stamp from this table's
         * width and top, so the table must already be laid out when the stamp is added.
         */
        LinearLayout detailLayout;

        /**
         * coupon_detail_frame にスタンプ画像 ImageView を追加する。
         */
        private void addExpiredStamp(){

            // The stamp goes into the frame that holds the whole card, not into this view, so it
            // can overlap the card at an absolute position.
            FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);
            Bitmap expiredStampImage = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_expired_stamp.png").getAbsolutePath());
            float fixAccelX;
            if( activity.getAccelX() != 1 ) {
                fixAccelX = activity.getAccelX();
                expiredStampImage = CommonUtils.scaleBitmap( expiredStampImage, expiredStampImage.getWidth() * fixAccelX, expiredStampImage.getHeight() * fixAccelX );
            }

            float scaleXY = activity.getAccelX() * activity.getAccelY();
            ImageView expiredImageView = new ImageView(getActivity());
            expiredImageView.setImageBitmap(expiredStampImage);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT );
            // The stamp starts at 73 percent of the table width. For example, a table 900 wide
            // puts it 657 from the frame's left edge.
            lp.leftMargin = (int) (detailLayout.getWidth() * 0.73);
            // The vertical offset is the detail table's top plus 50 scaled units. For example,
            // with top 600 and scaleXY 1.5 the margin is 675.
            lp.topMargin = (int) (detailLayout.getTop() + (50 * scaleXY));
            expiredImageView.setLayoutParams(lp);
            frameLayout.addView(expiredImageView);

            //アニメを設定
            Animation stampAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
            // The end of the stamp animation is reported as coupon_stamp_end through postMessage.
            stampAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // アニメ完了を通知
                    postMessage(tag, "coupon_stamp_end");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            //アニメを開始
            expiredImageView.startAnimation(stampAnimation);
        }

        /**
         * Adds every child to this view and returns it. It reads coupon, startDate, endDate,
         * isBirthCoupon and descriptionView from the fragment, so onCreate must have found the
         * coupon and onCreateView must have created descriptionView. buildCouponLayout sets
         * isBirthCoupon before calling this method. This method also sets clockOffset, which
         * startCountdown later recomputes.
         */
        public LinearLayout buildLayout() {

            // scaleXY is the product of the two axis factors. For example, 1.5 and 1.2 give 1.8,
            // so a 20 margin becomes 36.
            float scaleXY = activity.getAccelX() * activity.getAccelY();

            int themeColor = 0;

            Bitmap bitmap;
            FragmentActivity fragmentActivity = CouponDetailFragment.this.getActivity();

            // ラッパー領域となる横方向の LinearLayout
            LinearLayout topLayout = new LinearLayout(fragmentActivity);
            topLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The category chain covers six categories. Each sets a matching icon, this view's
            // background color and themeColor; themeColor later colors the description text.
            File imageFile = null;

            // クーポンカテゴリに合わせてレイアウトカラーを選択
            if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_NORMAL ) {
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_nomal.png" );
               setBackgroundColor(Color.parseColor("#c61511"));
               themeColor = Color.parseColor("#c61511");
           }
            else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_BIRTH ){
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_present.png" );
               setBackgroundColor(Color.parseColor("#ee396e"));
               themeColor = Color.parseColor("#ee396e");
           }
            else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_PROMOTION ){
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_scratch_get.png" );
               setBackgroundColor(Color.parseColor("#daa727"));
               themeColor = Color.parseColor("#daa727");
           }
            else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_STAMP ){
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_complete.png" );
               setBackgroundColor(Color.parseColor("#0077ce"));
               themeColor = Color.parseColor("#0077ce");
           }
            else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INSTALL ){
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_install.png" );
               setBackgroundColor(Color.parseColor("#12a94e"));
               themeColor = Color.parseColor("#12a94e");
           }
            else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INTRODUCE ){
               imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_friends.png" );
               setBackgroundColor(Color.parseColor("#f18742"));
               themeColor = Color.parseColor("#f18742");
           }

            // The icon is scaled by accelX on both axes, like the other images; accelX also scales
            // the font sizes below.
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            float accelX = activity.getAccelX();
            if ( accelX != 1 ){
               bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * accelX, bitmap.getHeight() * accelX);
           }
            ImageView view;

            // Title size is 16 times accelX, truncated; for example, 1.5 gives 24. setTextSize
            // with a plain number takes scaled pixels.
            int fontSize = (int)(16 * activity.getAccelX());
            TextView typeTextView = new TextView(fragmentActivity);
            typeTextView.setTypeface(null, Typeface.BOLD);
            typeTextView.setTextColor(Color.WHITE);
            typeTextView.setTextSize(fontSize);
            typeTextView.setText(coupon.getCoupon().getTitle());

            // ヘッダ部 各パーツの追加

            // カテゴリアイコンとテキストのペア

            // アイコンの追加
            view = new ImageView(fragmentActivity);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageBitmap(bitmap);
            topLayout.addView(view);

            // カテゴリタイトルテキストの追加
            typeTextView.setPadding((int)( 20 * scaleXY ), 0, (int)(0 * scaleXY ), 0);
            topLayout.addView(typeTextView);


            // ヘッダ部の外枠
            topLayout.setPadding( (int)( 20 * scaleXY ), (int)( 35 * scaleXY ), (int)( 20 * scaleXY ), 00);
            this.addView(topLayout);

            // 本文の表示

            descriptionView.setTextColor(themeColor);
            descriptionView.setBackgroundResource(R.drawable.frame_border_no_shadow);
            descriptionView.setTextSize(14 * accelX);
            descriptionView.setText(coupon.getCoupon().getContent());

            // The description fills the width minus side margins of 16 scaled units. Its padding
            // of 20 is in raw pixels and is not scaled.
            LayoutParams dlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dlp.topMargin = (int)( 30 * scaleXY );
            dlp.rightMargin = dlp.leftMargin = (int)( 16 * scaleXY );
            descriptionView.setPadding(  20 ,  20 ,  20 ,  20  );
            descriptionView.setLayoutParams(dlp);
            this.addView(descriptionView);
            // The shared LinkClickMovement routes URL taps to onLinkClicked instead of the default
            // link handling.
            descriptionView.setMovementMethod(linkMethod);

            // 画像がセットされていれば表示

            int imageId = coupon.getCoupon().getImageId();

            // The image section exists only for a positive image id. It stays hidden (GONE) until
            // onImageReady delivers a bitmap.
            if( imageId > 0 ) {

                // 画像部の生成
                couponImageView = new ImageView(fragmentActivity);
                couponImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The image view starts empty and hidden. onImageReady later swaps in the rounded
                // bitmap and sizes the view to it.
                couponImageView.setImageBitmap(null);
                couponImageView.setBackgroundColor(Color.WHITE);
                couponImageView.setBackgroundResource(R.drawable.frame_border_no_shadow);
                couponImageView.setVisibility( View.GONE );

                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                slp.topMargin = (int)( 30 * scaleXY );
                slp.rightMargin = slp.leftMargin = (int)( 16 * scaleXY );
                couponImageView.setLayoutParams(slp);
                String imageKey = String.valueOf(imageId);
                // The image id doubles as the load key, and onImageReady receives it back.
                imageLoader.loadImage( getActivity(), "id=" + imageKey, imageKey );

                // 画像部の追加
                this.addView(couponImageView);
            }


            // 対象部 各パーツの追加

            // 外枠の LinearLayout を生成
            LinearLayout LL = new LinearLayout( getActivity() );
            // Kept in the field so addExpiredStamp can place the stamp relative to this table.
            detailLayout = LL;
            LL.setOrientation( LinearLayout.VERTICAL );
            LL.setBackgroundResource(R.drawable.frame_border_no_shadow);

            // クーポン対象(店舗)ゾーンを生成
            // テキストのペア
            LinearLayout shopOutLL = new LinearLayout( getActivity() );
            shopOutLL.setOrientation( LinearLayout.HORIZONTAL );

            // タイトルテキスト
            final String shopTitle = resources.getString(R.string.coupon_require_spatial);
            TextView shopTitleView = new TextView(getActivity());
            shopTitleView.setTextColor(Color.parseColor("#5d5d5d"));
            shopTitleView.setTextSize(10 * accelX);

            shopTitleView.setText(shopTitle);
            shopTitleView.setPadding(0, 0, (int)( 35 * scaleXY ), 0);
            // The label column is 19 percent of getTouchX, which lines up all three row labels.
            // For example, 1080 gives 205.
            shopTitleView.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.19), LayoutParams.WRAP_CONTENT));
            shopTitleView.setPadding(0, 0, (int)( 15 * scaleXY ), 0);
            shopOutLL.addView(shopTitleView);

            // 項目本文テキスト
            TextView shopTextView = new TextView(getActivity());
            shopTextView.setTextColor(Color.parseColor("#939393"));
            shopTextView.setTextSize(11 * accelX);
            shopTextView.setText(coupon.getCoupon().getAttention());
            LayoutParams shopTextParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            shopTextParam.bottomMargin = (int)( 10 * scaleXY );
            shopOutLL.setLayoutParams(shopTextParam);
            shopOutLL.addView(shopTextView);
            LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llParams.leftMargin = (int) ( 15 * scaleXY);
            llParams.bottomMargin = (int)( 10 * scaleXY );
            shopOutLL.setLayoutParams(llParams);
            LL.addView(shopOutLL);

            // 区切り線
            String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png";
            // The dotted divider is stretched horizontally by accelX only; its height stays as
            // decoded.
            Bitmap bmpDotLine = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            float lineScale = activity.getAccelX();
            if ( lineScale != 1 ){
                bmpDotLine = CommonUtils.scaleBitmap(bmpDotLine, bmpDotLine.getWidth() * lineScale, bmpDotLine.getHeight());
            }
            ImageView viewDotLine = new ImageView(getActivity());
            viewDotLine.setImageBitmap(bmpDotLine);
            LL.addView(viewDotLine);


            // クーポン利用条件ゾーンを生成
            // テキストのペア
            LinearLayout useOutLL = new LinearLayout( getActivity() );
            useOutLL.setOrientation( LinearLayout.HORIZONTAL );

            //  タイトルテキスト
            final TextView useTitleView = new TextView( getActivity() );
            String useTitle = resources.getString(R.string.coupon_require_use);
            useTitleView.setText( useTitle );
            useTitleView.setTextSize( 10 * accelX );
            useTitleView.setTextColor(Color.parseColor("#5d5d5d"));
            useTitleView.setPadding(0, 0, (int)( 35 * scaleXY ), 0);
            useTitleView.setPadding(0, 0, (int)( 15 * scaleXY ), 0);
            useTitleView.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.19), LayoutParams.WRAP_CONTENT));

            useOutLL.addView(useTitleView);

            // 項目本文テキスト
            TextView useTextView = new TextView(getActivity());
            useTextView.setTextColor(Color.parseColor("#939393"));
            useTextView.setTextSize(11 * accelX);
            useTextView.setText(coupon.getCoupon().getRequirement());
            useOutLL.addView(useTextView);
            LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp1.topMargin = lp1.bottomMargin = (int)( 10 * scaleXY);
            lp1.leftMargin = (int)( 15 * scaleXY);
            useOutLL.setLayoutParams(lp1);
            LL.addView(useOutLL);


            // 区切り線
            path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png";
            bmpDotLine = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            lineScale = activity.getAccelX();
            if ( lineScale != 1 ){
                bmpDotLine = CommonUtils.scaleBitmap(bmpDotLine, bmpDotLine.getWidth() * lineScale, bmpDotLine.getHeight());
            }
            viewDotLine = new ImageView(getActivity());
            viewDotLine.setImageBitmap(bmpDotLine);
            LL.addView(viewDotLine);


            // クーポン利用期限ゾーンを生成
            // テキストのペア
            LinearLayout limitOutLL = new LinearLayout( getActivity() );
            limitOutLL.setOrientation( LinearLayout.HORIZONTAL );

            // タイトルテキスト
            final TextView limitTitleView = new TextView( getActivity() );
            String limitTitle = resources.getString(R.string.coupon_require_term);
            limitTitleView.setText( limitTitle );
            limitTitleView.setTextSize( 10 * accelX );
            limitTitleView.setTextColor( Color.parseColor("#5d5d5d") );
            limitTitleView.setPadding(0, 0, (int)( 35 * scaleXY ), 0);
            limitTitleView.setPadding((int)( 10 * scaleXY ), 0, (int)( 15 * scaleXY ), 0);
            limitTitleView.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.19), LayoutParams.WRAP_CONTENT));
            limitOutLL.addView(limitTitleView);

            // 項目本文テキスト
            TextView limitTextView = new TextView(getActivity());
            // The end-date value shows either the no-end string or the formatted end date.
            limitTextView.setTextSize(11 * accelX);

            //日付フォーマット
            String fmtDate;

            // A null endDate means no end. Either none was stored, or, for issued coupons, the
            // expiry equalled the issue date and onCreate cleared it.
            if ( endDate == null ) {
                fmtDate = resources.getString(R.string.coupon_limit_without);
            }else{
                //年
                String year = resources.getString(R.string.date_year);
                //月
                String month = resources.getString(R.string.date_month);
                //日
                String day = resources.getString(R.string.date_day);
                SimpleDateFormat sdf = null;

                // The pattern depends on the default locale's string form. Locales containing ja,
                // or exactly zh_TW or yo, put year, month and day words after the numbers. Locales
                // containing th or vi use day/month/year, and all others month/day/year. All three
                // patterns start with the same leading character and a space.
                if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")  ) {
                    //日本、台湾、ナイジェリア
                    String fmt = ("\uff5e yyyy" + year + "MM" + month + "dd" + day);
                    // SimpleDateFormat built this way formats in the device's default time zone.
                    sdf = new SimpleDateFormat(fmt);
                }else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
                    //タイ、ベトナム
                    sdf = new SimpleDateFormat("\uff5e dd/MM/yyyy");
                }else{
                    //その他すべて
                    sdf = new SimpleDateFormat("\uff5e MM/dd/yyyy");
                }
                fmtDate = sdf.format(endDate);
            }
            limitTextView.setTextColor(Color.parseColor("#939393"));
            limitTextView.setText(fmtDate);
            limitOutLL.addView(limitTextView);

            LayoutParams limitRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The row's left and top margins are 5.4 scaled units; for example, scaleXY 1.7 gives
            // 9.
            limitRowParams.leftMargin = limitRowParams.topMargin = (int)( 5.4 * scaleXY);
            limitOutLL.setLayoutParams(limitRowParams);
            LL.addView(limitOutLL);


            // The detail table gets side margins of 16 scaled units, matching the description and
            // image, so the three blocks line up.
            LayoutParams detailParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            detailParams.topMargin = (int)( 15 * scaleXY );
            detailParams.leftMargin = detailParams.rightMargin = (int)( 16 * scaleXY );
            detailParams.bottomMargin = (int)( 20 * scaleXY );
            LL.setPadding(20, 20, 20, 20);
            LL.setLayoutParams(detailParams);

            // 含有部の外枠追加
            this.addView( LL );


            // 消費期限ゾーンを生成
            // 期間
            LinearLayout periodOutLL = new LinearLayout( getActivity() );
            // The period bar holds the label with weight 4 and, when shown, the countdown with
            // weight 2.
            periodOutLL.setOrientation( LinearLayout.HORIZONTAL );

            // 黒背景枠
            int bgColor = Color.parseColor("#212121");
            periodOutLL.setBackgroundColor( bgColor );

            // 現在日付
            Calendar calendar = Calendar.getInstance();
            // 現在時刻(ミリ秒数）取得
            calendar.setTimeInMillis(System.currentTimeMillis());

            // The reference time is the coupon's currentTime when the server supplied one, and the
            // device clock otherwise.
            Date newNow = null;
            if(coupon.getCurrentTime() == null){
                newNow = calendar.getTime();
            }else{
                newNow = coupon.getCurrentTime();
            }

            // 開始日時と現在日付の差
            long beforeDate = newNow.getTime();
            long afterDate = startDate.getTime();
            // Time elapsed since the start, held as a float; a negative value means the period has
            // not begun.
            float betweenDate = beforeDate - afterDate;

            // For a birthday coupon with an end date, the value becomes the end date minus the
            // reference time. The sign tested below then depends on the end date rather than the
            // start.
            if(isBirthCoupon && endDate != null){
                // A birthday coupon without an end date keeps the start-based value.
                beforeDate = endDate.getTime();
                afterDate = newNow.getTime();
                betweenDate  = beforeDate - afterDate;
            }

            // 期限タイトル（前、期間中、時間指定の２つ）
            limitLabelView = new TextView( getActivity() );
            limitLabelView.setGravity( Gravity.CENTER );
            limitLabelView.setTextColor( Color.WHITE );

            // Three labels are possible: before the period, within a period with an end, or
            // open-ended. Font sizes are truncated to whole units.
            if(betweenDate < 0){
                // 有効期間前の場合
                limitLabelView.setText(resources.getString(R.string.coupon_limit_before));
                limitLabelView.setTextSize( (int)(20 * accelX) );
            }else{
                // 開始後から終了日時まで表示（期間と時間指定の２つ）
                if(endDate != null){
                    limitLabelView.setText(resources.getString(R.string.coupon_limit_between));
                    float labelFontSize = 12 * accelX;
                    // Screens from 1440 to 1600 pixels wide, inclusive, get a font two units
                    // larger; widths such as 1080 or 1700 keep the base size.
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       labelFontSize = 14 * accelX;
                    }
                    // 文字サイズ設定
                    limitLabelView.setTextSize( (int)(labelFontSize) );
                }else{
                    // 終了無期限
                    limitLabelView.setText(resources.getString(R.string.coupon_limit_without));
                    float labelFontSize = 17 * accelX;
                    isExpired = true;
                    // 文字サイズ設定
                    limitLabelView.setTextSize((int)(labelFontSize));
                }
            }
            LayoutParams limitParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4);
            limitParam.gravity = Gravity.CENTER;
            limitLabelView.setLayoutParams(limitParam);
            periodOutLL.addView(limitLabelView);

            // 初期値
            int d = 0,hour = 0,min = 0,sec = 0;

            // The countdown exists only once the period has started and an end date is known.
            if(!(betweenDate < 0) && endDate != null){
                // 終了日時と現在時刻の差
                long endDateMillis = endDate.getTime();
                newNow = coupon.getCurrentTime() == null ? new Date() : coupon.getCurrentTime();
                // 起動後、経過時間
                long currentMillis = newNow.getTime();
                long appTime = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
                // clockOffset works out to device now minus appTime plus the reference time: the
                // reference time moved forward by the time elapsed since appTime. Example:
                // reference 5,000, appTime 2,000 and device now 9,000 give appPassTime −3,000 and
                // clockOffset 12,000.
                long appPassTime = appTime - currentMillis;
                clockOffset = new Date().getTime() - appPassTime;
                // Continuing the example, an end at 72,000 leaves 60,000 ms, which is one minute.
                long millisLeft = endDateMillis - clockOffset;

                // A birthday coupon instead uses the end-minus-reference value computed above,
                // without the clockOffset correction.
                if(isBirthCoupon){
                    millisLeft = (long) betweenDate;
                }
                // Splits the remainder into whole days and leftover hours, minutes and seconds.
                // For example, 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second. A
                // negative remainder gives negative parts, but the text is then replaced by
                // 00:00:00 below.
                d =(int) (millisLeft / (1000 * 60 *60 * 24));
                hour = (int)(millisLeft / (1000 * 60 * 60) %24);
                min = (int)(millisLeft / (1000 * 60) % 60);
                sec = (int)(millisLeft / 1000 % 60);

                // Each part is zero-padded to two digits, so 1 becomes 01.
                String hours   = String.format("%1$02d", hour);
                String minutes = String.format("%1$02d", min);
                String seconds = String.format("%1$02d", sec);

                // カウントダウン表示の文字サイズ
                int countdownFontSize;
                // Font sizes step with the day count: over 100 days, 10 to 100 days, 1 to 9 days,
                // and under one day. The longest range gets the smallest countdown font.
                if(d > 100){
                    // 100日超
                    float labelFontSize = 12 * accelX;
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       labelFontSize = 14 * accelX;
                    }
                    limitLabelView.setTextSize((int)(labelFontSize));
                    countdownFontSize = (int)(21 * accelX);
                }else if(d >= 10){
                    // 10日以上
                    float labelFontSize = 13 * accelX;
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       labelFontSize = 15 * accelX;
                    }
                    limitLabelView.setTextSize((int)(labelFontSize));
                    countdownFontSize = (int)(27 * accelX);
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       countdownFontSize = (int)(29 * accelX);
                    }
                }else if(d >= 1){
                    // 1日以上10日未満
                    float labelFontSize = 13 * accelX;
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       labelFontSize = 15 * accelX;
                    }
                    limitLabelView.setTextSize((int)(labelFontSize));
                    countdownFontSize = (int)(29 * accelX);
                }else{
                    // 1日未満
                    float labelFontSize = 14 * accelX;
                    if( screenWidth>=1440 && screenWidth <= 1600 ) {
                       labelFontSize = 16 * accelX;
                    }
                    limitLabelView.setTextSize((int)(labelFontSize));
                    countdownFontSize = (int)(29 * accelX);
                }
                // カウントダウン表記部全体の LinearLayout
                LinearLayout countdownAreaView = new LinearLayout(getActivity());
                String countdownLabelText;
                // Days are shown only when at least one whole day is left, as in 1, the day
                // string, then 01:01:01. Otherwise only hours:minutes:seconds is shown.
                if( d > 0 ) {
                    String day = resources.getString(R.string.date_day);
                    countdownLabelText = String.valueOf(d) + day + hours + ":" + minutes + ":" + seconds;
                }else{
                    countdownLabelText = hours + ":" + minutes + ":" + seconds;
                }
                // カウントダウンテキストの作成
                countdownView = new TextView( getActivity() );
                countdownView.setGravity( Gravity.CENTER );
                countdownView.setTextSize( countdownFontSize );
                countdownView.setTypeface(null, Typeface.BOLD);
                countdownView.setTextColor(Color.WHITE);
                // A negative remainder shows 00:00:00. Otherwise the formatted text is shown and
                // isExpired is set.
                if ( millisLeft < 0 ){
                    countdownView.setText("00:00:00");
                }
                else {
                    isExpired = true;
                    countdownView.setText(countdownLabelText);
                }

                // 作成したカウントダウンテキストを追加

                LayoutParams countdownParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2);

                countdownParam.gravity = Gravity.CENTER;
                countdownView.setLayoutParams(countdownParam);
                periodOutLL.addView( countdownView );

            }

            // 作成したカウントダウンレイアウトを追加

            LayoutParams periodParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            periodParam.gravity = Gravity.CENTER_HORIZONTAL;
            periodOutLL.setPadding(8, 8,8, 8);
            periodOutLL.setLayoutParams(periodParam);

            this.addView( periodOutLL );

            // Returns this view itself so buildCouponLayout can add it to the card container.
            return this;

        }

        /**
         * Receives the key that buildLayout passed to loadImage. The key maintenance is forwarded
         * as a maintenance event without touching the view. A null bitmap leaves the image hidden.
         */
        @Override
        public void onImageReady(Bitmap bitmap, String key) {
            if (key.equals("maintenance")) {
                listener.sendEvent(tag, "maintenance", null);
                return;
            }
            if (bitmap == null) {
                return;
            }
            // The scale makes the image as wide as the card minus margins. Example: getTouchX
            // 1080, accelX 1.5 and scaleXY 1.5 give 1080 − 48 − 48 = 984, so a 492-wide image is
            // doubled.
            float scaleXY = activity.getAccelY() * activity.getAccelX();
            // 表示幅に合わせた拡大率
            float scale = (activity.getTouchX() - activity.getAccelX() * 32 - 32 * scaleXY) / bitmap.getWidth();
            // A factor of exactly 0, which happens only when the computed width is 0, skips
            // scaling.
            if (scale != 0) {
                bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }
            try {
                if (couponImageView != null && bitmap != null && !bitmap.isRecycled()) {
                    couponImageView.setImageBitmap(null);
                    // Corners are rounded by 6 on each axis. The view is then sized exactly to the
                    // rounded bitmap, so FIT_XY does not distort it.
                    Bitmap roundedBitmap = CommonUtils.getRoundedCornerBitmap(bitmap, 6, 6);
                    couponImageView.setImageBitmap(roundedBitmap);
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(roundedBitmap.getWidth(), roundedBitmap.getHeight());
                    slp.topMargin = (int)( 30 * scaleXY );
                    slp.rightMargin = slp.leftMargin = (int)( scaleXY * 16 );
                    couponImageView.setLayoutParams(slp);
                    couponImageView.setPadding(0, 0, 0, 0);
                    couponImageView.setBackgroundResource(R.drawable.frame_border_no_shadow);
                    couponImageView.setVisibility(View.VISIBLE);
                }
            } catch (RuntimeException ex) {
                // A runtime failure while applying the image clears the view instead of
                // propagating.
                couponImageView.setImageBitmap(null);
            }
        }

        /**
         * カウントダウンタイマーを停止し、期限切れまたは利用時には利用ボタンを無効にする。
         */
        void stopCountdown(boolean useButtonTapped){

            // Does nothing unless a countdown timer exists. The timer is cancelled and cleared
            // before the expiry check, so later calls return here until startCountdown creates a
            // new timer.
            if (countdownTimer == null) {
                return;
            }
            countdownTimer.cancel();
            countdownTimer = null;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // 終了時刻
            long endDateMillis = endDate.getTime();

            Date newNow = null;
            if(coupon.getCurrentTime() == null){
                newNow = calendar.getTime();
            }else{
                newNow = coupon.getCurrentTime();
            }
            // 起動後、経過時間
            long currentMillis = newNow.getTime();
            long appTime = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
            long appPassTime = (appTime - currentMillis);
            // clockOffset is recomputed from the clocks with the same formula as in buildLayout,
            // not taken from the value the ticks have advanced.
            clockOffset = calendar.getTime().getTime() - appPassTime;
            double millisLeft = endDateMillis - clockOffset;
            // Casting a double to int saturates, so a remainder above Integer.MAX_VALUE becomes
            // that maximum and still counts as time left.
            int remains = (int) Math.ceil(millisLeft);

            // カウントダウンが 0 以下なら期限切れと判断。
            // ただし、「利用する」ボタン直後の呼び出しの場合は残り時間を問わない。
            if (!(remains <= 0 || useButtonTapped)) {
                return;
            }

            isExpired = false;

            // useButton is null when no use button was built, as in the isCtcApp layout.
            if (useButton != null) {
                useButton.setClickable(false);
            }

            // After a successful use, the stamp is shown. On plain expiry, any open confirmation
            // dialog is closed and, unless the barcode dialog is showing, the coupon is reloaded
            // through COUPON_USE.
            if ( useButtonTapped ) {
                addExpiredStamp();
            }
            else {

                // AlertDialog が表示されている場合
                if (alertDialog != null && alertDialog.isShowing()) {
                    // couponDisplayed is cleared together with the dismissal, just as the dialog
                    // buttons do.
                    RootActivityImpl.couponDisplayed = false;
                    alertDialog.dismiss();
                    alertDialog = null;
                }

                // DialogFragment が表示されている場合
                if (couponUseDialog != null && couponUseDialog.getDialog() != null && couponUseDialog.getDialog().isShowing() && !couponUseDialog.isRemoving()) {
                    return;
                }

                // 再読み込み
                Bundle bundle = new Bundle();
                bundle.putInt("COUPON_ID", couponId);
                listener.sendEvent(tag, "COUPON_USE", bundle);
            }
        }

        /**
         * 有効期限のカウントダウンを開始する。
         * 1秒毎に残り時間の表示を更新するタイマーを作成。
         */
        void startCountdown() {

            // 作成済みなら何もしない
            if (countdownTimer != null) {
                return;
            }
            // No countdown text means buildLayout found no end date or the period had not begun,
            // so there is nothing to tick.
            if (countdownView == null){
                return;
            }
            // カウントダウン開始
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Timer(false) runs its task on its own non-daemon thread. Each tick posts to
            // mainHandler so the view is updated on the handler's thread.
            countdownTimer = new Timer(false);
            // タイマーの開始時刻（ナノ秒）
            timerStartNanos = System.nanoTime();
            long endDateMillis = endDate.getTime();

            Date newNow = null;
            if(coupon.getCurrentTime() == null){
                newNow = calendar.getTime();
            }else{
                newNow = coupon.getCurrentTime();
            }
            // 起動後、経過時間
            long currentMillis = newNow.getTime();
            long appTime = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
            long appPassTime = (appTime - currentMillis);
            // Same clockOffset formula as in buildLayout. From here on the tick advances it by
            // 1000 instead of rereading the clocks.
            clockOffset = calendar.getTime().getTime() - appPassTime;
            // The first tick runs after 100 ms, then every 1000 ms.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    final long endMillis = endDateMillis;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each tick computes remaining = end − clockOffset and then adds 1000
                            // to clockOffset, so the display drops one second per tick. Example:
                            // 3,000 left shows 00:00:03, 00:00:02, 00:00:01, then 00:00:00, and
                            // that last tick stops the countdown.
                            remainingMillis = (endMillis - clockOffset);
                            // Every tick stores this coupon's remaining time in the activity's
                            // shopDistances map and saves the map's toString form to SessionPrefs
                            // under the app id.
                            activity.shopDistances.put(couponId, remainingMillis);

                            SessionPrefs.getInstance(getContext()).setEndTimeCoupon(activity.appId, activity.shopDistances.toString());
                            clockOffset += 1000;
                            int d = (int) (remainingMillis / (1000 * 60 * 60 * 24));
                            int hour = (int) (remainingMillis / (1000 * 60 * 60) % 24);
                            int min = (int) (remainingMillis / (1000 * 60) % 60);
                            int sec = (int) (remainingMillis / 1000 % 60);
                            String hours = String.format("%1$02d", hour);
                            String minutes = String.format("%1$02d", min);
                            String seconds = String.format("%1$02d", sec);
                            String countdownLabelText;
                            if (d > 0) {
                                String day = resources.getString(R.string.date_day);
                                countdownLabelText = String.valueOf(d) + day + hours + ":" + minutes + ":" + seconds;
                            }else{
                                countdownLabelText = hours + ":" + minutes + ":" + seconds;
                            }
                            countdownView.setText(countdownLabelText);
                            // At zero or below, stopCountdown(false) cancels the timer and runs
                            // the expiry path.
                            if ( (int) Math.ceil(remainingMillis) <= 0 ){
                                stopCountdown(false);
                            }
                        }
                    });
                }
            }, 100, 1000);
        }

    }

    /**
     * Usage entry from couponStore whose id matches couponId. It is null when the id is −1 or not
     * found, and run then shows nothing.
     */
    CouponDataList.CouponUsage coupon;

    /**
     * Button whose clicks run useClickListener. It is set in buildCouponLayout and made
     * unclickable while a use is in progress.
     */
    ImageButton useButton;

    /**
     * Counts failed barcode results. onBarcodeResult retries while it is below 5 and resets it to
     * 0 when it shows the error.
     */
    int useAttempts = 0;

    /**
     * Start of the validity window. Birthday, stamp, install and introduce coupons use the usage's
     * issue date; other categories use the coupon definition's expiration start.
     */
    private Date startDate;

    /**
     * End of the validity window from the same source as startDate; null means the coupon has no
     * end.
     */
    private Date endDate;

    /**
     * Shared LinkClickMovement from getInstance. onCreateView sets this fragment as its link
     * listener.
     */
    LinkClickMovement linkMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag identifies this fragment in every sendEvent, logEvent and postMessage call.
        this.tag = "CouponDetailFragment";
        // State is set up on the first create of this instance, including one restored from
        // saved state.
        if (this.activity == null) {
            this.activity = (RootActivityImpl) this.getActivity();
            // A restored instance has no listener set: the activity is its listener.
            if (listener == null) {
                setRootActivity(activity);
            }
            this.resources = this.getActivity().getResources();
            // The progress indicator stays visible until the delayed builder in run hides it.
            this.activity.showProgress(true);
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            SessionPrefs.getInstance(getContext()).setCouponId(activity.appId, null);
            String endTimeJson = SessionPrefs.getInstance(getContext()).getEndTime(activity.appId);
            // The saved JSON is parsed into lastUpdateTimes as a map from coupon id to a
            // millisecond time, which the use flow compares with now. An empty string leaves the
            // activity's map as it was.
            if (!endTimeJson.isEmpty()){
                Gson gson = new Gson();
                activity.lastUpdateTimes = gson.fromJson(endTimeJson, new TypeToken<HashMap<Integer, Long>>() {}.getType());
            }
            Bundle args = this.getArguments();
            // COUPON_ID must be present in the arguments; −1 skips the lookup.
            couponId = args.getInt("COUPON_ID");
            RootActivityImpl.userInfo.setViewedCouponId(couponId);
            if (couponId != -1) {
                // Linear search in which the first usage with a matching id wins.
                for ( CouponDataList.CouponUsage c : RootActivityImpl.couponStore.getUsages()  ) {
                    if ( c.getId() == couponId) {
                        coupon = c;
                        break;
                    }
                }
            }
            if ( coupon != null ){
                // Viewing the coupon is reported to the server with its id.
                activity.sendJsonToServer("coupon", String.valueOf(coupon.getId()));
                if ( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_BIRTH ||
                        coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_STAMP ||
                        coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INSTALL ||
                        coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INTRODUCE ) {
                    this.startDate = coupon.getIssuedDate();
                    this.endDate = coupon.getExpireDate();
                    // 終了日と開始日の値が一致する場合、終了日はないものとする。
                    if ( endDate != null && startDate.compareTo(endDate) == 0 ){
                        endDate = null;
                    }
                }
                else {
                    this.startDate = coupon.getCoupon().getExpirationStart();
                    this.endDate = coupon.getCoupon().getExpirationEnd();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment, also when none is kept, as on a restored instance
        if (savedInstanceState == null || rootLayout == null) {
            this.rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail,null);
            Bitmap bitmap;
            String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png";
            bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            BitmapDrawable bgImage = new BitmapDrawable(getResources(), bitmap);
            // Devices older than JELLY_BEAN lack setBackground, so the older setBackgroundDrawable
            // is used there.
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                rootLayout.setBackgroundDrawable(bgImage);
            } else {
                rootLayout.setBackground(bgImage);
            }
            // Created here, before the delayed build, because buildLayout styles and adds this
            // view.
            descriptionView = new TextView( getActivity() );
            descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
            descriptionView.setLinksClickable(true);
            linkMethod = (LinkClickMovement) LinkClickMovement.getInstance();
            linkMethod.setOnLinkClickListener(this);
            // The build runs on a separate thread that sleeps 400 ms and then posts to the main
            // looper; see run.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootLayout;
    }

    /**
     * The dialog currently opened by the use flow; stopCountdown dismisses it on expiry.
     */
    android.app.AlertDialog alertDialog;

    /**
     * Clickイベントハンドラー
     */
    private View.OnClickListener useClickListener = new View.OnClickListener() {

        // Runs the use flow. It locks the button, checks that the start has passed, and then takes
        // one of three dialog paths: direct use, a barcode prompt, or an interval notice that
        // reloads the coupon.
        @Override
        public void onClick(View v) {

            // couponDisplayed is set at the start of the flow; the close and no buttons clear it
            // again.
            RootActivityImpl.couponDisplayed = true;
            // 2重押し防止
            useButton.setClickable(false);

            String hour = resources.getString(R.string.date_hour);
            String min = resources.getString(R.string.date_minute);

            // 時間・分を取得
            String[] timeParts = RootActivityImpl.loadedAppSettings.getBarcodeValidTime().split(":");
            // The barcode validity time is H:M text. For example, 1:30 gives 1, the hour string,
            // 30 and the minute string; 0:45 gives only 45 minutes; 2:00 gives only 2 hours. Text
            // without a colon or with non-numeric parts throws here.
            int validHours = Integer.valueOf(timeParts[0]);
            int validMinutes = Integer.valueOf(timeParts[1]);
            if( validHours == 0 ){
                      couponTimeText = String.valueOf(validMinutes) + min;
            }else if( validMinutes == 0 ) {
                        couponTimeText = String.valueOf(validHours) + hour;
            }else{
                        couponTimeText = String.valueOf(validHours) + hour + String.valueOf(validMinutes) + min;
             }

            long currentTime = Calendar.getInstance().getTimeInMillis();
            long appTime = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
            // appPassTime is the device time elapsed since the stored app time. Adding it to the
            // reference time estimates the current reference-clock time; for example, reference
            // 5,000 and 7,000 elapsed give 12,000.
            long appPassTime = (currentTime - appTime);

            long dateStartTime = startDate.getTime();

            Date newNow = null;
            if(coupon.getCurrentTime() == null){
                newNow = new Date();
            }else{
                newNow = coupon.getCurrentTime();
            }

            // Use is allowed once that estimate is past the start, or always for a birthday
            // coupon. Otherwise a non-cancelable notice is shown whose button re-enables the use
            // button.
            long dateNowTime = newNow.getTime() + appPassTime;


            // 期間の範囲内であるかの判定
            if( dateNowTime > dateStartTime || isBirthCoupon) {
            }else{
                String invalidTitle = resources.getString(R.string.dialog_confirm_title);
                String invalidText = resources.getString(R.string.dialog_coupon_invalid);
                String invalidButtonTitle = resources.getString(R.string.dialog_button_close);
                alertDialog = new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(invalidTitle)
                        .setMessage(invalidText)
                        .setPositiveButton(invalidButtonTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RootActivityImpl.couponDisplayed = false;
                                enableUseButton();
                            }
                        })
                        .show();
                alertDialog.setCancelable(false);
                return;
            }

            // processing blocks a second dialog flow until a dialog's "no" button or onDismissRequested
            // clears it.
            if (processing) {
                return;
            }

            processing = true;

            android.app.AlertDialog.Builder builder;

            String title = resources.getString(R.string.dialog_confirm_title);
            String message = null;
            String positiveLabel = null;
            String negativeLabel = null;

            // Without a use target and trade code, one yes uses the coupon directly. Otherwise the
            // flow goes through the barcode dialog.
            if( coupon.getUseTarget() == null && coupon.getTradeCode() == null ){

                // 利用対象と取引コードが null の場合
                message = resources.getString(R.string.dialog_coupon_use);
                positiveLabel = resources.getString(R.string.dialog_button_yes);
                negativeLabel = resources.getString(R.string.dialog_button_no);
                builder = new android.app.AlertDialog.Builder((getActivity()))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // クーポン利用イベントを送信
                                activity.trackEvent(getActivity().getString(R.string.ga_coupon_detail), getActivity().getString(R.string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
                                Bundle bundle = new Bundle();
                                bundle.putInt("COUPON_ID", couponId);
                                // Yes sends COUPON_USE with the id; processing stays true and the
                                // button stays locked after this choice.
                                listener.sendEvent( tag, "COUPON_USE", bundle );
                            }

                        })
                        .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                processing = false;
                                enableUseButton();
                                RootActivityImpl.couponDisplayed = false;
                            }
                        });

                // 表示
                alertDialog = builder.show();

            }else{

                // バーコード発行履歴がある場合
                if( activity.lastUpdateTimes != null && activity.lastUpdateTimes.containsKey(couponId) ) {
                    // 前回の発行から有効時間内かどうか
                    long barcodeExpiryMillis = activity.lastUpdateTimes.get(couponId);
                    long nowMillis = System.currentTimeMillis();
                    long millisUntilExpiry = barcodeExpiryMillis - nowMillis;
                    if( barcodeExpiryMillis > 0 && millisUntilExpiry > 0 ) {
                            message = couponTimeText +resources.getString(R.string.dialog_coupon_barcode_user);
                            positiveLabel = resources.getString(R.string.dialog_button_yes);
                            negativeLabel = resources.getString(R.string.dialog_button_no);
                            builder = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // クーポン利用イベントを送信
                                            activity.trackEvent(getActivity().getString(R.string.ga_coupon_detail), getActivity().getString(R.string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
                                            enableUseButton();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("COUPON_ID", couponId);
                                            FragmentManager fm = activity.getSupportFragmentManager();
                                            FragmentTransaction transaction = fm.beginTransaction();
                                            // A new barcode dialog is created each time, with this
                                            // fragment as its listener and the id as its argument.
                                            // The use button is re-enabled just before it is
                                            // shown.
                                            couponUseDialog = CouponBarcodeDialogFragment.newInstance();
                                            couponUseDialog.setListener(CouponDetailFragment.this);
                                            couponUseDialog.setArguments(bundle);
                                            couponUseDialog.show(transaction, "Tag");
                                        }

                                    })
                                    .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            processing = false;
                                            enableUseButton();
                                            RootActivityImpl.couponDisplayed = false;
                                        }

                                    });
                            alertDialog = builder.show();
                    }else{
                        // The stored time is not positive or has passed. A close-only notice is
                        // shown that also sends COUPON_USE to reload.
                        positiveLabel = resources.getString(R.string.dialog_button_close);
                        message = resources.getString(R.string.dialog_coupon_barcode_confirm_interval_time);

                        alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RootActivityImpl.couponDisplayed = false;
                                        enableUseButton();
                                        // 再読み込み
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("COUPON_ID", couponId);
                                        listener.sendEvent(tag, "COUPON_USE", bundle);
                                    }
                                })
                                .show();

                    }
                }else{
                        // No stored time exists for this coupon, so the same yes/no barcode prompt
                        // is shown as in the still-valid case.
                        message = couponTimeText +resources.getString(R.string.dialog_coupon_barcode_user);
                        positiveLabel = resources.getString(R.string.dialog_button_yes);
                        negativeLabel = resources.getString(R.string.dialog_button_no);
                        builder = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // クーポン利用イベントを送信
                                        activity.trackEvent(getActivity().getString(R.string.ga_coupon_detail), getActivity().getString(R.string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
                                        enableUseButton();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("COUPON_ID", couponId);
                                        FragmentManager fm = activity.getSupportFragmentManager();
                                        FragmentTransaction transaction = fm.beginTransaction();
                                        couponUseDialog = CouponBarcodeDialogFragment.newInstance();
                                        couponUseDialog.setListener(CouponDetailFragment.this);
                                        couponUseDialog.setArguments(bundle);
                                        couponUseDialog.show(transaction, "Tag");
                                    }

                                })
                                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        processing = false;
                                        enableUseButton();
                                        RootActivityImpl.couponDisplayed = false;
                                    }

                                });
                        alertDialog = builder.show();
                }
            }
            // 表示
            alertDialog.setCancelable(false);
        }
    };

    /**
     * Validity text rebuilt on each click and placed before the barcode prompt message.
     */
    String couponTimeText = "";

    /**
     * Handler bound to the looper of the thread that constructs the fragment; countdown ticks run
     * on it.
     */
    Handler mainHandler = new Handler();

    /**
     * Non-null exactly while a countdown runs: startCountdown sets it, and stopCountdown and
     * onDestroy cancel and clear it. onBarcodeResult uses it to choose between stopping the
     * countdown and stamping directly.
     */
    Timer countdownTimer = null;

    long timerStartNanos = 0;

    /**
     * Remaining time computed by the most recent tick.
     */
    public double remainingMillis;

    /**
     * Estimated current time on the reference clock. buildLayout, startCountdown and stopCountdown
     * recompute it, and each tick advances it by 1000.
     */
    long clockOffset;

    @Override
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            this.activity.clearBackFlag();
            // Cleared on each resume; buildCouponLayout sets it again for a birthday coupon
            // whenever it runs.
            isBirthCoupon = false;
            // フッターメニュー等の表示を戻す
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(1);
                activity.bottomMenuFragment.setLeftAction(1);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
            if ( activity.footerFragment != null ) {
                activity.showNavigationFooter("COUPON,", (NavigationButton) null);
                activity.setFooterFragmentVisible( true );
            }



            // A call waiting on the permission prompt is requested again when the fragment
            // resumes.
            if (pendingCall) {
                requestCallPermission();
            }
        }
    }
    @Override
    public void onDestroy() {

        // Stops the timer thread so that no further ticks are scheduled after destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }


    public void moveToScratch() {

        Bundle bundle = new Bundle();
        // Logs move_scratch with the coupon id.
        bundle.putInt("COUPON_ID", coupon.getId());
        listener.logEvent( tag, "move_scratch", bundle );
    }

    @Override
    public void onLinkClicked(TextView widget, Uri uri) {
        String url = uri.toString();
        if ( url.contains("www.youtube") ) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", uri.toString());
            bundle.putString("ACCESS", "1");
            listener.logEvent( tag, "move_web", bundle );
        }
    }

    @Override
    public void run() {

        try {
            // The 400 ms pause runs off the main thread. The build is then posted to the main
            // looper, because views may only be changed there.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    // The fragment may have been destroyed or detached during the pause.
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    // No coupon for the id (-1, or not in the store): nothing to build, the
                    // progress closes on the empty screen.
                    if (coupon == null) {
                        activity.showProgress(false);
                        return;
                    }
                    // 未スクラッチのプロモーションはスクラッチ画面
                    if ( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_PROMOTION && !coupon.isScratched() ) {
                        // A promotion not yet scratched shows the seal. Once scratched, the same
                        // category takes the normal card path.
                        addScratchLayers();
                    } else {
                        buildCouponLayout();
                    }

                    activity.showProgress(false);

                    activity.trackScreen(getActivity().getString(R.string.ga_coupon_detail));

                }
            });
        } catch (Exception e){
            //何も処理しない。
        }
    }

    private void addScratchLayers() {

        // The wood background is replaced by a solid color for the scratch screen.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            rootLayout.setBackgroundDrawable(null);
        } else {
            rootLayout.setBackground(null);
        }
        rootLayout.setBackgroundColor(Color.parseColor("#C61511"));

        float scaleXY = activity.getAccelX() * activity.getAccelY();

        ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) sv.findViewById(R.id.coupon_detail_frame);

        // Any exception while building the scratch layers is swallowed, and the screen is left as
        // far as it got.
        try {

            Bitmap bmp;
            bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_scratch_hit.png").getAbsolutePath());
            if( activity.getAccelX() != 1 ) {
               float fixAccelX = activity.getAccelX();
               bmp = CommonUtils.scaleBitmap( bmp, bmp.getWidth() * fixAccelX, bmp.getHeight() * fixAccelX );
            }

            ImageView view = new ImageView(getActivity());
            view.setImageBitmap(bmp);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // The hit image sits 120 scaled units below the frame top and the seal 105, so the
            // seal starts 15 scaled units higher.
            params.topMargin = (int) ( 120 * scaleXY );
            view.setLayoutParams(params);
            fl.addView(view);

            bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
            float fixAccelX = activity.getAccelX();
            if( activity.getAccelX() != 1 ) {
               bmp = CommonUtils.scaleBitmap( bmp, bmp.getWidth() * fixAccelX, bmp.getHeight() * fixAccelX );
            }

            // The seal decoded here only sizes the view; ScratchView decodes its own copy to draw
            // and erase.
            ScratchView scratchView = new ScratchView( getActivity() );
            FrameLayout.LayoutParams sealParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            sealParams.gravity = Gravity.CENTER_HORIZONTAL;
            sealParams.topMargin = (int) ( 105 * scaleXY );
            scratchView.setLayoutParams(sealParams);
            fl.addView(scratchView);

        } catch (Exception e){
            //何も処理しない。
        }
    }


    private void buildCouponLayout() {

        float scaleXY = activity.getAccelX() * activity.getAccelY();

        ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) sv.findViewById(R.id.coupon_detail_frame);

        // 全体の LinearLayout を生成
        LinearLayout infoContainer = new LinearLayout(getActivity());
        infoContainer.setOrientation(LinearLayout.VERTICAL);

        // Each category picks the card's top-edge image. The birthday branch also sets
        // isBirthCoupon, which buildLayout and the use flow read.
        File imageFile = null;

        // クーポンカテゴリに合わせてレイアウトカラーを選択

        if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_NORMAL ) {
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_red.png" );
       }
        else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_BIRTH ) {
           isBirthCoupon = true;
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_pink.png" );
       }
        else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_PROMOTION ) {
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_gold.png" );
       }
        else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_STAMP ) {
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_blue.png" );
       }
        else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INSTALL ) {
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_green.png" );
       }
        else if( coupon.getCoupon().getCategory() == CouponDataList.CouponCategory.COUPON_INTRODUCE ) {
           imageFile = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_orange.png" );
       }


        Bitmap upper = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        float fixAccelX = activity.getAccelX();
        if( activity.getAccelX() != 1 ) {
           upper = CommonUtils.scaleBitmap( upper, upper.getWidth() * fixAccelX, upper.getHeight() * fixAccelX );
       }
        // Card width is getTouchX minus 32 times accelX, and the left margin is 16 times accelX,
        // which leaves equal gaps. For example, 1080 with accelX 1.5 gives a 1032 card with 24 on
        // each side.
        float cardWidth = ( activity.getTouchX() - ( activity.getAccelX() * 32 ) );
        BitmapDrawable infoUpper = new BitmapDrawable(resources, upper);
        ImageView infoUpperView = new ImageView(getActivity());
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            infoUpperView.setBackgroundDrawable(infoUpper);
        } else {
            infoUpperView.setBackground(infoUpper);
        }
        float cardTopMargin = 30 * scaleXY;
        FrameLayout.LayoutParams infoUpperParams = new FrameLayout.LayoutParams((int)cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoUpperParams.topMargin = (int) cardTopMargin;
        infoUpperParams.leftMargin = (int) ( 0  + ( ( 16 * activity.getAccelX() ) ) );
        infoUpperView.setLayoutParams(infoUpperParams);
        infoContainer.addView(infoUpperView);


        // infoView must exist before buildLayout and, later, startCountdown are called on it.
        infoView = new CouponInfoView(getActivity());
        // クーポン情報の View を生成して infoContainer に追加
        infoContainer.addView(infoView.buildLayout());


        // middle部
        LinearLayout middle = new LinearLayout(getActivity());
        middle.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap under = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_under.png").getAbsolutePath());
        fixAccelX = activity.getAccelX();
        if( activity.getAccelX() != 1 ) {
           under = CommonUtils.scaleBitmap( under, under.getWidth() * fixAccelX, under.getHeight() * fixAccelX );
       }
        BitmapDrawable infoUnder = new BitmapDrawable(resources, under);
        ImageView infoUnderView = new ImageView(getActivity());
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            infoUnderView.setBackgroundDrawable(infoUnder);
        } else {
            infoUnderView.setBackground(infoUnder);
        }
        FrameLayout.LayoutParams infoUnderParams = new FrameLayout.LayoutParams((int)cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoUnderView.setLayoutParams(infoUnderParams);
        middle.addView(infoUnderView);
        infoContainer.addView(middle);
        FrameLayout.LayoutParams infoContainerParams = new FrameLayout.LayoutParams((int)cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The container starts below the top margin plus 80 percent of the bottom-edge image
        // height; for example, 45 + 0.8 × 40 = 77.
        infoContainerParams.topMargin = (int) ( ( cardTopMargin + ( under.getHeight() * 0.8 ) ) );
        infoContainerParams.leftMargin = (int) ( 0 + ( 16 * fixAccelX ) );
        infoContainer.setLayoutParams(infoContainerParams);


        //
        // ここに利用ボタンを設定
        //
        LinearLayout.LayoutParams lp;
        LinearLayout buttonRow;
        // Coupons without a use target and trade code: an isCtcApp build adds no button,
        // reservation off gives one full-size use button, and reservation on gives a row with
        // small use and reserve buttons. The branch below repeats the last two choices for coupons
        // with a target or trade code. Every path adds the container and then starts the
        // countdown.
        if( coupon.getUseTarget() == null && coupon.getTradeCode() == null ) {
            // 利用対象と取引コードが null の時
            if(activity.isCtcApp){

                // With no button, the container itself takes the bottom margin of 100 scaled units
                // that the buttons carry elsewhere.
                infoContainerParams.bottomMargin = (int)(100 * scaleXY);
                infoContainer.setLayoutParams(infoContainerParams);
                fl.addView(infoContainer);
                infoView.startCountdown();

            }else {
                if (!RootActivityImpl.appSettings.isReserveEnabled()) {

                    // 予約機能が無効の時
                    Bitmap bmp;
                    bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use.png").getAbsolutePath());
                    fixAccelX = activity.getAccelX();
                    if( activity.getAccelX() != 1 ) {
                       bmp = CommonUtils.scaleBitmap( bmp, bmp.getWidth() * fixAccelX, bmp.getHeight() * fixAccelX );
                   }
                    useButton = new ImageButton(getActivity());
                    useButton.setOnClickListener(useClickListener);
                    if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        useButton.setBackgroundDrawable( null );
                    } else {
                        useButton.setBackground( null );
                    }
                    useButton.setImageBitmap( bmp );
                    useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    lp.topMargin = (int) (20 * scaleXY);
                    lp.bottomMargin = (int) (100 * scaleXY);
                    useButton.setLayoutParams(lp);
                    infoContainer.addView(useButton);
                    fl.addView(infoContainer);
                    infoView.startCountdown();


                } else {

                    // 予約機能が有効の時
                    Bitmap bitmap = null;

                    buttonRow = new LinearLayout(getActivity());
                    middle.setOrientation(LinearLayout.HORIZONTAL);
                    middle.setPadding(0, 0, 0, 0);

                    // 使うボタン
                    imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use_small.png");
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    // Small buttons are 40 percent of getTouchX wide with a height ratio of 0.359;
                    // for example, 1080 gives 432 by 155.
                    double resizeX = (int) (activity.getTouchX() * 0.4);
                    int resizeY = (int)(resizeX * 0.359);
                    bitmap = CommonUtils.scaleBitmap(bitmap, resizeX, resizeY);
                    useButton = new ImageButton(getActivity());
                    useButton.setOnClickListener(useClickListener);

                    if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        useButton.setBackgroundDrawable( null );
                    } else {
                        useButton.setBackground( null );
                    }
                    useButton.setImageBitmap( bitmap );
                    useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams useButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A negative right margin pulls the next button 10 scaled units toward this
                    // one.
                    useButtonParams.rightMargin = -(int)(10 * activity.getAccelX());
                    useButtonParams.leftMargin = (int)(20 * scaleXY);
                    useButton.setRight(-10);
                    useButton.setLayoutParams(useButtonParams);
                    buttonRow.addView(useButton);


                    // 予約する
                    imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_reserve_small.png");
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    resizeX = (int) (activity.getTouchX() * 0.4);
                    resizeY = (int)(resizeX * 0.359);
                    bitmap = CommonUtils.scaleBitmap(bitmap, resizeX, resizeY);
                    useButton = new ImageButton(getActivity());
                    useButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The reserve button prefers a URL, opened through move_web. Next
                            // comes a phone number, which gets a confirm dialog and then a call
                            // permission check. Failing both, a notice says reservation is not
                            // registered.
                            if (RootActivityImpl.appSettings.getReserveUrl() != null && !RootActivityImpl.appSettings.getReserveUrl().equals("")) {

                                Bundle bundle = new Bundle();
                                bundle.putString("MOVE_URL", RootActivityImpl.appSettings.getReserveUrl());
                                bundle.putString("ACCESS", "1");
                                listener.logEvent( tag, "move_web", bundle );

                            } else if (RootActivityImpl.appSettings.getReserveTel() != null && !RootActivityImpl.appSettings.getReserveTel().equals("")) {

                                String title = resources.getString(R.string.dialog_confirm_title);
                                String message = resources.getString(R.string.dialog_call_confirm);
                                String button = resources.getString(R.string.dialog_button_yes);
                                String cancel = resources.getString(R.string.dialog_button_no);

                                // The dialog is only built here; requestCallPermission shows it
                                // once CALL_PHONE is granted or no runtime permission is needed.
                                callDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(title)
                                        .setMessage(message + RootActivityImpl.appSettings.getReserveTel())
                                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                listener.sendEvent(tag, "CALLING", null);
                                                pendingCall = false;
                                            }
                                        })
                                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                pendingCall = false;
                                            }
                                        })
                                        .create();
                                callDialog.setCancelable( false );
                                requestCallPermission();

                            } else {

                                String title = resources.getString(R.string.dialog_confirm_title);
                                String message = resources.getString(R.string.dialog_reserve_unregister);
                                String button = resources.getString(R.string.dialog_button_close);

                                // This notice also goes through requestCallPermission, so it
                                // appears only after the permission step; its close button sends
                                // CALLING.
                                callDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                listener.sendEvent(tag, "CALLING", null);
                                                pendingCall = false;
                                            }
                                        })
                                        .create();
                                callDialog.setCancelable( false );
                                requestCallPermission();

                            }
                        }
                    });
                    if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        useButton.setBackgroundDrawable( null );
                    } else {
                        useButton.setBackground( null );
                    }
                    useButton.setImageBitmap( bitmap );
                    useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams call = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    call.gravity = Gravity.LEFT;
                    useButton.setLayoutParams(call);
                    buttonRow.addView(useButton);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = (int) (20 * scaleXY);
                    layoutParams.bottomMargin = (int) (100 * scaleXY);
                    buttonRow.setLayoutParams(layoutParams);
                    infoContainer.addView(buttonRow);
                    fl.addView(infoContainer);

                    infoView.startCountdown();
                }
            }

        } else {
            // 利用対象と取引コードが null 以外の時
            if (!RootActivityImpl.appSettings.isReserveEnabled()) {

                // 予約機能が無効の時
                Bitmap bitmap;
                // Same full-size use button as the reservation-off case above, for coupons with a
                // target or trade code.
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use.png").getAbsolutePath());
                fixAccelX = activity.getAccelX();
                if( activity.getAccelX() != 1 ) {
                   bitmap = CommonUtils.scaleBitmap( bitmap, bitmap.getWidth() * fixAccelX, bitmap.getHeight() * fixAccelX );
               }
                useButton = new ImageButton(getActivity());
                useButton.setOnClickListener(useClickListener);
                if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    useButton.setBackgroundDrawable( null );
                } else {
                    useButton.setBackground( null );
                }
                useButton.setImageBitmap( bitmap );
                useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.topMargin = (int) (20 * scaleXY);
                lp.bottomMargin = (int) (100 * scaleXY);
                useButton.setLayoutParams(lp);
                infoContainer.addView(useButton);
                fl.addView(infoContainer);

                infoView.startCountdown();

            } else {

                // 予約機能が有効の時
                Bitmap bitmap = null;

                // Same two-button row as the reservation-on case above, for coupons with a target
                // or trade code.
                buttonRow = new LinearLayout(getActivity());
                middle.setOrientation(LinearLayout.HORIZONTAL);
                middle.setPadding(0, 0, 0, 0);

                // 使うボタン
                imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use_small.png");
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                double resizeX = (int) (activity.getTouchX() * 0.4);
                int resizeY = (int)(resizeX * 0.359);
                bitmap = CommonUtils.scaleBitmap(bitmap, resizeX, resizeY);
                useButton = new ImageButton(getActivity());
                useButton.setOnClickListener(useClickListener);

                if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    useButton.setBackgroundDrawable( null );
                } else {
                    useButton.setBackground( null );
                }
                useButton.setImageBitmap( bitmap );
                useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LinearLayout.LayoutParams useButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                useButtonParams.rightMargin = -(int)(10 * activity.getAccelX());
                useButtonParams.leftMargin = (int)(20 * scaleXY);
                useButton.setRight(-10);
                useButton.setLayoutParams(useButtonParams);
                buttonRow.addView(useButton);


                // 予約する
                imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_reserve_small.png");
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                resizeX = (int) (activity.getTouchX() * 0.4);
                resizeY = (int)(resizeX * 0.359);
                bitmap = CommonUtils.scaleBitmap(bitmap, resizeX, resizeY);
                useButton = new ImageButton(getActivity());
                useButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (RootActivityImpl.appSettings.getReserveUrl() != null && !RootActivityImpl.appSettings.getReserveUrl().equals("")) {

                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", RootActivityImpl.appSettings.getReserveUrl());
                            bundle.putString("ACCESS", "1");
                            listener.logEvent( tag, "move_web", bundle );

                        } else if (RootActivityImpl.appSettings.getReserveTel() != null && !RootActivityImpl.appSettings.getReserveTel().equals("")) {

                            String title = resources.getString(R.string.dialog_confirm_title);
                            String message = resources.getString(R.string.dialog_call_confirm);
                            String button = resources.getString(R.string.dialog_button_yes);
                            String cancel = resources.getString(R.string.dialog_button_no);

                            callDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message + RootActivityImpl.appSettings.getReserveTel())
                                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.sendEvent(tag, "CALLING", null);
                                            pendingCall = false;
                                        }
                                    })
                                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pendingCall = false;
                                        }
                                    })
                                    .create();
                            callDialog.setCancelable( false );
                            requestCallPermission();

                        } else {

                            String title = resources.getString(R.string.dialog_confirm_title);
                            String message = resources.getString(R.string.dialog_reserve_unregister);
                            String button = resources.getString(R.string.dialog_button_close);

                            callDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.sendEvent(tag, "CALLING", null);
                                            pendingCall = false;
                                        }
                                    })
                                    .create();
                            callDialog.setCancelable( false );
                            requestCallPermission();

                        }
                    }
                });
                if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    useButton.setBackgroundDrawable( null );
                } else {
                    useButton.setBackground( null );
                }
                useButton.setImageBitmap( bitmap );
                useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LinearLayout.LayoutParams call = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                call.gravity = Gravity.LEFT;
                useButton.setLayoutParams(call);
                buttonRow.addView(useButton);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = (int) (20 * scaleXY);
                layoutParams.bottomMargin = (int) (100 * scaleXY);
                buttonRow.setLayoutParams(layoutParams);
                infoContainer.addView(buttonRow);
                fl.addView(infoContainer);
                infoView.startCountdown();

            }
        }

    }

    /**
     * A non-cancelable dialog whose only button closes it without any other action.
     */
    public void showErrorDialog( String title, String message ) {
       String button = resources.getString(R.string.dialog_button_close);
       android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(button, new DialogInterface.OnClickListener(){
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
             }
          })
          .show();
       alertDialog.setCancelable( false );
    }

    /**
     * On success the stamp is added: through stopCountdown(true) while a countdown runs, and
     * directly otherwise.
     */
    public void onBarcodeResult(boolean pass) {
      if (pass) {
         if (countdownTimer != null) {
             infoView.stopCountdown(true);
         } else {
             infoView.addExpiredStamp();
         }
         return;
      }
      // On failure the coupon is reloaded through COUPON_USE while useAttempts is below 5. The
      // failure after five retries shows the error dialog and resets the counter to 0.
      if( useAttempts < 5 ) {
         // バーコード取得エラーの場合
         useAttempts += 1;
         activity.flagCQ = true;
         // 再読み込み:
         Bundle bundle = new Bundle();
         bundle.putInt("COUPON_ID", couponId);
         listener.sendEvent( tag, "COUPON_USE", bundle );
      }
      else
      {
         String message = resources.getString(R.string.dialog_coupon_use_error);
         String title = resources.getString(R.string.dialog_error_title);
         useAttempts = 0;
         showErrorDialog(title, message);
      }
   }

    /**
     * Closes the barcode dialog when its time is up, reloads the coupon through COUPON_USE and
     * passes 0 to setScreenBrightness.
     */
    @Override
    public void onTimeExpired() {
        if ( couponUseDialog != null ) {
            couponUseDialog.dismiss();
            couponUseDialog = null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("COUPON_ID", couponId);
        listener.sendEvent( tag, "COUPON_USE", bundle );
        activity.setScreenBrightness(0);
    }

    /**
     * Makes useButton clickable again; the handlers in the use flow call it.
     */
    public void enableUseButton() {
        useButton.setClickable(true);
    }

   /**
    * Stores the passed flag in processing: true keeps new use flows blocked, and false lets the
    * next click start one.
    */
   @Override
   public void onDismissRequested( boolean manualClose ) {
      processing = manualClose;
   }

    /**
     * Barcode dialog opened by the use flow. onTimeExpired dismisses and clears it, and
     * stopCountdown checks whether it is showing.
     */
    CouponBarcodeDialogFragment couponUseDialog;

    /**
     * Set by requestCallPermission and cleared by the call dialog buttons; onResume retries the
     * request while it is set.
     */
    private boolean pendingCall = false;

    /**
     * Dialog built by the reserve button and shown by requestCallPermission.
     */
    private AlertDialog callDialog = null;

    /**
     * Limits the permission prompt to once per start unless the system says a rationale should be
     * shown; onStart resets it.
     */
    private boolean permissionRequested = false;

    /**
     * Set by buildCouponLayout for birthday coupons and cleared in onResume. It changes the period
     * math in buildLayout and skips the start check in the use flow.
     */
    boolean isBirthCoupon = false;

    /**
     * Coupon id from the arguments, sent in every COUPON_USE bundle.
     */
    int couponId = 0;

    /**
     * True while a use flow is open; further clicks then return before any dialog.
     */
    boolean processing = false;
    @Override
    public void onStart() {
        super.onStart();
        // Each start allows one new permission prompt.
        permissionRequested = false;
    }

    private void requestCallPermission() {
        // The call is marked pending first, so onResume can retry after the permission prompt
        // returns.
        pendingCall = true;
        // Runtime permissions exist from M on; on older versions the dialog is shown straight
        // away.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // 未許可の場合は権限を要求する
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || !permissionRequested) {
                    permissionRequested = true;
                    // The request is sent with code 1001. The result is not handled here; the
                    // retry happens in onResume through pendingCall.
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1001);
                }
                return;
            }
        }
        // Reached when permission is granted or the version is below M; it shows whichever dialog
        // the reserve button built.
        callDialog.show();
    }



}
