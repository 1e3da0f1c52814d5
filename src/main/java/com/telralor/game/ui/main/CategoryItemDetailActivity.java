/*
 * Opens the sale item named by the intent's game tag and item code, picks a content fragment from
 * that item's configuration, and shows it in R.id.content. If the item needs a matched server and
 * the account has no selected role and no role with a region for this game, it first opens a
 * server selection screen for a result. It retries once a region exists. Failing to find the item,
 * to build a fragment, or to support the game ends in a toast and finish.
 */
package com.telralor.game.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.main.CDKey.CDKeyFragment;
import com.telralor.game.ui.main.DDTaocan.DDTaocanListFragment;
import com.telralor.game.ui.main.JinTuan.JinTuanFgt;
import com.telralor.game.ui.main.PaoJieDan.MyAllPaoDanGoodsView;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.main.bid.BidTaskFragment;
import com.telralor.game.ui.main.golden.GoldenFragment;
import com.telralor.game.ui.product_discount.DiscountProductsFragment;
import com.telralor.game.ui.user.player.gamerole.GameServerSelectFgt;
import com.telralor.game.ui.user.player.gamerole.MobileGameServerSelectFgt;
import com.telralor.game.util.FragmentNavigator;

/**
 * 在这个Activity中为用户挑选具体的Fragment并显示
 */
public class CategoryItemDetailActivity extends TitlebarActivityRoot {
    private String gameTag;
    private int itemCode;

    private SaleItem categoryInfo;

    /**
     * Set to 0x1001 when the server selection screen is started; onActivityResult only handles
     * results that carry this code.
     */
    private int requestCode = 0;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        gameTag = getIntent().getStringExtra("auction_GameTag");
        itemCode = getIntent().getIntExtra("auction_ItemCode", 0);
        // The item is looked up in the game's product post by the item code as a string; the code
        // falls back to 0 when the extra is absent.
        categoryInfo = GameApp.getLiveRoomManager(null).getProductPost(gameTag).getItem(String.valueOf(itemCode));
        if (categoryInfo == null) {
            ToastUtil.show(this, "游戏类别不存在: " + gameTag + "/" + itemCode + "!");
            finish();
            return;
        }

        // 启动界面
        this.checkVersion();
    }

    /**
     * launchContent returns false when no fragment fits or the fragment rejects the game; this
     * method also runs again after a server is chosen.
     */
    private void checkVersion() {
        // 启动界面
        if (this.launchContent() == false) {
            // 当前版本不支持..., 请升级应用
            Toast.makeText(CategoryItemDetailActivity.this, "抱歉，当前版本不支持该功能，请升级应用!",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {
        // Returns null; launchContent adds the content fragment through FragmentNavigator.
        return null;
    }

    /*
     * 根据分类配置选择要显示的Fragment
     */
    public FragmentRoot createRootFragment() {
        // Rules are checked in order: grouped items first, then the need_user_range flag, then
        // viewtype.
        Class fragmentClass = null;

        // 先不管配置的分类方式，看业务本身的配置类型
        if (categoryInfo.getGroupCount() > 0) {
            fragmentClass = ItemCategoryListFragment.class;
        } else if (categoryInfo.getParam("need_user_range", "0").equals("1")) {
            fragmentClass = UserWinPointSettingFrag.class;
        } else {
            // 通过viewtype可以确定显示方式(比如列表还是网格显示)
            int viewtype = categoryInfo.getViewType();

            // 自定义的类型
            int[] CUSTOM_TYPES = { CategoryType.TYPE_CHARGE, CategoryType.TYPE_CHARACTER, CategoryType.TYPE_SERVER,
                    CategoryType.TYPE_PRICE, CategoryType.TYPE_TRADE, CategoryType.TYPE_SERVICE };
            // CUSTOM_CLASS is matched to CUSTOM_TYPES by index, so both arrays must keep the same
            // length and order; for example, TYPE_SERVER at index 2 selects CDKeyFragment.
            Class[] CUSTOM_CLASS = { GoldenFragment.class /* 金币 */, BidTaskFragment.class, CDKeyFragment.class,
                    DiscountProductsFragment.class /* 特价商品 */, JinTuanFgt.class /* 金团 */, MyAllPaoDanGoodsView.class };

            // 先根据自定义的显示类型找一次(自定需求)
            int categoryType = this.categoryInfo.getCategoryType().type;
            // Only viewtype 0 looks at the category type, falling back to chooseFragmentClass when
            // no custom type matches; a viewtype outside 0 to 4 leaves fragmentClass null.
            if (viewtype == 0) {
                for (int i = 0; i < CUSTOM_TYPES.length; i++) {
                    if (CUSTOM_TYPES[i] == categoryType) {
                        fragmentClass = CUSTOM_CLASS[i];
                        break;
                    }
                }
                if (fragmentClass == null) {
                    fragmentClass = chooseFragmentClass(this.categoryInfo);
                }
            } else if (viewtype == 2) { // 高级列表显示
                fragmentClass = ItemCategoryAdvancedListFragment.class;
            } else if (viewtype == 1) {
                fragmentClass = ItemSubCategoryListFragment.class;
            } else if (viewtype == 3) {
                fragmentClass = ItemCategoryGridFragment.class;
            } else if (viewtype == 4) {
                fragmentClass = ItemCategoryTableFragment.class;
            }
        }

        FragmentRoot fragmentRoot = null;
        // newInstance needs an accessible no-argument constructor; any exception leaves the result
        // null, which launchContent treats as unsupported.
        try {
            // fragmentClass 为空的时候, fragmentRoot也为null
            fragmentRoot = fragmentClass == null ? null : (FragmentRoot) fragmentClass.newInstance();
        } catch (Exception e) {
        }

        return fragmentRoot;
    }

    /**
     * Returns null for items with no type. DD sales pick the combo list when they have combos;
     * other sales pick by whether the item is a character type.
     */
    private Class chooseFragmentClass(SaleItem saleItem) {
        Class fragmentClass = null;

        if (saleItem.isTypeNone()) {
            return null;
        }

        if (saleItem.isDdSale()) {
            if (saleItem.getComboCount() > 0) {
                fragmentClass = DDTaocanListFragment.class;
            } else {
                fragmentClass = TimeEquipResultFragment.class;
            }
        } else {
            if (saleItem.isTypeCharacter()) {
                fragmentClass = BidTaskFragment.class;
            } else {
                fragmentClass = NormalWPResultFragment.class;
            }
        }
        return fragmentClass;
    }

    /**
     * True only for a non-null role whose region is neither empty nor the "全部" value; anything
     * else counts as having no server chosen.
     */
    private boolean hasRegion(RoleInfo.RoleDetail role) {
        if (role != null) {
            if (role.region.equals("") == false && role.region.equals("全部") == false) {
                return true;
            }
        }

        return false;
    }

    /**
     * 启动content内容, 如果启动成功, 则返回true, 否则返回false
     */
    private boolean launchContent() {
        boolean bOk = false;
        // The selection screen opens only when all three conditions hold: no selected role,
        // need_match_server equal to "1", and no role detail with a real region.
        if (GameApp.getAccountManager(CategoryItemDetailActivity.this).getSelectedRole(gameTag, null) == null
                && this.categoryInfo.getParam("need_match_server", "0").equals("1")
                && hasRegion(GameApp.getAccountManager(CategoryItemDetailActivity.this).getRoleDetail(gameTag, false)) == false) {

            Intent intent = null;
            // Game category 1 opens GameServerSelectFgt and any other category opens the mobile
            // variant; both receive the game tag under the same extra key.
            if (GameApp.getLiveRoomManager(null).findGame(gameTag).category == 1) {
                intent = CommonFragmentActivity.createIntent(this, GameServerSelectFgt.class.getName());
            } else {
                intent = CommonFragmentActivity.createIntent(this, MobileGameServerSelectFgt.class.getName());
            }
            intent.putExtra(GameServerSelectFgt.EXTRA_GAME_TAG, gameTag);
            this.requestCode = 0x1001;
            startActivityForResult(intent, this.requestCode);

            // Opening the selection screen counts as success, so checkVersion does not finish the
            // activity while the user is choosing.
            bOk = true;
        } else {
            FragmentRoot contentView = createRootFragment();
            if (contentView == null) {
                bOk = false;
            } else {

                // A fragment that exposes IGameDataSetter can refuse this game, which returns
                // false before anything is shown; fragments without it are shown without data.
                IGameDataSetter dataSetter = (IGameDataSetter) contentView.queryInterface("IGameDataSetter");
                if (dataSetter != null) {
                    if (dataSetter.isSupported(gameTag) == false) {
                        return false;
                    }

                    dataSetter.setData(categoryInfo);
                }

                FragmentNavigator.show(CategoryItemDetailActivity.this, contentView, R.id.content);
                bOk = true;
            }
        }

        return bOk;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The whole code is compared: a fragment's result carries its index above the low 16 bits.
        if (requestCode == this.requestCode) {
            RoleInfo.RoleDetail roleTmp = GameApp.getAccountManager(CategoryItemDetailActivity.this).getRoleDetail(gameTag, false);
            // The region is read again after the selection screen returns; if none was chosen the
            // activity closes, whatever the resultCode.
            if (hasRegion(roleTmp)) {
                // 再次检查版本并启动UI
                this.checkVersion();
            } else { // 没有选中区服，不能显示对应的UI
                finish();
            }
        }
    }
}
