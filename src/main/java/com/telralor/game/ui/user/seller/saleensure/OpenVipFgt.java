/*
 * Shows the user's current VIP tier and end time, then fetches the VIP tiers and binds them into a
 * list. createView fills the header from UserInfo only if the user has VIP, but it starts
 * loadVipList in every case. parseVipList fills vipLevels, and showVipList attaches VipAdapter
 * when that list is non-empty. Tapping a tier opens VipItemDetailFgt for it unless the user's
 * current level is already higher.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVipFgt extends FragmentRoot {

	/**
	 * One VIP tier from the list request. Fees and limits are read as ints, and the annual fee and
	 * deposit are printed with the 元 suffix; the two commission values stay as the server's
	 * strings.
	 */
	class VipLevel {
		public int vipLevel;
		public String vipName;
		public int annualFee;
		public int deposit;
		public int saleDdMaxPrice;
		public int vipSaleEnsure;
		public int creditAdd;
		public String jbCommission;
		public String ddCommission;
	}

	/**
	 * Cleared before each successful load, so it holds only the latest tiers.
	 */
	ArrayList<VipLevel> vipLevels = new ArrayList<VipLevel>();

	View rootView;

	public OpenVipFgt() {
	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.open_vip_fgt, container, false);
		initTitleBar();
		initVipInfo();
		return rootView;
	}

	@Override
	public void onRefresh(int msgType) {
		initTitleBar();
	}

	void initVipInfo() {
		UserInfo userInfo = GameApp.getAccountManager(this.getActivity())
				.getUserInfo();

		// Without VIP the header views keep their layout defaults, while the tier list still
		// loads.
		if (userInfo.hasVip()) {

			TextView vipName = (TextView) rootView.findViewById(R.id.vip_name);
			vipName.setText(userInfo.getVipName());

			TextView vipEndTime = (TextView) rootView
					.findViewById(R.id.vip_end_time);
			vipEndTime.setText(userInfo.getVipEndTime());
		}

		loadVipList();
	}

	void initTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.showBackButton();
		titleBar.setTitle("开通VIP");
	}

	void loadVipList() {
		showLoading(true, false);
		String url = ApiClient.httpsBaseUrl
				+ "/mall/index.php/mallvip/vip_des_list";
		GameApp.getApiClient(this.getActivity()).get2(url, null, null, true,
				new ApiClient.StringCallback() {
					@Override
					public void onSuccess(final String body) {
						// The body is parsed only when hideLoading returns true.
						if (hideLoading()) {
							parseVipList(body);
						}
					}

					@Override
					public void onResult(int code, String ex) {
						hideLoading();
					}
				});
	}

	void parseVipList(String body) {
		try {
			JSONObject resultObj = new JSONObject(body);
			if (ResponseUtil.isSuccess(resultObj, null)) {
				// Clearing happens only after the body parses and reports success. A response that
				// is not JSON or fails isSuccess therefore keeps the tiers loaded earlier, while a
				// missing items array leaves the list empty.
				vipLevels.clear();
				JSONArray array = resultObj.getJSONArray("items");
				int count = array.length();

				// A JSONException part way through keeps the tiers parsed so far in vipLevels.
				for (int i = 0; i < count; i++) {
					JSONObject jsonObj = array.getJSONObject(i);

					VipLevel vip = new VipLevel();
					vip.vipLevel = JsonUtil.getInt(jsonObj, "vip_level");
					vip.vipName = JsonUtil.getString(jsonObj, "vip_name");
					vip.annualFee = JsonUtil.getInt(jsonObj, "annual_fee");
					vip.deposit = JsonUtil.getInt(jsonObj, "vip_deposit");
					vip.saleDdMaxPrice = JsonUtil.getInt(jsonObj,
							"sale_dd_max_price");
					vip.vipSaleEnsure = JsonUtil.getInt(jsonObj,
							"vip_sale_ensure");
					vip.creditAdd = JsonUtil.getInt(jsonObj, "credit_add");
					vip.jbCommission = JsonUtil
							.getString(jsonObj, "jb_commission");
					vip.ddCommission = JsonUtil
							.getString(jsonObj, "dd_commission");
					vipLevels.add(vip);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sits after the catch, so tiers parsed before an exception are still shown.
		showVipList();
	}

	void showVipList() {
		// An empty list leaves the ListView without a new adapter.
		if (vipLevels.size() > 0) {
			ListView lvInfo = (ListView) rootView.findViewById(R.id.vip_item_list);
			lvInfo.setFocusable(false);
			VipAdapter adapter = new VipAdapter();
			lvInfo.setAdapter(adapter);
			ResponseUtil.fitListViewHeight(lvInfo, adapter);
		}
	}

	// ------------------------------------------------------------
	// VIP充值项列表
	private class VipAdapter extends BaseAdapter {
		public int getCount() {
			return vipLevels.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		private View newItemView() {
			LayoutInflater inflater = LayoutInflater.from(OpenVipFgt.this
					.getActivity());
			View rootView = inflater.inflate(R.layout.vip_listitem, null);
			return rootView;
		}

		private void bindItemView(View view, int position) {
			// Captured by the click listener, so a recycled row is rebound to the tier at its new
			// position.
			final VipLevel vipLevel = vipLevels.get(position);

			TextView txName = (TextView) view.findViewById(R.id.vip_name);
			txName.setText(vipLevel.vipName);

			TextView txtFee = (TextView) view.findViewById(R.id.vip_fee);
			// The fee line shows annualFee and then deposit. For example, 300 and 1000 give
			// 300元年费+1000元押金.
			txtFee.setText(vipLevel.annualFee + "元年费+" + vipLevel.deposit
					+ "元押金");

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Blocks only tiers strictly below the user's level. For example, a level-2
					// user can open tiers 2 and 3 but not tier 1.
					if (GameApp.getAccountManager(getActivity()).getUserInfo()
							.getVipLevel() > vipLevel.vipLevel) {
						ToastUtil.show(getActivity(), "不能购买低级VIP");
					} else {
						VipItemDetailFgt fgt = new VipItemDetailFgt(vipLevel);
						FragmentNavigator.navigate(OpenVipFgt.this, fgt,
								0, false);
					}
				}
			});
		}

		/**
		 * Reuses convertView when offered and rebinds it in either case.
		 */
		public View getView(int position, View convertView,
				ViewGroup parentView) {
			View view;
			if (convertView == null) {
				view = newItemView();
			} else {
				view = convertView;
			}

			bindItemView(view, position);

			return view;
		}

		/**
		 * Rows count as disabled for list selection; each row's own click listener handles taps.
		 */
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
