/*
 * Decides, on every touch event, whether an enclosing scroll container may intercept the gesture.
 * It compares where the drag started with the latest Y against the touch slop. It also checks the
 * header grid's window position and which list rows are visible. The result goes to the parent
 * through requestDisallowInterceptTouchEvent before the event reaches the superclass. setHeadClass
 * must be called before any touch arrives, because the header's location is read on every event;
 * setParentScrollView is optional.
 */
package com.mirevo.library.controls.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

public class PullToRefreshListViewScollerEx extends PullToRefreshListViewEx{
	
	 static final String TAG = "ParentScrollListView";
	    private float mLastMotionY;
	    private float mStartMotionY = 0;
	    private boolean mDragging = false;
	    private int mTouchSlop;
	    ViewGroup mParentScrollView;
	    private GridView mHeadClass;
	    /**
	     * Recomputed for each event: true keeps the gesture in this list, false lets the parent
	     * scroll.
	     */
	    boolean mDisallow;

	    
		public GridView getHeadClass() {
			return mHeadClass;
		}



		public void setHeadClass(GridView mHeadClass) {
			this.mHeadClass = mHeadClass;
		}



		public void setParentScrollView(ViewGroup viewGroup) {
	        mParentScrollView = viewGroup;
	    }
	    
	    public PullToRefreshListViewScollerEx(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		public PullToRefreshListViewScollerEx(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public PullToRefreshListViewScollerEx(Context context) {
			super(context);
			init(context);
		}
	    
	    private void init(Context context) {
	        // Density-scaled distance in pixels a finger must move before the drag counts as a
	        // scroll.
	        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	    };

	    // Decides whether the parent scroll view may intercept the current gesture
	    @SuppressLint("NewApi") @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) { 
	        int[] location = new int[2];
	        mHeadClass.getLocationInWindow(location);  
	        // Default for every event, including ACTION_DOWN and any drag still within the slop:
	        // the parent must not intercept.
	        mDisallow = true;
	        // Uses the Y values stored by earlier events, because the switch below updates them
	        // only afterwards.
	        if (mDragging) {
	            // Negative when the finger moved down, positive when it moved up; for example, a
	            // start of 300 and a last of 350 give -50, a downward pull.
	            float deltaY=mStartMotionY-mLastMotionY;
	            if(Math.abs(deltaY)>mTouchSlop)
	            {
	            	if(deltaY<0)
	            	 {

	            		 int firstVisible=getFirstVisiblePosition();
	  	                if(firstVisible == 0) 
	  	                {
	  	                	 View firstView=getChildAt(0);
	  	  	                 if(firstView!=null)
	  	  	                 { 
	  	  	                	Boolean refreshing= isRefreshing();
	  	  	                	if(firstView.getTop()==0)
	  	  	                	Log.v("sas","fff"+refreshing);
	  	  	                	  // Example: a header at window y 50 and height 120 gives 50 + 60
	  	  	                	  // - 20 = 90, which is below 120, so the parent may scroll while
	  	  	                	  // the top row sits flush.
	  	  	                	  if(location[1] + mHeadClass.getHeight() / 2-20 < mHeadClass.getHeight()
	  	  	                			  &&firstView.getTop()==0)
	  	  	                	  {
	  	  	                		  mDisallow = false;
	  	  	                		Log.v("sas", "ssss"+String.valueOf(location[1] + mHeadClass.getHeight() / 2-55));
	  	  	                	  }
	  	  	                	  else 
	  	  	                	  {
	  	  	                		  // The header is still low in the window, so the list keeps
	  	  	                		  // the gesture and pull-to-refresh is enabled.
	  	  	                		  setCanRefresh(true);
	  	  	                		Log.v("sas", "sssstrue");
	  	  	                	  }
	  	                	  	
	  	  	                 }
	  	                }
	  	                Log.v("sas", "ssss1="+firstVisible+"oy1--:="+ location[1] + "y1--:"+String.valueOf(location[1] + mHeadClass.getHeight() / 2)+"h1--:"+ mHeadClass.getHeight());
	              	}
	            
	            	if(deltaY>0)
	            	{
	            		 int lastVisible=getLastVisiblePosition();
		            	 int firstVisible=getFirstVisiblePosition();
			             // The parent may scroll once the last adapter item is visible and its
			             // bottom is at or above the list's bottom edge.
			             if(getAdapter() != null &&getAdapter().getCount() > 0 && lastVisible == getAdapter().getCount() - 1){
			                 View lastView=getChildAt((getChildCount() - 1));
			                 if(lastView!=null&&(lastView.getBottom()==getHeight()|| lastView.getBottom()<getHeight()))
			               		mDisallow = false;
			             }
	            		 Log.v("sas", "ssss="+firstVisible+"oy="+ location[1] + "y="+String.valueOf(location[1] + mHeadClass.getHeight() / 2)+"h1="+ mHeadClass.getHeight());
	            		 // Pushing up with the second row first visible and the header's midpoint
	            		 // still below the window top hands scrolling to the parent and turns
	            		 // refresh off.
	            		 if(firstVisible==1&&location[1] + mHeadClass.getHeight() / 2>0){
	            			 mDisallow = false;
	            			 setCanRefresh(false);
	            		 }
	            	}
	            }
	        }
	        switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                mLastMotionY = ev.getY();
	                mStartMotionY=ev.getY();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                mLastMotionY = ev.getY();
	               
	                if (!mDragging )
	                    mDragging = true;
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                // Ends the drag so the next gesture does not reuse a stale delta.
	                mDragging = false;
	                break;
	        }
	        if (mParentScrollView != null) {
	            mParentScrollView.requestDisallowInterceptTouchEvent(mDisallow);
	        }
	        return super.dispatchTouchEvent(ev);
	    }
}
