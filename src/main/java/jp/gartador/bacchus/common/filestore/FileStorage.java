/*
 * Static helpers that read and write bitmaps and text files in the app's internal file storage,
 * through Context.openFileInput and openFileOutput. The two text methods hold the same static
 * lock, so a read and a write of text never run at the same time; the bitmap and delete methods
 * take no lock. Errors are swallowed: readers return null or an empty string, and writers just
 * return.
 */
package jp.gartador.bacchus.common.filestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileStorage {

    //スレッドセーフ化のフラグとするオブジェクト
    private static Object lock = new Object();
    /**
     * アプリの内部ストレージに保存した画像を読み込む
     *
     * @param context 　コンテキスト（Activity)
     * @return 読み込んだ画像。存在しない場合はnull
     */
    public static Bitmap readBitmap(Context context, String fileName) {

        // Stays null if the file is missing, if decodeStream cannot decode it, or if any exception
        // is thrown.
        Bitmap bitmap = null;
        try {
            // ファイルが存在しなかったら何もしない
            if (!context.getFileStreamPath(fileName).exists()) {
                return null;
            }

            FileInputStream fis = context.openFileInput(fileName);

            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {

        }

        return bitmap;
    }

    /**
     * 元画像を指定のファイル名で、アプリの内部ストレージに保存する。
     *
     * @param context  コンテキスト (Activity)
     * @param fileName 内部ストレージに保存するファイル名
     */
    public static void writeBitmap(Context context, String fileName, Bitmap bitmap) {

        try {

            // 画像データを取得
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            byte[] imgArray = out.toByteArray();

            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(imgArray);
            fos.flush();
            fos.close();

        } catch (Exception ex) {
        }
    }

    /**
     *  変数値文字列をテキストファイルに書き込み
     */
    public static void writeText(Context context, String fileName, String valueStr) {

        // Shares the lock with readText, so a read never sees a half-written file from this
        // method.
        synchronized (lock) {

            FileOutputStream outStream = null;
            try {
                //指定したファイル名のファイル出力ストリームを取得
                outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                PrintWriter pw = null;
                // Closing the writer flushes the UTF-8 text and also closes outStream.
                pw = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));

                //ファイルへの書き込み
                pw.append(valueStr);

                pw.close();

            } catch (IOException e) {

            }
        }

    }

    /**
     *  保存したファイルが存在する場合は保存データを削除
     * @param context コンテキスト
     * @param fileName 　保存データのファイル名
     * @return 　削除できたかの結果。true削除しました/false存在しないためキャンセルしました。
     */
    public static boolean deleteFile(Context context, String fileName) {
        // Resolves the name in the same internal directory that openFileOutput writes to.
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return false;
        }

        file.delete();

        return true;
    }

    /**
     *  保存テキストファイルの取得
     */
    public static String readText(Context context, String fileName) {

        synchronized (lock) {

            // ファイルストリームを宣言.
            FileInputStream in = null;

            // Returned unchanged when the file is missing or reading fails.
            String retStr = "";

            // Sizes the buffer from available() and reads once, then decodes with the platform
            // default charset, which on Android is UTF-8 and so matches writeText.
            try {
                //指定したファイル名のファイル入力ストリームを取得
                in = context.openFileInput(fileName);

                //読み込むためのバイト配列を生成
                byte[] readBytes = new byte[in.available()];

                // 読み込む.
                in.read(readBytes);

                //String型に変換
                retStr = new String(readBytes);

            } catch (FileNotFoundException e) {
                // エラー発生時の処理
            } catch (IOException e) {
                // エラー発生時の処理
            } catch (final Throwable th) {
                // エラー発生時の処理
            }

            return retStr;
        }
    }

}
