/*
 * Builds the rows of a swipeable RecyclerView list of favourite shops. Each row shows an app icon,
 * name, address, shop code, distance, category, an open button, a badge count and a delete panel.
 * Creating a holder inflates the row and captures the hosting RootActivityImpl, its resources and
 * display metrics, and the favourites list stored in SessionPrefs. Binding then sizes every view
 * from the activity's scale values and fills it from the shop at that position; taps become events
 * sent through the activity, guarded by the shared clickBusy flag. The badge is filled later by a
 * Handler loop that waits for the activity's resources and sums counts allowed by hasMenuItem, and
 * since binding reads fields set at inflate time, a holder must be created before the first bind.
 */
package jp.gartador.bacchus.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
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
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Extends the swipe library's adapter, so the inherited mItemManger tracks each row's swipe
 * layout, found through the id returned by getSwipeLayoutResourceId.
 */
public class FavouriteShopAdapter2 extends RecyclerSwipeAdapter {

    /**
     * Cast from the parent's context in inflateHolder; every bind reads scale values, location,
     * container flags and resource state from it, so the adapter only works inside a
     * RootActivityImpl.
     */
    RootActivityImpl rootActivity;
    private Resources resources;
    DisplayMetrics displayMetrics;
    protected Context context;
    /**
     * Decoded from SessionPrefs each time a holder is inflated and read only to set the REGISTER
     * flag on row taps; it stays null before the first inflate or when the stored string decodes
     * to nothing.
     */
    List<DemoShopRecord> favouriteShops = null;

    /**
     * One flag shared by every row and listener: a tap sets it before building its event and
     * clears it after sendEvent returns, so a second tap that arrives during that call is ignored;
     * inflateHolder also resets it.
     */
    public boolean clickBusy = false;
    /**
     * The reference passed to the constructor; getItemCount and bindViewHolder read it directly by
     * position.
     */
    private List<DemoShopRecord> shops;
    /**
     * Only ever set inside bindViewHolder, which resets it before each group of views, so no value
     * carries over from one row to the next.
     */
    int topOffset = 0; //上部からのオフセット値
    /**
     * Recomputed at the start of every bind and used as the unit for most margins, paddings and
     * sizes in the row.
     */
    int unitPx; //基準値

    /**
     * Takes the list of shops to display; everything that needs a Context is set up later, when
     * the first holder is created.
     */
    public FavouriteShopAdapter2(List<DemoShopRecord> shops) {
        this.shops = shops;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // Delegates to inflateHolder, which also refreshes the adapter-wide context, activity and
        // favourites state.
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateHolder is the only place holders are created, and it
        // returns FavouriteShopViewHolder.
        bindViewHolder((FavouriteShopViewHolder) holder, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same child id, so the swipe item manager finds the SwipeLayout in
        // each row the same way.
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        // Row count follows the size of the list given to the constructor.
        return shops.size();
    }

    /**
     * 指定した機能のメニューが表示されているかどうか
     * @param menuButton    機能を決めるキーワード
     * @param appid        処理対象のアプリID
     * @return  true:機能のメニューが表示されてる
     */
    private boolean hasMenuItem(String menuButton, String appid ) {

        // Returns false at once when the activity, its custom layout or its menu items are
        // missing, before any stored setting is read.
        if( rootActivity == null || rootActivity.customLayout == null ||
                rootActivity.customLayout.getMenuItems() == null ) {
            return false;
        }

        //共通設定のJson文字列を得る
        String menuJson = SessionPrefs.getInstance(context)
                .getDrawer(appid);

        // The drawer setting for this app id is a JSON array of strings; Gson yields null for a
        // missing or empty string, which the next check turns into false.
        List<String> menu = new Gson().fromJson(menuJson, new TypeToken<List<String>>() {
        }.getType());

        if( menu == null ) {
            return false;
        }
        // Side effect: the activity's appId is set to the app being checked whenever a menu list
        // exists, whatever the result.
        rootActivity.appId = appid;

        //メニュー設定を抜き出す
        for (String button: menu) {

            // Entries are skipped, not failed, while the application context is unavailable, so
            // the method then ends with false.
            if( context.getApplicationContext() == null ) {
                continue;
            }

            //共通設定を設定
            NavigationButton navigationButton =  new NavigationButton( context );
            // Each menu string is fed to a throwaway NavigationButton so that its configure step
            // works out the moveTarget the entry leads to.
            navigationButton.configure(button, NavigationButton.NavigationType.NAVIGATION_DRAWER ,false );

            // Keyword matching: STAMP also accepts MOVE_M3M and NEWS also accepts MOVE_M5M, while
            // HISTORY, COUPON and TICKET each need one exact target; any other keyword never
            // matches, so the loop ends with false.
            if( menuButton.equals("STAMP") && (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP ||
                    navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)) {
                return true;
            }

            if( menuButton.equals("HISTORY") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY ) {
                return true;
            }

            if( menuButton.equals("NEWS") && (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS ||
                    navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)) {
                return true;
            }

            if( menuButton.equals("COUPON") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON ) {
                return true;
            }

            if( menuButton.equals("TICKET") && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET ) {
                return true;
            }

        }
        return false;
    }

    /**
     * Inflates the row with attachToRoot false, leaving RecyclerView to attach it, then refreshes
     * the shared context-derived fields, so the favourites list reflects SessionPrefs as of the
     * latest holder creation rather than the latest bind.
     */
    public FavouriteShopViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.shop_favourite_list_row, parent, false);

        this.context = parent.getContext();
        rootActivity = (RootActivityImpl) context;

        resources = context.getResources();

        displayMetrics = context.getResources().getDisplayMetrics();

        String arrayShop = SessionPrefs.getInstance(context).getArrayShop();
        // The stored favourites string is parsed into DemoShopRecord objects; a missing value
        // leaves favouriteShops null, which the tap handlers check.
        favouriteShops = new Gson().fromJson(arrayShop, new TypeToken<List<DemoShopRecord>>() {
        }.getType());

        // Clears the tap guard whenever a new holder is made.
        clickBusy = false;

        return new FavouriteShopViewHolder(itemView);
    }

    public void bindViewHolder(final FavouriteShopViewHolder holder, int pos) {

        // The shop is captured as final so the click listeners and posted runnables below use this
        // row's record.
        final DemoShopRecord shop = shops.get(pos);

        //１ドットを基準ドットに変換する係数値unitPxを求める
        //基準ドット＝１ドット×ACCEL（仕様幅/解像度幅）×（touchY:touchX*SELL_HEIGHT_PER_WIDTH）
        unitPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                displayMetrics) * rootActivity.getAccelX() / rootActivity.touchStartY);

        //視界を生成
        FrameLayout.LayoutParams paramsShopRow = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The outer row frame spans the full width and wraps its content height.
        holder.listShopRowFrame.setLayoutParams(paramsShopRow);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = unitPx * 5;
        // The tappable inner frame starts 5 units below the row's top edge.
        holder.listShopFrame.setLayoutParams(params);

        //一見目背景を生成(各段をタップ可能にするため)
        holder.listShopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if( ! clickBusy ) {
                    clickBusy = true;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP",shop);
                    bundle.putBoolean("REGISTER", false);
                    bundle.putString("SHOP_CODE",String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID",shop.getAppId());
                    // REGISTER becomes true when any stored favourite has an equal shop code;
                    // duplicates simply set it true again.
                    if (favouriteShops != null && !favouriteShops.equals("")){
                        for (int i=0;i< favouriteShops.size();i++){
                            DemoShopRecord temp = favouriteShops.get(i);
                            if (shop.getShopCode().equals(temp.getShopCode())){
                                bundle.putBoolean("REGISTER",true);
                            }
                        }
                    }


                    rootActivity.sendEvent("FavouriteShopAdapter", "move_shop_details",bundle);
                    // The guard is released as soon as sendEvent returns, so it only blocks taps
                    // arriving while the event is being sent.
                    clickBusy = false;
                }
            }
        });

        //アイコン背景を生成
        FrameLayout.LayoutParams paramsStamp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsStamp.gravity = Gravity.LEFT;
        // The icon frame sits at the left with 10 units of horizontal and 5 units of vertical
        // margin.
        paramsStamp.setMargins(unitPx * 10, unitPx * 5, unitPx * 10, unitPx * 5);
        holder.frameIcon.setLayoutParams(paramsStamp);

        //代替画像を取得
        File inputFileStamp = new File(SessionPrefs.getInstance(
                rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
        // The placeholder image is decoded on every bind, even though it is shown only when the
        // shop has no app icon.
        Bitmap inputBitmapStamp = BitmapFactory.decodeFile(inputFileStamp.getAbsolutePath());

        // Bitmaps are rescaled by accelX only when it differs from 1; at exactly 1 the decoded
        // size is kept.
        if (rootActivity.getAccelX() != 1) {
            inputBitmapStamp = CommonUtils.scaleBitmap(inputBitmapStamp
                    , rootActivity.getAccelX() * inputBitmapStamp.getWidth()
                    , rootActivity.getAccelX() * inputBitmapStamp.getHeight());
        }

        //Appimgを表示
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The icon is centred inside its frame; the badge code later swaps these parameters for
        // margin-based ones when the count is above zero.
        holder.imgShop.setLayoutParams(params);

        //アプリアイコンを認証付きで読み込む
        if( ! shop.getAppIcon().equals("")) {
            // The icon URL is fetched with an HTTP Basic Authorization header built from the
            // configured user id and password joined by a colon.
            String credentials =
                    AppConfig.getInstance().getUserId()
                            +":"
                            +AppConfig.getInstance().getUserPass();
            // NO_WRAP keeps the Base64 text on one line, as a header value must not contain line
            // breaks.
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(),
                    Base64.NO_WRAP);

            String urlString = shop.getAppIcon();
            com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", auth);

            com.bumptech.glide.DrawableRequestBuilder<com.bumptech.glide.load.model.GlideUrl> thumbGlide
                    = Glide.with(context).load(new com.bumptech.glide.load.model.GlideUrl(urlString
                    , builder.build())).skipMemoryCache(true);
            // The icon is forced to a square 24% of touchX wide; with touchX 1080 that is 259 by
            // 259 pixels, the same width the text frame later leaves for it.
            thumbGlide.override(
                    (int)(rootActivity.getTouchX() * 0.24)
                    , (int)(rootActivity.getTouchX() * 0.24)).into(holder.imgShop);
        }else{
            // With an empty icon URL the scaled placeholder bitmap is shown instead.
            holder.imgShop.setImageBitmap(inputBitmapStamp);
        }

        // Tapping the icon builds and sends the same move_shop_details event as tapping the row
        // body, under the same guard.
        holder.imgShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if( ! clickBusy ) {
                    clickBusy = true;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP",shop);
                    bundle.putBoolean("REGISTER", false);
                    bundle.putString("SHOP_CODE",String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID",shop.getAppId());
                    if (favouriteShops != null && !favouriteShops.equals("")){
                        for (int i=0;i< favouriteShops.size();i++){
                            DemoShopRecord temp = favouriteShops.get(i);
                            if (shop.getShopCode().equals(temp.getShopCode())){
                                bundle.putBoolean("REGISTER",true);
                            }
                        }
                    }

                    rootActivity.sendEvent("FavouriteShopAdapter", "move_shop_details",bundle);
                    clickBusy = false;
                }
            }
        });

        //現在のバッジ状況

        final Handler handler = new Handler();
        // Polls until the activity reports its resources loaded, then sums the badge count for
        // this shop's app and shows it; the first check runs 500 ms after binding and later ones
        // every 200 ms.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if( rootActivity.resourceLoaded ) {
                    //アップデートして、バッジの数変更
                    String memberNo = SessionPrefs.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                    String appId = String.valueOf(shop.getAppId());

                    UserResource res = RootActivityImpl.userResource.findChild(memberNo);
                    // Coupons, news, timelines and tickets each add their list size, but stamps
                    // add at most 1; every part counts only when hasMenuItem finds the matching
                    // drawer entry, so with 2 coupons, 3 news, some stamps and no COUPON entry the
                    // count is 3 + 1 = 4.
                    int count = 0;

                    // With no matching resource record the count stays 0 and the badge ends up
                    // invisible.
                    if( res != null ) {
                        //未読クーポン数を算出
                        if( res.coupons != null ) {
                            if (hasMenuItem("COUPON",appId) == true) {
                                count = count + res.coupons.size();
                            }
                        }
                        //お知らせ数を算出
                        if( res.news != null ) {
                            if (hasMenuItem("NEWS",appId) == true) {
                                count = count + res.news.size();
                            }
                        }

                        //タイムライン数を算出
                        if( res.timelines != null ) {
                            if (hasMenuItem("HISTORY",appId) == true) {
                                count = count + res.timelines.size();
                            }
                        }

                        //最新スタンプ情報を算出
                        if( res.stamps != null ) {
                            if (hasMenuItem("STAMP",appId) == true && res.stamps.size() > 0) {
                                count++;
                            }
                        }

                        //チケット数を算出
                        if( res.tickets != null ) {
                            if (hasMenuItem("TICKET",appId) == true) {
                                count = count + res.tickets.size();
                            }
                        }
                    }

                    //Countを表示
                    holder.textBadge.setTextSize((int) (18
                            * rootActivity.getAccelX()));
                    FrameLayout.LayoutParams badgeParams
                            = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The badge is pinned to the top end corner of its frame.
                    badgeParams.gravity = (Gravity.TOP | Gravity.END);
                    holder.textBadge.setLayoutParams(badgeParams);

                    holder.textBadge.setPadding(unitPx * 9,
                            unitPx * 2, unitPx * 9, unitPx * 2);
                    holder.textBadge.setTextColor(Color.WHITE);
                    holder.textBadge.setText(String.valueOf(count));
                    // Counts from 1 to 9 and counts of 10 or more set different right and top
                    // margins, and these margins are applied to imgShop; two-digit counts also get
                    // narrower badge padding.
                    if ((count > 0) && count < 10) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = unitPx * 4;
                        params.topMargin = unitPx * 2;
                        holder.imgShop.setLayoutParams(params);
                    } else if (count >= 10) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = unitPx * 6;
                        params.topMargin = unitPx * 3;
                        holder.textBadge.setPadding(unitPx * 6,
                                unitPx * 0, unitPx * 6, unitPx * 0);
                        holder.imgShop.setLayoutParams(params);
                    }

                    // Zero hides the badge with INVISIBLE, so it still takes up its space in the
                    // layout.
                    if( count != 0 ) {
                        holder.textBadge.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.textBadge.setVisibility(View.INVISIBLE);
                    }

                    // Once the count is shown the runnable stops rescheduling itself.
                    handler.removeCallbacks(this);

                } else {
                    // Resources not loaded yet, so the same runnable checks again after 200 ms.
                    handler.postDelayed(this, 200);
                }
            }
        };

        // The first badge check is delayed by 500 ms after binding.
        handler.postDelayed(r, 500);

        //テキスト背景を生成
        FrameLayout.LayoutParams paramsText = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text frame starts 20 units plus the icon width in from the left; unitPx 3 and touchX
        // 1080 give 60 + 259 = 319 pixels.
        paramsText.leftMargin = unitPx*20 + (int) (rootActivity.getTouchX() * 0.24);
        holder.frameText.setLayoutParams(paramsText);

        //APPの名前を表示
        String stampTime = shop.getShopName();

        holder.textDetail.setTextSize((int) (14
                * rootActivity.getAccelX()));
        holder.textDetail.setTypeface(null, Typeface.BOLD);
        holder.textDetail.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textDetail.setText(stampTime);
        holder.textDetail.setMaxLines(2);
        // The name is limited to two lines and ends with an ellipsis when longer.
        holder.textDetail.setEllipsize(TextUtils.TruncateAt.END);
        //レイアウトの設定
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The name sits 10 units from the top of the text frame.
        topOffset = unitPx * 10;
        params.topMargin = topOffset;
        holder.textDetail.setLayoutParams(params);
        holder.textDetail.invalidate();
        // Posting waits until the TextView has been laid out, so getLineCount is known; when the
        // name wraps to two lines the bottom frame moves down to make room.
        holder.textDetail.post(new Runnable() {
            @Override
            public void run() {

                int lines = holder.textDetail.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams params
                            = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // From a touchX of 1440 up the base is 20 units, otherwise 10 units, plus 14
                    // units per line; with unitPx 3 below that threshold the margin is 30 + 2 * 14
                    // * 3 = 114 pixels.
                    params.topMargin = (rootActivity.getTouchX() >= 1440 ) ? unitPx * 20 + lines * 14 * unitPx : (unitPx * 10) + lines * 14 * unitPx  ;
                    holder.frameBottom.setLayoutParams(params);
                }
            }
        });

        //縦方向調整
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The default bottom frame top is the name offset plus 4% of touchX; unitPx 3 and touchX
        // 1080 give 30 + 43 = 73 pixels.
        topOffset += (int) (rootActivity.getTouchX() * 0.04);
        params.topMargin = topOffset;
        holder.frameBottom.setLayoutParams(params);

        // topOffset restarts at 5 units for the address, shop code, distance and category group.
        topOffset = unitPx * 5;

        //住所を表示
        String text = shop.getAddress();

        holder.textAddress.setTextSize(
                (int) (11 * rootActivity.getAccelX()));
        // Address lines get 1.2dp of extra spacing with a multiplier of 1.0.
        holder.textAddress.setLineSpacing(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.20f, resources.getDisplayMetrics()), 1.0f);
        holder.textAddress.setTypeface(null, Typeface.NORMAL);
        holder.textAddress.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textAddress.setText(text);
        holder.textAddress.setMaxLines(2);
        // Right padding keeps the address text 6 units away from the right edge.
        holder.textAddress.setPadding(0, 0, unitPx * 6, 0);
        holder.textAddress.setEllipsize(TextUtils.TruncateAt.END);
        //レイアウトの設定
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topOffset;
        holder.textAddress.setLayoutParams(params);
        holder.textAddress.invalidate();

        // The shop code row goes 4.5% of touchX below the address top; unitPx 3 and touchX 1080
        // give 15 + 48 = 63 pixels.
        topOffset = topOffset + (int) (rootActivity.getTouchX() * 0.045);

        //shopcode 背景を設定
        FrameLayout.LayoutParams paramsShopCode = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsShopCode.topMargin = topOffset;
        holder.frameShopCode.setLayoutParams(paramsShopCode);
        // After layout, a two-line address replaces the shop code offset with 10% of touchX, 108
        // pixels at touchX 1080, instead of adding to topOffset.
        holder.frameShopCode.post(new Runnable() {
            @Override
            public void run() {

                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams paramsShopCode
                            = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    paramsShopCode.topMargin = (int) (rootActivity.getTouchX() * 0.100);
                    holder.frameShopCode.setLayoutParams(paramsShopCode);
                }
            }
        });
        //画像を取得
        File inputFileRankTop = new File(SessionPrefs.getInstance(
                context).getUrlCommon() + "omiseapp/shopcode-ttl_ver3.png");

        // The ofuro search container takes its title image from a different folder under the same
        // common path.
        if (rootActivity.isOfuroSearchContainer) {
            inputFileRankTop = new File(SessionPrefs.getInstance(
                    context).getUrlCommon() + "ofurosearch/shopcode-ttl.png");
        }

        Bitmap inputBitmapRankTop = BitmapFactory.decodeFile(inputFileRankTop.getAbsolutePath());
        if (rootActivity.getAccelX() != 1) {
            // The title image is scaled by accelX in both directions when accelX is not 1.
            inputBitmapRankTop = CommonUtils.scaleBitmap(inputBitmapRankTop
                    , rootActivity.getAccelX() * inputBitmapRankTop.getWidth()
                    , rootActivity.getAccelX() * inputBitmapRankTop.getHeight());
        }

        holder.imgShopCode.setImageBitmap(inputBitmapRankTop);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopCode.setLayoutParams(params2);

        //チェックインコードを表示
        String shopCode = String.valueOf(shop.getShopCode());

        // A leading space separates the code from its title image.
        holder.textShopCode.setText(" " + shopCode);
        // The code colour has a default, replaced only in the ofuro search container.
        holder.textShopCode.setTextColor(Color.rgb(0x35, 0x8D, 0xAE));
        if (rootActivity.isOfuroSearchContainer) {
            holder.textShopCode.setTextColor(Color.rgb(0x3A, 0x58, 0x8A));
        }
        holder.textShopCode.setTextSize((int) (13
                * rootActivity.getAccelX()));

        //レイアウトの設定
        holder.textShopCode.setTypeface(Typeface.DEFAULT_BOLD);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The code text starts 3 units past the title image's scaled width, so it follows the
        // image on the same line.
        params.leftMargin = inputBitmapRankTop.getWidth() + (unitPx * 3);
        holder.textShopCode.setLayoutParams(params);

        // topOffset moves past the title image height plus 5 units for the distance row.
        topOffset = topOffset + inputBitmapRankTop.getHeight() + unitPx * 5;

        //来店距離背景を設定
        FrameLayout.LayoutParams paramsDistance = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsDistance.topMargin = topOffset;
        holder.frameShopDistance.setLayoutParams(paramsDistance);
        // After layout, a two-line address sets the distance row to 15.5% of touchX when touchX is
        // at least 1080, else 15%; 1080 gives 167 pixels and 720 gives 108.
        holder.frameShopDistance.post(new Runnable() {
            @Override
            public void run() {

                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams paramsDistance
                            = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    paramsDistance.topMargin = (rootActivity.getTouchX() >= 1080 ) ? (int) (rootActivity.getTouchX() * 0.155) : (int) (rootActivity.getTouchX() * 0.150);
                    holder.frameShopDistance.setLayoutParams(paramsDistance);
                }
            }
        });

        //来店距離Titleを表示
        File inputFileDistance = new File(SessionPrefs.getInstance(
                context).getUrlCommon() + "omiseapp/distance-ttl.png");

        // As with the shop code title, the ofuro container uses its own distance title image.
        if (rootActivity.isOfuroSearchContainer) {
            inputFileDistance = new File(SessionPrefs.getInstance(
                    context).getUrlCommon() + "ofurosearch/distance-ttl.png");
        }

        Bitmap inputBitmapDistance = BitmapFactory.decodeFile(inputFileDistance.getAbsolutePath());
        if (rootActivity.getAccelX() != 1) {
            inputBitmapDistance = CommonUtils.scaleBitmap(inputBitmapDistance
                    , rootActivity.getAccelX() * inputBitmapDistance.getWidth()
                    , rootActivity.getAccelX() * inputBitmapDistance.getHeight());
        }

        holder.imgShopDistance.setImageBitmap(inputBitmapDistance);

        params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopDistance.setLayoutParams(params2);

        float[] results = new float[1];
        // Location.distanceBetween writes the distance in metres from the activity's latitude and
        // longitude to the shop's position into results[0].
        Location.distanceBetween(rootActivity.latitude, rootActivity.longitude
                , shop.getLatitude(), shop.getLongitude(), results);
        double shopDistance = (double) results[0];

        // Under 1000 m the distance shows as whole metres; above that it shows as kilometres with
        // two decimals, so 850.4 becomes 850 m and 2345.6 becomes 2.35 km; String.format uses the
        // default locale for grouping and decimal marks.
        if (shopDistance < 1000) {
            text = String.format("%,.0f", shopDistance);
            text = "&nbsp;<b>" + text + "</b>m";
        } else {
            shopDistance = shopDistance / 1000;
            text = String.format("%,.2f", shopDistance);
            text = "&nbsp;<b>" + text + "</b>km";
        }

        // Html.fromHtml turns the markup into spans: a non-breaking space, the number in bold and
        // the unit in plain text.
        Spanned converted = Html.fromHtml(text);

        holder.textDistance.setText(converted);

        // The bike shop container keeps the layout's typeface for the distance; the other
        // containers make it bold.
        if (!rootActivity.isBikeShopSearchContainer) {
            holder.textDistance.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The omise search colour takes precedence over the ofuro search colour.
        if ((rootActivity.isOmiseSearchContainer || rootActivity.isBikeShopSearchContainer)) {
            holder.textDistance.setTextColor(Color.rgb(235, 104, 104));
        } else if (rootActivity.isOfuroSearchContainer) {
            holder.textDistance.setTextColor(Color.rgb(242, 31, 2));
        }

        holder.textDistance.setTextSize((int) (13
                * rootActivity.getAccelX()));

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Like the shop code, the distance text starts 3 units past its title image.
        params.leftMargin = inputBitmapDistance.getWidth() + (unitPx * 3);
        holder.textDistance.setLayoutParams(params);

        // topOffset moves past the distance title height plus 5 units, which places the category
        // and the open button.
        topOffset = topOffset + inputBitmapDistance.getHeight() + unitPx * 5;

        //Buttonを設定
        File inputFileButton = new File(SessionPrefs.getInstance(
                context).getUrlCommon() + "omiseapp/btn_open.png");

        Bitmap inputBitmapButton = BitmapFactory.decodeFile(inputFileButton.getAbsolutePath());
        if (rootActivity.getAccelX() != 1) {
            inputBitmapButton = CommonUtils.scaleBitmap(inputBitmapButton
                    , rootActivity.getAccelX() * inputBitmapButton.getWidth()
                    , rootActivity.getAccelX() * inputBitmapButton.getHeight());
        }

        params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The open button's top is pulled back up by 4.5% of touchX from the category offset and
        // is pinned to the right with a 10-unit margin.
        params2.topMargin = topOffset - (int) (rootActivity.getTouchX() * 0.045);
        params2.gravity = Gravity.RIGHT;
        params2.rightMargin = unitPx * 10;
        holder.imgButton.setLayoutParams(params2);

        holder.imgButton.setImageBitmap(inputBitmapButton);
        // Tapping the open button records the favourite update, then sends load_app_omise, whose
        // SHOP_ID entry carries the shop's app id.
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if( ! clickBusy ) {
                    clickBusy = true;

                    // Opening an app also updates the favourite state and increments countEe
                    // before the event is sent.
                    rootActivity.updateFavoriteState(shop.getId(), String.valueOf(shop.getShopCode()));
                    rootActivity.countEe++;

                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID",shop.getAppId());
                    rootActivity.sendEvent("FavouriteShopOmiseSearchAdapter", "load_app_omise",bundle);
                    clickBusy = false;
                }
            }
        });

        holder.textCategory.setText( shop.getIdCategory() );
        holder.textCategory.setTextSize(
                (int) (10 * rootActivity.getAccelX()));
        holder.textCategory.setTextColor(Color.rgb(0xAB, 0xAB, 0xAB));
        params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = topOffset;
        // The category keeps clear of the open button by its scaled width plus 6 units.
        params2.rightMargin = inputBitmapButton.getWidth() + unitPx * 6;
        holder.textCategory.setLayoutParams(params2);


        // After layout, a two-line address moves the category to 21% of touchX and replaces its
        // parameters with full-width ones that carry no right margin.
        holder.textCategory.post(new Runnable() {
            @Override
            public void run() {

                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams params2
                            = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params2.topMargin = (int) (rootActivity.getTouchX() * 0.21);
                    holder.textCategory.setLayoutParams(params2);
                }
            }
        });
        // The open button is set visible on every bind.
        holder.imgButton.setVisibility(View.VISIBLE);

        //Swipe 背景設定
        FrameLayout.LayoutParams paramsSwipe = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The swipe layout fills the whole row in both directions.
        holder.swipeLayout.setLayoutParams(paramsSwipe);

        //ドラッグを無効　
        holder.swipeLayout.setSwipeEnabled(false);

        // The delete panel is 100 units wide; with unitPx 3 that is 300 pixels.
        holder.frameDelete.setBackgroundColor(Color.rgb(235, 104, 104));
        paramsSwipe = new FrameLayout.LayoutParams(
                100 * unitPx, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.frameDelete.setLayoutParams(paramsSwipe);
        // Tapping the delete panel asks the activity to show a confirmation dialog listing the app
        // name and the member number stored for its app id, passing the shop along, then closes
        // the row's swipe layout.
        holder.frameDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //削除確認ダイアログを表示
                String userId = SessionPrefs.getInstance(
                        context).getUserId(String.valueOf(shop.getAppId()));
                String dialogTitle = resources.getString(
                        R.string.dialog_confirm_title);
                String dialogMessage = resources.getString(R.string.app_delete_attention)
                        + "\nAPP :" + shop.getShopName()
                        + "\nモバイル会員番号 :" + userId;
                String positiveLabel = resources.getString(R.string.dialog_button_yes);
                String negativeLabel = resources.getString(R.string.dialog_button_cancel);

                rootActivity.showPageDialog(dialogTitle
                        , dialogMessage
                        , positiveLabel
                        , negativeLabel
                        , shop);

                holder.swipeLayout.close();
            }
        });

        //削除ボタン画像を取得
        File fileDelete = new File(SessionPrefs.getInstance(
                context).getUrlCommon() + "omiseapp/icon_list_delete.png");

        Bitmap bitmapDelete = BitmapFactory.decodeFile(fileDelete.getAbsolutePath());
        if (rootActivity.getAccelX() != 1) {
            // The delete icon is scaled by accelX when accelX is not 1, like the other bitmaps.
            bitmapDelete = CommonUtils.scaleBitmap(bitmapDelete
                    , rootActivity.getAccelX() * bitmapDelete.getWidth()
                    , rootActivity.getAccelX() * bitmapDelete.getHeight());
        }

        holder.imgDelete.setImageBitmap(bitmapDelete);
        FrameLayout.LayoutParams paramsDelete = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsDelete.gravity = Gravity.CENTER;
        // The delete icon is centred inside the delete panel.
        holder.imgDelete.setLayoutParams(paramsDelete);

        // 区切り線画像を取得
        File fileLine = new File(SessionPrefs.getInstance(
                context).getUrlCommonCommon() + "common/common_dot_line.png");
        // The divider is stretched to the full touchX width with its height kept, but only when
        // accelX is not 1.
        Bitmap bitmapLine = BitmapFactory.decodeFile(fileLine.getAbsolutePath());
        if (rootActivity.getAccelX() != 1) {
            bitmapLine = CommonUtils.scaleBitmap(bitmapLine
                    , rootActivity.getTouchX()
                    , bitmapLine.getHeight());
        }
        holder.imgLine.setImageBitmap(bitmapLine);
        // The divider is 2 units high at the bottom of the row, and FIT_XY stretches the bitmap to
        // fill that box.
        FrameLayout.LayoutParams paramsLine = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, unitPx * 2);
        paramsLine.gravity = Gravity.BOTTOM;
        holder.imgLine.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.imgLine.setLayoutParams(paramsLine);
        // Registers the row with the swipe item manager at this position so the library can track
        // its open or closed state.
        mItemManger.bindView(holder.itemView, pos);
    }

    /**
     * Caches every child view of a row once, at creation, so binding needs no further lookups by
     * id.
     */
    public class FavouriteShopViewHolder extends RecyclerView.ViewHolder {
        FrameLayout listShopRowFrame;
        FrameLayout listShopFrame;
        FrameLayout frameIcon;
        FrameLayout frameText;
        FrameLayout frameBottom;
        FrameLayout frameShopCode;
        FrameLayout frameShopDistance;
        FrameLayout frameDelete;
        ImageView imgShopDistance;
        ImageView imgShopCode;
        TextView textDistance;
        TextView textShopCode;

        TextView textBadge;
        ImageView imgShop;
        TextView textDetail;
        TextView textAddress;
        ImageView imgButton;
        TextView textCategory;
        ImageView imgLine;
        SwipeLayout swipeLayout;
        ImageView imgDelete;

        /**
         * Each lookup uses an id from the shop_favourite_list_row layout; a missing id leaves its
         * field null.
         */
        public FavouriteShopViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            listShopRowFrame = (FrameLayout) itemView.findViewById(R.id.list_shop_frame_row);
            listShopFrame = (FrameLayout) itemView.findViewById(R.id.list_shop_frame);
            frameShopCode = (FrameLayout) itemView.findViewById(R.id.frame_shopcode);
            frameShopDistance = (FrameLayout) itemView.findViewById(R.id.frame_shop_distance);
            frameText = (FrameLayout) itemView.findViewById(R.id.frame_text);
            frameBottom = (FrameLayout) itemView.findViewById(R.id.frame_bottom);
            frameDelete = (FrameLayout) itemView.findViewById(R.id.frame_delete);
            frameIcon = (FrameLayout) itemView.findViewById(R.id.frame_icon);

            textDetail = (TextView) itemView.findViewById(R.id.text_detail);
            textAddress = (TextView) itemView.findViewById(R.id.text_address);
            textShopCode = (TextView) itemView.findViewById(R.id.text_shop_code);
            textDistance = (TextView) itemView.findViewById(R.id.text_distance);
            textCategory = (TextView) itemView.findViewById(R.id.text_category);

            textBadge = (TextView) itemView.findViewById(R.id.txt_badge);
            imgShop = (ImageView) itemView.findViewById(R.id.img_shop);
            imgShopCode = (ImageView) itemView.findViewById(R.id.img_shopcode);
            imgShopDistance = (ImageView) itemView.findViewById(R.id.img_shop_distance);
            imgButton = (ImageView) itemView.findViewById(R.id.img_button);
            imgDelete = (ImageView) itemView.findViewById(R.id.img_delete);

            imgLine = (ImageView) itemView.findViewById(R.id.img_line);

        }
    }

}
