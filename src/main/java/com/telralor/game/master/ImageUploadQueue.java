/*
 * Compares an existing image list (path plus picId) with a new list of paths, and turns the
 * differences into one batch of deletions and a queue of uploads. The work then runs one step at a
 * time, using requests and uploaders that a subclass supplies. Each outcome goes to an
 * UploadListener, whose reply decides whether the next step starts. computeDiff, start,
 * processNext and reportResult share the pending queues, the results list, pendingCount and
 * runSerial. Callers set the image list and add the new paths before calling hasChanges or start.
 */
package com.telralor.game.master;

import com.telralor.game.GameApp;
import com.telralor.game.master.image.ImageCompressor;
import com.telralor.game.master.publish.PicList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 图片上传队列管理器
 *
 * The ImageUploadQueue manages a list of image changes. It prcesses an item at
 * a time.
 *
 */
public abstract class ImageUploadQueue {

	/**
	 * Item kinds passed to UploadListener.onItemResult; ADD and REPLACE also decide which pic_id
	 * parameter an upload carries, and REMOVE tags the single batched delete.
	 */
	public static final int TYPE_ADD = 1;
	public static final int TYPE_REPLACE = 2;
	public static final int TYPE_REMOVE = 3;

	public interface UploadCallback {
		public void onResult(PicList pics, boolean success, String errMsg);
		public boolean canContinue();
	}

	public static class ImageEntry {
		public String picId;
		public String path;
	}

	public static class ImageList {
		protected Vector<ImageEntry> items;

		/**
		 * A list whose vector was never created counts as empty, so its size is 0 and clear does
		 * nothing.
		 */
		public int getSize() { return items == null ? 0 : items.size(); }
		public void clear() { if (items != null) items.clear(); }
		public void add(ImageEntry entry) {
			if (items == null) {
				items = new Vector<ImageEntry>();
			}
			items.add(entry);
		}

		/**
		 * Out-of-range indexes, including any index on an empty list, give null instead of
		 * throwing.
		 */
		public ImageEntry getItem(int index) {
			if (index < 0 || index >= getSize()) return null;
			return items.get(index);
		}

		/**
		 * Returns each entry's path. It returns null, not an empty array, when the list is empty.
		 */
		public String[] getPaths() {
			int size = getSize();
			if (size == 0) return null;

			String[] paths = new String[size];
			for (int i = 0; i < size; ++i)
				paths[i] = items.get(i).path;
			return paths;
		}
	}

	/**
	 * isActive gates every callback the queue makes; onItemResult's return value decides whether
	 * the next step starts, and false ends the run with onFinished.
	 */
	public interface UploadListener {
		boolean isActive();
		boolean onItemResult(int kind, String path, int count, boolean success, String desc);
		void onFinished();
		void onCancelled();
	}

	// 变更项
	class UploadItem {
		String path = "";
		String picId = "";
		int type = TYPE_ADD;
	}

	class UploadResult {
		int kind;
		boolean success;
		String message;
	}

	ImageList imageList;
	/**
	 * pendingDeletes and pendingUploads are filled by computeDiff and drained by processNext;
	 * results grows by one per reported step and is compared with pendingCount.
	 */
	Vector<UploadItem> pendingDeletes = new Vector<ImageUploadQueue.UploadItem>();
	Vector<UploadItem> pendingUploads = new Vector<ImageUploadQueue.UploadItem>();
	/**
	 * New path list; addPaths only appends, so calling it twice keeps both arrays' paths.
	 */
	Vector<String> paths = new Vector<String>();
	Vector<UploadResult> results = new Vector<ImageUploadQueue.UploadResult>();
	UploadListener listener;
	/**
	 * Steps expected in the current run: the whole delete batch counts as one step and each upload
	 * as one.
	 */
	int pendingCount;
	/**
	 * Run number captured by every request callback; start increments it so results arriving from
	 * an earlier run are ignored.
	 */
	int runSerial;

	public void setImageList(ImageList list) { imageList = list; }
	public void addPaths(String[] paths) {
		if (paths != null) {
			for (int i = 0; i < paths.length; ++i)
				this.paths.add(paths[i]);
		}
	}

	// 计算差异。生成删除和上传队列
	private void computeDiff() {
		pendingDeletes.clear();
		pendingUploads.clear();

		// With no image list oldCount is 0, so the single-image branch below never touches the
		// null list.
		int oldCount = imageList == null ? 0 : imageList.getSize();
		int pathCount = paths.size();

		// Exactly one old and one new image: a different path becomes a REPLACE that reuses the
		// old picId, and an equal path yields no work at all.
		if (oldCount == pathCount && pathCount == 1) { // 只有一个图片
			String oldPath = imageList.getItem(0).path;
			String newPath = paths.get(0);
			if (!oldPath.equals(newPath)) {
				UploadItem item = new UploadItem();
				item.path = newPath;
				item.picId = imageList.getItem(0).picId;
				item.type = TYPE_REPLACE;
				pendingUploads.add(item);
			}
		}
		else { // 多个图片走删除和上传流程
			// 用hashMap记录原有图片索引
			Map<String, Integer> mapOldIdx = new HashMap<String, Integer>();
			// Duplicate old paths keep only their last index, so only that entry can be kept or
			// deleted.
			for (int i = 0; i < oldCount; ++i)
				mapOldIdx.put(imageList.getItem(i).path, i);

			// Example: old [a, b], new [b, c]; b is found and dropped from the map, c becomes an
			// ADD, and a is left over for deletion. A path repeated in the new list is matched
			// once, then added the second time.
			for (int i = 0; i < pathCount; ++i) {
				String newPath = paths.get(i);
				Integer ii = mapOldIdx.get(newPath);
				if (ii != null)
					mapOldIdx.remove(newPath);
				else {
					UploadItem item = new UploadItem();
					item.path = paths.get(i);
					item.type = TYPE_ADD;
					pendingUploads.add(item);
				}
			}//for

			// 生成删除队列项
			for (Map.Entry<String, Integer> e : mapOldIdx.entrySet()) {
				int idx = e.getValue();
				ImageEntry entry = imageList.getItem(idx);
				UploadItem item = new UploadItem(); 
				item.picId = entry.picId;
				item.path = entry.path;
				item.type = TYPE_REMOVE;
				pendingDeletes.add(item);
			}

		}//else

	}

	// 启动上传和删除流程
	public void start(UploadListener listener) {
		// An earlier listener that is still active is told it was cancelled; its in-flight
		// callbacks are then dropped by the runSerial check.
		if (this.listener != null && this.listener.isActive())
			this.listener.onCancelled();

		// Queues left by hasChanges or by an interrupted run are reused as they stand; the diff is
		// rebuilt only when both are empty.
		if (pendingDeletes.size() == 0 && pendingUploads.size() == 0)
			computeDiff();

		this.listener = listener;
		++runSerial;
		// Example: 3 deletes and 2 uploads give pendingCount 1 + 2 = 3.
		pendingCount = (pendingDeletes.size() > 0 ? 1 : 0) + pendingUploads.size();
		results.clear();

		if (pendingCount == 0) {
			if (this.listener != null && this.listener.isActive())
				this.listener.onFinished();
		}
		else {
			processNext();
		}
	}

	/**
	 * Rebuilds both queues on every call and discards whatever was pending, so a following start
	 * runs exactly this diff.
	 */
	public boolean hasChanges() { 
		computeDiff();
		return pendingDeletes.size() > 0 || pendingUploads.size() > 0; 
	}

	private boolean processNext() {
		boolean success = false;
		// Nothing is sent while the listener is missing or inactive; false then means no step was
		// started.
		if (this.listener != null && this.listener.isActive()) {
			if (pendingDeletes.size() > 0) {
				int count = pendingDeletes.size();
				String[] picIds = new String[count];
				for (int i = 0; i < count; ++i) {
					picIds[i] = pendingDeletes.get(i).picId;
				}
				// The queue is emptied before sending because deleteImages can report
				// synchronously, which re-enters processNext; clearing first keeps the batch from
				// being sent again. The head upload is removed before uploading for the same
				// reason.
				pendingDeletes.clear();
				deleteImages(picIds, count);
				success = true;
			}
			else if (pendingUploads.size() > 0) {
				UploadItem item = pendingUploads.get(0);
				pendingUploads.remove(0);
				uploadItem(item);
				success = true;
			}
		}//if
		return success;
	}

	public void deleteImages(String[] picIds, final int count) {
		NetRequest request = createDeleteRequest(picIds, count);
		// A subclass that returns null has no delete support, so the batch is reported at once as
		// one failed step.
		if (request == null) {
			reportResult(TYPE_REMOVE, "", count, false, "不支持删除图片");
		}
		else {
			// Ids are joined with commas, e.g. 7 and 9 give 7,9.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; ++i) {
				sb.append(picIds[i]);
				if (i != count - 1) sb.append(',');
			}
			request.addParam("pic_id", sb.toString());
			final int serial = runSerial;
			request.setListener(new CallbackListener() {
				// The request listener always reports itself active; stale results are filtered by
				// the serial comparison instead.
				@Override public boolean isActive() { return true; }
				@Override public void onCallback(Object index, String desc, boolean success) {
					if (serial == runSerial)
						reportResult(TYPE_REMOVE, "", count, success, desc);
				}
			});
			request.send();
		}
	}

	private void reportResult(int kind, String path, int count, boolean success, String desc) {
		UploadResult result = new UploadResult();
		result.success = success;
		// Failure text is kept only for failures; successful steps report an empty message.
		result.message = success ? "" : desc;
		results.add(result);
		// The result is recorded even when the listener is inactive, but then no further step
		// starts and onFinished is not sent.
		if (listener != null && listener.isActive()) {
			// Example with pendingCount 2: the first result leaves 1 of 2 done, so the next step
			// starts; the second reaches 2 and onFinished is called.
			boolean finished = (results.size() == pendingCount);
			boolean shouldContinue = listener.onItemResult(kind, path, count, 
					success, result.message);
			// A listener that returns false stops the run early, and it is still sent onFinished.
			if (shouldContinue && !finished) {
				processNext();
			}
			else {
				finished = true;
			}
			if (finished)
				listener.onFinished();
		}
	}

	private void uploadItem(final UploadItem item) {
		String path = prepareFile(item.path);
		// An empty path means the file is missing or could not be compressed; that item fails as
		// one step without any upload.
		if (path.equals("")) {
			reportResult(item.type, item.path, 1, false, "文件不符合要求");
			return;
		}

		FileUploader uploader = createUploader();
		uploader.addFile(path);
		// ADD sends a pic_id only when getPicId supplies one, and REPLACE sends the old entry's
		// id; REMOVE items never reach this method.
		if (item.type == TYPE_ADD) {
			String picId = getPicId(item.path);
			if (picId.length() > 0) {
				uploader.addParam("pic_id", picId);
			}
		}
		else if (item.type == TYPE_REPLACE) {
			uploader.addParam("pic_id", item.picId);
		}

		final int serial = runSerial;
		uploader.setListener(new FileUploader.UploadListener() {
			@Override public boolean isActive() { return true; }

			@Override
			public void onUploadFinished(Object data, boolean success, String errMsg) {
				if (serial == runSerial)
					reportResult(item.type, item.path, 1, success, errMsg);
			}
		});
		uploader.start();
	}

	// 用于生成图片的picId
	protected String getPicId(String path) {
		// The default supplies no id, so added images are uploaded without a pic_id parameter
		// unless a subclass overrides this.
		return "";
	}

	/**
	 * Returning null marks deletion as unsupported; deleteImages adds the pic_id parameter and
	 * listener to any request returned.
	 */
	protected abstract NetRequest createDeleteRequest(String[] picIds, int count);

	/**
	 * Called once per uploaded item; the queue adds the file, parameters and listener, then starts
	 * it.
	 */
	public abstract FileUploader createUploader();

	private String prepareFile(String path) {
		if (path.startsWith("file://")) 
			path = path.substring("file://".length());

		File file = new File(path);
		if (!file.exists()) {
			path = "";
		}
		else if (file.length() > 400 * 1024) {
			// Files over 400 * 1024 = 409600 bytes are recompressed into a .jpg in the app's tmp
			// data folder; smaller files are uploaded from their own path.
			String text = GameApp.getDataPath("/tmp");
			String fn = file.getName();
			int j = fn.lastIndexOf(".");
			// The name is cut at the last dot: photo.png gives photo.jpg, while noext and .hidden
			// (dot at index 0) keep their whole name, giving noext.jpg and .hidden.jpg.
			int k = j > 0 ? j : fn.length();
			String name = text + "/" + fn.substring(0, k) + ".jpg";

			File outFile = new File(name);
			// A leftover file with the same name is deleted before compressing into it.
			if (outFile.exists()) {
				outFile.delete(); 
			}

			if (!ImageCompressor.compress(path, name, 512)) {
				path = "";
			}
			else {
				File compressedFile = new File(name); 
				long flen = compressedFile.length(); 
                path = name;
			}
		}
		return path;
	}

}
