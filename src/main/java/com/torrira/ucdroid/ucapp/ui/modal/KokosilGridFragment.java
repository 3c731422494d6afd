/*
 * Shows one category page of selectable sites as a grid and opens the site the user taps.
 * refreshGrid keeps the SiteManager sites that match this fragment's category argument and the
 * activity's selected area. It orders them by distance from the tracked position or by last
 * selection time, following the activity's sort type. It then puts new sites before the rest and
 * gives them to SiteGridAdapter, or shows the empty message when none remain. onCreateView must
 * run first to set activity and the views, and onActivityCreated sets imageLoader before the first
 * refresh; a tapped cell ends in loadListener, which opens HeadlineActivity.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.DownloadLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment to show the grid-view-adapter for a site-category.
 */
public class KokosilGridFragment extends Fragment {

	/**
	 * SiteManager singleton taken once when the class loads and shared by every instance; all
	 * filters, sort keys and new-site checks read from it.
	 */
	private static final SiteManager controller = SiteManager.getInstance();

	private int savedData;

	private KokosilSelectActivity activity;

	/**
	 * Null when the fragment's Bundle has no categoryId, which makes getVisibleSites skip the
	 * category test so sites of every category pass.
	 */
	private String categoryId;

	private GridView gridView;

	private TextView emptyView;

	private ImageLoader imageLoader;

	/**
	 * 指定カテゴリと地方コードで絞ったサイトの一覧を返す。
	 */
	private List<SiteInfo> getVisibleSites() {

		// A site is kept only if it passes both filters. A null filter value turns that filter
		// off, while a site with a null id list fails any filter that is on. Example: with
		// categoryId "A" and no selected area, every site whose category ids contain "A" is kept,
		// whatever its areas.
		List<SiteInfo> result = new ArrayList<SiteInfo>();

		for (SiteInfo site : controller.getSites()) {
			if (categoryId != null) {
				List<String> siteCategories = site.getSiteCategoryIds();
				if (siteCategories == null || !siteCategories.contains(categoryId)) { continue; }
			}
			// Read from the activity on each pass, so activity must already be set by
			// onCreateView.
			String selectedArea = activity.getSelectedArea();
			if (selectedArea != null) {
				List<String> siteAreas = site.getSiteAreaIds();
				if (siteAreas == null || !siteAreas.contains(selectedArea)) { continue; }
			}
			result.add(site);
		}

		return result;
	}

	private void showGrid(boolean show) {
		if (show) {
			gridView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		else {
			gridView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 現在位置から距離の近い順にサイト一覧を返す。
	 */
	private List<Map.Entry<SiteInfo, Long>> getSitesSortedByDistance() {

		// Keys go into a map by site and the entries are sorted by key ascending, so the nearest
		// site comes first.
		List<SiteInfo> sites = getVisibleSites();
		Point current = LocationTracker.getInstance().getPosition();
		Map<SiteInfo, Long> sortKeys = new HashMap<SiteInfo, Long>();

		if (current != null) {
			double latitude = current.latitude;
			double longitude = current.longitude;
			for (SiteInfo site : sites) {
				// Y is passed as latitude and X as longitude to distanceBetween.
				double siteLatitude = site.getPointY();
				double siteLongitude = site.getPointX();
				float[] result = new float[1];
				// distanceBetween writes meters into result[0]; the cast drops the fraction, so
				// 152.8 m becomes key 152.
				Location.distanceBetween(latitude, longitude, siteLatitude, siteLongitude, result);
				sortKeys.put(site, (long) result[0]);
			}
		}
		else {
			// 「LocationTracker」もまだ準備中の場合は、サイト一覧は取得順にソートする。
			int cnt = 0;
			// Without a position the key is the site's index in the filtered list (0, 1, 2 ...),
			// so the ascending sort keeps that order.
			for (SiteInfo site : sites) {
				sortKeys.put(site, (long) cnt++);
			}
		}

		List<Map.Entry<SiteInfo, Long>> entries = new ArrayList<Map.Entry<SiteInfo, Long>>(sortKeys.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<?, Long>>() {
			@Override
			public int compare(Map.Entry<?, Long> obj1, Map.Entry<?, Long> obj2) {
				return obj1.getValue().compareTo(obj2.getValue());
			}
		});
		return entries;
	}

	/**
	 * 最近選択した順にサイト一覧を返す。
	 */
	private List<Map.Entry<SiteInfo, Long>>  getSitesSortedByLastSelected() {

		List<SiteInfo> sites = getVisibleSites();
		Map<SiteInfo, Long> sortKeys = new HashMap<SiteInfo, Long>();

		for (SiteInfo site : sites) {
			// One key per site, looked up through SiteManager with the activity as context.
			Long lastSelectedTime = controller.getLastSelectedTime(activity, site);
			sortKeys.put(site, lastSelectedTime);
		}

		List<Map.Entry<SiteInfo, Long>> entries = new ArrayList<Map.Entry<SiteInfo, Long>>(sortKeys.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<?, Long>>() {
			@Override
			public int compare(Map.Entry<?, Long> obj1, Map.Entry<?, Long> obj2) {
				// Arguments are reversed compared with the distance sort, so the largest time, the
				// most recent selection, comes first.
				return obj2.getValue().compareTo(obj1.getValue());
			}
		});
		return entries;
	}

	public void refreshGrid() {
		// activity is set in onCreateView. refreshAll can reach fragments whose view has not been created
		// yet, and they return here.
		if (activity == null) { return; }

		// 地方コード・並び順に合ったサイトの表示順を取得。
		List<Map.Entry<SiteInfo, Long>> entries;
		int sortType = activity.getSortType();
		// Only sort types 0 (distance) and 1 (last selected) exist; any other value throws.
		switch (sortType) {
			case 0:
				entries = getSitesSortedByDistance();
				break;
			case 1:
				entries = getSitesSortedByLastSelected();
				break;
			default:
				throw new IllegalStateException("undefined loadSortType().");
		}

		// グリッドコンテンツを表示するか、または「空」メッセージを表示するか、を選ぶ booleanフラグ。
		boolean showGrid = false;

		// 設定されたと、グリッドViewにサイトContentsを出力
		if (entries != null && entries.size() > 0) {

			// "新コンテンツ" "非新コンテンツ"の順で、内容が表示されるため、
			// サイトを各々タイプのリストに分ける。
			List<SiteInfo> siteInfoListNew = new ArrayList<SiteInfo>();
			List<SiteInfo> siteInfoListNotNew = new ArrayList<SiteInfo>();

			// Read once before the loop so every entry in one refresh is judged by the same mode.
			boolean offlineMode = controller.isOfflineMode(activity);

			for (Map.Entry<SiteInfo, Long> entry : entries) {

				SiteInfo siteInfo = entry.getKey();
				// オフラインモードの場合は、カテゴリが無いサイトは表示しない。
				if (offlineMode && siteInfo.getCategories().size() == 0) { continue; }

				// Each site goes into one of two lists, and each list keeps the sorted order. For
				// sorted A(new), B, C(new), the merged list is A, C, B.
				if (controller.isNewSite(siteInfo)) {
					siteInfoListNew.add(siteInfo);
				}
				else {
					siteInfoListNotNew.add(siteInfo);
				}
			}

			// "新コンテンツ"に続き、"非新コンテンツ"を"新コンテンツ"リストに追加。
			siteInfoListNew.addAll(siteInfoListNotNew);

			// もし「新コンテンツ」・「非新コンテンツ」と、印をつけた集計後のサイトが
			// 一つでも存在したら、グリッドViewに出力する。
			showGrid = siteInfoListNew.size() > 0;

			// A new adapter is built on each refresh. When nothing remains, the old adapter stays
			// attached, but showGrid(false) hides the grid.
			if (showGrid) {
				SiteGridAdapter siteGridAdapter = new SiteGridAdapter(activity, siteInfoListNew);
				gridView.setAdapter(siteGridAdapter);
			}
		}

		// Sets grid and empty message as a pair, so exactly one of them is visible after each
		// refresh.
		showGrid(showGrid);
	}

	/**
	 * Shared by both branches of openSite; when called it opens HeadlineActivity and finishes the
	 * selection activity.
	 */
	private DownloadLauncher.DownloadFinishListener loadListener = new DownloadLauncher.DownloadFinishListener() {

		@Override
		public void onDownloadFinished() {
			// ホーム画面へ移行
			Intent intent = new Intent(activity, HeadlineActivity.class);
			startActivity(intent);
			activity.finish();
		}
	};

	private class SiteGridAdapter extends ArrayAdapter<SiteInfo> {

		/**
		 * One listener serves every cell: the position comes from the container tag set in
		 * getView, and getItem maps it back to the SiteInfo.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SiteInfo site = getItem(position);
				openSite(site);
			}
		};

		public SiteGridAdapter(Context context, List<SiteInfo> siteInfoList) {
			// Resource id 0 is passed because getView inflates site_grid_item itself.
			super(context, 0, siteInfoList);
		}

		private void openSite(SiteInfo site) {

			// The change path runs when no site has been viewed yet or the current label differs
			// from the chosen one: it shows progress and passes loadListener to changeSite.
			// Otherwise the chosen site is already current, and a DownloadLauncher is started with
			// the same listener.
			if (controller.getLastViewedSite(activity) == null ||
					!controller.getCurrentSiteLabel().equals(site.getSiteLabel())) {

				// 選択したサイトは、サイト一覧のprimaryサイトと異なれば、
				// 表示中の画面を切り替えるためサイトを切り替える。
				activity.showProgress();

				controller.changeSite(site, "SELECT", loadListener);
			}
			else {
				// 選択したサイトは、サイト一覧のprimaryサイトと同じなら、
				// ホーム画面へ移行
				DownloadLauncher downloader = new DownloadLauncher(activity, site, loadListener);
				downloader.start();
			}
		}

		/**
		 * Gives the badge text, or null for no badge. Status "Enabled" with protection "Public"
		 * gives null, and "Enabled" with another protection level gives that level. Any other
		 * status is returned as it is.
		 */
		private String getStatusText(SiteInfo site) {
			String status = site.getStatus();
			if (status.equals("Enabled")) {
				String protectionLevel = site.getProtectionLevel();
				if (!protectionLevel.equals("Public")) {
					return protectionLevel;
				}
				return null;
			}
			return status;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position

			View row;

			// Rows are recycled; a reused row still carries the tags and image requests of the
			// position it showed before.
			if (convertView == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_grid_item, parent, false);
			}
			else {
				row = convertView;
			}

			FrameLayout container = (FrameLayout) row.findViewById(R.id.container_grid_item);
			ImageView imageview = (ImageView) row.findViewById(R.id.imageview_site_image);
			ImageView triangle = (ImageView) row.findViewById(R.id.imageview_triangle);
			ImageView imageviewNew = (ImageView) row.findViewById(R.id.imageview_new);
			ImageView logo = (ImageView) row.findViewById(R.id.imageview_site_logo);
			TextView summary = (TextView) row.findViewById(R.id.textview_summary);
			FrameLayout gridItemStatus = (FrameLayout) row.findViewById(R.id.container_status);

			SiteInfo site = getItem(position);

			// Cancel any existing requests.
			ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) imageview.getTag();
			if (imageContainer != null) {
				imageContainer.cancelRequest();
			}
			// Cancel any existing requests.
			imageContainer = (ImageLoader.ImageContainer) logo.getTag();
			if (imageContainer != null) {
				imageContainer.cancelRequest();
			}

			// Load the image (one-time only).
			String url = site.getSelectIconUrl();
			if (url != null && url.length() > 0) {
				// The listener shows the default drawable while loading and the error drawable on
				// failure. The returned container is stored as the tag so the next reuse can
				// cancel it.
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(imageview, R.drawable.volley_default_image, R.drawable.volley_error_image);

				ImageLoader.ImageContainer imageRequest = imageLoader.get(url, imageListener);
				imageview.setTag(imageRequest);
			}
			else {
				// Cleared so a later reuse does not cancel a request that belongs to an earlier
				// site.
				imageview.setTag(null);
			}

			// logo
			url = site.getLogoUrl();
			if (url != null && url.length() > 0) {
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(logo, R.drawable.volley_default_image, R.drawable.volley_error_image);

				ImageLoader.ImageContainer imageRequest = imageLoader.get(url, imageListener);
				logo.setTag(imageRequest);
			}
			else {
				logo.setTag(null);
			}

			// MULTIPLY tints the triangle drawable with the site's select color.
			triangle.setColorFilter(site.getSelectColor(), PorterDuff.Mode.MULTIPLY);

			if (controller.isNewSite(site)) {
				imageviewNew.setVisibility(View.VISIBLE);
			}
			else {
				imageviewNew.setVisibility(View.GONE);
			}

			summary.setText(site.getDescription());

			String statusText = getStatusText(site);
			if (statusText != null) {
				gridItemStatus.setVisibility(View.VISIBLE);
				// Both status text views get the same string.
				TextView textview = (TextView) row.findViewById(R.id.textview_status1);
				textview.setText(statusText);
				textview = (TextView) row.findViewById(R.id.textview_status2);
				textview.setText(statusText);
			}
			else {
				gridItemStatus.setVisibility(View.GONE);
			}

			// The position is stored on the clickable container for clickListener to read back.
			container.setTag(position);
			container.setOnClickListener(clickListener);

			// Return the completed view to render on screen
			return row;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// If the fragment is being re-created from a previous saved state, then it can receive the data from
        // Bundle.
        if (savedInstanceState != null) {
            savedData = savedInstanceState.getInt("data");
        }

        // Must be set before refreshGrid, since getView calls imageLoader.get for each row with an
        // icon or logo URL.
        imageLoader = ImageCache.getInstance().getImageLoader();
        refreshGrid();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be KokosilSelectActivity, whose sort type, selected area
		// and progress display this fragment uses.
		activity = (KokosilSelectActivity) getActivity();

		Bundle args = getArguments();
		// getArguments must be non-null; KokosilPagerAdapter always sets a Bundle. With an empty
		// Bundle, categoryId is null and bgColor is 0, a fully transparent background.
		categoryId = args.getString("categoryId");
		int bgColor = args.getInt("bgColor");

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_kokosil_select_grid, container, false);
		view.setBackgroundColor(bgColor);

		// グリッドViewセットアップ
		gridView = (GridView) view.findViewById(R.id.gridview);
		emptyView = (TextView) view.findViewById(R.id.textview_empty);

		return view;
	}

}
