/*
 * Binds ContentItem rows into one shared row layout for lists of articles and places. The mode
 * given at construction picks the shown fields: 0 mixes articles and places, 1 shows articles
 * only, and 2 and 3 show places with floor and optional distance. Mode 3 also sizes each row to
 * the screen width minus 32dp for a Gallery. Row width and distance visibility are decided once in
 * the constructor and applied only when a row is inflated. Thumbnails load through the Volley
 * ImageLoader, and the in-flight request is kept in the ImageView's tag.
 */
package com.torrira.ucdroid.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

/**
 * リスト表示の Adapter です。
 */
public class ContentListAdapter extends ArrayAdapter<ContentItem> {
	/**
	 * A shared singleton, used for the zone check in the constructor and for distances in getView.
	 */
	public static final LocationTracker tracker = LocationTracker.getInstance();
	
    private ImageLoader imageLoader;
    /**
     * Display mode: 0 for articles and places, 1 for articles, 2 and 3 for places.
     */
    private int mode;
    /**
     * A value of 0 keeps the inflated layout width, while a positive value is applied as Gallery
     * layout params on inflation.
     */
    private int itemWidth = 0;
    private int distanceVisibility = View.GONE;
    /**
     * The current site is captured when the adapter is created and is used to look up article
     * category icons.
     */
    private SiteInfo site = SiteManager.getInstance().getCurrentSite();

    /**
     * 画像ローダーをセットしたアダプタを生成します
     *
     * @param context   コンテキスト
     * @param imagePool 画像ローダー
     * @param mode      リストの表示モード
     */
    public ContentListAdapter(Context context, ImageLoader imagePool, int mode) {
        // Resource id 0 is passed because getView inflates the row itself.
        super(context, 0);
        this.imageLoader = imagePool;
        this.mode = mode;

        // スポット向けの処理
        if (mode == 2 || mode == 3) {
            // リストの幅を画面にフィットするよう自動調整する
            if (mode == 3)
                itemWidth = UrlUtils.getScreenWidth(context) - UrlUtils.dpToPx(context, 32.0F);

            // 条件を満たす場合のみ距離を表示する
            if (tracker.isInsideZone())
                distanceVisibility = View.VISIBLE;
        }
    }

    /**
     * フロア表記を生成します。
     *
     * @param p スポット
     * @return フロア表記
     */
    private String formatFloor(Place p) {
        // A floor of 3 gives "[3F]" and -2 gives "[B2]". A floor of 0 gives null, which clears the
        // floor text.
        int floor = p.getFloor();
        if (floor > 0)
            return String.format("[%dF]", floor);
        else if (floor < 0)
            return String.format("[B%d]", Math.abs(floor));
        else
            return null;
    }

    private String formatCounts(Place p) {
        // Shows the review count, then the bookmark count, each after a symbol character.
        return String.format("\uD83D\uDCAC %d \uD83D\uDD16 %d", p.getReviewCount(), p.getBookmarkCount());
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        // 共通
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(group.getContext());
            view = inflater.inflate(R.layout.content_list_row, group, false);
            // Width and distance visibility are set only on freshly inflated views, and recycled
            // views keep what they got at inflation.
            if (itemWidth > 0) {
                view.setLayoutParams(new Gallery.LayoutParams(itemWidth, Gallery.LayoutParams.MATCH_PARENT));
            }
            view.findViewById(R.id.container_distance).setVisibility(distanceVisibility);
        }
        ImageView  thumbnail  = (ImageView)  view.findViewById(R.id.imageview_body);
        TextView   title      = (TextView)   view.findViewById(R.id.textview_title);
        TextView   priv       = (TextView)   view.findViewById(R.id.textview_private);
        TextView   body       = (TextView)   view.findViewById(R.id.textview_body);
        TextView   distance   = (TextView)   view.findViewById(R.id.textview_distance);
        TextView   etc1       = (TextView)   view.findViewById(R.id.textview_etc1);
        TextView   etc2       = (TextView)   view.findViewById(R.id.textview_etc2);
        ImageView  categoryImg = (ImageView) view.findViewById(R.id.imageview_kind);
        // A null item stands for an empty result, and the row shows the no-results message
        // instead.
        ContentItem  content  = getItem(pos);

        // データなし
        if (content == null) {
            view.findViewById(R.id.container_distance).setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            title.setText(null);
            etc1.setText(null);
            etc2.setText(null);
            body.setText(R.string.no_search_results);
            return view;
        }

        // サムネイル画像
        ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) thumbnail.getTag();
        // The tag holds the container that imageLoader.get returned for this view's previous item.
        // It goes through cancelRequest() before the view is bound to a new image.
        if (container != null) {
            // Cancelling stops a slower earlier request from writing its image into a view that
            // now shows another item.
            container.cancelRequest();
        }
        String url = content.getThumbnail();
        if (url != null && url.length() > 0) {
            ImageLoader.ImageListener listener
                    = ImageLoader.getImageListener(thumbnail, R.drawable.volley_default_image, R.drawable.volley_error_image);
            thumbnail.setVisibility(View.VISIBLE);
            // The returned container is stored so the next bind of this view can cancel it.
            thumbnail.setTag(imageLoader.get(url, listener));
        } else {
            // Clearing the tag leaves the next bind of this view nothing to cancel.
            thumbnail.setVisibility(View.GONE);
            thumbnail.setTag(null);
        }

        // 本文
        body.setText(content.getSummary());

        switch (mode) {

            // 記事またはスポット
            case 0:
                // Articles show the rating title, author and category icon, while places show the
                // title and counts and hide the icon. Both show the registration time in etc2.
                if (content instanceof Article) {
                    Article article = (Article) content;
                    title.setText(article.getTitleWithRating());
                    etc1.setText(article.getAuthorNickname());

                    // The category is found by the article's kind, on the site captured at
                    // construction.
                    categoryImg.setImageBitmap(site.findCategoryByCode(article.getKind()).loadIcon());
                    categoryImg.setVisibility(View.VISIBLE);
                } else if (content instanceof Place) {
                    Place point = (Place) content;
                    title.setText(point.getTitle());
                    etc1.setText(formatCounts(point));
                    categoryImg.setVisibility(View.GONE);
                }
                etc2.setText(content.getRegisteredAtText());
                break;

            // 記事
            case 1:
                // Mode 1 requires every item to be an Article, or the cast throws
                // ClassCastException.
                Article article = (Article) content;
                title.setText(article.getTitleWithRating());
                // The private marker is set on both branches because row views are reused across
                // items.
                if (article.getStatus().equals("private")) {
                    priv.setVisibility(View.VISIBLE);
                } else {
                    priv.setVisibility(View.GONE);
                }
                etc1.setText(article.getAuthorNickname());
                etc2.setText(article.getCreatedAtText());
                break;

            // スポット
            case 2:
            case 3:
                // Modes 2 and 3 require every item to be a Place.
                Place place = (Place) content;
                title.setText(place.getTitle());
                etc1.setText(formatCounts(place));
                etc2.setText(formatFloor(place));
                if (distanceVisibility == View.VISIBLE) {
                    // Distance is rounded to whole meters, so 123.6 becomes "124m". It is skipped
                    // when distance was hidden at construction.
                    distance.setText(Math.round(tracker.distanceTo(place.getLocation())) + "m");
                }
                break;
        }

        return view;
    }
}
/* EOF. */
