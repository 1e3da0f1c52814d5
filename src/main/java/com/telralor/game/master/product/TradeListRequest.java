/*
 * Loads a list of goods from the product list endpoint and keeps the parsed entries in memory.
 * buildUrl and buildParams shape the request from saleItem and role, plus the optional item code,
 * sort type and taocanId. parseResponse turns the JSON reply into ExtraGoodsInfo objects appended
 * to items, and clear empties that list. getCount and getItem expose the stored entries by
 * position.
 */
package com.telralor.game.master.product;

import com.telralor.game.GameApp;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.ExtraGoodsInfo;
import com.telralor.game.master.mallitems.MallItemParser;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeListRequest extends BaseListLoader {
	/**
	 * May be null or empty; in either case buildParams omits it.
	 */
	private String sortType;
	private ArrayList<ExtraGoodsInfo> items = new ArrayList<ExtraGoodsInfo>();
	/**
	 * Empty means absent. buildParams calls length() on itemCode and taocanId without a null
	 * check, so neither may be set to null.
	 */
	private String itemCode = "";
	private String taocanId = "";
	
	public TradeListRequest(String sortType) {
		this.sortType = sortType;
	}
	
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	
	public void setTaocanId(String taocanId) {
		this.taocanId = taocanId;
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes show up in getCount and getItem.
	 */
	public ArrayList<ExtraGoodsInfo> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public boolean parseResponse(JSONObject jo, String result) {
		try {
			// Parses the raw text only when no parsed object was passed in.
			if (jo == null) jo = new JSONObject(result);
			int status = jo.getInt("status");
			// Any status other than 1 is a failure. A missing status throws JSONException, which
			// is caught below and also reported as failure.
			if (status != 1) return false;
			
			Object objItems = jo.opt("items");
			// A missing items field or a JSON null one is a failure.
			if (objItems == null || objItems == JSONObject.NULL) return false;
			
			JSONArray itemList = (JSONArray) objItems;
			int nSize = itemList.length();
			// New entries are appended to whatever items already holds. If a JSONException occurs
			// partway, the entries added so far stay in the list.
			for (int i = 0; i < nSize; ++ i) {
				JSONObject jitem = (JSONObject) itemList.get(i);
				GoodsInfo item = parseItem(jitem, saleItem.gameName, saleItem.categoryName);
				if (item != null) {
					// parseItem always builds an ExtraGoodsInfo, so this cast holds.
					items.add((ExtraGoodsInfo) item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Fills the shared fields through MallItemParser, then the extra fields, most with a default
	 * for an absent key. For example, a missing finish_unit_name becomes "小时" and a missing
	 * finish_measure_qty becomes "1".
	 */
	public static GoodsInfo parseItem(JSONObject jitem, String game, String category) {
		ExtraGoodsInfo item = new ExtraGoodsInfo();
		MallItemParser.parse(jitem, game, category, item);
		
		item.finish = JsonUtil.getString(jitem, "finish", "");
		item.setFinishUnitName(JsonUtil.getString(jitem, "finish_unit_name", "小时"));
		item.setFinishMeasureQty(JsonUtil.getString(jitem, "finish_measure_qty", "1"));
		item.ddEndTime = JsonUtil.getString(jitem, "dd_end_time");
		
		// 装备
		item.zbType = JsonUtil.getString(jitem, "zbtype", "");
		item.zbLevel = JsonUtil.getString(jitem, "zblevel", "");
		item.needRoleLevel = JsonUtil.getString(jitem, "needrolelevel", "");
		item.zhiYe = JsonUtil.getString(jitem, "zhiye", "");
		item.sellerZhenying = JsonUtil.getString(jitem, "seller_zhenying", "");
		item.content = JsonUtil.getString(jitem, "content", "");
		item.require = JsonUtil.getString(jitem, "require", "");
		item.taocanId = JsonUtil.getString(jitem, "taocan_id", "");
		item.taocanTitle = JsonUtil.getString(jitem, "taocan_title", "");
		item.nbHero = JsonUtil.getString(jitem, "nb_hero", "");
		return item;
	}

	@Override
	protected void clear() {
		items.clear();
	}

	@Override
	protected String buildUrl() {
		// The base URL comes from ApiClient.httpsBaseUrl, followed by a fixed path.
		return String.format("%s/mall/index.php/product/dd_list",
				ApiClient.httpsBaseUrl);
	}

	@Override
	protected ParamList buildParams() {
		ParamList params = new ParamList();
		params.addParam("category", saleItem.categoryName);
		params.addParam("game", role.game);
		// Optional values are added only when non-empty, so the server never receives a blank
		// item, sorttype or taocan_id.
		if (itemCode.length() > 0) {
			params.addParam("item", itemCode);
		}
		if (sortType != null && sortType.length() > 0) {
			params.addParam("sorttype", sortType);
		}
		if (taocanId.length() > 0) {
			params.addParam("taocan_id", taocanId);
		}
		
		// Filters are added after the fixed parameters.
		addFilters(params);
		
		return params;
	}
	
	protected void addFilters(ParamList params) {
		// Each flag is on only when the saleItem param is exactly "1"; an absent param defaults to
		// "" and counts as off.
		boolean showZBType = saleItem.getParam("showZBType", "").equals("1");
		boolean showZhiYe = saleItem.getParam("showZhiYe", "").equals("1");
		
		if (showZBType) {
			params.addParam("zbtype", role.equipment);
		}
		if (showZhiYe) {
			params.addParam("zhiye", role.profession);
		}
		
		// Faction is sent only when the live manager's config for this game reports hasZhenYing.
		if( GameApp.getLiveRoomManager(null).findGame(saleItem.gameName).hasZhenYing()) {
			params.addParam("seller_zhenying", role.faction);
		}
		
		if (role != null) {
			// Region is sent whenever role is present.
			params.addParam("seller_region", role.region);
		}
	}

	@Override
	protected int getRequestType() {
		return 0;
	}

	@Override
	protected boolean needLogin() {
		// Reports that no login is needed for this request.
		return false;
	}
}
