/*
 * Static entry points for starting a sale. startSell first gates on user level, then routes a
 * SaleItem. Items with groups go to SelectActionFgt; otherwise a VIP check runs and the item goes
 * to a combo list in operator mode or to ItemOperatorFragment. openSellFragment picks the concrete
 * sell form from the item's type flags and view type, initialises it, and navigates to it.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.DDTaocan.DDTaocanListFragment;
import com.telralor.game.ui.user.seller.saleensure.SaleEnsureFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

public class SellLauncher {
    public static void startSell(Fragment src, SaleItem data) {
        if (!checkLevel(src, data)) {
            return;
        }

        FragmentRoot dest = null;
        // The group path skips checkVip, which applies only to the direct combo and single-item
        // paths.
        if (data.getGroupCount() > 0) {
            SelectActionFgt fgt = new SelectActionFgt();
            fgt.setProduct(data);
            dest = fgt;
        } else {
            if (!checkVip(src, data)) {
                return;
            }

            if (data.getComboCount() > 0) {
                DDTaocanListFragment fgt = new DDTaocanListFragment();
                fgt.setData(data);
                fgt.setItemOperatorMode(true);
                dest = fgt;
            } else {
                ItemOperatorFragment fgt = new ItemOperatorFragment();
                fgt.setAccount(data);
                dest = fgt;
            }
        }
        if (dest != null) {
            FragmentNavigator.navigate(src, dest, 0, false);
        }
    }

    /**
     * Passes when a UserInfo exists and at least one holds: the item is not a DD sale, its game
     * has no post limit, or the user has VIP. Otherwise it returns false straight away and shows a
     * confirm popup, and confirming navigates to SaleEnsureFgt instead of the sale.
     */
    private static boolean checkVip(final Fragment src, SaleItem data) {
        boolean success = false;
        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        if (userInfo == null) {
            // With no UserInfo the check fails silently, with no popup.
            success = false;
        } else if (!data.isDdSale()) {
            success = true;
        } else if (!GameApp.getLiveRoomManager(null).findGame(data.gameName).isPostLimit()) {
            success = true;
        } else if (userInfo.hasVip()) {
            success = true;
        } else {
            new ConfirmPopupWnd(src.getActivity(), "此功能需要开通vip卖家, 是否现在开通?", new ConfirmPopupWnd.ConfirmListener() {
                @Override
                public void onConfirm() {
                    SaleEnsureFgt fgt = new SaleEnsureFgt();
                    FragmentNavigator.navigate(src, fgt, 0, false);
                }

                @Override
                public void onCancel() {
                }
            }).show(src.getView());
        }

        return success;
    }

    /**
     * Blocks only when a limit entry exists, getMaxPrice returns something other than -1, and the
     * converted minPrice is positive. Example: a level of 50 against a limit of 100 shows a toast
     * and returns false. A limit of 0, or no entry, lets the sale proceed.
     */
    private static boolean checkLevel(Fragment src, SaleItem data) {
        LimitCache.LimitEntry limitEntry = LimitCache.getInstance().find(data.gameName, data.categoryName);
        if (limitEntry != null) {
            int level = PriceCalculator.getMaxPrice(data.saleType);
            if (level != -1) {
                int limitPrice = MoneyUtil.toInt(limitEntry.minPrice);
                if (limitPrice > 0) {
                    if (level < limitPrice) {
                        ToastUtil.show(src.getActivity(), "您当前用户等级无法发布此商品");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Branch order decides the form. Charge and server types come first, then view types 2 and 5,
     * and then the DD flag splits NormalWP from TimeEquip. Example: a non-charge, non-server item
     * with view type 5 gets CustomTaoCanProductFragment even if it is a DD sale. bindCombo reaches
     * only TimeEquipProductFragment.
     */
    public static void openSellFragment(FragmentRoot fragment, SaleItem item, @Nullable ProductInfo product, @Nullable SaleItem.Combo bindCombo, @Nullable BidListener refreshListener) {
        SellProductBaseFragment dest = null;
        int viewType = item.getViewType();
        if (item.isTypeCharge()) {
            dest = new SellGoldenProductFragment();
        } else if (item.isTypeServer()) {
            dest = new SellCDKeyProductFragment();
        } else if (viewType == 2) {
            dest = new CustomEquipProductFragment();
        } else if (viewType == 5) {
            dest = new CustomTaoCanProductFragment();
        } else if (!item.isDdSale()) {
            dest = new NormalWPProductFragment();
        } else {
            TimeEquipProductFragment fgt = new TimeEquipProductFragment();
            if (bindCombo != null) {
                fgt.setExtraInfo(bindCombo);
            }
            dest = fgt;
        }
        if (dest != null) {
            // The item is handed over first, then init receives the optional product and refresh
            // listener, and navigation follows.
            dest.onItemSelected(item);
            dest.init(product, refreshListener);

            BidListener listener = (BidListener) fragment.queryInterface("IDataRefresh");

            FragmentNavigator.navigate(fragment, dest, 0, false);
        }
    }
}
