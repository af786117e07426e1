/*
 * Shows a centered popup with one channel's image and description, both read once from the given
 * RadioChannel at construction. show() applies wrap-content sizing, makes the window focusable
 * with the popup animation, and opens it centered on screen.
 */
package com.garrorel.pcradiq.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.data.RadioChannel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InfoPopup extends CustomPopupWindow {

	private final View root;
	private final View anchor;
	private final Context context;
	private final LayoutInflater inflater;

	public InfoPopup(View v, RadioChannel rc) {

		super(v);
		anchor = v;
		context = anchor.getContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.channel_info_popup, null);

		setContentView(root);

		// Universal Image Loader fetches rc.imageUrl asynchronously into ivImage, so the picture
		// may appear after the popup opens. The ImageLoader singleton must already be initialized,
		// or this call throws.
		ImageLoader.getInstance().displayImage(rc.imageUrl, (ImageView)root.findViewById(R.id.ivImage));
		((TextView)root.findViewById(R.id.tvInfo)).setText(rc.desc);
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
