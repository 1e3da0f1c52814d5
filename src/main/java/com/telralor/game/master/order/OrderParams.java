/*
 * Collects string key-value parameters for an order and serializes them to JSON. fillFromOrder
 * copies the goods number and the buyer role's game, region, server, faction, role, profession and
 * OS into fixed keys. Goods of type Bid store their number under "bbno" and also add "vote_uuid",
 * while other types use "dbno".
 */
package com.telralor.game.master.order;

import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.util.JsonUtil;

import java.util.HashMap;

public class OrderParams {
    private HashMap<String, String> values = new HashMap<>();
    /**
     * Records which keys were set through putInt; only putInt writes it.
     */
    private HashMap<String, Integer> flags = new HashMap<>();

    public void setNumber(GoodsInfo.GoodsType type, String number) {
        if (type == GoodsInfo.GoodsType.Bid) {
            put("bbno", number);
        } else {
            put("dbno", number);
        }
    }

    public String getNumber(GoodsInfo.GoodsType type) {
        if (type == GoodsInfo.GoodsType.Bid) {
            return getOrDefault("bbno", "");
        }
        return getOrDefault("dbno", "");
    }

    public void fillFromOrder(GoodsInfo order, RoleInfo.RoleDetail role) {
        setNumber(order.goodsType, order.dbNo);
        // For the Bid type the order must really be a BidEntry, or the cast throws
        // ClassCastException.
        if (order.goodsType == GoodsInfo.GoodsType.Bid) {
            put("vote_uuid", ((GoodsInfo.BidEntry) order).voteUuid);
        }
        put("game", role.game);
        put("region", role.region);
        put("server", role.server);
        put("zhenying", role.faction);
        put("buyer_role", role.role);
        put("buyer_zhiye", role.profession);
        put("buyer_game_os", role.gameOs);
    }

    public OrderParams put(String key, String value) {
        // Null values are stored as "", so getOrDefault returns the default only for keys that
        // were never put.
        if (value == null) {
            value = "";
        }
        this.values.put(key, value);
        return this;
    }

    public OrderParams putInt(String key, int value) {
        this.values.put(key, "" + value);
        this.flags.put(key, 1);
        return this;
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = this.values.get(key);
        return value != null ? value : defaultValue;
    }

    public String toJson() {
        // The JSON of the stored values. Flags are not included.
        return JsonUtil.toJson(this.values);
    }
}
