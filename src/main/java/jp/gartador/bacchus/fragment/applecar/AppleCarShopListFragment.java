/*
 * Shows a scrolling list of shop records under a navigation bar built from image files, with a
 * floating button for advanced search. onCreate caches the activity and display metrics.
 * onCreateView builds the layout once and, on later calls, returns the same FrameLayout after
 * detaching it from its old parent. The list and the adapter share the data held by
 * RootActivityImpl.appleCarShopList. Scrolling near the end sends a load-more event to the
 * activity and refreshes the adapter 800 ms later. onResume, onDestroyView and onDestroy set the
 * activity's appleCarListActive and flagEi flags around this screen's visible period.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopListAdapter2;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.appsearch.EndlessRecyclerOnScrollListener;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;

public class AppleCarShopListFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback {
    /**
     * Root view kept across view re-creation and cleared only in onDestroy; while it is set,
     * onCreateView reuses it instead of inflating and rebuilding the bar, list and button.
     */
    FrameLayout contentLayout;
    PalletImageManager imageLoader;
    RootActivityImpl rootActivity;
    Resources resources;
    ImageView bitmapView;
    DisplayMetrics displayMetrics;
    /**
     * Pixel height of the nav bar background after scaling, used as the list's top margin so the
     * first row starts below the bar.
     */
    int navBarHeight = 0;
    private RecyclerView recyclerView;
    private ShopListAdapter2 adapter;
    /**
     * Filled from RootActivityImpl.appleCarShopList when the view is built; the adapter holds
     * this same list, so pages loaded later show up only after notifyDataSetChanged.
     */
    private List<ShopRecord> shops = null;

    //二重起動防止
    public boolean busy = false;

    @Override
    public void onImageReady(Bitmap bitmap, String url) {
        if (bitmap != null) {
            double touchX = rootActivity.getTouchX();
            float width = (float) (int) (touchX * 0.44d);
            float widthRatio = width / ((float) bitmap.getWidth());
            float heightRatio = width / ((float) bitmap.getHeight());
            float r = Math.min(widthRatio, heightRatio);
            Bitmap bitmap1 = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * r, bitmap.getHeight() * r);
            bitmapView.setImageBitmap(bitmap1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source name in every sendEvent and logEvent call below.
        tag = "AppleCarListShopFragment";
        // The cast requires the host activity to be a RootActivityImpl; any other activity makes
        // it throw ClassCastException.
        rootActivity = (RootActivityImpl) (getActivity());
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is no parent to lay the view out in, so no view is built and
        // null is returned.
        if (container == null) {
            return null;
        }
        // A View can have only one parent, so the kept layout must be removed from its previous
        // parent before it is returned; adding it again while still attached throws
        // IllegalStateException.
        if (contentLayout != null) {
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
            return contentLayout;
        } else {
            // The view is built whenever no view is kept, including after a restore.
            if (contentLayout == null) {
                contentLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
                contentLayout.setBackgroundColor(Color.WHITE);
                imageLoader = new PalletImageManager(getActivity());
                imageLoader.setCallback(this);

                float pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
                // Unit for every margin below: the pixels in one dp divided by
                // rootActivity.touchStartY, truncated to int. Example: density 3.0 and touchStartY
                // 1.0 give nDp 3, so a margin of nDp * 7 is 21 px. A quotient below 1 truncates to
                // 0 and removes those margins.
                int nDp = (int) (pixelSize / rootActivity.touchStartY);

                // ナビゲーション
                FrameLayout navBar = (FrameLayout) contentLayout.findViewById(R.id.frame_navigation);
                Bitmap b1 = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
                // The bar background is scaled by getAccelX only on API 24 and above, while the
                // icons and button below are scaled on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (rootActivity.getAccelX() != 1.0f) {
                        b1 = CommonUtils.scaleBitmap(b1, b1.getWidth() * rootActivity.getAccelX(), b1.getHeight() * rootActivity.getAccelX());
                    }
                }
                // Taken after scaling, e.g. a 100 px tall image with getAccelX 1.5 gives 150.
                navBarHeight = b1.getHeight();
                navBar.setBackground(new BitmapDrawable(getResources(), b1));

                Bitmap b4 = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/nav_icon_back.png").getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    b4 = CommonUtils.scaleBitmap(b4, b4.getWidth() * rootActivity.getAccelX(), b4.getHeight() * rootActivity.getAccelX());
                }
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(b4);
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                imageLayoutParams.leftMargin = nDp * 7;
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The busy flag is set and cleared around a synchronous sendEvent, so it
                        // only blocks re-entry during that call.
                        if (!busy) {
                            busy = true;
                            rootActivity.sendEvent(tag, "back_apple_car_app", (Object) null);
                            busy = false;
                        }
                    }
                });
                navBar.addView(imageView);

                TextView textView = new TextView(getActivity());
                FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textLayoutParams.gravity = Gravity.CENTER;
                textView.setLayoutParams(textLayoutParams);
                textView.setText("リストから探す");
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(rootActivity.getAccelX() * 14.0f);
                textView.setTextColor(Color.rgb(255,255, 255));

                navBar.addView(textView);

                Bitmap b2 = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/nav_icon_access.png").getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    b2 = CommonUtils.scaleBitmap(b2, b2.getWidth() * rootActivity.getAccelX(), b2.getHeight() * rootActivity.getAccelX());
                }
                ImageView imageView2 = new ImageView(getActivity());
                imageView2.setImageBitmap(b2);
                FrameLayout.LayoutParams imageLayout2Params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageLayout2Params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                imageLayout2Params.rightMargin = nDp*7;
                imageView2.setLayoutParams(imageLayout2Params);
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!busy) {
                            busy = true;
                            // Goes through the base class's listener rather than rootActivity, and
                            // shows progress without clearing busy; onResume clears it later.
                            listener.sendEvent(tag, "search_all_app_apple_car_map", null);
                            rootActivity.showProgress(true);
                        }
                    }
                });
                navBar.addView(imageView2);

                // リスト
                recyclerView = (RecyclerView) contentLayout.findViewById(R.id.recycler_view);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(linearLayoutManager);
                // The adapter gets this same list instance, so rows added to it by later page
                // loads appear after notifyDataSetChanged.
                shops = RootActivityImpl.appleCarShopList.getShopDataAppleCar();
                adapter = new ShopListAdapter2(shops);
                recyclerView.setAdapter(adapter);
                RecyclerView.OnScrollListener recyclerViewOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
                    @Override
                    public void onLoadMore(final int current_page, int totalItemsCount,final RecyclerView view) {

                        // Requests only a page the shared list hasn't reached yet. Example: with
                        // getCurrentPage() at 2, a callback for page 2 does nothing and page 3
                        // sends the event.
                        if (current_page > RootActivityImpl.appleCarShopList.getCurrentPage()) {
                            rootActivity.showProgress(true);
                            Bundle b = new Bundle();
                            b.putInt("PAGE", current_page);
                            rootActivity.sendEvent(tag, "load_more_app_shop_apple_car", b);
                            // The refresh runs after a fixed 800 ms delay, not when the load
                            // finishes; it then posts to the RecyclerView so notifyDataSetChanged
                            // and hiding progress run on the view's UI thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                            rootActivity.showProgress(false);
                                        }
                                    });
                                }
                            }, 800);
                        }
                    }
                };
                recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                FrameLayout.LayoutParams lpRecycler = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Offsets the list by the bar's height, since both sit in the same FrameLayout.
                lpRecycler.topMargin = navBarHeight;
                recyclerView.setLayoutParams(lpRecycler);
                // Read from the cache directory, unlike the nav images, which come from the common
                // directory.
                String refineSearchPath = rootActivity.getCacheDirPath() + "omiseapp/" + "float_btn_refinesearch.png";
                Bitmap bitmap = BitmapFactory.decodeFile(new File(refineSearchPath).getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),bitmap.getHeight() * rootActivity.getAccelX());
                }
                ImageView imgSearch = (ImageView) contentLayout.findViewById(R.id.img_search);
                imgSearch.setImageBitmap(bitmap);
                FrameLayout.LayoutParams imgSearchParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imgSearchParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                imgSearchParams.rightMargin = nDp*10;
                imgSearchParams.bottomMargin = nDp*25;
                imgSearch.setLayoutParams(imgSearchParams);
                imgSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged with logEvent and without the busy guard, so every tap is
                        // reported.
                        rootActivity.logEvent(tag, "move_advanced_search_apple_car", (Object) null);
                    }
                });
            }
        }
        // Runs for both a fresh and a reused view, so the activity header is hidden each time this
        // view is handed out.
        rootActivity.setHeaderVisible(false);
        return contentLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the kept view here means nothing is reused once the fragment itself is
        // destroyed.
        if (contentLayout != null) {
            contentLayout = null;
        }
        // Cleared here and set again by onResume of this fragment and of ShopDetailsFragment.
        rootActivity.flagEi = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared whenever the view goes; onResume sets it true again.
        rootActivity.appleCarListActive = false;
        // The fragment manager may already have taken the view out of its container.
        if (contentLayout != null && contentLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            parent.removeView(contentLayout);
            // The former container is painted white after this view is taken out of it.
            parent.setBackgroundColor(Color.WHITE);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets activity state each time the screen returns. The bottom menu gets the same left
        // and right icon and action values that ShopDetailsFragment sets, and any pending search
        // on appleCarAdvancedFragment is cancelled.
        if (rootActivity != null) {
            rootActivity.clearBackFlag();
            if (rootActivity.bottomMenuFragment != null) {
                rootActivity.bottomMenuFragment.setLeftIcon(3);
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }
            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }
            if (rootActivity.appleCarAdvancedFragment != null) {
                rootActivity.appleCarAdvancedFragment.searchPending = false;
            }
            rootActivity.showProgress(false);
            rootActivity.flagEi = true;
            rootActivity.appleCarListActive = true;
            // The only place that clears busy after the access icon set it.
            busy = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
