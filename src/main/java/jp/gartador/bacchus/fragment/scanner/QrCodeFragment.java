/*
 * Shows a camera QR scanner for stamps. onCreate shows the activity's progress. onCreateView
 * inflates and caches the layout once and starts a thread that posts setupViews back to the main
 * thread. setupViews loads the frame and light-button images from the SessionPrefs common path,
 * wires the decoder and the torch button, and then hides the progress. The scanner is started from
 * two places, onResume after the camera permission check and the end of setupViews, and the shared
 * scanStarted flag turns the second call into a no-op; onPause pauses the camera and clears that
 * flag. Decoded text that QrCodeParser turns into a non-empty id is sent as a qrcode_stamp event;
 * an empty id shows a blocking error alert.
 */
package jp.gartador.bacchus.fragment.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import jp.gartador.bacchus.fragment.qr.QrCodeParser;
import jp.gartador.bacchus.storage.SessionPrefs;

// スタンプ取得時に使用するQRコードカメラ
public class QrCodeFragment extends AbstractCommonFragment implements Runnable {
    // アクティビティ
    RootActivityImpl activity;
    // ルートビュー
    FrameLayout rootView;

    // カメラビューイメージ
    private ImageView backgroundView;
    // スキャンイメージビュー
    private DecoratedBarcodeView scannerView;
    // スキャンイメージボタン
    private ImageButton lightButton;
    // スキャン済チェック
    private boolean scanStarted = false;
    // QRコード読取結果ハンドリングチェック
    private boolean handlingResult = false;
    // パーミッションチェック
    boolean permissionAsked = false;

    /**
     * Runs before onCreateView, so the progress is already showing while the layout is built; only
     * the task posted from run hides it. The cast needs the host to be a RootActivityImpl, or it
     * throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag is sent as the event source in listener.sendEvent.
        this.tag = "QRCodeCameraFragment";

        // 呼び出し側アクティビティのインスタンスを取得
        activity = (RootActivityImpl)getActivity();
        // プログレス表示
        activity.showProgress(true);

    }

    /**
     * Returns the same FrameLayout for the whole life of this fragment instance. The setup thread
     * starts only when a new layout is inflated, so views are wired once per inflate and not on
     * every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //レイアウトが存在している場合のリターン処理.2回目以降の呼び出し
        if(this.rootView != null){
            //2回以上の呼び出しになる場合、IllegalStateExceptionの対応
            ViewGroup parent = (ViewGroup)rootView.getParent();
            // A View can have only one parent. The cached view is detached before it is returned
            // again, which avoids an IllegalStateException.
            if(parent != null){
                parent.removeView(rootView);
            }
            return this.rootView;
        }

        // A layout is inflated whenever no cached view exists, including with saved state.
        if(this.rootView == null) {
            // With a null root the inflater attaches nothing here, and the container passed in is
            // not used; the returned view is attached by the fragment system.
            FrameLayout layout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);
            // The field is set before the thread starts, so setupViews, which runs later on the
            // main thread, finds its child views under it.
            this.rootView = layout;

            //スレッド起動
            new Thread(this).start();
        }
        return this.rootView;
    }

    //onDestroy
    @Override
    public void onDestroy() {
        //データ削除
        if(this.rootView != null) {
            // Drops the scanner and image children from the layout before the reference is
            // released.
            this.rootView.removeAllViews();
            // Clearing the view makes a later onCreateView inflate and set up a new one.
            this.rootView = null;
        }
        super.onDestroy();
    }

    //override
    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the back flag, sets the bottom menu's left icon and action to 1 and
        // its right icon and action to 2, hides the footer, and only then decides whether the
        // camera may start.
        if(activity != null) {
            //戻るステータスClear
            activity.clearBackFlag();

            // フッターメニューボタンチェック状態解除
            if(activity.bottomMenuFragment != null){
                activity.bottomMenuFragment.setLeftIcon(1);
                activity.bottomMenuFragment.setLeftAction(1);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }

            // フッター退避
            if(activity.footerFragment != null){
                activity.setFooterFragmentVisible(false);
            }

            //パーミッションチェック
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //パーミッションのプロンプト
                String[] permissions ={android.Manifest.permission.CAMERA} ;
                //権限がない場合
                if(ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Asks again when the system says to show a rationale, or once per onStart.
                    // Otherwise the scanner is not started. The result goes to the activity with
                    // request code 1000.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA) || !permissionAsked){
                        // Set before the request, so a denial without a rationale is not asked
                        // again until the next onStart. For example, the first resume asks, the
                        // user denies with no rationale, and the next resume returns without
                        // starting the scanner.
                        permissionAsked = true;
                        // Nothing in this class reads the permission result; the scanner starts on
                        // a later onResume that finds the permission granted.
                        ActivityCompat.requestPermissions(getActivity(),permissions,1000);
                    } else {
                        //--- パーミッション不許可の場合の対応 ---//
                        return;
                    }
                } else {
                    //--- パーミッション許可済の場合の対応 ---//
                    startScanner();
                }
            } else {
                //--- Pre-Marshmallowの許可済と同等の対応 ---//
                startScanner();
            }
        }
    }

    // onStart
    @Override
    public void onStart() {
        super.onStart();
        // パーミッションチェックフラグ
        permissionAsked = false;
    }

    //　イベントのオーバーライド
    // onPause
    @Override
    public void onPause() {
        super.onPause();
        // scannerView stays null until setupViews has run, so a pause that comes before setup does
        // nothing.
        if(scannerView != null){
            scannerView.pause();
            // Cleared so the next onResume can call resume() on the camera again.
            scanStarted = false;
        }
    }

    //スレッドRUN
    @Override
    public void run() {
        try {
            // The thread only posts back to the main looper, because view setup and hiding the
            // progress must run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setupViews runs before the progress is hidden, so the spinner stays until
                    // the images are decoded and the scanner is started.
                    setupViews();
                    activity.showProgress(false);
                }
            });
        }catch (Exception e){}

    }

    //画面構成設定
    private void setupViews() {
        // 背景ビュー
        backgroundView = (ImageView)rootView.findViewById(R.id.qrcode_background);
        // フレーム画像
        SessionPrefs pf = SessionPrefs.getInstance(activity.getApplicationContext());
        // The path is built by plain concatenation, so getUrlCommon() must end with a separator;
        // for example, a path ending in /common/en/ gives /common/en/qr/qr_frame.png. The file is
        // decoded from local storage.
        String imgUrl = pf.getUrlCommon() + "qr/qr_frame.png";
        File fs = new File(imgUrl);
        // Bitmap
        Bitmap upImg = BitmapFactory.decodeFile(fs.getAbsolutePath());
        // アクセラレータ設定
        if(activity.getAccelX() != 1.0f) {
            // Both sides scale by the same factor. For example, a 300x200 frame with getAccelX()
            // of 1.5 becomes 450x300. A factor of exactly 1.0 skips the scaling.
            upImg = CommonUtils.scaleBitmap(upImg, upImg.getWidth() * activity.getAccelX(), upImg.getHeight() * activity.getAccelX());
        }
        backgroundView.setImageBitmap(upImg);

        //Barコードスキャン処理
        scannerView = (DecoratedBarcodeView) rootView.findViewById(R.id.zxing_barcode_scanner);
        // handlingResult makes sure only one result is handled at a time. It is reset only when
        // the error alert is closed, so after a valid code it stays true.
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if(!handlingResult) {
                    handlingResult = true;
                    // 読取ったコードからQRスタンプIDを取得
                    String qrCodeId = QrCodeParser.parse(getActivity(), result.getText());
                    // Only a non-empty id sends an event; every other result goes to the alert
                    // branch.
                    if(!qrCodeId.equals("")){
                        Bundle bundle = new Bundle();
                        bundle.putString("QRCODE_ID",qrCodeId);
                        // The receiver reads the action name qrcode_stamp and the bundle key
                        // QRCODE_ID, with this fragment's tag as the source.
                        listener.sendEvent(tag, "qrcode_stamp", bundle);
                    } else {
                        //エラーアラート
                        String alertTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                        // The strings are read through getActivity(), so the callback relies on
                        // the fragment still being attached when a code is decoded.
                        String msg = getActivity().getResources().getString(R.string.dialog_qrcode_exist_error);
                        String btnMsg = getActivity().getResources().getString(R.string.dialog_button_close);
                        AlertDialog.Builder stockAlert = new AlertDialog.Builder(getActivity())
                                .setTitle(alertTitle)
                                .setMessage(msg)
                                .setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handlingResult = false;
                                    }
                                });
                        // A non-cancelable alert can only be closed by its button, which is the
                        // only place handlingResult is reset.
                        stockAlert.show().setCancelable(false);
                    }
                }
            }
            // Candidate points found during decoding are ignored; only complete results are used.
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        // LIGHTボタンイメージ(OFF)
        String lightOffUrl = pf.getUrlCommon() + "qr/btn_light_off.png";
        File lightFsOff = new File(lightOffUrl);
        // Bitmap
        Bitmap lightOffImg = BitmapFactory.decodeFile(lightFsOff.getAbsolutePath());
        // アクセラレータ設定
        if(activity.getAccelX() != 1.0f) {
            // Scaled the same way as the frame, so the OFF and ON images keep the same size
            // relative to the frame.
            lightOffImg = CommonUtils.scaleBitmap(lightOffImg, lightOffImg.getWidth() * activity.getAccelX(), lightOffImg.getHeight() * activity.getAccelX());
        }
        // Wrapping the bitmap with the fragment's Resources gives the drawable the display
        // density.
        BitmapDrawable ledOffDrawable = new BitmapDrawable(getResources(),lightOffImg);
        // LIGHTボタンイメージ(ON)
        String lightOnUrl = pf.getUrlCommon() + "qr/btn_light_on.png";
        File lightFsOn = new File(lightOnUrl);
        // Bitmap
        Bitmap lightOnImg = BitmapFactory.decodeFile(lightFsOn.getAbsolutePath());
        // アクセラレータ設定
        if(activity.getAccelX() != 1.0f) {
            lightOnImg = CommonUtils.scaleBitmap(lightOnImg, lightOnImg.getWidth() * activity.getAccelX(), lightOnImg.getHeight() * activity.getAccelX());
        }
        BitmapDrawable ledOnDrawable = new BitmapDrawable(getResources(),lightOnImg);

        StateListDrawable statesimgbackground = new StateListDrawable();
        // StateListDrawable picks the first matching entry: ON while activated, OFF otherwise.
        statesimgbackground.addState(new int[]{android.R.attr.state_activated}, ledOnDrawable); // selected
        statesimgbackground.addState(new int[]{-android.R.attr.state_activated}, ledOffDrawable); // default

        lightButton = (ImageButton) rootView.findViewById(R.id.lightButton);
        lightButton.setImageDrawable(statesimgbackground);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view starts with activated false, so the first tap turns the torch on and
                // shows the ON image.
                if(lightButton.isActivated()){
                    scannerView.setTorchOff();
                } else {
                    scannerView.setTorchOn();
                }
                // The activated state is flipped after the torch call, so the icon follows the
                // torch state.
                lightButton.setActivated(!lightButton.isActivated());
            }
        });

        // onResume may have run before scannerView existed, so the scanner is started here too.
        startScanner();
    }

    // バーコードスキャンの開始
    private void startScanner(){
        // scanStarted stops a second resume() when both onResume and setupViews call this.
        if(scannerView != null && !scanStarted){
            scanStarted = true;
            // Starts camera preview and decoding on the scanner view; onPause undoes this with
            // pause().
            scannerView.resume();
        }
    }

}
