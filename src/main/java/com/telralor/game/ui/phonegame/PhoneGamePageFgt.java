/*
 * Shows the phone games known to LiveRoomManager in a four-column grid above a four-page
 * promotional gallery that an AutoScroller advances. The view is built once and cached in
 * rootView, so later createView calls return it unchanged. Tapping a game reports the click, then
 * either opens GameAuctionActivity at once or first loads trade info for that game behind a
 * loading overlay. Auto-play starts in initGallery and onRefresh and stops in onPause and
 * onDestroyView. The autoPlayTimer field is null whenever no timer is running, so a later start
 * can create a new one.
 */
package com.telralor.game.ui.phonegame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.report.ReportTracker;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.adapter.AuctionGridAdapter.AuctionItem;
import com.telralor.game.ui.common.gallery.GalleryView;
import com.telralor.game.ui.main.GameAuctionActivity;
import com.telralor.game.ui.tuiguang.LolFeeOnFgt;
import com.telralor.game.util.AutoScroller;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

public class PhoneGamePageFgt extends FragmentRoot {
    View rootView;
    GalleryView gallery;
    AutoScroller autoPlayTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        // Only the first call inflates and fills the page; loadPhoneGames runs before initGallery,
        // and a cached view is returned without rebuilding either.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.phonegame_page_fgt, null);
    
            loadPhoneGames();
            
            initGallery();
        }
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        // The timer must stop before the view goes away, because each tick calls showNext on the
        // gallery held by that view.
        stopAutoPlay();
        
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        // Pausing stops the gallery from advancing; onRefresh starts it again.
        stopAutoPlay();
    
        super.onPause();
    }
    
    private void loadPhoneGames() {
        LiveRoomManager lrm = GameApp.getLiveRoomManager(null);
        // With no phone games the method returns before any adapter or click listener is set on
        // the grid.
        int count = lrm.countByType(LiveRoomManager.GameType.EnGameType_Phone);
        if (count == 0) {
            return;
        }
        // The array is sized to the count and handed to setGames before its entries are read
        // below.
        GameConfig[] gameList = new GameConfig[count];
        lrm.setGames(LiveRoomManager.GameType.EnGameType_Phone, gameList);
        
        ArrayList<AuctionItem> gameItems = new ArrayList<AuctionItem>();
        // Each game becomes a grid item with its title and logo URL, tagged with its GameConfig so
        // a click can recover the game code.
        for (int i = 0; i < gameList.length; ++i) {
            AuctionItem item = new AuctionItem();
            item.title = gameList[i].title;
            item.imageUrl = gameList[i].logoUrl;
            item.setTag(gameList[i]);
            gameItems.add(item);
        }
        
        final PhoneGameGridAdapter adapter = new PhoneGameGridAdapter(getActivity(), gameItems);
        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setNumColumns(4);
        gridview.setAdapter(adapter);
    
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AuctionItem item = adapter.getGame(position);
                // getGame returns null for positions at or past the list end, so such clicks do
                // nothing.
                if (item != null) {
                    GameConfig config = (GameConfig) item.getTag();
                    enterGame(config.getCode());
                }
            }
        });
    }
    
    /**
     * The click is reported first. A sort index other than 1 means trade info is requested through
     * putTradeInfo before the activity opens; index 1 opens it directly with the given code.
     */
    private void enterGame(String gameCode) {
        System.currentTimeMillis();
        ReportTracker.reportGameClick(gameCode);
    
        if (GameApp.getLiveRoomManager(null).getSortIndex(gameCode) != 1) {
            
            this.showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(gameCode, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return PhoneGamePageFgt.this.isActive();
                }
                
                @Override
                public void onResult(String game, boolean success) {
                    
                    // The overlay is hidden whatever the outcome; a failure shows a toast and
                    // stays on this page, while success opens the game named by the callback's
                    // game argument.
                    PhoneGamePageFgt.this.showLoading(false, false);
                    if (!success) {
                        ToastUtil.show(PhoneGamePageFgt.this.getActivity(), "无法获取游戏数据");
                    } else {
                        startGameActivity(game);
                    }
                }
            });
        } else {
            startGameActivity(gameCode);
        }
    }
    
    /**
     * The game code travels to GameAuctionActivity under the "SelectGameTag" extra.
     */
    private void startGameActivity(String gameCode) {
        ResponseUtil.log("[dxy]gotoGame....begin, time = %d", System.currentTimeMillis());
        Intent intent = new Intent();
        intent.setClass(PhoneGamePageFgt.this.getActivity(), GameAuctionActivity.class);
        intent.putExtra("SelectGameTag", gameCode);
        this.startActivity(intent);
    }

    private void initGallery() {
        gallery =  (GalleryView) rootView.findViewById(R.id.conduct_gallery);
        // The gallery is given four image resource names rather than URLs.
        ArrayList<String> mBitmapList = new ArrayList<String>();
        mBitmapList.add("conduct_1");
        mBitmapList.add("conduct_2");
        mBitmapList.add("conduct_3");
        mBitmapList.add("conduct_4");
    
        gallery.setImages(mBitmapList, new GalleryView.GalleryListener() {
            @Override
            public void onPageClick(int nPageCur) {
                // Only the first page opens a screen, LolFeeOnFgt hosted in
                // CommonFragmentActivity; clicks on the other pages are ignored.
                if (nPageCur == 0) {
                    CommonFragmentActivity.startFragment(PhoneGamePageFgt.this.getActivity(), LolFeeOnFgt.class.getName());
                }
    
            }
        });
        gallery.show();
    
        startAutoPlay();
    }
    
    private void startAutoPlay() {
        // 启动自动播放计时器
        if (autoPlayTimer == null) {
            autoPlayTimer = new AutoScroller(new AutoScroller.TickListener() {
                
                @Override
                public void onTick(int id) {
                    gallery.showNext();
                }
            });
            // Timer id 1 here is the same id that stopAutoPlay passes to stop.
            autoPlayTimer.start(1, 10000, 10000);
        }
    }
    
    private void stopAutoPlay() {
        if (autoPlayTimer != null) {
            autoPlayTimer.stop(1);
        }
        // The field is cleared even when it was already null, so the next startAutoPlay always
        // builds a fresh timer.
        autoPlayTimer = null;
    }
    
    @Override
    public void onRefresh(int nCurrentCtrlIndex) {
        // Restarts the gallery after a pause has cleared the timer; it does nothing if a timer is
        // already running.
        startAutoPlay();
    }
    
    /**
     * Adapter over the AuctionItem list built in loadPhoneGames; the list is kept by reference.
     */
    public class PhoneGameGridAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<AuctionItem> items;
        
        public PhoneGameGridAdapter(Context context, ArrayList<AuctionItem> games) {
            this.context = context;
            this.items = games;
        }
    
        @Override
        public int getCount() {
            return items.size();
        }
    
        @Override
        public Object getItem(int position) {
            return getGame(position);
        }
        
        /**
         * Only the upper bound is checked; a position at or beyond size yields null instead of an
         * exception.
         */
        public AuctionItem getGame(int pos) {
            if (pos >= items.size()) {
                return null;
            }
            return items.get(pos);
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            // A recycled convertView is reused, and a new item layout is inflated only when none
            // is supplied.
            if (convertView == null) {
                itemView = (ViewGroup) LayoutInflater.from(context).inflate(
                        R.layout.phonegame_gridview_item, null);
            } else {
                itemView = (ViewGroup) convertView;
            }
            
            AuctionItem game = getGame(position);
            // A null game, which only a position past the list end can give, paints a white
            // placeholder cell.
            if (game == null) { // 占位
                itemView.setBackgroundColor(0xffffffff);
            } else {
                AuctionItem item = items.get(position);
                ImageView img = itemView.findViewById(R.id.phonegame_icon);
                // The icon is loaded from the game's logo URL through ImageLoader2, and the title
                // is set from the item's title.
                ImageLoader2.display(item.imageUrl, img, true);
                TextView title = itemView.findViewById(R.id.title);
                title.setText(item.title);
            }
    
            return itemView;
        }
    }
}
