/*
 * Shows a full-screen dialog that cannot be cancelled, reads an NDEF tag and reports its text to a
 * ReadListener. onCreate gets the NFC adapter, decodes the touch and success images and registers
 * resultReceiver for the FINISH_READ_NFC broadcast. onResume turns on reader mode. The cached NDEF
 * message of a discovered tag goes to NFCReadService, whose broadcast comes back to
 * resultReceiver. The receiver turns reader mode off, shows the success image and, one second
 * later, dismisses the dialog and passes the text on. onDestroy frees the views and bitmaps and
 * unregisters the receiver.
 */
package jp.gartador.bacchus.fragment.nfc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class NFCReadDialog extends DialogFragment implements NfcAdapter.ReaderCallback, View.OnClickListener {

    private Context context;
    private ImageView closeIcon, nfcImage;
    private ReadListener listener;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    private Bitmap touchBitmap, successBitmap;

    /**
     * Its action string must match the one NFCReadService broadcasts, or results never arrive.
     */
    final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        // Waits 1000 ms so the success image stays visible, then dismisses the dialog before
        // calling onReadResult.
        public void reportResultDelayed(final ReadListener listener, final String result) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NFCReadDialog.this.dismiss();
                    listener.onReadResult(result);
                }
            }, 1000);
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String result = intent.getStringExtra("result");
                // Without a listener the broadcast is ignored and reader mode stays on.
                if (listener != null) {
                    // Disable reader mode.
                    if (nfcAdapter != null) {
                        if (nfcAdapter.isEnabled()) {
                            nfcAdapter.disableReaderMode(getActivity());
                        }
                    }
                    nfcImage.setImageBitmap(successBitmap);
                    // Because the dialog cannot be cancelled, hiding the close icon leaves no way
                    // to dismiss it during the delay.
                    closeIcon.setVisibility(View.GONE);
                    // Report the result after a short delay.
                    reportResultDelayed(listener, result);
                }
            }
        }

    };

    public NFCReadDialog() {
    }

    /**
     * The listener is set only through this factory or setListener, and every listener call in the
     * class checks it for null.
     */
    public static NFCReadDialog newInstance(ReadListener listener) {
        NFCReadDialog dialog = new NFCReadDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void showDialog(FragmentTransaction transaction) {
        show(transaction, "NFCDialog");
    }

    public void setListener(ReadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getContext();
        // Back presses and outside touches no longer dismiss the dialog; only the close icon or a
        // result does.
        setCancelable(false);

        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Devices without NFC get onNfcUnavailable, and the rest of setup, including receiver
        // registration, is skipped.
        if (nfcAdapter == null) {
            if (listener != null) {
                listener.onNfcUnavailable();
            }
            return;
        }

        // Decode touch NFC bitmap.
        File file = new File(SessionPrefs.getInstance(context).getUrlCommon() + "nfc/pop_box_touch.png");
        String filePath = file.getAbsolutePath();
        touchBitmap = BitmapFactory.decodeFile(filePath);

        // Decode success bitmap.
        file = new File(SessionPrefs.getInstance(context).getUrlCommon() + "nfc/pop_box_success.png");
        filePath = file.getAbsolutePath();
        successBitmap = BitmapFactory.decodeFile(filePath);

        // Create pending intent.
        Intent intent = new Intent(context, RootActivityImpl.class);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.biz.action.FINISH_READ_NFC");
        // LocalBroadcastManager delivers only within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // No title.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Full screen.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Transparent background.
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(
                R.layout.dialog_read_nfc,
                container, false);

        // Decode close icon.
        File file = new File(SessionPrefs.getInstance(context).getUrlCommonCommon() + "beacon/pop_close.png");
        String filePath = file.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        closeIcon = result.findViewById(R.id.icon_close);
        closeIcon.setImageBitmap(bitmap);
        closeIcon.setOnClickListener(this);

        nfcImage = result.findViewById(R.id.image_nfc);
        nfcImage.setImageBitmap(touchBitmap);

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reader mode is disabled and the reference is dropped, only if NFC is still on.
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                nfcAdapter.disableReaderMode(getActivity());
                nfcAdapter = null;
            }
        }

        // The views drop their images before the bitmaps are recycled, so nothing is left drawing
        // a recycled bitmap.
        if (nfcImage != null) {
            nfcImage.setImageDrawable(null);
            nfcImage.setBackground(null);
            nfcImage = null;
        }

        if (closeIcon != null) {
            closeIcon.setImageDrawable(null);
            closeIcon.setBackground(null);
            closeIcon = null;
        }

        if (touchBitmap != null) {
            touchBitmap.recycle();
            touchBitmap = null;
        }

        if (successBitmap != null) {
            successBitmap.recycle();
            successBitmap = null;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reader mode is enabled again on every resume, polling NFC-A, B, F, V and NFC barcode
        // tags; if NFC is off, onNfcDisabled is called instead.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                // NFC is turned off.
                if (listener != null) {
                    listener.onNfcDisabled();
                }
            } else {
                // Enable reader mode.
                nfcAdapter.enableReaderMode(
                        getActivity(),
                        this,
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE,
                        null);
            }
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Tags without NDEF support are ignored and reader mode stays on.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            // Not an NDEF tag.
            return;
        }
        // The cached message is the one read at discovery and can be null for an empty tag; the
        // service then broadcasts an empty string.
        NdefMessage msgs = ndef.getCachedNdefMessage();
        Intent intent = new Intent(context, NFCReadService.class);
        intent.putExtra("message", msgs);
        // Parsing and broadcasting happen in NFCReadService, which replies through resultReceiver.
        context.startService(intent);
    }

    /**
     * Listener for reading
     */
    public interface ReadListener {
        /**
         * Receives the text of all records joined together, which may be empty.
         */
        void onReadResult(String result);

        void onNfcUnavailable();

        void onNfcDisabled();
    }

}
