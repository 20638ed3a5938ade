/*
 * Builds the swipeable pages of a member-card pager, one page per entry in the member list, each
 * showing a card background, an optional shop icon, an optional editable name field, a barcode and
 * the card number. Each call to instantiateItem inflates a fresh page, reads sizes and flags from
 * the hosting RootActivityImpl, and picks one "last" page that shows the user's own card data
 * while other pages show the data of their member entry. The barcode is drawn with ZXing through
 * encodeBarcode, falling back to CODE_128 when the chosen format fails. Tapping a barcode opens a
 * BarcodeDialogFragment, guarded by the shared dialogOpen flag, which the host must reset through
 * setDialogOpen.
 */
package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.BasePagerAdapter;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.fragment.BarcodeDialogFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.MenuItem2;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * 会員証一覧表示用アダプタ
 */
public class MemberCardAdapter extends BasePagerAdapter {

    /**
     * Hosting activity, cast from the constructor's context; supplies screen-based sizes
     * (getTouchX, getAccelX), user info, app settings and the feature flags read while building
     * pages.
     */
    RootActivityImpl activity;

    private Context context;

    /**
     * Backing list of pages; its size is the page count and its order decides which index counts
     * as the last page.
     */
    private ArrayList<MenuItem2> members;
    /**
     * Overwritten on every instantiateItem call, so it holds the entry of the most recently built
     * page, not of the page on screen.
     */
    MenuItem2 currentMember;

    private LayoutInflater inflater;

    /** 端末情報取得用引数 */
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Shop icon bitmap, decoded again for each last page that shows an icon.
     */
    Bitmap defaultIcon;
    /**
     * Tier string from user info, read again per page; it selects which card background image file
     * is used.
     */
    String memberTier;
    String memberNumber;
    /**
     * Starts as "0", which matches none of the branches in instantiateItem and so means CODE_128
     * until the settings value is read.
     */
    String barcodeType = "0";

    /**
     * Most recent barcode dialog shown by a tap on any page's barcode frame.
     */
    BarcodeDialogFragment barcodeDialog;

    // 二重表示防止フラグ
    public boolean dialogOpen = false;

    /**
     * Built pages keyed by position; filled in instantiateItem and cleared in destroyItem.
     */
    SparseArray<View> cachedViews = new SparseArray<>();

    String pendingValue = "";
    String pendingLabel = "";

    /**
     * Caches the child views of one inflated page so instantiateItem can look each one up once.
     */
    class CardViewHolder {
        FrameLayout cardFrame;
        FrameLayout memberCard;
        ImageView cardImage;
        ImageView memberIcon;
        FrameLayout inputNameFrame;
        ImageView borderImage;
        TextView appNameText;
        FrameLayout barcodeFrame;
        ImageView barcodeImage;
        LinearLayout userIdFrame;

        /**
         * Looks up every child view of a page; each id must exist in the page layout or the field
         * stays null.
         */
        CardViewHolder(View itemView) {
            cardFrame = itemView.findViewById(R.id.frame_card);
            memberCard = itemView.findViewById(R.id.member_card);
            cardImage = itemView.findViewById(R.id.img_card);
            memberIcon = itemView.findViewById(R.id.icon_member);
            inputNameFrame = itemView.findViewById(R.id.frame_input_name);
            borderImage = itemView.findViewById(R.id.img_border);
            appNameText = itemView.findViewById(R.id.txt_app_name);
            barcodeFrame = itemView.findViewById(R.id.frame_barcode);
            barcodeImage = itemView.findViewById(R.id.img_barcode);
            userIdFrame = itemView.findViewById(R.id.frame_user_id);
        }
    }

    /**
     * コンストラクタ
     */
    public MemberCardAdapter(Context context, ArrayList<MenuItem2> members){

        // The context must be a RootActivityImpl, since it is cast to one a few lines below and a
        // ClassCastException is thrown otherwise.
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;

        activity = (RootActivityImpl)context;

        //端末情報取得
        resources = context.getResources();
        // Display metrics are read once here and kept for the adapter's lifetime.
        displayMetrics = activity.getResources().getDisplayMetrics();
    }

    // ページごとの幅
    @Override
    public float getPageWidth(int position) {
        // 1f makes each page fill the whole pager width, so one card shows at a time.
        return(1f);
    }

    /**
     * ページ数を返す
     */
    @Override
    public int getCount() {
        // One page per member entry; an empty list gives a pager with no pages.
        return this.members.size();
    }

    /**
     * ビューとオブジェクトが一致するかを返す
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are returned as their own key objects from instantiateItem, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every page is destroyed and rebuilt whenever
        // notifyDataSetChanged runs, which lets card data changes show up.
        return -2;
    }

    /**
     * ビューの生成
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // A fresh view is inflated for each page and no recycled view is passed in, so the tag is
        // null here and a new holder is always created.
        View view = inflater.inflate(R.layout.page_list_member_card_new, container, false);
        CardViewHolder holder = (CardViewHolder) view.getTag();
        if (holder == null) {
            holder = new CardViewHolder(view);
            // The tag stores the position rather than the holder.
            view.setTag(position);
        }

        // カレントメニューアイテム作成
        currentMember = members.get(position);

        // 最後のページを判定
        int lastPosition = activity.regularCardFirst ? 0 : members.size() >= 2 ? members.size() - 1 : 0;

        // 会員情報
        memberTier = activity.userInfo.getStampType();
        //バーコード種別
        barcodeType = activity.appSettings.getBarcodeType();

        // 会員証画像取得
        String bg_img_url = SessionPrefs.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular_2.png";
        // Each known tier replaces the regular background file name with its own; an unknown tier
        // keeps the regular image. A null tier throws at equals.
        if (memberTier.equals("bronze")) {
            // ブロンス
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze_2.png";
        } else if (memberTier.equals("silver")) {
            // シルバー
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver_2.png";
        } else if (memberTier.equals("gold")) {
            // ゴールド
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold_2.png";
        } else if (memberTier.equals("platinum")) {
            // プラチナ
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum_2.png";
        } else if (memberTier.equals("add1")) {
            // ADDITIONAL1
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png";
        } else if (memberTier.equals("add2")) {
            // ADDITIONAL2
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png";
        } else if (memberTier.equals("add3")) {
            // ADDITIONAL3
            bg_img_url = SessionPrefs.getInstance(
                    activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png";
        }


        // 会員証画像をファイルから取得
        Bitmap bgBitmap = BitmapFactory.decodeFile(new File(bg_img_url).getAbsolutePath());
        // 画像が存在しない場合はリソースの会員証画像を使用
        if (bgBitmap == null) {
            // Falls back to the bundled card image when the built path has no decodable file.
            bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.member_design_card);
        }
        // Scales by the activity's size factor so the card keeps its proportion on other screens;
        // a factor of 1 skips the extra bitmap.
        if (activity.getAccelX() != 1) {
            // 会員証画像をスケーリング
            bgBitmap = CommonUtils.scaleBitmap(bgBitmap,
                    bgBitmap.getWidth() * activity.getAccelX(),
                    bgBitmap.getHeight() * activity.getAccelX());
        }
        // The size after scaling is kept so a design card below can be scaled to the same size.
        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false stops density scaling on decode, so the design card is scaled only once,
        // by hand, to bgWidth by bgHeight.
        options.inScaled = false;

        // 会員証のデザインを取得
        // 設定変更フラグがtrueの場合に会員証デザインを設定
        if(activity.userInfo.isDesignCard()) {

            // 手動でスケーリング
            bgBitmap =
                    CommonUtils.scaleBitmap(
                            BitmapFactory.decodeResource(
                                    resources, R.drawable.member_design_card, options),
                            (double) bgWidth,
                            (double) bgHeight);
        }

        // カードの定義
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The outer frame wraps its content so its size follows the card image.
        holder.cardFrame.setLayoutParams(fParams);

        fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The card sits 2% of the touch width below the top, for example 21 pixels when getTouchX
        // is 1080.
        fParams.topMargin = (int) (((double) activity.getTouchX()) * 0.02);
        holder.memberCard.setLayoutParams(fParams);

        // カード画像をセット
        RoundedBitmapDrawable dr;
        // Wrapping the bitmap in a rounded drawable lets design cards get rounded corners; other
        // cards keep a radius of 0.
        dr = RoundedBitmapDrawableFactory.create(
                resources,
                bgBitmap
        );

        // 設定変更フラグがtrueの場合に会員証デザインを設定
        if(activity.userInfo.isDesignCard()) {
            // 画像をラウンド
            int cornerRadius = (int) ((double) activity.getTouchX() * 0.027);
            // Narrow screens get a larger ratio: 1080 gives 1080 × 0.027 = 29 pixels, while 540
            // gives 540 × 0.034 = 18 pixels.
            if(activity.getTouchX() <= 540f){
                cornerRadius = (int) ((double) activity.getTouchX() * 0.034);
            }
            dr.setCornerRadius(cornerRadius);
        }

        holder.cardImage.setImageDrawable(dr);

        // カードの画像の定義
        bgWidth = bgBitmap.getWidth();
        bgHeight = bgBitmap.getHeight();
        // The image view is sized to the final bitmap size, so the card shows at its pixel size
        // after any scaling.
        fParams = new FrameLayout.LayoutParams(bgWidth, bgHeight);
        fParams.gravity = Gravity.CENTER_HORIZONTAL;
        holder.cardImage.setLayoutParams(fParams);

        // 設定変更フラグがtrueの場合はアイコンを非表示
        if(!activity.userInfo.isDesignCard()){
            // 店舗のアイコンを表示
            if (position == lastPosition){
                // Icon only on the last page of non-design cards; every other page leaves
                // memberIcon empty.
                defaultIcon = BitmapFactory.decodeResource (
                        context.getResources(),
                        R.drawable.icon);

                // アイコン画像のダウンロード
                if (activity.iconDownloadEnabled) {

                    // When no course icon, image, logo or bike-shop search flag is set, the icon
                    // comes from the current shop's icon file id; otherwise the search shop's
                    // first image URL is used.
                    if (!activity.useCourseIcon && !activity.useCourseImage && !activity.useCourseLogo &&
                            !activity.isBikeShopSearchContainer) {

                        // The id turned into text becomes the final path segment of the image
                        // request URL.
                        String pictureUrl = String.valueOf(activity.currentShop.getIconFilesId());

                        // アイコンのサイズを端末サイズに変換
                        if (activity.getAccelX() != 1) {
                            // アイコン画像をスケーリング
                            defaultIcon =
                                    CommonUtils.scaleBitmap(defaultIcon,
                                            defaultIcon.getWidth() * activity.getAccelX(),
                                            defaultIcon.getHeight() * activity.getAccelX());
                        }

                        // Default icon size after scaling.
                        int defaultWidth = defaultIcon.getWidth();
                        int defaultHeight = defaultIcon.getHeight();

                        // ロゴIDが0の場合はデフォルトアイコンをセット
                        int logoId = (pictureUrl != null && !pictureUrl.equals(""))
                                ? activity.currentShop.getIconFilesId() : 0;

                        // Id 0 shows the bundled icon and makes no network request.
                        if (logoId == 0) {
                            holder.memberIcon.setImageBitmap(defaultIcon);
                        } else {
                            // Builds an HTTP Basic Authorization value from the configured user id
                            // and password joined by a colon, Base64 without line breaks.
                            String auth = Base64.encodeToString((AppConfig.getInstance().
                                    getUserId() + ":" + AppConfig.getInstance().
                                    getUserPass()).getBytes(), Base64.NO_WRAP);

                            // Glide loads the icon at 20% of the touch width square, for example
                            // 216 pixels at 1080.
                            int iconSize = (int) ((double) activity.getTouchX() * 0.2);

                            String serviceBaseUrl = AppConfig.getInstance().getBaseUrl() +
                                    AppConfig.getInstance().getImageRequestUrl();
                            // Request URL is base URL plus image request path plus "id/" plus the
                            // icon id.
                            String imageUrl = serviceBaseUrl + "id/" + pictureUrl;
                            com.bumptech.glide.load.model.LazyHeaders requestHeaders = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                                    .addHeader("Authorization", "Basic " + auth)
                                    .build();

                            //設定したHeader情報を渡す
                            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(imageUrl, requestHeaders);
                            // The memory cache is skipped so a changed shop icon is fetched again
                            // instead of reused from memory.
                            com.bumptech.glide.DrawableRequestBuilder<com.bumptech.glide.load.model.GlideUrl> gb = com.bumptech.glide.Glide
                                    .with(context)
                                    .load(glideUrl)
                                    .skipMemoryCache(true)
                                    .override(iconSize, iconSize);
                            gb.into(holder.memberIcon);
                        }
                    } else {
                        // An empty first image leaves the icon empty; a null one throws at equals.
                        if (!activity.currentSearchShop.getImage1().equals("")) {
                            Bitmap iconBitmap = ((BitmapDrawable) resources.getDrawable(
                                    R.drawable.icon)).getBitmap();

                            // Unlike the shop-icon branch, this one loads at 18% of the touch
                            // width, the same size as the icon view set below.
                            int iconSize = (int) ((double) activity.getTouchX() * 0.18);

                            String auth = Base64.encodeToString((AppConfig.getInstance().
                                    getUserId() + ":" + AppConfig.getInstance().
                                    getUserPass()).getBytes(), Base64.NO_WRAP);
                            activity.getTouchX();
                            String pictureUrl = activity.currentSearchShop.getImage1();

                            com.bumptech.glide.load.model.LazyHeaders requestHeaders = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                                    .addHeader("Authorization", "Basic " + auth)
                                    .build();

                            //設定したHeader情報を渡す
                            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(pictureUrl, requestHeaders);
                            com.bumptech.glide.DrawableRequestBuilder<com.bumptech.glide.load.model.GlideUrl> gb = com.bumptech.glide.Glide
                                    .with(activity.getApplicationContext())
                                    .load(glideUrl)
                                    .skipMemoryCache(true)
                                    .override(iconSize, iconSize);
                            // The image URL is used as given, with the same Basic header as the
                            // shop-icon request.
                            gb.into(holder.memberIcon);
                        }
                    }
                } else if (activity.showDefaultIcon) {
                    //  デフォルトの店舗アイコンを表示
                    holder.memberIcon.setImageBitmap(defaultIcon);
                }

                // アイコンの定義
                fParams = new FrameLayout.LayoutParams(
                        (int) ((double) activity.getTouchX() * 0.18),
                        (int) ((double) activity.getTouchX() * 0.18));
                // The icon is a square of 18% of the touch width pinned to the right, 12% from the
                // top and 6% from the right edge.
                fParams.gravity = Gravity.RIGHT;
                fParams.topMargin = (int) ((double) activity.getTouchX() * 0.12);
                fParams.rightMargin = (int) ((double) activity.getTouchX() * 0.06);
                holder.memberIcon.setLayoutParams(fParams);
            }
        }

        // フリーメンバーかどうかで変化する項目を変更
        if(activity.freeMember){
            // 入力欄の背景を取得して設定を変更
            String frame_url
                    = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-input_name.png";

            // 入力欄フレーム画像をファイルから取得
            Bitmap frameBitmap = BitmapFactory.decodeFile(new File(frame_url).getAbsolutePath());
            // 画像が存在しない場合はインスタンスの取得されないので、デフォルトの画像を設定
            if(frameBitmap != null) {
                // The downloaded input frame is scaled by the same size factor as the card.
                if (activity.getAccelX() != 1) {
                    // 入力欄の背景をスケーリング
                    frameBitmap =
                            CommonUtils.scaleBitmap(frameBitmap,
                                    frameBitmap.getWidth() * activity.getAccelX(),
                                    frameBitmap.getHeight() * activity.getAccelX());
                }

                Context frameContext = activity.getApplicationContext();
                LinearLayout frameImage = new LinearLayout(frameContext);
                // The wrapper is 1.4 times the frame image height, leaving room around the image,
                // which is centered in it.
                frameImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int)(frameBitmap.getHeight() * 1.4f)));
                frameImage.setBackgroundColor(Color.TRANSPARENT);
                frameImage.setGravity(Gravity.CENTER);

                BitmapDrawable bd = new BitmapDrawable(resources, frameBitmap);
                Context imageContext = activity.getApplicationContext();
                ImageView imageView = new ImageView(imageContext);
                imageView.setImageDrawable(bd);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frameImage.addView(imageView);

                // The frame is added as a child, while the fallback below sets a background
                // instead; both sit behind the EditText added later.
                holder.inputNameFrame.addView(frameImage);

            }else { // 画像インスタンスが取得できなかった時の処理
                // 背景画像を設定
                // リソースから背景を取得
                Bitmap bg = BitmapFactory.decodeResource(resources, R.drawable.member_input_name);

                // 入力欄の背景を機種サイズに変換
                if (activity.getAccelX() != 1) {
                    // The bundled input background is scaled by the same factor as the other
                    // images.
                    bg =
                            CommonUtils.scaleBitmap(bg,
                                    bg.getWidth() * activity.getAccelX(),
                                    bg.getHeight() * activity.getAccelX());
                }
                BitmapDrawable drawable = new BitmapDrawable(resources, bg);
                // As a background it stretches to the input frame's size.
                holder.inputNameFrame.setBackground(drawable);
            }


            // 背景の定義
            fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The name area starts 38% of the touch width from the top of the page, for example
            // 410 pixels at 1080.
            fParams.topMargin = (int) ((double) activity.getTouchX() * 0.38);
            holder.inputNameFrame.setLayoutParams(fParams);

            // 入力欄の定義
            Context editContext = activity.getApplicationContext();
            // A new EditText is created per page, so each page's name field is separate.
            final EditText txtName = new EditText(editContext);
            txtName.setInputType(InputType.TYPE_CLASS_TEXT);
            txtName.setTextSize(14f * activity.getAccelX());
            txtName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            txtName.setLines(1);
            txtName.setBackground(null);

            // テキストの色を変更
            txtName.setTextColor(Color.rgb(34, 34, 34));

            // The last page shows the user's name; every other page shows the name stored on its
            // member entry.
            txtName.setText(activity.userInfo.getName());
            if (position != lastPosition) {
                txtName.setText(members.get(position).getMembershipName());
            }
            // Enter on key down saves the typed name; other keys return false so the field handles
            // them as usual.
            txtName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // キーボードを閉じる
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) activity.getApplicationContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the keyboard before saving so it does not stay open over the
                        // updated card.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Assumes the field's Editable is a SpannableStringBuilder; setting it
                        // back as plain text drops any spans.
                        String name = ((SpannableStringBuilder) txtName.getText()).toString();
                        txtName.setText(name);

                        if (position != lastPosition) {
                            Bundle bundle = new Bundle();
                            // Gives a 1-based number among the non-last cards. With
                            // regularCardFirst the user's card is at 0, so position 2 sends "2";
                            // without it the user's card is at the end, so position 0 sends "1".
                            String position_value = String.valueOf(activity.regularCardFirst ? position : position + 1);
                            // 保存した時のイベント送信
                            bundle.putString("position", position_value);
                            bundle.putString("number", members.get(position).getMenuTitle());
                            bundle.putString("member_id", members.get(position).getTitle());
                            bundle.putString("shop_id", members.get(position).getIconImageUrl());
                            bundle.putString("name", name);
                            // Other pages only report the new name through an event; the member
                            // entry itself is not changed here.
                            activity.sendEvent("CustomMemberAdapter","update_membership_name", bundle);
                        }else {
                            // フリーメンバーの情報を保存する
                            activity.userInfo.setName(name);

                            // 保存した時のイベント送信
                            Bundle bundle = new Bundle();
                            bundle.putString("NAME",  name);
                            // The last page stores the name in userInfo first, then reports it and
                            // asks the member fragment to rebuild the cards.
                            activity.sendEvent("SettingFragment","update_name", bundle);

                            // 表示を更新
                            activity.memberFragment.updateCardItems();

                        }
                        // Consuming Enter keeps the field to one line.
                        return true;
                    }
                    return false;
                }
            });

            fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fParams.leftMargin = (int) ((double) activity.getTouchX() * 0.20);
            fParams.gravity = Gravity.CENTER_VERTICAL;
            txtName.setLayoutParams(fParams);
            holder.inputNameFrame.addView(txtName);
        }

        // メンバーのみアプリ表示・会員番号を表示
        if (position != lastPosition) {
            // アプリを表示
            holder.appNameText.setText(currentMember.getColorCode());
            holder.appNameText.setTextColor(Color.rgb(63, 63, 63));
            holder.appNameText.setTextSize(11f * activity.getAccelX());
            // The app name text is 87% of the touch width, placed 58% down and 6% in.
            int appNameWidth = (int) ((double) activity.getTouchX() * 0.87);
            int appNameHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            fParams = new FrameLayout.LayoutParams(appNameWidth, appNameHeight);
            fParams.topMargin = (int) ((double) activity.getTouchX() * 0.58);
            fParams.leftMargin = (int) ((double) activity.getTouchX() * 0.06);
            holder.appNameText.setLayoutParams(fParams);
        }

        // バーコードの書き込み
        int barcodeWidth = (int)activity.getTouchX();
        // The barcode frame spans the touch width, is 35% of it high and starts 65% down; at 1080
        // that is 378 pixels high, 702 down.
        int barcodeMarginWidth = (int)((double)activity.getTouchX() * 0.35);
        int barcodeHeight = (int)((double)activity.getTouchX() * 0.65);

        fParams = new FrameLayout.LayoutParams(barcodeWidth, barcodeMarginWidth);
        fParams.topMargin = barcodeHeight;
        holder.barcodeFrame.setLayoutParams(fParams);

        // With the menu-barcode setting the barcode area gets a white backing.
        if(RootActivityImpl.loadedAppSettings.isMenuBarcode()) {
            holder.barcodeFrame.setBackgroundColor(Color.WHITE);
        }
        // Set on every page, but the number is read from the pager's current item, so the dialog
        // follows the page on screen.
        holder.barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The string resource acts as a switch: any value but "1" turns barcode taps off.
                if (!resources.getString(R.string.open_dialog_barcode_flg).equals("1")) {
                    // ダイアログ表示フラグが無効の場合は処理しない
                    return;
                }

                // Stops a second dialog while one is open; the flag is set true below and cleared
                // only through setDialogOpen or the public field.
                if (dialogOpen) {
                    return;
                }

                int currentItem = activity.memberFragment.cardPager.getCurrentItem();

                // The card number is taken from the current pager item, not from this page's
                // position.
                String membershipCardNumber = members.get(currentItem).getMenuTitle();

                // ダイアログを作成
                FragmentTransaction transaction = null;
                transaction =
                        activity.getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString("TYPE", "MEMBER");
                // 最後のページのみ7桁表示
                args.putString(
                        "MEMBERSHIP_NUMBER",
                        position == lastPosition ?
                                String.format("%1$07d",
                                        Integer.parseInt(membershipCardNumber))
                                : membershipCardNumber);
                // For the last page the number is zero-padded to seven digits, so "123" becomes
                // "0000123"; other pages pass the title unchanged.
                args.putInt("POSITION", currentItem);
                barcodeDialog = BarcodeDialogFragment.newInstance();
                barcodeDialog.setArguments(args);
                barcodeDialog.show(transaction, "Tag");
                // Set after show so further taps return early until the dialog side resets it.
                dialogOpen = true;
            }
        });

        // 会員証番号
        memberNumber = String.format("%1$07d", activity.userInfo.getUserNumber());
        // The last page encodes the user's number padded to seven digits; other pages encode their
        // entry's title.
        String memberCode = position == lastPosition?  memberNumber: currentMember.getMenuTitle();

        //バーコード画像の定義
        fParams = new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        fParams.gravity = Gravity.CENTER_HORIZONTAL;
        holder.barcodeImage.setLayoutParams(fParams);

        // バーコード生成
        String barcodeInput = memberCode;
        // Settings value "1" selects EAN-13, "2" Codabar and "3" CODE 39; anything else keeps
        // CODE_128.
        BarcodeFormat format = BarcodeFormat.CODE_128;
        if (this.barcodeType.equals("2")) {
            // NW-7のバーコードの場合
            format = BarcodeFormat.CODABAR;
            // Codabar input needs start and stop letters A to D, so they are added when missing.
            barcodeInput = withBarcodeLetters(barcodeInput);
        }
        else if (this.barcodeType.equals("1")) {
            // JAN13のバーコードの場合
            format = BarcodeFormat.EAN_13;
        }
        else if (this.barcodeType.equals("3")) {
            // CODE39のバーコードの場合
            format = BarcodeFormat.CODE_39;
        }

        // Bitmaps are requested at 1450 by 250 pixels; ZXing may return a different matrix size,
        // which becomes the bitmap size.
        try {
            // 会員証番号のバーコードの作成
            Bitmap barcode = encodeBarcode(
                    barcodeInput, format,
                    1450,
                    250);


            // バーコードの作成に失敗した場合
            if (barcode == null) {
                // 選択された形式で失敗したらCODE128で再生成する
                barcode = encodeBarcode(
                        memberCode,
                        BarcodeFormat.CODE_128,
                        1450,
                        250);
            }

            // With the menu-barcode setting every page gets its barcode; without it the last
            // page's barcode is left out.
            if (RootActivityImpl.loadedAppSettings.isMenuBarcode()) {
                holder.barcodeImage.setImageBitmap(barcode);
            } else {
                // A WriterException from either attempt leaves the barcode image empty and the
                // page still builds.
                if(position != lastPosition) {
                    holder.barcodeImage.setImageBitmap(barcode);
                }
            }
        } catch (WriterException e) {
            //On Error
        }

        // 会員番号の書き込み
        holder.userIdFrame.setOrientation(LinearLayout.HORIZONTAL);
        // The same params object is later given to both number TextViews, placing them
        // bottom-centered with a bottom margin of 0.6% of the touch width.
        fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        fParams.bottomMargin = (int) ((double) activity.getTouchX() * 0.006);
        holder.userIdFrame.setLayoutParams(fParams);

        Context context = activity.getApplicationContext();
        TextView textView = new TextView(context);
        textView.setText("NO.");
        // Text size is the size factor scaled down by touchStartY, so that value must not be 0.
        textView.setTextSize((14f * activity.getAccelX() / activity.touchStartY));
        textView.setGravity(Gravity.BOTTOM);
        textView.setTextColor(Color.rgb(14, 14, 14));
        textView.setLayoutParams(fParams);
        // The "NO." label and number show on non-last pages always, and on the last page only with
        // the menu-barcode setting.
        if(RootActivityImpl.loadedAppSettings.isMenuBarcode() || position != lastPosition) {
            holder.userIdFrame.addView(textView);
        }

        Context userIdContext = activity.getApplicationContext();
        TextView userIdTextView = new TextView(userIdContext);
        // Last page: title parsed and padded to seven digits. Other pages: titles over 16
        // characters are cut to 16 and "..." is added, so a 20-character title shows its first 16
        // characters plus "...".
        String memberId = position == lastPosition ?
                String.format("%1$07d", Integer.parseInt(currentMember.getMenuTitle()))
                : (currentMember.getMenuTitle().length() > 16)?
                currentMember.getMenuTitle().substring(0, 16)+"..."
                : currentMember.getMenuTitle();
        userIdTextView.setText(memberId);
        userIdTextView.setTextSize((26f * activity.getAccelX() / activity.touchStartY));
        userIdTextView.setTextColor(Color.rgb(14, 14, 14));
        userIdTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        userIdTextView.setMaxLines(1);
        userIdTextView.setLayoutParams(fParams);
        if(RootActivityImpl.loadedAppSettings.isMenuBarcode() || position != lastPosition) {
            holder.userIdFrame.addView(userIdTextView);
        }

        // ページをセット
        container.addView(view);
        // The page is both added to the pager and returned as the key object checked in
        // isViewFromObject.
        cachedViews.put(position, view);

        return view;
    }

    /**
     * ページを破棄
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The container is cast to GestureViewPager, so this adapter works only inside that pager.
        GestureViewPager pager = (GestureViewPager) container;
        View view = (View) object;
        pager.removeView(view);

        // Drops the cached view so cachedViews holds only live pages.
        cachedViews.remove(position);
    }

    /**
     * Lets the dialog side clear the double-open guard once the barcode dialog closes.
     */
    public void setDialogOpen(boolean open) {
        this.dialogOpen = open;
    }

    @Override
    public void refresh() {
        // Only defers to the base class.
        super.refresh();
    }

    private Bitmap encodeBarcode(String contents,
                                 BarcodeFormat barcodeFormat,
                                 int desiredWidth, int desiredHeight)
            throws WriterException {
        // Null input returns null, which the caller treats as a failed encode.
        if (contents == null) {
            return null;
        }
        // Only text with characters above 0xFF gets a UTF-8 hint; other text passes null hints and
        // keeps ZXing's default charset.
        String encoding = charsetFor(contents);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // IllegalArgumentException means the format cannot take this input and turns into
            // null; a WriterException still reaches the caller.
            result = writer.encode(contents, barcodeFormat, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // With menu barcode, -1 is opaque white (0xFFFFFFFF); otherwise light modules are fully
        // transparent white so the card shows through.
        int white = RootActivityImpl.loadedAppSettings.isMenuBarcode() ?	-1 : 0x00FFFFFF;
        int black = 0xFF000000;

        int width = result.getWidth();
        int height = result.getHeight();

        // Row-major pixels: module (x, y) goes to index y × width + x, dark modules opaque black.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y)	? black : white;
            }
        }

        // ARGB_8888 keeps the alpha channel needed for the transparent light modules.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Scans for any character above 0xFF; "ABC123" returns null, while any Japanese character
     * returns "UTF-8".
     */
    private static String charsetFor(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    // CODABARの開始・終了文字(A-D)を補う
    private String withBarcodeLetters(String value) {
        // The last character is checked first, then the first. "1234567" becomes "1234567A" and
        // then "A1234567A"; "A123" keeps its start and becomes "A123A".
        String result = value;
        if (!result.substring(result.length() - 1).matches("^[A-D]$")) {
            result += "A";
        }
        // The start check runs on the string that may already have its stop letter.
        if (!result.substring(0, 1).matches("^[A-D]$")) {
            result = "A" + result;
        }
        return result;
    }
}
