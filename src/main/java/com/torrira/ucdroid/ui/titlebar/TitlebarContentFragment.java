/*
 * Title bar fragment with menu, bookmark and share buttons for a magazine item or a spot screen.
 * onCreateView stores the host activity, and onActivityCreated wires the buttons and reads the
 * current site. onResume takes the current item from the host, sets the title and syncs the item's
 * bookmark fields from the local bookmark table. The bookmark button sends a create or delete
 * request through the shared Volley queue. On success, the local rows and the item are updated and
 * the icon is redrawn. On error, only the session check runs and the spinner is cleared.
 */
package com.torrira.ucdroid.ui.titlebar;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.EntityApiRequest;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.BookmarkTable;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.SpotTable;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class TitlebarContentFragment extends Fragment {
	private static final SiteManager appController = SiteManager.getInstance();

	private FragmentActivity activity;
	private int dataIndex;
	private ImageButton bookmarkButton;
	private ProgressBar progressBar;
	private SiteInfo siteInfo;
	private ContentItem currentItem;
	
	private View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imagebutton_menu:
				((SlidingMenuActivity) activity).toggleMenu();
				break;
			case R.id.imagebutton_bookmark:
				// When requireLogin returns true, the tap is dropped and no request is sent.
				if (LoginActivity.requireLogin(activity))
					return;
				
				toggleBookmark();
				break;
			case R.id.imagebutton_share:
				shareItem(currentItem.getTitle(), currentItem.getUrl());
				break;
			default:
				// Only the menu, bookmark and share buttons are given this listener. Any other id
				// throws.
				throw new IllegalStateException("undefined view id.");
			}
		}
	};
	
	private final Response.Listener<String> bookmarkListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			showLoading(false);
			
			// isBookmarked still reflects the state before the request, so true here means the
			// DELETE just succeeded and false means the POST did.
			Uri uri = BookmarkTable.byUcode(currentItem.getUcodeKey());
			if (isBookmarked()) {
				currentItem.setBookmarkId(0);
				currentItem.setRegisteredAt(0L);
				ContentHelper.delete(uri);
			} else {
				JSONObject json;
				try {
					json = new JSONObject(response);
				}
				catch (JSONException e) {
					// A create response that is not valid JSON leaves the item, the table and the
					// icon unchanged. The spinner was already restored above.
					return;
				}
				
				JSONObject bookmarkJson = JsonOptReader.optJSONObject(json, "bookmark");
				// A bookmark object with id 42 sets bookmarkId to 42, which makes isBookmarked
				// true for the next tap.
				int bookmarkId = JsonOptReader.optInt(bookmarkJson, "id");
				long createAt = JsonOptReader.optIsoDateMillis(bookmarkJson, "created_at");
				
				currentItem.setBookmarkId(bookmarkId);
				currentItem.setRegisteredAt(createAt);
				ContentHelper.insert(uri, BookmarkTable.toContentValues(siteInfo.getSiteLabel(), currentItem));

				//書籤景點時，做景點快取
				if (currentItem instanceof Place) {
					uri = SpotTable.byUcode(currentItem.getUcodeKey());
					ContentHelper.update(uri, SpotTable.toContentValues(siteInfo.getSiteLabel(), (Place) currentItem));
				}
			}
			updateBookmarkIcon();
		}
	};

	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The item and table are untouched on error, so the icon keeps showing the previous
			// state.
			LoginActivity.checkSessionExpired(activity, error);
			showLoading(false);
		}
	};
	
	private void toggleBookmark(){
		// Hiding the bookmark button behind the spinner blocks a second tap until a response or
		// error arrives.
		showLoading(true);
		// request method: POST creates, DELETE deletes
		int method = Request.Method.POST;
		
		//設定EntityBuilder，若為取消書籤時，完全不用加任何東西
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		// The API path uses the signed-in user's ucode, while the local tables use getSiteLabel.
		String userUcode = siteInfo.getUcodeLowerCase();
		Uri uri;
		if (isBookmarked()) {
			//delete a bookmark
			method = Request.Method.DELETE;
			// A delete addresses the bookmark by the server id stored on the item.
			uri = ApiUrls.Bookmarks.getBookmarkUri(userUcode, currentItem.getBookmarkId());
		} else {
			//create a new bookmark
			uri = ApiUrls.Bookmarks.getBookmarkListUri(userUcode);

			// If getEntityKind returns "place" and the key is "k1", the body is
			// {"bookmark":{"place":{"ucode":"k1"}}}.
			builder.addPart("json", new StringBody(
					String.format("{\"bookmark\":{\"%s\":{\"ucode\":\"%s\"}}}", 
							UrlUtils.getEntityKind(currentItem), currentItem.getUcodeKey()),
					ContentType.APPLICATION_JSON
			));
		}

		EntityApiRequest request = new EntityApiRequest(siteInfo, method, uri.toString(),
				builder.build(), bookmarkListener, errorListener);
		// The request goes on the queue owned by the ImageCache singleton. Both listeners run when
		// it finishes.
		ImageCache.getInstance().getRequestQueue().add(request);
	}

	private void shareItem(String name, String uri) {
		String titleFormat;
		titleFormat = getString(R.string.lb_share_place_title_format);
		
		String chooserTitle = String.format(titleFormat, name);
		// A name "Park", a site title "Town" and a url "U" give "Park | Town\nU\n".
		String message = String.format("%s | %s\n%s\n", name, siteInfo.getTitle(), uri);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		this.startActivity(Intent.createChooser(sendIntent, chooserTitle));
	}

	private boolean isBookmarked() {
		// A bookmark id of 0 means not bookmarked. The response listener and onResume both write 0
		// when a bookmark is removed or missing.
		return currentItem.getBookmarkId() != 0;
	}

	public static TitlebarContentFragment newInstance() {
		TitlebarContentFragment content = new TitlebarContentFragment();
		return content;
	}

	private void updateBookmarkIcon() {
		int id;
		if (isBookmarked()) {
			id = R.drawable.bg_style_titlebar_bookmark_on_btn;
		} else {
			id = R.drawable.bg_style_titlebar_bookmark_off_btn;
		}
		bookmarkButton.setImageResource(id);
	}

	private void showLoading(boolean start) {
		if (start) {
			bookmarkButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			bookmarkButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		TextView textView = (TextView) activity.findViewById(R.id.textview_title);
		// Only MagazineActivity and SpotActivity hosts set the title and currentItem. Under any
		// other host, currentItem keeps its earlier value, and the sync below is skipped while it
		// is null.
		if (activity instanceof MagazineActivity) {
			MagazineActivity magazineActivity = (MagazineActivity) activity;
			String category = siteInfo.findCategoryByCode(magazineActivity.getContentKind()).getName();
			textView.setText(category);
			
			currentItem = magazineActivity.getSelectedItem();
		} else if (activity instanceof SpotActivity) {
			SpotActivity spotActivity = (SpotActivity) activity;
			textView.setText(R.string.search_view_title);
			
			currentItem = spotActivity.getSpotInfo();
		}
		
		if (currentItem != null) {
			Cursor cursor = ContentHelper.query(BookmarkTable.byUcode(currentItem.getUcodeKey()));
			// Exactly one row counts as bookmarked. Zero rows, or more than one, clear the
			// bookmark id and time.
			if (cursor.getCount() == 1) {
				currentItem.readFromCursor(cursor);
			} else {
				currentItem.setBookmarkId(0);
				currentItem.setRegisteredAt(0L);
			}
			cursor.close();
			updateBookmarkIcon();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", dataIndex);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// dataIndex is restored here and written back in onSaveInstanceState.
			dataIndex = savedInstanceState.getInt("data");
		}
		siteInfo = appController.getCurrentSite();
		
		bookmarkButton = (ImageButton) activity.findViewById(R.id.imagebutton_bookmark);
		bookmarkButton.setOnClickListener(clickListener);
		// Looked up in this title bar only: the host window holds other views with this id (the
		// activity's overlay, the slide menu's spinner).
		progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
		
		activity.findViewById(R.id.imagebutton_menu).setOnClickListener(clickListener);
		activity.findViewById(R.id.imagebutton_share).setOnClickListener(clickListener);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		// Every transition, entering or exiting, uses the no_animation resource.
		return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The stored activity is used by onActivityCreated, onResume and every listener. This
		// method runs before all of them.
		activity=getActivity();
		View v = inflater.inflate(
				R.layout.fragment_titlebar_content, container, false);
		
		return v;
	}
}
