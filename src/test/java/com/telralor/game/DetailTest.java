package com.telralor.game;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telralor.game.cn.R;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@Test
	public void explore() {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		main.findViewById(R.id.discount1).performClick();
		Activity list = AppDriver.followNext(main, 5000);
		AppDriver.idleUntil(() -> false, 3000);
		System.out.println("TEXTS " + ViewTexts.of(list.getWindow().getDecorView()));
	}
}
