/*
 * Drives a sell form where the seller enters a quantity per unit, a price per unit and a unit
 * count, then submits the listing through GoldPublish. The three text fields share one watcher
 * class that recomputes the price ratio, the hints and the fee display after every edit;
 * priceRatio is the state it leaves for checkState and isValid to read. createView builds the
 * views and panels first, then attaches listeners, then fills the form from sellAccount when an
 * existing product is being edited. On submit, prepareData copies field text into priceInfo,
 * checkState validates it, and isValid assembles and sends the publish request.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.master.publish.GoldPublish;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

public class SellGoldenProductFragment extends SellProductBaseFragment implements ServerListCallback {
	private EditText unitQtyEdit;
	private EditText unitPriceEdit;
	private EditText countEdit;
	private TextView numHintView;
	private TextView priceHintView;
	private TextView stockHintView;
	
	private ServiceFeeCtrl saleTypeView;
	
	/**
	 * The entrust and delivery-time panels drive each other through their expand listeners, so
	 * changing one can change the other's state or visibility.
	 */
	DeliveryTimePanel receiveTimePanel;
	BuyLimitPanel purchaseLimitPanel;
	EntrustTradePanel entrustPanel;

	/**
	 * Quantity per currency unit from the last edit, as computed by calcPriceRatio; 0 whenever the
	 * inputs cannot give a ratio.
	 */
	private float priceRatio = 0;
	private AutoCompleteBinder serverRegionHelper;
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sell_golden_view, container, false);
        
	    initTitleBar();
        setupViews();
        bindListeners();
        fillFromSavedProduct();
        
        return rootView;
    }

	@Override
	public void onRefresh(int position) {
		super.onRefresh(position);
		initTitleBar();
	}

	private void initTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.setTitle(String.format("出售 - %s", this.sellItem.title));
		titleBar.setLeftIcon(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		titleBar.setRightVisible(false);
	}
    
	/**
	 * sourceView records which field this watcher is attached to, so the count field's own edits
	 * can be told apart from edits to the other two fields.
	 */
	class PriceTextWatcher implements TextWatcher {
		private View sourceView;

		PriceTextWatcher(View sourceView) {
			this.sourceView = sourceView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// All three fields are reread on every change, whichever field fired, so the hints
			// always match the current form.
			String priceString = unitPriceEdit.getText().toString();
			String unitQtyString = unitQtyEdit.getText().toString();
			String countString = countEdit.getText().toString();

			int price = MoneyUtil.toInt(priceString);
			priceRatio = calcPriceRatio(unitQtyString,
					priceString);

			String priceHintString = "";
			if (!priceString.equals("")) {
				priceHintString = String.format("1元=%s%s", MoneyUtil.formatMoney(priceRatio, false),
						getSecondUnitName());
			}
			priceHintView.setText(priceHintString);

			String qtyHintString = "";
			if (unitQtyString.length() > 0) {
				// Fills an empty count with 1 only when the quantity or price field changed; if
				// the user clears the count field itself it stays empty. The setText fires the
				// count field's own watcher, which recomputes the hints with the new value.
				if (this.sourceView != countEdit && countString.length() == 0) {
					countEdit.setText("1");
					countString = "1";
				}

				qtyHintString = appendUnit(unitQtyString);
			}

			int num = MoneyUtil.toInt(countString);
			if (num > 0) {
				// The quantity is parsed in hundredths and divided back below; for example "2.5"
				// with a count of 4 gives 250 × 4 = 1000, shown as 10.00. When num or qty is not
				// positive, the stock hint keeps its previous text.
				int qty = MoneyUtil.parseCents(unitQtyString) * num;
				if (qty > 0) {
					stockHintView.setText(String.format("总计:%s%s", 
						MoneyUtil.formatMoney(qty/100.0f, false),  
						getUnitName()));
				}
			}

			int money = num * price;
			// Fees are refreshed only for a non-empty price, keeping the current deposit choice.
			if (priceString.length() > 0) {
				setSaleTypeName(priceString);
			}

			numHintView.setText(qtyHintString);
		}
	}

	private void setupViews() {
		// initGameOs, initPriceLimit, initZhengying, initDiscountCtrl and showBroadcast are
		// inherited helpers run before the panels are built.
		showBroadcast(6);
		
		initGameOs();
		initPriceLimit();
		
		TextView descTextView = (TextView) rootView.findViewById(R.id.per_mount_des);
		descTextView.setText(String.format(descTextView.getText().toString(), getUnitName()));
		
		numHintView = (TextView) rootView
				.findViewById(R.id.hintInfo_num);
        priceHintView = (TextView) rootView
                .findViewById(R.id.hintInfo_price);
        stockHintView = (TextView) rootView
				.findViewById(R.id.hintStock_num);

        unitQtyEdit = (EditText) rootView.findViewById(R.id.unit_qty);
        unitPriceEdit = (EditText) rootView.findViewById(R.id.unit_price);
        countEdit = (EditText) rootView.findViewById(R.id.count_of_unit);

        UserInfo user = GameApp.getAccountManager(null).getUserInfo();
        initZhengying(user.isMallMySeller);

        // The binder survives repeated setupViews calls; its all-option setting is taken from the
        // user's seller flag only when it is first created.
        if (this.serverRegionHelper == null) {
            this.serverRegionHelper = new AutoCompleteBinder();
            this.serverRegionHelper.setAllOptionEnabled(user.isMallMySeller);
        }
        
        initGameOs();
        initDiscountCtrl();
        showLoading(true, false);
        
        // Passes this fragment as the ServerListCallback, so the server list result arrives later
        // in onResult.
        serverRegionHelper.bindSource(this, sellItem.gameName);
        saleTypeView = new ServiceFeeCtrl();
		saleTypeView.bindView(rootView, SaleItem.SaleType.SaleType_Normal, false);
		saleTypeView.hideDepositSwitch();
		
        entrustPanel = new EntrustTradePanel(rootView, sellItem.gameName);
        receiveTimePanel = new DeliveryTimePanel(rootView);
		purchaseLimitPanel = new BuyLimitPanel(rootView);
 
		
		// A fresh form starts with entrust off and hidden and delivery time on; onClearForm and
		// fillFromSavedProduct may change this later.
		entrustPanel.setExpanded(false);
		entrustPanel.setPanelVisible(false);
		receiveTimePanel.setExpanded(true);
		purchaseLimitPanel.setExpanded(false);
		
		entrustPanel.setCheckBoxVisible(false);
		receiveTimePanel.setCheckBoxVisible(false);
	}
	
	/**
	 * Runs only when editing a saved product: the button becomes "更新" and every field, panel and
	 * deposit setting is loaded from sellAccount.
	 */
	private void fillFromSavedProduct() {
		if (sellAccount != null) {
			Button publishButton = (Button)rootView.findViewById(R.id.publish_product_btn);
			publishButton.setText("更新");
			
			((TextView)rootView.findViewById(R.id.role_game_zhenying)).setText(sellAccount.sellerFaction);
			entrustPanel.setExpanded(false);
			receiveTimePanel.setTimeRange(sellAccount.saleStartTime, sellAccount.saleEndTime);
			purchaseLimitPanel.setLimits(sellAccount.limitOrderCount, sellAccount.limitQty);
			purchaseLimitPanel.setExpanded(sellAccount.limited);
			((TextView)rootView.findViewById(R.id.role_game_region)).setText(sellAccount.sellerRegion);
    	    ((TextView)rootView.findViewById(R.id.role_game_server)).setText(sellAccount.sellerServer);
    	    
    	    String unitQty = MoneyUtil.formatMoney(sellAccount.unitQty, false);
    	    unitQtyEdit.setText(unitQty);
    	    
    	    // 计算出售件数
    	    int single = (int) (sellAccount.unitQty * 100);
    	    int stock	= (int) (sellAccount.stock*100);
    	    int count = 1;
    	    if (single != 0) {
    	    	count = stock/single;
    	    }
    	    countEdit.setText(count+"");
    	    
    	    String unitPrice = MoneyUtil.formatMoney(sellAccount.unitPrice, false);
    	    unitPriceEdit.setText(unitPrice);
    	    
    	    // A non-zero depositNoStock turns the deposit display and switch on; otherwise only
    	    // the deposit flag is cleared.
    	    if (sellAccount.depositNoStock != 0) {
    	    	this.saleTypeView.showDepositFee(sellAccount.depositNoStock);
    	    	this.saleTypeView.applyDepositFlag(true);
    	    	this.saleTypeView.setDepositOn(true);
    	    } else {
    	    	this.saleTypeView.applyDepositFlag(false);
    	    }
    	    
    	    startLoadingSteps();
		}
	}
    
    /**
     * Must run after setupViews, because it attaches to the edit fields and panels that setupViews
     * creates.
     */
    private void bindListeners() {
    	unitQtyEdit.addTextChangedListener(new PriceTextWatcher(unitQtyEdit));
        unitPriceEdit.addTextChangedListener(new PriceTextWatcher(unitPriceEdit));
        countEdit.addTextChangedListener(new PriceTextWatcher(countEdit));
        
        Button publishButton = (Button)rootView.findViewById(R.id.publish_product_btn);
        publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
        entrustPanel.setListener(new ExpandablePanel.OnExpandListener() {

			@Override
			public void onExpandChanged(Object sender, boolean isOff) {
				if (saleTypeView != null) {
					saleTypeView.setFeeRefreshFlag(isOff);
				}
				if (!isOff) {
					receiveTimePanel.setExpanded(true);
				} else {
					receiveTimePanel.setExpanded(false);
				}
			}
        });
        
        receiveTimePanel.setListener(new ExpandablePanel.OnExpandListener() {

			@Override
			public void onExpandChanged(Object sender, boolean isOff) {
				// The entrust panel is shown only while the delivery-time panel reports isOff
				// false.
				if (!isOff) {
					entrustPanel.setPanelVisible(true);
				} else {
					entrustPanel.setPanelVisible(false);
				}
			}
		});
	}
	
	/**
	 * True only when editing a saved product whose first or second unit name differs from the
	 * catalog item's current one.
	 */
	private boolean isUnitChanged() {
		if (sellAccount != null
				&& (!this.sellItem.getUnitName().equals(sellAccount.unitName)
					|| !this.sellItem.getSecondUnitName().equals(sellAccount.unitName2))) {
				return true;
			}
		return false;
	}
    /**
     * Returns src / dst × sellRatio; for example quantity "500", price "5" and a sellRatio of 1
     * give 100. The result is 0 for an empty input, a quantity longer than 9 characters, or a
     * price whose hundredths truncate to 0.
     */
    private float calcPriceRatio(String srcCount, String dstCount) {
		float ret = 0;
		// sellRatio starts from the catalog value; a saved product's non-"0" measureQty overrides
		// it, and with "0" and changed units it becomes that product's unitPrice / unitQty.
		float sellRatio = MoneyUtil.toFloat(sellItem.getMeasureQty());
		if (this.sellAccount != null) {
			if (!sellAccount.measureQty.equals("0")) {
				sellRatio = MoneyUtil.toFloat(this.sellAccount.measureQty);
			} else {
				if (isUnitChanged()) {
					sellRatio = this.sellAccount.unitPrice/this.sellAccount.unitQty;
				}
			}
		}
		
		if (srcCount.length() <= 0 || srcCount.length() > 9 || dstCount.length() <= 0) {
			return 0;
		}

		float src = MoneyUtil.toFloat(srcCount);
		float dst = MoneyUtil.toFloat(dstCount);
		if ((int)(dst*100) > 0) {
			ret = src/dst * sellRatio;
		}
		return ret;
	}
    
    /**
     * A saved product keeps its own unit name even when it differs from the catalog's.
     */
    String getUnitName() {
    	if (sellAccount != null)
    		return sellAccount.unitName;
		return this.sellItem.getUnitName();
	}
    
    String getSecondUnitName() {
    	return this.sellItem.getSecondUnitName();
    }

	private void setSaleTypeName(String price) {
		
		this.saleTypeView.refreshFees(price, this.saleTypeView.isDepositValid());
	}
    
    private String appendUnit(String s) {
        return s + getUnitName();
    }

	@Override
	public void onResult(Object sender, boolean isOK) {
		if (!this.isActive()) {
			return;
		}
		if (isOK) {
			serverRegionHelper.bindViews(this.rootView, 
					R.id.role_game_region, R.id.role_game_server);
		} else {
			ToastUtil.show(getActivity(),"无法获取服务器列表!");
		}
	}
	
	/** 
	 * 从视图获取数据 
	 */
	@Override
	protected void prepareData() {
		// key holds the per-unit quantity text, hint the unit price text and value the total
		// stock; for example a count of 3 with quantity "100" stores 300 formatted as money.
		if (priceInfo == null){
			priceInfo = new ProductDraft();
		}
		priceInfo.key = unitQtyEdit.getText().toString();
		priceInfo.hint = unitPriceEdit.getText().toString();
		
		float stock = MoneyUtil.toInt(countEdit.getText().toString())*MoneyUtil.toFloat(priceInfo.key);
		priceInfo.value = MoneyUtil.formatMoney(stock, false);
	}
	
	@Override
	protected ParamList buildPictureParams() {
		return null;
	}
	
	/** 
	 * 检查提交前提条件 
	 */
	@Override
	protected boolean checkState() {
		// Checks run in a fixed order and stop at the first failure, each showing its own toast;
		// the price and quantity checks read priceInfo, so prepareData must have filled it.
		TextView t1 = (TextView) rootView.findViewById(R.id.role_game_region);
		TextView t2 = (TextView) rootView.findViewById(R.id.role_game_server);

		String region = t1.getText().toString();
		String server = t2.getText().toString();

		if (region.length() == 0 || server.length() == 0) {
			ToastUtil.show(getActivity(), "区服不能为空");
			return false;
		}
		
		// The region must match one of the options the binder loaded from the server list.
		if (!serverRegionHelper.isValidOption(region)) {
            ToastUtil.show(getActivity(), "游戏大区不匹配");
            return false;
        }
		
		if (MoneyUtil.parseCents(priceInfo.hint) < 1) {
			ToastUtil.show(getActivity(), "售价不能为<1分");
			return false;
		}

		int num = MoneyUtil.toInt(countEdit.getText().toString());
		if (num < 1) {
			ToastUtil.show(getActivity(), "出售件数不能为0!");
			return false;
		}

		if (MoneyUtil.parseCents(priceInfo.key) <= 0) {
			ToastUtil.show(getActivity(), "出售金币数不能为0");
			return false;
		}
		
		// Limits come from the cached entry for this game and category; a bound of 0 disables that
		// side. For example with minEquivPrice 50, a priceRatio of 40 is rejected.
		LimitCache.LimitEntry item = LimitCache.getInstance().find(
				this.sellItem.gameName, this.sellItem.categoryName);
		if (item != null) {
			int minValue = MoneyUtil.toInt(item.minEquivPrice);
			int maxValue = MoneyUtil.toInt(item.maxEquivPrice);
			if (minValue > 0 || maxValue > 0) {
				if (minValue > 0 && priceRatio < minValue) {
					ToastUtil.show(getActivity(), "售价折算比不能低于" + minValue);
					return false;

				}
				if (maxValue > 0 && priceRatio > maxValue) {
					ToastUtil.show(getActivity(), "售价折算比不能高于" + maxValue);
					return false;
				}
			}
		}
		
		// The entrust panel's completeness is always checked, while delivery time and purchase
		// limits are checked only while their panels are expanded.
		if (!this.entrustPanel.isComplete()) {
			ToastUtil.show(getActivity(), "委托信息填写有误");
			return false;
		}
		
		if(receiveTimePanel.isExpanded() && !receiveTimePanel.isValid()) {
			ToastUtil.show(getActivity(), "请填写正确的接单时间");
			return false;
		}
		
		if (!purchaseLimitPanel.isExpanded() || purchaseLimitPanel.isValid()) {
			
		} else {
			ToastUtil.show(getActivity(), "购买限制填写有误");
			return false;
		}
		
		return true;
	}
	
	/** 
	 * 构建并提交发布信息 
	 */
	@Override
	protected boolean isValid() {
		GoldPublish publish = new GoldPublish(this);
		publish.setSaleInfo(sellItem);
		publish.setSellerZhenying(((TextView)this.rootView.findViewById(R.id.role_game_zhenying)).getText().toString());

		if (GameConfig.isMobileGame(sellItem.gameName)){
			publish.setSellerGameOs(getGameOs());
		}
		
		// Trade type 0 is used without entrust; type 1 also carries the account entered in the
		// entrust panel.
		if (!entrustPanel.isExpanded()){
			publish.setTradeType(0);
		}else{
			AccountInfo account = entrustPanel.getAccount();
			publish.setTradeType(1);
			publish.setAccountInfo(account);
		}
		
		// The region text is sent through setCurrency and the server text through setRemark.
		publish.setCurrency(((TextView)this.rootView.findViewById(R.id.role_game_region)).getText().toString());
		publish.setRemark(((TextView)this.rootView.findViewById(R.id.role_game_server)).getText().toString());
		publish.setUnitQty(priceInfo.key);
		publish.setStock(priceInfo.value);
		publish.setUnitPrice(priceInfo.hint);
		publish.setUnitName(getUnitName());
		
		// Sends the ratio left by the last watcher run, the same value checkState compared with
		// the limits.
		publish.setEquivPrice(priceRatio);

		String displayTitle = String.format("%s%s", unitQtyEdit.getText().toString(), getUnitName());
		publish.setTitle(displayTitle);
		
		if (receiveTimePanel.isExpanded()){
			publish.setTimeRange(receiveTimePanel.getStartTime(), receiveTimePanel.getEndTime());
		}
		
		// For an edited product the saved measureQty is kept, except that "0" with unchanged units
		// is replaced by the catalog value; new products take both the second unit and measureQty
		// from the catalog.
		if (sellAccount != null){
			publish.setDbNo(sellAccount.remark);
			publish.setUnitName2(sellAccount.unitName2);

			String noDis = sellAccount.measureQty;
			if (noDis.equals("0") && !isUnitChanged() ) {
				noDis = sellItem.getMeasureQty();
			}

			publish.setMeasureQty(noDis);
		}else{
			publish.setUnitName2(sellItem.getSecondUnitName());
			publish.setMeasureQty(sellItem.getMeasureQty());
		}
		
		publish.setLimited(purchaseLimitPanel.isExpanded());
		publish.setLimitOrderCount(purchaseLimitPanel.getOrderCount());
		publish.setLimitQty(purchaseLimitPanel.getQty());
		
		publish.setHasDeposit(this.saleTypeView.isDepositValid());
		 
		// Discount settings are sent only when publishing a new product, never on an update.
		if (sellAccount == null) {
			publish.setBuyDiscounts(getDiscountSetting());
		}

		return publish.submit();
	}

	@Override
	protected void onClearForm() {
		if (sellerAccount != null){
			entrustPanel.setAccount(sellerAccount);
			entrustPanel.setExpanded(true);
			entrustPanel.setPanelVisible(true);
			receiveTimePanel.setExpanded(false);
		}else{
			entrustPanel.setExpanded(false);
			entrustPanel.setPanelVisible(false);
			receiveTimePanel.setExpanded(true);
		}
	}

}
