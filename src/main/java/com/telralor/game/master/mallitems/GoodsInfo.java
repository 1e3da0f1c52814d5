/*
 * Models one listed mall goods. The base class holds public fields for price, stock, deposits,
 * seller and live data, and each subclass stands for one goods type and sets goodsType in its
 * constructor. Pages show a goods through getPriceLabel and the overridable getAdditionalInfo,
 * which each subclass turns into its own one-line summary. getExtra and castTo reach type-specific
 * data without naming the subclass. Most amounts are kept as server strings and converted through
 * MoneyUtil only when they are displayed. CustomEquipGoods and BidEntry also own lists of
 * sub-items and quotes, which are filled one entry at a time.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

/**
 * 商城商品（列表项）
 *
 * The common listing fields are filled by MallItemParser; each list loader builds the subclass
 * that matches its goods type and fills the type's own fields.
 */
public class GoodsInfo {

    // 商品类型
    public enum GoodsType {
        /**
         * A plain GoodsInfo keeps None; each subclass in this file sets its own value in its
         * constructor.
         */
        None, Golden, WP_Normal, CDKey, Equipment_Time, CustomEquip_Time, Bid
    }

    /** statusIndex 对应的店铺状态 */
    public static final String[] STATUS_TEXTS = {"正常营业", "暂停营业"};

    /** trade_type 0 / 1 */
    public static final String[] TRADE_TYPE_NAMES = {"担保交易", "寄售交易"};

    public GoodsType goodsType = GoodsType.None;

    public String dbNo = "";          // 商品编号
    public String gameId = "";        // 游戏代码
    public String category = "";      // 交易品（品类）代码
    public String title = "";
    public SaleItem.SaleType saleType = SaleItem.SaleType.SaleType_Normal;
    /**
     * getTradeTypeText reads this: 1 selects TRADE_TYPE_NAMES[1], and any other value selects the
     * guaranteed-trade text.
     */
    public int tradeType = 0;         // 交易方式, 1 寄售

    public String unitPrice = "";     // 单价
    public String unitQty = "";       // 每份数量
    public String unitName = "";      // 货物单位
    public String stock = "";         // 库存
    public String minQty = "";        // 起卖数量
    public String soldCount = "";     // 已售数量
    public String equivPrice = "";    // 均价

    // 装备
    public String zbType = "";
    public String zbLevel = "";
    public String needRoleLevel = "";
    public String zhiYe = "";

    public String deposit = "";       // 无货赔付（代练为延时赔付）
    public String ddSafeDeposit = ""; // 代练安全保证金
    public boolean hasDiscount = false;   // 有满减优惠
    public boolean hasGuarantee = false;  // 可额外购买保障
    public boolean needSafe = false;      // 有代练附加服务（加速、连胜）
    public boolean hasMaxBuy = false;     // 限购
    public String maxBuy = "";            // 限购数量

    // 特价
    public String originalPriceText = "";
    public int originalPriceValue = 0;    // discount_type, 0 不是特价

    public String startHour = "";     // 接单时间 HH:mm
    public String endHour = "";
    /**
     * STATUS_TEXTS has two entries, so 0 and 1 are the only values it can index.
     */
    public int statusIndex = 0;       // STATUS_TEXTS 下标
    public String tip = "";
    public String remark1 = "";
    public String remark2 = "";
    public int serverCount = 0;

    // 卖家
    public String sellerUuid = "";
    public String sellerName = "";
    public String sellerCredit = "";
    public String sellerLevel = "";
    public String sellerRole = "";
    public String sellerCountry = "";
    public String sellerRegion = "";
    public String sellerServer = "";
    public String sellerZhenying = "";
    public String sellerGameOs = "";
    public String orderSuccess = "";
    public String orderCancel = "";

    public int rankType = 0;          // 1 新上架
    public int recommendLevel = 0;    // 推荐级别

    // 卖家直播
    public String liveUuid = "";      // 直播平台
    public String liveToken = "";     // 房间号
    public String liveStatus = "0";   // "0" 未在直播

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return MoneyUtil.formatMoneyText(unitPrice, true);
    }

    /**
     * "100金" for a unit quantity of 100 and unit "金"; empty when no quantity is given.
     */
    public String getUnitQty() {
        // Empty text, and quantities that MoneyUtil.toFloat reads as zero or less, both give "".
        // In that case getPriceLabel shows the bare price.
        if (unitQty.length() == 0 || MoneyUtil.toFloat(unitQty) <= 0) {
            return "";
        }
        return MoneyUtil.formatMoneyText(unitQty, false) + unitName;
    }

    public String getPriceLabel() {
        String qty = getUnitQty();
        // For example, price text P with unit quantity "100金" gives "P/100金"; with no quantity it
        // gives just P.
        return qty.length() > 0 ? getPrice() + "/" + qty : getPrice();
    }

    /**
     * The base goods has no summary line; each subclass in this file overrides this.
     */
    public String getAdditionalInfo() {
        return "";
    }

    /**
     * A named extra of this goods; null when the goods type has none.
     */
    public Object getExtra(String name) {
        // In this file only ExtraGoodsInfo overrides this, and it answers "TimeInfo".
        return null;
    }

    /**
     * The goods as cls, or null when it is not of that type.
     */
    public static <T extends GoodsInfo> T castTo(GoodsInfo goods, Class<T> cls) {
        // Null input and objects of another type both give null, so callers never get a
        // ClassCastException here.
        if (goods != null && cls.isInstance(goods)) {
            return cls.cast(goods);
        }
        return null;
    }

    /**
     * 交易方式文字: only normal goods have one; mobile games trade by in-game mail.
     */
    public static String getTradeTypeText(SaleItem.SaleType saleType, int tradeType, String game) {
        // Any non-normal sale type gets no trade text, and tradeType is not looked at.
        if (saleType != SaleItem.SaleType.SaleType_Normal) {
            return "";
        }
        if (tradeType == 1) {
            return TRADE_TYPE_NAMES[1];
        }
        // A null or empty game skips the GameConfig lookup and falls through to the face-to-face
        // text. For example, tradeType 0 with game "" gives 担保交易(当面).
        if (game != null && game.length() > 0 && GameConfig.isMobileGame(game)) {
            return TRADE_TYPE_NAMES[0] + "(邮寄)";
        }
        return TRADE_TYPE_NAMES[0] + "(当面)";
    }

    /**
     * Joins the non-empty parts with single spaces, so missing parts leave no double or edge
     * spaces. For example, ("A", "", "B") gives "A B" and all-empty parts give "".
     */
    private static String joinText(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * 物品、装备
     */
    public static class DetailedListingItem extends GoodsInfo {
        public String zbLimit = "";   // 佩戴限制
        public String zbPlace = "";   // 部位

        public DetailedListingItem() {
            goodsType = GoodsType.WP_Normal;
        }

        @Override
        public String getAdditionalInfo() {
            // Joins type, place and limit in that order through joinText; a goods with all three
            // empty gives "".
            return joinText(zbType, zbPlace, zbLimit);
        }
    }

    /**
     * 游戏币
     */
    public static class GoodsInfoParser extends GoodsInfo {
        public String unitName2 = "";
        public String measureQty = "";

        public GoodsInfoParser() {
            goodsType = GoodsType.Golden;
        }

        /**
         * 均价, e.g. "均价1元/1万金".
         */
        @Override
        public String getAdditionalInfo() {
            // With no average price there is no line, whatever the quantity fields hold.
            if (equivPrice.length() == 0) {
                return "";
            }
            // An empty measureQty becomes "1" and an empty unitName2 falls back to the base
            // unitName, so the line still names a quantity and a unit.
            String qty = measureQty.length() > 0 ? measureQty : "1";
            String unit = unitName2.length() > 0 ? unitName2 : unitName;
            return String.format("均价%s元/%s%s", MoneyUtil.formatMoneyText(equivPrice, false), qty, unit);
        }
    }

    /**
     * 礼包、CDKey
     */
    public static class CdkeyItem extends GoodsInfo {
        public String content = "";
        public String flag = "";

        public CdkeyItem() {
            goodsType = GoodsType.CDKey;
        }

        @Override
        public String getAdditionalInfo() {
            // The content text itself is the summary, even when it is empty.
            return content;
        }
    }

    /**
     * 代练的完成时间
     */
    public static class TimeInfo {
        private final String startText;
        private final String endText;

        public TimeInfo(String startText, String endText) {
            // Null texts are stored as empty strings, so neither getter returns null.
            this.startText = startText == null ? "" : startText;
            this.endText = endText == null ? "" : endText;
        }

        /** 预计完成时间, e.g. "24小时" */
        public String getStartText() {
            return startText;
        }

        /** 截止时间 */
        public String getEndText() {
            return endText;
        }
    }

    /**
     * 代练
     */
    public static class ExtraGoodsInfo extends GoodsInfo {
        public String finish = "";
        /**
         * These defaults match what the setters substitute for null or empty input.
         */
        public String finishUnitName = "小时";
        public String finishMeasureQty = "1";
        public String ddEndTime = "";
        public String content = "";
        public String require = "";
        public String promise = "";
        public String taocanId = "";
        public String taocanTitle = "";
        public String nbHero = "";

        public ExtraGoodsInfo() {
            goodsType = GoodsType.Equipment_Time;
        }

        public void setFinishUnitName(String s) {
            this.finishUnitName = (s == null || s.length() == 0) ? "小时" : s;
        }

        public void setFinishMeasureQty(String s) {
            this.finishMeasureQty = (s == null || s.length() == 0) ? "1" : s;
        }

        public String getFinishText() {
            // A finish that MoneyUtil.toInt reads as zero or less gives "". That also empties
            // getAdditionalInfo and the start text of the TimeInfo extra.
            if (MoneyUtil.toInt(finish) <= 0) {
                return "";
            }
            return ResponseUtil.formatFinish(MoneyUtil.toInt(finish), finishUnitName, finishMeasureQty);
        }

        @Override
        public String getAdditionalInfo() {
            String text = getFinishText();
            // Wraps a non-empty finish text, so a finish text X gives 预计X完成.
            return text.length() > 0 ? "预计" + text + "完成" : "";
        }

        @Override
        public Object getExtra(String name) {
            if ("TimeInfo".equals(name)) {
                // A new TimeInfo is built on every call from the current finish text and
                // ddEndTime, so later field changes show up on the next call.
                return new TimeInfo(getFinishText(), ddEndTime);
            }
            return null;
        }
    }

    /**
     * 自选代练项目（按项目匹配的代练）
     */
    public static class CustomEquipGoods extends ExtraGoodsInfo {

        /**
         * One sub-item of a custom goods, with its own prices, quantity bounds and finish time.
         * The finish unit and measure default and fall back the same way as in ExtraGoodsInfo.
         */
        public static class CustomEquipItem {
            public String pid = "";
            public String pidTitle = "";
            public String price = "";
            public String iphonePrice = "";
            public String finish = "";
            public boolean isMultiQty = false;
            public String minQty = "";
            public String maxQty = "";
            public String buyQty = "";
            public boolean isProbability = false;
            public String successPrice = "";
            public String failPrice = "";
            public String unitName = "";
            public String finishUnitName = "小时";
            public String finishMeasureQty = "1";
            public String extraInfo = "";
            public boolean finishByQty = true;

            public void setFinishUnitName(String s) {
                this.finishUnitName = (s == null || s.length() == 0) ? "小时" : s;
            }

            public void setFinishMeasureQty(String s) {
                this.finishMeasureQty = (s == null || s.length() == 0) ? "1" : s;
            }

            /** 完成数量, e.g. "5小时" */
            public String getDisplayText() {
                // Unlike ExtraGoodsInfo.getFinishText, this does not blank a zero finish; every
                // value goes to ResponseUtil.formatFinish.
                return ResponseUtil.formatFinish(MoneyUtil.toInt(finish), finishUnitName, finishMeasureQty);
            }
        }

        public int matchCount = 0;
        public int startQty = -1;
        public int targetQty = -1;
        public String sellerQq = "";
        public String sellerWeixin = "";
        // 选中的套餐
        public int selectedIndex = -1;
        public int selectedPos = -1;

        /**
         * Changed only through addSubItem and clearSubItems. getItem indexes the list directly, so
         * any index outside 0..getItemCount()-1 throws.
         */
        private ArrayList<CustomEquipItem> subItems = new ArrayList<CustomEquipItem>();

        public CustomEquipGoods() {
            goodsType = GoodsType.CustomEquip_Time;
        }

        public void addSubItem(CustomEquipItem item) {
            subItems.add(item);
        }

        public void clearSubItems() {
            subItems.clear();
        }

        public int getItemCount() {
            return subItems.size();
        }

        public CustomEquipItem getItem(int index) {
            return subItems.get(index);
        }

        /**
         * 0 until the match detail (seller contact, order counts) has been loaded.
         */
        public int getDetailState() {
            // Any one of the four fields being non-empty counts as loaded. They start empty, so a
            // new goods reports 0 until one of them is set.
            boolean loaded = sellerQq.length() > 0 || sellerWeixin.length() > 0
                    || orderSuccess.length() > 0 || orderCancel.length() > 0;
            return loaded ? 1 : 0;
        }
    }

    /**
     * 竞价单（悬赏）及其报价
     */
    public static class BidEntry extends GoodsInfo {
        public String bidId = "";         // bbno
        public String voteUuid = "";      // 报价 uuid
        public String status = "";        // 竞价单状态, 0 可修改
        public String content = "";
        public String finish = "";
        public String beginDate = "";
        public String endDate = "";
        public String quoteDate = "";
        public String buyerName = "";
        public String buyerRegion = "";
        public String buyerServer = "";
        public String buyerZhenying = "";
        public String buyerRole = "";

        /**
         * Quotes keep the order in which addQuote was called. getQuote indexes the list directly
         * and throws outside 0..getQuoteCount()-1.
         */
        private ArrayList<KeyValueStore> quotes = new ArrayList<KeyValueStore>();

        public BidEntry() {
            goodsType = GoodsType.Bid;
        }

        public int getStatus() {
            // Reads the status string through MoneyUtil.toInt, so "0" gives 0, the state in which
            // the bid can still be changed.
            return MoneyUtil.toInt(status);
        }

        public void addQuote(KeyValueStore quote) {
            quotes.add(quote);
        }

        public int getQuoteCount() {
            return quotes.size();
        }

        public KeyValueStore getQuote(int index) {
            return quotes.get(index);
        }

        @Override
        public String getAdditionalInfo() {
            // For example, endDate X gives "截止: X"; an empty endDate gives "".
            return endDate.length() > 0 ? "截止: " + endDate : "";
        }
    }
}
