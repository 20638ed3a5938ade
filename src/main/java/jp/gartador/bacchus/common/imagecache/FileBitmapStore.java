/*
 * Saves and loads bitmaps as files in a subdirectory of the app's files directory, named by the
 * pref key from AppConfig. The constructor builds that path and creates the directory if it is
 * missing, which only succeeds when the files directory already exists, since mkdir creates a
 * single level. saveBitmap writes PNG for bitmaps with an alpha channel and JPEG otherwise, and
 * loadBitmap decodes a file by name. Both build the file path with resolvePath.
 */
package jp.gartador.bacchus.common.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.gartador.bacchus.model.AppConfig;

/**
 * 画像をファイルに保存・読み込みするクラス
 */
public class FileBitmapStore {

    //画像を保存しているディレクトリ
    private File directory;
    /**
     * Ends with "/"; the directory field is built from it.
     */
    private String directoryPath;
    private Context context;

    //ファイルに保存する画像のフォーマット
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    //クオリティは最大の100
    private int quality = 100;

    /**
     * コンストラクタ
     * 初期化時に画像保存するディレクトリを生成する
     */
    public FileBitmapStore(Context context) {
        this.context = context;
        context.getResources();

        // The directory depends on this key, so instances created under different keys read and
        // write different folders.
        String prefKey = AppConfig.getInstance().getPrefKey();
        //保存先ディレクトリを指定
        String path = context.getApplicationContext().getFilesDir() + "/" + prefKey +"/";
        directoryPath = path;
        //保存先ディレクトリを実体化
        directory = new File(directoryPath);
        //ディレクトリ存在チェック
        if (!directory.exists()) {
            //ディレクトリを生成
            directory.mkdir();
        }
    }

    //ファイルパスを取得
    public static String resolvePath(File dir, String fileName) {
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    /**
     *ビットマップを取得する
     * @param fileName
     * @return
     */
    public Bitmap loadBitmap(String fileName) {

        // Returns null when the file is missing; decodeFile also gives null for data it cannot
        // decode.
        String filePath = resolvePath(directory, fileName);
        //ファイル存在チェック
        File file = new File(filePath);
        if (file.exists()) {
            /// ファイルがある場合
            return BitmapFactory.decodeFile(filePath);
        }
        return null;
    }

    /**
     * Throws FileNotFoundException when the file cannot be opened, for example if the directory is
     * missing. Any existing file is overwritten. compressFormat is reset on every call, so its
     * initial JPEG value is never used.
     */
    public void saveBitmap(String fileName, Bitmap bitmap) throws FileNotFoundException {
        //画像の形式を判別して圧縮形式を決定
        if (bitmap.hasAlpha()) {
            //pngの形式で保存
            compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            //jpegの形式で保存
            compressFormat = Bitmap.CompressFormat.JPEG;
        }

        //保存するファイルのフルパスを取得
        String filePath = resolvePath(directory,fileName);
        //ファイルに保存する
        FileOutputStream outputStream = new FileOutputStream(filePath);
        // Buffers writes 1024 bytes at a time; the bytes reach the file only when flushed on
        // close.
        BufferedOutputStream bos = new BufferedOutputStream(outputStream, 1024);
        try {
            bitmap.compress(compressFormat, quality, bos);
        } finally {
            try {
                // Closing in finally flushes the buffer even if compress throws. A close failure
                // is printed, not rethrown, and compress's boolean result is ignored.
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



}
