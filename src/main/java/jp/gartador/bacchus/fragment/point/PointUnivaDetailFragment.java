/*
 * Builds the point card screen in code and keeps it current. onCreate reads the activity,
 * resources and barcodeType first, then onCreateView inflates the root layout once and starts a
 * thread whose run waits and posts buildPointLayout to the main looper. buildPointLayout adds a
 * card image with card number, expiry and point text, a barcode of the prefixed user id, and two
 * image buttons, all read from static RootActivityImpl fields and image files under the
 * SessionPrefs common path. A swipe refresh asks the activity for new points after two seconds,
 * and the public refreshPointViews rewrites the texts and background, then clears refreshPending
 * and the spinner.
 */
package jp.gartador.bacchus.fragment.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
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
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BarcodePopupFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Runnable supplies the background run started from onCreateView, and ImageCallback supplies
 * onImageReady, whose body is empty.
 */
public class PointUnivaDetailFragment extends AbstractCommonFragment  implements Runnable, PalletImageManager.ImageCallback{

    //メンバ変数
    RootActivityImpl activity;
    Resources resources;

    FrameLayout cardFrame;
    LinearLayout pointFrame;
    ScrollView scrollView;
    ImageView cardBackground;
    /**
     * These three strings are rebuilt by both buildPointLayout and refreshPointViews from the
     * year, month and date string resources before being shown in expiryView.
     */
    String expiryYear;
    String expiryMonth;
    String expiryText;
    TextView expiryView;
    TextView pointsView;
    TextView cardNumberView;
    SwipeRefreshLayout refreshLayout;


    /**
     * Created anew on each barcode tap that passes the dialogOpened guard; public, so code outside
     * this class can reach the shown popup.
     */
    public BarcodePopupFragment exchangeDialog;
    /**
     * Reassigned in buildPointLayout, so after a build it refers to the exchange button, not the
     * history button.
     */
    ImageView linkButton;
    RelativeLayout rootView;

    String blankText = "";

    /**
     * Set true when the barcode popup is shown; while true, barcode taps do nothing. Nothing in
     * this class sets it back to false.
     */
    public boolean dialogOpened = false;
    /**
     * True from the moment a delayed swipe refresh calls fetchUnivaPoints until refreshPointViews
     * runs; while true, further swipes fetch nothing and run skips the initial build.
     */
    public boolean refreshPending = false;
    /**
     * Code string from appSettings, read in onCreate; "0" to "3" pick a barcode format in
     * buildPointLayout, and any other value falls back to CODE_128.
     */
    String barcodeType;

    /**
     * Encodes the text with ZXing's MultiFormatWriter and paints the resulting BitMatrix black on
     * white into an ARGB_8888 bitmap. Returns null for null text or when the writer rejects the
     * content for the format with IllegalArgumentException, so the caller can retry another
     * format; a WriterException is thrown on to the caller.
     */
    private Bitmap createBarcode(String barcodeText, BarcodeFormat format, int width, int height) throws WriterException {
        if (barcodeText == null) return null;
        Map<EncodeHintType,Object> hints = null;
        // A character-set hint is passed only for text with characters above 0xFF; otherwise hints
        // stays null and the writer uses its default.
        String encoding = getCharsetHint(barcodeText);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter barcodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = barcodeWriter.encode(barcodeText, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Contents or format not supported
            return null;
        }
        // The bitmap takes the matrix's own size, which can differ from the width and height
        // requested from the writer.
        int widthBit = bitMatrix.getWidth();
        int heightBit = bitMatrix.getHeight();
        int[] pixels = new int[widthBit * heightBit];
        for (int y = 0; y < heightBit; y++) {
            // Pixels are stored row by row, so with a width of 1450 the module at x 3, y 2 lands
            // at index 2 * 1450 + 3 = 2903.
            int offset = y * widthBit;
            for (int x = 0; x < widthBit; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(widthBit, heightBit, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widthBit, 0, 0, widthBit, heightBit);
        return bitmap;
    }

    /**
     * Scans every character and returns "UTF-8" as soon as one is above 0xFF, else null; an empty
     * text also returns null.
     */
    private static String getCharsetHint(CharSequence text) {
        boolean needsUtf8 = false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                needsUtf8 = true;
                break;
            }
        }
        String encoding;
        if (needsUtf8) {
            encoding = "UTF-8";
        } else {
            encoding = null;
        }
        return encoding;
    }

    /**
     * Codabar needs a start and a stop character from A to D, so an "A" is appended when the last
     * character is not one of them and prepended when the first is not. "123" becomes "123A" and
     * then "A123A"; "B123" becomes "B123A"; "A" stays "A". Only uppercase letters count. An empty
     * string makes substring throw StringIndexOutOfBoundsException.
     */
    private String ensureCodabarGuards(String barcodeText) {
        if (!barcodeText.substring(barcodeText.length()-1).matches("^[A-D]$")) {
            barcodeText = barcodeText+"A";
        }
        if (!barcodeText.substring(0, 1).matches("^[A-D]$")) {
            barcodeText = "A"+barcodeText;
        }

        return barcodeText;
    }

    /**
     * Must run on the main thread, because it creates views and adds them to the inflated
     * rootView; run posts it there. Sizes and margins are fractions of activity.getTouchX(), and
     * bitmaps and text sizes are multiplied by activity.getAccelX().
     */
    private void buildPointLayout(){

        activity.getAccelY();
        activity.getAccelX();
        //EXポイント UNIVA
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point);
        scrollView = (ScrollView)refreshLayout.findViewById(R.id.scrollView1);
        pointFrame = (LinearLayout)scrollView.findViewById(R.id.point_frame);
        // The bottom padding of the scrolled content equals the footer height.
        pointFrame.setPadding(0, 0, 0, (int)activity.footerFragment.getFooterHeight());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        //カード背景を作成するFrameLayoutの生成
        cardFrame = new FrameLayout(this.getActivity());
        LinearLayout.LayoutParams frameCardBgLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        cardFrame.setLayoutParams(frameCardBgLP);
        //CardFrameへcard背景をセット
        File file;
        // An empty card id picks the frameless background and leaves the expiry and point texts
        // blank below; refreshPointViews makes the same choice.
        if (RootActivityImpl.univaPointInfo.getCardId().equals("")){
            file = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");
        } else {
            file = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
        }
        // The image must exist at this path: decodeFile returns null for a missing file, and the
        // getWidth calls below would then throw.
        Bitmap cardBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Scaling is skipped for a factor of exactly 1; with a factor of 1.5, a 600 by 380 image
        // becomes 900 by 570.
        if(activity.getAccelX()!=1) {
            cardBitmap = CommonUtils.scaleBitmap(cardBitmap, cardBitmap.getWidth() * activity.getAccelX(), cardBitmap.getHeight() * activity.getAccelX());
        }
        //背景画像をImageViewへセット
        cardBackground = new ImageView(getActivity());
        cardBackground.setImageBitmap(cardBitmap);
        int backgroundW = cardBitmap.getWidth();
        int backgroundH = cardBitmap.getHeight();
        // The ImageView is sized to the scaled bitmap's pixels, so the wrap_content cardFrame
        // takes the card's size and the text views overlay it.
        FrameLayout.LayoutParams backgroundLP = new FrameLayout.LayoutParams(backgroundW,backgroundH);
        cardBackground.setLayoutParams(backgroundLP);
        cardFrame.addView(cardBackground);
        //カード背景にテキストを入れるためにTextView生成
        cardNumberView = new TextView(getActivity());
        cardNumberView.setText(RootActivityImpl.univaPointInfo.getCardNumber());
        cardNumberView.setTextSize((80f * activity.getAccelX()));
        //文字色を定義
        cardNumberView.setTextColor(android.graphics.Color.parseColor("#000000"));
        cardNumberView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        //マージンと中央寄せ
        FrameLayout.LayoutParams textViewLP = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLP.gravity = Gravity.CENTER_HORIZONTAL;
        // With getTouchX() at 1080, the card number sits 259 px from the top of the card (1080 *
        // 0.24 = 259.2, truncated).
        textViewLP.topMargin = (int) (activity.getTouchX() * 0.24);
        //marginを設定したLayoutParamsを登録する
        cardNumberView.setLayoutParams(textViewLP);
        cardFrame.addView(cardNumberView);

        //有効期限のテキスト
        expiryView = new TextView(getActivity());
        expiryView.setTypeface(Typeface.SANS_SERIF);
        expiryView.setTextSize((10f * activity.getAccelX()));
        //文字色を定義
        expiryView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams expiryViewLP = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        expiryViewLP.gravity = Gravity.LEFT;
        expiryViewLP.leftMargin = (int) (activity.getTouchX() * 0.15);
        // Expiry and points share one top margin and mirror each other's side margins; with 1080
        // that is 162 px from each side and 613 px down.
        expiryViewLP.topMargin = (int) (activity.getTouchX() * 0.568);
        expiryView.setLayoutParams(expiryViewLP);
        cardFrame.addView(expiryView);

        pointsView = new TextView(getActivity());
        pointsView.setTypeface(Typeface.SANS_SERIF);
        pointsView.setTextSize((10f * activity.getAccelX()));
        //文字色を定義
        pointsView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams pointsViewLP = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pointsViewLP.gravity = Gravity.RIGHT;
        pointsViewLP.rightMargin = (int) (activity.getTouchX() * 0.15);
        pointsViewLP.topMargin = (int) (activity.getTouchX() * 0.568);
        pointsView.setLayoutParams(pointsViewLP);
        cardFrame.addView(pointsView);
        //cardFrameをpointFrameへ登録
        if (!RootActivityImpl.univaPointInfo.getCardId().equals("")) {
            // The expiry line is set only when year, month and expiring points are all non-null;
            // otherwise expiryView keeps no text. The point text is shown whenever the card id is
            // non-empty, for example 1200 becomes "1200P".
            if(RootActivityImpl.univaPointInfo.getYear()!=null && RootActivityImpl.univaPointInfo.getMonth()!=null && RootActivityImpl.univaPointInfo.getExpirePoint()!=null) {
                expiryYear = RootActivityImpl.univaPointInfo.getYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.univaPointInfo.getMonth() + resources.getString(R.string.date_month);
                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";
                expiryView.setText(expiryText);
            }
            pointsView.setText(RootActivityImpl.univaPointInfo.getCurrentPoint()+"P");
        } else {
            expiryView.setText("");
            pointsView.setText("");
        }
        pointFrame.addView(cardFrame);

        //区切り線
        FrameLayout lineFrame = new FrameLayout(getActivity());
        int lineW = (int) activity.getTouchX();
        // A one-pixel-high grey rule as wide as getTouchX(), with a top margin of 1080 * 0.001 = 1
        // px.
        LinearLayout.LayoutParams lineFrameLP = new LinearLayout.LayoutParams(lineW,1);
        lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));

        lineFrameLP.topMargin = (int)(activity.getTouchX() * 0.001);
        lineFrame.setLayoutParams(lineFrameLP);
        pointFrame.addView(lineFrame);

        //ベースになるLinerLayout生成
        LinearLayout base = new LinearLayout(getActivity());
        base.setOrientation(LinearLayout.VERTICAL);
        base.setGravity(Gravity.CENTER);
        pointFrame.addView(base);

        //バーコード領域のLayout生成
        LinearLayout codeLayout = new LinearLayout(getActivity());
        int codeW = (int) activity.getTouchX();
        // White barcode area a quarter of getTouchX() high; the barcode image inside is only 0.15
        // of it high.
        LinearLayout.LayoutParams codeLP = new LinearLayout.LayoutParams(codeW, (int) (activity.getTouchX() * 0.25));
        codeLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        codeLayout.setLayoutParams(codeLP);
        codeLayout.setBackgroundColor(Color.WHITE);


        //バーコードにセットする外部コード
        String barcodeValue = RootActivityImpl.appSettings.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.userInfo.getUserId();
        //バーコードを生成
        ImageView iv = new ImageView(this.getActivity());
        try {
            BarcodeFormat codeF;
            // When activity.isActive is true the format is always EAN_13 and barcodeType is
            // ignored.
            if (!activity.isActive) {
                int bId = -1;

                // barcodeType must not be null here, since a switch on a null String throws
                // NullPointerException; unknown values leave bId at -1 and reach the default
                // branch.
                switch(barcodeType) {
                    case "0":
                        bId = 0;
                        break;
                    case "1":
                        bId = 1;
                        break;
                    case "2":
                        bId = 2;
                        break;
                    case "3":
                        bId = 3;
                        break;
                }

                switch (bId){
                    case 0:
                        //CODE128
                        codeF = BarcodeFormat.CODE_128;
                        break;
                    case 1:
                        //EAN 13
                        codeF = BarcodeFormat.EAN_13;
                        break;
                    case 2:
                        //CODABAR
                        barcodeValue = ensureCodabarGuards(barcodeValue);
                        codeF = BarcodeFormat.CODABAR;
                        break;
                    case 3:
                        //CODE39
                        codeF = BarcodeFormat.CODE_39;
                        break;
                    default:
                        codeF = BarcodeFormat.CODE_128;
                        break;
                }
            } else {
                codeF = BarcodeFormat.EAN_13;
            }

            // If the chosen format rejects the value, for example EAN_13 given letters or a length
            // other than 12 or 13 digits, createBarcode returns null and the same value is encoded
            // again as CODE_128.
            Bitmap bitmap = createBarcode(barcodeValue, codeF, 1450, 250);
            if (bitmap == null) {
                bitmap = createBarcode(barcodeValue, BarcodeFormat.CODE_128, 1450, 250);
            }
            iv.setImageBitmap(bitmap);

        } catch (WriterException e) {

        }
        // The ImageView's default FIT_CENTER scaling fits the 1450 by 250 bitmap into a box
        // getTouchX() wide and 0.15 of it high.
        LinearLayout.LayoutParams barcodeLP = new LinearLayout.LayoutParams((int)activity.getTouchX(), (int)(activity.getTouchX()*0.15));
        barcodeLP.gravity = Gravity.CENTER;
        iv.setLayoutParams(barcodeLP);
        //変換終わったBitmapをCodeLayoutに登録
        codeLayout.addView(iv);
        //CodeLayoutへClickListener登録
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps repeated taps from stacking popups; the popup gets a TYPE
                // argument of "POINT".
                if(!dialogOpened) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    exchangeDialog = BarcodePopupFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("TYPE", "POINT");
                    exchangeDialog.setArguments(args);
                    exchangeDialog.show(transaction, "Tag");
                    dialogOpened = true;
                }
            }
        });
        //ベースLayoutにCodeLayout登録
        base.addView(codeLayout);

        //区切り線
        FrameLayout lineFrameCode = new FrameLayout(getActivity());
        int lineCW = (int) activity.getTouchX();
        LinearLayout.LayoutParams lineFrameCodeLP = new LinearLayout.LayoutParams(lineCW,1);
        lineFrameCode.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineFrameCode.setLayoutParams(lineFrameCodeLP);
        base.addView(lineFrameCode);

        //HISTORY LINK 生成
        File linkFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_history_2.png");
        Bitmap linkBitmap = BitmapFactory.decodeFile(linkFile.getAbsolutePath());
        if (activity.getAccelX()!=1) {
            linkBitmap = CommonUtils.scaleBitmap(linkBitmap, linkBitmap.getWidth() * activity.getAccelX(), linkBitmap.getHeight() * activity.getAccelX());
        }


        linkButton = new ImageView(getActivity());
        linkButton.setImageBitmap(linkBitmap);
        LinearLayout.LayoutParams linkLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkLP.topMargin = (int)(activity.getTouchX() * 0.018);
        linkButton.setLayoutParams(linkLP);
        base.addView(linkButton);
        //LinkButtonをclickするとHTMLリンクが開く
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the activity's history URL with ACCESS "1" to the base class listener
                // under the event name move_web; the exchange button below sends only a MOVE_URL.
                Bundle params = new Bundle();
                params.putString("MOVE_URL", activity.pointCardHistoryUrl);
                params.putString("ACCESS", "1");
                listener.logEvent(tag, "move_web", params);

            }
        });

        //IMAGE LINK 生成
        File linkFile1 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_exchange.png");
        Bitmap linkBitmap1 = BitmapFactory.decodeFile(linkFile1.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            linkBitmap1 =  CommonUtils.scaleBitmap(linkBitmap1, linkBitmap1.getWidth() *activity.getAccelX(), linkBitmap1.getHeight() * activity.getAccelX());
        }
        // The field now refers to the exchange button; the history button keeps working through
        // its own listener.
        linkButton = new ImageView(getActivity());
        linkButton.setImageBitmap(linkBitmap1);
        LinearLayout.LayoutParams linkLP1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkLP1.topMargin = (int)(activity.getTouchX() * 0.032);
        linkButton.setLayoutParams(linkLP1);
        base.addView(linkButton);
        //LinkButtonをclickするとHTMLリンクが開く
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("MOVE_URL", AppConfig.getInstance().getPointServiceStoreUrl());
                listener.logEvent(tag, "move_web", params);
            }
        });
        // Stops any spinner left running when the layout is built after a refresh.
        refreshLayout.setRefreshing(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe schedules a fetch two seconds later; only the first one to run while
                // refreshPending is false calls fetchUnivaPoints, and refreshPointViews later
                // clears the flag.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!refreshPending) {
                            refreshPending = true;
                            activity.fetchUnivaPoints();
                        }
                    }
                }, 2000);
            }
        });
    }



    /**
     * Can run before or after buildPointLayout, so every view is null-checked; the background is
     * decoded from file again on each call using the same card-id rule. resources must already be
     * set by onCreate.
     */
    public void refreshPointViews() {
        Bitmap cardBitmap;
        if (RootActivityImpl.univaPointInfo.getCardId().equals("")) {
            File fileNotOne = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");
            cardBitmap = BitmapFactory.decodeFile(fileNotOne.getAbsolutePath());
        } else {
            File fileOne = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
            cardBitmap = BitmapFactory.decodeFile(fileOne.getAbsolutePath());
        }
        if(activity.getAccelX()!=1) {
            cardBitmap = CommonUtils.scaleBitmap(cardBitmap, cardBitmap.getWidth() * activity.getAccelX(), cardBitmap.getHeight() * activity.getAccelX());
        }
        //背景画像をImageViewへセット
        if (cardBackground != null)
           cardBackground.setImageBitmap(cardBitmap);

        if (!RootActivityImpl.univaPointInfo.getCardId().equals("")) {
            // If any date field is null, expiryView keeps its previous text instead of being
            // cleared.
            if(RootActivityImpl.univaPointInfo.getYear()!=null && RootActivityImpl.univaPointInfo.getMonth()!=null && RootActivityImpl.univaPointInfo.getExpirePoint()!=null) {
                expiryYear = RootActivityImpl.univaPointInfo.getYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.univaPointInfo.getMonth() + resources.getString(R.string.date_month);
                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";
                if (expiryView != null)
                    expiryView.setText(expiryText);
            }
            if (pointsView != null)
                pointsView.setText(RootActivityImpl.univaPointInfo.getCurrentPoint()+"P");
        } else {
            if (pointsView != null)
                pointsView.setText("");
            if (expiryView != null)
                expiryView.setText("");
        }
        if (cardNumberView != null)
            cardNumberView.setText(RootActivityImpl.univaPointInfo.getCardNumber());
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        // Cleared last and even when no views exist, so the next swipe can fetch again.
        refreshPending = false;

    }


    @Override
    public void onImageReady(Bitmap bitmap, String url) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: activity and resources are read by buildPointLayout and
        // refreshPointViews, and barcodeType must be set before the build reaches its switch. The
        // progress shown here is hidden only after a successful build in run.
        super.onCreate(savedInstanceState);
        tag = "PointUnivaDetailFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        activity.showProgress(true);
        barcodeType = RootActivityImpl.appSettings.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained rootView is detached from its old parent before being returned, because a
        // View can have only one parent and adding it again would throw IllegalStateException.
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();

            if(parent != null) {
                parent.removeView(rootView);
            }
        }
        else {
            // The view is inflated and the build thread started only when there is no saved state;
            // with saved state and no rootView, this returns null.
            if(savedInstanceState==null) {

                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa_detail, null);
                rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

                new Thread(this).start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy(){
        // Dropping rootView makes the next onCreateView inflate and build everything again.
        if ( rootView != null ) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {

            activity.clearBackFlag();
            // Resets the activity's retry count to 2 each time the screen resumes.
            activity.retryCount = 2;

            if (activity.bottomMenuFragment != null) {
                // A non-negative leftNavigation or rightNavigation from the base class sets side
                // icon and action at positions 0 and 1; otherwise the left gets icon and action 0
                // and the right gets 2.
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);

                } else {
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }

                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }
            // The footer is shown with selectAll applied whenever this screen resumes.
            if (activity.footerFragment != null) {
                activity.footerFragment.selectAll();
                activity.setFooterFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    //Logic 系スレッド
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if(RootActivityImpl.univaPointInfo.code.equals("200") && !refreshPending) {
                        buildPointLayout();
                        activity.showProgress(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
