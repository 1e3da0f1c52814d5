/*
 * A form for listing a custom bundle (taocan) service for sale in the chosen game, either new or
 * edited from an existing listing held in sellAccount. createView builds the panels, wires their
 * listeners and fills them from the saved listing. The region and server list loads
 * asynchronously, and onResult binds its views once loading ends. The entrust-trade panel and the
 * delivery-time panel toggle each other, and onClearForm picks which one is shown depending on
 * sellerAccount. prepareData packs the unit price into priceInfo, checkState validates the fields,
 * and isValid builds a DdPublishForm from the views and panels and submits it. Completion time is
 * shown in display units and sent in base units, scaled by measureQty.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.TagList;
import com.telralor.game.master.publish.DdPublishForm;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

public class CustomTaoCanProductFragment extends SellProductBaseFragment implements ServerListCallback, InputHelperFragment.InputHelperListener {
    
    EntrustTradePanel priceInputPanel;
    DeliveryTimePanel deliveryTimePanel;
    BuyLimitPanel purchaseLimitPanel;
    ServiceFeeCtrl priceController;
    EditText unitPriceEdit;
    EditText taocanTitleEdit;
    /**
     * Created only once per fragment instance and reused if initForm runs again.
     */
    AutoCompleteBinder regionValidator;

    /**
     * The chosen bundle. It is set by the selector or by an edited listing, and added to the form
     * only when it is non-null.
     */
    SaleItem.Combo taocanInfo;
    /**
     * Base units per displayed unit of completion time. initWorkUnit never leaves it at 0, because
     * fillFromSavedProduct divides by it.
     */
    private int measureQty = 1;
    private String unitName;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initForm creates the panels and unitPriceEdit, bindListeners attaches
        // listeners to them, and fillFromSavedProduct fills them in when an existing listing is
        // being edited.
        rootView = inflater.inflate(R.layout.sell_custom_taocan, container, false);
        initForm();
        bindListeners();
        fillFromSavedProduct();
        return rootView;
    }

    @Override
    public void onRefresh(int position) {
        super.onRefresh(position);
        setupTitleBar();
        // Position 0 moves focus onto the no_focus view, so no input field keeps focus there.
        if (0 == position ) {
            rootView.findViewById(R.id.no_focus).requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilds the title bar: title "出售-" plus the item name, a back icon that behaves like the
     * back key, and no right button.
     */
    private void setupTitleBar() {
        TitleBar titlebar = new TitleBar(getActivity());
        // Reads sellItem.title, so sellItem must be set before initForm or onRefresh calls this.
        titlebar.setTitle(String.format("出售-%s", sellItem.title));
        titlebar.setLeftIcon(0, new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titlebar.setRightVisible(false);
    }

    private void initForm() {
        setupTitleBar();
        showBroadcast(7);
        loadGameLogo();

        taocanTitleEdit = (EditText) rootView.findViewById(R.id.taocan_title);
        fillTitle();
        fillQty();
        initPriceLimit();

        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        initZhengying(true);
        if (regionValidator == null) {
            regionValidator = new AutoCompleteBinder();
            // The all-option setting is fixed when the binder is created, from the user's
            // isMallMySeller flag.
            regionValidator.setAllOptionEnabled(userInfo.isMallMySeller);
        }
        // Loading stays up until the server list answers; onResult then hides it and binds the
        // region and server views.
        showLoading(true, false);
        regionValidator.bindSource(this, sellItem.gameName);
        priceInputPanel = new EntrustTradePanel(rootView, sellItem.gameName);

        deliveryTimePanel = new DeliveryTimePanel(rootView);
        purchaseLimitPanel = new BuyLimitPanel(rootView);

        // Starting state: the price panel is hidden and collapsed, the purchase limit panel is
        // collapsed and delivery time is expanded. onClearForm and fillFromSavedProduct may change
        // this later.
        priceInputPanel.setPanelVisible(false);
        priceInputPanel.setExpanded(false);
        purchaseLimitPanel.setExpanded(false);
        deliveryTimePanel.setExpanded(true);

        priceInputPanel.setCheckBoxVisible(false);
        deliveryTimePanel.setCheckBoxVisible(false);

        priceController = new ServiceFeeCtrl();
        priceController.bindView(rootView, SaleItem.SaleType.SaleType_DD, false);
        // unitPriceEdit must be found here, before bindListeners attaches its text watcher to it.
        unitPriceEdit = (EditText) rootView.findViewById(R.id.unit_price);
        initWorkUnit();
    }

    private void bindListeners() {
        final Button btnDone = (Button) rootView.findViewById(R.id.publish_product_btn);

        ImageView imgInputHelper = (ImageView) rootView.findViewById(R.id.input_help);
        imgInputHelper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openInputHelper();
            }
        });

        ImageView taocanEdit = (ImageView) rootView.findViewById(R.id.edit_taocan);
        taocanEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTaocanSelector();
            }
        });

        // Expanding the price panel collapses delivery time, and collapsing it expands delivery
        // time, so the two stay in opposite states. It also tells priceController whether to
        // refresh fees.
        priceInputPanel.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object sender, boolean isExpand) {
                if (priceController != null) {
                    priceController.setFeeRefreshFlag(isExpand);
                }
                if (!isExpand) {
                    deliveryTimePanel.setExpanded(true);
                } else {
                    deliveryTimePanel.setExpanded(false);
                }
            }
        });

        // Mirror of the price panel listener: the delivery-time state drives the price panel to
        // the opposite state.
        deliveryTimePanel.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object sender, boolean isExpand) {
                if (!isExpand) {
                    priceInputPanel.setExpanded(true);
                } else {
                    priceInputPanel.setExpanded(false);
                }
            }
        });

        unitPriceEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke recomputes fees from the raw text and keeps the controller's
                // current deposit validity.
                String priceText = String.valueOf(s.toString());
                priceController.refreshFees(priceText, priceController.isDepositValid());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    	
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void initWorkUnit() {
        // An edited listing supplies the unit name and measure quantity. Otherwise the item's
        // params supply them, defaulting to 小时 and 1.
        if (sellAccount != null) {
            unitName = sellAccount.finishUnitName;
            measureQty = MoneyUtil.toInt(sellAccount.finishMeasureQty);
        } else {
            unitName = sellItem.getParam("finish_unit_name", "小时");
            measureQty = MoneyUtil.toInt(sellItem.getParam("finish_measure_qty", "1"));
        }

        // A measure quantity of 0 becomes 1, so the division in fillFromSavedProduct and the
        // multiplication in isValid stay meaningful.
        if (measureQty == 0) {
            measureQty = 1;
        }
        TextView tvHintUnitName = ((TextView) rootView.findViewById(R.id.product_needtime_des));
        // The hint view's existing text is used as a format pattern, with the unit name as its
        // argument.
        tvHintUnitName.setText(String.format(tvHintUnitName.getText().toString(), unitName));
    }

    @Override
    public void onResult(Object object, boolean isCache) {
        // Views are bound only when hideLoading reports true; otherwise the result is ignored.
        if (hideLoading()) {
            regionValidator.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
        }
    }

    private void fillFromSavedProduct() {
        // Runs only for an edited listing; a new listing keeps the defaults set by initForm.
        if (sellAccount != null) {
            Button btnDone = (Button) rootView.findViewById(R.id.publish_product_btn);
            btnDone.setText("修改");

            TextView tvZhengying = (TextView) rootView.findViewById(R.id.role_game_zhenying);
            tvZhengying.setText(sellAccount.sellerFaction);
            TextView tvGameRegion = (TextView) rootView.findViewById(R.id.role_game_region);
            tvGameRegion.setText(sellAccount.sellerRegion);
            TextView tvGameServer = (TextView) rootView.findViewById(R.id.role_game_server);
            tvGameServer.setText(sellAccount.sellerServer);

            priceInputPanel.setExpanded(false);
            deliveryTimePanel.setTimeRange(sellAccount.saleStartTime, sellAccount.saleEndTime);
            purchaseLimitPanel.setLimits(sellAccount.limitOrderCount, sellAccount.limitQty);
            purchaseLimitPanel.setExpanded(sellAccount.limited);

            EditDelCtrl titleEdit = (EditDelCtrl) rootView.findViewById(R.id.product_title);
            titleEdit.setText(sellAccount.title);

            TextView unitPriceTv = (TextView) rootView.findViewById(R.id.unit_price);
            unitPriceTv.setText(MoneyUtil.formatMoney(sellAccount.unitPrice, false));

            TextView needtimeTv = (TextView) rootView.findViewById(R.id.product_needtime);
            // Stored completion time is in base units, and dividing by measureQty shows display
            // units. For example, finish 6 with measureQty 2 shows 3, which isValid multiplies
            // back to 6.
            needtimeTv.setText(sellAccount.finish/measureQty + "");

            int qtyCents = (int)(sellAccount.stock * 100);
            int priceCents = (int)(sellAccount.unitQty * 100);

            int hintUnitPrice;
            if (priceCents == 0) {
                hintUnitPrice = 0;
            } else {
                hintUnitPrice = qtyCents / priceCents;
            }

            // taocanInfo becomes non-null for any edited listing, but it takes an id and title
            // only when bundleId is non-empty.
            if (taocanInfo == null) {
                taocanInfo = new SaleItem.Combo();
            }
            if (sellAccount.bundleId.length() > 0) {
                taocanInfo.id = sellAccount.bundleId;
                taocanInfo.title = sellAccount.bundleTitle;
                TextView title = (TextView) rootView.findViewById(R.id.taocan_title);
                title.setText(taocanInfo.title);
            }

            // If both deposit flags are zero, deposits are disabled entirely; otherwise deposits
            // are enabled and each switch follows its own flag.
            if (sellAccount.depositComplete == 0 && sellAccount.depositDdSafe == 0) {
                priceController.applyDepositFlag(false);
            } else {
                priceController.applyDepositFlag(true);
                priceController.setDepositOn(sellAccount.depositComplete != 0);
                priceController.setDdSafeOn(sellAccount.depositDdSafe != 0);
            }
        }
    }

    @Override
    protected void prepareData() {
        // Quantity (key) and stock (value) are both fixed to "1", and only the unit price text
        // comes from the form, stored in hint.
        if (priceInfo == null) {
            priceInfo = new SellProductBaseFragment.ProductDraft();
        }

        priceInfo.key = "1";
        priceInfo.hint = unitPriceEdit.getText().toString();
        priceInfo.value = "1";
    }

    @Override
    protected ParamList buildPictureParams() {
        return null;
    }

    @Override
    protected boolean checkState() {
        // The checks run in order and stop at the first failure with a toast. They read priceInfo,
        // so prepareData must have filled it first.
        TextView regionTv = (TextView) rootView.findViewById(R.id.role_game_region);
        TextView serverTv = (TextView) rootView.findViewById(R.id.role_game_server);

        String region = regionTv.getText().toString();
        String server = serverTv.getText().toString();

        if (region.length() == 0 || server.length() == 0) {
            ToastUtil.show(getActivity(), "区服不能为空");
            return false;
        }

        if (!regionValidator.isValidOption(region)) {
            ToastUtil.show(getActivity(), "游戏大区不匹配");
            return false;
        }

        EditDelCtrl titleEdit = (EditDelCtrl) rootView.findViewById(R.id.product_title);
        String title = titleEdit.getText().toString();
        if (title.length() == 0) {
            ToastUtil.show(getActivity(), "标题不能为空");
            return false;
        }

        // With prepareData's fixed key of "1" this passes. The next check rejects price text that
        // parses to fewer than 1 cent.
        if (MoneyUtil.toInt(priceInfo.key) < 1) {
            ToastUtil.show(getActivity(), "数量不能为0");
            return false;
        }

        if (MoneyUtil.parseCents(priceInfo.hint) < 1) {
            ToastUtil.show(getActivity(), "售价不能<1分");
            return false;
        }

        if (!priceInputPanel.isComplete()) {
            ToastUtil.show(getActivity(), "委托交易信息填写有误");
            return false;
        }

        // Delivery time and purchase limits are validated only while their panels are expanded;
        // collapsed panels are not checked.
        if (deliveryTimePanel.isExpanded()) {
            if (!deliveryTimePanel.isValid()) {
                ToastUtil.show(getActivity(), "请填写正确的接单时间");
                return false;
            }
        }

        if (purchaseLimitPanel.isExpanded()) {
            if (!purchaseLimitPanel.isValid()) {
                ToastUtil.show(getActivity(), "购买限制填写有误");
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isValid() {
        // Builds the full publish form from priceInfo, the views and the panels, and returns the
        // result of submitting it.
        DdPublishForm packet = new DdPublishForm(this);
        packet.setSaleInfo(sellItem);

        packet.setUnitQty(priceInfo.key);
        packet.setStock(priceInfo.value);
        packet.setUnitPrice(priceInfo.hint);

        TextView needtimeTv = (TextView) rootView.findViewById(R.id.product_needtime);
        // Converts display units back to base units: entering 3 with measureQty 2 sends finish 6.
        packet.setFinish("" + MoneyUtil.toInt(needtimeTv.getText().toString())*measureQty);
        packet.setFinishUnitName(unitName);
        packet.setFinishMeasureQty(measureQty);

        // 设置数量=1
        packet.setMinQty("1");
        EditDelCtrl titleEdit = (EditDelCtrl) rootView.findViewById(R.id.product_title);
        packet.setTitle(titleEdit.getText().toString());

        packet.setZbLevel(sellItem.getDefaultParam("zblevel", "0"));

        TextView gameRegionTv = (TextView) rootView.findViewById(R.id.role_game_region);
        packet.setRegion(gameRegionTv.getText().toString());
        TextView serverTv = (TextView) rootView.findViewById(R.id.role_game_server);
        packet.setServer(serverTv.getText().toString());
        TextView zhengyingTv = (TextView) rootView.findViewById(R.id.role_game_zhenying);
        packet.setSellerZhenying(zhengyingTv.getText().toString());

        if (taocanInfo != null) {
            packet.setTaocan(taocanInfo);
        }

        // Only an edited listing sets DbNo, taken from the saved remark.
        if (sellAccount != null) {
            packet.setDbNo(sellAccount.remark);
        }
        // Delivery times are sent whether or not that panel is expanded or visible.
        packet.setTimeRange(deliveryTimePanel.getStartTime(), deliveryTimePanel.getEndTime());

        String needmatchserver = sellItem.getParam("need_match_server", "0");
        if (needmatchserver.equals("1")) {
            TextView gameRegionTv2 = (TextView) rootView.findViewById(R.id.role_game_region);
            packet.setRegion(gameRegionTv2.getText().toString());
        }

        // Deposit and safe-deposit flags come from the fee controller's current state.
        packet.setHasDeposit(priceController.canDeposit());
        packet.setHasDdSafeDeposit(priceController.isSafeAvailable());

        return packet.submit();
    }

    @Override
    protected void onClearForm() {
        // sellerAccount, which is separate from sellAccount, decides the mode. With it, the
        // entrust-trade panel is loaded, shown and expanded and delivery time is hidden; without
        // it, the reverse.
        if (sellerAccount != null) {
            priceInputPanel.setAccount(sellerAccount);
            priceInputPanel.setPanelVisible(true);
            priceInputPanel.setExpanded(true);
            deliveryTimePanel.setPanelVisible(false);
        } else {
            priceInputPanel.setPanelVisible(false);
            priceInputPanel.setExpanded(false);
            deliveryTimePanel.setPanelVisible(true);
        }
    }

    private void openInputHelper() {
        InputHelperFragment inputHelper = new InputHelperFragment();
        // This fragment receives the chosen tag in onItemSelected, which copies the tag's title
        // into the product title.
        inputHelper.setListener(this);
        inputHelper.loadHelpData(sellItem.gameName, sellItem.categoryId, sellItem.categoryName);

        FragmentNavigator.navigate(this, inputHelper, 0, false);
    }

    private void openTaocanSelector() {
        SelectEditTaocanViewPageFgt selTaocan = new SelectEditTaocanViewPageFgt();
        // A selection fills the bundle title field and creates taocanInfo if needed, overwriting
        // its id and title.
        selTaocan.setup(sellItem.gameName, sellItem.categoryName, new SelectEditTaocanViewPageFgt.TaocanSelectListener() {
            @Override
            public void onSelected(String id, String title) {
                taocanTitleEdit.setText(title);
                if (taocanInfo == null) {
                    taocanInfo = new SaleItem.Combo();
                }
                taocanInfo.id = id;
                taocanInfo.title = title;
            }
        });
        FragmentNavigator.navigate(this, selTaocan, 0, false);
    }

    @Override
    public void onItemSelected(TagList.Tag tag) {
        EditDelCtrl titleEdit = (EditDelCtrl) rootView.findViewById(R.id.product_title);
        titleEdit.setText(tag.title);
    }
}
