/*
 * An AutoCompleteTextView whose dropdown opens on a plain tap or on gaining focus, not only after
 * typing. It owns a private FilterableArrayAdapter that is created on the first setListItems or
 * setStringPair call. setAdapter from outside throws, so items must go through the list and string
 * methods. popupOpened records whether this view last opened the dropdown, and the click handler
 * combines it with isPopupShowing to decide between opening and closing.
 */
package com.telralor.game.ui.main;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * 把点击变为单击直接显示autocomplete
 */
public class SuperAutoComplete extends AutoCompleteTextView {
    /**
     * Can be true while the dropdown is not showing; the click handler then reopens it instead of
     * closing.
     */
    private boolean popupOpened = false;
    private FilterableArrayAdapter<String> adapter = null;
    private boolean showAllAlways = false;
    AdapterView.OnItemSelectedListener onItemSelectedListener;
    /**
     * Kept here instead of in the superclass; negative values are stored as 0.
     */
    private int threshold;
    
    // constructor
    public SuperAutoComplete(Context context) {
        super(context);
        setupListeners();
    }
    
    // constructor
    public SuperAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public SuperAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }

    public void setupListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShowing = isPopupShowing();
                // Decision: not opened by this view means open; opened and still showing means
                // close; opened but no longer showing means open again. Without an adapter every
                // tap ends in the close branch.
                boolean openFlag = false;
                if (popupOpened && !isShowing){
                    openFlag = true;
                }
                else if (popupOpened){
                    openFlag = false;
                }
                else openFlag = true;
                
                if (adapter != null && openFlag){
                    if (!isShowing){
                        // Filtering with the current text before showDropDown fills the list;
                        // enoughToFilter allows this for any text length once an adapter exists.
                        SuperAutoComplete.this.performFiltering(getText(), 0);
                        
                        SuperAutoComplete.this.showDropDown();
                    }

                    popupOpened = true;
                }else {
                	if (isShowing){
                		dismissDropDown();
                	}
                	popupOpened = false;
                }
            }
        });
        
        setOnItemClickListener ( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // The text read here already contains the completion inserted by the superclass,
				 // and it becomes the adapter prefix.
				 if (adapter != null){
					 String text = SuperAutoComplete.this.getText().toString();
					 adapter.setPrefix(text);
				 }

                // The listener stored by setOnItemSelectedListener is called on item clicks; the
                // override below never passes it to the superclass.
                if (SuperAutoComplete.this.onItemSelectedListener != null) {
					SuperAutoComplete.this.onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
                popupOpened = false;
			}
        });
    }
    
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l){
    	this.onItemSelectedListener = l;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter){
    	// createAdapter installs the internal adapter through super.setAdapter, bypassing this
    	// override.
    	throw new RuntimeException("setAdapter was called internally only");
    }
    
    public void setStringItems(String[] rawItems, String[] showItems){
    	// Null arrays pass through as null lists; otherwise Arrays.asList wraps them, so later
    	// changes to the arrays show through the lists.
    	setListItems(rawItems != null ? Arrays.asList(rawItems) : null, showItems != null ? Arrays.asList(showItems) : null);
    }
    
    private void createAdapter(){
    	this.adapter = new FilterableArrayAdapter<String>(getContext(), 0, null, null);
    	super.setAdapter(this.adapter);
        // The exact-match flag mirrors showAllAlways; setShowAllListAlways keeps it in sync
        // afterwards.
        adapter.setExactMatch(showAllAlways);
    }
    
    public void disableInput(){
    	clearKeyListener();
    	setEnabled(false);
    }

    public void clearKeyListener(){
    	super.setKeyListener(null);
    }
    
    public void setListItems(List<String> rawList, List<String> showList){
    	if (adapter == null){
    		createAdapter();
    	}
    	
    	adapter.setLists(rawList, showList);
    }
    
    public void setStringPair(String rawItem, String showItem){
    	if (adapter == null){
    		createAdapter();
    	}
    	
    	adapter.insert(rawItem, showItem,  -1);
    }
    
    public void selectItem(int position){
    	if (adapter != null){
    		// A null item sets the field to an empty string; without an adapter the call does
    		// nothing.
    		String text = adapter.getItem(position);
    		if (text == null){
    			text = "";
    		}
    		setText(text);
    	}
    }
    
    public void refreshItems(){
    	if (adapter != null){
    		adapter.notifyDataSetChanged();
    	}
    }

    public void setShowAllListAlways(boolean isShowAll){
    	this.showAllAlways = isShowAll;
        if (adapter != null){
        	adapter.setExactMatch(showAllAlways);
        }
    }
    
    @Override
    public boolean enoughToFilter() {
    	// Ignores text length and the stored threshold; filtering is allowed whenever an adapter
    	// exists.
    	if (adapter == null){
    		return false;
    	}
        return true;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus with an adapter refreshes the prefix, filters and opens the dropdown at
        // once; losing focus only clears popupOpened.
        if (focused){
        	if (adapter != null ){
				adapter.setPrefix(getText().toString());

	            performFiltering(getText(), 0);
	            
	            showDropDown();
	
	            popupOpened = true;
        	}
        }else{
        	popupOpened = false;
        }
    }
    
    @Override
    public void setThreshold(int threshold) {
        // Example: setThreshold(-3) stores 0, and getThreshold returns the stored value.
        this.threshold = threshold < 0 ? 0 : threshold;
    }
    
    @Override
    public int getThreshold() {
        return threshold;
    }
    
    @Override
    public void showDropDown() {
        super.showDropDown();
    }
    
    @Override
    public void dismissDropDown() {
        super.dismissDropDown();
    }
    
}
