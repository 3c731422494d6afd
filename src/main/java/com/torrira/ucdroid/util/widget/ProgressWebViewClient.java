package com.torrira.ucdroid.util.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**This class contains default methods for showing the load-state of
 * a page in a {@link WebView} by showing/hiding a {@link ProgressBar}.
 * Override these methods to change this implementation.
 */
public class ProgressWebViewClient extends WebViewClient
{
	private ProgressBar progressBar=null;

	/**
	 * Expects progress from 0 to 100. At exactly 100 the bar is hidden until the next
	 * onPageStarted shows it again. Does nothing without a bar.
	 */
	public void updateProgress(WebView view,int newProgress)
	{
		if(null!=progressBar)
		{
			progressBar.setProgress(newProgress);
			if(100==newProgress)
			{
				progressBar.setVisibility(View.GONE);// turn off
			}
		}
	}

	protected void setProgressBar(ProgressBar progressBar)
	{
		this.progressBar=progressBar;
	}

//### overrides from WebViewClient start

	@Override
	public void onPageFinished(WebView view,String url)
	{
		// Only KokosilBaseWebView instances receive these callbacks; other WebViews are ignored.
		if(view instanceof KokosilBaseWebView)
		{
			((KokosilBaseWebView)view).onPageLoaded(view,url);
		}
	}

	@Override
	public void onPageStarted(WebView view,String url,Bitmap favicon)
	{
		if(view instanceof KokosilBaseWebView)
		{
			((KokosilBaseWebView)view).onPageStarted(view,url,favicon);
		}
		if(null!=progressBar)
		{
			progressBar.setVisibility(View.VISIBLE);
			// A max of 100 matches the 0 to 100 range passed to updateProgress.
			progressBar.setMax(100);
		}
	}

	@Override
	public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
	{
		if(view instanceof KokosilBaseWebView)
		{
			((KokosilBaseWebView)view).onReceivedError(errorCode,description,failingUrl);
		}
	}

//### overrides from WebViewClient end
}
