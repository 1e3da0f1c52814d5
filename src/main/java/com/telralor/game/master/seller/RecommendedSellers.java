/*
 * Requests the recommended sellers for one game and sale type and hands the caller a parsed list,
 * through a lazily created singleton that keeps no state between calls. loadSellers builds a
 * NetRequest whose listener forwards isActive to the caller. On transport success it runs
 * parseSellers, which turns each JSON item with a seller id into a LocalSellerInfo.
 */
package com.telralor.game.master.seller;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedSellers {
	private static RecommendedSellers instance = null;

	public static RecommendedSellers getInstance() {
		if (instance == null) {
			instance = new RecommendedSellers();
		}

		return instance;
	}

	private RecommendedSellers() {
	}

	public interface SellerListCallback {
		boolean isActive();
		void onResult(boolean success, ArrayList<LocalSellerInfo> sellers);
	}

	private String buildUrl() {
		return String.format("%s/mall/index.php/shop/list_recommend_seller", ApiClient.httpsBaseUrl);
	}

	public void loadSellers(String gameName, SaleItem.SaleType saleType, SellerListCallback callback) {
		NetRequest request = new NetRequest(buildUrl(), false, 0);
		request.addParam("game", gameName);
		// Only SaleType_DD is sent as type 1; every other sale type, and null, is sent as 0.
		if (saleType == SaleItem.SaleType.SaleType_DD) {
			request.addParam("type", "1");
		} else {
			request.addParam("type", "0");
		}

		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return callback.isActive();
			}

			@Override
			public void onCallback(Object param, String result, boolean ok) {
				if (!ok) {
					callback.onResult(false, null);
					return;
				}

				ArrayList<LocalSellerInfo> recommended = new ArrayList<LocalSellerInfo>();
				ok = parseSellers(result, recommended);
				if (!ok) {
					recommended = null;
				}

				callback.onResult(ok, recommended);
			}
		});

		request.send();
	}

	/**
	 * Appends to the caller's list. Success needs valid JSON and ResponseUtil.isSuccess. A missing
	 * items array after a success reply throws and turns the result false, and loadSellers then
	 * discards any sellers already added.
	 */
	private boolean parseSellers(String json, ArrayList<LocalSellerInfo> sellers) {
		boolean success = false;

		try {
			JSONObject jsonObject = new JSONObject(json);
			success = ResponseUtil.isSuccess(jsonObject, json);
			if (success) {
				JSONArray items = jsonObject.getJSONArray("items");
				int count = items.length();
				for (int i = 0; i < count; ++i) {
					JSONObject info = (JSONObject)items.get(i);
					LocalSellerInfo seller = parseSeller(info);
					if (seller != null) {
						sellers.add(seller);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Items with a missing or empty seller_uuid are skipped; the other fields default to empty
	 * strings.
	 */
	private LocalSellerInfo parseSeller(JSONObject jsonObject) {
		String sellerUuid = JsonUtil.getString(jsonObject, "seller_uuid", "");
		if (sellerUuid.length() == 0) {
			return null;
		}

		LocalSellerInfo info = new LocalSellerInfo();
		info.uuid = sellerUuid;
		info.webName = JsonUtil.getString(jsonObject, "webname", "");
		info.credit = JsonUtil.getString(jsonObject, "credit", "");
		info.orderSuccess = JsonUtil.getString(jsonObject, "order_success", "");
		info.orderCancel = JsonUtil.getString(jsonObject, "order_cancel", "");
		return info;
	}

}
