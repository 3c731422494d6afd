// Stand-in for com.google.zxing.client.android.CaptureActivity (the ZXing barcode scanner screen, which needs a
// camera). It reads the scan intent's extras (SCAN_FORMATS, PROMPT_MESSAGE) and, as there is no camera or decoder
// here, tells the user so and finishes with RESULT_CANCELED; a scan result (SCAN_RESULT) reaches the caller only
// as an activity result delivered by the host.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String formats = intent.getStringExtra("SCAN_FORMATS");
		String prompt = intent.getStringExtra("PROMPT_MESSAGE");
		String wanted = formats == null || formats.isEmpty() ? "any barcode" : formats.replace(',', '/');
		String message = (prompt == null || prompt.isEmpty() ? "" : prompt + "\n") + "No camera to scan " + wanted + ".";
		Log.i(TAG, message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
