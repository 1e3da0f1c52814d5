package com.telralor.game.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter with two parallel lists: originalItems holds the filter keys and sourceItems the shown
 * values, paired by index. items is what the view currently shows, either a filter result or the
 * source list.
 */
public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
	/**
	 * Contains the list of objects that represent the data of this adapter.
	 */
	private List<T> items;

	/**
	 * A copy of the objects used as filter keys.
	 */
	private ArrayList<T> originalItems;
	// A copy of the values shown in the list
	private ArrayList<T> sourceItems;

	/**
	 * Lock used by the filter (see {@link #getFilter()}) to make a synchronized
	 * copy of the data.
	 */
	private final Object lock = new Object();

	/**
	 * The resource indicating what views to inflate to display the content of
	 * this array adapter.
	 */
	private int layoutResource;

	/**
	 * The resource indicating what views to inflate to display the content of
	 * this array adapter in a drop down widget.
	 */
	private int dropDownResource;

	/**
	 * The id of the TextView within the layout resource.
	 */
	private int textViewId = 0;

	/**
	 * Set back to true by {@link #notifyDataSetChanged()}.
	 */
	private boolean notifyOnChange = true;

	private Context context; // the context of the caller activity
	private ItemFilter mFilter;
	private LayoutInflater inflater;
	private boolean exactMatch = false;
	/**
	 * When the filter text equals this (ignoring case) and some shown value equals the text,
	 * filtering returns the whole list.
	 */
	private String lastPrefix = "";

	public FilterableArrayAdapter(Context context, int layoutResource) {
		init(context, layoutResource, 0, new ArrayList<T>(), null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating views.
	 * @param textViewResourceId
	 *            The id of the TextView within the layout resource to be
	 *            populated
	 */
	public FilterableArrayAdapter(Context context, int resource, int textViewResourceId) {
		init(context, resource, textViewResourceId, new ArrayList<T>(), null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating views.
	 * @param textViewResourceId
	 *            The id of the TextView within the layout resource to be
	 *            populated
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public FilterableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		init(context, resource, textViewResourceId, objects, null);
	}

	public FilterableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects,
			List<T> sourceObjects) {
		init(context, resource, textViewResourceId, objects, sourceObjects);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating views.
	 * @param textViewResourceId
	 *            The id of the TextView within the layout resource to be
	 *            populated
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public FilterableArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		init(context, resource, textViewResourceId, Arrays.asList(objects), null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param textViewResourceId
	 *            The layout resource used to create the views
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public FilterableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		init(context, textViewResourceId, 0, objects, null);
	}

	public FilterableArrayAdapter(Context context, int textViewResourceId, T[] objects, T[] sourceObjects) {
		init(context, textViewResourceId, 0, ((objects == null) ? null : Arrays.asList(objects)),
				((sourceObjects == null) ? null : Arrays.asList(sourceObjects)));
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public FilterableArrayAdapter(Context context, T[] objects) {
		init(context, 0, 0, Arrays.asList(objects), null);
	}

	public FilterableArrayAdapter(Context context, T[] objects, T[] sourceObjects) {
		init(context, 0, 0, Arrays.asList(objects), Arrays.asList(sourceObjects));
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyOnChange = true;
	}

	/**
	 * Sets the notify-on-change flag.
	 * 
	 * @param notifyOnChange
	 *            the new flag value
	 */

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}

	public void setData(T[] objects, T[] sourceObjects) {
		this.setLists(((objects == null) ? null : Arrays.asList(objects)),
				((sourceObjects == null) ? null : Arrays.asList(sourceObjects)));
	}

	public void setLists(List<T> objects, List<T> sourceObjects) {
		// objects must not be null; copying it would throw NullPointerException.
		this.originalItems = new ArrayList<T>(objects);
		if (sourceObjects != null) {
			// items refers to the caller's list itself, while sourceItems and originalItems are
			// private copies.
			this.items = sourceObjects;
			this.sourceItems = new ArrayList<T>(sourceObjects);
		} else {
			this.items = objects;
			this.sourceItems = new ArrayList<T>(objects);
		}
	}

	private void init(Context context, int defaultLayout, int textViewId, List<T> objects, List<T> sourceObjects) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dropDownResource = defaultLayout; // can be changed by calling
												// setDropDownResource(...)
		this.layoutResource = defaultLayout;

		// With both lists null, everything stays null and getCount reports 0 until setLists or
		// insert.
		if (objects != null || sourceObjects != null) {
			this.setLists(objects, sourceObjects);
		}

		this.textViewId = textViewId;

	}

	/**
	 * Returns the context associated with this array adapter. The context is
	 * used to create views from the resource passed to the constructor.
	 * 
	 * @return The Context associated with this adapter.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getItem(int position) {
		// There is no bounds check; positions must come from getCount.
		return items.get(position);
	}

	/**
	 * Returns the position of the specified item in the array.
	 * 
	 * @param item
	 *            The item to retrieve the position of.
	 * 
	 * @return The position of the specified item.
	 */
	public int positionOf(T item) {
		return items.indexOf(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent, layoutResource);
	}

	private View createView(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		if (convertView == null) {
			if (resource == 0) {
				// resource is 0 means no layout was given,
				// create the TextView dynamically
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						ResponseUtil.dpToPx(context, 35));
				TextView textView = new TextView(context);
				textView.setLayoutParams(params);
				textView.setTextColor(Color.rgb(0, 0, 0));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setPadding(ResponseUtil.dpToPx(context, 5), 0, 0, 0);

				view = textView;
			} else {
				// Otherwise, inflate it from the resource
				view = inflater.inflate(resource, parent, false);
			}
		} else {
			view = convertView;
		}

		// Without a TextView id, every row must be a TextView. An inflated layout whose root is not
		// a TextView throws ClassCastException.
		TextView textView = (textViewId == 0) ? (TextView) view : (TextView) view.findViewById(textViewId);

		T item = getItem(position);
		if (item instanceof CharSequence) {
			textView.setText((CharSequence) item);
		} else {
			// Other items are shown by toString; a null item throws.
			textView.setText(item.toString());
		}

		return view;
	}

	/**
	 * <p>
	 * Sets the layout resource to create the drop down views.
	 * </p>
	 * 
	 * @param resource
	 *            the layout resource defining the drop down views
	 * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	public void setDropDownResource(int resource) {
		this.dropDownResource = resource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent, dropDownResource);
	}

	public static FilterableArrayAdapter<CharSequence> createFromResource(Context context, int textArrayResId,
			int textViewResId) {
		CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
		// textViewResId is used as the row layout. With no source array, the strings are both the
		// filter keys and the shown values.
		return new FilterableArrayAdapter<CharSequence>(context, textViewResId, strings, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ItemFilter();
		}
		return mFilter;
	}

	/**
	 * When set, filtering returns all items unfiltered.
	 */
	public void setExactMatch(boolean exact) {
		this.exactMatch = exact;
	}

	public void setPrefix(String prefix) {
		this.lastPrefix = prefix;
	}

	/**
	 * Inserts the specified object at the specified index in the array.
	 * 
	 * @param objFilter
	 *            The object used for filtering (shown in the list when obj is
	 *            null)
	 * @param obj
	 *            The object to insert into the array.
	 * @param index
	 *            The index at which the object must be inserted.
	 */
	public void insert(T objFilter, T obj, int index) {
		// -1 means the front. Other out-of-range indexes throw IndexOutOfBoundsException.
		if (index == -1) {
			index = 0;
		}

		int arrIndex = index;
		if (originalItems == null) {
			originalItems = new ArrayList<T>();
		}
		if (sourceItems == null) {
			sourceItems = new ArrayList<T>();
		}

		originalItems.add(arrIndex, objFilter);
		// With a null obj, the filter key itself is shown.
		sourceItems.add(arrIndex, (obj == null) ? objFilter : obj);

		// Any filter result is dropped, and the inserted item shows at once. No change
		// notification is sent.
		items = sourceItems;
	}

	/**
	 * Removes all elements from the array.
	 */
	public void clear() {
		// items then shows the cleared source list. No change notification is sent.
		if (originalItems != null) {
			originalItems.clear();
		}
		if (sourceItems != null) {
			sourceItems.clear();
		}
		items = sourceItems;
	}

	/**
	 * <p>
	 * An array filter constrains the content of the array adapter with a
	 * prefix. Each item that does not start with the supplied prefix is removed
	 * from the list.
	 * </p>
	 */
	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Initiate our results object
			FilterResults results = new FilterResults();

			// No prefix is sent to filter by so we're going to send back the
			// original array
			if (prefix == null || prefix.length() == 0) {
				ArrayList<T> list;
				// performFiltering runs off the UI thread, so it works on snapshots taken under
				// the lock.
				synchronized (lock) {
					list = new ArrayList<T>(sourceItems);
				}
				results.values = list;
				results.count = list.size();
			} else {

				ArrayList<T> sourceValues;
				ArrayList<T> targetValues;
				synchronized (lock) {
					targetValues = new ArrayList<T>(originalItems);
					sourceValues = new ArrayList<T>(sourceItems);
				}

				// With exactMatch, any non-empty text returns every shown value.
				if (exactMatch) {
					results.values = sourceValues;
					results.count = sourceValues.size();
				} else {
					// Compare lower case strings
					String prefixString = prefix.toString().toLowerCase();
					// Example: lastPrefix "Ab", typed "ab", and a shown value "AB" returns the
					// full list.
					boolean addAll = lastPrefix.toLowerCase().equals(prefixString);
					final int count = targetValues.size();
					ArrayList<T> newValues = new ArrayList<T>();

					// The count comes from the key list, so the source list must be at least as
					// long.
					for (int i = 0; i < count; i++) {
						final T value0 = targetValues.get(i);
						final T value = sourceValues.get(i);
						final String valueText0 = value0.toString().toLowerCase();
						final String valueText = value.toString().toLowerCase();

						if (addAll && valueText.equals(prefixString)) {
							results.values = sourceValues;
							results.count = sourceValues.size();
							return results;
						}

						// First match against the whole, non-splitted value
						if (valueText0.startsWith(prefixString)) {
							newValues.add(value);
						} else if (valueText.startsWith(prefixString)) {
							newValues.add(value);
						} else {
							final String[] words = valueText0.split(" ");
							final int wordCount = words.length;

							// Start at index 0, in case valueText starts with
							// space(s)
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// noinspection unchecked
			items = (List<T>) results.values;
			// An empty result invalidates the list instead of notifying a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
