/*
 * Holds one order parsed from a server JSON object, plus the numeric codes the order screens
 * compare it against: order states, shop-owner dispatch states, price-adjustment types and buyer
 * responses. load copies each field from its JSON key and decrypts the buyer contact fields. It
 * then rebuilds the item list for orders with ddType 1 and derives identity by comparing the
 * signed-in user's uuid with the member and subcontract uuids. getStatusText turns a loaded order
 * into a status label, and OrderItem holds one entry of the item list.
 */
package com.telralor.game.ui.user.order;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
	
	/**
	 * Describes the signed-in user's relation to the order; load sets it from dealType and the
	 * uuids, and fromCode maps numeric role codes.
	 */
	public enum OrderIdentity {
		EnIdentity_Owner_Normal,						// 普通订单  
		EnIdentity_Owner_Distribute,                    // 工作室店长分配了成员处理    
		EnIdentity_Owner_Subcontract_Normal,                    // 店长发的派单, 普通订单  
		EnIdentity_Owner_Subcontract_Refuse,							// 派单被拒绝了  
		EnIdentity_Studio_Member_Deal,                            // 工作室店长分配了给我, 我的处理单 
		EnIdentity_Subcontract_Personal_Deal,                                     // 我是别的店长派单给个人员工的，我是处理单
		EnIdentity_Unkonwn;		
		
		/**
		 * Codes 0 to 5 map to the first six constants in declaration order, so fromCode(3) gives
		 * EnIdentity_Owner_Subcontract_Refuse; any other code, negative ones included, gives
		 * EnIdentity_Unkonwn.
		 */
		public static OrderIdentity fromCode(int role){
			switch (role) {
			case 0:
				return EnIdentity_Owner_Normal;
			case 1:
				return EnIdentity_Owner_Distribute;
			case 2:
				return EnIdentity_Owner_Subcontract_Normal;
			case 3:
				return EnIdentity_Owner_Subcontract_Refuse;
			case 4:
				return EnIdentity_Studio_Member_Deal;
			case 5:
				return EnIdentity_Subcontract_Personal_Deal;
				default:
					return EnIdentity_Unkonwn;
			}			
		}		
	}

	// 订单状态配置
	public static final int STATE_CREATED = 0;		// 创建 未付款
	public static final int STATE_PENDING = 1;		// 付款成功, 待确认
	public static final int STATE_CONFIRMED = 2;	// 订单已确认

	/**
	 * Shares the value 1 with STATE_PENDING, and STATE_PAID shares 2 with STATE_CONFIRMED, so a
	 * state equal to 1 matches both names in every comparison.
	 */
	public static final int STATE_IN_PROGRESS = 1;	// 进行中
	
	public static final int STATE_PAID = 2;	// 待结单
	
	public static final int STATE_COMPLETED = 3;	// 已结单

	public static final int STATE_CLOSED = 99;		// 异常关闭
	public static final int STATE_CANCELLED = 100;	// 已取消
	
	// 店长派单状态
	public static final int SUBCONTRACT_STATE_APPLYING = 1;	// 等待派单者确认
	public static final int SUBCONTRACT_STATE_ACCEPTED = 2;	// 派单者接受了
	public static final int SUBCONTRACT_STATE_REFUSED = 3;	// 派单者拒绝了
	public static final int SUBCONTRACT_STATE_CLOSED = 99;		// 已经关闭
	public static final int SUBCONTRACT_STATE_EXPIRED = 100;		// 已经过期
	
	// 调整订单中类型
	public static final int ADJUST_NONE = 0;
	/**
	 * buildMenuItems offers the surcharge request only while adjustType is ADJUST_NONE or this
	 * value, and the discount only while it is ADJUST_NONE or ADJUST_DISCOUNT, so one kind of
	 * adjustment hides the other.
	 */
	public static final int ADJUST_SURCHARGE = 1; // 补差价
	public static final int ADJUST_SURCHARGE_ALT = 1; // 补差价
	public static final int ADJUST_DISCOUNT = 2; //优惠
	
	// 调整订单中买家状态
	public static final int ADJUST_BUYER_PENDING = 0;
	public static final int ADJUST_BUYER_AGREED = 1;
	public static final int ADJUST_BUYER_REFUSED = 2;
	
	/** 订单基本信息 */
	public String orderNo; 
	public String dbNo;
	public String game;			
	public String packageTitle;
	public int categoryType;
	public boolean needGameScreenshot;

	public String spareText;
	public String spareText2;
	public String spareText3;
	public int spareInt;

	/** 代练标题 */
	public String title;
	
	/** 订单类型 */
	public int orderType;

	/**
	 * Stays null until load runs; load fills it through SaleItem.SaleType.fromCode, with
	 * SaleType_Normal's ordinal as the fallback code.
	 */
	public SaleItem.SaleType saleType = null;
	
	public boolean isTakeOrder = false;
	public boolean zhiboIng = false;

	public int mallCloseOrder;
	
	/** 收单数量 */
	public float quantity;		
	/** 单位名称 */
	public String unitName;			
	/** 单价 */
	public float price;			
	/** 已完单数量 */
	public int finish;		
	/** 订单金额 */
	public float amount;		
	/** 无货订金 */
	public float depositNoStock; 
	/** 代练完成订金 */
	public float depositComplete; 
	/** 代练安全订金 */
	public float depositDdSafe;
	
	public int payEnd;
	
	/** 订单状态 */
	public int state;				
	/** 卖家uuid */
	public String sellerUuid;	
	/** 卖家名 */
	public String seller; 		
	/** 卖家联系方式 */
	public String sellerPhone; 	
	/** 卖家qq */
	public String sellerQq;
	/** 卖家直播平台 */
	public String sellerZhiboPlatform;
	/** 卖家直播账号 */
	public String sellerZhiboNumber;
	/** 交易类型 */
	public int tradeType;			
	/** 代练类型 */
	public int ddType;	
	/** 买家信息 */
	public String buyerUuid;
	/**
	 * Created with the order and refilled field by field in load, so the same object is reused
	 * across loads.
	 */
	public OrderDataCopy buyer = new OrderDataCopy();

	
	/** 进度 */
	public int progress;		
	/** 下单时间 */
	public String createDate;

	/* 以下这部分都是代练信息 */ 
	/** 交易时间*/
	public String tradeTime;
	/** 代练开始时间 */
	public String ddBeginDate;
	/** 代练结束时间 */
	public String ddEndDate;
	/** 代练内容 */
	public String content;
	/** 代练承诺 */
	public String promise;
	/** 代练要求 */
	public String require; 
	
	/**
	 * load passes the current value as its default, so a JSON without is_allow_refund keeps
	 * whatever was set before, which is 0 on a fresh object.
	 */
	public int allowRefund = 0;
	public boolean useJinbi = false;

	public ArrayList<OrderItem> items = new ArrayList<OrderItem>();
	
	// 补差价需要
	public int adjustType = 0;
	public int adjustBuyerState = 0;
	public float adjustPrice = 0;
	public String adjustReason = "";
	public String adjustPicture = "";	
	
	/** 角色和身份 */
	public OrderIdentity identity = OrderIdentity.EnIdentity_Owner_Normal;
	
	
	/** 销售员销售金额 */
	public float sellerAmount;
	/** 销售员收入 */
	public float sellerIncome;
	/** 处理发单类型：1,内转 2,派单 */
	public int dealType;
	/** 处理单id */
	public String studioMemberUuid;
	
	/** 派单ID */
	public String subcontractUuid;
	/** 派单接手状态 */
	public int subcontractState;
	/** 派单申请时间 */
	public String subcontractApplyTime;
	public float subcontractIncome;
	/** 代练安全订金 */
	public float subcontractDepositDdSafe;
	/** 代练完成订金 */
	public float subcontractDepositComplete;
	 /** 派单用户id */
	public String subcontractUserId;
	/** 退款状态 */
	public int refundState;
	public String pjNo; // 抛单id
	
	public OrderInfo(int dbno) {

	}
	
	/**
	 * True when pjNo has at least one character; load must have run first, since pjNo is only
	 * assigned there.
	 */
	public boolean hasPjNo() {
		return pjNo.length() > 0;
	}
	
	

	/**
	 * Copies every field from its JSON key, then derives identity from dealType and the signed-in
	 * user's uuid. The shown code returns true on every path, even when the item array fails to
	 * parse.
	 */
	public boolean load(Context context, JSONObject json) {
		orderNo = JsonUtil.getString(json, "orderno", "");
		dbNo = JsonUtil.getString(json, "dbno", "");
		game = JsonUtil.getString(json, "game", "");
		title = JsonUtil.getString(json, "title", "");
		orderType = JsonUtil.getInt(json, "order_type", 0);
		saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(json, "sale_type", SaleItem.SaleType.SaleType_Normal.ordinal()));
		mallCloseOrder = JsonUtil.getInt(json, "mall_close_order", 0);
		quantity = JsonUtil.getFloat(json, "qty", 0.0f); 
		unitName = JsonUtil.getString(json, "unit_name");
		price = JsonUtil.getFloat(json, "price", 0.0f);
		finish = JsonUtil.getInt(json, "finish", 0);
		amount = JsonUtil.getFloat(json, "amount");
		depositNoStock = JsonUtil.getFloat(json, "deposit_nostock"); 
		depositComplete = JsonUtil.getFloat(json, "deposit_complete"); 
		depositDdSafe = JsonUtil.getFloat(json, "deposit_ddsafe");
		state = JsonUtil.getInt(json, "state", 0);
		sellerUuid = JsonUtil.getString(json, "seller_uuid", "");
		seller = JsonUtil.getString(json, "seller", "");
		sellerPhone = JsonUtil.getString(json, "seller_phone", "");
		sellerQq = JsonUtil.getString(json, "seller_qq", "");
		sellerZhiboPlatform = JsonUtil.getString(json, "seller_zhibo_platform", "");
		sellerZhiboNumber = JsonUtil.getString(json, "seller_zhibo_number", "");
		tradeType = JsonUtil.getInt(json, "trade_type", 0);
		ddType = JsonUtil.getInt(json, "ddtype", 0);
		buyerUuid = JsonUtil.getString(json, "buyer_uuid");
		buyer.gameOs = JsonUtil.getString(json, "buyer_game_os", "");
		buyer.role = JsonUtil.getString(json, "buyer_role", "");
		buyer.faction = JsonUtil.getString(json, "buyer_zhenying", "");
		buyer.profession = JsonUtil.getString(json, "buyer_zhiye", "");
		buyer.talent = JsonUtil.getString(json, "buyer_tianfu");
		buyer.server = JsonUtil.getString(json, "buyer_server", "");
		buyer.region = JsonUtil.getString(json, "buyer_region", "");
		buyer.game = JsonUtil.getString(json, "buyer_game", "");
		buyer.gameAccount = JsonUtil.getString(json, "buyer_lol_rank", "");
		buyer.subAccount = JsonUtil.getString(json, "buyer_game_sub_account", "");
		// An empty game name falls back to the buyer's game, read a few lines above.
		if(game.length()==0) {
			game = buyer.game;
		}
		buyer.gameRole = GameApp.getLiveRoomManager(null).resolveUrl(buyer.game);

		// buyer_phone and buyer_qq arrive encrypted and are decrypted only when non-empty, so an
		// absent value stays an empty string and never goes through CryptoUtil.
		buyer.contactName = JsonUtil.getString(json, "buyer_phone", "");
		if(buyer.contactName.length()>0) {
			buyer.contactName = CryptoUtil.decrypt(buyer.contactName);
		}

		buyer.gameName = JsonUtil.getString(json, "buyer_qq", "");
		if(buyer.gameName.length()>0) {
			buyer.gameName = CryptoUtil.decrypt(buyer.gameName);
		}

		buyer.gameServer = JsonUtil.getString(json, "buyer_msg");
		progress = JsonUtil.getInt(json, "progress", 0);
		createDate = JsonUtil.getString(json, "createdate", "");
		payEnd = JsonUtil.getInt(json, "pay_end", 0);
		tradeTime = JsonUtil.getString(json, "trade_time");
		ddBeginDate = JsonUtil.getString(json, "ddbegindate");
		ddEndDate = JsonUtil.getString(json, "ddenddate");

		content = JsonUtil.getString(json, "content");
		promise = JsonUtil.getString(json, "promise");
		require = JsonUtil.getString(json, "require");
		
		packageTitle = JsonUtil.getString(json, "taocan_title");
		categoryType = JsonUtil.getInt(json, "category_type", 0);
		needGameScreenshot = JsonUtil.getInt(json, "need_game_screenshot", 0) != 0;
		sellerAmount = JsonUtil.getFloat(json, "seller_amount");
		sellerIncome = JsonUtil.getFloat(json, "seller_income");
		dealType = JsonUtil.getInt(json, "deal_type");
		
		/** 处理单id */
		studioMemberUuid = JsonUtil.getString(json, "studio_member_uuid"); 
		
		// 派单
		subcontractUuid = JsonUtil.getString(json, "subcontract_uuid"); 
		subcontractState = JsonUtil.getInt(json, "subcontract_state");
		subcontractApplyTime = JsonUtil.getString(json, "subcontract_apply_time");
		subcontractIncome = JsonUtil.getFloat(json, "subcontract_income");
		subcontractDepositDdSafe = JsonUtil.getFloat(json, "subcontract_deposit_ddsafe");
		subcontractDepositComplete = JsonUtil.getFloat(json, "subcontract_deposit_complete");
		subcontractUserId = JsonUtil.getString(json, "subcontract_userid"); 
		
		pjNo = JsonUtil.getString(json, "pjno"); // 抛单id
		
		refundState = JsonUtil.getInt(json, "refund_state");
		
		allowRefund = JsonUtil.getInt(json, "is_allow_refund", allowRefund);
		useJinbi = JsonUtil.getInt(json, "is_use_jinbi", 0) == 1;
		
		adjustType = JsonUtil.getInt(json, "adjust_type");
		adjustBuyerState = JsonUtil.getInt(json, "adjust_buyer_state");
		adjustPrice = JsonUtil.getFloat(json, "adjust_price");
		adjustReason = JsonUtil.getString(json, "adjust_reason");
		adjustPicture = JsonUtil.getString(json, "adjust_picture");
		
		isTakeOrder = JsonUtil.getInt(json, "is_take_order", 0) == 1;
		zhiboIng = JsonUtil.getInt(json, "zhibo_ing", 0) == 1;
		
		// The list is emptied on every load, so a reload never keeps items from earlier data; only
		// orders with ddType 1 get entries back.
		items.clear();
		if( ddType==1  ) {
			items.clear();
			try { 
				if (json.has("dditems")) {
					JSONArray array = json.getJSONArray("dditems");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							// Each element becomes a new OrderItem in array order. A JSONException
							// stops the loop and logs the trace, leaving the items already added
							// in place.
							JSONObject itemJson = array.getJSONObject(i);
							OrderItem item = new OrderItem();
							item.load(itemJson);
							items.add(item);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Identity is compared against the account's uuid, so the same order JSON gives different
		// identities for different signed-in users.
		String uuid = GameApp.getAccountManager(null).getUserInfo().getUuid();
		// dealType 1 is the studio hand-off. If studioMemberUuid equals the user's uuid, this is
		// the member's own handling order; otherwise the user sees it as the owner who distributed
		// it.
		if(dealType == 1) {  // 工作室店长的分单
			if(uuid.equals(studioMemberUuid)) {
				identity = OrderIdentity.EnIdentity_Studio_Member_Deal;
			} else {
				identity = OrderIdentity.EnIdentity_Owner_Distribute;
			}
		} else if (dealType == 2) { //派单
			if(subcontractUuid.equals(uuid)) { 
				identity = OrderIdentity.EnIdentity_Subcontract_Personal_Deal;
			} else if (subcontractState == SUBCONTRACT_STATE_REFUSED) {
				identity = OrderIdentity.EnIdentity_Owner_Subcontract_Refuse;
			} else {
				identity = OrderIdentity.EnIdentity_Owner_Subcontract_Normal;
			}
		} else {
			identity = OrderIdentity.EnIdentity_Owner_Normal;
		}
		
		return true;
	}
	
	
	/**
	 * Builds a status label from the passed state and the order's fields; the state argument is
	 * compared, not info.state. When it equals STATE_IN_PROGRESS (1), the default label is
	 * returned unchanged. Otherwise three checks run in turn, and each later one overwrites the
	 * text: dealType, then a non-empty pjNo, then a surcharge. For example, dealType 2 with
	 * subcontractState 3, a pjNo, orderType 3 and no surcharge ends on the accepted thrown-order
	 * label, not the refused-dispatch one.
	 */
	public static String getStatusText(int state, OrderInfo info) {
		String text = "正常";
		
		
		if (state != STATE_IN_PROGRESS) {
			if (info.dealType==1) {
				text = "工作室员工-处理中";
			} else if (info.dealType == 2) { // 派单
				// subcontract_state 1:申请中 2:已接受 3:已拒绝
				if (info.subcontractState == SUBCONTRACT_STATE_APPLYING) {
					// Only the dispatching owner and the receiving employee get a waiting label
					// here; other identities keep the default text.
					if (info.identity == OrderIdentity.EnIdentity_Owner_Subcontract_Normal) {
						text = "派单-等待对方确认接单";
					} else if (info.identity == OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
						text = "接单-待确认";
					}
				} else {
					if (info.subcontractState == SUBCONTRACT_STATE_ACCEPTED) {
						if (info.identity == OrderIdentity.EnIdentity_Owner_Subcontract_Normal) {
							text = "派单-对方接单";
						} else {
							text = "正常";
						}
					} else {
						// Any dispatch state other than 1 or 2, such as closed (99) or expired
						// (100), also gets the refused label.
						text = "派单-对方拒绝接单";
					}
				}
			}
			
			// A thrown order shows as accepted either when orderType is 3, or when a subcontract
			// uuid is set and its state is accepted; otherwise it gets the plain thrown label.
			if( info.pjNo.length()>0 ) {
				text = "抛单";
				if(info.orderType==3) {
					text = "抛单-已接单";
				} else {
					if(info.subcontractUuid.length()>0 && info.subcontractState==SUBCONTRACT_STATE_ACCEPTED) {
						text = "抛单-已接单";
					}
				}
			}
			
			// Only surcharge adjustments change the label; a discount, or a buyer state outside 0
			// to 2, leaves the text from the earlier checks.
			if( info.adjustType!=ADJUST_NONE && info.adjustType==ADJUST_SURCHARGE ) {
				if (info.adjustBuyerState == ADJUST_BUYER_PENDING) {
					text = "申请补差价, 等待买家处理";
				} else if (info.adjustBuyerState == ADJUST_BUYER_AGREED) {
					text = "买家同意补差价";
				} else if ( info.adjustBuyerState == ADJUST_BUYER_REFUSED) {
					text = "买家拒绝补差价";
				}
			}
		}
		
		return text;
	}
	
	/**
	 * One entry of the dditems array, filled by load. selected and probabilityIndex are not set by
	 * load, so they keep their initial values until other code changes them.
	 */
	public static class OrderItem {

        public int isTitle = 0;//是否是标题，0，子单，1标题
        public String pidTitle = "";//商品标题
        public String pid = "";//商品id
        public String zbResult;
        public String zbPlace = "";
        public float price;//商品价格
        public int finish = 0;//是否已经完成代练,0未完成,1完成
        public int needResultInfo = 0;//是否已经填写代练结果,0未填写,1已填写
        public String unitName = "";//价格单位
        public float sellerAmount;//卖家收单金额
        public String ddEndTime;//代练结束时间
        public int resultFinish = 0;//结果截图上传是否已经完成,0未完成,1完成
        public int directFinish = 1;
        
        public int autoClose = 1;
        
        public int orderItem = 0; // 0是子单 1是区服单
        public int multiQty = 0;

        public int buyQty = 0;
        public int finishQty = 0;
        public int successQty = 0;
        public int failQty = 0;
        
        public int isProbability = 0;
        public int probabilityIndex = -1;

        

		public boolean selected = false;
		
		/**
		 * Assigns every listed field from its JSON key, so directFinish and autoClose lose their
		 * initial 1 to whatever JsonUtil.getInt returns, even for a missing key; probabilityIndex
		 * is not read.
		 */
		public void load(JSONObject json) {
			isTitle = JsonUtil.getInt(json, "istitle");
			price = JsonUtil.getFloat(json, "price");
			sellerAmount = JsonUtil.getFloat(json, "seller_amount");
			pid = JsonUtil.getString(json, "pid");
			zbPlace = JsonUtil.getString(json, "zbplace");
			pidTitle = JsonUtil.getString(json, "pid_title");
			finish = JsonUtil.getInt(json, "finish");
			needResultInfo = JsonUtil.getInt(json, "is_need_result_info");
			zbResult = JsonUtil.getString(json,"zb_result", "");
			resultFinish = JsonUtil.getInt(json, "is_result_finish");
			ddEndTime = JsonUtil.getString(json, "dd_end_time");
			directFinish = JsonUtil.getInt(json, "is_direct_finish");
			autoClose = JsonUtil.getInt(json, "is_auto_close");
			orderItem = JsonUtil.getInt(json, "is_order_item");
			multiQty = JsonUtil.getInt(json, "is_multi_qty");

			buyQty = JsonUtil.getInt(json, "buy_qty");
			finishQty = JsonUtil.getInt(json, "finish_qty");
			successQty = JsonUtil.getInt(json, "success_qty");
			failQty = JsonUtil.getInt(json, "fail_qty");
			
			unitName = JsonUtil.getString(json, "unit_name");

			isProbability = JsonUtil.getInt(json, "isprobability");
			
		}
	}
	
	public enum OrderRole {
		EnOrderRole_Play,	// 陪练
		EnOrderRole_Seller, // 卖家
	}

}
