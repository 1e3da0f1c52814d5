/*
 * Reads the "items_discount" array of a JSON object into DiscountItem entries sorted by discAmount
 * ascending, and writes a list of them back to a JSON array string. parse builds the JSONObject
 * and passes it to parseObject. Both return null when the key is missing, is JSON null, or the
 * JSON cannot be read.
 */
package com.telralor.game.master.mallitems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.telralor.game.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountList2 {
	public static class DiscountItem {
		public int discAmount;
		public int buyDiscount;
	}
	
	public boolean loaded = false;
	ArrayList<DiscountItem> items = new ArrayList<DiscountItem>();
	
	public ArrayList<DiscountItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<DiscountItem> items) {
		this.items = items;
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Out-of-range indexes, negatives included, return null instead of throwing.
	 */
	public DiscountItem getItem(int idx) {
		if (idx < 0 || idx >= getItemCount()) {
			return null;
		}			
		return items.get(idx);
	}
	
	public static DiscountList2 parse(String json) {
		DiscountList2 data = null;
		try {
			JSONObject jobj = new JSONObject(json);
			data = parseObject(jobj);
		} catch (JSONException e) {

		}
		
		return data;
	}
	
	public static DiscountList2 parseObject(JSONObject jobj) {
		DiscountList2 data = null;
		
		try {
			do {
				Object obj = jobj.opt("items_discount");
				// break leaves the single-pass do-while with data still null, so no list object is
				// created.
				if (obj == null || obj == JSONObject.NULL) {
					data = null;
					break;
				}
				
				data = new DiscountList2();
				data.loaded = false;
				
				JSONArray items = (JSONArray)obj;
				int size = items.length();
				for (int index = 0; index < size; ++index) {
					JSONObject jsub = (JSONObject)items.get(index);
					DiscountItem item = new DiscountItem();
					item.discAmount = JsonUtil.getInt(jsub, "disc_amount");
					item.buyDiscount = JsonUtil.getInt(jsub, "buy_discount");
					
					data.items.add(item);
				}
				data.sortItems(data.items);

			} while (false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
	
	public void clearItems() {
		items.clear();
	}
	
	/**
	 * Sorts the given list in place by discAmount. For example, amounts 200, 50, 100 become 50,
	 * 100, 200.
	 */
	public void sortItems(List<DiscountItem> srcItems) {
		if (srcItems.size() != 0) {
			// 按折扣金额升序
			Collections.sort(srcItems, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					DiscountItem item1 = (DiscountItem) o1;
					DiscountItem item2 = (DiscountItem) o2;

					return item1.discAmount - item2.discAmount;
				}
			});
		}
	}

	public String toJsonString(List<DiscountItem> srcItems) {
		int count = srcItems.size();
		// Empty input gives "" rather than "[]".
		if (count == 0) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append('[');
		
		for (int index = 0; index < count; ++index) {
			if (index != 0) {
				builder.append(',');
			}
			
			DiscountItem info = srcItems.get(index);
			// Both values are written as bare JSON numbers, unlike DepositList, which quotes its
			// values.
			builder.append("{\"disc_amount\":" + info.discAmount);
			builder.append(",\"buy_discount\":" + info.buyDiscount);
			
			builder.append('}');
		}

		builder.append(']');
		
		return builder.toString();
	}
	
}
