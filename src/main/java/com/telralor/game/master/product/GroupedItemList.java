/*
 * Loads a game's product catalogue arranged in titled groups, for the game and category chosen in
 * GameSelection. The URL comes from the game's configuration, and no query parameters are built.
 * parseResponse always reads the items array and, depending on the selected role's faction, at
 * most one of two faction-specific arrays. Each array holds group objects whose ditems become Item
 * objects, with defaults for missing fields. Every titled group is appended to groups until clear
 * is called.
 */
package com.telralor.game.master.product;

import com.telralor.game.GameApp;
import com.telralor.game.master.GameSelection;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupedItemList extends BaseListLoader {

    /**
     * One orderable entry as read by parseGroup. The quantity and finish limits hold -1 when the
     * reply lacks the key.
     */
    public class Item {
        private String name;
        public String id;
        public String group;
        public String display;
        public String content;
        public boolean needResultInfo = false;
        public boolean lockFinish = true;
        public String finish = "";
        public int maxFinish = -1;
        public int duanwei = 0; // 默认为第零段位
        public boolean isProbability = false;
        public boolean isMultiQty = false;
        public boolean finishByQty = true; // 默认为根据数量判断
        public boolean noMinQty = true;
        public int maxBuyQty = -1;
        public int startQty = -1;
        public int targetQty = -1;
        public String unitName = "";
        public String finishUnitName = "";
        public String finishMeasureQty = "";
        public String refPrice = "";

        /**
         * Falls back to the private name when display is null or empty.
         */
        public String getDisplayName() {
            if (display != null && display.length() > 0)
                return display;
            return name;
        }

        /**
         * A null or empty value becomes the default unit string, so both an absent key and an
         * empty one give the same unit.
         */
        public void setFinishUnitName(String s) {
            this.finishUnitName = (s == null || s.equals("")) ? "小时" : s;
        }

        public void setFinishMeasureQty(String s) {
            // A null or empty value becomes "1".
            this.finishMeasureQty = (s == null || s.equals("")) ? "1" : s;
        }
    }

    /**
     * A titled group of items. Only GroupedItemList can add items or set the title; readers get
     * the count, index access and title.
     */
    public class ItemGroup {
        private String title = "";
        public String description = "";

        private ArrayList<Item> items = new ArrayList<>();

        public int getCount() {
            return items.size();
        }

        public Item getItem(int index) {
            return items.get(index);
        }

        public String getTitle() {
            return title;
        }

        private void addItem(Item item) {
            items.add(item);
        }
    }

    /**
     * Accumulates across parseResponse calls; only clear empties it.
     */
    private ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

    private DataLoadListener source;

    public GroupedItemList() {

    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int index) {
        return groups.get(index);
    }

    public ItemGroup getGroup(int index) {
        return groups.get(index);
    }

    @Override
    public void clear() {
        groups.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String rawText) {

        try {
            if (json == null) {
                json = new JSONObject(rawText);
            }
            // Parallel arrays: ifSelect[i] decides whether key i is read. The first key is always
            // read, and the other two start disabled.
            String[] groups = new String[]{"items", "lm_items", "bl_items"};
            boolean[] ifSelect = new boolean[]{true, false, false};
            // The role selected for the current game decides which faction array is also read.
            RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(GameSelection.game,
                    null);
            // Applies only to game id "wow" with a known faction. The first faction string enables
            // lm_items and the second enables bl_items; any other value reads items alone. For
            // example, a matching role with the first faction reads items, then lm_items.
            if (role != null && role.faction != null && role.game.equals("wow")) {
                if (role.faction.equals("联盟")) {
                    ifSelect[1] = true;
                } else if (role.faction.equals("部落")) {
                    ifSelect[2] = true;
                }
            }
            for (int i = 0; i < groups.length; i++) {
                if (!ifSelect[i])
                    continue;
                Object obj = json.opt(groups[i]);
                // A missing or JSON null array is skipped without failing.
                if (obj == null || obj == JSONObject.NULL) {
                    continue;
                }
                JSONArray jarr = (JSONArray) obj;
                // Groups are appended in key order, so the items groups precede any faction
                // groups.
                parseGroup(groups[i], jarr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Each element must be a group object. Groups with an empty or missing title are skipped. A
     * titled group without a ditems array throws JSONException, which ends the whole parse.
     */
    private void parseGroup(String groupType, JSONArray groups) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject jgroup = (JSONObject) groups.get(i);
            String gname = JsonUtil.getString(jgroup, "title", "");
            if (gname.equals(""))
                continue;
            JSONArray jitems = jgroup.getJSONArray("ditems");

            ItemGroup group = new ItemGroup();
            group.title = gname;
            group.description = JsonUtil.getString(jgroup, "description", "");

            int count = jitems.length();
            for (int k = 0; k < count; k++) {
                JSONObject jitem = (JSONObject) jitems.get(k);
                Item item = new Item();
                item.name = JsonUtil.getString(jitem, "name", "");
                item.id = JsonUtil.getString(jitem, "id", "");
                item.group = JsonUtil.getString(jitem, "group", "");
                item.display = JsonUtil.getString(jitem, "display", "");
                item.content = JsonUtil.getString(jitem, "content", "");
                item.unitName = JsonUtil.getString(jitem, "unit_name", "");
                // The default passed here matches the one the setter applies, so an absent key and
                // an empty value give the same unit.
                item.setFinishUnitName(JsonUtil.getString(jitem, "finish_unit_name", "小时"));
                item.setFinishMeasureQty(JsonUtil.getString(jitem, "finish_measure_qty", "1"));
                // String flags: any value other than "1", including absence, reads false.
                item.lockFinish = JsonUtil.getString(jitem, "lock_finish", "0").equals("1");
                item.needResultInfo = JsonUtil.getString(jitem, "is_need_result_info", "0").equals(
                        "1");
                item.finish = JsonUtil.getString(jitem, "finish", "");
                item.maxFinish = JsonUtil.getInt(jitem, "max_finish", -1);
                item.maxBuyQty = JsonUtil.getInt(jitem, "max_buy_qty", -1);
                item.startQty = JsonUtil.getInt(jitem, "start_qty", -1);
                item.targetQty = JsonUtil.getInt(jitem, "target_qty", -1);
                // Integer flags: is_multi_qty is true only for 1, while finish_by_qty and
                // no_minqty are true for any non-zero value. An absent finish_by_qty gives true.
                // An absent no_minqty gives false, overriding its field initializer.
                item.isMultiQty = JsonUtil.getInt(jitem, "is_multi_qty", 0) == 1;
                item.finishByQty = JsonUtil.getInt(jitem, "finish_by_qty", 1) == 0 ? false : true;
                item.noMinQty = JsonUtil.getInt(jitem, "no_minqty", 0) == 0 ? false : true;
                item.refPrice = JsonUtil.getString(jitem, "ref_price", "");
                String targetDw = JsonUtil.getString(jitem, "target_duanwei", ""); // 目标段位
                // A target rank name is turned into its position in the game's rank list. duanwei
                // stays 0 when the name is absent or the game has no list.
                if (targetDw.length() > 0) {
                    // 根据段位名称对应到连续型数字
                    GameConfig.RankList ranks = GameApp.getLiveRoomManager(null)
                            .findGame(GameSelection.game).getDuanWei();
                    if (ranks != null)
                        item.duanwei = ranks.indexOf(targetDw);
                }
                item.isProbability = JsonUtil.getString(jitem, "isprobability", "").equals("1");

                group.addItem(item);
            }

            // A group is added even when its ditems array is empty.
            this.groups.add(group);
        }
    }

    @Override
    protected String buildUrl() {
        // There is no fixed endpoint; the game config for the current game builds the URL from the
        // current category.
        return GameApp.getLiveRoomManager(null).findGame(GameSelection.game)
                .buildGameUrl(GameSelection.category);
    }

    @Override
    protected ParamList buildParams() {
        // Returns null, so no ParamList is supplied for this request.
        return null;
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
