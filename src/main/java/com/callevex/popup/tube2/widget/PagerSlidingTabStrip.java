/*
 * Builds one equal-width text tab per adapter page and keeps the highlighted tab in step with the
 * pager. Call setViewPager first. It hooks a pager listener that re-marks the tabs on each page
 * selection and forwards every callback to the optional delegate, then builds the tabs.
 * notifyDataSetChanged reads the stored pager, so calling it before setViewPager fails.
 */
package com.callevex.popup.tube2.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, labelled with the adapter's page titles. A tap on
 * a tab shows its page; the tab of the shown page is marked. The listener given to
 * setOnPageChangeListener hears the pager's page changes.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	/**
	 * Text colour of the selected tab; the other tabs use dark gray.
	 */
	private static final int SELECTED_COLOR = 0xFFD32F2F;

	private ViewPager pager;
	/**
	 * Read at each callback, so the listener may be set before or after setViewPager; while it is
	 * null, callbacks are dropped.
	 */
	private ViewPager.OnPageChangeListener delegate;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Tabs are re-marked before the delegate hears the change, so it sees them already
				// updated.
				markSelected(position);
				if (delegate != null) {
					delegate.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (delegate != null) {
					delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegate != null) {
					delegate.onPageScrollStateChanged(state);
				}
			}
		});
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	/** Rebuilds the tabs from the pager's adapter. */
	public void notifyDataSetChanged() {
		removeAllViews();
		// A pager without an adapter gives zero tabs, leaving the strip empty.
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly, so four pages give each tab a quarter.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		markSelected(pager.getCurrentItem());
	}

	private void markSelected(int position) {
		// Every child is cast to TextView; a position outside 0..count-1 leaves no tab marked.
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? SELECTED_COLOR : Color.DKGRAY);
			tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
	}
}
