/*
 * Parses member replies into CarEntry objects. Each open root tag appends a new entry to members,
 * and the values that follow are matched by element name alone and written into that entry.
 * expiration_date is parsed into a Date plus year, two-digit month and two-digit day strings.
 * finish drops entries with no member code, sort orders them by expiry, and reset empties the list
 * for the next reply.
 */
package jp.gartador.bacchus.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * 会員(ずっとライド / ユーメディア)情報のリスト
 *
 * ZUTTORIDE_MEMBER_INFO / UMEDIA_MEMBER_INFO の応答
 * &lt;root&gt;&lt;resource&gt;&lt;member_cd/&gt;&lt;mobile_number/&gt;&lt;plan_name/&gt;&lt;member_name/&gt;
 * &lt;expiration_date&gt;yyyy-MM-dd&lt;/expiration_date&gt;&lt;car_model/&gt;&lt;car_number/&gt;&lt;token/&gt;&lt;/resource&gt;…&lt;/root&gt;
 * を解析して members に追加する。
 */
public class MemberCarData extends XmlResultParser {

    /**
     * 会員の項目
     */
    public class CarEntry {
        private String memberCode = "";
        private String mobile = "";
        private String planName = "";
        private String name = "";
        private Date expiryDate;
        private String expiryYear = "";
        private String expiryMonth = "";
        private String expiryDay = "";
        private String carModel = "";
        private String plateNumber = "";
        private String token = "";

        public String getMemberCode() {
            return memberCode;
        }
        public String getMobile() {
            return mobile;
        }
        public String getPlanName() {
            return planName;
        }
        public String getName() {
            return name;
        }
        public Date getExpiryDate() {
            return expiryDate;
        }
        public String getExpiryYear() {
            return expiryYear;
        }
        public String getExpiryMonth() {
            return expiryMonth;
        }
        public String getExpiryDay() {
            return expiryDay;
        }
        public String getCarModel() {
            return carModel;
        }
        public String getPlateNumber() {
            return plateNumber;
        }
        public String getToken() {
            return token;
        }
    }

    /**
     * Public and live; every root tag adds one entry, so a reply with several roots yields several
     * entries.
     */
    public ArrayList<CarEntry> members = new ArrayList<CarEntry>();
    private CarEntry current;

    // リスト追加時イベント
    @Override
    protected void onOpenTag(String name) {
        if (name.equals("root")) {
            current = new CarEntry();
            members.add(current);
        }
    }

    // リスト値代入時イベント
    @Override
    protected void onValue(String tag, String name, String value) {
        // Values that arrive before the first root tag, or after finish or reset, are dropped.
        if (current == null || name == null || value == null) {
            return;
        }
        if (name.equals("member_cd")) {
            current.memberCode = value;
        } else if (name.equals("mobile_number")) {
            current.mobile = value;
        } else if (name.equals("plan_name")) {
            current.planName = value;
        } else if (name.equals("member_name")) {
            current.name = value;
        } else if (name.equals("expiration_date")) {
            try {
                // Calendar.MONTH counts from 0, hence the +1; a March date gives month "03". On a
                // ParseException the Date stays null and, for a new entry, the three strings stay
                // "".
                current.expiryDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(current.expiryDate);
                current.expiryYear = String.valueOf(calendar.get(Calendar.YEAR));
                current.expiryMonth = String.format("%1$02d", calendar.get(Calendar.MONTH) + 1);
                current.expiryDay = String.format("%1$02d", calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
            }
        } else if (name.equals("car_model")) {
            current.carModel = value;
        } else if (name.equals("car_number")) {
            current.plateNumber = value;
        } else if (name.equals("token")) {
            current.token = value;
        }
    }

    /**
     * 会員情報をすべて消す
     */
    public void reset() {
        members.clear();
        current = null;
    }

    /**
     * 有効期限の早い順に並べる(期限なしは最後)
     */
    public void sort() {
        Collections.sort(members, new Comparator<CarEntry>() {
            @Override
            public int compare(CarEntry left, CarEntry right) {
                if (left.expiryDate == null || right.expiryDate == null) {
                    // With a missing date, both missing gives 0, only left missing gives 1 (left
                    // sorts after), and only right missing gives -1, so undated entries go last.
                    return (left.expiryDate == null ? 1 : 0) - (right.expiryDate == null ? 1 : 0);
                }
                return left.expiryDate.compareTo(right.expiryDate);
            }
        });
    }

    /**
     * 会員番号のない項目を除く
     */
    public void finish() {
        Iterator<CarEntry> it = members.iterator();
        while (it.hasNext()) {
            // A missing or empty member_cd both leave memberCode as "", so those entries are
            // removed.
            if (it.next().memberCode.equals("")) {
                it.remove();
            }
        }
        // Later values are ignored until another root tag starts a new entry.
        current = null;
    }
}
