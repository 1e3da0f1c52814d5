/*
 * Holds the server path for the order list request.
 */
package com.telralor.game.master.order2;

public class OrderUrls {
	public static String listOrdersPath = "/mall/index.php/order/list_orders";
}
