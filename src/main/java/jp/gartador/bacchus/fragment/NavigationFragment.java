/*
 * Builds and drives the top navigation bar: a background image, a shop logo or shop-name text in
 * the centre, left and right icon buttons, and two count badges. onCreateView inflates the layout
 * once, reads the bar background from local storage, and starts an asynchronous logo load whose
 * result arrives in onImageReady. Callers then pick images through setLeftIcon, setRightIcon or
 * setSideIcon and click handling through the matching action setters, and every tap is forwarded
 * to the shared listener with this fragment's tag. Each icon setter first calls updateSizes,
 * because it lays out its button from the size fields that method writes. refreshBadges reads the
 * icon and state fields that those setters record.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class NavigationFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback {

    /**
     * Bar height in pixels. It stays 0 until onCreateView multiplies the background bitmap's
     * height by root.touchStartY, and getBarHeight returns it unchanged.
     */
    int barHeight = 0;
    /**
     * Last left image chosen through setLeftIcon, or -1 when none. setSideIcon sets it back to -1
     * when it takes over the left side. refreshBadges treats 0, the menu image, as a left icon
     * that may carry a badge.
     */
    int leftIconType;
    int rightIconType;
    /**
     * Last image chosen through setSideIcon for each side, or -1 when none. Only the value 1, the
     * menu image in setSideIcon, lets refreshBadges show that side's badge.
     */
    int leftState;
    int rightState;
    FrameLayout navigationBar;
    Button leftButton;
    Button rightButton;
    /**
     * Built once in onCreateView and kept, so setNavigationVisible(true) can put it back after
     * hiding has removed the bar's background.
     */
    Drawable barBackground;
    TextView messageView;
    ImageView logoView;
    Resources resources;
    DisplayMetrics displayMetrics;
    RootActivityImpl root;
    /**
     * Looked up only when refreshBadges passes all of its checks. Until then it is null, which is
     * why hideButtons and setNavigationVisible test it before use.
     */
    TextView leftBadge;
    /**
     * Written by the delayed badge task and kept between calls, so the final check in
     * refreshBadges sees the count from the previous run.
     */
    int badgeCount = 0;
    /**
     * Pixel sizes recomputed by updateSizes before each button is laid out. setRightIcon with icon
     * 0 overrides buttonWidth afterwards.
     */
    int buttonWidth;
    int buttonHeight;
    int spacing;
    int sideMargin;
    int topMargin;
    int largeTopMargin;
    Runnable pendingUpdate;
    PalletImageManager imageLoader;

    /**
     * All four icon and state fields start at -1, so no side counts as showing a menu icon until a
     * setter runs.
     */
    public NavigationFragment() {
        leftIconType = -1;
        rightIconType = -1;
        leftState = -1;
        rightState = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag identifies the fragment in every listener.sendEvent call below.
        tag = "NavigationFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The bar is built only once per fragment instance. Later calls return the same
        // FrameLayout without reloading the background or the logo.
        if (navigationBar == null) {
            navigationBar = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_navigation, null);
            root = (RootActivityImpl) getActivity();

            resources = getActivity().getResources();
            displayMetrics = resources.getDisplayMetrics();
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);

            // The background is decoded from a local file under the common template path held in
            // SessionPrefs, not fetched here.
            final String common_path = SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png";

            File imgFile = new  File(common_path);

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            // From API 24 on, the background is passed to CommonUtils.scaleBitmap with both sides
            // multiplied by root.getAccelX(). For example, a 1080 by 150 image with a factor of
            // 1.5 is passed as 1620 by 225. A factor of exactly 1.0 skips the call.
            if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= Build.VERSION_CODES.N ) {
                if (root.getAccelX() != 1.0f)
                    myBitmap = CommonUtils.scaleBitmap(myBitmap, myBitmap.getWidth() * root.getAccelX(), myBitmap.getHeight() * root.getAccelX());
            }

            barBackground = new BitmapDrawable(getResources(), myBitmap);
            navigationBar.setBackground(barBackground);

            // Inflating with a null parent drops the layout root's own params, so they are set
            // here: full width, with the height taken from the content.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_VERTICAL;
            navigationBar.setLayoutParams(param);

            // Uses the height after any scaling above, so on API 24 and later barHeight already
            // includes the root.getAccelX() factor.
            barHeight = ((int) (myBitmap.getHeight() * root.touchStartY));

            leftButton = (Button)navigationBar.findViewById(R.id.Button1);
            rightButton = (Button)navigationBar.findViewById(R.id.Button2);
            messageView = (TextView)navigationBar.findViewById(R.id.textView1);
            logoView = (ImageView)navigationBar.findViewById(R.id.imageView1);
            // CENTER_INSIDE fits the whole logo inside the box computed next without cropping, and
            // it only scales the image down.
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The logo box is root.getTouchX() times 0.55 wide and 0.1 high, each multiplied by
            // root.touchStartY. For example, getTouchX() 1080 with touchStartY 1.0 gives 594 by
            // 108. The compact layout below uses 0.45 and 0.08 instead, which gives 486 by 86 for
            // the same inputs.
            int widthLogo = (int)(root.getTouchX() * 0.55 * root.touchStartY);
            int heightLogo = (int)(root.getTouchX() * 0.1 * root.touchStartY);
            FrameLayout.LayoutParams logoParam = new FrameLayout.LayoutParams(widthLogo, heightLogo);

            if (root.compactLayout) {
                widthLogo = (int)(root.getTouchX() * 0.45 * root.touchStartY);
                heightLogo = (int)(root.getTouchX() * 0.08 * root.touchStartY);
                logoParam = new FrameLayout.LayoutParams(widthLogo, heightLogo);
            }

            logoParam.gravity = Gravity.CENTER;

            // Only this exact pair of values adds a 4 dp bottom margin, divided by
            // root.touchStartY, under the logo.
            if (root.getTouchX() == 1440 && root.currentFragmentIndex == 640) {
                logoParam.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / root.touchStartY);
            }

            logoView.setLayoutParams(logoParam);

            // Load the shop logo when a shop id is set, otherwise show the shop name
            final String logoImageId = RootActivityImpl.shopInfoData.getImageId();
            // A null or empty image id counts as 0 and selects the text fallback. A non-numeric id
            // makes Integer.valueOf throw NumberFormatException.
            int shopId = logoImageId != null && !logoImageId.equals("") ? Integer.valueOf(logoImageId) : 0;
            if (shopId > 0) {
                String pathOwnerPage = "" + logoImageId;
                // The load is asynchronous. The bitmap comes back through onImageReady because
                // setCallback(this) registered this fragment with the loader.
                imageLoader.loadImageWithContext(root, pathOwnerPage, logoImageId, root);
            }
            else {
                // Without a shop image, the shop name is shown as text and the logo view stays
                // empty.
                messageView.setText(RootActivityImpl.shopInfoData.getName());
            }
        }

        return navigationBar;
    }

    @Override
    public void onImageReady(Bitmap result, String imgName) {
        // The name "maintenance" is a signal, not an image. It is passed on to the listener as a
        // maintenance event, and the bitmap is ignored.
        if (imgName.equals("maintenance")) {
            listener.sendEvent(tag, "maintenance", null);
            return;
        }
        // A null result leaves the logo empty and caches nothing.
        if (result != null) {
            float scaleX = root.getTouchX() / result.getWidth();
            float scaleY = scaleX;
            // The width becomes root.getTouchX(), and the height is multiplied by the same ratio.
            // For example, a 540 by 100 bitmap with getTouchX() 1080 gives a ratio of 2 and
            // becomes 1080 by 200. CENTER_INSIDE then fits it into the logo box.
            result = CommonUtils.scaleBitmap(result, root.getTouchX(), (int) ((float) result.getHeight() * scaleY));
            logoView.setImageBitmap(result);
            // Cache the encoded image in preferences
            cacheImage(result, imgName);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets both sides to icon 0 and action 0. That gives the menu image on the
        // left and, on the right, the member or setting image. Icons and actions chosen earlier
        // are replaced.
        updateSizes();
        setLeftIcon(0);
        setLeftAction(0);
        setRightIcon(0);
        setRightAction(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drawables and click listeners are detached and every view reference is nulled. The
        // setters that test their button for null then return early.
        if (navigationBar != null) {
            navigationBar.setBackground(null);
            navigationBar.removeAllViews();
            navigationBar = null;
        }
        // Clearing root also stops the delayed badge task in refreshBadges, which neither runs its
        // body nor reposts itself once root is null.
        root = null;
        resources = null;
        displayMetrics = null;
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        if (leftButton != null) {
            leftButton.setBackground(null);
            leftButton.setOnClickListener(null);
            leftButton = null;
        }
        if (rightButton != null) {
            rightButton.setBackground(null);
            rightButton.setOnClickListener(null);
            rightButton = null;
        }
        if (barBackground != null) {
            barBackground = null;
        }
        if (messageView != null) {
            messageView.setBackground(null);
            messageView.setOnClickListener(null);
            messageView = null;
        }
        if (logoView != null) {
            logoView.setImageDrawable(null);
            logoView.setBackgroundDrawable(null);
            logoView = null;
        }
        pendingUpdate = null;
        if (leftBadge != null) {
            leftBadge.setBackground(null);
            leftBadge.setOnClickListener(null);
            leftBadge = null;
        }
        super.onDestroy();
    }


    public int getBarHeight() {
        return this.barHeight;
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space in the bar. The right badge is not
     * touched here.
     */
    public void hideButtons() {
        this.leftButton.setVisibility(View.INVISIBLE);
        this.rightButton.setVisibility(View.INVISIBLE);

        if (leftBadge != null) {
            leftBadge.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Left-side image setter. 0 is menu, 1 back and 2 cancel, all from the template path; 4 top
     * and 5 back come from the common path; 3 hides the button and its badge. Choosing an image
     * clears leftState, so an earlier setSideIcon choice no longer counts for the badge.
     */
    public void setLeftIcon(final int iconType) {
        if(this.leftButton == null) return;
        // Type 3 resets both left fields to -1, so refreshBadges keeps the left badge hidden from
        // then on.
        if (iconType == 3) {
            leftState = -1;
            leftIconType = -1;
            TextView v = (TextView)navigationBar.findViewById(R.id.navi_badge);
            v.setVisibility(View.INVISIBLE);
            this.leftButton.setVisibility(View.INVISIBLE);
            return;
        }

        this.leftButton.setVisibility(View.VISIBLE);
        // Must run before the layout params below read buttonWidth, buttonHeight and the margins.
        updateSizes();
        leftIconType = iconType;
        leftState = -1;

        File imgFile;
        Bitmap myBitmap = null;

        switch (leftIconType) {
            case 0:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_menu.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 1:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_back.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 2:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_cancel.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 4:
                String common_path = SessionPrefs.getInstance(root.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_top.png";
                imgFile = new  File(common_path);
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 5:
                common_path = SessionPrefs.getInstance(root.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png";
                imgFile = new  File(common_path);
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            default:
                break;

        }

        // No bitmap (an icon type with no image, or a missing file) leaves the button blank.
        if (myBitmap != null && root.getAccelX() != 1.0f) {
            Log.d("checkImageHeader", "run: root.getIMAGE_SCALE() != 1.0f -- 222");
            myBitmap = CommonUtils.scaleBitmap(myBitmap, myBitmap.getWidth() * root.getAccelX(), myBitmap.getHeight() * root.getAccelX());
        }

        // Assign bitmap to button
        final Drawable d = new BitmapDrawable(getResources(), myBitmap);
        leftButton.setBackground(d);

        // Set layout params
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        param.gravity = Gravity.LEFT;
        param.topMargin = topMargin;
        param.leftMargin = sideMargin;
        param.bottomMargin = topMargin;

        // Icons 4 and 5 from the common path switch to largeTopMargin when root.getTouchX() is
        // 1080 or more. With density 3.0, touchStartY 1.0 and getAccelX() 1.0, that is 24 px
        // instead of 12.
        if(iconType == 4 || iconType == 5) {
            param.topMargin = topMargin;
            if(this.root.getTouchX()>=1080) {
                param.topMargin = largeTopMargin;
            }
        }

        // This case also overwrites the topMargin field itself, setting it to 8 dp divided by
        // touchStartY with no getAccelX() factor. updateSizes applies the same rule, so the field
        // keeps that value across later calls.
        if (root.touchStartX == 1440 && root.currentFragmentIndex == 640 && root.compactLayout) {
            topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / root.touchStartY);
            param.topMargin = topMargin;
            param.leftMargin = sideMargin;
            param.bottomMargin = topMargin;
        }

        this.leftButton.setLayoutParams(param);
        // Runs after every visible left icon, so the menu icon, type 0, can get its badge and
        // every other icon has it hidden.
        refreshBadges();
    }

    /**
     * Image setter for either side: index 0 targets the left button and any other index the right.
     * It records the choice in leftState or rightState and sets the matching icon-type field to
     * -1. From then on refreshBadges judges that side by the state value, where 1, the menu image,
     * is the only value that allows a badge.
     */
    public void setSideIcon(int iconType, int index) {
        Button sideButton = null;
        if (index == 0) {
            if (this.leftButton == null) return;
            sideButton = this.leftButton;
            leftState = iconType;
            leftIconType = -1;
        } else {
            if (this.rightButton == null) return;
            sideButton = this.rightButton;
            rightState = iconType;
            rightIconType = -1;
        }
        FrameLayout.LayoutParams param;
        FrameLayout outerView = navigationBar;
        File imgFile = null;
        Bitmap myBitmap = null;

        // Values 0 and 8 hide both the button and its badge. The state field keeps that value
        // instead of -1.
        if (iconType == 0 || iconType == 8) {
            TextView v;
            if (index == 0) {
                v = (TextView)outerView.findViewById(R.id.navi_badge);
            } else {
                v = (TextView)outerView.findViewById(R.id.right_navi_badge);
            }

            v.setVisibility(View.INVISIBLE);
            sideButton.setVisibility(View.INVISIBLE);
            return;
        }

        // The badge is shown at once for the menu icon and hidden for every other icon. The
        // delayed task in refreshBadges may hide it again when the count is zero.
        if (iconType == 1) {
            TextView v;
            if (index == 0) {
                v = (TextView)outerView.findViewById(R.id.navi_badge);
            } else {
                v = (TextView)outerView.findViewById(R.id.right_navi_badge);
            }
            v.setVisibility(View.VISIBLE);
        } else {
            TextView v;
            if (index == 0) {
                v = (TextView)outerView.findViewById(R.id.navi_badge);
            } else {
                v = (TextView)outerView.findViewById(R.id.right_navi_badge);
            }
            v.setVisibility(View.INVISIBLE);
        }

        sideButton.setVisibility(View.VISIBLE);
        // Recomputes sizes before the switch so the params below use current values.
        updateSizes();

        switch (iconType) {

            case 1:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_menu.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 2:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_back.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 3:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_cancel.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 5:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_close.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 6:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_add.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;

            case 4:
                // Shows the setting image while root.downloadInProgress is true and the member
                // image otherwise. setRightIcon with icon 0 makes the same choice.
                if (root.downloadInProgress) {
                    imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
                } else {
                    imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_member.png");
                }
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 9:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 7:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_done.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 10:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_mypage.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;

            default:
                break;
        }

        // Unlike setLeftIcon and setRightIcon, no root.getAccelX() scaling happens here. A missing
        // file or an unknown type still replaces the old background with a drawable that holds no
        // bitmap.
        final Drawable d = new BitmapDrawable(getResources(), myBitmap);
        sideButton.setBackground(d);

        // Set layout params
        param = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        // The large-margin and compact-layout adjustments of the other setters are not applied
        // here; only the margins from updateSizes are used.
        if (index == 0) {
            param.gravity = Gravity.LEFT;
            param.topMargin = topMargin;
            param.leftMargin = sideMargin;
            param.bottomMargin = topMargin;
        } else {
            param.gravity = Gravity.RIGHT;
            param.topMargin = topMargin;
            param.rightMargin = sideMargin;
            param.bottomMargin = topMargin;
        }

        sideButton.setLayoutParams(param);

        // Only the menu icon triggers a badge refresh. For every other icon the badge was already
        // hidden above.
        if(iconType == 1) {
            refreshBadges();
        }
    }

    /**
     * Works in two stages. First, synchronously, it hides badges that cannot apply, then requires
     * a user id and an install flag reading INSTALL_END in this app's preference file. Then,
     * unless root.badgeUpdateDisabled is set, it posts a task 500 ms later on this thread's
     * Handler that sums the counts and lays out both badges.
     */
    public void refreshBadges() {
        // Hide badges beside non-menu icons; nothing more to do when both are hidden
        if ((leftIconType != 0 && leftState != 1) || rightState != 1) {
            TextView rightView = null;
            TextView leftView;
            if (leftIconType != 0 && leftState != 1) {
                leftView = (TextView)navigationBar.findViewById(R.id.navi_badge);
                leftView.setVisibility(View.INVISIBLE);
            } else {
                leftView = null;
            }
            if (rightState != 1) {
                rightView = (TextView)navigationBar.findViewById(R.id.right_navi_badge);
                rightView.setVisibility(View.INVISIBLE);
            }
            if (leftView != null && leftView.getVisibility() == View.INVISIBLE
                    && rightView != null && rightView.getVisibility() == View.INVISIBLE) {
                return;
            }
        }

        if (RootActivityImpl.userInfo.getUserId() == null
                || RootActivityImpl.userInfo.equals("")) {
            return;
        }
        if (resources == null) {
            return;
        }

        // Both the file name and the flag key end with root.appId, so each app id keeps its own
        // install state.
        String INSTALL_PREFS_NAME = AppConfig.getInstance().getPrefKey() + "_" + root.appId;
        SharedPreferences settings = root.getSharedPreferences(INSTALL_PREFS_NAME, Context.MODE_PRIVATE);

        String install_FlagEnd = settings.getString("INSTALL_TAG_" + root.appId, "");
        // Before installation is marked finished, or with an empty user id, this returns before
        // leftBadge is looked up.
        if (!install_FlagEnd.equals("INSTALL_END") || RootActivityImpl.userInfo.getUserId().equals("")) {
            return;
        }
        leftBadge = (TextView)navigationBar.findViewById(R.id.navi_badge);
        // The margin is 38 dp divided by root.touchStartY and multiplied by root.getAccelX(). At
        // density 3.0 with both factors 1.0, that is 114 px.
        final int badgeMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics) / root.touchStartY * root.getAccelX());
        final TextView rightBadge = (TextView)navigationBar.findViewById(R.id.right_navi_badge);

        if (!root.badgeUpdateDisabled) {
            final Handler handler = new Handler();
            // Until root.resourceLoaded is true, the task reposts itself every 200 ms for as long
            // as root is set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (root != null && root.resourceLoaded) {
                        // The count is rebuilt from zero on every run. A list adds its size only
                        // when some drawer menu entry leads to that category, as decided by
                        // matchesKeyword. Stamps add at most 1, whatever their number: 3 coupons,
                        // 2 news and 4 stamps give 6.
                        badgeCount = 0;
                        String userId = SessionPrefs.getInstance(getContext()).getUserId(root.appId);
                        UserResource userInfo;

                        // If no resource is found for the stored user id, the count stays 0 and
                        // the badges are hidden below.
                        userInfo = RootActivityImpl.userResource.findChild(userId);

                        if (userInfo != null) {
                            if (userInfo.coupons != null && matchesKeyword("COUPON")) {
                                badgeCount += userInfo.coupons.size();
                            }

                            if (userInfo.news != null && matchesKeyword("NEWS")) {
                                badgeCount += userInfo.news.size();
                            }

                            if (userInfo.timelines != null && matchesKeyword("HISTORY")) {
                                badgeCount += userInfo.timelines.size();
                            }

                            if (userInfo.stamps != null) {
                                if (matchesKeyword("STAMP") && userInfo.stamps.size() > 0) {
                                    badgeCount += 1;
                                }
                            }

                            if (userInfo.tickets != null && matchesKeyword("TICKET")) {
                                badgeCount += userInfo.tickets.size();
                            }
                        }

                        // The text size is 11 times root.getAccelX(), truncated to an int, so a
                        // factor of 1.5 gives 16.
                        int textSize = (int) (11 * root.getAccelX());
                        leftBadge.setTextSize(textSize);
                        rightBadge.setTextSize(textSize);


                        // Counts from 0 to 9 get a fixed square of 21 dp divided by touchStartY
                        // and multiplied by getAccelX(), which is 63 px at density 3.0 with both
                        // factors 1.0. Counts of 10 or more use WRAP_CONTENT so the longer text
                        // fits. The left badge sits top left, offset by badgeMargin, and the right
                        // badge mirrors it.
                        if (badgeCount >= 0 && badgeCount < 10) {
                            final int badgeSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, displayMetrics) / root.touchStartY * root.getAccelX());
                            FrameLayout.LayoutParams param  = new FrameLayout.LayoutParams(badgeSize, badgeSize);

                            param.gravity = Gravity.LEFT | Gravity.TOP;
                            param.leftMargin = badgeMargin;
                            leftBadge.setLayoutParams(param);

                            leftBadge.setText(badgeCount + "");

                            param  = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                            param.gravity = Gravity.RIGHT | Gravity.TOP;
                            param.rightMargin = badgeMargin;
                            rightBadge.setLayoutParams(param);
                        } else {
                            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            param.gravity = Gravity.LEFT | Gravity.TOP;
                            param.leftMargin = badgeMargin;
                            leftBadge.setLayoutParams(param);

                            leftBadge.setText(badgeCount + "");

                            param  = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            param.gravity = Gravity.RIGHT | Gravity.TOP;
                            param.rightMargin = badgeMargin;

                            rightBadge.setLayoutParams(param);
                        }

                        // Both badges always get the same text. Which one appears depends only on
                        // the side checks that follow.
                        rightBadge.setText(badgeCount + "");

                        // Visibility changes only for a side currently showing the menu icon. A
                        // side with any other icon keeps the hidden state set earlier.
                        if (badgeCount != 0) {
                            if (leftState == 1 || leftIconType == 0) {
                                leftBadge.setVisibility(View.VISIBLE);
                            }

                            if (rightState == 1) {
                                rightBadge.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (leftState == 1 || leftIconType == 0) {
                                leftBadge.setVisibility(View.INVISIBLE);
                            }

                            if (rightState == 1) {
                                rightBadge.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Removes any copy of this task still queued on the handler, so a
                        // completed run is not repeated.
                        handler.removeCallbacks(this);
                    } else if (root != null) {
                        handler.postDelayed(this, 200); // not ready yet, try again later
                    }
                }
            }, 500);
        }

        // Runs right after posting and before the delayed task. It therefore sees the count left
        // by the previous run, or 0 on the first call.
        if (badgeCount == 0) {
            leftBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports whether any menu item in root.customLayout leads to the given category. Each item
     * string is loaded into a new NavigationButton configured as a drawer entry, and its
     * moveTarget is compared. STAMP also accepts MOVE_M3M and NEWS also accepts MOVE_M5M. An
     * unknown category, a missing layout, or a fragment without an activity gives false.
     */
    private boolean matchesKeyword(String category) {
        if (root == null || root.customLayout == null || root.customLayout.getMenuItems() == null) return false;
        NavigationButton navi;

        for (String resource : root.customLayout.getMenuItems()) {
            if(getActivity() == null) {
                continue;
            }
            navi = new NavigationButton(getActivity());
            navi.configure(resource, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);

            if (category.equals("STAMP")) { // for stamp, either stamp or m3m counts
                if (navi.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP || navi.moveTarget == NavigationButton.MoveTarget.MOVE_M3M) return true;
            } else if (category.equals("HISTORY")) {
                if (navi.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY)
                    return true;
            } else if (category.equals("NEWS")) { // for news, either news or m5m counts
                if (navi.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS || navi.moveTarget == NavigationButton.MoveTarget.MOVE_M5M) return true;
            } else if (category.equals("COUPON")) {
                if (navi.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) return true;
            } else if (category.equals("TICKET")) {
                if (navi.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) return true;
            }
        }

        return false;
    }




    /**
     * Replaces the left click handler. A tap sends "navigation_left" with the given id, unless
     * RootActivityImpl.couponDisplayed is true at tap time, in which case it is ignored.
     */
    public void setLeftAction(final int actionId) {
        if (this.leftButton == null) return;

        this.leftButton.setOnClickListener(null);
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                if (RootActivityImpl.couponDisplayed) {
                    return;
                }

                listener.sendEvent(tag, "navigation_left", actionId);
            }
        });
    }

    /**
     * Index 0 selects the left button and any other index the right. Taps send "navigation_custom"
     * and, unlike the left and right setters, are not blocked while a coupon is displayed.
     */
    public void setSideAction(final int actionId, int index) {
        Button sideButton;
        if (index == 0) {
            sideButton = this.leftButton;
            if (sideButton == null) return;
        } else {
            sideButton = this.rightButton;
            if (sideButton == null) return;
        }

        sideButton.setOnClickListener(null);
        sideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                listener.sendEvent(tag, "navigation_custom", actionId);
            }
        });
    }


    /**
     * Right-side counterpart of setLeftIcon: 4 hides the button, and any other value shows it with
     * its badge hidden and rightState cleared. Unlike the left side, a missing image keeps
     * whatever background the button already had.
     */
    public void setRightIcon(final int iconType) {
        if(this.rightButton == null) {
            return;
        }

        if (iconType == 4) {
            this.rightButton.setVisibility(View.INVISIBLE);
            return;
        }
        this.rightButton.setVisibility(View.VISIBLE);
        TextView v = (TextView)navigationBar.findViewById(R.id.right_navi_badge);
        v.setVisibility(View.INVISIBLE);
        updateSizes();
        rightIconType = iconType;
        rightState = -1;

        File imgFile;
        Bitmap myBitmap = null;

        switch (iconType) {
            case 1:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_add.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 2:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_close.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 3:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_done.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 10:
                imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_mypage.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 0:
                // Icon 0 widens the button to root.getTouchX() times 0.166, so 1080 gives 179 px.
                // The width lasts until updateSizes runs again in the next icon setter.
                buttonWidth =(int) (root.getTouchX()*.166);
                if (root.downloadInProgress) {
                    imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
                } else {
                    imgFile = new File(SessionPrefs.getInstance(root.getApplicationContext()).getUrlTemplate() + "nav_icon_member.png");
                }
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 5:
                String common_path = SessionPrefs.getInstance(root.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_close.png";
                imgFile = new  File(common_path);
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 11:
                // This icon is read from root.getCommonDirPath() rather than from a SessionPrefs
                // path.
                imgFile = new File(root.getCommonDirPath() + "omiseapp/nav_icon_close.png");
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            case 12:
                common_path = SessionPrefs.getInstance(root.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_close.png";
                imgFile = new  File(common_path);
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
            default:
                break;
        }

        if (myBitmap != null) {
            if (root.getAccelX() != 1.0f) {
                Log.d("checkImageHeader", "run: root.getIMAGE_SCALE() != 1.0f - 333");
                myBitmap = CommonUtils.scaleBitmap(myBitmap, myBitmap.getWidth() * root.getAccelX(), myBitmap.getHeight() * root.getAccelX());
            }

            final Drawable d = new BitmapDrawable(getResources(), myBitmap);

            // Assign bitmap to button
            rightButton.setBackground(d);
        }

        // Set layout params
        final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        param.gravity = Gravity.RIGHT;
        param.topMargin = topMargin;
        param.rightMargin = sideMargin;
        param.bottomMargin = topMargin;

        // Like icons 4 and 5 on the left, this icon takes largeTopMargin when root.getTouchX() is
        // 1080 or more.
        if(iconType == 5) {
            param.topMargin = topMargin;
            if(this.root.getTouchX()>=1080) {
                param.topMargin = largeTopMargin;
            }
        }

        if (root.touchStartX == 1440 && root.currentFragmentIndex == 640 && root.compactLayout) {
            topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / root.touchStartY);
            param.topMargin = topMargin;
            param.rightMargin = sideMargin;
            param.bottomMargin = topMargin;
        }

        this.rightButton.setLayoutParams(param);
    }

    public void setRightAction(final int actionId) {
        if(this.rightButton == null) return;
        this.rightButton.setOnClickListener(null);
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                if (RootActivityImpl.couponDisplayed) {
                    return;
                }
                listener.sendEvent(tag, "navigation_right", actionId);
            }
        });
    }

    /**
     * Switches the centre of the bar from logo to text. The logo is set to GONE until
     * setNavigationVisible(true), and a false isBold leaves any earlier bold typeface in place.
     */
    public void showMessage(final String message, final float size, final int color, boolean isBold) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        messageView.setTextSize(size);
        messageView.setTextColor(color);
        if ( isBold ) {
            messageView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        logoView.setVisibility(View.GONE);
    }

    /**
     * Empties only the text. The visibility of the message and of the hidden logo stays as it was.
     */
    public void clearMessage() {
        messageView.setText("");
    }

    /**
     * Showing restores the logo, the text and the background. Hiding makes the logo, the text and
     * the left badge invisible. It then hides the whole bar or, for the three search containers,
     * keeps the bar visible and only removes its background.
     */
    public void setNavigationVisible(final boolean visible) {
        if (isDetached() || getActivity() == null) {
            return;
        }

        if(root == null) {
            return;
        }
        final int visibility;
        if (visible) {
            logoView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            navigationBar.setBackground(barBackground);
            visibility = View.VISIBLE;
        } else {
            logoView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            if (leftBadge != null) {
                leftBadge.setVisibility(View.INVISIBLE);
            }
            if (root.isOmiseSearchContainer || root.isBikeShopSearchContainer || root.isOfuroSearchContainer) {
                // Keep the bar in place, only drop its background
                navigationBar.setBackground(null);
                return;
            } else {
                visibility = View.INVISIBLE;
            }
        }

        navigationBar.setVisibility(visibility);
    }

    /**
     * Each dp value is converted to pixels, divided by root.touchStartY and multiplied by
     * root.getAccelX(). With density 3.0 and both factors 1.0, buttons are 180 by 126 px, margins
     * are 12 px and the large top margin is 24 px. When root.touchStartX is 1080, buttons use 53
     * by 35 dp without getAccelX(), which is 159 by 105 px. When detached, nothing changes, so
     * callers keep the previous sizes.
     */
    private void updateSizes() {
        if(isDetached() || getActivity() == null) {
            return;
        }

        if(root == null) {
            return;
        }

        buttonWidth = (int)((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics)/root.touchStartY)*root.getAccelX());
        buttonHeight = (int)((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics)/root.touchStartY)*root.getAccelX());

        if(root.touchStartX==1080) {
            buttonWidth = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 53, displayMetrics ) / root.touchStartY );
            buttonHeight = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics ) / root.touchStartY );
        }

        spacing = (int)((9)*root.getAccelX());
        sideMargin = (int)((( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics )/root.touchStartY)*root.getAccelX()));
        topMargin = (int)((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics )/root.touchStartY)*root.getAccelX());
        largeTopMargin = (int)((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics )/root.touchStartY)*root.getAccelX());

        if (root.touchStartX == 1440 && root.currentFragmentIndex == 640 && root.compactLayout) {
            topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / root.touchStartY);
        }
    }

    /**
     * Stores the bitmap as Base64 PNG text in SessionPrefs under the given name, but only when
     * nothing is stored yet for that name. The first image cached for a name is kept, and later
     * ones are not written. PNG compression is lossless, so the quality value 100 has no effect.
     */
    public void cacheImage(Bitmap customImage, String tabName) {
        String encoded = SessionPrefs.getInstance(root).getEncodeHeaderImg(tabName);
        if (!encoded.isEmpty()) return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        customImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        SessionPrefs.getInstance(root).setEncodeHeaderImg(tabName, encoded);
    }


}
