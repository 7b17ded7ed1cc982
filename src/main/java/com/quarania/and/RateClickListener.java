/*
 * Click handler for the rate button: opens the app's store page through a market: view intent
 * built from RatePrompt.packageName, then dismisses the dialog and stores rated=true, which stops
 * later prompts unless forced.
 */
package com.quarania.and;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

class RateClickListener implements android.view.View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	RateClickListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// A failed launch is ignored, so the dialog still closes and rated is still stored.
		try {
			this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + RatePrompt.packageName)));
		} catch (Exception ignored) {
		}
		this.dialog.dismiss();

		SharedPreferences shared = this.context.getSharedPreferences(Config.prefsName, 0);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("rated", true);
		editor.commit();
	}
}
