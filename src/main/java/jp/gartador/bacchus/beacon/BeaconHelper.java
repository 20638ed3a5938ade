package jp.gartador.bacchus.beacon;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.beacon.service.iBeaconService;
import jp.gartador.bacchus.common.filestore.FileStorage;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.network.service.NotificationWakeReceiver;

/**
 * BeaconDataManager.saveBeaconDataが書いたbeacon.datを読んで、検知したビーコンの判定を行う。
 * 1行目は保存日、以降は時間帯ごとに
 * キー(uuid+major), 回数上限, 残り回数, 曜日フラグ, 開始時刻, 終了時刻, 機能, 画像ID, 通知文(暗号化+Base64)
 * Base64の改行で通知文が次の行へ続くことがある。
 */
public class BeaconHelper {

    private static final String FILE = "beacon.dat";
    /**
     * Lines are split and joined with the same separator, so recordHit writes the file back in the
     * form it was read.
     */
    private static final String LF = System.getProperty("line.separator");

    /**
     * Cached for every static method. Only init, startScanning and the first lines() call read the
     * file, and recordHit writes this cached array.
     */
    private static String[] lines;

    private static void load(Context context) {
        // The -1 limit keeps trailing empty lines, so the joined text keeps its line count.
        lines = FileStorage.readText(context, FILE).split(LF, -1);
    }

    private static String[] lines(Context context) {
        if (lines == null) {
            load(context);
        }
        return lines;
    }

    /** キー(uuid+major)が一致する行の項目を返す。最初の行(保存日)は対象外 */
    private static String[] row(String[] lines, int i, String key) {
        String[] cells = lines[i].split(",", -1);
        // Base64 continuation lines hold no comma, so they never reach 9 cells and never match.
        return (i > 0 && cells.length >= 9 && cells[0].equalsIgnoreCase(key)) ? cells : null;
    }

    private static String key(BeaconData beacon) {
        // Minor is not part of the key, so all minors of one uuid and major share the same rows.
        return beacon.getUuid() + beacon.getMajor();
    }

    public static void init(RootActivityImpl activity) {
        load(activity);
    }

    /** 保存し直したビーコン情報を読み込み、検知サービスを起動する */
    public static void startScanning(RootActivityImpl activity) {
        load(activity);
        activity.startService(new Intent(activity, iBeaconService.class));
    }

    public static boolean isRegistered(Context context, BeaconData beacon) {
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            if (row(lines, i, key(beacon)) != null) {
                return true;
            }
        }
        return false;
    }

    /** @return 機能 (2: スタンプ、3: 広告)、未登録は0 */
    public static int getTriggerType(Context context, BeaconData beacon) {
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, key(beacon));
            if (cells != null) {
                try {
                    // The first matching row decides. A non-numeric cell gives 0, the same as
                    // unregistered.
                    return Integer.parseInt(cells[6]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** 今日の曜日が対象か（曜日フラグは日曜が最下位ビット） */
    public static boolean checkSchedule(Context context, BeaconData beacon) {
        // Example: Tuesday is DAY_OF_WEEK 3, so the bit is 1 << 2 = 4. A flag of 127 covers every
        // day. A non-numeric flag throws NumberFormatException to the caller.
        int bit = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, key(beacon));
            if (cells != null && (Long.parseLong(cells[3]) & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    /** 現在時刻がいずれかの時間帯(開始〜終了)に入っているか */
    public static boolean checkInterval(Context context, BeaconData beacon) {
        Calendar now = Calendar.getInstance();
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, key(beacon));
            // Both ends are inclusive. A row only matches if its start is not after its end.
            if (cells != null && toSeconds(cells[4]) <= seconds && seconds <= toSeconds(cells[5])) {
                return true;
            }
        }
        return false;
    }

    private static int toSeconds(String time) {
        // Missing parts count as 0. Example: "9:30" gives 34200 and "10" gives 36000.
        String[] parts = time.trim().split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return seconds;
    }

    /** 今日の残り回数があるか */
    public static boolean checkLimit(Context context, BeaconData beacon) {
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, key(beacon));
            if (cells != null && Integer.parseInt(cells[2]) > 0) {
                return true;
            }
        }
        return false;
    }

    /** 残り回数を1減らして保存する */
    public static void recordHit(Context context, BeaconData beacon) {
        String[] lines = lines(context);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, key(beacon));
            // Every matching row with a count left is decremented, not just the first. The file is
            // written even when nothing changed.
            if (cells != null && Integer.parseInt(cells[2]) > 0) {
                cells[2] = String.valueOf(Integer.parseInt(cells[2]) - 1);
                lines[i] = TextUtils.join(",", cells);
            }
        }
        FileStorage.writeText(context, FILE, TextUtils.join(LF, lines));
    }

    /**
     * ビーコンの通知を出す。NotificationWakeReceiverが、アプリが前面ならGcmIntentService、
     * 背面ならiBeaconIntentServiceへ渡して通知する。
     */
    public static void showNotice(RootActivityImpl activity, String uuid, String major, String minor) {
        String message = activity.getResources().getString(R.string.beacon_ad_default);
        String[] lines = lines(activity);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = row(lines, i, uuid + major);
            if (cells != null) {
                String text = cells[8];
                // Appends the Base64 lines that follow until the next line holding a comma.
                for (int j = i + 1; j < lines.length && !lines[j].contains(","); j++) {
                    text += lines[j];
                }
                try {
                    // A bad Base64 text throws before decrypt and leaves the default message.
                    message = new CipherUtil(activity).decrypt(activity, new String(Base64.decode(text, Base64.DEFAULT)));
                } catch (Exception e) {
                }
                break;
            }
        }

        // The action is the receiver's class name. setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(NotificationWakeReceiver.class.getName());
        intent.setPackage(activity.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("UUID", uuid);
        intent.putExtra("apps_id", activity.appId);
        intent.putExtra("apps_name", activity.getResources().getString(R.string.app_name));
        activity.sendBroadcast(intent);
    }

    /** 保存日(beacon.datの1行目)が今日でなければtrue（回数を上限に戻す） */
    public static boolean checkBeaconFlag(String header) {
        // The header must be in today's format with "-" separators. Example: yyyy-MM-dd under a ja
        // locale.
        return !today("-").equals(header);
    }

    /** 記録した日付(DIALOG_AD_DATE)が今日でなければtrue */
    public static boolean isValidDate(String date) {
        return !today("/").equals(date);
    }

    /** 言語に応じた並び（yyyy/MM/dd、dd/MM/yyyy、MM/dd/yyyy）の今日の日付 */
    private static String today(String separator) {
        // Locale.toString gives names such as "ja_JP", so "ja" matches by contains, while "zh_TW"
        // must match exactly.
        String language = Locale.getDefault().toString();
        String pattern = "MM" + separator + "dd" + separator + "yyyy";
        if (language.contains("ja") || language.equals("zh_TW") || language.equals("yo")) {
            pattern = "yyyy" + separator + "MM" + separator + "dd";
        } else if (language.contains("th") || language.contains("vi")) {
            pattern = "dd" + separator + "MM" + separator + "yyyy";
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
