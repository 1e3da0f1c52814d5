/*
 * Loads a game's home catalog from a UTF-8 JSON file into a tree of SaleItem nodes under a
 * synthetic root. loadFromFile reads the file and parseJson passes its "home" array to
 * SaleItem.parseGroups. While parsing, every accepted item calls back into addItem, which fills a
 * flat lookup by category name alongside the tree.
 */
package com.telralor.game.master.catalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCatalog {
	public String gameId;
	private SaleItem rootItem;
	/**
	 * Keyed by category name. A later item with the same name replaces the earlier one, so nested
	 * items can be shadowed by their parent, which is added after its children.
	 */
	private HashMap<String, SaleItem> items = new HashMap<String, SaleItem>();

	public HomeCatalog(String gameId) {
		this.gameId = gameId;

		// The root carries only the game id, which parseItem copies onto each item as gameName.
		// Its categoryName stays null, so top-level items get a null groupKey.
		this.rootItem = new SaleItem();
		this.rootItem.gameName = gameId;
	}

	public void addItem(String cateName, SaleItem item) {
		this.items.put(cateName, item);
	}

	public SaleItem getItem(String cateName) {
		return this.items.get(cateName);
	}

	/**
	 * Returns the first entry whose type code matches, in HashMap iteration order, so the result
	 * is arbitrary when several items share a type. Returns null when no entry matches.
	 */
	public SaleItem findByType(CategoryType categoryType) {
		for (Map.Entry<String, SaleItem> entry : this.items.entrySet()) {
			if (entry.getValue().getCategoryType().type == categoryType.type){
				return entry.getValue();
			} 
		}

		return null;
	}

	private boolean parseJson(GameConfig game, String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			// A missing "home" key throws JSONException and yields false. Groups parsed before an
			// error stay attached to the root.
			JSONArray homes = (JSONArray)jobj.get("home");
			SaleItem.parseGroups(game, this, this.rootItem, homes, "");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false when the file does not exist or an IOException occurs. Calling it again
	 * appends further groups to the same root.
	 */
	public boolean loadFromFile(GameConfig game, String filePath) {
		try {
			File file = new File(filePath);
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();

				String json = new String(buffer, "UTF-8");
				return this.parseJson(game, json);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public SaleItem getRoot() {
		return this.rootItem;
	}
}
