/*
 * Builds one card page per CarData in the list for a horizontal pager, showing the car's photo,
 * attribute rows, the inspection expiry date and three buttons. instantiateItem inflates the card
 * layout, then places every row by a top margin that is a fraction of activity.getTouchX() and
 * scales text and icons by activity.getAccelX(). When the car has a non-empty user rank, an extra
 * row is added and everything below the photo moves down. Taps on the photo, history, reservation
 * and close buttons hand work to the activity or open an update dialog, and the last three share
 * one clickLocked flag across all pages. Built pages are kept in views by position until
 * destroyItem removes them.
 */
package jp.gartador.bacchus.fragment.mycar;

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
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.BasePagerAdapter;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.storage.SessionPrefs;

//==========================================================
// マイカー画面 viewPage viewのアダプタ
//==========================================================
public class MyCarPagerAdapter extends BasePagerAdapter {

    /**
     * Passed as the source name with every sendEvent and logEvent call made by the card listeners.
     */
    final String tag = "CustomMyCarDataAdapter";

    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so getCount and the listeners' carList.get(position)
     * calls see later changes to that list.
     */
    private ArrayList<CarData> carList;
    private Context context;
    /**
     * Live page views keyed by position, filled in instantiateItem and emptied in destroyItem.
     */
    SparseArray<View> views = new SparseArray<View>();
    RootActivityImpl activity;
    /**
     * Overwritten with the car of whichever page was built last, so the listeners read
     * carList.get(position) at tap time instead of this field.
     */
    CarData car;
    /**
     * Holds the update dialog most recently opened by a close button.
     */
    MyCarUpdateDialogFragment dialog;

    /**
     * Scratch holder for each decoded asset; instantiateItem overwrites it four times and the
     * long-press delete handler overwrites it again.
     */
    Bitmap bitmap;

    /**
     * Used only to turn 1dp into pixels for the width of the divider lines.
     */
    DisplayMetrics metrics;

    /**
     * Shared by every page; the history, reservation and close handlers act only while it is false
     * and set it to true, and in this class only the constructor sets it to false.
     */
    boolean clickLocked;

    /**
     * The context must be a RootActivityImpl, because the cast below throws ClassCastException for
     * any other context.
     */
    public MyCarPagerAdapter(Context con, ArrayList<CarData> carData){
        super();
        clickLocked = false;
        this.context = con;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        carList = carData;
        this.activity = (RootActivityImpl)con;
        this.metrics = activity.getResources().getDisplayMetrics();
    }


    /**
     * 1ページの幅(ViewPager幅に対する割合)
     */
    @Override
    public float getPageWidth(int position) {
        // PagerAdapter reads this as a fraction of the pager width, so each card takes 92% and 8%
        // of the next card shows at the edge.
        return 0.92f;
    }

    /**
     * 指定したViewがkeyに対応するObjectかどうかを判定する。
     */

    @Override
    public boolean isViewFromObject(View view, Object key) {
        // instantiateItem returns the page View itself as its key, so identity comparison is
        // enough.
        return view == key;
    }

    /**
     * アイテムの個数を返す
     * @return
     */
    @Override
    public int getCount() {
        // カードの枚数
        return carList.size();
    }


    /**
     * -2 is PagerAdapter.POSITION_NONE, so every page is treated as gone on notifyDataSetChanged
     * and rebuilt through destroyItem and instantiateItem.
     */
    @Override
    public int getItemPosition(Object object){
        // -2: データ更新時に再描画させる
        return -2;
    }


    // 指定位置のカードViewを生成して追加する
    @Override
    public Object instantiateItem(final ViewGroup viewGroup, final int position) {

        // Inflated without attaching, because the view is added to the container by hand near the
        // end of this method.
        View v = inflater.inflate(R.layout.custom_mycar_data, viewGroup , false);

        // 背景フレーム
        final FrameLayout fram = (FrameLayout) v.findViewById(R.id.frame_backgroup);

        // カード部分
        final FrameLayout frame_card   = (FrameLayout)v.findViewById(R.id.frame_card_mycar);

        // 車の情報部分
        final CardView frame_slide = (CardView)v.findViewById(R.id.frame_slide_mycar);

        // 車の画像  CenterCropで時画像を中央に配置し枠にフィットさせる
        final ImageView iv_car = (ImageView)v.findViewById(R.id.img_noimage);

        // 車検情報
        FrameLayout frame_document = (FrameLayout)v.findViewById(R.id.frame_document);

        // 履歴ボタン
        ImageView btn_history = (ImageView)v.findViewById(R.id.img_button_history);

        // 予約ボタン
        ImageView btn_reservation = (ImageView)v.findViewById(R.id.img_button_reservation);

        ImageView btn_close = (ImageView)v.findViewById(R.id.img_button_close);

        // Stores the page index on the view so other code can tell which car a page shows.
        v.setTag(position);

        // 該当ポジションの車データ
        car = carList.get(position);

        // 表示するフレーム線の幅を取得
        final int line_weight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)1,this.metrics) * activity.getAccelX() / activity.baseDensity);

        // 背景フレーム
        // 親フレームレイアウト
        // 縦:Wrap_content 横:Match_parent
        FrameLayout.LayoutParams fram_params = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), ViewGroup.LayoutParams.WRAP_CONTENT);
        // 上余白:基準幅の5%
        fram_params.topMargin = (int) (activity.getTouchX() *0.05);

        // Light gray background behind the card, with a top gap of 5% of the base width, e.g. 54
        // px when getTouchX() is 1080.
        fram.setBackgroundColor(Color.rgb(238, 238, 238));
        fram.setLayoutParams(fram_params);


        // カード部分のフレームレイアウト
        frame_card.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), ViewGroup.LayoutParams.WRAP_CONTENT));

        // スロットするカード
        frame_slide.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), ViewGroup.LayoutParams.WRAP_CONTENT));


        // 車の画像部分
        // 縦 : 基準幅の59% 横 : Match_parent
        String bit_path = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_noimage.png";
        // Loads the default illustration from the common asset folder; it is shown while no saved
        // photo exists and as Glide's placeholder.
        File f = new File(bit_path);
        this.bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        // Only rescales when the factor differs from 1, e.g. a 300x200 image with factor 1.5
        // becomes 450x300.
        if (activity.getAccelX() != 1){
            this.bitmap = CommonUtils.scaleBitmap(this.bitmap, this.bitmap.getWidth() * activity.getAccelX(), this.bitmap.getHeight() * activity.getAccelX());
        }
        // Photo area is 59% of the base width tall, e.g. 637 px for a base width of 1080, which is
        // also where the first divider line is placed below.
        iv_car.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getTouchX()*0.59)));
        // 縦横比を保ったまま中央でトリミング
        iv_car.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The default image is set first so the card is never blank, even when no saved path
        // exists.
        iv_car.setImageBitmap(this.bitmap);

        // An empty or null stored path means no saved photo; both the long-press delete and this
        // check use "" for that state.
        String img_path_common = SessionPrefs.getInstance(context).getCarImagePath(car.getUsersCarId());    // 車IDに対応する保存画像パス
        if(img_path_common!=null && !img_path_common.equals("")){
            String img_path = img_path_common;
            // Glide replaces the default image with the saved file, showing the scaled default
            // bitmap until the load completes.
            Glide.with(context)
                    .load(img_path)
                    .skipMemoryCache(false)
                    .centerCrop()
                        .placeholder(new BitmapDrawable(context.getResources(),this.bitmap))
                    .into(iv_car);
        }

        // タップで画像選択
        iv_car.setOnClickListener(new View.OnClickListener() {
            // Leaves the picking of an image to the activity; the event carries only the car ID of
            // this page's position.
            @Override
            public void onClick(View v) {
                // The position captured when the page was built selects the car, so the ID is read
                // from the list at tap time.
                Bundle bundle = new Bundle();
                bundle.putString("CAR_ID", carList.get(position).getUsersCarId());
                activity.sendEvent(tag, "pick_car_image", bundle);
            }
        });


        // 長押しで保存画像を削除
        iv_car.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // Only a car with a saved photo gets the confirmation dialog; otherwise false is
                // returned and the long press is not consumed, so a normal click can still follow.
                if(!SessionPrefs.getInstance(context).getCarImagePath(carList.get(position).getUsersCarId()).equals("")){
                    String title = activity.getResources().getString(R.string.dialog_confirm_title);
                    String message = activity.getResources().getString(R.string.dialog_confirm_delete);
                    String yes = activity.getResources().getString(R.string.dialog_button_yes);
                    String no = activity.getResources().getString(R.string.dialog_button_cancel);

                    // setCancelable(false) is applied to the dialog returned by show(), so it can
                    // be closed only through the Yes or Cancel buttons.
                    new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // デフォルトイラストファイルパス
                                String bit_path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_noimage.png";
                                File _file = new File(bit_path);
                                bitmap = BitmapFactory.decodeFile(_file.getAbsolutePath());
                                if (activity.getAccelX() != 1) {
                                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
                                }

                                // Only this card's image view is updated here; other pages show
                                // the change after they are rebuilt.
                                iv_car.setImageBitmap(bitmap);

                                // 保存画像パスをクリア
                                SessionPrefs.getInstance(context).setCarImagePath (carList.get(position).getUsersCarId(), "" );
                            }
                        })
                        // 選択肢：キャンセル
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog and leaves the stored path
                                // untouched.
                                dialog.dismiss();
                            }
                        })
                        .show()
                        .setCancelable(false);
                    // Consumes the long press so the photo's tap handler does not also fire.
                    return true;
                }
                return false;
            }
        });



        // ユーザーランク
        if(!car.getUserRank().equals("")){
            // 線①
            Context linecon1 = activity.getApplicationContext();
            // The rank row is drawn only for a non-empty rank; its solid line sits at 59% of the
            // base width, directly under the photo.
            ImageView line1 = new ImageView(linecon1);
            // Line height is line_weight, the 1dp line width scaled by getAccelX() relative to
            // baseDensity.
            FrameLayout.LayoutParams line_params1 = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), line_weight*1);
            line_params1.topMargin = (int) (activity.getTouchX() * 0.59);
            line1.setLayoutParams(line_params1);
            line1.setBackgroundColor(Color.rgb(211, 211, 211));
            // frame_slide stacks its children, so each line and label is positioned only by its
            // own margins and gravity.
            frame_slide.addView(line1);

            Context con = activity.getApplicationContext();
            TextView tv_category1 = new TextView(con);
            // Each row pairs a left label, 2% of the base width below the line, with a
            // right-aligned value at the same height.
            tv_category1.setText(activity.getResources().getString(R.string.mycar_data_car_user_rank));
            tv_category1.setTextColor(Color.rgb(55, 55, 55));
            // setTextSize takes scaled pixels, so text is 14sp times the scale factor, e.g. 21sp
            // at factor 1.5.
            tv_category1.setTextSize(14 * activity.getAccelX());
            FrameLayout.LayoutParams _params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // With a base width of 1000 the rank texts sit at 610 px and the next line at 680 px,
            // a 90 px row pitch.
            _params3.topMargin = (int) (activity.getTouchX()*0.61);
            _params3.leftMargin = (int) (activity.getTouchX()*0.05);
            tv_category1.setLayoutParams(_params3);
            frame_slide.addView(tv_category1);

            Context con2 = activity.getApplicationContext();
            TextView tv_category2 = new TextView(con2);
            tv_category2.setText(car.getUserRank());
            tv_category2.setTextColor(Color.rgb(55, 55, 55));
            tv_category2.setTextSize(14 * activity.getAccelX());
            FrameLayout.LayoutParams _params4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The value hugs the right edge with a 3.5% gap, while labels keep a 5% left gap.
            _params4.gravity = Gravity.RIGHT;
            _params4.topMargin = (int) (activity.getTouchX()*0.61);
            _params4.rightMargin = (int) (activity.getTouchX()*0.035);
            tv_category2.setLayoutParams(_params4);
            frame_slide.addView(tv_category2);
        }



        // 線②
        Context linecon2 = activity.getApplicationContext();
        ImageView line2 = new ImageView(linecon2);
        FrameLayout.LayoutParams line_params2 = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), line_weight*1);
        // Without a rank this line takes the rank row's place at 59%; with a rank it moves down
        // one row to 68%.
        if(car.getUserRank().equals("")){
            line_params2.topMargin = (int) (activity.getTouchX() * 0.59);
        }else{
            line_params2.topMargin = (int) (activity.getTouchX() * 0.68);
        }
        line_params2.leftMargin = (int) (activity.getTouchX()*0.035);
        line_params2.rightMargin = (int) (activity.getTouchX()*0.035);
        line2.setLayoutParams(line_params2);
        // The first line under the photo is always solid gray, whichever row it belongs to; lines
        // between rows use the dotted drawable.
        if(car.getUserRank().equals("")){
            line2.setBackgroundColor(Color.rgb(211, 211, 211));
        }else{
            line2.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        }
        // Added after the rank views, so the drawing order of the list matches the order of the
        // rows.
        frame_slide.addView(line2);

        // メーカー
        Context con3 = activity.getApplicationContext();
        TextView tv_category3 = new TextView(con3);
        tv_category3.setText(activity.getResources().getString(R.string.mycar_data_car_maker));
        tv_category3.setTextColor(Color.rgb(55, 55, 55));
        tv_category3.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every later row keeps the same pattern: the rank case adds 0.09 or 0.10 of the base
        // width to each top margin.
        if(car.getUserRank().equals("")){
            _params5.topMargin = (int) (activity.getTouchX()*0.61);
        }else{
            _params5.topMargin = (int) (activity.getTouchX()*0.7);
        }
        _params5.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_category3.setLayoutParams(_params5);
        frame_slide.addView(tv_category3);

        Context con4 = activity.getApplicationContext();
        TextView tv_category4 = new TextView(con4);
        // The maker value comes straight from CarData with no formatting.
        tv_category4.setText(car.getMaker());
        tv_category4.setTextColor(Color.rgb(55, 55, 55));
        tv_category4.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params6 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _params6.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            _params6.topMargin = (int) (activity.getTouchX()*0.61);
        }else{
            _params6.topMargin = (int) (activity.getTouchX()*0.7);
        }
        _params6.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_category4.setLayoutParams(_params6);
        frame_slide.addView(tv_category4);


        // 線③
        Context linecon3 = activity.getApplicationContext();
        ImageView line3 = new ImageView(linecon3);
        FrameLayout.LayoutParams line_params3 = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), line_weight*1);
        // Without a rank this is the second dotted divider at 68%; with a rank it is at 77%.
        if(car.getUserRank().equals("")){
            line_params3.topMargin = (int) (activity.getTouchX() * 0.68);
        }else{
            line_params3.topMargin = (int) (activity.getTouchX() * 0.77);
        }
        line_params3.leftMargin = (int) (activity.getTouchX()*0.035);
        line_params3.rightMargin = (int) (activity.getTouchX()*0.035);
        line3.setLayoutParams(line_params3);
        line3.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line3);

        // 車種
        Context con5 = activity.getApplicationContext();
        TextView tv_category5 = new TextView(con5);
        tv_category5.setText(activity.getResources().getString(R.string.mycar_data_car_name));
        tv_category5.setTextColor(Color.rgb(55, 55, 55));
        tv_category5.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params7 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            // Car name row sits 2% below the line above it, at 70% or 79% of the base width.
            _params7.topMargin = (int) (activity.getTouchX()*0.7);
        }else{
            _params7.topMargin = (int) (activity.getTouchX()*0.79);
        }
        _params7.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_category5.setLayoutParams(_params7);
        frame_slide.addView(tv_category5);

        Context con6 = activity.getApplicationContext();
        TextView tv_category6 = new TextView(con6);
        // Long names are not clipped or wrapped by any rule here, since width is wrap-content.
        tv_category6.setText(car.getName());
        tv_category6.setTextColor(Color.rgb(55, 55, 55));
        tv_category6.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params8 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _params8.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            _params8.topMargin = (int) (activity.getTouchX()*0.7);
        }else{
            _params8.topMargin = (int) (activity.getTouchX()*0.79);
        }
        _params8.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_category6.setLayoutParams(_params8);
        frame_slide.addView(tv_category6);


        // 線④
        Context linecon4 = activity.getApplicationContext();
        ImageView line4 = new ImageView(linecon4);
        FrameLayout.LayoutParams line_params4 = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), line_weight*1);
        // Divider above the first-registration row, at 77% or 86% depending on the rank row.
        if(car.getUserRank().equals("")){
            line_params4.topMargin = (int) (activity.getTouchX() * 0.77);
        }else{
            line_params4.topMargin = (int) (activity.getTouchX() * 0.86);
        }
        line_params4.leftMargin = (int) (activity.getTouchX()*0.035);
        line_params4.rightMargin = (int) (activity.getTouchX()*0.035);
        line4.setLayoutParams(line_params4);
        line4.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line4);

        // 初年度
        Context con7 = activity.getApplicationContext();
        TextView tv_category7 = new TextView(con7);
        // Label for the first-registration date row, placed at 79% or 88% of the base width.
        tv_category7.setText(activity.getResources().getString(R.string.mycar_data_regis_fisrt_date));
        tv_category7.setTextColor(Color.rgb(55, 55, 55));
        tv_category7.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params9 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            _params9.topMargin = (int) (activity.getTouchX()*0.79);
        }else{
            _params9.topMargin = (int) (activity.getTouchX()*0.88);
        }
        _params9.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_category7.setLayoutParams(_params9);
        frame_slide.addView(tv_category7);


        Context con8 = activity.getApplicationContext();
        TextView tv_category8 = new TextView(con8);
        // The date string is shown exactly as CarData returns it.
        tv_category8.setText(car.getRegistFirstDate());
        tv_category8.setTextColor(Color.rgb(55, 55, 55));
        tv_category8.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params10 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _params10.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            _params10.topMargin = (int) (activity.getTouchX()*0.79);
        }else{
            _params10.topMargin = (int) (activity.getTouchX()*0.88);
        }
        _params10.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_category8.setLayoutParams(_params10);
        frame_slide.addView(tv_category8);


        // 線⑤
        Context linecon5 = activity.getApplicationContext();
        ImageView line5 = new ImageView(linecon5);
        FrameLayout.LayoutParams line_params5 = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), line_weight*1);
        // This gap grows by 0.10 rather than 0.09 with a rank, so the car-number row lands at 98%
        // instead of 97%.
        if(car.getUserRank().equals("")){
            line_params5.topMargin = (int) (activity.getTouchX() * 0.86);
        }else{
            line_params5.topMargin = (int) (activity.getTouchX() * 0.96);
        }
        line_params5.leftMargin = (int) (activity.getTouchX()*0.035);
        line_params5.rightMargin = (int) (activity.getTouchX()*0.035);
        line5.setLayoutParams(line_params5);
        line5.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line5);

        // 車両番号
        Context con9 = activity.getApplicationContext();
        TextView tv_category9 = new TextView(con9);
        // Label for the car-number row, the last attribute row before the inspection box.
        tv_category9.setText(activity.getResources().getString(R.string.mycar_data_car_number));
        tv_category9.setTextColor(Color.rgb(55, 55, 55));
        tv_category9.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params11 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            _params11.topMargin = (int) (activity.getTouchX()*0.88);
        }else{
            _params11.topMargin = (int) (activity.getTouchX()*0.98);
        }
        _params11.leftMargin = (int) (activity.getTouchX()*0.05);
        tv_category9.setLayoutParams(_params11);
        frame_slide.addView(tv_category9);


        Context con10 = activity.getApplicationContext();
        TextView tv_category10 = new TextView(con10);
        // Right-aligned car number on the same line as its label.
        tv_category10.setText(car.getCarNumber());
        tv_category10.setTextColor(Color.rgb(55, 55, 55));
        tv_category10.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params12 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _params12.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            _params12.topMargin = (int) (activity.getTouchX()*0.88);
        }else{
            _params12.topMargin = (int) (activity.getTouchX()*0.98);
        }
        _params12.rightMargin = (int) (activity.getTouchX()*0.035);
        tv_category10.setLayoutParams(_params12);
        frame_slide.addView(tv_category10);

        //-----------//
        // 車検 //
        //-----------//
        // 高さ:基準幅の11%
        FrameLayout.LayoutParams params_document = new FrameLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int)(activity.getTouchX()*0.11));
        // The inspection box is 11% tall, so it ends at 1.07 of the base width without a rank or
        // 1.17 with one, just above the buttons at 1.10 or 1.20.
        if(car.getUserRank().equals("")){
            params_document.topMargin = (int) (activity.getTouchX()*0.96);
        }else{
            params_document.topMargin = (int) (activity.getTouchX()*1.06);
        }
        params_document.leftMargin = (int) (activity.getTouchX()*0.035);
        params_document.rightMargin = (int) (activity.getTouchX()*0.035);

        frame_document.setLayoutParams(params_document);
        // Border drawable frames the inspection expiry text, which is centered inside it.
        frame_document.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));

        Context con11 = activity.getApplicationContext();
        TextView tv_document = new TextView(con11);
        // Year, month and day are joined with Japanese date suffixes with no zero-padding, e.g.
        // 2025, 3 and 7 give 2025年3月7日.
        tv_document.setText("車検満了日" + "  " + car.getYear() + "年" + car.getMonth() +"月"+ car.getDay() +"日");
        // Red bold text sets the expiry date apart from the gray attribute rows.
        tv_document.setTextColor(Color.rgb(218, 44, 45));
        tv_document.setTypeface(null, Typeface.BOLD);
        tv_document.setTextSize(14 * activity.getAccelX());
        FrameLayout.LayoutParams _params15 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _params15.gravity = Gravity.CENTER;
        tv_document.setLayoutParams(_params15);
        frame_document.addView(tv_document);

        //-----------//
        // 履歴 //
        //-----------//
        String bit_path2 = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_button_history.png";
        // The shared bitmap field is reused for the history icon, replacing the default
        // illustration held since the photo was set.
        File f2 = new File(bit_path2);
        this.bitmap = BitmapFactory.decodeFile(f2.getAbsolutePath());
        if (activity.getAccelX() != 1){
            this.bitmap = CommonUtils.scaleBitmap(this.bitmap, this.bitmap.getWidth() * activity.getAccelX(), this.bitmap.getHeight() * activity.getAccelX());
        }
        FrameLayout.LayoutParams historyButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom-left of the card, below the inspection box by the top margin.
        historyButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if(car.getUserRank().equals("")){
            historyButtonParams.topMargin = (int) (activity.getTouchX()*1.10);
        }else{
            historyButtonParams.topMargin = (int) (activity.getTouchX()*1.20);
        }
        historyButtonParams.leftMargin = (int) (activity.getTouchX()*0.035);
        // The bottom margin counts toward the measured height of the wrap-content card, leaving 4%
        // of the base width under the buttons.
        historyButtonParams.bottomMargin = (int) (activity.getTouchX()*0.04);


        btn_history.setLayoutParams(historyButtonParams);
        // Set before the bitmap field is reused for the reservation icon below.
        btn_history.setImageBitmap(this.bitmap);

        // 履歴へ移動
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap locks all three lockable buttons on every page, so repeated taps do
                // not send the event again.
                if(!clickLocked){
                clickLocked = true;
                Bundle bundle = new Bundle();
                // CAR_ID and POSITION both come from the position this card was built for, so a
                // tap on a page other than the current one reports that page's car.
                bundle.putString("CAR_ID", carList.get(position).getUsersCarId());
                // The activity receives the car ID and page index under upper-case keys.
                bundle.putInt("POSITION", position);
                // Logged through logEvent rather than sendEvent as the photo tap is.
                activity.logEvent(tag, "move_history_car", bundle);}
            }
        });


        //-----------//
        // 予約 //
        //-----------//
        String bit_path3 = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_button_reservation.png";
        // Reservation icon, decoded and scaled the same way as the history icon.
        File f3 = new File(bit_path3);
        this.bitmap = BitmapFactory.decodeFile(f3.getAbsolutePath());
        if (activity.getAccelX() != 1){
            this.bitmap = CommonUtils.scaleBitmap(this.bitmap, this.bitmap.getWidth() * activity.getAccelX(), this.bitmap.getHeight() * activity.getAccelX());
        }
        FrameLayout.LayoutParams reservationButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Mirrors the history button at the bottom-right with the same margins.
        reservationButtonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            reservationButtonParams.topMargin = (int) (activity.getTouchX()*1.10);
        }else{
            reservationButtonParams.topMargin = (int) (activity.getTouchX()*1.20);
        }
        reservationButtonParams.rightMargin = (int) (activity.getTouchX()*0.035);
        reservationButtonParams.bottomMargin = (int) (activity.getTouchX()*0.04);
        btn_reservation.setLayoutParams(reservationButtonParams);
        btn_reservation.setImageBitmap(this.bitmap);
        // 予約へ移動
        btn_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickLocked){
                clickLocked = true;
                // Adds members as a new query start or an extra parameter: "reserve?shop=1"
                // becomes "reserve?shop=1&members=", while a URL with no "?", or one already
                // holding "&members", gets "?members=".
                String webview_url = activity.appSettings.getReserveUrl();
                if(webview_url.contains("?") && !webview_url.contains("&members")){
                    webview_url = webview_url + "&members=";
                }else{
                    webview_url = webview_url + "?members=";
                }
                // User ID and the car ID of this page's position are then appended, e.g.
                // "…members=U1&cars=C9".
                webview_url = webview_url + activity.userInfo.getUserId() + "&cars=" + carList.get(position).getUsersCarId();

                // The activity opens the built URL; this adapter does not load it itself.
                activity.moveMyCarWeb(webview_url);}
            }
        });


        //-----//
        // ☓ //
        //-----//
        String bit_path4 = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "beacon/pop_close.png";
        // The close icon comes from getUrlCommonCommon(), a different base path than the other
        // card assets.
        File f4 = new File(bit_path4);
        this.bitmap = BitmapFactory.decodeFile(f4.getAbsolutePath());
        if (activity.getAccelX() != 1){
            this.bitmap = CommonUtils.scaleBitmap(this.bitmap, this.bitmap.getWidth() * activity.getAccelX(), this.bitmap.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams btn_close_param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed at the card's top-right corner over the photo, with no margins.
        btn_close_param.gravity = Gravity.TOP | Gravity.RIGHT;

        btn_close.setLayoutParams(btn_close_param);
        btn_close.setImageBitmap(this.bitmap);

        btn_close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Shares the lock with the history and reservation buttons, so after one of them
                // fires the dialog does not open again.
                if(!clickLocked) {
                    clickLocked = true;
                    Bundle bundle = new Bundle();
                    // The dialog gets lower-case keys "car_id" and "position", unlike the
                    // upper-case keys sent with the history event, so readers of each must use the
                    // matching spelling.
                    bundle.putString("car_id", carList.get(position).getUsersCarId());
                    bundle.putInt("position", position);
                    FragmentTransaction fragmentManager = activity.getSupportFragmentManager().beginTransaction();
                    // A new dialog instance replaces the dialog field on each open, shown under
                    // the fragment tag "Tag".
                    dialog = MyCarUpdateDialogFragment.newInstance();
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "Tag");
                }
            }
        });

        // PagerAdapter requires instantiateItem to add the page to the container itself, since the
        // inflate above did not attach it.
        viewGroup.addView(v);
        // Recorded by position so destroyItem can drop the same entry.
        views.put(position, v);

        // The view is also the key object that isViewFromObject compares against.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position,
                            Object object) {

        // The key object is the page View returned by instantiateItem.
        View v = (View)object;

        ((GestureViewPager) viewGroup).removeView(v);

        // Keeps views limited to the pages the pager still holds.
        views.remove(position);

    }
}
