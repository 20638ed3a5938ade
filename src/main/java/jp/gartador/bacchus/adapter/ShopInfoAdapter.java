/*
 * Reuses the ShopListAdapter4 row binding for a shop-information list and restyles each row after
 * the parent has bound it. Before every bind it initialises the activity's app folders for the
 * current container app id and its stored language. Afterwards it hides the address, distance icon
 * and category, sets a divider line image and overrides two text colours.
 */
package jp.gartador.bacchus.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class ShopInfoAdapter extends ShopListAdapter4 {
    public ShopInfoAdapter(List<DemoShopRecord> shops) {
        super(shops);
    }

    @Override
    public ShopViewHolder createHolder(ViewGroup parent, int viewType) {
        return super.createHolder(parent, viewType);
    }

    /**
     * Hides the address, distance icon and category views, and sets the divider image for the row.
     */
    public void styleHeader(final ShopViewHolder holder) {
        holder.addressText.setVisibility(View.GONE);
        holder.distanceImage.setVisibility(View.GONE);
        holder.categoryText.setVisibility(View.GONE);


        Bitmap bitmapLine = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.context).getUrlCommonCommon()+"common/common_line.png").getAbsolutePath());
        // When the factor is not 1, the divider is stretched to getTouchX in width while keeping
        // its decoded height.
        if(this.activity.getAccelX()!=1) {
            bitmapLine = CommonUtils.scaleBitmap(bitmapLine, (this.activity.getTouchX()), (bitmapLine.getHeight()));
        }
        holder.lineImage.setImageBitmap(bitmapLine);
    }

    @Override
    public void bindHolder(ShopViewHolder holder, int position) {

        AppConfig appConfig = AppConfig.getInstance();
        String selectedContainerAppID = appConfig.getContainerAppId();
        SessionPrefs prefs = SessionPrefs.getInstance(this.context);
        String lang = prefs.getLanguage(selectedContainerAppID);
        // Must run before super.bindHolder, so the folders are set up for the selected container
        // app before the parent binds the row.
        activity.initAppFolders(selectedContainerAppID, lang);

        super.bindHolder(holder,position);

        // Styling runs after the parent bind so these visibilities and colours replace whatever
        // the parent set.
        this.styleHeader(holder);
        this.styleText(holder);
    }

    public void styleText(final ShopViewHolder holder) {

        holder.shopCodeText.setTextColor(Color.rgb(34, 34, 34));
        holder.distanceText.setTextColor(Color.rgb(230, 4, 4));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView's entry point goes through bindHolder, so this class's override adds the
        // folder setup and restyling.
        bindHolder((ShopViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createHolder(parent,viewType);
    }


}
