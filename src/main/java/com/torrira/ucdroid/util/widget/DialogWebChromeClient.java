package com.torrira.ucdroid.util.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.torrira.ucdroid.core.ResourceIds;
import com.torrira.ucdroid.api.JsonOptReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**A {@link WebChromeClient} to handle some features for {@link WebView}.
 * */
public class DialogWebChromeClient extends WebChromeClient
{
	private ProgressWebViewClient pageListener;

	/**
	 * Treats src as a JSON object keyed by locale and returns the first non-null value. For lang
	 * "de-AT" the keys tried are de_AT, de-AT, en, ja. If src is not JSON or no key matches, src
	 * itself is returned. lang must not be null.
	 */
	protected String getLocalizedString(String src,String lang)
	{
		try
		{
			JSONObject json=new JSONObject(src);
			List<String> localizations=new ArrayList<String>(Arrays.asList(lang,"en","ja"));// try the given language followed by en and ja
			if(!(-1==lang.indexOf("-")))// add a normalized locale
			{
				// Inserted at index 0 so the underscore form is tried before the raw tag.
				localizations.add(0,lang.replace("-","_"));// -> en-US becomes en_US for example
			}
			for(String lc:localizations)
			{
				String loc=JsonOptReader.optString(json,lc);
				if(null!=loc) return loc;
			}
		}
		catch(JSONException e){}
		return src;// otherwise the whole string is used
	}

	public void setPageListener(ProgressWebViewClient listener)
	{
		pageListener=listener;
	}

//### overrides from WebChromeClient start

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		// The quota is always 5,242,880 bytes, whatever estimatedSize asks for.
		long MB5=5*1024*1024;
		quotaUpdater.updateQuota(MB5);// update quota to 5MB
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
		// The dialog cannot be cancelled, so it only closes through the button and result is
		// always resolved. Returning true means the WebView waits for that call.
		new AlertDialog.Builder(view.getContext())  // show app-dialog for js-alerts
				.setTitle("JS Alert")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.okLabel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						result.confirm();
					}
				})
				.show();
		return true;// the default js alert is not used
	}

	@Override
	public boolean onJsConfirm(WebView view,String url,String message,final JsResult result)
	{
		// The dialog is not cancellable, so exactly one of confirm() or cancel() always runs.
		new AlertDialog.Builder(view.getContext())  // show app-dialog
				.setTitle("JS Confirm")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.okLabel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						result.confirm();
					}
				})
				.setNegativeButton(ResourceIds.cancelLabel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						result.cancel();
					}
				})
				.show();
		return true;// the default js confirm box is not used
	}

	/**
	 * Progress is dropped when no page listener has been set.
	 */
	@Override
	public void onProgressChanged(WebView view,int newProgress)
	{
		if(null!=pageListener)
		{
			pageListener.updateProgress(view,newProgress);
		}
	}

//### overrides from WebChromeClient end
}
