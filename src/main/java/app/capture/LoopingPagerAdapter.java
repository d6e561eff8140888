/*
 * Base pager adapter over a list of items. When looping is on, it adds two edge pages so that
 * swiping past either end shows the item at the opposite end. Subclasses supply createView and
 * bindView. instantiateItem maps a pager page to an item index, takes a spare view or creates one,
 * and binds it. destroyItem puts removed views back into a pool by view type, except while a data
 * change is being announced. setItems empties the pool and recomputes whether there is more than
 * one item, which decides whether the edge pages exist.
 */
package app.capture;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * With looping on and more than one item, getCount() adds two pages: one before the first item showing
 * the last, and one after the last showing the first.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

	protected Context context;

	protected List<T> items;
	/**
	 * Holds at most one spare view per view type; instantiateItem takes it out and destroyItem
	 * puts one back.
	 */
	protected SparseArray<View> recycledViews = new SparseArray<>();

	protected boolean loopEnabled;
	protected boolean centered;
	/**
	 * False when the list has one item or none, which turns looping off so that a single item gets
	 * no copies.
	 */
	protected boolean multiPage = true;

	public LoopingPagerAdapter(Context context, List<T> items, boolean loop, boolean centered) {
		this.context = context;
		this.loopEnabled = loop;
		this.centered = centered;
		setItems(items);
	}

	public int getRealCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Turns a pager page into an item index. Pages 1 to size map to items 0 to size-1, and with
	 * looping off the page is returned unchanged.
	 */
	private int getRealPosition(final int position) {
		int current = position;
		if (loopEnabled && multiPage) {
			if (position == 0) {
				// With 3 items getCount() is 5, and pages 0 to 4 map to items 2, 0, 1, 2, 0.
				current = getCount() - 2 - 1;
			} else if (position > getCount() - 2) {
				current = 0;
			} else {
				current--;
			}
		}
		return current;
	}

	@Override
	public int getCount() {
		int size = items != null ? items.size() : 0;
		return loopEnabled && multiPage ? size + 2 : size;
	}

	public void setItems(List<T> items) {
		this.recycledViews = new SparseArray<>();
		this.items = items;
		// Requires a non-null list; one item or none disables the edge pages.
		this.multiPage = this.items.size() > 1;
		// This calls the override below, which raises the notifying flag so that views destroyed
		// during the refresh are not pooled.
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// getRealPosition checks the same condition again, so this guard only skips the call.
		int current = loopEnabled && multiPage ? getRealPosition(position) : position;
		View rootView;
		int viewType = getItemViewType();
		// The spare view is removed from the pool when taken, so the same view is never added to
		// two pages; createView runs only when the pool is empty for this type.
		if (this.recycledViews.get(viewType, null) == null) {
			rootView = createView(viewType, container, current);
		} else {
			rootView = this.recycledViews.get(viewType);
			this.recycledViews.remove(viewType);
		}

		bindView(rootView, current, viewType);
		container.addView(rootView);

		return rootView;
	}

	protected abstract View createView(int viewType, ViewGroup container, int position);

	protected int getItemViewType() {
		return 0;
	}

	protected abstract void bindView(View view, int position, int viewType);

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// Views destroyed during notifyDataSetChanged() are not kept for reuse.
		if (!notifying)
			this.recycledViews.put(getItemViewType(), view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * True only while super.notifyDataSetChanged() runs; destroyItem reads it.
	 */
	private boolean notifying = false;
	@Override
	public void notifyDataSetChanged() {
		notifying = true;
		super.notifyDataSetChanged();
		notifying = false;
	}

	@Override
	public int getItemPosition(Object object) {
		// Always treat items as changed so pages are rebuilt
		return POSITION_NONE;
	}

	/**
	 * With looping enabled this returns the list size, which is page 3 for 3 items, the last page
	 * before the trailing copy. Otherwise it returns size-1, which is -1 for an empty list.
	 */
	public int getLastPosition() {
		if (loopEnabled) {
			return items != null ? items.size() : 0;
		}
		return items != null ? items.size() - 1 : 0;
	}


}
