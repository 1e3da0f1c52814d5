/*
 * Shows a bid task's details and lets the current user submit, change or delete their own quote on
 * it. createView builds the screen, wires the listeners and then pre-fills any quote the user
 * already has, which switches the primary button to edit mode and shows the delete button. Setting
 * the type selector's text fires onSaleTypeChanged, which re-binds the ServiceFeeCtrl fee display
 * for the chosen sale type, and each price edit refreshes the fees. Submit, change and delete go
 * through a fresh QuoteEditor whose callbacks report success back to resultCallback and then leave
 * the screen.
 */
package com.telralor.game.ui.main.bid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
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
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.bid.QuoteEditor;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.ui.user.seller.sellgoods.DeliveryTimePanel;

public class BidQuoteFragment extends FragmentRoot implements QuoteEditor.QuoteListener {
	View rootView;

	SuperAutoComplete typeSelector;

	EditText priceInput;

	EditText finishInput;

	EditText contentInput;

	DeliveryTimePanel sellGoodsPanel;

	Button quoteButton;

	Button deleteButton;

	/**
	 * Must be set through setTaskInfo before the view is created, because the title bar, the info
	 * rows, the picture load and the existing-quote lookup all read it.
	 */
	GoodsInfo.BidEntry taskInfo;

	/**
	 * Only called after a successful quote, change or delete, so it must be set before any of
	 * those can finish.
	 */
	BidListener resultCallback;

    SaleItem quote;

	View userContainer;

	View estimateContainer;

	LoadingImageView picView;


	/**
	 * Kept in step with the type selector text by onSaleTypeChanged; it decides the fee binding,
	 * the estimate field and whether validateInput requires a finish time.
	 */
	private SaleType saleType = SaleType.SaleType_Normal;


    ServiceFeeCtrl quoteHelper;

	/**
	 * The selector offers exactly these two strings, and only an exact match with ddTypeName
	 * selects the DD sale type.
	 */
	private final String ddTypeName = "代练";

	private final String normalTypeName = "物品";


	public void setQuote(SaleItem quote) {
		this.quote = quote;
	}

	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The order below matters: initViews creates quoteHelper before initListeners sets the
		// selector text, which binds the helper through the watcher; fillExistingQuote then fires
		// the watchers again with any saved values.
		rootView = inflater.inflate(R.layout.bid_quote, null);
		initTitleBar();
		initViews();
		initListeners();
		fillExistingQuote();
		return rootView;
	}

	@Override
	public void onRefresh(int type) {
		initTitleBar();
	}

	private void initTitleBar() {
		TitleBar titlebar = new TitleBar(this.getActivity());
		titlebar.setTitle(taskInfo.title);
		titlebar.showBackButton();
		titlebar.setRightVisible(false);
	}

	private void initViews() {
		typeSelector = (SuperAutoComplete) rootView.findViewById(R.id.bid_type);
		priceInput = (EditText) rootView.findViewById(R.id.bid_quote_price);
		
		finishInput = (EditText) rootView.findViewById(R.id.bid_quote_finish);
		contentInput = (EditText) rootView.findViewById(R.id.bid_quote_content);

		quoteButton = (Button) rootView.findViewById(R.id.quote_bid_btn);
		deleteButton = (Button) rootView.findViewById(R.id.del_quote_btn);
		
		estimateContainer = rootView.findViewById(R.id.bid_estimate_container);
		userContainer = rootView.findViewById(R.id.bid_user_contianer);
		picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);

		
		TextView title = (TextView)rootView.findViewById(R.id.bid_title);
		title.setText(taskInfo.getTitle());
		
		TextView BidSummary = (TextView)rootView.findViewById(R.id.bid_summary);
		BidSummary.setText(taskInfo.content);

		sellGoodsPanel = new DeliveryTimePanel(rootView);
		sellGoodsPanel.setExpanded(true);
		sellGoodsPanel.setCheckBoxVisible(false);
		sellGoodsPanel.setPanelVisible(false);
		
		fillInfoRows(userContainer);
        quoteHelper = new ServiceFeeCtrl();

		loadPictures();
	}
	
	
	private void loadPictures() {
		this.showLoading(true, false);
		// The callback's canContinue ties the load to this fragment's isActive, and the loading
		// indicator is cleared whatever the result.
		PicList.loadPics(taskInfo.bidId, new ImageUploadQueue.UploadCallback() {

			@Override
			public boolean canContinue() {
				return BidQuoteFragment.this.isActive();
			}

			@Override
			public void onResult(final PicList picList, boolean bUpload, String errMsg) {
				BidQuoteFragment.this.showLoading(false, false);
				if (picList != null){
					// Only the first picture of the bid is displayed.
					ImageUploadQueue.ImageEntry piclist = picList.getItem(0);
					if (piclist != null){
						rootView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
						showPicture(piclist.path);
					}
				}
			}
		});
	}

	private void showPicture(String path) {
		// An empty or null path leaves the picture area as it is and loads nothing.
		if (path == null || path.length() <= 0) {
			return;
		}
		rootView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
		picView.loadImage(path, false);
	}
	
	private void fillInfoRows(View baseView) {
		FragmentActivity activity = this.getActivity();
		// Rows are filled in order by index, so a skipped row shifts the later ones up; with an
		// empty buyer name and no camp, role, reward, area and game land in rows 0 to 3.
		int index = 0;
		if (taskInfo.buyerName.length() > 0) {
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "买家昵称", taskInfo.buyerName);
		}
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "买家游戏角色", taskInfo.buyerRole);
		String money = String.format("%s元", taskInfo.unitPrice);
		ItemViewUtils.bindAttrItemStyled(activity, baseView, index++, "报酬", null, null, money,
				Integer.valueOf(Color.RED));
		String area = String.format("%s/%s", taskInfo.buyerServer, taskInfo.buyerRegion);
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "区服", area);

		// The camp row is added only for games whose config reports hasZhenYing.
		GameConfig game = GameApp.getLiveRoomManager(null).findGame(taskInfo.gameId);
		if (game.hasZhenYing()) {
			ItemViewUtils.bindAttrItem(activity, baseView, index++, "阵营", taskInfo.buyerZhenying);
		}
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "游戏", game.title);
	}

	private void initListeners() {
		String[] saleType = {normalTypeName, ddTypeName};
		typeSelector.setStringItems(saleType, null);
		typeSelector.setShowAllListAlways(true);
		
		typeSelector.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Fires on every edit, including programmatic setText calls, so the fee display is
			// rebuilt whenever the selector text changes.
			public void afterTextChanged(Editable s) {
				onSaleTypeChanged(s.toString());
			}
		});
		
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the quote and delete buttons use this listener, so any other view means
				// delete.
				if (v == quoteButton){
					submitQuote();
				}else{
					confirmDelete();
				}
			}
		};
		quoteButton.setOnClickListener(listener);
		deleteButton.setOnClickListener(listener);

		priceInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				onPriceChanged(s.toString());
			}
		});

		this.picView.bindFragment(this, true);
		// Setting the text here triggers onSaleTypeChanged, which gives quoteHelper its first
		// bindView before any price edit asks it to refresh fees.
		typeSelector.setText("物品");
	}

	private void onPriceChanged(String cur_price) {
		// Recomputes fees for the typed price while keeping the helper's current deposit state.
		quoteHelper.refreshFees(cur_price, quoteHelper.isDepositValid());
	}
	
	private void onSaleTypeChanged(String newSaleType) {
		// Any text other than the exact ddTypeName string, including partly typed text, falls back
		// to the normal sale type and hides the estimate field.
		if (newSaleType.equals(ddTypeName)) {
			saleType = SaleType.SaleType_DD;
			estimateContainer.setVisibility(View.VISIBLE);
		} else {
			saleType = SaleType.SaleType_Normal;
			estimateContainer.setVisibility(View.GONE);
		}
		// The helper is rebound on every type change so its fees match the new sale type; the
		// deposit is reset and the deposit and safe switches stay hidden each time.
		quoteHelper.setServiceFeeVisibility(View.VISIBLE);
        quoteHelper.bindView(rootView, saleType, false);
        quoteHelper.refreshFees(priceInput.getText().toString(), true);
        quoteHelper.resetDeposit();
        quoteHelper.hideDepositSwitch();
        quoteHelper.hideSafeSwitch();
	}
	
	private void submitQuote() {
		if (!this.validateInput()) {
			return;
		}

		QuoteEditor.QuoteData quote = new QuoteEditor.QuoteData();
		quote.bbno = taskInfo.bidId;
		quote.setSaleType(this.saleType);
		quote.price = priceInput.getText().toString();
		quote.finish = finishInput.getText().toString();
		// An empty finish field is sent as "0", which the normal sale type accepts and
		// validateInput rejects only for DD.
		if (quote.finish.equals("")){
			quote.finish = "0";
		}
		
		quote.content = contentInput.getText().toString();

		UserInfo user = GameApp.getAccountManager(null).getUserInfo();
		// Studio accounts quote under the studio name, all others under their nickname.
		quote.seller = user.isStudio() ? user.getStudioName() : user.getNickname();
		quote.game = taskInfo.gameId;
		quote.category = MoneyUtil.toInt(taskInfo.category);

		QuoteEditor editor = new QuoteEditor();
		editor.setQuote(quote);
		editor.setQuoteListener(this);
		// The time range comes from the delivery panel, which initViews keeps hidden.
		editor.setTimeRange(this.sellGoodsPanel.getStartTime(), this.sellGoodsPanel.getEndTime());
		// an existing quote (delete button shown) is changed instead of submitted anew
		if (deleteButton.getVisibility() != View.VISIBLE){
			editor.submitQuote();
		}else{
			editor.submitChange();
		}
	}
	
	private void confirmDelete() {
		ConfirmPopupWnd pop = new ConfirmPopupWnd(getActivity(), "确定要删除？",
			new ConfirmPopupWnd.ConfirmListener(){
				public void onConfirm() {
					deleteQuote();
				}
				
				public void onCancel() {
				}
		});

		pop.show(rootView);
	}
	
	private void deleteQuote() {
		QuoteEditor editor = new QuoteEditor();
		editor.setQuoteListener(this);
		// Deletion needs only the bid id; the result arrives in onDelete.
		editor.submitDelete(taskInfo.bidId);
	}
	
	private boolean validateInput() {
		int price = MoneyUtil.toInt(priceInput.getText().toString());
		// The price is parsed as an integer, so anything that converts to less than 1 is rejected.
		if (price < 1) {
			this.showToast("报价不能<1元");
			return false;
		}
		
		int reward = MoneyUtil.toInt(taskInfo.unitPrice);
		// With a positive reward the price must lie within a factor of ten using integer division:
		// for a reward of 25 the range is 2 to 250, so 1 and 251 fail; for a reward of 5 the lower
		// bound is 0 and only the earlier check applies.
		if (reward > 0) {
			if (price > reward * 10 || price < reward / 10) {
				this.showToast("报价和悬赏的差距过大!");
				return false;
			}
		}
		
		// Only DD quotes need a non-zero expected finish time.
		if (this.saleType == SaleType.SaleType_DD) {
			int finish = MoneyUtil.toInt(finishInput.getText().toString());
			if (finish == 0) {
				this.showToast("预期时间不能为0");
				return false;
			}
		}
		
		return true;
	}
	
	private void showToast(String err) {
		ToastUtil.show(getActivity(), err);
	}
	
	
	public void setTaskInfo(GoodsInfo.BidEntry game) {
		this.taskInfo = game;
	}
	
	public void setResultCallback(BidListener listener) {
		resultCallback = listener;
	}
	
	private void fillExistingQuote() {
		// A null store means the user has no quote on this task yet, so the screen stays in submit
		// mode.
		KeyValueStore store = BidTaskFragment.findMyQuote(taskInfo);
		if (store == null) {
			deleteButton.setVisibility(View.GONE);
		}else{
			priceInput.setText(store.getOrDefault("quote_price", ""));
			// The saved type is compared with the normal type's ordinal, and any other value shows
			// the DD text; setting the selector text then fires onSaleTypeChanged.
			int intType = MoneyUtil.toInt(store.getOrDefault("quote_sale_type", ""));
			typeSelector.setText(intType == SaleType.SaleType_Normal.ordinal() ? "物品" : "代练");

			finishInput.setText(store.getOrDefault("quote_finish", ""));
			contentInput.setText(store.getOrDefault("quote_content", ""));
			// From here on submitQuote sees the visible delete button and sends a change instead
			// of a new quote.
			quoteButton.setText("修改");
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onQuote(boolean bSuccess, String errMsg) {
		if (!bSuccess) {
			// errMsg is not shown; the user only sees a fixed failure message and stays on the
			// screen.
			this.showToast("报价失败了");
		} else {
			this.showToast("报价成功!");
			// The parent is told before leaving, so it can react to the finished sub page.
			this.resultCallback.onSubPageFinished(BidQuoteFragment.class);
			this.getActivity().onBackPressed();
		}
	}

	@Override
	public void onChange(boolean bSuccess, String errMsg) {
		if (!bSuccess) {
			this.showToast("修改报价失败了");
		} else {
			this.showToast("修改报价成功!");
			this.resultCallback.onSubPageFinished(BidQuoteFragment.class);
			this.getActivity().onBackPressed();
		}
	}
	
	@Override
	public void onDelete(boolean bSuccess, String errMsg) {
		if (!bSuccess) {
			this.showToast("删除报价失败了");
		} else {
			this.showToast("删除报价成功!");
			this.resultCallback.onSubPageFinished(BidQuoteFragment.class);
			this.getActivity().onBackPressed();
		}
	}
}
