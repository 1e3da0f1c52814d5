/*
 * Creates each of eight services on first request, passing the holder's context and calling init
 * once, then keeps it for later calls. Three of them can be closed, which clears the field so that
 * the next getter call builds and initialises a new instance. The has methods report whether one
 * of those three currently exists without creating it. releaseAll calls release on every service
 * created so far.
 */
package com.telralor.game.master;

import android.content.Context;

import com.telralor.game.master.account.AccountRegistrar;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.roots.ContextHolder;

import org.apache.log4j.Logger;

/**
 * 按需创建并持有各服务实例
 */
public class ServiceHolder extends ContextHolder {

	private static final Logger LOG = Logger.getLogger(ServiceHolder.class);
	
	/**
	 * All service fields start null and are filled only by their getters.
	 */
	private com.telralor.game.master.welcome.WelcomeMaster walletService;
	private com.telralor.game.master.account.CouponHelper userService;
	private com.telralor.game.master.network.ApiClient orderService;
	private com.telralor.game.master.live.LiveRoomManager goodsService;
	private AccountRegistrar deviceService;
	private AppSession couponService;
	private com.telralor.game.master.order.PromotionManager deliveryService;
	private com.telralor.game.master.report.ErrorLogger reportService;

	public ServiceHolder(Context context) {
		super(context);
	}

	/**
	 * The first call constructs and initialises the service; later calls return the same instance
	 * until a close method clears the field.
	 */
	public com.telralor.game.master.welcome.WelcomeMaster getWalletService() {
		if (walletService == null) {
			walletService = new com.telralor.game.master.welcome.WelcomeMaster(getContext());
			walletService.init();
		}
		return walletService;
	}

	public com.telralor.game.master.account.CouponHelper getUserService() {
		if (userService == null) {
			userService = new com.telralor.game.master.account.CouponHelper(getContext());
			userService.init();
		}
		return userService;
	}

	public com.telralor.game.master.network.ApiClient getOrderService() {
		if (orderService == null) {
			orderService = new com.telralor.game.master.network.ApiClient(getContext());
			orderService.init();
		}
		return orderService;
	}
	
	public com.telralor.game.master.live.LiveRoomManager getGoodsService() {
		if (goodsService == null) {
			goodsService = new com.telralor.game.master.live.LiveRoomManager(getContext());
			goodsService.init();
		}
		return goodsService;
	}


	public AccountRegistrar getDeviceService() {
		if (deviceService == null) {
			deviceService = new AccountRegistrar(getContext());
			deviceService.init();
			
		}
		return deviceService;
	}
	
	public AppSession getCouponService() {
		if (couponService == null) {
			couponService = new AppSession(getContext());
			couponService.init();
		}
		return couponService;
	}
	
	public com.telralor.game.master.order.PromotionManager getDeliveryService() {
		if (deliveryService == null) {
			deliveryService = new com.telralor.game.master.order.PromotionManager(getContext());
			deliveryService.init();
		}
		return deliveryService;
	}
	
	public com.telralor.game.master.report.ErrorLogger getReportService() {
		if (reportService == null) {
			reportService = new com.telralor.game.master.report.ErrorLogger(getContext());
			reportService.init();
		}
		return reportService;
	}


	/**
	 * The field is used without a null check, so the matching getter must have run first;
	 * afterwards the getter builds a fresh instance.
	 */
	public void closeWalletService() {
		walletService.close();
		walletService = null;
	}

	public void closeUserService() {
		userService.close();
		userService = null;
	}

    /**
     * Same contract as the other close methods, but callable only from inside this class.
     */
    private void closeOrderService() {
        orderService.close();
        orderService = null;
    }

    /**
     * Checks without creating, so callers can test this before calling the matching close method.
     */
    public boolean hasWalletService() {
		return walletService != null;
	}

	public boolean hasUserService() {
		return userService != null;
	}

    public boolean hasOrderService() {
        return orderService != null;
    }

    /**
     * Services never created are skipped.
     */
    private void releaseService(com.telralor.game.roots.BaseService service) {
        if (service != null) {
            service.release();
        }
    }

    /**
     * Fields are not cleared here, so getters called afterwards return the released instances
     * rather than new ones.
     */
    public void releaseAll() {

        releaseService(walletService);
        releaseService(userService);
        releaseService(orderService);
        releaseService(goodsService);
        releaseService(deviceService);
        releaseService(couponService);
        releaseService(deliveryService);
        releaseService(reportService);
    }

}
