/*
 * Lets a seller offer up to four extra deposit tiers, fixed at 50, 100, 200 and 300, each with a
 * minimum spend and a price. setup must run first and picks update mode when extraData is
 * non-empty. createView restores saved tiers from the DepositList into the matching rows. OK
 * rebuilds the tier list row by row through addItem, which enforces ordering and limits. In add
 * mode the list is stored in the shared DepositList at once; in update mode it is sent to the
 * server and stored only after success.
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
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ExtraDepositSettingFrag extends FragmentRoot {

    static private int MODE_ADD = 0;
    static private int MODE_UPDATE = 1;

    View contentView;

    int mode;
    DepositList dataSource;
    ArrayList<DepositList.DepositTier> items;
    String extraData;
    SaleItem sellerConfig;

    /**
     * consumeIds, priceIds and depositAmounts are parallel, so row i edits the tier for
     * depositAmounts[i].
     */
    int[] consumeIds = new int[] {R.id.consume_level1, R.id.consume_level2, R.id.consume_level3, R.id.consume_level4, };
    int[] priceIds = new int[] {R.id.price_level1, R.id.price_level2, R.id.price_level3, R.id.price_level4, };
    /**
     * Because these amounts ascend, addItem's ordering check requires each later tier to have a
     * threshold and price no lower than every earlier one.
     */
    int[] depositAmounts = new int[] {50, 100, 200, 300};

    public void setSellerConfig(SaleItem sellerConfig) {
        this.sellerConfig = sellerConfig;
    }

    /**
     * Must precede createView; data must not be null, since its length picks the mode.
     */
    public void setup(DepositList dataSource, String data) {
        this.dataSource = dataSource;
        this.dataSource.loaded = true;
        extraData = data;

        mode = extraData.length() > 0 ? MODE_UPDATE : MODE_ADD;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.sell_extra_deposit_content, null);

        initTitleBar();
        buildRows();
        bindButtons();

        return contentView;
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("出售额外保障金");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int position) {
        initTitleBar();
    }


    /**
     * getDeposits must not return null here. Each saved tier is matched by its deposit amount, so
     * a tier of 200 fills the spend and price fields of row 2.
     */
    private void buildRows() {
        int i;

        // 根据当前设置的项, 恢复显示内容
        ArrayList<DepositList.DepositTier> currentItems = dataSource.getDeposits();
        int itemsSize = currentItems.size();

        // 最多只能显示4项内容, 超出时提示更新版本
        if(itemsSize <= 4) {
            int j;
            for(i = 0; i < itemsSize; i++) {
                DepositList.DepositTier item = currentItems.get(i);
                // 寻找与item.extraDeposit相同的保障金档位
                for(j = 0; j < depositAmounts.length; j++) {
                    if(item.extraDeposit == depositAmounts[j]) {
                        break;
                    }
                }

                // 断言: 当前逻辑, 要求是配置结果里, 保障金必须能在depositAmounts中找到
                if(j == depositAmounts.length) {
                    ToastUtil.show(getActivity(), "");
                    return ;
                }

                // 填入消费门槛和售价
                EditText consumeView = (EditText)contentView.findViewById(consumeIds[j]);
                EditText priceView = (EditText)contentView.findViewById(priceIds[j]);
                consumeView.setText("" + item.minAmount);
                // extraFee is shown as formatted money, while minAmount is shown as a plain
                // integer.
                priceView.setText("" + MoneyUtil.formatMoney(item.extraFee, false));
            }
        } else {
            ToastUtil.show(getActivity(), "当前版本过低, 请更新新版本!");
        }
    }

    private void bindButtons() {
        // 显示说明
        contentView.findViewById(R.id.hint_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to contentView and shown each time the hint text is tapped.
                NoticePopupWnd.show(getActivity(), contentView, "",
                        "设置后, 玩家可以选择向您支付更多的金额获得更多的账号安全保障.\n" +
                        "但是一旦玩家的账号发生了封号或其它异常情况, 您也需要付出对应的赔偿金额\n",
                        ""
                        );
            }
        });

        View okBtn = contentView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure collectItems has already shown a toast naming the rejected deposit
                // amount.
                if(collectItems()) {
                    dataSource.loaded = true;
                    if(mode == MODE_UPDATE) {
                        submit();
                    } else {
                        dataSource.setDeposits(items);
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Appends a tier only if it passes checks against the tiers already in items and against the
     * deposit's limits. Every earlier tier must have minAmount and extraFee no greater than this
     * one. consume must be positive and at least half the deposit by integer division. The price,
     * truncated to cents, must be above 0 and at most half the deposit. Example for deposit 100:
     * consume 50 with price 50.00 gives 5000 cents against a limit of 5000 and passes; consume 49
     * or price 60 fails.
     */
    public boolean addItem(List<DepositList.DepositTier> items, int deposit, int consume, float price) {
        // 增量时需确保, 前者比后者的消费门槛低, 且售价要低
        int i;
        int itemSize = items.size();
        for(i = 0; i < itemSize; i++) {
            DepositList.DepositTier feeItem = items.get(i);
            if(feeItem.minAmount > consume || feeItem.extraFee > price) {
                return false;
            }
        }

        // 检查consume和price值是否合法
        if(consume <= 0 || consume < deposit / 2) {
            return false;
        }

        // The cast truncates, so a price below one cent becomes 0 and is rejected.
        int intPrice = (int)(price * 100);
        if(intPrice <= 0 || intPrice > deposit * 100 / 2) {
            return false;
        }

        DepositList.DepositTier item = new DepositList.DepositTier();
        item.extraDeposit = deposit;
        item.minAmount = consume;
        item.extraFee = price;
        items.add(item);
        return true;
    }

    /**
     * Starts a fresh list each time and skips rows where either field is blank, so no filled rows
     * returns true with an empty list. Stops at the first rejected row and returns false, leaving
     * items partly filled.
     */
    private boolean collectItems() {
        items = new ArrayList<DepositList.DepositTier> ();

        for(int i = 0; i < consumeIds.length; i++) {
            EditText consumeView = (EditText)contentView.findViewById(consumeIds[i]);
            EditText priceView = (EditText)contentView.findViewById(priceIds[i]);
            if(consumeView.getText().length() == 0 || priceView.getText().length() == 0) {
                continue;
            }

            int consume = MoneyUtil.toInt(consumeView.getText().toString());
            // Spend is parsed as an integer and price as a float in currency units.
            float price = MoneyUtil.toFloat(priceView.getText().toString());

            if(!addItem(items, depositAmounts[i], consume, price)) {
                ToastUtil.show(getActivity(), depositAmounts[i] + "");
                return false;
            }
        }
        return true;
    }

    /**
     * Created on first use by getComparator and then reused.
     */
    Comparator comparator = null;
    /**
     * Orders tiers by ascending minAmount by subtracting one threshold from the other.
     */
    Comparator getComparator() {
        if(comparator == null) {
            comparator = new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    DepositList.DepositTier first = (DepositList.DepositTier)lhs;
                    DepositList.DepositTier sec = (DepositList.DepositTier)rhs;
                    return first.minAmount - sec.minAmount;
                }
            };
        }
        return comparator;
    }

    /**
     * For a non-empty list this needs setSellerConfig first, because game and category come from
     * sellerConfig.
     */
    private void submit() {
        // 分两种情况, items.size为0时, 调用extra_deposit_empty接口. 为非0时, 调用extra_deposit_update接口
        if(items.size() == 0) {
            submitEmpty();
        } else {
            showLoading(true, false);

            String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/extra_deposit_update";
            NetRequest request = new NetRequest(strUrl, true, 1);
            ParamList jsonObj = new ParamList();
            // Tiers are serialized by the DepositList and nested as a string inside jsondata.
            jsonObj.addParam("items", dataSource.toJsonString(items));
            jsonObj.addParam("game", sellerConfig.gameName);
            jsonObj.addParam("category", sellerConfig.categoryName);
            jsonObj.addParam("", extraData);
            request.addParam("jsondata", JsonUtil.toJson(jsonObj));
            request.addParam("jsonver", "" + ResponseUtil.JSON_VERSION);

            request.execute(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return ExtraDepositSettingFrag.this.isActive();
                }

                @Override
                public void onCallback(Object paramObject, String paramResult, boolean paramBoolean) {
                    showLoading(false, false);

                    JSONObject obj = null;
                    // Success needs both the transport flag and a success result parsed from the
                    // response.
                    boolean bOk = paramBoolean;
                    if (bOk) {
                        bOk = ResponseUtil.isSuccess(obj, paramResult);
                    }

                    String strMsg = ResponseUtil.getMessage(obj, paramResult, "");
                    ToastUtil.show(getActivity(), strMsg);
                    // Local tiers are replaced and the screen closed only on success; the message
                    // toast appears either way.
                    if (bOk) {
                        dataSource.setDeposits(items);
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Sends only extraData; on success the empty items list replaces the stored tiers.
     */
    private void submitEmpty() {
        showLoading(true, false);

        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/extra_deposit_empty";
        NetRequest request = new NetRequest(strUrl, true, 1);
        request.addParam("", extraData);

        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return ExtraDepositSettingFrag.this.isActive();
            }

            @Override
            public void onCallback(Object paramObject, String paramResult, boolean paramBoolean) {
                showLoading(false, false);
                JSONObject obj = null;
                boolean bOk = paramBoolean;
                if (bOk) {
                    bOk = ResponseUtil.isSuccess(obj, paramResult);
                }

                String strMsg = ResponseUtil.getMessage(obj, paramResult, "");
                ToastUtil.show(getActivity(), strMsg);
                if (bOk) {
                    dataSource.setDeposits(items);
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
