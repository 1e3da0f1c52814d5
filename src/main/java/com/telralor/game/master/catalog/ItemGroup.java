/*
 * Holds one titled group of child SaleItems under a parent item, in the order parseGroups added
 * them.
 */
package com.telralor.game.master.catalog;

import java.util.ArrayList;

public class ItemGroup {
	public String title = "";
	public String subtitle = "";
	private ArrayList<SaleItem> items = new ArrayList<SaleItem>();
	private SaleItem parent;
	private int index;

	public ItemGroup(SaleItem parent, int idx) {
		this.index = idx;
		this.parent = parent;
	}

	public void addItem(SaleItem item) {
		this.items.add(item);
	}

	public int getItemCount() {
		return this.items.size();
	}

	public SaleItem getItem(int index) {
		int size = this.getItemCount();
		// Out-of-range indexes give null instead of throwing.
		return index >= 0 && index < size ? this.items.get(index) : null;
	}
}
