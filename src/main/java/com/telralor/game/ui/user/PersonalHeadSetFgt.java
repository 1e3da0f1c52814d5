/*
 * Shows a grid of 33 built-in avatars and sends the chosen one to the server. Each cell's image is
 * resolved at runtime from the name head_N. Tapping an image stores its position in selectedHead
 * and redraws the grid to move the selection marker. The OK button posts the chosen name; on
 * success it stores the name in the cached UserInfo.headImage and goes back. Without a selection
 * it only shows a toast.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.params.ParamList;
import com.telralor.game.master.network.ApiClient;

import org.apache.log4j.Logger;

public class PersonalHeadSetFgt extends FragmentRoot {

    private static final Logger LOG = Logger.getLogger(PersonalHeadSetFgt.class);

    View rootView = null;
    PersonalHeadSetFgt.HeadAdapter headAdapter;
    /**
     * -1 means no avatar chosen yet; grid taps set it.
     */
    int selectedHead = -1;

    public PersonalHeadSetFgt() {
        // The class logger is passed to the base fragment.
        super(LOG);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.personal_head_set_fgt, null);

        setupTitleBar();
        bindViews();

        return rootView;
    }

    @Override
    public void onRefresh(int orientation) {
        this.setupTitleBar();
    }

    private void bindViews() {
        GridView gridView = (GridView) rootView.findViewById(R.id.head_gridview);
        headAdapter = new PersonalHeadSetFgt.HeadAdapter();
        gridView.setAdapter(headAdapter);

        Button okBtn = (Button) rootView.findViewById(R.id.select_head_ok_btn);
        okBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitHead();
            }
        });
    }

    void submitHead() {
        if (selectedHead != -1) {
            // The update endpoint sits under ApiClient.httpsBaseUrl.
            final String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/update_user_head";
            ParamList params = new ParamList();
            // The name is final so the callback can store the same value it sent.
            final String headName = headAdapter.headName(selectedHead);
            params.addParam("headname", headName);
            GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                @Override
                public void onResult(int errno, String errmsg) {
                    // On failure only a toast is shown; selectedHead is kept, so the user can
                    // press OK again.
                    if (errno != ApiClient.ResultCallback.CODE_SUCCESS) {
                        ToastUtil.show(getActivity(), "更新头像失败了!");
                    }
                    else {
                        ToastUtil.show(getActivity(), "更新头像成功!");
                        // The cached user info is updated only after the server accepts the
                        // change.
                        GameApp.getAccountManager(getActivity()).getUserInfo().headImage = headName;
                        // getActivity is checked before going back, since the result arrives
                        // asynchronously.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }
            });

        } else {
            ToastUtil.show(getActivity(), "您还没有选择头像!");
        }
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("选择头像");
        titleBar.showBackButton();
    }

    public class HeadAdapter extends BaseAdapter {
        /**
         * Positions 0 to 32 map to drawables head_0 to head_32, so this count must match the
         * drawables that exist.
         */
        final int headCount = 33;

        @Override
        public int getCount() {
            return headCount;
        }

        @Override
        public Object getItem(int i) {
            return headName(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0.
            return 0;
        }

        /**
         * For example, position 5 gives "head_5", which is both the drawable name and the value
         * sent as "headname".
         */
        public String headName(int pos) {
            // R.drawable.head_0
            return String.format("head_%d", pos);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewGroup content = null;
            // A recycled cell is reused; otherwise a new one is inflated without a parent.
            if (convertView == null) {
                content = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.head_gridview_item, null);
            }
            else {
                content = (ViewGroup) convertView;
            }

            String name = headName(position);
            int drawableId = DeviceUtil.getResourceId(getActivity(), "drawable", name);

            ImageView iv = (ImageView) content.findViewById(R.id.head_iv);
            iv.setImageResource(drawableId);

            ImageView selectIv = (ImageView) content.findViewById(R.id.head_select_iv);
            // Non-selected cells get View.NO_ID, so a recycled cell drops a marker left from an
            // earlier position.
            if (selectedHead == position) {
                selectIv.setImageResource(R.drawable.pictures_selected);
            }
            else {
                selectIv.setImageResource(View.NO_ID);
            }

            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Redrawing every cell moves the marker from the old selection to this one.
                    selectedHead = position;
                    headAdapter.notifyDataSetChanged();
                }
            });

            return content;
        }
    }
}
