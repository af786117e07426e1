/*
 * Holds a PopupWindow for subclasses. The constructor creates it with the anchor's context and
 * setContentView sets its view. preShow applies wrap-content sizing, a white background and
 * outside-touch dismissal, and is meant to run before the window is shown.
 */
package com.garrorel.pcradiq.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the app's popups: a PopupWindow over the anchor's window that closes on a touch
 * outside it.
 */
public class CustomPopupWindow {

	protected final PopupWindow window;

	public CustomPopupWindow(View anchor) {
		window = new PopupWindow(anchor.getContext());
	}

	public void setContentView(View root) {
		window.setContentView(root);
	}

	protected void preShow() {
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that outside touches reach the window and dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setTouchable(true);
		window.setOutsideTouchable(true);
	}

	public void dismiss() {
		window.dismiss();
	}
}
