/*
 * Decides whether the installed app should be updated by comparing its versionName with the latest
 * version from the shared app settings, and reports the outcome through a VersionCallback. Call
 * setCallback before checkVersion, because every branch calls the callback directly. release
 * clears both the callback and the context, so checkVersion cannot run after it.
 * isVersionCompatible is a static comparison of dotted numbers that can also be used on its own.
 */
package jp.gartador.bacchus.network.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.bacchus.RootActivityImpl;

public class AppVersionChecker{
    //結果: -1はエラー、0はバージョンアップ不要、1はバージョンアップが必要
    public interface VersionCallback {
        public void onResult(int ret);
    }
    private String logTag = "AppVersionChecker";
    private Context context = null;
    private VersionCallback callback;

    private int timeout = 40 * 1000;

    //インストールされているアプリのバージョンを保持
    public String currentVersion = "";
    //サーバーの設定を基に取得した最新パージョンを一時的に保持する
    private String latestVersion = "";

    //コンストラクタ
    public AppVersionChecker(Context con){
        this.context = con;
    }

    public static boolean isVersionCompatible(String baseline, String target){
        // 互換性無し
        // 例) baseline: 10.1    target: 10.2
        // 互換性有り
        // 例)          1.0.1    target: 1.0.1
        // 例)          2.0      target: 1.0.1
        return isVersionCompatible( baseline, target, false);
    }

    /**
     * Compares numeric components from left to right. It returns false as soon as a baseline
     * component is lower and true as soon as one is higher. Example: baseline 1.2 with target 1.10
     * gives false, since 2 < 10. Baseline 1.0 with target 1.0.1 also gives false, because the
     * baseline runs out of components first. A non-numeric component makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static boolean isVersionCompatible(String baseline, String target, boolean compatible){
        // 互換性無し
        // 例) baseline: 10.1    target: 10.2
        // 互換性有り
        // 例)          1.0.1    target: 1.0.1
        // 例)          2.0      target: 1.0.1

        // baselineが空でcompatible指定が無ければ互換性無し
        if ( (baseline == null || baseline.length() == 0) && !compatible ) return false;

        String[] bv = baseline.split("\\.");
        String[] tv = target.split("\\.");

        // ループカウンタ
        int cnt = 0;
        while(bv.length > cnt && tv.length > cnt) {

            // baselineの当該桁がtargetの当該桁より小さければ互換性無し
            if(Integer.valueOf(bv[cnt]) < Integer.valueOf(tv[cnt])) return false;

            if (Integer.valueOf(bv[cnt]).equals(Integer.valueOf(tv[cnt]))){
                // カウンタを進める
                cnt++;
                // baselineの桁が全部終了済みでtargetの桁が終了していなければ互換性無し
                if (bv.length <= cnt && tv.length > cnt) return false;
                // targetの桁が全部終了済みでbaselineの桁が終了していなければ互換性有り
                if (bv.length > cnt && tv.length <= cnt) return true;
                // 両方とも桁数が同じで桁数分だけループしたらフルバージョンで比較が完了している・か・もしれない
                if (bv.length <= cnt && tv.length <= cnt) break;
            } else {
                // A higher baseline component settles the result as compatible, whatever the later
                // components are.
                break;
            }
        }
        return true;
    }

    public void release(){
        //クローズ処理
        context = null;
        callback = null;
    }

    //バージョンチェック
    public void checkVersion(FragmentActivity act){
        Bundle args = new Bundle();
        // パッケージマネージャ
        PackageManager packageManger = this.context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks only for the basic package data, which includes versionName.
            packageInfo = packageManger.getPackageInfo( this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        //インストールされているバージョンを保持
        currentVersion = packageInfo.versionName;
        // サーバー側に設定された最新パージョンを取得
        RootActivityImpl activity = (RootActivityImpl)act;
        latestVersion = RootActivityImpl.appSettings.getLatestVersion();
        if ( (latestVersion != null ) && (latestVersion.length() != 0 )){
			// A settings value of "error" is reported as no update needed, not as a failure.
			if (latestVersion.equals("error")) {
				callback.onResult(0);
                return;
			}

            // The installed version is the baseline and the latest version is the target. So
            // installed 1.2.0 against latest 1.3 compares 2 < 3, is incompatible, and reports an
            // update.
            if (!isVersionCompatible(currentVersion, latestVersion, true)) {
                //バージョンアップ有
                callback.onResult(1);
            } else {
                //バージョンアップ無
                callback.onResult(0);
            }
        }else {
            //NG
            callback.onResult(-1);
        }

    }

    //Callbackのセット
    public void setCallback(VersionCallback callback){
        this.callback = callback;
    }
}
