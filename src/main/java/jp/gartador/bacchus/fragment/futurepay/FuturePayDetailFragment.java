/*
 * Shows a card's balance screen, built in code from a JSON reply: rank name, total balance, point
 * balance with expiry, a CODE_128 barcode of the card number and a history button. onCreateView
 * inflates the root layout once and starts a thread whose run() posts to the main looper, which
 * creates the accessor and sends an inquiry_balance request. The reply reaches responseListener,
 * which stores it in detailJson. The first good reply builds the detail views; every good reply
 * then refreshes the rank, money and point views. Pull-to-refresh sends the same request again
 * through onRefresh. The view fields stay null until buildDetailLayout runs, and the update
 * methods, getTotalBalance and the balance dialog all read the shared detailJson.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.FuturePayAccessor;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable supplies the body of the thread started in onCreateView. OnRefreshListener lets the
 * swipe layout call onRefresh.
 */
public class FuturePayDetailFragment extends AbstractCommonFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable {
  
  // DisplayMetricsオブジェクト
  DisplayMetrics displayMetrics;
  
  /**
   * Set in onCreate by casting the host activity, so the host must be a RootActivityImpl. Used for
   * the progress indicator, alert dialogs and the getAccelX/getTouchX sizes.
   */
  RootActivityImpl rootActivity;
  
  // futurepayの画像などをセットするView
  FrameLayout rootLayout;
  
  /**
   * Latest parsed reply; null until the first reply parses. A reply that fails to parse leaves the
   * previous value in place.
   */
  JSONObject detailJson;
  
  // プルダウンリフレッシュ
  SwipeRefreshLayout swipeRefresh;
  /**
   * Created by buildDetailLayout and shown only when the first built reply has a non-null
   * card_rank_name.
   */
  FrameLayout rankLayout;
  TextView rankText;
  
  /**
   * Money views are created by buildMoneyLayout; moneyText stays null until then, which
   * updateMoneyView checks.
   */
  FrameLayout moneyLayout;
  ImageButton moneyButton;
  TextView moneyText;
  
  /**
   * Besides holding the point balance, a null value tells responseListener that the detail views
   * have not been built yet.
   */
  TextView pointText;
  TextView pointExpiryText;
  
  ImageButton historyButton;
  
  /**
   * A new confirm dialog is created on each barcode tap.
   */
  FuturePayConfirmDialog confirmDialog;
  
  /**
   * Created lazily on the first money-button tap and reused after that.
   */
  FuturepayBalanceDialog infoDialog;
  
  /**
   * Passed to the accessor with each request and incremented afterwards, so successive requests
   * carry 60000, 60001 and so on.
   */
  private int requestId = 60000;
  
  /**
   * Set only in buildDetailLayout, so whether later replies refresh the rank name depends on the
   * first reply that built the views.
   */
  boolean hasRank = false;
  
  // API
  FuturePayAccessor apiClient = null;
  
  // リクエスト送信時のリスナーを設定
  FuturePayAccessor.ResultCallback responseListener = new FuturePayAccessor.ResultCallback(){
    
    // Expects the reply wrapped in one leading and one trailing character, which are cut off
    // before parsing. Whatever happens, the finally block stops the swipe spinner.
    @Override
    public void onResult(String response){
      
      try {
        // Progress is hidden before parsing, so it is also hidden on the error and parse-failure
        // paths.
        rootActivity.showProgress(false);
        
        // For a reply of "{}" wrapped in quotes, length is 4 and substring(1, 3) gives "{}".
        int length = response.length();
        
        // 文字列の前後の【"】を取り除く
        String jsonText = response.substring(1, length - 1);
        
        // パースの後、インスタンス変数にセット
        boolean showDetail = false;
        // A null pointText means no good reply has built the views yet, so they are built once;
        // later replies, such as pull-to-refresh, only update the text and visibility of the
        // existing views.
        if (pointText == null) showDetail = true;
        
        // A parse failure throws JSONException before the assignment, so the earlier detailJson is
        // kept and no view changes.
        detailJson = new JSONObject(jsonText);
        
        // エラー処理
        if (!detailJson.isNull("error")) {
          String title = getActivity().getString(R.string.dialog_server_error_title);
          String message = getActivity().getString(R.string.future_pay_regist_server_error);
          String close = getActivity().getString(R.string.dialog_button_close);
          rootActivity.showAlertDialog(title, message, close);
        } else {
          //    viewを作成
          if (showDetail) {
            // Building must come before the updates, because they write into the views it creates.
            buildDetailLayout();
          }
          if (hasRank) {
            showRankName();
          }
          updateMoneyView();
          updatePointView();
        }
      } catch (JSONException e) {
      } finally {
        // Runs for the first load too; the check avoids resetting a spinner that is not showing.
        if (swipeRefresh.isRefreshing()) {
          swipeRefresh.setRefreshing(false);
        }
      }
    }
    
  };
  
  /**
   *
   * バーコード画像を生成する
   *
   * @param contents
   *      エンコードしたい文字列
   * @param format
   *      バーコードフォーマット
   * @param imageWidth
   *      画像の幅
   * @param imageHeight
   *      画像の高さ
   * @return
   *      生成したバーコード画像
   *
   * @throws WriterException
   */
  private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format,
                                     int imageWidth, int imageHeight) throws WriterException {
    // A null card number gives a null bitmap, so the barcode ImageView is left empty.
    if(contents == null) {
      return null;
    }
    
    // マルチバイトの場合はUTF-8でエンコード指定
    String encoding = pickCharset(contents);
    // Null hints leave the writer's default character set in place; hints are only passed when
    // pickCharset asks for UTF-8.
    Map<EncodeHintType, Object> hints = null;
    if(encoding != null) {
      hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }
    
    // エンコード
    MultiFormatWriter bcWriter = new MultiFormatWriter();
    BitMatrix bm;
    try {
      bm = bcWriter.encode(contents, format, imageWidth, imageHeight, hints);
    } catch (IllegalArgumentException e) {
      return null;
    }
    
    // 指定サイズ通りのBitmapを生成
    int width = bm.getWidth();
    int height = bm.getHeight();
    // For the 1450 x 250 request this is 362,500 ints, about 1.45 MB once stored as ARGB_8888 at 4
    // bytes per pixel.
    int[] pixels = new int[width * height];
    for(int y = 0; y < height; y++) {
      int offset = y * width;
      for(int x = 0; x < width; x++) {
        // Row-major indexing: at y = 2 with width 1450 the row starts at offset 2900. Set modules
        // become black, clear ones white.
        pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The stride equals the width because the rows in pixels are packed with no padding.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    
    return bitmap;
  }
  
  /**
   * 引数のテキストがマルチバイト文字の場合、エンコードにUTF8を指定
   *
   * @param contents
   *      エンコード対象のテキスト
   * @return
   *      "UTF-8" or null
   */
  private static String pickCharset(CharSequence contents) {
    // Stops at the first char above 0xFF, so "12345" or an empty string gives null, and any wider
    // char gives "UTF-8".
    for(int i = 0; i < contents.length(); ++i) {
      if(contents.charAt(i) > 0xFF) {
        return "UTF-8";
      }
    }
    return null;
  }
  
  /**
   * futurepayのdetailを表示する、レイアウトを生成する
   *
   */
  private void buildDetailLayout(){
    
    // Children are appended in the order rank, money, point, barcode, history, and that order sets
    // their order on screen.
    LinearLayout detailLayout = (LinearLayout)rootLayout.findViewById(R.id.fragment_futurepay_detail);
    
    //ランク表示画像
    rankLayout = new FrameLayout(getActivity());
    ImageView rankView = new ImageView(getActivity());
    
    // The image is read from a local file whose path is the SessionPrefs common prefix joined to a
    // relative name. The other images in this file use the same pattern.
    String rankImagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login_rank.png";
    
    Bitmap rankBitmap = BitmapFactory.decodeFile(new File(rankImagePath).getAbsolutePath());
    
    // Scaling happens only when the factor differs from 1.0; with 1.5, a 200 x 40 image becomes
    // 300 x 60.
    if (rootActivity.getAccelX() != 1.0F) {
      rankBitmap = CommonUtils.scaleBitmap(rankBitmap, rankBitmap.getWidth() * rootActivity.getAccelX(),
          rankBitmap.getHeight() * rootActivity.getAccelX());
    }
    
    rankView.setBackground(null);
    rankView.setImageBitmap(rankBitmap);
    
    rankLayout.addView(rankView);
    
    rankText = new TextView(getActivity());
    rankText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    rankText.setTextSize(18 * rootActivity.getAccelX());
    // applyDimension multiplies 20 dp by the display density: at density 2.0 this is 40 px, and
    // with a factor of 1.5 it becomes 60 px.
    int rank_text_margin_rank = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getAccelX());
    FrameLayout.LayoutParams params_rank_text = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params_rank_text.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    params_rank_text.rightMargin = rank_text_margin_rank;
    rankText.setLayoutParams(params_rank_text);
    
    // Only visibility is decided here; showRankName fills in the text after building.
    if (!detailJson.isNull("card_rank_name")) {
      hasRank = true;
      rankLayout.setVisibility(View.VISIBLE);
    } else {
      hasRank = false;
      rankLayout.setVisibility(View.GONE);
    }
    
    rankLayout.addView(rankText);
    
    int topMarginPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getAccelX()); //マージン
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    params.topMargin = topMarginPx;
    rankLayout.setLayoutParams(params);
    
    detailLayout.addView(rankLayout);
    
    moneyLayout = buildMoneyLayout();
    int topMarginPxLinear = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getAccelX()); //マージン
    LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paramsLinear.topMargin = topMarginPxLinear;
    moneyLayout.setLayoutParams(paramsLinear);
    
    // Hides the whole money block when the sum is exactly 0. A negative sum keeps the block
    // visible, while buildMoneyLayout makes its button invisible.
    int totalBalance = getTotalBalance();
    if(totalBalance == 0) {
      moneyLayout.setVisibility(View.GONE);
    } else {
      moneyLayout.setVisibility(View.VISIBLE);
    }
    
    detailLayout.addView(moneyLayout);
    
    FrameLayout pointLayout = buildPointLayout();
    // The same 10 dp margin is reused as the barcode frame's top margin.
    int pointLayoutTopMarginPxLinear = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getAccelX()); //マージン
    LinearLayout.LayoutParams pointParamsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pointParamsLinear.topMargin = pointLayoutTopMarginPxLinear;
    pointLayout.setLayoutParams(pointParamsLinear);
    detailLayout.addView(pointLayout);
    
    //バーコード
    FrameLayout barcodeLayout = new FrameLayout(getActivity());
    // The frame is getTouchX wide and a quarter of that tall, and the barcode inside is 0.15 of
    // it. For 1080 this gives a 270 px frame holding a 162 px image.
    LinearLayout.LayoutParams paramsBarcodeLayout = new LinearLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() * 0.25));
    paramsBarcodeLayout.topMargin = pointLayoutTopMarginPxLinear;
    barcodeLayout.setLayoutParams(paramsBarcodeLayout);
    barcodeLayout.setBackgroundColor(Color.WHITE);
    
    // The same card number is sent as card_no in requestBalance.
    String cardNo = RootActivityImpl.userInfo.getFuturePayCardNumber();
    ImageView barcodeView = new ImageView(getActivity());
    try {
      // The 1450 x 250 bitmap is resized by the ImageView into its box. A WriterException leaves
      // the view empty.
      barcodeView.setImageBitmap(createBarcodeBitmap(cardNo, BarcodeFormat.CODE_128, 1450, 250));
    } catch (WriterException e) { }
    FrameLayout.LayoutParams paramsBarcode = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() * 0.15));
    paramsBarcode.gravity = Gravity.CENTER;
    barcodeView.setLayoutParams(paramsBarcode);
    barcodeLayout.addView(barcodeView);
    
    // タップ時の画面遷移ダイアログ
    barcodeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap opens a new transaction and shows a fresh dialog instance.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        confirmDialog = FuturePayConfirmDialog.newInstance();
        confirmDialog.show(transaction, "Tag");
      }
    });
    
    detailLayout.addView(barcodeLayout);
    
    // ご利用履歴ボタン
    historyButton = new ImageButton(getActivity());
    historyButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    
    String historyImagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login-btn_history.png";
    Bitmap historyBitmap = BitmapFactory.decodeFile(new File(historyImagePath).getAbsolutePath());
    if (rootActivity.getAccelX() != 1.0F) {
      historyBitmap = CommonUtils.scaleBitmap(historyBitmap, historyBitmap.getWidth() * rootActivity.getAccelX(),
          historyBitmap.getHeight() * rootActivity.getAccelX());
    }
    
    historyButton.setImageBitmap(historyBitmap);
    historyButton.setBackground(null);
    
    int historyFrameLayoutMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getAccelX());
    int historyFrameLayoutMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics) * rootActivity.getAccelX());
    
    LinearLayout.LayoutParams history_button_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    history_button_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    history_button_params.topMargin = historyFrameLayoutMarginTop;
    history_button_params.bottomMargin = historyFrameLayoutMarginBottom;
    historyButton.setLayoutParams(history_button_params);
    
    detailLayout.addView(historyButton);
    
    historyButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        // The handler's only action is to log the move_futurepay_history event through the
        // inherited listener under this fragment's tag.
        listener.logEvent(tag, "move_futurepay_history", null);
      }
    });
    
  }
  
  /**
   * Stacks a background image, a top-right button and a centered balance text in one frame; later
   * children draw over earlier ones. It reads detailJson through getTotalBalance, so a reply must
   * already be parsed.
   */
  private FrameLayout buildMoneyLayout(){
    FrameLayout moneyLayout = new FrameLayout(getActivity());
    
    String moneyImagePathBg = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login_money-bg.png";
    Bitmap moneyBitmapBg = BitmapFactory.decodeFile(new File(moneyImagePathBg).getAbsolutePath());
    if (rootActivity.getAccelX() != 1.0F) {
      moneyBitmapBg = CommonUtils.scaleBitmap(moneyBitmapBg, moneyBitmapBg.getWidth() * rootActivity.getAccelX(),
          moneyBitmapBg.getHeight() * rootActivity.getAccelX());
    }
    
    ImageView moneyViewBg = new ImageView(getActivity());
    moneyViewBg.setBackground(null);
    moneyViewBg.setImageBitmap(moneyBitmapBg);
    moneyLayout.addView(moneyViewBg);
    
    moneyButton = new ImageButton(getActivity());
    String moneyImagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login_money-btn.png";
    Bitmap moneyBitmap = BitmapFactory.decodeFile(new File(moneyImagePath).getAbsolutePath());
    if (rootActivity.getAccelX() != 1.0F) {
      moneyBitmap = CommonUtils.scaleBitmap(moneyBitmap, moneyBitmap.getWidth() * rootActivity.getAccelX(),
          moneyBitmap.getHeight() * rootActivity.getAccelX());
    }
    //設定
    moneyButton.setBackground(null);
    moneyButton.setImageBitmap(moneyBitmap);
    FrameLayout.LayoutParams params_button = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params_button.gravity = Gravity.TOP | Gravity.RIGHT;
    moneyButton.setLayoutParams(params_button);
    // Button visibility is set only here, so it follows the reply that built the view;
    // updateMoneyView does not change it.
    if (getTotalBalance() > 0) {
      moneyButton.setVisibility(View.VISIBLE);
    } else {
      moneyButton.setVisibility(View.INVISIBLE);
    }
    
    // タップ時の画面遷移ダイアログ
    moneyButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        if (infoDialog == null) {
          infoDialog = new FuturepayBalanceDialog();
        }
        infoDialog.setCancelable(false);
        // The current detailJson is bound on every tap, so the reused dialog shows the latest
        // reply.
        infoDialog.bindBalance(detailJson);
        infoDialog.show(getActivity().getSupportFragmentManager(), "futurepay");
      }
    });
    moneyLayout.addView(moneyButton);
    
    moneyText = new TextView(getActivity());
    moneyText.setTextColor(Color.BLACK);
    moneyText.setTextSize(80 * rootActivity.getAccelX());
    // The font is loaded from assets each time the view is built; buildPointLayout loads it the
    // same way.
    Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
    moneyText.setTypeface(tf);
    int marginPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getAccelX());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    params.topMargin = marginPx;
    moneyText.setLayoutParams(params);
    
    moneyLayout.addView(moneyText);
    
    return moneyLayout;
  }
  
  /**
   * Builds a background image, a centered point text and a bottom-aligned expiry text in one
   * frame. Text and visibility are filled later by updatePointView.
   */
  private FrameLayout buildPointLayout(){
    FrameLayout pointLayout = new FrameLayout(getActivity());
    
    String pointImagePathBg = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login_point-bg.png";
    Bitmap pointBitmapBg = BitmapFactory.decodeFile(new File(pointImagePathBg).getAbsolutePath());
    if (rootActivity.getAccelX() != 1.0F) {
      pointBitmapBg = CommonUtils.scaleBitmap(pointBitmapBg, pointBitmapBg.getWidth() * rootActivity.getAccelX(),
          pointBitmapBg.getHeight() * rootActivity.getAccelX());
    }
    
    ImageView pointViewBg = new ImageView(getActivity());
    pointViewBg.setBackground(null);
    pointViewBg.setImageBitmap(pointBitmapBg);
    pointLayout.addView(pointViewBg);
    
    //残高表示用View
    pointText = new TextView(getActivity());
    pointText.setTextColor(Color.BLACK);
    pointText.setTextSize(80 * rootActivity.getAccelX());
    Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
    pointText.setTypeface(tf);
    
    int textMarginTopPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getAccelX());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    params.topMargin = textMarginTopPx;
    pointText.setLayoutParams(params);
    
    pointLayout.addView(pointText);
    
    pointExpiryText = new TextView(getActivity());
    pointExpiryText.setTextColor(Color.WHITE);
    pointExpiryText.setTextSize(15 * rootActivity.getAccelX());
    // Here the factor scales the dp value and is truncated before conversion: 1.5 gives (int) 7.5
    // = 7 dp, which is 14 px at density 2.0.
    int marginDp = (int)(rootActivity.getAccelX() * 5);
    int expiryTextMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, displayMetrics);
    FrameLayout.LayoutParams params_expiry = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params_expiry.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    params_expiry.bottomMargin = expiryTextMarginBottom;
    pointExpiryText.setLayoutParams(params_expiry);
    
    pointLayout.addView(pointExpiryText);
    
    return pointLayout;
  }
  
  /**
   * APIClientのインスタンス化、リスナの設定を行う
   *
   */
  private void initApiClient() {
    // インスタンス化
    this.apiClient = new FuturePayAccessor(getActivity());
    // The callback must be set before the first request, which is why run() calls this before
    // requestBalance.
    this.apiClient.setCallback(this.responseListener);
  }
  
  /**
   * futurepayの残高を取得
   *
   */
  private void requestBalance(){
    
    // The request body holds the API path name and the card number.
    JSONObject cardInfo = new JSONObject();
    
    try {
      cardInfo.put("Path", "inquiry_balance");
      cardInfo.put("card_no", RootActivityImpl.userInfo.getFuturePayCardNumber());
      // Progress is turned off again in responseListener.
      rootActivity.showProgress(true);
      apiClient.request(getActivity(), cardInfo, requestId);
      // The increment is skipped if building the body throws, because it comes after the request
      // call.
      requestId++;
    } catch (JSONException e) {}
    
  }
  
  /**
   * 残高を取得
   *
   */
  private int getTotalBalance(){
    // Adds the balance strings of the basic, bonus and coupon sections, skipping any that are
    // missing or null. For basic "1000", bonus "500" and no coupon, the result is 1500. Any
    // JSONException drops the partial sum and returns 0.
    int sumBalance = 0;
    
    try {
      if (!detailJson.isNull("basic")) {
        JSONObject basicJson = detailJson.getJSONObject("basic");
        
        if (!basicJson.isNull("balance")) {
          sumBalance += Integer.valueOf(basicJson.getString("balance"));
        }
      }
      
      if (!detailJson.isNull("bonus")) {
        JSONObject bonusJson = detailJson.getJSONObject("bonus");
        
        if (!bonusJson.isNull("balance")) {
          sumBalance += Integer.valueOf(bonusJson.getString("balance"));
        }
      }
      
      if (!detailJson.isNull("coupon")) {
        JSONObject couponJson = detailJson.getJSONObject("coupon");
        
        if (!couponJson.isNull("balance")) {
          sumBalance += Integer.valueOf(couponJson.getString("balance"));
        }
      }
      
    } catch (JSONException e) {
      return 0;
    }
    
    return sumBalance;
  }

  
  /**
   * futurepayのランク名を表示する
   *
   */
  private void showRankName(){
    
    try {
      // Also forces the block visible, in case it was hidden at build time.
      rankText.setText(detailJson.getString("card_rank_name"));
      rankLayout.setVisibility(View.VISIBLE);
    } catch (JSONException e) {}
  }
  
  private void updateMoneyView() {
    
    // Returns without change if the money views have not been built yet.
    if (moneyText == null) return;
    
    int balance = getTotalBalance();
    
    // Applies the same zero rule as buildDetailLayout, so a refreshed total of 0 hides the block
    // and a later non-zero total shows it again.
    if (balance == 0) {
      moneyLayout.setVisibility(View.GONE);
    } else {
      moneyLayout.setVisibility(View.VISIBLE);
    }
    // The comma flag groups digits by the default locale; with a comma separator, 1234567 becomes
    // "1,234,567".
    String balanceStr = String.format("%,d", balance);
    moneyText.setText(balanceStr);
  }
  
  private void updatePointView(){
    
    try {
      // Any JSONException in this block, from a missing point object to a missing expiration, ends
      // with the point text set to "0" and the expiry text unchanged.
      JSONObject pointJson = detailJson.getJSONObject("point");
      int point = Integer.valueOf(pointJson.getString("balance"));
      pointText.setText(String.format("%,d", point));
      
      String expiryFormat = getActivity().getResources().getString(R.string.future_pay_point_expired_format);
      String expiryString = pointJson.getString("expiration");
      // The expiration is expected to look like "YYYY-MM-DD"; "2024-03-31" splits into three parts
      // that replace the placeholders in the format string. An expiration of fewer parts, such as
      // an empty one, is shown as it is.
      String[] expiryChunks = expiryString.split("-");
      if (expiryChunks.length >= 3) expiryString = expiryFormat.replace("YYYY", expiryChunks[0]).replace("MM", expiryChunks[1]).replace("DD", expiryChunks[2]);
      pointExpiryText.setText(expiryString);
    } catch (JSONException e){
      pointText.setText("0");
    }
  }
  
  @Override
  public void onRefresh() {
    // The reply goes through responseListener, which updates the existing views and stops the
    // spinner.
    rootActivity.showProgress(true);
    requestBalance();
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    tag = "FuturePayDetailFragment";
    // Must be set here, before onCreateView, because the request and view building all go through
    // rootActivity.
    rootActivity = (RootActivityImpl)getActivity();
    
    Resources res = getActivity().getResources();
    // Read by every dp-to-pixel conversion in the build methods.
    displayMetrics = res.getDisplayMetrics();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    
    // With no container there is nothing to attach to, so no view is created and no request is
    // sent.
    if (container == null) {
      // We have a different root, don't inflate.
      return null;
    }
    
    // A view can have only one parent, so a kept rootLayout is detached from its old parent before
    // reuse. No new request is sent on this path.
    if(this.rootLayout != null) {
      ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
      if (parent != null) {
        parent.removeView(this.rootLayout);
      }
      return this.rootLayout;
    }
    
    // The view is built and loaded whenever no rootLayout exists yet, including after a restore
    // with saved state.
    if (rootLayout == null) {
      // 一覧表示のレイアウトをインフレート
      LayoutInflater useInflater = getActivity().getLayoutInflater();
      // Inflated with a null root so the layout is not attached to any parent yet.
      rootLayout = (FrameLayout) useInflater.inflate(R.layout.fragment_futurepay_detail, null);
      
      this.swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.futurepay_detail_swipe);
      // Pulling down calls this fragment's onRefresh.
      swipeRefresh.setOnRefreshListener(this);
      
      //background color
      rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
      
      // The thread only posts to the main looper, so the client setup and the request run on the
      // main thread after this method returns.
      Thread thread = new Thread(this);
      thread.start();
    }
    
    return rootLayout;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the static flag shared through RootActivityImpl when the fragment is destroyed.
    RootActivityImpl.beaconActive = false;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
  
  @Override
  public void onPause() {
    super.onPause();
  
  }
  
  @Override
  public void onResume(){
    super.onResume();
    // Skipped if onCreate has not set rootActivity.
    if (null != rootActivity) {
      rootActivity.beaconStopped = false;
      // 戻るボタンフラグをクリア
      rootActivity.clearBackFlag();
      // 前回再開時のエラーカウントもクリア
      rootActivity.retryCount = 0;
      
      //アクティブになったFragmentに応じてナビゲーションボタン遷移先を変更
      if(rootActivity.bottomMenuFragment != null){
        // An inherited navigation value of 0 or more sets side slot 0 (left) or 1 (right);
        // otherwise the fixed defaults are used, 0 for left and 2 for right.
        if(leftNavigation >= 0){
          //navigationの設定値が存在する場合
          rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
          rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
        }else{
          //画面表示時の初期値を設定
          rootActivity.bottomMenuFragment.setLeftIcon(0);
          rootActivity.bottomMenuFragment.setLeftAction(0);
        }
        if(rightNavigation >= 0){
          rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
          rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
        }else{
          //画面表示時の初期値を設定
          rootActivity.bottomMenuFragment.setRightIcon(2);
          rootActivity.bottomMenuFragment.setRightAction(2);
        }
      }
      // The footer is shown only when the activity has a footer fragment.
      if (null != rootActivity.footerFragment) {
        rootActivity.showNavigationFooter("DETAIL,", (NavigationButton) null);
        rootActivity.setFooterFragmentVisible(true);
      }
    }
  }
  
  @Override
  public void onStart(){
    super.onStart();
  }
  
  @Override
  public void onStop(){
    super.onStop();
  }
  
  @Override
  public void run() {
    
    // Bound to the main looper, so the posted runnable runs on the UI thread.
    final Handler handler = new Handler(Looper.getMainLooper());
    
    try {
      handler.post(new Runnable() {
        @Override
        public void run() {
          
          // The order matters: requestBalance calls apiClient.request, so the client must exist
          // first. Progress is then turned off right after the request is sent.
          initApiClient();
          requestBalance();
          rootActivity.showProgress(false);
        }
      });
    } catch (Exception e) {
    }
  }
}
