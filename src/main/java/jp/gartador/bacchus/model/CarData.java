/*
 * Turns an XML result, delivered through the parser callbacks, into a list of per-car entries that
 * are themselves CarData objects. A "car_number" value under the "cars" path fills the list with
 * that many empty entries. After that, each other "car_" name there moves currentIndex on, and
 * values under "car_" paths and history ids under "users_car_ids_history" go into that entry.
 * After parsing, resolveLatestCarId and sortByInspectionDate finish the list, and reset clears it
 * before the object is reused.
 */
package jp.gartador.bacchus.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

public class CarData extends XmlResultParser
{
    // root
    private String resultCode;

    private String listTag = "MycarInfoCarDataList";

    /**
     * Index into cars of the entry now being filled; -1 means no "car_" tag has been seen yet.
     */
    private int currentIndex = -1;

    private String usersCarId = "";
    private String maker = "";
    private String name = "";
    private String registFirstDate = "";
    private String carNumber = "";
    private String inspectionExpirationDate = "";
    /**
     * year, month and day are set only from the inspection expiration date, as zero-padded text.
     */
    private String year = "";
    private String month = "";
    private String day = "";
    /**
     * Stays null until resolveLatestCarId runs.
     */
    private String latestCarId;
    private String userRank = "";
    private String shopName = "";

    /**
     * On the container this holds one entry per car; on each entry it stays empty.
     */
    public ArrayList<CarData> cars = new ArrayList<CarData>();
    /**
     * Ids in document order; resolveLatestCarId treats the last one as the current id.
     */
    public ArrayList<String> carIdHistory = new ArrayList<String>();

    public void reset(){
        // clear() empties the old list object itself, so a list obtained earlier from getCars is
        // emptied too before a new one replaces it.
        if(cars != null &&cars.size() != 0) cars.clear();
        cars = new ArrayList<CarData>();
        currentIndex = -1;
    }

    @Override
    protected void onOpenTag(String name)
    {
    }

    @Override
    protected void onValue(String tagPath, String name, String value)
    {
        try
        {
            if(tagPath.equals("root"))
            {
                if(name.equals("result_code"))
                {
                    resultCode = value;
                }
            }
            else if(tagPath.equals("cars"))
            {
                if (name.equals("car_number") && value != null){
                    // Pre-creates the entries so the following car tags can fill them by index; a
                    // count of 3 gives indexes 0 to 2.
                    int carsCount = Integer.parseInt(value);
                    for (int i = 0; i < carsCount; i++){
                        cars.add(new CarData());
                    }
                } else if (name.startsWith("car_")){
                    // Any other "car_" name opens the next car, so the first one moves the index
                    // from -1 to 0.
                    currentIndex++;
                }
            } else if (tagPath.startsWith("car_")){
                if(name.equals("users_car_id"))
                    cars.get(currentIndex).setUsersCarId(value);
                else if(name.equals("car_maker"))
                    cars.get(currentIndex).setMaker(value);
                else if(name.equals("car_name"))
                    cars.get(currentIndex).setName(value);
                else if(name.equals("car_number"))
                    cars.get(currentIndex).setCarNumber(value);
                else if(name.equals("car_regist_first_date"))
                    cars.get(currentIndex).setRegistFirstDate(value);
                else if(name.equals("inspection_expiration_date")){
                    cars.get(currentIndex).setInspectionExpirationDate(value);
                    // Formatting with a trailing slash and splitting on "/" gives three parts,
                    // because split drops the trailing empty string; the third month comes out as
                    // "03". If this step throws, the raw date is already stored and the catch
                    // below reports it.
                    Date date = CommonUtils.parseDate(value, "yyyy-MM-dd");
                    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy/MM/dd/");
                    String strTime = sdfTime.format(date);
                    String[] split = strTime.split("/");
                    cars.get(currentIndex).year = split[0];
                    cars.get(currentIndex).month = split[1];
                    cars.get(currentIndex).day = split[2];
                } else if(name.equals("user_rank"))
                    cars.get(currentIndex).setUserRank(value);
            } else if(tagPath.equals("users_car_ids_history")){
                if(name.equals("resource") && value != null){
                    // Goes to the car currently being filled, so history ids belong to the car
                    // whose tags came just before them.
                    cars.get(currentIndex).carIdHistory.add(value);
                }
            }
        }
        catch(Exception e)
        {
            // onValue returns normally, so a bad value is only printed and not passed on to the
            // parser.
            e.printStackTrace();
        }
    }

    /**
     * Sets each car's latestCarId to the last id in its history, or to its own users_car_id when
     * the history is empty; a history of A then B gives B.
     */
    public void resolveLatestCarId() {
        int size = cars.size();
        if (size <= 0) {
            return;
        }
        for (int i=0; i<size; i++) {
            CarData car = cars.get(i);
            ArrayList<String> carIdHistory = car.carIdHistory;
            if (carIdHistory == null || carIdHistory.size() <= 0) {
                car.latestCarId = car.usersCarId;
            } else {
                car.latestCarId = carIdHistory.get(carIdHistory.size() - 1);
            }
        }
    }

    @Override
    protected void onCloseTag(String name)
    {
        super.onCloseTag(name);
    }

    /**
     * Orders cars with the newest inspection date first: for times 5 and 9 compare returns 1, so
     * the first car goes after the second. A date that parses to null counts as time 0 and sorts
     * after every later date.
     */
    class CarInspectionComparator implements Comparator<CarData>
    {
        @Override
        public int compare(CarData w1, CarData w2)
        {
            return compareInspectionDates(w1, w2);
        }

        public int compareInspectionDates(CarData w1, CarData w2)
        {
            String s1 = w1.getInspectionExpirationDate();
            String s2 = w2.getInspectionExpirationDate();

            Date d1 = CommonUtils.parseDate(s1, "yyyy-MM-dd");
            Date d2 = CommonUtils.parseDate(s2, "yyyy-MM-dd");

            long t1 = d1 == null ? 0 : d1.getTime();
            long t2 = d2 == null ? 0 : d2.getTime();

            if(t1 < t2)
                return 1;
            else if(t1 > t2)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Sorts cars in place, so a list held from getCars shows the new order.
     */
    public void sortByInspectionDate()
    {
        Collections.sort(cars, new CarInspectionComparator());
    }

    public void setUsersCarId(String value)
    {
        usersCarId = value;
    }
    public ArrayList<CarData> getCars(){
        return cars;
    }

    public void setMaker(String value)
    {
        maker = value;
    }

    public String getUsersCarId()
    {
        return usersCarId;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getMaker()
    {
        return maker;
    }

    public void setRegistFirstDate(String value)
    {
        registFirstDate = value;
    }

    public String getName()
    {
        return name;
    }

    public void setCarNumber(String value)
    {
        carNumber = value;
    }

    // 車両_初度登録年月
    public String getRegistFirstDate()
    {
        return registFirstDate;
    }

    public void setInspectionExpirationDate(String value)
    {
        inspectionExpirationDate = value;
    }

    // ナンバ
    public String getCarNumber()
    {
        return carNumber;
    }

    public void setUserRank(String value)
    {
        userRank = value;
    }

    // 車検
    public String getInspectionExpirationDate()
    {
        return inspectionExpirationDate;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getLatestCarId() {
        return latestCarId;
    }

    public String getUserRank(){return userRank;}

    public String getShopName() {
        return shopName;
    }
}
