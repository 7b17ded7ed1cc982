/*
 * Click handler for the rating dialog's later button: dismisses the dialog and overwrites
 * date_firstlaunch with the current time, so RatePrompt's elapsed-time check restarts from this
 * click while the launch count stays.
 */
package com.quarania.and;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class LaterClickListener implements android.view.View.OnClickListener {
	private final Dialog dialog;
	private final Context context;

	LaterClickListener(Dialog dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		SharedPreferences shared = this.context.getSharedPreferences(Config.prefsName, 0);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong("date_firstlaunch", Long.valueOf(System.currentTimeMillis()));

		editor.commit();
	}
}
