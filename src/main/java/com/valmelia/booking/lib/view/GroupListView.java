/*
 * Shows a ListView of grouped items with section headers pinned in two strips laid over it.
 * Headers of sections already scrolled past stack in a top strip; headers of sections still below
 * the visible items stack in a bottom strip. The adapter supplies items, section start positions
 * and header views, and the scroll listener decides which headers each strip holds. Because a
 * strip change alters its height, the listener posts a layout pass and onLayout re-checks every
 * section against the new sizes until a pass changes nothing. setAdapter must be called before
 * scrolling or setOnItemClickListener.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GroupListView extends RelativeLayout {

	private LinearLayout mTop;
	private LinearLayout mBottom;
	private GroupAdapter mAdapter;
	private InternalListView mListView;
	private HeaderListViewOnScrollListener scrollListener;
	private DataSetObserver dataSetObserver;
	/**
	 * Set by the posted relayout runnable and cleared by the next onLayout, which runs one full
	 * refresh per setting.
	 */
	private boolean reLayout = false;
	
	public GroupListView(Context context) {
		super(context);
		init();
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();	
	}


	private void init() {
		scrollListener = new HeaderListViewOnScrollListener();
		
		// Children are added list first, then the top and bottom strips, so the strips are drawn
		// over the list.
		mListView = new InternalListView(getContext());
		mListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mListView.setOverscrollFooter(new ColorDrawable(android.R.color.transparent));
		    mListView.setOverscrollHeader(new ColorDrawable(android.R.color.transparent));
		}
		LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mListView.setLayoutParams(listParams);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ignore clicks that land on a pinned top or bottom section header
				boolean blockClick = false;
				// blockX and blockY hold the last touch-down point in list coordinates; the list
				// and the top strip share the parent's top edge, so the point compares directly
				// with the top strip's rect.
				Rect r = new Rect();
				mTop.getDrawingRect(r);
				if (r.contains(blockX, blockY)) {
					blockClick = true;
				}
				getDrawingRect(r);
				int parentBottom = r.bottom;
				mBottom.getDrawingRect(r);
				// The point is shifted into the bottom strip's own coordinates. For example, with
				// a parent 1000 high and a strip 80 high, a touch at 950 becomes 30, which lies
				// inside 0..80 and is blocked.
				if (r.contains(blockX, blockY - (parentBottom - r.bottom))) {
					blockClick = true;
				}

				if(!blockClick && mAdapter != null)
					mAdapter.onItemClick(parent, view, position, id);
			}
			
		});
				
		
		addView(mListView);
		mTop = new LinearLayout(getContext());
		mTop.setOrientation(LinearLayout.VERTICAL);
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mTop.setLayoutParams(headerParams);
		mTop.setGravity(Gravity.BOTTOM);
		addView(mTop);
		
		mBottom = new LinearLayout(getContext());
		mBottom.setOrientation(LinearLayout.VERTICAL);
		LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mBottom.setLayoutParams(bottomParams);
		mBottom.setGravity(Gravity.BOTTOM);
		addView(mBottom);
		
		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// The scroll listener is detached while both strips are emptied and its maps and
				// counters reset, then reattached so later scroll callbacks rebuild the strips
				// from the adapter's current sections.
				mListView.setOnScrollListener(null);
				mTop.removeAllViews();
				mBottom.removeAllViews();
				scrollListener.init();
				mListView.setOnScrollListener(scrollListener);
				mListView.requestLayout();
			}
		};
		
		mListView.setOnTouchListener(blockClickTouchListener);
	}

	public void setAdapter(GroupAdapter adapter) {
		// The previous adapter lets go of the observer, so its changes no longer reset the strips
		// and the same adapter can be set again.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.mAdapter = adapter;
		
		mListView.setAdapter(mAdapter);
		mAdapter.registerDataSetObserver(dataSetObserver);
		dataSetObserver.onChanged();
	}

	int blockX;
	int blockY;
	/**
	 * Records each touch-down point for the click check and returns false so the list still
	 * handles the touch itself.
	 */
	private OnTouchListener blockClickTouchListener = new OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN){
	        	blockX = (int) event.getX();
	        	blockY = (int) event.getY();
	        }
	        return false;
	    }
	};
	
	
	/**
	 * Re-declaring these protected methods in a class of this package lets GroupListView call
	 * computeVerticalScrollOffset on mListView, which a plain ListView reference would not allow.
	 */
	protected class InternalListView extends ListView {
		public InternalListView(Context context) {
			super(context);
		}

		protected int computeVerticalScrollExtent() {
			return super.computeVerticalScrollExtent();
		};

		protected int computeVerticalScrollOffset() {
			return super.computeVerticalScrollOffset();
		};

		protected int computeVerticalScrollRange() {
			return super.computeVerticalScrollRange();
		};
	}
	
	private class HeaderListViewOnScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Maps a section number to the header view currently in the matching strip. A key is
		 * present exactly while its view is attached, which makes each add and remove a no-op when
		 * repeated.
		 */
		private Map<Integer, View> top = new HashMap<Integer, View>();
		private Map<Integer, View> bottom = new HashMap<Integer, View>();
		private int previousFirstVisibleItem;
		private int previousLastVisibleItem;
		private int visibleItemCount;
		private int firstVisibleItem;

		private HeaderListViewOnScrollListener() {
			init();
		}

		private void init() {
			// -1 means no range seen yet, so the next onScroll with items always runs the section
			// pass; lastScroll starts at 1, so a first offset of 0 reads as a small upward move.
			previousFirstVisibleItem = -1;
			previousLastVisibleItem = -1;
			direction = 0;
			lastScroll = 1;
			top.clear();
			bottom.clear();
		}

		private int direction;
		private int lastScroll;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.visibleItemCount = visibleItemCount;
			this.firstVisibleItem = firstVisibleItem;
			
			updateList(firstVisibleItem, visibleItemCount, totalItemCount);
		}

		private void updateList(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			boolean relayout = false;
			
			// The first section's header is pinned whenever the list is at its start; the upward
			// branch never unpins it because it skips position 0.
			if (firstVisibleItem == 0 && totalItemCount > 0) {
				relayout |= addSectionHeader(0);
			}
			
			// Clamps the first index into 0..count − visibleItemCount: with 20 items and 8
			// visible, 15 is cut to 12 and a negative index is raised to 0.
			int limitedFirstVisibleItem = Math.min(mAdapter.getCount() - visibleItemCount, Math.max(firstVisibleItem, 0));

			// These are not the raw visible range: the first is the last item reaching under the
			// top strip, and the last is the last item reaching the bottom strip's top edge.
			firstVisibleItem = getRealFirstVisibleItem(limitedFirstVisibleItem, visibleItemCount);
			int lastVisibleItem = getRealLastVisibleItem(limitedFirstVisibleItem, visibleItemCount);
			
			if (totalItemCount > 0 && (previousFirstVisibleItem != firstVisibleItem || previousLastVisibleItem != lastVisibleItem)) {
				// direction is the change in scroll offset since the last range change. A positive
				// value means scrolling down and a negative value means scrolling up; zero leaves
				// both strips untouched.
				direction = mListView.computeVerticalScrollOffset() - lastScroll;
				lastScroll = mListView.computeVerticalScrollOffset();
				int[] sections = mAdapter.getSectionPositions();
				for (int position : sections) {
					int actualSection = mAdapter.getSection(position);
					// Going down, sections starting at or above the first real item are pinned to
					// the top, and those at or above the last real item leave the bottom strip.
					if (direction > 0) {
						
						// scrolling down
						if (position <= firstVisibleItem) {
							relayout |= addSectionHeader(actualSection);
						}
						if (position <= lastVisibleItem) {
							relayout |= removeSectionBottom(actualSection);
						}
					} else if (direction < 0) {
						// scrolling up
						if (position > 0) {
							// Going up, sections starting at or below the first real item leave
							// the top strip, and those at or below the last real item join the
							// bottom strip.
							if (position >= firstVisibleItem)
								relayout |= removeSectionHeader(actualSection);
							if (position >= lastVisibleItem)
								relayout |= addSectionBottom(actualSection);
						} 
					}
				}
				previousFirstVisibleItem = firstVisibleItem;
				previousLastVisibleItem = lastVisibleItem;
				
			}
			
			// A strip change alters strip heights that the real indexes depend on, so they must be
			// measured again after layout.
			if (relayout) { 
				relayout();
			}
		}

		/**
		 * Runs after a layout in which a strip changed. Unlike updateList, it ignores direction
		 * and decides both strips for every section from the stored range, measured against the
		 * new strip heights. If that changes a strip again, another relayout follows.
		 */
		private void refreshList() {
			boolean relayout = false;

			int limitedFirstVisibleItem = Math.min(mAdapter.getCount() - visibleItemCount, Math.max(firstVisibleItem, 0));

			int firstVisibleItem = getRealFirstVisibleItem(limitedFirstVisibleItem, visibleItemCount);
			int lastVisibleItem = getRealLastVisibleItem(limitedFirstVisibleItem, visibleItemCount);
			
			int[] sections = mAdapter.getSectionPositions();
			for (int position : sections) {
				int section = mAdapter.getSection(position);
				if (position <= firstVisibleItem) {
					relayout |= addSectionHeader(section);
				} else {
					relayout |= removeSectionHeader(section);
				}
				
				if (position >= lastVisibleItem) {
					relayout |= addSectionBottom(section);
				} else {
					relayout |= removeSectionBottom(section);
				}
			}
			
			if (relayout) { 
				relayout();
			}
		}
		
		private void relayout() {
			// Posted rather than requested directly, so the layout pass happens after the current
			// scroll callback returns.
			GroupListView.this.post(new Runnable() {
				@Override
				public void run() {
					reLayout = true;
					requestLayout();
				}
			});
		}

		private boolean removeSectionHeader(int actualSection) {
			boolean removed = false;
			if (top.containsKey(actualSection)) {
				mTop.removeView(top.get(actualSection));
				top.remove(actualSection);
				removed = true;
			}
			return removed;
		}

		private boolean addSectionBottom(int actualSection) {
			boolean added = false;
			if (!bottom.containsKey(actualSection)) {
				
				// The adapter builds a fresh header each time, with no view to reuse and no
				// parent; the tag records its section number.
				View header = mAdapter.getSectionHeaderView(actualSection, null, null);
				header.setTag(actualSection);
				header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				// keep bottom headers ordered by section
				int i = 0;
				Set<Integer> keys = bottom.keySet();
				for (Integer key : keys) {
					// Counting the smaller keys gives the insert index: with sections 3 and 7 in
					// the strip, section 5 goes in at index 1, between them.
					if (key < actualSection) {
						++i;
					}
				}
				
				mBottom.addView(header, i);
				bottom.put(actualSection, header);
				added = true;
			}
			return added;
		}

		private boolean removeSectionBottom(int actualSection) {
			boolean removed = false;
			if (bottom.containsKey(actualSection)) {
				mBottom.removeView(bottom.get(actualSection));
				bottom.remove(actualSection);
				removed = true;
			}
			return removed;
		}

		private boolean addSectionHeader(int actualSection) {
			boolean added = false;
			if (!top.containsKey(actualSection)) {
				
				View header = mAdapter.getSectionHeaderView(actualSection, null, null);
				header.setTag(actualSection);
				header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Top headers are simply appended, in the order they are pinned.
				mTop.addView(header);
				top.put(actualSection, header);
				added = true;
			}
			return added;
			
		}

		/**
		 * Walks the visible children from the first child's top, adding heights until the running
		 * bottom reaches the top strip's height, and returns the last item reached, never below
		 * firstVisibleItem. For example, with a first top of −20, rows 50 high and a strip 60
		 * high, the sum goes −20, 30, 80, so the result is firstVisibleItem + 1. With no visible
		 * items it returns −1.
		 */
		private int getRealFirstVisibleItem(int firstVisibleItem, int visibleItemCount) {
			int result = -1;
			if (visibleItemCount == 0) {
				result = -1;
			} else {
				int visibleItem = 0;
				int totalHeight = mListView.getChildAt(0).getTop();
				while (visibleItem < visibleItemCount && totalHeight < mTop.getHeight()) {
					totalHeight = totalHeight + mListView.getChildAt(visibleItem).getHeight();
					visibleItem++;
				}
				result = Math.max(firstVisibleItem, firstVisibleItem + visibleItem - 1);
			}
			return result;
		}
		
		/**
		 * Same walk, but it stops at the bottom strip's top edge in parent coordinates, so it
		 * finds the last item reaching down to that strip.
		 */
		private int getRealLastVisibleItem(int firstVisibleItem, int visibleItemCount) {
			int result = -1;
			if (visibleItemCount == 0) {
				result = -1;
			} else {
				int visibleItem = 0;
				int totalHeight = mListView.getChildAt(0).getTop();
				while (visibleItem < visibleItemCount && totalHeight < mBottom.getTop()) {
					totalHeight = totalHeight + mListView.getChildAt(visibleItem).getHeight();
					visibleItem++;
				}
				result = Math.max(firstVisibleItem, firstVisibleItem + visibleItem - 1);
			}
			return result;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only layouts requested by the listener trigger a refresh, and by then the strips have
		// their new sizes.
		if (reLayout) {
			reLayout = false;
			scrollListener.refreshList();
		}
	}
	
	/**
	 * Forwards to the adapter, so setAdapter must come first.
	 */
	public void setOnItemClickListener(GroupAdapter.OnItemClickListener listener) {
		mAdapter.setClickListener(listener);
	}
	
}
