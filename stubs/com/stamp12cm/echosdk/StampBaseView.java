// Stand-in for the 12CM Echoss stamp SDK's com.stamp12cm.echosdk.StampBaseView (proprietary,
// served by no registry). Plain: the SDK calls these back when a physical stamp is read; with no
// stamp device behind the stand-in they are never called.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class StampBaseView extends EchossLayout {

    public StampBaseView(Context context) {
        super(context);
    }

    public StampBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StampBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onError(String errorCode, String errorMessage);

    public abstract void onLogData(String log);

    public abstract void onStamp(ArrayList<NameValuePair> stampList);
}
