/*
 * Holds tiered deposit rules read from an "items_deposit" JSON array and writes a list of them
 * back out as a JSON array string. parse pulls out the array and hands it to parseArray, which
 * turns each element into a DepositTier and sorts the list by minAmount ascending, so callers walk
 * tiers in increasing order. Both parsers return null instead of a partial list when the JSON
 * cannot be read.
 */
package com.telralor.game.master.mallitems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositList {
	/**
	 * One tier: the minimum order amount from min_buy_amount, plus the extra deposit and extra fee
	 * that go with it.
	 */
	public static class DepositTier {
		// 订货金额区间
		public int minAmount;
		public int extraDeposit;
		public float extraFee;
	}
	
	public boolean loaded = false;
	
	/**
	 * getDeposits returns this list itself and setDeposits stores the caller's list, so the caller
	 * and this object share one list instance.
	 */
	ArrayList<DepositTier> deposits = new ArrayList<DepositTier>();
	
	public ArrayList<DepositTier> getDeposits() {
		return deposits;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size-1. DiscountList2.getItem
	 * returns null in that case instead.
	 */
	public DepositTier getDeposit(int index) {
		return deposits.get(index);
	}
	
	public void setDeposits(ArrayList<DepositTier> deposits) {
		this.deposits = deposits;
	}
	
	public int getDepositCount() {
		return deposits.size();
	}
	
	public static DepositList parse(String json) {
		DepositList data = null;
		try {
			JSONObject jobj = new JSONObject(json);
			Object obj = jobj.opt("items_deposit");
			// A missing key or an explicit JSON null gives null, not an empty list. Malformed JSON
			// text is caught below and also gives null.
			if (obj == null || obj == JSONObject.NULL) {
				data =  null;
			} else {
				data = parseArray((JSONArray)obj);
			}
		} catch (JSONException e) {

		}
		
		return data;
	}
	
	public static DepositList parseArray(JSONArray arrayObj) {
		DepositList data = null;
		
		try {
			do {
				data = new DepositList();
				data.loaded = false;
				
				int size = arrayObj.length();
				for (int index = 0; index < size; ++index) {
					JSONObject jsub = (JSONObject)arrayObj.get(index);
					DepositTier item = new DepositTier();
					item.minAmount = JsonUtil.getInt(jsub, "min_buy_amount");
					item.extraDeposit = JsonUtil.getInt(jsub, "buy_extra_deposit");
					item.extraFee = JsonUtil.getFloat(jsub, "add_extra_fee");
					
					data.addDeposit(item);
				}
				data.sortDeposits(data.deposits);

			} while (false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
	
	private void addDeposit(DepositTier info) {
		if (info != null) {
			deposits.add(info);
		}
	}
	
	public void clearDeposits() {
		deposits.clear();
	}
	
	/**
	 * Sorts the list it is given in place, which need not be this object's own list. Example:
	 * minAmount 500, 100, 300 becomes 100, 300, 500. Collections.sort is stable, so equal amounts
	 * keep their parse order.
	 */
	public void sortDeposits(List<DepositTier> srcDeposits) {
		if (srcDeposits.size() != 0) {
			// 按最低订货金额升序
			Collections.sort(srcDeposits, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					DepositTier t1 = (DepositTier) o1;
					DepositTier t2 = (DepositTier) o2;

					return t1.minAmount - t2.minAmount;
				}
			});
		}
	}

	public String toJsonString(List<DepositTier> srcDeposits) {
		int count = srcDeposits.size();
		// An empty list gives an empty string, not "[]".
		if (count == 0) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append('[');
		
		for (int index = 0; index < count; ++index) {
			if (index != 0) {
				builder.append(',');
			}
			
			DepositTier info = srcDeposits.get(index);
			
			builder.append("{");
			// All three values are written as quoted JSON strings, in the key order
			// buy_extra_deposit, min_buy_amount, add_extra_fee.
			builder.append("\"buy_extra_deposit\":\"" + info.extraDeposit + "\"");
			builder.append(",\"min_buy_amount\":\"" + info.minAmount + "\"");
			builder.append(",\"add_extra_fee\":\"" + MoneyUtil.formatMoney(info.extraFee, false) + "\"");				
			builder.append('}');
		}

		builder.append(']');
		
		return builder.toString();
	}
	
}
