package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Shop list of the omise search screens: the DemoShopRecord twin of ShopListAdapter2 (same row
 * layout and binding; taps open the omise search shop details).
 */
public class ShopListAdapter4 extends RecyclerView.Adapter {
    Context context = null;
    private List<DemoShopRecord> shops = null;
    private List<DemoShopRecord> registeredShops = null;
    RootActivityImpl activity = null; //Activityクラスのインスタンス
    DisplayMetrics displayMetrics;
    int unitPx;

    //クリック処理中かどうかのフラグ
    public boolean clicking = false;

    /**
     * The list is kept, not copied, and must not be null, since getItemCount reads its size.
     */
    public ShopListAdapter4(List<DemoShopRecord> shops) {
        this.shops = shops;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders only come from createHolder, so the cast always holds.
        bindHolder((ShopViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Also sets the context, activity, metrics and registered shop list that bindHolder relies on.
     * The parent's context must be a RootActivityImpl or the cast fails. The registered list is
     * read from SessionPrefs again each time a holder is created.
     */
    public ShopViewHolder createHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_omise_search, parent, false);
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
        //アプリ会員済み店舗リスト取得
        String json = SessionPrefs.getInstance(context).getArrayShop();
        // Gson yields null for a missing or empty preference, which is why every use of
        // registeredShops checks for null.
        registeredShops = new Gson().fromJson(json, new TypeToken<List<DemoShopRecord>>(){}.getType());

        //処理中フラグ初期化
        clicking = false;

        return new ShopViewHolder(v);
    }

    public void bindHolder(ShopViewHolder holder, int position) {
        final DemoShopRecord shop = shops.get(position);
        // One dp in pixels, times getAccelX, divided by baseScale, truncated to int. Example:
        // density 2.0, getAccelX 1.5, baseScale 1.0 gives 3, so a margin of 10 units is 30px. A
        // product under 1 gives 0 and every margin below vanishes.
        unitPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getAccelX() / activity.baseScale);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(llp);
        //枠
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(unitPx * 10, unitPx * 10, unitPx * 10, unitPx * 10);
        holder.shopFrame.setLayoutParams(llp);
        // The frame and the icon both open the shop details.
        View.OnClickListener detailsListener = new View.OnClickListener() {
            public void onClick(View v) {
                // clicking blocks a second handler from starting while this one runs. It is
                // cleared once sendEvent returns.
                if (!clicking) {
                    clicking = true;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    // getShopCode must not be null here or in the later checks. An empty code
                    // selects the not-registered event, whose bundle holds only "SHOP".
                    if (!shop.getShopCode().equals("")) {   //アプリ会員クリック時
                        bundle.putBoolean("REGISTER", false);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        bundle.putInt("APP_ID", shop.getAppId());
                        //既に会員であるかをチェック
                        if (registeredShops != null) {
                            // REGISTER becomes true if any stored shop has the same code. Without
                            // a stored list it stays false.
                            for (int i = 0; i < registeredShops.size(); i++) {
                                if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        activity.sendEvent("ShopOmise2Adapter", "move_shop_details", bundle);
                    } else {  //アプリ未会員クリック時
                        activity.sendEvent("ShopOmise2Adapter", "move_shop_details_not_registered", bundle);
                    }
                    clicking = false;
                }
            }
        };
        holder.shopFrame.setOnClickListener(detailsListener);

        // The placeholder is decoded from disk on every bind and scaled to a square of 0.24 ×
        // getTouchX. Example: 1080 gives 259px.
        Bitmap defaultImage = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        Bitmap resizeDefaultImage = CommonUtils.scaleBitmap(defaultImage, (int) (activity.getTouchX() * 0.24), (int) (activity.getTouchX() * 0.24));

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(llp);
        if (!shop.getAppIcon().equals("")) {
            //── Basic認証の設定を行う ──//
            String authStr = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
            // NO_WRAP is needed because Base64.DEFAULT appends a newline, which would break the
            // header value.
            authStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
            GlideUrl glideUrl = new GlideUrl(shop.getAppIcon(), new LazyHeaders.Builder().addHeader("Authorization", "Basic " + authStr).build());
            // override sizes the loaded icon to the placeholder, so rows with and without an icon
            // line up. skipMemoryCache makes every bind fetch the icon again.
            Glide.with(context).load(glideUrl).skipMemoryCache(true).override(resizeDefaultImage.getWidth(), resizeDefaultImage.getHeight()).into(holder.shopImage);
        } else {
            holder.shopImage.setImageBitmap(resizeDefaultImage);
        }
        holder.shopImage.setOnClickListener(detailsListener);

        //テキスト全体枠
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = unitPx * 10;
        holder.textFrame.setLayoutParams(llp);
        //店舗名
        holder.detailText.setTextSize(14 * activity.getAccelX());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(shop.getShopName());
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        holder.detailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.addressText.setTextSize(11 * activity.getAccelX());
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34, 34, 34));
        holder.addressText.setText(shop.getAddress());
        holder.addressText.setMaxLines(2);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        holder.addressText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //店舗コード
        if (!shop.getShopCode().equals("")) {
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = unitPx * 4;
            holder.codeFrame.setLayoutParams(llp);
            holder.codeImage.setImageBitmap(scaled(activity.getCacheDirPath() + "omiseapp/shopcode-ttl_ver3.png"));
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            holder.codeImage.setLayoutParams(llp);
            holder.shopCodeText.setText(" " + shop.getShopCode());
            holder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
            holder.shopCodeText.setTextSize(13 * activity.getAccelX());
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.codeFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.codeImage.setImageBitmap(null);
            holder.shopCodeText.setText("");
            // A size of 0 keeps the empty text from taking up line height.
            holder.shopCodeText.setTextSize(0);
        }
        holder.shopCodeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //距離
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = unitPx * 3;
        holder.distanceFrame.setLayoutParams(llp);
        holder.distanceImage.setImageBitmap(scaled(activity.getCacheDirPath() + "omiseapp/distance-ttl.png"));
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        holder.distanceImage.setLayoutParams(llp);

        float[] results = new float[1];
        // results[0] is the distance in metres from the activity's latitude and longitude to the
        // shop.
        android.location.Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);
        //例: 1234m なら結果は 1.23km
        String dispLength = results[0] < 1000 ? String.format("%.0fm", (double) results[0]) : String.format("%.2fkm", results[0] / 1000.0);
        holder.distanceText.setText(" " + dispLength);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(13 * activity.getAccelX());
        holder.distanceText.setTextColor(Color.rgb(237, 2, 2));
        holder.distanceText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //カテゴリ
        holder.categoryText.setText(shop.getCompanyName());
        holder.categoryText.setTextSize(10 * activity.getAccelX());
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = unitPx * 6;
        llp.rightMargin = unitPx * 3;
        holder.categoryText.setLayoutParams(llp);
        //閲覧ボタン
        if (!shop.getShopCode().equals("")) {
            holder.addButton.setVisibility(View.VISIBLE);
            String button = "omiseapp/btn_add.png";
            if (registeredShops != null) {
                for (int i = 0; i < registeredShops.size(); i++) {
                    if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                        button = "omiseapp/btn_open.png";
                    }
                }
            }
            holder.addButton.setImageBitmap(scaled(activity.getCacheDirPath() + button));
            holder.addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!clicking) {
                        clicking = true;
                        //アプリ会員が店舗ボタンタッチ
                        activity.removeInstallTag(String.valueOf(shop.getShopCode()), String.valueOf(shop.getAppId()));
                        activity.countEe++;
                        Bundle bundle = new Bundle();
                        // SHOP_ID carries the app id, not the shop code.
                        bundle.putInt("SHOP_ID", shop.getAppId());
                        activity.sendEvent("ShopOmise2Adapter", "load_app_omise", bundle);
                        clicking = false;
                    }
                }
            });
        } else {   //ボタン非表示
            // INVISIBLE rather than GONE keeps the button's space, so rows without a code keep the
            // same layout.
            holder.addButton.setVisibility(View.INVISIBLE);
        }

        Bitmap line = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "common/common_dot_line.png").getAbsolutePath());
        // At exactly 1.0 the divider keeps its file width. Otherwise it is stretched to getTouchX
        // with its height unchanged.
        if (activity.getAccelX() != 1.0) {
            line = CommonUtils.scaleBitmap(line, activity.getTouchX(), line.getHeight());
        }
        holder.lineImage.setImageBitmap(line);
        // A new LayoutParams on each bind means a recycled former last row loses the big bottom
        // margin.
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unitPx * 2);
        llp.gravity = Gravity.BOTTOM;
        // The last row gets a larger bottom margin under its divider.
        if (shops.size() == position + 1) {
            // Example: unitPx 3 gives 360px, or 480px when getTouchX is 540 or less.
            llp.bottomMargin = unitPx * 120;
            if (activity.getTouchX() <= 540) {
                llp.bottomMargin = unitPx * 160;
            } else if (activity.getTouchX() >= 1440) {
                llp.bottomMargin = unitPx * 150;
            }
        }
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(llp);
    }

    /**
     * Scales both sides by getAccelX. Example: 100×40 at 1.5 becomes 150×60. A path that fails to
     * decode gives a null bitmap before any scaling.
     */
    private Bitmap scaled(String file) {
        Bitmap background = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
        if (activity.getAccelX() != 1.0) {
            return CommonUtils.scaleBitmap(background, background.getWidth() * activity.getAccelX(), background.getHeight() * activity.getAccelX());
        }
        return background;
    }

    /**
     * Views are looked up once per holder. Each id must exist in shop_list_row_omise_search, or
     * its field is null and bindHolder fails on it.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowFrame, shopFrame, codeFrame, distanceFrame, textFrame;
        ImageView shopImage, codeImage, distanceImage, addButton, lineImage;
        TextView categoryText, detailText, addressText, shopCodeText, distanceText;

        public ShopViewHolder(View v) {
            super(v);
            rowFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame_row);
            shopFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame);
            codeFrame = (LinearLayout) v.findViewById(R.id.frame_shopcode);
            distanceFrame = (LinearLayout) v.findViewById(R.id.frame_shop_distance);
            textFrame = (LinearLayout) v.findViewById(R.id.frame_text);
            detailText = (TextView) v.findViewById(R.id.text_detail);
            addressText = (TextView) v.findViewById(R.id.text_address);
            shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
            distanceText = (TextView) v.findViewById(R.id.text_distance);
            categoryText = (TextView) v.findViewById(R.id.text_category);
            shopImage = (ImageView) v.findViewById(R.id.img_shop);
            codeImage = (ImageView) v.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView) v.findViewById(R.id.img_shop_distance);
            addButton = (ImageView) v.findViewById(R.id.img_button);
            lineImage = (ImageView) v.findViewById(R.id.img_line);
        }
    }
}
