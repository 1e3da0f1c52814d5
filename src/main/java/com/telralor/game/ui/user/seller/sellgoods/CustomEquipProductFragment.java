/*
 * Builds the seller form for publishing or updating a custom-equip listing. createView inflates
 * the layout, fills the shared header controls through base-class helpers, and then loads grouped
 * items asynchronously, adding one checkable row per item. Checking a row stores its ItemTag in
 * selectedItems under the item id. On publish, isValid reads each stored row's inputs into its
 * DdItem, validates them, and passes everything to a DdSearchPublish that submits. When
 * sellAccount is non-null, the form and matching rows are prefilled from it, and needTimeEnabled
 * chooses between one total-time field and per-item time fields.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.CustomEquipGoods.CustomEquipItem;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.master.product.GroupedItemList;
import com.telralor.game.master.publish.DdSearchPublish;
import com.telralor.game.master.publish.DdSearchPublish.DdItem;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * State is spread across view tags (an ItemTag on each row's title and expand button) and two maps
 * keyed by item pid, so rows must be built through createItemView for selection and publishing to
 * see them.
 */
public class CustomEquipProductFragment extends SellProductBaseFragment {

	private static final Logger logger = Logger.getLogger(CustomEquipProductFragment.class);

	private SuperAutoComplete autoComplete;

	private TextView requireHintView;
	private String requireHintFormat;

	private TextView promiseHintView;
	private String promiseHintFormat;
	/**
	 * Holds the total time in hours, the unit the add-day and add-week buttons step by. It is read
	 * only when needTimeEnabled is true.
	 */
	EditText needTimeInput; // 总耗时

	/**
	 * Created on the first loadItemData call and kept afterwards, so later loads reuse the same
	 * list and listener.
	 */
	GroupedItemList itemGroups;
	/**
	 * Bound to the root view in setupViews. updateOsVisibility sets its deposit flags from
	 * sellAccount, and isValid reads them back.
	 */
	ServiceFeeCtrl saleTypeHelper;

	// 可接单时间段控件

	DeliveryTimePanel acceptTimeCtrl;

	// 视图由 onCreateView 创建
	boolean fromOnCreateView = false;

	/**
	 * Records that the view came through the framework callback before the shared build path in
	 * createView runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fromOnCreateView = true;
		return createView(inflater, container, savedInstanceState);
	}
	
	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sell_custom_eqip, container, false);
		// This must be set before setupViews and bindListeners, since both read it to show the
		// total-time panel and wire the add-time buttons.
		this.needTimeEnabled = !sellItem.isNotSuiteMode();
		setupViews();
		bindListeners();
		// Must follow setupViews, because in edit mode it uses acceptTimeCtrl, needTimeInput and
		// saleTypeHelper, which are all created there.
		updateOsVisibility();
		// Items load last, so the group container already exists when the load callback starts
		// adding rows to it.
		loadItemData();
		return this.rootView;
	}

	private void bindListeners() {
		// The publish button only triggers the base-class submit flow, which is expected to call
		// checkState and isValid.
		View publishView = rootView.findViewById(R.id.publish_product_btn);
		publishView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// 加时按钮列表
		if (needTimeEnabled) {
			// The add-time controls are wired only when the total-time panel is shown, because
			// setupViews hides that panel otherwise.
			bindAddTimeButtons();
		}

		setupOptionalFields();
	}

	// 加时按钮列表
	boolean addPositive = true;
	/**
	 * Set in createView from the sell item's suite mode. When true, one total-time field replaces
	 * the per-item time inputs and their validation.
	 */
	boolean needTimeEnabled = false;

	private void bindAddTimeButtons() {
		Button switchView = (Button) rootView.findViewById(R.id.switch_add);
		switchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the direction and relabels both buttons, so the sign shown always matches
				// the one the next press applies.
				addPositive = !addPositive;
				((TextView) rootView.findViewById(R.id.product_time_addOneDay)).setText(addPositive ? "+1天" : "-1天");
				((TextView) rootView.findViewById(R.id.product_time_addOneWeek)).setText(addPositive ? "+1周" : "-1周");
			}
		});

		// One listener serves both buttons and tells them apart by view id: the day button steps
		// by 24 hours, any other by 168.
		final OnClickListener addTimeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int stepHour = 0;
				int hour = v.getId() == R.id.product_time_addOneDay ? 24 : 24 * 7;
				EditText editText = (EditText) rootView.findViewById(R.id.product_needtime);
				String tempStr = editText.getText().toString();
				// Only text shorter than nine characters is adjusted, which keeps the parsed value
				// well inside int range before the step is added. Longer text is left unchanged,
				// and the hint shows zero hours.
				if (tempStr.length() >= 0 && tempStr.length() < 9) {
					stepHour = MoneyUtil.toInt(tempStr);
					stepHour += hour * (addPositive ? 1 : -1);
					// Negative totals are clamped to zero. For example, "30" with a subtract-week
					// press gives 30 - 168 = -138, which becomes "0".
					stepHour = stepHour >= 0 ? stepHour : 0;
					tempStr = String.format("%d", stepHour);
					editText.setText(tempStr);
					// Moves the caret to the end after replacing the text. The setText call also
					// fires the watcher below, which writes the same hint.
					editText.setSelection(tempStr.length());
				}
				((TextView) rootView.findViewById(R.id.needtime_hintInfo)).setText(ResponseUtil.formatTime(stepHour));
			}
		};
		((TextView) rootView.findViewById(R.id.product_time_addOneDay)).setOnClickListener(addTimeListener);
		((TextView) rootView.findViewById(R.id.product_time_addOneWeek)).setOnClickListener(addTimeListener);

		EditText editText = (EditText) rootView.findViewById(R.id.product_needtime);
		// Keeps the formatted time hint in step with typed input, not only with button presses.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-parses the whole field on every edit, so the hint always reflects the current
				// text rather than a running total.
				int stepHour = MoneyUtil.toInt(s.toString());
				((TextView) rootView.findViewById(R.id.needtime_hintInfo)).setText(ResponseUtil.formatTime(stepHour));
			}

		});
	}

	public void loadItemData() {
		// Shows the loading state before the asynchronous load. Rows are added later from the
		// listener, not from this method.
		showLoading(true, false);

		// 如果没装入过数据，就装入
		if (this.itemGroups == null) {
			this.itemGroups = new GroupedItemList();
			this.itemGroups.setSaleItem(this.sellItem);
			// The listener's isActive lets the loader tell when the fragment is gone, and
			// onDataLoaded checks the same condition again before touching views.
			this.itemGroups.setListener(new DataLoadListener() {
				@Override
				public boolean isActive() {
					return CustomEquipProductFragment.this.isActive();
				}

				@Override
				public void onDataLoaded(Object paramData, boolean success) {
					if (CustomEquipProductFragment.this.isActive()) {
						final int groupCount = CustomEquipProductFragment.this.itemGroups.getCount();
						// On failure no group views are added, and the form stays without item
						// rows.
						if (success) {
							for (int i = 0; i < groupCount; ++i) {
								// Groups are added in index order, so they appear in the container
								// in the order the list reports them.
								addItemGroup(i);
							}
						}
					}
				}
			});
		}
		// Runs on every call, even when itemGroups already existed.
		itemGroups.load(true);
	}

	/**
	 * Shows up to three optional sections, each gated by its own sell-item flag, and seeds them
	 * with default text.
	 */
	private void setupOptionalFields() {
		// 代练数量信息
		if (sellItem.isMultiQty()) {
			rootView.findViewById(R.id.dd_sell_count_container).setVisibility(View.VISIBLE);
			TextView tvDesc = (TextView) rootView.findViewById(R.id.product_dd_min_buy_qty_des);
			String prevDesc = tvDesc.getText().toString();
			// The layout's description text serves as a format with one placeholder. An empty unit
			// name fills it with nothing; otherwise it becomes the unit in parentheses, e.g. unit
			// "round" gives "(round)".
			String descFormat = String.format(prevDesc, "");
			String buyRefer = sellItem.getUnitName();
			tvDesc.setText(buyRefer.length() > 0 ? String.format(prevDesc, "(" + buyRefer + ")") : descFormat);
		}

		// 代练要求
		if (this.sellItem.getParam("showRequire", "").equals("1")) {
			rootView.findViewById(R.id.require_container).setVisibility(View.VISIBLE);
			EditDelCtrl edView = (EditDelCtrl) rootView.findViewById(R.id.product_require);
			// The watcher is attached before the default text is set, so setting the default
			// immediately updates the remaining-count hint.
			edView.addTextWatcher(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					updateRequireCount(s.toString().length());
				}
			});
			// This setText fires the watcher above, which computes the initial remaining count
			// from the default requirement text.
			edView.setText(this.sellItem.getDefaultParam("require", ""));
		}
		// 承诺
		if (this.sellItem.getParam("showPromise", "").equals("1")) {
			((LinearLayout) rootView.findViewById(R.id.promise_container_ll)).setVisibility(View.VISIBLE);
			EditDelCtrl edView = (EditDelCtrl) rootView.findViewById(R.id.product_promise_et);
			// This first setText runs before the watcher exists, so it does not update the count
			// hint.
			edView.setText(this.sellItem.getDefaultParam("promise", ""));
			edView.addTextWatcher(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					updatePromiseCount(s.toString().length());
				}
			});
			// This second setText runs after the watcher is attached, so it is the one that brings
			// the promise count hint in line with the default text.
			edView.setText(this.sellItem.getDefaultParam("promise", ""));
		}
	}

	/**
	 * Created lazily in getItemItemClickListener and shared by every item row.
	 */
	private OnClickListener itemClickListener = null;

	/**
	 * Keyed by item pid. Unchecking writes null instead of removing the entry, and
	 * collectSelectedItems skips null values, so only rows currently checked are published.
	 */
	private HashMap<String, CustomEquipProductFragment.ItemTag> selectedItems = new HashMap<String, CustomEquipProductFragment.ItemTag>();
	/**
	 * Written by setExpanded, so it records whether each row's detail area is expanded, keyed by
	 * pid.
	 */
	private HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

	private OnClickListener getItemClickListener() {
		if (this.itemClickListener == null) {
			this.itemClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click anywhere on the row toggles the state kept on its title view; the
					// title's isSelected is the source of truth for selection.
					View tempView = v.findViewById(R.id.item_title);
					boolean selected = !tempView.isSelected();
					setItemChecked((TextView) tempView, selected);
				}
			};
		}
		return this.itemClickListener;
	}

	boolean userHasPermission() {
		// With no user info the answer is false. Otherwise it is the account's isMallMySeller
		// flag.
		UserInfo account = GameApp.getAccountManager(null).getUserInfo();
		if (account == null) {
			return false;
		} else {
			return account.isMallMySeller;
		}
	}

	/**
	 * Inflates one group header and appends a row plus a divider for each item in the group, then
	 * adds the whole group to the item container.
	 */
	private void addItemGroup(final int index) {
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.sell_time_equip_container);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout groupView = (LinearLayout) inflater.inflate(R.layout.sell_custom_eqip_titleitem, null);

		TextView titleView = (TextView) groupView.findViewById(R.id.itemArea_title);

		GroupedItemList.ItemGroup group = this.itemGroups.getGroup(index);
		// Shows the description after a colon only when it is non-empty, e.g. title "A" with
		// description "B" gives "A:B".
		if (group.description.length() > 0) {
			titleView.setText(group.getTitle() + ":" + group.description);
		} else {
			titleView.setText(group.getTitle());
		}

		int count = group.getCount();
		for (int i = 0; i < count; ++i) {
			View itemView = createItemView(inflater, group, i);
			groupView.addView(itemView);
			groupView.addView(ItemViewUtils.createDivider(getActivity()));
		}

		container.addView(groupView);
	}

	/**
	 * Builds one item row, choosing the layout by whether the item is probability-based, and
	 * prefills it from the saved listing when an entry with the same item id exists.
	 */
	private View createItemView(LayoutInflater inflater, GroupedItemList.ItemGroup group, int index) {
		GroupedItemList.Item item = group.getItem(index);
		
		CustomEquipItem preItem = null;
		if (sellAccount != null) {
			// The lookup uses the catalog item id, so only rows whose id matches a sub item of the
			// saved listing get prefilled.
			preItem = sellAccount.findSubItem(item.id);
		}
		
		View itemView = null;
		if (! item.isProbability) {
		    itemView = inflater.inflate(R.layout.sell_custom_eqip_oneitem, null);
		} else { // 如果是概率性物品
			itemView = inflater.inflate(R.layout.sell_custom_eqip_random_oneitem, null);
		}

		itemView.setOnClickListener(getItemClickListener());
		TextView titleView = (TextView) itemView.findViewById(R.id.item_title);
		titleView.setText(item.getDisplayName());
		
		if (! item.isProbability) {
			TextView unitNameView = (TextView) itemView.findViewById(R.id.customitem_unit); // 单位文本
			String unitText = item.finishUnitName;
			if (preItem != null) {
				// The unit label prefers the saved listing's finish unit over the catalog one.
				unitText = preItem.finishUnitName;
			}
			boolean finishByQty = item.finishByQty;
			// The compound form "(finish unit/item unit)" is used only when the item has a unit
			// name and finishByQty is true. Any other case shows just the finish unit in
			// parentheses.
			if (!(item.unitName.isEmpty() || (!finishByQty)) ) {
				unitNameView.setText("(" + unitText + "/" + item.unitName + ")：");
			} else {
				unitNameView.setText("(" + unitText + ")：");
			}
			// 最大工时
			if (item.maxFinish > 0) {
				EditText finishView = (EditText) itemView.findViewById(R.id.item_time);
				finishView.setHint("不要超过" + item.maxFinish);
			}
		}
		

		// The tag ties the row view to the DdItem that will be published. It is stored on the
		// title view, and setItemChecked and the expand listener read it back.
		ItemTag tag = new ItemTag();
		tag.title = group.getTitle() + "-" + item.getDisplayName();
		tag.item = new DdSearchPublish.DdItem();
		// fillItemData runs before itemView is assigned. It only copies catalog and saved-listing
		// fields into the DdItem.
		fillItemData(tag.item, tag, item);
		tag.itemView = itemView;
		titleView.setTag(tag);

		// 描述内容
		if (item.content.length() > 0) {
			TextView itemTv = (TextView) itemView.findViewById(R.id.item_content_tv);
			itemTv.setVisibility(View.VISIBLE);
			itemTv.setText(item.content);
		}
		
		if (! item.isProbability) {
			setPriceHints(item, itemView);
		}
		
		TextView minQtyDesView = (TextView) itemView.findViewById(R.id.item_buy_min_qty_des);
		// The quantity hint format is read once from the first inflated row and reused for every
		// later row. An empty string means it has not been captured yet.
		if (this.qtyHintFormat.equals("")) {
			this.qtyHintFormat = minQtyDesView.getText().toString();
		}
		// Every row gets its unit in parentheses here, even when the unit name is empty, which
		// shows as "()".
		minQtyDesView.setText(String.format(this.qtyHintFormat, "(" + item.unitName + ")"));

		// 起卖数
		if (item.maxBuyQty > 0) {
			EditText minQtyView = (EditText) itemView.findViewById(R.id.item_buy_min_qty);
			minQtyView.setHint("不要超过" + item.maxBuyQty);
		}
		// 参考价
		if (item.refPrice.length() > 0 && MoneyUtil.parseCents(item.refPrice) > 0) {
			TextView priceView = (TextView) itemView.findViewById(R.id.item_price);
			priceView.setHint("参考价格" + MoneyUtil.formatMoneyText(item.refPrice, false) + "元");
		}
		// 概率性小组的输入项
		if (item.isProbability) {
			// 失败提示语
			TextView failPriceDesView = (TextView) itemView.findViewById(R.id.item_fail_price_des);
			if (this.failPriceHintFormat.equals("")) {
				this.failPriceHintFormat = failPriceDesView.getText().toString();
			}
			// The fail-price hint receives "/unit" when a unit name exists and an empty string
			// otherwise.
			failPriceDesView.setText(String.format(failPriceHintFormat, (item.unitName.equals("") ? "" : "/" + item.unitName)));
			
			// For an empty unit or the one literal unit tested here, the unit block is made
			// INVISIBLE, which keeps its space in the layout.
			if (item.unitName.equals("") || item.unitName.equals("小时")) {
				View unitNameContainer = itemView.findViewById(R.id.unit_name_container);
				unitNameContainer.setVisibility(View.INVISIBLE);
			} else {
			    TextView unitNameDesView = (TextView) itemView.findViewById(R.id.unit_name_des);
			    unitNameDesView.setText(item.unitName);
			
			    TextView unitFinishView = (TextView) itemView.findViewById(R.id.unit_finish_des);
			    unitFinishView.setText(item.finish);
			    // A locked finish value keeps the catalog default, because the field is shown but
			    // cannot be edited.
			    if (item.lockFinish) {
				    unitFinishView.setEnabled(false);
			    }
			}
		}
		else {
		    // 根据数量信息控件是否显示和显示内容
			View qtyContainer = itemView.findViewById(R.id.item_qty_container);
			// The minimum-quantity container shows only for multi-quantity items that do not have
			// noMinQty set.
			if (item.isMultiQty && !item.noMinQty) {
				qtyContainer.setVisibility(View.VISIBLE);
			} else {
				qtyContainer.setVisibility(View.GONE);
			}
			// 时间
			EditText itemTimeView = (EditText) itemView.findViewById(R.id.item_time);
			itemTimeView.setText(item.finish);
			if (item.lockFinish) {
				itemTimeView.setEnabled(false);
			}
			
		    // When total time is in use, each row's time input is hidden, and validateItems skips
		    // its per-item time checks.
		    if (needTimeEnabled) {
			    View timeContainer = itemView.findViewById(R.id.item_time_container);
			    timeContainer.setVisibility(View.GONE);
		    }
		}

		// 详情展开
		ImageView itemExpandView = (ImageView) itemView.findViewById(R.id.expand_content_btn);
		// Some row layouts may lack the expand button, so both its tag and its listener are set
		// only when it exists.
		if (itemExpandView != null) {
			itemExpandView.setTag(tag);
			itemExpandView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleExpand((ImageView) v);
				}
			});
		}
		// 价格填入
		boolean selected = false;
		// Prefill needs both a saved listing and a matching sub item, and then the row starts
		// checked. Normal rows get prices, time and, for multi-quantity items, the minimum count;
		// probability rows get success price, fail price and minimum count.
		if (sellAccount != null && preItem != null) {
			if (!preItem.isProbability) {
				EditText priceView = (EditText) itemView.findViewById(R.id.item_price);
				EditText priceView2 = (EditText) itemView.findViewById(R.id.iphone_item_price);
				EditText carryView = (EditText) itemView.findViewById(R.id.item_time);
				priceView.setText(preItem.price);
				priceView2.setText(preItem.iphonePrice);
				carryView.setText("" + preItem.finish);
				if (item.isMultiQty) {
					EditText minCountView = (EditText) itemView.findViewById(R.id.item_buy_min_qty);
					minCountView.setText(preItem.minQty);
				}
			} else {
				EditText succPriceView = (EditText) itemView.findViewById(R.id.item_succ_price);
				EditText failPriceView = (EditText) itemView.findViewById(R.id.item_fail_price);
				succPriceView.setText(preItem.successPrice);
				failPriceView.setText(preItem.failPrice);
				
				EditText minCountView = (EditText) itemView.findViewById(R.id.item_buy_min_qty);
				minCountView.setText(preItem.minQty);
			}
			selected = true;
		}
		// Runs for every row so the icon, selection map and expansion start consistent. An
		// unchecked new row adds no entry to either map.
		setItemChecked(titleView, selected);

		return itemView;
	}
	
	/**
	 * With platform_different_price set to "1", separate Android and iPhone price labels are
	 * written and the iPhone price row is shown. Otherwise the single label's format is cached
	 * from the first row and filled with "/unit" or an empty string.
	 */
	void setPriceHints(GroupedItemList.Item item, View itemView) {
	    if (this.sellItem.getParam("platform_different_price", "0").equals("1")) { // 安卓和苹果设置不同价格
			   
			TextView androidPrice =  (TextView)itemView.findViewById(R.id.item_price_des);					   
			if (! item.unitName.isEmpty()) {
			    androidPrice.setText(String.format("安卓价格" + "(元%s)", "/" + item.unitName));
			} else {
				androidPrice.setText("安卓价格" + "(元)");
			}		
			LinearLayout linearLayout = (LinearLayout)itemView.findViewById(R.id.iphone_price_ll);
			linearLayout.setVisibility(View.VISIBLE);
					   
			TextView iponePriceTV = (TextView)itemView.findViewById(R.id.item_ipone_price_des);
			if (!item.unitName.isEmpty()) {
				iponePriceTV.setText(String.format("苹果价格" + "(元%s)", "/" + item.unitName));
			}else {
				iponePriceTV.setText("苹果价格" + "(元)");
			}	
	    } else {
			TextView priceDesView = (TextView) itemView.findViewById(R.id.item_price_des);
			if (this.priceHintFormat.equals("")) {
				this.priceHintFormat = priceDesView.getText().toString();
			}
			if (! item.unitName.isEmpty()) {
			    priceDesView.setText(String.format(this.priceHintFormat, "/" + item.unitName));
			} else {
				priceDesView.setText(String.format(this.priceHintFormat, ""));
			}
	    }
	}

	/**
	 * Reads the current expanded state from checkedStates by pid and applies the opposite state.
	 */
	private void toggleExpand(ImageView view) {
		ItemTag tag = (ItemTag) view.getTag();
		setExpanded(view, !isChecked(tag.item.pid));
	}

	/**
	 * Records the new state first, so toggleExpand sees it on the next click, then shows or hides
	 * the detail area and swaps the icon to match.
	 */
	private void setExpanded(ImageView view, boolean show) {
		ItemTag tag = (ItemTag) view.getTag();
		setCheckedState(tag.item.pid, show);

		View itemDetailView = tag.itemView.findViewById(R.id.item_detail_info);
		itemDetailView.setVisibility(show ? View.VISIBLE : View.GONE);

		view.setImageResource(show ? R.drawable.unexpand : R.drawable.expand);

	}

	/**
	 * Updates the check icon and the title's selected flag, records the selection, and expands a
	 * row when it is checked or collapses it when unchecked, so detail visibility follows
	 * selection.
	 */
	private void setItemChecked(TextView view, boolean selected) {
		if (selected) {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_on, 0, 0, 0);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_off, 0, 0, 0);
		}
		view.setSelected(selected);
		ItemTag tag = (ItemTag) view.getTag();
		updateSelection(tag, selected);

		ImageView view2 = (ImageView) tag.itemView.findViewById(R.id.expand_content_btn);
		if (view2 != null) {
			setExpanded(view2, selected);
		}
	}

	/**
	 * Checking always stores the tag. Unchecking overwrites with null only when the pid already
	 * has an entry, so a row that was never checked never enters the map.
	 */
	private void updateSelection(ItemTag tag, boolean checked) {
		ItemTag tag2 = this.selectedItems.get(tag.item.pid);
		if (tag2 != null || checked) {
			if (!checked) {
				this.selectedItems.put(tag.item.pid, null);
			} else {
				this.selectedItems.put(tag.item.pid, tag);
			}
		}
	}

	/**
	 * Uses the same rule as updateSelection: false is written only for pids already present, and
	 * true is always written.
	 */
	private void setCheckedState(String id, boolean selected) {
		Boolean selected2 = this.checkedStates.get(id);
		if (selected2 != null || selected) {
			this.checkedStates.put(id, selected);
		}
	}

	/**
	 * A missing entry counts as not expanded.
	 */
	private boolean isChecked(String id) {
		Boolean selected = this.checkedStates.get(id);
		return selected != null && selected;
	}

	/**
	 * Reads the current inputs into each checked row's DdItem and appends it to the vector. The
	 * items come out in HashMap iteration order, not display order, and each call overwrites the
	 * DdItem fields with whatever the inputs hold at that moment.
	 */
	public void collectSelectedItems(Vector<DdSearchPublish.DdItem> items) {

		for (Map.Entry<String, ItemTag> entry : this.selectedItems.entrySet()) {
			String key = entry.getKey();
			ItemTag tag = entry.getValue();
			if (tag == null) {
				continue;
			}
			DdItem item = tag.item;
			readItemInput(tag.itemView, item);

			ResponseUtil.log("[dbg]title = %s, id = %s, succPrice = %s, failPrice = %s, unitFinishHour = %s", item.title,
					item.pid, item.glSuccessPrice, item.glFailPrice, item.finish);

			items.add(item);
		}
	}

	/**
	 * Copies the catalog item's fixed attributes into the DdItem. resultInfo gets the display name
	 * only when the item needs result info, and a saved listing's finish unit, measure quantity
	 * and extra info replace the catalog values.
	 */
	private void fillItemData(DdItem ddItem, ItemTag tag, GroupedItemList.Item item) {
		ddItem.title = tag.title;
		ddItem.pid = item.id;
		ddItem.multiQty = item.isMultiQty;
		ddItem.needResultInfo = item.needResultInfo;
		ddItem.resultInfo = "";
		if (ddItem.needResultInfo) {
			ddItem.resultInfo = item.getDisplayName();
		}

		ddItem.maxFinish = item.maxFinish;

		ddItem.maxBuyQty = item.maxBuyQty;
		ddItem.startQty = item.startQty;
		ddItem.targetQty = item.targetQty;
		ddItem.probability = item.isProbability;
		ddItem.unitName = item.unitName;
		ddItem.rank = item.duanwei;
		ddItem.finishUnitName = item.finishUnitName;
		ddItem.finishMeasureQty = item.finishMeasureQty;
		if (this.sellAccount != null) {
			GoodsInfo.CustomEquipGoods.CustomEquipItem preItem = this.sellAccount.findSubItem(item.id);
			if (preItem != null) {
				ddItem.finishUnitName = preItem.finishUnitName;
				ddItem.finishMeasureQty = preItem.finishMeasureQty;
				ddItem.extraInfo = preItem.extraInfo;
			}
		}

	}

	/**
	 * Fills the DdItem's price, quantity and time fields from the row's inputs, with one branch
	 * for normal rows and one for probability rows.
	 */
	private void readItemInput(View itemView, DdItem item) {
		if (!item.probability) {
			EditText priceView = (EditText) itemView.findViewById(R.id.item_price);
			EditText timeView = (EditText) itemView.findViewById(R.id.item_time);
			EditText qtyView = (EditText) itemView.findViewById(R.id.item_buy_min_qty);
			// The minimum quantity is taken only when its field is visible and parses above zero.
			// Otherwise the DdItem keeps whatever minQty it already held.
			if (qtyView.getVisibility() == View.VISIBLE && MoneyUtil.toInt(qtyView.getText().toString()) > 0) {
				item.minQty = qtyView.getText().toString();
			}
			item.price = priceView.getText().toString();
			// iPhone 价格
			EditText iPhonepriceView = (EditText) itemView.findViewById(R.id.iphone_item_price);
			item.iphonePrice = iPhonepriceView.getText().toString();

			String sTime = timeView.getText().toString();
			int hour = MoneyUtil.toInt(item.finishMeasureQty);
			// A positive finishMeasureQty scales the typed time. For example, "3" with a measure
			// of "24" stores "72"; with no positive measure, the raw text is stored.
			item.finish = hour > 0 ? ("" + MoneyUtil.toInt(sTime) * hour) : sTime;
		} else {
			EditText succPriceView = (EditText) itemView.findViewById(R.id.item_succ_price);
			EditText failPriceView = (EditText) itemView.findViewById(R.id.item_fail_price);
			EditText minQtyView = (EditText) itemView.findViewById(R.id.item_buy_min_qty);
			item.minQty = minQtyView.getText().toString();
			item.glSuccessPrice = succPriceView.getText().toString();
			item.glFailPrice = failPriceView.getText().toString();
			// For probability items the stored price is the fail price times the minimum buy
			// count, e.g. fail price 5 and minimum 4 gives price "20". The fail price is read in
			// cents through parseCents, so a decimal fail price keeps its fractional part.
			long failCents = (long) MoneyUtil.parseCents(item.glFailPrice) * MoneyUtil.toInt(item.minQty);
			// A whole yuan amount is printed without decimals, and any other amount gets two cent
			// digits, e.g. 2000 cents gives "20" and 2050 gives "20.50".
			item.price = failCents % 100 == 0 ? "" + failCents / 100 : String.format("%d.%02d", failCents / 100, failCents % 100);
			TextView unitFinishView = (TextView) itemView.findViewById(R.id.unit_finish_des);
			// On probability rows, finish and unit are read back from the row's labels, which
			// createItemView filled from the catalog item.
			item.finish = unitFinishView.getText().toString();
			TextView unitNameView = (TextView) itemView.findViewById(R.id.unit_name_des);
			item.unitName = unitNameView.getText().toString();
		}
	}

	/**
	 * Links a row's display title, the DdItem sent on publish, and the row view, so handlers given
	 * only a title or button can reach all three.
	 */
	class ItemTag {
		String title;
		DdItem item;
		View itemView;
	}

	@Override
	public void onRefresh(int goodsType) {
		// Rebuilds the title bar after the base refresh.
		super.onRefresh(goodsType);
		setupTitleBar();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void setupTitleBar() {
		// Creates a new TitleBar from the activity on each call and sets its title, back button
		// and hidden right side.
		TitleBar titlebar = new TitleBar(getActivity());
		titlebar.setTitle(sellItem.title);
		titlebar.showBackButton();
		titlebar.setRightVisible(false);
	}

	/**
	 * Runs the base-class header helpers first, then creates the controls that updateOsVisibility
	 * and the validators depend on.
	 */
	private void setupViews() {
		setupTitleBar();
		showBroadcast(7);
		fillTitle();
		initGameOs();
		loadGameLogo();
		
		String default_region = "全部";
		String default_server = "全部";
		// In edit mode, the saved region and server replace the default selection literal.
		if (sellAccount != null) {
			default_region = sellAccount.sellerRegion;
			default_server = sellAccount.sellerServer;
		}

		initRegionServer(true, default_region, default_server);

		initZhengying(true);
		updateHeroVisibility();
		initPriceLimit();
		initDiscountCtrl();
		initDepositCtrl();
		initUpspeedCtrl();
		initUpwinsCtrl();

		// Must exist before updateOsVisibility applies a saved time range and before checkState
		// validates it.
		acceptTimeCtrl = new DeliveryTimePanel(rootView);
		acceptTimeCtrl.setCheckBoxVisible(true);
		acceptTimeCtrl.setExpanded(true);

		View totalTimeView = rootView.findViewById(R.id.product_totaltime_container);
		if (needTimeEnabled) {
			totalTimeView.setVisibility(View.VISIBLE);
		} else {
			totalTimeView.setVisibility(View.GONE);
		}
		needTimeInput = (EditText) totalTimeView.findViewById(R.id.product_needtime);
		requireHintView = (TextView) rootView.findViewById(R.id.product_require_hints);
		// The hint formats are captured from the layout text before anything replaces it. The
		// watchers in setupOptionalFields, which runs later, format into these strings.
		requireHintFormat = requireHintView.getText().toString();

		promiseHintView = (TextView) rootView.findViewById(R.id.product_promise_hints);
		promiseHintFormat = promiseHintView.getText().toString();

		saleTypeHelper = new ServiceFeeCtrl();
		// Binds the fee and deposit controls for this sale type, and updateOsVisibility then
		// applies saved deposit flags to them.
		saleTypeHelper.bindView(rootView, SaleItem.SaleType.SaleType_DD, true);

	}
	
	private void updateHeroVisibility() {
		// The hero section shows only for the game name "lol". isValid sends hero names only when
		// the hero field itself is visible.
		if (sellItem.gameName.equals("lol")) {
		    rootView.findViewById(R.id.hero_container).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.hero_container).setVisibility(View.GONE);
		}
	}

	/**
	 * These three formats are cached lazily from the first row that needs them; an empty string
	 * means not yet read.
	 */
	String qtyHintFormat = "";
	String priceHintFormat = "";
	String failPriceHintFormat = "";

	// 更新代练要求剩余字数信息
	private void updateRequireCount(int len) {
		// The budget is 300 characters, clamped at zero, e.g. 280 characters leaves 20 and 320
		// leaves 0.
		int count = 300 - len;
		count = count >= 0 ? count : 0;
		String text = String.format(requireHintFormat, count);
		requireHintView.setText(text);
	}

	// 更新代练承诺剩余字数信息
	private void updatePromiseCount(int len) {
		// Uses the same 300-character budget and clamp as the requirement counter.
		int count = 300 - len;
		count = count >= 0 ? count : 0;
		String text = String.format(promiseHintFormat, count);
		promiseHintView.setText(text);
	}

	// 更新信息视图的显示
	private void updateOsVisibility() {
		// Only in edit mode: relabels the publish button and prefills faction, heroes, time range,
		// total time, requirement, promise and deposit state from sellAccount.
		if (this.sellAccount != null) {
			((Button) rootView.findViewById(R.id.publish_product_btn)).setText("更新");
			TextView zhenYingText = (TextView) rootView.findViewById(R.id.role_game_zhenying);
			String zhenying = this.sellAccount.sellerFaction;
			// An empty saved faction shows the same default literal used for region and server.
			zhenYingText.setText(zhenying.length() == 0 ? "全部" : zhenying);
			
			if (this.sellAccount.heroCount.length() > 0) {
				TextView heroNameView = (TextView) rootView.findViewById(R.id.hero_name);
				heroNameView.setText(this.sellAccount.heroCount);
			}
			
			acceptTimeCtrl.setTimeRange(this.sellAccount.saleStartTime, this.sellAccount.saleEndTime);
			if (needTimeEnabled) {
				this.needTimeInput.setText("" + this.sellAccount.getFinish());
			}
			((EditDelCtrl) rootView.findViewById(R.id.product_require)).setText(this.sellAccount.requirement);
			((EditDelCtrl) rootView.findViewById(R.id.product_promise_et)).setText(this.sellAccount.promise);
			// 显示订单类型信息
			if (this.sellAccount.depositComplete == 0 && this.sellAccount.depositDdSafe == 0) {
				saleTypeHelper.applyDepositFlag(false);
			} else {
				saleTypeHelper.applyDepositFlag(true);
				saleTypeHelper.setDepositOn(this.sellAccount.depositComplete == 0 ? false : true);
				saleTypeHelper.setDdSafeOn(this.sellAccount.depositDdSafe == 0 ? false : true);
			}

			startLoadingSteps();
		}
	}

	// 验证填入的选中项的正确性
	private boolean validateItems(Vector<DdItem> items) {
		String hintText = null;
		// The do-while(false) gives a single exit point. A break inside the for loop ends the
		// loop, and the outer block then ends too.
		do {
			int count = items.size();
			if (count == 0) {
				hintText = "没有选中任何项!";
				break;
			}
			
			boolean ispdd = this.sellItem.getParam("platform_different_price", "0").equals("1");
			
			// Read once per validation, because it depends only on the sale type, not on the item.
			int maxSalePrice = PriceCalculator.getMaxPrice(this.sellItem.saleType);
			for (int i = 0; i < count; ++i) {
				DdItem item = items.elementAt(i);
				int price = 0;
				if (!item.probability) {
					// On normal rows, price is the Android or single price in cents. When
					// platforms are priced separately, it becomes the higher of the two after both
					// pass the zero check.
					price = MoneyUtil.parseCents(item.price);
					if (price == 0) {
						hintText = String.format("\"%s\"价格为0!", item.title);
						break;
					}

					if (ispdd) {
						int iphoneCents = MoneyUtil.parseCents(item.iphonePrice);
						if (iphoneCents == 0) {
							hintText = String.format("\"%s\"苹果价格为0!", item.title);
							break;
						}
						price = Math.max(price, iphoneCents);
					}
					// The minimum quantity is checked only for multi-quantity items, and maxBuyQty
					// is enforced only when positive.
					if (item.multiQty) {
						int num = MoneyUtil.toInt(item.minQty);
						if (num == 0) {
							hintText = String.format("\"%s\"起卖数为0!", item.title);
							break;
						}

						if (item.maxBuyQty > 0 && num > item.maxBuyQty) {
							hintText = String.format("\"%s\"起卖数超过限制!", item.title);
							break;
						}
					}
				} else {
					// On probability rows, the success price is the one compared against the sale
					// limit, and the fail price and minimum quantity must also be non-zero.
					price = MoneyUtil.parseCents(item.glSuccessPrice);
					if (price == 0) {
						hintText = String.format("\"%s\"价格为0!", item.title);
						break;
					}

					if (MoneyUtil.parseCents(item.glFailPrice) == 0) {
						hintText = String.format("\"%s\"辛苦费为0!", item.title);
						break;
					}

					int num = MoneyUtil.toInt(item.minQty);
					if (num == 0) {
						hintText = String.format("\"%s\"起卖数为0!", item.title);
						break;
					}
					if (item.maxBuyQty > 0 && num > item.maxBuyQty) {
						hintText = String.format("\"%s\"起卖数超过限制!", item.title);
						break;
					}
				}
				
				// 最高限额判断
				boolean limited = GameApp.getLiveRoomManager(null).findGame(this.sellItem.gameName).isPostLimit();

				// maxSalePrice is in yuan and price is in cents, so the limit is multiplied by
				// 100, e.g. a limit of 50 rejects any price above 5000 cents. -1 means no limit,
				// and 0 means the user's level allows no sale at all. When the platforms are
				// priced separately, price holds the higher of the two platform prices.
				if (limited && (maxSalePrice != -1) && price > maxSalePrice * 100) {
					if (maxSalePrice == 0) {
						hintText = "抱歉，您当前用户级别过低，请开通vip提高权限";
					} else {
						hintText = String.format("抱歉，您目前能发布的最高限额为%d元，请开通vip提高权限", maxSalePrice);
					}
					break;
				}
				// 工时检测
				if (!needTimeEnabled) {
					int finishTime = MoneyUtil.toInt(item.finish);
					if (finishTime == 0) {
						hintText = String.format("\"%s\"工时为0!", item.title);
						break;
					}

					// For items in the day unit, any finish value over 24 is rejected.
					if (item.unitName.equals("天") && finishTime > 24) {
						hintText = String.format("\"%s\"工时错误!", item.title);
						break;
					}

					if (item.maxFinish > 0 && finishTime > item.maxFinish) {
						hintText = String.format("\"%s\"工时不能超过%d%s!", item.title, item.maxFinish, item.finishUnitName);
						break;
					}
				}
			}
		} while (false);

		boolean valid = hintText == null;
		if (hintText != null) {
			ToastUtil.show(getActivity(), hintText);
		}

		return valid;
	}

	@Override
	protected boolean checkState() {
		do {
			// 验证标题
			EditDelCtrl edText = (EditDelCtrl) rootView.findViewById(R.id.product_title);
			String text = edText.getText().toString();
			if (text == null || text.length() == 0) {
				ToastUtil.show(getActivity(), "标题不能为空!");
				return false;
			}

			if (!acceptTimeCtrl.isValid()) {
				ToastUtil.show(getActivity(), "请填写正确的接单时间");
				return false;
			}
			if (this.needTimeEnabled) {
				int totalTime = MoneyUtil.toInt(needTimeInput.getText().toString());
				// Parses the total time and rejects anything below one hour, so empty or zero
				// input fails.
				if (totalTime < 1) {
					ToastUtil.show(getActivity(), "耗时不能为0!");
					return false;
				}
			}

			// Requirement is also checked only inside this branch, so both texts are required only
			// when the promise section is shown.
			if (rootView.findViewById(R.id.promise_container_ll).getVisibility() == View.VISIBLE) {
				if (((EditDelCtrl) rootView.findViewById(R.id.product_promise_et)).getText().length() == 0) {
					ToastUtil.show(getActivity(), "承诺内容不能为空!");
					return false;
				}
				if (((EditDelCtrl) rootView.findViewById(R.id.product_require)).getText().length() == 0) {
					ToastUtil.show(getActivity(), "代练要求不能为空!");
					return false;
				}
			}
		} while (false);

		return true;
	}

	// 英雄名称
	String getHeroNames() {
		String text = ((TextView) rootView.findViewById(R.id.hero_name)).getText().toString();
		if (text.length() == 0) {
			return "";
		}

		String ret = "";
		int count = 0;
		for (String s : text.split("\\s+")) {
			if (count >= 3) {
				break;
			}

			if (count > 0) {
				ret += " ";
			}
			ret += s;

			++count;

		}
		return ret;
	}

	@Override
	protected boolean isValid() {
		Vector<DdItem> items = new Vector<DdItem>();

		collectSelectedItems(items);

		// 检查合法性
		if (!validateItems(items)) {
			return false;
		}

		DdSearchPublish publish = new DdSearchPublish(this);
		publish.setSaleInfo(this.sellItem);
		EditDelCtrl edText = (EditDelCtrl) rootView.findViewById(R.id.product_title);
		publish.setTitle(edText.getText().toString());

		publish.setItems(items);
		if (this.needTimeEnabled) {
			publish.setFinish(this.needTimeInput.getText().toString());
		}

		edText = (EditDelCtrl) rootView.findViewById(R.id.product_require);
		publish.setRequire(edText.getText().toString());

		edText = (EditDelCtrl) rootView.findViewById(R.id.product_promise_et);
		publish.setPromise(edText.getText().toString());

		TextView zhenyingTv = (TextView) rootView.findViewById(R.id.role_game_zhenying);
		String zhenying = zhenyingTv.getText().toString();
		publish.setSellerZhenying(zhenying);

       // When the sell item requires a server match, the region text goes out as title2 and the
       // server text as remark.
       if (this.sellItem.getParam("need_match_server", "0").equals("1")) {
    	   TextView tvRegion = (TextView)this.rootView.findViewById(R.id.role_game_region);
           publish.setTitle2(tvRegion.getText().toString());
           tvRegion = (TextView)this.rootView.findViewById(R.id.role_game_server);
           publish.setRemark(tvRegion.getText().toString());
       }

		// 英雄名称
		View heroView = rootView.findViewById(R.id.hero_name);
		if (heroView.getVisibility() == View.VISIBLE) {
			publish.addExtraParam("nb_hero", getHeroNames());
		}


		// The seller's game OS is sent only for mobile games.
		if (GameConfig.isMobileGame(this.sellItem.gameName)) {
			publish.setSellerGameOs(getGameOs());
		}

		// In edit mode, the saved listing's remark is passed as the DbNo, which ties the submit to
		// that listing.
		if (this.sellAccount != null) {
			publish.setDbNo(this.sellAccount.remark);
		}
		publish.setTimeRange(acceptTimeCtrl.getStartTime(), acceptTimeCtrl.getEndTime());

		publish.setHasDeposit(saleTypeHelper.canDeposit());
		publish.setHasDdSafeDeposit(saleTypeHelper.isSafeAvailable());
		// Discount, extra deposit and upgrade settings are sent only for new listings, not for
		// updates.
		if (this.sellAccount == null) {
			publish.setBuyDiscounts(getDiscountSetting());
			publish.setBuyExtraDeposits(getDepositSetting());
			publish.setExtraItems(getUpgradeSetting());
		}

		// 提交数据
		return publish.submit();

	}

	@Override
	protected void onClearForm() {

	}

	@Override
	protected ParamList buildPictureParams() {
		// Returns null for picture parameters.
		return null;
	}

	@Override
	protected void prepareData() {

	}
}
