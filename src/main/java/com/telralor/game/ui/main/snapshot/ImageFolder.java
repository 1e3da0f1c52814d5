/*
 * Holds one image folder's path, cover image path and image count, with the name derived from the
 * path.
 */
package com.telralor.game.ui.main.snapshot;

/**
 * 图片文件夹: 目录路径, 第一张图片(封面), 文件夹名, 图片数量
 */
public class ImageFolder
{
	/**
	 * 图片的文件夹路径
	 */
	private String dir;

	/**
	 * 第一张图片的路径
	 */
	private String firstImagePath;

	/**
	 * 文件夹的名称, 由路径的最后一段得到
	 */
	private String name;

	/**
	 * 图片的数量
	 */
	private int count;

	public String getDir()
	{
		return dir;
	}

	public void setDir(String dir)
	{
		this.dir = dir;
		// dir must not be null. "/sdcard/DCIM/Camera" gives the name "Camera", and a path without
		// '/' becomes its own name because lastIndexOf returns -1.
		int lastIndexOf = this.dir.lastIndexOf("/");
		this.name = this.dir.substring(lastIndexOf + 1);
	}

	public String getFirstImagePath()
	{
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath)
	{
		this.firstImagePath = firstImagePath;
	}

	public String getName()
	{
		return name;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
