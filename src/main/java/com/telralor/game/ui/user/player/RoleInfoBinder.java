/*
 * Fills the role panel of an order detail view from an OrderDataCopy, in a buyer form or a seller
 * form chosen by the seller flag. With no order data, it can only offer the buyer a create button
 * and then stops. Otherwise it sets the role name, shows optional rows only for values that are
 * present, and wires buttons: a role switch for buyers, copy, call and SMS for sellers, and a
 * character page for wow. The server text comes from ServerPathFormatter, in a mobile or
 * non-mobile form chosen by GameConfig.isMobileGame.
 */
package com.telralor.game.ui.user.player;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderDataCopy;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

public class RoleInfoBinder {
	/**
	 * Static and stateless, so every call inflates nothing and only changes views already in the
	 * given view. The buyer buttons appear only when iType is 0.
	 */
	public static void bindRoleInfo(final FragmentRoot root, View view, final SaleItem saleItem, final OrderDataCopy orderData,
									boolean seller, int iType, final OrderInfo.OrderIdentity idt) {
		if (saleItem != null) {
			// This check runs before the null check on orderData, so this gameName and
			// categoryName pair hides the buyer role row even when there is no data.
			if (saleItem.gameName.equals("lol") && saleItem.categoryName.equals("10900")) {
				LinearLayout buyer_role_ll = (LinearLayout) view.findViewById(R.id.buyer_role_ll);
				buyer_role_ll.setVisibility(View.GONE);
			}
		}
		TextView roleName = (TextView) view.findViewById(R.id.order_detail_role);
		Button modifyBtn = (Button) view.findViewById(R.id.modify_role_info_btn);

		// Without order data, the role name and every optional row are left as the layout has
		// them.
		if (orderData == null) {
			if (!seller) { // BUYER
				if (saleItem != null) {
					// 游戏创建角色信息
					if (iType == 0) {
						modifyBtn.setText("创建");
						modifyBtn.setVisibility(View.VISIBLE);
						modifyBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ResponseUtil.openRoleAdd(root.getActivity(), root, saleItem.gameName, true);
							}
						});
					}
				}
			}
			return;
		}

		if (!seller) { // BUYER
			if (iType == 0) {
				modifyBtn.setText("切换");
				modifyBtn.setVisibility(View.VISIBLE);
				modifyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(root.getActivity(), ManageGameRoleActivity.class);
						intent.putExtra("action", 1);
						intent.putExtra("gametag", orderData.game);
						intent.putExtra("action_setRoleDefault", true);
						// Launched from the fragment, so the fragment itself receives the result
						// under request code 0x0103.
						root.startActivityForResult(intent, 0x0103);
					}
				});
			}
		}
		// The role name is filled for buyers and sellers alike.
		roleName.setText(orderData.role);
		if (seller) {
			Button copy = (Button) view.findViewById(R.id.copy_role_name_btn);
			copy.setVisibility(View.VISIBLE);
			copy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager cmb = (ClipboardManager) root.getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// The plain role text goes to the system clipboard, followed by a toast
					// confirming the copy.
					cmb.setText(orderData.role);
					ToastUtil.show(root.getActivity(), "已复制到剪切板");
				}
			});
		}
		// compareTo returning 0 means the game tag is exactly "wow".
		if (orderData.game.compareTo("wow") == 0) {
			Button lookDetailBtn = (Button) view.findViewById(R.id.look_role_info_btn);
			lookDetailBtn.setVisibility(View.VISIBLE);
			lookDetailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The server fills the first slot of the character page address and the role
					// name fills the second.
					String url = String.format("http://www.battlenet.com.cn/wow/zh/character/%s/%s/advanced",
							orderData.server, orderData.role);
					ResponseUtil.openUrl(root.getActivity(), root, url);
				}
			});
		}
		// If findGame has no entry for the game tag, it returns null and the faction row stays
		// hidden.
		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(orderData.game);
		if (gameConfig != null && gameConfig.hasZhenYing()) {
			LinearLayout v = (LinearLayout) view.findViewById(R.id.buyer_zhenying_ll);
			TextView factionTv = (TextView) v.findViewById(R.id.order_detail_role_zhenying);
			factionTv.setText(orderData.faction);
			v.setVisibility(View.VISIBLE);
		}
		// The profession and talent rows appear only for non-empty strings.
		if (orderData.profession.isEmpty() == false) {
			((LinearLayout) view.findViewById(R.id.buyer_zhiye_ll)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.order_detail_role_zhiye)).setText(orderData.profession);
		}
		if (orderData.talent.isEmpty() == false) {
			((LinearLayout) view.findViewById(R.id.buyer_tianfu_ll)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.order_detail_role_tianfu)).setText(orderData.talent);
		}
		// For mobile games, the OS and region are joined by a slash; for example, ios and cn give
		// "ios/cn". The path joins only server and gameRole, in that order, while other games pass
		// the whole data to formatRolePath.
		if (GameConfig.isMobileGame(orderData.game)) {
			View gaoView = view.findViewById(R.id.game_os_account_type_ll);
			((TextView) view.findViewById(R.id.game_os_account_type_tv)).setText(orderData.gameOs + "/" + orderData.region);
			gaoView.setVisibility(View.VISIBLE);

			ArrayList<String> strPathArray = new ArrayList<String>();
			strPathArray.add(orderData.server);
			strPathArray.add(orderData.gameRole);

			((TextView) view.findViewById(R.id.order_detail_server_region_game)).setText(ServerPathFormatter.joinPathParts(strPathArray));
		} else {
			((TextView) view.findViewById(R.id.order_detail_server_region_game)).setText(ServerPathFormatter.formatRolePath(orderData));
		}
		// contactName fills the phone row, and for sellers the same value is the number used by
		// the call and SMS buttons.
		if (orderData.contactName.length() > 0) {
			((LinearLayout) view.findViewById(R.id.buyer_phone_ll)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.order_detail_buyer_phone_tv)).setText(orderData.contactName);
			if (seller) {
				Button call = (Button) view.findViewById(R.id.call_phone_btn);
				call.setVisibility(View.VISIBLE);
				call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ResponseUtil.callPhone(root.getActivity(), orderData.contactName);
					}
				});
				Button sendMsg = (Button) view.findViewById(R.id.send_sms_btn);
				sendMsg.setVisibility(View.VISIBLE);
				sendMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ResponseUtil.sendSms(root.getActivity(), orderData.contactName);
					}
				});
			}
		}
		// orderData.gameName is shown in the buyer_qq_ll row, not as the game's title.
		if (orderData.gameName.length() > 0) {
			((LinearLayout) view.findViewById(R.id.buyer_qq_ll)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.order_detail_buyer_qq_tv)).setText(orderData.gameName);
		}
		// orderData.gameServer fills the buyer message row.
		if (orderData.gameServer.length() > 0) {
			((LinearLayout) view.findViewById(R.id.buyer_msg_ll)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.buyer_msg)).setText(orderData.gameServer);
		}
	}
}
