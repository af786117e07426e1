/*
 * Shows a centered popup of purchase choices over the screen holding the given view. The
 * constructor inflates the layout, wraps each caller listener so a click runs it and then
 * dismisses the popup, and hides two of the three buttons. show() then sets the root's size and
 * opens the window through the base class's window field.
 */
package com.garrorel.pcradiq.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrorel.pcradiq.R;

public class ActivatePopup extends CustomPopupWindow {

	private final View root;
	private final View anchor;
	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * All three listeners are wired even though two of their buttons end up hidden. The listener
	 * for the visible Google button must be non-null, or its click throws NullPointerException.
	 */
	public ActivatePopup(View v, final View.OnClickListener btnBuyGoogleListener, final View.OnClickListener btnBuySiteListener, 
			final View.OnClickListener btnInputCodeListener) {
		super(v);
		anchor = v;
		context = anchor.getContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root layout_width and layout_height are
		// ignored; show() sets WRAP_CONTENT in their place.
		root = inflater.inflate(R.layout.activation_popup, null);

		setContentView(root);

		root.findViewById(R.id.btnBuyGoogle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnBuyGoogleListener.onClick(v);
				dismiss();
			}
		});
		root.findViewById(R.id.btnBuySite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnBuySiteListener.onClick(v);
				dismiss();
			}
		});
		root.findViewById(R.id.btnInputCode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnInputCodeListener.onClick(v);
				dismiss();
			}
		});
		// only the Google Play purchase option is offered
		root.findViewById(R.id.btnBuyGoogle).setVisibility(View.VISIBLE);
		root.findViewById(R.id.btnBuySite).setVisibility(View.GONE);
		root.findViewById(R.id.btnInputCode).setVisibility(View.GONE);
	}


	public void show() {
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		location[0] += anchor.getWidth() / 2 - root.getMeasuredWidth() / 2;
		location[1] += anchor.getHeight() / 2;

		preShow();

		// A PopupWindow applies focusability when it is shown, so this must come before
		// showAtLocation to give the popup key input.
		window.setFocusable(true);
		window.setAnimationStyle(R.style.popup_animation);

		window.showAtLocation(this.anchor, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	}

}
