package com.telralor.game.master.publish;

import com.telralor.game.SettingsStore;

/**
 * 发布相关的开关, 保存在 SettingsStore 中 ("1" 为开, "0" 为关).
 */
public class Settings {

    /** 发布时是否提交卖家阵营 (未设置时为开) */
    public static final String KEY_SELLER_ZHENYING = "publish_seller_zhenying";

    /** 是否要求发布者提交游戏截图 (未设置时为关) */
    private static final String KEY_NEED_GAME_SCREENSHOT = "publish_need_game_screenshot";

    /** 模式 0 下物品发布使用的固定标签 */
    public static final String LABEL_ALT = "\u7269\u54c1";

    /**
     * Switches are on unless stored as "0".
     */
    public static boolean isEnabled(String key) {
        // "0".equals(null) is false, so a key that was never stored counts as on.
        return !"0".equals(SettingsStore.get(key));
    }

    /**
     * Off unless stored as "1".
     */
    public static boolean needGameScreenshot() {
        // Only an exact "1" turns this on; a missing key or any other value is off.
        return "1".equals(SettingsStore.get(KEY_NEED_GAME_SCREENSHOT));
    }
}
