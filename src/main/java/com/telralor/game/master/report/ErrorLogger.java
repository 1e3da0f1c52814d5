/*
 * Keeps an in-memory error log as one growing string. append adds a line stamped with the current
 * time to the millisecond, clear empties it, and getLog returns the whole text.
 */
package com.telralor.game.master.report;

import android.content.Context;

import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.roots.MasterRoot;

public class ErrorLogger extends MasterRoot {
	
	private String log = "";

	public ErrorLogger(Context context) {
		super(context);
	}
	
	@Override
	public void onReset() {
		
	}
	
	public void clear() {
		log = "";
	}
	
	public void append(String extra) {
		log += String.format("%s  %s\n", DateUtil.formatDate("", "HH:mm:ss:SSS", 0), extra);
	}
	
	public String getLog() {
		return log;
	}
}
