package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeParser;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Uses the zxing library to decode QR codes and checks/resolves the UCodes they contain
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class QrReaderActivity extends OfflineAwareActivity {

    private UCodeParser parser;
    /**
     * This is static, so it is shared by all instances. onDestroy clears it, so a listener must be
     * set again before each scan.
     */
    private static ResultListener listener;
    private ProgressDialog progressDialog = null;
    
    /**
     * Async decoding process
     */
    private class DecodeTask extends AsyncTask<Void, Void, Integer> {

    	/** {@inheritDoc} */
    	@Override
    	protected Integer doInBackground(Void... params) {
    		return parser.resolve();
    	}
    	
    	/** {@inheritDoc} */
    	@Override
    	protected void onPostExecute(Integer result) {
    		// The dialog is closed before handleResultCode, which may finish the activity.
    		dismissProgress();
    		handleResultCode(result, null);
    	}
    	
    	/** {@inheritDoc} */
    	@Override
    	protected void onPreExecute() {
    		showProgressDialog();
    	}
    }

    /**
     * Handles the result of parsing a UCode
     * @param returnCode The status returned from the UCode parser
     * @param url If the URL does not adhere to a UCode, pass it here
     */
    private void handleResultCode(int returnCode, String url) {
    	// Only status 1 keeps the activity open for the background resolve. Every other status,
    	// including unlisted ones, ends with finish().
    	boolean finished = true;
    	
        switch(returnCode) {
            case 0: // success
                deliverResult(parser.getUcode());
                break;
            case 1: { // needs resolving in the background
                DecodeTask task = new DecodeTask();

                // From API 11 the task runs on the thread pool, so it is not queued behind other
                // AsyncTasks. Older versions only have execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }

                finished = false;
                break;
            }
            case 2: // not a UCode
                if(url == null || !tryOpenKokosilUrl(url))
                    Toast.makeText(this, R.string.ur_qr_invalid_ucode, Toast.LENGTH_SHORT).show();
                break;
            case 3: // invalid signature
                Toast.makeText(this, R.string.ur_qr_invalid_signature, Toast.LENGTH_SHORT).show();
                break;
            case 4: // communication failure
                Toast.makeText(this, R.string.ur_qr_error_communication, Toast.LENGTH_SHORT).show();
                break;
        }
        
        //Finish the activity unless the decoding operation hasn't happened yet
        if(finished)
        	finish();
    }
    
    private void dismissProgress() {
    	// The dialog may never have been shown or may already be cancelled, so this is safe to
    	// call more than once.
    	if(progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    private boolean tryOpenKokosilUrl(String url) {
    	String urlFound = UrlUtils.extractUrl(url);
    	
    	//Try to base64 decode if the original fetch was unsuccessful
    	if(urlFound == null) {
    		try {
				urlFound = UrlUtils.extractUrl(new String(Base64.decode(url, Base64.DEFAULT), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// IllegalArgumentException: the text is not valid base64
				
			}
    	}
    	
    	if(urlFound != null) {
    		Uri parsedUrl = Uri.parse(urlFound);
    		
	    	//Check if the URL starts with kokosil or contains a param with it
	    	if(isKokosilUrl(parsedUrl)) {
	    		openUrl(urlFound);
	    		return true;
	    	} else {
	    		// If the URL itself is not accepted, its app_open_url parameter is checked once.
	    		// The parameter must pass the same check; nested parameters are not followed.
	    		String fieldContent = parsedUrl.getQueryParameter("app_open_url");
	    		if(fieldContent != null) {
	    			urlFound = UrlUtils.extractUrl(fieldContent);
	    			if(urlFound != null && isKokosilUrl(Uri.parse(urlFound))) {
	    				openUrl(urlFound);
	    				return true;
	    			}
	    		}
	    	}
    	}

    	return false;
    }
    
    private static boolean isKokosilUrl(Uri uri) {
    	String scheme = uri.getScheme();
    	if(scheme == null)
    		return false;
    	// Custom schemes are accepted without a host: exactly "kokosil" or anything starting with
    	// "com.torrira.kokosil.".
    	if(scheme.equals("kokosil") || scheme.startsWith("com.torrira.kokosil."))
    		return true;
    	String host = uri.getHost();
    	// startsWith("http") admits both http and https. Other schemes with a host are rejected.
    	if(!scheme.startsWith("http") || host == null)
    		return false;
    	host = host.toLowerCase(Locale.US);
    	// The leading dot matters. "a.kokosil.net" matches, but "xkokosil.net" does not. The host
    	// is lower-cased first, so case is ignored.
    	return host.equals("kokosil.net") || host.endsWith(".kokosil.net");
    }
    
    private void openUrl(String url) {
    	//If no app handles the URL, pass it to the listener or open it in the in-app browser
		if(!UrlUtils.openUrl(this, url)) {
			// A listener takes precedence over the in-app browser. This only happens when no app
			// handled the URL.
			if(listener != null)
				listener.onUrl(url);
			else {
				Intent intent = new Intent(this, BrowserActivity.class);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
    }
    
    /**
     * Start the zxing scanner
     */
    private void startScanner() {
    	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    	// The explicit component makes the bundled CaptureActivity handle the scan rather than any
    	// other app answering the SCAN action.
    	intent.setComponent(new ComponentName(this, CaptureActivity.class));
        intent.putExtra("SCAN_FORMATS", "QR_CODE");
        intent.putExtra("PROMPT_MESSAGE", "");
        startActivityForResult(intent, 1);
    }

    /**
     * Activity result handler
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String scanResult = "";
        // The request code matches the 1 passed in startScanner.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                scanResult = intent.getStringExtra("SCAN_RESULT");
                parser = new UCodeParser(scanResult);
                handleResultCode(parser.getStatus(), scanResult);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Delivers the UCode object to the pending listener or the notification dispatcher
     * @param ucode The UCode object
     */
    private void deliverResult(UCode ucode)
    {
        //Let the user know that the process was successful
    	Toast.makeText(this, R.string.ur_qr_success, Toast.LENGTH_SHORT).show();

        // The filter runs before delivery, so both the listener and the dispatcher receive the
        // filtered UCode.
        if(AppCommon.getInstance().isUCodeMappingEnabled())
        	ucode = AppCommon.getInstance().mapUCode(ucode);

        if(listener != null)
        	listener.onResult(ucode);
        else
        	NotificationDispatcher.getInstance().startFetch(ucode, "QR");

        AppCommon.getInstance().logEvent("PassiveTag", "QR", ucode.toString());
    }
    
    /**
     * Sets a pending result listener
     * @param listener The listener to set, or null to unset
     */
    public synchronized static void setListener(ResultListener listener) {
    	QrReaderActivity.listener = listener;
    }
    
    private void showProgressDialog() {
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMessage(getString(R.string.ur_qr_progress));
    	progressDialog.setCancelable(true);
    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only drops the dialog reference. The task keeps running, and its
				// result is still handled in onPostExecute.
				progressDialog = null;
			}
		});
    	progressDialog.show();
    }
    
    /** {@inheritDoc} */
	@Override
	protected String getPageName() {
		return "QrReaderActivity";
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity has no layout of its own and opens the scanner immediately.
		startScanner();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		dismissProgress();
		listener = null;
	}//End -- onDestroy
	
	public interface ResultListener {
		public void onResult(UCode result);
		public void onUrl(String url);
	}

}
