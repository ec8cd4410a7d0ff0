/*
 * Password prompt built around a masked EditText and the owning activity. The OK handler compares
 * the typed text exactly with the catalogPassword string resource, and cancelling the dialog also
 * finishes the activity, so the screen stays open only after a matching entry.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Guards the catalog: the right password closes the dialog, anything else closes the activity.
 */
public class PasswordDialog extends AlertDialog {

	public PasswordDialog(final Activity activity) {
		super(activity);
		final EditText password = new EditText(activity);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setTitle(R.string.app_name);
		setMessage(activity.getString(R.string.passwordMessage));
		setView(password);
		// Outside taps cannot dismiss it, which leaves OK and cancel, such as Back, as the only
		// ways out.
		setCanceledOnTouchOutside(false);
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!activity.getString(R.string.catalogPassword).equals(password.getText().toString())) {
					Toast.makeText(activity, R.string.passwordWrongMessage, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
	}
}
