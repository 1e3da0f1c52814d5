/*
 * Collects the extra fields for a DD-type listing and adds them to the publish request that
 * PublishForm builds. It answers both interface lookups with itself, so the base class sends
 * seller_region and seller_server from this object's region and server. When tradeType is not 1,
 * the base class also sends sale_starttime and sale_endtime from the inherited time range. Server
 * validation is overridden to pass, so an empty region or server still submits.
 */
package com.telralor.game.master.publish;

import com.telralor.game.GameApp;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

public class DdPublishForm extends PublishForm implements PublishForm.IPublishServerInfo, PublishForm.ISaleTimeInfo {
	private String sellerTitle = "";
	private String sellerZhenying = "";
	private String zhiye = "";
	private String zbLevel = "";
	private String zbType = "";
	private String finish = "";
	private String finishUnitName = "";
	/**
	 * Sent as finish_measure_qty, and stays 1 when setFinishMeasureQty is never called.
	 */
	private int finishMeasureQty = 1;
	private String content = "";
	private String require = "";
	/**
	 * Optional combo; while it is null, neither taocan_id nor taocan_title is sent.
	 */
	private SaleItem.Combo taocan = null;

	protected String region = "";
	private String server = "";

	public DdPublishForm(PublishListener listener) {
		super(listener);
	}

	/**
	 * The key strings match the lookups in PublishForm.buildPostData and isServerInfoValid;
	 * returning null for any other name makes the base class skip that block.
	 */
	public Object getInterfaceImpl(String name) {
		if (name.equals(ISaleTimeInfo.SALE_TIME_INFO)
				|| name.equals(IPublishServerInfo.PUBLISH_SERVER_INFO)) {
			return this;
		}

		return null;
	}

	public String getRegion() {
		return this.region;
	}

	public String getServer() {
		return this.server;
	}

	/**
	 * With viewType 0 the catalog item's title is used, and any other view type uses the title set
	 * on the form. buildPostData only sends this tag when viewType is 1 or the item is a charge
	 * type, so the viewType 0 branch matters only for charge items.
	 */
	protected String getTag() {
		if (saleInfo.getViewType() == 0) {
			return saleInfo.title;
		} else {
			return this.title;
		}
	}

	protected String getSellerTitle() {
		return this.sellerTitle;
	}

	protected String getSubmitUrl() {
		return String.format("%s/mall/index.php/seller/add/add_dd",
				ApiClient.httpsBaseUrl);
	}

	public void setSellerTitle(String title) {
		this.sellerTitle = title;
	}

	public void setSellerZhenying(String sellerZhenying) {
		this.sellerZhenying = sellerZhenying;
	}

	public void setZhiye(String zhiye) {
		this.zhiye = zhiye;
	}

	public void setZbLevel(String zbLevel) {
		this.zbLevel = zbLevel;
	}

	public void setZbType(String zbType) {
		this.zbType = zbType;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public void setFinishUnitName(String finishUnitName) {
		this.finishUnitName = finishUnitName;
	}

	public void setFinishMeasureQty(int finishMeasureQty) {
		this.finishMeasureQty = finishMeasureQty;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setRequire(String require) {
		this.require = require;
	}

	private String getRequire() {
		return this.require;
	}

	public void setTaocan(SaleItem.Combo taocan) {
		this.taocan = taocan;
	}

	public void addSubclassParams(ParamList params) {
		// Passing null to getLiveRoomManager here relies on it ignoring the context. findGame
		// must find saleInfo.gameName, or this throws a NullPointerException.
		if (GameApp.getLiveRoomManager(null).findGame(this.saleInfo.gameName).hasZhenYing()) {
			params.addParam("seller_zhenying", this.sellerZhenying);
		}

		// The job field is sent only when the item's showZhiYe param is exactly "1"; a missing
		// param defaults to "" and leaves it out.
		if (saleInfo.getParam("showZhiYe", "").equals("1")) {
			params.addParam("zhiye", this.zhiye);
		}
		params.addParam("zblevel", this.zbLevel);
		params.addParam("zbtype", this.zbType);
		// The free-text fields are escaped before they go into the JSON payload, unlike the short
		// selection fields below.
		params.addParam("content", JsonUtil.escape(this.content));
		params.addParam("require", JsonUtil.escape(this.getRequire()));
		params.addParam("finish", this.finish);
		params.addParam("finish_unit_name", this.finishUnitName);
		params.addParam("finish_measure_qty", this.finishMeasureQty + "");

		// These flags are sent only when set, so a missing key stands for false.
		if (saleInfo.isMultiQty()) {
			params.addParam("is_multi_qty", "1");
		}

		if (saleInfo.isNeedScreenshot()) {
			params.addParam("need_game_screenshot", "1");
		}

		if (this.taocan != null) {
			params.addParam("taocan_id", this.taocan.id);
			params.addParam("taocan_title", this.taocan.title);
		}
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Replaces the base check, so submit goes ahead even with an empty region or server.
	 */
	@Override
	protected boolean isServerInfoValid() {
		return true;
	}
}
