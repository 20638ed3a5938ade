/*
 * Builds a member-card screen whose form depends on activity.cartDirty: either a swipeable
 * GestureViewPager of the cards in RootActivityImpl.userInfo, or a static card with a header
 * image, rank-based card art, an icon, an editable name and barcodes generated with ZXing.
 * Building is deferred: onCreateView starts a Thread on this Runnable, which sleeps 400 ms and
 * then posts buildCardLayout to the main looper. The build runs in order: header, card area, then
 * a button container for scan, timeline and delete. Static mode stacks its views by using the
 * running contentHeight as each block's top margin. Shared fields such as cards, currentPosition
 * and clickLocked link the page listener, the delete dialog and the barcode popups. onCreate must
 * have set activity, resources and barcodeType before the posted build runs, and a server-loaded
 * icon arrives later through onImageReady.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.MemberCardAdapter;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.MenuItem2;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself can be handed to new Thread(this) for the delayed
 * build, and ImageCallback so imageLoader can deliver the shop icon back into iconView.
 */
public class MemberCardNewFragment extends AbstractCommonFragment
        implements Runnable, PalletImageManager.ImageCallback {

    // Root viewグループ
    RelativeLayout rootView;
    /**
     * Holds the scan, timeline and delete buttons. It is recreated on every buildCardLayout, and
     * it stays null until the first build reaches the button section, which is why
     * updateCardPosition checks it.
     */
    LinearLayout buttonContainer;
    // アクティビティ
    RootActivityImpl activity;
    // Layoutコンテナ
    FrameLayout cardContainer;
    // リソースファイル
    Resources resources;
    /**
     * Taken from resources in onCreate and used only to turn dip values into pixels with
     * TypedValue.applyDimension.
     */
    DisplayMetrics displayMetrics;

    // コンポーネント
    public GestureViewPager cardPager;
    /**
     * Only assigned in pager mode, so getCardAdapter and updateCardItems see null after a
     * static-mode build.
     */
    public MemberCardAdapter cardAdapter;
    public ImageView timelineButton;
    ImageView iconView;
    EditText nameEdit;
    /**
     * The same list instance is handed to MemberCardAdapter, so buildCardList and updateCardItems
     * change the adapter's data in place rather than replacing it.
     */
    public ArrayList<MenuItem2> cards = new ArrayList<MenuItem2>();
    /**
     * Set on each tap of the primary barcode band; the popup receives TYPE=MEMBER.
     */
    BarcodePopupFragment memberTypeDialog;
    /**
     * Set on each tap of the secondary barcode band, with the membership number and POSITION=1 as
     * arguments.
     */
    BarcodeDialogFragment membershipNumberDialog;

    // 内部変数
    public boolean clickLocked = false;
    /**
     * Sent to activity.trackScreen every time onCreateView runs.
     */
    private String title = "会員証";
    boolean showScanButton = false;
    boolean showTimeline = false;
    boolean showDeleteButton = false;
    boolean openBarcodeInput = false;
    /**
     * Index of the selected pager page, written by updateCardPosition. It stays 0 in static mode.
     * The delete dialog uses it to pick the card, and the button container's initial margin is
     * derived from it.
     */
    int currentPosition;
    /**
     * Running y offset in pixels for static mode. Each block takes it as its topMargin and then
     * adds its own height, so blocks stack in the order they are created.
     */
    double contentHeight;
    /**
     * Seven-digit zero-padded user number, shown under the primary barcode and encoded into it.
     */
    String memberNumberText;
    /**
     * Read from userInfo.getCardNumber at the start of each build. An empty string means no
     * secondary barcode is drawn, and equals() is called on it, so it must not be null.
     */
    String membershipNumber;
    /**
     * Read once in onCreate. Values "0" to "3" select Code128, EAN-13, Codabar and Code39; any
     * other value falls to the Code128 default. A switch on a null String throws, so it must be
     * non-null whenever activity.isActive is false.
     */
    String barcodeType;
    String memberRank;
    /**
     * Created in onCreateView with this fragment as its callback, so it must exist before
     * buildCardLayout asks it for the shop icon.
     */
    PalletImageManager imageLoader;
    /**
     * Created in every build, even when it is never added to the screen, because
     * updateCardPosition always sets its visibility.
     */
    ImageView deleteButton;

    //
    //バーコード生成
    private Bitmap createBarcodeBitmap(String text, BarcodeFormat format, int w, int h)
            throws WriterException {
        // 1.テキストが空の場合はnullを返す
        if (text == null) return null;
        // 2.文字コード判定
        String encoding = getBarcodeCharset(text);
        // Hints stay null for pure Latin-1 text, which leaves ZXing's default character set in
        // place.
        Map<EncodeHintType, String> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
            // Only the character set hint is passed, so every other encoding option keeps its
            // library default.
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        // 3.バーコード生成
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bm;
        try {
            // Callers always ask for 1450×250 (700*2+50 by 250). EAN-13 only accepts 12 or 13
            // digits, so the seven-digit member number is rejected here, this method returns null,
            // and the caller retries with Code128.
            bm = writer.encode(text, format, w, h, hints);
        } catch (IllegalArgumentException iae) {
            // 生成できない入力の場合
            return null;
        }
        // 4.バーコードの幅と高さを取得
        int width = bm.getWidth();
        // The loop below is driven by the matrix's own size rather than the requested w and h.
        int height = bm.getHeight();
        // 5.バーコードのピクセルデータを作成
        int[] pixels = new int[width * height];
        // 6.バーコードのピクセルデータを設定
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so index = y*width + x; with width 1450, module (3, 2)
            // lands at 2*1450 + 3 = 2903.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // A set module becomes opaque black and an unset one opaque white, so the bitmap
                // carries no transparency.
                pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // 7.バーコードのビットマップを作成
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 8.バーコードのビットマップを設定
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // 9.バーコードのビットマップを返す
        return bitmap;
    }

    //
    //文字コード判定（Latin-1外の文字があればUTF-8）
    private static String getBarcodeCharset(CharSequence text) {
        // Scans every char; any value above 255 cannot be written in Latin-1, so the whole text is
        // encoded as UTF-8.
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) > 255) {
                // For example, "0001234" returns null, while any text containing a kanji returns
                // "UTF-8".
                return "UTF-8";
            }
        }
        // An empty string skips the loop and also returns null.
        return null;
    }

    // カード変更時のボタン位置更新
    private void updateCardPosition(GestureViewPager pager, int position) {
        // ボタンの表示/非表示
        deleteButton.setVisibility(position == getStartIndex() ? View.GONE : View.VISIBLE);
        // ボタン位置の調整
        if (!RootActivityImpl.appSettings.isButtonPositionFixed() && buttonContainer != null) {
            // Only runs when the button position is not fixed and the container already exists. On
            // the first build the container is still null here, so the margin is applied later in
            // buildCardLayout from the stored currentPosition.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 表示位置によって上部マージンを変える
            if (position == getStartIndex()) {
                // The start page pulls the buttons up to 0.86 × getTouchX and every other page
                // uses 1.25; with getTouchX 1080 that is 928 px against 1350 px.
                lp.topMargin = (int) (activity.getTouchX() * 0.86);
            } else {
                lp.topMargin = (int) (activity.getTouchX() * 1.25);
            }
            // A fresh LayoutParams replaces the old one, so width and height are reset to
            // MATCH_PARENT and WRAP_CONTENT each time.
            buttonContainer.setLayoutParams(lp);
        }
        // 現在位置を保持
        currentPosition = position;
    }

    // Codabar用スタート/ストップ文字の補完
    private String normalizeCodabarText(String original) {
        // The argument must be non-empty, because substring on an empty string throws. The end is
        // checked first, so the start check sees any appended character.
        String text = original;
        // Codabar needs A to D as start and stop characters; "0001234" ends in "4", so it becomes
        // "0001234A".
        if (!original.substring(original.length() - 1).matches("^[A-D]$")) {
            // 末尾がA,B,C,D以外の場合、末尾にAを追加する
            text = text + "A";
        }
        // Continuing the example, "0001234A" starts with "0", so the result is "A0001234A". "B123"
        // only gains the stop and becomes "B123A".
        if (!text.substring(0, 1).matches("^[A-D]$")) {
            // 先頭がA,B,C,D以外の場合、先頭にAを追加する
            text = "A" + text;
        }
        // Only the letters A to D count as guards; a lower-case or other Codabar guard is treated
        // as data and wrapped.
        return text;
    }

    // カードリスト初期化
    private void buildCardList() {
        // Rebuilds from the user info each time, so any member card added by an earlier call is
        // discarded first.
        cards.clear();
        // This is a shallow copy: the MenuItem2 objects are shared with userInfo, so setters on
        // them also change the user's list.
        cards.addAll(RootActivityImpl.userInfo.getCards());

        // リストが空の場合、または0番目のカードが会員自身のものでない場合に追加
        int addIndex = 0;
        // Only index 0 is compared with the user id. An empty list, or one whose first card
        // belongs to someone else, gets the member's own card added.
        if (cards.size() == 0 || !cards.get(0).getTitle().equals(RootActivityImpl.userInfo.getUserId())) {
            // 設定に応じて先頭または末尾に追加
            if (activity.addCardFirst) {
                cards.add(0, new MenuItem2());
                // With addCardFirst the own card goes to index 0; otherwise it is appended, so for
                // three existing cards it lands at index 3.
                addIndex = 0;
            } else {
                cards.add(new MenuItem2());
                addIndex = cards.size() - 1;
            }
            // カード情報セット
            cards.get(addIndex).setTitle(RootActivityImpl.userInfo.getUserId());
            // The own card carries activity.appId in its icon URL field and the car-info colour,
            // while its title and menu title both hold the user id.
            cards.get(addIndex).setIconImageUrl(activity.appId);
            cards.get(addIndex).setColorCode(RootActivityImpl.myCarInfo.getCardColor());
            cards.get(addIndex).setMenuTitle(RootActivityImpl.userInfo.getUserId());
        }
    }

    // 開始位置取得
    private int getStartIndex() {
        // This matches the slot where buildCardList inserts the member's own card. With
        // addCardFirst false and 4 cards it returns 3; with a single card, or with addCardFirst
        // true, it returns 0.
        return !activity.addCardFirst && 1 < cards.size() ? cards.size() - 1 : 0;
    }

    // 設定値取得
    private void readDisplayFlags() {
        // バーコード追加ボタン
        String value = activity.getResources().getString(R.string.display_add_barcode);
        // Each flag is only ever switched on here; a value other than "1" leaves whatever the
        // field already holds.
        if (value.equals("1")) {
            showScanButton = true;
        }
        // タイムライン表示フラグ取得
        value = activity.getResources().getString(R.string.display_timeline);
        if (value.equals("1")) {
            showTimeline = true;
        }
        // 会員カード削除ボタン表示フラグ取得
        value = activity.getResources().getString(R.string.display_btn_member_delete);
        if (value.equals("1")) {
            showDeleteButton = true;
        }
        // バーコードタブ会員番号モード制御フラグ取得
        value = activity.getResources().getString(R.string.open_input_barcode_flg);
        // This later decides which event the scan button logs when the activity is not active.
        if (value.equals("1")) {
            openBarcodeInput = true;
        }
    }

    // カード画面構築
    public void buildCardLayout() {
        // スクロールビュー取得
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        // Layoutコンテナ
        cardContainer = scrollView.findViewById(R.id.member_card_frame);
        //会員番号
        membershipNumber = RootActivityImpl.userInfo.getCardNumber();
        //設定値取得
        readDisplayFlags();
        // 1.共通ヘッダ画像
        String imageDir = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon();
        // decodeFile returns null for a missing or unreadable file, and the header's width and
        // height are read below, so this image must exist in the common folder.
        String path = imageDir + "member/member_title.png";
        File imgFile = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        // Scaling only runs when getAccelX is not exactly 1.0; a factor of 1.5 turns a 400×100
        // image into 600×150.
        if (this.activity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
        }
        // The header image is used as the frame's background, so it stretches to the full width
        // while the height is pinned to the bitmap's height.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        //FrameLayoutを生成
        FrameLayout layout_root = new FrameLayout(getActivity());
        layout_root.setBackground(drawable);
        //Layout設定
        FrameLayout.LayoutParams layout_root_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bitmap.getHeight());
        layout_root.setLayoutParams(layout_root_lp);
        // 生成画像の高さを保持
        contentHeight = bitmap.getHeight();

        // 2.会員種別
        memberRank = RootActivityImpl.userInfo.getStampType();
        String name = RootActivityImpl.userInfo.getRankName();
        // When languageCode is "yo", the rank label is blanked.
        if (RootActivityImpl.languageCode.equals("yo")) {
            name = "";
        }
        //TextViewを生成
        int val = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * activity.getAccelX() / activity.touchStartY);
        TextView tv = new TextView(getActivity());
        tv.setText(name);
        tv.setGravity(Gravity.RIGHT);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setHintTextColor(Color.rgb(255, 255, 255));
        // setTextSize without a unit takes sp, here 16 scaled by getAccelX / touchStartY.
        tv.setTextSize(activity.getAccelX() * 16 / activity.touchStartY);
        //Layout設定
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.rightMargin = val;
        // The left margin of half of getTouchX keeps the rank text in the right half, where END
        // ellipsizing cuts it.
        lp.leftMargin = (int) (activity.getTouchX() / 2);
        tv.setLayoutParams(lp);
        layout_root.addView(tv);
        //FrameLayoutにViewを追加
        cardContainer.addView(layout_root);

        // Created before the mode split because updateCardPosition, which runs inside the pager
        // branch, sets its visibility.
        deleteButton = new ImageView(getActivity());
        // Pager mode builds the swipeable card list; the else branch draws one fixed card with
        // barcodes.
        if (activity.cartDirty) {
            // 1.カードリスト作成
            buildCardList();
            // 2.カードリスト件数が5件の場合はバーコードボタンを非表示
            if (cards.size() == 5) {
                // At five cards the scan button is hidden. Otherwise the resource flag is read
                // again, which undoes a false set by an earlier static-mode build.
                showScanButton = false;
            } else if (activity.getResources().getString(R.string.display_add_barcode).equals("1")) {
                showScanButton = true;
            }
            // 3.カードView設定
            cardPager = new GestureViewPager(this.getActivity());
            FrameLayout.LayoutParams pagerParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getTouchX() * 1.35));
            pagerParams.topMargin = (int) (activity.getTouchX() * 0.18);
            cardPager.setLayoutParams(pagerParams);
            // 4.Adapter生成
            cardAdapter = new MemberCardAdapter(getActivity(), cards);
            // 5.Adapter設定
            cardPager.setAdapter(cardAdapter);
            // 6.ビューポート設定
            cardPager.setOffscreenPageLimit(cards.size());
            // 7.現在位置設定
            cardPager.initCenterPosition();
            cardPager.setCurrentItemInCenter(cardPager.getCurrentItem());
            // 8.ViewPager内余白設定
            cardPager.setPageMargin(-(int) (activity.getTouchX() * 0.085));
            cardPager.setPadding(0, 0, 0, 0);
            // 9.ViewPager上でのタッチ離脱制御
            cardPager.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: the raw down point, the latest distances from it, and a 30 px
                // threshold for a vertical move.
                int downX, downY;
                int eventX, eventY;
                int allowableRange = 30;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // Distances use raw screen coordinates relative to ACTION_DOWN, so
                            // they are not thrown off when the pager itself moves.
                            eventX = Math.abs((int) event.getRawX() - downX);
                            eventY = Math.abs((int) event.getRawY() - downY);
                            // A mostly vertical drag beyond 30 px (say dx 10, dy 40) lets the
                            // pager's parent intercept and stops the scroll view's parent. A drag
                            // like dx 50, dy 20 keeps the gesture in the pager.
                            if (eventY > eventX && eventY > allowableRange) {
                                // 許容移動範囲以上の縦弾き
                                cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                                scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                // 許容移動範囲以内の横弾き
                                cardPager.getParent().requestDisallowInterceptTouchEvent(true);
                                scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release both interception locks are cleared, so the next gesture
                            // starts neutral.
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        default:
                            break;
                    }
                    // Returning false leaves the event to the pager's own handling; this listener
                    // only changes who may intercept.
                    return false;
                }
            });
            // 10.ページチェンジリスナー
            cardPager.setOnPageChangeListener(new GestureViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // カード変更時のボタン位置更新
                    updateCardPosition(cardPager, position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // 11.Viewを追加
            cardContainer.addView(cardPager);
            // The initial page comes from the activity and is set after the pager is attached to
            // the container.
            cardPager.setCurrentItem(activity.initialCardPosition);
            // 12.カード変更時の処理
            updateCardPosition(cardPager, cardPager.getCurrentItem());
        }
        // カードリストが作成されていない場合
        else {
            // 3.カード情報レイアウト
            // 背景画像
            String cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular.png";
            // memberRank is the user's stamp type and must be non-null. Any value not listed keeps
            // the regular card image.
            if (memberRank.equals("bronze")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze.png";
            } else if (memberRank.equals("silver")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver.png";
            } else if (memberRank.equals("gold")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold.png";
            } else if (memberRank.equals("platinum")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum.png";
            } else if (memberRank.equals("add1")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png";
            } else if (memberRank.equals("add2")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png";
            } else if (memberRank.equals("add3")) {
                cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png";
            }
            imgFile = new File(cardPath);
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // 画像が存在しない場合はリソースの会員証画像を使用
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.member_design_card);
            }
            if (this.activity.getAccelX() != 1.0f) {
                bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
            }
            drawable = new BitmapDrawable(getResources(), bitmap);
            //FrameLayoutを生成
            FrameLayout layout_envelope = new FrameLayout(getActivity());
            layout_envelope.setBackground(drawable);
            //Layout設定
            FrameLayout.LayoutParams layout_envelope_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_envelope_lp.gravity = Gravity.CENTER_HORIZONTAL;
            // The card sits directly under the header; its height is then added to contentHeight
            // for the next block.
            layout_envelope_lp.topMargin = (int) contentHeight;
            layout_envelope.setLayoutParams(layout_envelope_lp);
            //生成画像の高さを加算
            contentHeight += bitmap.getHeight();

            // アイコン生成
            val = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics) / activity.touchStartY);
            iconView = new ImageView(getActivity());
            // The icon has three sources. With iconFromServer false, the bundled icon is used. If
            // no profile, account or member icon flag is set, the shop icon is fetched through
            // imageLoader. Otherwise the user's icon URL is loaded with Glide.
            if (!activity.iconFromServer) {
                // リソースから取得
                Bitmap icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                if (this.activity.getAccelX() != 1.0f) {
                    icon_bitmap = CommonUtils.scaleBitmap(icon_bitmap, activity.getAccelX() * icon_bitmap.getWidth(), activity.getAccelX() * icon_bitmap.getHeight());
                }
                // 画像設定
                iconView.setImageBitmap(icon_bitmap);
            } else if (!activity.useProfileIcon && !activity.useAccountIcon && !activity.useMemberIcon) {
                // 店舗IDでサーバから取得
                String iconId = String.valueOf(RootActivityImpl.shopInfoData.getId());
                int shopDataId = 0;
                if (iconId != null && !iconId.equals("")) {
                    shopDataId = RootActivityImpl.shopInfoData.getId();
                }
                // Only a positive shop id starts a request; for id 0 or less, iconView is left
                // empty.
                if (shopDataId > 0) {
                    String condition = "id=" + iconId;
                    // The query is "id=" followed by the shop id; the result comes back through
                    // onImageReady, which ignores the key.
                    imageLoader.loadImage(this.activity, condition, iconId);
                }
            } else {
                // An empty icon URL leaves iconView empty, and getIconUrl must not return null
                // because equals() is called on it.
                if (!RootActivityImpl.userInfo.getIconUrl().equals("")) {
                    ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();

                    // 基準側のサイズ（20%）
                    int width = (int) (activity.getTouchX() * 0.2);
                    int height = width;
                    // ベーシック認証の設定
                    String basicUserNamePassword = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                    // 画像URL
                    String url = RootActivityImpl.userInfo.getIconUrl();
                    // ヘッダーの設定
                    LazyHeaders headerWithAC = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + basicUserNamePassword).build();

                    GlideUrl glideUrl = new GlideUrl(url, headerWithAC);
                    // skipMemoryCache(true) makes Glide skip its in-memory cache for this icon,
                    // and override resizes the result to the 20 % square.
                    Glide.with(activity.getApplicationContext()).load(glideUrl).skipMemoryCache(true).override(width, height).into(iconView);
                }
            }
            //Layout設定
            lp = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.2), (int) (activity.getTouchX() * 0.2));
            lp.gravity = Gravity.RIGHT;
            lp.rightMargin = val;
            lp.topMargin = (int) (activity.getTouchX() * 0.15);
            iconView.setLayoutParams(lp);
            layout_envelope.addView(iconView);

            // 4.レイアウト
            FrameLayout layout_side = new FrameLayout(getActivity());
            // The name strip is 0.925 × getTouchX wide and 0.06 × getTouchY high, placed 0.431 ×
            // getTouchX down the card.
            lp = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.925), (int) (activity.getTouchY() * 0.06));
            lp.gravity = Gravity.TOP;
            lp.leftMargin = (int) (activity.getTouchX() * 0.0357);
            lp.topMargin = (int) (activity.getTouchX() * 0.431);
            layout_side.setLayoutParams(lp);

            // テキストフィールド設定
            nameEdit = new EditText(getActivity());
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEdit.setTextSize(activity.getAccelX() * 18 / activity.touchStartY);
            nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            nameEdit.setLines(1);
            nameEdit.setBackground(null);
            // The field is prefilled only when the stored name is neither null nor empty.
            if (RootActivityImpl.userInfo.getName() != null && !RootActivityImpl.userInfo.getName().equals("")) {
                nameEdit.setText(RootActivityImpl.userInfo.getName());
            }
            nameEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is handled, so the matching key-up does not
                    // submit a second time.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            // キーボードを閉じる
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is closed with this field's window token before the
                            // name is saved.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            // 文字列取得
                            SpannableStringBuilder text = (SpannableStringBuilder) nameEdit.getText();
                            String s = nameEdit.getText().toString();
                            // テキストフィールド更新
                            nameEdit.setText(s);
                            RootActivityImpl.userInfo.setName(s);
                            Bundle bundle = new Bundle();
                            bundle.putString("NAME", s);
                            // ユーザ名更新
                            listener.sendEvent(tag, "update_name", bundle);
                            // Returning true consumes Enter, so no newline reaches the field;
                            // every other key returns false.
                            return true;
                        }
                    }
                    return false;
                }
            });
            lp = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.925), (int) (activity.getTouchY() * 0.08));
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = (int) (activity.getTouchX() * 0.2);
            // Only when getTouchX is exactly 480 does the field get a top margin, 480 × 0.01 =
            // 4.8, truncated to 4 px.
            if (activity.getTouchX() == 480) {
                lp.topMargin = (int) (activity.getTouchX() * 0.01);
            }
            nameEdit.setLayoutParams(lp);
            layout_side.addView(nameEdit);
            layout_envelope.addView(layout_side);
            //FrameLayoutにViewを追加
            cardContainer.addView(layout_envelope);

            // 5.仕切り線
            String linePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
            path = linePath;
            imgFile = new File(path);
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if (this.activity.getAccelX() != 1.0f) {
                // Dividers are stretched to getTouchX wide but keep their own height; the 2 px
                // layout height and FIT_XY then squash them to a 2 px line.
                bitmap = CommonUtils.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
            }
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            lp.topMargin = (int) contentHeight;
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            cardContainer.addView(imageView);
            contentHeight += 2;

            // 6.バーコード画像
            //FrameLayoutを生成(背景色変更用のレイヤー)
            FrameLayout layout_barcode = new FrameLayout(getActivity());
            // The white band is getTouchX wide and 0.35 × getTouchX high, which is 378 px at 1080,
            // and contentHeight grows by the same amount.
            lp = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.35));
            lp.topMargin = (int) contentHeight;
            layout_barcode.setLayoutParams(lp);
            layout_barcode.setBackgroundColor(Color.WHITE);
            //高さを加算
            contentHeight += activity.getTouchX() * 0.35;

            // 会員番号セット
            int userId = RootActivityImpl.userInfo.getUserNumber();
            // %1$07d zero-pads to seven digits, so 1234 becomes "0001234"; a number longer than
            // seven digits is printed in full.
            memberNumberText = String.format("%1$07d", userId);
            // バーコード文字列
            String code = memberNumberText;
            // ImageView生成
            ImageView view = new ImageView(getActivity());
            // ImageViewに画像作成セット
            try {
                // バーコード種別処理
                BarcodeFormat barcodeFormat = null;
                int barcodeId = -1;
                // An active activity forces EAN-13 whatever barcodeType says. An unknown
                // barcodeType leaves the id at -1, which the next switch maps to Code128.
                if (activity.isActive) {
                    barcodeId = 1;
                } else {
                    switch (barcodeType) {
                        // 0.Code128
                        case "0":
                            barcodeId = 0;
                            break;
                        // 1.EAN13
                        case "1":
                            barcodeId = 1;
                            break;
                        // 2.Codabar
                        case "2":
                            barcodeId = 2;
                            break;
                        // 3.Code39
                        case "3":
                            barcodeId = 3;
                            break;
                    }
                }
                // 種別でバーコード形式を切替
                switch (barcodeId) {
                    case 0:
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                    case 1:
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;
                    case 2:
                        // Codabar is the only format whose text is changed first, by wrapping it
                        // in A guards.
                        code = normalizeCodabarText(code);
                        barcodeFormat = BarcodeFormat.CODABAR;
                        break;
                    case 3:
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;
                    default:
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                }

                // バーコードを取得
                Bitmap bm = createBarcodeBitmap(code, barcodeFormat, 700 * 2 + 50, 250);
                // 生成できなかった場合はCode128で再生成
                if (bm == null) {
                    // If the retry with Code128 also fails, bm is null, and setImageBitmap(null)
                    // leaves the view blank.
                    bm = createBarcodeBitmap(code, BarcodeFormat.CODE_128, 700 * 2 + 50, 250);
                }
                view.setImageBitmap(bm);
            } catch (WriterException e) {
            }
            //ImageViewのレイアウト調整
            lp = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.15)
            );
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            // The barcode image sits 0.055 × getTouchX down inside the band and is 0.15 ×
            // getTouchX high.
            lp.topMargin = (int) (activity.getTouchX() * 0.055);
            view.setLayoutParams(lp);
            //FrameLayoutにImageViewを追加
            layout_barcode.addView(view);

            // クリックイベント
            layout_barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lock is only set after show(), and this handler never clears it.
                    if (!clickLocked) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        memberTypeDialog = BarcodePopupFragment.newInstance();
                        // データ
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", "MEMBER");
                        memberTypeDialog.setArguments(bundle);
                        memberTypeDialog.show(ft, "Tag");
                        // clickLocked blocks repeat taps until the barcode popup clears it on
                        // close.
                        clickLocked = true;
                    }
                }
            });

            // 会員IDと文字
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // The number row is pinned to the bottom centre of the band, with a top margin of 0.21
            // × getTouchX.
            layout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            //Layout設定
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            lp.topMargin = (int) (activity.getTouchX() * 0.21);
            layout.setLayoutParams(lp);

            //TextViewを生成
            // No.
            TextView numberLabel = new TextView(getActivity());
            numberLabel.setText("NO. ");
            numberLabel.setGravity(Gravity.BOTTOM);
            // The label and the digits both scale by getAccelX / touchStartY, from 14 sp and 26
            // sp.
            numberLabel.setTextSize(activity.getAccelX() * 14 / activity.touchStartY);
            numberLabel.setTextColor(Color.rgb(14, 14, 14));
            layout.addView(numberLabel);
            // 数字
            TextView numberText = new TextView(getActivity());
            numberText.setText(memberNumberText);
            numberText.setTextSize(activity.getAccelX() * 26 / activity.touchStartY);
            numberText.setTextColor(Color.rgb(14, 14, 14));
            numberText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            numberText.setMaxLines(1);
            layout.addView(numberText);
            //View追加
            layout_barcode.addView(layout);
            //FrameLayoutにViewを追加
            cardContainer.addView(layout_barcode);

            // 7.仕切り線
            path = linePath;
            imgFile = new File(path);
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if (this.activity.getAccelX() != 1.0f) {
                bitmap = CommonUtils.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
            }
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            lp.topMargin = (int) contentHeight;
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            cardContainer.addView(imageView);
            contentHeight += 2;

            //==============================セカンダリ会員証==========================================
            if (!this.membershipNumber.equals("")) {
                //FrameLayoutを生成(余白用のレイヤー)
                FrameLayout layout6 = new FrameLayout(getActivity());
                //レイアウト調整
                lp = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.06));
                // This spacer starts the secondary block, which is drawn only when
                // membershipNumber is non-empty.
                lp.gravity = Gravity.TOP;
                lp.topMargin = (int) contentHeight;
                layout6.setLayoutParams(lp);
                // Viewを追加
                cardContainer.addView(layout6);
                // Worked stack at getTouchX 1080, header 200 px and card 600 px: 800, plus a
                // divider 802, plus the band 1180, plus a divider 1182, plus this 0.06 spacer,
                // which is 64.8, giving 1246.8.
                contentHeight += activity.getTouchX() * 0.06;

                // 仕切り線
                path = linePath;
                imgFile = new File(path);
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (this.activity.getAccelX() != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
                }
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmap);
                lp.topMargin = (int) contentHeight;
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                cardContainer.addView(imageView);
                contentHeight += 2;


                //FrameLayoutを生成(背景色変更用のレイヤー)
                FrameLayout layout9 = new FrameLayout(getActivity());
                // The secondary band uses the same size as the primary one, so the stack grows by
                // another 378 px at 1080.
                lp = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.35));
                lp.gravity = Gravity.TOP;
                lp.topMargin = (int) contentHeight;
                layout9.setLayoutParams(lp);
                layout9.setBackgroundColor(Color.WHITE);
                //高さを加算
                contentHeight += activity.getTouchX() * 0.35;

                // 会員番号セット
                code = this.membershipNumber;
                // ImageView生成
                ImageView view2 = new ImageView(getActivity());

                //ImageViewに画像作成セット
                try {
                    // バーコード種別処理
                    BarcodeFormat barcodeFormat = null;
                    int barcodeId = -1;
                    // Format selection repeats the primary rules, but the encoded text is
                    // membershipNumber instead of the padded user number.
                    if (activity.isActive) {
                        barcodeId = 1;
                    } else {
                        switch (barcodeType) {
                            // 0.Code128
                            case "0":
                                barcodeId = 0;
                                break;
                            // 1.EAN13
                            case "1":
                                barcodeId = 1;
                                break;
                            // 2.Codabar
                            case "2":
                                barcodeId = 2;
                                break;
                            // 3.Code39
                            case "3":
                                barcodeId = 3;
                                break;
                        }
                    }
                    // 種別でバーコード形式を切替
                    switch (barcodeId) {
                        case 0:
                            barcodeFormat = BarcodeFormat.CODE_128;
                            code = this.membershipNumber;
                            break;
                        case 1:
                            barcodeFormat = BarcodeFormat.EAN_13;
                            code = this.membershipNumber;
                            break;
                        case 2:
                            code = this.membershipNumber;
                            code = normalizeCodabarText(code);
                            barcodeFormat = BarcodeFormat.CODABAR;
                            break;
                        case 3:
                            barcodeFormat = BarcodeFormat.CODE_39;
                            code = this.membershipNumber;
                            break;
                        default:
                            barcodeFormat = BarcodeFormat.CODE_128;
                            code = this.membershipNumber;
                            break;
                    }
                    // バーコードを取得
                    Bitmap bm = createBarcodeBitmap(code, barcodeFormat, 700 * 2 + 50, 250);
                    // 生成できなかった場合はCode128で再生成
                    if (bm == null) {
                        bm = createBarcodeBitmap(code, BarcodeFormat.CODE_128, 700 * 2 + 50, 250);
                    }
                    view2.setImageBitmap(bm);
                } catch (WriterException e) {
                }
                //ImageViewのレイアウト調整
                lp = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.15)
                );
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.topMargin = (int) (activity.getTouchX() * 0.055);
                view2.setLayoutParams(lp);
                //FrameLayoutにImageViewを追加
                layout9.addView(view2);

                // クリックイベント
                layout9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!clickLocked) {
                            // Here the lock is set before the dialog is created, and the dialog
                            // receives the number and POSITION 1.
                            clickLocked = true;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            membershipNumberDialog = BarcodeDialogFragment.newInstance();
                            // データ
                            Bundle bundle = new Bundle();
                            bundle.putString("MEMBERSHIP_NUMBER", membershipNumber);
                            bundle.putInt("POSITION", 1);
                            membershipNumberDialog.setArguments(bundle);
                            membershipNumberDialog.show(ft, "Tag");
                        }
                    }
                });

                // 会員IDと文字
                LinearLayout layout2 = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout2.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
                lp.topMargin = (int) (activity.getTouchX() * 0.21);
                layout2.setLayoutParams(lp);
                // No.
                numberLabel = new TextView(getActivity());
                numberLabel.setText("NO. ");
                // Unlike the primary row, sizes here are dip divided by touchStartY, with no
                // getAccelX factor.
                numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (14) / activity.touchStartY);
                numberLabel.setGravity(Gravity.BOTTOM);
                numberLabel.setTextColor(Color.rgb(14, 14, 14));
                layout2.addView(numberLabel);

                // 数字
                TextView secondaryNumberText = new TextView(getActivity());
                // The raw membership number is shown without zero padding.
                secondaryNumberText.setText(this.membershipNumber);
                secondaryNumberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (26) / activity.touchStartY);
                secondaryNumberText.setTextColor(Color.rgb(14, 14, 14));
                secondaryNumberText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                secondaryNumberText.setMaxLines(1);
                layout2.addView(secondaryNumberText);
                //View追加
                layout9.addView(layout2);
                cardContainer.addView(layout9);

                // 仕切り線
                path = linePath;
                imgFile = new File(path);
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (this.activity.getAccelX() != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
                }
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmap);
                lp.topMargin = (int) contentHeight;
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                cardContainer.addView(imageView);
                // This is the last divider of the secondary block; once it is drawn, the scan
                // button is turned off for this build.
                contentHeight += 2;

                //=================================================================================
                showScanButton = false;
            }
        }

        //===========================   ボタン表示   ================================================
        //ボタンが表示されるコンテナ生成
        buttonContainer = new LinearLayout(getActivity());
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        // The container gets an opaque background so it hides whatever sits beneath it in the
        // frame.
        buttonContainer.setBackgroundColor(Color.rgb(242, 240, 235));
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The default is 1.25 × getTouchX. Static mode uses 1.6 with a secondary number or 1.2
        // without, and a non-fixed setting overrides both.
        lp.topMargin = (int) (activity.getTouchX() * 1.25);
        if (!activity.cartDirty) {
            if (!membershipNumber.equals("")) {
                lp.topMargin = (int) (activity.getTouchX() * 1.6);
            } else {
                lp.topMargin = (int) (activity.getTouchX() * 1.2);
            }

        }
        // 位置固定でない場合
        if (!RootActivityImpl.appSettings.isButtonPositionFixed()) {
            //表示位置によって上部マージンを変える
            if (currentPosition == getStartIndex()) {
                lp.topMargin = (int) (activity.getTouchX() * 0.86);
            } else {
                lp.topMargin = (int) (activity.getTouchX() * 1.25);
            }
        }
        buttonContainer.setLayoutParams(lp);

        //-----------   バーコード　　start ------------------
        if (showScanButton) {
            // スキャンボタン
            String scanButtonPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-scan.png";
            File scanImgFile = new File(scanButtonPath);
            Bitmap scanButtonBitmap = BitmapFactory.decodeFile(scanImgFile.getAbsolutePath());
            if (this.activity.getAccelX() != 1.0f) {
                scanButtonBitmap = CommonUtils.scaleBitmap(scanButtonBitmap, activity.getAccelX() * scanButtonBitmap.getWidth(), activity.getAccelX() * scanButtonBitmap.getHeight());
            }
            // The local bitmap is updated to each button image so the delete button can fall back
            // to the last one decoded.
            bitmap = scanButtonBitmap;
            ImageView scanButton = new ImageView(getActivity());
            scanButton.setImageBitmap(scanButtonBitmap);
            //ImageViewのレイアウト調整
            int height = scanButtonBitmap.getHeight();
            LinearLayout.LayoutParams scanButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            scanButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            scanButtonParams.bottomMargin = (int) (activity.getTouchX() * 0.05);
            scanButton.setLayoutParams(scanButtonParams);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.clearBackFlag();
                    // If the activity is not active and the input-barcode flag is on,
                    // "move_member_barcode" is logged; otherwise "move_barcode" is logged.
                    if (!activity.isActive && openBarcodeInput) {
                        activity.logEvent(tag, "move_member_barcode", null);
                    } else {
                        activity.logEvent(tag, "move_barcode", null);
                    }
                }
            });
            buttonContainer.addView(scanButton);
        }

        //-----------   バーコード  end   ------------------

        //-----------   タイムライン　　start ------------------

        if (showTimeline) {
            // タイムラインボタン
            String timelinePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_timeline.png";
            File timelineFile = new File(timelinePath);
            Bitmap timelineBitmap = BitmapFactory.decodeFile(timelineFile.getAbsolutePath());
            if (this.activity.getAccelX() != 1.0f) {
                timelineBitmap = CommonUtils.scaleBitmap(timelineBitmap, activity.getAccelX() * timelineBitmap.getWidth(), activity.getAccelX() * timelineBitmap.getHeight());
            }
            // After this, the timeline image becomes the delete button's fallback if no locale
            // matches.
            bitmap = timelineBitmap;
            timelineButton = new ImageView(getActivity());
            timelineButton.setImageBitmap(timelineBitmap);
            //ImageViewのレイアウト調整
            int height = timelineBitmap.getHeight();
            LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            Lp.gravity = Gravity.CENTER_HORIZONTAL;
            Lp.bottomMargin = (int) (activity.getTouchX() * 0.05);
            timelineButton.setLayoutParams(Lp);

            timelineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.clearBackFlag();
                    // A tap sends "update_timeline" through the activity after clearBackFlag.
                    activity.sendEvent(tag, "update_timeline", null);
                }
            });
            buttonContainer.addView(timelineButton);
        }

        //-----------   タイムライン　　end  ------------------

        //-----------   カード削除ボタン　　start ------------------
        if (showDeleteButton && activity.cartDirty) {
            // 該当するロケールがない場合は直前の画像のまま
            Bitmap deleteBitmap = bitmap;
            // The default locale string, such as "ja_JP", is tested with contains, and "ja" is
            // tested before "en".
            if (Locale.getDefault().toString().contains("ja")) {
                // 画像取得
                deleteBitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_delete_card_jp);
            } else if (Locale.getDefault().toString().contains("en")) {
                // 画像取得
                deleteBitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_delete_card_en);
            }
            // 画像拡大率
            if (this.activity.getAccelX() != 1.0f) {
                // The chosen image is scaled the same way as the other buttons, and its height
                // sets the button's height.
                deleteBitmap = CommonUtils.scaleBitmap(deleteBitmap, activity.getAccelX() * deleteBitmap.getWidth(), activity.getAccelX() * deleteBitmap.getHeight());
            }
            // Viewに画像セット
            deleteButton.setImageBitmap(deleteBitmap);
            //Layout設定
            int height = deleteBitmap.getHeight();
            LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            Lp.gravity = Gravity.CENTER_HORIZONTAL;
            Lp.bottomMargin = (int) (activity.getTouchX() * 0.05);
            deleteButton.setLayoutParams(Lp);

            // カード削除
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog shows only while clickLocked is false; this handler does not set
                    // the lock itself.
                    if (!clickLocked) {
                        // タイトル
                        String title = resources.getString(R.string.dialog_confirm_title);
                        // メッセージ
                        String message = resources.getString(R.string.dialog_confirm_member);
                        // OKボタンテキスト
                        final String btnTxtOK = resources.getString(R.string.dialog_button_delete);
                        // Cancelボタンテキスト
                        final String btnTxtCancel = resources.getString(R.string.dialog_button_cancel);
                        // ダイアログインスタンス生成
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // ダイアログにタイトルを設定
                        builder.setTitle(title);
                        // ダイアログにメッセージを設定
                        builder.setMessage(message);
                        // キャンセルボタンの設定
                        builder.setNegativeButton(btnTxtCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // OKボタンの設定
                        builder.setPositiveButton(btnTxtOK, new DialogInterface.OnClickListener() {
                            // OK sends the title of the card at currentPosition as
                            // "delete_membership_number", shows progress, dismisses, and sets
                            // brightness 0. The button is hidden on the start index, where
                            // buildCardList puts the member's own card when it adds one.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // データ
                                String membershipNumber = cards.get(currentPosition).getTitle();
                                // カード削除処理
                                activity.sendEvent("MemberCardNewFragment", "delete_membership_number", membershipNumber);
                                activity.showProgress(true);
                                dialog.dismiss();
                                activity.setScreenBrightness(0);
                            }
                        });
                        // ダイアログの作成
                        Dialog dialog = builder.create();
                        // ボタンのレイアウト設定
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // The buttons are found only once the dialog is shown; each one
                                // present gets weight 1 and a single line so they share the row
                                // equally.
                                AlertDialog d = (AlertDialog) dialog;
                                //OKボタン
                                Button btnPositive = d.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (btnPositive != null) {
                                    LinearLayout.LayoutParams layoutParams =
                                            (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnPositive.setLayoutParams(layoutParams);
                                    btnPositive.setSingleLine();
                                }
                                //中立ボタン
                                Button btnNeutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (btnNeutral != null) {
                                    LinearLayout.LayoutParams layoutParams =
                                            (LinearLayout.LayoutParams) btnNeutral.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnNeutral.setLayoutParams(layoutParams);
                                    btnNeutral.setSingleLine();
                                }
                                //Cancelボタン
                                Button btnNegative = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (btnNegative != null) {
                                    LinearLayout.LayoutParams layoutParams =
                                            (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnNegative.setLayoutParams(layoutParams);
                                    btnNegative.setSingleLine();
                                }
                            }
                        });
                        // キャンセルタッチ・BACKキーでキャンセル不可に設定
                        dialog.setCancelable(false);
                        // ダイアログの表示
                        dialog.show();
                    }
                }
            });
            // The delete button is added only in pager mode with the flag on, although it was
            // created earlier either way.
            buttonContainer.addView(deleteButton);
        }
        //-----------   カード削除ボタン end  ------------------

        // View追加
        cardContainer.addView(buttonContainer);

        // クリックカウントリセット
        activity.clearBackFlag();
    }

    // サーバから取得したアイコン画像の設定
    @Override
    public void onImageReady(Bitmap bitmap, String imageKey) {
        // A null bitmap is ignored, so a failed load leaves iconView as it was.
        if (bitmap != null) {
            // 画像サイズの調整
            float size = (int) (activity.getTouchX() * 0.3);
            // The image is fitted inside a square of 0.3 × getTouchX while keeping its aspect
            // ratio: with getTouchX 1000 the square is 300, a 600×400 image gives ratios 0.5 and
            // 0.75, and the smaller one yields 300×200.
            float widthRatio = size / bitmap.getWidth();
            float heightRatio = size / bitmap.getHeight();
            float ratio = Math.min(widthRatio, heightRatio);

            // 画像
            float imageWidth = ratio * bitmap.getWidth();
            float imageHeight = ratio * bitmap.getHeight();

            Bitmap adjustImage = null;
            adjustImage = CommonUtils.scaleBitmap(bitmap, imageWidth, imageHeight);
            iconView.setImageBitmap(adjustImage);
        }
    }

    /**************************************************************
     * 【機　能】	カードリストの再作成
     **************************************************************/
    public void reloadCards() {
        // Layoutコンテナの子Viewを削除
        cardContainer.removeAllViews();
        // ローディング表示
        activity.showProgress(true);
        // 会員リスト設定
        copyMemberList();
        // 画面更新用スレッド実行
        new Thread(this).start();
    }

    /**************************************************************
     * 【機　能】	カードリストの更新　既存のリストのアイテムを入れ替える
     **************************************************************/
    public void updateCardItems() {

        // 表示位置
        int startIndex = getStartIndex() == 0 ? 1 : 0;

        // startIndex shifts userInfo indexes past the member's own card when it sits at 0: with
        // cards [own, A, B], userInfo card 0 updates cards[1].
        for (int i = 0; i < RootActivityImpl.userInfo.getCards().size(); i++) {
            // 位置
            int pos = i + startIndex;
            // 最大数チェック
            if (pos >= cards.size()) {
                // Updating stops at the end of cards, so extra userInfo cards are ignored rather
                // than added.
                break;
            }
            // Only menu keys are copied; every other field of the displayed cards keeps its old
            // value.
            cards.get(pos).setMenuKey(RootActivityImpl.userInfo.getCards().get(i).getMenuKey());
        }
        // 更新
        cardAdapter.refresh();
        // cardAdapter must be set, which means a pager-mode build has run, before this method is
        // called.
        activity.showProgress(false);
    }

    /**************************************************************
     * 【機　能】	会員リストのコピー
     **************************************************************/
    public void copyMemberList() {
        // A new list replaces activity.memberList each time, so earlier entries never accumulate.
        activity.memberList = new ArrayList<>();
        // お気に入りをクリアする
        SessionPrefs.getInstance(this.getContext()).setFavouriteShop("");
        // The favourite shop is cleared before this null check, so it is reset even when there are
        // no cards.
        if (RootActivityImpl.userInfo.getCards() == null) {
            return;
        }
        int cnt = RootActivityImpl.userInfo.getCards().size();

        for (int i = 0; i < cnt; i++) {
            // Card references are copied, so the activity's list shares MenuItem2 objects with
            // userInfo.
            this.activity.memberList.add(RootActivityImpl.userInfo.getCards().get(i));
        }
    }

    /**************************************************************
     * 【機　能】	Adapter取得
     * 【引　数】    None
     **************************************************************/
    public MemberCardAdapter getCardAdapter() {
        // Returns null until a pager-mode build has created the adapter.
        return cardAdapter;
    }

    // Fragment生成時の処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is used to label events sent from this fragment's handlers.
        tag = "MemberCardNewFragment";
        // 基本設定
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();
        // バーコード種別
        barcodeType = RootActivityImpl.appSettings.getBarcodeType();
        // Fragmentが再利用されている場合は処理しない
        if (savedInstanceState != null) {
            // On restore the method returns before showing progress, so only a fresh creation
            // displays the loader.
            return;
        }
        // ローディング表示
        activity.showProgress(true);
    }

    // 画面構成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and the delayed build started only when there is no saved state or
        // no existing rootView; otherwise the existing rootView is returned as it is.
        if (savedInstanceState == null || rootView == null) {
            // It is inflated without a parent; onDestroyView later detaches it so it can be
            // attached again.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
            imageLoader = new PalletImageManager(this.getActivity());
            imageLoader.setCallback(this);
            // カード画面の背景色
            rootView.setBackgroundColor(Color.rgb(243, 240, 235));
            // 画面表示用スレッド開始
            new Thread(this).start();
        }
        // 画面名設定
        if (activity != null) {
            // Screen tracking runs on every view creation, including reuse of an existing
            // rootView.
            activity.trackScreen(title);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            // Clearing rootView makes a build still waiting in run() skip its work and only hide
            // the progress.
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the parent detaches the view.
        activity.memberCardShown = false;
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // The retained rootView is removed from its old parent so a later onCreateView can
                // return it to a new container.
                parent.removeView(rootView);
            }
        }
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
            // Each resume resets the activity's retry count and its last category and subcategory.
            activity.retryCount = 1;
            activity.lastCategory = "";
            activity.lastSubCategory = "";

            if (activity.bottomMenuFragment != null) {
                // ボトムメニューのボタン設定
                if (activity.bottomMenuFragment != null) {
                    // The bottom menu gets icon and action 0 on the left and 2 on the right, but
                    // only when that fragment exists.
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
                // ヘッダーの表示
                activity.setHeaderVisible(true);
            }
            if(activity.footerFragment != null){
                // The footer has all items selected and is then hidden while this screen is shown.
                activity.footerFragment.selectAll();
                activity.setFooterFragmentVisible(false);
            }
            // The member list is copied again on every resume, which also clears the favourite
            // shop each time.
            copyMemberList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**************************************************************
     * 【機　能】	Runnable
     **************************************************************/
    @Override
    public void run() {
        // 0.4秒待機してからメインスレッドで画面構築
        try {
            // The wait runs on the background thread, so the main thread is not blocked.
            Thread.sleep(400);
            Handler mainThreadHandler =
                    new Handler(Looper.getMainLooper());
            // Views can only be built on the main thread, so the build is posted to the main
            // looper's Handler.
            mainThreadHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // rootView is null once onDestroy has run, so only the progress is
                            // hidden and nothing is built.
                            if (rootView == null) {
                                if (activity != null) {
                                    activity.showProgress(false);
                                }
                                return;
                            }
                            // カード画面表示処理
                            buildCardLayout();
                            // ローディングを非表示に設定
                            activity.showProgress(false);
                            // ヘッダーの表示
                            if (activity != null && activity.bottomMenuFragment != null) {
                                // The header is shown again only when the bottom menu fragment
                                // exists, as in onResume.
                                activity.setHeaderVisible(true);
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }
}
