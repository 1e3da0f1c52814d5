/*
 * Holds one game's catalog settings: identity fields come from parseBasicInfo, and the detailed
 * options come from loadFromFile, which reads a UTF-8 JSON file and passes it to parseJson.
 * parseJson calls a fixed series of section parsers, and each one fills its own fields or nested
 * holder from its own keys. A holder whose section is absent or JSON null stays null, so its
 * getter returns null. The nested list and map classes are filled only through their private add
 * and put methods during parsing. The category value picks the client_games or mobile_games path
 * segment used by every URL builder.
 */
package com.telralor.game.master.catalog;

import com.telralor.game.GameApp;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameConfig {

	public final static int CATEGORY_CLIENT = 1;	//客户端
	public final static int CATEGORY_MOBILE = 2;	//手游
	
	/**
	 * Contract for a store of games grouped by LiveRoomManager.GameType and looked up by qscode.
	 * Only its signatures are declared here.
	 */
	public interface GameDataSource {
		
		public void setGames(LiveRoomManager.GameType stype, GameConfig[] games);
		
		public int countByType(LiveRoomManager.GameType stype);
		
		public GameConfig findGameByIndex(LiveRoomManager.GameType stype, int index);
		
		public GameConfig findGame(String qscode);
		
		public int getSortIndex(String qscode);
		
		public SaleItem findRank(String qscode, String rankName);
		
		public void putTradeInfo(String tradeInfo, HomeDataManager.DataListener listener);
		
		public String resolveUrl(String url);
		
		public HomeCatalog getProductPost(String id);
	}
	
	public String  code = "";
	public String  title = "";
	public String  subtitle = "";
	/**
	 * Stays null when subtitle_color is missing or empty, so callers must treat null as "no custom
	 * colour".
	 */
	public Integer subtitleColor = null;
	/**
	 * Holds CATEGORY_CLIENT or CATEGORY_MOBILE, not the raw 0/1 value from JSON; parseBasicInfo
	 * maps one to the other.
	 */
	public int 	  category = CATEGORY_CLIENT;
	public String  logoUrl = "";
	
	/**
	 * The ZhenYing and ZhiYe flags are compared as strings, while the DuanWei and ZhanLi flags are
	 * ints, matching how each JSON key is read.
	 */
	public String zhenYingFlag = "";
	public String zhiYeFlag = "";
	public int duanWeiFlag = 0;
	public int zhanLiFlag = 0;
	private PlaceList zbPlaces = null;
	private JobList jobs = null;
	private RankList ranks = null;
	private PowerList powers = null;
	private ProductPostMap productPostMap = null;
	private boolean postLimit = true;
	
	private boolean recommendShopWp = false;
	private boolean recommendShopDd = false;
	
	private TradeAddressMap tradeAddresses = null;
	
	public String tradeTypeInGame = "1";	// 1-在游戏内交易
	
	private String zipVer = "";
	private String zipUrl = "";
	
	public int tipFlag = 0;     // flag of tips(hasTip)
	public ArrayList<String> tipImages;
	
	public String getCode() {
		return this.code;
	}
	
	public boolean hasZhenYing() {
		// Only the exact string "1" counts as true. parseZhiYe, by contrast, parses its list for
		// any value other than "0", so a flag of "2" yields a job list while hasZhiYe() returns
		// false.
		return this.zhenYingFlag.equals("1") ? true : false;
	}
	
	public boolean hasZhiYe() {
		return this.zhiYeFlag.equals("1") ? true : false;
	}
	
	public boolean hasDuanWei() {
		return this.duanWeiFlag == 1 ? true : false;
	}
	
	public boolean hasZhanLi() {
		return this.zhanLiFlag == 1 ? true : false;
	}
	
	public boolean isPostLimit() {
		return this.postLimit;
	}
	
	public boolean isRecommendShop(SaleItem.SaleType stype) {
		// DD and ModelMatch sale types read the dd flag; every other type, including null, falls
		// through to the wp flag.
		if (stype == SaleItem.SaleType.SaleType_DD || stype == SaleItem.SaleType.SaleType_ModelMatch) {
			return this.recommendShopDd;
		}
		else {
			return this.recommendShopWp;
		}
	}
		
	private void parseSubtitleColor(JSONObject jobj) {
		String color = JsonUtil.getString(jobj, "subtitle_color");
		int len = color.length();
		// An empty or missing value leaves subtitleColor unchanged.
		if (len > 0) {
			String upper = color.toUpperCase();
			this.subtitleColor = DeviceUtil.parseHexInt(upper);
			// A six-digit value, or an eight-character value with a 0X prefix, carries no alpha
			// byte, so 0xFF000000 is ORed in to make it opaque; if parseHexInt returns 0x00FF8800
			// for "FF8800", the result is 0xFFFF8800. An eight-digit value without the prefix,
			// such as "80FF8800", keeps its own alpha.
			if (len == 6 || (len == 8 && upper.startsWith("0X"))) {
				// 补充不透明度
				this.subtitleColor |= 0xFF000000;
			}
		}
	}
	
	public void parseBasicInfo(JSONObject jobj) {
		this.code = JsonUtil.getString(jobj, "code");
		this.title = JsonUtil.getString(jobj, "title");
		this.subtitle = JsonUtil.getString(jobj, "subtitle");
		int category = JsonUtil.getInt(jobj, "category");
		// JSON category 0 maps to CATEGORY_CLIENT (1) and 1 maps to CATEGORY_MOBILE (2). Any other
		// number leaves the current category in place, which is CATEGORY_CLIENT on a new object.
		if (category == 0) {
			this.category = CATEGORY_CLIENT;
		}
		else if (category == 1) {
			this.category = CATEGORY_MOBILE;
		}
		
		this.parseSubtitleColor(jobj);
		
		String image = JsonUtil.getString(jobj, "image");
		this.buildLogoUrl(image);
	}
	
	public void buildLogoUrl(String image) {
		// For image "a.png" the result is staticBaseUrl + "/json/image/game_logo/a.png", with the
		// image name inserted unencoded.
		this.logoUrl = String.format("%s/json/image/game_logo/%s", ApiClient.staticBaseUrl, image);
	}
	
	/**
	 * Returns false only when the file does not exist. Once it exists, the result is true even if
	 * reading or parsing throws, because the catch below only prints the exception.
	 */
	public boolean loadFromFile(String filepath) {
		File theFile = null;
		InputStream inputStream = null;
		try {
			theFile = new File(filepath);
			if (theFile.exists() == false) {
				// 文件不存在
				return false;
			}

			inputStream = new FileInputStream(theFile);
			// Sizes the buffer from available() and decodes the bytes as UTF-8 in one read.
			byte[] buff = new byte[inputStream.available()];
			inputStream.read(buff);
			inputStream.close();
			inputStream = null;

			String jsonText = new String(buff, "UTF-8");
			
			this.parseJson(jsonText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void parseJson(String jsonText) {
		// The order of calls does not matter for the data, since each parser reads separate keys.
		// A ClassCastException from a wrongly typed section is not caught here, so it stops the
		// remaining parsers and reaches the catch in loadFromFile.
		try {
			JSONObject json = new JSONObject(jsonText);
			
			this.parseZip(json);
			
			this.parseZhenYing(json);
			
			this.parseProductPost(json);
			
			this.parsePlaces(json);
			
			this.parseZhiYe(json);
			
			this.parseDuanWei(json);
			
			this.parseZhanLi(json);
			
			this.parseTradeAddress(json);
			
			this.parseRecommendShop(json);
			
			this.parsePostLimit(json);
			
			this.parseTips(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void parsePostLimit(JSONObject jobj) {
		// A missing post_limit defaults to 1, so posting stays limited unless the JSON sends
		// another value.
		int limit = JsonUtil.getInt(jobj, "post_limit", 1);
		this.postLimit = (limit == 1);
	}
	
	private void parseRecommendShop(JSONObject jobj) {
		// Only the value 1 enables each recommendation; absent keys default to 0.
		int v = JsonUtil.getInt(jobj, "is_recommend_shop_wp", 0);
		this.recommendShopWp = (v == 1) ? true : false;
		v = JsonUtil.getInt(jobj, "is_recommend_shop_dd", 0);
		this.recommendShopDd = (v == 1) ? true : false;
	}
	

	private void parseZip(JSONObject jobj) {
		this.zipVer = JsonUtil.getString(jobj, "zip_ver", "");
		this.zipUrl = JsonUtil.getString(jobj, "zip_url", "");
	}

	private void parseZhenYing(JSONObject jobj) {
		this.zhenYingFlag = JsonUtil.getString(jobj, "hasZhenYing", "0");
	}
	
	private void parseTradeAddress(JSONObject jobj) {
		// Addresses are parsed only when the trade type is "1", which is also the default when the
		// key is missing.
		this.tradeTypeInGame = JsonUtil.getString(jobj, "trade_type_ingame", "1");
		if (this.tradeTypeInGame.equals("1")) {
			Object obj = jobj.opt("game_trade_address");
			if (obj != null && obj != JSONObject.NULL) {
				try {
					// The map is created before the loop, so a JSONException partway through keeps
					// the entries already added.
					this.tradeAddresses = new TradeAddressMap();
					JSONArray arr = (JSONArray) obj;
					int alen = arr.length();
					for (int index=0; index<alen; ++index) {
						JSONObject job = (JSONObject) arr.get(index);
						String zhenyingValue = JsonUtil.getString(job, "zhenying", "");
						// Entries without a zhenying value are skipped. A repeated zhenying
						// replaces the earlier entry, because HashMap.put overwrites.
						if (!zhenyingValue.equals("")) {
							KeyValueStore store = new KeyValueStore();
							store.putAllFromJson(job);
							this.tradeAddresses.put(zhenyingValue, store);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void parsePlaces(JSONObject jobj) {
		Object obj = jobj.opt("zbplace");
		if (obj != null && obj != JSONObject.NULL) {
			try {
				this.zbPlaces = new PlaceList();
				JSONArray arr = (JSONArray) obj;
				int alen = arr.length();
				for (int index=0; index<alen; ++index) {
					// Each element must be a JSON string; the cast does not accept other types.
					String strPlace = (String) arr.get(index);
					this.zbPlaces.add(strPlace);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void parseProductPost(JSONObject jobj) {
		Object obj = jobj.opt("ProductPostParam");
		if (obj != null && obj != JSONObject.NULL) {
			try {
				this.productPostMap = new ProductPostMap();
				JSONArray arr = (JSONArray) obj;
				int alen = arr.length();
				for (int index=0; index<alen; ++index) {
					JSONObject job = (JSONObject) arr.get(index);
					String category = JsonUtil.getString(job, "category", "");
					// Entries are keyed by their category string and stored whole as a
					// KeyValueStore; duplicates overwrite, and an empty category is dropped.
					if (!category.equals("")) {
						KeyValueStore store = new KeyValueStore();
						store.putAllFromJson(job);
						this.productPostMap.put(category, store);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void parseZhiYe(JSONObject jobj) {
		this.zhiYeFlag = JsonUtil.getString(jobj, "hasZhiYe", "0");
		// Any flag other than "0" triggers parsing, including values hasZhiYe() reports as false.
		if (this.zhiYeFlag.equals("0")==false) {
			//1解析职业值
			Object obj = jobj.opt("zhiye");
			if (obj != null && obj != JSONObject.NULL) {
				try {
					this.jobs = new JobList();
					JSONArray arr = (JSONArray) obj;
					int alen = arr.length();
					for (int index=0; index<alen; ++index) {
						JSONObject job = (JSONObject) arr.get(index);
						String name = JsonUtil.getString(job, "name", "");
						// Names and hints are appended together only when the name is non-empty,
						// which keeps the two lists the same length and in the same order.
						if (!name.equals("")) {
							this.jobs.add(name, JsonUtil.getString(job, "name_hint", ""));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void parseDuanWei(JSONObject jobj) {
		this.duanWeiFlag = JsonUtil.getInt(jobj, "hasduanwei", 0);
		// Any nonzero hasduanwei value triggers parsing, while hasDuanWei() is true only for
		// exactly 1.
		if (this.duanWeiFlag != 0) {
			//1解析段位值
			Object obj = jobj.opt("duanwei");
			if (obj != null && obj != JSONObject.NULL) {
				try {
					this.ranks = new RankList();
					JSONArray arr = (JSONArray) obj;
					int alen = arr.length();
					for (int index=0; index<alen; ++index) {
						JSONObject job = (JSONObject) arr.get(index);
						String name = JsonUtil.getString(job, "name", "");
						if (!name.equals("")) {
							this.ranks.add(name, JsonUtil.getString(job, "name_hint", ""));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void parseZhanLi(JSONObject jobj) {
		this.zhanLiFlag = JsonUtil.getInt(jobj, "haszhanli", 0);
		// Same pattern as parseDuanWei: nonzero haszhanli parses the list, and only 1 makes
		// hasZhanLi() true.
		if (this.zhanLiFlag != 0) {
			//1解析战力值
			Object obj = jobj.opt("zhanli");
			if (obj != null && obj != JSONObject.NULL) {
				try {
					this.powers = new PowerList();
					JSONArray arr = (JSONArray) obj;
					int alen = arr.length();
					for (int index=0; index<alen; ++index) {
						JSONObject job = (JSONObject) arr.get(index);
						String name = JsonUtil.getString(job, "name", "");
						if (!name.equals("")) {
							this.powers.add(name, JsonUtil.getString(job, "name_hint", ""));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void parseTips(JSONObject jobj) {
		this.tipFlag = JsonUtil.getInt(jobj, "hasTip", 0);
		if (this.tipFlag != 0) {
			//解析提示图片
			Object obj = jobj.opt("tipIamge");
			if (obj != null && obj != JSONObject.NULL) {
				// An existing list is reused and cleared, so a second parse replaces earlier
				// images instead of appending to them.
				if (this.tipImages == null) {
					this.tipImages = new ArrayList<String>();
				}
				this.tipImages.clear();
				try {
					JSONArray arr = (JSONArray) obj;
					int alen = arr.length();
					for (int index=0; index<alen; ++index) {
						String name = arr.getString(index);
						if (!name.equals("")) {
							this.tipImages.add(name);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public JobList getZhiYe() {
		return this.jobs;
	}
	
	public RankList getDuanWei() {
		return this.ranks;
	}
	
	public PowerList getZhanLi() {
		return this.powers;
	}
	
	public String getZipUrl() {
		return this.zipUrl;
	}
	
	public String getZipVer() {
		return this.zipVer;
	}
	
	public ProductPostMap getProductPost() {
		return this.productPostMap;
	}
	
	public PlaceList getPlaces() {
		return this.zbPlaces;
	}
	
	public TradeAddressMap getTradeAddress() {
		return this.tradeAddresses;
	}
	
	public static boolean isMobileGame(String qs) {
		GameApp app = GameApp.getInstance();
			
		// Returns false both for an unknown qs and for a known game in the client category.
		GameConfig theGame = GameApp.getLiveRoomManager(app).findGame(qs);
		if (theGame != null) {
			return (theGame.category == GameConfig.CATEGORY_MOBILE);
		}
		return false;
	}
	
	/**
	 * For a mobile game with code "abc" this yields staticJsonUrl +
	 * "/home/v103/mobile_games/abc.json". buildHomeCfgUrl differs only in the "_cfg" suffix.
	 */
	public String buildHomeUrl() {
		String theCategoryStr = "client_games";
		if (this.category == GameConfig.CATEGORY_MOBILE) {
			theCategoryStr = "mobile_games";
		}
		String url = String.format("%s/home/%s/%s/%s.json", ApiClient.staticJsonUrl, 
				"v103", theCategoryStr, this.code);
		return url;
	}
	
	public String buildHomeCfgUrl() {
		String theCategoryStr = "client_games";
		if (this.category == GameConfig.CATEGORY_MOBILE) {
			theCategoryStr = "mobile_games";
		}
		String url = String.format("%s/home/%s/%s/%s_cfg.json", ApiClient.staticJsonUrl, 
					"v103", theCategoryStr, this.code);
		return url;
	}
	
	public String buildGameUrl(String subpath) {
		String theCategoryStr = "client_games";
		if (this.category == GameConfig.CATEGORY_MOBILE) {
			theCategoryStr = "mobile_games";
		}
		String url = String.format("%s/game/%s/%s/%s/%s.json", ApiClient.staticJsonUrl, 
				"v103", theCategoryStr, this.code, subpath);
		return url;
	}
	
	public String buildServerListUrl() {
		String theCategoryStr = "client_games";
		if (this.category == GameConfig.CATEGORY_MOBILE) {
			theCategoryStr = "mobile_games";
		}
		// Unlike the other builders, this one uses httpsBaseUrl and has no v103 segment.
		return String.format("%s/mall/static/json/serverlists/%s/%s.json", 
				ApiClient.httpsBaseUrl, theCategoryStr, this.code);
	}
	
	public String buildPaodanUrl() {
		String theCategoryStr = "client_games";
		if (this.category == GameConfig.CATEGORY_MOBILE) {
			theCategoryStr = "mobile_games";
		}
		return String.format("%s/game/%s/%s/%s/paodan.json", 
				ApiClient.staticJsonUrl, "v103", theCategoryStr, this.code);
	}

	public class PlaceList {
		private ArrayList<String> places = new ArrayList<String>();
		
		private void add(String placeName) {
			this.places.add(placeName);
		}
		
		public String[] asArray() {
			int size = this.places.size();
			// An empty list returns null rather than a zero-length array, so callers must check
			// for null.
			if (size == 0) {
				return null;
			}
			
			String[] result = new String[size];
			this.places.toArray(result);
			
			return result;
		}
	}

	public class RankList {
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> hints = new ArrayList<String>();
		
		private void add(String name, String hint) {
			this.names.add(name);
			this.hints.add(hint);
		}
		
		public int count() {
			return this.names.size();
		}
		
		public ArrayList<String> getNames() {
			return this.names;
		}
		
		public ArrayList<String> getHints() {
			return this.hints;
		}
		
		/**
		 * An empty name returns -1 without searching. Otherwise it scans in parse order and
		 * returns the first match, so with duplicate names the earliest index wins.
		 */
		public int indexOf(String name) {
			if (name.length() <= 0) {
				return -1;
			}
			
			int count = this.names.size();
			for (int index=0; index<count; ++index) {
				if (this.names.get(index).equals(name)) {
					return index;
				}
			}
			
			return -1;
		}
		
	}
	
	public class JobList {
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> hints = new ArrayList<String>();
		
		private void add(String name, String hint) {
			this.names.add(name);
			this.hints.add(hint);
		}
		
		public int count() {
			return this.names.size();
		}
		
		public ArrayList<String> getNames() {
			return this.names;
		}
		
		public ArrayList<String> getHints() {
			return this.hints;
		}
	}

	public class PowerList {
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> hints = new ArrayList<String>();
		
		private void add(String name, String hint) {
			this.names.add(name);
			this.hints.add(hint);
		}
		
		public int count() {
			// Counts hints rather than names. Both lists always have the same size because add
			// appends to them in pairs.
			return this.hints.size();
		}
		
		public ArrayList<String> getNames() {
			return this.names;
		}
		
		public ArrayList<String> getHints() {
			return this.hints;
		}
	}
	
	public class ProductPostMap {
		private HashMap<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();
		
		/**
		 * Called only during parsing, so outside code can read the map but cannot change it.
		 */
		private void put(String category, KeyValueStore store) {

			this.map.put(category, store);
		}

		public KeyValueStore get(String category) {
			return this.map.get(category);
		}
	}
	
	public class TradeAddressMap {
		private HashMap<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();
		
		private void put(String zhenying, KeyValueStore store) {
			this.map.put(zhenying, store);
		}
		
		/**
		 * Falls back to the "default" entry when the key is missing. For example, with only
		 * "default" stored, get("A") returns that entry, and get("default") on a map without it
		 * returns null instead of looking itself up again.
		 */
		public KeyValueStore get(String zhenying) {
			KeyValueStore store = this.map.get(zhenying);
			if (store != null) {
				return store;
			}
			else if (!zhenying.equals("default")) {
				return this.map.get("default");
			}
			else {
				return null;
			}
		}
	}
	
	
}
