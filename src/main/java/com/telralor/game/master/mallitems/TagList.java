/*
 * Requests the tag list for a game and category and keeps the parsed Tag entries. Call setParams,
 * then load, which sets the URL, adds the category and game parameters, enables caching and sends.
 * When the request succeeds, notifyResult parses the response before passing the result on. Tags
 * build up across loads until clearTags is called.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagList extends NetRequest {

	/**
	 * An inner, non-static class, so a Tag can only be created through a TagList instance, as
	 * parseTags does.
	 */
	public class Tag {
		public String tagId;
		public String title;
		public String equipLevel;
		public String equipPlace;
		public String remark1;
		public String remark2;
		public String equipLimit;
		public String requiredRoleLevel;
	}

	private ArrayList<Tag> tags = new ArrayList<Tag>();
	String game;
	int categoryType;
	String category;
	
	public void setParams(String game, int categoryType, String category) {
		this.game = game;
		this.categoryType = categoryType;
		this.category = category;
	}

	public int getTagCount() {
		return tags.size();
	}

	public Object getTagObject(int position) {
		return tags.get(position);
	}

	/**
	 * getTagObject and getTag return the same element, and both throw for an index outside the
	 * list.
	 */
	public Tag getTag(int position) {
		return tags.get(position);
	}

	public void clearTags() {
		tags.clear();
	}

	@Override
	protected void notifyResult(boolean success, String response) {
		if (success) {
			// A response that arrives but fails the success check is reported to the base class as
			// a failure.
			success = parseTags(response);
		}
		super.notifyResult(success, response);
	}


	public boolean parseTags(String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			
			if (!ResponseUtil.isSuccess(jobj, response)) {
				return false;
			}
			
			JSONArray jarr = jobj.getJSONArray("tags");
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobjSub = (JSONObject) jarr.get(i);

				Tag tag = new Tag();
				tag.tagId = JsonUtil.getString(jobjSub, "tagid", "");
				tag.title = JsonUtil.getString(jobjSub, "title", "");
				tag.equipLevel = JsonUtil.getString(jobjSub, "zblevel", "");
				tag.equipPlace = JsonUtil.getString(jobjSub, "zbplace", "");
				tag.remark1 = JsonUtil.getString(jobjSub, "", "");
				tag.remark2 = JsonUtil.getString(jobjSub, "", "");
				tag.equipLimit = JsonUtil.getString(jobjSub, "zblimit", "");
				tag.requiredRoleLevel = JsonUtil.getString(jobjSub, "needrolelevel", "");

				tags.add(tag);

			}

		} catch (JSONException e) {
			// The exception is logged and true is still returned, keeping the tags added before
			// the failing element.
			e.printStackTrace();
		}
		
		return true;
	}

	public String getTagListUrl() {
		return String.format("%s/mall/index.php/seller/add/tag_list", ApiClient.httpsBaseUrl);
	}
	
	private void addDefaultParams() {
		addParam("category", category);
		addParam("game", game);
	}
	
	public void load() {
		setUrl(getTagListUrl());
		addDefaultParams();
		
		this.setRequestType(0);
		this.setUseCache(true);
		
		send();
	}

}
