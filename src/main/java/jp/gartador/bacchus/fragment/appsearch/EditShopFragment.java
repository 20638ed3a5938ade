/*
 * Shows the stored shop list for editing, with rows that can be dragged to reorder.
 * ShopEditAdapter draws the rows and reports back through this fragment's CategoryListListener and
 * ViewHolderListener callbacks. The list is parsed from JSON held by SessionPrefs, and each
 * reorder writes the shops' getTotal values to a separate sorted-id entry. The 完了 button writes
 * the whole list back as JSON, then asks myListShopFragment to reload and sends page_back.
 * onCreateView builds the layout once and keeps it in container until onDestroy.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopEditAdapter;
import jp.gartador.bacchus.callback.CategoryListListener;
import jp.gartador.bacchus.callback.ItemTouchCallback;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.storage.SessionPrefs;

public class EditShopFragment extends AbstractCommonFragment implements CategoryListListener, ViewHolderListener {

    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp divided by activity.touchStartY, truncated; used for the right margin of the
     * close label.
     */
    int dpUnit;
    FrameLayout container;

    private RecyclerView recyclerView;
    private ShopEditAdapter adapter;
    /**
     * The list that the 完了 handler serializes; set by loadShopList and by setShopList.
     */
    public List<ShopAppList> shopList = null;
    /**
     * Created only when stored shop JSON exists; onItemSelected relies on it.
     */
    private ItemTouchHelper itemTouchHelper;


    private List<ShopAppList> loadShopList() {
        // Parses the stored JSON array with a TypeToken, so Gson yields ShopAppList elements
        // rather than maps; the result is stored in shopList as well as returned.
        String arrayShop = SessionPrefs.getInstance(getContext()).getArrayShop();
        shopList = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppList>>(){}.getType());
        return shopList;
    }

    /**
     * Hands the given holder to ItemTouchHelper so that a drag starts at once; this needs
     * itemTouchHelper, which is created only when the list is built.
     */
    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Stores the new order as a JSON array of each shop's getTotal value, in list order; shops
     * with values 12, 7 and 3 give [12,7,3] under setListSortedDataId. shopList itself is not
     * changed here.
     */
    @Override
    public void onOrderChanged(List<ShopAppList> shops) {

        List<Integer> listDataId = new ArrayList<>();
        for (ShopAppList shop : shops) {
            Integer id = shop.getTotal();
            listDataId.add(id);
        }

        String json = new Gson().toJson(listDataId);
        SessionPrefs.getInstance(getContext()).setListSortedDataId(json);
    }

    /**
     * Replaces the list that 完了 will save and redraws. adapter must already exist, which needs
     * stored JSON to have been present when the view was built.
     */
    public void setShopList(List<ShopAppList> shops) {
        shopList = shops;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "EditShopFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means nothing to attach to, so no view is built.
        if(container == null) {
            return null;
        }
        /**
         * インスタンス保持
         * 画面のレイアウトを複数回再構築しない為
         */
        if(this.container != null) {
            // The cached view is detached from its old parent first, because Android throws
            // IllegalStateException when a view that already has a parent is added again.
            ViewGroup containerParent = (ViewGroup)this.container.getParent();
            if(containerParent != null) {
                containerParent.removeView(this.container);
            }
            return this.container;
        }
        // With no cached layout it is inflated here, also on a restored state.
        if(this.container == null) {
            //Viewの定義read
            this.container = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            this.container.setBackgroundColor(Color.WHITE);

            // dp単位の算出
            dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.touchStartY);


            // dpUnit above: with density 3.0 and touchStartY 1.0 it is 3, so the 12 dp close
            // margin becomes 36 px.
            FrameLayout frameHeader = (FrameLayout) this.container.findViewById(R.id.frame_navigation);

            // A failed decode leaves mBitmap null, skips the scaling and leaves the header without
            // a background image.
            String bgHeaderPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            bgHeaderPath = bgHeaderPath + "omiseapp/nav_bar_bg.png";
            File fileImg = new File(bgHeaderPath);
            Bitmap mBitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
            if(mBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getAccelX() != 1) {
                mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getAccelX(), mBitmap.getHeight() * activity.getAccelX());
            }

            // The header height is the bitmap height, or 0 when the image is missing; in that case
            // the header wraps its content and the list starts at the top.
            int headerHeight = mBitmap != null ? mBitmap.getHeight() : 0;
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBitmap != null ? headerHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
            frameHeader.setLayoutParams(params1);
            Resources res = getResources();
            Drawable bgDrawable = new BitmapDrawable(res, mBitmap);
            frameHeader.setBackground(bgDrawable);

            ImageView btnBack = new ImageView(getActivity());
            String btnBackPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            // The back icon uses nav_icon_top.png from the same folder, with the same null-safe
            // scaling on API 24 and up.
            btnBackPath = btnBackPath + "omiseapp/nav_icon_top.png";
            File fileBtnBack = new File(btnBackPath);
            Bitmap mBtnBack = BitmapFactory.decodeFile(fileBtnBack.getAbsolutePath());
            if(mBtnBack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getAccelX() != 1) {
                mBtnBack = CommonUtils.scaleBitmap(mBtnBack, mBtnBack.getWidth() * activity.getAccelX(), mBtnBack.getHeight() * activity.getAccelX());
            }

            btnBack.setImageBitmap(mBtnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only logs move_app_omise through logEvent; it neither saves the list nor
                    // sends page_back.
                    activity.logEvent(tag, "move_app_omise", null);
                }
            });
            FrameLayout.LayoutParams btnBackLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnBackLayoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
            btnBack.setLayoutParams(btnBackLayoutParams);

            frameHeader.addView(btnBack);

            TextView txtTitle = new TextView(getActivity());
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * activity.getAccelX());
            txtTitle.setTextColor(Color.rgb(34, 34, 34));
            txtTitle.setText("編集");

            FrameLayout.LayoutParams txtTitleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            txtTitleLayoutParams.gravity = Gravity.CENTER;
            txtTitle.setLayoutParams(txtTitleLayoutParams);
            frameHeader.addView(txtTitle);

            TextView txtClose = new TextView(getActivity());
            txtClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * activity.getAccelX());
            txtClose.setTextColor(Color.rgb(233, 101, 87));
            txtClose.setText("完了");

            FrameLayout.LayoutParams txtCloseLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            txtCloseLayoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            txtCloseLayoutParams.rightMargin = 12 * dpUnit;
            txtClose.setLayoutParams(txtCloseLayoutParams);
            txtClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edited list is saved first, so it is already stored when
                    // myListShopFragment.loadShops runs and page_back is sent. A null shopList is
                    // written as the string null, which the check below treats as no data.
                    String json = new Gson().toJson(shopList);
                    SessionPrefs.getInstance(getContext()).setArrayShop(json);

                    activity.myListShopFragment.loadShops();
                    activity.sendEvent(tag, "page_back", null);
                }
            });
            frameHeader.addView(txtClose);

            // The list is built only when the stored JSON is neither empty nor the string null;
            // otherwise only the header shows, and adapter and itemTouchHelper stay null.
            String jsonData = SessionPrefs.getInstance(getContext()).getArrayShop();
            if (!jsonData.equals("") && !jsonData.equals("null")) {
                recyclerView = (RecyclerView) this.container.findViewById(R.id.recycler_view);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);

                int unitPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.touchStartY);

                shopList = loadShopList();
                // The fragment is passed twice, once for each listener interface.
                adapter = new ShopEditAdapter(shopList, getContext(), this, this);

                // ItemTouchCallback wraps the adapter, and attaching the helper lets it handle
                // drags on this RecyclerView.
                ItemTouchCallback callback = new ItemTouchCallback(adapter);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
                // Single mode of the swipe library keeps at most one row swiped open at a time.
                adapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(adapter);

                FrameLayout.LayoutParams recyclerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recyclerLayoutParams.topMargin = headerHeight;
                recyclerView.setLayoutParams(recyclerLayoutParams);

            }
        }

        return this.container;
    }

    @Override
    public void onDestroy() {
        // Clearing the cache makes the next onCreateView inflate the layout again.
        if(container != null) {
            container = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        String sharedPreferencesName = AppConfig.getInstance().getPrefKey()+"_"+ activity.appId;
        getActivity().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        // Each resume resets the activity's beacon flag, back flag and retry counter, and hides
        // the header and, when present, the footer. It sets the bottom menu icons to 3 and 4
        // without changing their actions.
        if(activity != null){
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;
            activity.setHeaderVisible(false);
            activity.bottomMenuFragment.setLeftIcon(3);
            activity.bottomMenuFragment.setRightIcon(4);
            if(activity.footerFragment != null){
                activity.setFooterFragmentVisible(false);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
