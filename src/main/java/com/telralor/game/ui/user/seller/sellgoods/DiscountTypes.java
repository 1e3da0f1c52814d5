/*
 * Integer codes for discount types and their display names. typeName returns an empty string for
 * TYPE_NONE and for any code it does not list.
 */
package com.telralor.game.ui.user.seller.sellgoods;

public class DiscountTypes {
    public final static int TYPE_NONE = 0;
    public final static int TYPE_ONE_YUAN = 1;
    public final static int TYPE_SPECIAL = 2;

    public static String typeName (int discountType) {
        String name = "";
        switch (discountType) {
            case TYPE_ONE_YUAN:
                name = "1元专区";
                break;

            case TYPE_SPECIAL:
                name = "特价商品";
                break;

            default:
                break;
        }

        return name;
    }

}
