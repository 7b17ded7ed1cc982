/*
 * Runnable that shows the given dialog, swallowing any exception the show call throws.
 */
package com.quarania.and;

import android.app.Dialog;

class ShowDialogTask implements Runnable {
	private final Dialog dialog;

	ShowDialogTask(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			this.dialog.show();
		} catch (Exception ignored) {
		}
	}
}
