/*
 * Drives two linked autocomplete inputs from one cached server list. The primary input offers each
 * entry's name with its hint. When the secondary input gains focus, it is refilled with the server
 * names and hints of the entry whose name matches the primary text. bindSource must run before
 * bindViews, because bindViews reads the entry count from the source without a null check. The
 * binder registers itself as the source's listener and forwards isActive and onResult to the
 * callback given to bindSource; isActive is false when no callback is set.
 */
package com.telralor.game.ui.user.seller;

import android.view.View;

import com.telralor.game.master.serverlist.ServerListCache;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.serverlist.ServerListInfo;
import com.telralor.game.master.serverlist.ServerListInfo.ServerEntry;
import com.telralor.game.ui.main.SuperAutoComplete;

import java.util.ArrayList;

public class AutoCompleteBinder implements ServerListCallback {

	// 区、服数量及名称
	private ServerListInfo optionSource = null;
	private ServerListCallback optionCallback = null;
	
	/**
	 * Entry count captured in bindViews; applyOptions scans only this many entries, so entries
	 * added to the source later are not matched until bindViews runs again.
	 */
	private int optionCount = 0;
	private SuperAutoComplete primaryInput;
	private SuperAutoComplete secondaryInput;
	/**
	 * Primary text last applied to the secondary input; the same text again skips the refill, so
	 * the secondary list is rebuilt only when the primary choice changes.
	 */
	private String lastText = null;
	
	private boolean allOptionEnabled = false;

	public void registerSelf() {
		if(optionSource != null) {
			optionSource.setListener(this);
		}
	}
	
	@Override
	public boolean isActive() {
		if(optionCallback != null) {
			return optionCallback.isActive();
		}
		return false;
	}

	@Override
	public void onResult(Object result, boolean serverListChanged) {
		if(optionCallback != null) {
			optionCallback.onResult(result, serverListChanged);
		}
	}
	
	/**
	 * Looks the list up by key in the shared cache and registers this binder on it, so results
	 * reach listener through onResult.
	 */
	public void bindSource(ServerListCallback listener, String gameListKey) {
		optionCallback = listener;
		optionSource = ServerListCache.getInstance().getServerList(gameListKey);
		registerSelf();
	}

	public void setAllOptionEnabled(boolean flag) {
		allOptionEnabled = flag;
	}

	/**
	 * Accepts any text when no source is bound, and "全部" even when that option is disabled;
	 * otherwise the text must equal an entry name exactly. aosu must be non-null once a source is
	 * bound.
	 */
	public boolean isValidOption(String aosu) {
		if(optionSource == null || aosu.equals("全部")) {
			return true;			
		}
		boolean isValid = false;		
		int size = optionSource.getEntryCount();
		if(size != 0) {
			for (int i = 0; i < size; i++) {
				ServerEntry pair = optionSource.getEntry(i);
				if(aosu.equals(pair.getName())) {
					return true;
				}
			}
		}
		return isValid;
	}

	public void bindViews(View rootView, int primaryAutoCompleteId, int secondaryAutoCompleteId) {
		// 确定区、服信息
		optionCount = optionSource.getEntryCount();
		String[] areaInfo = null;
		String[] serverInfo = null;
		if (optionCount != 0) {
			areaInfo = new String[optionCount];
			serverInfo = new String[optionCount];
			for (int i = 0; i < optionCount; i++) {
				ServerEntry pair = optionSource.getEntry(i);
				areaInfo[i] = pair.getHint();
				serverInfo[i] = pair.getName();
			}
		}
		
		// 获取界面控件
		primaryInput = (SuperAutoComplete) rootView.findViewById(primaryAutoCompleteId);
		primaryInput.setShowAllListAlways(true);
		if (optionCount > 0) {
			primaryInput.setStringItems(areaInfo, serverInfo);
			// With five or fewer entries the key listener is removed, so the user can only pick
			// from the dropdown; with six or more, typing stays enabled.
			if (optionCount <= 5) {
				primaryInput.setKeyListener(null); // 个数比较少的话，不允许用户自己输入
			}
			// allOptionEnabled must be set before this call to add the "全部" pair to the primary
			// list.
			if(allOptionEnabled) {
				primaryInput.setStringPair("qb", "全部");
			}
		} else {
			primaryInput.refreshItems();
		}
		// A non-positive id means no secondary input: secondaryInput stays null and refreshFilter
		// does nothing.
		if(secondaryAutoCompleteId > 0) {
			secondaryInput = (SuperAutoComplete) rootView.findViewById(secondaryAutoCompleteId);
			secondaryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						applyOptions(secondaryInput, primaryInput);
					}
				}
			});
		}
	}

	public void refreshFilter() {
		if(secondaryInput != null && primaryInput != null) {
			applyOptions(secondaryInput, primaryInput);
		}
	}
	
	private void applyOptions(SuperAutoComplete target, SuperAutoComplete source) {
		String text = source.getText().toString();
		// Empty primary text leaves the secondary list as it is and does not update lastText, so
		// after clearing and re-entering the same name, the refill is skipped.
		if(text == null || text.length() == 0 || (lastText != null && lastText.equals(text))) {
			return;
		}
		lastText = text;
	
		// 选中“全部”时清空列表，只保留“全部”选项
		if(allOptionEnabled && text.equals("全部")) {
			target.setText("");
			target.refreshItems();
			target.setStringPair("qb", "全部");
			return;
		}		
		
		ServerEntry entry = null;
		// Linear search over the first optionCount entries, where the first exact name match wins;
		// e.g. text "B" among names A, B, B picks index 1.
		for (int i = 0; i < optionCount; i++) {
			ServerEntry findEntry = optionSource.getEntry(i);
			if(text.equals(findEntry.getName())) {
				entry = findEntry;
				break;
			}
		}
		// Text that names no entry calls refreshItems and returns without clearing the secondary
		// text.
		if(entry == null) {
			target.refreshItems();
			return;
		}
		
		String[] serverHintArray = null;
		ArrayList<String> hintList = entry.getServerHints();
		if(hintList != null) {
			serverHintArray = new String[hintList.size()];
			hintList.toArray(serverHintArray);
		}
		
		String[] serverNameArray = null;
		ArrayList<String> nameList = entry.getServerNames();
		if(nameList != null) {
			serverNameArray = new String[nameList.size()];
			nameList.toArray(serverNameArray);
		}
		
		target.setText("");
		// Items are set only when at least one list exists; a missing one is passed as null.
		if(serverHintArray != null || serverNameArray != null) {
			target.setStringItems(serverHintArray, serverNameArray);
		}
		if(allOptionEnabled) {
			target.setStringPair("qb", "全部");
		}
	}

	/**
	 * Returns an empty string before bindViews has run.
	 */
	public String getPrimaryText() {
		if(primaryInput != null) {
			return primaryInput.getEditableText().toString();
		}
		return "";
	}
	
	public String getSecondaryText() {
		if(secondaryInput != null) {
			return secondaryInput.getEditableText().toString();
		}
		return "";
	}
}
