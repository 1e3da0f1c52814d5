/*
 * Checks the discover page's share feed under Robolectric: posting text with or without pictures,
 * refusing too-short or blank posts, moving picked pictures up on delete, and liking and replying.
 * DeviceMedia answers MediaStore queries with the JPEG files photosOnDevice writes, so the app's
 * picture picker lists them. shareTabAs makes a new user, logs in and opens the share tab;
 * openPublish and pickPhotos then drive the publish and album screens. Results are checked both on
 * screen, through row, and in ActivityApi's recorded posts. The store and the user counter are
 * static and shared by every test in the class.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.faxian.PublishHappyFgt;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.stub.ActivityApi;
import com.telralor.stub.StubStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 发现页的晒单分享：发一条带图片的分享，在列表里看到它和图片，再回复它
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	/**
	 * Set once in startServer and shared by all tests, each of which adds its own user.
	 */
	private static StubStore store;
	/**
	 * Counter behind new user ids, display names and phone numbers; tests read it to match the
	 * latest user's display name.
	 */
	private static int users;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 设备相册（MediaStore）里的图片：相册页从这里列出图片 */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates sees the files listed by
		 * photosOnDevice; cleared on each call to it.
		 */
		static final List<File> pictures = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores the uri, projection, selection and sort and returns one row for each listed
			// file.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE});
			for (File f : pictures) {
				// DATE_ADDED is in seconds, hence lastModified() in milliseconds divided by 1000;
				// every file is reported as a JPEG.
				c.addRow(new Object[]{f.getAbsolutePath(), f.lastModified() / 1000, "image/jpeg"});
			}
			return c;
		}

		/**
		 * Only query is used; the other operations return null or 0 and change nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 新用户登录，打开首页，点「发现」再点「晒单分享」 */
	private static ActivityController<MainActivity> shareTabAs(StubStore.User[] out) {
		// A counter of 2 and a nanoTime ending in 12345 give "fx212345", keeping ids apart across
		// runs.
		String id = "fx" + (++users) + System.nanoTime() % 100000;
		// The phone is 136 plus the counter padded to eight digits, e.g. 3 gives 13600000003.
		out[0] = store.addUser(id, "pw123456", "晒友" + users, "136" + String.format("%08d", users));
		assertTrue(AppDriver.loginAs(id, "pw123456"));
		// setup() takes the main activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = controller.get();
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		main.findViewById(R.id.faxianPageTab).performClick();
		// Waits for the tab strip of the discover page to exist before reading it.
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.indicator) != null, 5000));
		ViewGroup tabs = main.findViewById(R.id.indicator);
		// Checks that tab 1 is the share tab before clicking it, so a changed tab order fails here
		// rather than later.
		assertEquals("晒单分享", ViewTexts.of(tabs.getChildAt(1)).get(0));
		tabs.getChildAt(1).performClick();
		// The share list is ready once its adapter is set.
		assertTrue(AppDriver.idleUntil(() -> list(main).getAdapter() != null, 5000));
		// The controller is returned so a test can pause and restart the main page.
		return controller;
	}

	private static ListView list(Activity main) {
		// The pull-to-refresh wrapper holds the actual ListView.
		return ((PullToRefreshListView) main.findViewById(R.id.joke_item_pull_list)).getRefreshableView();
	}

	/** 列表里第 index 行：屏幕上的那一行，不在屏幕上时由列表的 adapter 画出 */
	private static View row(Activity main, int index) {
		ListView list = list(main);
		// Header rows come first, so with one header, index 0 and the first visible position at 0,
		// child 1 is the wanted row.
		int position = list.getHeaderViewsCount() + index;
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		// getChildAt gives null for rows off screen, which the adapter then draws fresh.
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	private static PublishHappyFgt openPublish(Activity main, Activity[] publishOut) {
		main.findViewById(R.id.share_happy_ll).performClick();
		Activity publish = AppDriver.followNext(main, 5000);
		publishOut[0] = publish;
		Fragment page = ((FragmentActivity) publish).getSupportFragmentManager().findFragmentById(R.id.content);
		// The message shows whatever fragment was found instead.
		assertTrue(String.valueOf(page), page instanceof PublishHappyFgt);
		return (PublishHappyFgt) page;
	}

	/** 相册 DCIM/folder 里放这些照片（外部存储可用，MediaStore 列出它们） */
	static List<File> photosOnDevice(String folder, String... names) throws Exception {
		// External storage must read as mounted for the public DCIM directory to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		// Fails the test if the folder can neither be found nor created.
		assertTrue(dir.isDirectory() || dir.mkdirs());
		DeviceMedia.pictures.clear();
		for (String name : names) {
			File f = new File(dir, name);
			// Writes a real 16x16 RGB JPEG so decoding and size checks work on actual image bytes.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
			DeviceMedia.pictures.add(f);
		}
		// Registering under MediaStore's authority routes the app's image queries to DeviceMedia.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		// Returns the shared static list itself, not a copy.
		return DeviceMedia.pictures;
	}

	/** 随便秀里点空图片位，在相册里选中前 count 张，确定后把结果交回 */
	private static void pickPhotos(Activity publish, int count) {
		// Clicking the empty first picture slot opens the album picker.
		publish.findViewById(R.id.view_0).findViewById(R.id.pic_view).performClick();
		Activity picker = AppDriver.followNext(publish, 5000);
		Fragment album = ((FragmentActivity) picker).getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(album instanceof PictureSelectFragment);
		GridView grid = picker.findViewById(R.id.id_gridView);
		// More than count children are needed because selection starts at child 1.
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() > count, 5000));
		// Children 1 to count are clicked; child 0 is left alone.
		for (int i = 1; i <= count; i++) {
			grid.getChildAt(i).findViewById(R.id.id_item_image).performClick();
		}
		// The picker's counter shows count selected out of a maximum of 9.
		assertTrue(ViewTexts.of(picker.getWindow().getDecorView()).contains("已选择" + count + "/最多9张图片"));
		picker.findViewById(R.id.select_ok_btn).performClick();
		assertTrue(picker.isFinishing());
		// Robolectric doesn't pass the picker's result back by itself, so its result code and
		// intent are handed to the publish activity by hand.
		shadowOf(publish).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static String slotUri(Activity publish, int slotId) {
		// Reads the uri the given slot's picture view is showing.
		return ((LoadingImageView) publish.findViewById(slotId).findViewById(R.id.pic_view)).getUri();
	}

	@Test
	public void postATextWithAPictureThatShowsInTheListThenReplyToIt() throws Exception {
		File photo = photosOnDevice("Camera", "win.jpg").get(0);
		// An earlier post by seller01, so the new post should land above it.
		ActivityApi.addPost(store, store.findUser("seller01"), "早些时候的一条分享");

		StubStore.User[] user = new StubStore.User[1];
		ActivityController<MainActivity> controller = shareTabAs(user);
		Activity main = controller.get();

		// 点发布入口 → 随便秀：写一段话，点空图片位打开相册，选中照片
		Activity[] publish = new Activity[1];
		PublishHappyFgt editor = openPublish(main, publish);
		// The main page is paused and stopped while the publish page is on top; restarting it
		// later makes the list load again.
		controller.pause().stop();
		EditText content = publish[0].findViewById(R.id.share_content_et);
		content.setText("今天开出了幽灵虎，晒一下！");
		// The remaining-count text is checked after 13 characters are typed.
		assertTrue(ViewTexts.of(editor.getView()).contains("可以输入127个字"));
		pickPhotos(publish[0], 1);
		// The first slot now shows the picked JPEG as a file uri.
		assertEquals("file://" + photo.getAbsolutePath(), slotUri(publish[0], R.id.view_0));
		// The next empty slot appears for another picture.
		assertEquals(View.VISIBLE, publish[0].findViewById(R.id.view_1).getVisibility());

		// 发布：先发文字，再上传图片，成功后回到发现页
		publish[0].findViewById(R.id.publish_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> publish[0].isFinishing(), 10000));
		assertEquals("恭喜分享成功", ShadowToast.getTextOfLatestToast());
		ActivityApi.Post post = ActivityApi.posts().get(ActivityApi.posts().size() - 1);
		assertEquals(user[0].uuid, post.shareUuid);
		assertEquals("今天开出了幽灵虎，晒一下！", post.content);
		assertEquals(1, post.picCount);
		assertEquals(1, post.pics.size());
		// The uploaded size must equal the JPEG's byte length.
		assertEquals(Integer.valueOf((int) photo.length()), post.picSizes.get(0));

		// 回到发现页：列表重新加载，最新的在最上面，带着图片
		controller.restart().start().resume();
		assertTrue(AppDriver.idleUntil(() -> list(main).getCount() > 0
				&& ViewTexts.of(row(main, 0)).contains("今天开出了幽灵虎，晒一下！"), 5000));
		View mine = row(main, 0);
		// The seeded post comes second, below the newest.
		assertTrue(ViewTexts.of(row(main, 1)).contains("早些时候的一条分享"));
		assertTrue(ViewTexts.of(mine).contains("晒友" + users));
		assertTrue(ViewTexts.of(mine).contains("0分钟前"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.one_pic_ll).getVisibility());
		LoadingImageView picture = mine.findViewById(R.id.one_pic_ll).findViewById(R.id.pic_view);
		// The row's picture uri ends with the picture path the server recorded.
		assertTrue(picture.getUri(), picture.getUri().endsWith(post.pics.get(0)));
		// Waits until the picture has actually loaded as a bitmap.
		assertTrue(AppDriver.idleUntil(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 5000));

		// 点赞，再在这条下面回复（空回复页面不发）
		mine.findViewById(R.id.like_iv).performClick();
		// The row's like line names the liker with a count of 1.
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(row(main, 0)).contains("晒友" + users + " 1能友觉得很赞"), 5000));
		// The like is stored as the post's first reply, with type "0".
		assertEquals("0", post.replies.get(0).get("type").getAsString());
		View liked = row(main, 0);
		liked.findViewById(R.id.send_discuss_btn).performClick();
		// Sending with an empty field only shows a toast; no reply is added.
		assertEquals("没写任何内容！", ShadowToast.getTextOfLatestToast());
		((EditText) liked.findViewById(R.id.discuss_Et)).setText("恭喜老板！");
		liked.findViewById(R.id.send_discuss_btn).performClick();
		// The text reply becomes the second entry, with type "1" and the replier's uuid.
		assertTrue(AppDriver.idleUntil(() -> post.replies.size() == 2, 5000));
		assertEquals("1", post.replies.get(1).get("type").getAsString());
		assertEquals("恭喜老板！", post.replies.get(1).get("reply_content").getAsString());
		assertEquals(user[0].uuid, post.replies.get(1).get("reply_uuid").getAsString());
		// The row shows the reply as "name: text".
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(row(main, 0)).contains("晒友" + users + ": 恭喜老板！"), 5000));
	}

	@Test
	public void anEmptyPostIsRefusedATextOnlyPostIsSent() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = shareTabAs(user).get();
		// Post count before, so refused attempts can be shown to add nothing.
		int before = ActivityApi.posts().size();
		Activity[] publish = new Activity[1];
		openPublish(main, publish);

		publish[0].findViewById(R.id.publish_btn).performClick();
		// Empty content is refused on the page, before any request.
		assertEquals("亲，分享内容太短了点吧！！", ShadowToast.getTextOfLatestToast());
		((EditText) publish[0].findViewById(R.id.share_content_et)).setText("   ");
		publish[0].findViewById(R.id.publish_btn).performClick();

		// 三个空格过了页面的长度检查，服务器拒绝空内容
		assertTrue(AppDriver.idleUntil(() -> "分享失败了！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After the server refuses, the page stays open and no post is recorded.
		assertTrue(!publish[0].isFinishing());
		assertEquals(before, ActivityApi.posts().size());

		// 没有图片的分享：只发文字
		((EditText) publish[0].findViewById(R.id.share_content_et)).setText("好");
		publish[0].findViewById(R.id.publish_btn).performClick();
		// One character is still refused as too short; the two-character "好运" below is accepted.
		assertEquals("亲，分享内容太短了点吧！！", ShadowToast.getTextOfLatestToast());
		((EditText) publish[0].findViewById(R.id.share_content_et)).setText("好运");
		publish[0].findViewById(R.id.publish_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> publish[0].isFinishing(), 5000));
		assertEquals("恭喜分享成功", ShadowToast.getTextOfLatestToast());
		// The new post is appended at index before.
		ActivityApi.Post post = ActivityApi.posts().get(before);
		assertEquals("好运", post.content);
		assertEquals(user[0].uuid, post.shareUuid);
		// With no picture picked, the post has zero pictures.
		assertEquals(0, post.picCount);
		assertTrue(post.pics.isEmpty());
	}

	@Test
	public void deletingAPictureMovesTheNextOneUp() throws Exception {
		List<File> photos = photosOnDevice("Camera", "a.jpg", "b.jpg");
		StubStore.User[] user = new StubStore.User[1];
		Activity main = shareTabAs(user).get();
		Activity[] publish = new Activity[1];
		openPublish(main, publish);
		pickPhotos(publish[0], 2);
		String first = slotUri(publish[0], R.id.view_0);
		String second = slotUri(publish[0], R.id.view_1);
		// The two slots hold two different pictures.
		assertEquals(2, new java.util.HashSet<>(List.of(first, second)).size());
		// A third slot is shown for the next pick.
		assertEquals(View.VISIBLE, publish[0].findViewById(R.id.view_2).getVisibility());

		publish[0].findViewById(R.id.view_0).findViewById(R.id.pic_del).performClick();
		// Deleting the first picture moves the second up into slot 0.
		assertEquals(second, slotUri(publish[0], R.id.view_0));
		// Slot 1 is now empty, so its delete button is hidden.
		assertEquals(View.INVISIBLE, publish[0].findViewById(R.id.view_1).findViewById(R.id.pic_del).getVisibility());
		// Slot 2 is hidden again, since slot 1 is now the empty one.
		assertEquals(View.INVISIBLE, publish[0].findViewById(R.id.view_2).getVisibility());
	}
}
