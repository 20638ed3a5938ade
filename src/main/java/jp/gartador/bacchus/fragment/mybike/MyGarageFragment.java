/*
 * Builds a bike maintenance summary screen entirely from code-created views, using maintenance
 * data that the root activity already holds. onCreate captures the activity, resources and display
 * metrics and shows a progress indicator. onCreateView inflates an empty tree and starts a thread
 * on this fragment's run. run waits 700 ms, then posts to the main looper, where populateView
 * reads the shared static response into garageData and fills the scroll frame. The frame gets a
 * header, a card with mileage and remaining oil, four maintenance rows and, when the response
 * lists maintenances, a second box with a RecyclerView. rootLayout doubles as a liveness flag, and
 * a pixel unit plus the accelX factor scale every size.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;

/**
 * Implements Runnable so that the fragment itself is the body of the build thread started in
 * onCreateView; run only delays and then hands view construction back to the main looper.
 */
public class MyGarageFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Set in onCreate from getActivity(). Every builder reads it for the common asset directory,
     * the accelX size factor and the progress, header and menu controls, so it must be set before
     * populateView runs.
     */
    RootActivityImpl rootActivity;
    /**
     * Inflated tree returned by onCreateView. Besides holding the views, a null value here tells
     * the posted build task that the fragment has been destroyed and the build must be skipped.
     */
    RelativeLayout rootLayout;

    /**
     * Used for the fallback description text in addGarageCard when the exec date is empty.
     */
    Resources resources;
    /**
     * Read in populateView to convert 1 dp into pixels when deriving the layout unit.
     */
    DisplayMetrics displayMetrics;

    /**
     * Both recyclerView and adapter are replaced with new instances each time addRecycler runs.
     */
    RecyclerView recyclerView;
    private MaintenanceAdapter adapter;
    /**
     * Right-hand status image of the garage card. It is created in addGarageCard and filled by
     * bindStatusItem with the ok or ng icon, depending on whether the exec date is present.
     */
    ImageView avatarView;

    /**
     * Weights for the three cells of the garage card's top row. Field initializers run in
     * declaration order, so trailingWeight is fixed at construction as 100 - 20 - 65 = 15. Later
     * changes to the other fields do not update it.
     */
    int totalWeight = 100;
    int imageWeight = 20;
    int textWeight = 65;
    int trailingWeight = totalWeight - imageWeight - textWeight;

    /**
     * Each pair splits 100 as 85 and 15. thirdWeight (85) is the icon weight in every maintenance
     * row.
     */
    int firstWeight = 85;
    int secondWeight = totalWeight - firstWeight;

    int thirdWeight = 85;
    int fourthWeight = totalWeight - thirdWeight;

    /**
     * List handed to the MaintenanceAdapter. addRecycler replaces it with a fresh copy of the
     * response's maintenance list on each build.
     */
    private List<MaintenanceStatus.MaintenanceItem> items;
    /**
     * Starts as an empty MaintenanceStatus, so it is non-null before any data arrives.
     * populateView swaps in the shared static response before any builder reads it.
     */
    private MaintenanceStatus garageData;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment. It only
     * prepares the empty list and the placeholder data.
     */
    public MyGarageFragment() {
        items = new ArrayList<>();
        garageData = new MaintenanceStatus();
    }

    /**
     * Picks the ng icon when execDate is empty and the ok icon otherwise, paints the container
     * through setStatusBackground, and shows the icon scaled by accelX. If the chosen file does
     * not decode, the news read-button image is used instead. For example, with accelX 2 a 40x40
     * icon becomes 80x80. This is the LinearLayout variant of bindStatusIcon; flag is passed
     * through to choose between the two gray shades for an empty date.
     */
    private void bindStatusItem(LinearLayout resultLayout, ImageView imageView, String execDate, boolean flag) {

        File statusFile = null;

        if (execDate.isEmpty()) {
            statusFile = new File(rootActivity.getCommonDirPath() + "bikeshop/status_ng.png");
        } else {
            statusFile = new File(rootActivity.getCommonDirPath() + "bikeshop/status_ok.png");
        }
        // The background is set before decoding, so the container color reflects execDate even
        // when no image loads.
        setStatusBackground(resultLayout, execDate, flag);

        Bitmap statusBitmap = BitmapFactory.decodeFile(statusFile.getAbsolutePath());

        if (statusBitmap == null) {
            statusBitmap = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "news/news_btn_read.png").getAbsolutePath());
        }

        Bitmap accessBitmap = statusBitmap;
        // A factor of exactly 1 skips scaling and shows the decoded bitmap as it is.
        if (rootActivity.getAccelX() != 1) {
            accessBitmap = CommonUtils.scaleBitmap(statusBitmap, statusBitmap.getWidth() * rootActivity.getAccelX(),
                    statusBitmap.getHeight() * rootActivity.getAccelX());
        }
        imageView.setImageBitmap(accessBitmap);
    }

    /**
     * Adds a centered horizontal title row to mainLayout, with 16*unit above and below. It holds
     * the bold English title and the Japanese subtitle in dark gray (34,34,34).
     */
    private void addHeader(LinearLayout mainLayout, LinearLayout.LayoutParams mainParams, int unit) {
        //Main Layout - - -------------------------------------------------------------------------------------------------------------------------
        LinearLayout headerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParam.gravity = Gravity.CENTER;
        headerParam.topMargin = headerParam.bottomMargin = 16 * unit;
        headerLayout.setLayoutParams(headerParam);
        mainLayout.addView(headerLayout);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        //Add text mygarage-------------------------------------------------
        TextView headTxt = new TextView(getActivity());
        LinearLayout.LayoutParams headTxtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headTxtParam.gravity = Gravity.LEFT|Gravity.CENTER|Gravity.CENTER;
        headTxt.setLayoutParams(headTxtParam);
        // setTextSize takes scaled pixels, so accelX multiplies the sp size here, while unit only
        // affects margins and padding. With accelX 1.5 the title is 21 sp.
        headTxt.setTextSize(14 * rootActivity.getAccelX());
        headTxt.setTypeface(null, Typeface.BOLD);
        headTxt.setText("MY GARAGE");
        headTxt.setTextColor(Color.rgb(34, 34, 34));
        headerLayout.addView(headTxt);

        //Add text マイガレージ-----------------------------------------------------
        TextView headJPNTxt = new TextView(getActivity());
        LinearLayout.LayoutParams headJPNTxtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headJPNTxtParam.gravity = Gravity.RIGHT|Gravity.CENTER|Gravity.CENTER;
        headJPNTxt.setLayoutParams(headJPNTxtParam);
        headJPNTxt.setTextSize(11 * rootActivity.getAccelX());
        headJPNTxt.setTypeface(null, Typeface.BOLD);
        headJPNTxt.setText("- マイガレージ -");
        headJPNTxt.setTextColor(Color.rgb(34, 34, 34));
        headerLayout.addView(headJPNTxt);
    }
    //メンテナンス履歴タイトル、アイコン部分のレイアウト生成関数
    private void addInfoRow(LinearLayout maintenanceLayout, String iconPath, String titleText, int unit) {
        //Maintenancelayout title row setting
        LinearLayout topSubLayout = new LinearLayout(getActivity());
        // Title row of the maintenance history box: an icon loaded from iconPath followed by a
        // bold 16*accelX title, centered, with 16*unit above and 12*unit below.
        LinearLayout.LayoutParams topSubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topSubParams.gravity = Gravity.CENTER;
        topSubParams.topMargin = 16 * unit;
        topSubParams.bottomMargin = 12 * unit;
        topSubLayout.setLayoutParams(topSubParams);
        topSubLayout.setOrientation(LinearLayout.HORIZONTAL);
        maintenanceLayout.addView(topSubLayout);

        //JAVA　image
        String maintenanceIconImgFilePath = iconPath;
        Bitmap bitmap = BitmapFactory.decodeFile(new File(maintenanceIconImgFilePath).getAbsolutePath());

        Bitmap accessBitmap = bitmap;
        // A null bitmap skips scaling, and the ImageView is left without an image. The title text
        // is still added.
        if (bitmap != null && rootActivity.getAccelX() != 1) {
            accessBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView maintenanceIconImage = new ImageView(getActivity());
        maintenanceIconImage.setImageBitmap(accessBitmap);

        //JAVA　ImageViewLayoutParam- imageView　(MAINTENANCE)
        LinearLayout.LayoutParams maintenanceIconImgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        maintenanceIconImgParam.gravity = Gravity.CENTER_VERTICAL;
        maintenanceIconImage.setLayoutParams(maintenanceIconImgParam);
        topSubLayout.addView(maintenanceIconImage);

        //java text view メンテナンス設定のTEXTVIEWでテキスト設定
        TextView maintenanceTitle1 = new TextView(getActivity());
        LinearLayout.LayoutParams maintenanceTitle1Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 12*unit left margin separates the title from the icon; with unit 3 that is 36 px.
        maintenanceTitle1Param.leftMargin = 12*unit;
        maintenanceTitle1Param.gravity = Gravity.CENTER_VERTICAL;
        maintenanceTitle1.setLayoutParams(maintenanceTitle1Param);
        topSubLayout.addView(maintenanceTitle1);
        maintenanceTitle1.setText(titleText);
        maintenanceTitle1.setTextColor(Color.rgb(51, 51, 51));
        maintenanceTitle1.setTextSize(16 * rootActivity.getAccelX());
        maintenanceTitle1.setTypeface(null, Typeface.BOLD);
    }
    /**
     * Appends one maintenance row. It is a RelativeLayout whose left side holds the icon, the bold
     * one-line title, and a done label followed by the date. Its right side holds the status
     * image. An empty date shows the date-null string instead and, through bindStatusIcon, gives
     * the row the ng icon and a gray 240 background. A non-empty date gives the ok icon and a
     * white background. populateView calls it for the engine oil, oil element, tire and battery
     * dates.
     */
    private void addMaintenanceItem(LinearLayout resultLayout, String iconPath, String Title, String doneTxt, String date, int unit,int index) {
        //-----------------------MAIN LAYOUT SETTING-----------------------------------------------------------------------------------------------------------
        //RELATIVE LAYOUT -メイン
        RelativeLayout mainLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainParam.gravity =  Gravity.CENTER_VERTICAL;
        mainParam.weight = totalWeight;//比重
        mainParam.bottomMargin = 10 * unit;
        mainParam.leftMargin = 10 * unit;
        mainParam.rightMargin = 10 * unit;
        mainLayout.setLayoutParams(mainParam);
        resultLayout.addView(mainLayout);
        //-----------------------LINEAR LAYOUT-----------------------------------------------------------------------------------------------------------
        //LINEAR LAYOUT-ＵＩ整列に
        LinearLayout layout = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the rule is switched on and this LinearLayout hugs the
        // row's left edge.
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        layout.setLayoutParams(layoutParam);
        layout.setOrientation(LinearLayout.HORIZONTAL);//0  整列する方向横
        mainLayout.addView(layout);

        //JAVA　imageView->icon
        String imagePath = iconPath;
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());

        Bitmap accessBitmap = bitmap;
        if(rootActivity.getAccelX() != 1) {
            accessBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
       ImageView iconImage = new ImageView(getActivity());
        iconImage.setImageBitmap(accessBitmap);


        //JAVA　ImageViewLayoutParam- imageView
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the icon carries weight in this horizontal layout; firstLayout has no weight and
        // keeps its fixed pixel width.
        imageParam.weight = thirdWeight;
        imageParam.gravity = Gravity.LEFT|Gravity.CENTER|Gravity.CENTER_VERTICAL;
        iconImage.setLayoutParams(imageParam);
        layout.addView(iconImage);
        iconImage.setPadding(12*unit,0,12*unit,0);

        //-----------------------FIRST LINEAR LAYOUT-----------------------------------------------------------------------------------------------------------
        LinearLayout firstLayout = new LinearLayout(getActivity());
        double screenWidV = rootActivity.getTouchX();
        // The text column width is 58% of getTouchX(), truncated to int; a value of 1080 gives
        // (int) 626.4 = 626 px. Because the width is fixed, a long title does not widen the
        // column, and setMaxLines(1) cuts it to a single line.
        LinearLayout.LayoutParams firstLayoutParam = new LinearLayout.LayoutParams((int)(screenWidV*0.58),LinearLayout.LayoutParams.WRAP_CONTENT);
        firstLayoutParam.gravity =  Gravity.LEFT|Gravity.CENTER_VERTICAL;
        firstLayout.setOrientation(LinearLayout.VERTICAL);//縦
        firstLayout.setLayoutParams(firstLayoutParam);
        firstLayout.setPadding(0,0,0,0);
        layout.addView(firstLayout);

        //JAVA　TEXTVIEW-TITLE
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setText(Title);
        titleTextView.setTextColor(Color.rgb(51, 51, 51));
        titleTextView.setMaxLines(1);
        titleTextView.setTextSize(13 * rootActivity.getAccelX());
        titleTextView.setTypeface(null, Typeface.BOLD);
        firstLayout.addView(titleTextView);

        //-----------------------SECOND/INNER LINEAR LAYOUT-----------------------------------------------------------------------------------------------------------
        //SECOND/INNER LINEAR LAYOUT-日时
        LinearLayout secondLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams secondLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondLayoutParam.gravity =  Gravity.LEFT|Gravity.CENTER_VERTICAL;
        secondLayout.setOrientation(LinearLayout.HORIZONTAL);
        secondLayout.setLayoutParams(secondLayoutParam);
        secondLayout.setPadding(0,0,0,0);
        firstLayout.addView(secondLayout);

        //Done label
        TextView textView = new TextView(getActivity());
        textView.setText(doneTxt);
        textView.setTextSize(10 * rootActivity.getAccelX());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setPadding(0,6*unit,0,0);
        secondLayout.addView(textView);


        //Date
        TextView dateTxt = new TextView(getActivity());
        String provisionalStoring = date;
        if(!provisionalStoring.isEmpty()){
            dateTxt.setText(provisionalStoring);
        }
        else{
            dateTxt.setText(getString(R.string.mygarage_maintance_des_list_item_date_null_txt));
        }
        dateTxt.setTextSize(10 * rootActivity.getAccelX());
        dateTxt.setTextColor(Color.rgb(51, 51, 51));
        // The 12*unit left padding separates the date from the done label. The 6*unit top padding
        // matches the label's, so both texts sit on the same line.
        dateTxt.setPadding(12*unit,6*unit,0,0);
        secondLayout.addView(dateTxt);


        //-----------------------IMAGE LAYOUT-----------------------------------------------------------------------------------------------------------
        //IMAGEVIEW LAYOUT -サイン
        ImageView succImg = new ImageView(getActivity());
        RelativeLayout.LayoutParams succParam  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        succParam.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // ALIGN_PARENT_RIGHT plus CENTER_VERTICAL places the status image at the row's right edge,
        // vertically centered. It is positioned independently of the left LinearLayout.
        succParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        succParam.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        succImg.setLayoutParams(succParam);
        succImg.setPadding(0,0,10*unit,0);
        ImageView imgObj = succImg;
        // bindStatusIcon paints the whole row's background, not just the image, and sets the image
        // before the view is attached. imgObj and succImg are the same object.
        bindStatusIcon(mainLayout, imgObj, date);
        mainLayout.addView(succImg);
    }
    /**
     * Gray level for a LinearLayout container: 255 (white) when execDate is present. When execDate
     * is empty, the level is 244 if flag is true and 239 if false. The same value goes to red,
     * green and blue, so an empty date with flag true gives rgb(244,244,244). In the shown code
     * the caller chain from addGarageCard passes true.
     */
    private void setStatusBackground(LinearLayout resultLayout, String execDate, boolean flag){

        int statusbgcolor;
        //getExexDate（）の値が存在か否か
        if (execDate.isEmpty()) {
            if (flag) {
                statusbgcolor = 244;
            } else {
                statusbgcolor = 239;
            }
        } else {
            statusbgcolor = 255;
        }
        resultLayout.setBackgroundColor(Color.rgb(statusbgcolor, statusbgcolor, statusbgcolor));
        return;
    }
    /**
     * RelativeLayout counterpart of bindStatusItem, used for the maintenance rows. It makes the
     * same ok/ng choice on execDate and uses the same fallback image and accelX scaling. The
     * background comes from setRelativeStatusBackground, which has a single gray level for the
     * empty case.
     */
    private void bindStatusIcon(RelativeLayout resultLayout, ImageView imageView, String execDate) {

        File statusFile = null;

        if (execDate.isEmpty()) {
            statusFile = new File(rootActivity.getCommonDirPath() + "bikeshop/status_ng.png");
        } else {
            statusFile = new File(rootActivity.getCommonDirPath() + "bikeshop/status_ok.png");
        }
        setRelativeStatusBackground(resultLayout, execDate);

        Bitmap statusBitmap = BitmapFactory.decodeFile(statusFile.getAbsolutePath());

        // If the status image cannot be decoded, the news read-button image stands in, so the row
        // still shows an icon.
        if (statusBitmap == null) {
            statusBitmap = BitmapFactory.decodeFile(new File(rootActivity.getCommonDirPath() + "news/news_btn_read.png").getAbsolutePath());
        }

        Bitmap accessBitmap = statusBitmap;
        if (rootActivity.getAccelX() != 1) {
            accessBitmap = CommonUtils.scaleBitmap(statusBitmap, statusBitmap.getWidth() * rootActivity.getAccelX(),
                    statusBitmap.getHeight() * rootActivity.getAccelX());
        }
        imageView.setImageBitmap(accessBitmap);
    }
    /**
     * Gray 240 for an empty execDate and white 255 otherwise. The initial 255 is always
     * overwritten by one of the branches.
     */
    private void setRelativeStatusBackground(RelativeLayout resultLayout, String execDate){

        int statusbgcolor = 255;
        //getExexDate（）の値が存在か否か
        if (execDate.isEmpty()) {
            statusbgcolor = 240;
        } else {
            statusbgcolor = 255;
        }

        resultLayout.setBackgroundColor(Color.rgb(statusbgcolor, statusbgcolor, statusbgcolor));
        return;
    }
//    ###,###,###  ->  12,345
    private String formatThousands(String mileageStr) {
        // Parses the text as a double and formats it with comma groups and no fraction digits. For
        // example, "12345" gives "12,345" and "1234567.8" gives "1,234,568". Text that is not a
        // number throws NumberFormatException, and the caller checks only for an empty string. The
        // group separator follows the default locale's symbols.
        double mileage = Double.parseDouble(mileageStr);
        DecimalFormat df = new DecimalFormat("###,###,###");
        return df.format(mileage);
    }

    /**
     * Wraps a RecyclerView in a full-width RelativeLayout and appends it to mainLayout.
     * populateView calls this only when the maintenance list is non-null and non-empty, so the
     * ArrayList copy below never receives null. The LinearLayoutManager stacks the entries
     * vertically.
     */
    private void addRecycler(LinearLayout mainLayout, LinearLayout.LayoutParams mainParam, int unit) {
        RelativeLayout busInfo_mainLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams masterParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        busInfo_mainLayout.setLayoutParams(masterParam);
        mainLayout.addView(busInfo_mainLayout);

        // データを清空并填充最新数据
        if (items.size() > 0) {
            items.clear();
        }
        // The field is replaced by a copy of the response's list, so clearing the previous list
        // beforehand empties only the copy that the adapter from an earlier build held. The new
        // adapter is bound to a fresh copy of the list that garageData returns.
        items = new ArrayList<>(garageData.getMaintenances());

        //list init
        recyclerView = new RecyclerView(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // アダプターを新規作成
        adapter = new MaintenanceAdapter(items);
        recyclerView.setAdapter(adapter);

        //3.RECYCLERVIEW SETTING
        LinearLayout.LayoutParams recyclerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 10*unit side padding inset the list entries from the box edges; with unit 3 that is 30
        // px on each side.
        recyclerView.setPadding(10 * unit, 0, 10 * unit, 0);
        recyclerView.setLayoutParams(recyclerParam);
        busInfo_mainLayout.addView(recyclerView);
    }
    //#.# 12.3
    private String formatDecimal(String decimalStr) {
        // Parses the text as a double and keeps at most one fraction digit, dropping a trailing
        // zero. For example, "2.46" gives "2.5" and "5.0" gives "5". The pattern has no required
        // integer digit, so "0.4" gives ".4". Text that is not a number throws
        // NumberFormatException.
        double decimal = Double.parseDouble(decimalStr);
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(decimal);
    }

    /**
     * Builds the top card inside mainLayout. The first row holds the bike icon, the header with
     * the exec date (or a fallback sentence) and the status image. A thin separator follows, then
     * a row with the mileage and its km unit, a row with the remaining oil and its L unit, and a
     * closing line. The card's background is set by bindStatusItem: white when the exec date is
     * present, gray 244 when it is empty.
     */
    private void addGarageCard(LinearLayout mainLayout, LinearLayout.LayoutParams mainParam, int unit) {

        //-----------------------MainLayout setting-----------------------------------------------------------------------------------------------------------
        //MainLayout setting-->用两层linerLayout包起来
        LinearLayout busInfo_mainLayout = new LinearLayout(getActivity());
        busInfo_mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams masterParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        masterParam.bottomMargin = 10*unit;
        masterParam.leftMargin = 10*unit;
        masterParam.rightMargin = 10*unit;
        busInfo_mainLayout.setLayoutParams(masterParam);
        mainLayout.addView(busInfo_mainLayout);

        //第一个LinerLayout
        // 創建内层 線形レイアウト
        LinearLayout busInfoLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams busLayoutInd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        busLayoutInd.gravity = Gravity.CENTER_VERTICAL;
        busLayoutInd.weight = totalWeight;
        busInfoLayout.setLayoutParams(busLayoutInd);
        busInfo_mainLayout.addView(busInfoLayout);

        //Bike icon image
         String maintenanceIconImgFilePath = rootActivity.getCommonDirPath() + "bikeshop/icon-bike.png";
        Bitmap bitmap = BitmapFactory.decodeFile(new File(maintenanceIconImgFilePath).getAbsolutePath());

        Bitmap accessBitmap = bitmap;
        if (rootActivity.getAccelX() != 1) {
            accessBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView maintenanceIconImage = new ImageView(getActivity());
        maintenanceIconImage.setImageBitmap(accessBitmap);


        //JAVA　ImageViewLayoutParam- imageView
        LinearLayout.LayoutParams maintenanceIconImgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The three cells carry imageWeight 20, textWeight 65 and trailingWeight 15, so any extra
        // width in the row is split 20:65:15 among the icon, the text column and the status image.
        maintenanceIconImgParam.weight = imageWeight;
        maintenanceIconImage.setLayoutParams(maintenanceIconImgParam);
        busInfoLayout.addView(maintenanceIconImage);
        maintenanceIconImage.setPadding( 47 * unit, 20*unit,0,16*unit);
        //-------------------------------------------------------------------------

        //maintenanceIconImage setting-TEXTVIEW
        // 創建内層TEXT 線形レイアウト
        LinearLayout bikeInfoTxtLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams bikeInfoTxtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bikeInfoTxtParam.gravity = Gravity.CENTER_VERTICAL;
        bikeInfoTxtParam.weight = textWeight;
        bikeInfoTxtLayout.setOrientation(LinearLayout.VERTICAL);
        bikeInfoTxtLayout.setLayoutParams(bikeInfoTxtParam);
        bikeInfoTxtLayout.setPadding(18*unit,0,0,0);
        busInfoLayout.addView(bikeInfoTxtLayout);
        //-----------------------TEXTVIEW-----------------------------------------------------------------------------------------------------------
        //java text view
        TextView headerTxtView = new TextView(getActivity());
        headerTxtView.setText(R.string.mybike_mygarage_avatarlayout_header_txt);
        headerTxtView.setTextColor(Color.rgb( 51, 51, 51));
        headerTxtView.setTextSize(16*rootActivity.getAccelX());
        headerTxtView.setTypeface(null, Typeface.BOLD);
        bikeInfoTxtLayout.addView(headerTxtView);

        // 创建文本视图
        TextView descritionText = new TextView(getActivity());
        // An empty exec date shows the fallback description from resources instead of a date.
        String provisionalStoring = garageData.getExecDate();;
        if(!provisionalStoring.isEmpty()){
            descritionText.setText(provisionalStoring);
        }
        else{
            descritionText.setText(resources.getString(R.string.mybike_mygarage_avatar_layout_description_txt));
        }
        descritionText.setTextSize(12*rootActivity.getAccelX());
        descritionText.setTextColor(Color.rgb( 51, 51, 51));
        descritionText.setPadding(0,10*unit,0,0);
        descritionText.setTypeface(null, Typeface.BOLD);
        bikeInfoTxtLayout.addView(descritionText);

        avatarView =  new ImageView(getActivity());
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParam.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        imageParam.weight = trailingWeight;
        avatarView.setLayoutParams(imageParam);
        //Row1-SubLayout-avatar IMG
        busInfoLayout.addView(avatarView);
        avatarView.setPadding(0,0, -1*unit,0);
        // Passing busInfo_mainLayout lets the exec date decide the whole card's background, not
        // just the image cell. flag true selects gray 244 for an empty date.
        bindStatusItem(busInfo_mainLayout, avatarView, garageData.getExecDate(),true);
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        LinearLayout infoSperateLayout = new LinearLayout(getActivity());
        // The separator is 1*unit pixels high and inset 10*unit from both sides; with unit 3 it is
        // a 3 px line inset 30 px.
        LinearLayout.LayoutParams infoSperateParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*unit);
        infoSperateParam.leftMargin = 10*unit;
        infoSperateParam.rightMargin = 10*unit;
        infoSperateLayout.setLayoutParams(infoSperateParam);
        infoSperateLayout.setBackgroundColor(Color.rgb(216,216,216));
        busInfo_mainLayout.addView(infoSperateLayout);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        //mileage ------------------------------------------------------------------------------------------------------------------------------------

        //mileage Layout setting
        RelativeLayout mileageLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams busLayoutInd2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        mileageLayout.setLayoutParams(busLayoutInd2);
        busInfo_mainLayout.addView(mileageLayout);

        TextView checkTitle = new TextView(getActivity());
        RelativeLayout.LayoutParams CheckTitleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        CheckTitleParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        checkTitle.setLayoutParams(CheckTitleParam);
        mileageLayout.addView(checkTitle);
        checkTitle.setPadding(20*unit,14*unit,0,0);
        checkTitle.setText(R.string.mybike_mygarage_toplayout_text_checktime_txt);
        checkTitle.setTextColor(Color.rgb(51, 51, 51));
        checkTitle.setTextSize(13 * rootActivity.getAccelX());
        checkTitle.setTypeface(null, Typeface.BOLD);

        //Mileage
        TextView txt2_engineOil = new TextView(getActivity());

        RelativeLayout.LayoutParams engineParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The value and its km unit are both aligned to the parent's right edge, so they overlap
        // in this RelativeLayout. Their right paddings (60*unit versus 24*unit) keep the number to
        // the left of the unit. The top paddings (13*unit versus 17*unit) push the smaller 12-size
        // unit text 4*unit lower than the 16-size number.
        engineParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        txt2_engineOil.setLayoutParams(engineParam);
        txt2_engineOil.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        txt2_engineOil.setPadding(10*unit,13*unit,60*unit,0);

        // An empty mileage shows "-". Otherwise formatThousands groups the number, so "8500" shows
        // as "8,500".
        if(garageData.getMileage().isEmpty()) {
            txt2_engineOil.setText("-");
        }
        else {
            txt2_engineOil.setText(formatThousands(garageData.getMileage()));
        }
        txt2_engineOil.setTypeface(null, Typeface.BOLD);
        txt2_engineOil.setTextColor(Color.rgb(51, 51, 51));
        txt2_engineOil.setTextSize(16*rootActivity.getAccelX());

        mileageLayout.addView(txt2_engineOil);

        //km
        TextView txt3_engineOil = new TextView(getActivity());

        RelativeLayout.LayoutParams engineunitParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        engineunitParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        txt3_engineOil.setLayoutParams(engineunitParam);
        txt3_engineOil.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        txt3_engineOil.setPadding(10*unit,17*unit,24*unit,0);

        txt3_engineOil.setText("km");

        txt3_engineOil.setTypeface(null, Typeface.BOLD);
        txt3_engineOil.setTextColor(Color.rgb(51, 51, 51));
        txt3_engineOil.setTextSize(12 * rootActivity.getAccelX());

        mileageLayout.addView(txt3_engineOil);

        //checkOil---------------------------------------------------------------
        //checkOil　 Layout setting-
        RelativeLayout checkoil = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams checkoilParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkoil.setLayoutParams(checkoilParam);
        busInfo_mainLayout.addView(checkoil);

        //checkTitle -> checkoil
        TextView checkTitle2 = new TextView(getActivity());
        RelativeLayout.LayoutParams CheckTitleParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        CheckTitleParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        checkTitle2.setLayoutParams(CheckTitleParam2);
        checkoil.addView(checkTitle2);
        checkTitle2.setPadding(20*unit,14*unit,0,14*unit);
        checkTitle2.setText(R.string.mybike_mygarage_toplayout_text_checkoil_txt);
        checkTitle2.setTextColor(Color.rgb(51, 51, 51));
        checkTitle2.setTextSize(13 * rootActivity.getAccelX());
        checkTitle2.setTypeface(null, Typeface.BOLD);

        //REMAINING
        TextView oilRemaining_txtView_engineOil = new TextView(getActivity());
        RelativeLayout.LayoutParams oilRemaining_ParamEngineOil = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Same overlapping right-aligned layout as the mileage row. The value keeps 60*unit right
        // padding, and the L label uses 36*unit, so the label sits 24*unit to the right.
        oilRemaining_ParamEngineOil.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        oilRemaining_txtView_engineOil.setLayoutParams(oilRemaining_ParamEngineOil);
        oilRemaining_txtView_engineOil.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        oilRemaining_txtView_engineOil.setPadding(10*unit,13*unit,60*unit,0);

        // An empty remaining-oil value shows "0" rather than "-". Otherwise formatDecimal keeps
        // one decimal, so "2.46" shows as "2.5".
        if(garageData.getReservedOilRemaining().isEmpty()){
            oilRemaining_txtView_engineOil.setText("0");
        }
        else{
            oilRemaining_txtView_engineOil.setText(formatDecimal(garageData.getReservedOilRemaining()));
        }
        oilRemaining_txtView_engineOil.setTypeface(null, Typeface.BOLD);
        oilRemaining_txtView_engineOil.setTextColor(Color.rgb(51, 51, 51));
        oilRemaining_txtView_engineOil.setTextSize(16 * rootActivity.getAccelX());
        oilRemaining_txtView_engineOil.setTypeface(null, Typeface.BOLD);
        oilRemaining_txtView_engineOil.setTextColor(Color.rgb(51, 51, 51));
        checkoil.addView(oilRemaining_txtView_engineOil);

        //L
        TextView oilRemaining_txt3_engineOil = new TextView(getActivity());
        RelativeLayout.LayoutParams remaining_layParamEngineOil = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        remaining_layParamEngineOil.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        oilRemaining_txt3_engineOil.setLayoutParams(remaining_layParamEngineOil);
        oilRemaining_txt3_engineOil.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        oilRemaining_txt3_engineOil.setPadding(10*unit,17*unit,36*unit,0);
        oilRemaining_txt3_engineOil.setText("L");
        oilRemaining_txt3_engineOil.setTextSize(12 * rootActivity.getAccelX());
        oilRemaining_txt3_engineOil.setTypeface(null, Typeface.BOLD);
        oilRemaining_txt3_engineOil.setTextColor(Color.rgb(51, 51, 51));
        checkoil.addView(oilRemaining_txt3_engineOil);


        //一番下の横線--------------------------------------------------------------------------------------------------
        LinearLayout infoLayout = new LinearLayout(getActivity());
        // This closing line has no side margins, unlike the separator under the first row, so it
        // spans the full card width.
        LinearLayout.LayoutParams infoLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*unit);
        infoLayout.setLayoutParams(infoLayoutParam);
        infoLayout.setBackgroundColor(Color.rgb(216,216,216));
        busInfo_mainLayout.addView(infoLayout);
    }

    //メンテナンス作成Function------------------------------------------------------------------------------------------------------------------------------
    public void populateView() {
        //整備状態　情報取得
       garageData = RootActivityImpl.maintenanceHistoryResponse;

        // Builds the whole screen into the frame inside scrollView1, after first reading the
        // shared static maintenanceHistoryResponse into garageData. The order fixes the visual
        // stack: header, the boxed card and four maintenance rows, then the optional history box.
        // Views are only appended, never removed, so each call adds a full set to the frame. It
        // must run on the main thread after onCreate has set rootActivity and displayMetrics.
        ScrollView scrollview = (ScrollView)rootLayout.findViewById(R.id.scrollView1);

        LinearLayout mainLayout = (LinearLayout)scrollview.findViewById(R.id.zrmarket_mygarage_frame);//レイアウトの作成

        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);

        float px = 1;
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,px, displayMetrics);
        // applyDimension turns 1 dp into pixels, which is the screen density. unit is that value
        // divided by rootActivity.touchStartY and truncated to int. For example, density 3.0 with
        // touchStartY 1 gives unit 3. Any quotient below 1 truncates to 0, which collapses every
        // margin, padding and separator sized as a multiple of unit.
        int unit = (int) (dp / rootActivity.touchStartY);

        //mainLayout->rootHeadLayout
        //レイアウトパラメータを取得
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //layoutを追加
        addHeader(mainLayout, headerParams, unit);

        //MAIN LINERLAYOUT
        LinearLayout masterLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams masterParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        //左右下のマージン
        masterParam.leftMargin = 10*unit;
        masterParam.rightMargin = 10*unit;
        masterParam.bottomMargin = 8*unit;
        masterLayout.setLayoutParams(masterParam);
        masterLayout.setPadding(0, 2*unit,0,0);
        mainLayout.addView(masterLayout);
        // Orientation is set after addView; it still applies, because measuring and layout happen
        // later.
        masterLayout.setOrientation(LinearLayout.VERTICAL);

        // 将 Drawable 设置为 LinearLayout 的背景
        masterLayout.setBackground(getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage));

        // The card is added first, so it sits above the maintenance rows in the vertical
        // masterLayout.
        addGarageCard(masterLayout, masterParam, unit);

        //engine oil
        addMaintenanceItem(masterLayout,rootActivity.getCommonDirPath() + "bikeshop/icon-engineoil.png",getString(R.string.mygarage_service_engine_title),getString(R.string.mygarage_maintance_des_list_item_date_done_txt),garageData.getOilDate(), unit,0);

        // Rows are added in a fixed order (engine oil, oil element, tire, battery), and each row
        // takes its date from its own garageData getter.
        addMaintenanceItem(masterLayout, rootActivity.getCommonDirPath() + "bikeshop/icon-oilelement.png", getString(R.string.mygarage_service_oilelement_title), getString(R.string.mygarage_maintance_des_list_item_date_done_txt), garageData.getOilElementDate(), unit,0);

        //tire
        addMaintenanceItem(masterLayout,rootActivity.getCommonDirPath() + "bikeshop/icon-tire.png",getString(R.string.mygarage_service_tire_title),getString(R.string.mygarage_maintance_des_list_item_date_done_txt),garageData.getTireDate(),unit,1);

        //battery
        addMaintenanceItem(masterLayout,rootActivity.getCommonDirPath() + "bikeshop/icon-battery.png",getString(R.string.mygarage_service_battery_title),getString(R.string.mygarage_maintance_des_list_item_date_done_txt),garageData.getBatteryDate(),unit,2);

        // The history box is built only when the response has a non-null, non-empty maintenances
        // list. Otherwise the screen ends after the battery row.
        if (this.garageData.getMaintenances()!= null && this.garageData.getMaintenances().size()>0) {
            //Maintenance history master layout -LINEARLAYOUT
            LinearLayout masterBusLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams masterBusParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //左右下マージン
            masterBusParam.leftMargin = 10 * unit;
            masterBusParam.rightMargin = 10 * unit;
            masterBusParam.bottomMargin = 12 * unit;
            masterBusLayout.setLayoutParams(masterBusParam);
            mainLayout.addView(masterBusLayout);
            masterBusLayout.setOrientation(LinearLayout.VERTICAL);

            masterBusLayout.setBackground(getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage));

            //Maintenancelayout title row setting
            addInfoRow(masterBusLayout, rootActivity.getCommonDirPath() + "bikeshop/icon-maintenance.png", getString(R.string.mygarage_maintenance_title_layout_txt), unit);
            //RECYCLERVIEW　追加
            addRecycler(masterBusLayout,masterBusParam,unit);
        }
    }

    @Override
    public View getView() {
        return super.getView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初回表示時はプログレスを表示
        rootActivity = (RootActivityImpl) getActivity();
        // These are captured here, before onCreateView starts the build thread, because
        // populateView reads them. The progress indicator shown below is turned off in run's
        // posted task.
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        //プログレスダイアログON
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated and the build thread started when there is no saved state, or
        // when this instance holds no tree yet, as for a freshly recreated fragment.
        if (savedInstanceState == null || null == rootLayout) {
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_mygarage, null);
            rootLayout.setBackgroundColor(Color.rgb(225, 225, 225));
            // Each inflation starts its own build thread. onCreateView returns the still-empty
            // tree at once while the progress indicator is showing, and the content is filled in
            // later on the main looper.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // The inflated tree is released only in onDestroy, not in onDestroyView. A post from the
        // build thread that lands after this point skips the build, because populateView reads
        // rootLayout.
        if (null != rootLayout) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume the bottom menu is set to first item state 1 and second item state 2, and
        // the ticket view is hidden whenever footerFragment exists.
        if (null != rootActivity) {
            rootActivity.clearBackFlag();
            if(null != rootActivity.bottomMenuFragment){
                rootActivity.bottomMenuFragment.setLeftIcon(1);
                rootActivity.bottomMenuFragment.setLeftAction(1);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }

            if(null != rootActivity.footerFragment) {
                rootActivity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // The 700 ms pause runs off the main thread. The views are then built through the main
            // looper, since Android views may only be changed from the UI thread.
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is null once onDestroy has run. The progress indicator is still
                    // switched off, so the one shown in onCreate does not stay up.
                    if (null == rootLayout) {
                        rootActivity.showProgress(false);
                        return;
                    }
                    populateView();
                    rootActivity.showProgress(false);
                    // The header is made visible only when the bottom menu fragment exists.
                    if(null != rootActivity && null != rootActivity.bottomMenuFragment) {
                        rootActivity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            // An interruption during the sleep lands here. Nothing is posted, so neither the build
            // nor the progress hide takes place.
            e.printStackTrace();
        }
    }
}
