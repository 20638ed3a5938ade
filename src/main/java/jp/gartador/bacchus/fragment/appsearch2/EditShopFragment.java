/*
 * Shows the saved shop list in an editable RecyclerView, where rows can be dragged to reorder and
 * swiped open one at a time. The list is parsed from the JSON stored by getArrayShop and reordered
 * by the id list stored by getListSortedDataId. Each new order the adapter reports through
 * onOrderChanged is stored as such a list of getTotal values. Tapping "完了" saves the whole list as
 * JSON, asks the activity's wagamachiMyListShopFragment to reload and sends "page_back". When
 * nothing is stored, the view is returned without a list, and adapter and itemTouchHelper stay
 * null.
 */
package jp.gartador.bacchus.fragment.appsearch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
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
import jp.gartador.bacchus.adapter.ShopEditAdapter2;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.callback.CategoryListListener;
import jp.gartador.bacchus.callback.ItemTouchCallback;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.storage.SessionPrefs;

public class EditShopFragment extends AbstractCommonFragment implements CategoryListListener, ViewHolderListener {

    /**
     * Cached built view; onCreateView returns it again and onDestroy clears it.
     */
    FrameLayout contentView;

    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per layout unit, computed in onCreateView as one dp times getAccelX divided by
     * touchStartY, truncated to int.
     */
    int unitSize;

    private RecyclerView recyclerView;
    private ShopEditAdapter2 adapter;
    /**
     * Set up in onCreateView only when a stored list exists; it carries out the drags the adapter
     * starts.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Holds the list being edited. loadShopList sets it, and onCreateView then assigns it the
     * value that method returns.
     */
    public List<ShopAppList> shopList = null;

    //region Callback Methods
    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls onItemSelected with the row to move, and the holder is handed to
        // itemTouchHelper to begin the drag.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onOrderChanged(List<ShopAppList> shops) {
        // Order is kept by each shop's getTotal value. For example, shops with totals 5, 2 and 9
        // are stored as "[5,2,9]", which loadShopList later reads back.
        List<Integer> listSortedDataId = new ArrayList<>();
        for (ShopAppList item : shops) {
            int totalSortedId = item.getTotal();
            listSortedDataId.add(totalSortedId);
        }
        Gson gson = new Gson();
        String json = gson.toJson(listSortedDataId);
        SessionPrefs.getInstance(getContext()).setListSortedDataId(json);
    }

    public void setShopList(List<ShopAppList> shops) {
        shopList = shops;
        // Needs onCreateView to have built the adapter first, since the adapter is only created
        // there.
        adapter.notifyDataSetChanged();
    }
    //endregion

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag names this fragment in the events and logs it sends.
        tag ="EditShopFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (contentView != null) {
            // 既にあるViewを再利用する
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop_wagamachi, null);
        contentView.setBackgroundColor(Color.WHITE);

        Bitmap bitmap;
        unitSize = (int) (TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * activity.getAccelX() / activity.touchStartY);

        /*
         *
         * Navigation
         *
         */
        FrameLayout frameNavigation = (FrameLayout) contentView.findViewById(
                R.id.frame_navigation);
        String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png";
        File file = new File(path);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Assets are drawn at scale 1, so they are only rescaled when the factor differs.
        // decodeFile returns null if the file is missing, and then no scaling is done.
        if (bitmap != null && activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }

        // The bar is as tall as the scaled background image, or wraps its content when the file
        // could not be decoded.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, bitmap != null ? bitmap.getHeight() : LayoutParams.WRAP_CONTENT);
        frameNavigation.setLayoutParams(params);
        Resources r = getResources();
        BitmapDrawable drawable = new BitmapDrawable(r,bitmap);
        frameNavigation.setBackground(drawable);

        /*
         * <ナビアイコン
         *
         */
        ImageView navIcon = new ImageView(getActivity());

        // The top icon is read from the same common folder as the bar background.
        Bitmap navIconBitmap = BitmapFactory.decodeFile(new File(
                SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() +
                        "wagamachi/nav_icon_top.png").getAbsolutePath());
        if (navIconBitmap != null && activity.getAccelX() != 1) {
            navIconBitmap = CommonUtils.scaleBitmap(navIconBitmap, navIconBitmap.getWidth() * activity.getAccelX(), navIconBitmap.getHeight() * activity.getAccelX());
        }
        navIcon.setImageBitmap(navIconBitmap);
        navIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This icon only logs "move_app_omise" through logEvent and sends no navigation
                // event.
                activity.logEvent(tag,"move_app_omise",null);
            }
        });

        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params6.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        navIcon.setLayoutParams(params6);
        frameNavigation.addView(navIcon);

        /*
         *
         * 編集本文
         *
         */
        TextView txtEdit = new TextView(getActivity());
        txtEdit.setTextSize(14f * activity.getAccelX());
        txtEdit.setTextColor(Color.rgb(34, 34,34));
        txtEdit.setText("編集");

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        txtEdit.setLayoutParams(params1);
        frameNavigation.addView(txtEdit);


        /*
         *
         * 完了ボタン
         *
         */
        TextView txtCompleted = new TextView(getActivity());
        txtCompleted.setTextSize(14f * activity.getAccelX());
        txtCompleted.setTextColor(Color.rgb(87, 196,235));
        txtCompleted.setText("完了");

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // A 12-unit margin keeps the button off the right edge.
        params2.rightMargin = 12 * unitSize;
        txtCompleted.setLayoutParams(params2);

        txtCompleted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save shop list
                Gson gson = new Gson();
                // Gson writes a null list as "null", which the check further down treats as
                // nothing stored.
                String json = gson.toJson(shopList);
                // Saving comes first, so the edited list is already stored when loadShops runs and
                // the page goes back.
                SessionPrefs.getInstance(getContext()).setArrayShop(json);

                // Next back
                activity.wagamachiMyListShopFragment.loadShops();
                activity.sendEvent(tag,"page_back",null);

            }
        });
        frameNavigation.addView(txtCompleted);

        /*
         *
         * Recycler View
         *
         */
        String arrayShop = SessionPrefs.getInstance(getContext()).getArrayShop();
        // getArrayShop must not return null. An empty or "null" value means no saved shops, so no
        // list is set up.
        if(arrayShop.equals("") || arrayShop.equals("null"))
            return contentView;

        recyclerView = contentView.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        float txOffset =  TypedValue
                .applyDimension(TypedValue .COMPLEX_UNIT_DIP, 1, displayMetrics);

        // loadShopList supplies the parsed list reordered by the saved order.
        shopList = loadShopList();
        adapter = new ShopEditAdapter2(shopList,getContext(),this,this);
        // ItemTouchCallback wraps the adapter, and attaching the helper to the RecyclerView lets
        // row drags reach the adapter.
        ItemTouchHelper.Callback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Single mode in the swipe library lets only one row stay swiped open at a time.
        adapter.setMode(Attributes.Mode.Single);

        recyclerView.setAdapter(adapter);

        FrameLayout.LayoutParams paramsRecycler = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The list starts below the navigation bar, or at the top if that bar's image was missing.
        paramsRecycler.topMargin = bitmap != null ? bitmap.getHeight() : 0;
        recyclerView.setLayoutParams(paramsRecycler);

        return contentView;

    }

    @Override
    public void onDestroy() {
        // Dropping the cached view makes a recreated fragment build a fresh one.
        if(contentView != null)
            contentView = null;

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

        String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_"
                + activity.appId;
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(PREF_KEY,
                        Context.MODE_PRIVATE);

        if (activity != null) {
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;
            activity.setHeaderVisible(false);
            // The bottom menu shows icons 3 and 4 here. The footer is hidden only when it exists.
            activity.bottomMenuFragment.setLeftIcon(3);
            activity.bottomMenuFragment.setRightIcon(4);

            if (activity.footerFragment != null) {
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

    //region Private Methods

    private List<ShopAppList> loadShopList()
    {
        // load data from saved string shop
        String arrayShop = SessionPrefs.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        // Parsing also sets the shopList field, so the loops below work on that same list.
        shopList = gson.fromJson(arrayShop, new TypeToken<List<ShopAppList>>(){}.getType());

        // sort data list by shop order/id from setting
        List<ShopAppList> listDataShop = shopList;
        // For example, stored shops with totals 3, 7 and 1 and a saved order of [7, 3] yield 7 and
        // 3 in that order, then the unmatched 1, giving 7, 3, 1.
        List<ShopAppList> shopListSorted = new ArrayList<ShopAppList>();
        String listSortedDataId = SessionPrefs.getInstance(getContext()).getListSortedDataId();
        // With no saved order, the parsed list is returned as stored. getListSortedDataId must not
        // return null.
        if(listSortedDataId.isEmpty()) {
            return  shopList;
        }

        List<Integer> listId = gson.fromJson(listSortedDataId, new TypeToken<List<Integer>>(){}.getType());
        if(listId != null && listId.size() > 0) {
            // Each saved id moves the first shop with that total into the sorted list and removes
            // it from shopList, so a repeated id finds nothing more. Ids with no matching shop are
            // skipped.
            for (int id : listId) {
                for (ShopAppList item : listDataShop) {
                    if (item.getTotal() == id) {
                        shopListSorted.add(item);
                        shopList.remove(item);
                        // listDataShop is the same list object as shopList, so leaving the inner
                        // loop right after the removal keeps its iterator from throwing
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }

        // Shops missing from the saved order keep their stored order and go after the sorted ones.
        if(shopList.size() > 0)
            shopListSorted.addAll(shopList);

        return shopListSorted;
    }
    //endregion
}
