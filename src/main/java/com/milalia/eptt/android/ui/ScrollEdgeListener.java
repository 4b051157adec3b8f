package com.milalia.eptt.android.ui;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
  * Scroll listener class.
  *
  * Implements interfaces to detect end and beginning of list.
  */
 public class ScrollEdgeListener implements OnScrollListener {
	 
	private EdgeCallback callback;
		
    public ScrollEdgeListener(EdgeCallback callback) {
  		this.callback = callback;        		
    }
    
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private int scrollState;
    
    private boolean isAtBottom() {
    	// The list is at the bottom when the visible rows reach the last item; 20 items with first
    	// 15 and 5 visible qualifies.
    	return (totalItemCount - firstVisibleItem) == visibleItemCount &&
    			scrollState == OnScrollListener.SCROLL_STATE_IDLE;
    }
    
    private boolean isAtTop() {
    	return firstVisibleItem == 0 &&
    			scrollState == OnScrollListener.SCROLL_STATE_IDLE;
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Store parameters for compare at onScrollStateChanged
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		this.scrollState = scrollState;
		
		// Pass info about scrolling state to callback
		if (callback != null && visibleItemCount > 0) {
			
			if (isAtBottom()) {				
				// Reached bottom
				callback.onEdgeReached(true, firstVisibleItem, visibleItemCount);
				
			} else if (isAtTop()) {					
				// Reached top
				callback.onEdgeReached(false, firstVisibleItem, visibleItemCount);
			} 
		}
	}

    public interface EdgeCallback {
    	// atBottom = false indicates reached top
    	void onEdgeReached(boolean atBottom, int firstVisibleItem, int visibleItemCount);
    }
}
