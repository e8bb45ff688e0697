/*
 * Builds SQL fragment strings for selection and ordering. Column names are inserted as given, the
 * equality helpers leave a ? placeholder for a bound argument, and dateBetween embeds its bounds
 * as quoted literals.
 */
package dranovio.mobile.collector.util;

public class SqlClauses {
    public static String whereEquals(String key){
        return key + " = ?";
    }

    public static String dateBetween(String key, String start, String end){
        // key holds epoch milliseconds, and dividing by 1000 gives the seconds that unixepoch
        // expects. Both bounds are inclusive calendar dates compared as text, so they need the
        // YYYY-MM-DD form.
        return "date(" + key + "/1000, 'unixepoch', 'localtime') >= " + quoteLiteral(start) + " AND date(" + key
                + "/1000, 'unixepoch', 'localtime') <= " + quoteLiteral(end);
    }

    private static String quoteLiteral(String value){
        // Doubling single quotes keeps a value such as it's inside the literal; a null value
        // becomes the text 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public static String whereNotEquals(String key){
        return key + " <> ?";
    }

    public static String orderAscending(String key){
        return key + " ASC";
    }

    public static String orderDescending(String key){
        return key + " DESC";
    }

    public static String whereNotNull(String key){
        return key + " IS NOT NULL";
    }
}
