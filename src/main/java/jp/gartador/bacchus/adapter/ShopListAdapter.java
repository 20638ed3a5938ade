/*
 * Binds a list of shops into swipeable RecyclerView rows. Each row shows an icon, detail and name
 * text, a category image and a count badge, plus a delete panel revealed by swiping.
 * onCreateViewHolder stores the hosting RootActivityImpl, its resources and display metrics in
 * fields that every later bind reads, so binding depends on a holder having been created first.
 * Margins use a unit derived from screen density and the activity's touchStartY, with fixed
 * overrides for particular getTouchX values, and bitmaps are scaled by getAccelX. The badge is
 * filled asynchronously once the activity reports its resources loaded, while row taps and delete
 * taps hand control back to the activity.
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
import android.view.ViewGroup.LayoutParams;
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
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopListAdapter extends RecyclerSwipeAdapter<ShopListAdapter.ShopViewHolder> {
    /**
     * Held by reference rather than copied, so getItemCount and onBindViewHolder always read the
     * list's current contents.
     */
    private List<ShopAppList> shops;
    private Context context;
    /**
     * Pixels per layout unit, recomputed on every bind; all fixed margins below are multiples of
     * it.
     */
    int unitPx;
    /**
     * Set from the parent's context in onCreateViewHolder; null until the first holder is created,
     * and hasMenuEntry checks for that case.
     */
    RootActivityImpl activity ;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Shared by all rows and overwritten by each row's posted line-count check, so it only holds
     * the most recently measured row.
     */
    int lineCount;
     /**
      * Parsed from the shop list JSON in SessionPrefs each time a holder is created; null before
      * the first holder exists.
      */
     List<ShopAppList> savedShops = null;

    public ShopListAdapter(List<ShopAppList> shops) {
        this.shops = shops;
    }

    /** メニューに指定項目が存在しているかを返す */
    private boolean hasMenuEntry(String menuType) {
        // Returns false when the activity, its custom layout or the menu list is missing, so the
        // badge then counts nothing for that category.
        if (activity == null
                || activity.customLayout == null
                || activity.customLayout.getMenuItems() == null) return false;

        // Each menu string is turned into a throwaway drawer NavigationButton only to read the
        // moveTarget it resolves to. The loop stops at the first item whose target matches the
        // requested type.
        for (String menu : activity.customLayout.getMenuItems()) {
            NavigationButton navigationButton = new NavigationButton(context);
            navigationButton.configure(menu,
                    NavigationButton.NavigationType.NAVIGATION_DRAWER, false);

            // Only the five strings STAMP, HISTORY, NEWS, COUPON and TICKET can match; any other
            // menuType goes through the whole loop and returns false.
            if (menuType.equals("STAMP")
                    && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP) {
                return true;
            }
            if (menuType.equals("HISTORY")
                    && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY) {
                return true;
            }
            if (menuType.equals("NEWS")
                    && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS) {
                return true;
            }
            if (menuType.equals("COUPON")
                    && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
                return true;
            }
            if (menuType.equals("TICKET")
                    && navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id from the row layout, and the swipe adapter's item
        // manager uses that view to track open and closed rows.
        return R.id.swipe_layout;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_my_list_row, parent, false);
        // The cast on the next line requires the RecyclerView to live inside a RootActivityImpl;
        // any other context throws ClassCastException here.
        context = parent.getContext();
        activity = (RootActivityImpl)context;
        resources = context.getResources();
        displayMetrics = context.getResources().getDisplayMetrics();

        Gson gson = new Gson();
        String json = SessionPrefs.getInstance(context).getArrayShop();
        Type shopListType = new TypeToken<List<ShopAppList>>() {}.getType();

        // Gson maps the stored JSON array to a List<ShopAppList> through the TypeToken, because a
        // plain List.class would lose the element type.
        savedShops = gson.fromJson(json, shopListType);

        return new ShopViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ShopViewHolder holder, int position) {
        // Bound to a final local so the click listeners below keep the shop for this bind, not the
        // position, which may later be reused.
        final ShopAppList app = shops.get(position);



        // One dp in pixels divided by touchStartY, truncated to int. For example, density 3.0 with
        // touchStartY 1.5 gives 2, and 2.625 / 1.5 gives 1. A quotient under 1 truncates to 0,
        // which collapses every margin built from unitPx.
        unitPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.touchStartY);

        //行のフレームの設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(params);
        //tap,flick frame
        FrameLayout.LayoutParams paramsListFrame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsListFrame.gravity= Gravity.TOP;
        holder.frame.setLayoutParams(paramsListFrame);

        //タップ時の処理
        holder.frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The omise app's list (appsearch) and the Wagamachi list (appsearch2) share this adapter.
                if (activity.wagamachiMyListShopFragment != null) activity.wagamachiMyListShopFragment.skipSync=true;
                else activity.myListShopFragment.reloadPending=true;
                activity.countEe++;


                Bundle params = new Bundle();
                // The event carries only the shop id under SHOP_ID; the action itself is left to
                // the activity's sendEvent.
                params.putInt("SHOP_ID",app.getId());
                activity.sendEvent("", "load_app_omise", params);
            }
        });


        //画像を指定
        Bitmap noImage = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
        // The placeholder is scaled only when the scale factor differs from 1. Its scaled width
        // then fixes the image column width for both the placeholder and the downloaded icon.
        if (activity.getAccelX() != 1.0f) {
            noImage = CommonUtils.scaleBitmap(noImage, noImage.getWidth() * activity.getAccelX(), noImage.getHeight() * activity.getAccelX());
        }
        // Height is left to wrap content, so the row height follows whichever image ends up in the
        // view.
        FrameLayout.LayoutParams paramsNewsImg = new FrameLayout.LayoutParams(noImage.getWidth(), LayoutParams.WRAP_CONTENT);
        paramsNewsImg.gravity = Gravity.LEFT;
        paramsNewsImg.topMargin = 10 * unitPx;
        paramsNewsImg.leftMargin = 10 * unitPx;
        paramsNewsImg.bottomMargin = 10 * unitPx;
        holder.shopImage.setLayoutParams(paramsNewsImg);

        // 画像を読み込み表示する

        String strUrl = String.valueOf(app.getIconFilesId());
        // An icon id of 0 means there is no icon, so the placeholder is shown instead of starting
        // a request.
        if (app.getIconFilesId() != 0) {

            String userId = AppConfig.getInstance().getUserId();
            String pass   = AppConfig.getInstance().getUserPass();
            String authString       = userId + ":" + pass;
            // Standard HTTP Basic credentials: user id and password joined by a colon, then Base64
            // encoded on a single line (NO_WRAP), because a newline would break the header value.
            String authStringEnc    = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

            String imageURL = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequestUrl();
            // The icon is fetched by id from the configured base URL plus the image request path,
            // and ends in id/<iconFilesId>.
            imageURL += ("id/" + strUrl);
            com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + authStringEnc);
            com.bumptech.glide.load.model.GlideUrl modelURL = new com.bumptech.glide.load.model.GlideUrl(imageURL, builder.build());

            // The memory cache is skipped, so each bind fetches the icon again instead of reusing
            // an in-memory copy.
            com.bumptech.glide.DrawableRequestBuilder<com.bumptech.glide.load.model.GlideUrl> requestBuilder = Glide.with(context).load(modelURL).skipMemoryCache(true);
            // The download is resized to 90% of the placeholder, so a 200x150 placeholder gives a
            // 180x135 icon inside the same column.
            requestBuilder.override((int) (noImage.getWidth() * 0.9), (int) (noImage.getHeight() * 0.9)).into(holder.shopImage);

        }else{
            holder.shopImage.setImageBitmap(noImage);
        }








        final Handler handler = new Handler();
        // The badge count waits until activity.resourceLoaded is true: the first check runs 500
        // ms after binding, then it re-posts itself every 200 ms until the flag is set. Each bind
        // posts a new runnable, so a recycled holder can receive late updates from an earlier
        // position.
        handler.postDelayed(new Runnable() {
            public void run() {
                // 実行間隔ミリ秒後に処理
                if(activity.resourceLoaded){

                    // The total adds the sizes of coupons, news, timelines and tickets, but stamps
                    // add at most 1. Each source counts only if the menu has a matching entry. For
                    // example, 2 coupons, 3 news and 5 stamps with COUPON, NEWS and STAMP in the
                    // menu gives 2 + 3 + 1 = 6.
                    int countCouponList = 0;
                    String keyUserId = SessionPrefs.getInstance(context).getUserId(activity.appId);
                    // The member id stored for the activity's appId selects this user's resources.
                    // If none is found, the count stays 0 and the badge is hidden.
                    UserResource userResource = RootActivityImpl.userResource.findChild(keyUserId);
                    if(userResource!=null) {
                        if (userResource.coupons != null && hasMenuEntry("COUPON")) {
                            countCouponList = userResource.coupons.size();
                        }

                        if (userResource.news != null && hasMenuEntry("NEWS")) {
                            countCouponList += userResource.news.size();
                        }

                        if (userResource.timelines != null && hasMenuEntry("HISTORY")) {
                            countCouponList += userResource.timelines.size();
                        }

                        if (userResource.stamps != null && hasMenuEntry("STAMP")) {
                            if(userResource.stamps.size()> 0)
                                countCouponList += 1;
                        }

                        if (userResource.tickets != null && hasMenuEntry("TICKET")) {
                            countCouponList += userResource.tickets.size();
                        }
                    }

                    int _leftMargin = 0;
                    // The default left offset is 90 dp divided by touchStartY. It is held in
                    // _topMargin but is only ever used as the badge's left margin.
                    int _topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90, resources.getDisplayMetrics())/activity.touchStartY);
                    int _paramWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());


                    // Sizes are never negative, so this branch covers single-digit counts and the
                    // else branch covers 10 and above.
                    if(countCouponList >= 0 && countCouponList < 10){


                        // Single digits get a fixed square of 25 dp divided by touchStartY on each
                        // side, so the digit sits inside a badge-sized box.
                        FrameLayout.LayoutParams paramsCoupon = new FrameLayout.LayoutParams((int)(_paramWidth/activity.touchStartY), (int)(_paramWidth/activity.touchStartY));
                        paramsCoupon.gravity = Gravity.TOP|Gravity.LEFT;
                        _topMargin =(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, resources.getDisplayMetrics())/activity.touchStartY);
                        paramsCoupon.leftMargin = _topMargin;
                        // Widths of 1440 or more, and exactly 768 or 480, replace the dp-based
                        // offset with a fixed multiple of unitPx; any other width keeps the 90 dp
                        // offset.
                        if(activity.getTouchX() >= 1440){
                            _leftMargin = 120 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }else if(activity.getTouchX() == 768){
                            _leftMargin = 94 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }else if(activity.getTouchX() == 480){
                            _leftMargin = 110 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }
                        // Single digits use 13 scaled by getAccelX; two or more digits use 12 in a
                        // wrap-content box, so wider numbers are not clipped.
                        holder.badgeText.setTextSize(13*activity.getAccelX());
                        holder.badgeText.setLayoutParams(paramsCoupon);

                        holder.badgeText.setTextColor(Color.WHITE);
                    }else{

                        FrameLayout.LayoutParams paramsCoupon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        paramsCoupon.gravity = Gravity.TOP|Gravity.LEFT;



                        _topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, resources.getDisplayMetrics())/activity.touchStartY);
                        paramsCoupon.leftMargin = _topMargin;
                        // Unlike the single-digit branch, this test is an exact match on 1440, so
                        // wider screens keep the 90 dp offset for counts of 10 and above.
                        if(activity.getTouchX() == 1440){
                            _leftMargin = 120 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }else if(activity.getTouchX() == 768){
                            _leftMargin = 94 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }else if(activity.getTouchX() == 480){
                            _leftMargin = 110 * unitPx;
                            paramsCoupon.leftMargin = _leftMargin;
                        }


                        holder.badgeText.setTextSize(12*activity.getAccelX());
                        holder.badgeText.setLayoutParams(paramsCoupon);


                    }
                    // The text is always set, even for 0, and visibility then decides whether it
                    // shows.
                    holder.badgeText.setText(String.valueOf(countCouponList));
                    //数字があれば、数字を表示
                    if(countCouponList != 0 ){
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }else{
                        // INVISIBLE rather than GONE keeps the badge's layout space, so the row
                        // does not shift when a count appears.
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    }

                    // Stops this runnable once the badge has been filled; until then the else
                    // branch keeps re-posting it.
                    handler.removeCallbacks(this);
                }else {
                    // Retries every 200 ms with no limit, so the badge stays blank for as long as
                    // resourceLoaded is false.
                    handler.postDelayed(this, 200);
                }
            }
        }, 500);






        //テキスト(カテゴリ)の枠設定
        FrameLayout.LayoutParams paramsTextFrame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Text starts 120 units from the left to clear the icon column. Widths of 1440 or more,
        // and exactly 768, 540 or 480, use their own offsets instead.
        int leftMarginText = 120*unitPx;
        paramsTextFrame.leftMargin = leftMarginText;
        if(activity.getTouchX() >= 1440){
            leftMarginText = 155*unitPx;
            paramsTextFrame.leftMargin = leftMarginText;
        }else if(activity.getTouchX() == 768){
            leftMarginText = 127*unitPx;
            paramsTextFrame.leftMargin = leftMarginText;
        }else if(activity.getTouchX() == 540){
            leftMarginText = 170*unitPx;
            paramsTextFrame.leftMargin = leftMarginText;
        }else if(activity.getTouchX() == 480){
            leftMarginText = 150*unitPx;
            paramsTextFrame.leftMargin = leftMarginText;
        }

        paramsTextFrame.topMargin = 10*unitPx;
        paramsTextFrame.rightMargin = 10*unitPx;
        paramsTextFrame.bottomMargin = 10*unitPx;



        holder.textFrame.setLayoutParams(paramsTextFrame);



        //最初のテキストの設定
        String textStr = app.getAppDetail();
        // The detail line is bold dark grey, capped at two lines with a trailing ellipsis. The
        // posted runnable near the end relies on that cap when it checks for exactly two lines.
        holder.detailText.setTextSize(14*activity.getAccelX());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(textStr);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams paramsDetailText = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(paramsDetailText);
        holder.detailText.invalidate();












        //２つ目のテキストの設定
        String textStr2 = app.getAppName();
        holder.appNameText.setText( textStr2);
        holder.appNameText.setTextSize(14*activity.getAccelX());
        holder.appNameText.setTextColor(Color.rgb(131, 131, 131));
        holder.appNameText.setMaxLines(2);
        holder.appNameText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams paramsDetailText2= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // This margin places the name below a single detail line: 40 units by default, 30 when
        // getTouchX is between 720 and 1080 inclusive. The posted line-count check raises it for
        // two-line details.
        paramsDetailText2.topMargin = 40*unitPx;
        if(activity.getTouchX() >= 720 && activity.getTouchX() <= 1080){
            paramsDetailText2.topMargin = 30*unitPx;
        }

        holder.appNameText.setLayoutParams(paramsDetailText2);




        //catergory画像の書き込み
        String category = app.getIndustryType();

        String imgPath = null;
        // Each known industry name maps to one category image file. An unmatched name leaves
        // imgPath null, which string concatenation turns into the file name "null".
        if(category.equals("リラク・ボディケア")){
            imgPath = "list_cate_1_relax.png";
        }else if(category.equals("ビューティ")){
            imgPath = "list_cate_2_beauty.png";
        }else if(category.equals("医療")){
            imgPath = "list_cate_3_medi.png";
        }else if(category.equals("趣味・教育")){
            imgPath = "list_cate_4_edu.png";
        }else if(category.equals("暮らし・生活")){
            imgPath = "list_cate_5_life.png";
        }else if(category.equals("グルメ")){
            imgPath = "list_cate_6_meal.png";
        }else if(category.equals("お出かけ・レジャー")){
            imgPath = "list_cate_7_out.png";
        }else if(category.equals("ショッピング")){
            imgPath = "list_cate_8_shop.png";
        }else if(category.equals("ビジネス")){
            imgPath = "list_cate_9_business.png";
        }

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and
        // setImageBitmap(null) then leaves the category view empty.
        Bitmap categoryBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context).getUrlCommon() + "wagamachi/" + imgPath ).getAbsolutePath());

        holder.categoryImage.setImageBitmap(categoryBitmap);


        FrameLayout.LayoutParams paramsCategoryImg= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The category image sits at the bottom left, 85 units from the top, or 65 when getTouchX
        // is between 720 and 1080.
        paramsCategoryImg.topMargin = 85*unitPx;
        if(activity.getTouchX() >= 720 && activity.getTouchX() <= 1080){
            paramsCategoryImg.topMargin = 65*unitPx;
        }
        paramsCategoryImg.bottomMargin = 10*unitPx;
        paramsCategoryImg.gravity = Gravity.BOTTOM|Gravity.LEFT;

        holder.categoryImage.setLayoutParams(paramsCategoryImg);






        //削除ボタンのフレーム
        FrameLayout.LayoutParams paramsTrashFrame= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The SwipeLayout fills the row, so the swipe gesture covers the whole row area.
        holder.swipeLayout.setLayoutParams(paramsTrashFrame);

        //ゴミ箱のフレームの色と大きさを設定
        holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
        // The delete panel is 100 units wide and fills the row's height, with the orange
        // background set just above.
        FrameLayout.LayoutParams paramsTrashFrame2= new FrameLayout.LayoutParams(100*unitPx, LayoutParams.MATCH_PARENT);

        holder.deleteFrame.setLayoutParams(paramsTrashFrame2);

        //クリック処理
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The member number is looked up with the shop id as the key, so the dialog shows
                // the number stored for this shop.
                String shopMemberNo = SessionPrefs.getInstance(context).getUserId(String.valueOf(app.getId()));
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention) +
                        "\nAPP :" + app.getAppName() + "\nモバイル会員番号 :" + shopMemberNo;
                String positive = resources.getString(R.string.dialog_button_yes);
                String negative = resources.getString(R.string.dialog_button_cancel);
                // The dialog is given the ShopAppList itself, so deletion is carried out by the
                // activity, not by this adapter.
                activity.showActionDialog(title,message,positive,negative,app);

                // The swipe is closed right away, so the row slides back even while the dialog is
                // still open.
                holder.swipeLayout.close();
            }
        });




        //ゴミ箱の画像
        Bitmap deleteBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context).getUrlCommon() + "wagamachi/icon_list_delete.png").getAbsolutePath());

        // The trash icon uses the same getAccelX scaling rule as the placeholder image above.
        if(activity.getAccelX()!=1){
            deleteBitmap = CommonUtils.scaleBitmap(deleteBitmap, deleteBitmap.getWidth()*activity.getAccelX(), deleteBitmap.getHeight()*activity.getAccelX());
        }


        holder.deleteImage.setImageBitmap(deleteBitmap);

        FrameLayout.LayoutParams paramsTrashImg= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsTrashImg.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(paramsTrashImg);





        //線のフレームを類設定
        holder.lineFrame.setBackgroundColor(Color.rgb(184,184,184));
        // A 1-pixel grey line at the bottom of each row acts as the divider.
        FrameLayout.LayoutParams paramsLineFrame= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        paramsLineFrame.gravity = Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(paramsLineFrame);




        //詳細テキストが2行の場合は位置を調整
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                lineCount = holder.detailText.getLineCount();
                // When the detail wraps to two lines, the name is pushed down to 55 units (45 for
                // widths from 720 to 1080) and the category image to 95 (75). One-line rows keep
                // the margins set earlier in this bind.
                if(lineCount == 2){
                    FrameLayout.LayoutParams paramsDetailText2= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    paramsDetailText2.topMargin = 55*unitPx;
                    if(activity.getTouchX() >= 720 && activity.getTouchX() <= 1080){
                        paramsDetailText2.topMargin = 45*unitPx;
                    }

                    holder.appNameText.setLayoutParams(paramsDetailText2);

                    FrameLayout.LayoutParams paramsCategoryImg= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    paramsCategoryImg.topMargin = 95*unitPx;
                    if(activity.getTouchX() >= 720 && activity.getTouchX() <= 1080){
                        paramsCategoryImg.topMargin = 75*unitPx;
                    }
                    paramsCategoryImg.gravity = Gravity.BOTTOM|Gravity.LEFT;

                    holder.categoryImage.setLayoutParams(paramsCategoryImg);
                }
            }
        });


        // Registers this row with the swipe library's item manager for its position, so the row's
        // open or closed state follows the position, not the recycled view.
        this.mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        // The row count is read from the live list on every call, so changes to the shared list
        // appear after the adapter is notified.
        return shops.size();
    }

   /**
    * Holds references to each row's views, found once by id when the holder is created. Every id
    * must exist in shop_my_list_row, and onBindViewHolder then only sets sizes, text and listeners
    * on them.
    */
   public class ShopViewHolder extends RecyclerView.ViewHolder {
       FrameLayout rowFrame;
       FrameLayout frame ;
       FrameLayout textFrame;
       TextView detailText;
       TextView appNameText;
       ImageView shopImage;
       TextView badgeText;
       ImageView categoryImage;
       FrameLayout lineFrame;
       /**
        * Public so that code outside the holder can reach the row's swipe state.
        */
       public SwipeLayout swipeLayout;
       FrameLayout deleteFrame;
       ImageView deleteImage;

        public ShopViewHolder(View view) {
            super(view);
            //行のフレーム
            rowFrame = (FrameLayout) view.findViewById(R.id.list_shop_frame_row);
            //タップ時とフリック時のフレーム
            frame = (FrameLayout) view.findViewById(R.id.list_shop_frame);
            //テキスト(カテゴリ)の枠設定
            textFrame = (FrameLayout) view.findViewById(R.id.frame_text);
            //テキストの設定
            detailText = (TextView) view.findViewById(R.id.text_detail);
            //テキストの設定
            appNameText = (TextView) view.findViewById(R.id.text_app_name);
            //画像
            shopImage = (ImageView) view.findViewById(R.id.img_shop);
            //クーポンの数字
            badgeText = (TextView) view.findViewById(R.id.txt_badge);
            //カテゴリ画像の設定
            categoryImage = (ImageView) view.findViewById(R.id.img_category);
            //線のフレーム
            lineFrame = (FrameLayout) view.findViewById(R.id.frame_line);
            //削除ボタンのフレーム
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            //ゴミ箱のフレーム
            deleteFrame = (FrameLayout) view.findViewById(R.id.frame_delete);
            //ゴミ箱の画像
            deleteImage = (ImageView) view.findViewById(R.id.img_delete);
        }
    }
}
