package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Screen that collects member attributes (gender, age or work, category, hobby, optional
 * favorites) and sends a registration message from its start button.
 */
public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteLayout.FavoriteListener {

    RootActivityImpl rootActivity;
    RelativeLayout rootLayout;

    EditText firstEditText;
    EditText cardNumber5Field;
    EditText cardNumber2Field;

    Resources resources;
    int displayHeight;
    int cardImageHeight;

    String languageCode;

    TextView genderText;
    TextView ageText;
    TextView workText;
    TextView categoryText;
    TextView hobbyText;

    EditText inputBirthday;

    boolean flagL;

    boolean attrRequired;

    boolean genderPending = false;
    boolean agePending = false;
    boolean workPending = false;
    boolean categoryPending = false;
    boolean hobbySelecting = false;

    DialogSpinner genderDialog;
    DialogSpinner ageDialog;
    DialogSpinner workDialog;

    DialogSpinner categoryDialog;
    DialogSpinner hobbySpinner;

    int screenWidth;

    ArrayList<Integer> pendingIds;

    boolean checkRequired;
    private boolean registering;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Builds every view of the attribute form into the member frame, top to bottom, using
     * fractions of the display width for size and position. It needs rootLayout, languageCode and
     * pendingIds to be set before it runs.
     */
    public void buildAttributeViews(){
        // Any exception ends the build, and the views added up to that point stay in the frame.
        try{
            rootActivity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
            FrameLayout membarLayout = scrollView.findViewById(R.id.member_frame);

            membarLayout.setBackgroundColor(Color.rgb(241, 240, 235));

            String path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImageDir() + "install/install_attribute_title.png";
            Bitmap imageBitMap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

            //幅を利用し、乗率をとる
            float rateAdj = rootActivity.getDisplayWidth() / imageBitMap.getWidth();
            // At a factor of exactly 1 the bitmap is used as it is and no scaled copy is made.
            if (rateAdj != 1) {
                imageBitMap = CommonUtils.scaleBitmap(imageBitMap, imageBitMap.getWidth() * rateAdj, imageBitMap.getHeight() * rateAdj);
            }

            //スケーリングの処理を行う
            float rate = rateAdj * CommonUtils.getScalingRatio(getActivity());
            final Context context = getActivity();
            ImageView pressImageView = new ImageView(context);
            pressImageView.setImageBitmap(imageBitMap);

            FrameLayout.LayoutParams lpForImageView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpForImageView.gravity = Gravity.TOP;
            pressImageView.setLayoutParams(lpForImageView);

            membarLayout.addView(pressImageView);

            // Height of the title image after scaling. The list image is placed below it.
            int base = imageBitMap.getHeight();

            String path2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImageDir() + "install/install_attribute_list.png";
            Bitmap imageBitMap2 = BitmapFactory.decodeFile(new File(path2).getAbsolutePath());

            if (rateAdj != 1) {
                imageBitMap2 = CommonUtils.scaleBitmap(imageBitMap2, imageBitMap2.getWidth() * rateAdj, imageBitMap2.getHeight() * rateAdj);
            }

            final Context context2 = getActivity();
            ImageView pressImageView2 = new ImageView(context2);
            pressImageView2.setImageBitmap(imageBitMap2);

            FrameLayout.LayoutParams lpForImageView2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Starts the list image below the title plus a 30-unit gap in display scale. For
            // example, base 300 at scale 2.0 gives a top margin of 360.
            lpForImageView2.topMargin = (int)(base + rootActivity.getDisplayScale() * 30);
            pressImageView2.setLayoutParams(lpForImageView2);

            membarLayout.addView(pressImageView2);

            String info = resources.getString(R.string.dialog_attribute_title);
            String[] stringArray = resources.getStringArray(R.array.array_gender_attr);

            final ArrayList<String> items = new ArrayList<String>();

            for ( String str : stringArray  ) {
                items.add(str);
            }

            // Each attribute uses a hidden list dialog and a visible TextView. Tapping the
            // TextView sets a pending flag and opens the dialog. The dialog's selection listener
            // only acts while that flag is set, so selections made while the dialog is being set
            // up do not overwrite the text.
            genderDialog = CommonUtils.createListView(getActivity(), items);
            genderDialog.set_title(info);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Ignores selections the user did not start from genderText. The flag is
                    // cleared on first use, so one tap allows only one update.
                    if (!genderPending) {
                        return;
                    }
                    genderPending = false;

                    String item = items.get(position);

                    genderText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            genderDialog.setOnItemSelectedListener(listener);
            // The same listener is registered for both selection paths, so picking the already
            // selected item still updates the text. The pending flag keeps it from acting twice.
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);

            String hint = resources.getString(R.string.member_attribute_hint);

            Context context3 = getActivity();
            genderText = new TextView(context3);
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(hint);
            // Text size is 16 divided by touchStartY, in dip, and all attribute fields share it.
            genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            genderText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            genderText.setPadding(20, 0, 0, 0);

            String gender = RootActivityImpl.userInfo.getGender();

            // Keeps the hint visible when no gender is stored.
            if(!gender.isEmpty() && !gender.equals("")){
                genderText.setText(gender);
            }

            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderPending = true;
                    genderDialog.performClick();
                }
            });

            // Every row is one display width wide and 0.1375 of the width tall. For example, a
            // width of 1080 gives a row height of 148.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() *0.1375));

            layoutParams.gravity = Gravity.RIGHT;

                    // The top margin depends on the display width band. For example, 1080 × 0.325
                    // gives 351. Widths outside the listed bands keep the default top margin of 0.
                    if(rootActivity.getDisplayWidth()<=540){
                        layoutParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.355);
                    }
                    else if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                        layoutParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.345);
                    }
                    else if(rootActivity.getDisplayWidth()>=1080){
                        layoutParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.325);
                    }

                // The dialog has to be in the layout for performClick to open it, but it stays
                // invisible so only the TextView shows.
                genderDialog.setVisibility(View.INVISIBLE);

                membarLayout.addView(genderDialog);

            genderText.setLayoutParams(layoutParams);
            genderText.setPadding(0, 0, (int) (rootActivity.getDisplayWidth() * 0.046),0 );

            membarLayout.addView(genderText);

            TextView seellectView;

            // The work field is shown instead of age only when flagH is set and the language is
            // Japanese. Exactly one of the two becomes seellectView and is added to the layout.
            if(rootActivity.flagH && languageCode.equals("ja")) {

                stringArray = resources.getStringArray(R.array.array_work);

                final ArrayList<String> workItems = new ArrayList<String>();

                for ( String str : stringArray  ) {
                    workItems.add(str);
                }

                workDialog = CommonUtils.createListView(getActivity(), workItems);
                workDialog.set_title(info);
                // Only the work dialog is made cancelable.
                workDialog.set_cancelable(true);
                AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (!workPending) {
                            return;
                        }

                        workPending = false;

                        String msg = workItems.get(position);
                        workText.setText(msg);

                        // The bundle is built here, but this method never sends it.
                        Bundle bundle = new Bundle();
                        String key = "WORK";
                        bundle.putString(key, msg);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };

                workDialog.setOnItemSelectedListener(listener2);
                workDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);
                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61,49,28));
                workText.setHint(hint);
                workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
                workText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                workText.setPadding(20, 0, 0,0);

                String work = RootActivityImpl.userInfo.getWork();

                // Unlike the other fields, work is checked for null before use.
                if(work != null && !work.equals("")) {
                    workText.setText(work);
                }

                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workPending = true;
                        workDialog.performClick();
                    }
                });

                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() *0.1375));
                layoutParams2.gravity = Gravity.RIGHT;

                        if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                            layoutParams2.topMargin = (int) (rootActivity.getDisplayWidth() * 0.481);
                        }
                        else if(rootActivity.getDisplayWidth()>=1080){
                            layoutParams2.topMargin = (int) (rootActivity.getDisplayWidth() * 0.461);
                        }

                    workDialog.setVisibility(View.INVISIBLE);

                    membarLayout.addView(workDialog);

                workText.setLayoutParams(layoutParams2);
                workText.setPadding(0, 0, (int) (rootActivity.getDisplayWidth() * 0.046),0 );

                seellectView = workText;
            } else {

                stringArray = resources.getStringArray(R.array.array_age_attr);

                final ArrayList<String> items2 = new ArrayList<String>();

                for ( String str : stringArray  ) {
                    items2.add(str);
                }

                ageDialog = CommonUtils.createListView(getActivity(), items2);
                ageDialog.set_title(info);
                AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (!agePending) {
                            return;
                        }

                        agePending = false;

                        String item = items2.get(position);

                        ageText.setText(item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };

                ageDialog.setOnItemSelectedListener(listener2);
                ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);

                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61,49,28));
                ageText.setHint(hint);
                ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
                ageText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                ageText.setPadding(20, 0, 0,0);

                String age = RootActivityImpl.userInfo.getAge();

                if(!age.isEmpty() && !age.equals("")) {
                    ageText.setText(age);
                }

                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePending = true;
                        ageDialog.performClick();
                    }
                });

                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() *0.1375));
                layoutParams3.gravity = Gravity.RIGHT;

                    // Default age row position for widths outside the two bands below, which then
                    // override it. For example, a width of 540 gives 260.
                    layoutParams3.topMargin = (int) (rootActivity.getDisplayWidth() * 0.4815);
                    if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                        layoutParams3.topMargin = (int) (rootActivity.getDisplayWidth() * 0.481);
                    }
                    else if(rootActivity.getDisplayWidth()>=1080){
                        layoutParams3.topMargin = (int) (rootActivity.getDisplayWidth() * 0.461);
                    }

                ageDialog.setVisibility(View.INVISIBLE);

                membarLayout.addView(ageDialog);

                ageText.setLayoutParams(layoutParams3);
                ageText.setPadding(0, 0, (int) (rootActivity.getDisplayWidth() * 0.046),0 );

                seellectView = ageText;
            }

            membarLayout.addView(seellectView);

            TextView categoryTextView = new TextView(getActivity());
            // Grey two-line label to the left of the category row, taking 0.2303 of the width. Its
            // text comes from app settings.
            categoryTextView.setTextColor(Color.rgb(187,187,187));
            categoryTextView.setGravity(Gravity.CENTER_VERTICAL);
            categoryTextView.setTextSize(16*rootActivity.getDisplayScale()/rootActivity.touchStartY);
            categoryTextView.setLines(2);
            categoryTextView.setText(RootActivityImpl.appSettings.getCategoryLabel());

            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams( (int) (rootActivity.getDisplayWidth() * 0.2303), (int) (rootActivity.getDisplayWidth() *0.1375) );
            layoutParams4.gravity = Gravity.LEFT;
            layoutParams4.leftMargin = (int) (rootActivity.getDisplayWidth() * 0.046);

            if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                layoutParams4.topMargin = (int) (rootActivity.getDisplayWidth() * 0.615);
            }
            else if(rootActivity.getDisplayWidth()>=1080){
                layoutParams4.topMargin = (int) (rootActivity.getDisplayWidth() * 0.595);
            }

            categoryTextView.setLayoutParams(layoutParams4);

                membarLayout.addView(categoryTextView);

            // A null category list becomes an empty list, so the dialog can still be built with no
            // choices.
            if(RootActivityImpl.appSettings.getCategoryList() != null){
                categoryDialog = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getCategoryList());
            }
            else{
                categoryDialog = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            }

            categoryDialog.set_title(info);
            AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (!categoryPending) {
                        return;
                    }

                    categoryPending = false;

                    // The item is looked up again from app settings by position, so it must be the
                    // same list the dialog was built from.
                    String item = RootActivityImpl.appSettings.getCategoryList().get(position);

                    categoryText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            categoryDialog.setOnItemSelectedListener(listener3);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(listener3);
            categoryText = new TextView(getActivity());
            categoryText.setTextColor(Color.rgb(61,49,28));
            categoryText.setHint(hint);
            categoryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            categoryText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            categoryText.setPadding(20, 0, 0,0);

            String category = RootActivityImpl.userInfo.getCategory();

            if (!category.isEmpty() && !category.equals("")) {
                categoryText.setText(category);
            }

            categoryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    categoryPending = true;
                    categoryDialog.performClick();
                }
            });

            FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() *0.1375));
            layoutParams5.gravity = Gravity.RIGHT;

                if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                    layoutParams5.topMargin = (int) (rootActivity.getDisplayWidth() * 0.615);
                }
                else if(rootActivity.getDisplayWidth()>=1080){
                    layoutParams5.topMargin = (int) (rootActivity.getDisplayWidth() * 0.595);
                }

                categoryDialog.setVisibility(View.INVISIBLE);

                membarLayout.addView(categoryDialog);

            categoryText.setLayoutParams(layoutParams5);
            categoryText.setPadding(0, 0, (int) (rootActivity.getDisplayWidth() * 0.046),0 );

            membarLayout.addView(categoryText);

            TextView hobbyTextView = new TextView(getActivity());
            hobbyTextView.setTextColor(Color.rgb(187,187,187));
            hobbyTextView.setGravity(Gravity.CENTER_VERTICAL);
            hobbyTextView.setTextSize(16*rootActivity.getDisplayScale()/rootActivity.touchStartY);
            hobbyTextView.setLines(2);
            hobbyTextView.setText(RootActivityImpl.appSettings.getHobbyLabel());
            // Long hobby labels are cut with an ellipsis at the end of the second line.
            hobbyTextView.setEllipsize(TextUtils.TruncateAt.END);

            FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams( (int) (rootActivity.getDisplayWidth() * 0.2303), (int) (rootActivity.getDisplayWidth() *0.1375) );
            layoutParams6.gravity = Gravity.LEFT;
            layoutParams6.leftMargin = (int) (rootActivity.getDisplayWidth() * 0.046);
            if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                layoutParams6.topMargin = (int) (rootActivity.getDisplayWidth() * 0.753);
            }
            else if(rootActivity.getDisplayWidth()>=1080){
                layoutParams6.topMargin = (int) (rootActivity.getDisplayWidth() * 0.733);
            }

            hobbyTextView.setLayoutParams(layoutParams6);

                membarLayout.addView(hobbyTextView);

            if(RootActivityImpl.appSettings.getHobbyList() != null){
                hobbySpinner = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getHobbyList());
            }
            else{
                hobbySpinner = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            }

            hobbySpinner.set_title(info);
            AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Same one-shot guard as the other fields, using its own flag.
                    if (!hobbySelecting) {
                        return;
                    }

                    hobbySelecting = false;

                    String item = RootActivityImpl.appSettings.getHobbyList().get(position);

                    hobbyText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            hobbySpinner.setOnItemSelectedListener(listener4);
            hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

            hobbyText = new TextView(getActivity());
            hobbyText.setTextColor(Color.rgb(61,49,28));
            hobbyText.setHint(hint);
            hobbyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            hobbyText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            hobbyText.setPadding(20, 0, 0, 5);

            String hobby = RootActivityImpl.userInfo.getHobby();

            if(!hobby.isEmpty() && !hobby.equals("")) {
                hobbyText.setText(hobby);
            }

            hobbyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hobbySelecting = true;
                    hobbySpinner.performClick();
                }
            });

            // The hobby row is narrower than the others, at 0.547 of the width, and is inset on
            // the right instead of by padding.
            FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams( (int) (rootActivity.getDisplayWidth() * 0.547), (int) (rootActivity.getDisplayWidth() *0.1375) );
            layoutParams7.gravity = Gravity.RIGHT;
            layoutParams7.rightMargin = (int) (rootActivity.getDisplayWidth() * 0.046);

            if(rootActivity.getDisplayWidth()>=720&&rootActivity.getDisplayWidth()<=800){
                layoutParams7.topMargin = (int) (rootActivity.getDisplayWidth() * 0.753);
            }
            else if(rootActivity.getDisplayWidth()>=1080){
                layoutParams7.topMargin = (int) (rootActivity.getDisplayWidth() * 0.733);
            }

                hobbySpinner.setVisibility(View.INVISIBLE);

                membarLayout.addView(hobbySpinner);

            hobbyText.setLayoutParams(layoutParams7);
            categoryText.setPadding(0, 0, (int) (rootActivity.getDisplayWidth() * 0.046),0 );

            membarLayout.addView(hobbyText);


            // Vertical position of the start button. It starts 0.895 of the width down plus a gap.
            // For example, a width of 1080 at rate 2.0 gives 966 + 70 = 1036.
            int pos2=(int) (rootActivity.getDisplayWidth() * 0.895)+(int)(35*rate);
            if(RootActivityImpl.appSettings.isFavoriteEnabled()) {
                FavoriteLayout favoriteModify = new FavoriteLayout(getActivity());
                favoriteModify.load(rootActivity, true);
                favoriteModify.setOnFavoriteChangeFrameCallbackListener(this);
                FrameLayout.LayoutParams favoriteParam;
                // Extra height below the favorites content depends on the screen width: 70 for
                // widths 1440–1600, 50 for 1080, and 100 for all other widths.
                if(screenWidth >= 1440 && screenWidth <= 1600){
                    favoriteParam = new FrameLayout.LayoutParams( (int) rootActivity.getDisplayWidth(), favoriteModify.contentHeight+70 );
                }
                else if(screenWidth == 1080) {
                    favoriteParam = new FrameLayout.LayoutParams( (int) rootActivity.getDisplayWidth(), favoriteModify.contentHeight+50 );
                }
                else{
                    favoriteParam = new FrameLayout.LayoutParams( (int) rootActivity.getDisplayWidth(), favoriteModify.contentHeight+100 );
                }

                favoriteParam.topMargin = (int) (rootActivity.getDisplayWidth() * 0.895);
                favoriteModify.setLayoutParams(favoriteParam);

                membarLayout.addView(favoriteModify);

                // Moves the start button below the favorites block, adding another rate-scaled
                // gap.
                pos2+=favoriteModify.contentHeight + (int)(35*rate);

                // Copies the manager's stored selected ids into pendingIds so earlier choices
                // carry over. Nothing is copied when there are none, or when the list is null or
                // empty.
                if(RootActivityImpl.managerBz.getSelectedIds() != null && RootActivityImpl.managerBz.getSelectedIds().size() != 0) {
                    pendingIds.addAll(RootActivityImpl.managerBz.getSelectedIds());
                }
            }

            Context context4 = getActivity();
            ImageButton start = new ImageButton(context4);
            start.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String path17 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getButtonImageDir() + "install/btn_start.png";
            Bitmap imageBitMap17 = BitmapFactory.decodeFile(new File(path17).getAbsolutePath());

            if (rateAdj != 1) {
                imageBitMap17 = CommonUtils.scaleBitmap(imageBitMap17, imageBitMap17.getWidth() * rateAdj, imageBitMap17.getHeight() * rateAdj);
            }

            start.setImageBitmap(imageBitMap17);


            // Clears the button background so only the bitmap shows. API 16 and later use
            // setBackground, and earlier versions use the older call.
            if ( Integer.valueOf(Build.VERSION.SDK_INT) >= 16 ) {
                start.setBackground(null);
            } else {
                start.setBackgroundDrawable(null);
            }


            FrameLayout.LayoutParams layoutParamsStart = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsStart.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParamsStart.leftMargin = 0;
            // Every screen-width branch below sets the same value, so the top margin is always
            // pos2.
            layoutParamsStart.topMargin = pos2;
            if(screenWidth >= 1440 && screenWidth <= 1600){
                layoutParamsStart.topMargin = pos2;
            }
            else if(screenWidth == 1080) {
                layoutParamsStart.topMargin = pos2;
            }
            else if(screenWidth == 720) {
                layoutParamsStart.topMargin = pos2;
            }
            else if(screenWidth == 768) {
                layoutParamsStart.topMargin = pos2;
            }
            else if(screenWidth == 800) {
                layoutParamsStart.topMargin = pos2;
            }
            // Bottom margin lets the scroll view scroll past the button, and it grows with rate.
            layoutParamsStart.bottomMargin = (int)(20 * rate);
            start.setLayoutParams(layoutParamsStart);

            membarLayout.addView(start);

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new NetworkClient(rootActivity);
                    // When attributes are required, an incomplete form posts ATTR_ALERT and stops.
                    // If checkRequired is also set, the form must have selected items as well.
                    if( attrRequired ) {
                        if( !isFormComplete() ) {
                            postMessageWithData(tag, "ATTR_ALERT", null);
                            return;
                        }
                        if( checkRequired ) {
                            if( !hasSelectedItems() ) {
                                postMessageWithData(tag, "ATTR_ALERT", null);
                                return;
                            }
                        }
                    }

                        // Only the first accepted tap sends the registration. The flag is never
                        // reset here, so later taps do nothing.
                        if(!registering){
                            registering = true;
                            Bundle data = new Bundle();

                            boolean aflag;

                            // ATTR_REGIST is true when a non-empty member id already exists. It is
                            // false when the id is null or empty.
                            if(RootActivityImpl.userInfo.getMemberId() != null && !RootActivityImpl.userInfo.getMemberId().equals("")) {
                                aflag = true;
                            } else {
                                aflag = false;
                            }

                            data.putBoolean("ATTR_REGIST", aflag);
                            postMessageWithData(tag, "member_regist", data);
                        }
                }
            });
        } catch(Exception e){
        }

    }

}
