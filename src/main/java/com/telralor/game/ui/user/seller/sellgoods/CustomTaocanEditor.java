/*
 * Provides one page of the combo ("taocan") selection pager, where the seller writes a new custom
 * combo with a title and a detail text and creates it through a TaocanList presenter. createView
 * inflates the layout and wires the views. setData creates the presenter and stores the result
 * listener, so it must run before a submit, because submitTaocan and onAdded use both. The
 * presenter reports back through onAdded, which hides the loading indicator. On success it passes
 * the new id and title to the listener and then leaves the page with a back press.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.TaocanList;
import com.telralor.game.roots.FragmentRoot;

public class CustomTaocanEditor implements TaocanList.TaocanListener, SelectEditTaocanViewPageFgt.TaocanPage  {
    /**
     * Created lazily in setData and kept for the life of this page, filtered by the game and
     * category from the first setData call.
     */
    private TaocanList presenter;
    FragmentRoot host;
    View rootView;
    EditText titleEdit;
    ListView listView;

    SelectEditTaocanViewPageFgt.TaocanSelectListener resultListener;

    @Override
    public View createView(FragmentRoot parent, LayoutInflater inflater) {
        host = parent;
        rootView = inflater.inflate(R.layout.custom_taocan_eidt, null, false);

        findViews();
        bindEvents();

        return rootView;
    }

    @Override
    public void setData(String game, String category, SelectEditTaocanViewPageFgt.TaocanSelectListener listener) {
        // The presenter is built only once, so later calls replace only the listener and keep the
        // first filter.
        if (presenter == null) {
            presenter = new TaocanList();
            presenter.setFilter(game, category);
            presenter.setListener(this);
        }

        resultListener = listener;
    }

    private void findViews() {
        titleEdit = (EditText) rootView.findViewById(R.id.taocan_title);
    }

    private void bindEvents() {
        final TextView tipText = (TextView) rootView.findViewById(R.id.input_tip);
        final EditText detailEdit = (EditText) rootView.findViewById(R.id.taocan_detail);
        detailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts down from a 140-character allowance, so 150 characters give -10, which is
                // clamped to 0 before the hint is formatted.
                int count = 140 - detailEdit.getText().toString().length();
                if (count < 0) {
                    count = 0;
                }

                String info = String.format("可以输入%s个字", count);
                tipText.setText(info);
            }
        });

        Button btn = (Button) rootView.findViewById(R.id.create_taocan_title_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTaocan();
            }
        });
    }

    /**
     * Checks the title first and then the detail. An empty field shows a toast and returns before
     * the loading indicator appears or the presenter is called.
     */
    private void submitTaocan() {
        String title = titleEdit.getText().toString();
        if (title.length() == 0) {
            ToastUtil.show(host.getActivity(), "请填写套餐标题!");
            return;
        }

        String detail = ((EditText)rootView.findViewById(R.id.taocan_detail)).getText().toString();
        if ( detail.length() == 0) {
            ToastUtil.show(host.getActivity(), "请填写套餐内容!");
            return;
        }

        // The loading indicator stays up until onAdded hides it, whether the creation succeeded or
        // failed.
        host.showLoading(true, false);
        presenter.addTaocan(title, detail);
    }

    @Override
    public void onRefresh() {}

    @Override
    public boolean isReady() {
        return host.isActive();
    }

    @Override
    public void onLoaded(boolean result, String errInfo) {

    }

    @Override
    public void onAdded(boolean result, String comboId, String comboTitle, String errorInfo) {
        host.showLoading(false, false);
        if (! result) {
            // An empty error text is replaced with a generic "creation failed" message, so the
            // toast never shows blank.
            if (errorInfo.length() == 0) {
                errorInfo = "创建失败!";
            }
            ToastUtil.show(host.getActivity(), errorInfo);
            return;
        }

        // The listener receives the new combo before the back press closes this page.
        resultListener.onSelected(comboId, comboTitle);
        host.getActivity().onBackPressed();
    }

    @Override
    public void onPageShown() {

    }
}
