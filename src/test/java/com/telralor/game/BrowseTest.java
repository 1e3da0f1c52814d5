package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.main.GameAuctionActivity;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@Test
	public void explore() {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 20000);
		System.out.println("HOME: " + ViewTexts.of(main.getWindow().getDecorView()));
		GridView grid = main.findViewById(R.id.game_tag_hot).findViewById(R.id.gridview);
		System.out.println("grid count " + grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Activity game = AppDriver.followNext(main, 10000);
		System.out.println("GAME: " + game + " " + ViewTexts.of(game.getWindow().getDecorView()));
	}
}
