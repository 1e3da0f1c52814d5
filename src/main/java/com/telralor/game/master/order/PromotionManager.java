/*
 * Holds the current buy-order pricing state in memory and persists one promotion record in
 * SettingsStore under a single key. savePromotion and loadPromotion convert between PromotionInfo
 * and one string of four fields. reset, called through BaseManager, clears only the persisted
 * record; the in-memory BuyOrderInfo is left as it is.
 */
package com.telralor.game.master.order;

import android.content.Context;

import com.telralor.game.SettingsStore;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.roots.BaseManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PromotionManager extends BaseManager {
    private static final Logger LOG = Logger.getLogger(PromotionManager.class);
    private BuyOrderInfo promotionInfo = null;

    public static class BuyOrderInfo {
        /**
         * Both selection fields start at -1 until something is selected.
         */
        public int selectedIndex = -1;
        public int selectedPos = -1;
        public String title = "";
        public float discount = 0.0f;
        public float fee = 0.0f;
        public float price = 0.0f;
        public float total = 0.0f;
        public OrderDetail[] details = null;
        public DepositList.DepositTier pricing = null;
        public ArrayList<ExtraFeeMap.ExtraFee> items = null;
        public GoodsInfo order = null;
    }

    public static class OrderDetail {
        public float amount = 0.0f;
        public boolean selected = false;
        public int count = 0;
        public float balance = 0.0f;
        public String note = "";
    }

    public PromotionManager(Context controller) {
        super(controller);
    }

    public void setPromotionInfo(BuyOrderInfo info) {
        this.promotionInfo = info;
    }

    public BuyOrderInfo getPromotionInfo() {
        return this.promotionInfo;
    }

    public void savePromotion(PromotionInfo info) {
        String name = info.name != null ? info.name : "";
        String description = info.description != null ? info.description : "";
        String code = info.code != null ? info.code : "";
        String tag = info.tagText != null ? info.tagText : "";
        // Each field is prefixed with "=", so even an empty field leaves a non-empty piece.
        // Without the prefix, String.split would drop trailing empty fields and loadPromotion
        // would reject the record. For example, name "A" with the rest empty saves "=A;=;=;=".
        SettingsStore.put("buy_promotion_info", String.format("=%s;=%s;=%s;=%s", name, description, code, tag));
    }

    public PromotionInfo loadPromotion() {
        PromotionInfo info;
        String promotion = SettingsStore.get("buy_promotion_info");
        if (promotion == null || promotion.length() == 0) {
            info = null;
        } else {
            String[] sub = promotion.split(";");
            // Fewer than four pieces means the stored text is not in the saved format, so it is
            // treated as having no promotion.
            if (sub == null || sub.length < 4) {
                info = null;
            } else {
                PromotionInfo info2 = new PromotionInfo();
                // substring(1) removes the "=" prefix added by savePromotion.
                info2.name = sub[0].substring(1);
                info2.description = sub[1].substring(1);
                info2.code = sub[2].substring(1);
                info2.tagText = sub[3].substring(1);
                info = info2;
            }
        }
        return info;
    }

    public static void clearPromotion() {
        SettingsStore.remove("buy_promotion_info");
    }

    @Override
    public void reset() {
        clearPromotion();
    }

    public static class PromotionInfo {
        public String description;
        public String tagText;
        public String code;
        public String name;
    }
}
