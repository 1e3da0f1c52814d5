/*
 * Shows a grid of promotions held by the PromotionManager singleton and opens the matching feature
 * screen when one is tapped. createView inflates the page once and returns the same view on later
 * calls. load starts the single request guarded by the loaded flag. When the manager reports it
 * has loaded, refreshState switches between the grid and an error panel and binds an adapter that
 * reads its count and entries straight from the manager. Taps on coupon, lucky draw and daily sign
 * entries first send a logged-out user to login, and open the feature only after a successful
 * login result. The static loadImage helper is also used by the prize popups through
 * ImageLoadCallback.
 */
package com.telralor.game.ui.faxian;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.prize.PromotionEntry;
import com.telralor.game.master.prize.PromotionManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.GridViewForScrollView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.product_discount.DiscountProductsFragment;
import com.telralor.game.ui.user.UserSignFgt;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PlatformActPage {
	
	FragmentRoot root;
	View platformView;
	GridViewForScrollView gridView;
	/**
	 * Set right after the first request starts, so later load calls do nothing even if that
	 * request never completes.
	 */
	boolean loaded = false;
	
	public interface ImageLoadCallback {
		void onImageReady(View imageView, boolean success);
	}

    void setRoot(FragmentRoot root) {
    	this.root = root;
    }
    
	public View createView() {
		if (platformView == null) {
			platformView = LayoutInflater.from(root.getActivity()).inflate(R.layout.platform_act_view, null);
		}		
		return platformView;
	}
	
	public void load() {
		if (loaded == false) {
			prepare();
			requestPlatforms();
			loaded = true;
		}
	}
	
	private void prepare() {
	}

	private boolean requestPlatforms() {
		root.showLoading(true, false);
		PromotionManager.getInstance().load(new PromotionManager.PromotionCallback() {
			// Lets the manager check whether this page's root is still active.
			public boolean isActive() {
				return root.isActive();
			}
			
			public void onLoaded() {
				root.showLoading(false, false);
				refreshState();
			}
		});
		return true;
	}
	
	private void refreshState() {
		// A zero count shows only the error panel; any other count shows the grid container and
		// binds a fresh adapter.
		boolean hasItem = PromotionManager.getInstance().getCount() != 0;
		platformView.findViewById(R.id.platform_act_container).setVisibility(hasItem ? View.VISIBLE : View.GONE);
		platformView.findViewById(R.id.error_info_ll).setVisibility(hasItem ? View.GONE : View.VISIBLE);

		if (hasItem == true) {
			bindGrid();
		}
	}
	
	private void bindGrid() {	
		// Called after each onLoaded that has items, replacing any earlier adapter with one that
		// snapshots the current count.
		gridView = (GridViewForScrollView)platformView.findViewById(R.id.gridview);
		PlatformItemAdapter adapter = new PlatformItemAdapter();
		gridView.setAdapter(adapter);
	}
	
	public static void loadImage(final ImageView image, final String url, final ImageLoadCallback callback) {
		// Convenience form that always caches on disk.
		loadImage(image, url, true, callback);
	}
	
	public static void loadImage(final ImageView image, final String url, boolean cacheOnDisk, final ImageLoadCallback callback) {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
	    .cacheOnDisk(cacheOnDisk)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
		
		// An empty url skips the loader and reports failure to the callback at once, on the
		// calling thread.
		if (url.length() > 0) {
			ImageLoader.getInstance().displayImage(url, image, options, new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
	
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					notifyCallback(view, false);
				}
	
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					notifyCallback(view , true);
				}
	
				// A cancelled load reports nothing, so a caller waiting on onImageReady is not
				// told about it.
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			
				// The callback is posted to the view's message queue rather than called inline, so
				// it runs on the view's UI thread after the current loader callback returns.
				private void notifyCallback(final View view, final boolean hasImage) {
					if (callback != null) {
						view.post(new Runnable() {
							public void run() {
								callback.onImageReady(view, hasImage);
							}
						});
					}					
				}
			});
			
		} else {
			if (callback != null) {
				callback.onImageReady(image, false);
			}
		}
    }
	
	private class PlatformItemAdapter extends BaseAdapter {
		/**
		 * Zero until the first image loads successfully; from then on it holds the height
		 * ItemViewUtils.getImageSize reported for that image, and every row is given that height.
		 */
		int itemHeight = 0;
		/**
		 * Snapshot of the manager count taken when the adapter is built; a later change in the
		 * manager needs a new adapter to show.
		 */
		int count = 0;
		
	    public PlatformItemAdapter() {
	        count = PromotionManager.getInstance().getCount();
	    }
	    
	    @Override
	    public int getCount() {
	        return count;
	    }

	    public PromotionEntry getPlatform(int position) {
	        PromotionEntry item = PromotionManager.getInstance().getItem(position);
	        return item;
	    }
	    
	    @Override
	    public Object getItem(int position) {
	        return getPlatform(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    private void bindView(View itemView, final int position) {	    	
	    	final PromotionEntry item = getPlatform(position);
	    	
	    	final ImageView image = (ImageView)itemView.findViewById(R.id.item_image);
	    	// Once a height is known, each bound row gets that fixed height with FIT_XY, so images
	    	// stretch to fill it; for example, if the first image reported 240, every later bind
	    	// sizes the ImageView to MATCH_PARENT by 240.
	    	if (this.itemHeight != 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
	    	}
	    	
			loadImage(image, item.imageUrl, true, new ImageLoadCallback() {
				public void onImageReady(View imageView, boolean hasImage) {
					// Only the first successful image sets the height; notifyDataSetChanged then
					// rebinds the visible rows so they all take it.
					if (hasImage == true && PlatformItemAdapter.this.itemHeight == 0) {				
			    		ItemViewUtils.Size size = ItemViewUtils.getImageSize(image);
			    		PlatformItemAdapter.this.itemHeight = size.height;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlatformItemAdapter.this.itemHeight);
						image.setLayoutParams(params);
						notifyDataSetChanged();
					}
					
					// The waiting hint is hidden on the first image result of any kind, failure
					// included.
					platformView.findViewById(R.id.waitting_hint).setVisibility(View.GONE);

				}				
			});
			
			// The row's position is stored as its tag on every bind, so the shared click listener
			// resolves the entry that a recycled view currently shows.
			itemView.setTag(position);
			itemView.setOnClickListener(getClickListener());
	    }

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View v = view;
			if (v == null) {
				v = createItemView(position);
			}
			
			bindView(v, position);
			
			return v;
		}
	    
		private View createItemView(int position) {
	    	View itemView = null;
		    itemView = LayoutInflater.from(root.getActivity()).inflate(R.layout.platform_act_view_oneitem, null);

	    	return itemView;
	    }
		
	    private View.OnClickListener clickListener;
	    private View.OnClickListener getClickListener() {
	        // One listener instance is created lazily and shared by every row.
	        if(clickListener == null) {
	            clickListener = new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                	int position = (Integer)v.getTag(); 
	                    PromotionEntry item = getPlatform(position);

				        handleItemClick(item);
				    }
				};
	        }

	        return clickListener;
	    } 
	}	
	
	
	private void handleItemClick(final PromotionEntry item) {
    	//优惠券、幸运抽奖、每日签到 这三种功能点击后  未登陆，则自动弹出登陆窗口，然后再进入本页面
		if ((item.command.equals("cmd_coupon") || item.command.equals("cmd_luck_draw")		// 幸运抽奖, 优惠券
				|| item.command.equals("cmd_daysign"))		// 每日签到
				&& GameApp.getLoginManager(null).getLoginState() != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
			// Login state is checked only for these three commands; every other command opens
			// directly without it.
			loginThen(item);
			return;
		}   	
		
		openFeature(item);
	}
	
	/**
	 * The result listener is registered before login starts so that it receives the login result;
	 * only the login request code together with RESULT_LOGIN reopens the feature, and any other
	 * result leaves the page as it is.
	 */
	private void loginThen(final PromotionEntry promotionItem) {
		// 先注册一个登录成功后的回调
		this.root.setActivityResultListener(new FragmentRoot.ActivityResultListener() {
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == LoginActivity.RESULT_LOGIN) {
					// 登录成功回到当前页面后，重新执行该操作
					openFeature(promotionItem);
				}
				return false;
			}
		});

		LoginActivity.startLogin(root.getActivity(), this.root);
	}
	
	
	private void openFeature(PromotionEntry promotionItem) {
		// A command that matches none of these branches opens nothing.
		if (promotionItem.command.equals("cmd_coupon"))	{// 优惠券
			CommonFragmentActivity.startFragment(root.getActivity(), CouponClaimFragment.class.getName());
		} else if (promotionItem.command.equals("cmd_luck_draw"))	// 幸运抽奖
		{
			CommonFragmentActivity.startFragment(root.getActivity(), LuckyDrawManageFrag.class.getName());
			
		} else if (promotionItem.command.equals("cmd_1rmb")		// 1元购
				|| promotionItem.command.equals("cmd_flash_sale"))		// 限时特卖     都跳到商品页面     带分类参数
		{
			Intent intent = CommonFragmentActivity.createIntent(root.getActivity(), DiscountProductsFragment.class.getName());
			// Both discount commands open the same fragment; cmd_1rmb passes discount type 1 and
			// cmd_flash_sale passes 2.
			if (promotionItem.command.equals("cmd_1rmb")) {
				intent.putExtra(DiscountProductsFragment.discountTypeKey, 1);
			} else {
				intent.putExtra(DiscountProductsFragment.discountTypeKey, 2);
			}
			root.startActivity(intent);
			
		} else if (promotionItem.command.equals("cmd_daysign")) {	// 每日签到
			CommonFragmentActivity.startFragment(root.getActivity(), UserSignFgt.class.getName());
		}
	}
}
