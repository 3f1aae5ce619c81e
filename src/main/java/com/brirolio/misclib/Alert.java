/*
 * Static helpers for modal dialogs with an OK and an optional "Annuler" button, built on the
 * activity passed to the constructor, so an Alert must be created before any dialog is shown.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class Alert {
	private static Activity activity;

	public Alert(Activity act) {
		activity = act;
	}

	public static void alerte(String title, String msg, int buttons, ParamRunnable onok, ParamRunnable oncancel) {
		AlertDialog.Builder b = builder(title, msg);
		b.setPositiveButton("OK", click(onok, null));
		// Only a count above 1 adds the cancel button.
		if (buttons > 1)
			b.setNegativeButton("Annuler", click(oncancel, null));
		b.show();
	}

	public static void alertesimple(String title, String msg) {
		alerte(title, msg, 1, null, null);
	}

	/**
	 * onok gets the typed text in param.
	 */
	public static void alertesaisie(String title, String msg, int buttons, String text, String hint,
			ParamRunnable onok, ParamRunnable oncancel, String oklabel) {
		AlertDialog.Builder b = builder(title, msg);
		EditText et = new EditText(activity);
		et.setText(text);
		et.setHint(hint);
		b.setView(et);
		b.setPositiveButton(oklabel == null ? "OK" : oklabel, click(onok, et));
		if (buttons > 1)
			b.setNegativeButton("Annuler", click(oncancel, null));
		b.show();
	}

	private static AlertDialog.Builder builder(String title, String msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setMessage(msg);
		// Back and outside taps do not close the dialog, so it ends only through a button.
		b.setCancelable(false);
		return b;
	}

	private static DialogInterface.OnClickListener click(final ParamRunnable r, final EditText et) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a runnable the button just closes the dialog.
				if (r == null)
					return;
				// The typed text goes into param before the runnable runs.
				if (et != null)
					r.param = et.getText().toString();
				r.run();
			}
		};
	}
}
