/*
 * Shows the order number and fetches that order's cdkey through OrderCdkeyLoader, filling it in
 * when the fetch succeeds. setOrderNo must be called before the view is created, because
 * createView displays the number and starts the fetch at once.
 */
package com.telralor.game.ui.user.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.cdkey.CdkeyList;
import com.telralor.game.master.cdkey.OrderCdkeyLoader;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

public class CDKeyDetailFgt extends FragmentRoot {


    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    View rootView;
    String orderNo;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cdkey_detail_fgt, container, false);
        updateTitle();

        ((TextView) rootView.findViewById(R.id.orderno_text)).setText(orderNo);

        loadCdKey();
        return rootView;
    }


    void loadCdKey() {
        showLoading(true, false);
        OrderCdkeyLoader loader = new OrderCdkeyLoader();
        // isAttached reports isActive, letting the loader check whether this fragment is still
        // active before delivering.
        loader.fetch(orderNo, new OrderCdkeyLoader.OrderCdkeyCallback() {
            @Override
            public boolean isAttached() {
                return isActive();
            }

            @Override
            public void onResult(boolean ret, CdkeyList.Entry cdkey, String errMsg) {
                // The loading indicator is hidden on both outcomes.
                showLoading(false, false);
                if (!ret) {
                    // errMsg is dereferenced here, so the loader must pass a non-null string on
                    // failure.
                    if (errMsg.equals("")) {
                        errMsg = "";
                    }
                    ToastUtil.show(getActivity(), errMsg);
                } else {
                    showCdKey(cdkey);
                }
            }
        });
    }

    private void showCdKey(CdkeyList.Entry cdkey) {
        // A successful fetch with no entry leaves the cdkey field as inflated.
        if (cdkey != null) {
            ((TextView) rootView.findViewById(R.id.cdkey_text)).setText(cdkey.cdkey);
        }
    }

    @Override
    public void onRefresh(int flag) {
        updateTitle();
    }


    void updateTitle() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("cdkey");
        titleBar.setRightVisible(false);
    }


}
