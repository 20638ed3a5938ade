/*
 * Builds the pages of a horizontally paged list of member cards, one page per entry in members,
 * drawing each card from cached bitmaps with text placed at positions derived from values on the
 * hosting RootActivityImpl. instantiateItem inflates a page, lays out the card, its six text
 * fields and two buttons, and wires the buttons differently depending on activity.isUmediaApp. The
 * non-Umedia delete path edits the stored user list, clears the deleted mobile's token, filters
 * the list fragment's cars and calls refreshCars. Building the page at position 0 also checks that
 * member's expiry against fixed day bands and asks the list fragment to show a reminder, with
 * SessionPrefs flags keyed by day count skipping bands already flagged.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.MemberCarData;
import jp.gartador.bacchus.common.method.BasePagerAdapter;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MemberCardPagerAdapter extends BasePagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list passed to the constructor; getCount and every page lookup read it directly, so its
     * size and order decide the pages.
     */
    private ArrayList<MemberCarData.CarEntry> members;
    /**
     * Filled with the surviving entries when a delete is confirmed, then assigned as the list
     * fragment's cars.
     */
    ArrayList<MemberCarData.CarEntry> keptMembers = new ArrayList<>();
    RootActivityImpl activity;

    /**
     * Overwritten by every instantiateItem call; since the pager also builds neighbouring pages,
     * it holds the last page built, not necessarily the one on screen.
     */
    MemberCarData.CarEntry currentMember;
    String cardDate;

    MemberCardMenuFragment memberDialog;

    public MemberCardPagerAdapter(Context context, ArrayList<MemberCarData.CarEntry> members) {

        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.members = members;
        // The cast requires the context to be a RootActivityImpl; any other context throws
        // ClassCastException here.
        activity = (RootActivityImpl) context;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager's width, leaving part of the neighbouring card visible.
        return 0.90f;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager treat every existing page as gone on
        // notifyDataSetChanged, so all visible pages are rebuilt through instantiateItem.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = inflater.inflate(R.layout.page_list_member_car, container, false);

        final FrameLayout frameCar = v.findViewById(R.id.frame_car);

        final FrameLayout flShadow = v.findViewById(R.id.shadow);
        final ImageView imgCar = v.findViewById(R.id.backgound);
        final ImageView imgExpert = v.findViewById(R.id.car_expert);
        final TextView txtMobileMember = v.findViewById(R.id.txtMobileMember);
        final TextView txtNameCar = v.findViewById(R.id.txtNameCar);
        final TextView txtNameMember = v.findViewById(R.id.txtNameMember);
        final TextView txtDateCar = v.findViewById(R.id.txtDateCar);
        final TextView txtTypeCar = v.findViewById(R.id.txtTypeCar);
        final TextView txtNumberCar = v.findViewById(R.id.txtNumberCar);

        final ImageView btnUpdate = v.findViewById(R.id.member_car_update);
        final ImageView btnDelete = v.findViewById(R.id.member_car_other);

        currentMember = members.get(position);

        String imgFilePath = activity.getCacheDirPath() + "zuttoride/member_card_bg.png";
        // The card background and the button and badge images below are read from files under the
        // activity's cache directory, not from app resources.
        Bitmap cardBitmap = BitmapFactory.decodeFile(new File(imgFilePath).getAbsolutePath());
        // Images are scaled only when getAccelX differs from 1; for example a 600x380 bitmap with
        // getAccelX 1.5 is scaled to 900x570.
        if(activity.getAccelX()!=1.0f)
            cardBitmap = CommonUtils.scaleBitmap(cardBitmap, cardBitmap.getWidth()*activity.getAccelX(), cardBitmap.getHeight()*activity.getAccelX());

        //frame layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        frameCar.setLayoutParams(params);

        imgCar.setImageBitmap(cardBitmap);
        // The card image view is sized to the decoded, possibly scaled bitmap, so the card's size
        // follows the bitmap rather than the container.
        int currentWidth = cardBitmap.getWidth();
        int currentHeight = cardBitmap.getHeight();
        //setup layout
        FrameLayout.LayoutParams memberParam= new FrameLayout.LayoutParams(currentWidth, currentHeight);
        memberParam.gravity = Gravity.CENTER;
        imgCar.setLayoutParams(memberParam);

        //shadow layout
        int widthShadow = cardBitmap.getWidth();
        int heightShadow = cardBitmap.getHeight();
        //setup layout
        FrameLayout.LayoutParams memberShadow = new FrameLayout.LayoutParams(widthShadow, heightShadow);
        // The shadow frame is the same size as the card but shifted down by 0.042 and right by
        // 0.035 of getTouchX; with getTouchX 1000 that is 42 and 35 pixels.
        memberShadow.topMargin = (int)(0.042 * activity.getTouchX());
        memberShadow.leftMargin = (int)(0.035 * activity.getTouchX());
        flShadow.setLayoutParams(memberShadow);

        txtMobileMember.setText(currentMember.getMobile());
        txtMobileMember.setTextColor(Color.rgb(52,52,52));
        txtMobileMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // All six text fields share width 0.59 and left margin 0.25 of getTouchX and differ only
        // in top margin (0.34, 0.46, 0.575, 0.695, 0.815, 0.93), stacking them down the card; with
        // getTouchX 1000 this row is 590 wide at (250, 340).
        FrameLayout.LayoutParams mobileParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        mobileParams.topMargin = (int)(0.34 * activity.getTouchX());
        mobileParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtMobileMember.setLayoutParams(mobileParams);


        // This field shows the plan name; its top margin may be moved later by the posted
        // line-count check.
        txtNameCar.setText(currentMember.getPlanName());
        txtNameCar.setTextColor(Color.rgb(52,52,52));
        txtNameCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams txtNameCarParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        txtNameCarParams.topMargin = (int)(0.46 * activity.getTouchX());
        txtNameCarParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtNameCar.setLayoutParams(txtNameCarParams);

        txtNameMember.setText(currentMember.getName());
        txtNameMember.setTextColor(Color.rgb(52,52,52));
        txtNameMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams txtNameMemberParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        txtNameMemberParams.topMargin = (int)(0.575 * activity.getTouchX());
        txtNameMemberParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtNameMember.setLayoutParams(txtNameMemberParams);

        // A null expiry date shows the fixed text "0000/00/00"; otherwise year, month and day are
        // joined with slashes as returned by the entry.
        cardDate = currentMember.getExpiryDate() != null? currentMember.getExpiryYear()+"/"+currentMember.getExpiryMonth()+"/"+currentMember.getExpiryDay():"0000/00/00";
        txtDateCar.setText(cardDate);
        txtDateCar.setTextColor(Color.rgb(52,52,52));
        txtDateCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams txtDateCarParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        txtDateCarParams.topMargin = (int)(0.695 * activity.getTouchX());
        txtDateCarParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtDateCar.setLayoutParams(txtDateCarParams);

        txtTypeCar.setText(currentMember.getCarModel());
        txtTypeCar.setTextColor(Color.rgb(52,52,52));
        txtTypeCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams txtTypeCarParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        txtTypeCarParams.topMargin = (int)(0.815 * activity.getTouchX());
        txtTypeCarParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtTypeCar.setLayoutParams(txtTypeCarParams);

        txtNumberCar.setText(currentMember.getPlateNumber());
        txtNumberCar.setTextColor(Color.rgb(52,52,52));
        txtNumberCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams txtNumberCarParams = new FrameLayout.LayoutParams((int)(0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
        txtNumberCarParams.topMargin = (int)(0.93 * activity.getTouchX());
        txtNumberCarParams.leftMargin = (int)(0.25 * activity.getTouchX());
        txtNumberCar.setLayoutParams(txtNumberCarParams);


        // btn
        String imgBtnPath = activity.getCacheDirPath() + "zuttoride/member_card_btn-update.png";
        Bitmap myBitmapBtn = BitmapFactory.decodeFile(new File(imgBtnPath).getAbsolutePath());
        if(activity.getAccelX()!=1.0f)
            myBitmapBtn = CommonUtils.scaleBitmap(myBitmapBtn, myBitmapBtn.getWidth()*activity.getAccelX(), myBitmapBtn.getHeight()*activity.getAccelX());
        btnUpdate.setImageBitmap(myBitmapBtn);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the Umedia build the update button only sends a token request event;
                // otherwise it logs a web-move event carrying the URL from resources, and only
                // when that string is non-empty.
                if(activity.isUmediaApp){

                    activity.sendEvent("","request_one_time_token_umedia",null);
                } else {
                    activity.listMemberCardFragment.viewPager.getCurrentItem();
                    String url = activity.getResources().getString(R.string.zuttoride_819_url);
                    if (!url.equals("")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", url);
                        activity.logEvent("MemberCardMenuFragment","move_web_zuttoride", bundle);
                    }
                }
            }
        });
        // Outside the Umedia build a member with an empty token gets a faded update button at 25%
        // opacity; the click listener stays attached.
        if(!activity.isUmediaApp){
            if (members.get(position).getToken().equals("")) {
                btnUpdate.setAlpha(.25f);
            }
        }

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The update button sits at the card's bottom-left and the second button at its
        // bottom-right, both inset 0.048 of getTouchX from the side and 0.06 from the bottom.
        btnParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btnParams.leftMargin = (int) (0.048 * activity.getTouchX());
        btnParams.bottomMargin = (int) (0.06 * activity.getTouchX());
        btnUpdate.setLayoutParams(btnParams);


        File imgBtn;
        // The second button's image depends on the build: an "other" image for Umedia, which opens
        // a menu, and a delete image otherwise.
        if(activity.isUmediaApp) {
            String imgBtnDelPath = activity.getCacheDirPath() + "zuttoride/member_card_btn-other.png";
            imgBtn = new File(imgBtnDelPath);
        }else{
            String imgBtnDelPath = activity.getCacheDirPath() + "zuttoride/member_card_btn-delete.png";
            imgBtn = new File(imgBtnDelPath);
        }
        Bitmap myBitmapBtnDel = BitmapFactory.decodeFile(imgBtn.getAbsolutePath());
        if(activity.getAccelX()!=1.0f)
            myBitmapBtnDel = CommonUtils.scaleBitmap(myBitmapBtnDel, myBitmapBtnDel.getWidth()*activity.getAccelX(), myBitmapBtnDel.getHeight()*activity.getAccelX());
        btnDelete.setImageBitmap(myBitmapBtnDel);

        FrameLayout.LayoutParams btnDeleteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btnDeleteParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnDeleteParams.rightMargin = (int) (0.048 * activity.getTouchX());
        btnDeleteParams.bottomMargin = (int) (0.06 * activity.getTouchX());
        btnDelete.setLayoutParams(btnDeleteParams);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while activity.busy is true.
                if(!activity.busy) {
                        if (!activity.isUmediaApp) {
                        // This branch takes the member from the pager's current item rather than
                        // this page's position, which it shadows here; the Umedia branch below
                        // uses the page's own position.
                        int position = activity.listMemberCardFragment.viewPager.getCurrentItem();
                        final String title = activity.getResources().getString(R.string.dialog_confirm_title);
                        final String message = activity.getResources().getString(R.string.dialog_confirm_delete_message);
                        final String yes = activity.getResources().getString(R.string.dialog_button_yes);
                        final String no = activity.getResources().getString(R.string.dialog_button_no);
                        final String id = members.get(position).getMobile();
                        // The "no" label is placed on the positive button with no action, while
                        // the "yes" label is on the negative button, whose listener performs the
                        // delete.
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(no, null)
                                .setNegativeButton(yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The stored user list is a comma-separated string; it is
                                        // rebuilt without the deleted mobile, each kept entry
                                        // followed by a comma.
                                        String userList = SessionPrefs.getInstance(context).getArrayUser();
                                        String[] users = userList.split(",");
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 0; i < users.length; i++) {
                                            if (!users[i].equals(id)) {
                                                sb.append(users[i]);
                                                sb.append(",");
                                            }
                                        }
                                        // The deleted mobile's token is cleared whatever the rest
                                        // of the list holds.
                                        SessionPrefs.getInstance(context).setZuttorideToken(id, "");
                                        // Trims the trailing comma: "a,b,c" with "b" deleted
                                        // builds "a,c," and stores "a,c". An empty builder, or a
                                        // lone "," (when the stored string was empty, split gives
                                        // one empty element, which is kept), stores an empty list
                                        // instead.
                                        if (!sb.toString().equals("") && !sb.toString().equals(",")) {
                                            String remainingUsers = sb.substring(0, sb.length() - 1);
                                            SessionPrefs.getInstance(context).setArrayUser(remainingUsers);
                                        } else {
                                            SessionPrefs.getInstance(context).setArrayUser("");
                                        }
                                        // keptMembers collects the entries that are kept,
                                        // excluding the deleted mobile, and then replaces
                                        // cars before the pager is reloaded.
                                        for (MemberCarData.CarEntry car:
                                                activity.listMemberCardFragment.cars) {
                                            if (!car.getMobile().equals(id)) keptMembers.add(car);
                                        }
                                        activity.listMemberCardFragment.cars = keptMembers;

                                        // refreshCars runs after cars has been replaced, so the
                                        // reload sees the filtered list.
                                        activity.listMemberCardFragment.refreshCars();

                                    }

                                })
                                .create().show();

                    } else {
                        Bundle args = new Bundle();
                        // The member code of this page's member is passed to the menu dialog under
                        // the key "UMEDIA_MEMBER_CD".
                        args.putString("UMEDIA_MEMBER_CD", members.get(position).getMemberCode());
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        memberDialog = MemberCardMenuFragment.newInstance();
                        memberDialog.setArguments(args);
                        memberDialog.show(ft, "Tag");
                    }
                }
            }
        });

        String imgFilePathExpert = activity.getCacheDirPath() + "zuttoride/member_card_expert.png";
        Bitmap expertBitmap = BitmapFactory.decodeFile(new File(imgFilePathExpert).getAbsolutePath());
        if(activity.getAccelX()!=1.0f)
            expertBitmap = CommonUtils.scaleBitmap(expertBitmap, expertBitmap.getWidth()*activity.getAccelX(), expertBitmap.getHeight()*activity.getAccelX());
        imgExpert.setImageBitmap(expertBitmap);

        FrameLayout.LayoutParams paramExpert = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramExpert.gravity = Gravity.CENTER;
        imgExpert.setLayoutParams(paramExpert);

        // A null expiry gives an end time of 0, so the check below is false and the badge keeps
        // the visibility it was inflated with; the badge is hidden only while the expiry is still
        // in the future.
        long endDate = currentMember.getExpiryDate() != null? currentMember.getExpiryDate().getTime():0;
        long now = new Date().getTime();
        if(  now < endDate ) {
            imgExpert.setVisibility(View.INVISIBLE);
        }

        // Posted so it runs after layout, when getLineCount reflects the wrapped text; a plan name
        // of two or more lines is raised from 0.46 to 0.44 of getTouchX, capped at two lines and
        // ellipsized at the end.
        txtNameCar.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = txtNameCar.getLineCount();
                if (lineCount >= 2) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (0.59 * activity.getTouchX()), FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = (int)(0.44 * activity.getTouchX());
                    params.leftMargin = (int)(0.25 * activity.getTouchX());
                    txtNameCar.setLayoutParams(params);
                    txtNameCar.setMaxLines(2);
                    txtNameCar.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        // Reminders are checked only when the first page is built, and only for the first member;
        // because pages are rebuilt after data changes, this can run more than once.
        if (position == 0 ) {
            if (activity.isUmediaApp) {
                scheduleExtendedReminders(currentMember);
            } else {
                scheduleExpiryReminders(currentMember);
            }
        }


        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added, since that view is also the page's key
        // object.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself, so identity comparison is enough to
        // match a view to its page.
        return view == object;
    }


    @Override
    public void refresh() {
        super.refresh();
    }
    public void scheduleExpiryReminders(MemberCarData.CarEntry car) {
        if (car.getExpiryDate() == null) {
            return;
        }
        long now = new Date().getTime();
        // days left until expiry, computed in float
        int diff = (int) ((car.getExpiryDate().getTime() - now)/(1000f * 60 * 60 * 24));
        // Only whole-day counts 8 or 9 trigger the 7-day reminder, 16 or 17 the 15-day one and 31
        // or 32 the 30-day one; other counts up to 32, including 0 and negatives, do nothing.
        if (diff > 7 && diff <=9 ) {
            // A band whose SessionPrefs flag is already set shows nothing; the method returns
            // either way, so at most one band is acted on per call.
            if( !SessionPrefs.getInstance(context).isOnPush( 7 ) ) {
                activity.listMemberCardFragment.showNotification(7);
            }
            return;
        }

        if (diff > 15 && diff <=17 ) {
            if( !SessionPrefs.getInstance(context).isOnPush( 15 ) ) {
                activity.listMemberCardFragment.showNotification(15);
            }
            return;
        }

        if (diff > 30 && diff <=32 ) {
            if( !SessionPrefs.getInstance(context).isOnPush( 30 ) ) {
                activity.listMemberCardFragment.showNotification(30);
            }
            return;
        }

        // With more than 32 days left, the flags for all three bands are reset, so they no longer
        // block a later reminder for the same day counts.
        if (diff > 32) {
            clearShortReminders();
        }
    }

    /**
     * Same pattern as scheduleExpiryReminders but with the Umedia bands: 8–9 days for 7, 31–32 for
     * 30 and 61–62 for 60, resetting the flags once more than 62 days remain.
     */
    public void scheduleExtendedReminders(MemberCarData.CarEntry car) {
        if (car.getExpiryDate() == null) {
            return;
        }
        long now = new Date().getTime();
        // days left until expiry, computed in float
        int diff = (int) ((car.getExpiryDate().getTime() - now)/(1000f * 60 * 60 * 24));
        if (diff > 7 && diff <=9 ) {
            if( !SessionPrefs.getInstance(context).isOnPush( 7 ) ) {
                activity.listMemberCardFragment.showNotification(7);
            }
            return;
        }

        if (diff > 30 && diff <=32 ) {
            if( !SessionPrefs.getInstance(context).isOnPush( 30 ) ) {
                activity.listMemberCardFragment.showNotification(30);
            }
            return;
        }

        if (diff > 60 && diff <=62 ) {
            if( !SessionPrefs.getInstance(context).isOnPush( 60 ) ) {
                activity.listMemberCardFragment.showNotification(60);
            }
            return;
        }

        if (diff > 62) {
            clearLongReminders();
        }
    }

    /**
     * Resets exactly the three flags used by scheduleExpiryReminders: 7, 15 and 30.
     */
    public void clearShortReminders() {
        SessionPrefs.getInstance(context).setOnPush( 7, false );
        SessionPrefs.getInstance(context).setOnPush( 15, false );
        SessionPrefs.getInstance(context).setOnPush( 30, false );
    }

    /**
     * Resets exactly the three flags used by scheduleExtendedReminders: 7, 30 and 60; the 15-day
     * flag is left unchanged.
     */
    public void clearLongReminders() {
        SessionPrefs.getInstance(context).setOnPush( 7, false );
        SessionPrefs.getInstance(context).setOnPush( 30, false );
        SessionPrefs.getInstance(context).setOnPush( 60, false );
    }
}
