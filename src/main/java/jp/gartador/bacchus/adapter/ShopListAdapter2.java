/*
 * Binds a RecyclerView list of ShopRecord rows, each built on the shop_list_row_omise_search
 * layout and styled entirely in code. createRow inflates a row and also captures the context, the
 * RootActivityImpl, the display metrics and the registered-shop list decoded from SessionPrefs.
 * bindRow reads those fields, so it works only after at least one createRow. A bound row shows the
 * shop icon (fetched by Glide with a Basic auth header, or a default image), name, address, shop
 * code, distance, company name and, for shops with a code, an add-or-open button. Taps go to
 * activity.sendEvent, and the public clicking flag is shared by every listener of every row.
 */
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopListAdapter2 extends RecyclerView.Adapter {
    private Context context = null;
    private List<ShopRecord> shops = null;
    /**
     * A snapshot of the member shops, replaced each time createRow runs; rows bound to a reused
     * holder see the list from the most recent creation.
     */
    private List<ShopRecord> registeredShops = null;
    RootActivityImpl activity = null; //Activityクラスのインスタンス
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp adjusted by getAccelX and baseScale; it is recomputed at the start of each
     * bindRow and shared by all rows.
     */
    int unitPx;

    //クリック処理中かどうかのフラグ
    public boolean clicking = false;

    /**
     * Only the list is kept here; the context, activity and metrics come later from the parent
     * view in createRow.
     */
    public ShopListAdapter2(List<ShopRecord> shops){
        this.shops = shops;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {

        return ShopListAdapter2.this.createRow(viewgroup, viewType);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i){

        // The cast holds because every holder is made by createRow.
        bindRow((ShopRowHolder) x, i);
    }
    @Override
    public int getItemCount() {

        return shops.size();
    }
    public ShopRowHolder createRow(ViewGroup viewgroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View v = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.shop_list_row_omise_search, viewgroup, false);
        context = viewgroup.getContext();
        // The parent's context must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl)context;
        displayMetrics = context.getResources().getDisplayMetrics();
        //アプリ会員済み店舗リスト取得
        String registeredShopsJson = SessionPrefs.getInstance(context).getArrayShop();
        // Gson yields null when no list is stored, and every use below checks for null first.
        registeredShops = new Gson().fromJson(registeredShopsJson, new TypeToken<List<ShopRecord>>(){}.getType());

        //処理中フラグ初期化
        clicking = false;

        return new ShopRowHolder(v);
    }

    public void bindRow(ShopRowHolder viewholder, int position) {

        ShopRowHolder holder = viewholder;
        final ShopRecord shop = shops.get(position);
        // One dp in pixels, times getAccelX, divided by baseScale, then truncated; density 3,
        // accelX 1.2 and baseScale 1.0 give 3.6, so 3.
        unitPx =  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,displayMetrics) * activity.getAccelX() / activity.baseScale);
        /**　初期設定　**/
        //リスト全般
        LinearLayout.LayoutParams llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(llp);
        //枠
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(unitPx*10,unitPx*10,unitPx*10,unitPx*10);

        holder.shopFrame.setLayoutParams(llp);
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // clicking is set before sendEvent and cleared after it, so a second tap is
                // ignored only while a handler is still running; the same flag guards the image
                // and button listeners of every row.
                if (!clicking) {
                    clicking = true;
                    Bundle bundle;
                    if (!shop.getShopCode().equals("")) {   //アプリ会員クリック時
                        bundle = new Bundle();
                        bundle.putBoolean("REGISTER", false);
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        bundle.putInt("APP_ID", shop.getAppId());

                        //ログイン済みの場合、既に会員であるかをチェック
                        if (registeredShops != null && !registeredShops.equals("")){
                            for (int i = 0; i < registeredShops.size(); i++) {
                                if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        activity.sendEvent("ShopAppleCarAdapter", "move_shop_details_apple_car", bundle);
                    }
                    else {  //アプリ未会員クリック時
                        bundle = new Bundle();
                        bundle.putSerializable("SHOP", shop);
                        activity.sendEvent("ShopOmise2Adapter", "move_shop_details_not_registered_apple_car", bundle);
                    }
                    clicking = false;
                }
            }
        });

        File imagePath = new File(activity.getCommonDirPath() + "news/news_list_no_img.png");
        Bitmap defaultImage = BitmapFactory.decodeFile(imagePath.getAbsolutePath());

        // The default image is scaled to a square 24% of getTouchX wide, e.g. 259 px for 1080; its
        // size is reused below as the Glide target size, so fetched icons match it.
        Bitmap resizeDefaultImage = CommonUtils.scaleBitmap(defaultImage,(int)(activity.getTouchX()*0.24),(int)(activity.getTouchX()*0.24));

        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(llp);
        // A non-empty app icon string is passed to Glide as the image URL.
        if(!shop.getAppIcon().equals("")) {
            //-- ベーシック認証設定 --//
            String authStr; // 認証文字列
            authStr = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass(); //ID:パスワードを作成
            // NO_WRAP keeps the Base64 text on one line, which an HTTP header value needs.
            authStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
            //── Basic認証の設定を行う ──//
            String imgUrl = shop.getAppIcon();
            com.bumptech.glide.load.model.LazyHeaders.Builder mGlideAuth = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                        .addHeader("Authorization", "Basic " + authStr);
            com.bumptech.glide.load.model.GlideUrl mGlideUrl = new com.bumptech.glide.load.model.GlideUrl(imgUrl, mGlideAuth.build());

            // skipMemoryCache keeps the fetched image out of Glide's memory cache, so each bind
            // loads it again from Glide's disk cache or the network.
            Glide.with(context).load(mGlideUrl).skipMemoryCache(true).override(resizeDefaultImage.getWidth(),resizeDefaultImage.getHeight()).into(holder.shopImage);

        }else{
            // Both branches set the image, so a reused holder never keeps the previous shop's
            // icon.
            holder.shopImage.setImageBitmap(resizeDefaultImage);
        }

        // Image taps build the same bundle as taps on the card frame and send it through
        // sendEvent.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!clicking) {
                    clicking = true;
                    Bundle bundle;
                    if (!shop.getShopCode().equals("")) {   //アプリ会員クリック時
                        bundle = new Bundle();
                        bundle.putBoolean("REGISTER", false);
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        bundle.putInt("APP_ID", shop.getAppId());

                        //ログイン済みの場合、既に会員であるかをチェック
                        if (registeredShops != null && !registeredShops.equals("")){
                            for (int i = 0; i < registeredShops.size(); i++) {
                                if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        activity.sendEvent("ShopAppleCarAdapter", "move_shop_details_apple_car", bundle);
                    }
                    else {  //アプリ未会員クリック時
                        bundle = new Bundle();
                        bundle.putSerializable("SHOP", shop);
                        activity.sendEvent("ShopAppleCarAdapter", "move_shop_details_not_registered_apple_car", bundle);
                    }
                    clicking = false;
                }
            }
        });
        //テキスト全体枠
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text column starts 10 units to the right of the shop image.
        llp.leftMargin = unitPx*10;
        holder.textFrame.setLayoutParams(llp);
        //店舗名　text_detail
        String strDetail = shop.getShopName();
        holder.detailText.setTextSize(14 * activity.getAccelX());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34,34,34));
        holder.detailText.setText(strDetail);
        // The name and the address are each capped at two lines and cut with an ellipsis at the
        // end.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(llp);
        holder.detailText.invalidate();


        String strAddress = shop.getAddress();
        holder.addressText.setTextSize(11 * activity.getAccelX());
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34,34,34));
        holder.addressText.setText(strAddress);
        holder.addressText.setMaxLines(2);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.addressText.setLayoutParams(llp);
        holder.addressText.invalidate();

        //店舗コード
        if(!shop.getShopCode().equals("")){
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = unitPx*4;
            holder.codeFrame.setLayoutParams(llp);

            // This label, the distance label and both button images come from getCacheDirPath,
            // while the default image and the dot line come from getCommonDirPath.
            File path = new File(activity.getCacheDirPath()+"omiseapp/shopcode-ttl_ver3.png");
            Bitmap background = BitmapFactory.decodeFile(path.getAbsolutePath());
            Bitmap resizeImage = null;
            // Scaled only when getAccelX is not exactly 1.0; with 0.8 a 100x40 label is requested
            // at 80x32.
            if(activity.getAccelX() != 1.0) {
                resizeImage = CommonUtils.scaleBitmap(background, background.getWidth() * (activity.getAccelX()), background.getHeight() * (activity.getAccelX()));
            }
            else{
                resizeImage = background;
            }

            holder.codeImage.setImageBitmap(resizeImage);
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            holder.codeImage.setLayoutParams(llp);

            String strCode = String.valueOf(shop.getShopCode());
            holder.shopCodeText.setText(" "+strCode);
            holder.shopCodeText.setTextColor(Color.rgb(67,187,7));
            holder.shopCodeText.setTextSize(13 * activity.getAccelX());
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
            // Both branches leave llp as WRAP_CONTENT params, which are applied to shopCodeText
            // after the branch.
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        else{
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.codeFrame.setLayoutParams(llp);
            holder.codeImage.setImageBitmap(null);
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeText.setText("");
            holder.shopCodeText.setTextSize(0);
        }
        holder.shopCodeText.setLayoutParams(llp);

        //距離
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = unitPx*3;
        holder.distanceFrame.setLayoutParams(llp);

        File path = new File(activity.getCacheDirPath()+"omiseapp/distance-ttl.png");
        Bitmap background = BitmapFactory.decodeFile(path.getAbsolutePath());
        Bitmap resizeImage = null;
        if(activity.getAccelX() != 1.0) {
            resizeImage = CommonUtils.scaleBitmap(background, background.getWidth() * (activity.getAccelX()), background.getHeight() * (activity.getAccelX()));
        }
        else{
            resizeImage = background;
        }

        holder.distanceImage.setImageBitmap(resizeImage);
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        holder.distanceImage.setLayoutParams(llp);

        String dispLength="0";
        float[] results = new float[1];

        // distanceBetween from activity.latitude and activity.longitude to the shop writes metres
        // into results[0].
        android.location.Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);

        //例: 1234m なら結果は 1.23km
        double dispLengthDouble = results[0];
        // Under 1000 m it shows whole metres (456.7 gives 457m); otherwise it shows km to two
        // places (2345 gives 2.35km). 999.6 is still below 1000 and prints as 1000m. String.format
        // uses the default locale, which picks the decimal separator.
        if (dispLengthDouble < 1000) {
            dispLength = String.format("%.0fm", dispLengthDouble);
        } else {
            dispLengthDouble = results[0] / 1000.0;
            dispLength = String.format("%.2fkm", dispLengthDouble);
        }

        // The leading space separates the value from the distance label image beside it.
        holder.distanceText.setText(" "+dispLength);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(13 * activity.getAccelX());
        holder.distanceText.setTextColor(Color.rgb(237, 2, 2));
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.distanceText.setLayoutParams(llp);

        //カテゴリ
        String category = shop.getCompanyName();
        holder.categoryText.setText(category);
        holder.categoryText.setTextSize(10 * activity.getAccelX());
        holder.categoryText.setTextColor(Color.rgb(171,171,171));

        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = unitPx*6;
        llp.rightMargin = unitPx*3;
        holder.categoryText.setLayoutParams(llp);
        //閲覧ボタン
        if(!shop.getShopCode().equals("")) {
            holder.addButton.setVisibility(View.VISIBLE);
            path = new File(activity.getCacheDirPath() + "omiseapp/btn_add.png");
            background = BitmapFactory.decodeFile(path.getAbsolutePath());

            // This check uses the snapshot taken in createRow, not a fresh read from SessionPrefs
            // as the map banner's tap handler does.
            if (registeredShops != null && !registeredShops.equals("")) {
                for (int i = 0; i < registeredShops.size(); i++) {
                    if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                        path = new File(activity.getCacheDirPath() + "omiseapp/btn_open.png");
                        background = BitmapFactory.decodeFile(path.getAbsolutePath());
                    }
                }
            }
            Bitmap resizeImage2 = null;
            if(activity.getAccelX() != 1.0) {
                resizeImage2 = CommonUtils.scaleBitmap(background, background.getWidth() * (activity.getAccelX()), background.getHeight() * (activity.getAccelX()));
            }
            else{
                resizeImage2 = background;
            }
            holder.addButton.setImageBitmap(resizeImage2);
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.addButton.setLayoutParams(llp);
            // The button's tap calls removeInstallTag, bumps countEe, and then sends
            // load_app_omise with the shop's app id under SHOP_ID.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!clicking) {
                        clicking = true;
                        //アプリ会員が店舗ボタンタッチ
                        activity.removeInstallTag(String.valueOf(shop.getShopCode()), String.valueOf(shop.getAppId()));
                        activity.countEe++;
                        Bundle bundle = new Bundle();
                        bundle.putInt("SHOP_ID", shop.getAppId());
                        activity.sendEvent("ShopAppleCarAdapter", "load_app_omise", bundle);

                        clicking = false;
                    }
                }
            });

        }
        else{   //ボタン非表示
            // INVISIBLE rather than GONE, so the row keeps the button's space.
            holder.addButton.setVisibility(View.INVISIBLE);
        }

        path = new File(activity.getCommonDirPath()+"common/common_dot_line.png");
        background = BitmapFactory.decodeFile(path.getAbsolutePath());
        Bitmap resizeImage3 = null;
        if(activity.getAccelX() != 1.0) {
            // When getAccelX is not 1.0, the dot line is stretched to getTouchX wide at its own
            // height; FIT_XY then fills the view, which is 2 units high, in either case.
            resizeImage3 = CommonUtils.scaleBitmap(background, activity.getTouchX(), background.getHeight());
        }
        else{
            resizeImage3 = background;
        }
        holder.lineImage.setImageBitmap(resizeImage3);

        // These params are applied to every row first, so a holder that was last before and is
        // reused for another position loses the extra bottom margin.
        llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,unitPx*2);
        llp.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(llp);

        // The last row gets a bottom margin of 120 units, or 160 when getTouchX is at most 540 and
        // 150 when it is 1440 or more; with unitPx 3 and getTouchX 1080 that is 360 px.
        if(shops.size() == position+1){
            llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,unitPx*2);
            llp.gravity = Gravity.BOTTOM;
            llp.bottomMargin=unitPx*120;
            if(activity.getTouchX() <= 540){
                llp.bottomMargin=unitPx*160;
            }
            else if(activity.getTouchX() >= 1440){
                llp.bottomMargin=unitPx*150;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(llp);
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so bindRow can style the views
     * without searching the row again on every bind.
     */
    public class ShopRowHolder extends RecyclerView.ViewHolder {

        LinearLayout rowFrame, shopFrame , codeFrame, distanceFrame, textFrame;
        ImageView shopImage;
        ImageView codeImage;
        ImageView distanceImage;
        TextView categoryText, detailText, addressText, shopCodeText, distanceText;
        ImageView addButton;
        ImageView lineImage;

        public ShopRowHolder(View v) {
            super(v);

            rowFrame = (LinearLayout)v.findViewById(R.id.list_shop_frame_row);
            shopFrame = (LinearLayout)v.findViewById(R.id.list_shop_frame);
            codeFrame = (LinearLayout)v.findViewById(R.id.frame_shopcode);
            distanceFrame = (LinearLayout)v.findViewById(R.id.frame_shop_distance);
            textFrame = (LinearLayout) v.findViewById(R.id.frame_text);
            detailText = (TextView) v.findViewById(R.id.text_detail);
            addressText = (TextView) v.findViewById(R.id.text_address);
            shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
            distanceText = (TextView) v.findViewById(R.id.text_distance);
            categoryText = (TextView) v.findViewById(R.id.text_category);
            shopImage = (ImageView)v.findViewById(R.id.img_shop);
            codeImage = (ImageView)v.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView)v.findViewById(R.id.img_shop_distance);
            addButton = (ImageView)v.findViewById(R.id.img_button);
            lineImage = (ImageView)v.findViewById(R.id.img_line);

        }

    }
}
