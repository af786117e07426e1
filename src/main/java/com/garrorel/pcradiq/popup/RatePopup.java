/*
 * Shows a centered rate-me prompt and records the user's answer under the lastRemind key of the
 * private PCRadio preferences. Rate calls the caller's listener and then stores -1, cancel stores
 * -1 without calling it, and remind stores the current time. Every button dismisses the popup
 * after its write.
 */
package com.garrorel.pcradiq.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrorel.pcradiq.R;

public class RatePopup extends CustomPopupWindow {

	private final View root;
	private final View anchor;
	private final Context context;
	private final LayoutInflater inflater;
	SharedPreferences status;

	public RatePopup(View v, final View.OnClickListener btnRate) {
		super(v);
		anchor = v;
		context = anchor.getContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.rate_me_popup, null);
		status = context.getSharedPreferences("PCRadio", Context.MODE_PRIVATE);
		setContentView(root);

		// -1 disables further reminders
		root.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnRate.onClick(v);
				// The caller's action runs before the write. commit() blocks until the preference
				// file is written, and its success flag is ignored.
				status.edit().putLong("lastRemind", -1).commit();
				dismiss();
			}
		});

		root.findViewById(R.id.btnRemind).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores wall-clock milliseconds since the epoch, a positive value that stays
				// distinct from the -1 used by the other two buttons.
				status.edit().putLong("lastRemind", System.currentTimeMillis()).commit();
				dismiss();
			}
		});

		root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status.edit().putLong("lastRemind", -1).commit();
				dismiss();
			}
		});
	}


	public void show() {
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		location[0] += anchor.getWidth() / 2 - root.getMeasuredWidth() / 2;
		location[1] += anchor.getHeight() / 2;

		preShow();

		window.setFocusable(true);
		window.setAnimationStyle(R.style.popup_animation);

		window.showAtLocation(this.anchor, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	}

}
