/*
 * Lifecycle shared by services: init runs onInit once until close clears the flag, and both
 * release and close run onReset while the object stays usable.
 */
package com.telralor.game.roots;

/**
 * 服务基类：由 ServiceHolder 按需创建，init 后可用，release/close 时复位
 */
public abstract class BaseService {

	private boolean inited = false;

	public void init() {
		if (!inited) {
			inited = true;
			onInit();
		}
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * 释放服务持有的数据，服务对象仍可继续使用
	 */
	public void release() {
		onReset();
	}

	/**
	 * 关闭服务，之后需重新 init
	 */
	public void close() {
		release();
		inited = false;
	}

	public void onInit() {
	}

	public void onReset() {
	}
}
