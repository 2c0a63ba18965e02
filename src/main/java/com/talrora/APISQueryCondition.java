package com.talrora;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains query conditions.
 *
 */
public class APISQueryCondition {

    /**
     * Each condition type has its own map keyed by field name, so a second call for the same field
     * replaces the earlier value. Each geographic condition keeps one area, and the last call
     * wins.
     */
    private HashMap<String, Object> existList = new HashMap<String, Object>();
    private HashMap<String, Object> equalList = new HashMap<String, Object>();
    private HashMap<String, Object> notEqualList = new HashMap<String, Object>();
    private HashMap<String, Boolean> isList = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isnList = new HashMap<String, Boolean>();
    private HashMap<String, Object> lessThanList = new HashMap<String, Object>();
    private HashMap<String, Object> lessThanEqualList = new HashMap<String, Object>();
    private HashMap<String, Object> greaterThanList = new HashMap<String, Object>();
    private HashMap<String, Object> greaterThanEqualList = new HashMap<String, Object>();
    private HashMap<String, String> startWithList = new HashMap<String, String>();
    private HashMap<String, String> notStartWithList = new HashMap<String, String>();
    private HashMap<String, List<Object>> inList = new HashMap<String, List<Object>>();
    private HashMap<String, Float> withInCircleList = new HashMap<String, Float>();
    private HashMap<String, Float> withInBoxList = new HashMap<String, Float>();
    private HashMap<String, Object> withInPolygonList = new HashMap<String, Object>();

    /**
     * When it was stored in the key, for the search criteria that specify the presence or absence of the value.
     * @param key key name
     * @param value true or false
     */
    public void exist(String key, boolean value) {
        // Example: exist("photo", true) is written as "photo.exist.1;".
        String strValue = value ? "1" : "0";
        existList.put(key, strValue);
    }

    /**
     * Specifies a search criteria for comparing a matches value to a value.
     * @param key key name
     * @param value value
     */
    public void equal(String key, Object value) {
        equalList.put(key, value);
    }

    /**
     * Specifies a search criteria for comparing a value does not match the valuecall.
     * @param key key name
     * @param value value
     */
    public void notEqual(String key, Object value) {
        notEqualList.put(key, value);
    }

    /**
     * Comparing the value of the target field of will conform to the value of the boolean type．
     * @param key key
     * @param value condition
     */
    public void is(String key, Boolean value) {
        isList.put(key, value);
    }

    /**
     * Comparing the value of the target field of will not conform to the value of the boolean type．
     * @param key key
     * @param value condition
     */
    public void isn(String key, Boolean value) {
        isnList.put(key, value);
    }

    /**
     * Specifies a search criteria to compare the value is less than the value.
     * @param key key name
     * @param value value
     */
    public void lessThan(String key, Object value) {
        lessThanList.put(key, value);
    }

    /**
     * Specifies a search criteria to compare the value is less than or equal to the value of the call.
     * @param key key name
     * @param value value
     */
    public void lessThanEqual(String key, Object value) {
        lessThanEqualList.put(key, value);
    }

    /**
     * Specifies a search criteria to compare the value is larger than the value call.
     * @param key key name
     * @param value value
     */
    public void greaterThan(String key, Object value) {
        greaterThanList.put(key, value);
    }

    /**
     * Specifies a search criteria for comparing the value is greater than or equal to the value.
     * @param key key name
     * @param value value
     */
    public void greaterThanEqual(String key, Object value) {
        greaterThanEqualList.put(key, value);
    }

    /**
     * Search criteria that specifies the string matching the prefix of the field value of interest.
     * @param key key name
     * @param value value
     */
    public void startWith(String key, String value) {
        startWithList.put(key, value);
    }

    /**
     * A search criteria specifying the prefix does not match string text destination field value.
     * @param key key name
     * @param value value
     */
    public void notStartWith(String key, String value) {
        notStartWithList.put(key, value);
    }

    /**
     * Specifies the search criteria to compare the target field value will blend with enumerated values in the array.
     * If the value of only one key is specified, or is the specified value and when the value matches in contrast the array.
     * Value of type string, you can set the numeric type.
     * @param key key name
     * @param value value
     */
    public void in(String key, List<Object> value) {
        inList.put(key, value);
    }

    /**
     * Specifies a circular area of the geographic location conditions.
     * @param longitude Longitude of center of the circle
     * @param latitude Latitude of center of the circle
     * @param radius Radius of the circle
     **/
    public void withInCircle(float longitude, float latitude, float radius) {
        withInCircleList.put("longitude", longitude);
        withInCircleList.put("latitude", latitude);
        withInCircleList.put("radius", radius);
    }

    /**
     * Specifies a box-shaped region of the geographic location conditions.
     * @param longitudeA Longitude of top left of the box
     * @param latitudeA Latitude of top left of the box
     * @param longitudeB Longitude of lower right of the box
     * @param latitudeB Latitude of lower right of the box
     */
    public void withInBox(float longitudeA, float latitudeA, float longitudeB, float latitudeB) {
        withInBoxList.put("longitudeA", longitudeA);
        withInBoxList.put("latitudeA", latitudeA);
        withInBoxList.put("longitudeB", longitudeB);
        withInBoxList.put("latitudeB", latitudeB);
    }

    /**
     * Polygonal region in the geographic position condition made by the vertices.
     * Longitude, latitude transfer each array to the same length.
     * @param longitudeList Longitude list
     * @param latitudeList Latitude list
     */
    protected void withInPolygon(List<Float> longitudeList, List<Float> latitudeList) {
        withInPolygonList.put("longitude", longitudeList);
        withInPolygonList.put("latitude", latitudeList);
    }

    /**
     * Builds "-;" followed by one "key.op.value;" term per condition, grouped by operator in the
     * order below. Order within a group follows HashMap iteration and is not fixed. With no
     * conditions the result is just "-;".
     */
    String makeConditionalExpressionQuery() {

        String strUrl;
        StringBuilder stringBuilder = new StringBuilder("-;");
        Iterator<Map.Entry<String, Object>> existIte = existList.entrySet().iterator();
        while (existIte.hasNext()) {
            Map.Entry<String, Object> entry = existIte.next();
            // Null values, and values whose text is empty, add no term.
            strUrl = makeConditionalExpression("exist", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Object>> equalIte = equalList.entrySet().iterator();
        while (equalIte.hasNext()) {
            Map.Entry<String, Object> entry = equalIte.next();
            strUrl = makeConditionalExpression("eq", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Object>> notEqualIte = notEqualList.entrySet().iterator();
        while (notEqualIte.hasNext()) {
            Map.Entry<String, Object> entry = notEqualIte.next();
            strUrl = makeConditionalExpression("neq", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Boolean>> isIte = isList.entrySet().iterator();
        while (isIte.hasNext()) {
            Map.Entry<String, Boolean> entry = isIte.next();
            // Terms print the Boolean as "true" or "false"; null entries are dropped.
            if (entry.getValue() !=null) {
                stringBuilder.append(entry.getKey() + ".is." + entry.getValue() + ";");
            }
        }
        Iterator<Map.Entry<String, Boolean>> isnIte = isnList.entrySet().iterator();
        while (isnIte.hasNext()) {
            Map.Entry<String, Boolean> entry = isnIte.next();
            if (entry.getValue() !=null) {
                stringBuilder.append(entry.getKey() + ".isn." + entry.getValue() + ";");
            }
        }
        Iterator<Map.Entry<String, Object>> lessThanIte = lessThanList.entrySet().iterator();
        while (lessThanIte.hasNext()) {
            Map.Entry<String, Object> entry = lessThanIte.next();
            strUrl = makeConditionalExpression("lt", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Object>> lessThanEqualIte = lessThanEqualList.entrySet().iterator();
        while (lessThanEqualIte.hasNext()) {
            Map.Entry<String, Object> entry = lessThanEqualIte.next();
            strUrl = makeConditionalExpression("lte", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Object>> greaterThanIte = greaterThanList.entrySet().iterator();
        while (greaterThanIte.hasNext()) {
            Map.Entry<String, Object> entry = greaterThanIte.next();
            strUrl = makeConditionalExpression("gt", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, Object>> greaterThanEqualIte = greaterThanEqualList.entrySet().iterator();
        while (greaterThanEqualIte.hasNext()) {
            Map.Entry<String, Object> entry = greaterThanEqualIte.next();
            strUrl = makeConditionalExpression("gte", entry.getKey(), entry.getValue());
            if (strUrl != null) {
                stringBuilder.append(strUrl);
            }
        }
        Iterator<Map.Entry<String, String>> startWithIte = startWithList.entrySet().iterator();
        while (startWithIte.hasNext()) {
            Map.Entry<String, String> entry = startWithIte.next();
            // Null or empty prefixes add no term.
            if (!this.isEmpty(entry.getValue())) {
                stringBuilder.append(entry.getKey() + ".sw." + entry.getValue() + ";");
            }
        }
        Iterator<Map.Entry<String, String>> notStartWithIte = notStartWithList.entrySet().iterator();
        while (notStartWithIte.hasNext()) {
            Map.Entry<String, String> entry = notStartWithIte.next();
            if (!this.isEmpty(entry.getValue())) {
                stringBuilder.append(entry.getKey() + ".nsw." + entry.getValue() + ";");
            }
        }
        Iterator<Map.Entry<String, List<Object>>> inIte = inList.entrySet().iterator();
        while (inIte.hasNext()) {
            Map.Entry<String, List<Object>> entry = inIte.next();
            // Example: in("kind", [1, "a"]) adds "kind.in.1n,a;".
            stringBuilder.append(entry.getKey() + ".in.");
            Iterator<Object> vite = entry.getValue().iterator();
            String strSeparator = "";
            while (vite.hasNext()) {
                // Null and empty values are skipped.
                String value = makeParameter(vite.next());
                if (value != null) {
                    stringBuilder.append(strSeparator + value);
                    strSeparator = ",";
                }
            }
            stringBuilder.append(";");
        }

        // Example: withInCircle(139.7f, 35.6f, 1000f) adds "_coord.wic.139.7,35.6,1000.0;", since
        // a Float always prints with a decimal part.
        if (withInCircleList.size() > 0) {
            stringBuilder.append("_coord.wic." + withInCircleList.get("longitude") + "," + withInCircleList.get("latitude") + "," + withInCircleList.get("radius") + ";");
        }

        if (withInBoxList.size() > 0) {
            stringBuilder.append("_coord.wib." + withInBoxList.get("longitudeA") + "," + withInBoxList.get("latitudeA") + "," + withInBoxList.get("longitudeB") + "," + withInBoxList.get("latitudeB") + ";");
        }

        @SuppressWarnings("unchecked")
        List<Object> longitudeList = (List<Object>) withInPolygonList.get("longitude");
        @SuppressWarnings("unchecked")
        List<Object> latitudeList = (List<Object>) withInPolygonList.get("latitude");

        // Vertices are written as longitude,latitude pairs in list order, and a pair with either
        // value null is dropped; with no pair left there is no term. latitudeList is read at the
        // same index, so it must be at least as long as longitudeList.
        if (longitudeList != null && latitudeList != null) {
            String strSeparator = "_coord.wip.";
            for (int j =0; j < longitudeList.size(); j++) {
                if (longitudeList.get(j) != null && latitudeList.get(j) != null ) {
                    stringBuilder.append(strSeparator + longitudeList.get(j) + "," + latitudeList.get(j));
                    strSeparator = ",";
                }
            }
            if (strSeparator.equals(",")) {
                stringBuilder.append(";");
            }
        }

        return stringBuilder.toString();
    }

    protected boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns "key.op.value;", or null when the term is to be skipped. Numbers get the "n" suffix
     * that marks them as numbers: ("age", 20) gives "age.eq.20n;". Other values are written by
     * String.valueOf without it.
     */
    protected String makeConditionalExpression(String strOperator, String strKey, Object value) {

        String strUrlOperator = "";

        if (value == null) {
            return null;
        }

        if (strOperator != null) {
            // A null operator leaves out both dots, giving "keyvalue;".
            strUrlOperator = "." + strOperator + ".";
        }

        if (value instanceof Number) {
            return strKey + strUrlOperator + value + "n;";
        } else if (!this.isEmpty(String.valueOf(value))) {
            return strKey + strUrlOperator + value + ";";
        }
        return null;
    }

    /**
     * Same value rules as makeConditionalExpression, without key or terminator: 20 becomes "20n",
     * "x" stays "x", and null or "" gives null.
     */
    protected String makeParameter(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return value + "n";
        } else if (!this.isEmpty(String.valueOf(value))) {
            return String.valueOf(value);
        }
        return null;
    }

}
