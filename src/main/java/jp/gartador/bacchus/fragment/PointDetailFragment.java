/*
 * Shows a points card screen. onCreateView inflates the layout once and starts a thread on this
 * fragment. Its run waits 400 ms, then posts to the main thread, which either builds the card or
 * shows an error dialog, depending on the activity's point result code. buildLayout stacks the
 * card image, point count, expiry date, optional rank label, a tappable barcode and two icon
 * buttons inside the content frame, sizing them by the activity's getAccelX and getTouchX values.
 * Pull-to-refresh requests the points again, waits for a result code, and reruns the same thread,
 * which rebuilds the card.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * run is executed on a worker thread started from onCreateView and from the refresh poll; it must
 * not touch views directly, so it posts that work to the main looper.
 */
public class PointDetailFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    //context
    RootActivityImpl rootActivity;
    /**
     * Captured in onCreate and read later by both the posted error dialog and buildLayout.
     */
    Resources resources;

    //Layout
    RelativeLayout rootLayout;
    ImageView iconView;
    ImageView cardImage;
    /**
     * Replaced by a new popup on every barcode tap; the previous instance is not reused.
     */
    BarcodePopupFragment pointDialog;
    FrameLayout contentFrame;
    /**
     * Kept across rebuilds so buildLayout can find the old card by index and remove it, together
     * with every sibling added after it.
     */
    FrameLayout cardFrame;
    ScrollView scrollView;
    /**
     * Looked up in buildLayout rather than in onCreateView, so it is null until the first
     * successful load.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * The date parts are assigned only when the year, month and day are all non-null; otherwise
     * they keep their earlier values and are not shown.
     */
    String yearText;
    String monthText;
    String dayText;
    String dateText;

    /**
     * Holds "0" to "3" from the app settings and selects the barcode format in buildLayout, unless
     * the activity's useEan13 flag overrides it.
     */
    String barcodeType;
    /**
     * Filled from the user info on each build; a 6-character number is padded to 7 with a leading
     * zero.
     */
    String cardNumber;
    /**
     * Set only for the four known rank-up stage names, so any other stage value shows whatever
     * label was set before (empty on the first build).
     */
    String rankLabel = "";

    /**
     * 初期化処理
     *
     * @param bundle
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        tag = "PointDetailFragment";
        // The activity, resources and barcode type are captured here because run and buildLayout
        // read them later without checking for null.
        rootActivity = (RootActivityImpl) this.getActivity();
        resources = getActivity().getResources();
        // The progress indicator stays visible until the posted success branch in run hides it
        // after buildLayout.
        rootActivity.showProgress(true);
        barcodeType = rootActivity.appSettings.getBarcodeType();
    }

    /**
     * ネイティブ部分の描画指示が来た時に呼ばれる。
     *
     * @param inflater           　inflater
     * @param container          　ViewGroup
     * @param savedInstanceState 保存されたbundle
     * @return View 描画要素
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //いったんビューを外して、描画対応
        if (rootLayout != null) {
            // The cached layout is reused when the view is recreated. It must first be detached
            // from its old parent, because a view with a parent cannot be added to another. No
            // thread is started in this path, so the data is not reloaded.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The layout is inflated and the load thread is started whenever no layout exists yet,
        // on a fresh creation and when state is restored.
        rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_detail, null);
        // Set in code, so this background applies whatever the inflated XML declares.
        rootLayout.setBackgroundColor(Color.parseColor("#f2f0eb"));

        // Starts run on a new thread; the layout is returned empty and filled in once the posted
        // callback runs.
        new Thread(this).start();

        return rootLayout;
    }

    /**
     * destroy指示が来た時に呼ばれる。しっかりrootLayoutをremoveしてメモリを解放しよう
     */
    @Override
    public void onDestroy() {
        // Nulling rootLayout is the signal the posted callback in run checks, so a load that
        // finishes after destruction builds nothing.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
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
        // Each resume reconfigures the activity's shared bottom menu and footer, because other
        // fragments change them. retryCount is reset to 2 here.
        if (rootActivity != null) {
            rootActivity.refreshFragments();
            rootActivity.retryCount = 2;
            if (rootActivity.bottomMenuFragment != null) {
                // leftNavigation and rightNavigation come from the base class. A value of zero or
                // more selects a configured side item; a negative value falls back to fixed icons
                // and actions, 0 on the left and 2 on the right.
                if (leftNavigation >= 0) {
                    rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    rootActivity.bottomMenuFragment.setLeftIcon(0);
                    rootActivity.bottomMenuFragment.setLeftAction(0);
                }
                if (rightNavigation >= 0) {
                    rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    rootActivity.bottomMenuFragment.setRightIcon(2);
                    rootActivity.bottomMenuFragment.setRightAction(2);
                }
            }
            if (rootActivity.footerFragment != null) {
                rootActivity.footerFragment.selectAll();
                rootActivity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // Waits 400 ms off the main thread before reading pointInfo. If the sleep is
            // interrupted, the exception is caught and nothing is posted.
            Thread.sleep(400L);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Views can only be changed on the main thread, so the build or the error dialog runs
            // in a runnable posted to the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the wait, which sets rootLayout
                    // to null.
                    if (rootLayout == null) {
                        return;
                    }
                    String errorTitle = resources.getString(R.string.dialog_error_title);
                    String btnClose = resources.getString(R.string.dialog_button_close);

                    // Only result code "100" builds the card. Every other code shows a dialog, and
                    // codes not matched below leave the message empty, so the dialog has only a
                    // title.
                    if (rootActivity.pointInfo.resultCode.equals("100")) {
                        buildLayout();
                        rootActivity.showProgress(false);
                    } else {
                        String errorMessage = "";
                        if (rootActivity.pointInfo.resultCode.equals("111")) {
                            errorMessage = "\u8a8d\u8a3c\u30a8\u30e9\u30fc";
                        } else if (rootActivity.pointInfo.resultCode.equals("112")) {
                            errorMessage = "\u8a8d\u8a3c\u30d1\u30e9\u30e1\u30fc\u30bf\u30a8\u30e9\u30fc";
                        } else if ((rootActivity.pointInfo.resultCode.equals("131"))) {
                            errorMessage = "\u4f1a\u54e1\u672a\u767b\u9332\u30a8\u30e9\u30fc";
                        } else if ((rootActivity.pointInfo.resultCode.equals("999"))) {
                            errorMessage = "\u30a8\u30e9\u30fc";
                        } else if ((rootActivity.pointInfo.resultCode.equals("1111"))) {
                            errorMessage = "\u30b5\u30fc\u30d0\u758e\u901a\u30a8\u30e9\u30fc";
                        }
                        AlertDialog.Builder alertDialogBuilder;
                        alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(btnClose, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog reports a "move_point" event to the
                                        // listener. setCancelable(false) means the dialog cannot
                                        // be dismissed without pressing the button, so the event
                                        // always fires when it closes.
                                        listener.logEvent(tag, "move_point", null);
                                    }
                                }).show().setCancelable(false);
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /*****************************
     * 画像キャッシュコントロール
     *****************************/
    @Override
    public void onImageReady(Bitmap bitmap, String key) {

    }

    private void buildLayout() {

        // The product of the two activity factors is used only for the icons' bottom margins; for
        // example, 1.5 × 1.2 = 1.8 gives 270 px.
        float displayRatio = rootActivity.getAccelY() * rootActivity.getAccelX();

        refreshLayout = rootLayout.findViewById(R.id.refresh_point);
        scrollView = refreshLayout.findViewById(R.id.scrollView1);
        contentFrame = scrollView.findViewById(R.id.point_frame);

        //ポイントカード
        FrameLayout.LayoutParams frameParams;

        // On a rebuild after refresh, this removes the previous card and every child after it
        // (dividers, barcode, icons), so nothing is stacked twice. Children that come before it in
        // the inflated layout stay. For example, if the card is at index 1 of 6, removeViews(1, 5)
        // runs.
        if (cardFrame != null) {
            int start = contentFrame.indexOfChild(cardFrame);
            if (start >= 0) {
                contentFrame.removeViews(start, contentFrame.getChildCount() - start);
            }
        }

        cardFrame = new FrameLayout(getActivity());

        File pointCardFile;
        // Picks the card background by rank-up stage: a null stage uses the plain background
        // image, and any stage uses the rank-up image. Both files sit under the session's common
        // path.
        if (rootActivity.pointInfo.getRankupStage() == null || rootActivity.pointInfo.getRankupStage() == null) {
            String pointCardImagePathName = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "point/point_card_bg.png";
            pointCardFile = new File(pointCardImagePathName);
        } else {
            String pointCardImagePathName = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "point/point_card_rankup.png";
            pointCardFile = new File(pointCardImagePathName);
        }


        Bitmap pointCardImage = BitmapFactory.decodeFile(pointCardFile.getAbsolutePath());
        // The image is rescaled only when getAccelX is not 1. For example, 600 × 380 at 1.5
        // becomes 900 × 570, and the layout params below take that scaled size.
        if (rootActivity.getAccelX() != 1.0f) {
            float imageH = pointCardImage.getWidth() * rootActivity.getAccelX();
            float imageV = pointCardImage.getHeight() * rootActivity.getAccelX();
            pointCardImage = CommonUtils.scaleBitmap(pointCardImage, imageH, imageV);
        }
        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(pointCardImage);
        frameParams = new FrameLayout.LayoutParams(pointCardImage.getWidth(), pointCardImage.getHeight());
        cardImage.setLayoutParams(frameParams);

        cardFrame.addView(cardImage);

        //数字
        TextView tvNumber = new TextView(getActivity());
        tvNumber.setText(rootActivity.pointInfo.getPoints());
        // The font size and all margins below scale with the same factors, so the text stays
        // positioned over the card image at any scale.
        tvNumber.setTextSize(80 * rootActivity.getAccelX());
        tvNumber.setTextColor(Color.parseColor("#000000"));
        tvNumber.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A FrameLayout stacks its children from the top, so each overlay is placed by topMargin
        // as a share of getTouchX; 1080 gives 259 px here.
        frameParams.topMargin = (int) (rootActivity.getTouchX() * 0.24);
        tvNumber.setLayoutParams(frameParams);
        cardFrame.addView(tvNumber);

        //有効期限
        TextView tvLimit = new TextView(getActivity());
        // When any date part is missing, the view is still added, but with no text.
        if (rootActivity.pointInfo.getYear() == null || rootActivity.pointInfo.getMonth() == null || rootActivity.pointInfo.getDay() == null) {

        } else {
            yearText = rootActivity.pointInfo.getYear() + resources.getString(R.string.date_year);
            monthText = rootActivity.pointInfo.getMonth() + resources.getString(R.string.date_month);
            dayText = rootActivity.pointInfo.getDay() + resources.getString(R.string.date_day);

            dateText = yearText + monthText + dayText;
            tvLimit.setText(dateText);
        }

        tvLimit.setTypeface(Typeface.SANS_SERIF);
        tvLimit.setTextSize(10 * rootActivity.getAccelX());
        tvLimit.setTextColor(Color.parseColor("#FFFFFF"));
        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT;
        // With getTouchX at 1080, the expiry text sits 216 px from the right and 613 px from the
        // top of the card.
        frameParams.rightMargin = (int) (rootActivity.getTouchX() * 0.2);
        frameParams.topMargin = (int) (rootActivity.getTouchX() * 0.568);
        tvLimit.setLayoutParams(frameParams);
        cardFrame.addView(tvLimit);

        // The rank label overlay is created only when a rank-up stage exists, the same case that
        // selects the rank-up card image.
        if (rootActivity.pointInfo.getRankupStage() != null) {
            if (rootActivity.pointInfo.getRankupStage().equals("regular")) {
                rankLabel = resources.getString(R.string.regular_rankup);
            } else if (rootActivity.pointInfo.getRankupStage().equals("silver")) {
                rankLabel = resources.getString(R.string.silver_rankup);
            } else if (rootActivity.pointInfo.getRankupStage().equals("gold")) {
                rankLabel = resources.getString(R.string.gold_rankup);
            } else if (rootActivity.pointInfo.getRankupStage().equals("premium")) {
                rankLabel = resources.getString(R.string.premium_rankup);
            }

            TextView tvRank = new TextView(getActivity());
            tvRank.setText(rankLabel);
            tvRank.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tvRank.setTextSize(14 * rootActivity.getAccelX());
            tvRank.setTextColor(Color.rgb(255, 255, 255));
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.RIGHT;
            frameParams.rightMargin = (int) (rootActivity.getTouchX() * 0.225);
            frameParams.topMargin = (int) (rootActivity.getTouchX() * 0.638);
            tvRank.setLayoutParams(frameParams);
            cardFrame.addView(tvRank);
        }

        contentFrame.addView(cardFrame);

        FrameLayout divideFrame = new FrameLayout(getActivity());
        // A 1 px divider as wide as getTouchX, placed just below the card by using the card's
        // scaled height as its top margin.
        frameParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), 1);

        divideFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));

        frameParams.topMargin = pointCardImage.getHeight();
        divideFrame.setLayoutParams(frameParams);
        contentFrame.addView(divideFrame);

        //バーコード
        FrameLayout barcodeFrame = new FrameLayout(getActivity());
        // The barcode strip is 25% of getTouchX tall. Its top is the card height plus 1, so it
        // starts below the 1 px divider.
        frameParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() * 0.25));

        frameParams.topMargin = pointCardImage.getHeight() + 1;
        barcodeFrame.setLayoutParams(frameParams);
        barcodeFrame.setBackgroundColor(Color.WHITE);

        cardNumber = rootActivity.userInfo.getCardNumber();
        if (cardNumber.length() == 6) {
            cardNumber = "0" + rootActivity.userInfo.getCardNumber();
        }

        // Spaces are stripped from the configured prefix before it is joined to the card number to
        // form the encoded value.
        String barcodeNumber = rootActivity.appSettings.getBarcodePrefix().replaceAll(" ", "") + cardNumber;

        ImageView imageView = new ImageView(getActivity());
        try {

            Bitmap bitmap;
            BarcodeFormat barcodeFormat;

            //バーコード種類設定 0:CODE_128 , 1:EAN_13 , 2:CODABAR , 3:CODE_39
            if (!this.rootActivity.useEan13) {
                int n = -1;
                switch (barcodeType) {
                    case "0":
                        n = 0;
                        break;
                    case "1":
                        n = 1;
                        break;
                    case "2":
                        n = 2;
                        break;
                    case "3":
                        n = 3;
                        break;
                }
                if (n != 0) {
                    if (n == 1) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                    } else if (n == 2) {
                        // CODABAR data must start and end with a start/stop letter, so the value
                        // is wrapped before encoding.
                        barcodeNumber = toCodabar(barcodeNumber);
                        barcodeFormat = BarcodeFormat.CODABAR;
                    } else if (n == 3) {
                        barcodeFormat = BarcodeFormat.CODE_39;
                    } else {
                        barcodeFormat = BarcodeFormat.CODE_128;
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
            } else {
                barcodeFormat = BarcodeFormat.EAN_13;
            }
            // The 1450 × 250 size is requested from ZXing; the resulting bitmap takes the matrix
            // size it returns, and the ImageView scales it into its frame.
            bitmap = encodeBarcode(barcodeNumber, barcodeFormat, 1450, 250); //付与ポイントのバーコード発行

            // encodeBarcode returns null when the writer rejects the contents, for example EAN_13
            // given a value of the wrong length. The same value is then retried as CODE_128.
            if (bitmap == null) {
                bitmap = encodeBarcode(barcodeNumber, BarcodeFormat.CODE_128, 1450, 250); //付与ポイントのバーコード発行
            }

            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }
        // The image is 15% of getTouchX tall, centred inside the 25% strip, which leaves white
        // margins above and below.
        frameParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() * 0.15));
        frameParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(frameParams);

        barcodeFrame.addView(imageView);

        // Tapping the strip opens a barcode popup with TYPE set to "POINT_SYSTEM" in its
        // arguments.
        barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle argument = new Bundle();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                pointDialog = BarcodePopupFragment.newInstance();

                argument.putString("TYPE", "POINT_SYSTEM");

                pointDialog.setArguments(argument);
                pointDialog.show(transaction, "Tag");
            }
        });

        contentFrame.addView(barcodeFrame);

        FrameLayout divideFrame_v2 = new FrameLayout(getActivity());
        frameParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), 1);

        divideFrame_v2.setBackgroundColor(Color.parseColor("#c8c7cc"));

        // A second divider directly below the barcode strip: card height + 1 + 25% of getTouchX.
        frameParams.topMargin = (int) (pointCardImage.getHeight() + 1 + rootActivity.getTouchX() * 0.25);
        divideFrame_v2.setLayoutParams(frameParams);
        contentFrame.addView(divideFrame_v2);

        //アイコンエリア作成
        FrameLayout iconFrame = new FrameLayout(getActivity());

        //疑問アイコン
        String aboutPointImagePathName = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "point/point_btn_about.png";
        File aboutPointImageFile = new File(aboutPointImagePathName);

        Bitmap aboutPointImage = BitmapFactory.decodeFile(aboutPointImageFile.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            float aboutImageH = aboutPointImage.getWidth() * rootActivity.getAccelX();
            float aboutImageV = aboutPointImage.getHeight() * rootActivity.getAccelX();
            aboutPointImage = CommonUtils.scaleBitmap(aboutPointImage, aboutImageH, aboutImageV);
        }

        iconView = new ImageView(getActivity());

        iconView.setImageBitmap(aboutPointImage);

        frameParams = new FrameLayout.LayoutParams(aboutPointImage.getWidth(), aboutPointImage.getHeight());
        frameParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Both icons start 3% of getTouchX below the area taken by the card, the two 1 px dividers
        // and the barcode strip. For example, a 570 px card and getTouchX 1080 give 32.4 + 570 + 2
        // + 270 = 874.
        frameParams.topMargin = (int) (rootActivity.getTouchX() * 0.03 + (pointCardImage.getHeight() + 2 + rootActivity.getTouchX() * 0.25));
        frameParams.rightMargin = (int) (rootActivity.getTouchX() * 0.045);
        // The bottom margin leaves room below the icons so the scroll view can scroll past them.
        frameParams.bottomMargin = (int) (150 * displayRatio);


        iconView.setLayoutParams(frameParams);

        iconFrame.addView(iconView);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The about icon passes pointAboutUrl under "MOVE_URL" to the listener with a
                // "move_web" event; the history icon below does the same with pointHistoryUrl.
                bundle.putString("MOVE_URL", rootActivity.pointAboutUrl);
                bundle.putString("ACCESS", "1");
                listener.logEvent(tag, "move_web", bundle);
            }
        });


        String visitCountStr = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "point/point_btn_history.png";
        File visitCountFile = new File(visitCountStr);

        Bitmap visitCountIcon = BitmapFactory.decodeFile(visitCountFile.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            float cntH = visitCountIcon.getWidth() * rootActivity.getAccelX();
            float cntV = visitCountIcon.getHeight() * rootActivity.getAccelX();
            visitCountIcon = CommonUtils.scaleBitmap(visitCountIcon, cntH, cntV);
        }

        // iconView is reassigned here, so after a build the field refers to the history icon, not
        // the about icon.
        iconView = new ImageView(getActivity());
        iconView.setImageBitmap(visitCountIcon);

        frameParams = new FrameLayout.LayoutParams(visitCountIcon.getWidth(), visitCountIcon.getHeight());
        frameParams.gravity = Gravity.TOP | Gravity.LEFT;
        frameParams.topMargin = (int) (rootActivity.getTouchX() * 0.03 + (pointCardImage.getHeight() + 2 + rootActivity.getTouchX() * 0.25));
        frameParams.leftMargin = (int) (rootActivity.getTouchX() * 0.045);
        frameParams.bottomMargin = (int) (150 * displayRatio);
        iconView.setLayoutParams(frameParams);
        iconFrame.addView(iconView);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", rootActivity.pointHistoryUrl);
                bundle.putString("ACCESS", "1");
                listener.logEvent(tag, "move_web", bundle);
            }
        });

        contentFrame.addView(iconFrame);

        // Stops any pull-to-refresh spinner left from the gesture that triggered this rebuild.
        refreshLayout.setRefreshing(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 2 s delay, requests the points again and stops the spinner. Then,
                // starting 800 ms later, it checks every 200 ms until pointInfo has a result code,
                // and reruns run to rebuild the card.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootActivity.apiRequester.startRequest("GET_POINT", rootActivity, null, null);
                        refreshLayout.setRefreshing(false);
                        // This Handler is created on the main thread, because postDelayed on the
                        // view runs its runnable there, so the polling also runs on the main
                        // thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (rootActivity.pointInfo.resultCode != null) {
                                    handler.removeCallbacks(this); //removeCallbacks
                                    new Thread(PointDetailFragment.this).start();
                                } else {
                                    handler.postDelayed(this, 200);
                                }
                            }
                        }, 800);
                    }
                }, 2000);
            }
        });

    }

    /**
     * Returns null for null contents or contents the writer rejects; other WriterExceptions go to
     * the caller. The character-set hint is passed only when chooseEncoding finds characters
     * beyond Latin-1.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map hints = null;
        String encoding = chooseEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, (Map<EncodeHintType, ?>) hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int barcodeWidth = result.getWidth();
        int barcodeHeight = result.getHeight();

        int[] pixels = new int[barcodeWidth * barcodeHeight];

        // Copies the bit matrix row by row into ARGB pixels: set bits become black and clear bits
        // white, at index y × width + x. For example, (3, 2) in a 1450-wide matrix is index 2903.
        for (int y = 0; y < barcodeHeight; y++) {
            int offset = y * barcodeWidth;
            for (int x = 0; x < barcodeWidth; x++) {
                pixels[(offset + x)] = (result.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, barcodeWidth, 0, 0, barcodeWidth, barcodeHeight);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above U+00FF; otherwise it returns null, and the
     * writer uses its default encoding.
     */
    private static String chooseEncoding(CharSequence contents) {
        int i = 0;
        for (int length = contents.length(); i < length; i++) {
            if (contents.charAt(i) > 'ÿ') return "UTF-8";
        }
        return null;
    }

    /**
     * Appends "A" when the last character is not A–D, then prepends "A" when the first character
     * is not A–D. For example, "1234567" becomes "A1234567A", while "A123B" is returned unchanged.
     */
    private String toCodabar(String rawdata) {
        String substring = rawdata.substring(rawdata.length() - 1);
        if (!substring.matches("^[A-D]$")) {
            rawdata = rawdata + "A";
        }
        substring = rawdata.substring(0, 1);
        if (!substring.matches("^[A-D]$")) {
            rawdata = "A" + rawdata;
        }
        return rawdata;
    }
}
