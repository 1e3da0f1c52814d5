/*
 * Lets the user pick a PC game before joining its bids, and shows the user's available deposit,
 * credit deposit, avatar and nickname. createView builds the views and the game list, connects the
 * item and recharge handlers, then requests the balance through a BalanceRequest whose callback
 * fills the two deposit texts. Picking a game opens OtherBidsFrag with the root of that game's
 * HomeCatalog. When the catalog is not cached, it is first fetched through putTradeInfo with this
 * fragment as listener, and onResult then opens the page or shows a toast.
 */
package com.telralor.game.ui.main.bid;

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
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.order.PayOrder.RechargeTarget;
import com.telralor.game.master.live.LiveRoomManager.GameType;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.balance.RechargeMonenyFgt;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

public class SelectGameForJoinBidFrag extends  FragmentRoot implements HomeDataManager.DataListener{

    View rootView;
	ListView gameList;
	/**
	 * Filled in initViews from the live room manager; it stays null when there are no PC games,
	 * which gives the list a count of 0.
	 */
	private GameConfig[ ] games;

    /**
     * Created on the first loadGames call and reused, so later refreshes send the same request
     * again.
     */
    private BalanceRequest gameManager;

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_game_for_join_bid, container, false);
		initViews();
		setupListeners();

        loadGames(true);

		return rootView;
	}

    private void loadGames(boolean showDialog) {
        // showDialog only controls the loading indicator; the request is sent either way.
        if (showDialog) {
            showLoading(true, false);
        }
        if (gameManager == null) {
            gameManager = new BalanceRequest();
            gameManager.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    // Passes the fragment's own active state to the request.
                    return SelectGameForJoinBidFrag.this.isActive();
                }

                @Override
                public void onCallback(Object args, String message, boolean bOK) {
                    showBalance(bOK);
                }
            });
        }
        gameManager.send();
    }


    private void showBalance(boolean bOK) {
        // Returns early when the fragment is no longer active, leaving the indicator and texts as
        // they were.
        if (!isActive()) {
            return;
        }
        showLoading(false, false);

        String depositText = "";
        String creditText = "";
        // Values are taken from the response only when bOK is true; a missing key reads as "0".
        // Both amounts go through MoneyUtil.formatMoneyText.
        if (bOK) {
            BalanceRequest.BalanceInfo info = gameManager.getBalanceInfo();
            depositText = info.getOrDefault("available_deposit", "0");
            creditText = info.getOrDefault("available_credit_deposit", "0");
        }

        ((TextView) rootView.findViewById(R.id.personal_available_deposit)).setText("\u53ef\u7528\u5546\u54c1\u4fdd\u8bc1\u91d1: " + MoneyUtil.formatMoneyText(depositText, true));
        ((TextView) rootView.findViewById(R.id.personal_available_credit_deposit)).setText(MoneyUtil.formatMoneyText(creditText, true));
    }



    @Override
    public void onRefresh(int index) {
        setupTitleBar();

        // Only index 0 reloads the balance, without the indicator; other indexes just rebuild the
        // title bar.
        if (index == 0) {
            loadGames(false);
        }
    }

	private void setupTitleBar() {
		TitleBar bar = new TitleBar(getActivity());
		bar.setTitle("\u9009\u62e9\u6e38\u620f");
		// The left icon finishes the whole host activity with RESULT_CANCELED, rather than
		// stepping back one fragment.
		bar.setLeftIcon(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// back to previous page
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}

		});
		bar.setRightVisible(false);
	}

	private void initViews() {
        setupTitleBar();
		gameList = (ListView) rootView.findViewById(R.id.product_game_lv);

        // With no PC games, the early return below also skips the adapter, the avatar and the
        // nickname.
        int gameCount = GameApp.getLiveRoomManager(null).countByType(GameType.EnGameType_Pc);
        if (gameCount == 0) {
            return;
        }
        // The array is sized from the count first; setGames then fills it, and its order sets the
        // row order.
        games = new GameConfig[gameCount];
        GameApp.getLiveRoomManager(null).setGames(GameType.EnGameType_Pc, games);
        GameListAdapter gameListAdapter = new GameListAdapter();
        gameList.setAdapter(gameListAdapter);


        ImageView avatarView = (ImageView)rootView.findViewById(R.id.personal_login_avatar);
        // The avatar is a drawable looked up by the name stored in the user's headImage.
        int resId = DeviceUtil.getResourceId(getActivity(), "drawable", GameApp.getAccountManager(getActivity()).getUserInfo().headImage);
        avatarView.setImageResource(resId);

        TextView nickNameView = (TextView)rootView.findViewById(R.id.personal_nickname);
        String nickName = GameApp.getAccountManager(getActivity()).getUserInfo().getNickname();
        if (nickName.isEmpty()) {
            nickNameView.setText("");
        } else {
            nickNameView.setText(nickName);
        }

	}

	private void setupListeners() {
		gameList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows map one to one onto games, so the position indexes the array directly.
				onGameSelected(games[position].getCode());
			}
		});

        // 商品保证金充值列表入口
        View rechargeBtn = rootView.findViewById(R.id.recharge_btn);
        rechargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recharge page aimed at the commodity deposit; the balance is reloaded
                // only through onRefresh(0).
                RechargeMonenyFgt fgt = new RechargeMonenyFgt();
                fgt.setTarget(RechargeTarget.ENRechargeTarget_CommodityDeposit);
                FragmentNavigator.navigate(SelectGameForJoinBidFrag.this, fgt, 0, false);
            }
        });
	}

    private void onGameSelected(String selGameCode){
        // A cached catalog opens the bid page at once; otherwise the indicator is shown until
        // onResult arrives.
        HomeCatalog gameCatalog = GameApp.getLiveRoomManager(null).getProductPost(selGameCode);
        if (gameCatalog == null) {
            showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(selGameCode, this);
        }
        else {
            openJoinBid(selGameCode);
        }
    }
    @Override
    public void onResult(String gameCode, boolean succ) {
        showLoading(false, false);
        // On failure, a fixed toast is shown and the user stays on this page.
        if (! succ) {
            ToastUtil.show(getActivity(), "\u6570\u636e\u51fa\u9519\u4e86");
        }
        else {
            openJoinBid(gameCode);
        }
    }
    public void openJoinBid(String gameCode) {
        // Called only once the catalog is cached or has just loaded; its root becomes the sale
        // item that OtherBidsFrag uses for its bid list and quotes.
        HomeCatalog gameCatalog = GameApp.getLiveRoomManager(null).getProductPost(gameCode);
        OtherBidsFrag fragment = new OtherBidsFrag();
        fragment.setData(gameCatalog.getRoot());
        FragmentNavigator.navigate(this, fragment, 0, false);
    }

	private class GameListAdapter extends  BaseAdapter {
		public GameListAdapter() {
		}

		@Override
		public int getCount() {
			// Gives 0 while games is null, so the list stays empty when there are no PC games.
			return games == null ? 0 : games.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


        private View createItemView(int position) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View v = inflater.inflate(R.layout.listview_common_one_item, null);

            return v;
        }

        public void bindItem(View view, int groupPosition) {
            ImageView imageView = ((ImageView)view.findViewById(R.id.game_image));

            String logoUrl = games[groupPosition].logoUrl;

            // The logo is loaded through ImageLoader2 from the game's logoUrl, and the image view
            // is made visible on every bind.
            ImageLoader2.display(logoUrl, imageView, true);
            imageView.setVisibility(View.VISIBLE);

            TextView textView = ((TextView)view.findViewById(R.id.lv_item_title));
            textView.setText( games[groupPosition].title);
        }

        @Override
        public View getView(int groupPosition, View convertView,
                            ViewGroup parent) {

            // A recycled row is reused and rebound with the logo and title for this position.
            if(convertView==null){
                convertView = createItemView(groupPosition);
            }

            bindItem(convertView, groupPosition);
            return convertView;
        }

    }
}
