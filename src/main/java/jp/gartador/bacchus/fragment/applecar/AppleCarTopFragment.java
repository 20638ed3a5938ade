/*
 * Builds the apple-car top screen in code on top of an inflated layout and turns taps into
 * activity events. onCreateView inflates the root once and starts a background thread. That
 * thread's run() waits, then posts buildTopLayout and buildDrawerMenu to the main thread; later
 * calls to onCreateView hand back the same root. The keyword search, map and list searches, edit
 * button and guide item all share the navigating flag, so only the first tap sends an event until
 * onResume clears it. The registered shops are read from SessionPrefs as JSON by refreshShopList,
 * which buildTopLayout, onResume and reload call.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.FavouriteShopAdapter;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Apple-car (car-shop search) top screen: a keyword search, map and list search buttons, the
 * registered shops, and a drawer with the same searches and the guide. Searches run on the local
 * apple-car shop database in the activity.
 */
public class AppleCarTopFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Set once in onCreate from getActivity(). Every builder and listener uses it for scaling,
     * progress and events, so they rely on onCreate having run first.
     */
    protected RootActivityImpl mainActivity;
    /**
     * Inflated once in onCreateView and reused when the view is recreated; nulled in onDestroy.
     */
    protected RelativeLayout rootLayout;
    protected DrawerLayout drawerLayout;
    protected DisplayMetrics displayMetrics;
    public LinearLayout leftMenu;
    /**
     * Only assigned in buildTopLayout; while it is null, refreshShopList returns at once.
     */
    public RecyclerView favouriteList;
    public FavouriteShopAdapter shopAdapter;
    /**
     * Kept as one list instance: refreshShopList clears and refills it, then hands it to a new
     * adapter each time.
     */
    public List<ShopRecord> shopRecords = new ArrayList<>();
    /**
     * Both this and noShopText are created in buildTopLayout; refreshShopList switches their
     * visibility from the shop count.
     */
    ImageView editButton;
    TextView noShopText;
    /**
     * Guards the buttons against double taps while a search or a screen change is under way; the
     * activity clears it when the search ends.
     */
    public boolean navigating = false;
    /**
     * When set, the registered shops are read again when this screen comes back. Screens that
     * change no registration (the map) clear it.
     */
    public boolean needsReload = true;

    /**
     * Multiplies both bitmap sides by getAccelX() and scales to that size; for example, a 200×100
     * image with factor 1.5 becomes 300×150. With a factor of exactly 1.0 the same bitmap is
     * returned unscaled.
     */
    public Bitmap scaleBitmap(Bitmap source) {
        if (mainActivity.getAccelX() != 1.0f) {
            float width = source.getWidth() * mainActivity.getAccelX();
            float height = source.getHeight() * mainActivity.getAccelX();
            return CommonUtils.scaleBitmap(source, width, height);
        } else {
            return source;
        }
    }

    /**
     * Decodes folder + "omiseapp/" + name, so folder must end with a path separator. The decoded
     * bitmap goes straight to scaleBitmap, which reads its width and height.
     */
    private Bitmap loadImage(String folder, String name) {
        return scaleBitmap(BitmapFactory.decodeFile(new File(folder + "omiseapp/" + name).getAbsolutePath()));
    }

    /**
     * Must run on the main thread after rootLayout is inflated, which is why run() posts it there.
     * It fills the navigation bar, builds topLayout with its children in display order, wires the
     * shop list and finally adds topLayout to the drawer's scroll content.
     */
    public void buildTopLayout() {
        FrameLayout fragNavigationPanel = (FrameLayout) rootLayout.findViewById(R.id.navigation);
        this.drawerLayout = (DrawerLayout) this.rootLayout.findViewById(R.id.drawer);
        leftMenu = (LinearLayout) this.drawerLayout.findViewById(R.id.left_omise_menu);
        NestedScrollView scrollView = (NestedScrollView) drawerLayout.findViewById(R.id.scroll);
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.content);

        // Pixel unit for all margins and paddings: one dip in pixels, times getAccelX(), divided
        // by touchStartY, truncated to int. For example, density 3.0, factor 1.0 and divisor 1
        // give 3, so rate * 15 is 45 pixels; any result below 1 truncates to 0.
        int rate = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.displayMetrics) * mainActivity.getAccelX() / mainActivity.touchStartY);
        // Image folders: the shared one and the app's own
        String commonCommon = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon();
        String common = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon();

        // Hide the drawer by default
        if (this.drawerLayout.isDrawerOpen(leftMenu)) {
            this.drawerLayout.closeDrawer(leftMenu, false);
        }

        //Navigation bar background
        fragNavigationPanel.setBackground(new BitmapDrawable(getResources(), loadImage(commonCommon, "nav_bar_bg.png")));

        //Left menu icon
        ImageView menuIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams menuIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        menuIconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        menuIcon.setLayoutParams(menuIconParams);
        menuIcon.setImageBitmap(loadImage(commonCommon, "nav_icon_menu.png"));
        // Toggles the drawer: an open drawer closes and a closed one opens.
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(leftMenu)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(leftMenu);
                }
            }
        });
        fragNavigationPanel.addView(menuIcon);

        //Content container
        LinearLayout topLayout = new LinearLayout(getActivity());
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setBackgroundColor(Color.rgb(242, 242, 242));

        //Explanation text
        TextView tvExplain = new TextView(getActivity());
        tvExplain.setPadding(rate * 15, rate * 15, rate * 15, rate * 15);
        // Text sizes are scaled by getAccelX() and truncated: 12 at factor 1.5 gives 18.
        tvExplain.setTextSize((int) (12 * mainActivity.getAccelX()));
        tvExplain.setBackgroundColor(Color.WHITE);
        tvExplain.setTextColor(Color.rgb(95, 95, 95));
        tvExplain.setText(getResources().getString(R.string.app_search_home_explain));
        topLayout.addView(tvExplain);

        //Search title
        TextView tvLabel = new TextView(getActivity());
        LinearLayout.LayoutParams layTextLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layTextLabel.topMargin = rate * 20;
        layTextLabel.leftMargin = rate * 15;
        tvLabel.setLayoutParams(layTextLabel);
        tvLabel.setTextSize((int) (15 * mainActivity.getAccelX()));
        tvLabel.setTextColor(Color.rgb(34, 34, 34));
        tvLabel.setTypeface(null, Typeface.BOLD);
        tvLabel.setText(getResources().getString(R.string.app_search_label));
        topLayout.addView(tvLabel);

        //Search word input
        FrameLayout inputFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams layFrameInput = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layFrameInput.topMargin = rate * 12;
        layFrameInput.leftMargin = rate * 15;
        layFrameInput.rightMargin = rate * 15;
        inputFrame.setLayoutParams(layFrameInput);
        Bitmap inputBitmap = loadImage(commonCommon, "top_input_code_ver3.png");
        inputFrame.setBackground(new BitmapDrawable(getResources(), inputBitmap));

        final EditText swdText = new EditText(getActivity());
        swdText.setBackground(null);
        swdText.setInputType(InputType.TYPE_CLASS_TEXT);
        swdText.setTextSize((int) (14 * mainActivity.getAccelX()));
        swdText.setTextColor(Color.rgb(34, 34, 34));
        swdText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        swdText.setHint(getResources().getString(R.string.app_search_placeholder));
        swdText.setHintTextColor(Color.rgb(198, 198, 198));
        swdText.setEllipsize(TextUtils.TruncateAt.END);
        swdText.setSingleLine();
        swdText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        swdText.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        swdText.setPadding(rate * 15, 0, 0, 0);
        // Caps the search word at 15 characters.
        swdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // The field is as tall as the input image but rate * 80 pixels narrower; a 900-pixel image
        // with rate 3 gives 660. The right part of the image stays uncovered, so taps there reach
        // inputFrame's listener.
        swdText.setLayoutParams(new FrameLayout.LayoutParams(inputBitmap.getWidth() - (rate * 80), inputBitmap.getHeight()));
        swdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or to a hardware Enter key-down. event
                // may be null for IME actions, hence the null check. Returning true consumes the
                // action, while false leaves other actions to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchWord(swdText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        inputFrame.addView(swdText);
        // The search icon part of the input image starts the search too.
        inputFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchWord(swdText.getText().toString());
            }
        });
        topLayout.addView(inputFrame);

        //Map and list buttons
        LinearLayout layoutButtn = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layButtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layButtn.topMargin = rate * 15;
        layButtn.bottomMargin = rate * 20;
        layoutButtn.setLayoutParams(layButtn);
        layoutButtn.setOrientation(LinearLayout.HORIZONTAL);

        ImageView buttonMapImage = new ImageView(getActivity());
        buttonMapImage.setImageBitmap(loadImage(common, "top_searchbtn_map.png"));
        // Weight 1 on both MATCH_PARENT buttons splits the row evenly between map and list.
        LinearLayout.LayoutParams mapButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mapButtonParams.leftMargin = rate * 15;
        mapButtonParams.rightMargin = rate * 5;
        buttonMapImage.setLayoutParams(mapButtonParams);
        // The map and list buttons send the same actions as the drawer's map and list items,
        // through searchListener.
        buttonMapImage.setOnClickListener(searchListener("search_all_app_apple_car_map"));
        layoutButtn.addView(buttonMapImage);

        ImageView buttonListImage = new ImageView(getActivity());
        buttonListImage.setImageBitmap(loadImage(common, "top_searchbtn_list.png"));
        LinearLayout.LayoutParams listButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        listButtonParams.rightMargin = rate * 15;
        listButtonParams.leftMargin = rate * 5;
        buttonListImage.setLayoutParams(listButtonParams);
        buttonListImage.setOnClickListener(searchListener("search_all_app_apple_car"));
        layoutButtn.addView(buttonListImage);

        topLayout.addView(layoutButtn);

        //Registered shops title with the edit button
        FrameLayout mShopTitle = new FrameLayout(getActivity());
        mShopTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mShopTitle.setBackground(new BitmapDrawable(getResources(), loadImage(common, "top_title_favorite.png")));

        editButton = new ImageView(getActivity());
        FrameLayout.LayoutParams paramsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsButton.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        paramsButton.rightMargin = rate * 10;
        editButton.setLayoutParams(paramsButton);
        editButton.setBackground(new BitmapDrawable(getResources(), loadImage(common, "btn-edit.png")));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded by navigating like the searches; the edit request goes through logEvent
                // with an empty TYPE_CALL value.
                if (!navigating) {
                    navigating = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_CALL", "");
                    mainActivity.logEvent(tag, "move_edit_shop_apple_car", bundle);
                }
            }
        });
        mShopTitle.addView(editButton);
        topLayout.addView(mShopTitle);

        noShopText = new TextView(getActivity());
        noShopText.setText(R.string.apple_car_search_noshop_title);
        noShopText.setTextSize(14);
        noShopText.setTextColor(Color.rgb(162, 162, 162));
        // Unlike the other views, the text size and padding here are fixed and not scaled by rate
        // or getAccelX().
        noShopText.setPadding(0, 60, 0, 0);
        LinearLayout.LayoutParams noShopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noShopParams.gravity = Gravity.CENTER_HORIZONTAL;
        noShopText.setLayoutParams(noShopParams);
        topLayout.addView(noShopText);

        favouriteList = (RecyclerView) scrollView.findViewById(R.id.favourite_shop_list);
        favouriteList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is off, so the list moves with the outer NestedScrollView instead of
        // scrolling on its own.
        favouriteList.setNestedScrollingEnabled(false);
        // Must come after editButton and noShopText are created, since refreshShopList sets their
        // visibility; favouriteList is now set, so this call really loads the shops.
        refreshShopList();

        layout.addView(topLayout);
    }

    /**
     * Builds a listener that sends action with no bundle. The first tap sets navigating, closes an
     * open drawer, sends the event and shows progress. Further taps do nothing until navigating is
     * cleared.
     */
    private View.OnClickListener searchListener(final String action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigating) {
                    navigating = true;
                    if (drawerLayout.isDrawerOpen(leftMenu)) {
                        drawerLayout.closeDrawers();
                    }
                    listener.sendEvent(tag, action, null);
                    mainActivity.showProgress(true);
                }
            }
        };
    }

    /**
     * Blank or whitespace-only input shows an error dialog, even while navigating. Otherwise, if
     * no navigation is under way, it shows progress and sends the word under SEARCH_WORD.
     */
    private void searchWord(String searchWord) {
        if (searchWord.trim().equals("")) {
            showErrorDialog(getResources().getString(R.string.app_search_no_input_2));
        } else if (!navigating) {
            navigating = true;
            mainActivity.showProgress(true);
            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_WORD", searchWord);
            listener.sendEvent(tag, "search_app_apple_car", bundle);
        }
    }

    /**
     * Appends one drawer row plus a separator rate pixels high, and returns the row so the caller
     * can attach a listener. Headings are bold, centred at the bottom and on the drawer
     * background. Plain items are white with left padding and larger text.
     */
    private TextView addMenuItem(LinearLayout menuLayout, int rate, String text, boolean heading) {
        TextView item = new TextView(getActivity());
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.setText(text);
        item.setTextColor(Color.rgb(34, 34, 34));
        if (heading) {
            item.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            item.setPadding(0, rate * 30, 0, rate * 10);
            item.setTextSize((int) (13 * mainActivity.getAccelX()));
            item.setTypeface(null, Typeface.BOLD);
        } else {
            item.setPadding(rate * 20, rate * 15, 0, rate * 15);
            item.setBackgroundColor(Color.WHITE);
            item.setTextSize((int) (14 * mainActivity.getAccelX()));
        }
        menuLayout.addView(item);

        TextView line = new TextView(getActivity());
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate));
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        menuLayout.addView(line);
        return item;
    }

    /**
     * Fills the drawer menu in a fixed order: a search heading with map and list items, then an
     * info heading with the guide item. Must run after buildTopLayout, which sets drawerLayout.
     */
    public void buildDrawerMenu() {
        LinearLayout drawerContent = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        ScrollView scrollView = (ScrollView) drawerContent.findViewById(R.id.scrollView1);
        LinearLayout menuLayout = (LinearLayout) scrollView.findViewById(R.id.scrollMenu);
        drawerContent.setBackgroundColor(Color.rgb(242, 246, 248));
        drawerContent.setOnClickListener(null);

        // Same as the rate in buildTopLayout but without the getAccelX() factor, and likewise
        // truncated to int.
        int rate = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.displayMetrics) / mainActivity.touchStartY);

        addMenuItem(menuLayout, rate, getResources().getString(R.string.app_search_drawer_title), true);
        addMenuItem(menuLayout, rate, getResources().getString(R.string.app_search_drawer_search_map), false)
                .setOnClickListener(searchListener("search_all_app_apple_car_map"));
        addMenuItem(menuLayout, rate, getResources().getString(R.string.app_search_drawer_search_list), false)
                .setOnClickListener(searchListener("search_all_app_apple_car"));
        addMenuItem(menuLayout, rate, getResources().getString(R.string.app_search_drawer_info), true);
        addMenuItem(menuLayout, rate, getResources().getString(R.string.app_search_drawer_how_to_use), false)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guide item closes the drawer after sending its event, whereas
                        // searchListener closes it before sending.
                        if (!navigating) {
                            navigating = true;
                            mainActivity.sendEvent(tag, "move_guide_apple_car_fragment", (Object) null);
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    }
                });
    }

    /**
     * setCancelable(false) is applied to the shown dialog, so only the close button dismisses it,
     * not back or an outside tap.
     */
    public void showErrorDialog(String msj) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.error_title))
                .setMessage(msj)
                .setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }

    /**
     * Reads the registered shops again and rebuilds the list, after they were reordered or one
     * was removed.
     */
    public void refreshShopList() {
        // Covers calls made before the delayed build, such as the first onResume, when there is no
        // list to fill yet.
        if (favouriteList == null) {
            return;
        }
        shopRecords.clear();
        String shopsJson = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getArrayShop();
        // Gson gives null when nothing is stored (null or empty JSON); the list then stays empty.
        List<ShopRecord> saved = new Gson().fromJson(shopsJson, new TypeToken<List<ShopRecord>>() {}.getType());
        if (saved != null) {
            shopRecords.addAll(saved);
        }
        shopAdapter = new FavouriteShopAdapter(shopRecords);
        favouriteList.setAdapter(shopAdapter);

        // With at least one shop the edit button shows and the empty text hides; with none, the
        // reverse.
        editButton.setVisibility(shopRecords.size() > 0 ? View.VISIBLE : View.GONE);
        noShopText.setVisibility(shopRecords.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Called after a registered shop was removed.
     */
    public void reload() {
        refreshShopList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TAG
        tag = "AppleCarTopFragment";

        // Only the first onCreate sets mainActivity and displayMetrics; both then stay for the
        // fragment's life.
        if (mainActivity == null) {
            mainActivity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and no build thread
        // starts.
        if (container == null) {
            return null;
        }

        // A view can have only one parent, so the cached root is detached from the old one before
        // being returned again, without rebuilding.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));

            //Show progress
            mainActivity.showProgress(true);

            // The actual build happens later in run(), which also hides the progress shown above.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Dropping the root makes a later onCreateView inflate and build afresh.
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to this screen ends any navigation started from it, so every button works
        // again.
        this.navigating = false;

        if (mainActivity != null) {
            mainActivity.beaconStopped = false;
            mainActivity.clearBackFlag();
            mainActivity.retryCount = 0;
            mainActivity.setHeaderVisible(false);

            if (mainActivity.bottomMenuFragment != null) {
                mainActivity.bottomMenuFragment.setLeftIcon(3);
                mainActivity.bottomMenuFragment.setLeftAction(3);
                mainActivity.bottomMenuFragment.setRightIcon(4);
                mainActivity.bottomMenuFragment.setRightAction(4);
            }
            if (mainActivity.footerFragment != null) {
                mainActivity.setFooterFragmentVisible(false);
            }
        }

        // needsReload is consumed here and reset to true, so a screen that clears it skips only
        // one reload.
        if (needsReload) {
            refreshShopList();
        }
        needsReload = true;
    }

    /**
     * Builds the screen on the main thread after a short delay
     */
    @Override
    public void run() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Waits 700 ms on this background thread, then posts the build to the main looper,
            // since views may only be touched on the main thread.
            Thread.sleep(700);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the wait; then nothing is built,
                    // but progress is still hidden.
                    if (getActivity() != null) {
                        buildTopLayout();
                        buildDrawerMenu();
                    }
                    mainActivity.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted, so the screen is not built and the
            // progress stays shown.
            e.printStackTrace();
        }
    }
}
