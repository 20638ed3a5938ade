/*
 * Shows the stored shop list as rows that can be dragged into a new order, under a navigation bar
 * drawn from a bitmap file. onCreateView builds the view once and reuses it afterwards. It reads
 * the list as JSON from SessionPrefs.getArrayShop and hands it to AppEditAdapter, passing this
 * fragment as both listeners. Drags reach onItemSelected, which starts them on the
 * ItemTouchHelper, and order changes reach onOrderChanged, which stores the id order. Tapping 完了
 * writes the whole list back with setArrayShop, refreshes the top fragment and sends page_back.
 * onResume sets activity.flagFb and onDestroyView clears it.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.AppEditAdapter;
import jp.gartador.bacchus.callback.ItemTouchCallback;
import jp.gartador.bacchus.callback.ShopListListener;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class EditShopFragment extends AbstractCommonFragment implements ShopListListener, ViewHolderListener{

    RootActivityImpl activity;
    FrameLayout rootView;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Set in onCreateView to the pixel size of 1dp divided by activity.touchStartY, truncated to
     * int. For example, 3px with touchStartY 1.5 gives 2. A quotient below 1 gives 0.
     */
    int dpScale; //1px

    private ItemTouchHelper touchHelper;
    private AppEditAdapter adapter;
    /**
     * Null until onCreateView parses the stored JSON. It stays null when the stored string is
     * empty or "null".
     */
    public List<ShopRecord> items = null;
    private RecyclerView recyclerView;

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // touchHelper exists only if onCreateView got past the empty-list check, and rows exist
        // only then.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Needs adapter, so onCreateView must already have built the list.
     */
    public void setItems (List<ShopRecord> items){
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onOrderChanged(List<ShopRecord> shopRecords) {
        // Builds the ids from the field items in its current order, not from the shopRecords
        // argument.
        List<Integer> listIds = new ArrayList<>();
        for (ShopRecord item : items) {
            listIds.add(item.getAppId());
        }
        // Gson writes the ids as a JSON array of ints, e.g. [3,7,5].
        String jsonList = new Gson().toJson(listIds);
        SessionPrefs.getInstance(getContext()).setListSortedDataId(jsonList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the sender name in activity.sendEvent.
        tag = "AppleCarEditShopFragment";

        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        // A reused view must be removed from its old parent first, because a View can have only
        // one parent.
        if (rootView != null) {
            // 既に作られていた場合
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // 親Viewから削除
                parent.removeView(rootView);
            }
            return rootView;
        }

        // When no view is kept, it is built here, including when restoring from saved state.
        if (rootView == null) {
            // 未作成時に作成
            // 編集
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // Scale used for the 完了 right margin below.
            dpScale = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.touchStartY);

            //整理 navigation
            FrameLayout navigation = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            //get height from navigationBG

            Bitmap btn_nav_bar_bg = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() +  "omiseapp/nav_bar_bg.png").getAbsolutePath());
            // A missing or undecodable file gives a null bitmap. Scaling is skipped when accelX is
            // exactly 1.
            if(btn_nav_bar_bg != null && activity.getAccelX() != 1.0f){
                btn_nav_bar_bg = CommonUtils.scaleBitmap(btn_nav_bar_bg, btn_nav_bar_bg.getWidth()*activity.getAccelX(), btn_nav_bar_bg.getHeight()*activity.getAccelX());
            }
            // The bar is exactly as tall as the scaled bitmap, or wraps its content when there is
            // no bitmap.
            navigation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btn_nav_bar_bg != null ? btn_nav_bar_bg.getHeight() : FrameLayout.LayoutParams.WRAP_CONTENT));
            navigation.setBackground(new BitmapDrawable(getResources(), btn_nav_bar_bg));

            TextView tvHeader1 = new TextView(getActivity());
            tvHeader1.setTextColor(Color.rgb(255, 255, 255));
            tvHeader1.setText("編集");
            // The text scales with accelX, e.g. 14 × 1.5 = 21sp.
            tvHeader1.setTextSize(14f * activity.getAccelX());
            tvHeader1.setTypeface(null, Typeface.BOLD);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER;
            tvHeader1.setLayoutParams(params2);
            navigation.addView(tvHeader1);

            TextView tvHeader2 = new TextView(getActivity());
            tvHeader2.setTextSize(14f*activity.getAccelX());
            tvHeader2.setTextColor(Color.rgb(255, 255, 255));
            tvHeader2.setText("完了");
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params3.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // For example, dpScale 2 gives 24px.
            params3.rightMargin = 12*dpScale;
            tvHeader2.setLayoutParams(params3);
            tvHeader2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Gson convert list to string and save it
                    String listSort = new Gson().toJson(items);
                    // Saves the list in its current, possibly reordered, order, replacing the
                    // string this screen was loaded from.
                    SessionPrefs.getInstance(getContext()).setArrayShop(listSort);

                    // Lets the top screen reload the list so it shows the new order.
                    if(activity.appleCarTopFragment != null){
                        activity.appleCarTopFragment.refreshShopList();
                    }
                    // Send an event to the activity to handle back event
                    activity.sendEvent(tag, "page_back", null);
                }
            });
            navigation.addView(tvHeader2);

            //Get list shop from Session
            String listSort = SessionPrefs.getInstance(getContext()).getArrayShop();
            // Gson writes a null list as "null", so both values mean no shops. The view then has
            // only the navigation bar, and recyclerView, adapter and touchHelper stay null.
            if(listSort.equals("") || listSort.equals("null")){
                return rootView;
            }

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            int oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
            float dThicknessValue = activity.touchStartY;

            Type type = new TypeToken<List<ShopRecord>>(){}.getType();
            // The TypeToken keeps the List<ShopRecord> element type that erasure would drop, so
            // Gson builds ShopRecord objects.
            items = new Gson().fromJson(listSort, type);

            // This fragment is passed as both listeners, so drag starts and list loads come back
            // to onItemSelected and onOrderChanged.
            adapter = new AppEditAdapter(items, this.getContext(), EditShopFragment.this, EditShopFragment.this);
            // The callback wraps the adapter, and attaching the helper lets it handle drags on the
            // list.
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
            // Single mode lets at most one row's swipe layout be open at a time.
            adapter.setMode(Attributes.Mode.Single);
            recyclerView.setAdapter(adapter);

            FrameLayout.LayoutParams paramf = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The list sits in the same FrameLayout as the bar, so a top margin equal to the bar
            // height starts it below the bar. The margin is 0 when there is no bitmap.
            paramf.topMargin = btn_nav_bar_bg != null ? btn_nav_bar_bg.getHeight() : 0;
            recyclerView.setLayoutParams(paramf);

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Remove from parent view
        if(rootView != null) {
            // Clearing the reference makes the next onCreateView build a new view instead of
            // reusing this one.
            rootView = null;
        }

        super.onDestroy();
    }

    /**
     * Clears the flag that onResume sets, so flagFb is true only while this view exists and has
     * resumed.
     */
    @Override
    public void onDestroyView() {
        // set false to flag while the fragment is dead or invisible
        activity.flagFb = false;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences dataStore = getActivity().getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + activity.appId, Context.MODE_PRIVATE);

        if(activity != null){
            // Resets the activity's beacon, back and retry state each time this screen becomes
            // visible.
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;

            // The shared header is hidden because this screen draws its own navigation bar.
            activity.setHeaderVisible(false);

            activity.bottomMenuFragment.setLeftIcon(3);
            activity.bottomMenuFragment.setRightIcon(4);

            if(activity.footerFragment != null){
                activity.setFooterFragmentVisible(false);
            }

            activity.flagEn = false;

            // Cleared again in onDestroyView.
            activity.flagFb = true;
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
