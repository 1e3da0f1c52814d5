/*
 * Loads custom item groups for a game category from a game-specific URL, with an optional
 * allow-list fetched by dbNo. When dbNo is set, setSellerLoaded first requests the allow-list and
 * calls the base setSellerLoaded only after that reply, so any allow-list that arrived is in place
 * before the base class continues; otherwise it defers straight to the base. parseResponse then
 * walks up to three group arrays chosen from the selected role, builds one CustomGroup per entry,
 * and drops items whose code is not in the allow-list. setDbNo must be called before
 * setSellerLoaded for the lookup to happen.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 自定义商品项目
public class CustomItemList extends BaseListLoader {

    public class CustomItem {

        /**
         * Filled from the whole item object, which gives access to fields beyond the five copied
         * into the named members.
         */
        public KeyValueStore attributes;

        public CustomItem() {
            group = "";
            name = "";
            code = "";
            content = "";
            icon = "";
        }

        public String group;
        public String name;
        public String code;
        public String content;
        public String icon;

    }

    public class CustomGroup {

        /**
         * Records which of the three response arrays the group came from.
         */
        private String groupKey;
        private String groupTitle;
        public String description;
        private ArrayList<CustomItem> items = new ArrayList<CustomItem>();

        public CustomGroup() {
            this.description = "";
        }

        public String getTitle() {
            return (groupTitle);
        }

        public int size() {
            return items.size();
        }

        public CustomItem getItem(int i) {
            return items.get(i);
        }

        private void addItem(CustomItem item) {
            items.add(item);
        }
    }

    private DataLoadListener dataListener;
    private ArrayList<CustomGroup> groups = new ArrayList<CustomGroup>();

    /**
     * Both maps stay null until an allow-list reply carrying ditems arrives; only the keys are
     * checked, and every value is 1.
     */
    HashMap<String, Integer> groupsByName;
    HashMap<String, Integer> groupsByCode;

    @Override
    public int getCount() {
        return groups.size();
    }

    public void setDbNo(String dbNo) {
        this.dbNo = dbNo;
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    public CustomGroup getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public void clear() {
        groups.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String strJson) {
        try {
            if (json == null) {
                json = new JSONObject(strJson);
            }
            JSONObject data = json;

            // groupCodes and include are parallel. Index 0, "items", is always parsed; the other
            // two arrays are parsed only when the role checks below set their flag.
            String[] groupCodes = {"items", "lm_items", "bl_items"};
            boolean[] include = {true, false, false};

            // 按角色阵营决定额外解析的列表
            RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(saleItem.gameName, null);
            if (role != null && role.faction != null) {
                if (role.game.equals("")) {
                    if (role.faction.equals("")) {
                        include[1] = true;
                    } else if (role.faction.equals("")) {
                        include[2] = true;
                    }
                }
            }

            for (int i = 0; i < groupCodes.length; ++i) {
                if (!include[i]) {
                    continue;
                }
                // A missing or JSON-null array is skipped rather than treated as an error. A
                // JSONException ends the whole loop, keeps the groups parsed so far, and still
                // returns true.
                Object j = data.opt(groupCodes[i]);
                if (j != null && j != JSONObject.NULL) {
                    JSONArray jarray = (JSONArray) j;
                    parseGroupArray(groupCodes[i], jarray);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void setSellerLoaded(boolean value) {
        this.sellerLoaded = value;

        // A non-empty dbNo defers the base call until onGroupsLoaded, which is why the value is
        // saved in sellerLoaded first.
        if (dbNo.length() > 0) {
            loadGroups();
        } else {
            super.setSellerLoaded(value);
        }
    }

    private boolean sellerLoaded = false;

    private void parseGroupArray(String groupCode, JSONArray jarray) throws JSONException {

        for (int i = 0; i < jarray.length(); ++i) {
            CustomGroup group = new CustomGroup();
            JSONObject jobject = (JSONObject) jarray.get(i);

            group.groupKey = groupCode;
            group.groupTitle = JsonUtil.getString(jobject, "title", "");
            group.description = JsonUtil.getString(jobject, "description", "");

            // Each group object must contain a "ditems" array; without one, getJSONArray throws
            // and parsing stops at that group.
            JSONArray subArray = jobject.getJSONArray("ditems");
            for (int j = 0; j < subArray.length(); ++j) {

                JSONObject subObject = (JSONObject) subArray.get(j);

                String name = JsonUtil.getString(subObject, "name", "");
                String code = JsonUtil.getString(subObject, "", "");

                // Filtering applies only once an allow-list exists, so when no lookup ran or it
                // brought no ditems, every item is kept. A group is still added when all of its
                // items were filtered out.
                if (groupsByCode != null) {
                    if (groupsByCode.get(code) == null) {
                        continue;
                    }
                }

                CustomItem item = new CustomItem();
                item.group = JsonUtil.getString(subObject, "group", "");
                item.name = name;
                item.code = code;
                item.content = JsonUtil.getString(subObject, "content", "");
                item.icon = JsonUtil.getString(subObject, "icon", "");

                item.attributes = new KeyValueStore();
                item.attributes.putAllFromJson(subObject);

                group.addItem(item);
            }

            this.groups.add(group);

        }
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

    @Override
    protected String buildUrl() {
        String url = GameApp.getLiveRoomManager(null).findGame(saleItem.gameName).buildGameUrl(saleItem.categoryName);
        return url;
    }

    @Override
    protected ParamList buildParams() {
        return null;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    public String dbNo = "";

    private void loadGroups() {

        String url = String.format("%s/mall/index.php/custom/get_items_by_dbno", ApiClient.httpsBaseUrl);

        NetRequest request = new NetRequest(url, true, 0);
        request.addParam("", dbNo);

        // This listener reports itself as always active, unlike TaocanList's listeners, which ask
        // their own listener.
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object sender, String result, boolean success) {
                onGroupsLoaded(success, result);
            }
        });
        request.send();
    }

    private void onGroupsLoaded(boolean success, String result) {
        if (success) {
            parseGroups(success, result);
        }

        // Also reached on failure, so a failed lookup still lets loading continue, just without
        // filtering.
        super.setSellerLoaded(sellerLoaded);
    }

    private void parseGroups(boolean success, String s) {
        try {
            // The maps are replaced only when the reply has a ditems value; otherwise any earlier
            // maps are kept. Duplicate codes collapse into a single key.
            JSONObject sourceObject = new JSONObject(s);
            Object j = sourceObject.opt("ditems");
            if (j != null && j != JSONObject.NULL) {
                groupsByName = new HashMap<String, Integer>();
                groupsByCode = new HashMap<String, Integer>();

                JSONArray jarray = (JSONArray) j;
                for (int i = 0; i < jarray.length(); ++i) {
                    JSONObject jobject = (JSONObject) jarray.get(i);
                    String name = JsonUtil.getString(jobject, "name", "");
                    String code = JsonUtil.getString(jobject, "", "");

                    groupsByName.put(name, 1);
                    groupsByCode.put(code, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
