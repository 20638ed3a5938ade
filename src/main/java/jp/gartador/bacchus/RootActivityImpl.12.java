package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

public class RootActivityImpl extends FragmentActivity
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                   BeaconCallbacks.Listener, AbstractCommonFragment.FragmentCallback,
                   BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiRequest.Callback {

    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden on every alert, even when the message is empty and no callback
            // runs.
            webView.setVisibility(View.INVISIBLE);

            // Null or empty alert text is not forwarded. Returning true marks the alert as
            // handled, so no native alert dialog is shown.
            if(message != null && message.length() != 0) {
                introduceFragment.onMessage(message);
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            /* ページ内の最初の code 要素の内容を alert で通知させる */
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0];" +
                    " if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog is created on the first page start and reused for later ones.
            // onPageFinished hides it, so it assumes onPageStarted has run first.
            if(progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            /* Twitter 認証URLへの遷移は保持しているURLに置き換える */
            String twitterUrl = "https://twitter.com/oauth/authorize";
            // Only a navigation to exactly the Twitter authorize URL is swapped for linkUrl, and
            // only when linkUrl is set; every other URL loads as requested. Returning true means
            // this client performs the load itself.
            String targetUrl = (linkUrl != null && url.equals(twitterUrl)) ? linkUrl : url;
            view.loadUrl(targetUrl);
            return true;
        }
    }

    //----- フィールド -----//
    public final String logTag;

    private Context appContext;

    public NavigationDrawer customLayout;

    public boolean flagF;
    public boolean flagG;

    public PointFragment pointFragment;
    public PointDetailFragment detailFragment;
    public WebFragment contentFragment;

    public boolean myListShopActive;
    public boolean cartActive;
    public jp.gartador.bacchus.fragment.appsearch.MyListShopFragment myListShopFragment;
    public jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment cartFragment;

    public boolean dialogShowing;

    boolean isBackFor;

    private AlertDialog alertDialog;

    public float touchStartX;
    public boolean isActive;
    public boolean busyFlag;

    public int currentPage;

    public String appId;
    public String deviceId;

    public final boolean debugMode;

    /**
     * The timeout is in milliseconds, so 30000 is 30 seconds. It is static, so it is shared by all
     * instances.
     */
    public static int timeoutMillis = 30000;

    public AppleCarTopFragment appleCarTopFragment;

    public OmiseSearchTopFragment omiseSearchFragment;

    public CookieManager cookieManager;

    /**
     * Shows a confirmation for the current appId. Confirming wipes that app's stored credentials;
     * the negative button does nothing beyond closing the dialog.
     */
    public void showConfirmDialog(String shopName, String message, String negative, String positive) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is cleared first so the activity no longer holds the dismissed
                        // dialog.
                        alertDialog = null;
                        // 保存されているAPPIDに対してユーザーID・トランザコードを全て初期化
                        SessionPrefs.getInstance(appContext).setUserId(appId, "");
                        SessionPrefs.getInstance(appContext).setTransperCode(appId, "");
                        SessionPrefs.getInstance(appContext).setAppToken(appId, "");
                        saveInstallTag(appId, "");
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();

        /* ダイアログサイズ変更 */
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Window attributes can only be changed once show() has created the window, so this resize
        // has to follow show().
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(layoutParams);
        // The dialog can't be cancelled with Back or an outside tap, so it closes only through one
        // of its two buttons.
        alertDialog.setCancelable(false);

        // The progress indicator is turned off once the confirmation is visible.
        showProgress(false);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param shopAppList
     */
    public void showActionDialog(String shopName, String message, String positive, String negative, ShopAppList shopAppList) {
        final ShopAppList appList = shopAppList;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(appList.getAppId(), String.valueOf(appList.getId()));
                        // The my-list screen takes priority. The cart list reloads only when
                        // my-list is not active, and nothing reloads when neither is active.
                        if (myListShopActive) {
                            myListShopFragment.reload();
                            return;
                        }
                        if (!cartActive) {
                            return;
                        }
                        cartFragment.reload();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        // Dialog views exist only after show(), so the message view is looked up after it.
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param shopRecord
     */
    public void showItemDialog(String shopName, String message, String positive, String negative, ShopRecord shopRecord) {
        final ShopRecord record = shopRecord;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(record.getAppId(), String.valueOf(record.getId()));
                        if (appleCarTopFragment != null) {
                            appleCarTopFragment.reload();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param demoShop
     */
    public void showPageDialog(String shopName, String message, String positive, String negative, final DemoShopRecord demoShop) {
        final DemoShopRecord shopRecord = demoShop;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(shopRecord.getAppId(), String.valueOf(shopRecord.getId()));
                        if (omiseSearchFragment != null) {
                            omiseSearchFragment.reload();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }
}
