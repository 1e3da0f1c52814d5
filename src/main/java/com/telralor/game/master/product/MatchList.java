/*
 * Finds sellers' custom offers matching a set of product ids for the current game, and loads the
 * full detail of one chosen offer. As a BaseListLoader it builds the match query from the selected
 * role, seller, sort order and an optional quantity range. parseResponse turns each reply item
 * into a CustomEquipGoods with its sub-items. loadDetail posts its own request for one offer, and
 * parseDetail merges the reply into that same object before MatchCallback hears the outcome.
 */
package com.telralor.game.master.product;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.GameSelection;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.CustomEquipGoods;
import com.telralor.game.master.mallitems.GoodsInfo.CustomEquipGoods.CustomEquipItem;
import com.telralor.game.master.mallitems.MallItemParser;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchList extends BaseListLoader {

    /**
     * Used by loadDetail, which always passes an empty rawText and this MatchList as sender.
     */
    public interface MatchCallback {

        public boolean isAttached();

        /**
         * @param rawText 出错信息
         */
        public void onResult(Object sender, boolean success, String rawText);
    }

    /**
     * Sent as start_qty and target_qty together with need_user_range=1, in both the list and the
     * detail requests.
     */
    public static class QtyRange {
        public int start;
        public int target;
    }

    private DataLoadListener source;
    private ArrayList<CustomEquipGoods> matches = new ArrayList<>();

    /**
     * Sent as seller_uuid only when non-empty.
     */
    private String sellerUuid = "";

    private String sortType;
    private String pids;
    /**
     * While null, the three range parameters are left out of both requests.
     */
    private QtyRange qtyRange = null;

    /**
     * pids is sent unchanged in both the list and detail requests; sortType is sent only when
     * non-empty.
     */
    public MatchList(String sortType, String pids) {
        this.sortType = sortType;
        this.pids = pids;
    }

    public void setSellerUuid(String uuid) {
        sellerUuid = uuid;
    }

    public void setQtyRange(QtyRange range) {
        this.qtyRange = range;
    }

    /**
     * Returns the live list, so later loads and clears show through.
     */
    public ArrayList<CustomEquipGoods> getMatches() {
        return matches;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int index) {
        return matches.get(index);
    }

    @Override
    public boolean parseResponse(JSONObject json, String rawText) {
        try {
            if (json == null) {
                json = new JSONObject(rawText);
            }
            if (!ResponseUtil.isSuccess(json, rawText))
                return false;
            JSONArray jarr = json.getJSONArray("items");
            int count = jarr.length();

            for (int i = 0; i < count; i++) {
                JSONObject jobj = (JSONObject) jarr.get(i);
                // Game and category come from GameSelection at parse time.
                GoodsInfo item = parseMatch(jobj, GameSelection.game, GameSelection.category);
                if (item != null)
                    matches.add((CustomEquipGoods) item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Static. After the shared fields from MallItemParser, it reads the offer's own strings,
     * mostly defaulting to empty. The finish unit and measure default to the same values their
     * setters apply, match_count to 0, and the quantities to -1. Sub-items are read last from
     * dditems.
     */
    public static GoodsInfo parseMatch(JSONObject json, String game, String category) {
        CustomEquipGoods item = new CustomEquipGoods();
        MallItemParser.parse(json, game, category, item);
        item.content = JsonUtil.getString(json, "content", "");
        item.require = JsonUtil.getString(json, "require", "");
        item.promise = JsonUtil.getString(json, "promise", "");
        item.taocanId = JsonUtil.getString(json, "taocan_id", "");
        item.taocanTitle = JsonUtil.getString(json, "taocan_title", "");
        item.finish = JsonUtil.getString(json, "finish", "");
        item.ddEndTime = JsonUtil.getString(json, "dd_end_time");
        item.nbHero = JsonUtil.getString(json, "nb_hero", "");
        item.setFinishUnitName(JsonUtil.getString(json, "finish_unit_name", "小时"));
        item.setFinishMeasureQty(JsonUtil
                .getString(json, "finish_measure_qty", "1"));
        item.matchCount = JsonUtil.getInt(json, "match_count", 0);
        item.startQty = JsonUtil.getInt(json, "start_qty", -1);
        item.targetQty = JsonUtil.getInt(json, "target_qty", -1);
        parseSubItems(item, json);
        return item;

    }

    /**
     * Clears the existing sub-items first, so a second call with a detail reply replaces them
     * rather than appending. A missing or null dditems leaves none. A JSONException stops reading
     * but keeps the sub-items already added.
     */
    private static void parseSubItems(CustomEquipGoods item, JSONObject json) {
        item.clearSubItems();
        try {
            Object obj = json.opt("dditems");
            if (obj == null || obj == JSONObject.NULL)
                return;
            JSONArray jarr = (JSONArray) obj;

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = (JSONObject) jarr.get(i);
                CustomEquipItem subItem = new CustomEquipItem();
                subItem.pid = JsonUtil.getString(jobj, "pid", "");
                subItem.pidTitle = JsonUtil.getString(jobj, "pid_title", "");
                subItem.price = JsonUtil.getString(jobj, "price", "");
                subItem.finish = JsonUtil.getString(jobj, "finish", "");
                subItem.successPrice = JsonUtil.getString(jobj, "gl_success_price", "");
                subItem.failPrice = JsonUtil.getString(jobj, "gl_fail_price", "");
                // String flags: only "1" is true, and an absent key reads as "0".
                subItem.isMultiQty = JsonUtil.getString(jobj, "is_multi_qty", "0").equals("1");
                subItem.isProbability = JsonUtil.getString(jobj, "isprobability", "0").equals("1");
                subItem.unitName = JsonUtil.getString(jobj, "unit_name");
                subItem.setFinishUnitName(JsonUtil.getString(jobj, "finish_unit_name", "小时"));
                subItem.setFinishMeasureQty(JsonUtil.getString(jobj, "finish_measure_qty", "1"));
                // Integer flag: any non-zero value, or absence, means true.
                subItem.finishByQty = JsonUtil.getInt(jobj, "finish_by_qty", 1) == 0 ? false : true;
                subItem.minQty = JsonUtil.getString(jobj, "minqty");
                subItem.maxQty = JsonUtil.getString(jobj, "maxqty");
                subItem.buyQty = JsonUtil.getString(jobj, "buy_qty");
                item.addSubItem(subItem);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the detail reply into the existing item. Each string falls back to the item's current
     * value when its key is missing, so an absent field keeps what the list reply gave. Returns
     * true only for valid JSON that ResponseUtil.isSuccess accepts.
     */
    private boolean parseDetail(CustomEquipGoods item, String rawText) {
        boolean ok = false;
        try {
            JSONObject json = new JSONObject(rawText);
            if (ResponseUtil.isSuccess(json, rawText)) {
                item.title = JsonUtil.getString(json, "title", item.title);
                item.orderSuccess = JsonUtil.getString(json, "order_success", item.orderSuccess);
                item.orderCancel = JsonUtil.getString(json, "order_cancel", item.orderCancel);
                // Seller contact fields are stored after passing through CryptoUtil.decrypt.
                item.sellerQq = CryptoUtil.decrypt(JsonUtil.getString(json, "seller_qq",
                        item.sellerQq));
                item.sellerWeixin = CryptoUtil.decrypt(JsonUtil.getString(json, "seller_weixin",
                        item.sellerWeixin));
                // An empty seller server or region is filled from role, so role must be set
                // whenever either is empty.
                if (item.sellerServer.length() == 0) {
                    item.sellerServer = role.server;
                }
                if (item.sellerRegion.length() == 0) {
                    item.sellerRegion = role.region;
                }
                // Replaces the sub-items from the list reply with those from the detail reply.
                parseSubItems(item, json);

                ok = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Posts the item's dbNo with the same pids and quantity range used for the list, plus the
     * role's server when a role is set. The detail is written into the item passed in, so callers
     * read the result from that object.
     */
    public void loadDetail(final CustomEquipGoods item, final MatchCallback callback) {
        String url = String.format("%s/mall/index.php/custom/get_match_detail",
                ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, false, 1);
        CallbackListener listener = new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.isAttached();
            }

            @Override
            public void onCallback(Object sender, String rawText, boolean success) {
                // Transport failure and parse failure both report false with an empty message.
                if (!success) {
                    callback.onResult(MatchList.this, false, "");
                } else {
                    success = parseDetail(item, rawText);
                    callback.onResult(MatchList.this, success, "");
                }
            }
        };
        req.setListener(listener);
        req.addParam("dbno", item.dbNo);
        req.addParam("pids", pids);
        if (qtyRange != null) {
            req.addParam("need_user_range", "1");
            req.addParam("start_qty", "" + qtyRange.start);
            req.addParam("target_qty", "" + qtyRange.target);
        }
        if (role != null) {
            req.addParam("seller_server", role.server);
        }
        req.send();

    }

    @Override
    protected void clear() {
        this.matches.clear();
    }

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/custom/get_match_list", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        // Mobile games also get game_category=1.
        if (GameConfig.isMobileGame(GameSelection.game)) {
            params.addParam("game_category", "1");
        }
        params.addParam("category", GameSelection.category);
        // role is read here without a check, so building the list requires a selected role.
        params.addParam("game", role.game);
        params.addParam("pids", pids);
        if (sortType != null && sortType.length() > 0)
            params.addParam("sorttype", sortType);
        if (role != null) {
            // Region, server, faction and OS of the seller filter all come from the role.
            params.addParam("seller_region", role.region);
            params.addParam("seller_server", role.server);
            params.addParam("seller_zhenying", role.faction);
            params.addParam("seller_game_os", role.gameOs);
        }
        if (sellerUuid.length() > 0) {
            params.addParam("seller_uuid", sellerUuid);
        }
        if (qtyRange != null) {
            params.addParam("need_user_range", "1");
            params.addParam("start_qty", "" + qtyRange.start);
            params.addParam("target_qty", "" + qtyRange.target);
        }
        return params;
    }

    @Override
    protected int getPageSize() {
        // Reports a page size of 1, where the other loaders here report 0; isPaged stays false.
        return 1;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

}
