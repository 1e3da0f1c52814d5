/*
 * Holds fixed tables of item codes with parallel label or key arrays, and maps a code to a coarse
 * type. classify checks the single special code first and returns TYPE_LIMITED. It then checks the
 * primary, rank and account code lists and returns TYPE_PRIMARY, otherwise 0. Codes found only in
 * other tables, such as SERVICE_CODES or PROMO_CODES, classify as 0, and so does a null code,
 * since String.equals(null) is false.
 */
package com.telralor.game.master.catalog2;

public class ItemCodes {

    /**
     * TYPE_SPECIAL and TYPE_LIMITED share the values 1 and 2 with TYPE_PRIMARY and TYPE_SECONDARY,
     * so a classify result of 2 is numerically equal to TYPE_SECONDARY as well.
     */
    public final static int TYPE_SPECIAL = 1;
    public final static int TYPE_LIMITED = 2;

    public final static String CODE_10100 = "10100";
    public static final String CODE_10400 = "10400";
    public static final String CODE_10500 = "10500";
    public static final String CODE_10900 = "10900";

    public final static int TYPE_PRIMARY = 1;
    public final static int TYPE_SECONDARY = 2;
    public final static String CODE_10200 = "10200";
    public final static String CODE_10203 = "10203";
    public final static String CODE_10300 = "10300";
    public final static String CODE_10301 = "10301";
    public final static String CODE_10303 = "10303";


    /**
     * Private lists, read only by isSpecialCode and isKnownCode.
     */
    private final static String[] primaryCodes = {CODE_10200, CODE_10300};
    private final static String[] specialCodes = {CODE_10301};

    public static final String[] SLOT_LABELS = {"", "", "", "", ""};
    /**
     * ZB_CODES and ZB_KEYS both hold five entries, with CODE_10200 in the last slot of ZB_CODES.
     */
    public static final String[] ZB_CODES = {"10201", "10202", CODE_10203, "10205", CODE_10200};
    public static final String[] ZB_KEYS = {"", "", "ah_zb_custom", "ah_zb_chengjie", "ah_zb_single"};
    public static final String[] EMPTY_CODES = {""};
    public static final String[] CHARGE_CODES = {"10206"};
    public static final String[] CURRENCY_KEYS = {"ah_jinbi"};

    public static final String[] NAME_LABELS = {"", "", "", ""};
    public static final String[] SUB_LABELS = {"", "", "", ""};
    public static final String[] TIME_CODES = {"10300", "10301", "10304", CODE_10303};


    public static final String[] BLANK_LABELS = {"", "", "", "", "", "", "", "", "", "", "", "", ""};

    /**
     * 检查是否为特殊编码
     */
    public static boolean isSpecialCode(String code) {
        boolean hit = false;
        int n = specialCodes.length;
        for (int i = 0; i < n; ++i) {
            if (specialCodes[i].equals(code)) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * RANK_CODES and RAW_KEYS both hold 13 entries, so any reader pairing them by index depends on
     * the two keeping the same length.
     */
    public static final String[] RANK_CODES = {
            "10701", "10702", "10703", "10704", "10705",
            "10706", "10707", "10708", "10709", "10710",
            "10711", "10712", "10700"};

    public static final String[] RAW_KEYS = new String[]{
            "raw_bulao", "raw_yuangsu", "raw_kuangshi", "",
            "raw_pige", "raw_fumo", "raw_mingwen", "raw_jinshu",
            "", "raw_gongcheng", "raw_pengren", "raw_misc", ""};

    public static final String[] PACKAGE_NAMES = {"包包", "全套职业雕文", ""};

    public final static String[] ACCOUNT_CODES = {"10800", "10801", "10802"};
    public static final String[] PLACE_LABELS = {"", "", ""};
    public static final String[] LEVEL_LABELS = {"", "", ""};

    public final static String[] SERVICE_CODES = {"10600", "10601", "10602"};
    public static final String[] SERVICE_LABELS = {"", "", ""};

    public final static String[] PROMO_LABELS = {"", "", "", "", "", ""};
    public final static String[] PROMO_CODES = {"10610", "10611", "10612", "10613", "10614", "10615"};

    public final static String[] PROMO_LABELS_2 = {"", "", "", "", "", ""};

    public static boolean isKnownCode(String code) {
        boolean known = false;
        // The do/while(true) runs exactly once and serves as a block that break can leave early;
        // the final break ends it after the account list has been checked.
        do {
            int n = primaryCodes.length;
            for (int i = 0; i < n; ++i) {
                String s = primaryCodes[i];
                if (s.equals(code)) {
                    known = true;
                    break;
                }
            }
            if (known) {
                break;
            }
            n = RANK_CODES.length;
            for (int i = 0; i < n; ++i) {
                String s = RANK_CODES[i];
                if (s.equals(code)) {
                    known = true;
                    break;
                }
            }
            if (known) {
                break;
            }
            n = ACCOUNT_CODES.length;
            for (int i = 0; i < n; ++i) {
                String s = ACCOUNT_CODES[i];
                if (s.equals(code)) {
                    known = true;
                    break;
                }
            }
            break;
        } while (true);

        return known;
    }

    public static int classify(String code) {

        // Examples: "10301" gives TYPE_LIMITED (2); "10300" is in primaryCodes and gives 1;
        // "10702" is found in RANK_CODES and gives 1; "10600" matches none of the lists checked
        // and gives 0.
        if (isSpecialCode(code)) {
            return TYPE_LIMITED;
        } else if (isKnownCode(code)) {
            return TYPE_PRIMARY;
        }
        return 0;
    }


}
