/*
 * Turns a credit point total into a star badge, meaning how many credits, diamonds or crowns to
 * show and which icon to draw. createStar picks one of two builders. Each builder asks the shared
 * CreditService for a category and a count, then stores the count in one slot of StarInfo.counts
 * and marks that slot with index. getStarCount and getStarIcon later read back only that marked
 * slot.
 */
package com.telralor.game.ui.user;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.credit.CreditService;
import com.telralor.game.master.live.credit.CreditServiceHolder;

public class CreditStarUtil {
    public static final int KIND_DEFAULT = 0;       // 皇冠, 钻石, 信誉 //
    public static final int KIND_OTHER = 1;
    public static final int INDEX_CREDIT = 0;    // 信誉 //
    public static final int INDEX_DIAMOND = 1;   // 钻石 //
    public static final int INDEX_CROWN = 2;     // 皇冠 //

    /**
     * Plain holder filled by the builders below, with at most one counts slot set to a nonzero
     * value.
     */
    static public class StarInfo {
        public int type = KIND_OTHER;
        public int value = 0;  // 信誉点数 //
        public int counts[] = new int[3];  // INDEX_CREDIT, INDEX_DIAMOND, INDEX_CROWN //
        public int index = 0;   // INDEX_CREDIT, INDEX_DIAMOND, INDEX_CROWN //

        /**
         * The type passed here replaces the KIND_OTHER default of the field.
         */
        public StarInfo(int type) {
            this.type = type;
            counts[INDEX_CREDIT] = 0;
            counts[INDEX_DIAMOND] = 0;
            counts[INDEX_CROWN] = 0;
        }
    }

    // 构造Star, 如果为默认样式创建默认样式的Star, 否则创建KIND_OTHER样式的Star, point为所有的信誉点数 //
    static public StarInfo createStar(int point, boolean isDefaultStyle) {
        // The flag only picks the builder. Both builders take the same raw point total.
        return isDefaultStyle ? createDefaultStar(point) : createOtherStar(point);
    }

    // 构造默认样式的Star, point为所有的信誉点数 //
    static public StarInfo createDefaultStar(int point) {
        CreditService creditService = CreditServiceHolder.getInstance().getService();

        StarInfo info = new StarInfo(KIND_DEFAULT);
        info.value = point;
        // The category from the service picks the slot. The count is then worked out for that
        // category and the same points.
        int category = creditService.getCategory(point);
        int count = creditService.getCount(category, point);
        // The default style only knows categories 0 to 2. For example, category 1 with count 3
        // gives counts {0,3,0} and index 1, so getStarCount returns 3 and getStarIcon returns the
        // diamond. Any other category leaves index at INDEX_CREDIT with a count of 0.
        if (category == 0) {
            info.counts[INDEX_CREDIT] = count;
            info.index = INDEX_CREDIT;
        } else if (category == 1) {
            info.counts[INDEX_DIAMOND] = count;
            info.index = INDEX_DIAMOND;
        } else if (category == 2) {
            info.counts[INDEX_CROWN] = count;
            info.index = INDEX_CROWN;
        }
        return info;
    }

    // 构造KIND_OTHER样式的Star, point为所有的信誉点数 //
    static public StarInfo createOtherStar(int point) {
        CreditService creditService = CreditServiceHolder.getInstance().getService();
        StarInfo info = new StarInfo(KIND_OTHER);
        info.value = point;
        int category = creditService.getCategory(point);
        int count = creditService.getCount(category, point);
        // The other style uses categories 3, 4 and 5 for the same three slots. Categories outside
        // that range leave an empty credit badge.
        if (category == 3) {
            info.counts[INDEX_CREDIT] = count;
            info.index = INDEX_CREDIT;
        } else if (category == 4) {
            info.counts[INDEX_DIAMOND] = count;
            info.index = INDEX_DIAMOND;
        } else if (category == 5) {
            info.counts[INDEX_CROWN] = count;
            info.index = INDEX_CROWN;
        }
        return info;
    }

    // 返回当前的 皇冠/钻石/信誉 的数量 //
    static public int getStarCount(StarInfo info) {
        // Reads only the slot marked by index, so the other slots are never consulted.
        return info.counts[info.index];
    }

    static public int getStarIcon(StarInfo info) {
        int icon = R.drawable.credit_star;
        // Only KIND_DEFAULT badges change icon. A KIND_OTHER badge always keeps credit_star,
        // whatever its index.
        if (info.type == KIND_DEFAULT) {
            switch (info.index) {
                case INDEX_CROWN: icon = R.drawable.imperialcrown; break;
                case INDEX_DIAMOND: icon = R.drawable.diamond; break;
                case INDEX_CREDIT: icon = R.drawable.credit_star; break;
            }
        }

        return icon;
    }
};
