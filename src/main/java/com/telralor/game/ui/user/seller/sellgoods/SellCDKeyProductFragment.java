/*
 * Form for listing CD keys for sale, with a title, a unit price, an optional description and a
 * list of keys the seller adds one at a time. When sellAccount is set, the form edits an existing
 * listing: fields are prefilled, the button reads "更新", and the keys stored under
 * sellAccount.remark are loaded into the list. The CDKeyAdapter owns the key list, and every
 * insert or remove refreshes the counter label and the list's visibility. prepareData copies the
 * price text and key count into priceInfo, and checkState validates the form against those values.
 * isValid hands everything to a CdKeyManager and returns the result of its submit.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.cdkey.CdkeyList;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.publish.CdKeyManager;
import com.telralor.game.ui.common.adapter.BaseListAdapter;
import com.telralor.game.ui.common.adapter.ViewHolder;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.ServiceFeeCtrl;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.List;

/**
 * CDKEY 上传
 */

public class SellCDKeyProductFragment extends SellProductBaseFragment {
    /**
     * Upper limit shown next to the current count in the counter label.
     */
    private static final int MAX_COUNT = 100;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SPECIAL = 1;

    EditText productTitleEdit;
    EditText priceEdit;
    EditDelCtrl contentEdit;
    TextView contentHint;
    /**
     * Format string taken from the hint view's layout text; it is filled with the number of
     * characters left.
     */
    String contentHintFormat;

    EditDelCtrl cdkeyEdit;
    TextView cdkeyCountInfo;
    /**
     * Format string taken from the counter's layout text; it is filled with the current key count
     * and MAX_COUNT.
     */
    String cdkeyCountFormat;
    ListView cdkeyListView;
    CDKeyAdapter cdkeyAdapter;

    ServiceFeeCtrl serviceFeeCtrl;

    /**
     * Stored keys of the listing being edited; stays null for a new listing.
     */
    CdkeyList cdkeyData;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sell_cdkey_view, container, false);
        this.initTitleBar();
        // initViews must run before the calls below, because they all use the views it looks up.
        // bindEvents runs before fillForm so that the price watcher is already attached when
        // fillForm sets the prefilled price, and the service fee is computed for it.
        this.initViews();
        this.bindEvents();
        this.fillForm();
        this.loadCdkeys();
        return rootView;
    }

    @Override
    public void onRefresh(int position) {
        initTitleBar();
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle(String.format("出售 - %s", sellItem.title));
        // The left icon acts like the system back key.
        titleBar.setLeftIcon(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        this.loadGameLogo();
        this.initPriceLimit();
        productTitleEdit = (EditText) rootView.findViewById(R.id.product_title);
        priceEdit = (EditText) rootView.findViewById(R.id.unit_price);
        cdkeyListView = (ListView) rootView.findViewById(R.id.cdkey_list);
        cdkeyEdit = (EditDelCtrl) rootView.findViewById(R.id.CDKEY_edit);
        cdkeyCountInfo = (TextView) rootView.findViewById(R.id.cdkey_count_info);
        cdkeyCountFormat = cdkeyCountInfo.getText().toString();

        // The description block is shown only when the sale item's showContent param is exactly
        // "1"; a missing param counts as hidden.
        if (!sellItem.getParam("showContent", "").equals("1")) {
            rootView.findViewById(R.id.content_container).setVisibility(View.GONE);
        }
        contentEdit = (EditDelCtrl) rootView.findViewById(R.id.product_content);
        contentHint = (TextView) rootView.findViewById(R.id.product_content_hints);
        contentHintFormat = contentHint.getText().toString();

        rootView.findViewById(R.id.content_container);
        serviceFeeCtrl = new ServiceFeeCtrl();
        serviceFeeCtrl.bindView(rootView, SaleItem.SaleType.SaleType_Normal, false);

        // The form starts empty: the list is hidden, 300 characters are left, and the counter
        // reads 0 because no adapter exists yet.
        cdkeyListView.setVisibility(View.GONE);
        this.updateContentHint(0);
        this.refreshCdkeyCount();
    }

    private void loadCdkeys() {
        // Only an existing listing has keys to fetch, and they are looked up by its remark field.
        if (sellAccount != null) {
            showLoading(true, false);
            cdkeyData = new CdkeyList();
            cdkeyData.setDbNo(sellAccount.remark);
            cdkeyData.load(new CdkeyList.CdkeyCallback() {

                @Override
                public boolean isAttached() {
                    return SellCDKeyProductFragment.this.isActive();
                }

                @Override
                public void onLoaded(boolean result, String msg) {
                    // The loading indicator is hidden on both outcomes. On failure no adapter is
                    // built, so the count stays 0.
                    showLoading(false, false);
                    if (result) {
                        onCdkeysLoaded();
                    }
                }
            });
        }
    }

    private void onCdkeysLoaded() {
        buildCdkeyAdapter();
        refreshCdkeyCount();
    }

    private void buildCdkeyAdapter() {
        // The adapter is built only once; later calls leave it, and any edits made to it,
        // untouched.
        if (cdkeyAdapter == null) {
            CdkeyList.Entry entry;
            int count = 0;
            // With no loaded data the adapter starts empty.
            if (cdkeyData != null) {
                count = cdkeyData.getCount();
            }
            List<CDKeyItem> items = new ArrayList<CDKeyItem>();
            for (int i = 0; i < count; i++) {
                entry = cdkeyData.getEntry(i);
                CDKeyItem item = new CDKeyItem();
                item.cdkey = entry.cdkey;
                // Keys that already carry an order number get status 1, which hides their delete
                // button in the list.
                item.status = entry.hasOrderNo() ? 1 : 0;
                items.add(item);
            }
            cdkeyAdapter = new CDKeyAdapter(getActivity(), items, R.layout.sell_cdkey_listitem);
            cdkeyListView.setAdapter(cdkeyAdapter);
        }
    }

    private void refreshCdkeyCount() {
        int count = 0;
        if (cdkeyAdapter != null) {
            count = cdkeyAdapter.getCount();
        }
        String txt = String.format(cdkeyCountFormat, count, MAX_COUNT);
        cdkeyCountInfo.setText(txt);

        // The "必填" hint shows only while there are no keys, and the list itself is visible only
        // when it holds keys.
        cdkeyEdit.getEdit().setHint(count == 0 ? "必填" : "");
        if (count != 0) {
            cdkeyListView.setVisibility(View.VISIBLE);
        } else {
            cdkeyListView.setVisibility(View.GONE);
        }
    }

    private void fillForm() {
        if (sellAccount != null) {
            productTitleEdit.setText(sellAccount.title);
            // Setting the price text fires the price watcher, which refreshes the service fee.
            priceEdit.setText("" + sellAccount.unitPrice);
            contentEdit.setText(sellAccount.content);
            Button commitButton = (Button) rootView.findViewById(R.id.publish_product_btn);
            commitButton.setText("更新");
        }
    }

    @Override
    protected void prepareData() {
        // An existing draft is reused; otherwise a new one is created.
        if (priceInfo == null) {
            priceInfo = new ProductDraft();
        }

        // CD KEY模式下，key 固定是1，value 是 CDKey 数量
        priceInfo.key = "1";
        // The price text is stored in hint, where checkState and isValid read it back.
        priceInfo.hint = priceEdit.getText().toString();
        priceInfo.value = "" + this.getCdkeyCount();
    }

    @Override
    protected ParamList buildPictureParams() {
        return null;
    }

    /**
     * Zero until keys are loaded or the first key is added.
     */
    int getCdkeyCount() {
        return cdkeyAdapter == null ? 0 : cdkeyAdapter.getCount();
    }

    @Override
    protected boolean checkState() {
        // Checks run in order and only the first failure is reported: no keys, then a price whose
        // MoneyUtil.toInt value is below 1, then an empty title. priceInfo.hint must already hold
        // the price text from prepareData.
        boolean isOK = false;

        if (this.getCdkeyCount() == 0) {
            ToastUtil.show(getActivity(), "没有添加任何CDKey!");
        } else if (MoneyUtil.toInt(priceInfo.hint) < 1) {
            ToastUtil.show(getActivity(), "售价不能<1元");
        } else if (productTitleEdit.getText().toString().length() == 0) {
            ToastUtil.show(getActivity(), "标题不能为空");
        } else {
            isOK = true;
        }

        return isOK;
    }

    @Override
    protected boolean isValid() {
        // Collects every form value into a CdKeyManager and returns the result of its submit.
        CdKeyManager params = new CdKeyManager(this);

        params.setSaleInfo(sellItem);
        // Unit quantity is the fixed "1" and stock is the key count, both set by prepareData.
        params.setUnitQty(priceInfo.key);
        params.setStock(priceInfo.value);
        params.setUnitPrice(priceInfo.hint);
        params.setTitle(productTitleEdit.getText().toString());
        params.setContent(contentEdit.getText().toString());

        if (sellAccount != null) {
            // Links the submission to the listing being edited.
            params.setDbNo(sellAccount.remark);
        }

        // cdkeyData is null for a new listing and holds the loaded list when editing. addCdKeys
        // then receives every key now in the adapter, both old and newly added.
        params.setData(cdkeyData);
        params.addCdKeys(cdkeyAdapter.getCdkeys());

        // CD keys are on sale the whole day (setTimeRange takes minutes).
        params.setTimeRange(0, 24 * 60 - 1);
        // Whether a deposit is taken follows what the fee control currently allows.
        params.setHasDeposit(serviceFeeCtrl.canDeposit());
        return params.submit();
    }

    @Override
    protected void onClearForm() {
    }

    private void bindEvents() {
        cdkeyListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With more than four rows, ancestors are told not to take the gesture, and the
                // list handles the touch and scrolls. With four or fewer rows, the listener
                // returns true, which consumes the touch so the list does not scroll.
                if (cdkeyListView.getCount() > 4) {
                    cdkeyListView.requestDisallowInterceptTouchEvent(true);
                } else {
                    return true;
                }
                return false;
            }
        });
        priceEdit.addTextChangedListener(new ContentTextWatcher(priceEdit));
        Button addCdkeyBtn = (Button) rootView.findViewById(R.id.btn_cdkey_add);
        addCdkeyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String cdkey = cdkeyEdit.getText().toString();
                // Empty input is rejected here with a prompt; addCdkey also rejects empty keys,
                // but shows no message.
                if (cdkey.length() == 0) {
                    ToastUtil.show(getActivity(), "请填写CDKey!");
                    return;
                }

                // The field is cleared only after a successful add, so a rejected duplicate stays
                // in the box.
                if (addCdkey(cdkey)) {
                    cdkeyEdit.setText("");
                }
            }
        });

        Button commitButton = (Button) rootView.findViewById(R.id.publish_product_btn);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        contentEdit.addTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit recomputes the characters-left hint from the current text length.
                updateContentHint(s.toString().length());

            }
        });
    }

    /**
     * Shows how many of 300 characters remain, never going below zero: 120 used gives 180, and 350
     * used gives 0.
     */
    private void updateContentHint(int used) {
        int count = 300;
        count = count - used;

        if (count < 0) {
            count = 0;
        }

        String txt = String.format(contentHintFormat, count);
        contentHint.setText(txt);
    }

    /**
     * ListView 适配器
     */
    public class CDKeyAdapter extends BaseListAdapter<CDKeyItem> {

        private View.OnClickListener clickListener;
        /**
         * One delete listener is shared by all rows and created on first use.
         */
        View.OnClickListener deleteListener = null;

        public CDKeyAdapter(Context context, List<CDKeyItem> data, int rw) {
            super(context, data, rw);
        }

        @Override
        public void convert(int position, ViewHolder v, CDKeyItem entry) {

            TextView tvCdkey = (TextView) v.getView(R.id.cdkey_tv);
            View btnDel = v.getView(R.id.btn_cdkey_del);
            TextView tvIndex = (TextView) v.getView(R.id.cdkey_index);
            TextView tvStatus = (TextView) v.getView(R.id.cdkey_status);

            // Rows are numbered from 1, while the 0-based position is stored as the delete
            // button's tag.
            tvIndex.setText("" + (v.getPosition() + 1));
            tvCdkey.setText(entry.cdkey);
            btnDel.setTag(v.getPosition());
            btnDel.setOnClickListener(getDeleteListener());

            // Keys with status 0 can be deleted; any other status shows the status label in place
            // of the delete button.
            if (entry.status == 0) {
                tvStatus.setVisibility(View.GONE);
                btnDel.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                btnDel.setVisibility(View.GONE);
            }
        }

        public View.OnClickListener getDeleteListener() {
            if (deleteListener == null) {
                deleteListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag holds the row position set in convert, so it names the adapter
                        // index to remove.
                        int idx = (Integer) v.getTag();
                        deleteCdkey(idx);
                    }
                };
            }

            return deleteListener;
        }

        @Override
        public void insert(int location, CDKeyItem newLocation) {
            super.insert(location, newLocation);
            notifyDataSetChanged();
        }

        @Override
        public void remove(int location) {
            super.remove(location);
            notifyDataSetChanged();
        }

        /**
         * Every data change also refreshes the counter label and list visibility in the fragment.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            refreshCdkeyCount();
        }

        /**
         * Copies the keys, in list order, into a new array for submission.
         */
        public String[] getCdkeys() {
            int count = this.getCount();
            String[] cdkeys = new String[count];
            CDKeyItem entry;

            for (int i = 0; i < count; i++) {
                entry = (CDKeyItem) this.getItem(i);
                cdkeys[i] = entry.cdkey;
            }

            return cdkeys;
        }
    }

    /**
     * status 0 means the key can be removed; 1 marks a key that had an order number when it was
     * loaded.
     */
    class CDKeyItem {
        public String cdkey;
        public int status;

        public CDKeyItem() {
            cdkey = "";
            status = 0;
        }
    }


    /**
     * Appends a key unless it is empty or an exact, case-sensitive match for a key already listed,
     * and returns whether it was added.
     */
    private boolean addCdkey(String cdkey) {
        if (cdkey.length() == 0) {
            return false;
        }

        int count = 0;
        // When no adapter exists yet, it is built here and count stays 0. The duplicate scan is
        // then skipped and the key is inserted at index 0.
        if (cdkeyAdapter == null) {
            buildCdkeyAdapter();
        } else {
            count = cdkeyAdapter.getCount();
        }

        CDKeyItem item;
        for (int i = 0; i < count; i++) {
            item = (CDKeyItem) cdkeyAdapter.getItem(i);
            if (item.cdkey.equals(cdkey)) {
                ToastUtil.show(getActivity(), "该CDKey已在列表中!");
                return false;
            }
        }

        item = new CDKeyItem();
        item.cdkey = cdkey;
        // The key goes in at the end. The adapter's notify then updates the counter and shows the
        // list, and the list scrolls to the new row.
        cdkeyAdapter.insert(count, item);
        cdkeyListView.smoothScrollToPosition(count);

        return true;
    }

    private void deleteCdkey(int idx) {
        // The adapter's remove refreshes the counter and hides the list once it is empty.
        cdkeyAdapter.remove(idx);
    }

    /**
     * Attached only to the price field. After each edit a non-empty price refreshes the service
     * fee, while an empty one leaves the last fees shown.
     */
    class ContentTextWatcher implements TextWatcher {

        private View view;

        ContentTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String price = priceEdit.getText().toString();
            if (price.length() > 0) {
                refreshServiceFee(price);
            }
        }
    }

    private void refreshServiceFee(String price) {
        // Recomputes the fees for the given price text, keeping the deposit option's current
        // validity.
        serviceFeeCtrl.refreshFees(price, serviceFeeCtrl.isDepositValid());
    }

    /**
     * Sets a ListView's height to fit every row, so the list need not scroll inside its parent.
     * Each row is built fresh and measured, then the dividers between rows are added: 3 rows of
     * 40px with 2px dividers give 120 + 2 * 2 = 124. Does nothing when the list has no adapter.
     */
    public static void setListViewHeight(ListView lv) {
        ListAdapter la = lv.getAdapter();
        if (null == la)
            return;

        int tHeight = 0;
        int count = la.getCount();
        for (int i = 0; i < count; i++) {
            View item = la.getView(i, null, lv);
            // A measure spec of 0 means UNSPECIFIED, so each row takes its natural size.
            item.measure(0, 0);
            tHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        lp.height = tHeight + lv.getDividerHeight() * (count - 1);
        lv.setLayoutParams(lp);
    }
}
