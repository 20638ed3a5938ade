/*
 * Builds the pages of a horizontal pager, one card per bike in the list given to the constructor,
 * each with an image, three labelled fields, an inspection-expiry banner and action buttons.
 * instantiateItem inflates a layout and then sizes and places every child in code from
 * activity.getTouchX() and activity.getAccelX(); destroyItem detaches the page again. Most taps
 * hand off to the activity: they record the page index, open a dialog, or send named events
 * through sendEvent or logEvent. A long press on the image can clear the stored image path after
 * confirmation. The fields currentItem and bitmap are overwritten by every page build and by the
 * delete dialog, so the listeners look bikes up through items.get(position) instead.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.BasePagerAdapter;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MybikePagerAdapter extends BasePagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Bike list shared with the caller and read by index in getCount and in every listener at tap
     * time, so a listener sees whatever bike sits at its position when it fires, not necessarily
     * the one drawn.
     */
    private ArrayList<BikeList.BikeInfo> items;
    RootActivityImpl activity;
    DisplayMetrics metrics;
    final String tag = "ZuttorideMarketMybikeAdapter";
    /**
     * Holds only the most recently opened dialog from a close button; each tap replaces it with a
     * new instance.
     */
    MyCarDialogFragment detailDialog;
    /**
     * Maps a page position to its attached view; entries are added at the end of instantiateItem
     * and removed in destroyItem, so it holds only pages the pager currently keeps.
     */
    SparseArray<View> viewsByPosition = new SparseArray<>();
    /**
     * Scratch bitmap reused for every decoded asset in instantiateItem and again in the delete
     * dialog; its value after a call is whichever image was decoded last.
     */
    Bitmap bitmap;
    /**
     * Set to the bike of the page built most recently, so it is only meaningful inside
     * instantiateItem; the click handlers deliberately read items.get(position) instead.
     */
    BikeList.BikeInfo currentItem;

    //更新中フラグ
    boolean isUpdating = false;

    /**
     * The context must be a RootActivityImpl, because it is cast straight to that type; any other
     * context throws ClassCastException here.
     */
    public MybikePagerAdapter(Context context, ArrayList<BikeList.BikeInfo> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.activity = (RootActivityImpl) context;
        metrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Each page takes 92% of the pager width, leaving part of the next card visible beside the
     * current one.
     */
    @Override
    public float getPageWidth(int position) {
        float width = 0.92f;
        return  width;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so identity comparison is enough to
     * match a view to its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return (view == o);
    }

    /**
     * Returning -2 (the PagerAdapter POSITION_NONE value) marks every existing page as gone on a
     * data change, so the pager destroys all pages and rebuilds them through instantiateItem
     * instead of reusing any.
     */
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    /**
     * Inflates one card, lays out every child with margins that are fractions of
     * activity.getTouchX(), wires the listeners, adds the view to the container and returns that
     * same view as the page key. The layout works like a stack of absolute rows: each FrameLayout
     * child is placed by its topMargin, from 0.61 for the first field row down to 1.15 for the
     * garage button.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // ページのレイアウト指定
        View view = inflater.inflate(R.layout.custom_mybike_data, container, false);

        //ページ内及び各要素取得
        FrameLayout frame_backgroup = (FrameLayout) view.findViewById(R.id.frame_backgroup);
        FrameLayout frame_card_mycar = (FrameLayout) view.findViewById(R.id.frame_card_mycar);
        CardView frame_slide_mycar = (CardView) view.findViewById(R.id.frame_slide_mycar);
        ImageView img_noimage = (ImageView) view.findViewById(R.id.img_noimage);
        FrameLayout frame_document = (FrameLayout) view.findViewById(R.id.frame_document);

        ImageView img_button_history = (ImageView) view.findViewById(R.id.img_button_history);
        ImageView img_button_reservation = (ImageView) view.findViewById(R.id.img_button_reservation);
        ImageView img_button_mygarage = (ImageView) view.findViewById(R.id.img_button_mygarage);
        ImageView img_button_close = (ImageView) view.findViewById(R.id.img_button_close);

        //タグ設定
        view.setTag(position);

        // Only this build step uses currentItem; the listeners created below capture position and
        // look the bike up again when tapped.
        currentItem = items.get(position);

        /** dpに変化するための単位を計算するもの */
        int dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.touchStartY);

        /** 背景 */
        //サイズ設定
        FrameLayout.LayoutParams frame_param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every size below is a fraction of getTouchX(); for example, if it returned 1000 this top
        // margin would be 50 px, the card margins 20 px and the image height 590 px.
        frame_param.topMargin = (int) (activity.getTouchX()*0.05);

        //各View適用
        frame_backgroup.setBackgroundColor(Color.rgb(238,238,238));//#eee
        frame_backgroup.setLayoutParams(frame_param);

        /** カードレイヤー */
        frame_card_mycar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        /** スライド（カード）*/

        //サイズ設定
        FrameLayout.LayoutParams frame_slide_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frame_slide_params.topMargin = (int) (activity.getTouchX()*0.02);
        frame_slide_params.leftMargin = (int) (activity.getTouchX()*0.02);
        frame_slide_params.rightMargin = (int) (activity.getTouchX()*0.02);
        frame_slide_mycar.setLayoutParams(frame_slide_params);

        //バイク画像
        //サイズ設定
        String filePath = activity.getCacheDirPath() + "bikeshop/mycardate_noimage.png";
        File file = new File(filePath);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        //加速度補正(1.0以外のときだけ補正)
        if (activity.getAccelX()!=1.0) {
            // Scaling runs only when the factor differs from 1.0; a 200x100 asset with getAccelX()
            // of 1.5 becomes 300x150. The same rule is repeated for every button image below.
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }



        //サイズ設定
        FrameLayout.LayoutParams img_noimage_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getTouchX()*0.59));
        img_noimage.setLayoutParams(img_noimage_params);
        img_noimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_noimage.setImageBitmap(bitmap);
        // A stored per-bike image path replaces the bundled placeholder: Glide loads it
        // centre-cropped and shows the placeholder bitmap until loading finishes. With a null or
        // empty path the placeholder stays.
        String bikeImage = SessionPrefs.getInstance(context).getBikeImagePath(currentItem.getId());
        if (bikeImage!=null && !bikeImage.equals("")) {
            //画像取得
            Glide.with(context).load(bikeImage).skipMemoryCache(false).centerCrop().placeholder(new BitmapDrawable(context.getResources(), bitmap)).into(img_noimage);
        }

        img_noimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bikes whose id equals "tempId__" cannot get an image, so the tap does nothing
                // for them.
                if (!items.get(position).getId().equals("tempId__")) {
                    pickBikeImage(items.get(position).getId());
                }
            }
        });

        img_noimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true when the delete dialog is shown consumes the long press, so no
                // normal click is delivered after it.
                if (!items.get(position).getId().equals("tempId__")) {
                    return confirmDeleteImage(img_noimage, items.get(position).getId());
                }
                return false;
            }
        });

        //車種
        //TextView作成
        TextView tv_type = new TextView(activity.getApplicationContext());
        tv_type.setText("車種");
        tv_type.setTextColor(Color.rgb(55,55,55));//#373737
        tv_type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());//*加速度
        tv_type.setTypeface(Typeface.DEFAULT_BOLD);

        //パラメータ設定
        FrameLayout.LayoutParams tv_type_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_type_params.topMargin = (int) (activity.getTouchX()*0.61);
        tv_type_params.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_type.setLayoutParams(tv_type_params);
        frame_slide_mycar.addView(tv_type);

        //車種情報
        //TextView作成
        TextView tv_type_parameter = new TextView(activity.getApplicationContext());
        //バイク名取得
        String bikeName = currentItem.getName();
        // A name stored as the literal text "null" is shown as an empty value.
        if(bikeName.equals("null")){
            bikeName = "";
        }
        tv_type_parameter.setText(bikeName);
        tv_type_parameter.setTextColor(Color.rgb(52,52,52));//#343434
        tv_type_parameter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());

        //パラメータ設定
        FrameLayout.LayoutParams tv_type_parameter_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_type_parameter_params.gravity = Gravity.RIGHT;
        tv_type_parameter_params.topMargin = (int) (activity.getTouchX()*0.61);
        tv_type_parameter_params.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_type_parameter.setLayoutParams(tv_type_parameter_params);
        frame_slide_mycar.addView(tv_type_parameter);

        //ライン
        ImageView type_line = new ImageView(activity.getApplicationContext());
        // dp is the pixel size of 1 density unit divided by activity.touchStartY and truncated to
        // int; for example a density of 3.0 with touchStartY of 1 gives 3 px, while any quotient
        // below 1 truncates to 0 and the divider line gets no height.
        FrameLayout.LayoutParams type_line_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1*dp);
        type_line_params.topMargin = (int) (activity.getTouchX()*0.68);
        type_line_params.leftMargin = (int) (activity.getTouchX()*0.035);
        type_line_params.rightMargin = (int) (activity.getTouchX()*0.035);
        type_line.setLayoutParams(type_line_params);
        type_line.setBackgroundColor(Color.rgb(211,211,211));
        frame_slide_mycar.addView(type_line);

        //初年度登録
        //TextView作成
        TextView tv_first_date = new TextView(activity.getApplicationContext());
        tv_first_date.setText("初年度登録");
        tv_first_date.setTextColor(Color.rgb(55,55,55));//#373737
        tv_first_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());//*加速度
        tv_first_date.setTypeface(Typeface.DEFAULT_BOLD);

        //パラメータ設定
        FrameLayout.LayoutParams tv_first_date_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_first_date_params.topMargin = (int) (activity.getTouchX()*0.7);
        tv_first_date_params.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_first_date.setLayoutParams(tv_first_date_params);
        frame_slide_mycar.addView(tv_first_date);

        //初年度登録情報
        //TextView作成
        TextView tv_first_date_parameter = new TextView(activity.getApplicationContext());
        String firstYearMonth = currentItem.getFirstYearMonth();

        // The value is only set when it is neither empty nor the literal text "null"; otherwise
        // the TextView stays blank while its bold label is still drawn.
        if(!firstYearMonth.isEmpty() && !firstYearMonth.equals("null")){
            tv_first_date_parameter.setText(firstYearMonth);
        }
        tv_first_date_parameter.setTextColor(Color.rgb(51,51,51));//#333333
        tv_first_date_parameter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());

        //パラメータ設定
        FrameLayout.LayoutParams tv_first_date_parameter_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_first_date_parameter_params.gravity = Gravity.RIGHT;
        tv_first_date_parameter_params.topMargin = (int) (activity.getTouchX()*0.7);
        tv_first_date_parameter_params.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_first_date_parameter.setLayoutParams(tv_first_date_parameter_params);
        frame_slide_mycar.addView(tv_first_date_parameter);

        //ライン２
        ImageView first_date_line = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams first_date_line_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1*dp);
        first_date_line_params.topMargin = (int) (activity.getTouchX()*0.77);
        first_date_line_params.leftMargin = (int) (activity.getTouchX()*0.035);
        first_date_line_params.rightMargin = (int) (activity.getTouchX()*0.035);
        first_date_line.setLayoutParams(first_date_line_params);
        first_date_line.setBackgroundColor(Color.rgb(211,211,211));
        frame_slide_mycar.addView(first_date_line);

        //自賠責有効期限
        //TextView作成
        TextView tv_calibration_date = new TextView(activity.getApplicationContext());
        tv_calibration_date.setText("自賠責有効期限");
        tv_calibration_date.setTextColor(Color.rgb(55,55,55));//#373737
        tv_calibration_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());//*加速度
        tv_calibration_date.setTypeface(Typeface.DEFAULT_BOLD);

        //パラメータ設定
        FrameLayout.LayoutParams tv_calibration_date_params  = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_calibration_date_params.topMargin = (int) (activity.getTouchX()*0.79);
        tv_calibration_date_params.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_calibration_date.setLayoutParams(tv_calibration_date_params);
        frame_slide_mycar.addView(tv_calibration_date);

        //自賠責有効期限情報
        //TextView作成
        TextView tv_calibration_date_parameter = new TextView(activity.getApplicationContext());
        String compulsory_date = currentItem.getCaliDate();
        // Same empty or "null" rule as the registration field: the value TextView is left without
        // text in those cases.
        if(!compulsory_date.isEmpty() && !compulsory_date.equals("null")){
            tv_calibration_date_parameter.setText(compulsory_date);
        }
        tv_calibration_date_parameter.setTextColor(Color.rgb(55,55,55));//#373737
        // This value uses a fixed 14 sp, so unlike the other labels and values it does not follow
        // getAccelX().
        tv_calibration_date_parameter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        //パラメータ設定
        FrameLayout.LayoutParams tv_calibration_date_parameter_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tv_calibration_date_parameter_params.gravity = Gravity.RIGHT;
        tv_calibration_date_parameter_params.topMargin = (int) (activity.getTouchX()*0.79);
        tv_calibration_date_parameter_params.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_calibration_date_parameter.setLayoutParams(tv_calibration_date_parameter_params);
        frame_slide_mycar.addView(tv_calibration_date_parameter);

        /** ドキュメント */



        //サイズ設定
        FrameLayout.LayoutParams frame_document_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getTouchX()*0.11));
        frame_document_params.topMargin = (int) (activity.getTouchX()*0.87);
        frame_document_params.leftMargin = (int) (activity.getTouchX()*0.035);
        frame_document_params.rightMargin = (int) (activity.getTouchX()*0.035);
        frame_document.setLayoutParams(frame_document_params);
        frame_document.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));

        //ドキュメントTextView作成
        TextView tv_document = new TextView(activity.getApplicationContext());
        String document = currentItem.getInspectionLimit();
        if(!document.isEmpty() && !document.equals("null")){
            // The stored limit is parsed as yyyy/MM/dd, then reformatted with a trailing slash and
            // split, which yields exactly three parts: four-digit year, two-digit month and
            // two-digit day, with month and day zero-padded by the format.
            Date date = CommonUtils.parseDate(document, "yyyy/MM/dd");
            //年・月・日に分割
            String[] tmp = (new SimpleDateFormat("yyyy/MM/dd/")).format(date).split("/");
            tv_document.setText("車検満了日"+ "  " + tmp[0] + "年" + tmp[1] + "月" + tmp[2]+"日" );
        }else{
            tv_document.setText("車検満了日");
            // Without a date the label alone would sit centred; the right padding of 30% of
            // getTouchX() shifts it left within the banner.
            tv_document.setPadding(0, 0, (int) (activity.getTouchX()*0.30), 0);
        }
        tv_document.setTextColor(Color.rgb(218,44,45));
        tv_document.setTypeface(null, Typeface.BOLD);
        tv_document.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*activity.getAccelX());//*加速度

        //パラメータ設定
        FrameLayout.LayoutParams tv_document_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_document_params.gravity = Gravity.CENTER;
        tv_document.setLayoutParams(tv_document_params);
        frame_document.addView(tv_document);

        /** ボタン */

        /** 履歴ボタン */
        if(activity.myBikeHistoryEnabled){
            // When history is enabled the card shows two buttons side by side on the same row,
            // history on the left and reservation on the right, each with its own image.
            String history_image_grey = activity.getCacheDirPath()+"bikeshop/mycardate_button_history.png";
            file = new File(history_image_grey);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            //加速度補正
            if (activity.getAccelX() != 1.0) {
                bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
            }
            //サイズ設定
            FrameLayout.LayoutParams img_button_history_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            img_button_history_params.gravity = Gravity.LEFT;
            img_button_history_params.leftMargin = (int) (activity.getTouchX()*0.035);
            img_button_history_params.topMargin = (int) (activity.getTouchX()*1.01);
            img_button_history.setLayoutParams(img_button_history_params);
            img_button_history.setImageBitmap(bitmap);

            /** 予約ボタン */
            String reservation_image = activity.getCacheDirPath()+"bikeshop/mycardate_button_reservation.png";
            file = new File(reservation_image);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            //加速度補正
            if (activity.getAccelX() != 1.0) {
                bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
            }
            //サイズ設定
            FrameLayout.LayoutParams img_button_reservation_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            img_button_reservation_params.gravity = Gravity.RIGHT;
            img_button_reservation_params.rightMargin = (int) (activity.getTouchX()*0.035);
            img_button_reservation_params.topMargin = (int) (activity.getTouchX()*1.01);
            img_button_reservation.setLayoutParams(img_button_reservation_params);
            img_button_reservation.setImageBitmap(bitmap);

            //ボタンタッチ処理
            img_button_reservation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //countEOの値変更(positon)
                    activity.selectedBikePosition = position;
                    //点検予約
                    openReservation();
                }
            });
        }else{
            // With history disabled only the history button is drawn, centred and with a different
            // image; the reservation button gets neither a bitmap nor a listener in this branch.
            String history_image = activity.getCacheDirPath()+"bikeshop/mycardate_button_history2.png";

            file = new File(history_image);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            //加速度補正
            if (activity.getAccelX() != 1.0) {
                bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
            }

            FrameLayout.LayoutParams img_button_history_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            img_button_history_params.gravity = Gravity.CENTER_HORIZONTAL;
            img_button_history_params.topMargin = (int) (activity.getTouchX()*1.01);
            img_button_history.setLayoutParams(img_button_history_params);
            img_button_history.setImageBitmap(bitmap);
        }
        //ボタンタッチ処理
        img_button_history.setOnClickListener(new View.OnClickListener() {
            // This listener is attached in both branches; the position is written to
            // activity.selectedBikePosition before the event is logged.
            @Override
            public void onClick(View view) {
                //countEOの値変更(positon)
                activity.selectedBikePosition = position;
                //履歴表示
                openHistory();
            }
        });


        /** マイガレージボタン */
        String mygarage_button = activity.getCacheDirPath()+"bikeshop/mycardate_button_mygarage.png";
        file = new File(mygarage_button);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        //加速度補正
        if (activity.getAccelX() != 1.0) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams img_button_mygarage_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        img_button_mygarage_params.gravity = Gravity.CENTER_HORIZONTAL;
        img_button_mygarage_params.topMargin = (int) (activity.getTouchX()*1.15);
        img_button_mygarage_params.bottomMargin = (int) (activity.getTouchX()*0.04);
        img_button_mygarage.setLayoutParams(img_button_mygarage_params);
        img_button_mygarage.setImageBitmap(bitmap);

        img_button_mygarage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses contains rather than equals, so any id that includes "tempId__" is skipped
                // here, while the image tap skips only the exact id.
                if (!items.get(position).getId().contains("tempId__")) {
                    //countEOの値変更(positon)
                    activity.selectedBikePosition = position;
                    //メンテナンスボタンタッチ
                    openMaintainList(items.get(position).getId());

                }
            }
        });

        /** 閉じるボタン */
        //サイズ設定
        String close_button =  activity.getCommonDirPath()+"beacon/pop_close.png";
        file = new File(close_button);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        //加速度補正(1.0以外のときだけ補正)
        if (activity.getAccelX() != 1.0) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }


        FrameLayout.LayoutParams close_button_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The close button is pinned to the top-right corner of its parent with no margins and is
        // not placed by getTouchX().
        close_button_params.gravity = Gravity.TOP | Gravity.RIGHT;
        img_button_close.setLayoutParams(close_button_params);
        img_button_close.setImageBitmap(bitmap);

        //ボタンタッチ処理
        img_button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ダイアログの生成
                // 引数を詰める
                Bundle bundle = new Bundle();
                // The dialog receives the bike id and page index as arguments under the keys "id"
                // and "position".
                bundle.putString("id", items.get(position).getId());
                bundle.putInt("position", position);

                // フラグメント開始
                FragmentTransaction manager = activity.getSupportFragmentManager().beginTransaction();
                detailDialog = MyCarDialogFragment.newInstance();
                detailDialog.setArguments(bundle);
                // The transaction is handed to show, which commits it; the field detailDialog
                // keeps a reference to this instance only until the next tap.
                detailDialog.show(manager, "Tag");
            }
        });

        // ViewPagerに表示したいViewを追加
        container.addView(view);

        // Recorded after the view is attached, matching the removal in destroyItem.
        viewsByPosition.put(position, view);
        // 表示したいViewを返す
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The container must be a GestureViewPager; any other ViewGroup throws ClassCastException
        // on this cast.
        GestureViewPager viewPager = (GestureViewPager) container;
        viewPager.removeView(view);
        viewsByPosition.remove(position);
    }

    //履歴画面へ移動
    private void openHistory() {
        // Only logs the "move_history" event with no payload; the page index was already stored on
        // the activity by the caller.
        activity.logEvent("","move_history",(Object) null);
    }

    //メンテナンス履歴表示
    private void openMaintainList(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("ID", id);
        // The bike id travels in the bundle under the key "ID" with the event name.
        activity.sendEvent("","request_zuttoride_market_history_maintain_list",bundle);
    }

    //点検予約
    private void openReservation() {
        // Reservation opens the activity's myBikeReservationPath path, whatever it holds at click time.
        String path = activity.myBikeReservationPath;
        activity.moveMyCarWeb(path);
    }

    /** 削除ダイアログ */
    private boolean confirmDeleteImage(final ImageView imageView, final String bikeId) {
        String image = SessionPrefs.getInstance(context).getBikeImagePath(bikeId);
        // With an empty stored path there is nothing to delete: no dialog is shown and false is
        // returned, so the long press is not consumed.
        if (!image.equals("")) {

            String title = this.activity.getResources().getString(R.string.dialog_confirm_title);
            String massage = this.activity.getResources().getString(R.string.dialog_confirm_delete);
            String yes = this.activity.getResources().getString(R.string.dialog_button_yes);
            String cancel = this.activity.getResources().getString(R.string.dialog_button_cancel);

            // The dialog is built from string resources and, because setCancelable(false) is
            // applied right after show(), back or outside taps cannot close it; only the two
            // buttons can.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(title).setMessage(massage);
            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //削除処理
                    String filepath = activity.getCacheDirPath() + "bikeshop/mycardate_noimage.png";
                    File file = new File(filepath);
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    //加速度補正
                    if (activity.getAccelX() != 1.0) {
                        bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
                    }
                    // Confirming restores the bundled placeholder, scaled by getAccelX() as in
                    // instantiateItem, directly on this ImageView, then stores an empty path so
                    // the next page build shows the placeholder too.
                    imageView.setImageBitmap(bitmap);
                    //共有プリファレンスに保存
                    SessionPrefs.getInstance(context).setBikeImagePath(bikeId, "");
                }
            }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show().setCancelable(false);
            return true;
        }
        return false;
    }

    /** 画像選択 */
    private void pickBikeImage(String bikeId) {
        //選択した項目のバイクID情報
        Bundle args = new Bundle();
        args.putString("BIKE_ID", bikeId);
        // The adapter's tag string is passed as the event sender, together with the bike id under
        // "BIKE_ID".
        activity.sendEvent(tag, "pick_bike_image", args);
    }

    /** バイクを非表示リストに追加 */
    private void registerBikeId(String param) {
        // With a single bike left, hiding it would empty the list, so a logout event is sent
        // instead and nothing is stored.
        if(items.size() == 1){
            //バイクがなくなった時
            activity.sendEvent("", "zuttoride_market_logout", (Object) null);

        } else {
            String skipId = SessionPrefs.getInstance(context).getZuttorideMarketHideBike();
            // Ids are kept as one comma-separated string: an empty store with "A" becomes "A", and
            // then adding "B" gives "A,B". No duplicate check is done, so the same id can be
            // appended twice.
            if(!skipId.equals("")) {
                skipId += ","+param;
            } else {
                skipId = param;
            }
            SessionPrefs.getInstance(context).setZuttorideMarketHideBike(skipId);
            //リスト更新
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_UPDATE", true);
            // After saving, a list request with IS_UPDATE set to true is sent, presumably so that
            // a fresh list can be handed back to the pager.
            activity.sendEvent("","request_zuttoride_market_list",bundle);
        }
    }

    /** バイクを非表示にしてリストを更新 */
    public void addBike(String id) {
        // Public entry point for hiding a bike; everything happens in registerBikeId, including
        // the logout case when only one bike remains.
        registerBikeId(id);
    }
}
