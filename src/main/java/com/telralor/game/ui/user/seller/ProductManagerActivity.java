/*
 * Hosts a ProductManagerFragment inside a title-bar activity and picks the product type it opens
 * on from the launching intent.
 */
package com.telralor.game.ui.user.seller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

public class ProductManagerActivity extends TitlebarActivityRoot {
	private static final Logger logger = Logger.getLogger(ProductManagerActivity.class);

	public ProductManagerActivity() {
		super(logger);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {
		// This default is kept only when getIntent returns null.
		ProductManagerFragment.ProductType type = ProductManagerFragment.ProductType.Product_Type_Golden;
		Intent intent = getIntent();
		if (intent != null) {
			// The pagetype extra is an ordinal into ProductType. A missing extra gives 0, the
			// first constant, and a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			int value = intent.getIntExtra("pagetype", 0);
			type = ProductManagerFragment.ProductType.values()[value];
		}

		ProductManagerFragment fragment = new ProductManagerFragment();
		fragment.setCurrentType(type);
		return fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
