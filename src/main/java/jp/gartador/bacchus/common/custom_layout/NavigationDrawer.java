/*
 * Builds a side navigation drawer as a LinearLayout. Menu entries are strings such as "MEMBER,",
 * taken from fields of the hosting RootActivityImpl and from static app customization, and each
 * entry becomes a NavigationButton row. attachTo runs the build in a fixed order: rebuildMenu,
 * buildFooterItems, removeDuplicateItems and moveMemberItem, then it adds a ListView and a
 * background filler to the given parent. menuItems is shared state, and DrawerAdapter takes its
 * row count from it, so it must stay aligned with the adapter's DrawerItem list. refreshBadges
 * loads the per-user badge sets that getView draws, and release drops the held references.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are NavigationButton views; a click listener set on this layout is forwarded to those
 * buttons rather than kept on the layout itself.
 */
@SuppressLint("InflateParams")
public class NavigationDrawer extends LinearLayout {
    private Context context;
    private RootActivityImpl activity;
    private Resources resources;
    /**
     * Created on the first attachTo and reused by later calls; refreshBadges and release act on it
     * only when it is non-null.
     */
    private ListView listView;
    /**
     * Ordered entry strings. Each method that rebuilds this list assigns a new instance.
     * DrawerAdapter.getCount reads its size, so it must hold exactly one entry per DrawerItem.
     */
    private ArrayList<String> menuItems;
    /**
     * Five footer entries in footer order, rebuilt by each attachTo and read only by
     * indexOfFooterItem.
     */
    private ArrayList<String> footerItems;
    DrawerAdapter adapter;
    /**
     * Chooses between the member and non-member menu layouts in rebuildMenu; it is fixed at
     * construction from activity.memberModeEnabled.
     */
    private boolean memberMode = true;
    /**
     * Per-user badge sets loaded by refreshBadges; while this is null, every row shows no badge.
     */
    UserResource badgeCounts = null;
    /**
     * Set through the overridden setOnClickListener and handed to each row button when that row's
     * view is first inflated.
     */
    private View.OnClickListener clickListener;

    public NavigationDrawer(Context context) {
        super(context);
        this.context = context;
        // The cast throws ClassCastException unless the context is a RootActivityImpl, and every
        // later method relies on this activity for menu strings, flags and scaling factors.
        this.activity = (RootActivityImpl) context;
        this.resources = context.getResources();
        if (!activity.memberModeEnabled) {
            this.memberMode = false;
        }
    }

    /**
     * Sets the button's label and target from the entry at position; called only for newly
     * inflated rows, before the click listener is attached.
     */
    private void bindItem(int position,NavigationButton button) {
        button.setNavigation(this.menuItems.get(position), NavigationButton.NavigationType.NAVIGATION_DRAWER);
    }

    /**
     * Reconfigures a possibly recycled button for the entry at position, then replaces its icons
     * with the row's own copies, so a reused view does not keep the previous row's images.
     */
    private void bindItemWithIcons(int position,NavigationButton button, Drawable on, Drawable off) {
        button.configure(this.menuItems.get(position), NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
        button.setImages(on, off);
    }

    /**
     * Removes a trailing "true" flag, in any case, but keeps the comma. For "MEMBER,true", idx is
     * 7 and the result is "MEMBER,". "COUPON," has an empty tail and is returned unchanged. With
     * no comma, idx is 0 and the whole string is treated as the tail.
     */
    private String stripTrueFlag(String item) {
        int idx = item.lastIndexOf(",") + 1;
        String val2 = item.substring(idx);
        if(!val2.isEmpty()){
            if(val2.toLowerCase().equals("true")){
                return item.substring(0, idx);
            }
        }
        return item;
    }

    /**
     * The position argument is not used. Without a listener the button is left without one.
     * Because this runs only for newly inflated rows, a listener set later reaches only rows
     * created afterwards.
     */
    private void attachClickListener(int position,NavigationButton button) {
        if(clickListener != null){
            button.setOnClickListener(clickListener);
        }
    }

    /**
     * Rebuilds the list from activity.footerMenuItem1 through footerMenuItem5, so list indices 0
     * to 4 match those fields; these are the indices indexOfFooterItem returns.
     */
    private void buildFooterItems() {
        if(this.footerItems != null){
            this.footerItems.clear();
            this.footerItems = null;
        }
        footerItems = new ArrayList<>();
        footerItems.add(activity.footerMenuItem1);
        footerItems.add(activity.footerMenuItem2);
        footerItems.add(activity.footerMenuItem3);
        footerItems.add(activity.footerMenuItem4);
        footerItems.add(activity.footerMenuItem5);
    }

    /**
     * Moves the first entry containing "MEMBER," to loadedAppCustomize.memberIndex; does nothing when
     * moving is disabled, the position is 1 or negative, or no member entry exists.
     */
    private void moveMemberItem(){
        /*会員カードを移動させるか*/
        if(!RootActivityImpl.loadedAppSettings.isMemberMovable()){
            return;
        }
        /*配置位置が1または負の場合は移動しない*/
        if((RootActivityImpl.loadedAppCustomize.memberIndex == 1) || (RootActivityImpl.loadedAppCustomize.memberIndex < 0)){
            return;
        }

        // memberIndex 0 passes the checks above and places the entry first. Only the first entry
        // containing "MEMBER," is moved; "MEACA," and "MYPAGE," entries never match.
        String memberStr = null;
        // max is read before the member entry is removed, so it is the original length, and the
        // rebuilt list keeps that length.
        int max = menuItems.size();
        for(int i=0;i<max;i++){
            if(menuItems.get(i).contains("MEMBER,")){
                memberStr = menuItems.get(i);
                menuItems.remove(i);
                break;
            }
        }
        if(memberStr == null){
            //メンバーページがない場合
            return;
        }

        // A memberIndex past the last original position, for example 6 with five items, puts the
        // entry back at the end instead.
        if(max - 1 < RootActivityImpl.loadedAppCustomize.memberIndex) {
            //アイテム数が結びつく場所がない場合
            menuItems.add(memberStr);
            return;
        }

        ArrayList<String> reordered = new ArrayList<>();
        int count = 0;
        // Rebuilds a list of the original length with the member entry at memberIndex and the
        // other items shifted in order; with four items and position 2, A,M,B,C becomes A,B,M,C.
        for(int i=0;i<max;i++){
            if(i == RootActivityImpl.loadedAppCustomize.memberIndex){
                reordered.add(memberStr);
            }else{
                reordered.add(menuItems.get(count));
                count++;
            }
        }

        if (menuItems != null && menuItems.size()>0) {
            menuItems.clear();
            menuItems = null;
        }

        menuItems = new ArrayList<>(reordered);
    }

    /**
     * Finds a button's footer slot. For each footer entry it builds a temporary footer-type
     * NavigationButton and compares move targets; web targets must also have an equal linkUrl.
     * Returns the index of the first equal string via indexOf, or -1 when nothing matches or
     * attachTo has not built the footer list yet.
     */
    public int indexOfFooterItem(NavigationButton item) {
        if(this.footerItems != null){
            for (String button : this.footerItems) {
                NavigationButton navigationButton = new NavigationButton(this.context);
                navigationButton.configure(button, NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
                if (navigationButton.moveTarget == item.moveTarget){
                    if(navigationButton.moveTarget != NavigationButton.MoveTarget.MOVE_WEB)
                        return this.footerItems.indexOf(button);
                    else{
                        if(navigationButton.linkUrl.equals(item.linkUrl))
                            return this.footerItems.indexOf(button);
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Fills menuItems from scratch. Without custom menus, the layout depends on memberMode and the
     * isEuApp and isContainerApp flags. With custom menus, it depends on isApp976, isHakujuApp,
     * isGnoteApp and memberMode, and JSON-defined buttons follow. Last, it drops hidden entries
     * and strips a trailing "true" flag.
     */
    public void rebuildMenu() {
        if(this.menuItems != null){
            this.menuItems.clear();
            this.menuItems = null;
        }
        this.menuItems = new ArrayList<>();
        if (!RootActivityImpl.loadedAppCustomize.customMenuEnabled) {
            if (this.memberMode) {
                // EU layout: footerMenuItem1, then the eight euDrawerMenuItem fields with the
                // fixed "COUPON," entry after the third, and footerMenuItem5 last.
                if(activity.isEuApp) {
                    this.menuItems.add(activity.footerMenuItem1);
                    this.menuItems.add(activity.euDrawerMenuItem1);
                    this.menuItems.add(activity.euDrawerMenuItem2);
                    this.menuItems.add(activity.euDrawerMenuItem3);
                    this.menuItems.add("COUPON,");
                    this.menuItems.add(activity.euDrawerMenuItem4);
                    this.menuItems.add(activity.euDrawerMenuItem5);
                    this.menuItems.add(activity.euDrawerMenuItem6);
                    this.menuItems.add(activity.euDrawerMenuItem7);
                    this.menuItems.add(activity.euDrawerMenuItem8);
                    this.menuItems.add(activity.footerMenuItem5);
                } else if(activity.isContainerApp) {
                    this.menuItems.add(activity.footerMenuItem1);
                    // The member-page entry is chosen by isMeacaApp first, then isCtcApp, with
                    // "MEMBER," as the default; of these three, only "MEMBER," can later be moved
                    // by moveMemberItem.
                    if (activity.isMeacaApp) {
                        this.menuItems.add("MEACA,");
                    } else if (activity.isCtcApp) {
                        this.menuItems.add("MYPAGE,");
                    } else {
                        this.menuItems.add("MEMBER,");
                    }
                    this.menuItems.add(activity.drawerMenuItem1);
                    this.menuItems.add(activity.drawerMenuItem2);
                    this.menuItems.add(activity.drawerMenuItem3);
                    this.menuItems.add(activity.footerMenuItem4);
                    this.menuItems.add(activity.drawerMenuItem5);
                    this.menuItems.add(activity.footerMenuItem3);
                    this.menuItems.add(activity.drawerMenuItem4);
                    this.menuItems.add(activity.footerMenuItem2);
                    this.menuItems.add(activity.footerMenuItem5);

                    if (activity.isContainerApp) {
                        //２機能目移行有りの場合
                        if (activity.isOmiseSearchContainer || activity.isOfuroSearchContainer || activity.isBikeShopSearchContainer) {//店舗検索表示
                            this.menuItems.add("OMISE_SEARCH");
                        } else {
                            if (activity.isAppleCarContainer) {
                                this.menuItems.add("APPLE_CAR");
                            } else { //会計アプリ有り(直連動、バーコードのどちらか)
                                if (activity.isOmiseAppContainer || activity.isWagamachiAppContainer) {
                                    this.menuItems.add("SHOPCODE");
                                }

                                if (activity.isOmiseAppContainer) { //直連動有りの場合
                                    this.menuItems.add("OMISEAPP");
                                } else if (activity.isWagamachiAppContainer) { //バーコードありの場合
                                    this.menuItems.add("WAGAMACHIAPP");
                                }
                            }
                        }
                    }
                } else {
                    this.menuItems.add(activity.footerMenuItem1);
                    if (activity.isMeacaApp) {
                        this.menuItems.add("MEACA,");
                    } else if (activity.isCtcApp) {
                        this.menuItems.add("MYPAGE,");
                    } else {
                        this.menuItems.add("MEMBER,");
                    }
                    this.menuItems.add(activity.drawerMenuItem1);
                    this.menuItems.add(activity.drawerMenuItem2);
                    this.menuItems.add(activity.drawerMenuItem3);
                    this.menuItems.add(activity.footerMenuItem4);
                    this.menuItems.add(activity.drawerMenuItem5);
                    this.menuItems.add(activity.footerMenuItem3);
                    this.menuItems.add(activity.drawerMenuItem4);
                    this.menuItems.add(activity.footerMenuItem2);
                    this.menuItems.add(activity.footerMenuItem5);

                }
            } else {
                // Non-member layout: footerMenuItem1 is the only footer field used, and
                // drawerMenuItem5 precedes drawerMenuItem4, as in the member layouts.
                this.menuItems.add(activity.footerMenuItem1);
                if (activity.isMeacaApp) {
                    this.menuItems.add("MEACA,");
                } else if (activity.isCtcApp) {
                    this.menuItems.add("MYPAGE,");
                } else {
                    this.menuItems.add("MEMBER,");
                }
                this.menuItems.add(activity.drawerMenuItem1);
                this.menuItems.add(activity.drawerMenuItem2);
                this.menuItems.add(activity.drawerMenuItem3);
                this.menuItems.add(activity.drawerMenuItem5);
                this.menuItems.add(activity.drawerMenuItem4);
            }
        } else {
            if (activity.isApp976) {
                // C2W and A2W are fixed entries placed between the first and fourth footer
                // entries; footerMenuItem2 and footerMenuItem3 are not used in this layout.
                this.menuItems.add(activity.footerMenuItem1);
                this.menuItems.add("C2W");
                this.menuItems.add("A2W");
                this.menuItems.add(activity.footerMenuItem4);
                this.menuItems.add(activity.footerMenuItem5);
            } else if(activity.isHakujuApp){
                this.menuItems.add(activity.footerMenuItem1);
                this.menuItems.add(activity.footerMenuItem4);
                this.menuItems.add(activity.footerMenuItem3);
                this.menuItems.add(activity.footerMenuItem2);
                this.menuItems.add(activity.footerMenuItem5);
                this.menuItems.add("MAIL_HAKUJU");
            } else if(activity.isGnoteApp){
                // MOVE_LOGOUT_GNOTE sits between footerMenuItem4 and footerMenuItem5; the JSON
                // buttons read below may still be inserted around it.
                this.menuItems.add(activity.footerMenuItem1);
                this.menuItems.add(activity.footerMenuItem2);
                this.menuItems.add(activity.footerMenuItem3);
                this.menuItems.add(activity.footerMenuItem4);
                this.menuItems.add("MOVE_LOGOUT_GNOTE");
                this.menuItems.add(activity.footerMenuItem5);
            } else if (this.memberMode) {
                this.menuItems.add(activity.footerMenuItem1);
                // When appId is "700", no member-page entry is added at all.
                if(!activity.appId.equals("700")){
                    if (activity.isMeacaApp) {
                        this.menuItems.add("MEACA,");
                    } else if (activity.isCtcApp) {
                        this.menuItems.add("MYPAGE,");
                    } else {
                        this.menuItems.add("MEMBER,");
                    }
                }

                this.menuItems.add(activity.footerMenuItem2);
                this.menuItems.add(activity.footerMenuItem3);
                this.menuItems.add(activity.footerMenuItem4);
                this.menuItems.add(activity.footerMenuItem5);

                if (activity.isContainerApp) {
                    //２機能目移行有りの場合
                    if (activity.isOmiseSearchContainer || activity.isOfuroSearchContainer || activity.isBikeShopSearchContainer) {
                        //店舗検索表示
                        this.menuItems.add("OMISE_SEARCH");
                    } else {
                        if (activity.isAppleCarContainer) {
                            this.menuItems.add("APPLE_CAR");
                        } else { //会計アプリ有り(直連動、バーコードのどちらか)
                            if (activity.isOmiseAppContainer || activity.isWagamachiAppContainer) {
                                this.menuItems.add("SHOPCODE");
                            }
                            if (activity.isOmiseAppContainer) { //直連動有りの場合
                                this.menuItems.add("OMISEAPP");
                            } else if (activity.isWagamachiAppContainer) { //バーコードありの場合
                                this.menuItems.add("WAGAMACHIAPP");
                            }
                        }
                    }
                }
            } else {
                // Unlike the member branch, isCtcApp is not checked here, so the entry is either
                // "MEACA," or "MEMBER,".
                this.menuItems.add(activity.footerMenuItem1);
                if (activity.isMeacaApp) {
                    this.menuItems.add("MEACA,");
                } else {
                    this.menuItems.add("MEMBER,");
                }
                this.menuItems.add(activity.footerMenuItem2);
                this.menuItems.add(activity.footerMenuItem3);
                this.menuItems.add(activity.footerMenuItem4);
                this.menuItems.add(activity.footerMenuItem5);

                if (activity.isContainerApp) {
                    if (activity.isOmiseSearchContainer || activity.isOfuroSearchContainer || activity.isBikeShopSearchContainer) {
                        this.menuItems.add("OMISE_SEARCH");
                    } else {
                        if (activity.isAppleCarContainer) {
                            this.menuItems.add("APPLE_CAR");
                        } else { //会計アプリ有り(直連動、バーコードのどちらか)
                            if (activity.isOmiseAppContainer || activity.isWagamachiAppContainer) {
                                this.menuItems.add("SHOPCODE");
                            }
                            if (activity.isOmiseAppContainer) { //直連動有りの場合
                                this.menuItems.add("OMISEAPP");
                            } else if (activity.isWagamachiAppContainer) { //バーコードありの場合
                                this.menuItems.add("WAGAMACHIAPP");
                            }
                        }
                    }
                }
            }

            // Custom buttons are read from the keys button1, button2 and so on, stopping at the
            // first missing key, so a gap ends the scan. Each type is inserted at its
            // drawer_index, which shifts later entries, or appended when the index is at or past
            // the end. With six entries, drawer_index 2 makes the type the third entry, and
            // drawer_index 9 appends it.
            int rowNum = 1;
            // A JSONException, such as a button without drawer_index or type, ends the loop
            // silently and keeps the buttons already inserted.
            try {
                JSONObject custimize = RootActivityImpl.appCustomizeSettings.json;
                while (custimize.has("button" + String.valueOf(rowNum))) {
                    int order = custimize.getJSONObject("button" + String.valueOf(rowNum)).getInt("drawer_index");
                    String type = custimize.getJSONObject("button" + String.valueOf(rowNum)).getString("type");
                    if(order >= menuItems.size()) {
                        this.menuItems.add(type);
                    } else {
                        this.menuItems.add(order, type);
                    }
                    rowNum++;
                }
            } catch (JSONException e) {
            }
        }
        // Filtering runs after the custom inserts, so JSON-defined types follow the same flag and
        // member rules as the fixed entries.
        ArrayList<String> m = new ArrayList<>();
        for(int i = 0 ; i < menuItems.size() ; i ++){
            if(isVisibleItem(this.menuItems.get(i))){
                m.add(stripTrueFlag(menuItems.get(i)));
            }
        }
        menuItems.clear();
        menuItems.addAll(m);
    }
    /**
     * Builds and attaches the drawer. Duplicates are removed only from the visible entries, and
     * the member entry is moved last so that memberIndex counts positions in the final list. Any
     * exception stops the rest silently; if it happens before the final addView calls, menuItems
     * may already be rebuilt while nothing has been added to parent.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachTo(LinearLayout parent) {
        try {
            rebuildMenu();
            buildFooterItems();
            removeDuplicateItems();
            moveMemberItem();
            if(this.listView == null){
                this.listView = new ListView(this.context);
            }

            // アイテムの高さ
            String menu_setting = SessionPrefs.getInstance(this.context.getApplicationContext()).getUrlTemplate() + "drawer_menu_setting.png";
            File file = new File(menu_setting);
            int itemHeight;
            // inJustDecodeBounds makes decodeFile read only the image header, so outHeight gives
            // the pixel height of the image file without allocating a bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            itemHeight = options.outHeight;

            // The same bounds-only read gives the height of the common nav_bar_bg image, which
            // offsets the filler height below.
            String nav_bar_bg = SessionPrefs.getInstance(this.context.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png";
            File file2 = new File(nav_bar_bg);

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file2.getAbsolutePath(), options2);
            int lastHeight = options2.outHeight;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The filler spans the full display width in pixels, and its height is worked out from
            // the full display height rather than the parent's.
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // 画面の高さからアイテムの高さを差し引いた部分を背景で埋める
            // アイテム数に合わせて全体の大きさが決まるようにする
            int itemMargin = itemHeight*menuItems.size() - lastHeight;
            // Worked example: itemHeight 100, six entries and lastHeight 120 give itemMargin 480.
            // On a 1920-pixel screen the filler is then 1440 pixels tall, so a longer menu gets a
            // shorter filler.
            int footerMargin = height - itemMargin;
            LinearLayout.LayoutParams backgroundLayout = new LinearLayout.LayoutParams(
                    width, footerMargin);

            ImageView background = new ImageView(this.context);
            // menuBackgroundColor is expected as "r,g,b" decimal components; a short or non-numeric
            // value throws and the outer catch skips the rest of the setup, adding nothing to the
            // parent.
            List<String> colors = Arrays.asList(RootActivityImpl.menuBackgroundColor.split(","));
            List<String> colors2 = new ArrayList<>(colors);
            // Opacity is parsed before the app check, so an unparsable menuBackgroundOpacity stops
            // the setup even when isApp976 later picks plain white and ignores opacity.
            float alphaValue = Float.parseFloat(RootActivityImpl.menuBackgroundOpacity);
            if (activity.isApp976) {
                background.setBackgroundColor(Color.WHITE);
            } else {
                background.setBackgroundColor(Color.rgb(Integer.parseInt(colors2.get(0)), Integer.parseInt(colors2.get(1)), Integer.parseInt(colors2.get(2))));
                background.setAlpha(alphaValue);
            }
            // Registering a listener makes the filler clickable, so it consumes taps on the empty
            // area instead of letting them pass to views behind the drawer.
            background.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // クリックイベントを無視
                }
            });
            background.setLayoutParams(backgroundLayout);

            // Only scroll state changes force a redraw of the list; onScroll calls do nothing.
            listView.setOnScrollListener(new AbsListView.OnScrollListener(){
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    view.invalidate();
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // A dividerColor of zero means no divider, so a transparent divider of zero height is
            // set instead.
            if(RootActivityImpl.stateStore.dividerColor != 0){
                listView.setDivider(new ColorDrawable(RootActivityImpl.stateStore.dividerColor));
                listView.setDividerHeight(1);
            } else {
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                listView.setDividerHeight(0);
            }
            LinearLayout.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(viewGroupParams);

            // One DrawerItem per entry, with icons taken from a temporary NavigationButton.
            // newDrawable gives each row its own Drawable instances built from the shared constant
            // state, so changes to one row's drawable do not affect other rows.
            List<DrawerItem> menuSlide = new ArrayList<>();
            for(int i = 0 ; i < menuItems.size() ; i++){
                String item = this.menuItems.get(i);
                DrawerItem drawerItem = new DrawerItem();
                NavigationButton button = new NavigationButton(this.context);
                button.setNavigation(item, NavigationButton.NavigationType.NAVIGATION_DRAWER);
                drawerItem.setImageOn(button.getImageOn().getConstantState().newDrawable());
                drawerItem.setImageOff(button.getImageOff().getConstantState().newDrawable());
                menuSlide.add(drawerItem);
            }
            // The resource id 0 is never used for inflation because getView is overridden; the row
            // count comes from menuItems, which has the same length as menuSlide at this point.
            this.adapter = new DrawerAdapter(this.context, 0, menuSlide);
            this.listView.setAdapter(this.adapter);
            // The list is added before the filler, so the filler follows the rows in the parent's
            // child order.
            parent.addView(this.listView);
            parent.addView(background);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns false when the text after the last comma is "false" in any case, for example
     * "NEWS,False"; an entry without a comma is compared as a whole.
     */
    public boolean isVisibleItem(String value){
        boolean ret = true;
        String val2 = value.substring(value.lastIndexOf(",") + 1);
        if( !val2.isEmpty() ){
            if( val2.toLowerCase().equals("false") ){
                ret = false;
            }
        }
        // Any item whose text contains MEMBER is hidden unless showMemberMenuItems is set, regardless of its
        // own flag.
        if( value.contains("MEMBER") && !activity.showMemberMenuItems ){
            ret = false;
        }
        return ret;
    }

    /**
     * Keeps the first entry for each move target and drops the rest, judged by the target a
     * temporary NavigationButton derives from each string. Targets whose getValue is 100 or more
     * are tracked as bit getValue minus 100 of bitFlag2; others are tracked as bit ordinal of
     * bitFlag. MOVE_DRAWER entries are always dropped, and MOVE_MYPAGE entries are always kept.
     */
    public void removeDuplicateItems() {
        ArrayList<String> m = new ArrayList<>();
        long bitFlag = 0;
        long bitFlag2 = 0;
        TreeSet<String> linkUrl = new TreeSet<>();
        NavigationButton button;
        for (String item : this.menuItems) {
            button = new NavigationButton(this.context);
            button.setNavigation(item, NavigationButton.NavigationType.NAVIGATION_DRAWER);
            // ドロワー項目は除外する
            if (button.moveTarget == NavigationButton.MoveTarget.MOVE_DRAWER) {
                continue;
            }
            if (button.moveTarget == NavigationButton.MoveTarget.MOVE_MYPAGE ||
                    button.moveTarget.getValue() >= 100) {

                if(button.moveTarget != NavigationButton.MoveTarget.MOVE_MYPAGE) {

                    // Example: a target with value 103 sets bit 3 of bitFlag2, so a second entry
                    // with value 103 is skipped.
                    long bitNum2 = 1L << (button.moveTarget.getValue() - 100);
                    if ((bitFlag2 & bitNum2) == 0) {
                        bitFlag2 |= bitNum2;
                        m.add(item);
                    }
                    continue;
                }
                m.add(item);
            }
            else {
                long bitNum = 1L << button.moveTarget.ordinal();
                if ((bitFlag & bitNum) == 0) {
                    bitFlag |= bitNum;
                    m.add(item);
                }
                else if (button.moveTarget == NavigationButton.MoveTarget.MOVE_WEB) {
                    if(!linkUrl.contains(button.linkUrl)){
                        m.add(item);
                    }
                }
                // URLs are recorded for every entry handled in this branch, kept or not, and only
                // when non-empty.
                if (button.linkUrl != null && button.linkUrl.length() > 0) {
                    linkUrl.add(button.linkUrl);
                }
            }
        }
        // Clearing before replacing empties any list previously handed out by getMenuItems.
        if (this.menuItems != null && this.menuItems.size()>0) {
            this.menuItems.clear();
            this.menuItems = null;
        }
        this.menuItems = new ArrayList<>(m);
    }

    /**
     * Does nothing unless the current userId is non-null and non-empty. It looks up that user's
     * badge sets, asks the adapter to rebind visible child views when an entry carries a badge
     * type, then calls notifyDataSetChanged so the list rebinds its rows with the new badgeCounts.
     */
    public void refreshBadges() {
        if (RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
            this.badgeCounts = RootActivityImpl.userResource.findChild(RootActivityImpl.userInfo.getUserId());

            if (this.listView != null && this.listView.getAdapter() != null) {
                // head is the adapter position of the first visible row; the size check keeps i +
                // head inside the entry list.
                int head = this.listView.getFirstVisiblePosition();
                for (int i = 0; i < this.menuItems.size(); i++) {
                    NavigationButton button = new NavigationButton(this.context);
                    button.setNavigation(this.menuItems.get(i), NavigationButton.NavigationType.NAVIGATION_DRAWER);
                    if (button.badge != NavigationButton.BadgeType.BADGE_NONE && this.menuItems.size() > i + head) {
                        View view = this.listView.getChildAt(i);
                        this.listView.getAdapter().getView(i + head, view, this.listView);
                    }
                }
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }

    }


    /**
     * Drops the references to the activity, list, adapter, listener and entry lists, and resets
     * the badge data. Afterwards, methods that read activity or context no longer work on this
     * instance.
     */
    public void release() {
        this.context = null;
        this.activity = null;
        this.resources = null;
        if (this.listView != null) {
            this.listView.setOnScrollListener(null);
            // The adapter is detached from the list before being cleared, so clearing it no longer
            // notifies this list.
            this.listView.setAdapter(null);
            this.listView = null;
        }
        if (this.menuItems != null) {
            this.menuItems.clear();
            this.menuItems = null;
        }
        if (this.footerItems != null) {
            this.footerItems.clear();
            this.footerItems = null;
        }
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter = null;
        }
        this.clickListener = null;
        if (this.badgeCounts != null) {
            this.badgeCounts.reset();
            this.badgeCounts = null;
        }
    }
    /**
     * Returns the live list, not a copy; attachTo later assigns a new instance, so callers should
     * fetch it again after a rebuild.
     */
    public ArrayList<String> getMenuItems() {
        return menuItems;
    }

    /**
     * Per-row data: the icon copies made in attachTo and the button created when the row's view is
     * first inflated.
     */
    public class DrawerItem {
        private NavigationButton button;
        private Drawable imageOn;
        private Drawable imageOff;

        public void setImageOn(Drawable imageOn) {
            this.imageOn = imageOn;
        }

        public void setImageOff(Drawable imageOff) {
            this.imageOff = imageOff;
        }
    }

    /**
     * Each row is a NavigationButton placed in the drawer_cell_frame of an inflated drawer_layout,
     * with a badge TextView drawn over it.
     */
    public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        private LayoutInflater inflater;

        public DrawerAdapter(Context context, int resId, List<DrawerItem> items) {
            super(context, resId, items);
            // The string is the system service name for LayoutInflater, the value of
            // Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            // Counts menuItems rather than the adapter's own item list, so it returns 0 once
            // release has set menuItems to null.
            return NavigationDrawer.this.menuItems != null?NavigationDrawer.this.menuItems.size():0;
        }
        @SuppressLint("ViewTag")
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            DrawerItem drawerItem = this.getItem(position);
            if(convertView == null) {
                convertView = this.inflater.inflate(R.layout.drawer_layout, (ViewGroup)null);
                FrameLayout frame = (FrameLayout) convertView.findViewById(R.id.drawer_cell_frame);
                // The button is stored on this position's DrawerItem; when the view is recycled
                // for another position, the button is found by its tag instead.
                drawerItem.button = new NavigationButton(NavigationDrawer.this.context);
                drawerItem.button.setTag("NavigationButton");
                drawerItem.button.setId(position);
                frame.addView(drawerItem.button);
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                drawerItem.button.setLayoutParams(params);
                bindItem(position, drawerItem.button);
                attachClickListener(position, drawerItem.button);
            }
            NavigationButton button = (NavigationButton)convertView.findViewWithTag("NavigationButton");
            bindItemWithIcons(position, button, drawerItem.imageOn, drawerItem.imageOff);
            // Only when getTouchX returns exactly 480 is the button height fixed at 41.666dp; at a
            // density of 3.0 that is 124.998, and the cast gives 124 pixels.
            if(activity.getTouchX() == 480) {
                int buttonHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41.666f, resources.getDisplayMetrics());
                FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)button.getLayoutParams();
                buttonParams.height = buttonHeight;
                button.setLayoutParams(buttonParams);
            }

            // IDが未登録の場合は、アイコン表示のみバッジの表示は行わない
            String userId = SessionPrefs.getInstance(this.getContext()).getUserId(activity.appId);
            if(userId.equals("")){
                return convertView;
            }


            TextView text = (TextView)convertView.findViewById(R.id.textView1);
            // The badge is hidden at the start of each bind and brought in front of the button, so
            // it draws on top when shown.
            text.bringToFront();
            text.setVisibility(View.INVISIBLE);

            Set<String> badge = null;
            int count = 0;
            if (button.badge == NavigationButton.BadgeType.BADGE_COUPON) {
                if (NavigationDrawer.this.badgeCounts != null && NavigationDrawer.this.badgeCounts.coupons != null) {
                    badge = NavigationDrawer.this.badgeCounts.coupons;
                    count = badge.size();
                }
            } else if (button.badge == NavigationButton.BadgeType.BADGE_NEWS) {
                if (NavigationDrawer.this.badgeCounts != null && NavigationDrawer.this.badgeCounts.news != null) {
                    badge = NavigationDrawer.this.badgeCounts.news;
                    count = badge.size();
                }
            } else if (button.badge == NavigationButton.BadgeType.BADGE_TIMELINE){
                if (NavigationDrawer.this.badgeCounts != null && NavigationDrawer.this.badgeCounts.timelines != null) {
                    badge = NavigationDrawer.this.badgeCounts.timelines;
                    count = badge.size();
                }
            } else if (button.badge == NavigationButton.BadgeType.BADGE_STAMP) {
                if (NavigationDrawer.this.badgeCounts != null && NavigationDrawer.this.badgeCounts.stamps != null) {
                    // Stamps never report a number: any non-empty set counts as 1, which shows
                    // "NEW" below.
                    count = NavigationDrawer.this.badgeCounts.stamps.size()>0&&NavigationDrawer.this.badgeCounts.stamps.size()>0?1:0;
                }
            } else if (button.badge == NavigationButton.BadgeType.BADGE_TICKET) {
                if (NavigationDrawer.this.badgeCounts != null && NavigationDrawer.this.badgeCounts.tickets != null) {
                    badge = NavigationDrawer.this.badgeCounts.tickets;
                    count = badge.size();
                }
            }
            // Badge margin and text size scale with getAccelX. At density 2.0 and accelX 1.5, the
            // 20dp offset is 40 pixels and the right margin 60; the text size becomes 18 in sp,
            // the unit setTextSize(float) uses.
            float offest = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, NavigationDrawer.this.resources.getDisplayMetrics());
            int right = (int)(offest * NavigationDrawer.this.activity.getAccelX());
            text.setTextSize(12.0F * NavigationDrawer.this.activity.getAccelX());
            // Badgeの数字がない場合は表示しない
            if (count == 0) {
                text.setVisibility(View.INVISIBLE);
            } else {
                String newVal;
                // Counts 2 to 9 get a fixed square box of 21dp times accelX. A count of 1 shows
                // "NEW", and 10 or more show the number, both in a wrap-content box; for example,
                // 12 shows "12".
                if (1 < count && count < 10) {
                    int params = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21.0F, NavigationDrawer.this.resources.getDisplayMetrics()) * NavigationDrawer.this.activity.getAccelX());
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(params, params);
                    badgeParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    badgeParams.rightMargin = right;
                    text.setLayoutParams(badgeParams);
                    newVal = String.valueOf(count);
                } else {
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    badgeParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    badgeParams.rightMargin = right;
                    text.setLayoutParams(badgeParams);
                    newVal = "NEW";
                    if (count != 1) {
                        newVal = String.valueOf(count);
                    }
                }
                text.setText(newVal);
            }

            // Shows the badge only for a non-zero count, undoing the hide applied earlier in this
            // bind.
            if (count != 0) {
                text.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Does not call super, so the listener is stored for the row buttons and never set on this
     * layout itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l){
        this.clickListener = l;
    }
}
