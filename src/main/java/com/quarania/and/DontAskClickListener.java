/*
 * Click handler for the rating dialog's don't-ask button: when an editor was supplied, it stores
 * dontshowagain=true in the Config.prefsName preferences, which RatePrompt checks before
 * prompting, then dismisses the dialog.
 */
package com.quarania.and;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class DontAskClickListener implements android.view.View.OnClickListener {
	private final SharedPreferences.Editor editor;
	private final Context context;
	private final Dialog dialog;

	DontAskClickListener(SharedPreferences.Editor editor, Context context, Dialog dialog) {
		this.editor = editor;
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The stored editor only decides whether to write; the write and commit go through a fresh
		// editor taken from the preferences.
		if (this.editor != null) {
			SharedPreferences shared = this.context.getSharedPreferences(Config.prefsName, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		this.dialog.dismiss();
	}
}
