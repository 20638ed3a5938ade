/*
 * Base fragment that forwards events and log lines to a FragmentCallback listener and reads
 * optional left and right navigation ids from its arguments in onCreate. A listener must be set
 * through setListener or setRootActivity before postMessage, postMessageWithData or logInfo is
 * called, as each of them calls the listener directly.
 */
package jp.gartador.bacchus.common.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;

public abstract class AbstractCommonFragment extends Fragment {
    protected FragmentCallback listener;
    /**
     * -1 remains when the matching argument is absent.
     */
    protected int leftNavigation = -1;
    protected int rightNavigation = -1;

    protected String tag;
    public interface FragmentCallback {
        void openPage(String url, NavigationButton button);
        void showToast(String message);
        void sendEvent(String targetLocation, String action, Object objects);
        void logEvent(String tag, String message, Object object);
    }

    public void postMessage(String targetLocation, String action){
        // -1, boxed to an Integer, is sent as the data when the caller has none.
        postMessageWithData(targetLocation, action, -1);
    }

    public void postMessageWithData(String targetLocation, String action, Object objects){
        listener.sendEvent(targetLocation, action, objects);
    }

    public void setListener(FragmentCallback listener) {
        this.listener = listener;
    }

    /**
     * For screens the activity adds without setListener: the activity is their listener.
     */
    public void setRootActivity(RootActivityImpl rootActivity) {
        this.listener = rootActivity;
    }

    public void logInfo(String message){
        listener.logEvent(tag, message, -1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set on each onCreate, so a subclass wanting its own tag must assign it after
        // super.onCreate.
        tag = "AbstractCommonFragment";

        Bundle args = getArguments();
        if(args == null)return;

        if(args.containsKey("LEFT_NAVIGATION")){
            leftNavigation = args.getInt("LEFT_NAVIGATION");
        }
        if(args.containsKey("RIGHT_NAVIGATION")){
            rightNavigation = args.getInt("RIGHT_NAVIGATION");
        }
    }
}
