/*
 * Loads the item listings sold for the current game and category, limited to the selected role's
 * server. Depending on game settings, it may also limit them by faction, equipment type and
 * profession. buildParams assembles the query and calls the addParams hook last, which
 * FilteredProductList overrides. parseResponse turns each reply item into a DetailedListingItem
 * appended to items. The list is not paged and grows across responses until clear.
 */
package com.telralor.game.master.product;

import com.telralor.game.GameApp;
import com.telralor.game.master.GameSelection;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.DetailedListingItem;
import com.telralor.game.master.mallitems.MallItemParser;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList extends BaseListLoader {

    private ArrayList<DetailedListingItem> items = new ArrayList<>();

    /**
     * Starts empty and is sent as item only in mode 1 and only when non-empty.
     */
    private String itemFilter = "";

    private String sortType;

    public ItemList(String sortType) {
        this.sortType = sortType;
    }

    public void setItem(String item) {
        itemFilter = item;
    }

    /**
     * Hands out the live list, so callers see later loads and clears.
     */
    public ArrayList<DetailedListingItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    protected void clear() {
        this.items.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String rawText) {
        try {
            if (json == null) {
                json = new JSONObject(rawText);
            }
            int status = json.getInt("status");
            if (status != 1) {
                return false;
            }

            Object itemobj = json.opt("items");
            if (itemobj == null || itemobj == JSONObject.NULL) {
                return false;
            }
            JSONArray jarr = (JSONArray) itemobj;

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = (JSONObject) jarr.get(i);
                GoodsInfo item = parseItem(jobj, GameSelection.game, GameSelection.category);
                if (item != null)
                    items.add((DetailedListingItem) item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Static. It fills the shared fields through MallItemParser, then the listing-specific
     * strings, each defaulting to empty.
     */
    public static GoodsInfo parseItem(JSONObject json, String game, String category) {
        DetailedListingItem item = new DetailedListingItem();
        MallItemParser.parse(json, game, category, item);
        item.zbType = JsonUtil.getString(json, "zbtype", "");
        item.zbLevel = JsonUtil.getString(json, "zblevel", "");
        item.zbLimit = JsonUtil.getString(json, "zblimit", "");
        item.zbPlace = JsonUtil.getString(json, "zbplace", "");
        item.needRoleLevel = JsonUtil.getString(json, "needrolelevel", "");
        item.unitName = JsonUtil.getString(json, "unit_name", "");
        item.zhiYe = JsonUtil.getString(json, "zhiye", "");
        item.sellerZhenying = JsonUtil.getString(json, "seller_zhenying", "");
        return item;
    }

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/product/jb_wp_list", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("category", GameSelection.category);
        // game is taken from role while category comes from GameSelection. role is read without a
        // check, so a role must be selected before buildParams runs.
        params.addParam("game", role.game);
        // The item filter applies only when GameSelection mode is 1.
        if (GameSelection.getMode() == 1) {
            if (itemFilter.length() > 0) {
                params.addParam("item", itemFilter);
            }
        }
        GameConfig gameCfg = GameApp.getLiveRoomManager(null).findGame(GameSelection.game);
        // Faction is sent only when the game's config exists and reports hasZhenYing.
        if (gameCfg != null && gameCfg.hasZhenYing()) {
            params.addParam("seller_zhenying", role.faction);
        }

        params.addParam("seller_server", role.server);
        if (sortType != null && sortType.length() > 0)
            params.addParam("sorttype", sortType);

        // Called after the common parameters so a subclass can add its own or replace these
        // defaults.
        addParams(params);

        return params;
    }

    /**
     * Default hook: adds the role's equipment type and profession only when the game settings
     * showZBType and showZhiYe equal "1".
     */
    protected void addParams(ParamList params) {
        boolean showZb = GameSelection.getSetting("showZBType", "").equals("1");
        boolean showZhiYe = GameSelection.getSetting("showZhiYe", "").equals("1");
        if (showZb) {
            params.addParam("zbtype", role.equipment);
        }
        if (showZhiYe) {
            params.addParam("zhiye", role.profession);
        }
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }
}
