/*
 * Reads a game name and sale type from the hosting activity's intent, asks RecommendedSellers for
 * sellers matching them, and shows the result as a grid of tiles. Tapping a tile opens
 * PersonalShopFragment for that seller. A loading overlay covers the page from the request until
 * the callback arrives. The title bar's right icon reruns the same request, and the shops field
 * holds the latest list.
 */
package com.telralor.game.ui.personalshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.master.seller.RecommendedSellers;
import com.telralor.game.master.seller.RecommendedSellers.SellerListCallback;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.adapter.GameGridAdapter;
import com.telralor.game.ui.adapter.GameGridAdapter.GameItem;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

public class RecommendShopFragment extends FragmentRoot {
	View rootView;

	String gameName;
	SaleType tradeType;
	public static final String EXTRA_GAME = "game";
	public static final String EXTRA_AUCTION_TYPE = "auctionType";

	ArrayList<LocalSellerInfo> shops;

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setTradeType(SaleType type) {
		this.tradeType = type;
	}

	@Override
	protected View createView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Inflated without a parent; the extras below must be read before loadShops, which sends
		// gameName and tradeType.
		rootView = inflater.inflate(R.layout.recommendshop_fgt, null);

		Intent intent = this.getActivity().getIntent();
		setGameName(intent.getStringExtra(EXTRA_GAME));
		// A missing auction type extra falls back to code 0 for SaleType.fromCode; a missing game
		// extra leaves gameName null.
		setTradeType(SaleType.fromCode(intent.getIntExtra(EXTRA_AUCTION_TYPE, 0)));
		
		initTitleBar();

		initData();

		initListeners();

		loadShops();

		return rootView;
	}

	private void initTitleBar() {
		TitleBar tb = new TitleBar(this.getActivity());
		tb.setTitle("推荐商铺");
		tb.showBackButton();
		// The right icon reloads with the current gameName and tradeType, which are never changed
		// after createView.
		tb.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

	private void reload() {
		loadShops();
	}

	private void initListeners() {
	}

	private void initData() {

	}

	/**
	 * A refresh only rebuilds the title bar; the shop list is not fetched again.
	 */
	@Override
	public void onRefresh(int nCurrentCtrlIndex) {
		initTitleBar();
	}

	private void loadShops() {
		this.showLoading(true, false);
		RecommendedSellers.getInstance().loadSellers(this.gameName, this.tradeType, new SellerListCallback() {

			@Override
			public boolean isActive() {
				return RecommendShopFragment.this.isActive();
			}

			@Override
			public void onResult(boolean success, ArrayList<LocalSellerInfo> sellers) {
				// The overlay is hidden on success and failure alike, before the grid or the error
				// panel is shown.
				RecommendShopFragment.this.showLoading(false, false);
				showShops(success, sellers);
			}
		});
	}

	/**
	 * The success flag is not consulted: a null list and an empty list both give count 0, hiding
	 * the grid and showing the error panel, e.g. a failed request that returns null.
	 */
	private void showShops(boolean success, ArrayList<LocalSellerInfo> sellers) {
		shops = sellers;

		int count = (sellers == null ? 0 : sellers.size());
		this.rootView.findViewById(R.id.gridview).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
		this.rootView.findViewById(R.id.data_error_info_ll).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		if (count == 0) {
			return;
		}

		ArrayList<GameItem> gameItems = new ArrayList<GameItem>();

		for (int i = 0; i < sellers.size(); i++) {
			LocalSellerInfo seller = sellers.get(i);

			// Each seller becomes a tile titled with its webName, all sharing the "personal_shop"
			// image key, and tagged with the seller so a click can recover it.
			GameItem item = new GameItem();
			item.title = seller.webName;
			item.imagePath = "personal_shop";
			item.setTag(seller);
			gameItems.add(item);
		}

		final GameGridAdapter adapter = new GameGridAdapter(getActivity(), gameItems);
		GridView gridview = (GridView) this.rootView.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps back through the adapter to the tile, whose tag is the seller
				// built above.
				GameItem item = adapter.getItemAt(position);
				LocalSellerInfo seller = (LocalSellerInfo) item.getTag();
				openPersonalShop(seller);
			}
		});

		gridview.setAdapter(adapter);
	}

	private void openPersonalShop(LocalSellerInfo seller) {
		// The shop page gets the game this page was opened for plus the chosen seller.
		PersonalShopFragment fgt = new PersonalShopFragment();
		fgt.setSelectedGame(this.gameName);
		fgt.setSeller(seller);
		FragmentNavigator.navigate(this, fgt, 0, false);
	}
}
