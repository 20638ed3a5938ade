/*
 * Builds a road-service screen inside a drawer layout. The top bar gets a background, a logo and a
 * menu toggle. The scrolling column below holds a title image, an information panel with two image
 * buttons and a caution image, and a body of messages with an apply button. The left drawer is
 * filled with search, service, information and settings entries. buildTopLayout and
 * buildDrawerMenu override hooks of OmiseSearchTopFragment and share its inherited fields
 * (drawerLayout, leftMenu, mainActivity, busy, listener, tag). buildDrawerMenu reads drawerLayout
 * without assigning it, so it relies on buildTopLayout having set it first. Images are decoded
 * from file paths built on SessionPrefs prefixes, and sizes are fractions of mainActivity's
 * getTouchX, getTouchY and getAccelX values.
 */
package jp.gartador.bacchus.fragment.navbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Road-service variant of OmiseSearchTopFragment: it replaces the parent's top layout and drawer
 * menu with views built in code, and otherwise defers to the parent's lifecycle and image
 * callbacks.
 */
public class RoadServiceDrawerFragment extends OmiseSearchTopFragment {

    /**
     * Fills the navigation bar and the scrolling content column. Every child is positioned with
     * explicit LayoutParams computed from mainActivity's size values. Views are added in order, so
     * their order inside linearScroll and fr_navbar follows the order of the addView calls below.
     */
    @Override
    public void buildTopLayout() {
        // Product of the two factors, used only for the title text's top margin further down. For
        // example, getAccelY 1.5 and getAccelX 1.5 give 2.25, and 18 * 2.25 = 40.5 truncates to a
        // 40 px margin.
        float scale = mainActivity.getAccelY() * mainActivity.getAccelX();
        FrameLayout fr_navbar = (FrameLayout) rootLayout.findViewById(R.id.navigation);
        drawerLayout = (DrawerLayout) rootLayout.findViewById(R.id.drawer);
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        LinearLayout linearScroll = (LinearLayout) ((NestedScrollView) drawerLayout.findViewById(R.id.scroll)).findViewById(R.id.content);

        // Closing without animation (false) makes a rebuilt screen start with the menu hidden at
        // once.
        if (drawerLayout.isDrawerOpen(leftMenu)) {
            drawerLayout.closeDrawer(leftMenu, false);
        }
        linearScroll.setBackgroundColor(Color.parseColor(""));
        Bitmap bm;
        // The path is the getUrlCommonCommon prefix plus a fixed suffix, opened as a local file.
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        String urlImage = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        File file = new File(urlImage);
        bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Uses the single-argument scaleBitmap inherited from the parent, not the CommonUtils
        // version with explicit sizes used for the content images below.
        bm = scaleBitmap(bm);
        Resources res = getResources();
        fr_navbar.setBackground(new BitmapDrawable(res, bm));

        FragmentActivity parent = getActivity();
        // ImageView
        logoView = new ImageView(parent);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is 0.55 by 0.1 of getTouchX times touchStartY, a 5.5:1 ratio. For example,
        // 720 and 1.0 give 396 by 72 px after the int casts. CENTER_INSIDE keeps the image's
        // aspect ratio within that box.
        double logo_w = 0.55 * mainActivity.getTouchX() * mainActivity.touchStartY;
        double logo_h = 0.1 * mainActivity.getTouchX() * mainActivity.touchStartY;
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams((int) logo_w, (int) logo_h);
        llp.gravity = Gravity.CENTER;
        logoView.setLayoutParams(llp);
        // The stored value is parsed as an int. Null or empty leaves branchId at 0 and skips the
        // load, and a non-numeric string makes Integer.parseInt throw NumberFormatException.
        String imageUrl = SessionPrefs.getInstance(getContext()).getImageOmise();
        int branchId = 0;
        if (imageUrl != null && !imageUrl.equals("")) {
            branchId = Integer.parseInt(imageUrl);
        }
        if (branchId > 0) {
            // The same string is passed as both the URL argument and the key argument. logoView is
            // added to the bar whether or not a load was started.
            this.imageLoader.loadImage(getActivity(), "" + imageUrl, imageUrl);
        }
        fr_navbar.addView(logoView);

        // Menu toggle button
        String urlImageBtnLeft = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_menu.png";
        // The menu icon is decoded from the same getUrlCommonCommon prefix as the bar background
        // and scaled by the same inherited helper.
        Bitmap img = scaleBitmap(BitmapFactory.decodeFile(new File(urlImageBtnLeft).getAbsolutePath()));
        FragmentActivity parent1 = getActivity();
        ImageView imageView = new ImageView(parent1);
        FrameLayout.LayoutParams fp = new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // WRAP_CONTENT width with MATCH_PARENT height, pinned to the left and vertically centred
        // in the bar.
        fp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(fp);
        imageView.setImageBitmap(img);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while busy is set by any handler that shares the flag. This
                // handler sets the flag, toggles the drawer, and clears it again at once.
                if (!busy) {
                    busy = true;
                    // If the left menu is open, closeDrawers closes every drawer in the layout;
                    // otherwise only leftMenu is opened.
                    if (drawerLayout.isDrawerOpen(leftMenu)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(leftMenu);
                    }
                    busy = false;
                }
            }
        });

        fr_navbar.addView(imageView);

        // The content images use the getUrlCommon prefix, unlike the bar images above, which use
        // getUrlCommonCommon.
        String urlImageZuttorideTitle = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_bar.png";
        Bitmap bmTitle = BitmapFactory.decodeFile(new File(urlImageZuttorideTitle).getAbsolutePath());
        // Scaling is skipped when getAccelX is exactly 1. Otherwise both sides are multiplied by
        // the same factor, so the aspect ratio is kept: 200x50 with a factor of 1.5 becomes
        // 300x75.
        if (mainActivity.getAccelX() != 1) {
            bmTitle = CommonUtils.scaleBitmap(bmTitle, bmTitle.getWidth() * mainActivity.getAccelX(), bmTitle.getHeight() * mainActivity.getAccelX());
        }

        FragmentActivity parentTitle = getActivity();
        ImageView imageViewTitle = new ImageView(parentTitle);
        imageViewTitle.setImageBitmap(bmTitle);
        // Width is the full getTouchX, and height is the bitmap's height after scaling, so the
        // image box matches the scaled image vertically.
        FrameLayout.LayoutParams flpTitle = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), bmTitle.getHeight());
        imageViewTitle.setLayoutParams(flpTitle);
        linearScroll.addView(imageViewTitle);

        FragmentActivity layout_parent = getActivity();
        // A FrameLayout, so its children do not stack. Each one is placed by its own top margin,
        // measured from the panel's top edge.
        FrameLayout layout_info = new FrameLayout(layout_parent);
        layout_info.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams fl_info;
        // Panel height defaults to 0.58 of getTouchY. It is 0.61 when getTouchX is exactly 480 and
        // 0.62 when it is exactly 768. For example, getTouchX 720 and getTouchY 1280 fall to the
        // default: 1280 * 0.58 = 742.4, truncated to 742.
        fl_info = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), (int)(mainActivity.getTouchY()*0.58));
        if(mainActivity.getTouchX() == 480) {
            fl_info = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), (int)(mainActivity.getTouchY()*0.61));
        }
        else if(mainActivity.getTouchX() == 768) {
            fl_info = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), (int)(mainActivity.getTouchY()*0.62));
        }
        layout_info.setLayoutParams(fl_info);

        FragmentActivity titleParent = getActivity();
        TextView textViewTitle = new TextView(titleParent);
        textViewTitle.setText(R.string.title_load_service);
        textViewTitle.setTextColor(Color.rgb(0, 90, 177));
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        FrameLayout.LayoutParams flpFontTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontTitle.gravity = Gravity.CENTER_HORIZONTAL;
        // scale is the product computed at the start of this method, not getAccelX alone.
        flpFontTitle.topMargin = (int)(18*scale);
        textViewTitle.setLayoutParams(flpFontTitle);
        layout_info.addView(textViewTitle);

        FragmentActivity mess1parent = getActivity();
        TextView textViewMess1 = new TextView(mess1parent);
        textViewMess1.setText(R.string.mess_load_service_1);
        textViewMess1.setTextColor(Color.rgb(59, 58, 56));
        textViewMess1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams flpFontMess1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontMess1.gravity = Gravity.CENTER_HORIZONTAL;
        // Offset from the panel's top, proportional to width: 0.108 * 720 = 77.76, truncated to 77
        // px.
        flpFontMess1.topMargin = (int) (0.108*mainActivity.getTouchX());
        textViewMess1.setLayoutParams(flpFontMess1);
        layout_info.addView(textViewMess1);

        FragmentActivity mess2parent = getActivity();
        TextView textViewMess2 = new TextView(mess2parent);
        textViewMess2.setText(R.string.mess_load_service_2);
        textViewMess2.setTextColor(Color.rgb(59, 58, 56));
        textViewMess2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams flpFontMess2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontMess2.gravity = Gravity.CENTER_HORIZONTAL;
        // 0.163 * 720 = 117.36, truncated to 117 px, which places this line below the previous
        // message.
        flpFontMess2.topMargin = (int) (0.163*mainActivity.getTouchX());
        textViewMess2.setLayoutParams(flpFontMess2);
        layout_info.addView(textViewMess2);

        String url_image_btn_left = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_btn_left.png";
        // The left button follows the same decode-then-scale-if-needed pattern as the title image.
        Bitmap btn_left = BitmapFactory.decodeFile(new File(url_image_btn_left).getAbsolutePath());
        if (mainActivity.getAccelX() != 1) {
            btn_left = CommonUtils.scaleBitmap(btn_left, btn_left.getWidth() * mainActivity.getAccelX(), btn_left.getHeight() * mainActivity.getAccelX());
        }
        FragmentActivity btn_left_par = getActivity();
        ImageView img_left = new ImageView(btn_left_par);
        img_left.setImageBitmap(btn_left);
        // The layout box uses the scaled bitmap's own size, so the view matches the image exactly.
        int width_btn_left = btn_left.getWidth();
        int height_btn_left = btn_left.getHeight();
        FrameLayout.LayoutParams flp_left = new FrameLayout.LayoutParams(width_btn_left, height_btn_left);
        // Both side buttons share this top offset of 0.25 * getTouchX. The left one is inset by
        // 0.055 * getTouchX from the left edge: 180 px and 39 px at a width of 720.
        flp_left.topMargin = (int)(0.25*mainActivity.getTouchX());
        flp_left.leftMargin = (int)(0.055*mainActivity.getTouchX());
        img_left.setLayoutParams(flp_left);
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored title and logs move_road_service. The right button below has
                // the same handler, so both buttons act identically.
                SessionPrefs.getInstance(getContext()).setZuttorideTitle("");
                mainActivity.logEvent(tag, "move_road_service", null);
            }
        });
        layout_info.addView(img_left);

        String url_image_btn_right = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_btn_right.png";
        Bitmap btn_right = BitmapFactory.decodeFile(new File(url_image_btn_right).getAbsolutePath());
        if (mainActivity.getAccelX() != 1) {
            btn_right = CommonUtils.scaleBitmap(btn_right, btn_right.getWidth() * mainActivity.getAccelX(), btn_right.getHeight() * mainActivity.getAccelX());
        }
        FragmentActivity btn_right_par = getActivity();
        ImageView img_right = new ImageView(btn_right_par);
        img_right.setImageBitmap(btn_right);
        int width_btn_right = btn_right.getWidth();
        int height_btn_right = btn_right.getHeight();
        FrameLayout.LayoutParams flp_right = new FrameLayout.LayoutParams(width_btn_right, height_btn_right);
        flp_right.topMargin = (int)(0.25*mainActivity.getTouchX());
        // Mirrors the left inset from the right edge. With getTouchX 720 and a 300 px button: 720
        // - (300 + 39.6) = 380.4, truncated to 380, which leaves about 39.6 px on the right.
        flp_right.leftMargin = (int)(mainActivity.getTouchX() - (width_btn_right + 0.055*mainActivity.getTouchX()));
        img_right.setLayoutParams(flp_right);
        img_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionPrefs.getInstance(getContext()).setZuttorideTitle("");
                mainActivity.logEvent(tag, "move_road_service", null);
            }
        });
        layout_info.addView(img_right);

        String url_image_mess_caution = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_input_caution.png";
        // The caution image is decoded from a file in the same way as the buttons and scaled by
        // the same rule.
        Bitmap mess_caution = BitmapFactory.decodeFile(new File(url_image_mess_caution).getAbsolutePath());
        if (mainActivity.getAccelX() != 1) {
            mess_caution = CommonUtils.scaleBitmap(mess_caution, mess_caution.getWidth() * mainActivity.getAccelX(), mess_caution.getHeight() * mainActivity.getAccelX());
        }

        FragmentActivity mess_caution_par = getActivity();
        ImageView img_mess_caution = new ImageView(mess_caution_par);
        img_mess_caution.setImageBitmap(mess_caution);
        int width_mess_caution = mess_caution.getWidth();
        int height_mess_caution = mess_caution.getHeight();

        FrameLayout.LayoutParams flp_caution = new FrameLayout.LayoutParams(width_mess_caution, height_mess_caution);
        flp_caution.gravity = Gravity.CENTER_HORIZONTAL;
        // Placed at 0.81 * getTouchX from the panel top, about 583 px at a width of 720. With a
        // panel of 742 px, it sits near the bottom.
        flp_caution.topMargin = (int)(0.81*mainActivity.getTouchX());
        img_mess_caution.setLayoutParams(flp_caution);
        layout_info.addView(img_mess_caution);

        // The panel is added after the title image, so it follows it in linearScroll's child
        // order.
        linearScroll.addView(layout_info);

        FragmentActivity body_par = getActivity();
        FrameLayout body = new FrameLayout(body_par);
        // Full width with WRAP_CONTENT height. A FrameLayout measured this way takes the largest
        // child extent including margins, so the last message's bottom margin sets how far the
        // body reaches.
        FrameLayout.LayoutParams fl_body = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), FrameLayout.LayoutParams.WRAP_CONTENT);
        body.setLayoutParams(fl_body);

        FragmentActivity parent_message_1 = getActivity();
        TextView textViewMessage = new TextView(parent_message_1);

        FrameLayout.LayoutParams flpFontMessage = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Body children are also placed by top margins in fractions of getTouchX: 0.03, 0.08, 0.15
        // for the button, 0.28 and 0.33.
        flpFontMessage.topMargin = (int)(0.03*mainActivity.getTouchX());
        flpFontMessage.gravity = Gravity.CENTER_HORIZONTAL;
        textViewMessage.setLayoutParams(flpFontMessage);
        textViewMessage.setText(R.string.content_load_service_1);
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textViewMessage.setTextColor(Color.rgb(59, 58, 56));
        body.addView(textViewMessage);

        FragmentActivity parent_message_2 = getActivity();
        TextView textViewMessage_2 = new TextView(parent_message_2);
        FrameLayout.LayoutParams flpFontMessage_2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontMessage_2.topMargin = (int)(0.08*mainActivity.getTouchX());
        flpFontMessage_2.gravity = Gravity.CENTER_HORIZONTAL;
        textViewMessage_2.setLayoutParams(flpFontMessage_2);
        textViewMessage_2.setText(R.string.content_load_service_2);
        textViewMessage_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textViewMessage_2.setTextColor(Color.rgb(59, 58, 56));
        body.addView(textViewMessage_2);

        String url_image_btns = SessionPrefs.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_btn_apply.png";
        // The apply button image comes from the same getUrlCommon folder as the panel images.
        Bitmap btns = BitmapFactory.decodeFile(new File(url_image_btns).getAbsolutePath());
        if (mainActivity.getAccelX() != 1) {
            btns = CommonUtils.scaleBitmap(btns, btns.getWidth() * mainActivity.getAccelX(), btns.getHeight() * mainActivity.getAccelX());
        }
        FragmentActivity btns_parent = getActivity();
        ImageView img_btns = new ImageView(btns_parent);
        img_btns.setImageBitmap(btns);
        int width = btns.getWidth();
        int height = btns.getHeight();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int)(0.15*mainActivity.getTouchX());
        img_btns.setLayoutParams(flp);
        // Opens the order URL taken from string resources through moveOmiseSearch. This handler
        // does not check or set busy.
        img_btns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String zuttoriteOrder = getResources().getString(R.string.zuttoride_link_order_url);
                mainActivity.moveOmiseSearch(zuttoriteOrder);
            }
        });
        body.addView(img_btns);

        FragmentActivity parent_message_3 = getActivity();
        TextView textViewMessage_3 = new TextView(parent_message_3);
        FrameLayout.LayoutParams flpFontMessage_3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontMessage_3.topMargin = (int)(0.28*mainActivity.getTouchX());
        flpFontMessage_3.gravity = Gravity.CENTER_HORIZONTAL;
        textViewMessage_3.setLayoutParams(flpFontMessage_3);
        textViewMessage_3.setText(R.string.content_load_service_3);
        textViewMessage_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textViewMessage_3.setTextColor(Color.rgb(59, 58, 56));
        body.addView(textViewMessage_3);

        FragmentActivity parent_message_4 = getActivity();
        TextView textViewMessage_4 = new TextView(parent_message_4);
        FrameLayout.LayoutParams flpFontMessage_4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpFontMessage_4.topMargin = (int)(0.33*mainActivity.getTouchX());
        // This bottom margin, 0.2 * getTouchX or 144 px at a width of 720, counts in the body's
        // WRAP_CONTENT height and leaves blank space after the last text.
        flpFontMessage_4.bottomMargin = (int)(0.2*mainActivity.getTouchX());
        flpFontMessage_4.gravity = Gravity.CENTER_HORIZONTAL;
        textViewMessage_4.setLayoutParams(flpFontMessage_4);
        textViewMessage_4.setText(R.string.content_load_service_4);
        textViewMessage_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textViewMessage_4.setTextColor(Color.rgb(59, 58, 56));
        body.addView(textViewMessage_4);

        linearScroll.addView(body);
    }

    /**
     * Only delegates to the parent, so the logo requested in buildTopLayout is handled by the
     * parent's implementation.
     */
    @Override
    public void onImageReady(Bitmap bitmap, String url) {
        super.onImageReady(bitmap, url);
    }

    /**
     * Fills the scrollMenu container inside the left drawer. Entries alternate with thin divider
     * views, and section headers separate the search, service, information and settings groups.
     */
    @Override
    public void buildDrawerMenu() {
        // leftMenu is looked up again here, and drawerLayout must already hold the drawer found in
        // buildTopLayout.
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        leftMenu.setBackgroundColor(Color.rgb(242, 246, 248));

        // View.setOnClickListener(null) still marks the view clickable, so taps on empty parts of
        // the menu are taken by the panel rather than passed to views beneath it.
        leftMenu.setOnClickListener(null);

        LinearLayout linearScrollMenu =leftMenu.findViewById(R.id.scrollMenu);
        // u is pixels per dp divided by touchStartY, truncated to an int. For example, density 3.0
        // with touchStartY 1 gives 3, and density 2.625 gives 2. If the result is below 1, u is 0,
        // and every divider, padding and the final margin sized by u collapse to zero.
        int u = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / mainActivity.touchStartY);
        /*title*/
        TextView titleSearch = new TextView(getActivity());
        // The header width is 290 * u * getAccelX: 870 px for u 3 and a factor of 1.
        titleSearch.setLayoutParams(new LinearLayout.LayoutParams((int) (290 * u * mainActivity.getAccelX()), LinearLayout.LayoutParams.WRAP_CONTENT));
        titleSearch.setText(getResources().getString(R.string.bikeshop_drawer_search_title));
        titleSearch.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        titleSearch.setPadding(0,30*u,0,10*u);
        titleSearch.setTextSize(13);
        titleSearch.setTextColor(Color.rgb(34, 34, 34));
        titleSearch.setTypeface(null, Typeface.BOLD);
        linearScrollMenu.addView(titleSearch);
        // Each divider is an empty TextView one u tall with a light grey background. The same
        // pattern repeats after every entry below.
        TextView lineOne = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineOne = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineOne.setBackgroundColor(Color.rgb(228, 228, 228));
        lineOne.setLayoutParams(paramsLineOne);
        lineOne.setText("");
        linearScrollMenu.addView(lineOne);

        /*map*/
        TextView searchMap = new TextView(getActivity());
        // FILL_PARENT is the older alias of MATCH_PARENT, so these rows span the menu's width.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT;
        searchMap.setLayoutParams(llp);
        searchMap.setText(getResources().getString(R.string.app_search_drawer_search_map));
        searchMap.setPadding(20*u,15*u,0,15*u);

        searchMap.setBackgroundColor(Color.WHITE);
        searchMap.setTextSize(14);
        searchMap.setTextColor(Color.rgb(34, 34, 34));

        // Sets busy, closes the drawers, sends the map-search event through listener and shows the
        // progress indicator. This handler does not clear busy itself.
        searchMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                drawerLayout.closeDrawers();
                listener.sendEvent(tag, "search_all_app_omise_search_map", null);
                mainActivity.showProgress(true);
            }
        });
        linearScrollMenu.addView(searchMap);
        TextView lineTwo = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineTwo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineTwo.setBackgroundColor(Color.rgb(228, 228, 228));
        lineTwo.setLayoutParams(paramsLineTwo);
        lineTwo.setText("");
        linearScrollMenu.addView(lineTwo);


        /*list*/
        TextView search = new TextView(getActivity());
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp2.gravity = Gravity.LEFT;
        search.setLayoutParams(llp2);
        search.setText(getResources().getString(R.string.app_search_drawer_search_list));
        search.setPadding(20*u,15*u,0,15*u);
        search.setBackgroundColor(Color.WHITE);
        search.setTextSize(14);
        search.setTextColor(Color.rgb(34, 34, 34));
        // Same flow as the map entry, but sends the list-search event name.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                drawerLayout.closeDrawers();
                listener.sendEvent(tag, "search_all_app_omise_search", null);
                mainActivity.showProgress(true);
            }
        });
        linearScrollMenu.addView(search);
        TextView lineThree = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineThree = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineThree.setBackgroundColor(Color.rgb(228, 228, 228));
        lineThree.setLayoutParams(paramsLineThree);
        lineThree.setText("");
        linearScrollMenu.addView(lineThree);
        /*zt*/
        TextView zuttorideMenu = new TextView(getActivity());
        LinearLayout.LayoutParams llpZtM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zuttorideMenu.setLayoutParams(llpZtM);
        zuttorideMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        zuttorideMenu.setText(getResources().getString(R.string.bikeshop_drawer_zt_title));
        zuttorideMenu.setPadding(0,30*u,0,10*u);
        zuttorideMenu.setTextSize(13);
        zuttorideMenu.setTextColor(Color.rgb(34, 34, 34));
        zuttorideMenu.setTypeface(null, Typeface.BOLD);
        linearScrollMenu.addView(zuttorideMenu);
        TextView lineZt1 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineZt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineZt1.setBackgroundColor(Color.rgb(228, 228, 228));
        lineZt1.setLayoutParams(paramsLineZt1);
        lineZt1.setText("");
        linearScrollMenu.addView(lineZt1);

        TextView zuttorideMarket = new TextView(getActivity());
        LinearLayout.LayoutParams llpzuttorideMarket = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llpzuttorideMarket.gravity = Gravity.LEFT;
        zuttorideMarket.setLayoutParams(llpzuttorideMarket);
        zuttorideMarket.setText(getResources().getString(R.string.bikeshop_drawer_zt_market));
        zuttorideMarket.setPadding(20*u,15*u,0,15*u);

        zuttorideMarket.setBackgroundColor(Color.WHITE);
        zuttorideMarket.setTextSize(14);
        zuttorideMarket.setTextColor(Color.rgb(34, 34, 34));

        // Closes the left drawer by gravity and opens the market URL from string resources. busy
        // stays set after this handler returns.
        zuttorideMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                drawerLayout.closeDrawer(Gravity.LEFT);
                mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_zt_market_url));
            }
        });
        linearScrollMenu.addView(zuttorideMarket);
        TextView lineZtM = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineZtM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineZtM.setBackgroundColor(Color.rgb(228, 228, 228));
        lineZtM.setLayoutParams(paramsLineZtM);
        lineZtM.setText("");
        linearScrollMenu.addView(lineZtM);

        TextView loadServicesMenu = new TextView(getActivity());
        LinearLayout.LayoutParams llploadServicesMenu = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llploadServicesMenu.gravity = Gravity.LEFT;
        loadServicesMenu.setLayoutParams(llploadServicesMenu);
        loadServicesMenu.setText(getResources().getString(R.string.bikeshop_drawer_zt_loadservices));
        loadServicesMenu.setPadding(20*u,15*u,0,15*u);

        loadServicesMenu.setBackgroundColor(Color.WHITE);
        loadServicesMenu.setTextSize(14);
        loadServicesMenu.setTextColor(Color.rgb(34, 34, 34));

        // Unlike most drawer entries, this one clears busy at the end of the same handler.
        // memberCarData is reset before the member-info event is sent and the move event is
        // logged.
        loadServicesMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    RootActivityImpl.memberCarData.reset();
                    listener.sendEvent(tag, "get_zuttoride_member_info", null);
                    mainActivity.logEvent(tag, "move_loadservice_bikeshop", null);
                    busy = false;
                }
            }
        });
        linearScrollMenu.addView(loadServicesMenu);
        TextView lineZtL = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineZtL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineZtL.setBackgroundColor(Color.rgb(228, 228, 228));
        lineZtL.setLayoutParams(paramsLineZtL);
        lineZtL.setText("");
        linearScrollMenu.addView(lineZtL);


        /*info*/
        TextView title = new TextView(getActivity());
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        title.setText(getResources().getString(R.string.app_search_drawer_info));
        title.setPadding(0,30*u,0,10*u);
        title.setTextSize(13);
        title.setTextColor(Color.rgb(34, 34, 34));
        title.setTypeface(null, Typeface.BOLD);
        linearScrollMenu.addView(title);
        TextView lineFour = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineFour = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineFour.setBackgroundColor(Color.rgb(228, 228, 228));
        lineFour.setLayoutParams(paramsLineFour);
        lineFour.setText("");
        linearScrollMenu.addView(lineFour);

        //use
        TextView howToUse = new TextView(getActivity());
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.gravity = Gravity.LEFT;
        howToUse.setLayoutParams(llp3);
        howToUse.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        howToUse.setPadding(20*u,15*u,0,15*u);
        howToUse.setBackgroundColor(Color.WHITE);
        howToUse.setTextSize(14);
        howToUse.setTextColor(Color.rgb(34, 34, 34));
        // Sends its event through mainActivity.sendEvent rather than listener, and does so before
        // closing the drawer.
        howToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                mainActivity.sendEvent(tag, "move_guide_omise_search_fragment", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        linearScrollMenu.addView(howToUse);
        TextView lineFive = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineFive = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineFive.setBackgroundColor(Color.rgb(228, 228, 228));
        lineFive.setLayoutParams(paramsLineFive);
        lineFive.setText("");
        linearScrollMenu.addView(lineFive);

        //question
        TextView question = new TextView(getActivity());
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp4.gravity = Gravity.LEFT;
        question.setLayoutParams(llp4);
        question.setText(getResources().getString(R.string.app_search_drawer_question));
        question.setPadding(20*u,15*u,0,15*u);
        question.setBackgroundColor(Color.WHITE);
        question.setTextSize(14);
        question.setTextColor(Color.rgb(34, 34, 34));
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                drawerLayout.closeDrawer(Gravity.LEFT);
                mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_qa_url));
            }
        });
        linearScrollMenu.addView(question);

        TextView lineQa = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineQa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineQa.setBackgroundColor(Color.rgb(228, 228, 228));
        lineQa.setLayoutParams(paramsLineQa);
        lineQa.setText("");
        linearScrollMenu.addView(lineQa);

        //ask
        TextView ask = new TextView(getActivity());
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp5.gravity = Gravity.LEFT;
        ask.setLayoutParams(llp5);
        ask.setText(getResources().getString(R.string.bikeshop_drawer_qa));
        ask.setPadding(20*u,15*u,0,15*u);
        ask.setBackgroundColor(Color.WHITE);
        ask.setTextSize(14);
        ask.setTextColor(Color.rgb(34, 34, 34));
        // The Bundle carries IS_APP_OMISE_SEARCH = true with the move_contact log event. busy is
        // cleared at the end of the handler.
        ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                Bundle params = new Bundle();
                params.putBoolean("IS_APP_OMISE_SEARCH",true);
                mainActivity.logEvent(tag, "move_contact", params);
                drawerLayout.closeDrawer(Gravity.LEFT);
                busy = false;
            }
        });
        linearScrollMenu.addView(ask);

        // Despite its name, this view is another one-u divider, not a policy entry.
        TextView policy = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        policy.setBackgroundColor(Color.rgb(228, 228, 228));
        policy.setLayoutParams(params);
        policy.setText("");
        linearScrollMenu.addView(policy);

        //プライバシーポリシー
        TextView privacy = new TextView(getActivity());
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp6.gravity = Gravity.LEFT;
        privacy.setLayoutParams(llp6);
        privacy.setText(getResources().getString(R.string.bikeshop_drawer_policy));
        privacy.setPadding(20*u,15*u,0,15*u);
        privacy.setBackgroundColor(Color.WHITE);
        privacy.setTextSize(14);
        privacy.setTextColor(Color.rgb(34, 34, 34));
        // Returns early while busy is set, but does not set the flag itself before opening the
        // privacy URL.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                drawerLayout.closeDrawer(Gravity.LEFT);
                mainActivity.moveOmiseSearch(getResources().getString(R.string.bikeshop_zt_privacy_url));
            }
        });
        linearScrollMenu.addView(privacy);
        TextView lineSix = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineSix = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineSix.setBackgroundColor(Color.rgb(228, 228, 228));
        lineSix.setLayoutParams(paramsLineSix);
        lineSix.setText("");
        linearScrollMenu.addView(lineSix);


        /*setting*/
        TextView setting = new TextView(getActivity());
        setting.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setting.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        setting.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        setting.setPadding(0,30*u,0,10*u);
        setting.setTextSize(13);
        setting.setTextColor(Color.rgb(34, 34, 34));
        setting.setTypeface(null, Typeface.BOLD);
        linearScrollMenu.addView(setting);

        TextView lineSeven = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineSeven = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineSeven.setBackgroundColor(Color.rgb(228, 228, 228));
        lineSeven.setLayoutParams(paramsLineSeven);
        lineSeven.setText("");
        linearScrollMenu.addView(lineSeven);

        TextView mailSetting = new TextView(getActivity());
        LinearLayout.LayoutParams llp8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp8.gravity = Gravity.LEFT;
        mailSetting.setLayoutParams(llp8);
        mailSetting.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        mailSetting.setPadding(20*u,15*u,0,15*u);
        mailSetting.setBackgroundColor(Color.WHITE);
        mailSetting.setTextSize(14);
        mailSetting.setTextColor(Color.rgb(34, 34, 34));
        // Logs send_code_omise_search, closes the drawer and clears busy again within the same
        // tap.
        mailSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                busy = true;
                mainActivity.logEvent(tag,"send_code_omise_search",null);
                drawerLayout.closeDrawer(Gravity.LEFT);
                busy = false;
            }
        });
        linearScrollMenu.addView(mailSetting);
        TextView lineEight = new TextView(getActivity());
        LinearLayout.LayoutParams paramsLineEight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * u);
        lineEight.setBackgroundColor(Color.rgb(228, 228, 228));
        lineEight.setLayoutParams(paramsLineEight);
        lineEight.setText("");
        linearScrollMenu.addView(lineEight);

        //margin
        FrameLayout margin = new FrameLayout(getActivity());
        // An empty block 80 * u tall ends the menu, leaving blank space below the last divider.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80*u);
        margin.setLayoutParams(linearLayoutParams);
        linearScrollMenu.addView(margin);

    }

    /**
     * Adds nothing beyond the parent's onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the container app id and its stored language, then initialises the app folders
        // before super.onCreateView runs, so the parent's view creation happens after that setup.
        String containerAppId = AppConfig.getInstance().getContainerAppId();
        String language = SessionPrefs.getInstance(getContext()).getLanguage(containerAppId);
        mainActivity.initAppFolders(containerAppId, language);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // fragmentActive is cleared here and set again in onResume, so it tracks whether this
        // fragment's view is live.
        super.onDestroyView();
        mainActivity.fragmentActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom menu may be absent. In that case its icon and action setup are skipped, but
        // fragmentActive is still set to true.
        if (mainActivity.bottomMenuFragment != null) {
            mainActivity.bottomMenuFragment.setRightIcon(5);
            mainActivity.bottomMenuFragment.setRightAction(5);
        }
        mainActivity.fragmentActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        super.run();
    }

}
