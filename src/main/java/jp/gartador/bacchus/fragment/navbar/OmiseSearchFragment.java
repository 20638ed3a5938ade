/*
 * Builds the shop-search top screen inside the parent search fragment, entirely in code: a header
 * with background, logo and menu toggle, a body with a hint, a search box, map and list buttons, a
 * market banner and a favourites area, plus a left drawer menu of navigation items. Images are
 * decoded from files under base paths held in SessionPrefs, passed through scaleBitmap, and placed
 * as backgrounds or image sources. User actions go out as named events through listener.sendEvent,
 * mainActivity.sendEvent, mainActivity.logEvent or mainActivity.moveOmiseSearch. A shared busy
 * flag gates most handlers so that only one action starts at a time. buildDrawerMenu reads
 * drawerLayout, which buildTopLayout assigns, so the top layout has to be built first.
 */
package jp.gartador.bacchus.fragment.navbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.FavouriteShopAdapter2;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Subclass of the top search fragment that swaps in its own header, body and drawer content while
 * reusing the parent's fields (rootLayout, drawerLayout, leftMenu, busy, listener, tag,
 * shopRecords, shopAdapter) and its lifecycle. Overrides that only call super keep the parent's
 * behaviour unchanged.
 */
public class OmiseSearchFragment extends OmiseSearchTopFragment {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up screen-wide state first, then returns the parent's view. The container app folders
     * are initialised from the configured container app id and the language stored for that id,
     * and the footer and header are hidden. All of this happens before super.onCreateView runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // コンテナアプリのフォルダを初期化
        String containerAppId = AppConfig.getInstance().getContainerAppId();
        // The language is looked up per container app id, so each container app can keep its own
        // setting.
        String adLocation = SessionPrefs.getInstance(getContext()).getLanguage(containerAppId);
        mainActivity.initAppFolders(containerAppId, adLocation);

        // The footer fragment may not exist yet; it is only hidden when present, while the header
        // is hidden unconditionally.
        if (mainActivity.footerFragment != null){
            mainActivity.setFooterFragmentVisible(false);
        }
        mainActivity.setHeaderVisible(false);
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onPause(){ super.onPause();}

    /**
     * After the parent's resume logic runs, resumeFlag on the activity is cleared so the next
     * resume starts from false.
     */
    @Override
    public void onResume(){
        super.onResume();
        mainActivity.resumeFlag = false;
    }

    @Override
    public void run() { super.run();}

    /**
     * Every bitmap decoded in this class goes through this method before use.
     * BitmapFactory.decodeFile returns null when a file is missing or cannot be decoded, and that
     * null is what gets passed in here.
     */
    @Override
    public Bitmap scaleBitmap(Bitmap bitmap) {
        return super.scaleBitmap(bitmap);
    }

    /**
     * Builds the header, then a vertical page of sections, and attaches that page to the content
     * LinearLayout inside the NestedScrollView as the last step. Fields drawerLayout, leftMenu,
     * logoView, favouriteList, shopRecords and shopAdapter are assigned here for use by other
     * methods.
     */
    @Override
    public void buildTopLayout(){
        // ヘッダ・ドロワ・コンテンツのレイアウトオブジェクト取得
        FrameLayout header = (FrameLayout) rootLayout.findViewById(R.id.navigation);
        // drawerLayout and leftMenu are stored in fields; the drawer menu builder and the click
        // handlers below read them.
        drawerLayout = (DrawerLayout) rootLayout.findViewById(R.id.drawer);
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        // The favourites RecyclerView is looked up later through this scroll view, not through the
        // page built in this method.
        NestedScrollView scroll = (NestedScrollView) drawerLayout.findViewById(R.id.scroll);
        LinearLayout content = (LinearLayout) scroll.findViewById(R.id.content);

        // スケール値セット
        int nScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics)/mainActivity.touchStartY);

        // ドロワが開いていれば一旦閉じる
        if(drawerLayout.isDrawerOpen(leftMenu) ){
            // Closed without animation so the rebuilt screen never appears with the drawer partly
            // open.
            drawerLayout.closeDrawer(leftMenu,false);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View v, float f) {
            }

            @Override
            public void onDrawerOpened(View v) {
            }

            @Override
            public void onDrawerClosed(View v) {
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // 画像用Bitmap
        Bitmap bmp;

        // ----------------------------------------------------------------
        // ヘッダー画像表示
        // ----------------------------------------------------------------

        // パスセット
        String path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        // The header background is loaded from the getUrlCommonCommon base. The map, list, market,
        // favourites and edit images further down use the getUrlCommon base instead.
        bmp = scaleBitmap(bmp);
        // Drawableオブジェクト生成
        header.setBackground(new BitmapDrawable(getResources(), bmp));

        // ロゴ画像表示
        Context context = getActivity();
        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is sized from getTouchX and touchStartY, with a width-to-height ratio of
        // 5.5 to 1. With getTouchX 1080 and touchStartY 1.0 it is 594 by 108 px, and CENTER_INSIDE
        // fits the image inside that box without cropping.
        Double logoWidth = mainActivity.getTouchX() * 0.55 * mainActivity.touchStartY;
        Double logoHeight = mainActivity.getTouchX() * 0.1 * mainActivity.touchStartY;
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(logoWidth.intValue(), logoHeight.intValue());
        pp.gravity = Gravity.CENTER;
        logoView.setLayoutParams(pp);

        // A null or empty badge count is treated as 0. Any other value goes through
        // Integer.parseInt, which throws NumberFormatException if it is not a whole number.
        String badgecount = SessionPrefs.getInstance(getContext()).getBadgeCount();
        int iBadge = 0;
        if(badgecount != null && !badgecount.equals("")) {
            iBadge = Integer.parseInt(badgecount);
        }

        // The badge is shown only for counts above zero. Both the label and the count are the
        // original string, not the parsed number.
        if(iBadge > 0) {
            BadgeApi.showBadge(getActivity(), "" + badgecount, badgecount);
        }

        //ヘッダーにロゴを追加
        header.addView(logoView);

        // メニューアイコン画像表示
        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_menu.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        // bmp is reused for each image in turn, so each decode replaces the previous reference.
        bmp = scaleBitmap(bmp);

        // ImageView配置レイアウト（ImageViewを重ねて配置するためFrameLayoutを使用）
        context = getActivity();
        ImageView iv = new ImageView(context);
        pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Left-aligned and vertically centred so the menu icon sits over the left end of the
        // header, on top of the centred logo in the same FrameLayout.
        pp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        iv.setLayoutParams(pp);
        iv.setImageBitmap(bmp);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is set and cleared within this handler, because opening and closing the
                // drawer are single calls. The guard only skips the toggle while another action
                // holds the flag.
                if (!busy) {
                    busy = true;

                    // メニュー開閉
                    if (drawerLayout.isDrawerOpen(leftMenu)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(leftMenu);
                    }

                    busy = false;
                }
            }
        });

        header.addView(iv);

        // ----------------------------------------------------------------
        // コンテンツ表示
        // ----------------------------------------------------------------

        context = getActivity();
        // Container for every body section, in the order they are added: hint, title, search box,
        // map and list row, market banner, favourites header. It is only attached to the screen at
        // the end of the method.
        LinearLayout ll_page = new LinearLayout(context);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_page.setLayoutParams(llp);
        ll_page.setOrientation(LinearLayout.VERTICAL);
        ll_page.setBackgroundColor(Color.rgb(255, 255,255 ));


        // ヒントテキスト ----------------------------------------------------------------------------

        context = getActivity();
        TextView text_explain = new TextView(context);
        // Padding scales with nScale, so at nScale 3 the hint has 45 px on every side.
        text_explain.setPadding(15*nScale,15*nScale,15*nScale,15*nScale);
        text_explain.setBackgroundColor(Color.rgb(245, 245, 245));
        text_explain.setTextSize(12);
        text_explain.setTextColor(Color.rgb(95, 95, 95));
        String string = getActivity().getResources().getString(R.string.bikeshop_text_explain);
        text_explain.setText(string);
        ll_page.addView(text_explain);

        // 「店舗検索」 ----------------------------------------------------------------------------

        context = getActivity();
        TextView title_text_search = new TextView(context);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = 20 * nScale;
        llp.leftMargin = 15 * nScale;
        title_text_search.setLayoutParams(llp);
        title_text_search.setTextSize(15);
        title_text_search.setTextColor(Color.rgb(34, 34, 34));
        title_text_search.setTypeface(null, Typeface.BOLD);
        string = getResources().getString(R.string.bikeshop_title_text);
        title_text_search.setText(string);
        ll_page.addView(title_text_search);

        // 検索ボタン ----------------------------------------------------------------------------

        FrameLayout search_view = new FrameLayout(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = 12 * nScale;
        llp.leftMargin = 15 * nScale;
        llp.rightMargin = 15 * nScale;
        search_view.setLayoutParams(llp);

        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/top_input_code_ver3.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);
        // Drawableオブジェクト生成
        search_view.setBackground(new BitmapDrawable(getResources(), bmp));

        // 入力ボックス ------------------------------------------------------------------------------

        context = getActivity();
        final EditText search_input = new EditText(context);

        // The EditText background is removed so only the frame image shows through beneath the
        // typed text.
        search_input.setBackground(null);
        search_input.bringToFront();
        search_input.setInputType(InputType.TYPE_CLASS_TEXT);
        search_input.setTextSize(14);
        search_input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        String inputWord = getResources().getString(R.string.app_search_placeholder);
        search_input.setHint(inputWord);
        search_input.setHintTextColor(Color.rgb(198, 198, 198));
        search_input.setEnabled(true);
        search_input.setEllipsize(TextUtils.TruncateAt.END);
        search_input.setSingleLine();
        // The keyboard's action key is set to search with a localised label, which produces the
        // IME_ACTION_SEARCH handled in the editor action listener below.
        search_input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search_input.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        search_input.setPadding(15 * nScale, 0, 0, 0);

        // Input is limited to 15 characters; longer typed or pasted text is cut to the first 15.
        InputFilter filter = new InputFilter.LengthFilter(15);
        InputFilter[] filters = new InputFilter[]{filter};
        search_input.setFilters(filters);

        search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Text size switches between 20 when there is text and 14 when the box is empty, so
            // the hint shows at the smaller size. The text colour is only set in the non-empty
            // branch.
            @Override
            public void afterTextChanged(Editable s) {
                if(!search_input.getText().toString().equals("")) {
                    search_input.setTextSize(20);
                    search_input.setTextColor(Color.rgb(34, 34, 34));
                } else {
                    search_input.setTextSize(14);
                }
            }
        });

        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles either the keyboard's search action or an Enter key press. The keyboard
                // is hidden and true is returned in both the valid and the empty case, so the
                // event counts as consumed and no further handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) search_input.getText();
                    String input = spannableStringBuilder.toString();
                    // Blank or whitespace-only input shows an error dialog. Otherwise the
                    // untrimmed text is sent under SEARCH_WORD with the search_app_omise_search
                    // event, and busy is left set.
                    if (!input.trim().equals("")) {
                        if (!busy) {
                            busy = true;
                            mainActivity.showProgress(true);
                            Bundle bundle = new Bundle();
                            bundle.putString("SEARCH_WORD", input);
                            listener.sendEvent(tag, "search_app_omise_search", bundle);
                        }
                    } else {
                        // メッセージダイアロク表示
                        String string = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(string);
                    }
                    return true;
                }
                return false;
            }
        });

        // bmp still holds the scaled search-frame image at this point, since the map button image
        // is only decoded afterwards. The EditText takes that image's height and its width minus
        // 80 * nScale. For example, a 900 px wide frame at nScale 3 gives 900 - 240 = 660 px,
        // leaving space on the right of the frame.
        int width = bmp.getWidth() - 80*nScale;
        int height = bmp.getHeight();
        search_input.setLayoutParams(new FrameLayout.LayoutParams(width,height));
        search_view.addView(search_input);

        // A tap on the frame outside the EditText runs the same check as the keyboard action.
        // Blank input shows the error dialog, otherwise the untrimmed text is sent as SEARCH_WORD.
        // Unlike the keyboard path, the empty case here also checks and sets busy, so the dialog
        // is not shown while another action is running.
        search_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // trim() never returns null, so the emptiness test is what decides the branch.
                if (search_input.getText().toString().trim() != null && !search_input.getText().toString().trim().equals("")) {
                    if (!busy) {
                        busy = true;
                        mainActivity.showProgress(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_WORD", String.valueOf(search_input.getText()));
                        listener.sendEvent(tag, "search_app_omise_search", bundle);
                    }
                } else {
                    if (!busy) {
                        busy = true;
                        // メッセージダイアロク表示
                        String string = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(string);
                    }
                }
            }
        });
        ll_page.addView(search_view);

        // マップ・リストボタン --------------------------------------------------------------------

        LinearLayout button_view = new LinearLayout(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = 15 * nScale ;
        llp.bottomMargin = 15 * nScale;
        button_view.setLayoutParams(llp);
        button_view.setOrientation(LinearLayout.HORIZONTAL);

        // マップボタン
        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "omiseapp/top_searchbtn_map.png";
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);

        context = getActivity();
        ImageView searchMap = new ImageView(context);
        searchMap.setImageBitmap(bmp);
        // A weight of 1 on both buttons splits the row width evenly between them. The inner
        // margins of 5 * nScale on each side leave a gap of 10 * nScale between them.
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
        llp.leftMargin = 15 * nScale;
        llp.rightMargin = 5 * nScale;
        searchMap.setLayoutParams(llp);
        searchMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the map search event with no bundle and shows progress. busy stays set
                // after this handler, so later taps guarded by it are ignored until it is cleared.
                if (!busy){
                    busy= true;
                    listener.sendEvent(tag,"search_all_app_omise_search_map",null);
                    mainActivity.showProgress(true);
                }
            }
        });

        // リストボタン
        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "omiseapp/top_searchbtn_list.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);
        context = getActivity();
        ImageView searchList = new ImageView(context);
        searchList.setImageBitmap(bmp);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
        llp.rightMargin = 15 * nScale;
        llp.leftMargin = 5 * nScale;
        searchList.setLayoutParams(llp);
        searchList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the map button, but sends the list search event,
                // search_all_app_omise_search.
                if (!busy){
                    busy = true;
                    listener.sendEvent(tag, "search_all_app_omise_search",null);
                    mainActivity.showProgress(true);
                }
            }
        });
        button_view.addView(searchMap);
        button_view.addView(searchList);

        ll_page.addView(button_view);

        // マーケットボタン --------------------------------------------------------------------

        path = SessionPrefs.getInstance(getContext()).getUrlCommon() + "omiseapp/top_zuttoridebtn.jpg";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);

        context = getActivity();
        ImageView btnMarket = new ImageView(context);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = 15 * nScale;
        llp.rightMargin = 15 * nScale;
        llp.bottomMargin = 20 * nScale;
        btnMarket.setLayoutParams(llp);
        btnMarket.setImageBitmap(bmp);
        btnMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the left drawer and opens the market URL from string resources through
                // moveOmiseSearch; busy stays set.
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_zt_market_url));
                }
            }
        });
        ll_page.addView(btnMarket);

        // お気に入り --------------------------------------------------------------------------

        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "omiseapp/top_title_favorite.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);

        // The favourites header is a FrameLayout with the title image as its background and the
        // edit button overlaid at its right end.
        FrameLayout favoList = new FrameLayout(getActivity());
        favoList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Drawableオブジェクト生成
        favoList.setBackground(new BitmapDrawable(getResources(), bmp));

        // edit ボタン
        path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "omiseapp/btn-edit.png";
        // パスからファイル読み込み
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        bmp = scaleBitmap(bmp);

        // 「編集」等 アイコン表示
        context = getActivity();
        ImageView iv_edit = new ImageView(context);
        pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // END alignment with a right margin of 10 * nScale keeps the edit icon inside the right
        // edge of the favourites header.
        pp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        pp.rightMargin = 10 * nScale;
        iv_edit.setLayoutParams(pp);
        // Drawableオブジェクト生成
        iv_edit.setBackground(new BitmapDrawable(getResources(), bmp));
        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs move_edit_shop_omise_search with a bundle that carries a TYPE_CALL key;
                // busy stays set.
                if (!busy) {
                    busy = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_CALL","");
                    mainActivity.logEvent(tag,"move_edit_shop_omise_search",bundle);
                }
            }
        });
        favoList.addView(iv_edit);

        Context appCtx = getContext();
        // お気に入り店舗リストの取得
        String json = SessionPrefs.getInstance(appCtx).getArrayShop();
        // The favourites list is stored as a JSON string and parsed by Gson into a List of
        // DemoShopRecord, with TypeToken supplying the generic type. Gson returns null for a null
        // input, and in that case the RecyclerView is left without a layout manager or adapter.
        Gson gson = new Gson();
        Type shopListType = new TypeToken<List<DemoShopRecord>>() {}.getType();
        shopRecords = gson.fromJson(json, shopListType);
        if (shopRecords != null) {
            // お気に入り店舗リストを生成
            favouriteList = scroll.findViewById(R.id.favourite_shop_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            favouriteList.setLayoutManager(layoutManager);
            // Nested scrolling is turned off so the list scrolls together with the outer
            // NestedScrollView instead of on its own.
            favouriteList.setNestedScrollingEnabled(false);
            // createAdapter assigns shopAdapter from shopRecords, so it has to run before
            // setAdapter reads that field.
            createAdapter();
            favouriteList.setAdapter(shopAdapter);
        }

        // The favourites header image is added to the page, but the list itself is the
        // RecyclerView found in the scroll view.
        ll_page.addView(favoList);

        // ページ内容を追加
        content.addView(ll_page);
    }

    @Override
    public void createAdapter() {
        // Wraps the current shopRecords; the adapter is created again whenever this method is
        // called.
        shopAdapter = new FavouriteShopAdapter2(shopRecords);
    }

    /**
     * Fills the scrollMenu container of the left drawer with section titles, tappable items and
     * grey 1 * nScale dividers, ending with a bottom spacer. It uses drawerLayout, so that field
     * has to be set first, as buildTopLayout does.
     */
    @Override
    public void buildDrawerMenu() {
        // 左メニューの設定
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        // 背景
        leftMenu.setBackgroundColor(Color.rgb(242, 246, 248));
        // setOnClickListener marks a view clickable even when the listener is null. Taps on empty
        // parts of the panel are therefore taken by the panel and do not reach the content behind
        // the drawer.
        leftMenu.setOnClickListener(null);
        LinearLayout ll = (LinearLayout) leftMenu.findViewById(R.id.scrollMenu);

        // スケール値セット
        int nScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics)/mainActivity.touchStartY);

        // 店舗検索  --------------------------------------------------------------------------

        TextView title_search = new TextView(getActivity());
        // The title width is 290 * nScale scaled by getAccelX. For example, at nScale 3 and
        // getAccelX 1.0 it is 870 px; the other rows use MATCH_PARENT.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)(290*nScale*mainActivity.getAccelX()), LinearLayout.LayoutParams.WRAP_CONTENT);
        title_search.setLayoutParams(llp);
        final String storeSearchFontString = getResources().getString(R.string.bikeshop_drawer_search_title);
        title_search.setText(storeSearchFontString);
        title_search.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        title_search.setPadding(0, 30 * nScale, 0, 10 * nScale);
        title_search.setTextSize(13);
        title_search.setTextColor(Color.rgb(34, 34, 34));
        title_search.setTypeface(null, Typeface.BOLD);
        ll.addView(title_search);
        TextView br_title_search1 = new TextView(getActivity());
        // Each divider is an empty TextView 1 * nScale tall with a grey background; at nScale 0 it
        // has no height.
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_title_search1.setBackgroundColor(Color.rgb(228, 228, 228));
        br_title_search1.setLayoutParams(llp);
        br_title_search1.setText("");
        ll.addView(br_title_search1);

        // 「マップ」 ----------------------------------------------------------------------------

        TextView menu_map = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_map.setLayoutParams(llp);
        String string = getResources().getString(R.string.app_search_drawer_search_map);
        menu_map.setText(string);
        menu_map.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_map.setBackgroundColor(Color.WHITE);
        menu_map.setTextSize(14);
        menu_map.setTextColor(Color.rgb(34, 34, 34));
        menu_map.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes the drawer, then sends the same map search event as the body's map button
                // and shows progress; busy stays set.
                if (!busy){
                    busy= true;
                    drawerLayout.closeDrawers();
                    listener.sendEvent(tag,"search_all_app_omise_search_map",null);
                    mainActivity.showProgress(true);
                }
            }
        });

        ll.addView(menu_map);
        TextView br_menu_map = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_map.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_map.setLayoutParams(llp);
        br_menu_map.setText("");
        ll.addView(br_menu_map);

        // 「リスト」 ----------------------------------------------------------------------------

        TextView menu_list = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_list.setLayoutParams(llp);
        string = getResources().getString(R.string.app_search_drawer_search_list);
        menu_list.setText(string);
        menu_list.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_list.setBackgroundColor(Color.WHITE);
        menu_list.setTextSize(14);
        menu_list.setTextColor(Color.rgb(34, 34, 34));
        menu_list.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same flow as the map item, but sends the list search event.
                if (!busy){
                    busy = true;
                    drawerLayout.closeDrawers();
                    listener.sendEvent(tag, "search_all_app_omise_search",null);
                    mainActivity.showProgress(true);
                }
            }
        });

        ll.addView(menu_list);
        TextView br_menu_list = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_list.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_list.setLayoutParams(llp);
        br_menu_list.setText("");
        ll.addView(br_menu_list);

        // マーケット --------------------------------------------------------------------

        TextView title_service = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title_service.setLayoutParams(llp);
        title_service.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        String menuTitleService = getResources().getString(R.string.bikeshop_drawer_zt_title);
        title_service.setText(menuTitleService);
        title_service.setPadding(0, 30 * nScale, 0, 10 * nScale);
        title_service.setTextSize(13);
        title_service.setTextColor(Color.rgb(34, 34, 34));
        title_service.setTypeface(null, Typeface.BOLD);
        ll.addView(title_service);
        TextView br_title_service = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_title_service.setBackgroundColor(Color.rgb(228, 228, 228));
        br_title_service.setLayoutParams(llp);
        br_title_service.setText("");
        ll.addView(br_title_service);

        // 「マーケット」 ----------------------------------------------------------------------------

        TextView menu_market = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_market.setLayoutParams(llp);
        String menuDrawerMarket = getResources().getString(R.string.bikeshop_drawer_zt_market);
        menu_market.setText(menuDrawerMarket);
        menu_market.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_market.setBackgroundColor(Color.WHITE);
        menu_market.setTextSize(14);
        menu_market.setTextColor(Color.rgb(34, 34, 34));
        menu_market.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same action as the body's market banner: closes the drawer and opens the market
                // URL from resources.
                if (!busy){
                    busy= true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_zt_market_url));
                }
            }
        });
        ll.addView(menu_market);
        TextView br_menu_market = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_market.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_market.setLayoutParams(llp);
        br_menu_market.setText("");
        ll.addView(br_menu_market);

        // 「サービス読み込み」 ------------------------------------------------------------

        TextView menu_load_services = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_load_services.setLayoutParams(llp);
        String menuDrawerLoadServices = getResources().getString(R.string.bikeshop_drawer_zt_loadservices);
        menu_load_services.setText(menuDrawerLoadServices);
        menu_load_services.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_load_services.setBackgroundColor(Color.WHITE);
        menu_load_services.setTextSize(14);
        menu_load_services.setTextColor(Color.rgb(34, 34, 34));
        menu_load_services.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Resets the shared RootActivityImpl.memberCarData before asking for member info
                // with the get_zuttoride_member_info event, then logs move_loadservice_bikeshop.
                // busy is cleared at the end, so this item never blocks other actions.
                if (!busy){
                    busy= true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    RootActivityImpl.memberCarData.reset();
                    listener.sendEvent(tag,"get_zuttoride_member_info",null);
                    mainActivity.logEvent(tag,"move_loadservice_bikeshop", (Object) null);
                    busy = false;
                }
            }
        });
        ll.addView(menu_load_services);
        TextView br_menu_load_services = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_load_services.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_load_services.setLayoutParams(llp);
        br_menu_load_services.setText("");
        ll.addView(br_menu_load_services);

        // 「インフォ」 ----------------------------------------------------------------------------

        TextView title_menu = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title_menu.setLayoutParams(llp);
        title_menu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        String menuDrawerSearch = getResources().getString(R.string.app_search_drawer_info);
        title_menu.setText(menuDrawerSearch);
        title_menu.setPadding(0, 30 * nScale, 0, 10 * nScale);
        title_menu.setTextSize(13);
        title_menu.setTextColor(Color.rgb(34, 34, 34));
        title_menu.setTypeface(null, Typeface.BOLD);
        ll.addView(title_menu);
        TextView br_title_menu = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_title_menu.setBackgroundColor(Color.rgb(228, 228, 228));
        br_title_menu.setLayoutParams(llp);
        br_title_menu.setText("");
        ll.addView(br_title_menu);

        // 「各アプリの使い方」---------------------------------------------------------------------

        TextView menu_howtouse = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_howtouse.setLayoutParams(llp);
        String menuDrawerHowtouse = getResources().getString(R.string.app_search_drawer_how_to_use);
        menu_howtouse.setText(menuDrawerHowtouse);
        menu_howtouse.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_howtouse.setBackgroundColor(Color.WHITE);
        menu_howtouse.setTextSize(14);
        menu_howtouse.setTextColor(Color.rgb(34, 34, 34));
        menu_howtouse.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unlike most items, this one sends its event through mainActivity.sendEvent
                // instead of listener, and it closes the drawer after sending. busy stays set.
                if (!busy){
                    busy= true;
                    mainActivity.sendEvent(tag, "move_guide_omise_search_fragment", (Object) null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
        ll.addView(menu_howtouse);
        TextView br_menu_howtouse = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_howtouse.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_howtouse.setLayoutParams(llp);
        br_menu_howtouse.setText("");
        ll.addView(br_menu_howtouse);

        // 「よくある質問」------------------------------------------------------------------------

        TextView menu_question = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_question.setLayoutParams(llp);
        String menuDrawerQuestion = getResources().getString(R.string.app_search_drawer_question);
        menu_question.setText(menuDrawerQuestion);
        menu_question.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_question.setBackgroundColor(Color.WHITE);
        menu_question.setTextSize(14);
        menu_question.setTextColor(Color.rgb(34, 34, 34));
        menu_question.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes the drawer and opens the Q&A URL from resources through moveOmiseSearch;
                // busy stays set.
                if (!busy){
                    busy= true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_qa_url));
                }
            }
        });
        ll.addView(menu_question);
        TextView br_menu_question = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_question.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_question.setLayoutParams(llp);
        br_menu_question.setText("");
        ll.addView(br_menu_question);

        // 「お問い合わせ」------------------------------------------------------------------------

        TextView menu_contact = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_contact.setLayoutParams(llp);
        String menuDrawerContact = getResources().getString(R.string.bikeshop_drawer_qa);
        menu_contact.setText(menuDrawerContact);
        menu_contact.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_contact.setBackgroundColor(Color.WHITE);
        menu_contact.setTextSize(14);
        menu_contact.setTextColor(Color.rgb(34, 34, 34));
        menu_contact.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logs move_contact with IS_APP_OMISE_SEARCH set to true so the receiver can tell
                // which screen the request came from. busy is cleared before returning.
                if (!busy){
                    busy = true;
                    final Bundle b =new Bundle();
                    b.putBoolean("IS_APP_OMISE_SEARCH",true);
                    mainActivity.logEvent(tag,"move_contact",b);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });
        ll.addView(menu_contact);
        TextView br_menu_contact = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_contact.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_contact.setLayoutParams(llp);
        br_menu_contact.setText("");
        ll.addView(br_menu_contact);

        // 「プライバシーポリシー」------------------------------------------------------------------------

        TextView menu_policy = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_policy.setLayoutParams(llp);
        String menuDrawerPolicy = getResources().getString(R.string.bikeshop_drawer_policy);
        menu_policy.setText(menuDrawerPolicy);
        menu_policy.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_policy.setBackgroundColor(Color.WHITE);
        menu_policy.setTextSize(14);
        menu_policy.setTextColor(Color.rgb(34, 34, 34));
        menu_policy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reads busy without setting it, so this item never holds the flag and does not
                // block other items.
                if (!busy){
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_zt_privacy_url));
                }
            }
        });
        ll.addView(menu_policy);
        TextView br_menu_policy = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_policy.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_policy.setLayoutParams(llp);
        br_menu_policy.setText("");
        ll.addView(br_menu_policy);

        // 「各種設定」 --------------------------------------------------------------------------

        TextView title_setting = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title_setting.setLayoutParams(llp);
        title_setting.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        String menuSettingTitle = getResources().getString(R.string.ofuro_search_drawer_setting);
        title_setting.setText(menuSettingTitle);
        title_setting.setPadding(0, 30 * nScale, 0, 10 * nScale);
        title_setting.setTextSize(13);
        title_setting.setTextColor(Color.rgb(34, 34, 34));
        title_setting.setTypeface(null, Typeface.BOLD);
        ll.addView(title_setting);
        TextView br_title_setting = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_title_setting.setBackgroundColor(Color.rgb(228, 228, 228));
        br_title_setting.setLayoutParams(llp);
        br_title_setting.setText("");
        ll.addView(br_title_setting);

        // 「メール用コード設定」 --------------------------------------------------------------------

        TextView menu_sendmail_setting = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        menu_sendmail_setting.setLayoutParams(llp);
        String menuDrawerSendMailSetting = getResources().getString(R.string.ofuro_search_drawer_send_mail_setting);
        menu_sendmail_setting.setText(menuDrawerSendMailSetting);
        menu_sendmail_setting.setPadding(20 * nScale, 15 * nScale, 0, 15 * nScale);
        menu_sendmail_setting.setBackgroundColor(Color.WHITE);
        menu_sendmail_setting.setTextSize(14);
        menu_sendmail_setting.setTextColor(Color.rgb(34, 34, 34));
        menu_sendmail_setting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logs send_code_omise_search with no data, closes the drawer and clears busy
                // within the same tap.
                if (!busy){
                    busy= true;
                    mainActivity.logEvent(tag,"send_code_omise_search", (Object) null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });
        ll.addView(menu_sendmail_setting);
        TextView br_menu_sendmail_setting = new TextView(getActivity());
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * nScale);
        br_menu_sendmail_setting.setBackgroundColor(Color.rgb(228, 228, 228));
        br_menu_sendmail_setting.setLayoutParams(llp);
        br_menu_sendmail_setting.setText("");
        ll.addView(br_menu_sendmail_setting);

        // メニュー下部に隙間追加
        FrameLayout menu_empty = new FrameLayout(getActivity());
        // An empty block 80 * nScale tall after the last item leaves a gap at the bottom of the
        // menu.
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80 * nScale);
        menu_empty.setLayoutParams(llp);
        ll.addView(menu_empty);
    }

    /**
     * Only delegates to the parent; the adapter and records set up in this class are left to the
     * parent's reload logic.
     */
    @Override
    public void reloadShopList() {
        super.reloadShopList();
    }
}
