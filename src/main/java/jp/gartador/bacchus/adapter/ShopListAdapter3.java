/*
 * Binds a RecyclerView of ShopAppList entries; each row shows a shop image, description, shop
 * code, distance, category badge, an add-or-open button and a divider. createHolder captures the
 * hosting RootActivityImpl, the display metrics and the saved-shop list parsed from SessionPrefs
 * JSON, and bindHolder reads those fields, so rows are bound only after a holder has been created.
 * Local images come from the SessionPrefs folders and are scaled by getAccelX, while a remote shop
 * image is fetched by Glide with HTTP Basic authentication. The button asks the activity to select
 * the shop, guarded by the shared loading flag, which createHolder resets.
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
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopListAdapter3 extends RecyclerView.Adapter{
    /**
     * Shops saved by the user, as parsed from SessionPrefs in the latest createHolder call; null
     * before any holder exists or when nothing is stored.
     */
    List<ShopAppList> savedShops =null;
    DisplayMetrics displayMetrics;
    RootActivityImpl activity;
    /**
     * Recomputed on each bind as one dp in pixels divided by activity.touchStartY and truncated;
     * for example, 3 px / 1 gives 3, while any quotient below 1 becomes 0 and zeroes every margin
     * scaled by it.
     */
    int dpUnit;
    /**
     * Set on the first button tap to block further taps; createHolder clears it, and being public
     * it can also be reset from outside.
     */
    public boolean loading=false;

    private List<ShopAppList> shops;

    private Context context;
    /**
     * The list is kept by reference, so getItemCount and bindHolder see later changes made by the
     * caller to the same list.
     */
    public ShopListAdapter3(List<ShopAppList> shops) {this.shops = shops;}



    public ShopViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_list_row, parent, false);
        // Context, activity and metrics are captured here for bindHolder; the cast requires the
        // RecyclerView to live in a RootActivityImpl.
        this.context = parent.getContext();
        activity = (RootActivityImpl)context;
        displayMetrics = context.getResources().getDisplayMetrics();
        //manage Favorite Shops with SharedPrefs..
        Gson gson = new Gson();
        SessionPrefs prefs = SessionPrefs.getInstance(context);
        String strShops = prefs.getArrayShop();
        TypeToken<List<ShopAppList>> typeToken = new TypeToken<List<ShopAppList>>() {
        };  // <> つけるの忘れずに
        // Re-read on each createHolder; Gson returns null when no JSON has been stored, which the
        // button logic checks.
        savedShops = (List<ShopAppList>) gson.fromJson(strShops, typeToken.getType());  // 変換

        loading = false;
        return new ShopViewHolder(itemView);
    }

    public void  bindHolder(final ShopViewHolder holder, int position) {

        final ShopAppList shop = shops.get(position);

        // dp取得
        dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics)/this.activity.touchStartY);

        // リスト全体挟み
        LinearLayout.LayoutParams shopListFrameRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        holder.rowFrame.setLayoutParams(shopListFrameRow);
        LinearLayout.LayoutParams shopListFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopListFrame.setMargins(dpUnit*10, dpUnit*10, dpUnit*10, dpUnit*10);
        holder.frame.setLayoutParams(shopListFrame);

        // ショップ画像
        String strFilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+
                "news/news_list_no_img.png";
        File file = new File(strFilePath);
        // The placeholder file must be decodable, since its size is read below even when a remote
        // image is used.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(this.activity.getAccelX()!=1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, (bitmap.getWidth()*this.activity.getAccelX()), (bitmap.getHeight()*this.activity.getAccelX()));
        }

        // 描画されたサイズに固定
        LinearLayout.LayoutParams shopImage = new LinearLayout.LayoutParams(
                bitmap.getWidth(),//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopImage.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(shopImage);

        String appId = String.valueOf(shop.getIconFilesId());

        // An icon id of 0 means there is no remote image, and the local placeholder is shown
        // instead.
        if(shop.getIconFilesId()!=0) {

            // User id and password are joined with a colon and Base64-encoded without line breaks,
            // as the HTTP Basic scheme expects.
            String auth = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
            String auth_basic = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

            String url = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequestUrl();


            // For example, icon id 42 gives base URL + image request path + "id/42".
            String url_app_img = url + "id/" + appId;
            com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + auth_basic);
            // The headers travel inside the GlideUrl, so Glide sends the Authorization header with
            // the request.
            com.bumptech.glide.load.model.GlideUrl url_image = new com.bumptech.glide.load.model.GlideUrl(url_app_img, headers.build());

            //非同期処理
            Glide.with(context)
                    .load(url_image)
                    .skipMemoryCache(true)
                    .override(bitmap.getWidth(), bitmap.getHeight())
                    .into(holder.shopImage);
        }else{
            holder.shopImage.setImageBitmap(bitmap);
        }

        // Tapping the image opens the shop's introduction URL in the activity's web fragment.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = shop.getIntroductionUrl();
                activity.openWebFragment(uri);
            }
        });

        // テキスト部
        LinearLayout.LayoutParams textFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        textFrame.leftMargin = dpUnit*10;
        holder.textFrame.setLayoutParams(textFrame);

        String detail = shop.getAppDetail();
        holder.detailText.setTextSize(this.activity.getAccelX() * 14);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        // At most two lines of the description are shown, and the rest is cut with an ellipsis.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        holder.detailText.setLayoutParams(detailText);
        holder.detailText.invalidate();

        // shopCode左部
        LinearLayout.LayoutParams shopCodeFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopCodeFrame.topMargin = dpUnit*8;
        holder.shopCodeFrame.setLayoutParams(shopCodeFrame);

        // The shop-code title comes from the getUrlCommon folder, unlike the placeholder and
        // divider, which come from getUrlCommonCommon.
        String strShopCodeSource = SessionPrefs.getInstance(context).getUrlCommon()+"omiseapp/shopcode-ttl.png";
        File shopCodeTtl = new File(strShopCodeSource);
        Bitmap bitmapShopCodeTtl = BitmapFactory.decodeFile(shopCodeTtl.getAbsolutePath());
        if(this.activity.getAccelX()!=1) {
            bitmapShopCodeTtl = CommonUtils.scaleBitmap(bitmapShopCodeTtl, (bitmapShopCodeTtl.getWidth() * this.activity.getAccelX()), (bitmapShopCodeTtl.getHeight() * this.activity.getAccelX()));
        }
        holder.shopCodeImage.setImageBitmap(bitmapShopCodeTtl);
        LinearLayout.LayoutParams shopCodeImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, //幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopCodeImage.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(shopCodeImage);
        // shopCode右部
        String shopCode = shop.getShopCode();
        // The leading space separates the code from the title image to its left.
        holder.shopCodeText.setText(" "+shopCode);
        holder.shopCodeText.setTextColor(Color.rgb(53,141,174));
        holder.shopCodeText.setTextSize(this.activity.getAccelX() * 16);
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams shopCodeText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        holder.shopCodeText.setLayoutParams(shopCodeText);

        // distance
        float fDistance = Float.parseFloat(shop.getDistance());
        String strDistance ="";
        // At 1000 m or more it is shown in km, for example "1500" becomes "1.50km"; below that,
        // "850" becomes "850.00m".
        if(fDistance>=1000){
            fDistance = fDistance/1000.0f;
            strDistance = String.format("%.2fkm", fDistance);
        }else{
            strDistance = String.format("%.2fm", fDistance);
        }
        holder.distanceText.setText(strDistance);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(this.activity.getAccelX() * 16);
        holder.distanceText.setTextColor(Color.rgb(235, 104,104));
        LinearLayout.LayoutParams distanceText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, //幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        distanceText.gravity = Gravity.LEFT;
        distanceText.topMargin = dpUnit*8;
        holder.distanceText.setLayoutParams(distanceText);

        LinearLayout.LayoutParams buttonFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        holder.buttonFrame.setLayoutParams(buttonFrame);

        // category
        String industryType = shop.getIndustryType();
        String categoryImg = null;
        if(industryType.equals("\u30ea\u30e9\u30af\u30fb\u30dc\u30c7\u30a3\u30b1\u30a2")){
            categoryImg = "list_cate_1_relax.png";
        }else if(industryType.equals("\u30d3\u30e5\u30fc\u30c6\u30a3")){
            categoryImg = "list_cate_2_beauty.png";
        }else if(industryType.equals("\u533b\u7642")){
            categoryImg = "list_cate_3_medi.png";
        }else if(industryType.equals("\u8da3\u5473\u30fb\u6559\u80b2")){
            categoryImg = "list_cate_4_edu.png";
        }else if(industryType.equals("\u66ae\u3089\u3057\u30fb\u751f\u6d3b")){
            categoryImg = "list_cate_5_life.png";
        }else if(industryType.equals("\u30b0\u30eb\u30e1")){
            categoryImg = "list_cate_6_meal.png";
        }else if(industryType.equals("\u304a\u51fa\u304b\u3051\u30fb\u30ec\u30b8\u30e3\u30fc")){
            categoryImg = "list_cate_7_out.png";
        }else if(industryType.equals("\u30b7\u30e7\u30c3\u30d4\u30f3\u30b0")){
            categoryImg = "list_cate_8_shop.png";
        }else if(industryType.equals("\u30d3\u30b8\u30cd\u30b9")){
            categoryImg = "list_cate_9_business.png";
        }
        String strCategorySource = SessionPrefs.getInstance(context).getUrlCommon()+"omiseapp/"+categoryImg;
        File categoryTtl = new File(strCategorySource);
        Bitmap bitmapCategoryImage = BitmapFactory.decodeFile(categoryTtl.getAbsolutePath());
        holder.categoryImage.setImageBitmap(bitmapCategoryImage);
        LinearLayout.LayoutParams categoryImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        categoryImage.gravity = Gravity.BOTTOM|Gravity.LEFT;
        categoryImage.topMargin = dpUnit*8;
        holder.categoryImage.setLayoutParams(categoryImage);

        // button
        Bitmap bitmapButton = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context).getUrlCommon()+"omiseapp/btn_add.png").getAbsolutePath());
        if(savedShops != null && !savedShops.equals("")){
            for(int i=0; i<savedShops.size(); i++) {
                if (shop.getShopCode().equals(savedShops.get(i).getShopCode())) {
                    //店舗登録済み
                    bitmapButton = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png").getAbsolutePath());
                }
            }
        }
        if(this.activity.getAccelX()!=1) {
            bitmapButton = CommonUtils.scaleBitmap(bitmapButton, (bitmapButton.getWidth() * this.activity.getAccelX()), (bitmapButton.getHeight() * this.activity.getAccelX()));
        }
        holder.buttonImage.setImageBitmap(bitmapButton);
        LinearLayout.LayoutParams buttonImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,//幅
                LinearLayout.LayoutParams.WRAP_CONTENT);//高さ
        holder.buttonImage.setLayoutParams(buttonImage);
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first tap acts until loading is cleared again in createHolder, so
                // repeated taps do not select the shop twice.
                if(!loading) {
                    loading=true;
                    activity.selectItem(shop.getShopCode());
                    activity.countEe++;

                    Bundle bundle = new Bundle();
                    // The event carries the numeric shop id under SHOP_ID; "ShopOmiseAdapter" only
                    // labels the source.
                    bundle.putInt("SHOP_ID", shop.getId());
                    activity.sendEvent("ShopOmiseAdapter", "load_app_omise", bundle);
                }
            }
        });

        // line image
        Bitmap bitmapLine = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
        // When the factor is not 1, the divider is stretched to getTouchX in width while keeping
        // its decoded height.
        if (this.activity.getAccelX() != 1) {
            bitmapLine = CommonUtils.scaleBitmap(bitmapLine, (this.activity.getTouchX()), (bitmapLine.getHeight()));
        }
        holder.lineImage.setImageBitmap(bitmapLine);
        // Fresh params are set on every bind, so a holder recycled from the last row does not keep
        // its large bottom margin.
        LinearLayout.LayoutParams lineImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,//幅
                dpUnit*2);//高さ
        lineImage.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lineImage);

        // The last row gets an extra bottom margin of 120 units, 160 when getTouchX is at most
        // 540, and 150 when it is at least 1440; for example, 1080 keeps 120.
        if(shops.size() == position+1){
            lineImage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,//幅
                    dpUnit*2);//高さ
            lineImage.gravity = Gravity.BOTTOM;
            lineImage.bottomMargin = dpUnit*120;
            if(activity.getTouchX() <=540){
                lineImage.bottomMargin = dpUnit*160;
            }else if(activity.getTouchX() >= 1440){
                lineImage.bottomMargin = dpUnit*150;
            }


            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(lineImage);
        }
    }

    @Override
    public int getItemCount(){
        return shops.size() ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView's entry point goes through bindHolder, so subclasses that override
        // bindHolder change row binding.
        bindHolder((ShopViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createHolder(parent,viewType);
    }


    //表示項目
    public class ShopViewHolder   extends RecyclerView.ViewHolder{

        LinearLayout rowFrame;
        LinearLayout frame;
        LinearLayout textFrame;
        LinearLayout shopCodeFrame;
        LinearLayout buttonFrame;
        ImageView shopImage;
        TextView shopCodeText;
        TextView distanceText;
        TextView detailText;
        ImageView shopCodeImage;
        ImageView categoryImage;
        ImageView buttonImage;
        ImageView lineImage;

        public ShopViewHolder(View itemView) {
            super(itemView);

            rowFrame = (LinearLayout) itemView.findViewById(R.id.list_shop_frame_row);
            frame = (LinearLayout) itemView.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout) itemView.findViewById(R.id.frame_shopcode);
            buttonFrame = (LinearLayout) itemView.findViewById(R.id.frame_button);
            textFrame = (LinearLayout) itemView.findViewById(R.id.frame_text);
            detailText = (TextView) itemView.findViewById(R.id.text_detail);
            shopCodeText = (TextView) itemView.findViewById(R.id.text_shop_code);
            distanceText = (TextView) itemView.findViewById(R.id.text_distance);
            shopImage = (ImageView) itemView.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView) itemView.findViewById(R.id.img_shopcode);
            categoryImage = (ImageView) itemView.findViewById(R.id.img_category);
            buttonImage = (ImageView) itemView.findViewById(R.id.img_button);
            lineImage = (ImageView) itemView.findViewById(R.id.img_line);
        }

    }
}
