/*
 * Shows the detail of one catalog menu item as a bordered card built in code inside a scrolling
 * frame. onCreate picks the item from the shared catalog using the MENU_ID and CATEGORY_ID
 * arguments. onCreateView inflates the layout, sets a background decoded from a local file and
 * creates the image loader; buildContent then adds the title, separator images, photo, body and
 * highlight text, and an optional contact list with call buttons. The photo arrives later through
 * onImageReady, which scales it into photoView using imageHeight; buildContent sets both. Link
 * taps in the text are reported through onLinkClicked, and onResume resets the host's bottom menu
 * and hides its footer.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.CartItem;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Serves as the link listener for its own text views and as the callback of its own
 * PalletImageManager, so both link taps and image results arrive at this instance.
 */
public class NewsDetailFragment extends AbstractCommonFragment
        implements LinkClickMovement.OnLinkClickListener, PalletImageManager.ImageCallback {

    /**
     * Host activity, cast in onCreate. Its getAccelX, getAccelY, getTouchX and touchStartY feed
     * most of the sizes computed in buildContent and onImageReady.
     */
    RootActivityImpl mainActivity = null;
    RelativeLayout rootView;

    /**
     * Photo height in pixels. buildContent sets it and onImageReady reuses it as the height limit
     * when scaling the loaded bitmap.
     */
    int imageHeight;
    /**
     * Target of the asynchronous photo load. onDestroy sets it to null, so a callback that arrives
     * later skips it.
     */
    ImageView photoView;

    Resources resources;
    DisplayMetrics displayMetrics;

    int menuId;
    int categoryId;

    /**
     * Item shown on this screen. It stays null when onCreate finds no item with MENU_ID in the
     * chosen category.
     */
    CartItem.MenuItem2 menuItem = null;

    Date startDate = null;
    Date endDate = null;

    /**
     * Created in onCreateView on each build, with this fragment as its callback.
     */
    PalletImageManager dataLoader;

    /**
     * Builds the whole card in a vertical LinearLayout and adds it to news_detail_frame. It must
     * run after onCreate has set menuItem and after dataLoader exists, because it reads the item
     * and starts the photo load.
     */
    private void buildContent() {
        ScrollView scrollView1 = (ScrollView) rootView
                .findViewById(R.id.scrollView1);
        FrameLayout contentFrame = (FrameLayout) scrollView1
                .findViewById(R.id.news_detail_frame);

        // Product of the two factors, used for the separator margins and the card's top margin.
        // For example, factors 1.5 and 2.0 give 3.0, so the line separator gets 30 px above and
        // below.
        float valueAccel = mainActivity.getAccelY() *
                mainActivity.getAccelX();

        //外枠設定用LinearLayout
        LinearLayout outerLayout = new LinearLayout(this.getActivity());
        outerLayout.setBackgroundColor(Color.WHITE);
        outerLayout.setBackgroundResource(R.drawable.frame_border);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        // Each of the three sizes converts dp to pixels, divides by touchStartY and multiplies by
        // getAccelX. For example, 5 dp at density 2 is 10 px; with touchStartY 2 and a factor of
        // 1, the margin is 5 px.
        int frameMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics)
                / mainActivity.touchStartY * mainActivity.getAccelX());

        imageHeight = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics)
                / mainActivity.touchStartY * mainActivity.getAccelX());

        int innerMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics)
                / mainActivity.touchStartY * mainActivity.getAccelX());

        // Shared size for the body, highlight and contact texts, passed to setTextSize as sp. A
        // factor of 1.5 gives (int) 18.0 = 18.
        int textSize = (int) (mainActivity.getAccelX() * 12.0f);

        //タイトルテキストの設定
        TextView titleView = new TextView(this.getActivity());
        // The title uses its own base of 17, truncated the same way, so a factor of 1.5 gives 25.
        titleView.setTextSize((int) (mainActivity.getAccelX() * 17.0f));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.rgb(68, 68, 68));
        titleView.setText(menuItem.getTitle());
        LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParam.setMargins(innerMargin, innerMargin, innerMargin, 0);
        titleView.setLayoutParams(textViewParam);
        outerLayout.addView(titleView);

        //ライン画像の設定
        String imageplace = SessionPrefs.getInstance(
                mainActivity.getApplicationContext())
                .getUrlCommonCommon()
                + "common/common_line.png";

        // The separator image is decoded from a local path under getUrlCommonCommon. This same
        // bitmap is reused later as the backdrop of every contact row.
        File file = new File(imageplace);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        // Rescaled only when the factor differs from 1. The new size passed is getTouchX() by the
        // factor times the height, so a 4 px high line at factor 1.5 becomes 6 px high.
        if (mainActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    mainActivity.getTouchX(),
                    (mainActivity.getAccelX() * bitmap.getHeight()));
        }

        ImageView imageView6 = new ImageView(this.getActivity());
        imageView6.setImageBitmap(bitmap);
        imageView6.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The view is one pixel high whatever the bitmap's height, and FIT_CENTER fits the image
        // into that strip.
        LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        viewParam.topMargin = (int) (valueAccel * 10);
        viewParam.bottomMargin = (int) (valueAccel * 10);
        imageView6.setLayoutParams(viewParam);
        outerLayout.addView(imageView6);

        //画像の設定
        photoView = new ImageView(this.getActivity());
        // photoView is created before the load starts, so onImageReady has a target. Until then
        // only the grey background shows, at imageHeight.
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setBackgroundColor(Color.rgb(220, 217, 212));
        mainActivity.getAccelX();

        // A load is requested only for a positive image id. The id string is also passed as the
        // tag that comes back to onImageReady.
        if (menuItem.getImageId() > 0){
            String id = String.valueOf(menuItem.getImageId());
            dataLoader.loadImage(
                    this.getActivity(), "id=" + id, id);
        }

        LinearLayout.LayoutParams photoParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
        photoParam.gravity = Gravity.CENTER_HORIZONTAL;
        photoParam.setMargins(innerMargin, innerMargin, innerMargin, innerMargin);
        photoView.setLayoutParams(photoParam);
        outerLayout.addView(photoView);

        //ライン画像
        String imageplacedot = SessionPrefs.getInstance(
                mainActivity.getApplicationContext()).getUrlCommonCommon()
                + "common/common_dot_line.png";

        File filedot = new File(imageplacedot);
        Bitmap bitmapdot = BitmapFactory.decodeFile(filedot
                .getAbsolutePath());

        if (mainActivity.getAccelX() != 1.0f) {
            bitmapdot = CommonUtils
                    .scaleBitmap(bitmapdot,
                            mainActivity.getTouchX(),
                            (mainActivity.getAccelX() * bitmapdot
                                    .getHeight()));
        }

        ImageView imageView56 = new ImageView(this.getActivity());
        imageView56
                .setImageBitmap(bitmapdot);
        imageView56.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Unlike the 1 px line above, this view's height follows the dot bitmap's height after any
        // rescale.
        LinearLayout.LayoutParams dotLineParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bitmapdot.getHeight());
        dotLineParam.topMargin = (int) (valueAccel * 10);
        dotLineParam.bottomMargin = (int) (valueAccel * 5);
        imageView56.setLayoutParams(dotLineParam);
        outerLayout.addView(imageView56);

        //説明テキストの設定
        TextView mainTextView = new TextView(this.getActivity());
        mainTextView.setTextSize(textSize);
        mainTextView.setMaxLines(Integer.MAX_VALUE);
        mainTextView.setEllipsize(null);
        mainTextView.setLineSpacing(1.3f, 1.3f);
        mainTextView.setTextColor(Color.rgb(91, 91, 91));
        mainTextView.setAutoLinkMask(Linkify.WEB_URLS);
        // A blank line separates the lead from the description, and Linkify.WEB_URLS turns web
        // addresses in either into links.
        mainTextView.setText(menuItem.getLeadText() + "\n\n" + menuItem.getDescription());
        LinearLayout.LayoutParams mainViewParam = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainViewParam.setMargins(innerMargin, innerMargin / 2, innerMargin, 0);
        mainTextView.setLayoutParams(mainViewParam);
        outerLayout.addView(mainTextView);

        // Each text view takes its movement from getInstance and registers this fragment as
        // listener, which routes link taps to onLinkClicked.
        LinkClickMovement mainLinkClickMovement
                = (LinkClickMovement) LinkClickMovement.getInstance();
        mainLinkClickMovement.setOnLinkClickListener(this);
        mainTextView.setMovementMethod(mainLinkClickMovement);

        //ハイライトテキストの設定
        TextView highLightView = new TextView(this.getActivity());
        highLightView.setTextSize(textSize);
        highLightView.setMaxLines(Integer.MAX_VALUE);
        highLightView.setEllipsize(null);
        highLightView.setLineSpacing(1.3f, 1.3f);
        highLightView.setTextColor(Color.rgb(91, 91, 91));
        highLightView.setAutoLinkMask(Linkify.WEB_URLS);
        // Text "A" with sub "B" gives A, a line break, then B. Either one alone gives just that
        // part, and when both are empty the view is left out of the card.
        String highLightText = "";
        if (!menuItem.getHighlightText().equals(""))
            highLightText = menuItem.getHighlightText();
        if (!menuItem.getHighlightSubText().equals("") && !menuItem.getHighlightText().equals(""))
            highLightText = highLightText + "\n" + menuItem.getHighlightSubText();
        else if (!menuItem.getHighlightSubText().equals("") && menuItem.getHighlightText().equals(""))
            highLightText = highLightText + menuItem.getHighlightSubText();
        if(!highLightText.equals("")) {
            highLightView.setText(highLightText);
            LinearLayout.LayoutParams highLightParam = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            highLightParam.setMargins(innerMargin, innerMargin * 2, innerMargin, innerMargin * 2);
            highLightView.setLayoutParams(highLightParam);
            outerLayout.addView(highLightView);
        }

        LinkClickMovement highLightLinkClickMovement
                = (LinkClickMovement) LinkClickMovement.getInstance();
        highLightLinkClickMovement.setOnLinkClickListener(this);
        highLightView.setMovementMethod(highLightLinkClickMovement);

        //連絡先リスト
        LinearLayout menuinfoLayout = new LinearLayout(this.getActivity());
        menuinfoLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams menuinfoParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left and top offsets are 1.1 % and 1 % of getTouchX(), which at 1080 gives 11 px and
        // 10 px.
        menuinfoParam
                .leftMargin = (int) (mainActivity.getTouchX() * 0.011);
        menuinfoParam.topMargin = (int) (mainActivity
                .getTouchX() * 0.01);
        menuinfoLayout.setLayoutParams(menuinfoParam);

        // Rows are built only when the app-wide setting allows it. The container is still added to
        // the card afterwards, empty or not.
        if (RootActivityImpl.appSettings.isContactListEnabled()) {
            // Titles and details are split on commas and paired by index; a title without a
            // matching detail gets an empty one.
            String[] nameArray = menuItem.getContactTitles()
                    .split(",");
            String[] infoArray = menuItem.getContactDetails()
                    .split(",");
            final int infotitlenum = nameArray.length;
            // Splitting an empty string yields one empty element, so this check skips the whole
            // list when no titles are set.
            if (nameArray.length > 0
                    && !nameArray[0].equals("")
                    && !nameArray[0].isEmpty()) {
                for (int i = 0; i < infotitlenum; i++) {
                    final String title = nameArray[i];
                    final String number = i < infoArray.length ? infoArray[i] : "";

                    // Each row is a FrameLayout whose children overlap and are placed by gravity
                    // and by margins that are fractions of getTouchX(). At 1080 the row is (int)
                    // 1004.4 = 1004 px wide.
                    FrameLayout itemLayout = new FrameLayout(this.getActivity());
                    FrameLayout.LayoutParams itemParam = new FrameLayout.LayoutParams(
                            (int) (mainActivity.getTouchX() * 0.93),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemLayout.setLayoutParams(itemParam);

                    ImageView il_imageView = new ImageView(this.getActivity());
                    // The row backdrop reuses the line separator bitmap decoded above.
                    il_imageView.setImageBitmap(bitmap);
                    il_imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    FrameLayout.LayoutParams il_imageParam = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    il_imageView.setLayoutParams(il_imageParam);
                    itemLayout.addView(il_imageView);

                    TextView il_numTextView = new TextView(this.getActivity());
                    // Numbering starts at 1, so the first row shows "1.".
                    il_numTextView.setText(String.valueOf((i + 1)) + ".");
                    il_numTextView.setTextSize(textSize);

                    FrameLayout.LayoutParams il_num_Param = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    il_num_Param.gravity = Gravity.TOP;
                    il_num_Param.leftMargin = (int) (
                            mainActivity.getTouchX() * 0.03);
                    il_num_Param.topMargin = (int) (
                            mainActivity.getTouchX() * 0.02);
                    il_numTextView.setLayoutParams(il_num_Param);
                    itemLayout.addView(il_numTextView);

                    TextView il_titleTextView = new TextView(this.getActivity());
                    il_titleTextView.setText(title);
                    il_titleTextView.setTextSize(textSize);
                    il_titleTextView.setTypeface(null, Typeface.BOLD);
                    il_titleTextView.setTextColor(Color.rgb(64, 64, 64));

                    FrameLayout.LayoutParams il_TitleParam = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    // The params are changed after setLayoutParams. The view keeps the same
                    // object, so the gravity and margins still apply at layout; the call button's
                    // params below work the same way.
                    il_titleTextView.setLayoutParams(il_TitleParam);
                    il_TitleParam.gravity = Gravity.TOP;
                    il_TitleParam.leftMargin = (int) (
                            mainActivity.getTouchX() * 0.1);
                    il_TitleParam.topMargin = (int) (
                            mainActivity.getTouchX() * 0.02);
                    itemLayout.addView(il_titleTextView);

                    // The call icon is decoded again for every row. When the factor is not 1 it is
                    // scaled in both dimensions, so a 40x40 icon becomes 60x60 at 1.5.
                    String imageplace2 = SessionPrefs.getInstance(
                            getActivity())
                            .getUrlCommonCommon()
                            + "menu/menu-detail_call.png";
                    File file2 = new File(imageplace2);
                    Bitmap bitmap2 = BitmapFactory
                            .decodeFile(file2.getAbsolutePath());
                    if (mainActivity.getAccelX() != 1.0f) {
                        bitmap2 = CommonUtils
                                .scaleBitmap(
                                        bitmap2,
                                        mainActivity.getAccelX()
                                                * bitmap2.getWidth(),
                                        mainActivity.getAccelX()
                                                * bitmap2.getHeight());
                    }

                    ImageView il_callButton = new ImageView(this.getActivity());
                    il_callButton.setImageBitmap(bitmap2);

                    FrameLayout.LayoutParams il_callGrid = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    il_callButton.setLayoutParams(il_callGrid);
                    il_callGrid.gravity = Gravity.CENTER_VERTICAL;
                    // The icon sits 77 % of getTouchX() in from the row's left and is centred
                    // vertically; at 1080 that is (int) 831.6 = 831 px.
                    il_callGrid.leftMargin = (int) (
                            mainActivity.getTouchX() * 0.77);
                    il_callButton.setLayoutParams(il_callGrid);
                    itemLayout.addView(il_callButton);

                    // Each listener captures its own row's detail string, so the second row's
                    // button passes the second detail. That string is empty when fewer details
                    // than titles were given.
                    il_callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainActivity.showCallConfirm(number);
                        }

                    });

                    TextView il_inforTextView = new TextView(this.getActivity());
                    il_inforTextView.setText(number);
                    il_inforTextView.setTextSize(textSize);
                    // The detail text is 67 % of getTouchX() wide and sits 8 % down, below the
                    // number and title, which sit 2 % down.
                    FrameLayout.LayoutParams il_inforTextParam = new FrameLayout.LayoutParams(
                            (int) (mainActivity.getTouchX() * 0.67),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    il_inforTextParam.gravity = Gravity.TOP;
                    il_inforTextParam.topMargin = (int) (
                            mainActivity.getTouchX() * 0.08);
                    il_inforTextParam.leftMargin = (int) (
                            mainActivity.getTouchX() * 0.10);
                    il_inforTextParam.bottomMargin = (int) (
                            mainActivity.getTouchX() * 0.01);
                    il_inforTextView.setLayoutParams(il_inforTextParam);
                    itemLayout.addView(il_inforTextView);

                    menuinfoLayout.addView(itemLayout);
                }
            }
        }
        outerLayout.addView(menuinfoLayout);


        //下部のpadding設定
        outerLayout.setPadding(0, 0, 0,
                CommonUtils.dpToPx(
                        this.getActivity(), 10));

        // The card is 95 % of getTouchX() wide and centred. Its top margin is 23 times valueAccel
        // (69 px at 3.0), and frameMargin is used on both sides.
        FrameLayout.LayoutParams lParam1 = new FrameLayout.LayoutParams(
                (int) (mainActivity.getTouchX() * 0.95),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParam1.gravity = Gravity.CENTER_HORIZONTAL;
        lParam1.topMargin = (int) (23f * valueAccel);
        lParam1.leftMargin = lParam1.rightMargin = frameMargin;
        outerLayout.setLayoutParams(lParam1);

        // Adding the card to news_detail_frame is the last step, so it is attached fully built.
        contentFrame.addView(outerLayout);
    }

    /**
     * 画像読み込み CallBack.
     */
    @Override
    public void onImageReady(Bitmap bitmap, String tag) {
        // A "maintenance" tag ignores the bitmap and forwards a maintenance event to the listener
        // under this fragment's tag.
        if (tag.equals("maintenance")) {
            listener.sendEvent(this.tag, "maintenance", null);
        } else {

            // When a load fails, this returns and the grey placeholder background stays.
            if (bitmap == null)
                return;

            // 指定サイズに縮尺
            double contentsView_width = mainActivity.getTouchX() * 0.86;
            float ratio1 = (float)(int)contentsView_width / (float) bitmap.getWidth();
            float ratio2 = (float) imageHeight / (float) bitmap.getHeight();
            float ratio = Math.min(ratio1, ratio2);
            // A zero ratio, as when imageHeight is 0, leaves the bitmap at its loaded size.
            if (0 != ratio) {
                bitmap = CommonUtils.scaleBitmap(bitmap,
                        bitmap.getWidth() * ratio,
                        bitmap.getHeight() * ratio);
            }

            // イメージの設定
            if (photoView != null) {
                // photoView is null after onDestroy, so a result that arrives late is dropped.
                photoView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * リンクの選択を処理する
     */
    @Override
    public void onLinkClicked(TextView view, Uri uri) {

        // The link is only reported here: the URL goes under MOVE_URL with ACCESS "1" in a
        // "move_web" event, and this method does nothing else with the URI.
        Bundle bundle;
        bundle = new Bundle();
        bundle.putString("MOVE_URL", uri.toString());
        bundle.putString("ACCESS", "1");

        listener.logEvent(tag, "move_web", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Events from this fragment are sent under this tag, including the maintenance and
        // move_web ones.
        tag = "MenuDetailFragment";
        mainActivity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();

        // The left icon is set here and again in onResume.
        mainActivity.bottomMenuFragment.setLeftIcon(1);
        Bundle args = this.getArguments();
        menuId = args.getInt("MENU_ID");
        categoryId = args.getInt("CATEGORY_ID");
        ArrayList<CartItem.MenuItem2> menuItemList = null;
        // A CATEGORY_ID of -1 means no category. Any other value is used as an index only when it
        // is below the category count; otherwise the list stays null and menuItem stays unset.
        if (categoryId != -1) {
            if (RootActivityImpl.itemCatalog.getCategoryList().size() > categoryId)
                menuItemList = RootActivityImpl.itemCatalog.getItemsByCategory(categoryId);
        }
        if (menuId != -1 && menuItemList != null) {
            // Linear search in which the first item with a matching id wins. The loop variable
            // shadows the field, which is why the assignment uses this.menuItem.
            for (CartItem.MenuItem2 menuItem : menuItemList) {
                if (menuItem.getId() != menuId)
                    continue;
                this.menuItem = menuItem;
                break;
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Content is built on a first creation or when this instance holds no view yet; otherwise
        // rootView is whatever this instance already holds.
        if (null == savedInstanceState || null == rootView) {
            rootView = (RelativeLayout) this.getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_news_detail, null);

            // The background is decoded from bg_wood.png, in the same local directory as the
            // separator images.
            String path = SessionPrefs.getInstance(
                    mainActivity.getApplicationContext())
                    .getUrlCommonCommon();
            Bitmap bitmap = BitmapFactory.decodeFile(new File(path
                    + "common/bg_wood.png").getAbsolutePath());
            BitmapDrawable background = new BitmapDrawable(resources, bitmap);

            // Below JELLY_BEAN only the deprecated setBackgroundDrawable exists, so the platform
            // version decides which setter is used.
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                rootView.setBackgroundDrawable(background);
            } else {
                rootView.setBackground(background);
            }

            // The loader must exist and have its callback before buildContent runs, because
            // buildContent starts the photo load.
            dataLoader = new PalletImageManager(getActivity());
            dataLoader.setCallback(this);

            buildContent();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the photo's background and reference, so an onImageReady call after destruction
        // skips it.
        if (photoView != null) {
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                photoView.setBackgroundDrawable(null);
            } else {
                photoView.setBackground(null);
            }
            photoView = null;
        }
        // Removing the children and setting rootView to null makes the next onCreateView on this
        // instance build the card again.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The retry count is reset to 5 on every resume.
        mainActivity.retryCount = 5;

        // Each time the fragment comes back to the front, this clears the back flag, restores this
        // screen's bottom menu icons and actions, and hides the footer.
        if (mainActivity != null) {
            mainActivity.clearBackFlag();

            if (mainActivity.bottomMenuFragment != null) {
                mainActivity.bottomMenuFragment.setLeftIcon(1);
                mainActivity.bottomMenuFragment.setLeftAction(1);
                mainActivity.bottomMenuFragment.setRightIcon(2);
                mainActivity.bottomMenuFragment.setRightAction(2);
            }

            if (mainActivity.footerFragment != null) {
                mainActivity.setFooterFragmentVisible(false);
            }
        }
    }
}
