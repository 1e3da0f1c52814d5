/*
 * Shows one of the seller's own listings and offers edit, take-off-shelf, re-list and delete
 * actions. The caller passes the ProductInfo and an optional BidListener through init before the
 * view is created. The layout is chosen by sale type. LiveRoomManager loads the game's trade data
 * when needed, then fillProductViews binds the fields and looks up the matching SaleItem record,
 * which gates editing and picture loading. After a successful take-off-shelf, re-list or delete,
 * the BidListener is told with this class and the page navigates back. A finished edit page marks
 * the detail as closed, so the next refresh leaves too.
 */
package com.telralor.game.ui.user.seller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderPromiseBinder;
import com.telralor.game.ui.user.seller.sellgoods.SellLauncher;
import com.telralor.game.ui.user.seller.sellgoods.SellProductBaseFragment;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class ProductDatailFgt extends FragmentRoot implements BidListener {
	private static final Logger logger = Logger.getLogger(ProductDatailFgt.class);

	View rootView;

	LoadingImageView picView;

	/**
	 * Listing to display. It must be set through init before createView, which reads its saleType.
	 */
	ProductInfo productInfo;

	/**
	 * Catalog record for the listing's category. It stays null when the game's catalog or the
	 * category is not found, which disables editing and skips pictures.
	 */
	SaleItem productRecord;

	/**
	 * Set once the edit page finishes; the next onRefresh then leaves this page instead of
	 * redrawing the title.
	 */
	boolean detailClosed = false;

	/**
	 * Optional outer listener, told when the listing changes or a load starts.
	 */
	BidListener listener = null;

	public ProductDatailFgt() {
		super(logger);
	}

	public void init(ProductInfo info, @Nullable BidListener listener) {
		this.productInfo = info;
		this.listener = listener;
	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// 当商品时金币， 或者CD-KEY类型时
		if (this.productInfo.saleType == SaleItem.SaleType.SaleType_Normal
				|| this.productInfo.saleType == SaleItem.SaleType.SaleType_CDKey) {
			// Normal and CD-key items share one layout, and every other sale type uses the second
			// one. fillProductViews binds type-specific fields only for Normal, CD-key and DD.
			this.rootView = inflater.inflate(R.layout.product_detail_wp_fgt, container, false);
		} else {
			this.rootView = inflater.inflate(R.layout.product_detail_dd_fgt, container, false);
		}

		this.showTitleBar();
		this.loadProduct();
		return rootView;
	}

	private void loadProduct() {
		LiveRoomManager roomMgr = GameApp.getLiveRoomManager(null);
		String game = this.productInfo.game;
		// When getSortIndex returns 1, the views are filled at once with no loading step. Any
		// other value starts a load first.
		if (roomMgr.getSortIndex(game) == 1) {
			this.fillProductViews();
		} else {
			this.showLoading(true, false);
			if (listener != null) {
				// The outer listener is notified before the load starts, whatever the load's
				// outcome turns out to be.
				this.listener.onSubPageFinished(ProductDatailFgt.class);
			}
			roomMgr.putTradeInfo(game, new HomeDataManager.DataListener() {
				@Override
				public boolean isActive() {
					return ProductDatailFgt.this.isActive();
				}

				@Override
				public void onResult(String errmsg, boolean isOk) {
					// Views are filled whenever hideLoading returns true, whatever isOk is. A
					// failed load still binds fields from productInfo, but productRecord may stay
					// null.
					if (ProductDatailFgt.this.hideLoading()) {
						ProductDatailFgt.this.fillProductViews();
					}
				}
			});
		}
	}

	@Override
	public void onRefresh(int type) {
		if(!detailClosed){
			this.showTitleBar();
		}else{
			getActivity().onBackPressed();
		}
	}

	void showTitleBar() {
		TitleBar title = new TitleBar(this.getActivity());
		title.showBackButton();
		title.setTitle("商品详情");

		// The right icon starts hidden. It gets the delete action only for states 0 and 2, the
		// same states for which setupControlButton offers re-listing.
		title.setRightVisible(false);

		if (productInfo.state == 0 || productInfo.state == 2) {
			title.setRightIcon(R.drawable.common_title_delete_normal, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProductDatailFgt.this.confirmDelete();
				}
			});
		}
	}

	private void fillProductViews() {

		HomeCatalog catalog = GameApp.getLiveRoomManager(null).getProductPost(productInfo.game);
		if (catalog != null) {
			// The category id becomes a string key; for example, category 7 is looked up as "7".
			productRecord = catalog.getItem("" + productInfo.category);

		}

		// At most one of these flags is true. If none is, neither branch below runs and only the
		// shared sale-time, edit and picture code applies.
		boolean isGoldType = (productInfo.saleType == SaleItem.SaleType.SaleType_Normal);
		boolean isCDKeyType = (productInfo.saleType == SaleItem.SaleType.SaleType_CDKey);
		boolean isDDType = (productInfo.saleType == SaleItem.SaleType.SaleType_DD);

		if (isGoldType || isCDKeyType) {
			if (isGoldType) {
				LinearLayout llJb = (LinearLayout) this.rootView.findViewById(R.id.wp_tradetype_info);
				llJb.setVisibility(View.VISIBLE);
				TextView tvJb = (TextView) llJb.findViewById(R.id.product_jb_tradetype);
				// tradeType indexes TRADE_TYPE_NAMES directly, so it has to fall within that
				// array's bounds.
				tvJb.setText(GoodsInfo.TRADE_TYPE_NAMES[productInfo.tradeType]);
			}

			((TextView) rootView.findViewById(R.id.product_publish_date)).setText(productInfo.createDate);
			((TextView) rootView.findViewById(R.id.product_no)).setText(productInfo.remark);
			((TextView) rootView.findViewById(R.id.product_title)).setText(productInfo.title);
			((TextView) rootView.findViewById(R.id.product_prices)).setText(productInfo.unitPrice + "元");

			((TextView) rootView.findViewById(R.id.product_unitqty)).setText(productInfo.unitQty + productInfo.unitName);
			((TextView) rootView.findViewById(R.id.product_stock)).setText(productInfo.stock + productInfo.unitName);

			((TextView) rootView.findViewById(R.id.product_deposit_nostock_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK));
			((TextView) rootView.findViewById(R.id.product_deposit_nostock)).setText(productInfo.depositNoStock + "元");

			boolean isGoldRobot = false;
			boolean isGoodsRobot = false;

			// Only gold items check seller faction and tag. A non-empty faction takes precedence,
			// so when both are set this part shows only the faction row.
			if (isGoldType) {
				if (!productInfo.sellerFaction.equals("")) {
					isGoldRobot = true;
					isGoodsRobot = false;
				} else if (!productInfo.tag.equals("")) {
					isGoldRobot = false;
					isGoodsRobot = true;
				}
			}

			if (isGoldRobot) {
				this.rootView.findViewById(R.id.seller_zhenying_container).setVisibility(View.VISIBLE);

				((TextView) rootView.findViewById(R.id.product_game_zhengying)).setText(productInfo.sellerFaction);
			}
			if (isGoodsRobot) {
				this.rootView.findViewById(R.id.seller_zhiye_container).setVisibility(View.VISIBLE);

				((TextView) rootView.findViewById(R.id.product_game_zhiye)).setText(productInfo.tag);
			}

			// This check also runs for CD-key items, and it hides the faction row whenever
			// sellerFaction is empty.
			if (!productInfo.sellerFaction.equals("")) {
				this.rootView.findViewById(R.id.seller_zhenying_container).setVisibility(View.VISIBLE);

				((TextView) rootView.findViewById(R.id.product_game_zhengying)).setText(productInfo.sellerFaction);
			} else {
				this.rootView.findViewById(R.id.seller_zhenying_container).setVisibility(View.GONE);
			}

			((TextView) rootView.findViewById(R.id.product_game_server)).setText(isGoldType ? productInfo.sellerServer
					: "全部");
			((TextView) rootView.findViewById(R.id.product_game_region)).setText(isGoldType ? productInfo.sellerRegion
					: "全部");

			((TextView) rootView.findViewById(R.id.product_game_name)).setText(productInfo.gameName);

			this.setupControlButton();
		} else if (isDDType) {
			((TextView) rootView.findViewById(R.id.product_dd_publish_date)).setText(productInfo.createDate);
			((TextView) rootView.findViewById(R.id.product_dd_no)).setText(productInfo.remark);
			((TextView) rootView.findViewById(R.id.product_dd_title)).setText(productInfo.title);
			// The bundle row is shown only when a bundle title is present.
			if (productInfo.bundleTitle.length() > 0) {
				View lv = rootView.findViewById(R.id.orderdetail_taocan_title_ll);
				lv.setVisibility(View.VISIBLE);

				TextView tvTaocan = (TextView) lv.findViewById(R.id.orderdetail_dd_taocan_title);
				tvTaocan.setText(productInfo.bundleTitle);
			}
			((TextView) rootView.findViewById(R.id.product_dd_prices)).setText(productInfo.unitPrice + "元");

			((TextView) rootView.findViewById(R.id.product_dd_complete_time)).setText(productInfo.getFinishText());
			((TextView) rootView.findViewById(R.id.product_dd_complete_des)).setText(DepositLabelConfig
					.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE));
			TextView depostiText = (TextView) rootView.findViewById(R.id.product_dd_deposit_complete);
			// For records with view type 2, a fixed text replaces the deposit amount. Otherwise
			// the amount is shown; for example, depositComplete 20 becomes "20元".
			if (this.productRecord != null && this.productRecord.getViewType() == 2) {
				depostiText.setText("以实际订单价格为准");
			} else {
				depostiText.setText("" + productInfo.depositComplete + "元");
			}

			OrderPromiseBinder.bindPromiseRequire(this.rootView, productInfo);

			OrderDetailPanel orderDetailPanel = new OrderDetailPanel(this, rootView, productInfo);
			orderDetailPanel.bindContent();

			this.setupControlButton();
		}

		((TextView) rootView.findViewById(R.id.product_start_sell_time)).setText(productInfo.saleStartTime);
		((TextView) rootView.findViewById(R.id.product_end_sell_time)).setText(productInfo.saleEndTime);

		// Editing needs the catalog record to open the sell form. The button is disabled without
		// it, and the click handler checks again and shows a toast if the record is missing.
		Button btnEdit = (Button) rootView.findViewById(R.id.product_edit);
		btnEdit.setEnabled(productRecord != null);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProductDatailFgt.this.productRecord != null) {
					ProductDatailFgt.this.openEditPage();
				} else {
					ToastUtil.show(ProductDatailFgt.this.getActivity(), "游戏数据已过时, 不能编辑");
				}
			}
		});
		picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
		picView.bindFragment(this, true);
		picView.setShowCountInfo(true);
		this.loadPictures();
	}

	private void loadPictures() {
		// Pictures are fetched only when the catalog record exists and allows pictures. The
		// listing's remark is the key, the same value sent as dbno in the server actions.
		if (productRecord != null && productRecord.isShowPicture()) {
			this.showLoading(true, false);
			PicList.loadPics(productInfo.remark, new ImageUploadQueue.UploadCallback() {
				@Override
				public boolean canContinue() {
					return ProductDatailFgt.this.isActive();
				}

				@Override
				public void onResult(PicList picList, boolean isOk, String errMsg) {
					// The loading indicator is hidden on every result. The picture container
					// appears only when a path array comes back, and the first path is loaded
					// straight away.
					ProductDatailFgt.this.showLoading(false, false);
					if (picList != null) {
						String[] picNames = picList.getPaths();
						if (picNames != null) {
							ProductDatailFgt.this.rootView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
							picView.setUris(picNames);
							picView.loadImage(picNames[0], false);
						}
					}
				}
			});
		}
	}

	void openEditPage() {
		// Passes this fragment as the listener, so the sell form's completion comes back through
		// onSubPageFinished.
		SellLauncher.openSellFragment(this, this.productRecord, this.productInfo, null, this);
	}

	@Override
	public void onSubPageFinished(Class<?> cls) {
		// Only completion of the sell form marks the detail as closed and is forwarded; other
		// classes are ignored.
		if (cls == SellProductBaseFragment.class) {
			this.detailClosed = true;
			if (this.listener != null) {
				this.listener.onSubPageFinished(cls);
			}
		}
	}

	void setupControlButton() {
		Button btnControl = (Button) rootView.findViewById(R.id.product_control);
		// States 0 and 2 relabel the button for re-listing. Every other state keeps the layout's
		// label, and a click takes the item off shelf.
		if (productInfo.state == 2 || productInfo.state == 0) {
			btnControl.setText("重新上架");
		}

		btnControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read at click time, not when the listener was set.
				if (productInfo.state != 2 && productInfo.state != 0) {
					ProductDatailFgt.this.confirmOffShelf();
				} else {
					ProductDatailFgt.this.reOnlineProduct();
				}
			}
		});
	}

	void confirmOffShelf() {

		// Taking an item off shelf asks for confirmation first; re-listing does not.
		new ConfirmPopupWnd(this.getActivity(), "确定下架商品？", new ConfirmPopupWnd.ConfirmListener() {
			@Override
			public void onConfirm() {
				String url = ApiClient.httpsBaseUrl + "/mall/index.php/product/off_product";
				ParamList params = new ParamList();
				params.addParam("dbno", ProductDatailFgt.this.productInfo.remark);

				ProductDatailFgt.this.showLoading(true, false);

				GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
					@Override
					public void onResult(int errcode, String errmsg) {
						// The result is handled only when hideLoading returns true. On success the
						// listener is notified before the page goes back, so the caller can
						// refresh its list first.
						if (hideLoading()) {
							if (errcode != ApiClient.ResultCallback.CODE_SUCCESS) {
								ToastUtil.show(ProductDatailFgt.this.getActivity(), "下架失败!", 2000);
							} else {
								ToastUtil.show(ProductDatailFgt.this.getActivity(), "下架成功!", 2000);
								if (listener != null) {
									listener.onSubPageFinished(ProductDatailFgt.class);
								}
								ProductDatailFgt.this.getActivity().onBackPressed();
							}
						}
					}
				});
			}

			@Override
			public void onCancel() {
			}
		}).show(this.rootView);
	}

	void reOnlineProduct() {
		// Re-listing posts straight away without a confirmation dialog, using the same dbno
		// parameter as the other actions.
		this.showLoading(true, false);
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/product/re_online_product";
		ParamList params = new ParamList();
		params.addParam("dbno", this.productInfo.remark);

		GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
			@Override
			public void onResult(int errcode, String errmsg) {
				if (hideLoading()) {
					if (errcode != ApiClient.ResultCallback.CODE_SUCCESS) {
						ToastUtil.show(getActivity(), "重新上架失败!");
					} else {
						ToastUtil.show(getActivity(), "重新上架成功!", 2000);
						if (listener != null) {
							listener.onSubPageFinished(ProductDatailFgt.class);
						}
						ProductDatailFgt.this.getActivity().onBackPressed();
					}
				}
			}
		});
	}

	void confirmDelete() {

		new ConfirmPopupWnd(this.getActivity(), "确定删除商品？", new ConfirmPopupWnd.ConfirmListener() {
			@Override
			public void onConfirm() {
				String url = ApiClient.httpsBaseUrl + "/mall/index.php/product/del_product";
				ParamList params = new ParamList();

				params.addParam("dbno", productInfo.remark);
				// Deletion shows no loading indicator, so this callback checks the activity
				// directly instead of going through hideLoading.
				GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
					@Override
					public void onResult(int errcode, String errmsg) {
						// This callback returns early once the page is no longer attached.
						if (ProductDatailFgt.this.getActivity() == null) {
							return;
						}
						if (errcode != ApiClient.ResultCallback.CODE_SUCCESS) {
							ToastUtil.show(ProductDatailFgt.this.getActivity(), "删除失败！");
						} else {
							ToastUtil.show(ProductDatailFgt.this.getActivity(), "删除成功");
							// Success follows the same order as the other actions: notify the
							// listener, then navigate back.
							if (listener != null) {
								listener.onSubPageFinished(ProductDatailFgt.class);
							}
							ProductDatailFgt.this.getActivity().onBackPressed();
						}
					}
				});
			}

			@Override
			public void onCancel() {
			}
		}).show(this.rootView);
	}

}
