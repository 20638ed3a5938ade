/*
 * Fetches the FuturePay use history for the card number held in RootActivityImpl.userInfo and
 * lists it as rows on a pull-to-refresh screen. onCreateView builds the layout once and starts a
 * thread that only posts to the main looper. There the accessor is created, given responseListener
 * as its callback, and the first request is sent. Each pull-to-refresh sends the same request
 * again. The callback either shows a server-error dialog or rebuilds every row from the history
 * array, then stops the refresh spinner.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.network.api.FuturePayAccessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FuturePay use history of the registered card. It asks the futurepay API with
 * {@code {"Path":"inquiry_history","card_no"}} and lists the answer's
 * {@code "history":[{"date","name","amount"}]}, newest first as sent.
 */
public class FuturePayHistoryFragment extends AbstractCommonFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable {

  DisplayMetrics displayMetrics;

  RootActivityImpl rootActivity;

  FrameLayout rootLayout;

  // 履歴の行を並べるView
  LinearLayout historyLayout;

  // プルダウンリフレッシュ
  SwipeRefreshLayout swipeRefresh;

  /**
   * Request id handed to the accessor; starts at 61000 and rises by one after each request is
   * sent, so successive requests carry distinct ids.
   */
  private int requestId = 61000;

  // API
  FuturePayAccessor apiClient = null;

  // リクエスト送信時のリスナーを設定
  FuturePayAccessor.ResultCallback responseListener = new FuturePayAccessor.ResultCallback(){

    @Override
    public void onResult(String response){
      // The reply is expected to be wrapped in one character at each end, as a quoted string:
      // "\"{…}\"" becomes "{…}" before parsing. isNull is true both when "error" is absent and
      // when it is JSON null, so only a non-null error value leads to the dialog.
      try {
        // Hidden first, so the progress view is cleared even when parsing then fails.
        rootActivity.showProgress(false);

        // 文字列の前後の【"】を取り除く
        JSONObject historyJson = new JSONObject(response.substring(1, response.length() - 1));

        // エラー処理
        if (!historyJson.isNull("error")) {
          String title = getActivity().getString(R.string.dialog_server_error_title);
          String message = getActivity().getString(R.string.future_pay_regist_server_error);
          String close = getActivity().getString(R.string.dialog_button_close);
          rootActivity.showAlertDialog(title, message, close);
        } else {
          // optJSONArray yields null when "history" is missing or not an array; showHistory then
          // just empties the list.
          showHistory(historyJson.optJSONArray("history"));
        }
      } catch (JSONException e) {
      } finally {
        // Runs whether parsing succeeded or a JSONException was swallowed, so the spinner does not
        // stay on after a reply.
        if (swipeRefresh.isRefreshing()) {
          swipeRefresh.setRefreshing(false);
        }
      }
    }
  };

  /**
   * 利用履歴を一行ずつ表示する (date and shop on the left, amount on the right)
   */
  private void showHistory(JSONArray history) throws JSONException {
    // Old rows are removed first, so a refresh replaces the list instead of appending to it.
    historyLayout.removeAllViews();
    // 12dp converted to pixels for this screen and scaled by getAccelX(); at a density of 2.0 and
    // a factor of 1.0 this is 24 px on every side.
    int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics) * rootActivity.getAccelX());
    int count = history == null ? 0 : history.length();
    for (int i = 0; i < count; i++) {
      JSONObject item = history.getJSONObject(i);

      FrameLayout row = new FrameLayout(getActivity());
      row.setBackgroundColor(Color.WHITE);
      row.setPadding(padding, padding, padding, padding);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rowParams.bottomMargin = 1;
      row.setLayoutParams(rowParams);

      TextView nameText = new TextView(getActivity());
      // optString gives "" for a missing key, so a row can show blank lines.
      nameText.setText(item.optString("date") + "\n" + item.optString("name"));
      nameText.setTextColor(Color.rgb(34, 34, 34));
      nameText.setTextSize(13 * rootActivity.getAccelX());
      row.addView(nameText);

      TextView amountText = new TextView(getActivity());
      // 金額 (with grouping separators and the currency)
      String amount = item.optString("amount");
      try {
        // Whole-number amounts get locale grouping, e.g. "12345" → "12,345"; text that
        // Integer.valueOf rejects (empty, decimals, values beyond int range) is shown unchanged.
        amount = String.format("%,d", Integer.valueOf(amount));
      } catch (NumberFormatException e) {}
      amountText.setText(amount + getActivity().getString(R.string.future_pay_balance_currency));
      amountText.setTextColor(Color.rgb(34, 34, 34));
      amountText.setTextSize(15 * rootActivity.getAccelX());
      FrameLayout.LayoutParams amountParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The amount sits at the right edge, vertically centred, in the same FrameLayout as the date
      // and name text, which stays at the top left.
      amountParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      amountText.setLayoutParams(amountParams);
      row.addView(amountText);

      historyLayout.addView(row);
    }
  }

  /**
   * futurepayの利用履歴を取得
   */
  private void requestHistory(){
    JSONObject cardInfo = new JSONObject();
    try {
      cardInfo.put("Path", "inquiry_history");
      // Whatever card number userInfo holds at call time is sent.
      cardInfo.put("card_no", RootActivityImpl.userInfo.getFuturePayCardNumber());
      rootActivity.showProgress(true);
      apiClient.request(getActivity(), cardInfo, requestId);
      // Only bumped once put and request complete without a JSONException.
      requestId++;
    } catch (JSONException e) {}
  }

  @Override
  public void onRefresh() {
    requestHistory();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tag = "FuturePayHistoryFragment";
    rootActivity = (RootActivityImpl)getActivity();
    displayMetrics = getActivity().getResources().getDisplayMetrics();
  }

  @Override
  public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      return null;
    }
    // The layout is kept in a field and reused when the view is recreated. It is detached from its
    // old parent first because a View can have only one parent.
    if(this.rootLayout != null) {
      ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
      if (parent != null) {
        parent.removeView(this.rootLayout);
      }
      return this.rootLayout;
    }
    // Built only on a fresh start; when restoring from saved state with no kept layout, rootLayout
    // stays null and null is returned.
    if (savedInstanceState == null) {
      // 詳細画面と同じレイアウトに履歴を並べる
      rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_detail, null);
      historyLayout = (LinearLayout) rootLayout.findViewById(R.id.fragment_futurepay_detail);
      this.swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.futurepay_detail_swipe);
      swipeRefresh.setOnRefreshListener(this);
      rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
      new Thread(this).start();
    }
    return rootLayout;
  }

  @Override
  public void onResume(){
    super.onResume();
    if (null != rootActivity) {
      // 戻るボタンフラグをクリア
      rootActivity.clearBackFlag();
      rootActivity.retryCount = 0;
    }
  }

  @Override
  public void run() {
    // The background thread only posts to the main looper, so the accessor is created and the
    // request sent on the UI thread, where showProgress and the views can be touched.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        apiClient = new FuturePayAccessor(getActivity());
        apiClient.setCallback(responseListener);
        requestHistory();
      }
    });
  }
}
