/*
 * Loads the products of one seller through the list loader base class. buildUrl and buildParams
 * describe the request, and parseResponse turns each returned item into a GoodsInfo. createProduct
 * picks the parser from the sale type and category type, and fillDefaults copies the current
 * seller's details into seller fields left empty. The seller must be set first, because both
 * building and parsing read it. Results are unpaged and are appended on every parse until clear is
 * called.
 */
package com.telralor.game.master.mallitems;

import java.util.ArrayList;

import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.cdkey.ProductCdkeyList;
import com.telralor.game.master.jblist.JbProductList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.product.ItemList;
import com.telralor.game.master.product.TradeListRequest;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 卖家商品
 *
 */
public class SellerProductList extends BaseListLoader {
	
	// request params
	LocalSellerInfo seller;
	private ArrayList<GoodsInfo> products = new ArrayList<GoodsInfo>();

	private String game = "";
	/**
	 * When false, the request sends an empty seller_zhenying and no seller_server instead of the
	 * role's faction and server.
	 */
	private boolean withSellerInfo = true;
	
	@Override
	public Object getItem(int location) {
		return getProduct(location);
	}

	public void setGame(String game) {
		this.game = game;
	}
	
	public void setSeller(LocalSellerInfo seller) {
		this.seller = seller;
	}

	public void setWithSellerInfo(boolean withSellerInfo) {
		this.withSellerInfo = withSellerInfo;
	}
	
	@Override
	public int getCount() {
		return products.size();
	}

	public GoodsInfo getProduct(int index) {
		return products.get(index);
	}

	@Override
	public void clear() {
		products.clear();
	}

	@Override
	public boolean parseResponse(JSONObject jobj, String json) {
		try {
			if (jobj == null) {
				jobj = new JSONObject(json);
			}
			
			// A response that fails the success check returns false and leaves the list unchanged.
			if (!ResponseUtil.isSuccess(jobj, json)) {
				return false;
			}
			
			JSONArray jarr = jobj.getJSONArray("items");
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject sub = (JSONObject) jarr.get(i);
				String subGame = JsonUtil.getString(sub, "game");
				String category = JsonUtil.getString(sub, "category");
				GoodsInfo info = createProduct(sub, subGame, category);
				fillDefaults(info);
				if (info != null) {
					products.add(info);
				}
			}

		} catch (JSONException e) {
			// The exception is logged and the method still returns true, keeping any products
			// added before the failure.
			e.printStackTrace();
		}
		
		return true;
	}	

	// 商品未带卖家信息时，用当前卖家的信息补全
	private void fillDefaults(GoodsInfo product) {
		// Each seller field is replaced only when it is empty, so values from the response take
		// precedence over the local seller.
		if (product.sellerName.length() == 0) {
			product.sellerName = this.seller.webName;
		}
		if (product.sellerUuid.length() == 0) {
			product.sellerUuid = this.seller.uuid;
		}
		if (product.sellerRole.length() == 0) {
			product.sellerRole = this.seller.role;
		}
		
		if (product.sellerLevel.length() == 0) {
			product.sellerLevel = this.seller.level;
		}
		if (product.sellerCountry.length() == 0) {
			product.sellerCountry = this.seller.country;
		}
	}
	

	@Override
	public String buildUrl() {
		return String.format("%s/mall/index.php/product/list_seller_product", ApiClient.httpsBaseUrl);
	}

	@Override
	public ParamList buildParams() {
		ParamList params = new ParamList();
		
		params.addParam("seller_uuid", seller.uuid);
		
		params.addParam("game", game);

		if (withSellerInfo) {
			// If seller info is requested but there is no role, neither faction nor server is
			// sent.
			if (role != null) {
				params.addParam("seller_zhenying", role.faction);
				params.addParam("seller_server", role.server);
			}
		} else {		
			params.addParam("seller_zhenying", "");
		}

		appendParams(params);
		
		return params;
	}
	
	/**
	 * A hook called last in buildParams, so subclasses can add parameters after the base ones.
	 */
	protected void appendParams(ParamList params) {
		
	}
	
	@Override
	public boolean isPaged() {
		// The whole list comes back in one response, and getPageSize returns 0 to match.
		return false;
	}
	
	@Override
	public int getPageSize() {
		return 0;
	}

	public static GoodsInfo createProduct(JSONObject jobjSub, String subGame, String category) {
		SaleItem.SaleType saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(jobjSub, "sale_type", SaleItem.SaleType.SaleType_Normal.ordinal()));
		CategoryType cat = CategoryType.forId(JsonUtil.getInt(jobjSub, "category_type", 0));
		// The DD sale type is checked before the category, so a DD item in a charge or server
		// category still goes to TradeListRequest. Anything that is not DD, charge or server falls
		// through to ItemList.
		if (saleType == SaleItem.SaleType.SaleType_DD) {
			return TradeListRequest.parseItem(jobjSub, subGame, category);
		} else if (cat.type == CategoryType.TYPE_CHARGE) {
			return JbProductList.parseItem(jobjSub, subGame, category);
		} else if (cat.type == CategoryType.TYPE_SERVER) {
			return ProductCdkeyList.parseItem(jobjSub, subGame, category);
		} else {
			return ItemList.parseItem(jobjSub, subGame, category);
		}
	}
}
