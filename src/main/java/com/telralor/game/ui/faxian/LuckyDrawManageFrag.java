/*
 * Shows a screen where the user picks one of two lucky-draw types in mutually exclusive expandable
 * panels, then starts a draw for a chosen game. On creation it inflates the layout and builds the
 * title bar, panels and listeners. It then makes sure prize data in the shared PrizeDataManager
 * singleton is loaded, and either fills the game list or shows an error block. Confirming with the
 * credit panel expanded first asks the server whether a draw is allowed, then refreshes the
 * selected game if it has a resource URL, and finally navigates to LuckyDrawFragment. Panels must
 * exist before listeners are attached and before the list is filled.
 */
package com.telralor.game.ui.faxian;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.prize.PrizeDataManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckyDrawManageFrag extends FragmentRoot {
    RegisterDrawPanel registerPanel;
    CreditDrawPanel creditPanel;
    View rootView;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be set before initPanels, since the panels and all listeners look their
        // views up from it.
        rootView = inflater.inflate(R.layout.lucky_draw_manage, container, false);

        initTitleBar();
        initPanels();
        initListeners();
        // Loading comes last because showGameList fills creditPanel, which initPanels creates.
        loadPrizeData();

        return rootView;
    }

    private void loadPrizeData() {
        // When the manager reports status 1 the list is shown at once; any other status triggers a
        // load with a loading indicator.
        if (PrizeDataManager.getInstance().getStatus() == 1) {
            showGameList();
        } else {
            showLoading(true, false);

            PrizeDataManager.getInstance().load(new PrizeDataManager.PrizeCallback() {
                @Override
                public boolean isValid() {
                    // Ties the callback's validity to this fragment still being active.
                    return isActive();
                }

                @Override
                public void onResult(boolean isSuccess) {
                    // The success flag is ignored here; showGameList re-checks the manager's data
                    // and picks the list or the error block itself.
                    showLoading(false, false);
                    showGameList();
                }
            });
        }
    }

    private void showGameList() {
        // An expired prize set, or one with no registered games, hides the type selection and
        // shows the error block instead of a list.
        if (PrizeDataManager.getInstance().isExpired() || PrizeDataManager.getInstance().hasNoRegisterGames()) {
            showErrorInfo();
        } else {
            creditPanel.initGameList();
        }
    }

    private void showErrorInfo() {
        // 隐藏选择类型区域, 显示错误信息
        rootView.findViewById(R.id.select_luck_draw_ll).setVisibility(View.GONE);
        rootView.findViewById(R.id.error_info_ll).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh(int errorCode) {
        // Only the title bar is rebuilt on refresh; panel state and the game list stay as they
        // are.
        initTitleBar();
    }

    void initTitleBar() {
        // A new TitleBar is built from the activity on each call and reset before this screen's
        // title is applied.
        TitleBar titlebar = new TitleBar(getActivity());
        titlebar.reset();
        titlebar.setTitle("选择抽奖类型");
        titlebar.setRightVisible(false);
    }

    void initPanels() {
        creditPanel = new CreditDrawPanel(rootView);
        registerPanel = new RegisterDrawPanel(rootView);
    }

    private void initListeners() {
        // 监听类型选择扩展变化
        creditPanel.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object panel, boolean expanded) {
                // Only expanding reacts, collapsing the other panel so at most one is open;
                // collapsing a panel leaves the other unchanged.
                if (expanded) {
                    registerPanel.applyExpanded(false, false);
                }
            }
        });

        // 监听类型选择扩展变化
        registerPanel.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object panel, boolean expanded) {
                if (expanded) {
                    creditPanel.applyExpanded(false, false);
                }
            }
        });

        // 确定按钮
        rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the credit panel starts a draw; with just the register panel expanded the
                // button does nothing, and with neither expanded a toast asks for a choice.
                if (creditPanel.isExpanded()) {
                    startDraw(true);
                } else if (!registerPanel.isExpanded()) {
                    ToastUtil.show(getActivity(), "请选择一种类型");
                }
            }
        });

        // 游戏抽奖说明点击事件
        rootView.findViewById(R.id.luck_draw_instruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiClient.staticBaseUrl + "/app_html/prize.html";

                ResponseUtil.openUrl(getActivity(), LuckyDrawManageFrag.this, url);
            }
        });

        // 设置获得焦点
        rootView.findViewById(R.id.no_focus).requestFocus();

        // 默认展开充值赠送
        creditPanel.setExpanded(true);
    }

    /**
     * Works in two phases: true sends the server eligibility check and, on success, calls itself
     * with false to pick and open the game. The loading indicator shown in the first phase stays
     * up until one of the second phase's exit paths hides it.
     */
    private void startDraw(boolean isFromGameListServer) {
        if (isFromGameListServer) {
            showLoading(true, false);

            String url = String.format("%s/mall/index.php/Prize/is_can_lucky_prize", ApiClient.httpsBaseUrl);
            NetRequest request = new NetRequest(url, true, 0);
            request.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return LuckyDrawManageFrag.this.isActive();
                }

                @Override
                public void onCallback(Object tag, String response, boolean isSuccess) {
                    // msg starts empty so that a failure without a server message falls back to
                    // the generic text below.
                    String msg = "";
                    if (isSuccess) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // A parsed reply the server marks as failed supplies its msg field for
                            // the toast; unparsable JSON counts as a failure with the default
                            // text.
                            if (!ResponseUtil.isSuccess(responseObj, response)) {
                                msg = JsonUtil.getString(responseObj, "msg");
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            isSuccess = false;
                        }
                    }

                    if (!isSuccess) {
                        showLoading(false, false);
                        if (msg.length() == 0) {
                            msg = "当前无法抽奖";
                        }
                        ToastUtil.show(getActivity(), msg);
                    } else {
                        startDraw(false);
                    }
                }
            });
            request.send();
        } else {
            // Null when the field's text matches no listed game name, for example when the list
            // was empty.
            final PrizeDataManager.PrizeGame game = creditPanel.getSelectedGame();
            if (game == null) {
                showLoading(false, false);
                ToastUtil.show(getActivity(), "选择的游戏有误");
                return;
            }

            // A game with an empty resUrl opens straight away; any other goes through updateGame
            // first.
            if (game.resUrl.length() == 0) {
                showLoading(false, false);
                openLuckyDraw(game);
                return;
            }

            PrizeDataManager.getInstance().updateGame(game, new PrizeDataManager.PrizeCallback() {
                @Override
                public boolean isValid() {
                    return isActive();
                }

                @Override
                public void onResult(boolean isSuccess) {
                    // The draw screen opens whether or not the update succeeded.
                    showLoading(false, false);
                    openLuckyDraw(game);
                }
            });
        }
    }

    private void openLuckyDraw(PrizeDataManager.PrizeGame game) {
        LuckyDrawFragment drawFgt = new LuckyDrawFragment();
        drawFgt.setPrizeInfo(game);
        FragmentNavigator.navigate(this, drawFgt, 0, false);
    }


    /**
     * The register panel is set up with a header control but null for the third setup argument,
     * unlike the credit panel.
     */
    class RegisterDrawPanel extends ExpandablePanel {

        public RegisterDrawPanel(View root) {
            View panelView = root.findViewById(R.id.register_lucky_draw_panel);
            LinearLayout ctrlLL = (LinearLayout) panelView.findViewById(R.id.register_lucky_draw_ctrl_ll);
            super.setup(panelView, ctrlLL, null);
        }
    }

    class CreditDrawPanel extends ExpandablePanel {
        /**
         * items and itemNames are parallel: index i in both refers to the same game, which
         * getSelectedGame relies on.
         */
        ArrayList<PrizeDataManager.PrizeGame> items = new ArrayList<PrizeDataManager.PrizeGame>();
        ArrayList<String> itemNames = new ArrayList<String>();
        View panelView2;

        public CreditDrawPanel(View root) {
            panelView2 = root.findViewById(R.id.credit_lucky_draw_panel);
            LinearLayout ctrlLL = (LinearLayout) panelView2.findViewById(R.id.credit_lucky_draw_ctrl_ll);
            LinearLayout infoLL = (LinearLayout) panelView2.findViewById(R.id.credit_lucky_draw_info_ll);
            super.setup(panelView2, ctrlLL, infoLL);
        }

        /* 初始化游戏列表 */
        public void initGameList() {
            // Entries are appended to the existing lists, and expired games are skipped so they
            // can be neither listed nor selected.
            ArrayList<PrizeDataManager.PrizeGame> arrGames = PrizeDataManager.getInstance().getRegisterGames();
            int size = (arrGames == null ? 0 : arrGames.size());
            for (int i = 0; i < size; ++i) {
                PrizeDataManager.PrizeGame game = arrGames.get(i);
                if (PrizeDataManager.isGameExpired(game)) {
                    continue;
                }
                // The shown name is the result of resolveUrl applied to the game's game field.
                String gameName = GameApp.getLiveRoomManager(null).resolveUrl(game.game);
                itemNames.add(gameName);
                items.add(game);
            }

            SuperAutoComplete gameNameEdit = (SuperAutoComplete) panelView2.findViewById(R.id.role_game);
            gameNameEdit.setShowAllListAlways(true);
            if (itemNames.size() > 0) {
                gameNameEdit.setListItems(itemNames, null);
                // Removing the key listener blocks typing, so the text can only come from the
                // list; the first non-expired game is preselected. With no games the field keeps
                // its layout text.
                gameNameEdit.setKeyListener(null);
                gameNameEdit.setText(itemNames.get(0)); // 默认选中第一项
            }
        }

        /* 返回选中的游戏 */
        public PrizeDataManager.PrizeGame getSelectedGame() {
            SuperAutoComplete gameNameEdit = (SuperAutoComplete) panelView2.findViewById(R.id.role_game);
            String text = gameNameEdit.getText().toString();
            int size = itemNames.size();
            for (int i = 0; i < size; ++i) {
                // Exact name match by linear search; if two games resolve to the same name, the
                // first one is returned.
                if (itemNames.get(i).equals(text)) {
                    return items.get(i);
                }
            }

            return null;
        }
    }
}
