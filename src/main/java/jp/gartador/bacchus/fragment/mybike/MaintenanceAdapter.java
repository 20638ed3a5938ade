/*
 * Binds maintenance items to RecyclerView rows, showing name, scheduled date and done date with
 * "-" for blanks, plus an OK or NG status icon and a row background chosen by whether a done date
 * is present. onCreateViewHolder delegates to createHolder, which captures the hosting
 * RootActivityImpl and display metrics; bindHolder needs both, so binding relies on a holder
 * having been created first. Text sizes and icon dimensions are scaled by the activity's getAccelX
 * factor.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MaintenanceAdapter extends RecyclerView.Adapter {
    //データリスト
    private List<MaintenanceStatus.MaintenanceItem> items = null;

    private Context context;

    RootActivityImpl activity;
    /**
     * Reset to false each time a holder is created; this class sets it nowhere else.
     */
    public boolean dirty = false;

    DisplayMetrics displayMetrics;
    int oneDpPixels;

    //コンストラクタ
    public MaintenanceAdapter(List<MaintenanceStatus.MaintenanceItem> items) {
        //データリストのセット
        this.items = items;
    }

    private void setRowBackground(RelativeLayout row_frame, boolean isExceed){
        // A row with a done date gets white (255) and one without gets light gray (240).
        int gray_value = (isExceed)? 255: 240;
        row_frame.setBackgroundColor(Color.rgb(gray_value, gray_value, gray_value));
    }

    //ViewHolderの生成
    //onCreateViewHolderは全データの個数分呼び出されるのではなく、表示される最低限の個数しか生成されない
    public MaintenanceViewHolder createHolder(ViewGroup parent, int viewType){
        //レイアウトの指定
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mygarage_maintance_list_row, parent, false);
        // The parent's context must be a RootActivityImpl, since the cast below throws otherwise.
        this.context = parent.getContext();

        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
        //shopInfoリスト取得
        SessionPrefs.getInstance(context).getArrayShop();
        // クリア
        dirty = false;

        return new MaintenanceViewHolder(itemView);
    }

    //ViewHolderに値をセットしていく
    public void bindHolder(MaintenanceViewHolder holder, int position) {
        //該当コンテンツ取得
        MaintenanceStatus.MaintenanceItem item = this.items.get(position);

        // One dp in pixels, divided by activity.touchStartY and truncated: at density 3.0 with
        // touchStartY 2 this gives 1.5, stored as 1.
        oneDpPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.touchStartY);

        holder.nameView.setText(((!item.getName().isEmpty())? item.getName(): "-"));
        // Sizes are in sp times getAccelX, e.g. 15 with a factor of 1.2 gives 18.
        holder.nameView.setTextSize(15 * activity.getAccelX());
        holder.nameView.setTextColor(Color.rgb(51, 51, 51));

        holder.scheduleDateView.setText((!item.getScheduleDate().isEmpty())? item.getScheduleDate(): "-");
        holder.scheduleDateView.setTextSize(12 * activity.getAccelX());
        holder.scheduleDateView.setTextColor(Color.rgb(51, 51, 51));
        holder.scheduleTitleView.setTextSize(12 * activity.getAccelX());

        boolean isExceed = false;
        // The done date also shows "-" when it holds the text "null".
        holder.workDateView.setText(((!item.getExecDate().isEmpty() && !item.getExecDate().equals("null"))? item.getExecDate(): "-"));
        holder.workDateView.setTextColor(Color.rgb(51, 51, 51));
        holder.workDateView.setTextSize(12 * activity.getAccelX());
        holder.workTitleView.setTextSize(12 * activity.getAccelX());

        String status_img_ng = activity.getCommonDirPath() + "bikeshop/status_ng.png";
        String status_img_ok = activity.getCommonDirPath() + "bikeshop/status_ok.png";

        String workImagePath = status_img_ng;
        // The OK icon needs a done date that is non-empty and neither "-" nor "null". isExceed
        // below uses the same test, so the OK icon always pairs with the white background and the
        // NG icon with gray.
        if( !item.getExecDate().isEmpty() && !item.getExecDate().equals("-") && !item.getExecDate().equals("null")) {
            workImagePath = status_img_ok;
        }

        isExceed = (item.getExecDate().isEmpty() || item.getExecDate().equals("-") || item.getExecDate().equals("null"))? false: true;
        setRowBackground(holder.rowFrame, isExceed);

        // The icon file is decoded from disk on every bind and scaled by the same factor, e.g. a
        // 40×40 image with factor 1.5 becomes 60×60.
        Bitmap icon = BitmapFactory.decodeFile(new File(workImagePath).getAbsolutePath());
        icon = CommonUtils.scaleBitmap(icon, (icon.getWidth() * activity.getAccelX()), (icon.getHeight() * activity.getAccelX()));
        holder.statusImage.setImageBitmap(icon);
    }

    //データ件数
    @Override
    public int getItemCount() {
        // Counts the list passed to the constructor, which is stored by reference, so changes the
        // caller makes to that list show up here.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((MaintenanceViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    //ViewHolder class
    //レイアウト中のViewを保持
    public class MaintenanceViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout rowFrame;
        TextView nameView;
        TextView scheduleTitleView;
        TextView scheduleDateView;
        TextView workTitleView;
        TextView workDateView;
        ImageView statusImage;

        public MaintenanceViewHolder(View v){
            super(v);
            // Each view is looked up once per holder, so binding reuses them without searching the
            // row layout again.
            rowFrame = v.findViewById(R.id.list_maintance_frame_row);
            //メンテナンス名
            nameView = v.findViewById(R.id.maintance_name);
            // スケジュールdate
            scheduleTitleView = v.findViewById(R.id.maintance_des_schedule_title);
            scheduleDateView = v.findViewById(R.id.maintance_des_schedule_date);
            // 整備日
            workTitleView = v.findViewById(R.id.maintance_des_work_title);
            workDateView = v.findViewById(R.id.maintance_des_work_date);
            // 最終整備日ステータス画像
            statusImage = v.findViewById(R.id.img_maintance_right);
        }
    }
}
