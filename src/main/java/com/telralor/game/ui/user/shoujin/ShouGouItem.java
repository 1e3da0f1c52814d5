/*
 * Holds one entry of the ShouGouInfoLoader response. parse copies the JSON fields through JsonUtil
 * and MoneyUtil, derives unitCount from the two quantities, and fills gameName by passing the game
 * code to the live-room manager's resolveUrl.
 */
package com.telralor.game.ui.user.shoujin;

import com.telralor.game.GameApp;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import org.json.JSONObject;

public class ShouGouItem {
    public String sgno = "";
    public String shougouUuid = "";
    public String title = "";
    public int category = 0;
    public int state = 0;
    public float unitPrice = 0f;
    public float unitQty = 0f;
    public float shougouTotalQty = 0f;
    // 收购份数 = 收购总量 / 每份数量
    public int unitCount = 0;
    public String unitName = "";
    public String zhenying = "";
    public String server = "";
    public String region = "";
    public String game = "";
    public String gameName = "";
    public String createDate = "";
    public String endDate = "";

    public static ShouGouItem parse(JSONObject obj) {
        ShouGouItem item = new ShouGouItem();
        item.sgno = JsonUtil.getString(obj, "sgno");
        item.shougouUuid = JsonUtil.getString(obj, "shougou_uuid");
        item.title = JsonUtil.getString(obj, "title");
        // category and state must arrive as integer text. Otherwise Integer.valueOf throws
        // NumberFormatException, which is not a JSONException and is not caught here.
        item.category = Integer.valueOf(JsonUtil.getString(obj, "category"));
        item.state = Integer.valueOf(JsonUtil.getString(obj, "state"));
        item.unitPrice = MoneyUtil.toFloat(JsonUtil.getString(obj, "unit_price", ""));
        item.unitQty = MoneyUtil.toFloat(JsonUtil.getString(obj, "unit_qty", ""));
        item.shougouTotalQty = MoneyUtil.toFloat(JsonUtil.getString(obj, "shougou_total_qty", ""));
        // Rounds to the nearest whole count. A total of 1000 with 300 per unit gives 3.33, rounded
        // to 3; 1000 with 400 gives 2.5, rounded to 3. A unit quantity of zero or below yields 0
        // instead of dividing.
        item.unitCount = item.unitQty > 0 ? Math.round(item.shougouTotalQty / item.unitQty) : 0;
        item.unitName = JsonUtil.getString(obj, "unit_name", "");
        item.zhenying = JsonUtil.getString(obj, "zhenying", "");
        item.server = JsonUtil.getString(obj, "server", "");
        item.region = JsonUtil.getString(obj, "region", "");
        item.game = JsonUtil.getString(obj, "game", "");
        item.gameName = GameApp.getLiveRoomManager(null).resolveUrl(item.game);
        item.createDate = JsonUtil.getString(obj, "createdate", "");
        item.endDate = JsonUtil.getString(obj, "enddate");

        return item;
    }
}
