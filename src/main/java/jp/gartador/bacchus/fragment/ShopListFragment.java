/*
 * Lists shops from the shared RootActivityImpl.shopListData in a table with one row per shop. The
 * fragment arguments pick which shops are shown: a negative CATEGORY_ID shows favorites, taken
 * from the ids saved in SessionPrefs or from favoriteShopData; map search shows every shop;
 * otherwise only one category's shops are shown. onCreate reads the arguments and shows progress,
 * onCreateView inflates the layout once and starts run, and run hands populateRows to the main
 * thread after a short delay and then hides the progress. A later onCreateView reuses the cached
 * view and rebuilds the rows with the same selection rules. Each ShopRow builds its own views,
 * loads its shop image asynchronously and toggles a favorite star, either by editing a
 * comma-separated id string in SessionPrefs or by sending a FAVORITE_CHANGE event and polling
 * favoriteShopData until the change appears.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that run, started on a worker thread from onCreateView, can wait briefly
 * before posting the first build of the list to the main looper.
 */
public class ShopListFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Table that holds the shop rows. populateRows creates it, and the reuse path in onCreateView
     * clears and refills it, so that path depends on populateRows having run at least once before.
     */
    TableLayout rowTable;
    /**
     * Host activity, cast once in onCreate. It supplies the scale factors, app id, bottom menu,
     * footer and progress controls that the rest of the fragment uses.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Read from the CategoryToShop argument. When true, favorites are the comma-separated ids
     * saved in SessionPrefs under activity.appId, the right menu slot is left unchanged, the
     * footer is hidden, the table gets no bottom margin, and row clicks log nothing.
     */
    boolean CategoryToShop;
    /**
     * Set from the CATEGORY_ID argument in populateRows, so it keeps its default of 0 until the
     * first build. A negative value selects the favorites listing instead of a category filter.
     */
    int category_id;
    /**
     * Title text: the CATEGORY_SHOP argument, or a string resource when the list comes from map
     * search.
     */
    String category_shop;
    private final int img_position_err = -1;
    private final int default_img_index = -1;
    /**
     * Set true in onPause and false in onStart. onImageReady drops any image that arrives while
     * this is true.
     */
    boolean paused = false;
    /**
     * TYPE_SEARCH argument. The value "search_map" lists every shop, adds a distance label and a
     * taller image area to each row, and refreshes location in onResume. It must be non-null
     * because equals is called on it in several places.
     */
    String type_search = "";
    /**
     * Becomes true once a favorites listing is built from a non-empty favoriteShopData list. From
     * then on, removing a favorite hides the whole row instead of only swapping the star.
     */
    private boolean filter_flag = false;
    /**
     * Root view, kept across onCreateView calls so the layout is inflated only once per fragment
     * instance.
     */
    View v;

    public ShopListFragment() {
    }

    /**
     * Copies CategoryToShop into activity.isBusy. It needs activity, so it can only run after the
     * cast in onCreate.
     */
    public void applyCategoryMode() {
        activity.isBusy = this.CategoryToShop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ShopFragment";
        // getArguments must return a Bundle here; the fragment cannot be created without
        // arguments.
        Bundle arguments = getArguments();
        this.CategoryToShop = arguments.getBoolean("CategoryToShop");
        type_search = arguments.getString("TYPE_SEARCH");
        activity = (RootActivityImpl) getActivity();
        activity.isTopPage = false;
        activity.firstLaunch = true;
        activity.clearBackFlag();
        // Called after activity is assigned, because applyCategoryMode writes to it.
        applyCategoryMode();
        resources = getActivity().getResources();
        // Progress stays visible until run has posted the first populateRows. The reuse path in
        // onCreateView does not show or hide it.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path. A View can have only one parent, and the cached view may still be attached
        // to the previous container, so it is detached before being returned again.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
            // Rebuild the rows shortly after the cached view is reattached
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait happens on a worker thread. The rebuild is then posted to the
                        // main looper, because views may only be changed on the UI thread.
                        Thread.sleep(400);
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first keeps rows from being duplicated when the same
                                // rows are added again.
                                rowTable.removeAllViews();
                                // The same selection rules as in populateRows follow, so changes
                                // to one copy should be made to the other as well.
                                ArrayList<ShopListData> al_DB = RootActivityImpl.shopListData.getShops();
                                if (category_id < 0) {
                                    if (CategoryToShop) {
                                        String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                                        // Saved ids are stored as "12,34," and String.split drops
                                        // the trailing empty piece, which gives ["12","34"]. Shop
                                        // ids are compared as strings against this list.
                                        List<String> savedIds = new ArrayList<String>(Arrays.asList(result.split(",")));
                                        for (int i = 0; i < al_DB.size(); i++) {
                                            if (savedIds.contains(String.valueOf(RootActivityImpl.shopListData.getShops().get(i).getId()))) {
                                                ShopRow r = new ShopRow(getActivity());
                                                rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                            }
                                        }
                                    } else {
                                        // With no favorites, nothing is added and filter_flag
                                        // keeps its previous value.
                                        if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                                            filter_flag = true;
                                            // Favorites are walked from last to first. Ids [3, 7]
                                            // therefore list shop 7 above shop 3.
                                            for (int j = RootActivityImpl.favoriteShopData.getShopIds().size() - 1; j >= 0; j--) {
                                                for (int i = 0; i < al_DB.size(); i++) {
                                                    if (al_DB.get(i).getId() == RootActivityImpl.favoriteShopData.getShopIds().get(j).intValue()) {
                                                        ShopRow r = new ShopRow(getActivity());
                                                        rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Map search ignores category_id and lists every shop in
                                    // shopListData order.
                                    if (type_search.equals("search_map")) {
                                        for (int i = 0; i < al_DB.size(); i++) {
                                            ShopRow r = new ShopRow(getActivity());
                                            rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                        }
                                    } else {
                                        for (int i = 0; i < al_DB.size(); i++) {
                                            if (al_DB.get(i).getCategoryId() == category_id) {
                                                ShopRow r = new ShopRow(getActivity());
                                                rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                            }
                                        }
                                    }
                                }
                                // The header is shown again only when the bottom menu exists.
                                if (activity != null && activity.bottomMenuFragment != null)
                                    activity.setHeaderVisible(true);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else {
            // First creation: inflate the layout and build the rows from the worker thread.
            v = inflater.inflate(R.layout.fragment_shop, container, false);
            v.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // Starts this fragment's run on a new thread, which waits and then posts populateRows.
            new Thread(this).start();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // Dropping the cached view lets the row views and their bitmaps be collected along with
        // it.
        if (v != null) {
            v = null;
        }
        // Only requests a collection; the runtime may ignore it.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Checked by ShopRow.onImageReady so that late image results are not applied while the
        // fragment is in the background.
        paused = true;
    }

    /**
     * Builds the title and the row table for the first display. It must run on the main thread
     * after v has been inflated, and it also sets category_id and category_shop, which the reuse
     * path in onCreateView reads later.
     */
    void populateRows() {
        float accelY = activity.getAccelY();
        float accelX = activity.getAccelX();
        // Every length in this method is a base size multiplied by accelX times accelY. For
        // example, with both factors at 1.5, accel is 2.25 and the title height of 100 becomes 225
        // px.
        float accel = accelX * accelY;
        ScrollView sv = (ScrollView) v.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) sv.findViewById(R.id.news_frame);

        Bundle b = getArguments();
        // These must be read before the row selection below, which branches on category_id.
        category_id = b.getInt("CATEGORY_ID");
        category_shop = b.getString("CATEGORY_SHOP");

        final TextView titleView = (TextView) v.findViewById(R.id.titlecate);
        if (!type_search.equals("search_map")) {
            category_id = b.getInt("CATEGORY_ID");
            category_shop = b.getString("CATEGORY_SHOP");
            // The title is 100*accel tall with a 5*accel top margin. The same layout is used in
            // both branches; only the text and the text size differ.
            int titlePx = (int) (100 * accel);
            LinearLayout.LayoutParams titleparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titlePx);
            titlePx = (int) (accel * 5);
            titleparam.topMargin = titlePx;
            titleView.setLayoutParams(titleparam);
            titleView.setText(category_shop);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            int titlePadding = ((int) (accel * 10.0F));
            titleView.setPadding(titlePadding, titlePadding, (int) (accel * 15.0F), (int) (accel * 15.0F));
            titleView.setSingleLine();
            titleView.setTextColor(Color.rgb(64, 64, 64));
            // The category title uses 20*accelX for its text size, and the map search title uses
            // 14*accelX.
            titleView.setTextSize(20 * activity.getAccelX());
        } else {
            // Map search results have no category name in the arguments, so the title comes from a
            // string resource.
            category_shop = getString(R.string.category_shop);
            int titlePx = (int) (100 * accel);
            LinearLayout.LayoutParams titleparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titlePx);
            titlePx = (int) (accel * 5);
            titleparam.topMargin = titlePx;
            titleView.setLayoutParams(titleparam);
            titleView.setText(category_shop);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            int titlePadding = ((int) (accel * 10.0F));
            titleView.setPadding(titlePadding, titlePadding, (int) (accel * 15.0F), (int) (accel * 15.0F));
            titleView.setSingleLine();
            titleView.setTextColor(Color.rgb(64, 64, 64));
            titleView.setTextSize(14 * activity.getAccelX());
        }

        ArrayList<ShopListData> al_DB = RootActivityImpl.shopListData.getShops();

        // A fresh table replaces any earlier one. It is attached to the news_frame inside the
        // scroll view at the end of this method.
        rowTable = new TableLayout(getActivity());
        // A negative category id means a favorites list. Its source depends on CategoryToShop: the
        // saved SessionPrefs string, or the ids held in favoriteShopData.
        if (category_id < 0) {
            if (CategoryToShop) {
                String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                List<String> savedIds = new ArrayList<String>(Arrays.asList(result.split(",")));
                for (int i = 0; i < al_DB.size(); i++) {
                    // This is the shop id, not a list index. It is turned into a string to match
                    // the split saved-id entries.
                    int index = RootActivityImpl.shopListData.getShops().get(i).getId();
                    if (savedIds.contains(String.valueOf(index))) {
                        ShopRow r = new ShopRow(getActivity());
                        rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            } else {
                if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                    filter_flag = true;
                    // Visiting favorites in reverse puts the most recently appended id at the top.
                    // A shop id listed twice in favorites would yield two rows.
                    for (int j = RootActivityImpl.favoriteShopData.getShopIds().size() - 1; j >= 0; j--) {
                        for (int i = 0; i < al_DB.size(); i++) {
                            if (al_DB.get(i).getId() == RootActivityImpl.favoriteShopData.getShopIds().get(j).intValue()) {
                                ShopRow r = new ShopRow(getActivity());
                                rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }
            }
        } else {
            if (type_search.equals("search_map")) {
                for (int i = 0; i < al_DB.size(); i++) {
                    ShopRow r = new ShopRow(getActivity());
                    rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                // The category filter compares each shop's getCategoryId with category_id. An id
                // that no shop has leaves the table empty.
                for (int i = 0; i < al_DB.size(); i++) {
                    if (al_DB.get(i).getCategoryId() == category_id) {
                        ShopRow r = new ShopRow(getActivity());
                        rowTable.addView(r.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        // The 108*accel bottom margin is left only when the footer can be shown (not
        // CategoryToShop), so the last row is not hidden behind it.
        if (CategoryToShop)
            params.bottomMargin = 0;
        else
            params.bottomMargin = (int) (108 * accel);
        rowTable.setLayoutParams(params);

        // news_frame is looked up inside scrollView1, so the table scrolls with that view.
        frame.addView(rowTable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is null until onCreate has run.
        if (activity != null) {
            activity.clearBackFlag();
            if (activity.bottomMenuFragment != null) {
                // leftNavigation and rightNavigation are inherited from AbstractCommonFragment. A
                // value of 0 or more selects a configurable side slot (0 left, 1 right); otherwise
                // fixed icons and actions are used.
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    // In CategoryToShop mode the right button keeps whatever it already had.
                    if (!CategoryToShop) {
                        activity.bottomMenuFragment.setRightIcon(2);
                        activity.bottomMenuFragment.setRightAction(2);
                    }
                }
            }

            // The footer is shown outside CategoryToShop mode unless hideTicket is set; in
            // CategoryToShop mode it is always hidden.
            if (!CategoryToShop) {
                if (activity.footerFragment != null) {
                    activity.setFooterFragmentVisible(true);
                    if (activity.hideTicket) {
                        activity.setFooterFragmentVisible(false);
                    }
                }
            } else {
                activity.setFooterFragmentVisible(false);
            }

            // Map search refreshes the location and recomputes shop distances each time the
            // fragment resumes. Rows already built keep the distance text they were created with
            // until they are rebuilt.
            if (type_search.equals("search_map")) {
                activity.updateLocation();
                activity.recalculateDistances();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-enables image delivery that onPause blocked.
        paused = false;
    }

    /**
     * Worker-thread entry started from onCreateView on first creation. It must not touch views
     * directly.
     */
    @Override
    public void run() {
        try {
            // Waits 300 ms before the build is posted to the UI thread.
            Thread.sleep(300);
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The build runs before progress is hidden, so the spinner covers the whole
                    // row construction.
                    populateRows();
                    activity.showProgress(false);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both dimensions are MATCH_PARENT whatever width and height are passed in.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

    }

    /**
     * Removes one shop id from the saved comma-separated favorites of activity.appId. For example,
     * removing 34 from "12,34," rewrites "12,". Each remaining id keeps its trailing comma, and an
     * empty saved string is left unchanged without a write.
     */
    private void removeFavorite(int id) {
        String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
        // Nothing is stored yet, so there is nothing to remove.
        if (result.length() >= 1) {
            List<String> savedIds = new ArrayList<String>(Arrays.asList(result.split(",")));
            for (int i = 0; i < savedIds.size(); i++) {
                if ((savedIds.get(i)).equals(String.valueOf(id))) {
                    savedIds.remove(i);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < savedIds.size(); i++) {
                builder.append(savedIds.get(i));
                builder.append(",");
            }
            SessionPrefs.getInstance(activity.getApplicationContext()).setShopId(activity.appId, builder.toString());
        }
    }

    /**
     * Informs the user that no more favorites can be added. The OK button has no listener, so it
     * only closes the dialog.
     */
    public void showMaxFavoriteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * A single table row built for one shop. It loads the shop's image through its own
     * PalletImageManager, receives the result in onImageReady, and scales it on a worker thread
     * (run) before showing it.
     */
    private class ShopRow extends TableRow implements Runnable, PalletImageManager.ImageCallback {
        /**
         * Image view for the shop picture. It starts with the placeholder, or empty until the
         * loader answers, and it is sized to the placeholder's dimensions.
         */
        ImageView imgview;
        /**
         * One loader per row, so each callback reaches only the row that asked for it.
         */
        PalletImageManager loader = new PalletImageManager(getActivity());
        /**
         * Bitmap handed from onImageReady to the worker thread in run, which replaces it with a
         * scaled copy before posting it to imgview.
         */
        Bitmap image;

        public ShopRow(Context context) {
            super(context);
            // The callback must be set before buildRow calls loadImage, or the result would have
            // no receiver.
            loader.setCallback(this);
        }

        /**
         * Builds the row for the shop at the given index of shopListData and returns this row. The
         * vertical layout, from top to bottom, is: a divider line, a frame holding the name, image
         * column and details column, another divider line, and a spacer.
         */
        private TableRow buildRow(int position) {
            float accelY = activity.getAccelY();
            float accelX = activity.getAccelX();
            float accel = accelY * accelX;
            // 10 dp converted to pixels. Half of it is the image area's right margin, and the full
            // value is its bottom margin.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            // getTouchX serves as the width base for the name and the text columns below. For
            // example, the description takes 70% of it and the address takes 60%.
            float x = activity.getTouchX();

            imgview = new ImageView(getActivity());
            imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);

            LinearLayout lLayout = new LinearLayout(getActivity());
            lLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout shoplay = new FrameLayout(getActivity());
            SessionPrefs store = SessionPrefs.getInstance(activity.getApplicationContext());
            String urlCommon = store.getUrlCommonCommon();
            String url = urlCommon + "common/common_line.png";
            // The divider image is read from local storage under getUrlCommonCommon; decodeFile
            // returns null when the file cannot be read.
            Bitmap bm1 = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
            // When accelX is not 1, the divider is stretched to getTouchX wide and its height is
            // scaled by accelX.
            if (activity.getAccelX() != 1)
                bm1 = CommonUtils.scaleBitmap(bm1, activity.getTouchX(), bm1.getHeight() * activity.getAccelX());
            ImageView img = new ImageView(getActivity());
            img.setImageBitmap(bm1);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // Divider thickness of 2*accel, also reused as the name's vertical padding.
            int top = ((int) (accel * 2));
            FrameLayout.LayoutParams topline = (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, top));
            topline.gravity = Gravity.TOP | Gravity.LEFT;
            img.setLayoutParams(topline);
            lLayout.addView(img);

            TextView nameView = new TextView(getActivity());
            int width = (int) (activity.getTouchX());
            FrameLayout.LayoutParams tveparam = (new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
            int textPadding = (int) (accel * 15);
            tveparam.gravity = Gravity.LEFT;
            tveparam.topMargin = textPadding;
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setLayoutParams(tveparam);
            nameView.setSingleLine();
            nameView.setPadding(textPadding, top, textPadding, top);
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setTextColor(Color.parseColor("#646464"));
            // Text size is 14*accelX divided by activity.touchStartY, the same form used below for
            // the description, phone and holiday text.
            nameView.setTextSize(14 * activity.getAccelX() / activity.touchStartY);
            nameView.setText(RootActivityImpl.shopListData.getShops().get(position).getName());
            shoplay.addView(nameView);

            FrameLayout shop_left = new FrameLayout(getActivity());
            FrameLayout.LayoutParams flayparam;
            // The image area is taller in map search (230*accel instead of 213*accel) to leave
            // room for the distance label at 190*accel.
            if (type_search.equals("search_map")) {
                flayparam = (new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        (int) (230 * accel)));
            } else {
                flayparam = (new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        (int) (213 * accel)));
            }

            flayparam.gravity = Gravity.LEFT;

            // The left margin is 16*accel, and the top margin of 70*accel places the image area
            // under the name line.
            int left = (int) (16 * accel);
            int right = px / 2;
            flayparam.setMargins(left, (int) (70 * accel), right, px);

            shop_left.setLayoutParams(flayparam);

            Bitmap imgdefault = null;
            int imgWidth = 0;
            int imgHeight = 0;
            // The placeholder is decoded for every row. Its width and height fix the image view
            // size and the offset of the details column, even when a real image is loaded later.
            imgdefault = imgdefaultShop();
            imgWidth = imgdefault.getWidth();
            imgHeight = imgdefault.getHeight();
            String imageIdText = RootActivityImpl.shopListData.getShops().get(position).getImageId();
            int img_id = 0;
            // An image id that is present must be numeric text, since Integer.valueOf is applied
            // to it. A missing or empty id counts as 0.
            if (imageIdText != null && !imageIdText.equals(""))
                img_id = Integer.valueOf(imageIdText).intValue();
            // Only a positive id starts a download. Zero or less shows the placeholder at once.
            if (img_id > 0) {
                // The request text is "id=" followed by the id; the id itself is passed as the
                // third argument.
                loader.loadImage(getActivity(), "id=" + imageIdText, imageIdText);
            } else {
                imgview.setImageBitmap(imgdefault);
            }
            FrameLayout.LayoutParams imgparam = (new FrameLayout.LayoutParams(
                    imgWidth, imgHeight)
            );
            imgview.setLayoutParams(imgparam);
            shop_left.addView(imgview);

            // The off star and the on star are stacked in the image area at the same top margin,
            // and exactly one of them is visible at a time.
            ImageView imgoff = new ImageView(getActivity());
            SessionPrefs store_multi = SessionPrefs.getInstance(activity.getApplicationContext());
            String offUrl = store_multi.getUrlCommon() + "multi/multi_list_star_off.png";
            Bitmap off = BitmapFactory.decodeFile(new File(offUrl).getAbsolutePath());
            if (activity.getAccelX() != 1)
                off = CommonUtils.scaleBitmap(off, off.getWidth() * activity.getAccelX(), off.getHeight() * activity.getAccelX());

            int widthOff = off.getWidth();
            int heightOff = off.getHeight();
            FrameLayout.LayoutParams offPa = new FrameLayout.LayoutParams(widthOff, heightOff);
            offPa.gravity = Gravity.CENTER_HORIZONTAL;
            // Both stars sit at 136*accel from the top of the image area.
            int top1 = (int) (136 * accel);
            offPa.topMargin = top1;
            imgoff.setLayoutParams(offPa);
            imgoff.setImageBitmap(off);
            shop_left.addView(imgoff);

            ImageView imgon = new ImageView(getActivity());
            SessionPrefs store_multi1 = SessionPrefs.getInstance(activity.getApplicationContext());
            String onUrl = store_multi1.getUrlCommon() + "multi/multi_list_star_on.png";
            Bitmap on = BitmapFactory.decodeFile(new File(onUrl).getAbsolutePath());
            if (activity.getAccelX() != 1)
                on = CommonUtils.scaleBitmap(on, on.getWidth() * activity.getAccelX(), on.getHeight() * activity.getAccelX());
            int width1 = on.getWidth();
            int height1 = on.getHeight();
            FrameLayout.LayoutParams star_on = new FrameLayout.LayoutParams(width1, height1);
            star_on.topMargin = top1;
            imgon.setLayoutParams(star_on);
            imgon.setImageBitmap(on);
            shop_left.addView(imgon);

            // Stars start in the not-favorite state. The checks below switch them only when the
            // shop is found.
            imgon.setVisibility(View.GONE);
            imgoff.setVisibility(View.VISIBLE);

            // In CategoryToShop mode the saved string is split and compared as text. Outside it,
            // favoriteShopData is compared by integer id, and a null or empty list leaves the off
            // star showing.
            if (CategoryToShop) {
                String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                List<String> savedIds = new ArrayList<String>(Arrays.asList(result.split(",")));
                String tempid = String.valueOf(RootActivityImpl.shopListData.getShops().get(position).getId());
                if (!savedIds.contains(tempid)) {
                    imgon.setVisibility(View.GONE);
                    imgoff.setVisibility(View.VISIBLE);
                } else {
                    imgon.setVisibility(View.VISIBLE);
                    imgoff.setVisibility(View.GONE);
                }
            } else {
                if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                    if (!RootActivityImpl.favoriteShopData.getShopIds().contains(RootActivityImpl.shopListData.getShops().get(position).getId())) {
                        imgon.setVisibility(View.GONE);
                        imgoff.setVisibility(View.VISIBLE);
                    } else {
                        imgon.setVisibility(View.VISIBLE);
                        imgoff.setVisibility(View.GONE);
                    }
                }

            }

            // Distance label shown under the image in map search results
            if (type_search.equals("search_map")) {
                LinearLayout kmLayout = new LinearLayout(getActivity());
                kmLayout.setOrientation(LinearLayout.HORIZONTAL);
                FrameLayout.LayoutParams kmLytpara = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                kmLytpara.gravity = Gravity.CENTER_HORIZONTAL;
                kmLytpara.topMargin = (int) (190 * accel);
                kmLayout.setLayoutParams(kmLytpara);
                // The distance is formatted with two decimals in the default locale, so 1.234
                // becomes "1.23". It is paired with a separate "km" label.
                String distanceText = String.format("%.2f", RootActivityImpl.shopListData.getShops().get(position).getDistance());

                TextView tv1 = new TextView(getActivity());
                tv1.setTextSize(14 * activity.getAccelX());
                tv1.setText(distanceText);
                tv1.setTypeface(Typeface.DEFAULT_BOLD);
                tv1.setTextColor(Color.rgb(7, 140, 216));
                FrameLayout.LayoutParams kmParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                kmLayout.addView(tv1);

                TextView tv2 = new TextView(getActivity());
                tv2.setTextSize(11 * activity.getAccelX());
                tv2.setText("km");
                tv2.setTextColor(Color.rgb(7, 140, 216));
                FrameLayout.LayoutParams tv2para = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                kmLayout.addView(tv2);
                shop_left.addView(kmLayout);
            }
            shoplay.addView(shop_left);
            // The column for description, address, phone and holiday, placed to the right of the
            // image area.
            LinearLayout Text_Shop = new LinearLayout(getActivity());
            FrameLayout.LayoutParams llayparam = (new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            llayparam.topMargin = (int) (61 * accel);
            // Left offset = 30*accel + placeholder width. With accel 1 and a 200 px wide
            // placeholder this gives 230 px, which clears the image column.
            llayparam.leftMargin = (int) (30 * accel + imgWidth);
            Text_Shop.setLayoutParams(llayparam);
            Text_Shop.setOrientation(LinearLayout.VERTICAL);

            TextView explainView = new TextView(getActivity());
            explainView.setLayoutParams(new FrameLayout.LayoutParams((int) (x * 0.70), FrameLayout.LayoutParams.WRAP_CONTENT));
            explainView.setEllipsize(TextUtils.TruncateAt.END);
            // The description is capped at two lines and ends with an ellipsis.
            explainView.setMaxLines(2);
            explainView.setPadding(0, 0, textPadding, textPadding);
            explainView.setTextColor(Color.parseColor("#9b9b9b"));
            explainView.setTextSize(activity.getAccelX() * 12 / activity.touchStartY);
            explainView.setText(RootActivityImpl.shopListData.getShops().get(position).getExplain());
            Text_Shop.addView(explainView);

            // Each detail line is a horizontal pair of an icon from getUrlCommon and its text; the
            // phone and holiday lines below follow the same pattern.
            LinearLayout lytAddress = new LinearLayout(getActivity());
            lytAddress.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            lytAddress.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgViewAddress = new ImageView(getActivity());
            url = store_multi.getUrlCommon() + "multi/multi_list_address.png";
            Bitmap bmAddress = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
            if (activity.getAccelX() != 1)
                bmAddress = CommonUtils.scaleBitmap(bmAddress, bmAddress.getWidth() * activity.getAccelX(), bmAddress.getHeight() * activity.getAccelX());
            int widthImg = bmAddress.getWidth();
            int heightImg = bmAddress.getHeight();
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(widthImg, heightImg);
            imgViewAddress.setLayoutParams(p);
            imgViewAddress.setImageBitmap(bmAddress);
            lytAddress.addView(imgViewAddress);

            TextView addressView = new TextView(getActivity());
            // The address wraps to at most two lines. The phone and holiday texts stay on a single
            // line.
            addressView.setLayoutParams(new FrameLayout.LayoutParams((int) (x * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT));
            addressView.setEllipsize(TextUtils.TruncateAt.END);
            addressView.setMaxLines(2);
            addressView.setPadding(textPadding, 0, textPadding, (int) (5 * accel));
            addressView.setTextColor(Color.parseColor("#9b9b9b"));
            addressView.setTextSize(11 * activity.getAccelX());
            addressView.setLineSpacing(0.1f, 1.2f);
            addressView.setText(RootActivityImpl.shopListData.getShops().get(position).getAddress());
            lytAddress.addView(addressView);
            // add layout for Text_Shop
            Text_Shop.addView(lytAddress);

            LinearLayout lytTelephone = new LinearLayout(getActivity());
            lytTelephone.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            lytTelephone.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgViewTelephone = new ImageView(getActivity());
            url = store_multi.getUrlCommon() + "multi/multi_list_tel.png";
            Bitmap bmTelephone = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
            if (activity.getAccelX() != 1)
                bmTelephone = CommonUtils.scaleBitmap(bmTelephone, bmTelephone.getWidth() * activity.getAccelX(), bmTelephone.getHeight() * activity.getAccelX());
            int widthTel = bmTelephone.getWidth();
            int heightImgTel = bmTelephone.getHeight();
            FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(widthTel, heightImgTel);
            imgViewTelephone.setLayoutParams(p1);
            imgViewTelephone.setImageBitmap(bmTelephone);
            lytTelephone.addView(imgViewTelephone);

            TextView telView = new TextView(getActivity());
            telView.setLayoutParams(new FrameLayout.LayoutParams((int) (x * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT));
            telView.setEllipsize(TextUtils.TruncateAt.END);
            telView.setSingleLine();
            telView.setPadding(textPadding, 0, textPadding, (int) (10 * accel));
            telView.setTextColor(Color.parseColor("#9b9b9b"));
            telView.setTextSize(11 * activity.getAccelX() / activity.touchStartY);
            telView.setText(RootActivityImpl.shopListData.getShops().get(position).getTel());
            lytTelephone.addView(telView);
            // add layout for Text_Shop
            Text_Shop.addView(lytTelephone);

            LinearLayout lytHoliday = new LinearLayout(getActivity());
            lytHoliday.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            lytHoliday.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgViewHoliday = new ImageView(getActivity());
            url = store_multi.getUrlCommon() + "multi/multi_list_holiday.png";
            Bitmap bmHoliday = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
            if (activity.getAccelX() != 1)
                bmHoliday = CommonUtils.scaleBitmap(bmHoliday, bmHoliday.getWidth() * activity.getAccelX(), bmHoliday.getHeight() * activity.getAccelX());
            int widthHoliday = bmHoliday.getWidth();
            int heightHoliday = bmHoliday.getHeight();
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(widthHoliday, heightHoliday);
            imgViewHoliday.setLayoutParams(p2);
            imgViewHoliday.setImageBitmap(bmHoliday);
            lytHoliday.addView(imgViewHoliday);

            TextView holidayView = new TextView(getActivity());
            holidayView.setLayoutParams(new FrameLayout.LayoutParams((int) (x * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT));
            holidayView.setEllipsize(TextUtils.TruncateAt.END);
            holidayView.setSingleLine();
            holidayView.setPadding(textPadding, 0, textPadding, (int) (10 * accel));
            holidayView.setTextColor(Color.parseColor("#9b9b9b"));
            holidayView.setTextSize(11 * activity.getAccelX() / activity.touchStartY);
            holidayView.setText(RootActivityImpl.shopListData.getShops().get(position).getHoliday());
            lytHoliday.addView(holidayView);
            // add layout for Text_Shop
            Text_Shop.addView(lytHoliday);

            shoplay.addView(Text_Shop);
            lLayout.addView(shoplay);
            // The closing divider repeats the top divider's decoding and scaling.
            SessionPrefs store1 = SessionPrefs.getInstance(activity.getApplicationContext());
            String urlCommonCommon = store1.getUrlCommonCommon();
            String url1 = urlCommonCommon + "common/common_line.png";
            Bitmap bm = BitmapFactory.decodeFile(new File(url1).getAbsolutePath());
            if (activity.getAccelX() != 1)
                bm = CommonUtils.scaleBitmap(bm, activity.getTouchX(), bm.getHeight() * activity.getAccelX());
            ImageView img1 = new ImageView(getActivity());
            img1.setImageBitmap(bm);
            img1.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams boottomparam = (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, top));
            boottomparam.gravity = Gravity.TOP | Gravity.LEFT;
            img1.setLayoutParams(boottomparam);
            lLayout.addView(img1);
            // A spacer of 10*accel in the list background color separates this row from the next.
            View viewSpacer = new View(getActivity());
            viewSpacer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (10 * accel)));
            viewSpacer.setBackgroundColor(Color.parseColor("#f3f0ea"));
            lLayout.addView(viewSpacer);
            // Everything built above becomes this row's only child.
            addView(lLayout);

            // Final copies let the click listeners and the posted polling code swap the two stars.
            final ImageView imgoff_Final = imgoff;
            final ImageView imgon_Final = imgon;
            // Adding a favorite. CategoryToShop mode writes the saved id string directly.
            // Otherwise the change is sent as an event and the star switches only once
            // favoriteShopData shows it.
            imgoff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CategoryToShop) {
                        String result;
                        // In local favorite mode with CategoryToShop, any stored id blocks the
                        // add, so at most one shop can be saved. An empty string followed by id 56
                        // stores "56,".
                        if (activity.localFavoriteMode) {
                            result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                            if (result.length() >= 1) {
                                showMaxFavoriteDialog();
                                return;
                            }
                            int addShop = RootActivityImpl.shopListData.getShops().get(position).getId();
                            result = result + String.valueOf(addShop);
                        } else {
                            int addShop = RootActivityImpl.shopListData.getShops().get(position).getId();
                            result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                            result = result + String.valueOf(addShop);
                        }
                        result = result + ",";
                        SessionPrefs.getInstance(activity.getApplicationContext()).setShopId(activity.appId, result);
                        imgoff_Final.setVisibility(View.GONE);
                        imgon_Final.setVisibility(View.VISIBLE);
                    } else if (!activity.localFavoriteMode) {
                        // Created inside onClick, which runs on the main thread, so posts through
                        // this handler reach the UI thread.
                        final Handler handler = new Handler();
                        String message = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setMessage(message);
                        progress.setIndeterminate(false);
                        progress.setCancelable(false);
                        progress.show();

                        Bundle b1 = new Bundle();
                        b1.putBoolean("FAVORITE_REGIST", true);
                        int shopId = RootActivityImpl.shopListData.getShops().get(position).getId();
                        b1.putInt("FAVORITE_ID", shopId);
                        // FAVORITE_REGIST true marks an add. The outcome is seen only by polling
                        // favoriteShopData.
                        listener.sendEvent(tag, "FAVORITE_CHANGE", b1);

                        // Poll until the favorite list contains the shop
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls every 200 ms until the id shows up, at most 100 times, about
                                // 20 seconds; the progress dialog is then closed either way.
                                for (int i = 0; i < 100 && progress.isShowing(); i++) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (RootActivityImpl.favoriteShopData.getShopIds().contains(shopId)) {
                                                progress.dismiss();
                                                imgoff_Final.setVisibility(View.GONE);
                                                imgon_Final.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                    }
                                });
                            }
                        });
                        thread.start();
                    } else {
                        String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                        if (result.length() < 1 && RootActivityImpl.favoriteShopData.getEntries().size() < 1) {
                            final Handler handler = new Handler();
                            String message = resources.getString(R.string.dialog_load_message);
                            final ProgressDialog progress = new ProgressDialog(getActivity());
                            progress.setMessage(message);
                            progress.setIndeterminate(false);
                            progress.setCancelable(false);
                            progress.show();

                            Bundle b1 = new Bundle();
                            b1.putBoolean("FAVORITE_REGIST", true);
                            int shopId = RootActivityImpl.shopListData.getShops().get(position).getId();
                            b1.putInt("FAVORITE_ID", shopId);
                            listener.sendEvent(tag, "FAVORITE_CHANGE", b1);

                            // Same polling as in the remote branch: at most 100 checks at 200 ms
                            // intervals, stopping early once the shop appears and the dialog is
                            // closed.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < 100 && progress.isShowing(); i++) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (RootActivityImpl.favoriteShopData.getShopIds().contains(shopId)) {
                                                    progress.dismiss();
                                                    imgoff_Final.setVisibility(View.GONE);
                                                    imgon_Final.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else {
                            showMaxFavoriteDialog();
                        }
                    }
                }
            });

            // Removing a favorite. In CategoryToShop mode the saved string is rewritten without
            // this id, and the star switches at once.
            imgon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CategoryToShop) {
                        int pos = RootActivityImpl.shopListData.getShops().get(position).getId();
                        String result = SessionPrefs.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                        List<String> savedIds = new ArrayList<String>(Arrays.asList(result.split(",")));
                        // Every entry whose text matches the shop id is removed. The list is then
                        // rejoined with a comma after each entry.
                        for (int i = 0; i < savedIds.size(); i++) {
                            if ((savedIds.get(i)).equals(String.valueOf(pos))) {
                                savedIds.remove(i);
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < savedIds.size(); i++) {
                            builder.append(savedIds.get(i));
                            builder.append(",");
                        }
                        SessionPrefs.getInstance(activity.getApplicationContext()).setShopId(activity.appId, builder.toString());
                        imgoff_Final.setVisibility(View.VISIBLE);
                        imgon_Final.setVisibility(View.GONE);
                    } else {
                        // Outside CategoryToShop mode a FAVORITE_REGIST false event is sent, and
                        // the row waits until favoriteShopData no longer contains the id.
                        final Handler handler = new Handler();
                        String message = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setMessage(message);
                        progress.setIndeterminate(false);
                        progress.setCancelable(false);
                        progress.show();

                        Bundle b1 = new Bundle();
                        b1.putBoolean("FAVORITE_REGIST", false);
                        int shopId = RootActivityImpl.shopListData.getShops().get(position).getId();
                        // In local mode the saved string is updated here as well as through the
                        // event.
                        if (activity.localFavoriteMode) {
                            removeFavorite(shopId);
                        }

                        b1.putInt("FAVORITE_ID", shopId);
                        listener.sendEvent(tag, "FAVORITE_CHANGE", b1);

                        // Poll until the shop has left the favorite list
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Up to 100 posted checks, 200 ms apart. The loop ends early when
                                // a check has already closed the dialog.
                                for (int i = 0; i < 100 && progress.isShowing(); i++) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!RootActivityImpl.favoriteShopData.getShopIds().contains(shopId)) {
                                                progress.dismiss();
                                                // On a favorites listing (filter_flag), the
                                                // unfavorited shop disappears from view. Elsewhere
                                                // only the star changes back.
                                                if (filter_flag) {
                                                    ShopRow.this.setVisibility(View.GONE);
                                                } else {
                                                    imgon_Final.setVisibility(View.GONE);
                                                    imgoff_Final.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                }
            });
            // A click on the row only logs "move_access" with the shop id and is_from_shop=true,
            // and it does so only outside CategoryToShop mode.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    int shopId = RootActivityImpl.shopListData.getShops().get(position).getId();
                    bundle.putInt("shop_id", shopId);
                    bundle.putBoolean("is_from_shop", true);
                    if (!CategoryToShop) {
                        listener.logEvent(tag, "move_access", bundle);
                    }
                }
            });

            // The white row background contrasts with the spacer color underneath.
            setBackgroundColor(Color.WHITE);
            return (this);
        }

        /**
         * Loader callback. The URL "maintenance" is forwarded as a maintenance event instead of an
         * image. A null bitmap, or a result arriving while paused, is dropped and the row keeps
         * its placeholder or empty view.
         */
        @Override
        public void onImageReady(Bitmap bm, String url) {
            if (url.equals("maintenance")) {
                listener.sendEvent(tag, "maintenance", null);
                return;
            }
            if (bm == null) {
                return;
            }
            if (paused) {
                return;
            }
            // The bitmap is stored for run, which scales it off the UI thread.
            image = bm;
            new Thread(this).start();
        }

        /**
         * Worker-thread step started from onImageReady. It scales image to fit a square of 28.1%
         * of getTouchX and posts the result to imgview on the main looper.
         */
        @Override
        public void run() {
            try {
                float x = activity.getTouchX();
                // For example, getTouchX 1080 gives a box of 303 px.
                int imgShopList = (int) (x * 0.281);
                try {
                    // The smaller ratio keeps the aspect ratio inside the box. A 600x400 image
                    // gives min(303/600, 303/400) = 0.505, so it becomes 303x202.
                    float scale = Math.min((float) imgShopList / image.getWidth(), (float) imgShopList / image.getHeight());
                    float factor = scale;
                    // A zero factor would make an empty bitmap, so scaling is skipped and the
                    // original is shown.
                    if (factor != 0) {
                        image = CommonUtils.scaleBitmap(image, image.getWidth() * factor, image.getHeight() * factor);
                    }
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread. Any failure in the steps above is
                            // swallowed, and the row keeps what it showed before.
                            if (imgview != null) imgview.setImageBitmap(image);
                        }
                    });
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Decodes the no_img placeholder from local storage and scales it by accelX when accelX is
         * not 1, for example 200x150 with accelX 1.5 becomes 300x225. buildRow uses its size for
         * the layout, so the file must be readable.
         */
        private Bitmap imgdefaultShop() {
            Bitmap image = null;
            SessionPrefs store_multi = SessionPrefs.getInstance(activity.getApplicationContext());
            String url = store_multi.getUrlCommonCommon() + "multi/no_img.png";
            Bitmap bm = BitmapFactory.decodeFile(new File(url).getAbsolutePath());

            if (activity.getAccelX() != 1) {
                image = CommonUtils.scaleBitmap(bm, bm.getWidth() * activity.getAccelX(), bm.getHeight() * activity.getAccelX());
            } else {
                image = bm;
            }
            return image;
        }

    }
}
