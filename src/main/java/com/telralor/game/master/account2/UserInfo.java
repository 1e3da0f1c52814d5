/*
 * Holds the main account's profile, login session identifiers and optional studio and VIP data.
 * session and studio are nullable objects, and their getters return null, empty or zero values
 * when these are missing. Studio data comes from a server response through parseStudio, or is
 * created empty by activate; clearStudio zeroes the studio and VIP parts. Most studio getters go
 * through isStudio, so studio and VIP values read as empty unless studioFlag is 1.
 */
package com.telralor.game.master.account2;

import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

// 主账号基础信息
public class UserInfo {
	public static final String SID_KEY = "sid";
	public static final String ACCID_KEY = "accid";
	public static final String UUID_KEY = "uuid";
	public static final String SELLER_UUID_KEY = "seller_uuid";

	/**
	 * Values for state; only STATE_ONE counts as active, and activate is what sets it.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	
	/**
	 * Session identifiers. A null session makes getAccId and getSid return null but getUuid return
	 * an empty string.
	 */
	public static class SessionInfo {
		public String sid;
		public String accid;
		public String uuid;
		public String sellerUuid; // 卖家ID
	}
	public static class StudioInfo {
		public int studioFlag;
		public String studioUuid;
		public String studioName;
		public int roleInStudio;

		public int mallVip;     // VIP类型
		public String vipName;  // VIP类型名字
		public String vipEndTime;   // VIP到期时间

		public int mallRecommend;   // 推荐级别
		public int shopActive;
		public boolean openTuiguang;	// 是否开启推广
	}

	public SessionInfo session;
    public int state = STATE_NONE;

	public boolean loaded;
	public StudioInfo studio;

	public int level;
	public int stage;

	public String userId = "";
	public String accountId = "";
	public String roleName = "";
	public String phone = "";
	public String avatar = "";
	public String mail = "";
	public String qq = "";  // qq
	public String nickname = ""; // 昵称
	public String displayName = ""; // 显示名, 为空时使用昵称
	public String headImage = "head_def";  // 头像

	public int pageIndex = 0;
	public int mallFlag = -1;
	public boolean isMallMySeller = false;    //是否为我的专属卖家
	public String remark = "";
	public int score = 0;
	public boolean locked = false;

	/**
	 * Creates StudioInfo on first use and overwrites its fields from the response. isMallMySeller
	 * is stored on UserInfo itself rather than in studio. Missing keys use JsonUtil's defaults,
	 * and mallvip explicitly defaults to 0.
	 */
	public void parseStudio(JSONObject jsonObject) {
		if (studio == null) {
			studio = new StudioInfo();
		}

		studio.studioFlag = JsonUtil.getInt(jsonObject, "isstudio");
		studio.studioUuid = JsonUtil.getString(jsonObject, "studio_uuid");
		studio.studioName = JsonUtil.getString(jsonObject, "studio_name");
		studio.roleInStudio = JsonUtil.getInt(jsonObject, "role_in_studio");
		studio.mallVip = JsonUtil.getInt(jsonObject, "mallvip", 0);
		studio.vipName = JsonUtil.getString(jsonObject, "vip_name");
		studio.vipEndTime = JsonUtil.getString(jsonObject, "mall_yearfee_endtime");
		this.isMallMySeller = JsonUtil.getInt(jsonObject, "is_mall_my_seller") != 0;
		studio.mallRecommend = JsonUtil.getInt(jsonObject, "mall_recommend");
		studio.shopActive = JsonUtil.getInt(jsonObject, "shop_active");
		// Any non-zero is_open_tuiguang value turns promotion on.
		studio.openTuiguang = JsonUtil.getInt(jsonObject, "is_open_tuiguang") == 0 ? false : true;
	}

	public String tgUuid = "";	// 推广员ID

	public String getAccId() {
		return session == null ? null : session.accid;
	}

	public String getSid() {
		return session == null ? null : session.sid;
	}

	public String password = "";	// 登录密码（ResponseUtil.encodePassword 编码后），登录时保存
	public String realName = "";	// 真实姓名（取现信息）
	public int withdrawInfoState = 0;	// 取现信息: 0 未添加, 1 已添加（添加后不能修改）
	public boolean zhiboEnabled = false;	// 是否开通直播
	public int promoterType = 1;	// 推广员类型: 1---普通, 2---网吧

	public String getUuid() {
		return session == null ? "" : session.uuid;
	}

	/**
	 * 已开通卖家: 登录时返回了卖家ID
	 */
	public boolean isSeller() {
		// A null session, or a seller uuid that is null or empty, means not a seller.
		return session != null && session.sellerUuid != null && !session.sellerUuid.isEmpty();
	}

	public String getPassword() {
		return this.password;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getEncodedUserId() {
		// AppSession appends this hash to its preferences file name, so changing userId switches
		// which preferences file is used.
		return HashUtil.hash(this.userId);
	}

	public String getRawUserId() {
		return this.userId;
	}


    public String getAccountId() {
        return this.accountId;
    }

	public String getAvatar() {
		return this.avatar;
	}

	public String getMail() {
		return this.mail;
	}

	/**
	 * 获取显示名, 为空时返回昵称
     */
	public String getDisplayName() {
		// An empty display name falls back to the nickname.
		if(this.displayName.isEmpty()){
			return this.nickname;
		}
		return this.displayName;
	}

	/**
	 * 获取用户昵称
     */
	public String getNickname() {
		return this.nickname;
	}


	public void setUserId(String value) {
		this.userId = value;
	}

	public void setMail(String value) {
		this.mail = value;
	}

	/**
	 * setter nickname
	 * @param value
     */
	public void setNickname(String value) {
		this.nickname = value;
	}

	public boolean isActive() {
        return this.state == STATE_ONE;
    }

	public void activate() {
		// Marks the user active. Only when no studio data exists yet does it create an empty
		// StudioInfo with shopActive 1, so isShopActive becomes true; existing studio data keeps
		// its shopActive value.
		this.state = STATE_ONE;

		if (this.studio == null) {
			this.studio = new StudioInfo();

            this.setShopActive(1);
		}
	}

	public boolean isFlagOn() {
		return mallFlag == 1;
	}

	public void setFlagOn() {
		mallFlag = 1;
	}

    public boolean isShopActive() {
		return this.studio != null && this.studio.shopActive == 1;
    }

    public void setShopActive(int state) {
		// Ignored when no studio data exists yet.
		if (this.studio != null) {
			this.studio.shopActive = state;
		}
    }

	public void setOpenTuiguang(boolean value) {
		if(this.studio != null) {
			this.studio.openTuiguang = value;
		}
	}

	public boolean isOpenTuiguang() {
		return this.studio != null && this.studio.openTuiguang;
	}

	public boolean isStudio() {
		return this.studio != null ?  this.studio.studioFlag == 1 : false;
	}

	public String getStudioUuid() {
		return isStudio() == false ? "" : this.studio.studioUuid;
	}

	public String getStudioName() {
		return isStudio() == false ? "" : this.studio.studioName;
	}

	/**
	 * 设置工作室名字, 显示名同步为工作室名字
	 * @param value
     */
	public void setStudioName(String value) {
		// Requires studio to be non-null. The display name is overwritten too, so getDisplayName
		// returns the studio name from then on.
		this.studio.studioName = value;
		this.displayName = value;
	}

	public boolean hasVip() {
		// Needs both studio membership and a non-zero mallVip. For example, studioFlag 0 with
		// mallVip 2 gives no VIP, and getVipLevel then returns 0.
		return this.isStudio() && this.studio.mallVip != 0;
	}

	public String getVipName() {
		return this.hasVip() == false ? "" : this.studio.vipName;
	}

	public String getVipEndTime() {
		return this.hasVip() == false ? "" : this.studio.vipEndTime;
	}

	public int getVipLevel() {
		return !this.hasVip() ? 0 : this.studio.mallVip;
	}

	public int getRoleInStudio() {
		return isStudio() == false ? 0 : this.studio.roleInStudio;
	}

	public void clearStudio() {
		// Keeps the StudioInfo object along with its name, recommend level, shop and promotion
		// values. Only the flag, uuid, role and VIP fields are cleared, so isStudio becomes false
		// and every VIP getter returns an empty string or 0.
		if (this.studio != null) {
			this.studio.studioFlag = 0;
			this.studio.studioUuid = null;
			this.studio.roleInStudio = 0;
			this.studio.mallVip = 0;
			this.studio.vipName = null;
			this.studio.vipEndTime = null;
		}
	}
}
