package com.torrira.ucdroid.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Article;

/**
 * リスト表示の Adapter です。
 */
public class CursorContentAdapter extends androidx.cursoradapter.widget.CursorAdapter {
    /**
     * 0 keeps the layout's own width. Otherwise it is the screen width minus 32dp.
     */
    private int itemWidth;
    private ImageLoader imageLoader;

    /**
     * 画像ローダーをセットしたアダプタを生成します
     *
     * @param context   コンテキスト
     * @param imagePool 画像ローダー
     * @param fitToScreen    リストの幅を画面に合わせる場合は true
     */
    public CursorContentAdapter(Context context, Cursor cursor, boolean autorequery, ImageLoader imagePool, boolean fitToScreen) {
        super(context, cursor, autorequery);

        // 必要に応じてリストの幅を画面に合わせる
        if (fitToScreen)
            itemWidth = UrlUtils.getScreenWidth(context) - UrlUtils.dpToPx(context, 32.0F);
        else
            itemWidth = 0;

        // 画像ローダ
        imageLoader = imagePool;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the ViewHolder set in newView, so bound views must come from newView.
        ViewHolder holder = (ViewHolder) view.getTag();

        // データのバインド
        Article article = new Article(cursor);

        // サムネイル画像
        ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.thumbnail.getTag();
        // The tag holds the container that imageLoader.get returned for this view's previous row. It
        // goes through cancelRequest() before the new image is requested.
        if (container != null) {
            container.cancelRequest();
        }
        String url = article.getThumbnail();
        if (url != null && url.length() > 0) {
            ImageLoader.ImageListener listener
                    = ImageLoader.getImageListener(holder.thumbnail, R.drawable.volley_default_image, R.drawable.volley_error_image);
            holder.thumbnail.setVisibility(View.VISIBLE);
            // The container is stored so the next bind of this recycled view can reach it.
            holder.thumbnail.setTag(imageLoader.get(url, listener));
        } else {
            holder.thumbnail.setVisibility(View.GONE);
            holder.thumbnail.setTag(null);
        }

        // タイトルと日付
        holder.title.setText(article.getTitleWithRating());
        holder.body.setText(article.getSummary());
        holder.extra1.setText(article.getAuthorNickname());
        holder.extra2.setText(article.getCreatedAtText());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        // ViewHolder のインフレート
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.content_list_row, group, false);
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.imageview_body);
        holder.title     = (TextView) view.findViewById(R.id.textview_title);
        holder.body      = (TextView) view.findViewById(R.id.textview_body);
        holder.extra1    = (TextView) view.findViewById(R.id.textview_etc1);
        holder.extra2    = (TextView) view.findViewById(R.id.textview_etc2);
        // Gallery params are applied only when fitting rows to the screen width.
        if (itemWidth > 0) {
            view.setLayoutParams(new Gallery.LayoutParams(itemWidth, Gallery.LayoutParams.MATCH_PARENT));
        }
        // bindView reads this holder instead of searching the view tree on every bind.
        view.setTag(holder);

        return view;
    }

    private class ViewHolder {
        ImageView thumbnail;
        TextView  title;
        TextView  body;
        TextView  extra1;
        TextView  extra2;
    }
}
/* EOF. */
