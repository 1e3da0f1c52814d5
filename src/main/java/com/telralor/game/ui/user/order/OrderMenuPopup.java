/*
 * Builds and shows the order screen's drop-down action menu. buildMenuItems and
 * buildDefaultMenuItems choose which label constants apply to an order from its state, identity,
 * dispatch and adjustment fields. showMenu wraps the labels for a SimpleAdapter and shows a popup
 * anchored below the given view. A tap passes the label and its position to the caller's listener
 * and closes the popup, so callers tell items apart by comparing the label with these constants.
 */
package com.telralor.game.ui.user.order;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.SaleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderMenuPopup extends PopupWindow {
	 /** 给买家留言 */
    public static final String MSG_TO_BUYER = "给买家留言";
    /** 外派给他人 */
    public static final String OUTSOURCE_TO_OTHER = "外派给他人";
    /** 取消外派 */
    public static final String CANCEL_OUTSOURCE = "取消外派";
    /** 抛单 */
    public static final String THROW_ORDER = "抛单";
    /** 修改/取消抛单 */
    public static final String EDIT_THROW_ORDER = "修改/取消抛单";
    /** 要求补差价 */
    public static final String REQUEST_SURCHARGE = "要求补差价";
    /** 给买家优惠 */
    public static final String GIVE_DISCOUNT = "给买家优惠";
    /** 退单 */
    public static final String REFUND_ORDER = "退单";
    /** 删除订单 */
    public static final String DELETE_ORDER = "删除订单";

    // 默认选项
    /** 给卖家留言 */
    public static final String MSG_TO_SELLER = "给卖家留言";
    /** 打赏 */
    public static final String TIP_SELLER = "打赏";

	
	/**
	 * Receives the tapped label and its index in the list given to showMenu.
	 */
	public interface OnMenuItemClickListener {
		public void onMenuItemSelected(String item, int position);
	}

    Activity activity;
    /** 右上角菜单列表 **/
    public List<String> menuItems;

	private View menuView;
	
	/**
	 * Each label goes into its own map under the key title, the same key the adapter binds to the
	 * row's text view, so the order and count of labels carry through to the rows.
	 */
	public static void showMenu(Activity activity, View parent, List<String> menuItems,
            final OnMenuItemClickListener listener) {
		 // menu中item的数据
        final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < menuItems.size(); i++) {
            final Map<String, Object> item = new HashMap<String, Object>();
            item.put("title", menuItems.get(i));
            data.add(item);
        }
        
        OrderMenuPopup menuPopup = new OrderMenuPopup(activity, data, listener);
        menuPopup.showAsDropDown(parent);
	}

	@SuppressWarnings({"deprecation", "ClickableViewAccessibility"})
	public OrderMenuPopup(final Activity activity, final List<Map<String, Object>> data, final OnMenuItemClickListener listener) {
		super(activity);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
        menuView = inflater.inflate(R.layout.order_menu_fgt, null); 
        
        // 菜单内容部分
        ListView menuListView = (ListView) menuView.findViewById(R.id.right_menu_list); 
        menuListView.setAdapter(new SimpleAdapter(activity, data, R.layout.right_menu_list_item, 
                new String[] { "title" }, new int[] { R.id.tv_item }));
        // With a null listener a tap does nothing, not even close the popup.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (listener != null) {
                	String title = data.get(position).get("title").toString();
                    listener.onMenuItemSelected(title, position);
                    dismiss();
                }
            }
        });
        
        //菜单部分的尺寸属性  
        int h = activity.getWindowManager().getDefaultDisplay().getHeight();  
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
                
        this.setContentView(menuView);
        // Half the display width plus 50 pixels: a display 1080 pixels wide gives 590. The height
        // follows the list content.
        this.setWidth(w / 2 + 50);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);   
        // 设置焦点
        this.setFocusable(true);
        // A focusable popup takes key input, so the back key closes it; the fully transparent
        // ColorDrawable gives it a background with no visible fill.
        ColorDrawable dw = new ColorDrawable(0x00);  
        this.setBackgroundDrawable(dw);  

        // 点击菜单上方区域时关闭
        menuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches inside the popup's content but above pop_layout's top edge close it on
                // release. The listener returns true, so it consumes every touch that reaches the
                // root view.
                View rl = menuView.findViewById(R.id.pop_layout);
                int top = rl.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	if ( y < top ){
                		 dismiss();
                	}
                }
                return true;
            }
        });
                
	}
	
	/**
	 * Returns the action labels in a fixed order: buyer message, throw or edit-throw, outsource or
	 * cancel-outsource, surcharge, discount, refund. player is compared with sellerUuid to decide
	 * whether the user may throw the order. For example, an owner-normal DD order in state 1 with
	 * tradeType 0, orderType 0, the user as seller, a pjNo, an empty subcontract uuid and
	 * adjustType 0 gives buyer message, edit-throw, surcharge, discount and refund. Outsourcing is
	 * set first but then cleared by the edit-throw rule.
	 */
	public static List<String> buildMenuItems(String player, OrderInfo orderInfo) {
		List<String> stringList = new ArrayList<String>();
		
		boolean item_toBuy = false;
        if (orderInfo.state != OrderInfo.STATE_COMPLETED) {
        	// A receiving employee gets the buyer message only once the dispatch has left the
        	// applying state; every other case gets it unless the order is completed.
        	if ( orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal && orderInfo.dealType == 2) {
        		if (orderInfo.subcontractState != OrderInfo.SUBCONTRACT_STATE_APPLYING) {
        			item_toBuy = true;
				}
			} else {
				item_toBuy = true;
			}
        }
        if (item_toBuy) {
            stringList.add(MSG_TO_BUYER);
		}
        
        boolean item_throw = false;
        boolean item_modify_throw = false;
        boolean item_outsource = false;
        boolean item_cancel_outsource = false;
        // Throw and outsource actions are considered only for SaleType_DD orders in STATE_PENDING
        // whose tradeType is not 1.
        if (orderInfo.state == OrderInfo.STATE_PENDING && 
        		orderInfo.tradeType != 1 &&
        		orderInfo.saleType == SaleItem.SaleType.SaleType_DD){
            if ( orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Normal || 
            		orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Subcontract_Refuse ) {
            	item_outsource = true;
            } else if ( orderInfo.identity != OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal ) {
				GameApp app = GameApp.getInstance();
				UserInfo userInfo = GameApp.getAccountManager(app).getUserInfo();
				// Cancel-outsource needs a studio role of 1 and an existing subcontract uuid;
				// getRoleInStudio is not called when the user info is null.
				if (userInfo != null && userInfo.getRoleInStudio() == 1) {
					if (orderInfo.subcontractUuid.length() > 0) {
		            	item_cancel_outsource = true;
					}
				}
			}

            if( orderInfo.orderType != 3) {
				if ( player.equals(orderInfo.sellerUuid) ) {
					if ( orderInfo.hasPjNo() ) {
	                	item_modify_throw = true;
	    			} else {
	    				item_throw = true;
					}
				}
				// An existing subcontract uuid removes the throw action but leaves edit-throw in
				// place.
				if (orderInfo.subcontractUuid.length() > 0) {
					item_throw = false;
				}
			}
            
            // The two kinds are exclusive: cancel-outsource removes both throw actions, and
            // edit-throw removes both outsource actions.
            if (item_cancel_outsource) {
            	item_throw = false;
            	item_modify_throw = false;
            } else if (item_modify_throw) {
            	item_outsource = false;
            	item_cancel_outsource = false;
            }
        }
        
        if ( item_throw ) {
	        stringList.add(THROW_ORDER);
        }
        if ( item_modify_throw ) {
        	stringList.add(EDIT_THROW_ORDER);
        }
        if(item_outsource) {
        	stringList.add(OUTSOURCE_TO_OTHER);
        }
        if (item_cancel_outsource) {
        	stringList.add(CANCEL_OUTSOURCE);
        }
        
        // Adjustment and refund actions are hidden from the receiving employee of a dispatched
        // order.
        if ( orderInfo.identity != OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
        	if (orderInfo.state == OrderInfo.STATE_PENDING ) {
        		if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD && 
        				( orderInfo.adjustType == OrderInfo.ADJUST_NONE || orderInfo.adjustType == OrderInfo.ADJUST_SURCHARGE ) ) {
        			stringList.add(REQUEST_SURCHARGE);
        		}
        		if ( orderInfo.adjustType == OrderInfo.ADJUST_NONE || orderInfo.adjustType == OrderInfo.ADJUST_DISCOUNT ) {
        			stringList.add(GIVE_DISCOUNT);
        		}
			}
        	
        	if ( orderInfo.state != OrderInfo.STATE_CLOSED && orderInfo.state != OrderInfo.STATE_CANCELLED
        			&& orderInfo.state != OrderInfo.STATE_COMPLETED) {
        		stringList.add(REFUND_ORDER);
			}
		}
        
        return stringList;
	}
	
	/**
	 * An unpaid order (state 0) offers only deletion; any other state offers a tip, plus a seller
	 * message unless the order is completed.
	 */
	public static List<String> buildDefaultMenuItems(OrderInfo orderInfo) {
		List<String> stringList = new ArrayList<String>();
		
        // 新订单等待付款
        if (orderInfo.state == OrderInfo.STATE_CREATED) {
        	stringList.add(DELETE_ORDER);
		} else {
            stringList.add(TIP_SELLER);
            if (orderInfo.state != OrderInfo.STATE_COMPLETED ) {
            	stringList.add(MSG_TO_SELLER);
            }
		}
        
        return stringList;
	}

}
