/*
 * Shows a list of ShopRecord entries as swipeable RecyclerView rows and builds every child's size
 * and margins in code from a per-dip pixel unit and scale values read from the host activity.
 * createHolder inflates the row and stores the context, activity, resources and the saved
 * favourites list in adapter fields, and bindHolder depends on them, so a holder must be created
 * before any bind. Clicks on the row, the icon and the open button pass through the shared
 * navigating flag and are forwarded to the activity with sendEvent; a click on the delete frame
 * opens a confirmation dialog. The badge count is computed in a handler loop that waits for the
 * activity's resourceLoaded flag. Several post() callbacks change vertical margins once text line
 * counts are known.
 */
package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * お気に入りページ処理
 *
 */
public class FavouriteShopAdapter extends RecyclerSwipeAdapter {

    /**
     * Rows to display. getItemCount returns its size and bindHolder reads it by position. The
     * constructor stores the reference it is given.
     */
    private List<ShopRecord> shops;

    /**
     * Holds the views looked up in shop_favourite_list_row, so each bind reuses them instead of
     * searching the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        FrameLayout rowFrame;
        FrameLayout shopFrame;
        FrameLayout shopCodeFrame;
        FrameLayout distanceFrame;
        FrameLayout textFrame;
        FrameLayout bottomFrame;
        FrameLayout deleteFrame;
        FrameLayout iconFrame;

        TextView detailText;
        TextView addressText;
        TextView shopCodeText;
        TextView distanceText;
        TextView categoryText;

        TextView badgeText;

        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView distanceImage;
        ImageView buttonImage;
        ImageView deleteImage;
        ImageView lineImage;

        public ViewHolder(View v){
            super(v);

            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout)v.findViewById( R.id.list_shop_frame_row );
            shopFrame = (FrameLayout) v.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (FrameLayout) v.findViewById(R.id.frame_shopcode);
            distanceFrame = (FrameLayout) v.findViewById(R.id.frame_shop_distance);
            textFrame = (FrameLayout) v.findViewById(R.id.frame_text);
            bottomFrame = (FrameLayout) v.findViewById(R.id.frame_bottom);
            deleteFrame = (FrameLayout) v.findViewById(R.id.frame_delete);
            iconFrame = (FrameLayout) v.findViewById(R.id.frame_icon);

            detailText = (TextView) v.findViewById(R.id.text_detail);
            addressText = (TextView) v.findViewById(R.id.text_address);
            shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
            distanceText = (TextView) v.findViewById(R.id.text_distance);
            categoryText = (TextView) v.findViewById(R.id.text_category);
            badgeText = (TextView) v.findViewById(R.id.txt_badge);

            shopImage = (ImageView) v.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView) v.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView) v.findViewById(R.id.img_shop_distance);
            buttonImage = (ImageView) v.findViewById(R.id.img_button);
            deleteImage = (ImageView) v.findViewById(R.id.img_delete);
            lineImage = (ImageView) v.findViewById(R.id.img_line);

        }
    }

    /**
     * Set in createHolder by casting the parent's context, so the RecyclerView must sit in a
     * RootActivityImpl context or that cast throws ClassCastException.
     */
    RootActivityImpl activity;

    /**
     * Decoded from SessionPrefs each time a holder is created. The click handlers use it to decide
     * the REGISTER flag; a null value leaves REGISTER false.
     */
    List<ShopRecord> favouriteShops = null;
    /**
     * One flag shared by every row. Handlers return early while it is true, and each handler
     * clears it again right after sendEvent returns.
     */
    public boolean navigating = false;
    /**
     * Running top margin within a single bindHolder call. It is reset to five units twice, so it
     * does not carry over between rows.
     */
    int listOffset = 0;
    private Resources resources;
    DisplayMetrics metrics;
    private Context context;
    /**
     * Pixel size of one layout unit, recomputed on every bind; all margins and paddings are
     * multiples of it.
     */
    int unitPx;
    public FavouriteShopAdapter(List<ShopRecord> shops) {
        this.shops = shops;
    }

    /**
     * 指定メニューがアプリのナビゲーションメニューに含まれるか判定
     *
     */
    private boolean hasNavigationItem(String menu, String appId) {
        // Returns true only when the drawer menu saved for appId contains a button whose
        // moveTarget matches the key. STAMP matches MOVE_STAMP or MOVE_M3M, NEWS matches MOVE_NEWS
        // or MOVE_M5M, and HISTORY, COUPON and TICKET each match one target. Any other key, or a
        // missing activity, customLayout or menu item list, gives false.
        boolean has = false;
        if (activity == null || activity.customLayout == null || activity.customLayout.getMenuItems() == null) {
            has = false;
        } else {
            //有効化されているナビゲーションメニューを取得
            String drawerJson = SessionPrefs.getInstance(context).getDrawer(appId);
            // The drawer JSON is a list of menu labels. An empty array means the loop never runs
            // and the result stays false.
            List<String> enabledMenu = new Gson().fromJson(drawerJson, new TypeToken<List<String>>() {}.getType());
            // Writes appId into the activity on every call, so activity.appId holds the id of the
            // last shop that was checked.
            activity.appId = appId;
            NavigationButton navigationButton;
            for (String label: enabledMenu) {
                // Labels are skipped while the application context is null, and a skipped label
                // never counts as a match.
                if (context.getApplicationContext() != null) {
                    navigationButton = new NavigationButton( context );
                    // configure sets moveTarget from the label, and moveTarget is the only
                    // property the branches below compare.
                    navigationButton.configure( label, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                    // Each branch breaks on its first match, so later labels are not built once a
                    // match is found.
                    if (menu.equals("STAMP") && (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)) {
                        has = true;
                        break;
                    } else if (menu.equals("HISTORY") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY) {
                        has = true;
                        break;
                    } else if (menu.equals("NEWS") && (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)) {
                        has = true;
                        break;
                    } else if (menu.equals("COUPON") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
                        has = true;
                        break;
                    } else if (menu.equals("TICKET") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
                        has = true;
                        break;
                    }
                }
            }
        }
        return has;
    }

    /**
 * コンテナーに追加する選択行レイアウト定義
 *
 */
    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        //アプリリストの行定義ファイルシートにより、各項目を設定
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_favourite_list_row, parent, false);

        // These fields are overwritten whenever a holder is created, and every row binds against
        // the latest values.
        context = parent.getContext();
        activity = (RootActivityImpl)context;
        resources = context.getResources();
        metrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String registeredShopsJson = SessionPrefs.getInstance(context).getArrayShop();
        // favouriteShops is assigned only here, so changes to the saved favourites reach the click
        // handlers only after another holder is created.
        favouriteShops = new Gson().fromJson(registeredShopsJson, new TypeToken<List<ShopRecord>>() {}.getType());
        // Creating a holder clears the shared navigating flag.
        navigating = false;
        return new ViewHolder(view);
    }
    /**
     * リストのViewを作成
     */
    public void bindHolder(final ViewHolder holder, int position) {

        // position must be below shops.size(); RecyclerView passes positions under getItemCount().
        final ShopRecord shop = shops.get(position);

        // Converts 1 dip to pixels, divides by activity.touchStartY and truncates to int. For
        // example, density 3.0 divided by 1.5 gives 2, so 10 * unitPx is 20 px. Any quotient below
        // 1 truncates to 0 and removes every unit-based margin.
        unitPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics)/activity.touchStartY);

        //リストの選択行フレームワークを設定
        FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(frameparams);

        //まず選択行のフレームワークを設定
        frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves a five-unit gap above the clickable shop frame.
        frameparams.topMargin = unitPx * 5;
        holder.shopFrame.setLayoutParams(frameparams);
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (navigating) {
                    return;
                }
                navigating = true;
                Bundle bundle = new Bundle();
                // The same four keys are built by the icon handler below. The shop code is sent as
                // a string and the app id as an int.
                bundle.putSerializable("SHOP", shop);
                bundle.putBoolean("REGISTER", false);
                bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                bundle.putInt("APP_ID", shop.getAppId());
                // REGISTER becomes true if any saved favourite has the same shop code. The loop
                // checks all entries, so duplicate entries only set it again. getShopCode() must
                // be non-null for equals.
                if(favouriteShops != null && !favouriteShops.equals("")){
                    for (int j = 0; j < favouriteShops.size(); j++) {
                        if (shop.getShopCode().equals(favouriteShops.get(j).getShopCode())) {
                            bundle.putBoolean("REGISTER", true);
                        }
                    }
                }

                //リストの選択行をクリックする場合
                activity.sendEvent("FavouriteShopAdapter", "move_shop_details_apple_car",bundle);
                // Cleared as soon as sendEvent returns, so the flag only blocks clicks that arrive
                // during that call.
                navigating = false;
            }
        });

        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameparams.gravity = Gravity.LEFT;
        frameparams.setMargins( 10 * unitPx, 5 * unitPx, 10 * unitPx, 5 * unitPx);
        // The icon frame is left-aligned with 10 units at the sides and 5 units above and below.
        holder.iconFrame.setLayoutParams(frameparams);

        // Placeholder image from the common directory. It is shown only when the shop has no icon
        // URL.
        Bitmap img = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        // Scales the bitmap by getAccelX unless it is exactly 1.0. For example, a 100 px wide
        // image with 1.5 becomes 150 px wide.
        if (activity.getAccelX() != 1.0f) {
            img = CommonUtils.scaleBitmap(img, (float) img.getWidth() * activity.getAccelX(), (float) img.getHeight() * activity.getAccelX());
        }

        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameparams.gravity = Gravity.CENTER;
        // Starts centered. The badge callback can replace these params when the count is above
        // zero.
        holder.shopImage.setLayoutParams(frameparams);

        //画像をロード
        if (!shop.getAppIcon().equals("")) {

            //Basic認証ヘッダー付きで画像を取得
            String basic = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":"
                    + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
            //イメージURL
            String urlStr = shop.getAppIcon();
            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(urlStr, new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + basic)
                    .build());
            // skipMemoryCache(true) makes every bind reload the icon instead of reusing Glide's
            // in-memory copy.
            com.bumptech.glide.DrawableRequestBuilder<com.bumptech.glide.load.model.GlideUrl> glideRequest = Glide.with(context).load(glideUrl).skipMemoryCache(true);
            //アイコン画像
            glideRequest.override((int) (activity.getTouchX() * 0.24),(int) (activity.getTouchX() * 0.24)).into(holder.shopImage);
        } else {
            //画像
            holder.shopImage.setImageBitmap(img);
        }
        //フレームワークにクリックイベントを設定
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if (navigating) {
                    return;
                }
                navigating = true;
                Bundle bundle = new Bundle();
                bundle.putSerializable("SHOP", shop);
                bundle.putBoolean("REGISTER", false);
                bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                bundle.putInt("APP_ID", shop.getAppId());

                if (favouriteShops != null && !favouriteShops.equals("")) {
                    for (int j = 0; j < favouriteShops.size(); j++) {
                        if (shop.getShopCode().equals(favouriteShops.get(j).getShopCode())) {
                            bundle.putBoolean("REGISTER", true);
                        }
                    }
                }

                //リストの選択行をクリックする場合
                activity.sendEvent("FavouriteShopAdapter", "move_shop_details_apple_car", bundle);

                navigating = false;
            }

        });

        // A Handler built without a looper uses the current thread's looper. bindHolder runs on
        // the main thread, so the badge runnable runs there as well.
        final Handler handler = new Handler();
        //バッジ用データの準備ができるまで待ってからバッジを表示
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // First checked after 500 ms. While resourceLoaded is false it reposts itself
                // every 200 ms, with no limit on retries.
                if (activity.resourceLoaded) {
                    //バッジを表示
                    String userId = SessionPrefs.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                    UserResource userResource;
                    int count = 0;
                    String appId = String.valueOf(shop.getAppId());
                    // If no child is found, count stays 0 and the badge is hidden further down.
                    userResource = activity.userResource.findChild(userId);
                    if (userResource != null) {
                        // Each category counts only when its menu is enabled for this app.
                        // Coupons, news, timelines and tickets add their list sizes; stamps add at
                        // most 1. For example, 2 coupons, 3 news and 5 stamps with history
                        // disabled give 2 + 3 + 1 = 6.
                        if ( userResource.coupons != null && hasNavigationItem("COUPON", appId)) {
                            count += userResource.coupons.size();
                        }
                        if ( userResource.news != null && hasNavigationItem("NEWS", appId)) {
                            count += userResource.news.size();
                        }
                        if ( userResource.timelines != null && hasNavigationItem("HISTORY", appId)) {
                            count += userResource.timelines.size();
                        }
                        if ( userResource.stamps != null && hasNavigationItem("STAMP", appId)) {
                            if (userResource.stamps.size() > 0) {
                                count += 1;
                            }
                        }
                        if ( userResource.tickets != null && hasNavigationItem("TICKET", appId)) {
                            count += userResource.tickets.size();
                        }
                    }


                    holder.badgeText.setTextSize(13.0f * activity.getAccelX());
                    FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    frameparams.gravity = Gravity.TOP | Gravity.END;
                    holder.badgeText.setLayoutParams(frameparams);
                    holder.badgeText.setPadding(7 * unitPx, 1 * unitPx, 7 * unitPx, 1 * unitPx);
                    holder.badgeText.setTextColor(Color.WHITE);
                    holder.badgeText.setText(String.valueOf(count));

                    // Counts of 1 to 9 give the icon 5 right and 3 top units, and 10 or more give
                    // 8 and 5. These new params carry no gravity, so they replace the centered
                    // params. A count of 0 leaves the icon centered.
                    if(count > 0 && count < 10){
                        frameparams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        frameparams.rightMargin = unitPx * 5;
                        frameparams.topMargin = unitPx * 3;
                        holder.shopImage.setLayoutParams(frameparams);
                    }else if(count >= 10){
                        frameparams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        frameparams.rightMargin = unitPx * 8;
                        frameparams.topMargin = unitPx * 5;
                        holder.shopImage.setLayoutParams(frameparams);
                    }

                    if (count != 0) {
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    }

                    // Removes any pending copy of this runnable once the badge has been drawn,
                    // which ends the retry loop.
                    handler.removeCallbacks( this );

                }else{
                    handler.postDelayed( this, 200);
                }
            }

        }, 500);


        //選択された行データから、フレームワークに文字列を設定
        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text column starts 20 units plus the icon width to the right, matching the icon
        // override size above.
        frameparams.leftMargin = unitPx * 20 + (int)(activity.getTouchX() * 0.24);
        holder.textFrame.setLayoutParams(frameparams);

        //フレームワーク設定
        String detail = shop.getShopName();
        holder.detailText.setTextSize(14.0f * activity.getAccelX());
        //太字
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        //2行表示に限定
        holder.detailText.setMaxLines(2);
        //溢れたら省略表示
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        //1行の場合アドレスが先頭に寄せないように、リストのトップマージンを取得
        frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The shop name sits five units below the top of the text frame.
        listOffset = unitPx * 5;
        frameparams.setMargins(0, listOffset, 0, 0);
        holder.detailText.setLayoutParams(frameparams);

        //更新
        holder.detailText.invalidate();

        //店舗名の行数に応じて下部フレームのマージンを調整
        holder.detailText.post(new Runnable() {

            @Override
            public void run() {
                //現在のオフセットに、2行分の高さを追加
                int lineCount = holder.detailText.getLineCount();
                // 2行の場合
                if (lineCount == 2 ) {
                    FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);



                    // Only a two-line name reaches here, so the margin is 28 units plus 20 when
                    // getTouchX() is 1440 or more, otherwise plus 10. For example, with unitPx 3
                    // that is 144 or 114 px.
                    if (activity.getTouchX()  >= 1440) {
                        frameparams.setMargins(0,  lineCount * 14 * unitPx + unitPx * 20, 0, 0);
                    } else {
                        frameparams.setMargins(0,  lineCount * 14 * unitPx + unitPx * 10, 0, 0);
                    }

                    holder.bottomFrame.setLayoutParams(frameparams);
                }

            }

        });

        //次のListOffset算出
        frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        double space = 0.04;
        // For a one-line name the bottom frame uses this margin. For example, unitPx 3 and
        // getTouchX() 1080 give 15 + 43 = 58 px. This is set before the posted callback runs, so
        // the callback overrides it for two-line names.
        listOffset = listOffset + (int)(activity.getTouchX() * space);
        frameparams.setMargins(0, listOffset, 0, 0);
        holder.bottomFrame.setLayoutParams(frameparams);

        //アドレス項目に文字列を設定

        listOffset = unitPx * 5;
        String address = shop.getAddress();

        //フレームワーク設定
        holder.addressText.setTextSize(11.0f * activity.getAccelX());

        float lineSpacingExtra = 1.2f;
        // Adds 1.2 dip, converted to pixels, between address lines and keeps the spacing
        // multiplier at 1.0.
        holder.addressText.setLineSpacing( TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                lineSpacingExtra,
                resources.getDisplayMetrics() ), 1.0f);
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34,34,34));
        holder.addressText.setText(address);
        //最大2行の表示に限定
        holder.addressText.setMaxLines(2);
        holder.addressText.setPadding(0, 0, unitPx * 6, 0);
        //文字が長い場合省略表示
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);

        frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameparams.setMargins(0, listOffset, 0, 0);
        holder.addressText.setLayoutParams(frameparams);
        //更新
        holder.addressText.invalidate();

        //次のListOffset算出
        listOffset += (int)(activity.getTouchX() * 0.045);

        frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameparams.setMargins(0, listOffset, 0, 0);
        holder.shopCodeFrame.setLayoutParams(frameparams);

        //アドレスが2行の場合の店舗コードフレームのマージン取得
        holder.shopCodeFrame.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.addressText.getLineCount();

                // 2行の場合
                if(lineCount == 2){
                    FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    double space = 0.1;
                    frameparams.setMargins(0, (int)(activity.getTouchX() * space), 0, 0);
                    holder.shopCodeFrame.setLayoutParams(frameparams);
                }
            }

        });

        //ShopCode Marginを設定

        //画像設定
        img = BitmapFactory.decodeFile(new File(activity.getCacheDirPath() + "omiseapp/shopcode-ttl_ver3.png").getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            img = CommonUtils.scaleBitmap(img, (float) img.getWidth() * activity.getAccelX(), (float) img.getHeight() * activity.getAccelX());
        }
        //画像
        holder.shopCodeImage.setImageBitmap(img);
        //画像
        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.shopCodeImage.setLayoutParams(frameparams);

        String text = String.valueOf(shop.getShopCode());
        // The leading space separates the code from its title image.
        String shopTitle = " " + text;
        holder.shopCodeText.setText(shopTitle);
        holder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
        holder.shopCodeText.setTextSize(13.0f * activity.getAccelX());
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);

        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text starts three units past the scaled image's right edge.
        frameparams.leftMargin = img.getWidth() + 3 * unitPx;
        holder.shopCodeText.setLayoutParams(frameparams);

        //距離フレーム設定
        listOffset += img.getHeight() + unitPx * 5;
        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameparams.setMargins(0, listOffset, 0, 0);
        holder.distanceFrame.setLayoutParams(frameparams);

        holder.distanceFrame.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.addressText.getLineCount();

                // 2行の場合
                if(lineCount == 2){
                    FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    double space;
                    // For a two-line address the distance margin is getTouchX() * 0.155 when
                    // getTouchX() is 1080 or more, otherwise * 0.15. For example, 1080 gives 167
                    // px.
                    if((int)(activity.getTouchX())  >= 1080){
                        space = 0.155;
                    }else{
                        space = 0.15;
                    }
                    frameparams.setMargins(0, (int)(activity.getTouchX() * space), 0, 0);
                    holder.distanceFrame.setLayoutParams(frameparams);

                }
            }

        });

        //画像設定
        img = BitmapFactory.decodeFile(new File(activity.getCacheDirPath() + "omiseapp/distance-ttl.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            img = CommonUtils.scaleBitmap(img, (float) img.getWidth() * activity.getAccelX(), (float) img.getHeight() * activity.getAccelX());
        }
        //画像
        holder.distanceImage.setImageBitmap(img);
        //画像
        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.distanceImage.setLayoutParams(frameparams);

        // Values below 1000 show as whole metres and larger ones are divided by 1000 and shown
        // with two decimals. For example, 850 gives " 850m" and 2340 gives " 2.34km".
        double distance = activity.distanceKm(shop.getLatitude(), shop.getLongitude());

        holder.distanceText.setText(" " + (distance < 1000 ? String.format("%.0fm", distance) : String.format("%.2fkm", distance / 1000)));
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(13.0f * activity.getAccelX());
        holder.distanceText.setTextColor(Color.rgb(237, 2, 2));

        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same layout as the shop code text, aligned after the distance title image.
        frameparams.leftMargin = img.getWidth() + 3 * unitPx;
        holder.distanceText.setLayoutParams(frameparams);

        // After this, listOffset points below the distance row.
        listOffset += img.getHeight() + unitPx * 5;

        img = BitmapFactory.decodeFile(new File(activity.getCacheDirPath() + "omiseapp/btn_open.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            img = CommonUtils.scaleBitmap(img, (float) img.getWidth() * activity.getAccelX(), (float) img.getHeight() * activity.getAccelX());
        }
        //画像
        holder.buttonImage.setImageBitmap(img);
        //画像
        frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Moves the button up by the same getTouchX() * 0.045 added after the address, so it lines
        // up with the shop code and distance rows at the right edge.
        frameparams.setMargins(0, listOffset - (int)(activity.getTouchX() * 0.045), 0, 0);
        frameparams.gravity = Gravity.RIGHT;
        frameparams.rightMargin = 10 * unitPx;
        holder.buttonImage.setLayoutParams(frameparams);

        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigating) {
                    return;
                }
                navigating = true;

                // Opening the app removes the install tag for this shop, adds one to countEe,
                // and sends the app id under the key SHOP_ID.
                activity.removeInstallTag(String.valueOf(shop.getShopCode()), String.valueOf(shop.getAppId()));
                activity.countEe++;

                Bundle bundle = new Bundle();
                bundle.putInt("SHOP_ID", shop.getAppId());
                activity.sendEvent("FavouriteShopAppleCarAdapter", "load_app_omise", bundle);

                navigating = false;
            }

        });

        // img still holds the open button here, so the right margin keeps the category text clear
        // of the button width plus six units.
        holder.categoryText.setText(shop.getCompanyName());
        holder.categoryText.setTextSize(10.0f * activity.getAccelX());
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));
        frameparams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        frameparams.setMargins(0, listOffset, unitPx * 6 + img.getWidth(), 0);
        holder.categoryText.setLayoutParams(frameparams);
        holder.categoryText.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.addressText.getLineCount();

                // 2行の場合
                if(lineCount == 2){
                    FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // For a two-line address the category params become MATCH_PARENT with only a
                    // top margin of getTouchX() * 0.21, so the right margin reserved for the
                    // button no longer applies.
                    double space = 0.21;
                    frameparams.setMargins(0, (int)(activity.getTouchX() * space), 0, 0);
                    holder.categoryText.setLayoutParams(frameparams);
                }
            }

        });
        //ボタンを表示
        (holder.buttonImage).setVisibility(View.VISIBLE);

        //削除リストメソッド
        //フレームレーワークにクリクイベント設定
        FrameLayout.LayoutParams swipeFrameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeFrameparams);

        // User swipes are turned off, but the delete frame below still has its click handler.
        holder.swipeLayout.setSwipeEnabled(false);

        //削除フレームワークの色を設定
        holder.deleteFrame.setBackgroundColor(Color.rgb(235, 104, 104));
        //デリートフレームワークの幅を設定
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(unitPx*100, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(deleteParams);
        //削除フレームにクリックイベント設定
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appId = String.valueOf(shop.getAppId());
                // The member id shown in the dialog is the user id stored for this shop's app id.
                String memberId = SessionPrefs.getInstance(context).getUserId(appId);
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention)
                        + "\nAPP :"
                        + shop.getShopName()
                        + "\nモバイル会員番号 :"
                        + memberId;
                String positiveButton = resources.getString(R.string.dialog_button_yes);
                String negativeButton = resources.getString(R.string.dialog_button_cancel);

                // The shop is passed to the activity's dialog, and the row's swipe layout is
                // closed once the dialog has been requested.
                activity.showItemDialog(title,message,positiveButton,negativeButton,shop);
                holder.swipeLayout.close();
            }
        });
        Bitmap deleteImage = BitmapFactory.decodeFile(new File(activity.getCacheDirPath() + "omiseapp/" + "icon_list_delete.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            deleteImage = CommonUtils.scaleBitmap(deleteImage, (float) deleteImage.getWidth() * activity.getAccelX(), (float) deleteImage.getHeight() * activity.getAccelX());
        }

        //フレームワークより、削除アイコンを作成
        holder.deleteImage.setImageBitmap(deleteImage);
        FrameLayout.LayoutParams delete_frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        delete_frameparams.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(delete_frameparams);

        //区切り線処理
        Bitmap lineImage = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "common/common_dot_line.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            // The separator is stretched to getTouchX() pixels wide at its original height, but
            // only when getAccelX is not 1.
            lineImage = CommonUtils.scaleBitmap(lineImage, activity.getTouchX(), (float) lineImage.getHeight());
        }

        //区切り線を設定
        holder.lineImage.setImageBitmap(lineImage);
        // The separator is two units high at the bottom of the row, and FIT_XY stretches the
        // bitmap to fill that box.
        FrameLayout.LayoutParams line_frameparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                unitPx * 2);
        line_frameparams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(line_frameparams);

        // Registers this row with the swipe library's item manager, which finds the SwipeLayout
        // using getSwipeLayoutResourceId.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // View id of the SwipeLayout inside each row, the same for every position.
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns instances of this adapter's
        // ViewHolder.
        bindHolder((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
