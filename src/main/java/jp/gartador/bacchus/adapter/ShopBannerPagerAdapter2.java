/*
 * Builds the horizontally paged shop banners shown over the map. Each page is inflated from
 * map_shop_banner and filled from the DemoShopRecord at the same index in shops, with its icon
 * taken from the ShopMarker at that index in banners. Images are decoded from files under the
 * SessionPrefs getUrlCommonCommon folder and scaled by the activity's getAccelX factor, while most
 * sizes derive from getTouchX. Tapping a banner checks the shop against the registered list stored
 * as JSON in SessionPrefs, then hands a named event and a Bundle to the hosting RootActivityImpl.
 */
package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.BasePagerAdapter;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopBannerPagerAdapter2 extends BasePagerAdapter {

    private RootActivityImpl activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Pages are indexed by this list; getCount returns its size, and instantiateItem reads the
     * entry at the page position.
     */
    private List<DemoShopRecord> shops;
    /**
     * Index-aligned with shops: when it is non-empty, page n reads banners.get(n), so it must hold
     * at least as many markers as shops has entries.
     */
    private List<OmiseSearchMapFragment.ShopMarker> banners;

    public ShopBannerPagerAdapter2(Context context, List<DemoShopRecord>shops, List<OmiseSearchMapFragment.ShopMarker> banners) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.banners = banners;
        // The context is cast to RootActivityImpl, so the adapter must be built with that
        // activity, or construction throws ClassCastException.
        this.activity = (RootActivityImpl) this.context;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so part of the next banner stays visible beside
        // the current one.
        return 0.9f;
    }

    @Override
    public int getCount() {
        return this.shops.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE; returning it for every page makes notifyDataSetChanged
        // destroy and rebuild all pages.
        return -2;//これを返さないとinvalidateできない
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.inflater.inflate(R.layout.map_shop_banner, container, false);//xml読み込み

        CardView shopBanner = (CardView) view.findViewById(R.id.shop_banner);
        ImageView shopIcon = (ImageView)view.findViewById(R.id.shop_icon);
        TextView shopName = (TextView)view.findViewById(R.id.shop_name);
        TextView shopDistance = (TextView)view.findViewById(R.id.shop_distance);
        TextView shopCompanyName = (TextView)view.findViewById(R.id.shop_company_name);

        DemoShopRecord shop = this.shops.get(position);

        // Pixels in one dp, truncated to int; for example, a density of 2.75 gives 2, so dp * 5
        // below is 10 px.
        int dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1,
                activity.getResources().getDisplayMetrics());


        //バナー背景画像
        String iconFilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/map_float-btn.png";
        File file = new File(iconFilePath);
        // With isOfuroSearchContainer set, the background is taken from the ofurosearch folder instead of
        // omiseapp.
        if(activity.isOfuroSearchContainer){
            iconFilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/map_float-btn.png";
            file = new File(iconFilePath);
        }
        // The background file must be present and decodable: decodeFile yields null otherwise, and
        // the scaling and BitmapDrawable below use the result directly.
        Bitmap mapFloat = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Scaling runs only when the factor is not 1; for example, a 300x80 image with getAccelX
        // 1.5 becomes 450x120.
        if(activity.getAccelX()!=1) {
            mapFloat = CommonUtils.scaleBitmap(mapFloat, (mapFloat.getWidth() * activity.getAccelX()), (mapFloat.getHeight() * activity.getAccelX()));
        }

        // Banner height is 20% of getTouchX, for example 216 px when it is 1080, and the width
        // follows the content.
        LinearLayout.LayoutParams shopBannerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int)(activity.getTouchX() * 0.2));
        shopBannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        shopBanner.setLayoutParams(shopBannerParams);
        shopBanner.setCardElevation(2 * dp);//影
        shopBanner.setPreventCornerOverlap(false);//丸くする
        Resources resources = activity.getResources();
        shopBanner.setBackground(new BitmapDrawable(resources, mapFloat));
        shopBanner.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Bundle bundle;
                String eventName;
                // With a shop code, the bundle carries REGISTER (false by default), SHOP,
                // SHOP_CODE and APP_ID for move_shop_details; with an empty code, only SHOP is
                // sent, with move_shop_details_not_registered.
                if (!shop.getShopCode().equals("")) {
                    bundle = new Bundle();
                    bundle.putBoolean("REGISTER", false);
                    bundle.putSerializable("SHOP", shop);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());

                    //登録済みファイルから判断
                    SessionPrefs prefs = SessionPrefs.getInstance(activity.getApplicationContext());
                    String strShops = prefs.getArrayShop();
                    Gson gson = new Gson();
                    TypeToken<List<DemoShopRecord>> typeToken = new TypeToken<List<DemoShopRecord>>() {};  // <> つけるの忘れずに
                    // The stored list is parsed on each tap, so a registration made after the page
                    // was built is still seen; Gson returns null when nothing has been stored, and
                    // the null check covers that case.
                    List<DemoShopRecord> registeredShops = (List<DemoShopRecord>) gson.fromJson(strShops,typeToken.getType());  // 変換
                    if (registeredShops != null && !registeredShops.equals("")) {
                        //ローカルファイルに店舗が存在する場合
                        for(int i=0; i<registeredShops.size(); i++) {
                            // Matching is by shop code only; any match sets REGISTER to true, and
                            // the loop runs to the end, so duplicates in the stored list change
                            // nothing.
                            if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {

                                //店舗登録済み
                                bundle.putBoolean("REGISTER", true);
                            }
                        }
                    }

                    eventName = "move_shop_details";
                } else {
                    bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    eventName = "move_shop_details_not_registered";
                }
                // The activity reacts to the event name; "ShopBannerMapAdapter" only labels the
                // source.
                activity.sendEvent("ShopBannerMapAdapter", eventName, bundle);
            }
        });

        //ノーイメージ画像
        String noImgPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "news/news_list_no_img.png";

        Bitmap noImg = BitmapFactory.decodeFile(new File(noImgPath).getAbsolutePath());
        if(activity.getAccelX()!=-1){
            noImg = CommonUtils.scaleBitmap(noImg, noImg.getWidth() * activity.getAccelX(),
                    noImg.getHeight() * activity.getAccelX());
        }

        // The icon is a square of 11.5% of getTouchX, for example 124 px for 1080, inset 5 dp from
        // the top-left.
        FrameLayout.LayoutParams shopIconParams =
                new FrameLayout.LayoutParams(
                        (int)(activity.getTouchX() * 0.115),//幅
                        (int)(activity.getTouchX() * 0.115));//高さ
        shopIconParams.leftMargin = dp * 5;
        shopIconParams.topMargin = dp * 5;
        shopIcon.setLayoutParams(shopIconParams);

        // The placeholder is used when the shop has no icon name or no markers were supplied;
        // otherwise the marker at the same position supplies the bitmap.
        if (shop.getAppIcon().equals("") || banners.size() <= 0) {
            //アイコン設定無し
            shopIcon.setImageBitmap(noImg);
        } else {
            //アイコン設定有り
            shopIcon.setImageBitmap(banners.get(position).getIconBitmap());
        }

        // The name starts past the icon: icon width plus 15 dp, which leaves a 10 dp gap after the
        // icon's own 5 dp margin; for example, 124 + 15 * 3 = 169 px.
        int margin = (int)(activity.getTouchX() * 0.115) + dp * 15;
        FrameLayout.LayoutParams shopNameParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,//幅
                        FrameLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopNameParams.leftMargin = margin;
        shopNameParams.rightMargin = dp * 10;
        shopNameParams.topMargin = dp * 5;
        shopName.setLayoutParams(shopNameParams);
        shopName.setTextColor(Color.rgb(34, 34, 34));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setMaxLines(1);
        // setTextSize(float) is in sp, so the 14 sp base is multiplied by getAccelX.
        shopName.setTextSize(activity.getAccelX() * 14);
        shopName.setEllipsize(TextUtils.TruncateAt.END);
        shopName.setText(shop.getShopName());

        FrameLayout.LayoutParams shopCompanyNameParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,//幅
                        FrameLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopCompanyNameParams.gravity = Gravity.START|Gravity.BOTTOM;
        shopCompanyNameParams.leftMargin = dp * 6;
        shopCompanyNameParams.rightMargin = dp * 6;
        shopCompanyNameParams.bottomMargin = dp * 5;
        shopCompanyName.setLayoutParams(shopCompanyNameParams);
        shopCompanyName.setTextColor(Color.rgb(255, 255, 255));
        shopCompanyName.setTextSize(activity.getAccelX() * 11);
        shopCompanyName.setMaxLines(1);
        shopCompanyName.setText(shop.getCompanyName());

        FrameLayout.LayoutParams shopDistanceParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,//幅
                        FrameLayout.LayoutParams.WRAP_CONTENT);//高さ
        shopDistanceParams.gravity = Gravity.END|Gravity.TOP;
        shopDistanceParams.rightMargin = dp * 25;
        // The distance label sits 8.5% of getTouchX from the top, aligned to the end edge.
        shopDistanceParams.topMargin = (int)(activity.getTouchX() * 0.085);
        shopDistance.setLayoutParams(shopDistanceParams);
        // Colour precedence is fixed: isOmiseSearchContainer or isBikeShopSearchContainer wins over isOfuroSearchContainer. With neither
        // set, the layout's own colour stays.
        if(activity.isOmiseSearchContainer || activity.isBikeShopSearchContainer) {
            shopDistance.setTextColor(Color.rgb(235, 104, 104));
        }
        else if(activity.isOfuroSearchContainer) {
            shopDistance.setTextColor(Color.rgb(242, 31, 2));
        }
        shopDistance.setTextSize(activity.getAccelX() * 14);
        shopDistance.setTypeface(null, Typeface.BOLD);
        float distances[] = new float[1];
        // distanceBetween writes the distance in metres from the activity's latitude and longitude
        // to the shop's into distances[0].
        Location.distanceBetween(activity.latitude,activity.longitude,shop.getLatitude(),shop.getLongitude(),distances);
        // Under 1000 m the label shows whole metres with grouping, for example 850.4 becomes
        // "850m"; from 1000 m on it shows two-decimal km, for example 1234.5 becomes "1.23km";
        // String.format uses the default locale's separators.
        if(distances[0] < 1000){
            shopDistance.setText(String.format("%,.0fm", distances[0]));
        }else{
            shopDistance.setText(String.format("%,.2fkm", (distances[0]/1000.0)));
        }

        //コンテナーに追加
        container.addView(view);

        //xmlを返す
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This is the counterpart of container.addView in instantiateItem; the object is the page
        // view itself.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as the page key, so identity comparison
        // suffices.
        return view == object;
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
