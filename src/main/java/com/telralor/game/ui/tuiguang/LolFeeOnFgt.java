/*
 * Shows a static promotion page with a title bar and a share button; onCreateView inflates the
 * layout, sets the title and wires the button, and onRefresh only re-applies the title.
 */
package com.telralor.game.ui.tuiguang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telralor.game.cn.R;
import com.telralor.game.util.ShareHelper;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

import org.apache.log4j.Logger;

public class LolFeeOnFgt extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(LolFeeOnFgt.class);
    View rootView = null;

    public LolFeeOnFgt() {
        super(logger);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because bindShareButton finds the button through it, so
        // inflation has to come first.
        rootView = inflater.inflate(R.layout.lol_feeon_fgt, null);
        this.showTitle();
        bindShareButton();
        return rootView;
    }

    @Override
    public void onRefresh(int flags) {
        this.showTitle();
    }

    private void bindShareButton() {
        Button btn = (Button) rootView.findViewById(R.id.share_give_integral_bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = "示例App";
                String desc = "LoL免费上分，各大平台都有下载";
                // Shares fixed title and description text with the launcher icon as the image, and
                // passes null as the final argument.
                ShareHelper.shareDefault(getActivity(), title, desc,
                        ShareHelper.ShareMedia.fromResource(R.drawable.ic_launcher), null);
            }
        });
    }

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("LOL免费上分了");
        titleBar.showBackButton();
    }
}
