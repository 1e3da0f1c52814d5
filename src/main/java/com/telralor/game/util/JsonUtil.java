/*
 * The getters share one pattern: they opt the raw value, then convert it by its runtime type.
 * toJson picks JSONObject for parameter lists and maps and Gson for anything else; escape reuses
 * JSONObject.quote.
 */
package com.telralor.game.util;

import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * 读取服务器返回的 JSON 字段，以及生成上传用的 JSON 文本。
 * 字段缺失、为 null 或类型不符时返回默认值，不抛异常。
 */
public class JsonUtil {

    /** 缺失时返回 "" */
    public static String getString(JSONObject json, String key) {
        return getString(json, key, "");
    }

    public static String getString(JSONObject json, String key, String defValue) {
        Object value = json == null ? null : json.opt(key);
        // JSON null is checked separately from Java null, so it yields defValue rather than the
        // text "null".
        if (value == null || value == JSONObject.NULL) {
            return defValue;
        }
        // Non-string values are stringified, e.g. 5 gives "5" and true gives "true".
        return value.toString();
    }

    /** 缺失时返回 0 */
    public static int getInt(JSONObject json, String key) {
        return getInt(json, key, 0);
    }

    /** 数字或数字字符串都可以，"12.5" 取整为 12 */
    public static int getInt(JSONObject json, String key, int defValue) {
        Object value = json == null ? null : json.opt(key);
        if (value instanceof Number) {
            // intValue truncates, e.g. 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // The cast truncates and clamps, e.g. "1e10" gives 2147483647.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        // Booleans, objects and missing keys give defValue.
        return defValue;
    }

    /** 缺失时返回 0 */
    public static float getFloat(JSONObject json, String key) {
        return getFloat(json, key, 0.0f);
    }

    public static float getFloat(JSONObject json, String key, float defValue) {
        Object value = json == null ? null : json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                // Unlike getInt there is no truncation, so "12.5" gives 12.5f.
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /** 不是数组时返回 null */
    public static JSONArray getArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    /** 不是对象时返回 null */
    public static JSONObject getObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static String valueToString(Object value) {
        // A null value gives the text "null".
        return String.valueOf(value);
    }

    /**
     * 参数列表(ParamList)和 Map 转成 JSON 对象文本，其它对象用 Gson 按字段(含 @SerializedName)转换。
     */
    public static String toJson(Object src) {
        if (src instanceof Iterable) {
            JSONObject json = new JSONObject();
            // Items that are not NameValuePair are skipped; a repeated name keeps the last value.
            for (Object item : (Iterable<?>) src) {
                if (item instanceof NameValuePair) {
                    NameValuePair pair = (NameValuePair) item;
                    try {
                        json.put(pair.getName(), pair.getValue());
                    } catch (Exception e) {
                        // 名字为 null 时跳过
                    }
                }
            }
            return json.toString();
        }
        if (src instanceof Map) {
            return new JSONObject((Map<?, ?>) src).toString();
        }
        return new Gson().toJson(src);
    }

    /**
     * 转义成可以放进 JSON 双引号里的文本(不带两边的引号)，例如 a"b 变成 a\"b。null 当作 ""。
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        String quoted = JSONObject.quote(text);
        // quote wraps the result in double quotes, which the substring strips.
        return quoted.substring(1, quoted.length() - 1);
    }
}
