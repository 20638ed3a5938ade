/*
 * Feeds a ViewPager with one card per ShopRecord, each built in code on the map_shop_banner
 * layout. A card shows a scaled background image, a shop icon, the shop name, the company name and
 * the distance from the activity's stored latitude and longitude. instantiateItem inflates each
 * page, adds it to the container and returns the view itself as the page key, which
 * isViewFromObject checks by identity and destroyItem removes. The context passed in must be a
 * RootActivityImpl, which supplies the image directory, the scale factor getAccelX, the size base
 * getTouchX and sendEvent, through which a tapped card asks for the shop's detail screen.
 */
package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment.ShopMarker;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopBannerPagerAdapter extends BasePagerAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
    private RootActivityImpl activity = null;
    private List<ShopRecord> shops = null;
    private List<ShopMarker> bannerItems = null;

    @Override
    public float getPageWidth(int postion){
        return 0.9f;
    }
    /**
     * shops sets the page count, and items is indexed by the same position as shops when it is
     * non-empty, so the two lists must line up; a context that is not a RootActivityImpl fails the
     * cast below with ClassCastException.
     */
    public ShopBannerPagerAdapter(Context context, List<ShopRecord> shops, List<ShopMarker> items) {
        this.context = context;
        this.inflater =
                (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.bannerItems = items;
        activity = (RootActivityImpl)context;
    }

    /**
     * アイテム数を取得
     */
    @Override
    public int getCount() {
        return shops.size();
    }

    /**
     * 既存のページを削除
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so it can be removed from the container
        // directly.
        container.removeView((View)object);
    }

    /**
     * コンテンツの変更を反映させるためキャッシュを捨てる
     */
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so on notifyDataSetChanged every page is destroyed and
        // built again through instantiateItem.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view = this.inflater.inflate(R.layout.map_shop_banner, container, false);

        //ビューの初期化
        CardView shopBanner = (CardView)view.findViewById(R.id.shop_banner);
        ImageView shopIcon = (ImageView)view.findViewById(R.id.shop_icon);
        TextView shopName = (TextView)view.findViewById(R.id.shop_name);
        TextView shopDistance = (TextView) view.findViewById(R.id.shop_distance);
        TextView shopCompanyName = (TextView) view.findViewById(R.id.shop_company_name);

        final ShopRecord shop = this.shops.get(position);
        // One dp in pixels, truncated to an int; at density 2.75 this gives 2, so every margin
        // below written as unitPx*n is rounded down by that step.
        final int unitPx =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,(activity.getResources().getDisplayMetrics()));

        File path = new File(activity.getCommonDirPath()+"omiseapp/map_float-btn.png");
        Bitmap background = BitmapFactory.decodeFile(path.getAbsolutePath());
        Bitmap resizeImage = null;
        // The background is rescaled only when getAccelX is not exactly 1.0; with 1.5 a 200x100
        // image is requested at 300x150.
        if(activity.getAccelX() != 1.0) {
            resizeImage = CommonUtils.scaleBitmap(background, background.getWidth() * (activity.getAccelX()), background.getHeight() * (activity.getAccelX()));
        }
        else{
            resizeImage = background;
        }

        //カード
        LinearLayout.LayoutParams llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(activity.getTouchX()*0.2));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        shopBanner.setLayoutParams(llp);

        shopBanner.setCardElevation(unitPx*2);
        shopBanner.setPreventCornerOverlap(false);
        shopBanner.setBackground(new BitmapDrawable(activity.getResources(),resizeImage));
        shopBanner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle;
                // A non-empty shop code sends REGISTER, SHOP, SHOP_CODE and APP_ID with one event
                // name, while an empty code sends only SHOP with another.
                if(!shop.getShopCode().equals("")){   //アプリ会員クリック時
                    bundle = new Bundle();
                    bundle.putBoolean("REGISTER", false);
                    bundle.putSerializable("SHOP", shop);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());
                    //アプリ会員済み店舗リスト取得
                    String registeredShopsJson = SessionPrefs.getInstance(activity.getApplicationContext()).getArrayShop();
                    List<ShopRecord> shops = new Gson().fromJson(registeredShopsJson, new TypeToken<List<ShopRecord>>(){}.getType());

                    //ログイン済みの場合、既に会員であるかをチェック
                    if (shops != null && !shops.equals("")){
                        // There is no break: REGISTER becomes true if any stored entry has the
                        // same code, and duplicate entries only set it again.
                        for (int i = 0; i < shops.size(); i++) {
                            if (shop.getShopCode().equals(shops.get(i).getShopCode())) {
                                bundle.putBoolean("REGISTER", true);
                            }
                        }
                    }
                    activity.sendEvent("ShopBannerMapAdapter", "move_shop_details_apple_car", bundle);
                }
                else{   //アプリ未会員クリック時
                    bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    activity.sendEvent("ShopBannerMapAdapter", "move_shop_details_not_registered_apple_car", bundle);
                }
            }
        });

        //ショップアイコン
        path = new File(activity.getCommonDirPath()+"news/news_list_no_img.png");
        Bitmap defaultBackground = BitmapFactory.decodeFile(path.getAbsolutePath());
        Bitmap resizeDefaultImage = null;
        if(activity.getAccelX() != -1.0) {
            resizeDefaultImage = CommonUtils.scaleBitmap(defaultBackground, defaultBackground.getWidth() * (activity.getAccelX()), defaultBackground.getHeight() * (activity.getAccelX()));
        }
        else{
            resizeDefaultImage = defaultBackground;
        }

        // The icon is a square 11.5% of getTouchX wide, inset 5dp from the card's top-left corner.
        FrameLayout.LayoutParams flp =  new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.115), (int)(activity.getTouchX()*0.115));
        flp.leftMargin = unitPx*5;
        flp.topMargin = unitPx*5;
        shopIcon.setLayoutParams(flp);
        // The icon from bannerItems is used only when the shop has a non-empty app icon string and
        // bannerItems is non-empty; otherwise the default image is shown.
        if(!shop.getAppIcon().equals("") && bannerItems.size() > 0) {
            shopIcon.setImageBitmap(bannerItems.get(position).getIcon());
        }else{
            shopIcon.setImageBitmap(resizeDefaultImage);
        }

        //ショップ名
        flp =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The name starts 15dp past the icon's width from the card edge, i.e. 10dp right of the
        // icon after its 5dp margin; with getTouchX 1080 and unitPx 3 this is 124 + 45 = 169 px.
        flp.leftMargin = (int)(activity.getTouchX()*0.115)+unitPx*15;
        flp.rightMargin = unitPx*10;
        flp.topMargin = unitPx*5;
        shopName.setLayoutParams(flp);
        shopName.setTextColor(Color.rgb(34,34,34));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setMaxLines(1);
        // setTextSize(float) takes sp, so every text size is a base sp value times getAccelX.
        shopName.setTextSize(14 * activity.getAccelX());
        shopName.setEllipsize(TextUtils.TruncateAt.END);
        shopName.setText(shop.getShopName());

        //企業名
        flp =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.BOTTOM|Gravity.START;
        flp.leftMargin = unitPx*6;
        flp.rightMargin = unitPx*6;
        flp.bottomMargin = unitPx*5;
        shopCompanyName.setLayoutParams(flp);
        shopCompanyName.setTextColor(Color.rgb(255,255,255));
        shopCompanyName.setTextSize(11 * activity.getAccelX());
        shopCompanyName.setMaxLines(1);
        shopCompanyName.setText(shop.getCompanyName());

        //店舗距離
        flp =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.TOP|Gravity.END;
        flp.rightMargin = unitPx*25;
        // The distance sits 8.5% of getTouchX from the top, below the name, and 25dp in from the
        // right edge.
        flp.topMargin = (int)(activity.getTouchX()*0.085);
        shopDistance.setLayoutParams(flp);
        shopDistance.setTextColor(Color.rgb(237, 2, 2));
        shopDistance.setTextSize(14 * activity.getAccelX());
        shopDistance.setTypeface(null, Typeface.BOLD);

        String dispLength="0";
        float[] results = new float[1];

        // distanceBetween writes the distance in metres into results[0].
        android.location.Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);

        //例: 1234m なら結果は 1.23km
        double dispLengthDouble = results[0];
        // Below 1000 m the value is shown in whole metres (456.7 gives 457m); from 1000 on it is
        // km with two decimals (1234 gives 1.23km). 999.6 is still below 1000 and prints as 1000m,
        // because the check runs before rounding.
        if (dispLengthDouble < 1000) {
            dispLength = String.format("%.0fm", dispLengthDouble);
        } else {
            dispLengthDouble = results[0] / 1000.0;
            dispLength = String.format("%.2fkm", dispLengthDouble);
        }
        shopDistance.setText(dispLength);

        // The inflate call used attachToRoot false, so the view is attached here; the returned
        // view is the page key.
        container.addView(view);
        return view;
    }

    /**
     * Viewが生成したオブジェクトかを判定する
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    @Override
    public void refresh() {
        super.refresh();
    }
}
