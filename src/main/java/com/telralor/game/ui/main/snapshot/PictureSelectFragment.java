/*
 * Image picker screen that lists JPEG and PNG images from the media store in a grid and returns
 * the chosen file URIs as an activity result. scanImages runs a worker thread that fills pictures
 * and dirList, then signals the handler. On the main thread the handler builds the grid with a
 * camera cell first and creates the folder popup. Choosing a folder replaces the grid with that
 * directory's files and drops the camera cell. Selection lives in selectedMap, keyed by grid
 * position and shared by the adapter, the title and confirmSelection. The camera cell starts a
 * SnapshotFragment capture, whose saved file is returned directly as the result.
 */
package com.telralor.game.ui.main.snapshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.adapter.BaseListAdapter;
import com.telralor.game.ui.common.adapter.ViewHolder;
import com.telralor.game.ui.main.TitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

public class PictureSelectFragment extends FragmentRoot {

	/*
	 * 手机相册预览,从截图回来要调用onActivityResult
	 */
	public static final int PIC_REQUEST_CODE = 0x1001;

	/**
	 * Result extra: either one file URI or several URIs joined with ";".
	 */
	public static final String SELECT_PIC_KEY = "SelectPicKey";

	/**
	 * Maximum number of selectable images; when the extra is missing, -1 is read, meaning no upper
	 * bound.
	 */
	public static final String SELECT_PIC_LIMIT_KEY = "SelectPicLimitKey";

	View rootView;
	TitleBar titleBar;

	private int screenHeight;

	private GridView gridView;
	private File currentDir;
	private List<ImageItem> pictures = new ArrayList<ImageItem>();
	private TextView dirNameView;
	private TextView picCountView;
	private FolderPopupWindow dirPopup;
	private LinearLayout bottomBar;
	FilenameFilter imageFilter;
	/**
	 * True only in the all-pictures view, where grid position 0 is the camera placeholder; cleared
	 * once a folder is chosen.
	 */
	boolean showCamera = true;
	private List<ImageFolder> dirList = new ArrayList<ImageFolder>();
	/**
	 * Sum of the per-folder image counts, accumulated on the scan thread.
	 */
	int totalCount = 0;

	/**
	 * Created without an explicit Looper during field initialization, so it runs on the thread
	 * that constructed the fragment. It fires once the scan finishes, and returns early if the
	 * fragment has been detached by then.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			showLoading(false, false);
			showAllPictures();
			initDirPopup();
		}
	};

	/**
	 * Newest first. The dates are zero-padded "yyyy年MM月dd日 HH-mm-ss" strings, so comparing them as
	 * strings matches chronological order.
	 */
	public class DateDescComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
			return compareDates((ImageItem) a, (ImageItem) b);
		}

		public int compareDates(ImageItem a, ImageItem b) {
			return b.getDate().compareTo(a.getDate());
		}
	}

	public class ImageItem {

		private String path;
		private String date;

		public ImageItem(String path, String date) {
			this.path = path;
			this.date = date;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}
	}

	int limit = 1; // 可以选择为1张或者多张

	@Override
	protected View createView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.picture_select, null);
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			limit = intent.getIntExtra(SELECT_PIC_LIMIT_KEY, -1);
		}
		refreshTitle();
		initViews();
		bindListeners();

		scanImages();

		return rootView;
	}

	/**
	 * -1 gives a generic title and 1 a single-image title; otherwise the title shows progress,
	 * e.g. 2 selected of limit 5 gives "已选择2/最多5张图片".
	 */
	String getTitleText() {
		String title = "";
		if (limit == -1) {
			title = "选择图片";
		} else {
			if (limit == 1) {
				title = "选择一张图片";
			} else {
				int curCount = countSelected();
				title = String.format("已选择%d/最多%d张图片", curCount, limit);
			}
		}
		return title;
	}

	/**
	 * The TitleBar is created and reset only on the first call; later calls just replace the text.
	 */
	void refreshTitle() {
		if (this.titleBar == null) {
			this.titleBar = new TitleBar(getActivity());
			this.titleBar.reset();
		}
		String title = getTitleText();
		this.titleBar.setRawTitle(title);
	}

	void initViews() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		// Kept so the folder popup can be sized relative to the screen.
		screenHeight = outMetrics.heightPixels;

		gridView = (GridView) rootView.findViewById(R.id.id_gridView);
		dirNameView = (TextView) rootView.findViewById(R.id.choose_pic_dir);
		picCountView = (TextView) rootView.findViewById(R.id.pic_count);
		bottomBar = (LinearLayout) rootView.findViewById(R.id.id_bottom_bar);
	}

	@Override
	public void onRefresh(int state) {
		refreshTitle();
	}

	void bindListeners() {
		bottomBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dirPopup is null until the scan thread has finished and the handler has built
				// it.
				if (dirPopup == null) {
					return;
				}
				dirPopup.setAnimationStyle(R.style.anim_popup_dir);
				dirPopup.showAsDropDown(bottomBar, 0, 0);

				WindowManager.LayoutParams lp = getActivity().getWindow()
						.getAttributes();
				// Dims the activity window while the popup is shown; the popup's dismiss listener
				// restores alpha to 1.
				lp.alpha = .3f;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		Button btn = (Button) bottomBar.findViewById(R.id.select_ok_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmSelection();
			}
		});
	}

	/*
	 * 选择确定
	 */
	private void confirmSelection() {
		// Collected in selectedMap's iteration order, which is not the order the user tapped.
		Vector<String> vtSelected = new Vector<String>();
		if (this.adapter != null) {
			this.adapter.collectSelected(vtSelected);
		}
		int size = vtSelected.size();
		if (size == 0) {
			ToastUtil.show(getActivity(), "没有选择图片");
		} else {
			// With limit 3 and 4 images selected, only a toast is shown and the screen stays open;
			// a limit of -1 never rejects.
			if (limit != -1 && size > limit) {
				ToastUtil.show(getActivity(), "只能选择" + limit + "张图片");
			} else {
				Intent intent = new Intent();
				StringBuilder sb = new StringBuilder();
				// Joins with ";" and no trailing separator, e.g. two URIs a and b give "a;b".
				for (int i = 0; i < size; i++) {
					sb.append(vtSelected.get(i));
					if (i == size - 1) {
						break;
					}
					sb.append(";");
				}
				intent.putExtra(SELECT_PIC_KEY, sb.toString());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}

	private ImageGridAdapter adapter;

	private void showAllPictures() {
		// Reached when the scan produced no images and no folder has been chosen.
		if (currentDir == null && pictures.size() == 0) {
			ToastUtil.show(getActivity(), "没有发现图片!");
			return;
		}

		if (pictures.size() == 0) {
			pictures = listImages(currentDir);
		}

		// Empty placeholder for the camera cell. It shifts every real image up by one position,
		// and it is included in the count shown below, so 10 scanned images display as "11张".
		ImageItem item = new ImageItem("", "");
		pictures.add(0, item);
		adapter = new ImageGridAdapter(getActivity(), pictures,
				R.layout.pic_select_grid_item, currentDir == null ? null
						: currentDir.getAbsolutePath());
		gridView.setAdapter(adapter);

		dirNameView.setText(Html.fromHtml("<u>所有图片</u>"));
		picCountView.setText(pictures.size() + "张");
	}

	private void initDirPopup() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.pic_list_dir, null);
		// 70% of the screen height, e.g. 1920px gives 1344px.
		int popupHeight = (int) (screenHeight * .7);
		dirPopup = new FolderPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
				popupHeight, dirList, view);
		dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow()
						.getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
			}
		});
		dirPopup.setOnFolderSelectListener(new FolderPopupWindow.FolderSelectListener() {
			@Override
			public void onFolderSelected(ImageFolder folder) {
				// Selection is cleared because its keys are positions in the old list. No
				// placeholder is inserted, so position 0 is a real image.
				showCamera = false;
				selectedMap.clear();
				refreshTitle();
				// From here on the adapter gets a dirPath, and the bare file names from listImages
				// are prefixed with it.
				currentDir = new File(folder.getDir());
				pictures = listImages(currentDir);
				adapter = new ImageGridAdapter(getActivity(), pictures,
						R.layout.pic_select_grid_item,
						currentDir.getAbsolutePath());
				gridView.setAdapter(adapter);
				picCountView.setText(folder.getCount() + "张");
				dirNameView.setText(Html
						.fromHtml("<u>" + folder.getName() + "</u>"));
				dirPopup.dismiss();
			}
		});
	}

	/**
	 * 判断扩展名是不是图片
	 */
	private boolean isImageFile(final String filename) {
		// Case-sensitive suffix check, so a name ending in ".JPG" is rejected.
		if (filename.endsWith(".jpg") || filename.endsWith(".png")
				|| filename.endsWith(".jpeg")) {
			return true;
		}
		return false;
	}

	void scanImages() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.show(getActivity(), "暂无外部存储!");
			return;
		}

		showLoading(true, false);

		// The resolver is taken on the calling thread and captured by the worker, so the worker
		// does not call getActivity.
		final ContentResolver contentResolver = getActivity()
				.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = contentResolver;
				// Matches JPEG and PNG MIME types, ordered by DATE_MODIFIED ascending; the list is
				// re-sorted below by the DATE_ADDED-derived date.
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);
				Set<String> mDirPaths = new HashSet<String>();
				String firstImage = null;
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// Media store rows whose path lacks an accepted extension are skipped, even if
					// their MIME type matched.
					if (!isImageFile(path))
						continue;

					String fileUri = "file://" + path;
					long timestamp = mCursor
							.getLong(mCursor
									.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
					ImageItem item = new ImageItem(fileUri,
							formatDate(timestamp));
					pictures.add(item);

					if (firstImage == null) {
						firstImage = path;
					}
					// The image is already in pictures; the steps below only decide whether its
					// directory becomes a new folder entry.
					File parentFile = new File(path).getParentFile();
					if (parentFile == null)
						continue;
					// list() returns null when the parent cannot be listed, so such a directory
					// gets no folder entry.
					if (parentFile.list() == null) {
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();
					// mDirPaths makes each directory appear once, and the first image met in it
					// becomes its cover.
					if (mDirPaths.contains(dirPath)) {
						continue;
					} else {
						mDirPaths.add(dirPath);
					}
					ImageFolder imageFolder = new ImageFolder();
					imageFolder.setDir(dirPath);
					imageFolder.setFirstImagePath(path);

					// The folder count comes from listing the directory with the extension filter,
					// not from the media store rows.
					List<ImageItem> children = listImages(parentFile);
					if (children != null) {
						int picSize = children.size();
						totalCount += picSize;
						imageFolder.setCount(picSize);
						dirList.add(imageFolder);
					}
				}
				mCursor.close();
				mCursor.close();

				// Sorted on the worker thread before the handler is signalled, so the main thread
				// sees the finished list.
				Collections.sort(pictures, new DateDescComparator());

				// The handler ignores the message's what value; any message triggers the display.
				handler.sendEmptyMessage(0x110);
			}
		}).start();
	}

	/**
	 * Returns bare file names with null dates, or null when the directory cannot be listed. The
	 * filename filter is created once and reused.
	 */
	private java.util.List<ImageItem> listImages(File sourceDir) {
		if (imageFilter == null) {
			imageFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return isImageFile(filename);
				}
			};
		}

		java.util.List<ImageItem> images = null;
		String[] imgPathArray = sourceDir.list(imageFilter);
		if (imgPathArray != null) {
			images = new ArrayList<ImageItem>();
			int size = imgPathArray.length;
			for (int i = 0; i < size; ++i) {
				ImageItem item = new ImageItem(imgPathArray[i], null);
				images.add(item);
			}
		}

		return images;
	}

	/**
	 * Counts only true entries, because deselecting leaves its key in the map with the value
	 * false.
	 */
	public int countSelected() {
		int selectedCount = 0;
		Set<Map.Entry<Integer, Boolean>> selecteds = selectedMap.entrySet();
		for (Map.Entry<Integer, Boolean> selected : selecteds) {
			if (selected.getValue()) {
				++selectedCount;
			}
		}
		return selectedCount;
	}

	/**
	 * Sets the process-wide default time zone to Asia/Shanghai on every call. Example: timestamp 0
	 * formats as "1970年01月01日 08-00-00".
	 */
	public static String formatDate(long timestamp) {
		System.setProperty("user.timezone", "Asia/Shanghai");
		TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
		TimeZone.setDefault(tz);
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH-mm-ss");
		return format.format(new Date(timestamp * 1000));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera cell launches the capture with SnapshotFragment's request code, so the result
		// arrives here.
		if (requestCode == SnapshotFragment.REQUEST_SNAPSHOT) {
			handleSnapshotResult(resultCode == Activity.RESULT_OK);
		}
	}

	/**
	 * Only a successful capture with an existing temp file produces a result. The temp file is
	 * renamed to a fresh name built with the fixed prefix "telralor", returned as a single file
	 * URI, and the activity finishes. On cancel nothing happens.
	 */
	private void handleSnapshotResult(boolean success) {
		String tempPath = SnapshotFragment.getTempPath();
		File tempFile = new File(tempPath);

		boolean exists = tempFile.exists();
		if (success) {
			if (!exists) {
				ToastUtil.show(getActivity(), "截图失败了");
			} else {
				String savePath = SnapshotFragment
						.buildFileName("telralor");
				tempFile.renameTo(new File(savePath));

				String path = "file://" + savePath;
				Intent intent = new Intent();
				intent.putExtra(SELECT_PIC_KEY, path);
				getActivity()
						.setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}

	/**
	 * Key is the grid position and value the selection flag; a deselected position keeps its key
	 * with false.
	 */
	public HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	public class ImageGridAdapter extends
			BaseListAdapter<PictureSelectFragment.ImageItem> {

		DisplayImageOptions displayOptions = null;
		private String dirPath;

		public ImageGridAdapter(Context context, List<ImageItem> data,
				int layoutId, String dirPath) {
			super(context, data, layoutId);
			this.dirPath = dirPath;
		}

		/**
		 * Converts each true position back to its item through getItem, so it depends on the
		 * adapter's list matching the positions in the map.
		 */
		public void collectSelected(Vector<String> vtSelecteds) {
			Set<Map.Entry<Integer, Boolean>> selected = selectedMap.entrySet();
			for (Map.Entry<Integer, Boolean> item : selected) {
				Integer index = item.getKey();
				if (item.getValue()) {
					ImageItem image = (ImageItem) getItem(index);
					vtSelecteds.add(toFileUri(image.getPath()));
				}
			}
		}

		void setImageRes(ViewHolder viewHolder, int id, int imgRes) {
			ImageView imageView = (ImageView) viewHolder.getView(id);
			imageView.setImageResource(imgRes);
		}

		void loadImage(ViewHolder viewHolder, int id, String imgUri) {
			ImageView imageView = (ImageView) viewHolder.getView(id);
			// Built once and reused: no memory cache, RGB_565 pixels (2 bytes each instead of 4
			// for ARGB_8888), and downsampling by an integer factor.
			if (displayOptions == null) {
				displayOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.build();
			}
			ImageLoader.getInstance().displayImage(imgUri, imageView,
					displayOptions);
		}

		View.OnClickListener clickListener = null;

		/**
		 * One listener is shared by every cell and created lazily. It finds the cell through the
		 * clicked view's parent, which carries the ViewHolder.
		 */
		View.OnClickListener getClickListener() {
			if (clickListener != null)
				return clickListener;

			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewParent parent = v.getParent();
					ViewHolder holder = ViewHolder
							.fromView((View) parent);
					int index = holder.getPosition();
					if (isSelected(index)) {
						setItemSelected(holder, false);
					} else {
						setItemSelected(holder, true);
					}
					// Refreshes the title so a "已选择n/最多m" counter reflects the change.
					refreshTitle();
				}
			};
			return clickListener;
		}

		boolean isSelected(int index) {
			Boolean b = selectedMap.get(index);
			if (b == null)
				return false;
			return b;
		}

		void setItemSelected(ViewHolder viewHolder, boolean selected) {
			int index = viewHolder.getPosition();
			ImageView img = (ImageView) viewHolder.getView(R.id.id_item_image);
			ImageView chked = (ImageView) viewHolder.getView(R.id.id_item_select);
			if (selected) {
				selectedMap.put(index, true);
				chked.setImageResource(R.drawable.pictures_selected);
				img.setColorFilter(Color.parseColor("#77000000"));
			} else {
				// Writes false only for existing keys, so a deselect never adds an entry.
				if (selectedMap.get(index) != null) {
					selectedMap.put(index, false);
				}
				chked.setImageResource(R.drawable.picture_unselected);
				img.setColorFilter(null);
			}
		}

		@Override
		public void convert(int index, ViewHolder viewHolder, ImageItem item) {
			ImageView imageView = (ImageView) viewHolder
					.getView(R.id.id_item_image);
			final ImageView selectView = (ImageView) viewHolder
					.getView(R.id.id_item_select);

			// Position 0 is the camera cell only while showCamera is set; after a folder is chosen
			// it renders as a normal image.
			if (index == 0 && showCamera) {// 特别处理拍照图片
				setImageRes(viewHolder, R.id.id_item_image,
						R.drawable.photograph);
				selectView.setVisibility(View.GONE);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SnapshotFragment.startSnapshot(PictureSelectFragment.this);
					}
				});
				return;
			}

			// Placeholder images are set before the asynchronous load so a recycled cell does not
			// keep showing its previous image.
			setImageRes(viewHolder, R.id.id_item_image, R.drawable.pictures_no);
			setImageRes(viewHolder, R.id.id_item_select,
					R.drawable.picture_unselected);
			loadImage(viewHolder, R.id.id_item_image, toFileUri(item.getPath()));
			// State is reapplied from selectedMap by position, because cell views are reused for
			// different positions.
			setItemSelected(viewHolder, isSelected(viewHolder.getPosition()));
			imageView.setColorFilter(null);
			imageView.setOnClickListener(getClickListener());
		}

		private String toFileUri(String filename) {
			if (dirPath != null) { // 用户选择了文件夹
				return "file://" + dirPath + "/" + filename;
			}
			return filename;
		}
	}
}
