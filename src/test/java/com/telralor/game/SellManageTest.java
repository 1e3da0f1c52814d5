package com.telralor.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.user.seller.ProductDatailFgt;
import com.telralor.stub.StubStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SellManageTest {

	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	private static Activity openSellerRow(int row) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(row).performClick();
		Activity next = AppDriver.followNext(main, 5000);
		assertNotNull(next);
		return next;
	}

	private static List<String> texts(Activity act) {
		return ViewTexts.of(act.getWindow().getDecorView());
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void explore() {
		for (String title : new String[]{"1-60级 快速代练", "英雄联盟 点券激活码 100元", "黄金到铂金 排位代练"}) {
			Activity m = openSellerRow(R.id.seller_product_manager_ll);
			android.support.v4.view.ViewPager vp = m.findViewById(R.id.pager);
			AppDriver.idleUntil(() -> vp.getAdapter() != null, 5000);
			vp.setCurrentItem(title.contains("代练") ? 2 : 0);
			AppDriver.idleUntil(() -> find(vp, title) != null, 5000);
			View row = find(vp, title);
			View p = row;
			while (!(p.getParent() instanceof android.widget.AbsListView)) p = (View) p.getParent();
			p.performClick();
			AppDriver.idleUntil(() -> false, 3000);
			for (Fragment f : ((FragmentActivity) m).getSupportFragmentManager().getFragments()) {
				System.out.println("FRAG " + f + " hidden=" + f.isHidden() + " view=" + f.getView());
			}
			System.out.println("TEXTS2 " + texts(m));
		}
	}
}
