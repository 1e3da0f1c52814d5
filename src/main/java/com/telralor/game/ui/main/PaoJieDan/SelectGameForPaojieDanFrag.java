/*
 * Lists the "lol" and "glory" games and, once the chosen game's catalog is available, opens that
 * game's order view. The mode comes from the host activity's intent under MODE_KEY and decides
 * whether a JieDanGoodsTabView or a MyAllPaoDanGoodsView is opened. A tap runs onGameSelected,
 * which uses the catalog cached by the live room manager if there is one. Otherwise it shows a
 * loading state and registers this fragment as the DataListener, and onResult then continues along
 * the same path. List positions index straight into games, which the adapter also reads.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.app.Activity;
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
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

public class SelectGameForPaojieDanFrag extends FragmentRoot implements HomeDataManager.DataListener {

    /**
     * Intent extra read in createView; when it is absent, the mode is MODE_JIE_DAN.
     */
    public static final String MODE_KEY = "Mode_Key";
    public static final int MODE_JIE_DAN = 0;
    public static final int MODE_MY_DAN= 1;

	ListView gameListView;
	View rootView;
    /**
     * Null until loadGameList runs; holds lol before glory, and list positions index it directly.
     */
    private ArrayList<GameConfig> games;
    int mode = MODE_JIE_DAN;

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.select_game_for_product, container, false);
        // Read from the activity's intent rather than fragment arguments, so the launching
        // activity sets the mode.
        mode = getActivity().getIntent().getIntExtra(MODE_KEY, MODE_JIE_DAN);
		setupTitleBar();
		// Must run before setupItemClick, which attaches to the gameListView found here.
		setupGameList();
        setupItemClick();

		return rootView;
	}
	@Override
    public void onRefresh(int nDataID) {
		setupTitleBar();

	}

	private void setupTitleBar(){
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("选择游戏");
        // Back cancels the activity result and finishes the whole activity, not just this
        // fragment.
        titleBar.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        titleBar.setRightVisible(false);
	}

	private void setupGameList(){
		this.gameListView = (ListView) this.rootView.findViewById(R.id.product_game_lv);

        // The list is filled only when at least one PC-type game exists and lol or glory is found;
        // otherwise no adapter is set and the list stays empty.
        int flag = GameApp.getLiveRoomManager(null).countByType(LiveRoomManager.GameType.EnGameType_Pc);
        if (flag != 0) {
            GameConfig lolConfig = GameApp.getLiveRoomManager(null).findGame("lol");
            GameConfig gloryConfig = GameApp.getLiveRoomManager(null).findGame("glory");
            if (lolConfig != null || gloryConfig != null) {
                loadGameList();

            }
        }
	}

    private void loadGameList() {
        GameConfig lolConfig = GameApp.getLiveRoomManager(null).findGame("lol");
        GameConfig gloryConfig = GameApp.getLiveRoomManager(null).findGame("glory");

        this.games = new ArrayList<>();
        // Missing games are skipped, so with only glory present it sits at position 0.
        if (lolConfig != null) {
            this.games.add(lolConfig);
        }
        if (gloryConfig != null) {
            this.games.add(gloryConfig);
        }

        GameListAdapter gameAdapter = new GameListAdapter();
        this.gameListView.setAdapter(gameAdapter);
    }

    private void setupItemClick() {
        this.gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // getItem returns null, so the game is read from games by position instead of from
                // the adapter.
                String gameName = SelectGameForPaojieDanFrag.this.games.get(i).getCode();
                SelectGameForPaojieDanFrag.this.onGameSelected(gameName);

            }
        });
    }

    private void onGameSelected(String gameName) {
        // 取游戏数据, 若没有则等待服务返回数据
        HomeCatalog catalog = GameApp.getLiveRoomManager(null).getProductPost(gameName);
        // While waiting, this fragment is registered to get onResult for gameName, and the loading
        // indicator stays until then.
        if (catalog == null) {
            showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(gameName, this);
        }
        else {
            showGameOrders(gameName, catalog);
        }
    }

    @Override
    public void onResult(String gameName, boolean success) {
        // The loading indicator is hidden on both outcomes.
        showLoading(false, false);

        if (success == false) {
            ToastUtil.show(getActivity(), "数据出错了");

        }
        else {
            HomeCatalog catalog = GameApp.getLiveRoomManager(null).getProductPost(gameName);

            showGameOrders(gameName, catalog);
        }
    }

    public void showGameOrders(String gameName, HomeCatalog catalog) {
        // A game whose catalog has no entry of the default category type can't use this feature
        // and only gets a toast.
        Object categoryType = catalog.findByType(CategoryType.createDefault());
        if (categoryType == null) {
            ToastUtil.show(getActivity(), "此游戏暂不支持抛接单!");
        }
        else {
            // Both views receive the game code as their source key; only the mode decides which
            // one opens.
            if (this.mode == MODE_JIE_DAN) {
                JieDanGoodsTabView frag = new JieDanGoodsTabView();
                frag.setSourceKey(gameName);

                FragmentNavigator.navigate(this, frag, 0, false);
            } else {
                MyAllPaoDanGoodsView frag = new MyAllPaoDanGoodsView();
                frag.setSourceKey(gameName);

                FragmentNavigator.navigate(this, frag, 0, false);
            }
        }
    }

    private class GameListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Zero rows while games is still null.
            return (games != null) ? games.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position){
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_common_one_item, null);
            return itemView;
        }

        public void bindGameItem(View view, int position) {
            ImageView iconView = (ImageView)view.findViewById(R.id.game_image);
            ImageLoader2.display(games.get(position).logoUrl, iconView);
            iconView.setVisibility(View.VISIBLE);

            TextView titleView = (TextView)view.findViewById(R.id.lv_item_title);
            titleView.setText(games.get(position).title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound on every call, so the icon and title match the current
            // position.
            if (convertView == null) {
                convertView = createItemView(position);
            }
            bindGameItem(convertView, position);
            return convertView;
        }
    }
}
