/*
 * Loads the sub-items of one boosting order, shows each as a row the seller can tick as done
 * (typing a result text where the item asks for one), and posts the ticked rows with an overall
 * progress value. createView fills the fields already held in the order and starts
 * loadOrderDetail; on a good reply parseDetail fills items, setupStateList attaches
 * StateListAdapter, and setupListeners wires the submit button. Check box and text listeners in
 * the rows call updateSelection, which keeps selectedItems keyed by row position. submitUpdate
 * turns selectedItems into JSON, counts finished work across all of items, and posts both. On
 * success, markAllUpdated empties selectedItems.
 */
package com.telralor.game.ui.user.seller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderAccidBinder;
import com.telralor.game.ui.user.order.OrderDetailViews;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.player.RoleInfoBinder;
import com.telralor.game.util.InputUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SellerDDDetailFragment extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(SellerDDDetailFragment.class);

    /**
     * Comes only from the constructor. Its orderNo keys both the detail request and the status
     * update.
     */
    OrderInfo order;
    View contentView;
    Button updateButton;
    /**
     * Rows in the order the server's "dditems" array gives them, title rows included. Both the
     * adapter and the progress count in submitUpdate read this list.
     */
    ArrayList<OrderInfo.OrderItem> items = new ArrayList<OrderInfo.OrderItem>();
    /**
     * Ticked rows not yet sent, keyed by list position, so ticking the same row twice keeps one
     * entry. submitUpdate sends exactly these values, and markAllUpdated empties the map after a
     * successful post.
     */
    HashMap<Integer, OrderInfo.OrderItem> selectedItems = new HashMap<Integer, OrderInfo.OrderItem>();
    /**
     * Stays null until setupStateList finds at least one item.
     */
    SellerDDDetailFragment.StateListAdapter stateAdapter;

    /**
     * The order is passed here and kept only in the field, not in an arguments bundle.
     */
    public SellerDDDetailFragment(OrderInfo order) {
        super(LOG);

        this.order = order;
    }

    @Override
    public View createView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        contentView = inflater.inflate(R.layout.seller_dd_detail_fragment, container, false);

        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("更改进度");
        titleBar.setRightVisible(false);
        // The request runs asynchronously, so the title, order number, detail and role views below
        // are filled from the order at once while the state list waits for the reply.
        loadOrderDetail();
		((TextView) contentView.findViewById(R.id.dddetail_title)).setText(order.title);
        ((TextView) contentView.findViewById(R.id.dddetail_order_no)).setText(order.orderNo);
        OrderDetailViews.fillOrderDetail(this, contentView, contentView, order);
        RoleInfoBinder.bindRoleInfo(this, contentView, null, order.buyer, true, order.state, order.identity);

        return contentView;
    }

    void loadOrderDetail() {
        // Both callbacks below call hideLoading, so the indicator is taken down on success and on
        // failure.
        showLoading(true, false);
        final String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/detail";
        ParamList params = new ParamList();
        params.addParam("orderno", order.orderNo);
        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                // The list and the button are built only when hideLoading returns true.
                if (hideLoading()) {
                    // parseDetail must run first: setupStateList decides from items.size() whether
                    // to build the list. The submit button gets its listener only here, so it does
                    // nothing before the detail arrives.
                    parseDetail(result);
                    setupStateList();
                    setupListeners();
                    new OrderAccidBinder(SellerDDDetailFragment.this,contentView,order).bindAccidInfo();
                }
            }

            @Override
            public void onResult(int code, String msg) {
                hideLoading();
            }
        });
    }



    /**
     * Appends one OrderItem per object in "dditems", in array order. A JSONException is printed
     * and swallowed, so items keeps whatever rows were added before the failing entry. A missing
     * "dditems" key throws from getJSONArray and leaves items as it was.
     */
    void parseDetail(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            JSONArray jDdItems = obj.getJSONArray("dditems");
            if (jDdItems != null && jDdItems.length() > 0) {
                int count = jDdItems.length();
                for (int i = 0; i < count; ++i) {
                    JSONObject jItem = jDdItems.getJSONObject(i);
                    OrderInfo.OrderItem item = new OrderInfo.OrderItem();
                    item.load(jItem);
                    items.add(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives one row per entry of items. multiQty picks between the quantity layout and the normal
     * one, and title rows show only a section header.
     */
    private class StateListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows as a whole can't be clicked. Only the check boxes and the text field inside a row
         * take input.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * For a title row, only the section header is made visible. For any other row, either the
         * "needs result info" block or the plain check box block is made visible. getView resets a
         * recycled view first, so no block of an earlier row stays visible.
         */
        private void bindNormalItem(View convertView, final int position) {
            final OrderInfo.OrderItem item = items.get(position);
            if (item!=null) {
                if(item.isTitle == 1) {
                    LinearLayout isTitleLayout = (LinearLayout)convertView.findViewById(R.id.ddstate_is_title);
                    isTitleLayout.setVisibility(View.VISIBLE);
                    TextView sectionName = (TextView)convertView.findViewById(R.id.ddstate_section_name);
                    sectionName.setText(item.pidTitle);
                }else {
                    if (item.needResultInfo == 1) {
                        LinearLayout needLayout = (LinearLayout) convertView.findViewById(R.id.ddstate_is_needaddinfo);
                        needLayout.setVisibility(View.VISIBLE);
                        final EditText ddaddinfo = (EditText) convertView.findViewById(R.id.ddstate_add_info);
                        final CheckBox ddcomplete = (CheckBox) convertView.findViewById(R.id.ddstate_complete);
                        ddcomplete.setText(item.zbPlace);
                        // A finished item is shown ticked and locked with its stored result, and
                        // counted as selected. It is not put into selectedItems, so it is not sent
                        // again.
                        if (item.resultFinish == 1) {
                            ddcomplete.setChecked(true);
                            ddcomplete.setEnabled(false);
                            ddaddinfo.setText(item.zbResult);
                            ddaddinfo.setEnabled(false);
                            item.selected = true;
                        } else {
                            // For an unfinished item, ticking adds the row to selectedItems under
                            // its position and unticking removes it.
                            ddcomplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        item.selected = true;
                                        updateSelection(position, item, true);
                                    } else {
                                        item.selected = false;
                                        updateSelection(position, item, false);
                                    }
                                }
                            });
                            // Typing drives the tick. Any non-empty text ticks the box, and
                            // setChecked fires the listener above, which adds the row to
                            // selectedItems. Clearing the field unticks it and removes the row.
                            // For example, typing "a" ticks the box and stores "a" in zbResult;
                            // deleting it clears zbResult to "".
                            TextWatcher watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (ddaddinfo.getText().toString().length() > 0) {
                                        ddcomplete.setChecked(true);
                                        item.selected = true;
                                        item.zbResult = ddaddinfo.getText().toString();
                                    } else {
                                        ddcomplete.setChecked(false);
                                        item.selected = false;
                                        item.zbResult = "";
                                    }
                                }
                            };
                            ddaddinfo.addTextChangedListener(watcher);
                            // kept so that resetRow can take it off when the view is reused
                            ddaddinfo.setTag(watcher);
                        }
                    } else {
                        LinearLayout noNeedLayout = (LinearLayout) convertView.findViewById(R.id.ddstate_no_needaddinfo);
                        noNeedLayout.setVisibility(View.VISIBLE);
                        CheckBox dd_noinfo_complete = (CheckBox) convertView.findViewById(R.id.ddstate_noinfo_complete);
                        dd_noinfo_complete.setText(item.pidTitle);
                        // A finished plain item is ticked, greyed and disabled, so the user can't
                        // untick it even though the listener below is still attached.
                        if (item.resultFinish == 1) {
                            dd_noinfo_complete.setChecked(true);
                            dd_noinfo_complete.setTextColor(getResources().getColor(R.color.grey));
                            dd_noinfo_complete.setEnabled(false);
                            item.selected = true;
                        }
                        dd_noinfo_complete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    item.selected = true;
                                    updateSelection(position, item, true);
                                } else {
                                    item.selected = false;
                                    updateSelection(position, item, false);
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Binds a row for an item counted in quantities. It shows one check box named after the
         * item and the bought amount, and keeps the success and fail blocks hidden.
         */
        private void bindMultiItem(View convertView, final int position){
            final OrderInfo.OrderItem item = items.get(position);
            if (item!=null) {
                if(item.isTitle == 1) {
                    LinearLayout isTitleLayout = (LinearLayout)convertView.findViewById(R.id.ddstate_is_title);
                    isTitleLayout.setVisibility(View.VISIBLE);
                    TextView sectionName = (TextView)convertView.findViewById(R.id.ddstate_section_name);
                    sectionName.setText(item.pidTitle);
                }else {
                    LinearLayout updateLL = convertView.findViewById(R.id.ddstate_multi_update_ll);
                    updateLL.setVisibility(View.VISIBLE);
                    CheckBox updateCB = convertView.findViewById(R.id.ddstate_multi_complete);
                    updateCB.setText(item.pidTitle);
                    if(item.resultFinish == 1){
                        updateCB.setChecked(true);
                        updateCB.setTextColor(getResources().getColor(R.color.grey));
                        updateCB.setEnabled(false);
                        item.selected = true;
                    }
                    updateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                item.selected = true;
                                updateSelection(position, item, true);
                            } else {
                                item.selected = false;
                                updateSelection(position, item, false);
                            }
                        }
                    });
                    // Re-applies a selection made earlier when the row is bound again. It does
                    // not re-add the item to selectedItems, so rows that are finished or were
                    // marked by markAllUpdated are not sent again.
                    if(item.selected){
                        updateCB.setChecked(true);
                    }

                    TextView buyTV = convertView.findViewById(R.id.buy_qty_tv);
                    // With buyQty 5 and unitName "pcs", this shows "购买：5pcs".
                    buyTV.setText(String.format("购买：%d%s", item.buyQty, item.unitName));
                    TextView finishTV = convertView.findViewById(R.id.finish_qty_tv);
                    View successLL = convertView.findViewById(R.id.multi_success_ll);
                    successLL.setVisibility(View.GONE);
                    View failLL = convertView.findViewById(R.id.multi_fail_ll);
                    failLL.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A recycled row still holds the blocks, ticks, texts and listeners of the row it showed
         * before. They are cleared without firing, and the row's own tick and result put back.
         */
        private void resetRow(View convertView, OrderInfo.OrderItem item) {
            int[] blocks = {R.id.ddstate_is_title, R.id.ddstate_is_needaddinfo, R.id.ddstate_no_needaddinfo, R.id.ddstate_multi_update_ll};
            for (int id : blocks)
                convertView.findViewById(id).setVisibility(View.GONE);
            int[] boxes = {R.id.ddstate_complete, R.id.ddstate_noinfo_complete, R.id.ddstate_multi_complete};
            for (int id : boxes) {
                CheckBox box = convertView.findViewById(id);
                // The listener is removed before setChecked, so restoring this row's state does
                // not fire the previous row's listener and change that row's selection.
                box.setOnCheckedChangeListener(null);
                box.setChecked(item.selected);
                box.setEnabled(true);
                box.setTextColor(getResources().getColor(R.color.black));
            }
            EditText addInfo = convertView.findViewById(R.id.ddstate_add_info);
            // The tag holds the watcher bindNormalItem attached. It is removed before setText so
            // the old watcher does not write this row's text into the earlier item.
            addInfo.removeTextChangedListener((TextWatcher) addInfo.getTag());
            // Puts back the text typed for this item, so a result typed but not yet sent survives
            // scrolling.
            addInfo.setText(item.zbResult);
            addInfo.setEnabled(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OrderInfo.OrderItem item = items.get(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.seller_dd_detail_state_listitem, null);

            } else {
                resetRow(convertView, item);
            }
            if(item.multiQty == 1)
                bindMultiItem(convertView, position);
            else
                bindNormalItem(convertView, position);
            return convertView;
        }
    }

    @Override
    public void onRefresh(int visible) {

    }

    /**
     * Builds the list only when the detail reply gave rows. Otherwise a notice is shown and
     * stateAdapter stays null.
     */
    private void setupStateList() {
        if (items.size() > 0) {
            ListView es = (ListView) contentView.findViewById(R.id.dddetail_state_list);
            // The list itself does not take focus.
            es.setFocusable(false);
            stateAdapter = new SellerDDDetailFragment.StateListAdapter();
            es.setAdapter(stateAdapter);

            // Runs after the adapter is attached, with both the list and its adapter.
            ResponseUtil.fitListViewHeight(es, stateAdapter);
        } else {
            ToastUtil.show(getActivity(), "代练没有需求更新的代练子项！");
        }
    }

    private void setupListeners() {
        LinearLayout root = (LinearLayout) contentView.findViewById(R.id.dddetail_root);
        // Any touch on the page hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so it goes on to the normal handling.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputUtil.setSoftInputVisible(view, false);
                return false;
            }
        });

        updateButton = (Button) contentView.findViewById(R.id.seller_dd_update_process);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUpdate();
            }
        });
    }

    /**
     * Sends every row in selectedItems as one JSON array, together with an order-wide progress
     * value and an end flag. Nothing is sent when no row is ticked, or when a ticked row that
     * needs a result has empty text; in that case the whole submit stops, even if objects were
     * already built.
     */
    void submitUpdate() {
        if (selectedItems.size() == 0){
            ToastUtil.show(getActivity(), "没有填写更新项！");
            return;
        }

        StringBuilder sbItems = new StringBuilder();
        for (OrderInfo.OrderItem item : selectedItems.values()) {
            String itemStr = null;
            int resultFinish;
            if (item.needResultInfo == 1 && item.zbResult.isEmpty()) {
                ToastUtil.show(getActivity(), "有勾选项没有填写更新信息！");
                return;
            }
            // A quantity item counts as finished only when its successes plus failures reach the
            // bought amount. With buyQty 5, successQty 3 and failQty 1, finishQty is 4 and
            // resultFinish is 0. Any other ticked item counts as finished once sent.
            if(item.multiQty == 1){
                item.finishQty = item.successQty + item.failQty;
                if(item.finishQty == item.buyQty)
                    resultFinish = 1;
                else
                    resultFinish = 0;
            }else
                resultFinish = 1;
            // The item is marked finished locally before the request is made, so the count below
            // already includes it.
            if(resultFinish == 1)
                item.resultFinish = 1;
            // the typed text is quoted so that it cannot break the JSON
            itemStr = String.format("{\"pid\":\"%s\", \"zb_result\":%s, \"is_need_result_info\":\"%d\"," +
                            "\"success_qty\":\"%d\",\"fail_qty\":\"%d\",\"finish_qty\":\"%d\",\"is_result_finish\":\"%d\"}",
                    item.pid,JSONObject.quote(item.zbResult),item.needResultInfo,item.successQty,item.failQty,item.finishQty,resultFinish);
            // Joins the objects with commas, so two items give "{...},{...}" inside the brackets
            // added next.
            if (sbItems.length() == 0)
                sbItems.append( itemStr);
            else
                sbItems.append("," + itemStr);
        }
        String jsonData = String.format("{\"items\":[%s]}", sbItems.toString());

        // Counts work over all rows, not just the ticked ones. Title rows are skipped, a quantity
        // item adds buyQty to the total and finishQty to the finished count, and any other item
        // adds one to the total and one to the finished count when finished. One unfinished plain
        // item, one finished plain item and a quantity item with buyQty 4 and finishQty 2 give 6
        // in total and 3 finished.
        int size = items.size();
        int itemCount = 0;
        int hasFinishCount = 0;
        for (int i = 0; i < size; ++i) {
            OrderInfo.OrderItem item = items.get(i);
            if(item.isTitle != 1){
                if(item.multiQty == 1){
                    itemCount = itemCount + item.buyQty;
                    hasFinishCount = hasFinishCount + item.finishQty;
                }else{
                    itemCount = itemCount + 1;
                    if(item.resultFinish == 1)
                        hasFinishCount = hasFinishCount + 1;
                }
            }
        }
        // When the finished count reaches or passes the total, the order is flagged as ended and
        // the count is capped at the total, so progress stops at 90.
        int isDDEnd = 0;
        if(itemCount <= hasFinishCount){
            isDDEnd = 1;
            hasFinishCount = itemCount;
        }
        // progress runs from 20 to 90 by the share of finished items
        float fProgress = hasFinishCount * 70.0f / itemCount + 20.0f;
        // With 3 of 6 finished, fProgress is 3 × 70 / 6 + 20 = 55.0, which MoneyUtil formats
        // before it is sent.
        String progress = MoneyUtil.formatMoney(fProgress, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/status/update_status";
        ParamList params = new ParamList();
        params.addParam("orderno", order.orderNo);
        params.addParam("progress", progress);
        params.addParam("is_dd_end", String.valueOf(isDDEnd));
        params.addParam("jsondata", jsonData);
        params.addParam("jsonver", String.valueOf(ResponseUtil.JSON_VERSION));
        showLoading(true, false);
        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int result, String errmsg) {
                if (hideLoading()) {
                    String showMsg;
                    // On failure selectedItems is left as it was, so tapping update again sends
                    // the same rows.
                    if (result == ApiClient.ResultCallback.CODE_SUCCESS) {
                        showMsg = "更新成功";
                        SellerDDDetailFragment.this.markAllUpdated();
                    } else {
                        showMsg = "更新失败";
                    }
                    ToastUtil.show(getActivity(), showMsg);
                }
            }
        });

    }

    /**
     * Marks every sent row as selected and redraws the list so those rows stay ticked. Then it
     * empties selectedItems, so the next submit sends only rows ticked after this one.
     * stateAdapter is set here because rows can only be ticked once the list exists.
     */
    void markAllUpdated() {
        for (Map.Entry<Integer, OrderInfo.OrderItem> item : selectedItems.entrySet()) {
            Integer pos = item.getKey();
            OrderInfo.OrderItem selItem = item.getValue();
            selItem.selected = true;
        }

        stateAdapter.notifyDataSetChanged();
        selectedItems.clear();
    }

    /**
     * put replaces any entry at the same position, and remove does nothing when the position was
     * never added.
     */
    void updateSelection(int pos, final OrderInfo.OrderItem item, boolean state) {
        if (state)
            selectedItems.put(pos, item);
        else
            selectedItems.remove(pos);
    }
}
