package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.beacon.BeaconCallbacks.BeaconListener;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.common.base.AbstractCommonFragment.FragmentCallback;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.fragment.BeaconDialogFragment.DismissListener;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.MainFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment;
import jp.gartador.bacchus.fragment.appsearch.AppSearchFragment;
import jp.gartador.bacchus.fragment.appsearch.WebFragment;
import jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.StateStore;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.ApiRequest.Callback;
import jp.gartador.bacchus.network.api.NetworkClient.ResponseListener;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconListener,
        FragmentCallback,
        DismissListener,
        ResponseListener,
        Callback {
    public static int timeoutMillis = 30000;
    public static StateStore stateStore = new StateStore();
    public static TicketList ticketList = new TicketList();
    public boolean optionFlag;
    public AppSearchFragment appSearchOmiseFragment2;
    public AppSearchOmiseFragment appSearchWagamachiFragment;
    public MainFragment mainFragment;
    public MemberCardFragment memberCardFragment;
    public PointDetailFragment pointDetailFragment;
    public boolean stateFlag;
    private Context appContext;
    private FragmentManager fragmentManager;
    private FooterFragment footerFragment;
    public FileBitmapStore bitmapStore;
    public DrawerLayout drawerLayout;
    public NavigationDrawer customLayout;
    public final String tagName;
    public boolean dataLoaded;
    public int retryCount;

    public int shopCount;

    // ページのalertで受け取ったメッセージを渡す
    private class AlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true without calling result.confirm() or cancel() means no native alert
            // dialog is shown. The WebView is hidden as soon as a code (or an empty alert)
            // arrives.
            webView.setVisibility(View.INVISIBLE);
            // An empty or null alert message is ignored, so onCodeReceived only ever gets
            // non-empty text.
            if (message != null && message.length() != 0) {
                introduceFragment.onCodeReceived(message);
            }
            return true;
        }
    }

    // ページ読み込み中はプログレスダイアログを表示する
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is created lazily, once per client, and reused for every page load.
            // onPageFinished calls hide() and assumes onPageStarted already created it.
            if (progressDialog == null) {
                String outStr = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(outStr);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // Once a page finishes loading, this script reads the text of the first <code> element
            // and raises it as a JS alert. AlertChromeClient.onJsAlert receives that alert and
            // passes it on as a code, so the two classes work as a pair.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A redirect to exactly this authorize URL is swapped for linkUrl when linkUrl is set.
            // Every other URL is reloaded in the same WebView, and returning true stops the system
            // from opening an external browser.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(linkUrl);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    // AlertDialogの宣言
    private AlertDialog alertDialog;

    public void showAlertDialog(String title, String message, String text) {
        // AlertDialog.Builderインスタンス作成
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is cleared before the search flags are reset, so it is null
                        // again once the dialog is dismissed. Resetting isSearching, searchStarted
                        // and the footer button's clickability lets the user retry after an error.
                        alertDialog = null;
                        if (appSearchOmiseFragment2 != null) {
                            appSearchOmiseFragment2.isSearching = false;
                        }
                        if (appSearchWagamachiFragment != null) {
                            appSearchWagamachiFragment.searchStarted = false;
                        }
                        if (footerFragment != null && footerFragment.submitButton != null) {
                            footerFragment.submitButton.setClickable(true);
                        }
                    }
                })
                .show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Attributes can only be changed after show(), because the window attributes are read from
        // the shown dialog. Copying them keeps the other settings and widens the dialog to full
        // width.
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(layoutParams);
        // The dialog cannot be cancelled, so the positive button is the only way out. That
        // guarantees the reset in onClick always runs.
        alertDialog.setCancelable(false);
        showProgress(false);
    }

    public void showNavigationFooter(String tag, jp.gartador.bacchus.common.custom_layout.NavigationButton navigationButton) {
        // With no button given, a footer button is built from the tag alone so its index can be
        // looked up in customLayout.
        if (navigationButton == null) {
            navigationButton = new jp.gartador.bacchus.common.custom_layout.NavigationButton(this);
            navigationButton.configure(tag, NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
        }
        int footerItemIndex = customLayout.indexOfFooterItem(navigationButton);
        mainFragment.deselectTab(footerItemIndex);
    }

    /**
     * ビーコン情報取得イベント
     *
     * @param targetBeacon ビーコン
     */
    @Override
    public void onBeaconEvent(BeaconData targetBeacon) {
    }

    public void setTicketFragmentVisible(boolean visible) {
        if (stateStore.displayType != 0) {
            ImageView imageView = (ImageView) drawerLayout.findViewById(R.id.imageView1);
            // The image is visible only while retryCount is 0, and this only applies when
            // displayType is non-zero.
            imageView.setVisibility((retryCount == 0 ? View.VISIBLE : View.INVISIBLE));
        }

        if (visible) {
            // The footer flag is set before the fragment is shown when making it visible, and
            // after it is hidden when hiding it.
            mainFragment.setFooterVisible(visible);
            getSupportFragmentManager().a()
                    .c(mainFragment)
                    .b();
        } else {
            getSupportFragmentManager().a().b(mainFragment)
                    .b();
            mainFragment.setFooterVisible(visible);
        }
    }

    /**
     * インデックス登録用アクションのインスタンスを生成
     */
    public Action buildAppIndexAction() {
        return Actions.newView("http://host/path", "android-app://" + this.getPackageName() + "/http/host/path");
    }

    /**
     * 選択されたチケット詳細を開く
     */
    public void openTicketDetail(int ti) {
        TicketList manager = ticketList;
        TicketList.Ticket selectedTicket = null;
        // The ticket is matched by getTicketId(). If no ticket matches, the method returns without
        // navigating.
        for (TicketList.Ticket item : manager.getTickets()) {
            if (item.getTicketId() == ti) {
                selectedTicket = item;
                break;
            }
        }
        if (selectedTicket == null) {
            return;
        }

        int ticketId = selectedTicket.getTicketId();
        int id = selectedTicket.getId();

        String side = "RootActivity";
        String key = "move_ticket_detail";

        Bundle params = new Bundle();
        params.putInt("TICKET_ID", ticketId);
        params.putInt("ID", id);
        openMoveUrl(side, key, params);

    }

    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean setPendingTransition) {
        // The tag doubles as the back-stack name, so the transaction can be popped by that tag.
        // addToBackStack and setPendingTransition are not read.
        fragmentManager.a()
                .b(R.id.container, fragment, tag)
                .a(tag)
                .c();
    }

    private WebFragment webFragment;

    public void openWebFragment(String insertUrl) {
        Bundle arguments = new Bundle();
        arguments.putString("MOVE_URL", insertUrl);


        // URLs ending in ".pdf" (case-sensitive) go to openPdf. Everything else, including null,
        // opens in a new WebFragment.
        if (insertUrl != null && insertUrl.endsWith(".pdf")) {
            openPdf(insertUrl);
        } else {

            webFragment = new WebFragment();
            webFragment.setArguments(arguments);
            webFragment.setListener(this);

            FragmentTransaction transaction = fragmentManager.a();
            transaction.a(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            String tag = "fragment_web_omise";
            transaction.b(R.id.container,
                    webFragment, tag
            )
                    .a(tag)
                    .b();
        }
    }




    List<jp.gartador.bacchus.model.DemoShopRecord> cachedDetails;

    public void removeTicket(String shop, String id) {
        boolean flg = false;
        Gson gson = new Gson();
        JSONArray putArray = new JSONArray();
        // ローカルデータを呼び出し
        String strShopData = SessionPrefs.getInstance(appContext).getArrayShop();
        ArrayList<jp.gartador.bacchus.model.DemoShopRecord> locShopData = new Gson().fromJson(strShopData,  new TypeToken<List<jp.gartador.bacchus.model.DemoShopRecord>>(){}.getType());
        // strShopData is dereferenced here and its length checked only after fromJson. If it is
        // empty, putArray stays empty and every shop is removed from storage.
        if (strShopData.length() != 0) {
            // 抹消対象の店を除いたJSONArrayを作成
            for (int i = 0; i < locShopData.size(); i++) {
                DemoShopRecord db = locShopData.get(i);
                // Records whose shop code equals the shop argument are dropped. The rest are
                // round-tripped through Gson and JSONObject, and any record that fails to convert
                // is silently skipped.
                if (!db.getShopCode().equals(shop)) {
                    String ins = gson.toJson(locShopData.get(i));
                    try {
                        JSONObject ins2 = new JSONObject(ins);
                        putArray.put(ins2);
                    } catch (JSONException e) {

                    }
                }
            }

        }
        // 新しい状態でローカルデータを更新
        SessionPrefs.getInstance(this).setArrayShop(putArray.toString());
        // The cached list and shopCount are rebuilt from the array that was just saved, so they
        // match the stored data.
        cachedDetails = new Gson().fromJson(putArray.toString(),  new TypeToken<List<DemoShopRecord>>(){}.getType()); // Detailsの更新

        shopCount = cachedDetails.size();
        for (int i = 0; i < cachedDetails.size(); i++) {
            DemoShopRecord db = cachedDetails.get(i);
            // id must be a decimal integer string, or parseInt throws NumberFormatException. For
            // example, removing the last shop with app id "12" leaves no match, so the data for
            // app 12 is cleared.
            if (db.getAppId() == Integer.parseInt(id)) {
                flg = true;
                break;
            }
        }
        // 該当アプリの店舗が残っていなければアプリのデータを消去
        if (!flg) {
            SessionPrefs.getInstance(this).setLanguage(id, "");
            // The per-app preferences file is named prefKey + "_" + id. Only the install tag and
            // the FuturePay registration keys are removed from it.
            SharedPreferences sp  = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + id, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe  = sp.edit();
            spe.remove("INSTALL_TAG_" + id);
            spe.remove("FuturePayRegist_" + id);
            spe.apply();

            dataLoaded = false;
            // Clearing the language and user id for this app, and resetting dataLoaded, forces the
            // data to be loaded again next time.
            SessionPrefs.getInstance(this).setUserId(id, "");
        }
    }
}
