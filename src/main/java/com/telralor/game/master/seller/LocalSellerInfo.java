package com.telralor.game.master.seller;

import java.io.Serializable;

/**
 * 卖家（店铺）的基本信息，在页面间传递
 */
public class LocalSellerInfo implements Serializable {
	/**
	 * All fields default to "" rather than null, and the counts and credit are kept as strings.
	 */
	public String uuid = "";         // 卖家 uuid
	public String webName = "";      // 店铺名（昵称）
	public String credit = "";       // 信誉点数
	public String level = "";        // 卖家等级
	public String avatarName = "";   // 头像资源名
	public String role = "";         // 游戏角色
	public String country = "";
	public String orderSuccess = ""; // 成功订单数
	public String orderCancel = "";  // 取消订单数
}
