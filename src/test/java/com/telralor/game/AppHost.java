/*
 * Starts the app from its first screen against the local stub server, collecting each activity
 * class it passes through. It fails unless the last one reached is MainActivity. After a fixed
 * pause it prints the home page's texts and renders the window to target/home.png at 1080x1920.
 */
package com.telralor.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telralor.game.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * 应用的宿主（README 的启动命令）：启动本机服务器，从 LaunchActivity 起跟随应用启动的页面，
 * 到首页后打印所到之处并把画面存为 target/home.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@Test
	public void run() throws Exception {
		List<Class<?>> reached = new ArrayList<>();
		// The list passed in collects the activity classes reached within 20000 ms and is printed
		// next.
		Activity main = AppDriver.startApp(reached, 20000);
		System.out.println("reached " + reached);
		if (!(main instanceof MainActivity)) {
			throw new AssertionError("the app did not reach MainActivity");
		}
		// The condition never holds, so this only lets queued work run for 3000 ms before the page
		// is read and drawn.
		AppDriver.idleUntil(() -> false, 3000);
		View decor = main.getWindow().getDecorView();
		System.out.println("reached " + main.getClass().getSimpleName() + ": " + ViewTexts.of(decor));

		int width = 1080, height = 1920;
		// The window is measured and laid out to exactly the bitmap's size so the draw covers the
		// whole image.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is resolved against the working directory; FileOutputStream throws if the
		// target directory does not exist.
		File png = new File(System.getProperty("user.dir"), "target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + png);
	}
}
