/*
 * Builds a shop search home screen inside a drawer layout. It has a navigation bar with a logo and
 * a menu icon, an intro text, a search box, map and list buttons, an optional banner, a favourites
 * header with a RecyclerView of saved shops, and a left drawer menu of links and actions.
 * onCreateView inflates the root layout once, creates the image manager with this fragment as its
 * callback, shows progress and starts a worker thread; run() then waits 700 ms and posts
 * buildTopLayout and buildDrawerMenu to the main thread. User actions leave as named events
 * through listener.sendEvent, mainActivity.sendEvent or mainActivity.logEvent, and most are
 * guarded by the shared busy flag. The activity's isOfuroSearchContainer flag switches image
 * folders, texts, colours and some menu entries, and saved shops come from a JSON string in
 * SessionPrefs parsed with Gson.
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.FavouriteShopAdapter2;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that the fragment itself is the task of the worker thread started in
 * onCreateView. Implements ImageCallback so that the logo requested in buildTopLayout comes back
 * through onImageReady.
 */
public class OmiseSearchTopFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    /**
     * Static, so it is shared by every instance of this fragment. The adapter is built over this
     * same list object, which is why reloadShopList clears and refills it in place instead of
     * replacing it.
     */
    public static List<DemoShopRecord> shopRecords;
    /**
     * Cast from getActivity() in onCreate, and only when still null. Every build and lifecycle
     * method below reads activity state and scale factors through it.
     */
    protected RootActivityImpl mainActivity;
    protected RelativeLayout rootLayout;
    protected DrawerLayout drawerLayout;
    /**
     * Taken from the activity's resources in onCreate. Both build methods convert 1 dp to pixels
     * with it to derive their rate unit.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Created in onCreateView before the worker thread starts, so it exists by the time
     * buildTopLayout asks it for the logo.
     */
    protected PalletImageManager imageLoader;
    /**
     * Created in buildTopLayout with no image. Its bitmap is set later, only when onImageReady
     * receives a non-null bitmap.
     */
    protected ImageView logoView;
    public FavouriteShopAdapter2 shopAdapter;
    public RecyclerView favouriteList;
    public LinearLayout leftMenu;
    /**
     * Shown or hidden by buildTopLayout and reloadShopList from the size of shopRecords, but only
     * in ofuro mode. Otherwise it stays visible.
     */
    ImageView editButton;
    /**
     * Created only in ofuro mode, and only ofuro-mode code touches it afterwards.
     */
    TextView noShopText;
    /**
     * Rebuilt by loadShopCodes on every start from the stored shop JSON, in stored order,
     * duplicates included.
     */
    public ArrayList<String> shopCodes;
    /**
     * Guard against overlapping actions. Most handlers act only while it is false and set it to
     * true. It is cleared by onResume, by the error dialog's close button, and at once by the
     * handlers that do not leave the screen.
     */
    public boolean busy = false;
    /**
     * Starts true. While true, onCreate copies the app name from RootActivityImpl.appSettings into
     * SessionPrefs.
     */
    public boolean needsSetup = true;


    /**
     * Multiplies both dimensions by the activity's getAccelX factor and passes the source straight
     * back when the factor is exactly 1.0. For example, a 200x40 bitmap with a factor of 1.5 is
     * scaled to 300x60.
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
     * Must run on the main thread after onCreateView has inflated rootLayout and onCreate has set
     * mainActivity and displayMetrics; run() calls it first, before buildDrawerMenu. It assigns
     * drawerLayout and leftMenu, which buildDrawerMenu and the click handlers rely on. It appends
     * a new topLayout to the content LinearLayout on each call.
     */
    public void buildTopLayout() {
        // Retrieve the DrawerLayout and navigation panel references from the root layout
        FrameLayout fragNavigationPanel = (FrameLayout) rootLayout.findViewById(R.id.navigation);
        this.drawerLayout = (DrawerLayout) this.rootLayout.findViewById(R.id.drawer);
        leftMenu = (LinearLayout) this.drawerLayout.findViewById(R.id.left_omise_menu);
        NestedScrollView scrollView = (NestedScrollView) drawerLayout.findViewById(R.id.scroll);
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.content);

        // Base length of 1 dp, converted to pixels in the next step.
        int standardDpi = 1;

        // Pixel unit that every margin and padding below is a multiple of: 1 dp in pixels, times
        // getAccelX, divided by touchStartY, truncated to int. For example, density 3.0, accelX
        // 1.0 and touchStartY 1.0 give 3, so rate * 15 is 45 px. A product below 1 truncates to 0
        // and removes those spacings.
        int rate = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, standardDpi, this.displayMetrics)*mainActivity.getAccelX() / mainActivity.touchStartY);

        // Hide the drawer by default
        if(this.drawerLayout.isDrawerOpen(leftMenu)){
            // Closes without animation so the screen is first shown with the drawer already shut.
            this.drawerLayout.closeDrawer(leftMenu, false);
        }

        // Set up an empty drawer listener
        DrawerLayout.DrawerListener dummyDrawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                //nop
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //nop
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //nop
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                //nop
            }
        };

        // Add the empty drawer listener
        this.drawerLayout.addDrawerListener(dummyDrawerListener);

        //Navigation bar background
        String path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_bar_bg.png";
        File bg_photo = new File(path);

        // In ofuro mode the same file name is read from the ofurosearch folder instead of
        // omiseapp. Every image below repeats this pattern.
        if(mainActivity.isOfuroSearchContainer){
            String pathOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/nav_bar_bg.png";
            bg_photo = new File(pathOfuro);
        }

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(bg_photo.getAbsolutePath());
        Bitmap scaledBitmap = scaleBitmap(bitmap);
        fragNavigationPanel.setBackground(new BitmapDrawable(getResources(), scaledBitmap));

        //logo
        Activity activity = getActivity();

        // Added to the navigation panel empty. Its bitmap arrives later, asynchronously, in
        // onImageReady.
        logoView = new ImageView(activity);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Logo box of 55% by 10% of getTouchX, each multiplied by touchStartY. For example,
        // getTouchX 1080 and touchStartY 1.0 give 594 x 108 px.
        FrameLayout.LayoutParams layoutLogo = new FrameLayout.LayoutParams(
                (int) (mainActivity.getTouchX() * 0.55 * mainActivity.touchStartY),
                (int) (mainActivity.getTouchX() * 0.10 * mainActivity.touchStartY)
        );
        layoutLogo.gravity = Gravity.CENTER;
        logoView.setLayoutParams(layoutLogo);
        // The stored logo value serves both as the image key and as its label. It is parsed as an
        // int, and a value that is not a decimal integer makes Integer.parseInt throw. Only a
        // positive id starts a load, whose result reaches onImageReady.
        String logoId = SessionPrefs.getInstance(getContext()).getImageOmise();
        int logo_id =0;
        if (logoId != null && !logoId.equals("")){
            logo_id =  Integer.parseInt(logoId);
            if (logo_id > 0) {
                imageLoader.loadImageWithContext(mainActivity,""+ logoId, logoId,mainActivity);
            }
        }

        // The logo goes in before the menu icon. A FrameLayout draws later children on top, so the
        // icon sits above the logo where the two overlap.
        fragNavigationPanel.addView(logoView);

        //Left menu icon
        String menuUrl = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_icon_menu.png";
        File bg_photo2 = new File(menuUrl);

        if(mainActivity.isOfuroSearchContainer){
            String menuUrlOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/nav_icon_menu.png";
            bg_photo2 = new File(menuUrlOfuro);
        }

        Bitmap bitmap2 = BitmapFactory.decodeFile(bg_photo2.getAbsolutePath());
        Bitmap bmImg2 = scaleBitmap(bitmap2);


        Activity activity2 = getActivity();

        ImageView menuIcon = new ImageView(activity2);
        FrameLayout.LayoutParams extraIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Pinned to the left edge and centred vertically, while the logo stays centred in the bar.
        extraIconLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        menuIcon.setLayoutParams(extraIconLayoutParams);
        menuIcon.setImageBitmap(bmImg2);


        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is set and cleared within this one call. The toggle is therefore skipped
                // only while another action holds busy.
                if (!busy) {
                    busy = true;
                    if (drawerLayout.isDrawerOpen(leftMenu)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(leftMenu);
                    }
                    busy = false;
                }
            }
        });
        // Add the extra icon to the navigation panel
        fragNavigationPanel.addView(menuIcon);

        //Content container
        Activity activ = getActivity();

        // Vertical container for all the top content. It is added to the scroll content at the
        // very end of this method.
        LinearLayout topLayout = new LinearLayout(activ);
        LinearLayout.LayoutParams layoutApp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topLayout.setLayoutParams(layoutApp);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        int r2 = 242;int g2 = 242;int b2=  242;
        // Light grey background in the default mode, replaced by white in ofuro mode just below.
        topLayout.setBackgroundColor(Color.rgb(r2,g2,b2));

        if(mainActivity.isOfuroSearchContainer){
            int r4 = 255;
            int g4 = 255;
            int b4 = 255;
            topLayout.setBackgroundColor(Color.rgb(r4,g4,b4));
        }

        //Topping Text
        Activity activityExplain = getActivity();

        TextView tvExplain = new TextView(activityExplain);
        // Padding of 15 rate units on all sides. At rate 3 that is 45 px.
        tvExplain.setPadding(rate * 15, rate * 15, rate * 15, rate * 15);
        // Text sizes are cast to int after scaling. An accelX of 1.1 gives 13, not 13.2.
        tvExplain.setTextSize((int) (12 *  mainActivity.getAccelX()));
        tvExplain.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        int r3 = 255;
        int g3 = 255;
        int b3 = 255;
        tvExplain.setBackgroundColor(Color.rgb(r3,g3,b3));

        int r = 95;
        int g = 95;
        int b = 95;
        tvExplain.setTextColor(Color.rgb(r,g,b));
        tvExplain.setText(getActivity().getResources().getString(R.string.app_search_home_explain));

        // Ofuro mode overrides the background, the text colour and the text that were set just
        // above.
        if (mainActivity.isOfuroSearchContainer) {
            tvExplain.setBackgroundColor(Color.rgb(245,245,245));
            tvExplain.setTextColor(Color.rgb(34,34,34));
            tvExplain.setText(getActivity().getResources().getString(R.string.ofuro_search_expain));
        }


        topLayout.addView(tvExplain);

        //Hilite title
        Activity activityLabel = getActivity();

        TextView tvLabel = new TextView(activityLabel);
        LinearLayout.LayoutParams layTextLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label sits 20 rate units below the intro text and is indented 15 units, matching the
        // intro padding.
        layTextLabel.topMargin = rate * 20;
        layTextLabel.leftMargin = rate *15;
        tvLabel.setLayoutParams(layTextLabel);

        tvLabel.setTextSize((int) (15 *  mainActivity.getAccelX()));
        int r5 = 34;
        int g5 = 34;
        int b5 = 34;
        tvLabel.setTextColor(Color.rgb(r5, g5, b5));
        tvLabel.setTypeface(null, Typeface.BOLD);

        tvLabel.setText(getResources().getString(R.string.app_search_label));

        if(mainActivity.isOfuroSearchContainer){
            tvLabel.setText(getResources().getString(R.string.ofuro_search_label));
        }

        topLayout.addView(tvLabel);

        //Input Text Shop code
        Activity activityInput = getActivity();

        // Frame that holds the search field over a background image. A tap on the frame outside
        // the field also starts a search, through the click listener below.
        FrameLayout spinnerFrame = new FrameLayout(activityInput);
        LinearLayout.LayoutParams layFrameInput = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layFrameInput.topMargin = rate * 12;
        layFrameInput.leftMargin = rate * 15;
        layFrameInput.rightMargin = rate * 15;
        spinnerFrame.setLayoutParams(layFrameInput);


        //scaled png
        String urlInput = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/top_input_code_ver3.png";
        File bg_input = new File(urlInput);

        if(mainActivity.isOfuroSearchContainer){
            String urlInputOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/top_input_code.png";
            bg_input = new File(urlInputOfuro);
        }

        Bitmap bitmapInput = BitmapFactory.decodeFile(bg_input.getAbsolutePath());
        Bitmap bmImg3 = scaleBitmap(bitmapInput);
        spinnerFrame.setBackground(new BitmapDrawable(getResources(), bmImg3));

        Activity activityText = getActivity();

        EditText swdText = new EditText(activityText);
        // Removing the EditText background lets the frame's image show through as the visible
        // input box.
        swdText.setBackground(null);
        swdText.bringToFront();

        swdText.setInputType(InputType.TYPE_CLASS_TEXT);
        swdText.setTextSize((int) (14 * mainActivity.getAccelX()));
        swdText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        swdText.setHint(getResources().getString(R.string.app_search_placeholder));
        swdText.setHintTextColor(Color.rgb(198, 198, 198));
        swdText.setEnabled(true);

        swdText.setEllipsize(TextUtils.TruncateAt.END);
        swdText.setSingleLine();
        swdText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        swdText.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search),
                EditorInfo.IME_ACTION_SEARCH);
        swdText.setPadding(rate * 15, 0, 0, 0);

        InputFilter[] filterArray = new InputFilter[1];
        // Input is capped at 15 characters. Longer pasted text is cut by the filter.
        filterArray[0] = new InputFilter.LengthFilter(15);
        swdText.setFilters(filterArray);

        swdText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // The field grows to 20 * accelX with dark text once it holds text, and shrinks
                // back to 14 * accelX when emptied, which is the size used for the hint. The text
                // colour is set only on the non-empty path.
                if(!swdText.getText().toString().equals("")) {
                    swdText.setTextSize((int) (20 * mainActivity.getAccelX()));
                    swdText.setTextColor(Color.rgb(34, 34, 34));
                }else{
                    swdText.setTextSize((int) (14 * mainActivity.getAccelX()));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

            }
        });
        swdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or to a hardware Enter key press. When
                // actionId is the search action, the short-circuit means the key event is never
                // read.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before either the search or the error dialog.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);


                    SpannableStringBuilder sp = (SpannableStringBuilder) swdText.getText();
                    String searchWord = sp.toString();

                    // Text that is only whitespace counts as empty and shows the error dialog. A
                    // real search word is sent untrimmed.
                    if (!searchWord.trim().equals("")) {
                        if (!busy) {
                            busy = true;

                            // Shows progress and sends the search event with the word under
                            // SEARCH_WORD. busy stays true until onResume or the error dialog
                            // clears it.
                            mainActivity.showProgress(true);
                            Bundle bundle = new Bundle();
                            bundle.putString("SEARCH_WORD", searchWord);
                            listener.sendEvent(tag, "search_app_omise_search", bundle);
                        }
                    } else {

                        String warning = getResources().getString(R.string.app_search_no_input_2);
                        // This path does not set busy. The dialog's close button clears it anyway.
                        showErrorDialog(warning);

                    }
                    // Returning true consumes the action, so the keyboard does not run its own
                    // default handling as well.
                    return true;
                }

                return false;
            }
        });

        // The field is narrower than the frame by 80 rate units, so taps on the remaining strip
        // land on spinnerFrame and its click listener. For example, a 900 px image at rate 3 gives
        // a 660 px wide field of full image height.
        int widthD = bmImg3.getWidth() - (rate * 80);
        int heightD = bmImg3.getHeight();

        FrameLayout.LayoutParams layoutSwd = new FrameLayout.LayoutParams( widthD,heightD);


        swdText.setLayoutParams(layoutSwd);


        spinnerFrame.addView(swdText);
        spinnerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyBoard

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Same rule as the keyboard path: blank or whitespace-only text shows the error
                // dialog, and anything else is sent under SEARCH_WORD as the full untrimmed text.
                if (swdText.getText().toString().trim() != null && !swdText.getText().toString().trim().equals("")) {

                    if (!busy){
                        busy = true;

                        mainActivity.showProgress(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_WORD", String.valueOf(swdText.getText()));
                        listener.sendEvent(tag, "search_app_omise_search", bundle);
                    }
                } else {
                        // Unlike the keyboard path, the empty case here sets busy before the
                        // dialog. That blocks other actions until the close button clears it.
                        if (!busy) {
                            busy = true;

                            String warning = getResources().getString(R.string.app_search_no_input_2);
                            showErrorDialog(warning);
                    }
                }


            }
        });

        topLayout.addView(spinnerFrame);
        //Toppings Buttons
        Activity activityButtons = getActivity();

        // Horizontal row whose two image buttons each get weight 1, so they share the width
        // between the outer 15-unit margins and a 5-unit gap on each side.
        LinearLayout layoutButtn = new LinearLayout(activityButtons);
        LinearLayout.LayoutParams layButtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layButtn.topMargin = rate * 15;
        layButtn.bottomMargin = rate * 20;
        layoutButtn.setLayoutParams(layButtn);
        layoutButtn.setOrientation(LinearLayout.HORIZONTAL);

        // The map, list, banner, title and edit images come from the folder returned by
        // getUrlCommon, not getUrlCommonCommon.
        String urlBtnMap = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"omiseapp/top_searchbtn_map.png";
        File bg_url = new File(urlBtnMap);

        if(mainActivity.isOfuroSearchContainer){
            String urlBtnMapOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/top_searchbtn_map.png";
            bg_url = new File(urlBtnMapOfuro);
        }

        Bitmap bitmap6 = BitmapFactory.decodeFile(bg_url.getAbsolutePath());
        Bitmap bmImg6 = scaleBitmap(bitmap6);


        Activity activityMap = getActivity();
        ImageView buttonMapImage = new ImageView(activityMap);
        buttonMapImage.setImageBitmap(bmImg6);

        LinearLayout.LayoutParams butN1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);

        butN1.leftMargin = rate * 15;
        butN1.rightMargin = rate * 5;
        buttonMapImage.setLayoutParams(butN1);
        buttonMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the map search event with no arguments and shows progress. busy stays set
                // until onResume.
                if (!busy) {
                    busy = true;
                    listener.sendEvent(tag, "search_all_app_omise_search_map", null);
                    mainActivity.showProgress(true);
                }
            }
        });

        String urlBtnList = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"omiseapp/top_searchbtn_list.png";
        File bg_url4 = new File(urlBtnList);

        if(mainActivity.isOfuroSearchContainer){
            String urlBtnListOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/top_searchbtn_list.png";
            bg_url4 = new File(urlBtnListOfuro);
        }

        Bitmap bitmap4 = BitmapFactory.decodeFile(bg_url4.getAbsolutePath());
        Bitmap bmImg4 = scaleBitmap(bitmap4);


        Activity activityList = getActivity();
        ImageView buttonRAImage = new ImageView(activityList);
        buttonRAImage.setImageBitmap(bmImg4);

        LinearLayout.LayoutParams butN2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);

        butN2.rightMargin = rate * 15;
        butN2.leftMargin = rate * 5;
        buttonRAImage.setLayoutParams(butN2);
        buttonRAImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the map button but with the list search event.
                if (!busy) {
                    busy = true;
                    listener.sendEvent(tag, "search_all_app_omise_search", null);
                    mainActivity.showProgress(true);
                }
            }
        });

        layoutButtn.addView(buttonMapImage);
        layoutButtn.addView(buttonRAImage);


        topLayout.addView(layoutButtn);

        //Health care banner
        if(mainActivity.isOfuroSearchContainer){
            String url3 = SessionPrefs.getInstance(getContext()).getUrlCommon()+"ofurosearch/top_banner.png";
            File bg_banner = new File(url3);
            Bitmap bitmap3 = BitmapFactory.decodeFile(bg_banner.getAbsolutePath());
            Bitmap bmBanner = scaleBitmap(bitmap3);

            Activity activityBanner = getActivity();
            ImageView bannerImage = new ImageView(activityBanner);
            LinearLayout.LayoutParams buttonBanner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonBanner.leftMargin = rate * 15;
            buttonBanner.rightMargin = rate * 15;
            buttonBanner.bottomMargin = rate * 20;
            bannerImage.setLayoutParams(buttonBanner);
            bannerImage.setImageBitmap(bmBanner);
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        busy = true;
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        String url = getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        mainActivity.moveOmiseSearch(url);
                    }
                }
            });

            topLayout.addView(bannerImage);
        }

        //MyshopTitle
        String localFolderTitle1 = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon();

        String urlTitle1 = localFolderTitle1+"omiseapp/top_title_favorite.png";
        File bg_photo4 = new File(urlTitle1);

        if(mainActivity.isOfuroSearchContainer){
            String urlTitle1Ofuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/top_title_favorite.png";
            bg_photo4 = new File(urlTitle1Ofuro);
        }
        Bitmap bitmapTitle = BitmapFactory.decodeFile(bg_photo4.getAbsolutePath());
        Bitmap bmImgTitle = scaleBitmap(bitmapTitle);


        Activity activityTitle = getActivity();

        // Favourites header whose background is the title image. The edit button is placed inside
        // it.
        FrameLayout mShopTitle = new FrameLayout(activityTitle);
        FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);

        mShopTitle.setLayoutParams(param2);
        mShopTitle.setBackground(new BitmapDrawable(getResources(), bmImgTitle));

        //Buttom edit

        String localFolderButtonEdit = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon();

        String butEdit = localFolderButtonEdit+"omiseapp/btn-edit.png";
        File buttonEdit = new File(butEdit);

        if(mainActivity.isOfuroSearchContainer){
            String butEditOfuro = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/btn-edit.png";
            buttonEdit = new File(butEditOfuro);
        }

        Bitmap bitmapEdit = BitmapFactory.decodeFile(buttonEdit.getAbsolutePath());
        Bitmap bmImgEdit = scaleBitmap(bitmapEdit);

        Activity activityEdit = getActivity();
        editButton = new ImageView(activityEdit);

        FrameLayout.LayoutParams paramsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Pinned to the end edge and centred vertically, 10 rate units from the right.
        paramsButton.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        paramsButton.rightMargin = rate * 10;
        editButton.setLayoutParams(paramsButton);
        editButton.setBackground(new BitmapDrawable(getResources(), bmImgEdit));
        // Visible by default but hidden in ofuro mode. There it is shown again only once the shop
        // list below proves non-empty.
        editButton.setVisibility(View.VISIBLE);
        if (mainActivity.isOfuroSearchContainer){
            editButton.setVisibility(View.GONE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the edit screen event with an empty TYPE_CALL string. busy stays set until
                // onResume.
                if (!busy) {
                    busy = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_CALL", "");
                    mainActivity.logEvent(tag, "move_edit_shop_omise_search", bundle);
                }
            }
        });

        mShopTitle.addView(editButton);

        topLayout.addView(mShopTitle);

        if (mainActivity.isOfuroSearchContainer){
            // Placeholder text for an empty favourites list, created only in ofuro mode and
            // centred horizontally in its own frame.
            Activity activityNoShop = getActivity();
            noShopText = new TextView(activityNoShop);
            noShopText.setText(R.string.apple_car_search_noshop_title);
            noShopText.setTextSize(14);
            noShopText.setTextColor(Color.rgb(162,162,162));
            // The string is split into left, top, right and bottom padding in raw pixels: 0, 60,
            // 0, 0. It is not scaled by rate.
            String product2= "0:60:0:0";
            String[] parts2 = product2.split(":");
            noShopText.setPadding(Integer.parseInt(parts2[0]), Integer.parseInt(parts2[1]), Integer.parseInt(parts2[2]), Integer.parseInt(parts2[3]));


            Activity activity4 = getActivity();
            FrameLayout frameParent4 = new FrameLayout(activity4);
            LinearLayout.LayoutParams frameLayParam4 = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            frameLayParam4.gravity = Gravity.CENTER_HORIZONTAL;
            frameParent4.setLayoutParams(frameLayParam4);

            frameParent4.addView(noShopText);
            topLayout.addView(frameParent4);
        }

        // Only when the stored JSON is exactly "[]" is it parsed, which yields an empty list. Any
        // other value, including a non-empty array, makes the screen use the activity's
        // cachedDetails list itself.
        String shopsJson =SessionPrefs.getInstance(getContext()).getArrayShop();
        if (shopsJson.equals("[]")){
            Gson gson= new Gson();
            Type collectionType = new TypeToken<List<DemoShopRecord>>(){}.getType();
            shopRecords= gson.fromJson(shopsJson, collectionType);
        }else {
            shopRecords = mainActivity.cachedDetails;
        }

        // With no list, the RecyclerView gets no adapter and the edit button and empty text keep
        // the visibility set above.
        if(shopRecords!= null) {
            // The RecyclerView comes from the inflated layout, not from code. Nested scrolling is
            // turned off so that it scrolls together with the surrounding NestedScrollView.
            favouriteList = (RecyclerView) scrollView.findViewById(R.id.favourite_shop_list);
            //first, Layout Manager
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            favouriteList.setLayoutManager(manager);
            favouriteList.setNestedScrollingEnabled(false);

            // Create the adapter with your shops list
            createAdapter();

            // Set the adapter to the RecyclerView
            favouriteList.setAdapter(shopAdapter);

            if (mainActivity.isOfuroSearchContainer){
                // In ofuro mode, a non-empty list shows the edit button and hides the placeholder,
                // and an empty list does the reverse. reloadShopList applies the same rule.
                if( shopRecords.size()>0){
                    editButton.setVisibility(View.VISIBLE);
                    noShopText.setVisibility(View.GONE);

                }else {
                    editButton.setVisibility(View.GONE);
                    noShopText.setVisibility(View.VISIBLE);

                }

            }
        }
        // Appends the finished container to the scroll content, after the RecyclerView's own
        // position in the layout is already fixed by the inflated XML.
        layout.addView(topLayout);
    }

    /**
     * Receives the logo requested in buildTopLayout. A null bitmap leaves the logo view empty.
     */
    @Override
    public void onImageReady(Bitmap bitmap, String filePath) {
        if (bitmap != null) {
            // Obtener ancho objetivo (44% del ancho de pantalla)
            int targetWidth = (int) (mainActivity.getTouchX() * 0.44);

            // Calcular factor de escala
            float scaleFactor = Math.min(
                    (float) targetWidth / bitmap.getWidth(),
                    (float) targetWidth / bitmap.getHeight()
            );

            // Escalar proporcionalmente (usando la misma función que las imágenes navigation)
            Bitmap scaledBitmap = CommonUtils.scaleBitmap(
                    bitmap,
                    bitmap.getWidth() * scaleFactor,
                    bitmap.getHeight() * scaleFactor
            );

            // Aplicar al ImageView
            logoView.setImageBitmap(scaledBitmap);

            // Cache using BottomMenuFragment
            mainActivity.bottomMenuFragment.cacheImage(scaledBitmap, filePath);
        }
    }
    /**
     * Fills the drawer's scrollMenu with section titles, one-unit divider lines and tappable rows.
     * It must run after buildTopLayout, because drawerLayout is assigned there, and run() keeps
     * that order.
     */
    public void buildDrawerMenu() {


        LinearLayout drawerContent = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);

        ScrollView scrollView = (ScrollView) drawerContent.findViewById(R.id.scrollView1);

        LinearLayout menuLayout = (LinearLayout) scrollView.findViewById(R.id.scrollMenu);


        int r = 242;
        int g = 246;
        int b = 248;

        drawerContent.setBackgroundColor(Color.rgb(r, g, b));
        // On an Android View, setting even a null click listener marks the view clickable. The
        // drawer panel therefore consumes taps instead of passing them to the content behind it.
        drawerContent.setOnClickListener(null);


        int standardDpi = 1;
        // Unlike in buildTopLayout, this rate leaves out getAccelX. For example, density 3.0 with
        // touchStartY 1.0 gives 3. The factor is applied separately where needed, as in the title
        // width.
        int rate = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, standardDpi, this.displayMetrics) / mainActivity.touchStartY);

        TextView titulo = new TextView(getActivity());
        // Title width of 290 rate units scaled by accelX. At rate 3 and accelX 1.0 that is 870 px.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(290 * rate * mainActivity.getAccelX()), LinearLayout.LayoutParams.WRAP_CONTENT);
        titulo.setLayoutParams(param);
        titulo.setText(getResources().getString(R.string.app_search_drawer_title));

        if(mainActivity.isOfuroSearchContainer){
            titulo.setText(getResources().getString(R.string.ofuro_search_drawer_title));
        }
        titulo.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        titulo.setPadding(0, rate * 30, 0, rate * 10);
        titulo.setTextSize((int) (13 *  mainActivity.getAccelX()));
        // r, g and b are reused for every colour in this method: 34 for dark text and 228 for
        // divider lines.
        r = 34;g = 34;b = 34;
        titulo.setTextColor(Color.rgb(r, g, b));
        titulo.setTypeface(null, Typeface.BOLD);

        menuLayout.addView(titulo);


        // Each divider is an empty TextView with a light grey background and a height of one rate
        // unit.
        TextView linea = new TextView(getActivity());
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea.setBackgroundColor(Color.rgb(r, g, b));
        linea.setLayoutParams(param2);
        linea.setText("");

        menuLayout.addView(linea);


        TextView search_map = new TextView(getActivity());
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param3.gravity = Gravity.LEFT;
        search_map.setLayoutParams(param3);
        search_map.setText(getResources().getString(R.string.app_search_drawer_search_map));
        search_map.setPadding(rate * 20, rate * 15, 0, rate * 15);
        search_map.setBackgroundColor(Color.WHITE);
        search_map.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        search_map.setTextColor(Color.rgb(r, g, b));

        search_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer, then sends the same map search event as the top map button
                // and shows progress.
                if (!busy) {
                    busy = true;

                    drawerLayout.closeDrawers();
                    listener.sendEvent(tag,"search_all_app_omise_search_map",null);
                    mainActivity.showProgress(true);
                }
            }
        });

        menuLayout.addView(search_map);


        TextView linea2 = new TextView(getActivity());
        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea2.setBackgroundColor(Color.rgb(r, g, b));
        linea2.setLayoutParams(param4);
        linea2.setText("");

        menuLayout.addView(linea2);


        TextView search_list = new TextView(getActivity());
        LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param5.gravity = Gravity.LEFT;
        search_list.setLayoutParams(param5);
        search_list.setText(getResources().getString(R.string.app_search_drawer_search_list));
        search_list.setPadding(rate * 20, rate * 15, 0, rate * 15);
        search_list.setBackgroundColor(Color.WHITE);
        search_list.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        search_list.setTextColor(Color.rgb(r, g, b));

        search_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the map row but with the list search event.
                if (!busy) {
                    busy = true;

                    drawerLayout.closeDrawers();
                    listener.sendEvent(tag,"search_all_app_omise_search",null);
                    mainActivity.showProgress(true);
                }
            }
        });

        menuLayout.addView(search_list);


        TextView linea3 = new TextView(getActivity());
        LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea3.setBackgroundColor(Color.rgb(r, g, b));
        linea3.setLayoutParams(param6);
        linea3.setText("");

        menuLayout.addView(linea3);

        // The online shop section, with its title, two dividers and one link, is added only in
        // ofuro mode.
        if(mainActivity.isOfuroSearchContainer){

            TextView onlineShop = new TextView(getActivity());
            LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            onlineShop.setLayoutParams(param0);
            onlineShop.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            onlineShop.setText(getResources().getString(R.string.ofuro_search_drawer_title_online_shop));
            onlineShop.setPadding(0, rate * 30, 0, rate * 10);
            onlineShop.setTextSize(13);
            r = 34;
            g = 34;
            b = 34;
            onlineShop.setTextColor(Color.rgb(r, g, b));
            onlineShop.setTypeface(null, Typeface.BOLD);

            menuLayout.addView(onlineShop);


            TextView linea_online = new TextView(getActivity());
            LinearLayout.LayoutParams param_line_online = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
            r = 228;
            g = 228;
            b = 228;
            linea_online.setBackgroundColor(Color.rgb(r, g, b));
            linea_online.setLayoutParams(param_line_online);
            linea_online.setText("");

            menuLayout.addView(linea_online);


            TextView online_items = new TextView(getActivity());
            LinearLayout.LayoutParams param_items_online = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param_items_online.gravity = Gravity.LEFT;
            online_items.setLayoutParams(param_items_online);
            online_items.setText(getResources().getString(R.string.ofuro_search_drawer_link_online_shop));
            online_items.setPadding(rate * 20, rate * 15, 0, rate * 15);
            online_items.setBackgroundColor(Color.WHITE);
            online_items.setTextSize(14);
            r = 34;
            g = 34;
            b = 34;
            online_items.setTextColor(Color.rgb(r, g, b));

            online_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same string resource address as the ofuro banner in
                    // buildTopLayout.
                    if (!busy) {
                        busy = true;

                        drawerLayout.closeDrawer(Gravity.LEFT);
                        String url = getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        mainActivity.moveOmiseSearch(url);

                    }
                }
            });

            menuLayout.addView(online_items);


            TextView linea1_online = new TextView(getActivity());
            LinearLayout.LayoutParams param1_line_online = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
            r = 228;
            g = 228;
            b = 228;
            linea1_online.setBackgroundColor(Color.rgb(r, g, b));
            linea1_online.setLayoutParams(param1_line_online);
            linea1_online.setText("");

            menuLayout.addView(linea1_online);
        }


        TextView info = new TextView(getActivity());
        LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        info.setLayoutParams(param7);
        info.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        info.setText(getResources().getString(R.string.app_search_drawer_info));
        info.setPadding(0, rate * 30, 0, rate * 10);
        info.setTextSize((int) (13 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        info.setTextColor(Color.rgb(r, g, b));
        info.setTypeface(null, Typeface.BOLD);

        menuLayout.addView(info);


        TextView linea4 = new TextView(getActivity());
        LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea4.setBackgroundColor(Color.rgb(r, g, b));
        linea4.setLayoutParams(param8);
        linea4.setText("");

        menuLayout.addView(linea4);


        TextView how_it_uses = new TextView(getActivity());
        LinearLayout.LayoutParams param9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param9.gravity = Gravity.LEFT;
        how_it_uses.setLayoutParams(param9);
        how_it_uses.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        how_it_uses.setPadding(rate * 20, rate * 15, 0, rate * 15);
        how_it_uses.setBackgroundColor(Color.WHITE);
        how_it_uses.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        how_it_uses.setTextColor(Color.rgb(r, g, b));

        how_it_uses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through mainActivity.sendEvent rather than the fragment listener, then
                // closes the drawer. busy stays set until onResume.
                if (!busy) {
                    busy = true;

                    mainActivity.sendEvent(tag, "move_guide_omise_search_fragment", (Object) null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        menuLayout.addView(how_it_uses);


        TextView linea5 = new TextView(getActivity());
        LinearLayout.LayoutParams param10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea5.setBackgroundColor(Color.rgb(r, g, b));
        linea5.setLayoutParams(param10);
        linea5.setText("");

        menuLayout.addView(linea5);


        TextView question = new TextView(getActivity());
        LinearLayout.LayoutParams param11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param11.gravity = Gravity.LEFT;
        question.setLayoutParams(param11);
        question.setText(getResources().getString(R.string.app_search_drawer_question));
        question.setPadding(rate * 20, rate * 15, 0, rate * 15);
        question.setBackgroundColor(Color.WHITE);
        question.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        question.setTextColor(Color.rgb(r, g, b));

        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;

                    // Closes the drawer first, then opens the FAQ page through moveOmiseSearch.
                    // The built-in address is used by default and replaced by a string resource in
                    // ofuro mode.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = "https://introduction.shop-platform.example/omise-search/omise-search/faq/android.html";

                    if (mainActivity.isOfuroSearchContainer){
                        url = getResources().getString(R.string.ofuro_search_drawer_link_faq);
                        mainActivity.moveOmiseSearch(url);


                    }else {
                        mainActivity.moveOmiseSearch(url);
                    }
                }
            }
        });

        menuLayout.addView(question);


        TextView linea6 = new TextView(getActivity());
        LinearLayout.LayoutParams param12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea6.setBackgroundColor(Color.rgb(r, g, b));
        linea6.setLayoutParams(param12);
        linea6.setText("");

        menuLayout.addView(linea6);


        TextView privacy = new TextView(getActivity());
        LinearLayout.LayoutParams param13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param13.gravity = Gravity.LEFT;
        privacy.setLayoutParams(param13);
        privacy.setPadding(rate * 20, rate * 15, 0, rate * 15);
        privacy.setText(getResources().getString(R.string.app_search_drawer_privacy_policy));

        // In ofuro mode this row and the email2 row swap roles. This one shows the inquiry label
        // and logs the contact event, and email2 shows the privacy label and opens the privacy
        // address.
        if(mainActivity.isOfuroSearchContainer){
            privacy.setText(getResources().getString(R.string.ofuro_search_drawer_drawer_inquiry));
        }

        privacy.setBackgroundColor(Color.WHITE);

        privacy.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        privacy.setTextColor(Color.rgb(r, g, b));

        if (mainActivity.isOfuroSearchContainer) {
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the contact event flagged with IS_APP_OMISE_SEARCH, closes the drawer
                    // and clears busy at once, so other actions stay possible while the screen
                    // remains.
                    if (!busy) {
                        busy = true;

                        Bundle arg = new Bundle();
                        arg.putBoolean("IS_APP_OMISE_SEARCH", true);
                        mainActivity.logEvent(tag, "move_contact", arg);
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        busy = false;
                    }
                }
            });
        }else {
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the privacy address from RootActivityImpl.loadedAppSettings. This path
                    // checks busy but never sets it.
                    if (!busy) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        mainActivity.moveOmiseSearch(RootActivityImpl.loadedAppSettings.privacyUrl);
                    }
                }
            });
        }


        menuLayout.addView(privacy);


        TextView linea7 = new TextView(getActivity());
        LinearLayout.LayoutParams param14 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea7.setBackgroundColor(Color.rgb(r, g, b));
        linea7.setLayoutParams(param14);
        linea7.setText("");

        menuLayout.addView(linea7);


        TextView email2 = new TextView(getActivity());
        LinearLayout.LayoutParams param15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param15.gravity = Gravity.LEFT;
        email2.setLayoutParams(param15);
        email2.setText(getResources().getString(R.string.app_search_drawer_inquiry));
        if(mainActivity.isOfuroSearchContainer){
            email2.setText(getResources().getString(R.string.ofuro_search_drawer_privacy_policy));
        }
        email2.setPadding(rate * 20, rate * 15, 0, rate * 15);
        email2.setBackgroundColor(Color.WHITE);
        email2.setTextSize((int) (14 *  mainActivity.getAccelX()));
        r = 34;g = 34;b = 34;
        email2.setTextColor(Color.rgb(r, g, b));

        // Mirror of the privacy row: in ofuro mode it opens the privacy address, otherwise it logs
        // the contact event and clears busy at once.
        if (mainActivity.isOfuroSearchContainer) {
            email2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        mainActivity.moveOmiseSearch(RootActivityImpl.loadedAppSettings.privacyUrl);
                    }
                }
            });
        }else {
            email2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        busy = true;

                        Bundle arg = new Bundle();
                        arg.putBoolean("IS_APP_OMISE_SEARCH", true);
                        mainActivity.logEvent(tag, "move_contact", arg);
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        busy = false;
                    }
                }
            });
        }

        menuLayout.addView(email2);


        TextView linea8 = new TextView(getActivity());
        LinearLayout.LayoutParams param16 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea8.setBackgroundColor(Color.rgb(r, g, b));
        linea8.setLayoutParams(param16);
        linea8.setText("");

        menuLayout.addView(linea8);

        // The settings section and its send mail row are added in both modes, with texts taken
        // from the ofuro string resources.
        TextView setting = new TextView(getActivity());
        LinearLayout.LayoutParams param17 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setting.setLayoutParams(param17);
        setting.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        setting.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        setting.setPadding(0, rate * 30, 0, rate * 10);
        setting.setTextSize(13);
        r = 34;g = 34;b = 34;
        setting.setTextColor(Color.rgb(r, g, b));
        setting.setTypeface(null, Typeface.BOLD);

        menuLayout.addView(setting);


        TextView  linea_setting = new TextView(getActivity());
        LinearLayout.LayoutParams param_line_setting = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea_setting.setBackgroundColor(Color.rgb(r, g, b));
        linea_setting.setLayoutParams(param_line_setting);
        linea_setting.setText("");

        menuLayout.addView(linea_setting);


        TextView send_mail = new TextView(getActivity());
        LinearLayout.LayoutParams param_send_mail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param_send_mail.gravity = Gravity.LEFT;
        send_mail.setLayoutParams(param_send_mail);
        send_mail.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        send_mail.setPadding(rate * 20, rate * 15, 0, rate * 15);
        send_mail.setBackgroundColor(Color.WHITE);
        send_mail.setTextSize(14);
        r = 34;g = 34;b = 34;
        send_mail.setTextColor(Color.rgb(r, g, b));

        send_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the send code event, closes the drawer and clears busy right away.
                if (!busy) {
                    busy = true;

                    mainActivity.logEvent(tag, "send_code_omise_search", (Object) null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });

        menuLayout.addView(send_mail);


        TextView linea_send_mail = new TextView(getActivity());
        LinearLayout.LayoutParams param_line_send_mail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 1);
        r = 228;g = 228;b = 228;
        linea_send_mail.setBackgroundColor(Color.rgb(r, g, b));
        linea_send_mail.setLayoutParams(param_line_send_mail);
        linea_send_mail.setText("");

        menuLayout.addView(linea_send_mail);

        Activity empty = getActivity();
        FrameLayout emptyFrame = new FrameLayout(empty);
        // Blank frame 80 rate units tall that ends the menu, leaving space after the last divider
        // at the bottom of the scroll.
        LinearLayout.LayoutParams pnEmpty = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rate * 80);
        emptyFrame.setLayoutParams(pnEmpty);

        menuLayout.addView(emptyFrame);
    }

    /**
     * Shows a titled error message with a single close button. Closing it is the path that clears
     * busy after an empty search.
     */
    public void showErrorDialog(String msj) {

        AlertDialog alertDialog;

        String str_title = getResources().getString(R.string.error_title);
        String str_button = getResources().getString(R.string.dialog_button_close);

        // set up dialog
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(str_title)
                .setMessage(msj)
                .setPositiveButton(str_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        busy = false;

                    }
                })
                .show();
        // Not cancelable, so the back key and outside taps do not dismiss the dialog; only the
        // close button does, which is what clears busy.
        alertDialog.setCancelable(false);
    }

    /**
     * Refills the shared list from the stored JSON and attaches a new adapter. It does nothing
     * while shopRecords is null, which is the state before buildTopLayout has run.
     */
    public void reloadShopList() {
        if (shopRecords != null) {

            // When shopRecords came from mainActivity.cachedDetails it is that same list object,
            // so clear and add also change the activity's list.
            shopRecords.clear();

            String shopsJson =SessionPrefs.getInstance(getContext()).getArrayShop();
            Gson gson= new Gson();
            Type collectionType = new TypeToken<List<DemoShopRecord>>(){}.getType();
            ArrayList<DemoShopRecord> nextRecord= gson.fromJson(shopsJson, collectionType);

            for (int i = 0; i < nextRecord.size(); i++) {
                shopRecords.add(nextRecord.get(i));
            }

            // Create the adapter with your shops list
            createAdapter();

            // Set the adapter to the RecyclerView
            favouriteList.setAdapter(shopAdapter);
            if (mainActivity.isOfuroSearchContainer){
                if( shopRecords.size()>0){
                    editButton.setVisibility(View.VISIBLE);
                    noShopText.setVisibility(View.GONE);

                }else {
                    editButton.setVisibility(View.GONE);
                    noShopText.setVisibility(View.VISIBLE);

                }

            }
        }
    }

    /**
     * Wraps the shared static list without copying it. Later changes to shopRecords reach the
     * adapter's data.
     */
    public void createAdapter(){
        shopAdapter = new FavouriteShopAdapter2(shopRecords);
    }

    /**
     * Skips the stored value when it is empty or the text "null". Otherwise it collects every shop
     * code in stored order, duplicates included, and sends them under shop_code with the select
     * ids event. onStart calls it, so it runs on every start.
     */
    public void loadShopCodes() {
        String shopsJson = SessionPrefs.getInstance(getContext()).getArrayShop();
        if (shopsJson.equals("")
                || shopsJson == null
                || shopsJson.equals("null")) {
            return;
        }else {
            Gson gson= new Gson();
            Type collectionType = new TypeToken<List<DemoShopRecord>>(){}.getType();
            ArrayList<DemoShopRecord> nextRecord= gson.fromJson(shopsJson, collectionType);
            shopCodes = new ArrayList<>();
            for (int i = 0; i < nextRecord.size(); i++) {
                DemoShopRecord shop = nextRecord.get(i);
                String shopCode = shop.getShopCode();
                shopCodes.add(shopCode);
            }

            Bundle arg = new Bundle();
            arg.putStringArrayList("shop_code", shopCodes);
            listener.sendEvent(tag, "select_ids_omise_app", arg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sets the tag used by every event sent from this fragment, and caches the activity and
     * display metrics only on the first call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // TAG
        tag = "OmiseSearchTopFragment";

        if (mainActivity == null) {
            mainActivity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();

        }
        if (needsSetup) {
            SessionPrefs.getInstance(getActivity()).setAppNameOfuro(RootActivityImpl.appSettings.getAppName());
        }


    }
    /**
     * A null container returns no view. Otherwise the root layout is inflated and built only once
     * per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // A view kept from an earlier pass is detached from its old parent and returned as is.
        // This keeps the views built in code without rebuilding, and avoids adding a view that
        // already has a parent.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {

            // Inflate the layout
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, null);

            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));


            // Create an instance of the Image Manager
            this.imageLoader = new PalletImageManager(getActivity()); // The image manager
            // Registers this fragment to receive the logo bitmap in onImageReady.
            this.imageLoader.setCallback(this);

            //Show progress
            mainActivity.showProgress(true);


            //Thread run
            Thread thread = new Thread(this);
            // Starts run() on a worker thread, which only waits and then hands the build back to
            // the main thread.
            thread.start();

        }

        return rootLayout;
    }
    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Dropping the root layout means a later onCreateView inflates and builds the screen
            // again instead of reusing old views.
            rootLayout = null;
        }
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        // Clears the activity flag that onResume may have set.
        mainActivity.omiseSearchTopActive = false;
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        super.onResume();

        String prefName = AppConfig.getInstance().getPrefKey() + "_" + mainActivity.appId;
        getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);


        // Each return to the screen re-enables actions. This is what releases busy after the
        // handlers that leave the screen without clearing it.
        this.busy = false;

        if( mainActivity != null ){
            mainActivity.beaconStopped = false;
            mainActivity.clearBackFlag();
            mainActivity.omiseSearchShown = true;
            mainActivity.retryCount = 0;
            mainActivity.setHeaderVisible(false);

            if( mainActivity.bottomMenuFragment != null ) {

                // Looks for a saved shop whose app id, compared as a string, equals
                // mainActivity.appId. An empty value or "null" skips the check.
                String favoriteShops = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getArrayShop();
                List<DemoShopRecord> shops;
                if (!favoriteShops.equals("null")) {
                    if (favoriteShops.length()!=0){
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<DemoShopRecord>>() {
                        }.getType();
                        shops = gson.fromJson(favoriteShops, collectionType);
                        int i = 0;
                        for (; i < shops.size(); i++) {
                            DemoShopRecord orderRecord = shops.get(i);
                            if (String.valueOf(orderRecord.getAppId()).equals(mainActivity.appId)) {
                                break;
                            }
                        }
                        // Current app is not among the favorites
                        if (i == shops.size() ) {
                            mainActivity.isFavoriteApp = false;
                        }

                    }
                }

                // Picks the bottom menu icon and action codes from the favourite state. Ofuro mode
                // replaces only the right icon code on the favourite path.
                if( mainActivity.isFavoriteApp ) {
                    mainActivity.bottomMenuFragment.setLeftIcon(3);
                    mainActivity.bottomMenuFragment.setRightIcon(5);
                    if (mainActivity.isOfuroSearchContainer){
                        mainActivity.bottomMenuFragment.setRightIcon(12);
                    }
                    mainActivity.bottomMenuFragment.setRightAction(5);
                } else {
                    mainActivity.bottomMenuFragment.setLeftIcon(3);
                    mainActivity.bottomMenuFragment.setRightIcon(4);
                    mainActivity.bottomMenuFragment.setRightAction(4);
                }
            }
            mainActivity.shopDetailActive = false;
            mainActivity.searchResultActive = false;

            if (mainActivity.footerFragment != null) {
                mainActivity.setFooterFragmentVisible(false);
            }

            // The top screen is marked active only for an app that is not a favourite.
            // onDestroyView clears the mark.
            if (mainActivity.isFavoriteApp == false) {
                mainActivity.omiseSearchTopActive = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the saved shop codes on every start, so the event repeats each time the screen
        // comes back to the foreground.
        loadShopCodes();

    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Builds the screen on the main thread after a short delay
     * */
    @Override
    public void run() {
        // The 700 ms sleep runs on the worker thread. If it is interrupted, nothing is posted, so
        // neither the build nor the showProgress(false) call happens.
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            Thread.sleep(700);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The build runs only while the fragment is still attached. The top layout
                    // comes first because it assigns drawerLayout, which buildDrawerMenu uses.
                    if (getActivity() != null) {
                        buildTopLayout();
                        buildDrawerMenu();
                    }
                    // Progress is hidden whether or not the build ran.
                    mainActivity.showProgress(false);

                    if (mainActivity != null) {
                        if (mainActivity.bottomMenuFragment != null) {
                            mainActivity.setHeaderVisible(false);
                        }
                    }

                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
