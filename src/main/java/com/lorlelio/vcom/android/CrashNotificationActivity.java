/*
 * Asks the user whether to email a debug report. Yes builds an email whose body is the "trace"
 * extra and opens an app chooser for it. No just closes the screen. Either button finishes the
 * activity.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CrashNotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declared final so the Yes listener can read the trace when clicked.
		final Bundle extras = getIntent().getExtras();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage("VCOM has encountered a problem. Do you wish to generate and send a debug report using email?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent email = new Intent(Intent.ACTION_SEND);
								// The message/rfc822 type limits the chooser to apps that handle
								// email.
								email.setType("message/rfc822");
								email.putExtra(
										Intent.EXTRA_EMAIL,
										new String[] { "support@vendor.example" });
								email.putExtra(Intent.EXTRA_SUBJECT,
										"Android VCOM Control Panel Debug Log");
								email.putExtra(Intent.EXTRA_TEXT,
										extras.getString("trace"));
								try {
									// Wrapping in a chooser makes the user pick an app each time.
									// If no app can take it, the exception below shows a short
									// toast instead.
									startActivity(Intent.createChooser(email,
											"Send debug report using"));
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											CrashNotificationActivity.this,
											"There are no email clients installed.",
											Toast.LENGTH_SHORT).show();
								}
								// Runs whether or not the chooser opened, so the screen closes in
								// both cases.
								CrashNotificationActivity.this.finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CrashNotificationActivity.this.finish();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
