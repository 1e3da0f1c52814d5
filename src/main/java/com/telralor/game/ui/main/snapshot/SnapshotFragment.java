/*
 * Screen for taking a series of photos for an order, each stamped with a logo and a caption.
 * startSnapshot launches a capture that writes to a fixed temp file. handleResult turns that file
 * into a named, watermarked file, shows it, and deletes the temp file. Confirm finishes with
 * RESULT_OK and no data. The static helpers for the temp path, file names and capture launch are
 * also used by PictureSelectFragment.
 */
package com.telralor.game.ui.main.snapshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.image.ImageUtils;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

import java.io.File;
import java.text.SimpleDateFormat;

public class SnapshotFragment extends FragmentRoot {

	/*
	 * 连续截图
	 */
	public static final int REQUEST_SNAPSHOT = 546;

	View rootView;
	ImageView imageView;
	Bitmap bitmap;
	Button snapBeginButton;
	Button confirmButton;

	String orderNo;

	public static final String ORDER_NO_KEY = "OrderNoKey";

	/**
	 * Resolved under GameApp.getDataPath; the trailing slash lets file names be appended directly.
	 */
	public static final String SNAP_DIR = "/snap/telralor/";

	public static String getSnapDir() {
		return GameApp.getDataPath(SNAP_DIR);

	}

	String savedPath;
	ImageUtils.ReusableBuffer snapshotCallback;

	/**
	 * Produces snap dir + "<orderNo>_<yyyyMMdd_HHmmss>.jpeg"; two calls within the same second
	 * with the same orderNo produce the same name.
	 */
	public static String buildFileName(String orderNo) {
		String dateStr = getSnapDir();
		long curtimeMillis = System.currentTimeMillis();
		String format = "yyyyMMdd_HHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		dateStr += String.format("%s_%s", orderNo,
				sdf.format(Long.valueOf(curtimeMillis)));

		dateStr += ".jpeg";
		return dateStr;
	}

	/**
	 * Two-line caption: the order number, then the capture time in the same pattern as the file
	 * name.
	 */
	private String buildCaption(long curtimeMillis) {
		String format = "yyyyMMdd_HHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String captionFormat = "%s\n%s";
		String caption = String.format(captionFormat, orderNo,
				sdf.format(Long.valueOf(curtimeMillis)));
		return caption;
	}

	@Override
	protected View createView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.imageviewer, null);
		Intent intent = getActivity().getIntent();
		// getStringExtra returns null without the extra, and String.format then writes "null" into
		// names and captions.
		orderNo = intent.getStringExtra(ORDER_NO_KEY);
		refreshTitle();
		initViews();
		bindListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {
		// The buffer is shared by every watermarking call and released only here.
		if (snapshotCallback != null) {
			snapshotCallback.release();
			snapshotCallback = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh(int state) {
		refreshTitle();
	}

	public void refreshTitle() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("预览");
		titleBar.reset();
	}

	public void initViews() {
		this.imageView = (ImageView) rootView.findViewById(R.id.imgv);

		snapBeginButton = (Button) rootView.findViewById(R.id.snap_begin);
		confirmButton = (Button) rootView.findViewById(R.id.snap_confirm);
	}

	public void bindListeners() {
		snapBeginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SnapshotFragment.startSnapshot(SnapshotFragment.this);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});
	}

	/**
	 * 开始截图前显示帮助信息，截完一张图后，移除帮助信息
	 */
	private int shotCount = 0;

	private void refreshUi() {
		// Only the first shot switches the layout to preview mode; later shots leave the
		// visibility as it is.
		if (this.shotCount == 1) { // 截完一张图后，移除帮助信息
			View helpTextView = rootView.findViewById(R.id.help_info);
			helpTextView.setVisibility(View.GONE);

			snapBeginButton.setText("再拍一张");
			imageView.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SNAPSHOT) {
			handleResult(resultCode == Activity.RESULT_OK);
		}
	}

	/*
	 * 开始截图
	 */
	public static void startSnapshot(FragmentRoot fragmentRoot) {
		// The same temp path is used for every capture, so each capture overwrites the previous
		// one.
		String saveTo = getTempPath();
		Intent intent = ImageUtils.createCaptureIntent(
				fragmentRoot.getActivity(), saveTo);
		// The result comes back through the given fragment's onActivityResult with
		// REQUEST_SNAPSHOT.
		fragmentRoot.startActivityForResult(intent, REQUEST_SNAPSHOT);
	}

	public static String getTempPath() {
		String tempPath = GameApp.getDataPath(SNAP_DIR);
		tempPath += "temp.jpeg";
		return tempPath;
	}

	private void handleResult(boolean success) {
		String tempPath = getTempPath();
		File tempFile = new File(tempPath);
		boolean exists = tempFile.exists();
		if (success) {
			if (!exists) {
				ToastUtil.show(getActivity(), "截图失败了");
				return;
			}

			// 给截图文件添上自定义内容
			if (snapshotCallback == null) {
				snapshotCallback = new ImageUtils.ReusableBuffer();
			}

			long curtimeMillis = System.currentTimeMillis();
			// Stored in the field so onSnapshotSaved can decode the same file.
			savedPath = buildFileName(orderNo);
			ImageUtils.addWatermarkByResId(getActivity(), tempPath, savedPath,
					R.drawable.logo_telralor, buildCaption(curtimeMillis),
					snapshotCallback);

			onSnapshotSaved();
		}

		// The temp file is deleted after a cancelled capture as well, and only after watermarking
		// has read it.
		if (exists) {
			tempFile.delete();
		}
	}

	public void onSnapshotSaved() {
		++shotCount;
		refreshUi();
		showBitmap(savedPath);
	}

	private void showBitmap(String savedPath) {
		// The previous preview bitmap is recycled before the new file is decoded.
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = BitmapFactory.decodeFile(savedPath);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
