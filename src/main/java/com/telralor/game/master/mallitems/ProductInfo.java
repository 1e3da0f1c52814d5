/*
 * Holds one mall product as read from a JSON object: classification codes, texts, price and stock
 * figures, seller location, bundle, deposit, sale window, purchase limits and discount. The static
 * parse assigns the fields from their JSON keys, using defaults for absent keys. It then attaches
 * the "dditems" sub-items and the discount fields through two private helpers. Sub-items live in a
 * list that is created on first use and can be reached by index or by pid. getFinishText combines
 * finish with its unit name and measure quantity through ResponseUtil.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.GameApp;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	public int category = 0;
	public int categoryType = 0;
	public int tradeType = 0; // 交易类型
	/**
	 * This value stands only until parse, which replaces it with the decoded sale_type.
	 */
	public SaleItem.SaleType saleType = SaleItem.SaleType.SaleType_Normal; // 出售方式
	
	public int state = 0; // 状态
	public int ddType = 0; // 代打类型

	public String title = ""; // 货物标题
	public String content; // 商品货物内容
	public String requirement = ""; // 说明要求
	public String promise = ""; // 出售承诺

	/**
	 * unitPrice, unitQty and stock arrive as JSON strings and are converted through
	 * MoneyUtil.toFloat.
	 */
	public float unitPrice = 0.0f; // 单价
	public float unitQty = 0.0f; // 单量
	/**
	 * Starts at 1, but parse overwrites it from minqty and passes 0 as the default for an absent
	 * key.
	 */
	public int minQty = 1; // 最小可交易数量
	public float stock = 0.0f; // 库存
	public int saleQty; // 已售出数量

	public String remark = "";

	public String equivPrice = ""; // 均价
	public String unitName = ""; // 货物单位
	public String measureQty = ""; // 计量数量
	public String unitName2 = ""; // 货物单位
	public String finishMeasureQty = "";
	public String finishUnitName = "";
	public int finish = 0;

	// 宝物道具
	public String tag = "";
	public String memo = "";
	public String equipLevel = ""; // 宝物等级
	public String equipLimit = ""; // 佩戴限制
	public String equipPlace = ""; // 宝物部位
	public String requiredRoleLevel = ""; // 要求的角色等级

	public String sellerFaction = ""; // 卖家阵营
	public String sellerServer = ""; // 卖家服务器
	public String sellerRegion = ""; // 卖家大区
	public String sellerOs = ""; // 卖家系统
	public String game = ""; // 商品所属游戏
	public String gameName = "";
	public String heroCount = ""; // 英雄数量

	// 套餐
	public String bundleId = ""; // 套餐id
	public String bundleTitle = ""; // 套餐标题

	public int depositNoStock = 0;
	public int depositComplete = 0;
	public int depositDdSafe = 0;

	public String createDate = "";
	public String saleStartTime = ""; // 开始销售时间
	public String saleEndTime = ""; // 结束销售时间

	public boolean limited = false;
	public int limitOrderCount = 0;
	public int limitQty = 0;

	// 特价
	public int discountType = 0;
	public float discountOriginalPrice = 0;
	
	/**
	 * Stays null until the first addSubItem, so the readers below handle the null case themselves.
	 */
	private ArrayList<GoodsInfo.CustomEquipGoods.CustomEquipItem> subItems;
	
	public void addSubItem(GoodsInfo.CustomEquipGoods.CustomEquipItem item) {
		if (subItems == null) {
			subItems = new ArrayList<GoodsInfo.CustomEquipGoods.CustomEquipItem>();
		}
		subItems.add(item);
	}
	
	public int getSubItemCount() {
		return (subItems == null) ? 0 : subItems.size();
	}
	
	/**
	 * Returns null when no sub-item was ever added. Otherwise an out-of-range index throws.
	 */
	public GoodsInfo.CustomEquipGoods.CustomEquipItem getSubItem(int index) {
		return (subItems == null) ? null : subItems.get(index);
	}
	
	/**
	 * Scans the list and returns the first sub-item whose pid equals itemPid. Returns null when
	 * none matches or the list was never created.
	 */
	public GoodsInfo.CustomEquipGoods.CustomEquipItem findSubItem(String itemPid) {
		if (subItems != null) {
			for (int i = 0; i < subItems.size(); ++i) {
				GoodsInfo.CustomEquipGoods.CustomEquipItem subItem = subItems.get(i);
				if (subItem.pid.equals(itemPid)) {
					return subItem;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	

	static public ProductInfo parse(JSONObject jobj) {
		ProductInfo data = new ProductInfo();

		ProductInfo info = data;

		info.category = JsonUtil.getInt(jobj, "category");
		info.categoryType = JsonUtil.getInt(jobj, "category_type", 0);
		info.tradeType = JsonUtil.getInt(jobj, "trade_type", 0);
		
		// An absent sale_type feeds the ordinal of SaleType_Normal to fromCode.
		info.saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(jobj, "sale_type", SaleItem.SaleType.SaleType_Normal.ordinal()));
		
		info.state = JsonUtil.getInt(jobj, "state", 0);
		info.ddType = JsonUtil.getInt(jobj, "ddtype", 0);

		info.title = JsonUtil.getString(jobj, "title", "");
		info.content = JsonUtil.getString(jobj, "content", "");
		info.promise = JsonUtil.getString(jobj, "promise", "");
		info.requirement = JsonUtil.getString(jobj, "require", "");

		info.unitPrice = MoneyUtil.toFloat(JsonUtil.getString(jobj, "unit_price", ""));
		info.unitQty = MoneyUtil.toFloat(JsonUtil.getString(jobj, "unit_qty", ""));
		info.minQty = JsonUtil.getInt(jobj, "minqty", 0);
		info.stock = MoneyUtil.toFloat(JsonUtil.getString(jobj, "stock", ""));
		info.saleQty = JsonUtil.getInt(jobj, "sale_qty", 0);
		info.remark = JsonUtil.getString(jobj, "", "");

		info.unitName = JsonUtil.getString(jobj, "unit_name", "");
		info.unitName2 = JsonUtil.getString(jobj, "unit_name2", "");
		
		info.equivPrice = JsonUtil.getString(jobj, "equiv_price", "");
		// measure_qty falls back to "0" here, while finish_measure_qty below falls back to "1".
		info.measureQty = JsonUtil.getString(jobj, "measure_qty", "0");
		
		info.finishUnitName = JsonUtil.getString(jobj, "finish_unit_name", "");
		if (info.finishUnitName.length() == 0) {
			info.finishUnitName = "";
		}
		info.finishMeasureQty =  JsonUtil.getString(jobj, "finish_measure_qty", "1");
		if (info.finishMeasureQty.length() == 0) {
			info.finishMeasureQty = "";
		}
		
		info.finish = JsonUtil.getInt(jobj, "finish", 0);

		info.memo = JsonUtil.getString(jobj, "", "");
		
		info.equipLevel = JsonUtil.getString(jobj, "zblevel", "");
		info.equipLimit = JsonUtil.getString(jobj, "zblimit", "");
		info.equipPlace = JsonUtil.getString(jobj, "zbplace", "");

		info.requiredRoleLevel = JsonUtil.getString(jobj, "needrolelevel", "");

		info.tag = JsonUtil.getString(jobj, "", "");

		info.sellerFaction = JsonUtil.getString(jobj, "seller_zhenying", "");
		info.sellerServer = JsonUtil.getString(jobj, "seller_server", "");
		info.sellerRegion = JsonUtil.getString(jobj, "seller_region", "");
		info.sellerOs = JsonUtil.getString(jobj, "seller_game_os", "");
		info.game = JsonUtil.getString(jobj, "game", "");
		// gameName is not read from JSON. It is derived from the game code through the live room
		// manager's resolveUrl.
		info.gameName = GameApp.getLiveRoomManager(null).resolveUrl(info.game);

		info.heroCount = JsonUtil.getString(jobj, "nb_hero", "");

		// These two reads use the two-argument getString, with no explicit default.
		info.bundleId = JsonUtil.getString(jobj, "taocan_id");
		info.bundleTitle = JsonUtil.getString(jobj, "taocan_title");

		info.depositNoStock = JsonUtil.getInt(jobj, "deposit_nostock", 0);
		info.depositComplete = JsonUtil.getInt(jobj, "deposit_complete", 0);
		info.depositDdSafe = JsonUtil.getInt(jobj, "deposit_ddsafe", 0);

		info.createDate = JsonUtil.getString(jobj, "createdate", "");
		// "HH:mm:ss" 截为 "HH:mm"
		info.saleStartTime = JsonUtil.getString(jobj, "sale_starttime", "08:00");
		// Only an eight-character value is cut to its first five characters, so the five-character
		// defaults and values of any other length are kept unchanged.
		if (info.saleStartTime.length() == 8) {
			info.saleStartTime = info.saleStartTime.substring(0, 5);
		}
		info.saleEndTime = JsonUtil.getString(jobj, "sale_endtime", "21:59");
		if (info.saleEndTime.length() == 8) {
			info.saleEndTime = info.saleEndTime.substring(0, 5);
		}
		
		// Any non-zero islimit marks the product as limited.
		info.limited = (JsonUtil.getInt(jobj, "islimit", 0) != 0);
		info.limitOrderCount = JsonUtil.getInt(jobj, "limit_order_count", 0);
		info.limitQty = JsonUtil.getInt(jobj, "limit_qty", 0);
		
		// Sub-items are attached before the discount fields. The two helpers write separate
		// fields.
		parseSubItems(info, jobj);
		parseDiscount(info, jobj);

		return info;
	}
	
	/**
	 * discount_original_price is read as a string and converted by MoneyUtil.toFloat. discountType
	 * defaults to 0.
	 */
	private static void parseDiscount(ProductInfo product, JSONObject jsonObject) {
		product.discountType = JsonUtil.getInt(jsonObject, "discount_type", 0);
		product.discountOriginalPrice = MoneyUtil.toFloat(JsonUtil.getString(jsonObject, "discount_original_price"));
	}
	
	// 解析 dditems 子项列表
	private static void parseSubItems(ProductInfo product, JSONObject jsonObject) {
		// A JSONException is logged and not rethrown. Sub-items added before the failing element
		// stay on the product, and parse still continues to the discount fields.
		try {
			Object objItems = jsonObject.opt("dditems");
			if (objItems != null && objItems != JSONObject.NULL) {
				JSONArray jaItems = (JSONArray)objItems;
				for (int index = 0; index < jaItems.length(); ++index) {
					JSONObject jaItem = (JSONObject)jaItems.get(index);
					
					GoodsInfo.CustomEquipGoods.CustomEquipItem item = new GoodsInfo.CustomEquipGoods.CustomEquipItem();
					item.pid = JsonUtil.getString(jaItem, "pid", "");
					item.pidTitle = JsonUtil.getString(jaItem, "pid_title", "");
					item.price = JsonUtil.getString(jaItem, "price", "");
					item.iphonePrice = JsonUtil.getString(jaItem, "iphone_price", "");
					item.finish = JsonUtil.getString(jaItem, "finish", "");
					
					// A flag is true only for the exact string "1". Any other value, or an absent
					// key, gives false.
					item.isMultiQty = JsonUtil.getString(jaItem, "is_multi_qty", "").equals("1");
					item.minQty = JsonUtil.getString(jaItem, "minqty", "");
					item.maxQty = JsonUtil.getString(jaItem, "maxqty", "");
					
					item.isProbability = JsonUtil.getString(jaItem, "isprobability", "").equals("1");
					// Success and failure prices are read only for probability items. Other items
					// keep the item's own initial values.
					if (item.isProbability) {
						item.successPrice = JsonUtil.getString(jaItem, "gl_success_price", "0");
						item.failPrice = JsonUtil.getString(jaItem, "gl_fail_price", "0");
					}
					
					item.unitName = JsonUtil.getString(jaItem, "unit_name", "");

					// Finish unit and measure go through setters on the item, with "1" as the
					// measure default, the same as the product-level read.
					item.setFinishUnitName(JsonUtil.getString(jaItem, "finish_unit_name", ""));
					item.setFinishMeasureQty(JsonUtil.getString(jaItem, "finish_measure_qty", "1"));
					
					product.addSubItem(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	public int getFinish() {
		return this.finish;
	}

	// 完成数量（带单位）
	public String getFinishText() {
		return ResponseUtil.formatFinish(this.finish, this.finishUnitName, this.finishMeasureQty);
	}
}
