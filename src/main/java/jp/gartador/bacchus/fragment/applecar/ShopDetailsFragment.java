/*
 * Shows the details of one ShopRecord, passed in the arguments under "SHOP". The screen has a nav
 * bar with a title and back icon, the shop name, a divider, the address with a pin icon, the
 * company name with its icon, and a bordered card listing the shop's categories with icons.
 * onCreate reads the shop and the category name array only on a fresh start. onCreateView inflates
 * the layout and starts a thread whose run() waits 500 ms, then posts buildContent to the main
 * looper and hides progress. The inflated view is reused across view re-creation until onDestroy
 * clears it.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;

public class ShopDetailsFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    @Override
    public void onImageReady(Bitmap bitmap, String url) {
    }

    /**
     * Arguments bundle captured in onCreate on a fresh start; the shop is read from it there.
     */
    public Bundle arguments;
    /**
     * Loaded from R.array.array_catelogy and indexed by a numeric category id minus one.
     */
    private String[] categoryNames;

    /**
     * Root view; non-null means it has been inflated. The task posted by run() checks it, so
     * buildContent is skipped if onDestroy cleared it during the wait.
     */
    LinearLayout contentView;
    DisplayMetrics displayMetrics;
    RootActivityImpl rootActivity;
    /**
     * Scratch field reassigned for every TextView buildContent creates; after building it holds
     * only the last category label.
     */
    TextView titleView;

    /**
     * Scratch field reassigned for each ImageView in buildContent (divider, pin, company icon).
     */
    ImageView icon;
    ShopRecord shop = null;

    //    region Внутренние методы
    private Bitmap scaleBitmap(Bitmap bitmap){
        if (rootActivity.getAccelX() != 1.0f) {
            return CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
        } else {
            return bitmap;
        }
    }

    /**
     * Must run on the main thread after contentView is inflated and shop is set. It only appends
     * views to the navi and content containers, so calling it twice would duplicate every row.
     */
    private void buildContent() {
        FrameLayout navi = contentView.findViewById(R.id.navi);
        LinearLayout content = contentView.findViewById(R.id.content);

        float nPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Same unit as in the list screen: the pixels in one dp divided by touchStartY, truncated,
        // so a quotient below 1 gives 0 and removes those margins.
        int nDp = (int) (nPixel / rootActivity.touchStartY);

        // ОБРАБОТКА НАВИГАЦИИ _________________________________________________________________________

        Bitmap bitmapSet = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        bitmapSet = scaleBitmap(bitmapSet);

        navi.setBackground(new BitmapDrawable(getResources(), bitmapSet));

        titleView = new TextView(getActivity());
        titleView.setText(R.string.app_shop_details_registered_navi);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(rootActivity.getAccelX() * 12);
        titleView.setTextColor(Color.rgb(255,255, 255));

        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        titleView.setLayoutParams(textLayoutParams);

        navi.addView(titleView);

        // The back icon is not passed through scaleBitmap, so it keeps the file's own size
        // whatever getAccelX is.
        Bitmap imageBack = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/nav_icon_back.png").getAbsolutePath());

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(imageBack);
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        imageLayoutParams.leftMargin = nDp * 7;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent on every tap; unlike the list screen there is no busy guard.
                rootActivity.sendEvent(tag, "page_back", (Object) null);
            }
        });

        navi.addView(imageView);

        // ОБРАБОТКА КОНТЕНТА _________________________________________________________________________

//          Заголовок
        LinearLayout linearLayoutHorizontal = new LinearLayout(getActivity());
        // One params object serves both the wrapper and the shop name TextView inside it, so the
        // 10, 10 and 8 nDp margins apply at both levels and add up.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = nDp * 10;
        linearLayoutParams.leftMargin = nDp * 10;
        linearLayoutParams.bottomMargin = nDp * 8;
        linearLayoutHorizontal.setLayoutParams(linearLayoutParams);
        linearLayoutHorizontal.setOrientation(LinearLayout.VERTICAL);
        linearLayoutHorizontal.setBackgroundColor(Color.WHITE);

        titleView = new TextView(getActivity());
        titleView.setText(shop.getShopName());
        titleView.setTextSize(rootActivity.getAccelX() * 20);
        titleView.setTextColor(Color.rgb(237, 2, 2));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setLayoutParams(linearLayoutParams);

        linearLayoutHorizontal.addView(titleView);
        content.addView(linearLayoutHorizontal);

//        Разделитель
        icon = new ImageView(getActivity());

        // Divider drawn as a background colour, 1 nDp tall and inset 20 nDp on each side.
        LinearLayout.LayoutParams lineSpase = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, nDp * 1);
        lineSpase.leftMargin = nDp * 20;
        lineSpase.rightMargin = nDp * 20;
        icon.setLayoutParams(lineSpase);
        icon.setBackgroundColor(Color.rgb(209, 209, 209));
        content.addView(icon);

//            Адрес магазина + пин
            LinearLayout linearLayoutHorizontalAddress = new LinearLayout(getActivity());
            LinearLayout.LayoutParams linearLayoutAddressParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutAddressParam.leftMargin = nDp * 20;
            linearLayoutHorizontalAddress.setLayoutParams(linearLayoutAddressParam);
            linearLayoutHorizontalAddress.setOrientation(LinearLayout.HORIZONTAL);

            Bitmap bitmapMapPin = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/shop_icon-pin.png").getAbsolutePath());
            bitmapMapPin = scaleBitmap(bitmapMapPin);

//                    Пин
                icon = new ImageView(getActivity());

                LinearLayout.LayoutParams mapPinParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mapPinParam.topMargin = nDp * 12;

                icon.setLayoutParams(mapPinParam);
                icon.setImageBitmap(bitmapMapPin);

                linearLayoutHorizontalAddress.addView(icon);

//                    Адрес
                    titleView = new TextView(getActivity());
                    titleView.setText(shop.getAddress());
                    titleView.setTextColor(Color.rgb(34, 34, 34));
                    titleView.setTextSize(rootActivity.getAccelX() * 14);

                    LinearLayout.LayoutParams titleViewParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleViewParam.leftMargin = nDp * 8;
                    titleViewParam.topMargin = nDp * 10;
                    titleView.setLayoutParams(titleViewParam);

                    linearLayoutHorizontalAddress.addView(titleView);
                content.addView(linearLayoutHorizontalAddress);

//            Название Компании + значок
            LinearLayout linearLayoutHorizontalCompany = new LinearLayout(getActivity());

            LinearLayout.LayoutParams linearLayoutCompanyParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutCompanyParam.leftMargin = nDp * 20;
            linearLayoutHorizontalCompany.setLayoutParams(linearLayoutCompanyParam);
            linearLayoutHorizontalCompany.setOrientation(LinearLayout.HORIZONTAL);

            Bitmap bitmapCompanyLogo = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/shop_icon-co.png").getAbsolutePath());
            bitmapCompanyLogo = scaleBitmap(bitmapCompanyLogo);

//                    Значок
                icon = new ImageView(getActivity());

                LinearLayout.LayoutParams imageLogoCompanyParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageLogoCompanyParam.topMargin = nDp * 10;

                icon.setLayoutParams(imageLogoCompanyParam);
                icon.setImageBitmap(bitmapCompanyLogo);

                linearLayoutHorizontalCompany.addView(icon);

//                    Название Компании
                    titleView = new TextView(getActivity());
                    titleView.setText(shop.getCompanyName());
                    titleView.setTextColor(Color.rgb(34, 34, 34));
                    titleView.setTextSize(rootActivity.getAccelX() * 14);

                    LinearLayout.LayoutParams titleViewCompanyParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleViewCompanyParam.leftMargin = nDp * 8;
                    titleViewCompanyParam.bottomMargin = nDp * 15;
                    titleViewCompanyParam.topMargin = nDp * 5;
                    titleView.setLayoutParams(titleViewCompanyParam);

                    linearLayoutHorizontalCompany.addView(titleView);
                content.addView(linearLayoutHorizontalCompany);

//                Sub Content
                LinearLayout linearLayoutSub = new LinearLayout(getActivity());
                LinearLayout.LayoutParams linearLayoutSubParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutSub.setLayoutParams(linearLayoutSubParam);
                linearLayoutSub.setOrientation(LinearLayout.VERTICAL);

                // Set after setLayoutParams but still applied, because the view holds this same
                // params object and reads it at layout time.
                linearLayoutSubParam.leftMargin = nDp * 20;
                linearLayoutSubParam.rightMargin = nDp * 20;

                linearLayoutSub.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

//                    Содержимое карточки
                    LinearLayout linearLayoutSCHorisonta = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams linearLayoutSCHorisontaParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    linearLayoutSCHorisonta.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayoutSCHorisontaParam.topMargin = nDp * 10;
                    linearLayoutSCHorisontaParam.bottomMargin = nDp * 10;

                    linearLayoutSCHorisonta.setLayoutParams(linearLayoutSCHorisontaParam);

//                            Текст
                        titleView = new TextView(getActivity());
                        titleView.setText(R.string.apple_car_category);
                        titleView.setTextColor(Color.rgb(60, 60, 60));
                        titleView.setTextSize(rootActivity.getAccelX() * 13);
                        // Raw pixel padding, not multiplied by nDp, so it does not follow screen
                        // density as the other spacing does.
                        titleView.setPadding(40, 0, 20, 0);

                        LinearLayout.LayoutParams titleViewCSParam = new LinearLayout.LayoutParams(
                                nDp * 120, LinearLayout.LayoutParams.WRAP_CONTENT);
                        titleView.setLayoutParams(titleViewCSParam);

                        linearLayoutSCHorisonta.addView(titleView);

//                            Сами Значки
                        LinearLayout linearLayoutSC = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams linearLayoutSCParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearLayoutSC.setOrientation(LinearLayout.VERTICAL);

                        linearLayoutSC.setLayoutParams(linearLayoutSCParam);

                        // Category ids are joined by '+'. Example: "1+3" gives ["1","3"], and "+3"
                        // gives ["","3"], where the empty piece is skipped below.
                        String[] icons = shop.getIdCategory().split("\\+");

                        for (String temp : icons) {
                            if (temp.isEmpty()) {
                                continue;
                            }

                            Bitmap bitmapCategory = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "omiseapp/pop_icon_" + temp + ".png").getAbsolutePath());
                            bitmapCategory = scaleBitmap(bitmapCategory);
                            // After the getAccelX scaling, both sides are halved and truncated,
                            // e.g. 45x45 becomes 22x22.
                            bitmapCategory = Bitmap.createScaledBitmap(bitmapCategory, (int) (bitmapCategory.getWidth() * 0.5), (int) (bitmapCategory.getHeight() * 0.5), true);

                            LinearLayout.LayoutParams titleViewCSParamSub = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            titleViewCSParamSub.bottomMargin = nDp * 3;
                            titleView = new TextView(getActivity());
                            // Ids start at 1, so "3" shows categoryNames[2]. A non-numeric piece
                            // throws NumberFormatException, and an id of 0 or above the array
                            // length throws ArrayIndexOutOfBoundsException.
                            titleView.setText(categoryNames[Integer.parseInt(temp) - 1]);
                            titleView.setTextColor(Color.rgb(60, 60, 60));
                            titleView.setGravity(Gravity.CENTER_VERTICAL);
                            titleView.setTextSize(rootActivity.getAccelX() * 11);
                            titleView.setLayoutParams(titleViewCSParamSub);
                            // The icon is drawn left of the label at its own size, 10 nDp from the
                            // text.
                            titleView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmapCategory), null, null, null);
                            titleView.setCompoundDrawablePadding(nDp * 10);

                            linearLayoutSC.addView(titleView);
                        }

                        linearLayoutSCHorisonta.addView(linearLayoutSC);
                    linearLayoutSub.addView(linearLayoutSCHorisonta);
                content.addView(linearLayoutSub);
    }
//    endregion

//    region стандартные функции

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ShopDeatails";
        rootActivity = (RootActivityImpl) (getActivity());
        // On restore, shop and categoryNames are never set, so this screen needs its fresh-start
        // state.
        if (savedInstanceState == null) {
            // On restore, shop and categoryNames are never set, so this screen needs its
            // fresh-start state, and onCreateView then builds nothing.
            displayMetrics = getResources().getDisplayMetrics();
            arguments = getArguments();
             // Requires the arguments to hold a ShopRecord under "SHOP"; buildContent reads its
             // fields without checks.
             shop =  (ShopRecord) arguments.getSerializable("SHOP");
//             Загрузка категорий
            categoryNames = getResources().getStringArray(R.array.array_catelogy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the view, so nothing is built.
        if (container == null) {
            return null;
        }
        // A kept view is detached from its old parent before reuse, because a View can have only
        // one parent.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }
        // Only a fresh start inflates and builds. After a restore with no kept view, contentView
        // stays null and null is returned.
        if (savedInstanceState == null) {
            // Inflated without a root, so the layout parameters of the XML root element are not
            // applied; the container sizes the view.
            contentView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);
            contentView.setBackgroundColor(Color.WHITE);
            // Runs this fragment's run() on a new thread, which delays the build and then hands it
            // to the main thread.
            new Thread(this).start();
        }
        return this.contentView;
    }

    @Override
    public void onDestroy() {
        if (this.contentView != null) {
            this.contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        String prefName = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Resets activity state on each return: the beaconStopped flag, the back flag, the retry
        // count, the bottom menu icons and actions, and footer visibility.
        if (rootActivity != null) {
            rootActivity.beaconStopped = false;
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 0;
            if (rootActivity.bottomMenuFragment != null) {
                rootActivity.bottomMenuFragment.setLeftIcon(3);
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }
            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }
        }
        // Marked true as in the list screen's onResume; the list screen's onDestroy clears it.
        rootActivity.flagEi = true;
    }
//    endregion

    @Override
    public void run() {
        try {
            // Waits on the worker thread, not the UI thread. If interrupted, the stack trace is
            // printed and neither buildContent nor showProgress(false) runs.
            Thread.sleep(500L);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skips building when the view was dropped during the wait, but progress is
                    // hidden either way.
                    if (contentView != null) {
                        buildContent();
                    }
                    rootActivity.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
