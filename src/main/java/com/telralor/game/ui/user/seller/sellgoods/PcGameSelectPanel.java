/*
 * Tab page listing PC games so a seller can pick one before choosing a sale action. The layout is
 * inflated once and cached. On the first selection the shared LiveRoomManager is initialised for
 * PC games if it is not ready; once it is ready, the games are copied into an array and bound to a
 * ListView. Tapping a row opens that game: if its product post is not cached it is fetched first
 * behind a loading indicator, and then SelectActionFgt is pushed with the product's root.
 */
package com.telralor.game.ui.user.seller.sellgoods;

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
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.FragmentHelper;
import com.telralor.game.util.FragmentNavigator;

public class PcGameSelectPanel extends FragmentHelper {
    View rootView;
    ListView gameList;
    /**
     * Stays null until setPanelVisible sizes and fills it, and while null the adapter reports zero
     * rows.
     */
    private GameConfig[] games;

    public PcGameSelectPanel(FragmentRoot fragment) {
        super(fragment);

        // Inflates early so rootView is set before onSelected builds the list.
        getView2();
    }

    @Override
    public View getView2() {
        if (rootView == null) {
            rootView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.select_game_for_product, null);
        }

        return rootView;
    }

    /**
     * Games load once, guarded by initialized, when the tab is selected rather than at attach.
     */
    @Override
    public void onSelected() {
        if (!initialized) {
            loadGames();
            initialized = true;
        }
    }

    void loadGames() {
        LiveRoomManager liveRoomMgr = GameApp.getLiveRoomManager(null);
        // When the manager is not ready, building the list waits for onReadyChanged. When it is
        // ready, the list is built at once.
        if (!liveRoomMgr.isReady()) {
            liveRoomMgr.init(LiveRoomManager.GameType.EnGameType_Pc, new LiveRoomManager.Listener() {
                @Override
                public boolean isActive() {
                    return fragment.isActive();
                }

                @Override
                public void onReadyChanged(boolean bOK) {
                    setPanelVisible(bOK);
                }

                @Override
                public void findRank(String filter, String source) {

                }

                @Override
                public void onRefresh() {
                }
            });
        } else {
            setPanelVisible(true);
        }
    }

    void setPanelVisible(boolean bShow) {
        // With zero PC games the method returns before binding, so the list stays empty.
        int count = GameApp.getLiveRoomManager(null).countByType(LiveRoomManager.GameType.EnGameType_Pc);
        if (count == 0) {
            return;
        }

        gameList = (ListView)rootView.findViewById(R.id.product_game_lv);
        // The array is sized by countByType and then filled by setGames, so both calls must use
        // the same game type. Each call rebuilds the array, the adapter and the click listener.
        games = new GameConfig[count];
        GameApp.getLiveRoomManager(null).setGames(LiveRoomManager.GameType.EnGameType_Pc, games);

        PcGameAdapter adapter = new PcGameAdapter();
        gameList.setAdapter(adapter);

        bindClicks();
    }

    private void bindClicks() {
        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes games directly, matching the adapter, which draws row i from
                // games[i].
                openGame(games[position].getCode());
            }
        });
    }

    private void openGame(String code) {
        LiveRoomManager liveRoomMgr = GameApp.getLiveRoomManager(null);
        HomeCatalog product = liveRoomMgr.getProductPost(code);
        // A null post means it is not cached yet. The fetch reports back through onResult, and
        // isActive passes on the fragment's current state.
        if (product == null) {
            fragment.showLoading(true, false);
            liveRoomMgr.putTradeInfo(code, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return fragment.isActive();
                }

                @Override
                public void onResult(String gameCode, boolean bSuccess) {
                    // Loading is dismissed before branching, so both outcomes clear it. On failure
                    // a toast appears and no navigation happens.
                    fragment.showLoading(false, false);
                    if (!bSuccess) {
                        ToastUtil.show(fragment.getActivity(), "数据出错了");
                    } else {
                        showActions(gameCode);
                    }
                }
            });
        } else {
            showActions(code);
        }
    }

    public void showActions(String gameCode) {
        // Looks the post up again by code. openGame calls this only after getProductPost returned
        // non-null or the fetch reported success, and getRoot is called on the result directly.
        HomeCatalog product = GameApp.getLiveRoomManager(null).getProductPost(gameCode);
        SelectActionFgt f2 = new SelectActionFgt();
        f2.setProduct(product.getRoot());
        FragmentNavigator.navigate(fragment, f2, 0, false);
    }

    private class PcGameAdapter extends BaseAdapter {
        public PcGameAdapter() {
        }

        @Override
        public int getCount() {
            return games != null ? games.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        private View createView(int position) {
            return LayoutInflater.from(fragment.getActivity()).inflate(R.layout.listview_common_one_item, null);
        }

        public void bindView(View view, int position) {
            ImageView iv = (ImageView)view.findViewById(R.id.game_image);
            // Uses the two-argument ImageLoader2.display. The phone panel passes an extra true
            // flag here.
            ImageLoader2.display(games[position].logoUrl, iv);
            iv.setVisibility(View.VISIBLE);

            TextView tv = (TextView)view.findViewById(R.id.lv_item_title);
            tv.setText(games[position].title);

        }

        @Override
        public View getView(int Position, View convertView, ViewGroup parent) {
            View cView;
            if (convertView == null)
                cView = createView(Position);
            else
                cView = convertView;

            bindView(cView, Position);

            return cView;
        }
    }
}
