/*
 * Shows the member point card screen: a card image picked by member rank with the total points
 * printed on it, a barcode of the stored member ID, history and settings image buttons, and a note
 * text. onCreate captures the host activity and the barcode type, then turns the progress
 * indicator on. onCreateView inflates the root layout and starts a worker thread running this
 * object's run method. That thread waits 400 ms and then posts buildContent to the main thread,
 * which adds all views into the point_card_linear layout and turns progress off. Card data comes
 * from the static RootActivityImpl.hakujuPointResponse, and the ID comes from SessionPrefs. The
 * barcode is drawn by encodeBitmap with ZXing. onDestroyView detaches the root from its parent and
 * onDestroy clears it, which decides whether a later onCreateView reuses it or rebuilds.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself can be handed to the worker thread started in
 * onCreateView.
 */
public class MemberPointCardFragment extends AbstractCommonFragment implements Runnable {


    RelativeLayout rootLayout;
    RootActivityImpl activity;

    /**
     * Replaced by a new popup on every barcode tap, so it holds only the most recent one.
     */
    BarcodePopupFragment pointDialog;
    Resources resources;

    // バーコードタイプを格納する変数
    String barcodeType;

    /**
     * バーコードを作成する
     *
     * @param contents 文字列
     * @param format   フォーマット。例 BarcodeFormat.CODE_128
     * @param width    画像の横幅
     * @param height   画像の高さ
     *
     * @return バーコードのビットマップ。作成できない場合はnull
     * @throws WriterException
     */
    private Bitmap encodeBitmap(final String contents, BarcodeFormat format, final int width, final int height)
        throws WriterException {
        // A null ID yields null, which buildContent treats like an unsupported format and retries
        // as CODE_128, getting null again.
        if (null == contents) {
            return null;
        }
        // ISO-8859-1外の文字を含む場合はencodingのヒントオプションを設定
        final String encoding = detectCharset(contents);
        // hints stays null when every character fits in ISO-8859-1, and ZXing then uses its
        // default character set.
        Map<EncodeHintType, Object> hints = null;
        if (null != encoding) {
            hints = new EnumMap<EncodeHintType, Object>(
                EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        // バーコードのエンコード
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            // ZXing reports contents or formats it cannot encode with IllegalArgumentException.
            // Turning that into null lets the caller retry with CODE_128, while a WriterException
            // still propagates.
            bitMatrix = multiFormatWriter.encode(contents, format, width, height, hints);
        } catch (final IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // 黒白のピクセル配列を作成
        final int black = Color.BLACK;
        final int white = Color.WHITE;
        // widthとheightはBitMatrixのもの
        final int plotWidth = bitMatrix.getWidth();
        final int plotHeight = bitMatrix.getHeight();
        // One ARGB int per module, stored row by row at index y * plotWidth + x; a 1450 by 250
        // matrix needs 362,500 entries.
        final int[] pixels = new int[plotWidth * plotHeight];
        for (int y = 0; y < plotHeight; y++) {
            final int offset = y * plotWidth;
            for (int x = 0; x < plotWidth; x++) {
                final int color = bitMatrix.get(x, y) ? black : white;
                pixels[offset + x] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(plotWidth, plotHeight, Bitmap.Config.ARGB_8888);
        // The stride equals plotWidth because the rows in pixels are packed with no padding.
        bitmap.setPixels(pixels, 0, plotWidth, 0, 0, plotWidth, plotHeight);
        return bitmap;
    }

    /**
     * 文字がすべてISO-8859-1に含まれるかを確認する.
     * ISO-8859-1に含まれないものがある場合はUTF-8とみなす
     *
     * @param contents 文字列
     *
     * @return UTF-8の場合は"UTF-8"、それ以外はnull
     */
    private static String detectCharset(final CharSequence contents) {
        for (int index = 0; index < contents.length(); index++) {
            // Any char above 0xFF lies outside ISO-8859-1. For example, "ABC123" returns null,
            // while a string holding kanji returns "UTF-8" at its first such character. An empty
            // string returns null.
            if (contents.charAt(index) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Codabarのガードキャラ(A-D)が前後に無ければ付与する
     * @param msg バーコードの値
     * @return ガードキャラ付きの値
     */
    private String ensureCodabarGuards(String msg)
    {
        String result = msg;
        // The end is checked before the start, and a missing guard on either side becomes "A". For
        // example, "12345" becomes "12345A" and then "A12345A", while "B123" gains only a trailing
        // A. msg must be non-null and non-empty, because substring needs at least one character.
        if (!result.substring( result.length()-1 ).matches("^[A-D]$"))
        {
            result += "A";
        }
        if (!result.substring( 0,1 ).matches("^[A-D]$"))
        {
            result = "A" + result;
        }
        return result;
    }

    public void buildContent() {
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        LinearLayout pointCardLinearLayout = scrollView.findViewById(R.id.point_card_linear);

        FrameLayout pointCardFrameLayout = new FrameLayout(getActivity());
        int backColor = Color.rgb(219, 234, 241);
        pointCardFrameLayout.setBackgroundColor(backColor);
        // The card strip is 0.7 times touchX tall; with touchX 1080 it is 756 pixels.
        LinearLayout.LayoutParams pfLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (0.7 * activity.getTouchX()));
        pfLp.gravity = Gravity.TOP;
        pointCardFrameLayout.setLayoutParams(pfLp);

        //会員ランクからカード画像のファイルパスを設定
        String memberRank = RootActivityImpl.hakujuPointResponse.getKind();
        // Kind values "2" to "6" swap in the family, silver, gold, platinum or diamond image, and
        // every other kind keeps the regular card.
        String filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_regular.png";
        if (memberRank.equals("2")) {
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_family.png";
        } else if (memberRank.equals("3")) {
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_silver.png";
        } else if (memberRank.equals("4")) {
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_gold.png";
        } else if (memberRank.equals("5")) {
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_platinum.png";
        } else if (memberRank.equals("6")) {
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_card_diamond.png";
        }

        //カード画像ファイルからビットマップを取得
        Bitmap mainImage = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        //ビットマップからスケーリング画像取得
        if (activity.getAccelX() != 1.0f) {
            mainImage = CommonUtils.scaleBitmap(mainImage, mainImage.getWidth() * activity.getAccelX(), mainImage.getHeight() * activity.getAccelX());
        }
        Resources r = getResources();
        BitmapDrawable drawable = new BitmapDrawable(r, mainImage);
        FrameLayout cardFrame = new FrameLayout(getActivity());
        cardFrame.setBackground(drawable);
        FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fLp.gravity = Gravity.CENTER;
        cardFrame.setLayoutParams(fLp);

        //ポイント数をセット
        String text = String.format("%,d", Integer.valueOf(RootActivityImpl.hakujuPointResponse.getTotalPoint()));
        TextView pointText = new TextView(getActivity());
        pointText.setText(text);
        // setTextSize with a bare float uses scaled pixels, so an accelX of 1.5 gives 75 sp.
        pointText.setTextSize(50*activity.getAccelX());
        pointText.setTextColor(Color.rgb(34, 34, 34));
        pointText.setTypeface(Typeface.DEFAULT_BOLD);
        pointText.setMaxLines(1);
        // Only kind "6", which uses the diamond card image, switches the points to white text.
        if (memberRank.equals("6")) {
            //白文字
            pointText.setTextColor(Color.rgb(255, 255, 255));
        }
        FrameLayout.LayoutParams tLp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // With touchX 1080, the points sit 151 pixels from the card's right edge and 54 pixels
        // from its bottom.
        tLp.rightMargin = (int) (0.14 * activity.getTouchX());
        tLp.bottomMargin = (int) (0.05 * activity.getTouchX());
        pointText.setLayoutParams(tLp);
        cardFrame.addView(pointText);
        pointCardFrameLayout.addView(cardFrame);
        pointCardLinearLayout.addView(pointCardFrameLayout);

        //区切り線
        FrameLayout divideLine = new FrameLayout(getActivity());
        int sWidth1 = (int) activity.getTouchX();
        FrameLayout.LayoutParams divLp = new FrameLayout.LayoutParams(sWidth1, 1);
        backColor = Color.rgb(200, 200, 200);
        divideLine.setBackgroundColor(backColor);
        divideLine.setLayoutParams(divLp);
        pointCardLinearLayout.addView(divideLine);

        //会員バーコード
        FrameLayout pointLayout = new FrameLayout(getActivity());
        // The barcode row is 0.26 times touchX tall and the image inside it is 0.15 times touchX,
        // so with 1080 these are 280 and 162 pixels.
        LinearLayout.LayoutParams pointLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (0.26 * activity.getTouchX()));
        pointLayout.setLayoutParams(pointLp);
        pointLayout.setBackgroundColor(Color.WHITE);

        //バーコード作成
        Bitmap bmp;
        ImageView imageview = new ImageView(getActivity());
        // The member ID is stored per app under the key hakuju_id_ followed by activity.appId.
        String barcode = SessionPrefs.getInstance(getContext()).getHakujuId("hakuju_id_"+activity.appId);
        // デフォルト値
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        // タイプに応じてフォーマットを変更
        switch (this.barcodeType) {
            case "0":
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "1":
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "2":
                // Codabar needs start and stop characters A to D, so they are added to the ID
                // before encoding.
                barcode = this.ensureCodabarGuards(barcode);
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case "3":
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
        }

        try {
            // ZXing treats 1450 by 250 as minimum sizes. The ImageView then scales the result into
            // touchX by 0.15 times touchX.
            Bitmap bitmap = encodeBitmap(barcode, barcodeFormat, 1450, 250);
            if (bitmap != null)
            {
                bmp = bitmap;
            }
            else
            {
                // 作成できない場合はCODE_128で作成し直す
                bmp = encodeBitmap(barcode, BarcodeFormat.CODE_128, 1450, 250);
            }
            imageview.setImageBitmap(bmp);
        } catch (WriterException e) {
            // 作成に失敗した場合は画像なし
        }
        FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (0.15 * activity.getTouchX()));
        ivlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        imageview.setLayoutParams(ivlp);
        pointLayout.addView(imageview);

        //バーコードがクリックされたらポップアップ表示
        pointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                pointDialog = BarcodePopupFragment.newInstance();
                Bundle args = new Bundle();
                // TYPE HAKUJU is the only argument the popup receives, and the popup is shown
                // through a fresh transaction on each tap.
                args.putString("TYPE", "HAKUJU");
                pointDialog.setArguments(args);
                pointDialog.show(transaction, "Tag");
            }
        });
        pointCardLinearLayout.addView(pointLayout);

        //区切り線
        FrameLayout divideLine2 = new FrameLayout(getActivity());
        int sWidth2 = (int) activity.getTouchX();
        FrameLayout.LayoutParams divLp2 = new FrameLayout.LayoutParams(sWidth2, 1);
        backColor = Color.rgb(200, 200, 200);
        divideLine2.setBackgroundColor(backColor);
        divideLine2.setLayoutParams(divLp2);
        pointCardLinearLayout.addView(divideLine2);

        //ビットマップを取得
        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_btn_history.png";
        Bitmap historyBitmap = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        //ビットマップからスケーリング画像取得
        if (activity.getAccelX() != 1.0f) {
            historyBitmap = CommonUtils.scaleBitmap(historyBitmap, historyBitmap.getWidth() * activity.getAccelX(), historyBitmap.getHeight() * activity.getAccelX());
        }
        //ImageView作成
        ImageView imageView03 = new ImageView(getActivity());
        imageView03.setImageBitmap(historyBitmap);
        LinearLayout.LayoutParams lp03 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp03.gravity = Gravity.CENTER_HORIZONTAL;
        lp03.topMargin = (int) (0.03 * activity.getTouchX());
        imageView03.setLayoutParams(lp03);

        imageView03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //履歴確認パラメーター指定してイベント送信
                Bundle params = new Bundle();
                params.putString("type_hakuju", "GET_HISTORY");
                // The request goes through listener with this fragment's tag; this screen only
                // asks for the history and does not load it itself.
                listener.sendEvent(tag, "request_hakuju_get_point", params);
            }
        });
        pointCardLinearLayout.addView(imageView03);

        //ビットマップを取得
        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "hakuju/point_btn_appdata.png";
        Bitmap settingsBitmap = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        //ビットマップからスケーリング画像取得
        if (activity.getAccelX() != 1.0f) {
            settingsBitmap = CommonUtils.scaleBitmap(settingsBitmap, settingsBitmap.getWidth() * activity.getAccelX(), settingsBitmap.getHeight() * activity.getAccelX());
        }
        //ImageView作成
        ImageView imageView04 = new ImageView(getActivity());
        imageView04.setImageBitmap(settingsBitmap);
        LinearLayout.LayoutParams lp04 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp04.gravity = Gravity.CENTER_HORIZONTAL;
        lp04.topMargin = (int) (0.06 * activity.getTouchX());
        imageView04.setLayoutParams(lp04);
        imageView04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logs the move_settingtrans event with an empty payload through the
                // activity; this view opens nothing itself.
                activity.logEvent(tag,"move_settingtrans", (Object) "");
            }
        });
        pointCardLinearLayout.addView(imageView04);

        //ポイントカードの注意書き表示
        TextView pointNoteText = new TextView(getActivity());
        pointNoteText.setText(resources.getString(R.string.point_card_note));
        pointNoteText.setTextSize(11*activity.getAccelX());
        pointNoteText.setTextColor(Color.rgb(32, 32, 32));
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams((int) (0.9 * activity.getTouchX()), LinearLayout.LayoutParams.WRAP_CONTENT);
        noteLp.gravity = Gravity.CENTER_HORIZONTAL;
        noteLp.topMargin = (int) (0.05 * activity.getTouchX());
        noteLp.topMargin = (int) (0.02 * activity.getTouchX());
        pointNoteText.setLayoutParams(noteLp);
        pointCardLinearLayout.addView(pointNoteText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //イベントログ用にfragment TAG名セット
        tag = "PointCardHakujuFragment";
        // Fields are set when this instance has none yet: on a fresh create and after a restore.
        if (activity == null) {

            // The cast requires a RootActivityImpl host, whose touch sizes, scale factor and menus
            // every later step uses.
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            this.barcodeType = RootActivityImpl.appSettings.getBarcodeType();
            // Turned off again only in the posted step of run, after buildContent.
            activity.showProgress(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored instance has no rootLayout yet, so it inflates and builds like a new one.
        if (savedInstanceState == null || rootLayout == null) {
            // Each freshly inflated root also starts a new worker thread, so buildContent runs
            // once per inflated layout.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_card_hakuju, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Clearing rootLayout also makes a posted build step that runs after this point skip
            // buildContent.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the root from its parent lets a later onCreateView return the same rootLayout,
        // since Android rejects adding a view that still has a parent.
        activity.pointCardShowing = false;
        super.onDestroyView();
        if (rootLayout != null) {
            ViewGroup group = (ViewGroup) rootLayout.getParent();
            if (group != null) group.removeView(rootLayout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the activity's back flag, retry count and last category values. It
        // also sets the bottom menu to left 0 and right 2, and selects all footer items before
        // hiding the footer.
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 1;
            activity.lastCategory = "";
            activity.lastSubCategory = "";
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(0);
                activity.bottomMenuFragment.setLeftAction(0);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
            if (activity.footerFragment != null) {
                activity.footerFragment.selectAll();
                activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            // The 400 ms pause comes before the build step, which is posted to the main looper
            // because views may only be changed on the main thread.
            Thread.sleep(400);
            // メインスレッドで画面を構築する
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // ポイントカード作成
                    if (rootLayout != null) {
                        buildContent();
                    }
                    // プログレスアイコン消す
                    activity.showProgress(false);
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            // Thread Error
        }
    }
}
