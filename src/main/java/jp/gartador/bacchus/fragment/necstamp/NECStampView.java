/*
 * Connects the stamp SDK's view events to NECStampRequester. startStamping must be called first.
 * It creates the requester, which restores or requests the device registration, and forwards both
 * kinds of result to the caller's StampCallback. Each stamp reported to onStamp becomes a query
 * string sent through the requester, and the on-screen effect stops two seconds later.
 */
package jp.gartador.bacchus.fragment.necstamp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.StampBaseView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NECStampView extends StampBaseView {
    jp.gartador.bacchus.fragment.necstamp.NECStampRequester requester = null;
    /**
     * Off by default, so SDK errors stay silent unless setShowErrors(true) is called.
     */
    private boolean showErrors = false;
    protected StampCallback callback = null;

    public NECStampView(Context context) {
        super(context);
    }

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NECStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShowErrors(boolean showErrors){
        this.showErrors = showErrors;
    }

    public boolean startStamping(FragmentActivity activity, StampCallback callback){
        this.callback = callback;
        // The anonymous callback reads the callback field when each result arrives, so a later
        // startStamping call sends results to the newer StampCallback.
        requester = new NECStampRequester(activity, new NECStampRequester.RequestCallback() {
            @Override
            public void onStampResult(String resCode, boolean success) {
                NECStampView.this.callback.onStampResult(resCode, success);
            }

            @Override
            public void onRegistrationResult(boolean success) {
                NECStampView.this.callback.onRegistrationResult(success);
            }
        });
        // True means both IDs were already stored and stamps can be sent now; false means
        // registration is still in progress.
        return requester.startRequests();
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        // エラー発生時の処理.
        if(showErrors) {
            Toast.makeText(getContext(),
                    "[" + errorCode + "]" + errorMessage,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onLogData(String log) {

    }

    @Override
    public void onStamp(ArrayList<NameValuePair> stampList) {
        // スタンプ情報を name=value 形式で & 連結して投げる
        String params = "";
        for (int i = 0; i < stampList.size(); i++) {
            NameValuePair nameValuePair = stampList.get(i);
            // Pairs are joined with & between them, e.g. [(a,1),(b,2)] gives a=1&b=2; an empty
            // list gives an empty string.
            params = ((i == 0) ? params : params+"&") + nameValuePair.getName() +"=" + nameValuePair.getValue();
        }
        // requester stays null until startStamping has run.
        requester.sendStamp(params);

        // 2秒後にスタンプ演出を停止する
        Handler handler = new Handler();

        // The no-argument Handler posts to the looper of the thread running onStamp, so the effect
        // is stopped on that thread after 2000 ms.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                stopStampingEffect(new EchossLayout.StampEffectListener() {
                    @Override
                    public void finishedStampingEffect() {
                    }
                });
            }

        }, 2000);
    }

    public interface StampCallback{
        void onStampResult(String resCode, boolean success);
        void onRegistrationResult(boolean success);
    }
}
