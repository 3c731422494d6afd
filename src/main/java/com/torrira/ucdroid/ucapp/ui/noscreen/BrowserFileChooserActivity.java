package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

/**
 * Entry point that opens the system file picker and forwards the result to
 * {@link com.torrira.ucdroid.ucapp.ui.others.BrowserActivity}.
 */
public class BrowserFileChooserActivity extends OfflineAwareActivity {
    @Override
    protected String getPageName() {
        return "BrowserFileChooserActivity";
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        final Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("IS_CHOSE_FILE", true);
        // back to the BrowserActivity instance whose page asked for the file (onNewIntent)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        switch (requestCode) {
            // Matches the request code passed to startActivityForResult in onCreate.
            case 0x01:
                if (resultCode == RESULT_OK) {
                    final Uri uri = resultData.getData();
                    intent.setData(uri);
                }
                break;
        }

        // BrowserActivity is started with IS_CHOSE_FILE in every case. On cancel or any other
        // request code it gets no data Uri. finish() keeps this Activity from remaining behind it.
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated (a rotation, a restore), the picker opened before is still open and answers here.
        if (savedInstanceState != null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getIntent().getStringExtra("MIME_TYPE"));
        startActivityForResult(intent, 0x01);
    }
}
