/*
 * Shows a camera barcode scanner over a frame image and turns the first accepted scan into an app
 * event. onCreate reads the barcode type setting and an optional OMISE_MESSAGE argument.
 * onCreateView builds the view once per instance through setupViews, and onResume checks the
 * camera permission before resuming the scanner; onPause pauses it. Each decoded result first goes
 * to handleOmiseResult, which takes over every scan and the cancel button when an OMISE_MESSAGE
 * was given; otherwise the activity's cartDirty and isActive flags pick the path. The shared
 * resultHandled flag lets only one result through per instance.
 */
package jp.gartador.bacchus.fragment.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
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
import jp.gartador.bacchus.storage.SessionPrefs;

public class BarcodeCameraFragment extends AbstractCommonFragment {

    FrameLayout rootView;
    private ImageView backgroundView;
    private DecoratedBarcodeView scannerView;
    private ImageButton cancelButton;
    String barcodeType;
    private String omiseMessage;
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Tracks whether scannerView.resume() has been called since the last pause, so the
     * startScanner calls from setupViews and onResume resume it at most once.
     */
    private boolean scannerStarted = false;
    /**
     * Set by the first accepted result and never cleared in this class, so later decodes are
     * ignored, and with an OMISE_MESSAGE so are cancel clicks.
     */
    private boolean resultHandled = false;

    /**
     * Cleared in onStart so that each start allows one permission request even when no rationale
     * is due.
     */
    boolean permissionRequested = false;

    /**
     * Set only for type "0"; in the cartDirty path it makes any decoded format acceptable, not
     * just CODE_128.
     */
    private boolean code128Mode = false;

    private void setupViews() {
        // Setup background image.
        backgroundView = rootView.findViewById(R.id.barcode_background);
        // The frame image is read from the local common directory given by SessionPrefs.
        final File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()
                + "member/reader_frame.png");
        final String filePath = file.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // Any accelX other than 1.0 scales both sides by the same factor, e.g. a 200x100 image
        // with 1.5 becomes 300x150.
        if (rootActivity.getAccelX() != 1.0F) {
            bitmap = CommonUtils.scaleBitmap(
                    bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
        }
        backgroundView.setImageBitmap(bitmap);

        // Barcode format by type setting: 0 CODE_128, 1 EAN_13, 3 CODE_39, otherwise CODABAR
        BarcodeFormat format = BarcodeFormat.CODABAR;
        // barcodeType must be non-null, since a switch on a null String throws
        // NullPointerException; type "2" and unknown values keep CODABAR.
        switch (barcodeType) {
            case "0":
                code128Mode = true;
                format = BarcodeFormat.CODE_128;
                break;
            case "1":
                format = BarcodeFormat.EAN_13;
                break;
            case "2":
                break;
            case "3":
                format = BarcodeFormat.CODE_39;
                break;
        }

        //カメラ読み取り枠の設定
        scannerView = (DecoratedBarcodeView) rootView.findViewById(R.id.zxing_barcode_scanner);
        // Copied into a final local so the anonymous callback can read it.
        final BarcodeFormat targetFormat = format;
        // decodeContinuous keeps delivering results after the first, so every path below guards
        // with resultHandled.
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }

            @Override
            public void barcodeResult(BarcodeResult result) {
                // An OMISE_MESSAGE takes over every result, whatever its format.
                if (handleOmiseResult(result, targetFormat)) return;

                if (rootActivity.cartDirty) {

                    if (code128Mode || result.getBarcodeFormat().equals(targetFormat)) {

                        // Checked after the format test so a rejected format does not use up the
                        // single allowed result.
                        if (resultHandled) return;

                        resultHandled = true;

                        // The open_input_barcode_flg string resource chooses between sending an
                        // insert event and logging a move event.
                        if (resources.getString(R.string.open_input_barcode_flg).equals("0")) {
                            rootActivity.showProgress(true);
                            String resultBarcode = result.getText();
                            // A 12-digit text is padded to 13 digits before ",-1," is appended,
                            // e.g. "123456789012" becomes "0123456789012,-1,".
                            if (result.getText().length() == 12) {
                                resultBarcode = "0" + result.getText() + ",-1,";
                            } else {
                                resultBarcode = result.getText() + ",-1,";
                            }
                            rootActivity.sendEvent(tag, "insert_membership_number", (Object) resultBarcode);
                        } else {
                            String resultBarcode = result.getText();
                            if (result.getText().length() == 12) {
                                resultBarcode = "0" + result.getText();
                            }
                            rootActivity.logEvent(tag, "move_member_barcode", (Object) resultBarcode);
                        }
                    }

                } else if (rootActivity.isActive) {

                    // This path accepts UPC_A, CODABAR and EAN_13 regardless of the configured
                    // type.
                    if (!(result.getBarcodeFormat().equals(BarcodeFormat.UPC_A) || result.getBarcodeFormat().equals(BarcodeFormat.CODABAR)
                            || result.getBarcodeFormat().equals(BarcodeFormat.EAN_13))) {
                        return;
                    }

                    if (resultHandled) return;

                    resultHandled = true;

                    String resultBarcode = result.getText();
                    if (result.getText().length() == 12) {
                        resultBarcode = "0" + result.getText();
                    }
                    // The padded number is stored on the static userInfo before update_card_number
                    // is posted and the progress indicator shown.
                    RootActivityImpl.userInfo.setCardNumber(resultBarcode);
                    postMessageWithData(tag, "update_card_number", "InputBarcode");
                    rootActivity.showProgress(true);

                } else {

                    // With neither flag set, only the configured format is accepted.
                    if (!result.getBarcodeFormat().equals(targetFormat)) {
                        return;
                    }

                    if (resultHandled) return;

                    resultHandled = true;

                    String resultBarcode = result.getText();
                    if (result.getText().length() == 12) {
                        resultBarcode = "0" + result.getText();
                    }
                    RootActivityImpl.userInfo.setCardNumber(resultBarcode);
                    postMessageWithData(tag, "update_card_number", "InputBarcode");
                    rootActivity.showProgress(true);
                }
            }
        });

        final File cf = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()
                + "member/reader-cancel.png");
        final String cfPath = cf.getAbsolutePath();
        Bitmap cBitmap = BitmapFactory.decodeFile(cfPath);
        if (rootActivity.getAccelX() != 1.0F) {
            cBitmap = CommonUtils.scaleBitmap(
                    cBitmap, cBitmap.getWidth() * rootActivity.getAccelX(), cBitmap.getHeight() * rootActivity.getAccelX());
        }
        cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setImageBitmap(cBitmap);
        // The click closes the scanner through navigation only when handleOmiseResult does not
        // consume it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleOmiseResult(null, null))
                    listener.sendEvent("NavigationFragment", "navigation_left", 1); // close barcode fragment
            }
        });


        // Resumes the camera right after setup; because scannerStarted is now set, the later
        // onResume call does not resume it again.
        startScanner();

    }

    /**
     * Returns false with no side effect when there is no OMISE_MESSAGE. Otherwise it returns true
     * so the caller stops, and it passes the result back once in a Bundle with OMISE_MESSAGE and
     * BARCODE_RESULT before a page_back event. BARCODE_RESULT stays empty for a cancel click (null
     * arguments) or a format other than expectedFormat, and a 12-digit text gains a leading 0.
     */
    private boolean handleOmiseResult(BarcodeResult result, BarcodeFormat expectedFormat) {
        if (!TextUtils.isEmpty(omiseMessage)) {

            String resultBarcode = "";
            if (result != null && expectedFormat != null && result.getBarcodeFormat().equals(expectedFormat)) {
                resultBarcode = result.getText();
                if (result.getText().length() == 12) {
                    resultBarcode = "0" + resultBarcode;
                }
            }

            // Returns true even when already handled, so callers never fall through to the normal
            // paths.
            if (resultHandled) return true; // block scanner result

            resultHandled = true;

            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", omiseMessage);
            bundle.putString("BARCODE_RESULT", resultBarcode);
            rootActivity.logEvent(tag, "move_returns_result_barcode_to_fragment_web", bundle);

            listener.sendEvent("BarCodeCameraFragment", "page_back", null);
            return true;
        }
        return false;
    }

    private void startScanner() {
        if (scannerView != null) {
            if (!scannerStarted) {
                scannerStarted = true;
                scannerView.resume();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag identifies the fragment in its sendEvent, logEvent and postMessageWithData
        // calls.
        tag = "BarCodeCameraFragment";

        resources = getActivity().getResources();
        rootActivity = (RootActivityImpl) getActivity();

        barcodeType = RootActivityImpl.appSettings.getBarcodeType();
        // Shown here and hidden in onCreateView once setupViews has finished.
        rootActivity.showProgress(true);

        Bundle args = getArguments();
        if (args != null && args.containsKey("OMISE_MESSAGE"))
            omiseMessage = args.getString("OMISE_MESSAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once per instance; a kept view is detached from its old parent so
        // the framework can attach it again.
        if (rootView != null) { // reusing view
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // A view is inflated on first creation and also after a restore with a saved state.
        if (rootView == null) { // first time for this instance
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_barcode, null);
            setupViews();
            rootActivity.showProgress(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews(); // detach all child views
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        permissionRequested = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.pause();
            // Reset so the next startScanner call resumes the scanner again.
            scannerStarted = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {

            rootActivity.clearBackFlag();

            if (rootActivity.bottomMenuFragment != null) {
                rootActivity.bottomMenuFragment.setLeftIcon(0);
                rootActivity.bottomMenuFragment.setLeftAction(0);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }

            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }

            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {android.Manifest.permission.CAMERA};
                // Without the camera permission the method returns before startScanner; a request
                // is made when a rationale is due or when none has been made since onStart.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // Request on first resume or when a rationale should be shown.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) ||
                            (!permissionRequested)) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                PERMISSIONS,
                                1000);
                    }

                    return;
                }
            }
            startScanner();
        }
    }
}
