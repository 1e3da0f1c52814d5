/*
 * Builds the seller form for a time-priced service product ("代练"), both for creating a new product
 * and for editing one when sellAccount is present. createView inflates the layout, sets up the
 * controls and fills them from the saved product. Submission goes through hooks the base class
 * calls. prepareData copies the unit price text into priceInfo, checkState validates the inputs
 * using that priceInfo, and isValid builds a DdPublishForm and submits it. Work time is entered in
 * units and sent as units times unitQuantity. pictureUris holds the chosen pictures and is shared
 * by the picker callbacks, the clear button and the submit step.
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

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.TagList;
import com.telralor.game.master.publish.DdPublishForm;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class TimeEquipProductFragment extends SellProductBaseFragment implements InputHelperFragment.InputHelperListener  {
    private static final Logger logger = Logger.getLogger(TimeEquipProductFragment.class);

    private DeliveryTimePanel deliveryPanel;
    private ServiceFeeCtrl saleHelper;

    private LoadingImageView picView;
    private Button addPicButton;

    /**
     * Holds the currently chosen picture paths, with null meaning none. onPicturesPicked and
     * onClearForm set it, clearPictures empties it, and it goes to the picker and the form.
     */
    String[] pictureUris;

    private TextView contentHintView;
    private TextView requireHintView;
    /**
     * Format templates are read from the layout's initial hint texts, then filled with the number
     * of remaining characters on each edit.
     */
    private String contentHintFormat;
    private String requireHintFormat;

    private String unitName;
    /**
     * Gives the number of base units per displayed work unit. The needed-time hint, the saved
     * finish value and the loaded finish value all scale by it.
     */
    private int unitQuantity = 1;

    /**
     * These arrays run in parallel: the help button at index i fills the input field at the same
     * index in inputTargetIds.
     */
    private int[] inputHelpIds = new int[] {R.id.content_input_help, R.id.require_input_help};
    private int[] inputTargetIds = new int[] {R.id.product_content, R.id.product_require};

    // 描述和要求的输入助手
    private View.OnClickListener inputHelpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Looks for the index of the clicked help button. A click from any other view matches
            // nothing and does nothing.
            for (int i = 0; i < inputHelpIds.length; ++i) {
                if (inputHelpIds[i] != view.getId()) {
                    continue;
                }
                String content = getHelpText(view.getId());
                // A missing or empty default text shows a toast and leaves the target field
                // unchanged.
                if (content == null || content.equals("")) {
                    ToastUtil.show(getActivity(), "抱歉, 没有辅助信息:(");
                } else {
                    EditDelCtrl target = (EditDelCtrl)rootView.findViewById(inputTargetIds[i]);
                    target.setText(content);
                }

                break;
            }
        }
    };

    /**
     * Holds a combo chosen from outside through setExtraInfo. When set, it takes precedence over
     * the bundle saved with an edited product in isValid.
     */
    SaleItem.Combo extraInfo = null;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sell_time_equip, container, false);

        // Order matters: initForm sets unitQuantity and creates deliveryPanel and saleHelper,
        // and fillFromSavedProduct uses all three when editing an existing product.
        initForm();
        bindListeners();
        fillFromSavedProduct();

        return rootView;
    }

    @Override
    public void onRefresh(int position) {
        super.onRefresh(position);

        // The title bar is rebuilt each time the page is shown.
        setupTitleBar();

        // 选中第一页时, 让占位控件得到焦点
        if (position ==0 ) {
            rootView.findViewById(R.id.no_focus).requestFocus();
        }
    }

    /**
     * The left icon acts as a back press and the right side is hidden.
     */
    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("代练-" + sellItem.title);
        titleBar.setLeftIcon(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        titleBar.setRightVisible(false);
    }

    private void initForm() {
        setupTitleBar();

        showBroadcast(7);

        loadGameLogo();
        // A new product starts with region and server set to "全部" (all). An edited product uses
        // the saved seller region and server.
        String region = "全部";
        String server = "全部";
        if (sellAccount != null) {
            region = sellAccount.sellerRegion;
            server = sellAccount.sellerServer;
        }
        initRegionServer(true, region, server);

        initZhengying(true);
        initZhiye(true);

        fillTitle();

        initPriceLimit();

        initDiscountCtrl();

        initDepositCtrl();

        initUpspeedCtrl();

        initUpwinsCtrl();

        // Each section is shown only when its parameter is exactly "1". The shared detail
        // container is hidden only when both sections are hidden.
        boolean showContent = sellItem.getParam("showContent", "").equals("1");
        boolean showRequire = sellItem.getParam("showRequire", "").equals("1");
        if (! showContent) {
            rootView.findViewById(R.id.content_container).setVisibility(View.GONE);
        }
        if (! showRequire) {
            rootView.findViewById(R.id.require_container).setVisibility(View.GONE);
        }
        if (!(showContent || showRequire)) {
            rootView.findViewById(R.id.detail_content).setVisibility(View.GONE);
        }

        if ( !sellItem.isShowPicture()) {
            rootView.findViewById(R.id.pic_info_container).setVisibility(View.GONE);
        }

        initWorkUnit();

        picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
        addPicButton = (Button) rootView.findViewById(R.id.product_addpic_btn);

        // The layout texts are format templates. The price label gets "元" by default, or "元/" plus
        // the unit name, such as "元/小时", for multi-quantity items.
        TextView priceDes = ((TextView) rootView.findViewById(R.id.product_price_des));
        String priceString = priceDes.getText().toString();
        String priceDesString = String.format(priceString, "元");

        TextView minBuyQtyDes = ((TextView) rootView.findViewById(R.id.product_dd_min_buy_qty_des));
        String minBuyQtyString = minBuyQtyDes.getText().toString();
        String minBuyQtyDesString = String.format(minBuyQtyString, "");

        if (sellItem.isMultiQty()) {
            rootView.findViewById(R.id.dd_sell_count_container).setVisibility(View.VISIBLE);
            // This local name comes from sellItem.getUnitName() and is separate from the unitName
            // field that initWorkUnit sets.
            String unitName = sellItem.getUnitName();
            if (unitName.length() > 0) {
                priceDesString = String.format(priceString, "元/"+ unitName);
                minBuyQtyDesString = String.format(minBuyQtyString, "("+ unitName + ")");
            }
        }
        priceDes.setText(priceDesString);
        minBuyQtyDes.setText(minBuyQtyDesString);

        // The delivery time panel starts collapsed with its checkbox shown. checkState relies on
        // its isValid, which passes while it is collapsed.
        deliveryPanel = new DeliveryTimePanel(rootView);
        deliveryPanel.setCheckBoxVisible(true);
        deliveryPanel.setExpanded(false);

        // The fee control is bound for the DD sale type. The price watcher and
        // fillFromSavedProduct drive it later.
        saleHelper = new ServiceFeeCtrl();
        saleHelper.bindView(rootView, SaleItem.SaleType.SaleType_DD, false);

        contentHintView = (TextView)rootView.findViewById(R.id.product_content_hints);
        requireHintView = (TextView) rootView.findViewById(R.id.product_require_hints);
        // The templates are captured before any text change, because updateContentCount and
        // updateRequireCount overwrite these views with formatted text.
        contentHintFormat = contentHintView.getText().toString();
        requireHintFormat = requireHintView.getText().toString();
    }

    // 读取工时单位及每单位数量
    private void initWorkUnit() {
        if (sellAccount != null) {
            unitName = sellAccount.unitName;
            unitQuantity = MoneyUtil.toInt(sellAccount.measureQty);
        } else {
            unitName = sellItem.getParam("finish_unit_name", "小时");
            unitQuantity = MoneyUtil.toInt(sellItem.getParam("finish_measure_qty", "1"));
        }
        // A quantity of 0, from a missing or non-numeric value, becomes 1. This keeps the division
        // in fillFromSavedProduct from failing and the product from being zero.
        if (unitQuantity == 0) {
            unitQuantity = 1;
        }

        TextView requireTimeDes = ((TextView) rootView.findViewById(R.id.product_needtime_des));
        // Fills the needed-time label's template with the unit name, so the field is labelled in
        // the same unit the seller types.
        String requireTimeDesString = String.format(requireTimeDes.getText().toString(), unitName);
        requireTimeDes.setText(requireTimeDesString);
    }

    // 加载产品相关控件事件
    private void bindListeners() {
        ((ImageView) rootView.findViewById(R.id.title_input_help)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openInputHelper();
            }
        });
        for (int i = 0; i < inputHelpIds.length; ++i) {
            ((ImageView) rootView.findViewById(inputHelpIds[i])).setOnClickListener(inputHelpClickListener);
        }

        EditText needTimeEdit = (EditText) rootView.findViewById(R.id.product_needtime);
        needTimeEdit.addTextChangedListener(new TextWatcher() {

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
                // Converts the typed units into the base quantity for display. For example, 3
                // typed with unitQuantity 2 gives 6, which goes to ResponseUtil.formatTime.
                int needTime = MoneyUtil.toInt(s.toString()) * unitQuantity;
                TextView hintInfo = (TextView) rootView.findViewById(R.id.needtime_hintInfo);
                hintInfo.setText(ResponseUtil.formatTime(needTime));
            }

        });

        TextView priceEdit = (TextView) rootView.findViewById(R.id.unit_price);
        priceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String unitPrice = s.toString();
                // Every price edit recomputes the service fees, keeping the current deposit
                // validity.
                saleHelper.refreshFees(unitPrice, saleHelper.isDepositValid());
            }
        });

        EditDelCtrl productEdit = (EditDelCtrl) rootView.findViewById(R.id.product_content);
        productEdit.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateContentCount(s.toString().length());
            }
        });
        // The content field is pre-filled with the item's default text from getHelpText.
        // fillFromSavedProduct replaces it later when editing.
        productEdit.setText(getHelpText(R.id.content_input_help));

        EditDelCtrl requireEdit = ((EditDelCtrl) rootView.findViewById(R.id.product_require));
        requireEdit.addTextWatcher(new TextWatcher() {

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
        requireEdit.setText(getHelpText(R.id.require_input_help));

        Button submitBtn = (Button) rootView.findViewById(R.id.publish_product_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Picture handlers are bound only when the item allows pictures; otherwise the picture
        // section was hidden in initForm.
        if (sellItem.isShowPicture()) {
            picView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pickPictures(pictureUris);
                }
            });
            addPicButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pickPictures(pictureUris);
                }
            });

            Button delBtn = (Button) rootView.findViewById(R.id.product_delpic_btn);
            delBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clearPictures();

                }
            });

            picView.bindFragment(this, true);
            picView.setShowCountInfo(true);
        }
    }

    // 更新描述剩余字数提示, 最多 300 字
    private void updateContentCount(int length) {
        // For example, 120 characters leave 180, and 320 characters give -20, which is shown as 0.
        int count  = 300 - length;
        if (count < 0) {
            count = 0;
        }
        String newText = String.format(contentHintFormat, count);
        contentHintView.setText(newText);
    }

    // 更新要求提示
    private void updateRequireCount(int length) {
        int count = 300 - length;
        if (count < 0) {
            count = 0;
        }
        String newText = String.format(requireHintFormat, count);
        requireHintView.setText(newText);
    }

    // 编辑已有商品时, 填入原有信息
    private void fillFromSavedProduct() {
        // Runs after bindListeners, so these texts overwrite the default help texts with the
        // saved product's text.
        if (sellAccount != null) {
            Button submitBtn = (Button) rootView.findViewById(R.id.publish_product_btn);
            submitBtn.setText("更新");

            TextView priceEdit = (TextView) rootView.findViewById(R.id.unit_price);
            // The stored price is formatted by MoneyUtil.formatMoney before it is put back into
            // the editable field.
            priceEdit.setText(MoneyUtil.formatMoney(sellAccount.unitPrice, false));

            TextView minQtyEdit = (TextView) rootView.findViewById(R.id.product_dd_min_buy_qty);
            minQtyEdit.setText("" + sellAccount.minQty);
            TextView needTimeEdit = (TextView) rootView.findViewById(R.id.product_needtime);
            // Reverses the multiplication done on submit with integer division. For example, a
            // finish of 12 with unitQuantity 4 shows 3, while 13 would also show 3.
            needTimeEdit.setText("" + sellAccount.finish / unitQuantity);

            TextView zhenyingView = (TextView) rootView.findViewById(R.id.role_game_zhenying);
            String zhenying = sellAccount.sellerFaction;
            // An empty saved faction or tag is shown as "全部", the same default a new product uses.
            zhenyingView.setText(zhenying.length() == 0 ?  "全部" : zhenying);

            TextView zhiyeView = (TextView) rootView.findViewById(R.id.product_suitable_zhiye);
            String zhiye = sellAccount.tag;
            zhiyeView.setText(zhiye.length() == 0 ?  "全部" : zhiye);

            EditDelCtrl titleEdit = (EditDelCtrl) rootView.findViewById(R.id.product_title);
            titleEdit.setText(sellAccount.title);
            EditDelCtrl productEdit = (EditDelCtrl) rootView.findViewById(R.id.product_content);
            productEdit.setText(sellAccount.content);
            EditDelCtrl requireEdit = (EditDelCtrl) rootView.findViewById(R.id.product_require);
            requireEdit.setText(sellAccount.requirement);

            deliveryPanel.setTimeRange(sellAccount.saleStartTime, sellAccount.saleEndTime);

            // When both saved deposit amounts are zero, the deposit option is turned off.
            // Otherwise it is turned on, each switch follows its own amount, and only the non-zero
            // fees are displayed.
            if (sellAccount.depositComplete == 0 && sellAccount.depositDdSafe == 0) {
                saleHelper.applyDepositFlag(false);
            } else {
                saleHelper.applyDepositFlag(true);

                saleHelper.setDepositOn(sellAccount.depositComplete != 0);
                saleHelper.setDdSafeOn(sellAccount.depositDdSafe != 0);
                if (sellAccount.depositComplete != 0) {
                    saleHelper.showDepositFee(sellAccount.depositComplete);
                }
                if (sellAccount.depositDdSafe != 0) {
                    saleHelper.showSafeFee(sellAccount.depositDdSafe);
                }
            }

            // This runs only when an existing product is being edited.
            startLoadingSteps();
        }
    }

    @Override
    protected void prepareData() {
        // priceInfo is reused if present. key is always "1" and becomes the unit quantity in
        // isValid, and hint carries the raw unit price text.
        if (priceInfo == null) {
            priceInfo = new ProductDraft();
        }

        TextView unitPriceText = (TextView) rootView.findViewById(R.id.unit_price);
        priceInfo.key = "1";
        priceInfo.hint = unitPriceText.getText().toString();
    }

    @Override
    protected ParamList buildPictureParams() {
        // No separate picture parameters are built. Pictures are attached to the DdPublishForm in
        // isValid instead.
        return null;
    }

    @Override
    protected boolean checkState() {
        // The checks run in order: title, price, work time, minimum quantity and delivery time.
        // The first failure shows a toast and returns false.
        EditDelCtrl titleView = ((EditDelCtrl) rootView.findViewById(R.id.product_title));
        String title = titleView.getText().toString();

        if (title.length() == 0) {
            ToastUtil.show(getActivity(), "标题不能为空!");
            return false;
        }

        // 检查价格
        int unitPrice = MoneyUtil.toInt(priceInfo.hint);
        // This reads priceInfo.hint, so prepareData must have run first.
        if (unitPrice < 1) {
            ToastUtil.show(getActivity(), "售价不能<1元!");
            return false;
        }

        // 检查需要工时
        TextView requireTimeText = (TextView)rootView.findViewById(R.id.product_needtime);
        String textInfo = requireTimeText.getText().toString();
        // A result of 0 from empty text reports a missing value. A result of 0 from non-empty
        // text, such as "0", reports a format error.
        if (MoneyUtil.toInt(textInfo) == 0) {
            if (textInfo.length() == 0) {
                ToastUtil.show(getActivity(), "需要工时不能为空!");
            } else {
                ToastUtil.show(getActivity(), "需要工时格式有误!");
            }
            return false;
        }

        // 检查最小购买数量
        if (sellItem.isMultiQty()) {
            int minBuyQty = MoneyUtil.toInt(((TextView)rootView.findViewById(R.id.product_dd_min_buy_qty)).getText().toString());
            if (minBuyQty < 1) {
                ToastUtil.show(getActivity(), "起卖数不能为零!");
                return false;
            }

            // The minimum buy quantity must lie between 1 and the item's maximum. It is checked
            // only for multi-quantity items, since the field is shown only for them.
            int maxBuyQty = sellItem.getMaxBuyQty();
            if (minBuyQty > maxBuyQty) {
                ToastUtil.show(getActivity(), String.format("起卖数不能超过%d!", maxBuyQty));
                return false;
            }
        }

        if (!deliveryPanel.isValid()) {
            ToastUtil.show(getActivity(), "请填写正确的接单时间");
            return false;
        }

        return true;
    }

    // 检查完成后, 进行最后提交
    @Override
    protected boolean isValid() {
        // Copies every field into a DdPublishForm and returns the result of form.submit().
        DdPublishForm form = new DdPublishForm(this);
        form.setSaleInfo(sellItem);
        form.setUnitQty(priceInfo.key);
        form.setUnitPrice(priceInfo.hint);
        // The total sent is the unit count times unitQuantity, the same conversion
        // fillFromSavedProduct reverses.
        form.setFinish("" + MoneyUtil.toInt(((TextView) rootView.findViewById(R.id.product_needtime)).getText().toString()) * unitQuantity);
        form.setFinishUnitName(unitName);
        form.setFinishMeasureQty(unitQuantity);
        // The minimum quantity is sent as raw text, whether or not the field is shown.
        form.setMinQty(((TextView) rootView.findViewById(R.id.product_dd_min_buy_qty)).getText().toString());

        form.setTitle(((EditDelCtrl) rootView.findViewById(R.id.product_title)).getText().toString());
        form.setZbLevel(sellItem.getDefaultParam("zblevel", "0"));
        form.setContent(((EditDelCtrl)rootView.findViewById(R.id.product_content)).getText().toString());
        form.setRequire(((EditDelCtrl)rootView.findViewById(R.id.product_require)).getText().toString());
        form.setSellerZhenying(((TextView) rootView.findViewById(R.id.role_game_zhenying)).getText().toString());
        form.setZhiye(((TextView) rootView.findViewById(R.id.product_suitable_zhiye)).getText().toString());

        // Chooses the combo to send. extraInfo wins; otherwise, when editing, a non-empty saved
        // bundleId is rebuilt into a Combo with its saved title. A new product without extraInfo
        // sends no combo.
        if (extraInfo != null) {
            form.setTaocan(extraInfo);
        }

        if (sellAccount != null) {
            form.setDbNo(sellAccount.remark);
            if (extraInfo == null) {
                if (sellAccount.bundleId.length() > 0) {
                    SaleItem.Combo combo = new SaleItem.Combo();
                    combo.id = sellAccount.bundleId;
                    combo.title = sellAccount.bundleTitle;
                    form.setTaocan(combo);
                }

            }
        }

        // Pictures, their paths and this fragment as the callback are attached only when the item
        // allows pictures.
        if (sellItem.isShowPicture()) {
            form.addImage(productPictures);
            form.setImages(pictureUris);
            form.setCallback(this);
        }

        form.setTimeRange(deliveryPanel.getStartTime(), deliveryPanel.getEndTime());

        // Region and server are sent only when the item's need_match_server parameter is "1".
        String needMatchServer = sellItem.getParam("need_match_server", "0");
        if (needMatchServer.equals("1")) {
            form.setRegion(((TextView) rootView.findViewById(R.id.role_game_region)).getText().toString());
            form.setServer(((TextView) rootView.findViewById(R.id.role_game_server)).getText().toString());
        }

        // The deposit flags come from the fee control's current state, not from the saved product.
        form.setHasDeposit(saleHelper.canDeposit());
        form.setHasDdSafeDeposit(saleHelper.isSafeAvailable());

        return form.submit();
    }

    @Override
    protected void onClearForm() {
        // Restores the picture state from productPictures: its paths become pictureUris, and the
        // first path and the size drive the preview and the count text.
        if (productPictures != null) {
            pictureUris = productPictures.getPaths();
            if (pictureUris != null) {
                picView.setUris(pictureUris);
                showPictureInfo(pictureUris[0], productPictures.getSize());
            }
        }
    }

    /**
     * The helper page returns its choice through onItemSelected, which puts the chosen tag's title
     * into the title field.
     */
    private void openInputHelper() {
        InputHelperFragment fragment = new InputHelperFragment();
        fragment.setListener(this);
        fragment.loadHelpData(sellItem.gameName, sellItem.categoryId, sellItem.categoryName);
        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    @Override
    public void onItemSelected(TagList.Tag tag) {
        EditDelCtrl titleEdit = (EditDelCtrl)rootView.findViewById(R.id.product_title);
        titleEdit.setText(tag.title);
    }

    private String getHelpText(int resourceId) {
        // Any id other than the content help button returns the default requirement text.
        if (resourceId == R.id.content_input_help) {
            return sellItem.getDefaultParam("content", "");
        } else {
            return sellItem.getDefaultParam("require", "");
        }
    }

    /**
     * Clears the picture selection and resets the picture UI to "no pictures".
     */
    private void clearPictures() {
        // With pictureUris null, later pickPictures calls and the submitted form receive null
        // paths.
        pictureUris = null;
        picView.setVisibility(View.GONE);
        addPicButton.setText("添加");
        TextView countInfo = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
        countInfo.setText("当前没有图片");
    }

    @Override
    public void onPicturesPicked(String[] uris) {
        // A null result resets the picture UI through clearPictures. Otherwise the first path and
        // the count are shown.
        pictureUris = uris;

        picView.setUris(pictureUris);
        if (uris != null) {
            picView.setUris(pictureUris);
            showPictureInfo(uris[0], uris.length);
        } else {
            clearPictures();
        }
    }

    private void showPictureInfo(String uri, int count) {
        TextView countInfo = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
        countInfo.setText("当前共" + count + "张图片");
        // An empty or null first path still updates the count text but leaves the preview and the
        // button label unchanged.
        if (uri != null && uri.length() > 0) {
            picView.setVisibility(View.VISIBLE);
            picView.loadImage(uri, false);
            addPicButton.setText("修改");
        }
    }

    /**
     * Must be called before submit for the combo to take effect in isValid, where a non-null value
     * replaces any saved bundle.
     */
    public void setExtraInfo(SaleItem.Combo info) {
        extraInfo = info;
    }
}
