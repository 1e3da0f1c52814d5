/*
 * Lets the user pick a start rank, a target rank and, for the game "lol" only, a bonus-points
 * type, then hands the result to the parent MyPaoDanFgt. bindProviders must be called before the
 * view is created, since initViews reads the game name from titleProvider; setPresetTitle
 * optionally prefills the fields. Rank names and codes come from the game config, and the target
 * list is rebuilt from the ranks after the chosen start. Each change of target or bonus type asks
 * titleProvider.findRange for a matching threshold, which gates the confirm button. Submitting
 * builds a TitleSpec with a composed title, passes it with the threshold to the parent and goes
 * back.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class PaoDanTitleCreateFrag extends FragmentRoot {
	/**
	 * Holds the chosen rank names, bfType as 0 or 1, and the display title composed by submit.
	 */
	public static class TitleSpec {
		String startName = "";
		String targetName = "";
		int bfType; // 是否补分 0：否 1：是
		String title = "";
	}
	
	/**
	 * When non-null, initViews fills the fields from it; submit replaces it with the new choice.
	 */
	TitleSpec presetTitle;
	PaoDanRangeBase titleProvider;
	MyPaoDanFgt parentFragment;
	
	View rootView;
	SuperAutoComplete startDuanweiView;
	SuperAutoComplete targetDuanweiView;
	SuperAutoComplete bfTypeView;
	Button confirmButton;
	
	GameConfig.RankList duanweiData;
	/**
	 * Parallel with valueCodes: the same index is the same rank. Both stay null when the game has
	 * no ranks.
	 */
	ArrayList<String> displayNames;
	ArrayList<String> valueCodes;
	/**
	 * The threshold from the last successful range lookup; submit refuses to continue while it is
	 * null.
	 */
	PaoDanItemsBase.PaoDanThreshold selectedOption;
	/**
	 * Start-rank names to offer; null means every rank, listed as codes paired with names.
	 */
	ArrayList<String> filteredNames = null;

	public void bindProviders(MyPaoDanFgt fragment, PaoDanRangeBase provider) {
		this.parentFragment = fragment;
		this.titleProvider = provider;
	}
	
	public void setPresetTitle(TitleSpec spec) {
		this.presetTitle = spec;
	}
	
	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dan_titile_create_fgt, null);
		initTitleBar();
		initViews();
		bindListeners();

		return rootView;
	}

	private void initTitleBar() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.showBackButton();
		titleBar.setTitle("设置标题");
		titleBar.setRightVisible(false);
	}

	@Override
    public void onRefresh(int index)
	{
		initTitleBar();
    }

	private void initViews() {
		// titleProvider must already be bound, since its game name selects the config and decides
		// whether the bonus-type rows are shown.
		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(titleProvider.getGameName());
		boolean isLOL = titleProvider.getGameName().equals("lol");
		
		duanweiData = gameConfig.getDuanWei();
		if (duanweiData.count() > 0) {
			displayNames = duanweiData.getNames();
			valueCodes = duanweiData.getHints();
		}
		
		// 起始段位 目标段位
		startDuanweiView = (SuperAutoComplete)rootView.findViewById(R.id.start_duanwei);
		targetDuanweiView = (SuperAutoComplete)rootView.findViewById(R.id.target_duanwei);
		bfTypeView = (SuperAutoComplete)rootView.findViewById(R.id.bf_type);  // 补分类型
		confirmButton = (Button)rootView.findViewById(R.id.btn_ok);
		confirmButton.setEnabled(false);
		
		setupBfTypeOptions();
		startDuanweiView.clearKeyListener();
		targetDuanweiView.clearKeyListener();
		
		// Passing the full name list as the filter makes applyFilter match every rank and list
		// them by display name.
		setFilterNames(displayNames);
		
		// The text watchers are added only after this, in bindListeners, so the target list and
		// the range lookup are run by hand here. The preset target overrides the first target that
		// updateTargetOptions selects.
		if (presetTitle != null) {
			// 预设值
			startDuanweiView.setText(presetTitle.startName);
			updateTargetOptions();
			targetDuanweiView.setText(presetTitle.targetName);
			bfTypeView.setText(presetTitle.bfType == 0 ? "非补分" : "补分");
			updateConfirmState(presetTitle.bfType);
		}

		// For other games the bonus-type field is hidden, but onBfTypeChanged and submit still
		// read its text.
		rootView.findViewById(R.id.bf_type_ll).setVisibility(isLOL ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.bf_type_hint_ll).setVisibility(isLOL ? View.VISIBLE : View.GONE);
	}
	
	private void bindListeners() {
		// A start change rebuilds the target list, while target and bonus-type changes only re-run
		// the range lookup.
		startDuanweiView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				updateTargetOptions();
			}
		});
		
		targetDuanweiView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				onBfTypeChanged(bfTypeView.getText().toString());
			}
		});
		
		bfTypeView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				onBfTypeChanged(s.toString());
			}
		});
		
		rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void setupBfTypeOptions() {
		// The lookup and submit treat only the exact first entry as bonus (1); any other non-empty
		// text counts as 0.
		String[] bfTypeNames = {"补分", "非补分"};
		bfTypeView.clearKeyListener();
		bfTypeView.setStringItems(bfTypeNames, null);
		bfTypeView.selectItem(0);
	}

	
	public void setFilterNames(ArrayList<String> filteredNames) {
		this.filteredNames = filteredNames;
		applyFilter(this.filteredNames);
	}
	
	// 过滤起始段位的选项
	public void applyFilter(ArrayList<String> filteredNames) {
		if (startDuanweiView != null) {
			startDuanweiView.refreshItems();
		}
		
		if (filteredNames != null) {
			ArrayList<String> finalValueCodes = null;
			ArrayList<String> finalNames = null;
			
			if (displayNames != null && valueCodes != null) {
				finalValueCodes = new ArrayList<String>();
				finalNames = new ArrayList<String>();
				
				for (int i = 0; i < filteredNames.size(); ++i) {
					int index = displayNames.indexOf(filteredNames.get(i));
					if (index >= 0) {
						finalNames.add(displayNames.get(index));
						finalValueCodes.add(valueCodes.get(index));
					}
				}
			}
			
			if (finalNames != null && finalNames.size() > 0) { 
				startDuanweiView.setListItems(finalNames, null);
			}
			else {
				startDuanweiView.setListItems(finalValueCodes, filteredNames);
			} 
		}
		else {
			// With no filter, every code is listed with its display name, but only if ranks were
			// loaded.
			if (displayNames != null) {
				startDuanweiView.setListItems(valueCodes, displayNames);
			}
		}
	}

	/**
	 * The targets are every rank after the first exact match of the start name. Example: ranks
	 * [Bronze, Silver, Gold] with start Silver gives [Gold]; a start of Gold, or a name not in the
	 * list, gives nothing, which clears selectedOption and disables confirm.
	 */
	private boolean updateTargetOptions() {
		String startView = startDuanweiView.getText().toString();
		if (startView.length() == 0) {
			return true;
		}

		int count = duanweiData.count();
		if (count == 0) {
			return false;
		}
		
		List<String> tempNames = duanweiData.getNames();
		ArrayList<String> targetNames = new ArrayList<String>();
		
		int index = -1;
		for (int i = 0; i < count; ++i) {
			String tempName =  tempNames.get(i);
			
			if (index == -1) {
				if (tempName.equals(startView)) {
					index = i;
				}
			}
			else {
				targetNames.add(tempName);
			}
		}
		
		if (targetNames.size() == 0) {
			selectedOption = null;
			confirmButton.setEnabled(false);
			return false;
		}
		
		targetDuanweiView.setListItems(targetNames, null);

		// 默认选择第一个
		targetDuanweiView.selectItem(0);

		// Re-runs the range lookup for the new start and default target with the current bonus
		// type.
		onBfTypeChanged(bfTypeView.getText().toString());
		
		return true;
	}
	
	// 选择补分类型
	private void onBfTypeChanged(String text) {
		// Empty bonus text skips the lookup, leaving the button and selectedOption as they were.
		if (text.length() == 0) {
			return;
		}
		int bfType = text.equals("补分") ? 1 : 0;
		updateConfirmState(bfType);
	}
	
	private void updateConfirmState(int bfType) {
		String startView = startDuanweiView.getText().toString();
		// Until both ranks are filled the lookup is skipped and the button state is left
		// unchanged.
		if (startView.length() == 0) {
			return;
		}

		String targetView = targetDuanweiView.getText().toString();
		if (targetView.length() == 0) {
			return;
		}
		
		PaoDanItemsBase.PaoDanThreshold pdtResult = null;
		if (titleProvider != null) {
			pdtResult = titleProvider.findRange(bfType, startView, targetView);
		}
		
		// A null provider or no matching range shows the unsupported toast and disables confirm.
		if (pdtResult == null) {
			ToastUtil.show(getActivity(), "暂不支持此段位的上分");
			confirmButton.setEnabled(false);
		}
		else {
			selectedOption = pdtResult;
			confirmButton.setEnabled(true);
		}
	}
	
	// 点击确认
	private void submit() {
		// Validates again at click time, because the fields can change after the button was
		// enabled.
		String startDuanWeiName = startDuanweiView.getText().toString();
		if (startDuanWeiName.length() == 0) {
			ToastUtil.show(getActivity(), "段位设置错误!");
			return;
		}

		String targetDuanWeiName = targetDuanweiView.getText().toString();
		if (targetDuanWeiName.length() == 0) {
			ToastUtil.show(getActivity(), "段位设置错误!");
			return;
		}
		
		if (selectedOption == null) {
			ToastUtil.show(getActivity(), "暂不支持此段位的上分!");
			return;
		}

		// 是否补分
		String bfTypeText = bfTypeView.getText().toString();
		int bfType = bfTypeText.equals("补分") ? 1 : 0;
		
		presetTitle = new TitleSpec();
		presetTitle.startName = startDuanWeiName;
		presetTitle.targetName = targetDuanWeiName;
		presetTitle.bfType = bfType;
		presetTitle.title = "";
		
		// The title is "<bonus text>: start~target" for lol and "start~target" otherwise; for
		// example start Gold and target Platinum give "Gold~Platinum".
		if (titleProvider.getGameName().equals("lol")) {
			presetTitle.title = bfTypeText;
			presetTitle.title += ": ";
		}
		presetTitle.title += presetTitle.startName;
		presetTitle.title += "~";
		presetTitle.title += presetTitle.targetName;
		
		// parentFragment must have been bound through bindProviders; it receives both the spec and
		// the matched threshold before the screen closes.
		parentFragment.setTitleSpec(presetTitle, selectedOption);
		
		getActivity().onBackPressed();
	}
	
}
