/*
 * Fills a three-column grid of PC games and opens the auction screen for the game the user taps.
 * bindView finds the panel view, then populateGrid chooses either every PC game (when the panel is
 * the "all" type or there are no sections) or the games named by the home-data section at
 * tagPosition. When a game is tapped, its code is reported; if its sort index is not 1, its trade
 * data is loaded behind a loading indicator first, and GameAuctionActivity is started only when
 * that load succeeds.
 */
package com.telralor.game.ui.main;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.report.ReportTracker;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.adapter.PcGameGridAdapter;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

// 游戏标签面板: 以网格展示游戏列表, 点击后进入对应游戏
public class GameTagPanel {

    public enum GameTagType {
        GamesTagType_Hot,     // 热门游戏
        GamesTagType_Other,   // Page中间的Section
        GamesTagType_All,     // 所有游戏
    }

    // 当前界面的 Root
    FragmentRoot   fragmentRoot;
    /**
     * setRoot and setTagType need to be called before bindView, because populateGrid reads both.
     */
    GameTagType    tagType = GameTagType.GamesTagType_All;
    int            tagPosition = 0;
    View           rootView = null;

    void setRoot(FragmentRoot root) {
        this.fragmentRoot = root;
    }

    void setTagType(GameTagType tagType) {
        this.tagType = tagType;
    }

    // tagIndex: 对应的数组索引
    public View bindView(View topView, int rID, int tagIndex) {
        // tagIndex is used as the section index in the home data, and only when the panel is not
        // the "all" type.
        this.tagPosition = tagIndex;
        this.rootView = topView.findViewById(rID);

        setup();
        populateGrid();

        this.rootView.setVisibility(View.VISIBLE);
        return this.rootView;
    }

    private void setup() {
    }

    /**
     * Returns false and leaves the grid unbound when there are no PC games, no data manager, or an
     * empty section. bindView ignores the result and shows the panel anyway.
     */
    private boolean populateGrid() {
        LiveRoomManager liveRoomManager = GameApp.getLiveRoomManager(null);

        int count = liveRoomManager.countByType(LiveRoomManager.GameType.EnGameType_Pc);
        if (count == 0) {
            return false;
        }
        HomeDataManager mgr = liveRoomManager.getDataManager();
        if (mgr == null) {
            return false;
        }

        TextView gameTitle = (TextView) this.rootView.findViewById(R.id.game_tag_title);

        GameConfig[] games = null;
        int sectionCount = mgr.getSectionCount();
        if ((tagType == GameTagType.GamesTagType_All) || (sectionCount == 0)) {
            // The array is sized to the PC game count and handed to setGames to be filled.
            games = new GameConfig[count];
            liveRoomManager.setGames(LiveRoomManager.GameType.EnGameType_Pc, games);
            gameTitle.setText("所有游戏");
        } else {

            HomeDataManager.Section section = mgr.getSection(this.tagPosition);

            ArrayList<String> gameNames = section.getGameNames();
            int n = (gameNames == null) ? 0 : gameNames.size();
            if (n == 0) {
                return false;
            }

            games = new GameConfig[n];
            for (int i = 0; i < n; i++) {
                String tag = gameNames.get(i);
                // Each section tag is resolved through the data manager, so the grid follows the
                // section's own order.
                games[i] = mgr.findGame(tag);
            }
            // Hot panels keep the title already in the layout; other section panels take the
            // section title.
            if (tagType != GameTagType.GamesTagType_Hot) { // 不是"热门游戏" 使用section 的title
                 gameTitle.setText(section.getTitle());
            }
        }

        // 生成网格数据项
        ArrayList<PcGameGridAdapter.PcGameItem> dataAry = new ArrayList<PcGameGridAdapter.PcGameItem>();
        for (GameConfig game : games) {
            PcGameGridAdapter.PcGameItem gdItem = new PcGameGridAdapter.PcGameItem();
            gdItem.title = game.title;
            gdItem.subtitle = game.subtitle;
            gdItem.textColor = game.subtitleColor;
            gdItem.imageUrl = game.logoUrl;
            gdItem.setTag(game);
            dataAry.add(gdItem);
        }

        final PcGameGridAdapter adapter = new PcGameGridAdapter(fragmentRoot.getActivity(), dataAry);
        // The column count is set on both the adapter and the GridView so that they agree.
        adapter.setColumnCount(3);

        GridView gridView = (GridView) this.rootView.findViewById(R.id.gridview);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PcGameGridAdapter.PcGameItem item = adapter.getItemAt(position);
                if (item != null) {
                    GameConfig gameConfig = (GameConfig)item.getTag();
                    String gameTag = gameConfig.getCode();
                    selectGame(gameTag);
                }
            }
        });
        return true;
    }

    private void selectGame(final String gameTag) {
        long curTime = System.currentTimeMillis();
        ReportTracker.reportGameClick(gameTag);

         // Trade info is loaded first for any game whose sort index is not 1. isActive ties the
         // callback to the fragment's active state, and a failed load shows a toast instead of
         // navigating.
         if (GameApp.getLiveRoomManager(null).getSortIndex(gameTag) != 1) {
             // 先加载游戏数据, 成功后再进入
             fragmentRoot.showLoading(true, false);
             GameApp.getLiveRoomManager(null).putTradeInfo(gameTag, new HomeDataManager.DataListener() {
                 @Override
                 public boolean isActive() {
                     return fragmentRoot.isActive();
                 }

                 @Override
                 public void onResult(String loadedTag, boolean result) {
                     fragmentRoot.showLoading(false, false);
                     if (!result) {
                         ToastUtil.show(fragmentRoot.getActivity(), "无法获取游戏数据");
                         return;
                     }
                     gotoGame(loadedTag);
                 }
             });
        } else {
            gotoGame(gameTag);
        }
    }

    private void gotoGame(String gameTag) {
        ResponseUtil.log("[kpm]gotoGame....begin, time = %d", System.currentTimeMillis());
        Intent intent = new Intent();
        intent.setClass(fragmentRoot.getActivity(), GameAuctionActivity.class);
        // GameAuctionActivity reads the chosen game from the "SelectGameTag" extra.
        intent.putExtra("SelectGameTag", gameTag);

        fragmentRoot.startActivity(intent);
    }
}
