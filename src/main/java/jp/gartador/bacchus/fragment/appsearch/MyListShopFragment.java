/*
 * Shows the user's saved shop list, stored as a JSON array in SessionPrefs, inside a frame built
 * by code. The frame has a scaled navigation-bar image, a shop logo that arrives later through the
 * onImageReady callback, a category bar that stays hidden until filterShops runs, and floating
 * edit and search buttons. onCreate must run before onCreateView, because view building reads the
 * activity, the resources and the display metrics it caches. onCreateView parses the list into
 * shops, and loadShops and filterShops later refill that same list in place, so they do nothing
 * until a non-null list has been parsed. The lifecycle methods also set flags and bottom-menu
 * modes on the hosting activity.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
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
import jp.gartador.bacchus.adapter.ShopListAdapter;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyListShopFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback {

    private RecyclerView recyclerView;
    private ShopListAdapter adapter;
    FrameLayout rootView;
    /**
     * Holds the list handed to the adapter; it is cleared and refilled rather than replaced, so
     * the object given to ShopListAdapter stays the one being updated. It stays null when the
     * stored JSON parses to null.
     */
    private List<ShopAppList> shops = null;
    private List<ShopAppList> cachedShops = null;

    /**
     * Read only in onDestroy, where true leaves the activity's flagEi false instead of true.
     */
    public boolean reloadPending = false;
    /**
     * Height in pixels of the scaled navigation background image, used as the top margin of the
     * list and as the base of its margin once the category bar shows.
     */
    int navBarHeight;
    FrameLayout categoryBar;
    TextView categoryLabel;
    String categoryName;
    /**
     * Pixels per design unit, derived in onCreateView, for the bar height, margins and label
     * offset.
     */
    int unitPx;
    ImageView logoView;
    PalletImageManager networkClient;
    DisplayMetrics displayMetrics;
    int tenDp;

    RootActivityImpl activity;
    Resources resources;
    FrameLayout.LayoutParams listLayoutParams;
    SearchDialogFragment searchDialog;

    /**
     * Rebuilds the whole unfiltered list from SessionPrefs without hiding the category bar. An
     * empty stored string parses to a null list, so the length check skips the copy loop and the
     * list stays empty.
     */
    public void loadShops() {
        if (shops != null) {
            shops.clear();
            String arrStrShops = SessionPrefs.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            ArrayList<ShopAppList> list = gson.fromJson(arrStrShops, new TypeToken<List<ShopAppList>>() {
            }.getType());
            if (arrStrShops.length() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    shops.add(list.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onImageReady(Bitmap image, String cacheKey) {
        if (image != null) {
            // The logo is fitted into a square 44% of getTouchX wide; with getTouchX 1000,
            // sizeWidth is 440.
            int sizeWidth = (int) (activity.getTouchX() * 0.44);
            // fit the image inside a square of sizeWidth
            float scale = Math.min((float) sizeWidth / image.getWidth(), (float) sizeWidth / image.getHeight());
            // Example: a 200x100 image gives scale min(2.2, 4.4) = 2.2, so it is resized to
            // 440x220, keeping the aspect ratio.
            float newWidth = scale * image.getWidth();
            float newHeight = scale * image.getHeight();
            image = CommonUtils.scaleBitmap(image, newWidth, newHeight);
            logoView.setImageBitmap(image);
        }
    }


    /**
     * Shows the bar with the current categoryName and pushes the list below it. The bar is 34
     * units tall and sits under the nav bar, so navBarHeight 120 and unitPx 3 give a list top
     * margin of 222. listLayoutParams exists only when shops was parsed, hence the null check.
     */
    public void showCategoryBar() {
        categoryBar.setVisibility(View.VISIBLE);
        categoryLabel.setText(categoryName);
        if (shops != null) {
            listLayoutParams.topMargin = navBarHeight + 34 * unitPx;
        }
    }

    /**
     * Stores the category first so that showCategoryBar labels the bar with it, then keeps only
     * stored shops whose industry type equals the name exactly. The bar is shown even when no shop
     * matches or the list was never parsed.
     */
    public void filterShops(String categoryName) {
        this.categoryName = categoryName;
        if (shops != null) {
            shops.clear();
            String arrStrShops = SessionPrefs.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            ArrayList<ShopAppList> list = gson.fromJson(arrStrShops, new TypeToken<List<ShopAppList>>() {
            }.getType());
            if (arrStrShops.length() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getIndustryType().equals(categoryName)) {
                        shops.add(list.get(i));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        showCategoryBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag names this fragment in the activity's logEvent calls from the edit button.
        tag = "MyListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        // tenDp is 10 dp converted to pixels; at density 3.0 it is 30.
        tenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container there is nowhere to attach a view, so no view is created.
        if (container == null) {
            return null;
        }
        if (rootView != null) {
            // A reused rootView may still be attached to the parent of an earlier view creation.
            // An Android view can have only one parent, so it is detached before being returned
            // again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // Views are built whenever no cached rootView exists, on a fresh start and after
            // state restore alike.
            if (rootView == null) {
                rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop, null);
                rootView.setBackgroundColor(Color.WHITE);

                {
                    FragmentActivity context = getActivity();
                    // The fragment registers itself as the image callback, so the logo request
                    // below ends in onImageReady.
                    networkClient = new PalletImageManager(context);
                    networkClient.setCallback(this);

                    FrameLayout frame_navigation = rootView.findViewById(R.id.frame_navigation);
                    String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
                    File f = new File(path);
                    Bitmap bitmapNavBg = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // Images are rescaled only when getAccelX differs from exactly 1.0. A 100x40
                    // image with getAccelX 1.5 becomes 150x60.
                    if (activity.getAccelX() != 1.0F) {
                        float navWidth = activity.getAccelX() * bitmapNavBg.getWidth();
                        float navHeight = activity.getAccelX() * bitmapNavBg.getHeight();
                        bitmapNavBg = CommonUtils.scaleBitmap(bitmapNavBg, navWidth, navHeight);
                    }
                    // The scaled height is kept, because the category bar and the list are both
                    // positioned from it.
                    navBarHeight = bitmapNavBg.getHeight();
                    frame_navigation.setBackground(new BitmapDrawable(this.getResources(), bitmapNavBg));

                    Context logoContext = getActivity();
                    logoView = new ImageView(logoContext);
                    logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // With getTouchX 1000 and touchStartY 1, the logo box is 550x100 pixels,
                    // centred in the navigation frame.
                    FrameLayout.LayoutParams l_params = new FrameLayout.LayoutParams(
                        (int) (0.55 * activity.getTouchX() * activity.touchStartY),
                        (int) (0.1 * activity.getTouchX() * activity.touchStartY)
                    );
                    l_params.gravity = Gravity.CENTER;
                    logoView.setLayoutParams(l_params);
                    String idImgOmise = SessionPrefs.getInstance(getContext()).getImageOmise();
                    int imageID = 0;
                    // A null or empty stored id leaves imageID at 0, and no request is made.
                    // Otherwise the id string is both the request parameter "id=<id>" and the
                    // cache key.
                    if (idImgOmise != null && !idImgOmise.equals("")) {
                        imageID = Integer.valueOf(idImgOmise);
                    }
                    if (imageID > 0) {
                        networkClient.loadImage(getActivity(), "id=" + idImgOmise, idImgOmise);
                    }

                    // セット
                    frame_navigation.addView(logoView);

                }

                // One dp in pixels, times getAccelX, divided by touchStartY, truncated to int.
                // With density 2.0, getAccelX 1.5 and touchStartY 1, unitPx is 3.
                unitPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getAccelX() / activity.touchStartY);

                {
                    // カテゴリ表示バー
                    categoryBar = rootView.findViewById(R.id.frame_category);
                    categoryBar.setBackgroundColor(Color.rgb(241, 241, 241));

                    // The same background file is decoded and scaled again only to get its height,
                    // so the bar's top margin matches navBarHeight.
                    String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
                    File f = new File(path);
                    Bitmap bitmapNavBg = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (activity.getAccelX() != 1.0F) {
                        float navWidth = activity.getAccelX() * bitmapNavBg.getWidth();
                        float navHeight = activity.getAccelX() * bitmapNavBg.getHeight();
                        bitmapNavBg = CommonUtils.scaleBitmap(bitmapNavBg, navWidth, navHeight);
                    }

                    FrameLayout.LayoutParams l_params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            34 * unitPx
                    );
                    l_params.topMargin = bitmapNavBg.getHeight();
                    categoryBar.setLayoutParams(l_params);

                    {
                        categoryLabel = new TextView(getActivity());
                        // categoryName is normally still null at this point; filterShops later
                        // sets both the field and this label.
                        categoryLabel.setText(categoryName);
                        categoryLabel.setTextSize(12F * activity.getAccelX());
                        categoryLabel.setTextColor(Color.rgb(34, 34, 34));
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        layoutParams.leftMargin = 10 * unitPx;
                        categoryLabel.setLayoutParams(layoutParams);
                        categoryBar.addView(categoryLabel);
                    }
                    // INVISIBLE keeps the bar hidden until showCategoryBar makes it visible.
                    categoryBar.setVisibility(View.INVISIBLE);
                }

                String arrStrShops = SessionPrefs.getInstance(getContext()).getArrayShop();
                Gson gson = new Gson();
                // If the stored JSON parses to null, the recycler view, the adapter and
                // listLayoutParams are never set up. The later null checks on shops depend on
                // this.
                shops = gson.fromJson(arrStrShops, new TypeToken<List<ShopAppList>>() {
                }.getType());
                if (shops != null) {
                    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(layoutManager);
                    adapter = new ShopListAdapter(shops);
                    // Single mode lets only one swipe row be open at a time.
                    adapter.setMode(Attributes.Mode.Single);
                    recyclerView.setAdapter(adapter);

                    listLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Until a category is chosen, the list sits directly under the navigation bar.
                    listLayoutParams.topMargin = navBarHeight;
                    recyclerView.setLayoutParams(listLayoutParams);
                }

                {
                    // 編集ボタン
                    String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/list_btn_edit.png";
                    File f = new File(path);
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (activity.getAccelX() != 1.0F) {
                        float scaledWidth = activity.getAccelX() * bmp.getWidth();
                        float scaledHeight = activity.getAccelX() * bmp.getHeight();
                        bmp = CommonUtils.scaleBitmap(bmp, scaledWidth, scaledHeight);
                    }

                    ImageView imgEdit = rootView.findViewById(R.id.img_edit);
                    imgEdit.setImageBitmap(bmp);

                    FrameLayout.LayoutParams l_params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Edit sits at the bottom left and search at the bottom right, each 10 units
                    // from the side and 25 units from the bottom.
                    l_params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    l_params.leftMargin = 10 * unitPx;
                    l_params.bottomMargin = 25 * unitPx;
                    imgEdit.setLayoutParams(l_params);
                    imgEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The only action of the edit button is this analytics event under the
                            // fragment's tag.
                            activity.logEvent(tag, "move_edit_shop", (Object) null);
                        }
                    });
                }

                {
                    // 検索ボタン
                    String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png";
                    File f = new File(path);
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (activity.getAccelX() != 1.0F) {
                        float scaledWidth = activity.getAccelX() * bmp.getWidth();
                        float scaledHeight = activity.getAccelX() * bmp.getHeight();
                        bmp = CommonUtils.scaleBitmap(bmp, scaledWidth, scaledHeight);
                    }

                    ImageView imgSearch = rootView.findViewById(R.id.img_search);
                    imgSearch.setImageBitmap(bmp);

                    FrameLayout.LayoutParams l_params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    l_params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    l_params.rightMargin = 10 * unitPx;
                    l_params.bottomMargin = 25 * unitPx;
                    imgSearch.setLayoutParams(l_params);
                    imgSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction fragmentTransaction =
                                    getActivity().getSupportFragmentManager().beginTransaction();
                            Bundle args = new Bundle();
                            // TYPE_SEARCH "mylist" tells the dialog which list started it. The
                            // dialog is kept in searchDialog and shown with the tag "Tag".
                            args.putString("TYPE_SEARCH", "mylist");
                            searchDialog = SearchDialogFragment.newInstance();
                            searchDialog.setArguments(args);
                            searchDialog.show(fragmentTransaction, "Tag");
                        }
                    });
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Clearing the cached view means a new instance of this fragment builds its views from
            // scratch.
            rootView = null;
        }
        activity.flagCV = false;
        // A pending reload leaves flagEi false, and onResume sets it back to true.
        activity.flagEi = !reloadPending;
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
        String prefFileKey = AppConfig.getInstance().getPrefKey() + "_" + this.activity.appId;
        getActivity().getSharedPreferences(prefFileKey, Context.MODE_PRIVATE);
        if (activity != null) {
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;
            activity.setHeaderVisible(false);

            // flagCV selects the bottom menu layout: code 4 on both sides when false, codes 3 and
            // 5 when true. onDestroy resets flagCV to false.
            if (!activity.flagCV) {
                activity.bottomMenuFragment.setLeftIcon(4);
                activity.bottomMenuFragment.setLeftAction(4);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            } else {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(5);
                activity.bottomMenuFragment.setRightAction(5);
            }

            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
        }
        // flagEi is set to true on every resume, whatever onDestroy last left in it.
        activity.flagEi = true;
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
