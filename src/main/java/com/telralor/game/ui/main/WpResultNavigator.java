/*
 * Chooses the result screen for a sale item and navigates to it from the given fragment.
 * ResultType values 1 to 4 each pick a fixed category fragment. Any other value falls through to
 * checks on the sale itself: DD sales first, then character, then server type, with a normal
 * result list otherwise. Returns true once a fragment has been chosen and navigated to.
 */
package com.telralor.game.ui.main;

import android.support.v4.app.Fragment;

import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.CDKey.CDKeyFragment;
import com.telralor.game.ui.main.DDTaocan.DDCustomTaocanListFragment;
import com.telralor.game.ui.main.DDTaocan.DDTaocanListFragment;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.main.bid.BidTaskFragment;
import com.telralor.game.util.FragmentNavigator;

public class WpResultNavigator {

	public static boolean navigateToResult(Fragment activity,
			SaleItem selectedSale, int ResultType, String itemValue) {
		FragmentRoot frag = null;
		
		
		// Only the values 1, 2, 3 and 4 are handled here; each of these passes the sale through
		// setData and ignores itemValue.
		if (ResultType == 2) {
			ItemCategoryAdvancedListFragment categoryDetail = new ItemCategoryAdvancedListFragment();
			categoryDetail.setData(selectedSale);
			
			frag = categoryDetail;
				
        } else if (ResultType == 1) {
        		ItemSubCategoryListFragment categoryDetail = new ItemSubCategoryListFragment();
				categoryDetail.setData(selectedSale);
				frag = categoryDetail;
        } else if (ResultType == 3) {
        	ItemCategoryGridFragment categoryDetail = new ItemCategoryGridFragment();
			categoryDetail.setData(selectedSale);
			frag = categoryDetail;
        } else if (ResultType == 4) {
        	ItemCategoryTableFragment categoryDetail = new ItemCategoryTableFragment();
			categoryDetail.setData(selectedSale);
			frag = categoryDetail;
        } else {

			// A DD sale takes this branch before the character and server checks, whatever other
			// type it also has.
			if (selectedSale.isDdSale()) {
				// A DD taocan sale goes to the custom list even when it has combos; otherwise a
				// positive combo count picks the combo list.
				if (selectedSale.isDdTaocan()) {
					DDCustomTaocanListFragment frag2 = new DDCustomTaocanListFragment();
					frag2.setData(selectedSale);
					frag = frag2;
				} else if (selectedSale.getComboCount() > 0) {
					DDTaocanListFragment ddTaocanListFrag = new DDTaocanListFragment();
					ddTaocanListFrag.setData(selectedSale);
					frag = ddTaocanListFrag;
					
				} else {
					TimeEquipResultFragment sqlResultFragment = new TimeEquipResultFragment();
					
					frag = sqlResultFragment;
					
					sqlResultFragment.setData(selectedSale);
					// The keyword is set only for a non-empty itemValue; null or empty leaves the
					// fragment's default.
					if (itemValue != null && itemValue.length() > 0) {
						sqlResultFragment.setKeyword(itemValue);
					}
				}
			} else if (selectedSale.isTypeCharacter()) {
				BidTaskFragment categoryDetail = new BidTaskFragment();
				categoryDetail.setData(selectedSale);
				frag = categoryDetail;
			} else if (selectedSale.isTypeServer()) {
				CDKeyFragment frag2 = new CDKeyFragment();
				frag2.setData(selectedSale);
				frag = frag2;
			} else {
				NormalWPResultFragment sqlResultFragment = new NormalWPResultFragment();
				frag = sqlResultFragment;
				
				sqlResultFragment.setData(selectedSale);
				// As in the DD time-equip case, a null or empty itemValue sets no keyword.
				if (itemValue != null && itemValue.length() > 0) {
					sqlResultFragment.setKeyword(itemValue);
				}
			}
		}
		
		if (frag != null) {
			FragmentNavigator.navigate(activity, frag, 0, false);
			return true;
		}

		return false;

	}

}
