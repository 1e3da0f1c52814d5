package com.telralor.game.ui.user.seller.sellgoods;

/**
 * An on/off section of the sell forms (entrust trade, delivery time). Panels that can be switched
 * on and off report the switch through ChangeListener.
 */
public class ToggleView {

    /**
     * sender is the panel that was switched; isOff is true when it was turned off.
     */
    public interface ChangeListener {
        void onChanged(Object sender, boolean isOff);
    }
}
