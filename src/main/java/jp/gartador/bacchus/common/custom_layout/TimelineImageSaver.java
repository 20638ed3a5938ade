/*
 * Offers to save a bitmap to the device's shared image collection through a custom two-button
 * dialog, and writes it there under the first unused name "timeline_img_NNNN". The given Activity
 * must be a RootActivityImpl, whose getTouchX/getTouchY and getAccelX/getAccelY values set the
 * buttons' sizes and margins. Pressing save closes the dialog and calls saveBitmapToGallery. That
 * method probes candidate names with hasImageWithTitle, which scans every MediaStore image title,
 * before inserting a new row and streaming the compressed bytes into it.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

/**
 * 画像をギャラリーに保存する
 */
public class TimelineImageSaver {
    Activity        activity;                 // アクティビティ
    RootActivityImpl rootActivity;            // RootActivityImplのオブジェクト

    /**
     * コンストラクタ
     * @param context アクティビティ
     */
    public TimelineImageSaver(Activity context) {
        this.activity = context;
        // The cast throws ClassCastException unless the activity is a RootActivityImpl.
        this.rootActivity = (RootActivityImpl)context;
    }

    /**
     * 端末内の画像を走査して保存しようとしている画像名がすでにあるか、タイトルの部分一致で調べる
     * その画像名の画像が何枚あるかはわからない（1以上になることは確信）
     * @param activity 関連づけているアクティビティ
     * @param title 保存しようとしている画像のタイトル名
     * @return 保存しようとしている画像名がすでにあるか否か
     */
    public static boolean hasImageWithTitle(Activity activity, String title) {
        boolean hasImageWithTitle = false;

        ArrayList<String> imageTitles = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.ImageColumns.TITLE};
        // No selection is given, so every call walks the title column of all external images.
        Cursor cursor = activity.getContentResolver().query(images, projection,null,null, null);
        int col = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
        while(cursor.moveToNext()) {
            String image_title = cursor.getString(col);
            imageTitles.add(image_title);
            // This is a substring test, not equality: searching "timeline_img_0001" also matches a
            // stored title "timeline_img_0001.jpg" or "timeline_img_00012".
            if (image_title.contains(title)) {
                hasImageWithTitle = true;
                // Only whether a match exists matters, so the scan stops at the first one.
                break;
            }
        }
        cursor.close();

        return hasImageWithTitle;
    }

    /**
     * 保存するかキャンセルするかするダイアログを表示するメソッド
     * @param bitmap 保存するビットマップ画像
     */
    public void showSaveDialog(final Bitmap bitmap) {
        float accelX = rootActivity.getAccelX();
        float accelY = rootActivity.getAccelY();
        // accel scales both top margins; if either reading is 0 the product is 0 and both buttons
        // lose their top margin.
        float accel = accelX * accelY;
        // ダイアログ生成
        final Dialog dialog = new Dialog(rootActivity);
        // ビューをインフレート
        View inflate = rootActivity.getLayoutInflater().inflate(R.layout.custom_dialog_timeline,null);
        // ダイアログのレイアウトを設定
        dialog.setContentView(inflate);
        // ダイアログの背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ダイアログをキャンセルできないようにする
        dialog.setCancelable(false);
        // 保存ボタンの処理
        Button btnOk = (Button) inflate.findViewById(R.id.btn_save_image);
        // The size comes from the touch values: with getTouchX 1080 and getTouchY 2000 the save
        // button is 1058 by 170 px.
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams((int)(rootActivity.getTouchX() * 0.98), (int)(rootActivity.getTouchY() * 0.085));
        // 上 : 親レイアウトの天辺からどのぐらい余裕をつくるか。
        // 下 : 親レイアウトの地面からどのぐらいの余裕をつくるか。
        lp0.setMargins(0, (int) (740 * accel), 0, (int)(accel * 0.03));
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setLayoutParams(lp0);
        // 角丸・背景設定
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(10.f);
        drawable.setColor(Color.WHITE);
        btnOk.setBackground(drawable);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog closes first, then the save runs synchronously on the click's thread.
                saveBitmapToGallery(bitmap);
            }
        });
        // キャンセルボタンの処理
        Button btnCancel = (Button) inflate.findViewById(R.id.btn_cancel);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams((int)(rootActivity.getTouchX() * 0.98), (int)(rootActivity.getTouchY() * 0.08));
        // 上 : 親レイアウトの天辺からどのぐらい余裕をつくるか。
        // 下 : 親レイアウトの地面からどのぐらいの余裕をつくるか。
        lp1.setMargins(0, (int) (774 * accel) + (int)(rootActivity.getTouchY() * 0.08), 0, (int)(accel * 0.03));
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setLayoutParams(lp1);
        // 角丸・背景設定
        btnCancel.setBackground(drawable);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * ギャラリーに画像を保存するメソッド
     * @param bitmap 保存するビットマップ画像
     */
    public void saveBitmapToGallery(Bitmap bitmap) {
        // メタデータ
        String extension;
        ContentValues values = new ContentValues();
        // アルファ値有無による拡張子変更
        if (bitmap.hasAlpha()) {
            extension = ".png";
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        } else {
            extension = ".jpg";
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        }

        // ギャラリー内の画像名でまだ存在しないものを確認
        String time_prefix =  "timeline_img_";
        String time_index = "0001";
        int index = 1;
        String image_title = time_prefix + time_index;
        // Each pass runs a full MediaStore scan, starting at 0001 and stepping up until no stored
        // title contains the candidate.
        while (hasImageWithTitle(rootActivity, image_title)) {
            index++;
            // Pads to four digits: index 7 gives "0007", 42 gives "0042", and from 1000 upward the
            // plain number is used.
            if (index >= 2 && index <= 9) {
                time_index = "000" + index;
            } else if (index >= 10 && index <= 99) {
                time_index = "00" + index;
            } else if (index >= 100 && index <= 999) {
                time_index = "0" + index;
            } else if (index > 999) {
                time_index = "" + index;
            }
            image_title = time_prefix + time_index;
        }

        // 画像名をメタデータに追加・設定
        values.put(MediaStore.Images.Media.TITLE, image_title + extension);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, image_title);

        OutputStream outputStream = null;

        // 生成したContentValuesをもとにContentResolverに保存
        Uri uri = rootActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // 保存する画像ファイルのアウトプットストリームを取得
            if (bitmap != null) {
                outputStream = rootActivity.getContentResolver().openOutputStream(uri);
                // 拡張子に応じた形式で圧縮して書き込む
                if (extension.equals(".png")) {
                    // PNG is lossless and ignores the quality argument; JPEG uses the maximum
                    // quality of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            }

        } catch (FileNotFoundException ex) {

        } finally {
            // Closing the stream completes the write; a failure while closing is ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
