/*
 * Wraps an Android PopupWindow with a content view, a background and the WindowManager, for
 * subclasses such as QuickAction to build on. A caller sets content through setContentView, and
 * preparePopup then applies background, size and touch settings right before the subclass shows
 * the window.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindows {
	
	   protected Context context;
	   protected PopupWindow popupWindow;
	   /**
	    * When left null, preparePopup installs an empty BitmapDrawable instead.
	    */
	   protected android.graphics.drawable.Drawable backgroundDrawable = null; 
	   protected WindowManager windowManager;
	   protected View contentView;
	 
	   public PopupWindows(Context context) {
	      this.context = context;
	      popupWindow = new PopupWindow(context);
	      // QuickAction reads display width and height from this WindowManager when positioning.
	      windowManager = (WindowManager) context.getSystemService(CipherUtil.decode(""));
	   }
	 
	   /**
	    * Requires setContentView to have run first, otherwise it throws. The onPrepare hook runs
	    * before any window settings, and a width above zero fixes the width while zero or less
	    * wraps content.
	    */
	   protected void preparePopup(int width) {
	      if (contentView == null)
	         throw new IllegalStateException(CipherUtil.decode(""));
	      onPrepare();
	 
	      if (backgroundDrawable == null)
	         popupWindow.setBackgroundDrawable(new BitmapDrawable());
	      else
	         popupWindow.setBackgroundDrawable(backgroundDrawable);
	 
	      if (width > 0)
	         popupWindow.setWidth(width);
	      else
	         popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	 
	      popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	      popupWindow.setTouchable(true);
	      // Focusable plus outside-touchable lets a tap outside the popup dismiss it, which fires
	      // any listener from setOnDismissListener.
	      popupWindow.setFocusable(true);
	      popupWindow.setOutsideTouchable(true);
	      popupWindow.setContentView(contentView);
	   }
	 
	   public void setContentView(View root) {
	      // Kept in a field so preparePopup can check it and apply it again.
	      contentView = root;
	      popupWindow.setContentView(contentView);
	   }
	 
	   public void setContentView(int layoutResID) {
	      // Inflated with a null parent, so layout params on the XML root are not applied.
	      LayoutInflater inflator = (LayoutInflater) context.getSystemService(CipherUtil.decode(""));
	      setContentView(inflator.inflate(layoutResID, null));
	   }
	 
	   public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
	      popupWindow.setOnDismissListener(listener);
	   }
	 
	   /**
	    * Invoked while the popup window is being prepared.
	    * Override it to prepare anything before.
	    */
	   protected void onPrepare() {}
	 
	   public void dismiss() {
	      popupWindow.dismiss();
	   }
	 
	   /**
	    * Sets the background used when the popup window is prepared.
	    */
	   public void setBackgroundDrawable(android.graphics.drawable.Drawable drawable){
	      backgroundDrawable = drawable;
	   }

}
