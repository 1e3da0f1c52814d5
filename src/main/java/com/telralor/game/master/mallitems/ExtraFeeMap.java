/*
 * Groups the surcharge options of an "items" JSON array by their extra_type string, keeping one
 * list per type in the order the entries appear. parseObject skips entries with an empty type and
 * passes the rest to addItem, which creates a type's list the first time that type is seen.
 * Lookups by type return null or zero for unknown types. toJsonString writes one list back as a
 * JSON array, and computeQty turns a percentage into a whole-unit quantity.
 */
package com.telralor.game.master.mallitems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFeeMap {
	public static class ExtraFee {
		public String type; // 加急种类		
		public String code;
		
		public String title; // 显示名称
		public float extraPercent; // 溢价比例
		public float failCompensation; // 失败赔偿		
	}
	
	public static final String TYPE_UP_WINS = "upwins";
	public static final String TYPE_UP_SPEED = "upspeed";
	
	public boolean loaded = false;
	
	/**
	 * The key is the extra_type value. Each list holds entries in parse order and is not sorted
	 * here.
	 */
	HashMap<String, ArrayList<ExtraFee>> itemsByType = new HashMap<String, ArrayList<ExtraFee>>();
	
	public ArrayList<ExtraFee> getItemsByType(String type) {
		ArrayList<ExtraFee> subList = itemsByType.get(type);
		return subList;
	}
	
	/**
	 * Returns null when the type is unknown, but throws IndexOutOfBoundsException when the type
	 * exists and the index is out of range.
	 */
	public ExtraFee getItemByType(String type, int index) {
		ArrayList<ExtraFee> subList = itemsByType.get(type);
		if (subList != null) {
			return subList.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Replaces any existing list for the type as a whole, and stores the caller's list instance.
	 */
	public void putItems(String type, ArrayList<ExtraFee> subList) {
		itemsByType.put(type, subList);
	}
	
	
	public int countByType(String type) {
		ArrayList<ExtraFee> items = this.getItemsByType(type);
		return (items == null) ? 0 : items.size();
	}
		
	public static ExtraFeeMap parse(String json) {
		ExtraFeeMap data = null;
		try {
			JSONObject jobj = new JSONObject(json);
			data = parseObject(jobj);
		} catch (JSONException e) {

		}
		
		return data;
	}
	
	public static ExtraFeeMap parseObject(JSONObject jobj) {
		ExtraFeeMap data = null;
		
		try {
			do {
				Object obj = jobj.opt("items");
				if (obj == null || obj == JSONObject.NULL) {
					data = null;
					break;
				}
				
				data = new ExtraFeeMap();
				data.loaded = false;
				
				JSONArray items = (JSONArray)obj;
				int size = items.length();
				for (int index = 0; index < size; ++index) {
					JSONObject jsub = (JSONObject)items.get(index);
					
					String type = JsonUtil.getString(jsub, "extra_type");
					// Entries without a type cannot be keyed, so they are dropped.
					if (type.length() == 0) {
						continue;
					}
					ExtraFee item = new ExtraFee();
					
					item.type = type;
					item.code = JsonUtil.getString(jsub, "extra_code");
					item.title = JsonUtil.getString(jsub, "title");
					item.extraPercent = JsonUtil.getFloat(jsub, "add_extra_percent");
					item.failCompensation = JsonUtil.getFloat(jsub, "fail_peichang");
					
					data.addItem(item);
				}

			} while (false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
	
	private void addItem(ExtraFee item) {
		if (item == null) {
			return;
		}
		
		ArrayList<ExtraFee> subList = getItemsByType(item.type);
		if (subList == null) {
			subList = new ArrayList<ExtraFee>();
			itemsByType.put(item.type, subList);
		}
		
		subList.add(item);
	}
	
	public void clear() {
		itemsByType.clear();
	}

	public String toJsonString(List<ExtraFee> srcItems) {
		int count = srcItems.size();
		if (count == 0) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append('[');
		
		for (int index = 0; index < count; ++index) {
			if (index != 0) {
				builder.append(',');
			}
			
			ExtraFee info = srcItems.get(index);
			
			builder.append("{");
			builder.append("\"add_extra_percent\":\"" + MoneyUtil.formatMoney(info.extraPercent, false) + "\"");
			// fail_peichang is always written as the string "0", whatever failCompensation holds.
			builder.append(",\"fail_peichang\":\"0\"");
			builder.append(",\"title\":\"" + info.title + "\"");
			builder.append(",\"extra_type\":\"" + info.type + "\"");
			builder.append(",\"extra_code\":\"" + info.code + "\"");
			builder.append('}');
		}

		builder.append(']');
		
		return builder.toString();
	}
	
	/**
	 * Rounds extraPercent times qty up to a whole number and returns at least 1. Example: 0.5 and
	 * 3 give ceil(1.5) = 2. A percent of 0 gives 0, which is raised to 1.
	 */
	public static int computeQty(ExtraFee extraFee, float qty) {
		double amount = Math.ceil(extraFee.extraPercent * qty);
		return Math.max(1, (int)amount);
	}
	
}
