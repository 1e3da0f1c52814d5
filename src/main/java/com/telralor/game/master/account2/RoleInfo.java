/*
 * Holds one game role's details plus account, password and phone fields for an order. RoleInfoJson
 * maps the server's field names onto English names for Gson, and RoleDetail.fromJson copies them
 * into a selectable RoleDetail and builds its key.
 */
package com.telralor.game.master.account2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// 角色信息
public class RoleInfo implements Serializable {
	public String id;
	public String game;
	public String role;
	public String faction;
	public String equipment;
	public String race;
	public String profession;
	public String talent;
	public String region;
	public String server;
	public String gameOs;
    public String level;
    public String title;
    public String note;
	public String account;	// 游戏账号（下单时填写）
	public String password;	// 游戏密码
	public String phone;	// 联系电话

	public String key; // key = role + game + region + server;

	// 服务器json格式
	public static class RoleInfoJson {
		@SerializedName("id")
		public String id = "";
		@SerializedName("game")
		public String game = "";
		@SerializedName("role")
		public String role = "";
		@SerializedName("zhenying")
		public String faction = "";
		@SerializedName("zhuangbei")
		public String equipment = "";
		@SerializedName("zhongzu")
		public String race = "";
		@SerializedName("zhiye")
		public String profession = "";
		@SerializedName("tianfu")
		public String talent = "";
		@SerializedName("region")
		public String region = "";
		@SerializedName("server")
		public String server = "";
		@SerializedName("game_os")
		public String gameOs = "";
	}

	public static class RoleDetail extends RoleInfo {
		public Boolean selected = false;		// 是否被选中

		/**
		 * Concatenates with no separators, so role "Ann", game "g1", region "r" and server "s"
		 * give "Anng1rs"; a null part becomes the text "null".
		 */
		public void buildKey() {
			key = role + game + region + server;
		}

		/**
		 * Copies only the fields in the server format, so level, title, note, account, password
		 * and phone stay null.
		 */
		public static RoleDetail fromJson(RoleInfoJson roleInfoJson) {
			RoleDetail role = new RoleDetail();
			role.id = roleInfoJson.id;
			role.game = roleInfoJson.game;
			role.role = roleInfoJson.role;
			role.faction = roleInfoJson.faction;
			role.equipment = roleInfoJson.equipment;
			role.race = roleInfoJson.race;
			role.profession = roleInfoJson.profession;
			role.talent = roleInfoJson.talent;
			role.region = roleInfoJson.region;
			role.server = roleInfoJson.server;
			role.gameOs = roleInfoJson.gameOs;
			role.buildKey();
			return role;
		}
	}
}
