/*
 * Stand-in for the camera scanner (a device): a screen built in code where the code's text is
 * typed as the camera would read it. OK returns RESULT_OK with SCAN_RESULT; back returns
 * RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	private EditText mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mText = new EditText(this);
		mText.setHint("Code text");
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// Only SCAN_RESULT is set; zxing's scanner also returns the barcode format as
				// SCAN_RESULT_FORMAT, absent here.
				result.putExtra("SCAN_RESULT", mText.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(mText);
		layout.addView(ok);
		setContentView(layout);
		setResult(RESULT_CANCELED);
	}
}
