/*
 * Shows the form for publishing a normal product for one sale item, or for editing a saved one,
 * and submits it through ItemPublish. createView builds the panels and fields, attaches their
 * listeners, and then copies a saved product into them when sellAccount is set. Submission runs
 * through three overridden hooks. prepareData copies quantity, price and total stock into
 * priceInfo. checkState validates the form and shows a toast for the first problem. isValid builds
 * the request and submits it. Child pages for attributes, input help and pictures report back
 * through listeners that update attrValues, the title and picUris, and submit reads those.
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
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.TagList;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.master.publish.ItemPublish;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import java.util.HashMap;

public class NormalWPProductFragment extends SellProductBaseFragment implements ServerListCallback, InputHelperFragment.InputHelperListener{

    /**
     * Entrust-trade panel. It starts collapsed and hidden, and whether it is expanded decides
     * between trade type 0 and 1 on submit.
     */
    EntrustTradePanel priceSection;
    /**
     * Delivery-time panel. The listeners in bindListeners keep its expansion opposite to the
     * entrust panel's.
     */
    DeliveryTimePanel timeSection;
    BuyLimitPanel limitSection;
    ServiceFeeCtrl saleTypeHelper;

    EditText unitQtyEdit;
    EditText unitPriceEdit;
    EditText countEdit;

    Button addAttrButton;
    Button addPicButton;
    LoadingImageView picView;
    /**
     * Currently chosen picture paths, or null when there are none. They are passed back to the
     * picker as the preselection when it opens again.
     */
    String[] picUris;

    /**
     * Created once and kept when the view is rebuilt. It supplies the region and server choices,
     * and checkState uses it to check the region.
     */
    private AutoCompleteBinder regionValidator;

    /**
     * Equipment attributes under the keys "zhiye", "zblevel", "zbtype" and "zbplace". They are
     * filled from a saved product, the input helper or the attribute editor.
     */
    HashMap<String, String> attrValues = new HashMap<String, String>();
    /**
     * Extra attribute parameters. They are sent as trade parameters and also returned as the
     * picture parameters.
     */
    ParamList equipAttrs = new ParamList();

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sell_normal_equip, container, false);

        // initForm creates the panels and edit fields. bindListeners and fillFromSavedProduct
        // dereference them, so this order must stay.
        initForm();
        bindListeners();
        fillFromSavedProduct();

        return rootView;
    }

    /**
     * The title bar is rebuilt on every refresh. At position 0, focus is placed on the no_focus
     * view.
     */
    @Override
    public void onRefresh(int position) {
        super.onRefresh(position);

        this.setupTitleBar();
        if (position == 0) {
            rootView.findViewById(R.id.no_focus).requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupTitleBar() {
        TitleBar v = new TitleBar(getActivity());
        v.setTitle(String.format("出售-%s", sellItem.title));
        v.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        v.setRightVisible(false);
    }

    private void initForm() {
        this.setupTitleBar();
        showBroadcast(6);

        this.loadGameLogo();
        this.fillTitle();

        this.fillQty();
        this.initPriceLimit();

        // isMallMySeller is read once here. It is passed to initZhengying and decides whether the
        // region validator offers the "all" option.
        UserInfo user = GameApp.getAccountManager(null).getUserInfo();
        initZhengying(user.isMallMySeller);

        // Hidden when the sale item has no attribute field to edit. checkState tests this
        // container's visibility, so the attribute requirement is then skipped.
        if (!EquipAttrEditFragment.buildVisibility(sellItem).hasAnyField()) {
            rootView.findViewById(R.id.product_equip_attr_container).setVisibility(View.GONE);
        }

        // The validator survives view recreation, so the "all" option is fixed from the user at
        // the time it is first created.
        if (regionValidator == null) {
            regionValidator = new AutoCompleteBinder();
            regionValidator.setAllOptionEnabled(user.isMallMySeller);
        }

        this.initGameOs();
        this.initDiscountCtrl();
        // Loading is shown while bindSource fetches the server list, which reports back through
        // onResult.
        showLoading(true, false);

        this.regionValidator.bindSource(this, sellItem.gameName);
        this.addAttrButton = (Button)rootView.findViewById(R.id.product_addattr_btn);

        this.priceSection = new EntrustTradePanel(rootView, sellItem.gameName);
        this.timeSection = new DeliveryTimePanel(rootView);

        this.limitSection = new BuyLimitPanel(rootView);
        // Starting state for a new product: entrust collapsed and hidden, so isValid sends trade
        // type 0; buy limit collapsed; delivery time expanded, so its times are checked and sent.
        this.priceSection.setExpanded(false);
        this.priceSection.setPanelVisible(false);
        this.limitSection.setExpanded(false);


        this.timeSection.setExpanded(true);
        this.priceSection.setCheckBoxVisible(false);
        this.timeSection.setCheckBoxVisible(false);

        // Normal sale type with the deposit switch hidden. fillFromSavedProduct can still turn the
        // deposit on for a saved product.
        saleTypeHelper = new ServiceFeeCtrl();
        saleTypeHelper.bindView(rootView, SaleItem.SaleType.SaleType_Normal, false);
        saleTypeHelper.hideDepositSwitch();

        unitQtyEdit = (EditText) rootView.findViewById(R.id.unit_qty);
        unitPriceEdit = (EditText) rootView.findViewById(R.id.unit_price);

        countEdit = ((EditText)rootView.findViewById(R.id.count_of_unit));
        // The count defaults to 1 and is disabled when the sale item does not allow editing stock.
        // For a new product, total stock then equals the unit quantity.
        countEdit.setText("1");
        if (!sellItem.isEditStock()) {
            countEdit.setEnabled(false);
        }

        if (!sellItem.isShowPicture()) {
            rootView.findViewById(R.id.pic_info_container).setVisibility(View.GONE);
        }

        picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
        addPicButton = (Button) rootView.findViewById(R.id.product_addpic_btn);
    }

    /**
     * Depends on initForm having created the panels, the edit fields and the picture views.
     */
    private void bindListeners() {
        ((ImageView) rootView.findViewById(R.id.input_help)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInputHelper();
            }
        });

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttrEditor();
            }
        };

        ((TextView) rootView.findViewById(R.id.product_equip_attr_hint)).setOnClickListener(cl);
        this.addAttrButton.setOnClickListener(cl);

        // Expanding entrust collapses delivery time, and collapsing it expands delivery time. The
        // fee helper's refresh flag follows the entrust state.
        priceSection.setListener( new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object userData, boolean expand) {
                if (saleTypeHelper != null) {
                    saleTypeHelper.setFeeRefreshFlag(expand);
                }
                if (!expand) {
                    timeSection.setExpanded(true);
                } else {
                    timeSection.setExpanded(false);
                }
            }
        });

        // Collapsing delivery time reveals the entrust panel, and expanding it hides the entrust
        // panel again. Together with the listener above, this means at most one of the two is open
        // in normal use.
        timeSection.setListener( new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object userData, boolean expand) {
                if (!expand) {
                    priceSection.setPanelVisible(true);
                } else {
                    priceSection.setPanelVisible(false);
                }
            }
        });

        unitPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputText = s.toString();
                saleTypeHelper.refreshFees(inputText, saleTypeHelper.isDepositValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        ((Button)rootView.findViewById(R.id.publish_product_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // Picture handlers are attached only when the sale item shows pictures; otherwise initForm
        // has hidden the container. The image and the add button both open the picker with the
        // current selection.
        if (sellItem.isShowPicture()) {
            this.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickPictures(picUris);
                }
            });

            this.addPicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPictures(picUris);
                }
            });

            ((Button)rootView.findViewById(R.id.product_delpic_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearPictures();
                }
            });

            picView.bindFragment(this, true);
            picView.setShowCountInfo(true);
        }
    }

    /**
     * Submit reads attrValues and equipAttrs, so the editor's results reach it only through these
     * two objects. On save, only the hint labels are refreshed here.
     */
    private void openAttrEditor() {
        EquipAttrEditFragment fragment = new EquipAttrEditFragment();
        fragment.setProductInfo(this.sellItem);
        fragment.setAttrs(this.attrValues, this.equipAttrs);
        fragment.setSaveListener(new EquipAttrEditFragment.SaveListener() {
            @Override
            public void onSaved() {
                NormalWPProductFragment.this.refreshAttrHint();
            }
        });

        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    /**
     * Callback from regionValidator.bindSource. The region and server views are bound only while
     * the fragment is active.
     */
    @Override
    public void onResult(Object data, boolean serverUrl) {
        if (this.isActive()) {
            this.regionValidator.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
        }
    }

    /**
     * Runs only when editing a saved product (sellAccount set). A new product keeps the defaults
     * from initForm.
     */
    private void fillFromSavedProduct() {
        if (sellAccount == null) {
            return;
        }

        ((Button)rootView.findViewById(R.id.publish_product_btn)).setText("修改");
        ((TextView) rootView.findViewById(R.id.role_game_zhenying)).setText(sellAccount.sellerFaction);


        ((TextView) rootView.findViewById(R.id.role_game_region)).setText(sellAccount.sellerRegion);
        ((TextView) rootView.findViewById(R.id.role_game_server)).setText(sellAccount.sellerServer);

        // For a saved product the entrust panel stays hidden, and the limit panel opens only when
        // the product was limited.
        this.priceSection.setPanelVisible(false);
        this.timeSection.setTimeRange(sellAccount.saleStartTime, sellAccount.saleEndTime);
        this.limitSection.setLimits(sellAccount.limitOrderCount, sellAccount.limitQty);
        this.limitSection.setExpanded(sellAccount.limited);


        ((EditDelCtrl) rootView.findViewById(R.id.product_title)).setText(sellAccount.title);

        // The count is stock divided by unit quantity. Both are scaled by 100 and truncated to int
        // before the integer division. Stock 30 with unit quantity 10 gives 3000 / 1000 = 3, and
        // stock 25 gives 2. A unit quantity below 0.01 scales to 0, and the count falls back to 1.
        int nUnitQty = (int)(sellAccount.stock * 100);
        int unitMoney = (int)(sellAccount.unitQty * 100);
        int nCount = (unitMoney != 0) ? (nUnitQty / unitMoney) : 1;
        this.countEdit.setText("" + nCount);

        unitPriceEdit.setText(MoneyUtil.formatMoney(sellAccount.unitPrice, false));
        unitQtyEdit.setText(MoneyUtil.formatMoney(sellAccount.unitQty, false));

        // Saved fields map to attribute keys: tag to zhiye, equipLevel to zblevel, memo to zbtype,
        // and equipPlace to zbplace.
        this.attrValues.put("zhiye", sellAccount.tag);
        this.attrValues.put("zblevel", sellAccount.equipLevel);
        this.attrValues.put("zbtype", sellAccount.memo);
        this.attrValues.put("zbplace", sellAccount.equipPlace);

        // A nonzero depositNoStock shows that fee and turns the deposit on. A zero value only
        // clears the deposit flag.
        if (sellAccount.depositNoStock != 0) {
            saleTypeHelper.showDepositFee(sellAccount.depositNoStock);

            saleTypeHelper.applyDepositFlag(true);
            saleTypeHelper.setDepositOn(true);
        } else {
            saleTypeHelper.applyDepositFlag(false);
        }

        this.refreshAttrHint();

        this.startLoadingSteps();
    }

    /**
     * The priceInfo fields are used as plain slots: key holds the unit quantity text, hint the
     * unit price text, and value the total stock. Total stock is unit quantity times count as
     * ints, so "10" and "3" give "30".
     */
    @Override
    protected void prepareData() {
        if (this.priceInfo == null) {
            this.priceInfo = new ProductDraft();
        }

        this.priceInfo.key = unitQtyEdit.getText().toString();
        this.priceInfo.hint = unitPriceEdit.getText().toString();

        int nCount = MoneyUtil.toInt(this.priceInfo.key) * MoneyUtil.toInt(countEdit.getText().toString());
        this.priceInfo.value = "" + nCount;
    }

    @Override
    protected ParamList buildPictureParams() {
        return this.equipAttrs;
    }

    /**
     * Reads priceInfo.key and priceInfo.hint, so prepareData must have filled priceInfo first.
     * Checks run in this order and stop at the first failure: region and server present, region
     * among the validator's options, title present, quantity at least 1, price, entrust
     * completeness, then the time and limit panels only when they are expanded.
     */
    @Override
    protected boolean checkState() {
        TextView currencyView = (TextView)rootView.findViewById(R.id.role_game_region);
        TextView remarkView = (TextView)rootView.findViewById(R.id.role_game_server);

        String strCurrency = currencyView.getText().toString();
        if (strCurrency.length() == 0 || remarkView.getText().toString().length() == 0) {
            ToastUtil.show(this.getActivity(), "区服不能为空");
            return false;
        }

        if (!this.regionValidator.isValidOption(strCurrency)) {
            ToastUtil.show(this.getActivity(), "游戏大区不匹配");
            return false;
        }

        EditDelCtrl titleView = (EditDelCtrl)rootView.findViewById(R.id.product_title);
        if (titleView.getText().toString().length() == 0) {
            ToastUtil.show(this.getActivity(), "标题不能为空");
            return false;
        }

        if (MoneyUtil.toInt(this.priceInfo.key) < 1) {
            ToastUtil.show(this.getActivity(), "数量不能为0");
            return false;
        }

        // The price is compared in cents, and anything under one cent is rejected.
        int nPrice = MoneyUtil.parseCents(this.priceInfo.hint);
        if (nPrice < 1) {
            ToastUtil.show(this.getActivity(), "售价不能<1分");
            return false;
        }

        if (!priceSection.isComplete()) {
            ToastUtil.show(this.getActivity(), "委托交易信息填写有误");
            return false;
        }



        if (timeSection.isExpanded() && !timeSection.isValid()) {
            ToastUtil.show(this.getActivity(), "请填写正确的接单时间");
            return false;
        }

        if (limitSection.isExpanded() && !limitSection.isValid()) {
            ToastUtil.show(this.getActivity(), "购买限制填写有误");
            return false;
        }

        // Attributes are required only when the attribute section is visible and attrValues is
        // empty. Entries in equipAttrs alone do not satisfy this check.
        if (attrValues.size() == 0) {
            if (rootView.findViewById(R.id.product_equip_attr_container).getVisibility() == View.VISIBLE) {
                ToastUtil.show(this.getActivity(), "请添加装备属性");
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the publish request from the current form and returns the result of submit().
     * priceInfo must already hold the quantity, price and stock set by prepareData.
     */
    @Override
    protected boolean isValid() {
        ItemPublish p = new ItemPublish(this);

        p.setSaleInfo(sellItem);
        p.setSellerZhenying( ((TextView)rootView.findViewById(R.id.role_game_zhenying)).getText().toString());

        // The game OS is sent only for mobile games.
        if (GameConfig.isMobileGame(sellItem.gameName)) {
            p.setSellerGameOs(this.getGameOs());
        }

        // Trade type 0 when the entrust panel is collapsed. Trade type 1, with the panel's account
        // info, when it is expanded.
        if (!priceSection.isExpanded()) {
            p.setTradeType(0);
        } else {
            AccountInfo account = priceSection.getAccount();
            p.setTradeType(1);
            p.setAccountInfo(account);
        }

        // The region text is sent as currency and the server text as remark.
        p.setCurrency( ((TextView)rootView.findViewById(R.id.role_game_region)).getText().toString());
        p.setRemark( ((TextView)rootView.findViewById(R.id.role_game_server)).getText().toString());

        p.setTitle( ((EditDelCtrl)rootView.findViewById(R.id.product_title)).getText().toString());
        p.setUnitQty(this.priceInfo.key);
        p.setStock(this.priceInfo.value);
        p.setUnitPrice(this.priceInfo.hint);

        // Missing attributes are sent as empty strings, except zblevel, which defaults to "0".
        p.setZhiye(this.getAttrValue("zhiye", ""));
        p.setZblevel(this.getAttrValue("zblevel", "0"));
        p.setZbplace(this.getAttrValue("zbplace", ""));
        p.setZbtype(this.getAttrValue("zbtype", ""));

        if (sellAccount != null) {
            // 编辑
            p.setDbNo(sellAccount.remark);
        }

        // Images and the upload callback are attached only for sale items that show pictures.
        if (sellItem.isShowPicture()) {
            p.addImage(this.productPictures);
            p.setImages(this.picUris);
            p.setCallback(this);
        }

        // The time range is sent only when the delivery panel is expanded. Limits are sent in
        // every case, with the limited flag taken from the limit panel's expansion.
        if (timeSection.isExpanded()) {
            p.setTimeRange(timeSection.getStartTime(), timeSection.getEndTime());
        }

        p.addTradeParams(equipAttrs);
        p.setLimited(limitSection.isExpanded());
        p.setLimitOrderCount(limitSection.getOrderCount());
        p.setLimitQty(limitSection.getQty());
        p.setHasDeposit(saleTypeHelper.canDeposit());

        // Buy discounts are sent only for a new product, not for an edit.
        if (this.sellAccount == null) {
            p.setBuyDiscounts(this.getDiscountSetting());
        }

        return p.submit();
    }

    /**
     * With a seller account, the entrust panel is filled from it and opened, and delivery time is
     * collapsed; otherwise the new-product layout returns. Stored pictures are then shown, with
     * the count from productPictures and the preview from the first path.
     */
    @Override
    protected void onClearForm() {
        if (sellerAccount != null) {
            priceSection.setAccount(this.sellerAccount);
            priceSection.setExpanded(true);
            priceSection.setPanelVisible(true);
            timeSection.setExpanded(false);
        } else {
            priceSection.setExpanded(false);
            priceSection.setPanelVisible(false);
            timeSection.setExpanded(true);
        }

        if (productPictures != null) {
            this.picUris = productPictures.getPaths();
            if (this.picUris != null) {
                this.picView.setUris(this.picUris);
                this.showPicCount(this.picUris[0], productPictures.getSize());
            }
        }
    }

    private void openInputHelper() {
        InputHelperFragment fragment = new InputHelperFragment();
        fragment.setListener(this);
        fragment.loadHelpData(sellItem.gameName, sellItem.categoryId, sellItem.categoryName);

        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    /**
     * Sets the title from the chosen tag. Each nonempty tag field overwrites its attribute, and
     * empty fields keep the current value. remark2 maps to zhiye and remark1 to zbtype.
     */
    @Override
    public void onItemSelected(TagList.Tag tag) {
        ((EditDelCtrl) rootView.findViewById(R.id.product_title)).setText(tag.title);

        if (tag.equipLevel.length() > 0) this.attrValues.put("zblevel", tag.equipLevel);
        if (tag.equipPlace.length() > 0) this.attrValues.put("zbplace", tag.equipPlace);
        if (tag.remark2.length() > 0) this.attrValues.put("zhiye", tag.remark2);
        if (tag.remark1.length() > 0) this.attrValues.put("zbtype", tag.remark1);

        this.refreshAttrHint();
    }

    private void clearPictures() {
        picUris = null;
        picView.setVisibility(View.GONE);

        addPicButton.setText("添加");

        TextView view = (TextView)rootView.findViewById(R.id.product_pic_countInfo);
        view.setText("当前没有图片");
    }

    /**
     * A null result clears the selection. Otherwise the first path is previewed and the count of
     * paths is shown.
     */
    @Override
    public void onPicturesPicked(String[] uris) {
        this.picUris = uris;
        this.picView.setUris(uris);

        if (uris != null) {
            this.showPicCount(uris[0], uris.length);
        } else {
            this.clearPictures();
        }
    }

    /**
     * The count text always updates. The preview and the "修改" label appear only when the first
     * path is nonempty.
     */
    private void showPicCount(String oneUri, int n) {
        TextView view = (TextView)rootView.findViewById(R.id.product_pic_countInfo);
        view.setText("当前共" + n + "张图片");

        if (oneUri != null && oneUri.length() > 0) {
            picView.setVisibility(View.VISIBLE);
            picView.loadImage(oneUri, false);

            this.addPicButton.setText("修改");
        }
    }

    /**
     * Switches the labels to their added state when attrValues or equipAttrs holds anything. When
     * both are empty, the labels are left as they are.
     */
    private void refreshAttrHint() {
        if (attrValues.size() > 0 || equipAttrs.size() > 0) {
            ((TextView)rootView.findViewById(R.id.product_equip_attr_hint)).setText("已添加");
            ((Button) rootView.findViewById(R.id.product_addattr_btn)).setText("编辑");
        }
    }

    /**
     * A key that is absent, or stored with a null value, yields defaultValue.
     */
    private String getAttrValue(String key, String defaultValue) {
        String result = attrValues.get(key);
        return (result != null) ? result : defaultValue;
    }
}
