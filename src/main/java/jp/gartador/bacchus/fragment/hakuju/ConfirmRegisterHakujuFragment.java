/*
 * Builds a read-only confirmation screen from the registration values passed in the fragment
 * arguments, and lets the user submit them as a registration request. onCreate reads the arguments
 * into fields, derives genderCode from the gender text and turns the progress indicator on.
 * onCreateView inflates the layout once and starts a worker thread on this object, which waits 400
 * ms. That thread then posts addConfirmViews and showProgress(false) to the main thread.
 * addConfirmViews appends label, value and divider rows plus two image buttons, sizing everything
 * from the activity's getAccelX() and getTouchX(). The entry button calls sendRegistration, which
 * maps the same fields onto request key names.
 */
package jp.gartador.bacchus.fragment.hakuju;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that onCreateView can hand this instance to a new Thread. run() is the
 * delayed entry point that schedules the row build on the main looper, so the fields set in
 * onCreate are read from two threads in sequence.
 */
public class ConfirmRegisterHakujuFragment extends AbstractCommonFragment implements Runnable{

    //共通項目
    RelativeLayout rootView = null;	//このFragmentのRootとなるView
    /**
     * Set in onCreate by casting getActivity(). Every text size and margin in addConfirmViews and
     * every footer call in onResume goes through it, so onCreate must run before either of them.
     */
    RootActivityImpl rootActivity;

    /********************************************************/
    /**
     * パラメータ
     */
    Resources resources;

    /**
     * Display values copied from the fragment arguments in onCreate. Each is passed unchanged to
     * setText here and to putString in sendRegistration, with no null or format checks in this
     * class.
     */
    String userName;
    String nameKana;
    /**
     * Text shown in the gender row. onCreate compares it to a fixed string to set genderCode, and
     * sendRegistration sends that code in its place.
     */
    String gender;
    /**
     * Holds only "1" or "2", assigned in onCreate from gender and never read from the arguments.
     */
    String genderCode;
    /**
     * birthday is the text shown on screen. birthdayParam, read from the key bitrhday_Param, is
     * the value sent under Birthday, so the displayed and submitted forms come from separate
     * arguments.
     */
    String birthday;
    String birthdayParam;
    String zipCode;
    String address;
    /**
     * Read from the argument key Home and sent as Address2.
     */
    String homeNumber;
    String apartment;
    String phone;
    /**
     * Shown under the country label and sent under the key Category.
     */
    String category;
    String shop;
    String email;
    /**
     * Read from the argument key User and shown in the last data row. sendRegistration does not
     * put it into the request bundle.
     */
    String appNumber;

    /**
     * Appends to the LinearLayout inside the ScrollView, in on-screen order: the title, a bold
     * label, an indented value and a dotted divider for each field, then the entry and back image
     * buttons. It runs only from the main-thread runnable posted in run(), after onCreate has set
     * resources, rootActivity and the field values. Calling it twice on the same rootView would
     * append a second copy of every row; onCreateView prevents that by reusing rootView without
     * starting another thread.
     */
    private void addConfirmViews() {

        // Both lookups go through rootView, so the inflated fragment_confirm_register_hakuju
        // layout must contain a ScrollView with id scroll that holds a LinearLayout with id
        // linearConfirmRegisterHakuju.
        ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scroll);

        LinearLayout linearLayout = (LinearLayout) scroll.findViewById(R.id.linearConfirmRegisterHakuju);

        //タイトル
        Context context = getActivity();
        TextView titleTextView = new TextView(context);
        String title = resources.getString(R.string.register_title);
        titleTextView.setText(title);
        // Text sizes are multiples of getAccelX(); with getAccelX() at 1.5 the title is 14 * 1.5 =
        // 21. setTextSize(float) takes its value in sp.
        titleTextView.setTextSize(rootActivity.getAccelX() * 14);
        // The title is the only view here with this colour; every label and value row uses
        // rgb(34,34,34).
        titleTextView.setTextColor(Color.rgb(33, 174, 230));
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of getTouchX() truncated to int, in pixels. With getTouchX() =
        // 1000 the title's top margin is 50; with 1030 it is 51.5, which truncates to 51.
        titleParams.topMargin = (int)(rootActivity.getTouchX()*0.05);

        titleTextView.setLayoutParams(titleParams);
        linearLayout.addView(titleTextView);

        //お客様情報
        //お名前
        //ラべル
        context = getActivity();
        TextView nameTextView = new TextView(context);
        // Every field below follows the same pattern: a bold label from a string resource with 3%
        // left and top margins, then the value with a 7% left margin, then a divider.
        nameTextView.setText(resources.getString(R.string.register_name));
        nameTextView.setTextSize(rootActivity.getAccelX() * 13);
        nameTextView.setTextColor(Color.rgb(34,34,34));
        nameTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        nameParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        nameParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameTextView.setLayoutParams(nameParams);
        // Rows are stacked purely by the order of addView calls, so inserting a new field means
        // adding its three views between existing blocks.
        linearLayout.addView(nameTextView);

        //データ
        context = getActivity();
        TextView nameDataTextView = new TextView(context);

        // The user's name is shown as given; a null argument reaches setText unchanged.
        nameDataTextView.setText(userName);
        nameDataTextView.setTextSize(rootActivity.getAccelX() * 13);
        nameDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams nameDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        // With getTouchX() = 1000 the value sits 70 px from the left against 30 px for its label,
        // indenting it by 40 px.
        nameDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        nameDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameDataTextView.setLayoutParams(nameDataParams);
        linearLayout.addView(nameDataTextView);


        //区切り
        context = getActivity();
        ImageView nameImageView = new ImageView(context);
        // Every divider uses the same common_dot_line drawable.
        nameImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        // Dividers are 94% of getTouchX() wide with a fixed height of 3 px that is not scaled by
        // getAccelX(). Combined with the 3% left margin, a divider spans 30 to 970 px when
        // getTouchX() is 1000.
        LinearLayout.LayoutParams nameImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        nameImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        nameImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameImageView.setLayoutParams(nameImageParams);
        linearLayout.addView(nameImageView);

        //お名前かな
        //ラべル
        context = getActivity();
        TextView nameKanaTextView = new TextView(context);
        nameKanaTextView.setText(resources.getString(R.string.register_name_kana));
        // The kana label keeps the larger 13x size, but its value and every label and value after
        // it use 12 times getAccelX().
        nameKanaTextView.setTextSize(rootActivity.getAccelX() * 13);
        nameKanaTextView.setTextColor(Color.rgb(34,34,34));
        nameKanaTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams nameKanaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        nameKanaParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        nameKanaParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameKanaTextView.setLayoutParams(nameKanaParams);
        linearLayout.addView(nameKanaTextView);

        //データ
        context = getActivity();
        TextView nameKanaDataTextView = new TextView(context);

        // The kana value is shown at 12x, one step smaller than the name value above it.
        nameKanaDataTextView.setText(nameKana);
        nameKanaDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        nameKanaDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams nameKanaDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        nameKanaDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        nameKanaDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameKanaDataTextView.setLayoutParams(nameKanaDataParams);
        linearLayout.addView(nameKanaDataTextView);

        //区切り
        context = getActivity();
        ImageView nameKanaImageView = new ImageView(context);
        nameKanaImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams nameKanaImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        nameKanaImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        nameKanaImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        nameKanaImageView.setLayoutParams(nameKanaImageParams);
        linearLayout.addView(nameKanaImageView);


        //性別
        //ラべル
        context = getActivity();
        TextView genderTextView = new TextView(context);
        // The gender label starts the run of rows that use 12x for both label and value.
        genderTextView.setText(resources.getString(R.string.register_gender));
        genderTextView.setTextSize(rootActivity.getAccelX() * 12);
        genderTextView.setTextColor(Color.rgb(34,34,34));
        genderTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams genderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        genderParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        genderParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        genderTextView.setLayoutParams(genderParams);
        linearLayout.addView(genderTextView);

        //性別 データ
        context = getActivity();
        TextView genderDataTextView = new TextView(context);

        // Shows the original gender text, not genderCode, so the screen and the request carry
        // different forms of the same choice.
        genderDataTextView.setText(gender);
        genderDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        genderDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams genderDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        genderDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        genderDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        genderDataTextView.setLayoutParams(genderDataParams);
        linearLayout.addView(genderDataTextView);

        //区切り
        context = getActivity();
        ImageView genderImageView = new ImageView(context);
        genderImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams genderImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        genderImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        genderImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        genderImageView.setLayoutParams(genderImageParams);
        linearLayout.addView(genderImageView);

        //生年月日
        //ラべル
        context = getActivity();
        TextView birthdayTextView = new TextView(context);
        // The resource name register_bitrhday is used as it stands and must match the entry in the
        // string resources.
        birthdayTextView.setText(resources.getString(R.string.register_bitrhday));
        birthdayTextView.setTextSize(rootActivity.getAccelX() * 12);
        birthdayTextView.setTextColor(Color.rgb(34,34,34));
        birthdayTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams birthdayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        birthdayParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        birthdayParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        birthdayTextView.setLayoutParams(birthdayParams);
        linearLayout.addView(birthdayTextView);

        //生年月日 データ
        context = getActivity();
        TextView birthdayDataTextView = new TextView(context);

        // Shows birthday; the request sends birthdayParam instead, so changing one does not change
        // the other.
        birthdayDataTextView.setText(birthday);
        birthdayDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        birthdayDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams birthdayDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        birthdayDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        birthdayDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        birthdayDataTextView.setLayoutParams(birthdayDataParams);
        linearLayout.addView(birthdayDataTextView);

        //区切り
        context = getActivity();
        ImageView birthdayImageView = new ImageView(context);
        birthdayImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams birthdayImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        birthdayImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        birthdayImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        birthdayImageView.setLayoutParams(birthdayImageParams);
        linearLayout.addView(birthdayImageView);

        //郵便番号
        //ラべル
        context = getActivity();
        TextView zipTextView = new TextView(context);
        zipTextView.setText(resources.getString(R.string.register_zip_code));
        zipTextView.setTextSize(rootActivity.getAccelX() * 12);
        zipTextView.setTextColor(Color.rgb(34,34,34));
        zipTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams zipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        zipParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        zipParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        zipTextView.setLayoutParams(zipParams);
        linearLayout.addView(zipTextView);

        //郵便番号 データ
        context = getActivity();
        TextView zipDataTextView = new TextView(context);

        // The zip code is displayed exactly as received and sent unchanged as Zipcode.
        zipDataTextView.setText(zipCode);
        zipDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        zipDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams zipDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        zipDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        zipDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        zipDataTextView.setLayoutParams(zipDataParams);
        linearLayout.addView(zipDataTextView);

        //区切り
        context = getActivity();
        ImageView zipImageView = new ImageView(context);
        zipImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams zipImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        zipImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        zipImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        zipImageView.setLayoutParams(zipImageParams);
        linearLayout.addView(zipImageView);

        //住所
        //ラべル
        context = getActivity();
        TextView addressTextView = new TextView(context);
        // The address label comes from register_post_address.
        addressTextView.setText(resources.getString(R.string.register_post_address));
        addressTextView.setTextSize(rootActivity.getAccelX() * 12);
        addressTextView.setTextColor(Color.rgb(34,34,34));
        addressTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        addressParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        addressParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        addressTextView.setLayoutParams(addressParams);
        linearLayout.addView(addressTextView);

        //住所 データ
        context = getActivity();
        TextView addressDataTextView = new TextView(context);

        // The address value is sent under the key Address.
        addressDataTextView.setText(address);
        addressDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        addressDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams addressDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        addressDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        addressDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        addressDataTextView.setLayoutParams(addressDataParams);
        linearLayout.addView(addressDataTextView);

        //区切り
        context = getActivity();
        ImageView addressImageView = new ImageView(context);
        addressImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams addressImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        addressImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        addressImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        addressImageView.setLayoutParams(addressImageParams);
        linearLayout.addView(addressImageView);

        //番地
        //ラべル
        context = getActivity();
        TextView homeTextView = new TextView(context);
        // The label for the value that sendRegistration sends as Address2.
        homeTextView.setText(resources.getString(R.string.register_number_home));
        homeTextView.setTextSize(rootActivity.getAccelX() * 12);
        homeTextView.setTextColor(Color.rgb(34,34,34));
        homeTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        homeParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        homeParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        homeTextView.setLayoutParams(homeParams);
        linearLayout.addView(homeTextView);

        //番地 データ
        context = getActivity();
        TextView homeDataTextView = new TextView(context);

        // homeNumber comes from the argument key Home, not Address2.
        homeDataTextView.setText(homeNumber);
        homeDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        homeDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams homeDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        homeDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        homeDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        homeDataTextView.setLayoutParams(homeDataParams);
        linearLayout.addView(homeDataTextView);

        //区切り
        context = getActivity();
        ImageView homeImageView = new ImageView(context);
        homeImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams homeImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        homeImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        homeImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        homeImageView.setLayoutParams(homeImageParams);
        linearLayout.addView(homeImageView);

        //マンション名
        //ラべル
        context = getActivity();
        TextView apartmentTextView = new TextView(context);
        // The label for the apartment value, which is read from Apartment and sent as Address3.
        apartmentTextView.setText(resources.getString(R.string.register_apartment));
        apartmentTextView.setTextSize(rootActivity.getAccelX() * 12);
        apartmentTextView.setTextColor(Color.rgb(34,34,34));
        apartmentTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams apartmentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        apartmentParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        apartmentParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        apartmentTextView.setLayoutParams(apartmentParams);
        linearLayout.addView(apartmentTextView);

        //マンション名 データ
        context = getActivity();
        TextView apartmentDataTextView = new TextView(context);

        // The apartment value is shown as received.
        apartmentDataTextView.setText(apartment);
        apartmentDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        apartmentDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams apartmentDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        apartmentDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        apartmentDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        apartmentDataTextView.setLayoutParams(apartmentDataParams);
        linearLayout.addView(apartmentDataTextView);

        //区切り
        context = getActivity();
        ImageView apartmentImageView = new ImageView(context);
        apartmentImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams apartmentImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        apartmentImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        apartmentImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        apartmentImageView.setLayoutParams(apartmentImageParams);
        linearLayout.addView(apartmentImageView);

        //携帯電話
        //ラべル
        context = getActivity();
        TextView phoneTextView = new TextView(context);
        // The phone label; its value is read from and sent under Phone.
        phoneTextView.setText(resources.getString(R.string.register_phone));
        phoneTextView.setTextSize(rootActivity.getAccelX() * 12);
        phoneTextView.setTextColor(Color.rgb(34,34,34));
        phoneTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        phoneParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        phoneParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        phoneTextView.setLayoutParams(phoneParams);
        linearLayout.addView(phoneTextView);

        //携帯番号 データ
        context = getActivity();
        TextView phoneDataTextView = new TextView(context);

        // The phone number is displayed without formatting.
        phoneDataTextView.setText(phone);
        phoneDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        phoneDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams phoneDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        phoneDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        phoneDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        phoneDataTextView.setLayoutParams(phoneDataParams);
        linearLayout.addView(phoneDataTextView);

        //区切り
        context = getActivity();
        ImageView phoneImageView = new ImageView(context);
        phoneImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams phoneImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        phoneImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        phoneImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        phoneImageView.setLayoutParams(phoneImageParams);
        linearLayout.addView(phoneImageView);

        //国籍選択
        //ラべル
        context = getActivity();
        TextView countryTextView = new TextView(context);
        // The country label heads two value rows, category and shop, which share a single divider
        // after the shop row.
        countryTextView.setText(resources.getString(R.string.register_country));
        countryTextView.setTextSize(rootActivity.getAccelX() * 12);
        countryTextView.setTextColor(Color.rgb(34,34,34));
        countryTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams countryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        countryParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        countryParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        countryTextView.setLayoutParams(countryParams);
        linearLayout.addView(countryTextView);


        //国籍 データ
        context = getActivity();
        TextView categoryTextView = new TextView(context);

        // The category value sits in the usual 7% indented data position under the country label.
        categoryTextView.setText(category);
        categoryTextView.setTextSize(rootActivity.getAccelX() * 12);
        categoryTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        categoryParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        categoryParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        categoryTextView.setLayoutParams(categoryParams);
        linearLayout.addView(categoryTextView);

        //店舗 データ
        context = getActivity();
        // The shop value has no label of its own and appears directly under the category value.
        TextView shopTextView = new TextView(context);

        shopTextView.setText(shop);
        shopTextView.setTextSize(rootActivity.getAccelX() * 12);
        shopTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        // Only a left margin is set here, with no topMargin, so the shop line sits directly under
        // the category line.
        shopParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        shopTextView.setLayoutParams(shopParams);
        linearLayout.addView(shopTextView);


        //区切り
        context = getActivity();
        ImageView shopImageView = new ImageView(context);
        // This one divider closes the combined country block of category and shop.
        shopImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams shopImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        shopImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        shopImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        shopImageView.setLayoutParams(shopImageParams);
        linearLayout.addView(shopImageView);


        //Eメール
        //ラべル
        context = getActivity();
        TextView mailTextView = new TextView(context);
        // The email label; its value comes from the argument key Email.
        mailTextView.setText(resources.getString(R.string.register_email));
        mailTextView.setTextSize(rootActivity.getAccelX() * 12);
        mailTextView.setTextColor(Color.rgb(34,34,34));
        mailTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams mailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        mailParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        mailParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        mailTextView.setLayoutParams(mailParams);
        linearLayout.addView(mailTextView);

        //Eメール データ
        context = getActivity();
        TextView mailDataTextView = new TextView(context);

        // The email is read from Email but sent under mail_address.
        mailDataTextView.setText(email);
        mailDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        mailDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams mailDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        mailDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        mailDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        mailDataTextView.setLayoutParams(mailDataParams);
        linearLayout.addView(mailDataTextView);

        //区切り
        context = getActivity();
        ImageView mailImageView = new ImageView(context);
        mailImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams mailImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        mailImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        mailImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        mailImageView.setLayoutParams(mailImageParams);
        linearLayout.addView(mailImageView);

        //会員番号
        //ラべル
        context = getActivity();
        TextView numTextView = new TextView(context);
        // The label for the last data row, the member number.
        numTextView.setText(resources.getString(R.string.register_number_app));
        numTextView.setTextSize(rootActivity.getAccelX() * 12);
        numTextView.setTextColor(Color.rgb(34,34,34));
        numTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        numParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        numParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        numTextView.setLayoutParams(numParams);
        linearLayout.addView(numTextView);

        //会員番号 データ
        context = getActivity();
        TextView numDataTextView = new TextView(context);

        // appNumber is shown here only and takes no part in sendRegistration.
        numDataTextView.setText(appNumber);
        numDataTextView.setTextSize(rootActivity.getAccelX() * 12);
        numDataTextView.setTextColor(Color.rgb(34,34,34));

        LinearLayout.LayoutParams numDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        numDataParams.leftMargin =(int)(rootActivity.getTouchX()*0.07);
        numDataParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        numDataTextView.setLayoutParams(numDataParams);
        linearLayout.addView(numDataTextView);

        //区切り
        context = getActivity();
        ImageView numImageView = new ImageView(context);
        // The last divider, after which the two image buttons follow.
        numImageView.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

        LinearLayout.LayoutParams numImageParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.94)
                , 3);

        numImageParams.leftMargin =(int)(rootActivity.getTouchX()*0.03);
        numImageParams.topMargin =(int)(rootActivity.getTouchX()*0.03);
        numImageView.setLayoutParams(numImageParams);
        linearLayout.addView(numImageView);

        //登録ボタン
        String entryBtnImagePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "hakuju/" + "register_btn_entry.png";
        // The image path is getUrlCommon() + "hakuju/" + the file name, and it is treated as a
        // local file path passed to BitmapFactory.decodeFile.
        File entryBtnFile = new File(entryBtnImagePath);
        Bitmap imageBitmap = BitmapFactory.decodeFile(entryBtnFile.getAbsolutePath());
        // scaledImage defaults to the decoded bitmap, so when getAccelX() is exactly 1.0 the image
        // is used at its own size.
        Bitmap scaledImage = imageBitmap;
        //拡大処理
        if (rootActivity.getAccelX()!=1.0){
            // The target size is the bitmap's own pixel size times getAccelX(); a 200x60 image at
            // 1.5 becomes 300x90, passed as floats to CommonUtils.scaleBitmap.
            float sBitmapWidth = imageBitmap.getWidth() * rootActivity.getAccelX();
            float sBitmapHeight = imageBitmap.getHeight() * rootActivity.getAccelX();
            scaledImage = CommonUtils.scaleBitmap(imageBitmap,sBitmapWidth,sBitmapHeight);
        }

        context = getActivity();
        ImageView imageView = new ImageView(context);
        // The button is an ImageView showing the file's bitmap, not a resource drawable, so its
        // look depends on the file present at runtime.
        imageView.setImageBitmap(scaledImage);

        LinearLayout.LayoutParams imageViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        // The entry button is centred, with a 6% top margin, which is 60 px at getTouchX() = 1000.
        imageViewLayout.gravity = Gravity.CENTER_HORIZONTAL;
        imageViewLayout.topMargin = (int)(rootActivity.getTouchX()*0.06);

        imageView.setLayoutParams(imageViewLayout);
        linearLayout.addView(imageView);
        // Tapping the entry image is the only place in this class that calls sendRegistration, and
        // it passes "0" as the Retry value.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sendRegistration("0");
            }
        });


        //画像
        String backBtnImagePath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "hakuju/" + "register_btn_back.png";
        // The back image is loaded from the same directory and scaled by the same getAccelX() rule
        // as the entry image.
        File backBtnFile = new File(backBtnImagePath);
        Bitmap imageBitmapBack = BitmapFactory.decodeFile(backBtnFile.getAbsolutePath());
        Bitmap scaledImageBack = imageBitmapBack;
        //拡大処理
        if (rootActivity.getAccelX()!=1.0){
            float sBitmapWidth = imageBitmapBack.getWidth() * rootActivity.getAccelX();
            float sBitmapHeight = imageBitmapBack.getHeight() * rootActivity.getAccelX();
            scaledImageBack = CommonUtils.scaleBitmap(imageBitmapBack,sBitmapWidth,sBitmapHeight);
        }

        context = getActivity();
        ImageView imageBackView = new ImageView(context);
        imageBackView.setImageBitmap(scaledImageBack);

        LinearLayout.LayoutParams imageBackLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        // The back button is centred as well; its 8% bottom margin (80 px at 1000) leaves space
        // below the last element inside the ScrollView.
        imageBackLayout.gravity = Gravity.CENTER_HORIZONTAL;
        imageBackLayout.topMargin = (int)(rootActivity.getTouchX()*0.03);
        imageBackLayout.bottomMargin = (int)(rootActivity.getTouchX()*0.08);

        imageBackView.setLayoutParams(imageBackLayout);
        linearLayout.addView(imageBackView);
        // The back tap calls rootActivity.logEvent with this fragment's tag, the event name
        // move_back and a null third argument.
        imageBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                //前の画面へ戻る
                rootActivity.logEvent(
                        tag,
                        "move_back",
                        null
                );

            }
        });

    }

    /**
     * Builds a new Bundle from the current field values under the request key names and passes it
     * to the inherited postMessageWithData with an empty first argument and the message name
     * request_regist_user_hakuju. Several keys differ from those read in onCreate: Home becomes
     * Address2, Apartment becomes Address3 and Email becomes mail_address. The birthday sent is
     * birthdayParam, not the displayed birthday. inRetry is copied unchanged into Retry.
     */
    public void sendRegistration(String inRetry) {

        Bundle bundle = new Bundle();
        bundle.putString("Name", userName);
        bundle.putString("NameKana", nameKana);
        bundle.putString("Gender", genderCode);    //性別は男（1）女（2）
        bundle.putString("Birthday", birthdayParam);
        bundle.putString("Zipcode", zipCode);
        bundle.putString("Address", address);
        bundle.putString("Address2", homeNumber);
        bundle.putString("Address3", apartment);
        bundle.putString("Phone", phone);
        bundle.putString("Category",category);
        bundle.putString("Shop", shop);
        bundle.putString("mail_address",email);
        // Retry carries the caller's string as is; the entry button supplies "0".
        bundle.putString("Retry", inRetry);
        // postMessageWithData is inherited from AbstractCommonFragment, since it is not declared
        // in this class.
        postMessageWithData(
                "",
                "request_regist_user_hakuju",
                bundle
        );

    }


    /**
     * Must run before onCreateView and before the delayed build, because it sets rootActivity,
     * resources and every field they read. getArguments() and its Gender entry must be non-null,
     * as both are dereferenced without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is an inherited field; the back button passes it to logEvent.
        tag = "ConfirmRegisterHakujuFragment";

        // The cast requires the host activity to be a RootActivityImpl, otherwise it throws
        // ClassCastException.
        rootActivity = (RootActivityImpl) getActivity();

        // resources is cached here because addConfirmViews reads every label string and drawable
        // through it.
        resources = getActivity().getResources();

        Bundle bundle = getArguments();

        userName =  bundle.getString("Name");
        nameKana =  bundle.getString("NameKana");
        gender =    bundle.getString("Gender");
        birthday =  bundle.getString("Birthday");
        zipCode =   bundle.getString("Zipcode");
        address =   bundle.getString("Address");
        homeNumber =   bundle.getString("Home");
        apartment =  bundle.getString("Apartment");
        phone =    bundle.getString("Phone");
        category =    bundle.getString("Category");
        shop =   bundle.getString("Shop");
        // The key bitrhday_Param is matched exactly, so the code that builds these arguments must
        // use the same spelling.
        birthdayParam = bundle.getString("bitrhday_Param");
        email = bundle.getString("Email");
        appNumber = bundle.getString("User");

        // Progress is turned on here and turned off by the runnable posted from run() once the
        // rows are built, roughly 400 ms later.
        rootActivity.showProgress(true);

        // equals is an exact comparison: only that one string gives "1", and any other non-null
        // value gives "2".
        if(gender.equals("男性"))
        {
            genderCode = "1";
        }else{
            genderCode = "2";
        }

    }


    /**
     * If rootView survives from an earlier call, it is detached from its old parent and returned
     * without starting another thread, so rows are not appended twice. The removeView is needed
     * because a View can have only one parent, and the container would otherwise reject it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //共通
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }
        // The view is inflated, and the delayed build started, whenever there is no rootView to
        // reuse, including a recreation with saved state.
        if(rootView == null){
            // Inflated with a null parent, so no layout params come from the container, and the
            // root element must be a RelativeLayout for the cast.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_confirm_register_hakuju, null);
            // The background colour is applied in code, overriding any background the layout root
            // defines.
            rootView.setBackgroundColor(Color.rgb(242,246,248));


            // One thread is started per inflation; it runs this object's run(), which sleeps and
            // then posts the build.
            Thread thread = new Thread(this);
            thread.start();
        }


        return rootView;
    }

    /**
     * Clears the children and nulls rootView so that a later onCreateView on this instance
     * inflates a fresh layout. A pending posted build then sees the null and skips
     * addConfirmViews.
     */
    public void onDestroy(){
        if(rootView != null){
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }
    public void onPause() {
        super.onPause();
    }
    /**
     * Each resume resets the activity's back flag and reconfigures the bottom menu and footer,
     * since other fragments change those shared activity fields.
     */
    public void onResume() {
        super.onResume();
        if(rootActivity != null) {
            rootActivity.clearBackFlag();
            // flagFj and flagEi are public activity fields. When flagFj is set, the bottom buttons
            // are hidden and flagEi becomes true. Otherwise the left icon and action are set to 1
            // and the right ones to 2.
            if(rootActivity.flagFj) {
                if(rootActivity.bottomMenuFragment != null)rootActivity.bottomMenuFragment.hideButtons();
                rootActivity.flagEi = true;
            }else{
                if(rootActivity.bottomMenuFragment != null){
                    rootActivity.bottomMenuFragment.setLeftIcon(1);
                    rootActivity.bottomMenuFragment.setLeftAction(1);
                    rootActivity.bottomMenuFragment.setRightIcon(2);
                    rootActivity.bottomMenuFragment.setRightAction(2);
                }
                // When footerFragment is null, this returns early, so neither the footer nor
                // setFooterFragmentVisible(false) is applied on that resume.
                if(rootActivity.footerFragment == null) return;
                rootActivity.showNavigationFooter("", (NavigationButton) null);
            }
            // Reached in the flagFj branch, and in the other branch only when footerFragment is
            // non-null.
            rootActivity.setFooterFragmentVisible(false);
        }
    }
    public void onStart() {
        super.onStart();
    }


    //////////////////////////////////////////////////
    //　スレッド run メソッド
    //////////////////////////////////////////////////
    public void run() {

        // Runs on the worker thread from onCreateView; only the 400 ms sleep happens off the main
        // thread. Any exception from the sleep or the post is caught and ignored, and in that case
        // nothing is posted.
        try {
            Thread.sleep(400);
            // A Handler on the main looper is used because views may only be created and added on
            // the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     // This runs after the delay, even if the fragment has been
                                     // destroyed by then, in which case rootView may already be
                                     // null and no rows are built.
                                     if(rootView != null) addConfirmViews();
                                     // showProgress(false) runs whether or not rows were built, so
                                     // it balances the showProgress(true) from onCreate in both
                                     // cases.
                                     rootActivity.showProgress(false);
                                 }
                             }
            );
        } catch (Exception e) {
        }

    }

}
