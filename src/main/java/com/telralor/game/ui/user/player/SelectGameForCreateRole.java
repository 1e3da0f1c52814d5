/*
 * Lists the PC-type games held by the live room manager and, on a tap, opens the role-creation
 * screen for the chosen game's code. createView builds the title bar, fills the list through
 * loadGames and attaches the click handler. The adapter and the handler read the same games array,
 * so a list position maps directly to an array entry. When there are no such games, the list gets
 * neither adapter nor handler.
 */
package com.telralor.game.ui.user.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;

/**
 * 选择游戏
 */

public class SelectGameForCreateRole extends FragmentRoot{

    View rootView;
    ListView gameList;


    /**
     * Sized to the PC game count and passed to the live room manager in loadGames; stays null when
     * that count is zero.
     */
    private GameConfig[] games;


    @Override
    protected View createView(LayoutInflater inflater,
                                @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_game_for_product, null);

        setupTitleBar();
        loadGames();
        setItemClickListener();
        return rootView;
    }

    void loadGames() {
        // A count of zero returns before gameList is assigned, and the null check in
        // setItemClickListener depends on that.
        int nCount = GameApp.getLiveRoomManager(null).countByType(LiveRoomManager.GameType.EnGameType_Pc);
        if (nCount == 0) {
            return;
        }

        gameList = (ListView) rootView.findViewById(R.id.product_game_lv);
        games = new GameConfig[nCount];
        // The array is allocated at exactly the counted size and handed to setGames; the adapter
        // later reads its entries by position.
        GameApp.getLiveRoomManager(null).setGames(LiveRoomManager.GameType.EnGameType_Pc, games);
        GameAdapter gameData = new GameAdapter();
        gameList.setAdapter(gameData);
        setItemClickListener();
    }

    private void setItemClickListener() {
        // 没有游戏时列表未初始化
        if (gameList == null) {
            return;
        }
        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes games directly, since the adapter shows one row per array entry
                // in array order.
                ResponseUtil.openRoleAdd(getActivity(), SelectGameForCreateRole.this, games[position].getCode(), false);
            }
        });
    }


    @Override
    public void onRefresh(final int what) {
        // Rebuilds the title bar on every refresh, whatever the value of what.
        setupTitleBar();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());

        titleBar.setTitle("选择游戏");

        titleBar.showBackButton();
    }

    private class GameAdapter extends BaseAdapter {
        public GameAdapter() {
        }

        @Override
        public int getCount() {

            // Returns 0 if the adapter is asked for its count before loadGames has created the
            // array.
            if (games != null) {
                return games.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(final int parentPosition) {
            LayoutInflater inflater = LayoutInflater.from(SelectGameForCreateRole.this.getActivity());
            View itemView = inflater.inflate(
                    R.layout.listview_common_one_item, null);

            return itemView;
        }

        public void bindItem(View view, int position) {
            final ImageView appearanceView = (ImageView) view.findViewById(R.id.game_image);
            // The image view is made visible on every bind, so each row shows the game's logo next
            // to its title.
            ImageLoader2.display(games[position].logoUrl, appearanceView);
            appearanceView.setVisibility(View.VISIBLE);
            TextView title = (TextView) view.findViewById(R.id.lv_item_title);
            title.setText(games[position].title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = createItemView(position);
            }
            bindItem(itemView, position);
            return itemView;
        }

    }
}
