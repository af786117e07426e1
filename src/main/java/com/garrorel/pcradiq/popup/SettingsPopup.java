/*
 * Shows a centered settings popup whose controls read and write the private PCRadio preferences
 * directly. Two seek bars map ten steps to buffer lengths, two checkboxes hold boolean flags, the
 * logo opens a web page, and a text line shows the installed version name. Each control is loaded
 * from its stored value before its listener is attached, and each change is committed at once, so
 * nothing is saved when the popup closes.
 */
package com.garrorel.pcradiq.popup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrorel.pcradiq.R;

public class SettingsPopup extends CustomPopupWindow {

	private final View root;
	private final View anchor;
	private final Context context;
	private final LayoutInflater inflater;
	SharedPreferences status;

	public SettingsPopup(View v) {
		super(v);
		anchor = v;
		context = anchor.getContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.settings_popup, null);
		status = context.getSharedPreferences("PCRadio", Context.MODE_PRIVATE);
		setContentView(root);

		// buffer sizes are stored in ms, in 500 ms steps from 500 to 5000
		final SeekBar sbAudioBuffer = (SeekBar)root.findViewById(R.id.sbAudioBuffer);
		sbAudioBuffer.setMax(9);
		// Progress is value / 500 - 1 with integer division. The default 1500 gives 2, and a
		// stored 1700 also gives 2 and is written back as 1500 once the bar is moved. Values under
		// 1000 give progress 0 or below, which the SeekBar clamps to 0.
		sbAudioBuffer.setProgress(status.getInt("audio_buffer", 1500) / 500 - 1);

		final SeekBar sbDecodeBuffer = (SeekBar)root.findViewById(R.id.sbDecodeBuffer);
		sbDecodeBuffer.setMax(9);
		// The decode default of 1000 maps to progress 1.
		sbDecodeBuffer.setProgress(status.getInt("decode_buffer", 1000) / 500 - 1);

		sbAudioBuffer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when the touch is released, not on every progress change. Progress p
				// is stored as (p + 1) * 500, so progress 3 is stored as 2000.
				status.edit().putInt("audio_buffer", (sbAudioBuffer.getProgress() + 1) * 500).commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		sbDecodeBuffer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				status.edit().putInt("decode_buffer", (sbDecodeBuffer.getProgress() + 1) * 500).commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		root.findViewById(R.id.ivLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://station.example/")));
			}
		});

		final CheckBox cbStopIfUnplug = (CheckBox)root.findViewById(R.id.cbStopIfUnplug);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// trigger a write. Both flags default to true.
		cbStopIfUnplug.setChecked(status.getBoolean("stopIfUnplugged", true));
		cbStopIfUnplug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				status.edit().putBoolean("stopIfUnplugged", isChecked).commit();
			}
		});

		final CheckBox cbUpdateChannels = (CheckBox)root.findViewById(R.id.cbUpdateChannels);
		cbUpdateChannels.setChecked(status.getBoolean("updateChannels", true));
		cbUpdateChannels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				status.edit().putBoolean("updateChannels", isChecked).commit();
			}
		});

		setVersion();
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

	private void setVersion() {
		String version = "1.0";

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// If the package lookup throws, the label keeps the fallback 1.0.
			version = info.versionName;
		} catch (Exception e) {
		}
		((TextView)root.findViewById(R.id.tvVersion)).setText(context.getString(R.string.version) + " " + version);
	}

}
