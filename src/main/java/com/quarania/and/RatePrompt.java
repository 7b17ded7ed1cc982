/*
 * Decides on each call whether the app-rating dialog is due and builds it; a launch counter and
 * first-launch time live in the Config.prefsName preferences, and the text comes from
 * ListTables.exchangeNames row 11 (body lines) and row 12 (button labels). The three buttons hand
 * off to RateClickListener, DontAskClickListener and LaterClickListener, and ShowDialogTask shows
 * the dialog after a delay.
 */
package com.quarania.and;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatePrompt {
	public static String appName, packageName;
	public static boolean promptDisabled, forceShow;

	public static void showRatePromptIfDue(final Context context) {
		final String[][] strs = ListTables.exchangeNames;
		// Row 12 must hold at least three labels, since the dialog reads indexes 0 to 2; otherwise
		// nothing is counted or shown.
		if (promptDisabled || packageName == null || strs == null || strs.length < 13 || strs[12] == null || strs[12].length < 3)
			return;

		SharedPreferences shared = context.getSharedPreferences(Config.prefsName, 0);
		// forceShow bypasses both the opt-out and the rated flag.
		if (!forceShow && ((shared.getBoolean("dontshowagain", false)) || shared.getBoolean("rated", false)))
			return;
		SharedPreferences.Editor editor = shared.edit();

		// Each call that gets past the checks counts as one launch, committed before the decision
		// below.
		long launch_count = shared.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = shared.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		editor.commit();

		if(forceShow) {
			showRateDialog(context, editor);
		}
		else if (launch_count >= 4) {
			// 345600000 ms is four days (4 × 24 × 3600 × 1000): e.g. the fourth counted call on
			// day 2 shows nothing, and a later call on day 5 shows the dialog.
			if (Math.abs(System.currentTimeMillis() - date_firstLaunch) > 345600000L) {
				showRateDialog(context, editor);
			}
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		String[] dialogBody = ListTables.exchangeNames[11];

		final Dialog dialog = new Dialog(context);
		dialog.setTitle(appName);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < dialogBody.length; i++) {
			TextView tv = new TextView(context);
			String str = dialogBody[i];
			if (str == null)
				str = "";
			tv.setText(str);
			tv.setPadding(4, 0, 4, 10);
			ll.addView(tv);
		}
		String[] strs = ListTables.exchangeNames[12];
		Button b1 = new Button(context);
		// Label 0 is prefixed to the app name for the rate button; label 2 is the don't-ask button
		// and label 1 the later button.
		b1.setText(strs[0] + appName);
		b1.setOnClickListener(new RateClickListener(context, dialog));
		ll.addView(b1);

		Button b2 = new Button(context);
		b2.setText(strs[2]);
		b2.setOnClickListener(new DontAskClickListener(editor, context, dialog));
		ll.addView(b2);

		Button b3 = new Button(context);
		b3.setText(strs[1]);
		b3.setOnClickListener(new LaterClickListener(dialog, context));
		ll.addView(b3);

		dialog.setContentView(ll);

		final Handler handler = new Handler();
		final Runnable showDialog = new ShowDialogTask(dialog);
		// The dialog is shown 7 seconds later through a Handler on the calling thread's looper,
		// not at once.
		handler.postDelayed(showDialog, 7000L);
	}

}
