package com.telralor.game.master.live.credit;

/**
 * 信誉等级规则：信誉点数 → 等级类别（信誉/钻石/皇冠）和图标数量
 *
 * Categories 0..2 are the seller levels (credit star, diamond, crown); categories 3..5 are the
 * same three levels for worker (打手) credit, which is stored as a negative point value.
 */
public class CreditService {
    public static final int CATEGORY_CREDIT = 0;
    public static final int CATEGORY_DIAMOND = 1;
    public static final int CATEGORY_CROWN = 2;
    /** worker categories are CATEGORY_* + WORKER_OFFSET */
    public static final int WORKER_OFFSET = 3;

    // Lower bound of each level's 1..5 icons, per category.
    private static final int[][] THRESHOLDS = {
            {4, 11, 41, 91, 151},                     // 信誉
            {251, 501, 1001, 2001, 5001},             // 钻石
            {10001, 20001, 50001, 100001, 200001},    // 皇冠
    };

    /**
     * The level category of point: 0..2 for seller credit, 3..5 for worker credit (negative
     * points).
     */
    public int getCategory(int point) {
        int offset = 0;
        if (point < 0) {
            offset = WORKER_OFFSET;
            // Worker credit is stored negative; the sign only selects the 3..5 range.
            point = -point;
        }
        int category = CATEGORY_CREDIT;
        // Only the first threshold of crown and diamond picks the category. For example, 300
        // points give diamond (1) and -300 give worker diamond (4). Anything below 251 is credit,
        // even below 4.
        if (point >= THRESHOLDS[CATEGORY_CROWN][0]) {
            category = CATEGORY_CROWN;
        } else if (point >= THRESHOLDS[CATEGORY_DIAMOND][0]) {
            category = CATEGORY_DIAMOND;
        }
        return category + offset;
    }

    /**
     * Number of icons (0..5) shown for point within category.
     */
    public int getCount(int category, int point) {
        if (category < 0) {
            return 0;
        }
        // category % 3 maps worker categories onto the same thresholds. For example, category 4
        // with 600 points gives 2 icons (600 is at least 251 and 501).
        int[] levels = THRESHOLDS[category % WORKER_OFFSET];
        point = Math.abs(point);
        int count = 0;
        for (int i = 0; i < levels.length; ++i) {
            if (point >= levels[i]) {
                count = i + 1;
            }
        }
        return count;
    }
}
