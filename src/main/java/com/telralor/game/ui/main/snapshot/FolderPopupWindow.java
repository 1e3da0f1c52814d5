/*
 * Shows image folders in a popup list and reports the tapped folder to a listener. The adapter and
 * the click handler both read the inherited items list by position, so a row and its tap always
 * refer to the same folder. initListeners uses the list view found in initViews, so initViews must
 * run first.
 */
package com.telralor.game.ui.main.snapshot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片文件夹选择弹框: 列出所有含图片的文件夹, 点击后回调选中的文件夹
 */
public class FolderPopupWindow extends BasePopupWindow<ImageFolder>
{
	private ListView dirListView;

	private FolderSelectListener folderSelectListener;

	/**
	 * convertView 是弹框的内容 View (pic_list_dir)
	 */
	public FolderPopupWindow(int width, int height, List<ImageFolder> datas,
			View convertView)
	{
		super(convertView, width, height, true, datas);
	}

	/**
	 * 选中文件夹的回调
	 */
	public interface FolderSelectListener
	{
		void onFolderSelected(ImageFolder folder);
	}

	public void setOnFolderSelectListener(FolderSelectListener listener)
	{
		this.folderSelectListener = listener;
	}

	@Override
	public void initViews()
	{
		dirListView = (ListView) findViewById(R.id.id_list_dir);
		dirListView.setAdapter(new FolderAdapter());
	}

	@Override
	protected void setOptions(Object... options)
	{
	}

	@Override
	public void initData()
	{
	}

	@Override
	public void initListeners()
	{
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if (folderSelectListener != null)
				{
					// Without a listener the tap is ignored. The position indexes items directly
					// because the list has no header rows.
					folderSelectListener.onFolderSelected(items.get(position));
				}
			}
		});
	}

	/**
	 * 文件夹列表: 封面图, 文件夹名, 图片数量
	 */
	private class FolderAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// A null list shows as empty instead of failing.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.pic_list_dir_item, parent, false);
			}
			ImageFolder folder = items.get(position);
			ImageView image = (ImageView) convertView
					.findViewById(R.id.id_dir_item_image);
			TextView name = (TextView) convertView
					.findViewById(R.id.id_dir_item_name);
			TextView count = (TextView) convertView
					.findViewById(R.id.id_dir_item_count);

			// The placeholder is set first so that a recycled row does not keep the previous
			// folder's cover while the new one loads.
			image.setImageResource(R.drawable.pictures_no);
			// The folder's first image path becomes a file URI for the image loader.
			ImageLoader.getInstance().displayImage(
					"file://" + folder.getFirstImagePath(), image);
			name.setText(folder.getName());
			// For example, a count of 12 shows as "12张".
			count.setText(folder.getCount() + "张");
			return convertView;
		}
	}
}
