package com.torrira.ucdroid.util.widget;

import android.os.Parcel;
import android.os.Parcelable;

/** A minimal {@link Parcelable} class for entries with a URL, a title and additional data.
 */
public class PageEntry implements Parcelable
{
	public static final Parcelable.Creator<PageEntry> CREATOR
			=new Parcelable.Creator<PageEntry>()
	{
		public PageEntry createFromParcel(Parcel in)
		{
			return new PageEntry(in);
		}
		public PageEntry[] newArray(int size)
		{
			return new PageEntry[size];
		}
	};

	private String url;
	private String title;
	private String extra;

	/**
	 * The read order must match writeToParcel: url, title, extra.
	 */
	private PageEntry(Parcel in)
	{
		this.url=in.readString();
		this.title=in.readString();
		this.extra=in.readString();
	}

	/**Creates a {@link PageEntry}
	 * @param url the page URL
	 * @param title the page title
	 */
	public PageEntry(String url,String title)
	{
		this.url=url;
		this.title=title;
	}

	public String getExtra()
	{
		return extra;
	}

	public String getUrl()
	{
		return url;
	}

	public String getTitle()
	{
		return title;
	}

	public void setExtra(String extra)
	{
		this.extra=extra;
	}

//### overrides from Object/Parcelable start

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and the hash use only url and title, which must be non-null here. Entries
		// differing only in extra count as equal, so a HashSet keeps just one of them.
		return (obj instanceof PageEntry)
				&&url.equals(((PageEntry)obj).url)
				&&title.equals(((PageEntry)obj).title);
	}

	@Override
	public int hashCode()
	{
		return url.hashCode()+title.hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest,int flags)
	{
		// The write order must match the Parcel constructor.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(extra);
	}

//### overrides from Object/Parcelable end
}
