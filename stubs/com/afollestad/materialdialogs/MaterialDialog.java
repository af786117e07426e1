// Stand-in for the material dialogs library (not served here), built on AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MaterialDialog {
	public static class Builder {
		final Context context;
		int title, content, positiveText, negativeText;
		Theme theme = Theme.LIGHT;
		ButtonCallback callback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(int resId) {
			title = resId;
			return this;
		}

		public Builder content(int resId) {
			content = resId;
			return this;
		}

		public Builder theme(Theme theme) {
			this.theme = theme;
			return this;
		}

		public Builder positiveText(int resId) {
			positiveText = resId;
			return this;
		}

		public Builder negativeText(int resId) {
			negativeText = resId;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			this.callback = callback;
			return this;
		}

		public MaterialDialog show() {
			final MaterialDialog dialog = new MaterialDialog();
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// The stub has no neutral button, so onNeutral is never called here.
					if (callback == null) return;
					if (which == DialogInterface.BUTTON_POSITIVE) callback.onPositive(dialog);
					else if (which == DialogInterface.BUTTON_NEGATIVE) callback.onNegative(dialog);
				}
			};
			AlertDialog.Builder b = new AlertDialog.Builder(context, theme == Theme.DARK
					? android.R.style.Theme_DeviceDefault_Dialog_Alert
					: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			if (title != 0) b.setTitle(title);
			if (content != 0) b.setMessage(content);
			if (positiveText != 0) b.setPositiveButton(positiveText, click);
			if (negativeText != 0) b.setNegativeButton(negativeText, click);
			b.show();
			// The returned object is not tied to the shown AlertDialog and cannot dismiss it,
			// unlike the library's MaterialDialog, which is itself the dialog.
			return dialog;
		}
	}

	public static abstract class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}

		public void onNeutral(MaterialDialog dialog) {
		}
	}

	public static abstract class FullCallback extends ButtonCallback {
		@Override
		public abstract void onPositive(MaterialDialog dialog);

		@Override
		public abstract void onNegative(MaterialDialog dialog);

		@Override
		public abstract void onNeutral(MaterialDialog dialog);
	}
}
