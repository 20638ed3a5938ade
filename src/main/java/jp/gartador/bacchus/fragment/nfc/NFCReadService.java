/*
 * Turns an NDEF message passed as the "message" extra into one string and broadcasts it locally
 * under the action that NFCReadDialog listens for. onHandleIntent starts a new thread for each
 * non-null intent. That thread calls processIntent, which reads the extra and hands it to
 * readMessage, whose text goes to broadcastResult.
 */
package jp.gartador.bacchus.fragment.nfc;

import android.app.IntentService;
import android.content.Intent;
import android.nfc.NdefMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * IntentService for reading NDEF messages passed in intents
 */
public class NFCReadService extends IntentService {

    public NFCReadService() {
        super("NFCReadService");
    }

    public void processIntent(Intent intent) {
        NdefMessage msgs = intent.getParcelableExtra("message");
        readMessage(msgs);
    }

    /**
     * Record texts are joined with no separator, e.g. records "AB" and "CD" give "ABCD"; a null
     * message gives an empty string, which is still broadcast.
     */
    public void readMessage(NdefMessage msgs) {
        StringBuilder str = new StringBuilder();
        if (msgs != null) {
            List<NdefText> items = NdefParser.parseMessage(msgs);
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Concatenate the text of all records.
                NdefText item = items.get(i);
                str.append(item.getText());
            }
        }
        broadcastResult(str.toString());
    }

    public void broadcastResult(String result) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("android.biz.action.FINISH_READ_NFC");
        resultIntent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processIntent(intent);
                }
            }).start();
        }
    }

}
