/*
 * Lets a seller choose which extra service options to offer and at what percentage surcharge. The
 * option table is fixed: one set for the "upspeed" type and another for any other type. setup must
 * run before the view is built, because it picks the option table (which fixes the row count) and
 * picks the mode from whether extraData is empty. createView builds one expandable row per option
 * and restores rows from the saved ExtraFeeMap, and the OK button turns the expanded rows into
 * items. In add mode items go straight into the shared ExtraFeeMap; in update mode they are sent
 * to the server first and stored only after a successful response.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExtraDDServiceSettingFrag extends FragmentRoot {
    static private int MODE_ADD = 0;
    static private int MODE_UPDATE = 1;

    View contentView;

    /**
     * MODE_UPDATE when setup received non-empty data, else MODE_ADD; decides whether OK posts to
     * the server or only stores locally.
     */
    int mode;
    ExtraFeeMap settings;
    /**
     * Result of the last collectItems call; reused and cleared each time, and the list handed to
     * settings on success.
     */
    ArrayList<ExtraFeeMap.ExtraFee> items;
    String extraData;
    SaleItem sellerConfig;

    /**
     * Row resources are indexed in parallel: row i uses itemCtrlIds[i], priceIds[i] and
     * compensateIds[i], so at most four rows can be shown.
     */
    int[] itemCtrlIds = new int[] {R.id.item1_ctrl, R.id.item2_ctrl, R.id.item3_ctrl, R.id.item4_ctrl};
    int[] priceIds = new int[] {R.id.price_level1, R.id.price_level2, R.id.price_level3, R.id.price_level4};
    int[] compensateIds = new int[] {R.id.compensate_level1, R.id.compensate_level2, R.id.compensate_level3, R.id.compensate_level4};
    ArrayList<ExpandablePanel> rows = new ArrayList<ExpandablePanel> ();

    // 第i=2*k项是code, 第i=2*k+1项是显示的内容
    String[] upspeedOptions = new String[] {"", "", "", "", "", "", "", "",};
    /**
     * Three code/title pairs in the layout described above, giving three rows against four for the
     * upspeed table.
     */
    String[] upwinsOptions = new String[] {"", "", "", "", "", "",};
    private String extraType = "upspeed";
    /**
     * Active table; row i maps to options[2*i], so options.length/2 is the row count used by every
     * loop here.
     */
    private String[] options = upspeedOptions;

    public void setSellerConfig(SaleItem sellerConfig) {
        this.sellerConfig = sellerConfig;
    }

    /**
     * Must be called before the view is created, and data must not be null because its length
     * picks the mode. Marks settings as loaded right away. Any type other than "upspeed" falls
     * back to the upwins table.
     */
    public void setup(ExtraFeeMap settings, String type, String data) {
        this.settings = settings;
        this.settings.loaded = true;
        extraData = data;
        mode = extraData.length() > 0 ? MODE_UPDATE : MODE_ADD;

        extraType = type;
        if(type.equals("upspeed")) {
            options = upspeedOptions;
        } else {
            options = upwinsOptions;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must match the option table picked in setup, since rows look up views through
        // the shared id arrays.
        if(extraType.equals("upspeed")) {
            contentView = inflater.inflate(R.layout.sell_extra_dd_service_upspeed_content, null);
        } else {
            contentView = inflater.inflate(R.layout.sell_extra_dd_service_upwins_content, null);
        }

        // contentView must be inflated first, because buildItemRows and bindButtons both look up
        // views inside it.
        initTitleBar();
        buildItemRows();
        bindButtons();
        return contentView;
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        if(extraType.equals("upspeed")) {
            titleBar.setTitle("");
        } else {
            titleBar.setTitle("");
        }

        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }


    @Override
    public void onRefresh(int position) {
        initTitleBar();
    }

    /**
     * Builds options.length/2 rows, then replays the saved items of this type into them. Example:
     * a saved item whose code matches options[2] with extraPercent 0.15 lands on row 1, puts
     * MoneyUtil.formatMoney(15, false) into price_level2 and is expanded.
     */
    private void buildItemRows() {
        int i;
        ExpandablePanel row;

        for(i = 0; i < options.length / 2 ; i++) {
            row = new ExpandablePanel();
            // Only the row's control id is passed; price views are looked up separately through
            // priceIds.
            row.bindViews(contentView, itemCtrlIds[i], 0);

            // Copied into a final local so each listener keeps its own row number.
            final int index = i;
            row.setListener(new ExpandablePanel.OnExpandListener() {
                @Override
                public void onExpandChanged(Object paramTag, boolean bExpanded) {
                    // Collapsing does nothing here; only an expand calls selectRow.
                    if(bExpanded) {
                        selectRow(index);
                    }
                }
            });
            rows.add(row);
        }

        // 根据当前设置的项, 恢复选中状态
        ArrayList<ExtraFeeMap.ExtraFee> currentItems = settings.getItemsByType(extraType);
        // A null list from the map counts as no saved items.
        int itemsSize = currentItems != null ? currentItems.size() : 0;
        // 项数超出可显示的行数时, 提示更新版本
        if(itemsSize <= options.length / 2) {
            int j;
            for(i = 0; i < itemsSize; i++) {
                final ExtraFeeMap.ExtraFee item = currentItems.get(i);
                // 寻找item.code和options的第2 * j项相同的行
                for(j = 0; j < (options.length / 2); j++) {
                    if(item.code.equals(options[2 * j])) {
                        break;
                    }
                }

                // 断言: 当前逻辑, 要求是配置结果里, code必须能在options中找到
                if(j == options.length / 2) {
                    ToastUtil.show(getActivity(), "");
                    return ;
                }

                // 显示价格并选中该行
                ((TextView)contentView.findViewById(priceIds[j])).setText("" + MoneyUtil.formatMoney(item.extraPercent * 100, false));
                selectRow(j);
            }
        } else {
            ToastUtil.show(getActivity(), "当前版本过低, 请更新新版本!");
        }
    }

    /**
     * Expands only the row at index and leaves the others as they are; an out-of-range index
     * matches no row.
     */
    private void selectRow(int index) {
        int size = rows.size();
        for(int i = 0; i < size; i++) {
            if(i == index) {
                rows.get(i).applyExpanded(true, false);
            }
        }
    }

    /**
     * An expanded row counts as offered; collectItems passes over a collapsed one.
     */
    private boolean isRowEnabled(int index) {
        return rows.get(index).isExpanded();
    }

    private void bindButtons() {
        View okBtn = contentView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored or sent unless collectItems returns true.
                if(collectItems()) {
                    settings.loaded = true;
                    if(mode == MODE_UPDATE) {
                        submit();
                    } else {
                        // Add mode stores the choice in the shared map without any network
                        // request.
                        settings.putItems(extraType, items);
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Replaces any entry with the code of row index, so this method never leaves two entries for
     * one code, and it always returns true. Example: price 15 becomes extraPercent 0.15, with code
     * options[2*index] and title options[2*index+1].
     */
    public boolean putItem(int index, List<ExtraFeeMap.ExtraFee> items, int price, int compensate) {
        // 首先搜索原有的项, 将对应code的项都删除
        for(int i = items.size() - 1 ; i >= 0; i--) {
            ExtraFeeMap.ExtraFee feeItem = items.get(i);
            if(feeItem.code.equals(options[index * 2])) {
                items.remove(i);
            }
        }

        ExtraFeeMap.ExtraFee item = new ExtraFeeMap.ExtraFee();
        item.extraPercent = (float)price / 100.0f;
        item.failCompensation = compensate;
        item.type = extraType;
        item.code = options[index * 2];
        item.title = options[index * 2 + 1];
        items.add(item);
        return true;
    }

    /**
     * bOk ends as set by the last row that changed it: a collapsed row or a valid price sets true,
     * an out-of-range price sets false and stops the loop, and an expanded row with an empty price
     * leaves it unchanged. Example for upspeed: rows collapsed, "20", expanded but empty,
     * collapsed give true with one item of extraPercent 0.2; a price of 600 on any expanded row
     * gives false with items cleared.
     */
    private boolean collectItems() {
        if(items == null) {
            items = new ArrayList<ExtraFeeMap.ExtraFee> ();
        }
        items.clear();

        // 对每个已展开的项进行校验, 加入到items中
        boolean bOk = false;
        int i;
        for(i = 0; i < options.length / 2; i++) {
            if(!isRowEnabled(i)) {
                bOk = true;
                continue;
            }

            TextView priceView = (TextView)contentView.findViewById(priceIds[i]);
            if(priceView.getText().length() == 0) {
                continue;
            }

            int price = MoneyUtil.toInt(priceView.getText().toString());
            // Accepted range is 1 to 499; anything else rejects the whole form.
            if(price <= 0 || price >= 500) {
                bOk = false;
                break;
            }

            // Compensation is always written as 0 from this screen.
            putItem(i, items, price, 0);
            bOk = true;
        }

        if(!bOk) {
            items.clear();
        }
        return bOk;
    }

    /**
     * Requires update mode set by setup and, for a non-empty list, setSellerConfig, since game and
     * category come from sellerConfig.
     */
    private void submit() {
        // 分两种情况, items.size为0时, 调用extra_dd_empty接口. 为非0时, 调用extra_dd_update接口
        if(items.size() == 0) {
            submitEmpty();
        } else {
            showLoading(true, false);

            String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/extra_dd_update";
            NetRequest request = new NetRequest(strUrl, true, 1);
            ParamList jsonObj = new ParamList();
            // The item list is serialized by settings and nested as a string inside the jsondata
            // object.
            jsonObj.addParam("items", settings.toJsonString(items));
            jsonObj.addParam("extra_type", extraType);
            jsonObj.addParam("game", sellerConfig.gameName);
            jsonObj.addParam("category", sellerConfig.categoryName);
            jsonObj.addParam("", extraData);
            request.addParam("jsondata", JsonUtil.toJson(jsonObj));
            request.addParam("jsonver", "" + ResponseUtil.JSON_VERSION);

            // isActive reports this fragment's own state to the request.
            request.execute(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return ExtraDDServiceSettingFrag.this.isActive();
                }

                @Override
                public void onCallback(Object paramObject, String paramResult, boolean paramBoolean) {
                    showLoading(false, false);

                    JSONObject obj = null;
                    // Success needs both the transport flag and a success result parsed from the
                    // response text.
                    boolean bOk = paramBoolean;
                    if (bOk) {
                        bOk = ResponseUtil.isSuccess(obj, paramResult);
                    }

                    String strMsg = ResponseUtil.getMessage(obj, paramResult, "");
                    // The server message is shown whether the call worked or not.
                    ToastUtil.show(getActivity(), strMsg);
                    if (bOk) {
                        // Only after a successful response are the shared map updated and the
                        // screen closed, so a failure leaves the old settings in place.
                        settings.putItems(extraType, items);
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Clears this type's options on the server by sending only the type and extraData; on success
     * the empty items list replaces the local entries.
     */
    private void submitEmpty() {
        showLoading(true, false);

        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/seller/add/extra_dd_empty";
        NetRequest request = new NetRequest(strUrl, true, 1);
        request.addParam("extra_type", extraType);
        request.addParam("", extraData);

        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return ExtraDDServiceSettingFrag.this.isActive();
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
                    settings.putItems(extraType, items);
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
