/*
 * Lets a seller edit up to four discount levels for one sale item, each pairing a minimum spend
 * with an amount off. bind supplies the shared DiscountList2 and a key, and a non-empty key
 * switches the screen into edit mode. setGoodsInfo must be set before an edit is submitted,
 * because the request reads the game and category names from it. createView fills the rows from
 * the list, and the OK button runs validateInputs, which rebuilds the discounts field from the
 * rows. In new mode that result is written straight back to the list; in edit mode it is sent to
 * the server first and written back only on success.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.DiscountList2;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class DiscountSettingFrag extends FragmentRoot {
    View rootView;
    /**
     * The object handed to bind, kept by reference rather than copied, so setItems changes reach
     * whoever else holds it.
     */
    DiscountList2 discountSource;
    String discountKey;
    int mode;
    SaleItem goodsInfo;
    /**
     * Levels built by the last validateInputs run, sorted by ascending spend; the submit methods
     * and the new-mode branch read it, so validation must run first.
     */
    ArrayList<DiscountList2.DiscountItem> discounts;

    private static int MODE_NEW = 0;
    private static int MODE_EDIT = 1;

    /**
     * Row i of the form pairs consumeLevelIds[i] (minimum spend) with discountLevelIds[i] (amount
     * off); both arrays must stay the same length, and their four entries cap how many levels can
     * be shown.
     */
    int[] consumeLevelIds = new int[]{
            R.id.consume_level1, R.id.consume_level2, R.id.consume_level3, R.id.consume_level4
    };

    int[] discountLevelIds = new int[]{
            R.id.discount_level1, R.id.discount_level2, R.id.discount_level3, R.id.discount_level4
    };

    public void setGoodsInfo(SaleItem goodsInfo) {
        this.goodsInfo = goodsInfo;
    }

    public void bind(DiscountList2 discountSource, String discountKey) {
        this.discountSource = discountSource;
        this.discountSource.loaded = true;
        this.discountKey = discountKey;
        // A non-empty key means the levels already exist on the server, so OK must send an update;
        // an empty key means they are only kept locally.
        this.mode = this.discountKey.length() > 0 ? MODE_EDIT : MODE_NEW;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        this.rootView = inflater.inflate(R.layout.sell_discount_content, null);

        setupTitleBar();
        fillDiscountLevels();
        setupOkButton();

        return this.rootView;

    }

    private void setupTitleBar() {

        TitleBar bar = new TitleBar(getActivity());
        bar.setTitle("");
        bar.showBackButton();
        bar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int state) {
        setupTitleBar();
    }

    private void fillDiscountLevels() {
        ArrayList<DiscountList2.DiscountItem> items = discountSource.getItems();
        int count = items.size();

        // With more than four stored levels, none are filled and the user is asked to update the
        // app, since there are only four rows to show them in.
        if (count > discountLevelIds.length) {
            ToastUtil.show(getActivity(), "当前版本过低, 请更新新版本!");
            return;
        }

        for (int i = 0; i < count; ++i) {

            EditText consume = (EditText) this.rootView.findViewById(this.consumeLevelIds[i]);
            EditText discount = (EditText) this.rootView.findViewById(this.discountLevelIds[i]);

            DiscountList2.DiscountItem item = items.get(i);

            // Values are written as plain integers; validateInputs parses them back with
            // MoneyUtil.toInt.
            consume.setText("" + item.discAmount);
            discount.setText("" + item.buyDiscount);

        }
    }

    private void setupOkButton() {

        this.rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validateInputs()) {
                    discountSource.loaded = true;

                    // Edit mode goes through the server; new mode stores the list and leaves at
                    // once, with no request.
                    if (mode == MODE_EDIT) {
                        submitDiscounts();
                    } else {
                        discountSource.setItems(discounts);
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    Comparator comparator = null;

    Comparator getComparator() {

        if (comparator == null) {

            comparator = new Comparator() {

                @Override
                public int compare(Object o, Object t1) {

                    DiscountList2.DiscountItem item1 = (DiscountList2.DiscountItem) o;
                    DiscountList2.DiscountItem item2 = (DiscountList2.DiscountItem) t1;

                    // Orders levels by ascending minimum spend, e.g. 200 before 300.
                    return item1.discAmount - item2.discAmount;

                }
            };
        }

        return comparator;
    }

    /**
     * 加入一个折扣层次
     *
     * @return 如果折扣条件满足, 添加折扣, 返回true, 否则 返回false
     */
    public boolean addDiscountLevel(List<DiscountList2.DiscountItem> discounts, int discAmount, int buyDiscount) {

        int count = discounts.size();

        for (int i = 0; i < count; ++i) {
            DiscountList2.DiscountItem item = discounts.get(i);

            // Rejects the new level unless both spend and discount move in the same direction
            // against every existing level, meaning the product of the two differences must be
            // positive. With (100, 10) stored, (200, 20) gives (-100)(-10)=1000 and is kept, while
            // (200, 5) gives (-100)(5)=-500 and is rejected. Any equal spend or equal discount
            // gives 0 and is rejected, so a higher spend always earns a strictly higher discount.
            if ((item.discAmount - discAmount) * (item.buyDiscount - buyDiscount) <= 0)
                return false;

        }

        DiscountList2.DiscountItem item = new DiscountList2.DiscountItem();
        item.discAmount = discAmount;
        item.buyDiscount = buyDiscount;

        discounts.add(item);
        // Sorting after each add keeps the list ordered by spend, whatever order the rows were
        // filled in.
        Collections.sort(discounts, getComparator());

        return true;

    }

    private boolean validateInputs() {

        // Starts a fresh list on each run, so an earlier failed attempt leaves no levels behind.
        discounts = new ArrayList<DiscountList2.DiscountItem>();

        for (int i = 0; i < consumeLevelIds.length; ++i) {




            EditText consume = (EditText) this.rootView.findViewById(this.consumeLevelIds[i]);
            EditText discount = (EditText) this.rootView.findViewById(this.discountLevelIds[i]);

            // A row with either box empty is skipped rather than rejected, so rows need not be
            // filled in order.
            if (consume.getText().length() == 0 || discount.getText().length() == 0)
                continue;

            int iconsume = MoneyUtil.toInt(consume.getText().toString());
            int idiscount = MoneyUtil.toInt(discount.getText().toString());

            // The first failing rule stops validation and sets the message shown.
            if (iconsume < 50) {
                ToastUtil.show(getActivity(), "最低消费不能低于50元");
                return false;
            }

            if (idiscount < 5) {
                ToastUtil.show(getActivity(), "折扣不能低于5元");
                return false;
            }
            // Tiers are tested from highest to lowest so the strictest applicable floor is
            // reported. Bounds are strict: spend 300 with 25 off passes, because 300 is not over
            // 300 and 25 meets the over-200 floor. Spend 250 with 15 off fails the over-200 rule.
            if(iconsume>300 && idiscount < 30)
            {
                ToastUtil .show(getActivity(),"消费满300元, 折扣不能低于30元");
                return false;
            }
            if(iconsume>200&& idiscount < 20)
            {
                ToastUtil .show(getActivity(),"消费满200元, 折扣不能低于20元");
                return false;
            }
            if(iconsume>100&& idiscount < 10)
            {
                ToastUtil .show(getActivity(),"消费满100元, 折扣不能低于10元");
                return false;
            }
            // An amount off larger than the spend is refused.
            if (idiscount > iconsume) {
                ToastUtil .show(getActivity(),"");
                return false;
            }
            if (!addDiscountLevel(discounts, iconsume, idiscount)) {
                ToastUtil.show(getActivity(), "");
                return false;
            }
        }

        return true;
    }

    private void submitDiscounts() {

        // With no filled rows, the existing discounts are cleared through a separate endpoint
        // instead of sending an empty list.
        if (discounts.size() == 0) {
            submitEmptyDiscounts();
            return;
        }

        showLoading(true, false);

        String api = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/sale_discount_update";
        NetRequest request = new NetRequest(api, true, 1);

        // Fields go into a ParamList serialized as one JSON string under jsondata, sent alongside
        // ResponseUtil's JSON version.
        ParamList params = new ParamList();
        params.addParam("items", discountSource.toJsonString(discounts));
        params.addParam("game", this.goodsInfo.gameName);
        params.addParam("category", this.goodsInfo.categoryName);
        params.addParam("", this.discountKey);


        request.addParam("jsondata", JsonUtil.toJson(params));
        request.addParam("jsonver", "" + ResponseUtil.JSON_VERSION);

        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Hands the request the fragment's own active state.
                return DiscountSettingFrag.this.isActive();
            }

            @Override
            public void onCallback(Object object, String data, boolean result) {
                showLoading(false, false);

                // A transport success only counts if the response body also reports success. The
                // server's message is shown either way, but the local list is replaced and the
                // screen closed only on full success.
                if (result) {
                    result = ResponseUtil.isSuccess((JSONObject) null, data);
                }

                String message = ResponseUtil.getMessage((JSONObject) null, data, "");
                ToastUtil.show(getActivity(), message);

                if (result) {
                    discountSource.setItems(discounts);
                    getActivity().onBackPressed();
                }

            }
        });

    }

    private void submitEmptyDiscounts() {

        showLoading(true, false);

        String api = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/sale_discount_empty";
        NetRequest request = new NetRequest(api, true, 1);
        request.addParam("", this.discountKey);

        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return DiscountSettingFrag.this.isActive();
            }

            @Override
            public void onCallback(Object object, String data, boolean result) {
                showLoading(false, false);

                if (result) {
                    result = ResponseUtil.isSuccess((JSONObject) null, data);
                }

                String message = ResponseUtil.getMessage((JSONObject) null, data, "");
                ToastUtil.show(getActivity(), message);

                if (result) {
                    // discounts is empty here, so setItems clears the local levels to match the
                    // server.
                    discountSource.setItems(discounts);
                    getActivity().onBackPressed();
                }

            }
        });
    }


}
