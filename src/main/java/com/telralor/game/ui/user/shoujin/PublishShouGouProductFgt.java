/*
 * Concrete form for posting a ShouGou entry. createView inflates the layout and wires the title
 * bar, inputs and region/server binding, then fills the fields in edit mode. This class is the
 * ServerListCallback for AutoCompleteBinder: onResult hides the loading indicator and attaches the
 * region and server views. A PriceTextWatcher on the three numeric fields recomputes the hint
 * texts and discountRatio after every edit, and validateInput checks that ratio against LimitCache
 * bounds. Submission follows the base submit flow: collectInput, validateInput, validatePrice,
 * then publish, which posts the form and reports the result with a toast.
 */
package com.telralor.game.ui.user.shoujin;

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
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class PublishShouGouProductFgt extends PublishShouGouBaseFgt implements
        ServerListCallback {
    private static final Logger LOGGER = Logger.getLogger(PublishShouGouProductFgt.class);

    private EditText unitQtyInput; // 每份收购金币数量
    private EditText unitPriceInput; // 每份价格

    private EditText countOfUnitInput; // 收购份数
    private TextView hintNumView; // 收购金币数量
    private TextView hintPriceView; // 折算比提示
    private TextView hintStockView; // 总计提示
    private AutoCompleteBinder binder;
    /**
     * Updated only by PriceTextWatcher and 0 until then; validateInput compares it with the
     * LimitCache bounds.
     */
    private float discountRatio = 0.0f;

    public PublishShouGouProductFgt() {
        super(LOGGER);
    }

    /**
     * The order matters: initViews needs rootView, bindListeners needs the inputs found by
     * initViews, and fillEditFields runs last so its setText calls pass through the watchers,
     * which set discountRatio and the hints for the prefilled values.
     */
    @Override
    public View createView(LayoutInflater inflater,
                           @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.publish_shougou_product_fgt, container, false);

        setupTitleBar();
        initViews();
        bindListeners();
        fillEditFields();

        return rootView;
    }


    @Override
    public void onRefresh(int newState) {
        // Every refresh builds a fresh TitleBar, which reads saleItem.title again.
        setupTitleBar();
    }


    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        String title = String.format("收购 - %s", this.saleItem.title);
        titleBar.setTitle(title);
        titleBar.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        loadGameLogo();


        TextView text = (TextView) rootView.findViewById(R.id.per_mount_des);
        // The layout's text for this view is used as a format string, with the unit name filled
        // in.
        text.setText(String.format(text.getText().toString(), getUnitName()));


        hintNumView = (TextView) rootView.findViewById(R.id.hintInfo_num);
        hintPriceView = (TextView) rootView.findViewById(R.id.hintInfo_price);
        hintStockView = (TextView) rootView.findViewById(R.id.hintStock_num);

        unitQtyInput = (EditText) rootView.findViewById(R.id.unit_qty);
        unitPriceInput = (EditText) rootView.findViewById(R.id.unit_price);
        countOfUnitInput = (EditText) rootView.findViewById(R.id.count_of_unit);


        GameApp.getAccountManager(null).getUserInfo();


        initZhengyingSelector();
        // The binder is created once and reused if initViews runs again; the all option is off for
        // this form.
        if (binder == null) {
            binder = new AutoCompleteBinder();
            binder.setAllOptionEnabled(false);
        }
        // This stays visible until onResult is called for bindSource, which is passed this
        // fragment as its callback.
        showLoading(true, false);
        binder.bindSource(this, this.saleItem.gameName);
    }

    private void fillEditFields() {
        if (this.editingProduct != null) {


            // In edit mode the button gets the 更新 text but is hidden, so the form cannot be
            // submitted from this button.
            Button giveupBtn = (Button) rootView.findViewById(R.id.publish_shougou_btn);
            giveupBtn.setText("更新");
            giveupBtn.setVisibility(View.GONE);


            TextView tv = (TextView) rootView.findViewById(R.id.role_game_zhenying);
            tv.setText(this.editingProduct.zhenying);


            tv = (TextView) rootView.findViewById(R.id.role_game_region);
            tv.setText(this.editingProduct.region);

            tv = (TextView) rootView.findViewById(R.id.role_game_server);
            tv.setText(this.editingProduct.server);


            unitQtyInput.setText(MoneyUtil.formatMoney(editingProduct.unitQty, false));
            unitPriceInput.setText(MoneyUtil.formatMoney(editingProduct.unitPrice, false));
            // The count is shown as a plain integer, while quantity and price go through
            // formatMoney.
            countOfUnitInput.setText(editingProduct.unitCount + "");


            tv = (TextView) rootView.findViewById(R.id.shougou_time_tv);
            tv.setText(editingProduct.endDate);
        }
    }

    /**
     * The loading indicator started in initViews is cleared here. When the view is gone,
     * results are ignored.
     */
    @Override
    public void onResult(Object tag, boolean bSuccess) {
        if (!PublishShouGouProductFgt.this.isActive()) {
            return;
        }

        showLoading(false, false);
        if (bSuccess) {
            // The binder attaches its region and server lists to these two fields only after a
            // successful load.
            binder.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
        } else {
            ToastUtil.show(getActivity(), "无法获取服务器列表!");
        }
    }


    @Override
    protected void collectInput() {
        // The same input object is reused across submissions and overwritten field by field.
        if (shouGouInput == null) {
            shouGouInput = new ShouGouInput();
        }

        shouGouInput.unitQty = unitQtyInput.getText().toString();
        shouGouInput.unitPrice = unitPriceInput.getText().toString();

        int stock = MoneyUtil.toInt(countOfUnitInput.getText().toString());

        // Total is the unit count times the per-unit quantity; for example, count "3" and quantity
        // "500" give 1500, which is stored as formatted text in totalQty.
        float totalNum = stock * MoneyUtil.toFloat(shouGouInput.unitQty);//总量=单量*个数
        shouGouInput.totalQty = MoneyUtil.formatMoney(totalNum, false);
    }

    @Override
    protected ParamList buildParams() {
        // publish builds its own ParamList, so this returns null.
        return null;
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own toast: region
     * and server both filled, region among the binder's options, price at least 1 after
     * parseCents, count at least 1, quantity above 0, then the ratio bounds.
     */
    @Override
    protected boolean validateInput() {
        TextView tv = (TextView) rootView.findViewById(R.id.role_game_region);
        TextView tv2 = (TextView) rootView.findViewById(R.id.role_game_server);
        String region = tv.getText().toString();

        if (region.length() == 0 || tv2.getText().toString().length() == 0) {
            ToastUtil.show(getActivity(), "区服不能为空");
            return false;
        }


        if (!binder.isValidOption(region)) {
            ToastUtil.show(getActivity(), "游戏大区不匹配");
            return false;
        }


        int unitPrice = MoneyUtil.parseCents(shouGouInput.unitPrice);
        if (unitPrice < 1) {
            ToastUtil.show(getActivity(), "售价不能为<1分");
            return false;
        }

        int stock = MoneyUtil.toInt(countOfUnitInput.getText().toString());
        if (stock < 1) {
            ToastUtil.show(getActivity(), "出售件数不能为0!");
            return false;
        }

        int unitQty = MoneyUtil.parseCents(shouGouInput.unitQty);
        if (unitQty <= 0) {
            ToastUtil.show(getActivity(), "出售金币数不能为0");
            return false;
        }


        // 售价折算比范围检测
        LimitCache.LimitEntry entry = LimitCache.getInstance().find(this.saleItem.gameName,
                this.saleItem.categoryName);
        // Without a cache entry no ratio check is made. A bound of 0 or below turns off that side:
        // with min 100 and max 0, a ratio of 80 is rejected as too low and any ratio of 100 or
        // more passes.
        if (entry != null) {
            int minValue = MoneyUtil.toInt(entry.minEquivPrice);
            int maxValue = MoneyUtil.toInt(entry.maxEquivPrice);
            if (minValue > 0 || maxValue > 0) {
                if (minValue > 0 && discountRatio < minValue) {
                    ToastUtil.show(getActivity(), "售价折算比不能低于" + minValue);
                    return false;
                }
                if (maxValue > 0 && discountRatio > maxValue) {
                    ToastUtil.show(getActivity(), "售价折算比不能高于" + maxValue);
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected boolean publish() {
        // Always returns true, so the base never hides the loading indicator here; the post
        // callback hides it unless the fragment is no longer active.
        showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/shougou/add_shougou_info/";

        ParamList params = new ParamList();

        // The entry's uuid comes from the current account; validatePrice checked for an active
        // account during submit before this point.
        UserInfo info = GameApp.getAccountManager(this.getActivity()).getUserInfo();

        params.addParam("shougou_uuid", info.getUuid());// 编号
        params.addParam("game", this.saleItem.gameName);// 游戏
        params.addParam("title", this.saleItem.title);// 标题
        params.addParam("category", this.saleItem.categoryName);// 分类
        TextView  tvRegion = (TextView) rootView.findViewById(R.id.role_game_region);//大区
        TextView  tvServer = (TextView) rootView.findViewById(R.id.role_game_server);//区服
        TextView  tvRole = (TextView) rootView.findViewById(R.id.role_game_zhenying);//阵营
        TextView  tvRoleName = (TextView) rootView.findViewById(R.id.shougou_role_tv);//角色名

        params.addParam("region", tvRegion.getText().toString());// 游戏区
        params.addParam("server", tvServer.getText().toString());// 区服
        params.addParam("zhenying", tvRole.getText().toString());// 阵营
        params.addParam("shougou_role", tvRoleName.getText().toString());// 角色名
        params.addParam("unit_price", shouGouInput.unitPrice);// 单价
        params.addParam("unit_qty", shouGouInput.unitQty);// 每份数量
        String unitName = getUnitName();
        params.addParam("unit_name", unitName);// 单位名称
        // The total is the value collectInput computed from count times per-unit quantity, not a
        // field read from the screen.
        params.addParam("shougou_total_qty", shouGouInput.totalQty);//收购总量
        TextView shouGouTimeTV = (TextView) rootView.findViewById(R.id.shougou_time_tv);//收购时间
        params.addParam("shougou_time", shouGouTimeTV.getText().toString());

        GameApp.getApiClient(getActivity()).post2(url, params, true,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(int code, String message) {
                        // Once the fragment is inactive the result is dropped: no toast, and the
                        // loading call is skipped.
                        if (!PublishShouGouProductFgt.this.isActive()) {
                            return;
                        }

                        showLoading(false, false);
                        // The outcome is handled entirely in this callback with a toast, and the
                        // page stays open either way.
                        if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
                            ToastUtil.show(getActivity(), "发布失败！");
                        } else {
                            ToastUtil.show(getActivity(), "发布成功");
                        }

                    }
                });
        return true;
    }

    @Override
    protected void onLayoutReady() {
    }

    // 事件操作
    private void bindListeners() {
        // All three fields share one watcher class, so an edit in any of them recomputes every
        // hint from all three fields.
        unitQtyInput.addTextChangedListener(new PriceTextWatcher(unitQtyInput));
        unitPriceInput.addTextChangedListener(new PriceTextWatcher(unitPriceInput));
        countOfUnitInput.addTextChangedListener(new PriceTextWatcher(countOfUnitInput));

        Button btn = (Button) rootView.findViewById(R.id.publish_shougou_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    class PriceTextWatcher implements TextWatcher {
        /**
         * Records which field this watcher belongs to, so the auto-fill below can tell edits of
         * the count field apart from edits of the others.
         */
        private View watchedView;

        PriceTextWatcher(View textView) {
            watchedView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String price = unitPriceInput.getText().toString(); //单价
            String count = unitQtyInput.getText().toString(); //数量
            String countOfUnit = countOfUnitInput.getText().toString(); //出售件数
            int priceValue = MoneyUtil.toInt(price);
            // The ratio is per-unit quantity divided by price, times saleItem's measure quantity;
            // see calcDiscountRatio.
            discountRatio = calcDiscountRatio(count, price);
            // 计算折算比率显示
            String hintText = "";
            // With an empty price, the ratio hint is cleared instead of showing a zero ratio.
            if (!price.equals("")) {
                hintText = String.format("1元=%s%s",
                        MoneyUtil.formatMoney(discountRatio, false),
                        getSecondUnitName());
            }
            hintPriceView.setText(hintText);//显示折算比
            String numText = "";
            if (count.length() > 0) {
                // 数量已填写而出售件数未填写时，自动填充为‘1’
                if (watchedView != countOfUnitInput && countOfUnit.length() == 0) {
                    countOfUnitInput.setText("1");
                    countOfUnit = "1";
                }
                numText = appendUnitName(count);//收购金币+单位
            }
            int stock = MoneyUtil.toInt(countOfUnit);

            if (stock > 0) {//如果出售商品个数不为0 ，则计算总量
                // The parsed quantity is multiplied by the count and divided by 100 for display;
                // for example, 250 times count 4 gives 1000, shown as 10.
                int price2 = MoneyUtil.parseCents(count) * stock; //总量 = 每份数量*出售件数
                // When the product is 0 or less, hintStockView keeps whatever total it showed
                // before.
                if (price2 > 0) {
                    hintText = String.format("总计:%s%s", MoneyUtil.formatMoney(price2 / 100.0f, false),
                            getUnitName());//显示总计
                    hintStockView.setText(hintText);//显示总额
                }
            }

            int total = stock * priceValue;
            if (price.length() > 0) {
            }
            // Shows the quantity followed by the unit name, or clears the hint when the quantity
            // field is empty.
            hintNumView.setText(numText);//显示数量

        }
    }

    /**
     * 按单价折算每元可得的游戏币数量
     */
    private float calcDiscountRatio(String value, String unitPrice) {

        // Returns 0 unless value has 1 to 9 characters, the price is non-empty and 100 times the
        // price is at least 1 as an int. For example, value "1000", price "10" and measure
        // quantity 1 give 100, while price "0.005" gives 0.
        float unitQty = MoneyUtil.toFloat(saleItem.getMeasureQty());
        float result = 0;
        if (value.length() > 0 && value.length() <= 9 && unitPrice.length() > 0) {
            float num = MoneyUtil.toFloat(value);
            float price = MoneyUtil.toFloat(unitPrice);
            if ((int) (100.0f * price) > 0) {
                result = num / price * unitQty;
            }
        }
        return result;
    }


    String getUnitName() {
        // In edit mode the unit name stored on the entry wins over the one from saleItem.
        if (editingProduct != null) {
            return editingProduct.unitName;
        }
        return saleItem.getUnitName();
    }

    String getSecondUnitName() {
        return saleItem.getSecondUnitName();
    }


    private String appendUnitName(String str) {
        return str + getUnitName();
    }
}
