/*
 * Entry screen for buying a listed item: it checks that the user is logged in, then picks a
 * purchase fragment from the sale type of the current promotion order and places it in the content
 * area. When the user is not logged in, it starts the login screen and shows the fragment only
 * when onActivityResult receives a successful login. A result for request code 260 instead sets
 * RESULT_OK, notifies AppSession and closes the screen.
 */
package com.telralor.game.ui.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.publish.PublishForm;
import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.util.FragmentNavigator;

import org.apache.log4j.Logger;

public class BuyGoodsActivity extends TitlebarActivityRoot {

	private final static Logger LOG = Logger.getLogger(BuyGoodsActivity.class);

	public BuyGoodsActivity() {
		super(LOG);

	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		// Only the LOGIN state shows the page right away; any other state defers showFragment
		// until the login result arrives.
		if (GameApp.getLoginManager(null).getLoginState() != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
			startLogin();
		} else {
			showFragment();
		}
		
	}

	@Override
	protected Fragment createFragment() {
		// Returns null; showFragment chooses and places the buy fragment instead.
		return null;
	}

	protected Fragment showFragment() {

		BuyGoodsBaseFragment fragment = null;
		GoodsInfo order = GameApp.getPromotionManager(this).getPromotionInfo().order;
		if (order != null) {
		    // The value from PublishForm.getBaseUrl is compared with the order's seller uuid,
		    // which blocks buying an item the user sells.
		    String sellerId = PublishForm.getBaseUrl(BuyGoodsActivity.this);
		    if (sellerId != null) {
		        if (sellerId.equals(order.sellerUuid)) {
		            ToastUtil.show(this, "不能购买自售商品");
		            this.finish();
		        }
		    }
			// The DD sale type uses BuyDDFragment, and the Normal and CDKey types share
			// Buy_WP_CDKey_Fragment; any other type, or no order, leaves fragment null.
			if ((order.saleType == SaleItem.SaleType.SaleType_DD)) {
				fragment = new BuyDDFragment();
			} else if ((order.saleType == SaleItem.SaleType.SaleType_Normal) || (order.saleType == SaleItem.SaleType.SaleType_CDKey)) {
				fragment = new Buy_WP_CDKey_Fragment();
			}
		}
		if (fragment == null) {
			ToastUtil.show(this, "未知商品类型");
			finish();
		}

		FragmentNavigator.show(this, fragment, R.id.content);
		return fragment;
	}

	private void startLogin() {
		LoginActivity.startLogin(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 260) {
			this.setResult(Activity.RESULT_OK);
			AppSession.notifyChange(AppSession.CHANGE_5);
			this.finish();
		}  else if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
	        // After a successful login the buy page is shown, otherwise the activity closes.
	        if (resultCode == LoginActivity.RESULT_LOGIN) {
	            showFragment();
	        } else {
	            this.finish();
	        }
	    }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
