/*
 * Builds the five-tab bottom navigation bar and keeps its badge counts. onCreateView inflates the
 * layout once; setupLayout then loads the background image and, for each tab index 0 to 4 (home,
 * coupon, access, menu, setting), runs setupTab, bindTab and applyTopMargin on its frame.
 * setupBadges calls updateBadge for each index, and each call posts a Runnable on a shared Handler
 * that waits for the activity's resources and then fills that tab's badge from userResource. Tab
 * taps go through selectAll and deselectTab and then to listener.openPage. onDestroy clears
 * pending runnables, views and tab buttons.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.storage.SessionPrefs;

public class FooterFragment extends AbstractCommonFragment {
    LinearLayout footerLayout;
    RootActivityImpl activity;
    Resources resources;

    boolean isMember;

    Bundle clickArgs;

    /**
     * Created in setupLayout and nulled in onDestroy; selectAll and deselectTab touch them only
     * while footerLayout is non-null.
     */
    NavigationButton accessTab, couponTab, menuTab, homeTab, settingTab;

    int selectedIndex = 0;

    /**
     * Pixel value of 3 plus appSettings.footerOffsetDp dp, set in setupLayout.
     */
    int footerOffset = 0;
    /**
     * Height in pixels of the scaled background bitmap; it stays 0 if the image could not be
     * decoded.
     */
    float footerHeight = 0;

    /**
     * Refers only to the runnable from the latest updateBadge call, and onDestroy uses it as the
     * sign that the handler needs clearing.
     */
    Runnable badgeUpdater;
    Handler handler;

    /**
     * Schedules nothing unless a user id exists and is non-empty, resources is set, the prefs file
     * named prefKey_appId holds "INSTALL_END" under "INSTALL_TAG_" plus appId, and the badge view
     * is found. Otherwise it reads the badge type from the tab for idx and posts a runnable after
     * 500 ms.
     */
    private void updateBadge(final int id, final int idx) {

        this.activity = (RootActivityImpl)getActivity();
        if(this.activity.userInfo.getUserId() == null || this.activity.userInfo.equals("")) return;
        if(resources == null) return;
        String pref_key = AppConfig.getInstance().getPrefKey()+ "_" + this.activity.appId;
        SharedPreferences prefs = getActivity().getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        String install_end = prefs.getString("INSTALL_TAG_" + this.activity.appId, "");
        if(!install_end.equals("INSTALL_END")) return;
        if(this.activity.userInfo.getUserId().equals("")) return;

        final TextView badge = (TextView) footerLayout.findViewById(id);
        if(badge == null) return;

        // Indexes follow setupLayout's order, and any index outside 0 to 4 falls back to the menu
        // tab.
        NavigationButton button = homeTab;
        switch(idx) {
            case 0:
                button = homeTab;
                break;
            case 1:
                button = couponTab;
                break;
            case 2:
                button = accessTab;
                break;
            case 3:
                button = menuTab;
                break;
            case 4:
                button = settingTab;
                break;
            default:
                button = menuTab;
                break;
        }
        final NavigationButton.BadgeType badgeType = button.badge;
        // All calls share one handler, so onDestroy can remove every runnable posted on it.
        if(handler == null) handler = new Handler();
        badgeUpdater = new Runnable() {
            @Override
            public void run() {
                // Until resourceLoaded is true the runnable re-posts itself every 200 ms, so the
                // badge fills in once resources arrive.
                if(activity==null || activity.resourceLoaded == false) {
                    handler.postDelayed(this, 200);
                    return;
                }
                UserResource userData = RootActivityImpl.userResource.findChild(activity.userInfo.getUserId());
                int count = 0;
                // Coupon, news, timeline and ticket badges show their list size, and the stamp
                // badge shows 1 when any stamp exists and 0 otherwise; a missing user or list
                // leaves 0.
                if(userData != null) {
                    if (badgeType == NavigationButton.BadgeType.BADGE_COUPON && userData.coupons != null) {
                        count = userData.coupons == null ? 0: userData.coupons.size();
                    } else if (badgeType == NavigationButton.BadgeType.BADGE_NEWS && userData.news != null) {
                        count = userData.news == null ? 0: userData.news.size();
                    } else if (badgeType == NavigationButton.BadgeType.BADGE_TIMELINE && userData.timelines != null) {
                        count = userData.timelines == null ? 0: userData.timelines.size();
                    } else if (badgeType == NavigationButton.BadgeType.BADGE_STAMP) {
                        if (userData.stamps != null) {
                            count = (userData.stamps.size() > 0) && (userData.stamps.size() > 0) ? 1 : 0;
                        }
                    } else if (badgeType == NavigationButton.BadgeType.BADGE_TICKET && userData.tickets != null) {
                        count = userData.tickets == null ? 0: userData.tickets.size();
                    }
                }

                int marginDp = 40;
                int badgeTextSize = 11;
                // The margin is 40 dp scaled by getAccelX(); at density 2 and getAccelX() 1 that
                // is 80 px left and 26 px top.
                int marginPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, resources.getDisplayMetrics()) * activity.getAccelX());
                int scaledTextSize = (int) (activity.getAccelX() * badgeTextSize);
                badge.setTextSize(scaledTextSize);

                // Counts 1 to 9 get a fixed 21 dp square (42 px at density 2), while 0 and 10 or
                // more wrap their text so wider numbers fit.
                if(count > 0 && count < 10) {
                    int sizeDp  = 21;
                    int sizePx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, resources.getDisplayMetrics()) * activity.getAccelX());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( sizePx, sizePx);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.setMargins(marginPx, marginPx/3 , 0, 0);
                    badge.setLayoutParams(params);
                }else{
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.setMargins(marginPx, marginPx/3 , 0, 0);
                    badge.setLayoutParams(params);
                }

                badge.setText(String.valueOf(count));

                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                if(count != 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                // Drops any repeat of this runnable still queued, so each post fills the badge
                // once.
                handler.removeCallbacks(this);
            }
        };

        handler.postDelayed(badgeUpdater, 500);

        footerLayout.invalidate();
    }

    /**
     * Looks up the page id and badge for idx, gives the button its footer navigation and adds it
     * bottom-centred. Its top margin is getAccelY() times getAccelX() times 18, or times 25 when
     * the theme id is "13"; at a product of 1.5 that is 27 or 37 px.
     */
    private void setupTab(FrameLayout layout, NavigationButton button, int idx) {
        String pageId = "";

        if(resources == null) return;
        TextView badge = null;

        switch(idx) {
            case 0:
                pageId = this.activity.appSettings.homeNavigation;
                badge = (TextView) footerLayout.findViewById(R.id.navi_badge1);
                break;
            case 1:
                pageId = this.activity.appSettings.couponNavigation;
                // When the service is stopped, the coupon and access tabs use these fixed page ids
                // instead of the app settings.
                if(this.activity.serviceStopped) {
                    pageId = "C2W,";
                }
                badge = (TextView) footerLayout.findViewById(R.id.navi_badge2);
                break;
            case 2:
                pageId = this.activity.appSettings.accessNavigation;
                if(this.activity.serviceStopped) {
                    pageId = "A2W,";
                }
                badge = (TextView) footerLayout.findViewById(R.id.navi_badge3);
                break;
            case 3:
                pageId = this.activity.appSettings.menuNavigation;
                badge = (TextView) footerLayout.findViewById(R.id.navi_badge4);
                break;
            case 4:
                pageId = this.activity.appSettings.settingNavigation;
                badge = (TextView) footerLayout.findViewById(R.id.navi_badge5);
                break;
        }

        button.setNavigation(pageId, NavigationButton.NavigationType.NAVIGATION_FOOTER);

        float accel = this.activity.getAccelY()*this.activity.getAccelX();
        // アイコンの位置を変更
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        float bottom_margin = 18.0f;
        SessionPrefs prefs = SessionPrefs.getInstance(activity);
        if(prefs.getThemeId(activity.appId).equals("13")) {
            bottom_margin = 25.0f;
        }
        layoutParams.setMargins(0, (int)(accel * bottom_margin), 0, 0);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(layoutParams);

        layout.addView(button);
        // Brought to front after the button is added, so the newly added button does not cover the
        // badge.
        badge.bringToFront();
        layout.requestLayout();
    }

    private void setupLayout() {
        File file;

        // The stored directory is joined to the file name with no separator, so it has to end with
        // one.
        String appDirectory = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon();
        file = new File(appDirectory + "tab_bar_bg.png");
        // decodeFile returns null if the image is missing; the background and height are then
        // left unset.
        Bitmap map = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(map != null) {
            // Scaled by getAccelX() only when that is not 1; the resulting bitmap height sets both
            // the footer's layout height and footerHeight.
            if(this.activity.getAccelX() != 1.0f)
                map = CommonUtils.scaleBitmap(map, this.activity.getAccelX()*map.getWidth(), this.activity.getAccelX()*map.getHeight());
            BitmapDrawable drawable = new BitmapDrawable(getResources(), map);

            footerLayout.setBackgroundDrawable(drawable);
            footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, map.getHeight()));
            footerHeight = map.getHeight();
        }
        footerLayout.setGravity(Gravity.CENTER);

        // For example, footerOffsetDp 2 at density 3 gives (3 + 2) * 3 = 15 px; the dp setting is
        // truncated to int before the 3 is added.
        footerOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3+(int)this.activity.appSettings.footerOffsetDp, getActivity().getResources().getDisplayMetrics());

        FrameLayout home_frame = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
        homeTab = new NavigationButton(getActivity());
        // Each tab is set up, then bound, then given its top margin; the margin replaces the
        // frame's layout params and is skipped when footerTabMargin is 0.
        setupTab(home_frame, homeTab, 0);
        bindTab(home_frame, homeTab, 0);
        applyTopMargin(home_frame);

        FrameLayout coupon_frame = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
        couponTab = new NavigationButton(getActivity());
        setupTab(coupon_frame, couponTab, 1);
        bindTab(coupon_frame, couponTab, 1);
        applyTopMargin(coupon_frame);

        FrameLayout access_frame = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
        accessTab = new NavigationButton(getActivity());
        setupTab(access_frame, accessTab, 2);
        bindTab(access_frame, accessTab, 2);
        applyTopMargin(access_frame);

        FrameLayout menu_frame = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
        menuTab = new NavigationButton(getActivity());
        setupTab(menu_frame, menuTab, 3);
        bindTab(menu_frame, menuTab, 3);
        applyTopMargin(menu_frame);

        FrameLayout setting_frame = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
        settingTab = new NavigationButton(getActivity());
        setupTab(setting_frame, settingTab, 4);
        bindTab(setting_frame, settingTab, 4);
        applyTopMargin(setting_frame);
    }

    /**
     * Marks all five tabs selected; deselectTab uses this as a reset before clearing one.
     */
    public void selectAll() {
        if(footerLayout==null) return;

        homeTab.setSelected(true);
        couponTab.setSelected(true);
        accessTab.setSelected(true);
        menuTab.setSelected(true);
        settingTab.setSelected(true);
    }

    /**
     * Leaves only the tab at index with setSelected(false); an index outside 0 to 4 leaves all
     * five selected.
     */
    public void deselectTab(int index) {
        if(footerLayout==null) return;

        selectAll();
        switch(index) {
            case 0:
                homeTab.setSelected(false);
                break;
            case 1:
                couponTab.setSelected(false);
                break;
            case 2:
                accessTab.setSelected(false);
                break;
            case 3:
                menuTab.setSelected(false);
                break;
            case 4:
                settingTab.setSelected(false);
                break;
        }
    }

    /**
     * Replaces the frame's params with weight-1 LinearLayout params that carry footerTabMargin as
     * the top margin; with a margin of 0 the frame keeps its existing params.
     */
    public void applyTopMargin(FrameLayout frame) {
        int margin = (int) activity.appSettings.footerTabMargin;
        if (margin == 0) return;
 		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.topMargin = margin;
        frame.setLayoutParams(layoutParams);
    }

    public void bindTab(FrameLayout frame, NavigationButton button, final int index) {
        // Taps are handled by the button, not by the frame.
        frame.setOnClickListener(null);

        // A new Bundle is made on each call, so after setupLayout clickArgs holds the state built
        // for the last tab. "memberToShop" is set to false only for index 2 for a member, while no
        // download is running and neither point nor service is stopped.
        clickArgs = new Bundle();
        if(!activity.downloadInProgress) {
            if(!activity.pointStopped && !activity.serviceStopped) {
                if(index == 2 && isMember) {
                    clickArgs.putBoolean("memberToShop", false);
                }
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while couponDisplayed is true. Otherwise the left drawer is
                // closed, the tapped tab becomes the only deselected one, and the page opens under
                // this fragment's tag.
                if(activity.couponDisplayed)
                    return;
                selectAll();
                NavigationButton selected = (NavigationButton) v;

                if(activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    activity.drawerLayout.closeDrawer(Gravity.LEFT);
                }
                deselectTab(index);
                listener.openPage(tag, selected);
            }
        });
    }



    public void setFooterVisible(boolean visible) {
        if(footerLayout == null)return;
        // INVISIBLE keeps the footer's space, so the content above it does not move.
        footerLayout.setVisibility(visible ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
    }

    public void setupBadges() {
        // Index i maps to navi_badge1 through navi_badge5, in the same tab order setupLayout uses.
        for(int i = 0; i < 5; i++) {
            int id = 0;
            switch(i) {
                case 0:
                    id = R.id.navi_badge1;
                    break;
                case 1:
                    id = R.id.navi_badge2;
                    break;
                case 2:
                    id = R.id.navi_badge3;
                    break;
                case 3:
                    id = R.id.navi_badge4;
                    break;
                case 4:
                    id = R.id.navi_badge5;
                    break;
            }
            updateBadge(id, i);
        }
    }

    public float getFooterHeight() {
        return footerHeight;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the tag that bindTab passes to listener.openPage.
        tag = "FooterFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on first creation, or after state restore when footerLayout is null.
        if(savedInstanceState == null || footerLayout == null) {
            footerLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);
            // isMember is read once here, before setupLayout runs bindTab, which uses it.
            isMember = RootActivityImpl.userInfo.isMember();
            this.activity = (RootActivityImpl) getActivity();

            resources = getActivity().getResources();

            setupLayout();
            setupBadges();
        }

        return footerLayout;
    }

    @Override
    public void onDestroy() {
        // Releases the background and child views first, then the activity and resource
        // references; later, each tab is reset before its reference is dropped.
        if(footerLayout != null) {
            footerLayout.setBackground(null);
            footerLayout.removeAllViews();
            footerLayout = null;
        }
        activity = null;
        resources = null;
        clickArgs = null;
        // Removes every runnable posted by updateBadge on the shared handler.
        if(badgeUpdater != null) {
            handler.removeCallbacksAndMessages(null);
            badgeUpdater = null;
        }

        if(homeTab != null) {
            homeTab.reset();
            homeTab = null;
        }
        if(couponTab != null) {
            couponTab.reset();
            couponTab = null;
        }
        if(accessTab != null) {
            accessTab.reset();
            accessTab = null;
        }
        if(menuTab != null) {
            menuTab.reset();
            menuTab = null;
        }
        if(settingTab != null) {
            settingTab.reset();
            settingTab = null;
        }

        super.onDestroy();
    }

}
