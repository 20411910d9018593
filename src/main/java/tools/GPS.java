/*
 * Converts a pair of GPS coordinates between decimal degrees and degrees-minutes-seconds.
 * gpsconverter reads type, latitude and longitude strings from a JSON object and returns a new
 * object of the other type. Each coordinate is a comma-separated string whose first field is a
 * direction, carried over unchanged.
 */
package tools;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class GPS {
    public static final String p_type = "type";
    public static final String p_latitude = "latitude";
    public static final String p_longitude = "longitude";
    public static final String type_DD = "DD";
    public static final String type_DMS = "DMS";

    /**
     * 
     *      <p>GPS 座標處理
     * @param json
     * @return
     * @throws Exception 
     */
    public static JSONObject gpsconverter(JSONObject json) throws Exception {
        // getString throws JSONException when a key is missing.
        String type = json.getString(p_type);
        String latitude = json.getString(p_latitude);
        String longitude = json.getString(p_longitude);

        JSONObject jres = new JSONObject();
        double decimal;
        // Decimal degrees are written with exactly seven fraction digits.
        DecimalFormat df = new DecimalFormat("0.0000000");
        if (type.equalsIgnoreCase(type_DMS)) {
            jres.put(p_type, type_DD);
            String temp[];
            // DMS input is "direction,degrees,minutes,seconds". "N,25,30,36" gives 25 + (30 + 36 /
            // 60) / 60 = 25.51, written as "N,25.5100000".
            temp = latitude.split(",");
            String direct = temp[0];
            double degrees = Double.parseDouble(temp[1]);
            double minutes = Double.parseDouble(temp[2]);
            double secondes = Double.parseDouble(temp[3]);
            decimal = degrees + ((minutes + secondes / 60) / 60);
            jres.put(p_latitude, direct + "," + df.format(decimal));

            temp = longitude.split(",");
            direct = temp[0];
            degrees = Double.parseDouble(temp[1]);
            minutes = Double.parseDouble(temp[2]);
            secondes = Double.parseDouble(temp[3]);
            decimal = degrees + ((minutes + secondes / 60) / 60);
            jres.put(p_longitude, direct + "," + df.format(decimal));
        }
        else if (type.equalsIgnoreCase(type_DD)) {
            jres.put(p_type, type_DMS);
            String temp[];
            temp = latitude.split(",");
            String direct = temp[0];
            double latitudet = Double.parseDouble(temp[1]);
            // The int cast truncates, and each remainder is scaled by 60 for the next unit. 25.51
            // gives 25 degrees, then 0.51 × 60 = 30.6 gives 30 minutes, then 0.6 × 60 = 36
            // seconds, subject to floating-point rounding.
            int degrees = (int)latitudet;    // 度
            latitudet = latitudet - degrees;
            latitudet = latitudet * 60;
            int minute = (int)latitudet;    // 分
            latitudet = latitudet - minute;
            latitudet = latitudet * 60;    // 秒
            // Written as the DMS input is read, e.g. "N" and 25.5 give "N,25,30,0.000000".
            jres.put(p_latitude, String.format("%1$s,%2$d,%3$d,%4$f", direct, degrees, minute, latitudet));

            temp = longitude.split(",");
            direct = temp[0];
            double longitudet = Double.parseDouble(temp[1]);
            degrees = (int)longitudet;    // 度
            longitudet = longitudet - degrees;
            longitudet = longitudet * 60;
            minute = (int)longitudet;    // 分
            longitudet = longitudet - minute;
            longitudet = longitudet * 60;    // 秒
            jres.put(p_longitude, String.format("%1$s,%2$d,%3$d,%4$f", direct, degrees, minute, longitudet));
        }
        // A type other than DMS or DD returns an empty object.
        return jres;
    }
}
