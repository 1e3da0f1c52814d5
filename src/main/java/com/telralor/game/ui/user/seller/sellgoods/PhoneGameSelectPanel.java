/*
 * Tab page listing phone games so a seller can pick one before choosing what to do with it. The
 * layout is inflated once and cached. On the first selection the shared LiveRoomManager is
 * initialised for phone games unless it is already ready, and once it is ready the phone games are
 * copied into an array shown in a ListView. A row tap looks up the game's product post, fetching
 * it with a loading indicator if it is not cached, and then navigates to SelectActionFgt with the
 * product's root.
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

public class PhoneGameSelectPanel extends FragmentHelper {
    View rootView;
    ListView gameList;
    /**
     * Null until setPanelVisible allocates and fills it, and getCount treats null as zero rows.
     */
    private GameConfig[] games;

    public PhoneGameSelectPanel(FragmentRoot fragment) {
        super(fragment);
        // Inflates immediately so rootView exists before onSelected needs it.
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
     * Loads once, guarded by initialized, when the tab is selected.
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
        // If the manager is not ready, the list is built later from onReadyChanged. Otherwise it
        // is built right away.
        if (!liveRoomMgr.isReady()) {
            liveRoomMgr.init(LiveRoomManager.GameType.EnGameType_Phone, new LiveRoomManager.Listener() {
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
        // With no phone games the method returns early and nothing is bound.
        int count = GameApp.getLiveRoomManager(null).countByType(LiveRoomManager.GameType.EnGameType_Phone);
        if (count == 0) {
            return;
        }

        gameList = (ListView) rootView.findViewById(R.id.product_game_lv);
        // The array length comes from countByType and setGames fills it, so both must name
        // EnGameType_Phone. Every call recreates the array, the adapter and the item listener.
        games = new GameConfig[count];
        GameApp.getLiveRoomManager(null).setGames(LiveRoomManager.GameType.EnGameType_Phone, games);

        PhoneGameAdapter adapter = new PhoneGameAdapter();
        gameList.setAdapter(adapter);

        bindClicks();
    }

    private void bindClicks() {
        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position is used as the index into games, the same index the adapter draws
                // from.
                openGame(games[position].getCode());
            }
        });
    }

    private void openGame(String code) {
        LiveRoomManager liveRoomMgr = GameApp.getLiveRoomManager(null);
        HomeCatalog product = liveRoomMgr.getProductPost(code);
        // A null post means it has not been loaded. The result comes back through onResult, and
        // isActive hands the manager the fragment's current state.
        if (product == null) {
            fragment.showLoading(true, false);
            liveRoomMgr.putTradeInfo(code, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return fragment.isActive();
                }

                @Override
                public void onResult(String gameCode, boolean bSuccess) {
                    // The indicator is hidden first so that success and failure both clear it. A
                    // failure shows a toast and stays on this page.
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
        // Fetches the post again by code. openGame reaches this only after getProductPost returned
        // non-null or after a successful fetch, and getRoot is used on it directly.
        HomeCatalog product = GameApp.getLiveRoomManager(null).getProductPost(gameCode);
        SelectActionFgt f2 = new SelectActionFgt();
        f2.setProduct(product.getRoot());
        FragmentNavigator.navigate(fragment, f2, 0, false);
    }

    private class PhoneGameAdapter extends BaseAdapter {
        public PhoneGameAdapter() {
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
            // Row ids are the positions themselves.
            return position;
        }

        private View createView(int position) {
            return LayoutInflater.from(fragment.getActivity()).inflate(R.layout.listview_common_one_item, null);
        }

        public void bindView(View view, int position) {
            ImageView iv = (ImageView) view.findViewById(R.id.game_image);
            // Passes an extra true flag to ImageLoader2.display, unlike the PC panel's
            // two-argument call.
            ImageLoader2.display(games[position].logoUrl, iv, true);
            iv.setVisibility(View.VISIBLE);

            TextView tv = (TextView) view.findViewById(R.id.lv_item_title);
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
