/*
 * Shows the detail page of one sale listing, builds its rows, keeps a live price, and walks the
 * buyer through confirmation into the buy screen. setGoodsInfo must run before createView, which
 * makes sure the game's trade info is loaded and then calls loadGoodsDetail. That method finds the
 * listing's SaleItem, builds the order details, wires the pay button and starts up to four async
 * loads counted by pendingCount. When the last load finishes, refreshAllViews appends each section
 * and refreshPrice fills in the totals. Side fragments store deposit and speed-up choices through
 * the public setters, and onRefresh recomputes the price. Paying goes through a compensation
 * prompt, a server-time check against the seller's hours, then goToBuy, which hands a BuyOrderInfo
 * to the promotion manager and starts BuyGoodsActivity for a result.
 */
package com.telralor.game.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.BuyNumSelect;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.mallitems.DiscountList2;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.GoodsType;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.publish.PublishForm;
import com.telralor.game.master.publish.WpAttributeLoader;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.buy.BuyGoodsActivity;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.personalshop.PersonalShopFragment;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailFragment extends FragmentRoot {
	/**
	 * Passed to startActivityForResult in goToBuy and matched again in onActivityResult.
	 */
	static public final int REQUEST_CODE_BUY = 4097;
	/**
	 * Must be set through setGoodsInfo before createView, because createView reads goods.gameId at
	 * once.
	 */
	private GoodsInfo goods = null;
	/**
	 * SaleItem looked up in loadGoodsDetail by game id and category; its flags steer the selector,
	 * seller rows and DD pricing.
	 */
	private SaleItem seller = null;
	/**
	 * Type handed in with setGoodsInfo; None suppresses the price, seller and service sections.
	 * Other branches test goods.goodsType instead.
	 */
	private GoodsType goodsType = GoodsType.None;
	private View rootView = null;
	/**
	 * Container that addDisplayArea appends every section to, so sections appear in the order they
	 * are added.
	 */
	private LinearLayout displayArea = null;

	LoadingImageView picView;
	Button payButton;

	/**
	 * This and the views below are created by showPriceRows and rewritten by refreshPrice; they
	 * stay null when their row is not built.
	 */
	TextView goodsPriceText;

	View priceRow;
	TextView priceCountText;
	TextView compensationText;
	TextView depositText;
	
	TextView extraDepositText;
	TextView extraSpeedText;

    TextView tierText;

    TextView deliveryTimeText;

	/**
	 * One order detail per purchasable line: a single entry for ordinary goods, or one per custom
	 * item for CustomEquip_Time, with the same indexes as custom.getItem.
	 */
	PromotionManager.OrderDetail[] buyItems;

	/**
	 * Results of the async loads; each stays null when its request was not made or did not
	 * succeed, and its rows are then skipped.
	 */
	DiscountList2 priceTiers;
	DepositList depositTiers;
	ParamList attributeList = null;
	ExtraFeeMap speedUpInfo;

	String[] picUris;

	/**
	 * Selected deposit tier, upspeed entry and upwins entry; -1 means nothing chosen.
	 */
	int depositIndex = -1;
	int speedUpIndex = -1;
	int winsIndex = -1;

    /**
     * totalPrice is the summed order amount before discount; tierPrice and tierMinPrice are the
     * applied discount and its threshold; payPrice is the result of calcPayPrice.
     */
    float totalPrice;
    float tierPrice;
    float tierMinPrice;
    float payPrice;

    String productKey;
	
	private int themeColor = 0;

    /**
     * Number of async loads still outstanding; the page is built once it returns to zero.
     */
    private int pendingCount = 0;

	/**
	 * Builds a fresh TitleBar on each call, so onRefresh can call it again when the page comes
	 * back.
	 */
	private void initTitleBar() {
		TitleBar bar = new TitleBar(getActivity());
		bar.setTitle("");
		bar.showBackButton();
		bar.setRightVisible(false);
	}
	
	private void initThemeColor() {
		themeColor = getResources().getColor(R.color.lightblue);
	}
	
	/**
	 * Returns the root view at once and fills it later. If the game's trade info is not cached, it
	 * fetches it first with a loading indicator; on failure it only hides the indicator.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.goods_detail, null);

		if (GameApp.getLiveRoomManager(null).getProductPost(goods.gameId) == null) {
			showLoading(true, false);
			GameApp.getLiveRoomManager(null).putTradeInfo(goods.gameId, new HomeDataManager.DataListener() {
				@Override
				public boolean isActive() {
					// Lets the loader drop the result once this fragment is no longer active.
					return GoodsDetailFragment.this.isActive();
				}

				@Override
				public void onResult(String message, boolean succ) {
					if (succ) {
						loadGoodsDetail();
					} else {
						showLoading(false, false);
					}
				}
			});
		} else {
			loadGoodsDetail();
		}

		return rootView;
	}
	
	/**
	 * Without a SaleItem for the listing's game and category, none of the page is set up.
	 */
	private void loadGoodsDetail() {
		seller = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);
		if (seller == null) {
			return;
		}

		// Must run before startLoadingExtras, because updateBuyCount and refreshPrice index into
		// buyItems.
		initBuyItems();

        this.productKey = goods.getTitle();

		this.displayArea = (LinearLayout)rootView.findViewById(R.id.displayArea);

		picView = (LoadingImageView)rootView.findViewById(R.id.pic_view);

		payButton = (Button)rootView.findViewById(R.id.pay_btn);
		payButton.setText(R.string.buy_goods_btn_tip);
		
		initTitleBar();
		initThemeColor();
		
		setupPayButton();

		startLoadingExtras();
	}

	/**
	 * Sizes buyItems from the custom item count for CustomEquip_Time and uses one entry otherwise.
	 * Each custom entry's note takes that item's pid, so the detail can be matched to its item
	 * later.
	 */
	private void initBuyItems() {
		int nCount = 1;
		GoodsInfo.CustomEquipGoods custom = null;
		if (goods.goodsType == GoodsType.CustomEquip_Time) {
			custom = (GoodsInfo.CustomEquipGoods)goods;
			nCount = custom.getItemCount();
		}

		this.buyItems = new PromotionManager.OrderDetail[nCount];
		for (int i = 0; i < nCount; ++i) {
			buyItems[i] = new PromotionManager.OrderDetail();

			if (custom != null) {
				GoodsInfo.CustomEquipGoods.CustomEquipItem item = custom.getItem(i);
				buyItems[i].note = item.pid;
			}
		}
	}
	
	/**
	 * Compares the id read through PublishForm.getBaseUrl with the listing's seller uuid. On a
	 * match it blanks and disables the pay button and returns true; with no id it leaves the
	 * button alone.
	 */
	private boolean disableIfOwnGoods() {
		boolean disableCtrl = false;
		String sellerId = PublishForm.getBaseUrl(getActivity());
		if (sellerId != null) {
			if (sellerId.equals(goods.sellerUuid)) {
				payButton.setText("");
				payButton.setBackgroundColor(getResources().getColor(R.color.lightblue));
				payButton.setEnabled(false);
				disableCtrl = true;
			}
		}
		return disableCtrl;
	}

	/**
	 * A click listener is attached only when the listing is not the user's own, so a disabled
	 * own-listing button never reaches onPayClick.
	 */
	private void setupPayButton() {
		if (false == disableIfOwnGoods()) {
			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onPayClick();
				}
			});
		}
		
		picView.bindFragment(this, true);
		picView.setShowCountInfo(true);
	}

	/**
	 * Stores the listing and the type that gate the price, seller and service sections; call
	 * before the view is created.
	 */
	public void setGoodsInfo(GoodsInfo goods, GoodsType type) {
		this.goods = goods;
        this.goodsType = type;
	}

	/**
	 * State 0 recomputes the price, for example after a side fragment stored a new deposit or
	 * speed-up index, and re-checks ownership.
	 */
	@Override
	public void onRefresh(int state) {
		initTitleBar();
		if (state == 0) {
            refreshPrice();

			disableIfOwnGoods();
		}
	}

	/**
	 * Works out which extra loads this listing needs and counts them all before starting any. That
	 * way an early callback cannot bring pendingCount to zero while others have not yet been
	 * issued. For example, discounts plus pictures give a count of 2; the first callback leaves 1
	 * and the second builds the page. With nothing to load, the page is built at once.
	 */
	private void startLoadingExtras() {
		boolean showPicture = seller.isShowPicture();
        boolean hasParam = goods.hasDiscount || goods.hasGuarantee;
        boolean extraDdList = goods.saleType == SaleType.SaleType_DD && goods.needSafe;
        boolean loadAttributes = goods.goodsType == GoodsType.WP_Normal;

        if (hasParam) pendingCount++;
        if (extraDdList) pendingCount++;
        if (showPicture) pendingCount++;
        if (loadAttributes) pendingCount++;

        if (pendingCount == 0) {
            refreshAllViews();
            showLoading(false, false);
        } else {
            showLoading(true, false);

            if (hasParam) {
                requestParamInfo();
            }
            if (extraDdList) {
                requestExtraDdList();
            }
            if (showPicture) {
                requestPicUris();
            }
            if (loadAttributes) {
                loadAttributes();
            }
        }
	}

    /**
     * Called by every load callback, successful or not, so one failed request still lets the page
     * build; the failed data just stays null.
     */
    private void onExtraLoaded() {
        pendingCount--;
        if (pendingCount == 0) {
            showLoading(false, false);
            refreshAllViews();
        }
    }

	/**
	 * The call order is the order of sections on screen, since each one appends through
	 * addDisplayArea. refreshPrice goes last because it needs the text views made by
	 * showPriceRows.
	 */
	private void refreshAllViews() {
		showPicture();
		showPriceRows();
        showAttributeRows();
		showCompensationRows();
        showBuyNumSelector();
		showSellerRows();
		showServiceRows();

        refreshPrice();
	}

    /**
     * A DD listing whose seller view type is 2 gets no selector and no updateBuyCount call, so
     * buyItems[0] keeps a zero amount and refreshPrice falls back to the unit price.
     */
    private void showBuyNumSelector() {
        if (goods.saleType == SaleType.SaleType_DD && seller.getViewType() == 2) {
            return;
        }

        FragmentActivity context = getActivity();
        boolean needBuyNumSelect = false;
        boolean isDd = false;
        // Normal goods get a selector when the unit quantity differs from the stock; DD goods get
        // one when the seller allows multiple quantities.
        if (goods.saleType == SaleType.SaleType_Normal) {
            if (!goods.unitQty.equals(goods.stock)) {
                needBuyNumSelect = true;
            }
        } else if (goods.saleType == SaleType.SaleType_DD) {
            isDd = true;
            if (seller.isMultiQty()) {
                needBuyNumSelect = true;
            }
        }

        // Size of one purchasable unit, in the units parseCents returns; both the cap and the
        // displayed totals divide or multiply by it.
        final int cupPerGold = MoneyUtil.parseCents(goods.unitQty);

        if (needBuyNumSelect) {
            int minCount = MoneyUtil.toInt(goods.minQty);
            // For DD the cap is the seller's maximum buy quantity scaled by 100; otherwise it is
            // the parsed stock. If parseCents gives 1000 for the unit and 5000 for the stock,
            // maxCount is 5.
            int totalCount = isDd ? seller.getMaxBuyQty() * 100 : MoneyUtil.parseCents(goods.stock);
            int maxCount = totalCount / cupPerGold;
            // A positive maxBuy smaller than the stock-based cap replaces it; this applies only to
            // non-DD goods.
            if (!isDd && goods.hasMaxBuy) {
                int buyCount = MoneyUtil.toInt(goods.maxBuy);
                if (buyCount > 0 && buyCount < maxCount) {
                    maxCount = buyCount;
                }
            }

            View itemsContainer = addDisplayArea(true, null, 0);

            // The maximum-quantity row shows maxCount times the unit size divided by 100, followed
            // by the unit name; it is left out when the cap is zero.
            if (maxCount > 0) {
                View itemView = ItemViewUtils.addAttrItem(context, itemsContainer, null, 0);
                ((TextView)itemView.findViewById(R.id.item_attr)).setText("\u6700\u591a\u8d2d\u4e70\u6570\u91cf");
                int totalSilverCents = maxCount * cupPerGold;
                String totalSilverText = MoneyUtil.formatMoney(totalSilverCents / 100.0f, false) + goods.unitName;
                ((TextView)itemView.findViewById(R.id.item_value)).setText(totalSilverText);
            }

            View itemView = ItemViewUtils.addBuyNumItem(context, itemsContainer, null, 0);
            ((TextView)itemView.findViewById(R.id.item_attr)).setText("");
            final BuyNumSelect numSelect = (BuyNumSelect)itemView.findViewById(R.id.buy_num_select);
            // Automatic text is turned off so the listener can show the total quantity instead of
            // the raw count.
            numSelect.setAutoUpdateText(false);
            numSelect.setData(minCount, maxCount, 1, "");
            numSelect.setListener(new BuyNumSelect.OnNumChangeListener() {
                @Override
                public void onNumChanged(int num) {
                    // With a unit size of 1000 and num 3 the text is 30 formatted plus the unit
                    // name, and the order detail is then updated for 3 units.
                    String totalSilverText = MoneyUtil.formatMoney(cupPerGold * num / 100.0f, false) + GoodsDetailFragment.this.goods.unitName;
                    numSelect.setText(totalSilverText);
                    GoodsDetailFragment.this.updateBuyCount(num);
                }
            });
            // Starts the selector at the minimum count.
            numSelect.setValue(minCount, true);
        } else {
            // Without a selector the order is exactly one unit.
            updateBuyCount(1);
        }
    }

	/**
	 * One response feeds two parsers, so discount tiers and deposit tiers come from the same body
	 * and count as a single pending load.
	 */
	private void requestParamInfo() {
		String url;
		url = String.format("%s/mall/index.php/product/get_product_param", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, false, 1);
		request.addParam("", goods.dbNo);
		request.execute(new CallbackListener() {
			@Override
			public boolean isActive() {
				return GoodsDetailFragment.this.isActive();
			}

			@Override
			public void onCallback(Object tag, String body, boolean succ) {
				if (succ) {
					priceTiers = DiscountList2.parse(body);

					depositTiers = DepositList.parse(body);
				}

                onExtraLoaded();
			}
		});
	}

	/**
	 * Loads the fee map whose upspeed and upwins entries drive the speed-up row and its fees.
	 */
	private void requestExtraDdList() {
		String url;
		url = String.format("%s/mall/index.php/product/extra_dd_list", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.addParam("", goods.dbNo);
		request.execute(new CallbackListener() {
			@Override
			public boolean isActive() {
				return GoodsDetailFragment.this.isActive();
			}

			@Override
			public void onCallback(Object tag, String body, boolean succ) {
                if (succ) {
                    speedUpInfo = ExtraFeeMap.parse(body);
                }

                onExtraLoaded();
			}
		});
	}

	/**
	 * Takes the paths whenever a result object arrives, whatever the success flag says, and counts
	 * the load as done either way.
	 */
	private void requestPicUris() {
		PicList.loadPics(goods.dbNo, new ImageUploadQueue.UploadCallback() {
			@Override
			public boolean canContinue() {
				return GoodsDetailFragment.this.isActive();
			}

			@Override
			public void onResult(PicList result, boolean succ, String msg) {
				if (result != null) {
					picUris = result.getPaths();
				}

                onExtraLoaded();
			}
		});
	}

	/**
	 * The picture container stays hidden unless paths were loaded; the first path is shown
	 * straight away.
	 */
	private void showPicture() {
		if (picUris != null) {
			View v = rootView.findViewById(R.id.pic_container);
			v.setVisibility(View.VISIBLE);
			picView.setUris(picUris);
			picView.loadImage(picUris[0], false);
		}
	}

	/**
	 * Rows are bound by position within one untitled area, so nRowIndex must advance once for
	 * every row this method binds.
	 */
	private void showPriceRows() {
		if (goodsType == GoodsType.None) return;
		FragmentActivity context = getActivity();
		View area = addDisplayArea(false, null, 0);

        ItemViewUtils.bindAttrItem(context, area, 0, "", goods.getTitle());
        int nRowIndex = 1;
        GoodsInfo.ExtraGoodsInfo extra = GoodsInfo.castTo(goods, GoodsInfo.ExtraGoodsInfo.class);
        if (extra != null) {
            if (extra.taocanTitle.length() > 0) {
                ItemViewUtils.bindAttrItem(context, area, nRowIndex, "", extra.taocanTitle);
                nRowIndex += 2;
            }
        }

		// The price row's value view is kept so refreshPrice can show totalPrice there.
		View v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, goods.getPriceLabel(), Color.RED);
		goodsPriceText = (TextView)v.findViewById(R.id.item_value);

		// Initial service fee, from the unit price; refreshPrice recomputes it from the final
		// price and hides the row when it is zero.
		int len = PriceCalculator.calcServiceFee(true, goods.saleType, MoneyUtil.toFloat(goods.unitPrice));
		priceRow = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, len == 0 ? "" : String.format("", len), Color.RED);
		priceCountText = (TextView)priceRow.findViewById(R.id.item_value);

        // The discount row exists only when tiers were loaded. Its help icon lists every tier's
        // threshold and discount in a notice popup.
        final int cnt = priceTiers != null ? priceTiers.getItemCount() : 0;
        if (cnt > 0) {
            v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, "", Color.RED);
			tierText = (TextView)v.findViewById(R.id.item_value);
			TextView attrView = (TextView)v.findViewById(R.id.item_attr);
			ItemViewUtils.setRightDrawable(attrView, R.drawable.help32);
			attrView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String body = "\u5f53\u8ba2\u5355\u91d1\u989d\u6ee1\u8db3\u5982\u4e0b\u6761\u4ef6\u65f6:";
					for (int i = 0; i < cnt; i++) {
						DiscountList2.DiscountItem item = priceTiers.getItem(i);
						body = body + "" + item.discAmount + "" + item.buyDiscount + "";
					}
					NoticePopupWnd.show(getActivity(), rootView, "", body, "");
				}
			});
        }

		// Built when at least one upspeed or upwins entry exists and shows a zero fee until a
		// choice is made. Tapping the value or the arrow opens BuyGoodsExtraDDServiceFrag with the
		// current total and indexes.
		if (speedUpInfo != null && (speedUpInfo.countByType("upspeed") > 0 || speedUpInfo.countByType("upwins") > 0)) {
			v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, MoneyUtil.formatMoney(0, false) + "", Color.RED);
			v.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
			extraSpeedText = (TextView)v.findViewById(R.id.item_value);
			
			View arrow = v.findViewById(R.id.item_arrow);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BuyGoodsExtraDDServiceFrag frag = new BuyGoodsExtraDDServiceFrag();
					frag.setExtraData(speedUpInfo, totalPrice, speedUpIndex, winsIndex);
					frag.setDetailFragment(GoodsDetailFragment.this);
					FragmentNavigator.navigate(GoodsDetailFragment.this, frag, 0, false);
				}
			};
			extraSpeedText.setOnClickListener(listener);
			arrow.setOnClickListener(listener);
		}

        // Built only when deposit tiers exist. The help icon explains the extra deposit, and the
        // value or arrow opens BuyGoodsExtraDepositFrag with the tiers, total and current index.
        if (depositTiers != null && depositTiers.getDepositCount() > 0) {
			v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, MoneyUtil.formatMoney(0, false) + "", Color.RED);
			v.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
			TextView attrView = (TextView)v.findViewById(R.id.item_attr);
			ItemViewUtils.setRightDrawable(attrView, R.drawable.help32);
			attrView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NoticePopupWnd.show(getActivity(), rootView, "",
							"\u901a\u8fc7\u989d\u5916\u652f\u4ed8\u91d1\u989d\u83b7\u5f97\u5356\u5bb6\u66f4\u591a\u7684\u4fdd\u969c\u91d1\u4fdd\u8bc1\n\uff0c\u4e00\u65e6\u4ea4\u6613\u51fa\u73b0\u95ee\u9898\uff0c\u5c06\u83b7\u5f97\u66f4\u9ad8\u7684\u8d54\u507f",
							"");
				}
			});
			extraDepositText = (TextView)v.findViewById(R.id.item_value);
			
			View arrow = v.findViewById(R.id.item_arrow);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BuyGoodsExtraDepositFrag frag = new BuyGoodsExtraDepositFrag();
					frag.setDepositData(depositTiers, totalPrice, depositIndex);
					frag.setDetailFragment(GoodsDetailFragment.this);
					FragmentNavigator.navigate(GoodsDetailFragment.this, frag, 0, false);
				}
			};
			extraDepositText.setOnClickListener(listener);
			arrow.setOnClickListener(listener);
		}

        // Normal and CDKey listings use the no-stock compensation label; every other sale type
        // uses the completion label.
        String label = "";
        if (goods.saleType == SaleType.SaleType_Normal || goods.saleType == SaleType.SaleType_CDKey) {
            label = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK);
        } else {
            label = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE);
        }
        String body = String.format("", MoneyUtil.toInt(goods.deposit));
        // compensationText is rewritten by refreshPrice for non-DD listings.
        v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, label, null, R.drawable.pei, body, Color.BLACK);
        compensationText = (TextView)v.findViewById(R.id.item_value);

		// Only DD listings get the safe-deposit row, so depositText is null for others, and
		// refreshPrice touches it only in its DD branch.
		if (goods.saleType == SaleType.SaleType_DD) {
            label = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE);
            body = String.format("", MoneyUtil.toInt(goods.ddSafeDeposit));
            v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, label, null, R.drawable.bao, body, Color.BLACK);
            depositText = (TextView)v.findViewById(R.id.item_value);
		} 
		
		// Normal listings other than Bid or CDKey that have a category show a quantity row: stock
		// when the SaleItem allows editing stock, the unit quantity otherwise.
		if (goods.saleType == SaleType.SaleType_Normal) {
			if (goods.goodsType == GoodsType.Bid || goods.goodsType == GoodsType.CDKey) {
			} else if (goods.category.length() > 0) {
				String priceLabel = "";
				String priceText = "";
				
				SaleItem saleInfo = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);
				if (saleInfo.isEditStock()) {
					priceLabel = "";
					priceText = String.format("", goods.stock, goods.unitName);
				} else {
					priceLabel = "";
					priceText = String.format("", goods.unitQty, goods.unitName);
				}

				ItemViewUtils.bindAttrItem(context, area, nRowIndex++, priceLabel, priceText);
			}
		}

		// Status text comes from a fixed table indexed by statusIndex.
		String statusText = GoodsInfo.STATUS_TEXTS[goods.statusIndex];
		ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", statusText);

		// Trading hours are shown only for status index 0, on Normal or DD listings that have both
		// a start and an end hour.
		if (goods.statusIndex == 0) {
			if (goods.saleType == SaleType.SaleType_Normal || goods.saleType == SaleType.SaleType_DD) {
				if (goods.startHour.length() > 0 && goods.endHour.length() > 0) {
					String text = String.format("", goods.startHour, goods.endHour);
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", text);
				}
			}
		}

		body = String.format("", goods.tip);
		ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", body);
	}

	/**
	 * Mobile games show region and OS on one row and the server alone on the next. Other games
	 * show server and region joined on one row.
	 */
	private void showSellerRows() {
		if (goodsType == GoodsType.None) return;
		FragmentActivity context = getActivity();
		View area = addDisplayArea(true, "", 0);

		int nRowIndex = 0;
		boolean hasZhenYing = GameApp.getLiveRoomManager(null).findGame(goods.gameId).hasZhenYing();
		boolean isMobileGame = GameConfig.isMobileGame(goods.gameId);
		String value = null;
		if (isMobileGame) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(goods.sellerRegion);
			parts.add(goods.sellerGameOs);
			value = ServerPathFormatter.joinPathParts(parts);

			ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", value);
		}

		if (isMobileGame) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(goods.sellerServer);
			value = ServerPathFormatter.joinPathParts(parts);
		} else {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(goods.sellerServer);
			parts.add(goods.sellerRegion);
			value = ServerPathFormatter.joinPathParts(parts);
		}
		ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", value);

		// Normal listings show the faction only when the game has factions. DD listings read
		// faction and class from the extra info, the class only when the seller's parameter equals
		// "1".
		if (goods.saleType == SaleType.SaleType_Normal) {
			if (hasZhenYing) {
				ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", goods.sellerZhenying);
			}
		} else if (goods.saleType == SaleType.SaleType_DD) {
			GoodsInfo.ExtraGoodsInfo extra = GoodsInfo.castTo(goods, GoodsInfo.ExtraGoodsInfo.class);
			if (extra != null) {
				String tianFu = "";
				if (hasZhenYing) {
					tianFu = extra.sellerZhenying;
					if (tianFu.length() == 0) {
						tianFu = "";
					}
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", tianFu);
				}

				if (seller.getParam("", "").equals("1")) {
					String zhiYe = "";
					zhiYe = extra.zhiYe;
					if (zhiYe.length() == 0) {
						zhiYe = "";
					}
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", zhiYe);
				}
			}
		}

        // Game name resolved from the game id through the live room manager.
        String gameName = GameApp.getLiveRoomManager(null).resolveUrl(goods.gameId);
		ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", gameName);
	}

	/**
	 * The seller row is tinted with the theme color and opens the seller's shop when tapped.
	 */
	private void showServiceRows() {
		if (goodsType == GoodsType.None) return;
		FragmentActivity context = getActivity();
        String title = (goods.saleType == SaleType.SaleType_DD ? "" : "");
		View area = addDisplayArea(true, title, 0);

		int nRowIndex = 0;
        String text = goods.sellerName;
		View v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", themeColor, null, text, themeColor);
		v.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonalShop();
			}
		});

		// A tappable trading-hours row appears when both hours are set and opens
		// ResponseUtil.showTimeRange.
		if (goods.startHour.isEmpty() == false && goods.endHour.isEmpty() == false) {
			text = String.format("", goods.startHour, goods.endHour);
			v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", themeColor, null, text, themeColor);
			v.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResponseUtil.showTimeRange(GoodsDetailFragment.this.getActivity(), goods.startHour, goods.endHour);
				}
			});
		}

		// Remarks are shown only when the listing has servers or trade type 1, and only the
		// non-empty ones.
		if (goods.serverCount > 0 || goods.tradeType == 1) {
			if (goods.remark1.isEmpty() == false) {
				ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", goods.remark1);
			}
			if (goods.remark2.isEmpty() == false) {
				ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", goods.remark2);
			}
		}

        GoodsInfo.ExtraGoodsInfo extra = GoodsInfo.castTo(goods, GoodsInfo.ExtraGoodsInfo.class);
        if (extra != null) {
            if (extra.nbHero.length() > 0) {
                ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", extra.nbHero);
            }
        }

        // Adds a blank row, then draws the credit stars on it; nRowIndex - 1 is the row just
        // bound.
        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", "");
        ItemViewUtils.setRankStars(context, area, nRowIndex - 1, MoneyUtil.toInt(goods.sellerCredit));

        // DD and other listings format the equivalent price differently; the non-DD form adds the
        // unit name.
        if (goods.saleType == SaleType.SaleType_DD) {
            if (goods.equivPrice.length() > 0)
                text = String.format("", MoneyUtil.formatMoneyText(goods.equivPrice, false));
            else
                text = "";
        } else {
            if (goods.equivPrice.length() > 0)
                text = String.format("", MoneyUtil.formatMoneyText(goods.equivPrice, false), goods.unitName);
            else
                text = "";
        }

        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", text);
	}
	
	/**
	 * Copies the listing's seller fields into a LocalSellerInfo for PersonalShopFragment. The
	 * local seller here shadows the SaleItem field.
	 */
	private void openPersonalShop() {
    	PersonalShopFragment fragment = new PersonalShopFragment();
    	fragment.setSelectedGame(goods.gameId);
    	LocalSellerInfo seller = new LocalSellerInfo();
    	seller.webName = goods.sellerName;
    	seller.uuid = goods.sellerUuid;
    	seller.role = goods.sellerRole;
    	seller.level = goods.sellerLevel;
    	seller.credit = goods.sellerCredit;
    	fragment.setSeller(seller);
    	FragmentNavigator.navigate(GoodsDetailFragment.this, fragment, 0, false);
	}

    /**
     * One titled area per custom item. Index i lines up with buyItems because initBuyItems built
     * them from the same getItem order and count.
     */
    private void showCustomEquipItems() {
        if (goods.goodsType == GoodsType.CustomEquip_Time) {
            GoodsInfo.CustomEquipGoods custom = GoodsInfo.castTo(goods, GoodsInfo.CustomEquipGoods.class);
            if (custom == null) return;
            int cnt = custom.getItemCount();
            if (cnt == 0) return;

            // When not in suite mode, each non-multi item also shows its display text, and count
            // changes refresh the delivery time.
            final boolean notSuiteMode = seller.isNotSuiteMode();

            FragmentActivity context = getActivity();
            for (int i = 0; i < cnt; ++i) {
                GoodsInfo.CustomEquipGoods.CustomEquipItem item = custom.getItem(i);
                int nRowIndex = 0;

                View area = addDisplayArea(true, String.format("", item.pidTitle), 0);

                // Probability items show fail price, success price and display text; others show
                // one unit price.
                if (item.isMultiQty) {
                    if (item.isProbability) {
                        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", String.format("", item.failPrice));
                        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", String.format("", item.successPrice, item.unitName));
                        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", item.getDisplayText());
                    } else {
                        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", String.format("", item.price, item.unitName));
                    }

                    // A positive buyQty fixes the count and shows it as plain text; otherwise a
                    // selector runs from minQty to maxQty.
                    int defaultCount = MoneyUtil.toInt(item.buyQty);
                    if (defaultCount > 0) {
                        View itemView = ItemViewUtils.addAttrItem(context, area, null, nRowIndex++);
                        ((TextView)itemView.findViewById(R.id.item_attr)).setText("");
                        ((TextView)itemView.findViewById(R.id.item_value)).setText("" + defaultCount + item.unitName);

                        updateItemPrice(i, item, defaultCount);
                    } else {
                        View itemView = ItemViewUtils.addBuyNumItem(context, area, null, nRowIndex++);
                        ((TextView)itemView.findViewById(R.id.item_attr)).setText("");
                        int minCount = MoneyUtil.toInt(item.minQty);
                        final int index = i;
                        final BuyNumSelect numSelect = (BuyNumSelect)itemView.findViewById(R.id.buy_num_select);
                        int maxCount = MoneyUtil.toInt(item.maxQty);
                        int currentCount = minCount;
                        if (defaultCount > 0) {
                            currentCount = minCount = defaultCount;
                            maxCount = defaultCount;
                        }
                        numSelect.setTag(item);
                        numSelect.setData(currentCount, maxCount, 1, item.unitName);
                        numSelect.setListener(new BuyNumSelect.OnNumChangeListener() {
                            @Override
                            public void onNumChanged(int num) {
                                // The item is read back from the selector's tag, where it was
                                // stored before the listener was attached.
                                GoodsInfo.CustomEquipGoods.CustomEquipItem item = (GoodsInfo.CustomEquipGoods.CustomEquipItem)numSelect.getTag();
                                onItemCountChanged(index, item, num);
                            }
                        });

                        // Prices the item at its minimum right away, so the total is correct
                        // before any change is made.
                        onItemCountChanged(i, item, minCount);
                    }
                } else {
                    ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", item.price + "");
                    if (notSuiteMode) {
                        ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", item.getDisplayText());
                    }

                    // Items with one fixed quantity are priced at their buyQty, with at least 1.
                    int defaultCount = MoneyUtil.toInt(item.buyQty);
                    if (defaultCount <= 0) defaultCount = 1;
                    updateItemPrice(i, item, defaultCount);
                }
            }
        }
    }

	/**
	 * Nothing is shown for CDKey sale types. Golden goods show extra info, WP_Normal goods their
	 * listing fields, and DD goods the time info. Custom items or the loaded attribute list follow
	 * as their own areas.
	 */
	private void showAttributeRows() {
		if (goods.saleType != SaleType.SaleType_CDKey) {
			View area = addDisplayArea(true, "", 0);
			FragmentActivity context = getActivity();

			int nRowIndex = 0;

			if (goods.goodsType == GoodsType.Golden) {
                GoodsInfo.GoodsInfoParser parser = null;
                GoodsInfo.GoodsInfoParser info = parser.castTo(goods, GoodsInfo.GoodsInfoParser.class);
                String text = info.getAdditionalInfo();
				ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, "", null, null, text, themeColor);
			} else if (goods.goodsType == GoodsType.WP_Normal) {
                GoodsInfo.GoodsInfoParser parser = null;
                GoodsInfo.DetailedListingItem info = parser.castTo(goods, GoodsInfo.DetailedListingItem.class);

				// Each listing field gets a row only when it is set; the type row adds the class
				// after a space when that is set too.
				if (info.zbLimit != null && !info.zbLimit.equals("")) {
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", info.zbLimit);
				}
				if (MoneyUtil.toInt(info.zbLevel) > 0) {
					String text = info.zbLevel;
					if (text.length() > 0) {
						ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", text + "");
					}
				}
				if (info.zbPlace != null && !info.zbPlace.equals("")) {
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", info.zbPlace);
				}
				if (info.needRoleLevel != null && !info.needRoleLevel.equals("")) {
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", info.needRoleLevel);
				}
				if (info.zbType != null && !info.zbType.equals("")) {
                    String text = info.zbType;
					if (info.zhiYe != null && !info.zhiYe.equals("")) {
						text += " " + info.zhiYe;
					}
					ItemViewUtils.bindAttrItem(context, area, nRowIndex++, "", text);
				}
			} else if (goods.saleType == SaleType.SaleType_DD) {
                // When the start text is set it is labelled and shown; otherwise the end text is
                // shown. The view is kept so updateCustomPriceText can rewrite it.
                GoodsInfo.TimeInfo timeInfo = (GoodsInfo.TimeInfo)goods.getExtra("TimeInfo");
				if (timeInfo != null) {
					String text = timeInfo.getStartText();
					String label = "";
					if (text.length() > 0) {
						label = "\u9884\u8ba1\u5b8c\u6210\u65f6\u95f4";
					} else {
						text = timeInfo.getEndText();
					}
					View v = ItemViewUtils.bindAttrItemStyled(context, area, nRowIndex++, label, null, null, text, themeColor);
					deliveryTimeText = (TextView)v.findViewById(R.id.item_value);
				}
			}

            if (goods.goodsType == GoodsType.CustomEquip_Time) {
                this.showCustomEquipItems();
            } else if (goods.goodsType == GoodsType.WP_Normal) {
                this.showAttributeList();
            }
		}
	}

    /**
     * Builds cnt empty rows up front, then binds each attribute's name and value by position.
     */
    private void showAttributeList() {
        int cnt = attributeList != null ? attributeList.size() : 0;
        if (cnt == 0) return;

		View area = addDisplayArea(true, "", cnt);
		FragmentActivity context = getActivity();
		for (int i = 0; i < cnt; i++) {
			ItemViewUtils.bindAttrItem(context, area, i, attributeList.get(i).getName(), attributeList.get(i).getValue());
		}
    }

	/**
	 * The loader fills attributeList in place, and its callback counts the load as done whether or
	 * not it succeeded.
	 */
	protected void loadAttributes() {
		attributeList = new ParamList();
		WpAttributeLoader.load(goods.dbNo, attributeList, new WpAttributeLoader.AttributeCallback() {
			@Override
			public boolean isActive() {
				return GoodsDetailFragment.this.isActive();
			}

			@Override
			public void onLoaded(boolean succ) {
                onExtraLoaded();
			}
		});
	}

	/**
	 * Only Equipment_Time and CustomEquip_Time listings show these areas. Content and requirements
	 * are gated by the SaleItem's "showContent" and "showRequire" parameters equal to "1", while
	 * the promise shows whenever it is non-empty.
	 */
	private void showCompensationRows() {
		if (goods.goodsType != GoodsType.Equipment_Time && goods.goodsType != GoodsType.CustomEquip_Time) return;

		FragmentActivity context = getActivity();
		GoodsInfo.ExtraGoodsInfo extra = GoodsInfo.castTo(goods, GoodsInfo.ExtraGoodsInfo.class);
		
		SaleItem saleInfo = GameApp.getLiveRoomManager(null).findRank(this.goods.gameId, goods.category);
		
		boolean isShowContent = saleInfo.getParam("showContent", "").equals("1");
		boolean isShowRequire = saleInfo.getParam("showRequire", "").equals("1");
		
		if (isShowContent){
			if (extra.content.length() > 0) {
				View area = addDisplayArea(true, "", 1);
				ItemViewUtils.bindAttrItem(context, area, 0, extra.content, "");
			}
		}
		
		String content = extra.require;
		if (isShowRequire) {
			if (content.length() > 0) {
				View area = addDisplayArea(true, "", 1);
				ItemViewUtils.bindAttrItemStyled(context, area, 0, content, Color.RED, null, "", null);
			}
		}

		content = extra.promise;
		if (content.length() > 0) {
			View area = addDisplayArea(true, "", 1);
			ItemViewUtils.bindAttrItemStyled(context, area, 0, content, Color.RED, null, "", null);
		}
	}

	/**
	 * Inflates a section from its layout and appends it to displayArea. A titled section with an
	 * empty title hides the title and adds 5dp of top padding; hasTitle false hides the whole
	 * title bar. rowCount rows are created in advance for binding by index.
	 */
	private View addDisplayArea(boolean hasTitle, String title, int rowCount) {
		FragmentActivity context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.goods_detail_displayarea, null);

        if (hasTitle) {
			TextView titleView = (TextView)layout.findViewById(R.id.area_title);
			if (title != null && title.length() != 0) {
				titleView.setText(title);	
			} else {
				layout.setPadding(0, ResponseUtil.dpToPx(getActivity(), 5), 0, 0);
				titleView.setVisibility(View.GONE);
			}
        } else {
			layout.findViewById(R.id.displayArea_titleBar).setVisibility(View.GONE);
        }

        for (int i = 0; i < rowCount; i++) {
            ItemViewUtils.addAttrItem(context, layout, inflater, i);
        }
		displayArea.addView(layout);
        return layout;
    }

	/**
	 * Notified after a successful purchase so the opener can react before this page is popped.
	 */
	private BidListener callback = null;

	/**
	 * Only RESULT_OK for REQUEST_CODE_BUY notifies the callback and leaves the page; a cancelled
	 * buy keeps the detail page open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_BUY) {
			if (resultCode == Activity.RESULT_OK) {
				if (callback != null) {
					callback.onSubPageFinished(GoodsDetailFragment.class);
				}
				getActivity().onBackPressed();
			}
		}
	}

	public void setCallback(BidListener callback) {
		this.callback = callback;
	}

    /**
     * Writes the ordinary order line: a unit price of 2.5 and num 4 give an amount and balance of
     * 10, then the price is recomputed.
     */
    private void updateBuyCount(int num) {
		this.buyItems[0].count = num;
        this.buyItems[0].amount = MoneyUtil.toFloat(goods.unitPrice) * buyItems[0].count;
		this.buyItems[0].balance = this.buyItems[0].amount;
        refreshPrice();
	}

    /**
     * For probability items, balance is successPrice times count and amount adds failPrice once.
     * With failPrice 5, successPrice 2 and count 3 that gives balance 6 and amount 11. Other items
     * use price times count for both.
     */
    private void updateItemPrice(int index, GoodsInfo.CustomEquipGoods.CustomEquipItem item, int num) {
        PromotionManager.OrderDetail detail = this.buyItems[index];

        detail.count = num;
        if (item.isProbability) {
            detail.balance = MoneyUtil.toFloat(item.successPrice) * detail.count;
            detail.amount = MoneyUtil.toFloat(item.failPrice);
            detail.amount += detail.balance;
            detail.selected = true;
        } else {
            detail.amount = MoneyUtil.toFloat(item.price) * this.buyItems[index].count;
            detail.balance = detail.amount;
            detail.selected = false;
        }
    }

    /**
     * Suite-independent sellers also get a new delivery time, since it depends on the counts.
     */
    private void onItemCountChanged(int index, GoodsInfo.CustomEquipGoods.CustomEquipItem item, int num) {
        updateItemPrice(index, item, num);

        if (seller.isNotSuiteMode()) {
            updateCustomPriceText();
        }

        refreshPrice();
    }

    /**
     * Sums count times finish over items priced by quantity. Two such items with finish 30 and
     * counts 2 and 1 give 90 minutes. A zero sum falls back to the goods-level finish; without any
     * such item the text stays unchanged.
     */
    private void updateCustomPriceText() {
        if (deliveryTimeText != null) {
            GoodsInfo.CustomEquipGoods custom = GoodsInfo.castTo(goods, GoodsInfo.CustomEquipGoods.class);
            if (custom == null) return;
            int cnt = custom.getItemCount();
            if (cnt == 0) return;

            int timeMinutes = 0;
            boolean hasTime = false;
            for (int i = 0; i < cnt; ++i) {
                GoodsInfo.CustomEquipGoods.CustomEquipItem item = custom.getItem(i);
                if (item.finishByQty) {
                    hasTime = true;
                    timeMinutes += buyItems[i].count * MoneyUtil.toInt(item.finish);
                }
            }

            if (hasTime) {
                if (timeMinutes == 0) timeMinutes = MoneyUtil.toInt(custom.finish);
                String text = ResponseUtil.formatTime(timeMinutes);
                deliveryTimeText.setText(text);
            }
        }
    }

	/**
	 * Takes effect on the next refreshPrice, for example through onRefresh with state 0.
	 */
	public void setDepositIndex(int index) {
		this.depositIndex = index;
	}
	
	/**
	 * Both indexes are stored together; -1 clears a choice, and refreshPrice only applies indexes
	 * that are within range.
	 */
	public void setSpeedUpIndex(int speedUpIndex, int winsIndex) {
		this.speedUpIndex = speedUpIndex;
		this.winsIndex = winsIndex;
	}

	/**
	 * Does nothing until showPriceRows has created the price views.
	 */
	private void refreshPrice() {
		if (this.goodsPriceText == null) return;
		
		int extraDeposit = 0;
		float speedUpFee = 0;
		float originPrice = 0;
		
        // Sums every order line's amount; a zero sum, for instance before any count is set, falls
        // back to the unit price.
        for (int i = 0; i < buyItems.length; ++i) {
            originPrice += buyItems[i].amount;
        }

        if (originPrice == 0) {
            originPrice = MoneyUtil.toFloat(goods.unitPrice);
        }

        totalPrice = originPrice;
        float price = totalPrice;

        // Scans tiers from last to first and applies the first whose threshold the whole-number
        // total reaches. With thresholds 100 and 200, discounts 5 and 15, and a total of 250, the
        // second tier applies and price becomes 235. A price under one cent is clamped to zero.
        int cnt = this.priceTiers != null ? this.priceTiers.getItemCount() : 0;
        if (cnt > 0) {
            for (int i = cnt - 1; i >= 0; i--) {
                DiscountList2.DiscountItem item = priceTiers.getItem(i);
                if ((int) totalPrice >= item.discAmount) {
                    tierPrice = item.buyDiscount;
                    tierMinPrice = item.discAmount;
                    tierText.setText("" + item.buyDiscount + "");
                    price -= item.buyDiscount;
                    if ((int) (price * 100) <= 0) {
                        price = 0;
                    }
                    break;
                }
            }
		}
        // Adds the chosen tier's fee to the price, and its extra deposit is kept for the DD
        // deposit text. The fee text is set even with nothing chosen, showing zero.
        cnt = this.depositTiers != null ? this.depositTiers.getDepositCount() : 0;
        if (cnt > 0) {
            float extraFee = 0;
            if (depositIndex >= 0 && depositIndex < cnt) {
                DepositList.DepositTier pricing = depositTiers.getDeposit(depositIndex);
                extraFee = pricing.extraFee;
                extraDeposit = pricing.extraDeposit;
                price += extraFee;
            }

            extraDepositText.setText(MoneyUtil.formatMoney(extraFee, false) + "");
        }
		
		// Speed-up and wins fees are computed from totalPrice, the pre-discount amount, and both
		// are added to the price.
		if (speedUpInfo != null && extraSpeedText != null) {
			int speedUpCnt = speedUpInfo.countByType("upspeed");
			int winSeqCnt = speedUpInfo.countByType("upwins");
			if (speedUpIndex >= 0 && speedUpIndex < speedUpCnt) {
				ExtraFeeMap.ExtraFee item = speedUpInfo.getItemByType("upspeed", speedUpIndex);
				speedUpFee += ExtraFeeMap.computeQty(item, totalPrice);
			}
			
			if (winsIndex >= 0 && winsIndex < winSeqCnt) {
				ExtraFeeMap.ExtraFee item = speedUpInfo.getItemByType("upwins", winsIndex);
				speedUpFee += ExtraFeeMap.computeQty(item, totalPrice);
			}
			price += speedUpFee;
			extraSpeedText.setText(MoneyUtil.formatMoney(speedUpFee, false) + "");
		}

		// The listed price shows the pre-discount total, while the pay text shows payPrice derived
		// from the discounted price plus fees.
		goodsPriceText.setText(MoneyUtil.formatMoney(totalPrice, true));

        boolean isDDSearch = seller.isDdSearch();
        payPrice = PriceCalculator.calcPayPrice(price, goods.saleType, isDDSearch);

        // The service-fee row is hidden when the fee computed from the final price is zero.
        int len = PriceCalculator.calcServiceFee(true, goods.saleType, price);
        priceCountText.setText(len != 0 ? len + "" : "");
        priceRow.setVisibility(len != 0 ? View.VISIBLE : View.GONE);

        ((TextView)(this.rootView.findViewById(R.id.pay_prices_tv))).setText(MoneyUtil.formatMoney(payPrice, false));
		
		// Non-DD listings show a compensation fee only when the listing has a nonzero deposit. DD
		// listings show the safe deposit next to the extra deposit only when a tier adds some.
		if (goods.saleType != SaleType.SaleType_DD) {
            int depositFee = 0;
            if (MoneyUtil.parseCents(goods.deposit) > 0) {
                depositFee = PriceCalculator.calcDepositFee(goods.saleType, isDDSearch, totalPrice);
            }
			compensationText.setText(depositFee != 0 ? (depositFee + "") : "");
		} else {
            if (extraDeposit > 0) {
                depositText.setText(MoneyUtil.toInt(goods.ddSafeDeposit) + "" + extraDeposit + "");
            }
        }
	}

	/**
	 * Returns the last space-separated part of cur_time; a value ending in 13:05:00 yields
	 * 13:05:00. Returns empty when the response is not a success, the field is missing, or the
	 * JSON cannot be parsed.
	 */
	private String parseCurrentTime(String body) {
		String time = "";
		try {
			JSONObject json = new JSONObject(body);
			if (ResponseUtil.isSuccess(json, body)) {
				time = JsonUtil.getString(json, "cur_time", "");

				if (time.length() == 0) {
				} else {
					time = time.trim();
					int pos = time.lastIndexOf(' ');
					if (pos >= 0) {
						time = time.substring(pos + 1);
					}
				}
			} 
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Reads hours, optional minutes and optional seconds: "13:05:30" gives 47130 and "9" gives
	 * 32400. Null or empty gives 0.
	 */
	private static int parseTimeToSeconds(String time) {
		int value = 0;
		if (time == null || time.length() == 0) {
			return 0;
		}
		
		String[] items = time.split(":");
		value = MoneyUtil.toInt(items[0]) * 60 * 60;
		if (items.length > 1) {
			value += MoneyUtil.toInt(items[1]) * 60;
		}
		if (items.length > 2) {
			value += MoneyUtil.toInt(items[2]);
		}
		return value;
	}

	/**
	 * Returns -1 before the window, 1 after it and 0 inside it, or when either hour is empty. The
	 * end gets 59 extra seconds so its whole minute counts: "18:00" ends at 64859, so 18:00:30
	 * still passes.
	 */
	private int compareWithSalesWindow(String curTime) {
        if (!goods.startHour.isEmpty() && !goods.endHour.isEmpty()) {
            int nStartTime = parseTimeToSeconds(goods.startHour);
            int nEndTime = parseTimeToSeconds(goods.endHour) + 59;
            int nCurTime = parseTimeToSeconds(curTime);

            if (nCurTime < nStartTime || nCurTime > nEndTime) {
                return nCurTime < nStartTime ? -1 : 1;
            }
        }
		return 0;
	}

	/**
	 * Hides the loading indicator shown by submitOrder. If no time could be read, it shows a
	 * message and the purchase stops there.
	 */
	private void requestCurrentTime() {
		String url = String.format("%s/mall/index.php/common/get_current_time", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, false, 0);
		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return GoodsDetailFragment.this.isActive();
			}

			@Override
			public void onCallback(Object tag, String body, boolean succ) {
				showLoading(false, false);

				String time = "";
				if (succ) {
					time = parseCurrentTime(body);
				}

				if (time.length() == 0) {
					ToastUtil.show(getActivity(), "\u62b1\u6b49, \u65e0\u6cd5\u83b7\u53d6\u5f53\u524d\u65f6\u95f4!");
				} else {
					checkSalesTime(time);
				}
			}
		});
		request.send();
	}

	/**
	 * Refuses totals below one cent. Otherwise it works out the most the seller would compensate,
	 * from the listing's deposits, the chosen tier's extra deposit and the fail compensation of
	 * chosen speed-up and wins entries. A positive amount needs the user's confirmation before the
	 * order goes on.
	 */
	private void onPayClick() {
        if ((int)(totalPrice * 100) <= 0) {
            ToastUtil.show(getActivity(), "");
        } else {
			int deposit = MoneyUtil.parseCents(goods.deposit);
			boolean hasDeposit = deposit != 0;

			float extraDeposit = 0;
			if (depositTiers != null) {
				if (depositIndex >= 0 && depositIndex < depositTiers.getDepositCount()) {
					DepositList.DepositTier tier = depositTiers.getDeposit(depositIndex);
					extraDeposit = tier.extraDeposit;
				}
			}

			if (speedUpInfo != null) {
				if (speedUpIndex >= 0 && speedUpIndex < speedUpInfo.countByType("upspeed")) {
					ExtraFeeMap.ExtraFee item = speedUpInfo.getItemByType("upspeed", speedUpIndex);
					extraDeposit += item.failCompensation;
				}

				if (winsIndex >= 0 && winsIndex < speedUpInfo.countByType("upwins")) {
					ExtraFeeMap.ExtraFee item = speedUpInfo.getItemByType("upwins", winsIndex);
					extraDeposit += item.failCompensation;
				}
			}

			float preDepositFee = 0;
            String text = "";
			// DD compensation always adds the listing deposit, the safe deposit and the extras.
			// Other sale types compute it from the total only when the listing has a deposit.
			if (goods.saleType == SaleType.SaleType_DD) {
                preDepositFee = MoneyUtil.toFloat(goods.deposit) + MoneyUtil.toFloat(goods.ddSafeDeposit) + extraDeposit;
                if (MoneyUtil.parseCents(goods.ddSafeDeposit) != 0) {
                }

                if (MoneyUtil.toCents(preDepositFee) > 0) {
                    text = String.format("  \u4efb\u4f55\u4ee3\u7ec3\u90fd\u4f1a\u6709\u98ce\u9669\uff0c\u5982\u679c\u56e0\u6b64\u53d1\u751f\u4e86\u5c01\u53f7\u6216\u88ab\u964d\u7ea7\uff0c\u5546\u5bb6\u6700\u9ad8\u53ea\u80fd\u8d54\u4ed8%s\u5143\u3002\n  \u662f\u5426\u7ee7\u7eed?",
                            MoneyUtil.formatMoney(preDepositFee, false));
                }
            } else {
                if (hasDeposit) {
                    preDepositFee = PriceCalculator.calcDepositFee(goods.saleType, seller.isDdSearch(), totalPrice) + extraDeposit;
                }
                
                if (preDepositFee > 0) {
					text = String.format("\u5982\u679c\u53d1\u751f\u65e0\u8d27\u6216\u9ed1\u91d1\uff0c\u5546\u5bb6\u5c06\u4e3a\u60a8\u8d54\u4ed8%s\u5143(\u5b9e\u9645\u91d1\u989d\u4ee5\u5546\u57ce\u6700\u65b0\u89c4\u5219\u4e3a\u51c6)\u3002\n  \u662f\u5426\u7ee7\u7eed?",
							MoneyUtil.formatMoney(preDepositFee, false));
				}
            }

            if (text.length() > 0) {
                new ConfirmPopupWnd(getActivity(), text, new ConfirmPopupWnd.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        submitOrder();
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(rootView);
            } else {
				submitOrder();
			}
        }
	}

    /**
     * Each submit checks the server time against the seller's hours before going to the buy
     * screen.
     */
    private void submitOrder() {
        showLoading(true, false);

        requestCurrentTime();
    }

	/**
	 * Inside the hours the purchase goes straight on; outside them the user must confirm, and
	 * cancelling ends it.
	 */
	private void checkSalesTime(String curTime) {
		int nResult = compareWithSalesWindow(curTime);
		if (nResult == 0) {
			goToBuy();
		} else {
			String text = "";
			text = String.format("  \u5f53\u524d\u65f6\u95f4\u4e0d\u5728\u5356\u5bb6\u63a5\u5355\u65f6\u95f4\u5185\uff0c\u5982\u679c\u7ee7\u7eed\u8d2d\u4e70\uff0c\n\u53d1\u8d27\u65f6\u95f4\u5c06\u81ea\u52a8\u8c03\u6574\u81f3%s\u63a5\u5355\u65f6\u95f4\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
					nResult > 0 ? "" : "");

			new ConfirmPopupWnd(getActivity(), text, new ConfirmPopupWnd.ConfirmListener() {
				@Override
				public void onConfirm() {
					goToBuy();
				}

				@Override
				public void onCancel() {
				}
			}).show(rootView);
		}
	}

	/**
	 * Packs the pre-discount total, applied discount and threshold, chosen suite, deposit tier,
	 * chosen extra-fee entries and the buyItems array into a BuyOrderInfo. It is stored through
	 * setPromotionInfo before BuyGoodsActivity is started.
	 */
	private void goToBuy() {
		PromotionManager.BuyOrderInfo promotion = new PromotionManager.BuyOrderInfo();
		promotion.order = goods;
        promotion.title = this.productKey;
        promotion.price = totalPrice;
		promotion.discount = tierPrice;
		promotion.fee = tierMinPrice;
		
		// set selected suite to promotion
		if (goods.goodsType == GoodsType.CustomEquip_Time) {
			GoodsInfo.CustomEquipGoods custom = (GoodsInfo.CustomEquipGoods)this.goods;
			promotion.selectedIndex = custom.selectedIndex;
			promotion.selectedPos = custom.selectedPos;
		}
		
		if (depositIndex >= 0 && depositIndex < this.depositTiers.getDepositCount()) {
			promotion.pricing = this.depositTiers.getDeposit(depositIndex);
		}
		
		if (speedUpIndex >= 0) {
			ExtraFeeMap.ExtraFee item;
			item = speedUpInfo.getItemByType("upspeed", speedUpIndex);
			
			// The extra-fee list is created only when a first entry is added, so it stays null
			// when neither upspeed nor upwins is chosen.
			if (promotion.items == null) {
				promotion.items = new ArrayList<ExtraFeeMap.ExtraFee> ();
			}
			promotion.items.add(item);
		}
		
		if (winsIndex >= 0) {
			ExtraFeeMap.ExtraFee item;
			item = speedUpInfo.getItemByType("upwins", winsIndex);
			
			if (promotion.items == null) {
				promotion.items = new ArrayList<ExtraFeeMap.ExtraFee> ();
			}
			promotion.items.add(item);
		}

        promotion.total = 0;

        // Passes the same array this page keeps, not a copy.
        promotion.details = this.buyItems;

		GameApp.getPromotionManager(getActivity()).setPromotionInfo(promotion);

		Intent intent = new Intent(getActivity(), BuyGoodsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_BUY);
	}
}
