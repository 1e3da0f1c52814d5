/*
 * A fragment that inflates the kaituan_fgt layout once and caches it, then on each createView and
 * onRefresh builds a TitleBar titled "我要开团" with a back button. It answers queryInterface as an
 * IGameDataSetter, so a caller can hand it a SaleItem before navigating to it, as MyselfTuanView
 * does.
 */
package com.telralor.game.ui.main.JinTuan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainPageFragment;
import com.telralor.game.ui.main.TitleBar;

import org.apache.log4j.Logger;

public class KaiTuanFgt extends FragmentRoot implements IGameDataSetter {
    private static final Logger LOG = Logger.getLogger(MainPageFragment.class);

    private View contentView = null;

    private SaleItem dataSetter;
    @Override
    public Object queryInterface(String name) {
        // Only the exact name "IGameDataSetter" returns this fragment; a null name throws
        // NullPointerException.
        return name.equals("IGameDataSetter") ? this : null;
    }
    @Override
    public void setData(SaleItem saleItem) {dataSetter = saleItem;}
    @Override
    public boolean isSupported(String gameName) {
        return true;
    }
    public KaiTuanFgt() {
        super(LOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.kaituan_fgt, null);
        }

        setupTitleBar();
        return contentView;
    }

    @Override
    public void onRefresh(int selectedTab) {
        setupTitleBar();
    }

    //设置TitleBar
    void setupTitleBar(){
        // A fresh TitleBar is built on every call, from both createView and onRefresh.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("我要开团");
        titleBar.showBackButton();
    }

}
