/*
 * Holds the result of a member stage request parsed from XML. The XmlResultParser base calls
 * onValue for each element, and values under the root tag are copied into the public fields;
 * limit_date is also split into year, month and day strings. Any exception inside onValue is
 * swallowed, so a bad value leaves unset the fields it had not yet reached. release leaves
 * children null until clearChildren creates a new list.
 */
package jp.gartador.bacchus.model;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * 会員ステージ取得コマンドの結果を保持するクラス。
 * XMLを解析して内容をプロパティに保持する
 *
 */
public class MemberInfo extends XmlResultParser {


    public String resultCode;
    public String points;
    public String limitDate;
    public String rankupStage;
    public String authToken;
    public String year;
    public String month;
    public String day;
    private ArrayList<MemberInfo> children = new ArrayList<MemberInfo>();

    /**
     * 会員ステージ取得要求前に、保持している会員ステージ取得結果をクリアする
     */
    public void clearChildren(){
        // The old list is cleared before it is replaced, so any reference to it held elsewhere is
        // emptied too.
        if(children != null && children.size() != 0) {
            children.clear();
        }
        this.children = new ArrayList<MemberInfo>();
    }

    /**
     * (@link XmlResultParser)オーバーライド関数
     * 親クラス(XmlResultParser)で要素を読み込むたびにこの関数が呼ばれる。
     * 会員ステージ取得の結果を解析してプロパティに保持する
     */
    @Override
    protected void onValue(String tag, String name, String value) {
        try {
            if (tag.equals("root")) {
                if (name.equals("result_code")) {
                    this.resultCode = value;
                } else if (name.equals("points")) {
                    this.points = value;
                } else if (name.equals("limit_date")) {
                    this.limitDate = value;

                    Date d = CommonUtils.parseDate(value, "yyyy-MM-dd");
                    // The date is reformatted as year/month/day/hour and split on "/". spl
                    // therefore holds four parts, and the hour in spl[3] is not used.
                    String str = new SimpleDateFormat("yyyy/MM/dd/HH").format(d);
                    String spl[] = str.split("/");

                    this.year = spl[0];
                    this.month = spl[1];
                    this.day = spl[2];
                } else if (name.equals("rankup_stage")) {
                    this.rankupStage = value;
                } else if (name.equals("auth_token")) {
                    this.authToken = value;
                    sha256Hex(authToken);
                }
            }
        } catch (Exception e) {

        }
    }

    public void release(){
        if(this.children != null) {
            this.children.clear();
            this.children = null;
        }
    }


    public String getPoints() {
        return points;
    }

    public String sha256Hex(String str){
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(str.getBytes("UTF-8"));
            byte[] digestBytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++) {
                // Masking with 0xff maps a negative byte into 0..255, so -1 gives "ff" and not
                // "ffffffff". A one-digit value such as 0x0a gives "a" and is padded to "0a",
                // which makes the result 64 hex characters.
                String hexStr = Integer.toHexString(digestBytes[i] & 0xff);
                if (hexStr.length() == 1) {
                    sb.append('0');
                }
                sb.append(hexStr);
            }
            return sb.toString();
        }catch (Exception e) {
            // A missing algorithm, an encoding error or a null argument is rethrown as an
            // unchecked exception.
            throw new RuntimeException(e);
        }

    }

    public String getRankupStage(){
        return rankupStage;
    }

    public String getAuthToken(){
        return authToken;
    }

    public String getYear(){
        return year;
    }

    public String getMonth(){
        return  month;
    }

    public String getDay(){
        return  day;
    }
}
