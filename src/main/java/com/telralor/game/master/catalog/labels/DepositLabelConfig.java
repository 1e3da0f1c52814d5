package com.telralor.game.master.catalog.labels;

/**
 * 保证金的显示名称
 */
public class DepositLabelConfig {
    /** 无货赔付保证金（普通商品） */
    public static final int DEPOSIT_NO_STOCK = 0;
    /** 代练效率（延时赔付）保证金 */
    public static final int DEPOSIT_COMPLETE = 1;
    /** 代练账号安全保证金 */
    public static final int DEPOSIT_DDSAFE = 2;

    /**
     * Indexed by the DEPOSIT_ constants, so a new key needs its label at the same position.
     */
    private static final String[] LABELS = {"无货赔付保证金", "效率保证金", "安全保证金"};

    /**
     * The label for one of the DEPOSIT_ keys; an unknown key gives "".
     */
    public static String getLabel(int key) {
        if (key < 0 || key >= LABELS.length) {
            return "";
        }
        return LABELS[key];
    }
}
