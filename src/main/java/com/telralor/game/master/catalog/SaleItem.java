/*
 * Models one sellable category in the game's home catalog and builds a tree of them from JSON.
 * HomeCatalog hands the top-level groups array to parseGroups, which calls parseItem for each
 * entry. parseItem fills the item's fields, recurses into its own "groups" with itself as parent,
 * and registers the finished item in the catalog by category name. Most remaining methods read
 * string flags from the Param object, falling back to a default when the key or the whole object
 * is missing.
 */
package com.telralor.game.master.catalog;

import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleItem {

	public static final String SHOW_CONTENT = "showContent";
	public static final String SHOW_REQUIRE = "showRequire";
	public static final String SHOW_PROMISE = "showPromise";
	public static final String SHOW_TIANFU = "showTianfu";
	public static final String SHOW_ZHI_YE = "showZhiYe";
	public static final String SHOW_ZB_PLACE = "showZBPlace";
	public static final String SHOW_ZB_LEVEL = "showZBLevel";
	public static final String SHOW_ZB_TYPE = "showZBType";
	public static final String SHOW_ZB_LIMIT = "showZBLimit";
	public static final String MALL_SELL = "mallSell";

	public String gameName;
	public String categoryName;
	/**
	 * Holds MoneyUtil.toInt of the top-level ancestor's "category" string, not this item's own,
	 * because parseItem passes that string down through every nested level.
	 */
	public int categoryId;
	/**
	 * The parent item's category name; null for items directly under the catalog root.
	 */
	public String groupKey;
	public CategoryType categoryType;
	public SaleType saleType;
	public String uiFunc;
	public String uiStyle;
	public String mallFunc;
	public String prefix;
	public String imageUrl;

	public KeyValueStore param;
	public KeyValueStore inputUi;
	public KeyValueStore defaultParams;

	private boolean enabled = true;

	// title 二次赋值
	public String title = "";
	/**
	 * Created only when a non-empty group is attached, so null means no children.
	 */
	private ArrayList<ItemGroup> groups;
	private ArrayList<Combo> combos;

	public static class Combo {
		public String id = "";
		public String title = "";
	}

	public enum SaleType {
		SaleType_Normal,
		SaleType_DD,
		SaleType_CDKey,
		SaleType_Acc,
		SaleType_ModelMatch,
		SaleType_Unkonwn;

		/**
		 * Codes 0 to 4 follow declaration order; any other code yields SaleType_Unkonwn.
		 */
		public static SaleType fromCode(int code) {
			switch (code) {
			case 0:
				return SaleType_Normal;
			case 1:
				return SaleType_DD;
			case 2:
				return SaleType_CDKey;
			case 3:
				return SaleType_Acc;
			case 4:
				return SaleType_ModelMatch;
			default:
				return SaleType_Unkonwn;
			}
		}
	}

	/**
	 * For a mobile game and image "a.png" this gives
	 * "<staticBaseUrl>/json/image/game_home/mobile_games/a.png". gameName must already be set.
	 */
	private void buildImageUrl(String imageName) {
		String type = "client_games";
		if (GameConfig.isMobileGame(this.gameName)) {
			type = "mobile_games";
		}

		this.imageUrl = String.format("%s/json/image/game_home/%s/%s",
				ApiClient.staticBaseUrl, type, imageName);
	}

	public int getGroupCount() {
		if (this.groups == null) {
			return 0;
		} else {
			return this.groups.size();
		}
	}

	public ItemGroup getGroup(int index) {
		int cnt = this.getGroupCount();
		return index >= 0 && index < cnt ? this.groups.get(index) : null;
	}

	/**
	 * Groups left empty after filtering are not attached to the parent. A group without "items"
	 * ends the loop, so later groups in the array are not read.
	 */
	public static void parseGroups(GameConfig game, HomeCatalog catalog, SaleItem parent, JSONArray groups, String disableCategory) {
		String cateName = parent == null ? "" : parent.categoryName;
		try {
			for (int i = 0; i < groups.length(); ++i) {
				JSONObject group = (JSONObject)groups.get(i);
				ItemGroup grp = new ItemGroup(parent, i);
				grp.title = JsonUtil.getString(group, "title");
				grp.subtitle = JsonUtil.getString(group, "subtitle");
				JSONArray items = (JSONArray)group.opt("items");
				if (null == items) {
					return;
				}

				int cnt = items.length();
				for (int j = 0; j < cnt; ++j) {
					JSONObject item = (JSONObject)items.get(j);
					SaleItem saleItem = SaleItem.parseItem(game, catalog, item, cateName, disableCategory);
					if (saleItem != null) {
						grp.addItem(saleItem);
					}
				}

				if (parent != null && grp.getItemCount() > 0) {
					if (parent.groups == null) {
						parent.groups = new ArrayList<ItemGroup>();
					}

					parent.groups.add(grp);
				}
			}
		} catch (JSONException e) {
			ResponseUtil.log("[dxy]parse json group error, game : %s, category : %s", new Object[] { game.getCode(), cateName == null ? "" : cateName });
			e.printStackTrace();
		}
	}

	public static SaleItem parseItem(GameConfig game, HomeCatalog catalog, JSONObject item, String groupKey, String disableCategory) {
		String cateName = "";
		try {
			String minVersion = JsonUtil.getString(item, "min_ver", "");
			if (minVersion.length() > 0) {
				// 最小系版本判断
				if (ResponseUtil.compareVersion(minVersion, "1.0.0.1") > 0) {
					return null;
				}
			}

			// A missing category_type defaults to 0, which is general. An id outside the table,
			// such as 15, gives TYPE_NONE and drops the item.
			CategoryType categoryType = CategoryType.forId(JsonUtil.getInt(item, "category_type", CategoryType.TYPE_GENERAL));
			if (categoryType.type == CategoryType.TYPE_NONE) {
				return null;
			}

			cateName = JsonUtil.getString(item, "category");
			// disableCategory is empty only at the top level, so each top-level item starts the
			// value that its whole subtree inherits.
			if (disableCategory.equals("")) {
				disableCategory = cateName;
			}

			SaleItem saleItem = new SaleItem();
			saleItem.categoryType = categoryType;
			saleItem.gameName = catalog.gameId;
			saleItem.categoryName = cateName;
			saleItem.groupKey = groupKey;
			saleItem.categoryId = MoneyUtil.toInt(disableCategory);
			saleItem.saleType = SaleType.fromCode(JsonUtil.getInt(item, "sale_type", SaleType.SaleType_Normal.ordinal()));
			saleItem.title = JsonUtil.getString(item, "title");
			saleItem.prefix = JsonUtil.getString(item, "prefix");
			// Boosting sale items without their own prefix get the default "代练".
			if (saleItem.saleType == SaleType.SaleType_DD && saleItem.prefix.length() == 0) {
				saleItem.prefix = "代练";
			}

			// Runs after gameName is set, which buildImageUrl reads to choose the mobile or client
			// path.
			saleItem.buildImageUrl(JsonUtil.getString(item, "image"));
			saleItem.uiFunc = JsonUtil.getString(item, "UI_func");
			saleItem.mallFunc = JsonUtil.getString(item, "Mall_func");
			saleItem.uiStyle = JsonUtil.getString(item, "UIStyle");

			Object node = item.opt("Param");
			if (node != null && node != JSONObject.NULL) {
				JSONObject parm = (JSONObject)node;
				saleItem.param = new KeyValueStore();
				saleItem.param.putAllFromJson(parm);
			}

			node = item.opt("InputUI");
			// A JSON array here is skipped, leaving inputUi null. Keys are sorted so that
			// index-based lookups follow that order.
			if ((node != null) && (node != JSONObject.NULL) && !node.getClass().equals(JSONArray.class)) {
				JSONObject parm = (JSONObject)node;
				saleItem.inputUi = new KeyValueStore();
				saleItem.inputUi.putAllFromJson(parm);
				saleItem.inputUi.sortKeys();
			}

			GameConfig.ProductPostMap productPostMap = game.getProductPost();
			if (productPostMap != null) {
				// Defaults come from the game's product post map by this item's own category name
				// and may stay null.
				saleItem.defaultParams = productPostMap.get(cateName);
			}

			node = item.opt("groups");
			if (node != null && node != JSONObject.NULL) {
				// Children are parsed and registered before this item, and they inherit
				// disableCategory rather than their own category.
				parseGroups(game, catalog, saleItem, (JSONArray)node, disableCategory);
			}

			node = item.opt("taocan");
			if (node != null && node != JSONObject.NULL) {
				saleItem.combos = new ArrayList<SaleItem.Combo>();
				JSONArray items = (JSONArray)node;
				for (int i = 0; i < items.length(); ++i) {
					JSONObject obj = (JSONObject)items.get(i);
					Combo cb = new Combo();
					cb.id = JsonUtil.getString(obj, "taocan_id");
					cb.title = JsonUtil.getString(obj, "taocan_title");
					saleItem.combos.add(cb);
				}
			}

			// Registered only after the full subtree is parsed. An exception earlier returns null,
			// and no entry is made for this item.
			catalog.addItem(cateName, saleItem);

			return saleItem;
		} catch (JSONException e) {
			ResponseUtil.log("[dxy]parse json group error, game : %s, category : %s", new Object[] { game.getCode(), cateName == null ? "" : cateName });
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Checks run in order: "DDSearch" in uiFunc gives 2, JBSelectItem or DDSelectItem gives 1,
	 * List2X or List3X in uiStyle gives 3, JBCustomSelect gives 4, and dd_taocan "1" gives 5;
	 * otherwise 0. For example, uiFunc "JBCustomSelect" with uiStyle "List3X" gives 3 because the
	 * style test comes first.
	 */
	public int getViewType() {
		if (this.uiFunc.indexOf("DDSearch") != -1) {
			return 2;
		} else if (!this.uiFunc.equals("JBSelectItem")
				&& !this.uiFunc.equals("DDSelectItem")) {
			if (this.uiStyle.indexOf("List2X") != -1
					|| this.uiStyle.indexOf("List3X") != -1) {
				return 3;
			} else if (this.uiFunc.equals("JBCustomSelect")) {
				return 4;
			} else {
				return getParam("dd_taocan", "0").equals("1") ? 5 : 0;
			}
		} else {
			return 1;
		}
	}

	public String getParam(String key, String defaultValue) {
		if (null != this.param) {
			return this.param.getOrDefault(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public String getInputLabel(int index) {
		// Indexes follow the key order set by sortKeys during parsing; no InputUI gives "".
		return this.inputUi == null ? "" : this.inputUi.keyAt(index);
	}

	public String getInputValue(int index) {
		return this.inputUi == null ? "" : this.inputUi.getValueAt(index, "");
	}

	public int getInputCount() {
		return this.inputUi == null ? 0 : this.inputUi.size();
	}

	public String getDefaultParam(String key, String defValue) {
		if (this.defaultParams != null) {
			return this.defaultParams.getOrDefault(key, defValue);
		} else {
			return defValue;
		}
	}

	public String getPrefix() {
		return this.prefix;
	}

	/**
	 * 代练搜索类型判断
	 */
	public boolean isDdSearch() {
		return this.uiFunc.indexOf("DDSearch") != -1;
	}

	/**
	 * 是否显示代练套餐
	 */
	public boolean isDdTaocan() {
		return this.getParam("dd_taocan", "0").equals("1");
	}

	/**
	 * 获得套餐数量
	 */
	public int getComboCount() {
		return this.combos == null ? 0 : this.combos.size();
	}

	public Combo getCombo(int index) {
		if (null != this.combos && index >= 0 && index < this.combos.size()) {
			return this.combos.get(index);
		} else {
			return null;
		}
	}

	/**
	 * 是否是代练的类型
	 */
	public boolean isDdSale() {
		return this.saleType == SaleType.SaleType_DD;
	}

	/**
	 * 该交易品类型是否支持多件出售
	 */
	public boolean isMultiQty() {
		// Any non-zero value counts, so "2" is true, unlike the checks below that require exactly
		// 1.
		int val = MoneyUtil.toInt(getParam("is_multi_qty", "0"));
		return (val == 0) ? false : true;
	}

	/**
	 * 是否代练的交易品需要安全
	 */
	public boolean isNeedDdSafe() {
		// Defaults to required when the key is absent.
		int val = MoneyUtil.toInt(this.getParam("needDDSafe", "1"));
		return val == 1;
	}

	/**
	 * 是否需要游戏截屏
	 */
	public boolean isNeedScreenshot() {
		int val = MoneyUtil.toInt(this.getParam("need_game_screenshot", "0"));
		return val == 1;
	}

	/**
	 * 是否是散件模式
	 */
	public boolean isNotSuiteMode() {
		return this.getParam("dd_suite_mode", "0").equals("0");
	}

	/**
	 * 获得出售产品最大数量
	 *
	 * @return 当返回Integer.MAX_VALUE代表没限制
	 */
	public int getMaxBuyQty() {
		int maxQty = MoneyUtil.toInt(this.getParam("max_buy_qty", "-1"));
		// An absent key or -1 means no limit and returns Integer.MAX_VALUE. Other values,
		// including 0, are returned as is.
		return (maxQty == -1) ? Integer.MAX_VALUE : maxQty;
	}

	/**
	 * 是否有规格属性
	 */
	public boolean hasMarkupRegion() {
		return this.getParam("have_markup_region", "0").equals("1");
	}

	/**
	 * 获得该交易品的量词
	 */
	public String getUnitName() {
		return this.getParam("unit_name", "");
	}

	public String getSecondUnitName() {
		String unitName = this.getParam("unit_name2", "");
		// Falls back to unit_name when unit_name2 is missing or empty.
		return unitName.equals("") ? this.getUnitName() : unitName;
	}

	/**
	 * 获得计量单位,是用来作为购买单位最小量
	 */
	public String getMeasureQty() {
		return this.getParam("measure_qty", "1");
	}

	public boolean isTypeNone() {
		return this.categoryType.type == CategoryType.TYPE_NONE;
	}

	public boolean isTypeCharge() {
		return this.categoryType.type == CategoryType.TYPE_CHARGE;
	}

	/**
	 * 是否是角色背包的交易
	 */
	public boolean isTypeCharacter() {
		return this.categoryType.type == CategoryType.TYPE_CHARACTER;
	}

	public boolean isTypeServer() {
		return this.categoryType.type == CategoryType.TYPE_SERVER;
	}

	/**
	 * 是否是账号交易
	 */
	public boolean isTypeAccount() {
		return this.categoryType.type == CategoryType.TYPE_ACCOUNT;
	}

	public boolean isTypePrice() {
		return this.categoryType.type == CategoryType.TYPE_PRICE;
	}

	public boolean isTypeService() {
		return this.categoryType.type == CategoryType.TYPE_SERVICE;
	}

	public CategoryType getCategoryType() {
		return this.categoryType;
	}

	/**
	 * 是否可编辑库存
	 */
	public boolean isEditStock() {
		return this.getParam("edit_stock", "1").equals("1");
	}

	/**
	 * 标题是否未锁定
	 */
	public boolean isTitleUnlocked() {
		// The product post default takes precedence over the item's Param. A null result means the
		// key is absent there, so the Param value or "0" decides.
		String val = getDefaultParam("lock_title", null);
		if (val == null) {
			val = getParam("lock_title", "0");
		}

		return val.equals("0");
	}

	public boolean isQtyUnlocked() {
		// Only the product post defaults are consulted here, not Param.
		return this.getDefaultParam("lock_qty", "0").equals("0");
	}

	public boolean isShowPicture() {
		return this.getParam("showPicture", "").equals("1");
	}

	/**
	 *	获得图片上限
	 */
	public int getMaxPictureCount() {
		int count = MoneyUtil.toInt(this.getParam("maxPictureCount", "1"));
		// Capped at 9, so "12" gives 9. There is no lower bound, so "0" gives 0.
		return count <= 9 ? count : 9;
	}
}
