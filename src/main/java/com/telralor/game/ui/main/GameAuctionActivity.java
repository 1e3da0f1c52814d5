/*
 * Shows one game's auction page: it reads a game tag from the launching intent, looks up that
 * game's config and product catalog, and builds a tip-image gallery above a grid of sale items for
 * each catalog group. Tapping an item reports the click and opens its detail screen. A
 * service-type item tapped while logged out is parked in pendingItem and pendingPosition, login is
 * started, and onActivityResult replays the click after a successful login. The gallery's
 * auto-advance timer is created only for two or more tip images and is stopped in onDestroy.
 */
package com.telralor.game.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.report.ReportTracker;
import com.telralor.game.roots.NoTitlebarActivityRoot;
import com.telralor.game.ui.adapter.AuctionGridAdapter;
import com.telralor.game.ui.adapter.AuctionGridAdapter.AuctionItem;
import com.telralor.game.ui.common.gallery.GalleryView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.personalshop.RecommendShopFragment;
import com.telralor.game.util.AutoScroller;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GameAuctionActivity extends NoTitlebarActivityRoot  {
	private static final Logger LOGGER = Logger.getLogger(GameAuctionActivity.class);
	/**
	 * Intent extra holding the game tag. Every config and catalog lookup in this activity is keyed
	 * by the value read from it.
	 */
	public static final String GAME_TAG_EXTRA = "SelectGameTag";

	/* tabs of page*/
	public static final int TAB_AUCTION = 0;
	public static final int TAB_GOLDEN_TEAM = 1;

	/**
	 * getStringExtra returns null when the extra is absent, so this default does not survive a
	 * launch without the extra.
	 */
	private String gameTag = "";

	View rootView;
	GalleryView tipGallery;
	/**
	 * Stays null unless the gallery has at least two images; onDestroy checks for that.
	 */
	AutoScroller autoScroller;

	@Override
	protected Fragment createFragment() {
		return null;
	}

	public GameAuctionActivity() {
		super(LOGGER);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		// The tag must be read first, because setupTipGallery and buildAuctionGrid both look up
		// data by it.
		gameTag = this.getIntent().getStringExtra(GAME_TAG_EXTRA);
		// Inflated without a parent and attached by setContentView only after the gallery and the
		// grid have been filled in.
		rootView = LayoutInflater.from(this).inflate(R.layout.game, null);

		setupTipGallery();

		ViewGroup container = (ViewGroup) rootView.findViewById(R.id.game_auction_container);
		container.addView(buildAuctionGrid());
		setContentView(rootView);

		// title bar
		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);
		// Built after setContentView, once the inflated layout is the activity's content.
		TitleBar tb = new TitleBar(this);
		tb.setTitle(gameConfig.title);
		tb.showBackButton();
	}

	/**
	 * With a null or empty image list the gallery is hidden and nothing else is set up. Otherwise
	 * it is shown with a click listener that does nothing, so taps on tip pages have no effect.
	 */
	private void setupTipGallery() {
		this.tipGallery = (GalleryView)rootView.findViewById(R.id.game_tip_gallery);

		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);
		if (gameConfig.tipImages == null || gameConfig.tipImages.size() <= 0) {
			this.tipGallery.setVisibility(View.GONE);
			return;
		}

		this.tipGallery.setVisibility(View.VISIBLE);
		this.tipGallery.setImages(gameConfig.tipImages, new GalleryView.GalleryListener(){
			@Override
			public void onPageClick(int position) {
			}
		});
		tipGallery.show();

		// A single image has nothing to rotate to. For example, three images start the timer and
		// one image does not.
		if (gameConfig.tipImages.size() > 1) {
			startGalleryAutoPlay();
		}
	}

	private void startGalleryAutoPlay() {
		// The null check means repeated calls create at most one scroller.
		if (autoScroller == null) {
			AutoScroller.TickListener tickListener = new AutoScroller.TickListener() {
				@Override
				public void onTick(int id) {
					tipGallery.showNext();
				}
			};
			autoScroller = new AutoScroller(tickListener);
			// Timer id 1 is the id that onDestroy passes to stop.
			autoScroller.start(1, 10000, 10000);
		}
	}

	/**
	 * For each catalog group this fills a group slot in the inflated layout: a title and subtitle
	 * (or a recommend-shop link), and a four-column grid of the group's items. When the catalog
	 * has no groups, the bare layout is returned untouched.
	 */
	private View buildAuctionGrid() {
		View groupView = CategoryViewIds.inflateGroupView(LayoutInflater.from(this));
		SaleItem rootCategory = GameApp.getLiveRoomManager(null).getProductPost(gameTag).getRoot();
		int count = rootCategory.getGroupCount();
		if (count == 0) {
			return groupView;
		}

		// The value returned by hideUnusedGroups replaces the catalog count and bounds the loop
		// below.
		count = CategoryViewIds.hideUnusedGroups(groupView, count);
		for (int i = 0; i < count; ++i) {
			ArrayList<AuctionItem> list = new ArrayList<AuctionGridAdapter.AuctionItem>();
			final ItemGroup saleGroup = rootCategory.getGroup(i);
			// An empty title hides the group's title container and skips all subtitle setup for
			// that group.
			if (saleGroup.title.equals("")) {
				CategoryViewIds.findTitleContainer(groupView, i).setVisibility(View.GONE);
			}
			else {
				CategoryViewIds.findTitle(groupView, i).setText(saleGroup.title);
				TextView subtitle = CategoryViewIds.findSubtitle(groupView, i);
				subtitle.setText(saleGroup.subtitle);

				if (this.isRecommendShopVisible(saleGroup) == false) {
					subtitle.setText(saleGroup.subtitle);
				}
				else {
					// When the recommend-shop check passes, the subtitle becomes an underlined
					// light-blue link that opens the shop list for this group.
					subtitle.setText(Html.fromHtml("<u> 推荐商铺 </u>"));
					subtitle.setTextColor(getResources().getColor(R.color.lightblue));
					subtitle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openRecommendShop(saleGroup);
						}
					});
				}
			}

			int itemCount = saleGroup.getItemCount();
			for (int j = 0; j < itemCount; ++j) {
				SaleItem saleItem = saleGroup.getItem(j);
				AuctionItem item = new AuctionItem();
				item.title = saleItem.title;
				item.imageUrl = saleItem.imageUrl;
				// The tag keeps the source SaleItem so that onAuctionItemClicked can cast it back.
				item.setTag(saleItem);
				list.add(item);
			}

			final GridView gridView = CategoryViewIds.findGridView(groupView, i);
			// A final copy, so each listener keeps the index of its own iteration.
			final int groupIndex = i;
			int columnCount = 4;
			// The grid and the adapter are given the same column count so that they agree on the
			// layout.
			gridView.setNumColumns(columnCount);
			final AuctionGridAdapter adapter = new AuctionGridAdapter(this, list, ImageView.ScaleType.CENTER_INSIDE);
			gridView.setAdapter(adapter);
			adapter.setColumnCount(columnCount);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AuctionGridAdapter.AuctionItem item = adapter.getItemAt(position);
					// Clicks on positions where the adapter yields no item are ignored.
					if (item != null) {
						onAuctionItemClicked(groupIndex, item);
					}
				}
			});
		}
		return groupView;
	}

	/**
	 * Decided by the group's first item only. An empty group gives false, and a price-type first
	 * item gives false. Otherwise the game config decides from that item's sale type.
	 */
	private boolean isRecommendShopVisible(ItemGroup saleGroup) {
		if (saleGroup.getItemCount() == 0) {
			return false;
		}

		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);
		SaleItem saleItem = saleGroup.getItem(0);
		if (saleItem.isTypePrice()) {
			return false;
		}

		return gameConfig.isRecommendShop(saleItem.saleType);
	}

	private void openRecommendShop(ItemGroup saleGroup) {
		if (saleGroup.getItemCount() == 0) {
			return;
		}
		Intent intent = CommonFragmentActivity.createIntent(this, RecommendShopFragment.class.getName());
		intent.putExtra("game", gameTag);
		SaleItem saleItem = saleGroup.getItem(0);
		// The sale type is sent as its enum ordinal under the key "auctionType", along with the
		// game tag.
		intent.putExtra("auctionType", saleItem.saleType.ordinal());
		startActivity(intent);
	}

	private AuctionItem pendingItem;
	/**
	 * Holds the group index of the parked click, not a grid position.
	 */
	private int pendingPosition;

	/**
	 * A replayed click comes back through this method, so the login state is checked again before
	 * the detail screen opens.
	 */
	private void onAuctionItemClicked(int groupIndex, AuctionItem item) {
		// show login if item type is service
		SaleItem saleItem = (SaleItem) item.getTag();
		if (saleItem.isTypeService() && GameApp.getLoginManager(null).isLoggedIn() == false) {
			requestLoginForItem(groupIndex, item);
		}
		else {
			ReportTracker.reportCategoryClick(saleItem.gameName, saleItem.categoryName, saleItem.title);
			openItemDetail(saleItem);
		}
	}

	private void openItemDetail(SaleItem saleItem) {
		Intent intent = new Intent();
		intent.putExtra("auction_GameTag", saleItem.gameName);
		// The item's categoryId travels under the key "auction_ItemCode".
		intent.putExtra("auction_ItemCode", saleItem.categoryId);
		intent.setClass(this, CategoryItemDetailActivity.class);
		startActivity(intent);
	}

	private void requestLoginForItem(int groupIndex, AuctionItem item) {
		this.pendingPosition = groupIndex;
		this.pendingItem = item;
		// The outcome arrives in onActivityResult under LoginActivity.REQUEST_CODE_LOGIN.
		LoginActivity.startLogin(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A successful login replays the parked click. Any other result drops it, because
		// pendingItem is cleared in every case.
		case LoginActivity.REQUEST_CODE_LOGIN:
			if (resultCode == LoginActivity.RESULT_LOGIN && this.pendingItem != null) {
				onAuctionItemClicked(this.pendingPosition, this.pendingItem);
			}
			this.pendingItem = null;
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops timer 1, the timer started by startGalleryAutoPlay.
		if (autoScroller != null) {
			autoScroller.stop(1);
		}
		super.onDestroy();
	}

	/**
	 * Builds pager pages on demand. Page 0 is a fresh auction grid from buildAuctionGrid, and page
	 * 1 is a placeholder text view. getCount reports a single page.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		public Object instantiateItem(ViewGroup container, int position) {
			Object viewOrNull = null;
			switch (position) {
			case TAB_AUCTION:
				{
					View auctionView = buildAuctionGrid();
					container.addView(auctionView);
					viewOrNull = auctionView;
				}
				break;
			case TAB_GOLDEN_TEAM:
				{
					TextView emptyTextView = new TextView(GameAuctionActivity.this);
					emptyTextView.setText("TODO");
					container.addView(emptyTextView);
					viewOrNull = emptyTextView;
				}
				break;
			default:
				// Unknown positions fall through to the PagerAdapter default, which throws
				// UnsupportedOperationException.
				viewOrNull = super.instantiateItem(container, position);
				break;
			}
			return viewOrNull;
		}

		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, so identity comparison matches a page to its view.
			return view == (View) object;
		}

		public int getCount() {
			return 1;
		}

		public CharSequence getPageTitle(int i) {
			CharSequence title = null;
			switch (i) {
			case 0:
				title = getString(R.string.auction);
				break;
			case 1:
				title = getString(R.string.goldenteam);
				break;
			default:
				// For other indexes, the PagerAdapter default returns null.
				title = super.getPageTitle(i);
				break;
			}
			return title;
		}
	}

}
