/*
 * A form for building promotion purchase QR codes from three auto-complete pickers: game, category
 * and seller. The game list comes from the live-room manager's PC games. Selecting a game reloads
 * that game's categories, either from the cached catalog or after asking the manager to fetch it.
 * The button checks that a game and a category are chosen, then opens PromotionQRCodeCreatorFrag
 * with the chosen values as parameters. Each label list and its code list are kept parallel by
 * index, so a spinner position maps straight to the value sent.
 */
package com.telralor.game.ui.promotioner;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

/*****************************************************
 * 推广收入二维码创建.
 *
 ****************************************************/
public class PromotionBuySettingFrag  extends FragmentRoot {

    View rootView;

    SuperAutoComplete gameSpinner;
    SuperAutoComplete categorySpinner;
    SuperAutoComplete sellerSpinner;

    /**
     * gameLabels are shown in the spinner and gameCodes at the same index give the game code. Both
     * are only appended to, by loadGames.
     */
    ArrayList<String> gameLabels = new ArrayList<String>();
    ArrayList<String> gameCodes = new ArrayList<String>();
    /**
     * Filled together in bindGameData: categoryCodes holds item titles shown in the spinner, and
     * categoryLabels holds category names. The name at the selected index becomes categoryName.
     */
    ArrayList<String> categoryLabels = new ArrayList<String>();
    ArrayList<String> categoryCodes = new ArrayList<String>();

    /**
     * Game code of the current selection. It stays null when no PC game exists, and that blocks
     * both category loading and QR creation.
     */
    String gameName;
    String categoryName;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.promotion_buy_setting, null);

        // initViews fills the spinners, so it must run before setListeners and after the layout is
        // inflated.
        this.initLoading();
        this.initViews();
        this.setListeners();

        return this.rootView;
    }

    private void setListeners() {
        this.gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes gameCodes, which is filled in the same order as the labels in
                // the spinner.
                PromotionBuySettingFrag.this.gameName = PromotionBuySettingFrag.this.gameCodes.get(position);
                // Changing the game clears categoryName and reloads the categories, so a category
                // from the previous game is never sent.
                PromotionBuySettingFrag.this.loadCategories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the category name from categoryLabels, not the title shown in the
                // spinner.
                PromotionBuySettingFrag.this.categoryName = PromotionBuySettingFrag.this.categoryLabels.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.rootView.findViewById(R.id.qrcode_create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromotionBuySettingFrag.this.createQrCode();
            }
        });
    }

    private void initLoading() {

        TitleBar titleBar = new TitleBar(PromotionBuySettingFrag.this.getActivity());
        titleBar.setTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        this.gameSpinner = (SuperAutoComplete)this.rootView.findViewById(R.id.game);
        this.categorySpinner = (SuperAutoComplete)this.rootView.findViewById(R.id.category);
        this.sellerSpinner = (SuperAutoComplete)this.rootView.findViewById(R.id.seller);

        // The seller picker gets a fixed two-entry list, and removing its key listener leaves
        // selection as the only way to change it.
        String items[] = new String[]{"", ""};
        this.sellerSpinner.setStringItems(items, null);
        this.sellerSpinner.clearKeyListener();
        this.sellerSpinner.selectItem(0);

        // loadGames sets gameName to the first game before loadCategories runs, so the first
        // game's categories load straight away.
        this.loadGames();
        this.loadCategories();
    }

    private void loadGames() {

        LiveRoomManager roomManager = GameApp.getLiveRoomManager(null);
        int number = roomManager.countByType(LiveRoomManager.GameType.EnGameType_Pc);
        // With no PC games, the game spinner stays empty and gameName stays null.
        if (number == 0) {
            return;
        }

        // An array sized to the game count is handed to the manager before games are read back by
        // index.
        GameConfig[] gameConfigs = new GameConfig[number];
        roomManager.setGames(LiveRoomManager.GameType.EnGameType_Pc, gameConfigs);

        for (int i = 0; i < number; i++) {

            GameConfig gameConfig = roomManager.findGameByIndex(LiveRoomManager.GameType.EnGameType_Pc, i);

            this.gameLabels.add(gameConfig.title);
            this.gameCodes.add(gameConfig.getCode());

        }

        this.gameSpinner.clearKeyListener();
        this.gameSpinner.setListItems(this.gameLabels, null);
        this.gameSpinner.selectItem(0);

        // Selects the first game as the default, matching selectItem(0) above.
        this.gameName = this.gameCodes.get(0);
    }

    @Override
    public void onRefresh(int state) {
        if (state == 0) {
            // Moves focus onto the no_focus view, so none of the auto-complete fields keeps it
            // after a refresh.
            View v = this.rootView.findViewById(R.id.no_focus);
            v.requestFocus();

            initLoading();
        }
    }

    /* 装载对应游戏的收益途径 */
    private void loadCategories() {

        // Guard for the no-games case: with no game code there is no catalog to look up.
        if (PromotionBuySettingFrag.this.gameName == null ||PromotionBuySettingFrag.this.gameName.length() == 0) {
            return ;
        }

        this.categoryLabels.clear();
        this.categoryCodes.clear();
        // Pushes the just-cleared list into the spinner and clears its text, so stale entries are
        // gone while the new ones load.
        this.categorySpinner.setListItems(this.categoryCodes, null);
        this.categorySpinner.setText("");
        this.categoryName = null;

        HomeCatalog productPost = GameApp.getLiveRoomManager(null).getProductPost(this.gameName);
        if (productPost == null) {

            this.showLoading(true, false);
            // The catalog is not cached yet, so the manager is asked to fetch it. The result is
            // read back in bindGameData.
            GameApp.getLiveRoomManager(null).putTradeInfo(this.gameName, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return PromotionBuySettingFrag.this.isActive();
                }

                @Override
                public void onResult(String strError, boolean status) {
                    showLoading(false, false);

                    // The status is ignored; bindGameData looks the catalog up again and disables
                    // the button if it is still missing.
                    bindGameData(null);
                }
            });

            return;
        }

        this.bindGameData(productPost);
    }

    private void bindGameData(HomeCatalog productPost) {
        if (productPost == null) {
            productPost = GameApp.getLiveRoomManager(null).getProductPost(this.gameName);
        }

        if (productPost == null) {
            // Without a catalog no QR code can be made, so the button stays disabled until a later
            // load succeeds.
            this.rootView.findViewById(R.id.qrcode_create_btn).setEnabled(false);
            return;
        }

        this.rootView.findViewById(R.id.qrcode_create_btn).setEnabled(true);

        SaleItem root = productPost.getRoot();
        int number = root.getGroupCount();
        if (number == 0) {
            return;
        }

        for (int i = 0; i < number; i++) {
            ItemGroup group = root.getGroup(i);

            int _number = group.getItemCount();
            for (int j = 0; j < _number; j++) {
                SaleItem item = group.getItem(j);
                // Service and character items are left out; only the other item types become
                // categories.
                if (item.isTypeService() || item.isTypeCharacter()) {
                    continue;
                }

                this.categoryCodes.add(item.title);
                this.categoryLabels.add(item.categoryName);
            }
        }

        // When every item is filtered out, the spinner stays empty and categoryName stays null
        // from loadCategories, so createQrCode shows the no-channel toast.
        if (this.categoryCodes.size() != 0) {
            this.categorySpinner.clearKeyListener();
            this.categorySpinner.setListItems(this.categoryCodes, null);

            this.categorySpinner.selectItem(0);
            this.categoryName = this.categoryLabels.get(0);
        }
    }

    /* 创建二维码 */
    private void createQrCode() {

        // Checks the game first, then the category, and shows a toast for whichever is missing
        // first.
        if (this.gameName != null && this.gameName.length() != 0) {

            if (this.categoryName != null &&this.categoryName.length() != 0) {

                String sellerUuid = "";
                // The account's uuid is sent as seller_uuid only when the seller field's text is
                // empty; otherwise seller_uuid is sent as "".
                if (this.sellerSpinner.getText().toString().equals("") == true) {
                    sellerUuid = GameApp.getAccountManager(null).getUserInfo().getUuid();
                }

                String uuid = GameApp.getAccountManager(null).getUserInfo().userId;

                PromotionQRCodeCreatorFrag fgt = new PromotionQRCodeCreatorFrag();
                // The user id, not the uuid read above, is what identifies the QR creator here.
                fgt.setTypeAndId(2, uuid);
                ParamList params = new ParamList();
                params.addParam("game", this.gameName);
                params.addParam("category", this.categoryName);
                params.addParam("seller_uuid", sellerUuid);

                fgt.setBuyData(params);

                FragmentNavigator.navigate(this, fgt, 0, false);

            }
            else {
                ToastUtil.show(this.getContext(), "没有选择频道");
            }
        }
        else {
            ToastUtil.show(this.getContext(), "没有选择游戏");
        }
    }

}
