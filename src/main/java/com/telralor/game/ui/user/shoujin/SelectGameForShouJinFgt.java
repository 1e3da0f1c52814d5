/*
 * Lets the user pick a PC game, then routes by an int intent extra. Mode 0 opens the platform buy
 * offers for that game, and any other value opens the product tree for publishing goods. The games
 * array is sized by countByType and filled by setGames, and both the adapter and the click
 * listener index it by list position. For publishing, the game's catalog is taken from
 * LiveRoomManager when present. Otherwise a load is started with this fragment as DataListener,
 * and onResult continues the flow.
 */
package com.telralor.game.ui.user.shoujin;

import android.app.Activity;
import android.content.Context;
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
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

public class SelectGameForShouJinFgt extends FragmentRoot implements HomeDataManager.DataListener {
	private static final Logger LOGGER = Logger.getLogger(SelectGameForShouJinFgt.class);

	/**
	 * Intent extra key read in createView; when it is absent the mode is 0.
	 */
	public static String EXTRA_SELLER_OR_PUBLIC = "sellerorpublice";

	View view;
	ListView listView;

	/**
	 * Stays null when no PC games exist; the adapter then reports zero rows.
	 */
	private GameConfig[] games;

	int mode = 0;	// 0-出售给平台收购， 其他-发布商品

	public SelectGameForShouJinFgt() {
		super(LOGGER);

	}
	@Override
	public View createView(LayoutInflater inflater, 
			@Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.select_game_for_shoujin, container, false);
		// The mode comes from the hosting activity's intent, so every instance in the same
		// activity reads the same value.
		mode = getActivity().getIntent().getIntExtra(EXTRA_SELLER_OR_PUBLIC, 0);
		
		initList();
		setupListeners();

		return view;
	}


	@Override
	public void onRefresh(int specific) {
		setupTitleBar();
	}

	private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("选择游戏");
        // The left icon closes the whole activity with RESULT_CANCELED instead of popping this
        // fragment, so the caller sees the pick as cancelled.
        titleBar.setLeftIcon(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
        	
        });
        titleBar.setRightVisible(false);
	}

	private void initList() {
		setupTitleBar();
		listView = (ListView) view.findViewById(R.id.product_game_lv);

		// With no PC games the method returns before an adapter is set, leaving the list empty and
		// games null.
		int count = GameApp.getLiveRoomManager(null).countByType(LiveRoomManager.GameType.EnGameType_Pc);
		if (count == 0) {
			return ;
		}

		// setGames receives the array already sized to that count and fills it in place.
		games = new GameConfig[count];
		GameApp.getLiveRoomManager(null).setGames(LiveRoomManager.GameType.EnGameType_Pc, games);

		GameAdapter adapter = new GameAdapter();
		listView.setAdapter(adapter);

	}

	private void setupListeners() {
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode == 0) {
                    // The game code, not its title, is what the next screen sends as its game
                    // parameter.
                    SelectDetailForShouJinFgt frg = new SelectDetailForShouJinFgt(games[position].getCode());
					FragmentNavigator.navigate(SelectGameForShouJinFgt.this, frg, 0, false);
				} else {
					selectGame(games[position].getCode());
				}
			}
		});

		View btn = view.findViewById(R.id.publish_instrument_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format("%s/app_html/post_help.html", ApiClient.staticBaseUrl);
				ResponseUtil.openUrl(getActivity(), SelectGameForShouJinFgt.this, url);
			}
		});
	}

	/**
	 * A cached catalog opens the product tree at once; otherwise loading is shown and putTradeInfo
	 * loads it, reporting back through onResult with the same game code.
	 */
	private void selectGame(String gameName) {
		LiveRoomManager mgr = GameApp.getLiveRoomManager(null);
		HomeCatalog catalog = mgr.getProductPost(gameName);
		if (catalog == null) {
			showLoading(true, false);
			mgr.putTradeInfo(gameName, this);
		} else {
			openPublishProducts(gameName);
		}
	}

	@Override
	public void onResult(String gameName, boolean bSuccess) {
		// Loading is cleared first, whether or not the load succeeded.
		showLoading(false, false);

		if (bSuccess == false) {
			ToastUtil.show(getActivity(), "数据出错了");
		} else {
			openPublishProducts(gameName);
		}
	}

	/**
	 * Precondition: a catalog must exist for gameName, because getRoot is called without a null
	 * check; both callers reach this only after the catalog was found or its load reported
	 * success.
	 */
	public void openPublishProducts(String gameName) {
		HomeCatalog catalog = GameApp.getLiveRoomManager(null).getProductPost(gameName);
		SelectPublishProductFgt frg = new SelectPublishProductFgt();
		// The catalog's root becomes the parent item whose groups the next screen lists.
		frg.setGroup(catalog.getRoot());
		FragmentNavigator.navigate(this, frg, 0, false);
	}


	/**
	 * Each row shows the logo of games[position], loaded through ImageLoader2, and its title.
	 */
	private class GameAdapter extends BaseAdapter {


		public GameAdapter() {
		}

		@Override
		public int getCount() {
			return games != null ? games.length : 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private View createItemView(int position) {
			Context context = SelectGameForShouJinFgt.this.getActivity();
			return LayoutInflater.from(context).inflate(R.layout.listview_common_one_item, null);
		}

		public void bindView(View view, int position) {

			ImageView img = null;
			img = (ImageView) view.findViewById(R.id.game_image);
            ImageLoader2.display(games[position].logoUrl, img, true);
			img.setVisibility(View.VISIBLE);


			TextView tv = null;
			tv = (TextView) view.findViewById(R.id.lv_item_title);
			tv.setText(games[position].title);

		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			if (view == null) {
				view = createItemView(position);
			}

			bindView(view, position);

			return view;
		}
	}
}
