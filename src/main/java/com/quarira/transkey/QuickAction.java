/*
 * Shows a popup list of item views anchored to another view, with an arrow pointing at the anchor.
 * The constructor inflates a root layout looked up by resource name and records its item
 * container, items layout and up and down arrows. Callers then add item views and call show, which
 * measures the root, picks a position above or below the anchor, shrinks the items layout when
 * space is short, points the arrow at the anchor's centre, chooses an animation from animStyle,
 * and shows the window. setRootViewId replaces every view reference at once.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class QuickAction extends PopupWindows {
	
	private View rootView;
	private ImageView downArrow;
	private ImageView upArrow;
	private LayoutInflater inflater;
	private ViewGroup actionContainer;
	private LinearLayout itemsLayout;
	 
	private Context appContext;
	 
	/**
	 * Holds one of the ANIM_* constants and starts as ANIM_AUTO; a value outside 1 to 5 matches no
	 * case, so no animation style is set.
	 */
	private int animStyle;
	 
	
	/**
	 * Anchor type for show: ANCHOR_IN_WINDOW uses window coordinates, and any other value uses
	 * screen coordinates.
	 */
	public static final int ANCHOR_IN_SCREEN = 0;
	public static final int ANCHOR_IN_WINDOW = 1;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	/*
	 * Constructor
	 */
	public QuickAction(Context context) {
		super(context);
		
		appContext = context;
		// The inflater must be assigned before setRootViewId runs, because that method inflates
		// with it.
		inflater = (LayoutInflater) context.getSystemService(Utils.decode(""));

		setRootViewId(context.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), context.getPackageName()));
		animStyle = ANIM_AUTO;
	}
	 
	public void setAnimStyle(int anim) {
		this.animStyle = anim;
	}
	
	/**
	 * The arrow whose resource ID matches the up-arrow ID is shown and the other is hidden. The
	 * left margin centres the arrow on x; with x=120 and a 24-pixel arrow, the margin is 108. The
	 * up arrow's width is used for both arrows.
	 */
	private void positionArrow(int arrowResId, int x) {
		int upArrowResId = appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName());
        ImageView arrow = (arrowResId == upArrowResId) ? upArrow : downArrow;
        ImageView hideArrow = (arrowResId == upArrowResId) ? downArrow : upArrow;
        int arrowWidth = upArrow.getMeasuredWidth();
        
        arrow.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin = x - arrowWidth / 2;
        hideArrow.setVisibility(View.INVISIBLE);
		
	}
	 
	public void setRootViewId(int id) {
		// Replacing the root drops every item added to the old container along with it.
		rootView = (ViewGroup) inflater.inflate(id, null);
		actionContainer = rootView.findViewById(appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName()));
			
		downArrow = rootView.findViewById(appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName()));
		upArrow = rootView.findViewById(appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName()));
		itemsLayout = rootView.findViewById(appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName()));
				
		setContentView(rootView);
	}
	 
	/**
	 * xOffset goes to preparePopup as the popup width, not as an offset: above zero it fixes the
	 * width, otherwise the width wraps content.
	 */
	public void show(View anchor, int anchorType, int xOffset) {
		preparePopup(xOffset);
		
		int[] location = new int[2];
		
		if(anchorType == ANCHOR_IN_WINDOW){
			anchor.getLocationInWindow(location);
		} else {
			anchor.getLocationOnScreen(location);
		}
				
		// For a location of (100,500) and an 80x40 anchor, the rectangle is left 100, top 500,
		// right 180, bottom 540.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	 
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = rootView.getMeasuredHeight();
		
		int rootWidth = rootView.getMeasuredWidth();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
	 
		//automatically get X coord of popup (top left)
		int xPos;
		// If the popup would pass the right edge, right edges are aligned; with left 300, popup
		// width 200, anchor width 80 and screen 480, xPos is 180, so both right edges sit at 380.
		// Otherwise the popup is left-aligned when the anchor is no wider than it, else centred on
		// the anchor.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} else {
			if(anchor.getWidth() <= rootWidth) {
				xPos = anchorRect.left;
			} else {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			}
		}
	 
		int yPos = anchorRect.bottom;
		// Goes above when there is more room above than below; with top 500, bottom 540 and screen
		// height 800, 500 > 260, so onTop is true.
		boolean onTop = (anchorRect.top > screenHeight - anchorRect.bottom);
		if (onTop) {
			// If it is too tall for the space above, the items layout shrinks to the anchor's top
			// minus its height and the popup is pinned at y=15.
			if (rootHeight > anchorRect.top) {
				itemsLayout.getLayoutParams().height = anchorRect.top - anchor.getHeight();
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor, yPos stays at the anchor's bottom and only the items layout height
			// is capped to the remaining space.
			if (rootHeight > screenHeight - anchorRect.bottom) {
				itemsLayout.getLayoutParams().height = screenHeight - anchorRect.bottom;
			}
		}
		int onTopResId = appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName());
		int belowResId = appContext.getResources().getIdentifier(KeypadOptions.decode(""), Utils.decode(""), appContext.getPackageName());
        // The arrow's x is relative to the popup's left edge: the anchor's centre minus xPos.
        positionArrow((!onTop) ? belowResId : onTopResId, anchorRect.centerX()-xPos);
        
        // The animation style is set before showAtLocation because PopupWindow applies it when the
        // window is shown.
        applyAnimStyle(screenWidth, anchorRect.centerX(), onTop);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
   }
	    
	private void applyAnimStyle(int screenWidth, int anchorX, boolean onTop) {
		int arrowWidth = upArrow.getMeasuredWidth();
		// ANIM_AUTO compares the anchor centre shifted left by half the arrow width.
		anchorX -= arrowWidth / 2;

        switch (animStyle) {
                case ANIM_GROW_FROM_LEFT:
                	// Each style picks one of two animation resources depending on whether the
                	// popup sits above the anchor.
                	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        break;
                       
                case ANIM_GROW_FROM_RIGHT:
                	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        break;
                       
                case ANIM_GROW_FROM_CENTER:
                	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        break;
                       
                case ANIM_REFLECT:
                	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                    break;
                       
                case ANIM_AUTO:
                        // Splits the screen into a left quarter, a middle half and a right
                        // quarter; on a 480-pixel screen, x up to 120 takes the first branch, 121
                        // to 359 the second, and 360 or more the third.
                        if (anchorX <= screenWidth / 4) {
                        	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        } else if ((anchorX > screenWidth / 4) && anchorX < 3 * (screenWidth / 4)) {
                        	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        } else {
                        	popupWindow.setAnimationStyle((onTop) ? appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()) : appContext.getResources().getIdentifier(Utils.decode(""), KeypadOptions.decode(""), appContext.getPackageName()));
                        }
                        break;
        }
	}
	
	public void addActionItem(View view) {
		// Items go into the container found in setRootViewId; removeAllActionItem empties the same
		// container.
		actionContainer.addView(view);
	}

	public View getRootView() {
		return rootView;
	}
	
	public boolean isShowing(){
		return popupWindow.isShowing();
	}
	
	public void removeAllActionItem() {
		actionContainer.removeAllViews();
	}

}
