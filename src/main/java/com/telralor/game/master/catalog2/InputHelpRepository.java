/*
 * Lazily reads a bundled JSON asset of help entries into a map keyed by input code, then answers
 * two lookups on it, the help text and the fill-in requirements, through one shared instance. The
 * first getContent or getRequires call triggers loadFromAssets via getEntry. The loaded flag is
 * set afterwards whether or not loading succeeded, so a missing or malformed asset leaves the map
 * null and is not read again. Both lookups fall back to code 10201's entry for codes in the 102xx
 * band whose own text is empty.
 */
package com.telralor.game.master.catalog2;

import android.content.Context;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputHelpRepository {

    /** 缓存数据 */
    private HashMap<String, HelpEntry> entries;

    private boolean loaded = false;

    private static InputHelpRepository instance = null;

    private InputHelpRepository() {
    }

    public static InputHelpRepository getInstance() {
        if (instance == null) {
            instance = new InputHelpRepository();
        }
        return instance;
    }

    /**
     * 从JSON缓存数据
     */
    private void loadFromAssets(Context context) {
        // 从asssets文件读取数据
        InputStream inputStream;
        try {
            // The asset must be a JSON object with a "category" array; the whole stream is read
            // into one buffer and decoded as UTF-8 before parsing.
            inputStream = context.getAssets().open("wow_input_help.json");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();

            String message = new String(buffer, "UTF-8");
            try {
                JSONObject root = new JSONObject(message);
                JSONArray jarray = root.getJSONArray("category");
                for (int i = 0; i < jarray.length(); ++i) {
                    JSONObject jobject = (JSONObject) jarray.get(i);
                    // Objects whose code reads as empty are skipped, and a later object with the
                    // same code replaces the earlier one in the map.
                    String code = JsonUtil.getString(jobject, "", "");
                    if (code.equals("")) {
                        continue;
                    }
                    HelpEntry helpEntry = new HelpEntry();
                    helpEntry.content = JsonUtil.getString(jobject, "content", "");
                    helpEntry.requires = JsonUtil.getString(jobject, "requires", "");

                    if (entries == null) {
                        entries = new HashMap<String, HelpEntry>();
                    }

                    entries.put(code, helpEntry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * 获取指定编码的帮助信息实体
     */
    private HelpEntry getEntry(Context context, String code) {
        if (!loaded) {
            loadFromAssets(context);
            loaded = true;
        }
        if (entries == null || entries.size() == 0) {
            return null;
        }
        return entries.get(code);
    }

    public String getContent(Context context, String code) {
        String s = "";
        HelpEntry entry = getEntry(context, code);
        if (entry != null) {
            s = entry.content;
        }
        if (s == null || s.equals("")) {
            // 102xx 编码没有帮助时使用 10201 的帮助
            int value = MoneyUtil.toInt(code);
            // The test is 10201 < value < 10299. For example, "10205" with no text returns the
            // text of "10201", while "10201" itself fails the test, which keeps the recursive call
            // from looping; "10300" keeps the empty result.
            if (value > 10200+1 && value < 10200+99) {
                s = getContent(context, "10201");
            }
        }
        return s;
    }

    public String getRequires(Context context, String code) {
        String s = "";
        HelpEntry entry = getEntry(context, code);
        if (entry != null) {
            s = entry.requires;
        }
        if (s == null || s.equals("")) {
            // 102xx 编码没有要求时使用 10201 的要求
            int value = MoneyUtil.toInt(code);
            if (value > 10200+1 && value < 10200+99) {
                s = getRequires(context, "10201");
            }
        }
        return s;
    }


    /**
     * Each of these helpers allocates a new array on every call, so a caller can fill its slots
     * without affecting any other caller.
     */
    public static String[] emptyPairA() {
        return new String[]{"", ""};
    }

    public static String[] emptyPairB() {
        return new String[]{"", ""};
    }

    public static String[] emptyQuadA() {
        return new String[]{"", "", "", ""};
    }

    public static String[] emptyQuadB() {
        return new String[]{"", "", "", ""};
    }

    /**
     * 帮助内容实体
     */
    class HelpEntry {
        /** 帮助内容 */
        String content;
        /** 填写要求 */
        String requires;
    }
}
