/*
 * Builds and shows a full-screen, transparent menu dialog for one member card, with contract,
 * benefit and delete buttons plus two invisible close areas. onCreate creates the Dialog, reads
 * the member code and URLs from the fragment arguments and calls buildMenuLayout. That method
 * decodes each image from a file, scales it by the activity's getAccelX() factor, lays it out from
 * getTouchX() proportions and attaches a click handler. onCreateDialog then returns that same
 * prebuilt Dialog. The handlers share dialog, memberCode and the RootActivityImpl reference, and
 * each one ends by dismissing the dialog; onResume and onDestroy adjust the host activity's menus
 * and its isDialogShowing flag.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.MemberCarData;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MemberCardMenuFragment extends DialogFragment {


    /**
     * Created in onCreate and returned as-is by onCreateDialog, so the layout exists before the
     * fragment framework asks for the dialog.
     */
    private Dialog dialog;
    private FrameLayout menuDialogLayout;
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Filled from the "UMEDIA_MEMBER_CD" argument in onCreate and used both in the contract URL
     * and as the key to remove in the delete handler; Bundle.getString returns null for an absent
     * key, replacing the empty default.
     */
    String memberCode = "";
    String editUrl = "";
    String benefitUrl = "";
    int screenWidth;

    /**
     * Callers must call setArguments with the member code and URL keys before the fragment is
     * shown, because onCreate copies getArguments().
     */
    public static MemberCardMenuFragment newInstance() {
        return new MemberCardMenuFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // requestFeature must run before setContentView, because Android rejects feature requests
        // once content has been added.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // These window flags let the dialog appear over the lock screen, turn the screen on and
        // keep it on while the dialog is open.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Must come before buildMenuLayout, whose findViewById lookups search this layout.
        dialog.setContentView(R.layout.member_card_menu_layout);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // widthPixels is the display width in physical pixels.
        screenWidth = metrics.widthPixels;

        Bundle bundle = new Bundle(getArguments());
        memberCode = bundle.getString("UMEDIA_MEMBER_CD");
        editUrl = bundle.getString("EDIT_URL");
        benefitUrl = bundle.getString("BENEFIT_URL");

        // Runs once per fragment creation, so every view and listener is rebuilt if the fragment
        // is recreated.
        buildMenuLayout();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // savedInstanceState is ignored; the dialog built in onCreate is always the one returned.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the activity know no dialog is open once this fragment is destroyed.
        rootActivity.isDialogShowing = false;
    }


    @Override
    public void onResume() {
        super.onResume();


        if(rootActivity != null) {
            rootActivity.clearBackFlag();
            if (rootActivity.bottomMenuFragment != null) {
                // Each side gets the same code for its icon and its action: 1 on the left and 2 on
                // the right.
                rootActivity.bottomMenuFragment.setLeftIcon(1);
                rootActivity.bottomMenuFragment.setLeftAction(1);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }

            if(rootActivity.footerFragment!=null){
                // Only touches the footer when a footer fragment exists.
                rootActivity.setFooterFragmentVisible(false);
            }
            if (rootActivity != null && rootActivity.bottomMenuFragment != null) {
                rootActivity.setHeaderVisible(true);
            }
        }
    }

    /**
     * The delete handler appends the surviving car entries here and then hands this list itself to
     * the list fragment as its cars.
     */
    ArrayList<MemberCarData.CarEntry> filteredMembers = new ArrayList<>();

    private void buildMenuLayout() {

        menuDialogLayout = (FrameLayout) dialog.findViewById(R.id.member_card_menu_dialog);

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        // menuFrame, inside the scroll view, is the container that receives every view created
        // below.
        FrameLayout menuFrame = (FrameLayout) scrollView.findViewById(R.id.member_card_menu_frame);



        //背景色
        String commonBgPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png";
        // The image file must exist and decode, because its width and height are read right after
        // this.
        Bitmap commonBg = BitmapFactory.decodeFile(new File(commonBgPath).getAbsolutePath());
        if (rootActivity.getAccelX() != 1F) {
            // Only scales when the factor differs from 1; a 300×100 image with factor 1.5 is
            // requested at 450×150.
            commonBg = CommonUtils.scaleBitmap(commonBg, commonBg.getWidth() * rootActivity.getAccelX(), commonBg.getHeight() * rootActivity.getAccelX());
        }
        Activity activity = getActivity();
        RelativeLayout bgLayout = new RelativeLayout(activity);
        // Width is getTouchX(), height is getTouchY() minus the scaled bar height, and the top
        // margin is 12.1% of getTouchX(): with getTouchX() at 1080 the margin is (int) 130.68 =
        // 130.
        FrameLayout.LayoutParams bgLayoutParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) rootActivity.getTouchY() - commonBg.getHeight());
        bgLayoutParams.topMargin = (int) (rootActivity.getTouchX() * 0.121);
        bgLayout.setLayoutParams(bgLayoutParams);
        // An alpha of 204 out of 255 makes the white overlay 80% opaque.
        bgLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));
        menuFrame.addView(bgLayout);



        //navMenu背景
        String popBoxPath = rootActivity.getCommonDirPath() + "zuttoride/member_pop_box.png";
        // The box image comes from the common directory, while the three button images come from
        // the cache directory.
        Bitmap popBox = BitmapFactory.decodeFile(new File(popBoxPath).getAbsolutePath());
        if (rootActivity.getAccelX() != 1F) {
            popBox = CommonUtils.scaleBitmap(popBox,  popBox.getWidth() * rootActivity.getAccelX(),  popBox.getHeight() * rootActivity.getAccelX());
        }

        Resources resources = getResources();
        Drawable popBoxDrawable = new BitmapDrawable(resources, popBox);

        FrameLayout navDialogLayout = new FrameLayout(getActivity());
        navDialogLayout.setBackground(popBoxDrawable);

        // The box takes exactly the size of the scaled image and is centred in menuFrame, so the
        // button margins below are measured inside it.
        FrameLayout.LayoutParams navDialogLayoutParams = new FrameLayout.LayoutParams(popBox.getWidth(), popBox.getHeight());
        navDialogLayoutParams.gravity = Gravity.CENTER;
        navDialogLayout.setLayoutParams(navDialogLayoutParams);




        //契約情報ボタン
        String contractBtnPath = rootActivity.getCacheDirPath() + "zuttoride/member_pop_btn_contract.png";
        Bitmap contractBtn = BitmapFactory.decodeFile(new File(contractBtnPath).getAbsolutePath());
        if (rootActivity.getAccelX() != 1F) {
            contractBtn = CommonUtils.scaleBitmap(contractBtn,  contractBtn.getWidth() * rootActivity.getAccelX(),  contractBtn.getHeight() * rootActivity.getAccelX());
        }

        ImageView contractButton = new ImageView(getActivity());
        FrameLayout.LayoutParams contractButtonParams = new FrameLayout.LayoutParams(contractBtn.getWidth(), contractBtn.getHeight());
        contractButtonParams.gravity = Gravity.LEFT;
        // Both margins are 5.5% of getTouchX(): 1080 gives (int) 59.4 = 59 px from the box's
        // top-left corner; the benefit button mirrors this from the top-right.
        contractButtonParams.topMargin = (int) (rootActivity.getTouchX() * 0.055);
        contractButtonParams.leftMargin = (int) (rootActivity.getTouchX() * 0.055);
        contractButton.setLayoutParams(contractButtonParams);
        contractButton.setImageBitmap(contractBtn);

        contractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle dataBundle = new Bundle();

                // The URL joins the store top string, "top/", the client id resource, the current
                // user id and this member code; the parts are concatenated without any URL
                // encoding.
                String url = getResources().getString(R.string.umedia_store_top) +
                        "top/" +
                        getResources().getString(R.string.cliend_id) +
                        "?members=" +
                        RootActivityImpl.userInfo.getUserId() +
                        "&url=user/umeda_login/" +
                        memberCode;
                dataBundle.putString("MOVE_URL", url);
                // The target URL travels to logEvent in the bundle under "MOVE_URL", together with
                // this fragment's name and the event name.
                rootActivity.logEvent("MemberCardMenuFragment", "move_web_zuttoride", dataBundle);
                dialog.dismiss();
            }
        });


        navDialogLayout.addView(contractButton);




        //優待確認ボタン
        String benefitBtnPath = rootActivity.getCacheDirPath() + "zuttoride/member_pop_btn_privilege.png";
        Bitmap benefitBtn = BitmapFactory.decodeFile(new File(benefitBtnPath).getAbsolutePath());
        if (rootActivity.getAccelX() != 1F) {
            benefitBtn = CommonUtils.scaleBitmap(benefitBtn,  benefitBtn.getWidth() * rootActivity.getAccelX(),  benefitBtn.getHeight() * rootActivity.getAccelX());
        }

        ImageView benefitButton = new ImageView(getActivity());
        FrameLayout.LayoutParams benefitButtonParams = new FrameLayout.LayoutParams(benefitBtn.getWidth(), benefitBtn.getHeight());
        benefitButtonParams.gravity = Gravity.RIGHT;
        benefitButtonParams.topMargin = (int) (rootActivity.getTouchX() * 0.055);
        benefitButtonParams.rightMargin = (int) (rootActivity.getTouchX() * 0.055);
        benefitButton.setLayoutParams(benefitButtonParams);
        benefitButton.setImageBitmap(benefitBtn);

        benefitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle dataBundle = new Bundle();
                // Uses a fixed resource string, not the benefitUrl argument read in onCreate.
                dataBundle.putString("MOVE_URL", getResources().getString(R.string.umedia_service_support));
                rootActivity.logEvent("", "move_web", dataBundle);
                dialog.dismiss();
            }
        });

        navDialogLayout.addView(benefitButton);

        //削除ボタン
        String deleteBtnPath = rootActivity.getCacheDirPath() + "zuttoride/member_pop_delete.png";
        Bitmap deleteBtn = BitmapFactory.decodeFile(new File(deleteBtnPath).getAbsolutePath());
        if (rootActivity.getAccelX() != 1F) {
            deleteBtn = CommonUtils.scaleBitmap(deleteBtn,  deleteBtn.getWidth() * rootActivity.getAccelX(),  deleteBtn.getHeight() * rootActivity.getAccelX());
        }

        ImageView deleteButton = new ImageView(getActivity());
        FrameLayout.LayoutParams deleteButtonParams = new FrameLayout.LayoutParams(deleteBtn.getWidth(), deleteBtn.getHeight());
        deleteButtonParams.gravity = Gravity.CENTER;
        // Centred horizontally and placed at 18% of getTouchX() (194 px for 1080), below the two
        // top buttons at 59 px.
        deleteButtonParams.topMargin = (int) (rootActivity.getTouchX() * 0.180);
        deleteButton.setLayoutParams(deleteButtonParams);
        deleteButton.setImageBitmap(deleteBtn);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Rebuilds the comma-separated member list without memberCode, leaving each kept
                // entry followed by a comma: "A,B,C" minus "B" becomes "A,C," and is trimmed to
                // "A,C".
                String[] members = SessionPrefs.getInstance(getContext()).getArrayUser().split(",");
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < members.length; i++) {
                    if (!members[i].equals(memberCode)) {
                        sb.append(members[i]).append(",");
                    }
                }

                //この会員のトークンを消去
                SessionPrefs.getInstance(getContext()).setZuttorideToken(memberCode, "");

                // Two cases store an empty list. If the removed code was the only entry, sb is "".
                // If the stored list was already empty, "".split gives [""], which is kept as ",".
                if (sb.toString().equals("") || sb.toString().equals(",")) {
                    SessionPrefs.getInstance(getContext()).setArrayUser("");
                } else {
                    String result = sb.substring(0, sb.length() - 1);
                    SessionPrefs.getInstance(getContext()).setArrayUser(result);
                }

                // listMemberCardFragment must be non-null here; every car entry whose member code
                // differs from memberCode is copied into filteredMembers.
                for (MemberCarData.CarEntry item : rootActivity.listMemberCardFragment.cars) {
                    if (!item.getMemberCode().equals(memberCode)) {
                        filteredMembers.add(item);
                    }
                }

                rootActivity.listMemberCardFragment.cars = filteredMembers;
                // refreshCars is called after the assignment so the list fragment redraws from the
                // filtered entries.
                rootActivity.listMemberCardFragment.refreshCars();
                dialog.dismiss();
            }
        });
        navDialogLayout.addView(deleteButton);

        menuFrame.addView(navDialogLayout);

        //左側閉じボタン
        FrameLayout leftCloseLayout = new FrameLayout(getActivity());
        // An invisible square at the left, 12% of getTouchX() on each side (129 px for 1080), that
        // only dismisses the dialog.
        FrameLayout.LayoutParams leftcloseParams = new FrameLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.120), (int) (rootActivity.getTouchX() * 0.120));
        leftcloseParams.gravity = Gravity.LEFT;
        leftCloseLayout.setLayoutParams(leftcloseParams);
        leftCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        menuFrame.addView(leftCloseLayout);

        //右上閉じボタン(トップへ遷移)
        FrameLayout rightCloseLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams rightcloseParams = new FrameLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.120), (int) (rootActivity.getTouchX() * 0.120));
        rightcloseParams.gravity = Gravity.RIGHT;
        rightCloseLayout.setLayoutParams(rightcloseParams);
        rightCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    dialog.dismiss();
                    // With flags 0, popBackStack pops entries above the one named "fragment_top"
                    // but keeps that entry, returning to it.
                    rootActivity.getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
        });
        menuFrame.addView(rightCloseLayout);

        //メニューキー・バックキーの有無を確認（結果は未使用）
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        boolean hasMenuKey = vc.hasPermanentMenuKey();
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}
