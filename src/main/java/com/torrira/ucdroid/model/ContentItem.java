/*
 * Serves as the base for parcelable content items identified by a UCode, holding the shared text,
 * link, image, timestamps and bookmark data. Subclasses call writeFields and readFromParcel before
 * their own fields, in the same order. Equality and the hash code use the ucode alone.
 */
package com.torrira.ucdroid.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.DateFormats;
import com.torrira.ucdroid.core.UCode;

public abstract class ContentItem implements Parcelable {
    protected UCode ucode;
    protected String status;
    protected String title;
    protected String summary;
    protected String url;
    protected String thumbnail;

    protected long updatedAt;
    protected long registeredAt;
    /**
     * This field and registeredAt are set from a bookmark row or by the bookmark setters.
     */
    protected int bookmarkId;

    protected ContentItem() { }
    /**
     * Must read fields in the same order writeFields writes them.
     */
    protected void readFromParcel(Parcel parcel, ClassLoader classLoader) {
        ucode = parcel.readParcelable(classLoader);
        status = parcel.readString();
        title = parcel.readString();
        url = parcel.readString();
        thumbnail = parcel.readString();
        summary = parcel.readString();
        updatedAt = parcel.readLong();
        bookmarkId = parcel.readInt();
        registeredAt = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    protected void writeFields(Parcel dest, int flags) {
        dest.writeParcelable(ucode, flags);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeString(summary);
        dest.writeLong(updatedAt);
        dest.writeInt(bookmarkId);
        dest.writeLong(registeredAt);
    }

    @Override
    public boolean equals(Object o) {
        // An item with a null ucode is never equal to anything, not even itself, and its hash code
        // is 0.
        if ((o instanceof ContentItem) && (ucode != null)){
            return ucode.equals(((ContentItem)o).ucode);
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        return (ucode != null) ? ucode.hashCode() : 0;
    }

    public String getThumbnail() {
        return thumbnail;
    }
    public String getUrl() {
        return url;
    }
    public String getTitle() {
        return title;
    }
    public UCode getUcode() {
        return ucode;
    }
    /**
     * Lower-cases the ucode text so keys can be compared without regard to case. It requires a
     * non-null ucode.
     */
    public String getUcodeKey() {
        return ucode.toString().toLowerCase();
    }

    public String getStatus() {
        return status;
    }
    public String getSummary() {
        return summary;
    }
    public long getUpdatedAt() {
        return updatedAt;
    }
    public String getUpdatedAtText() {
        return DateFormats.formatLocalDate(updatedAt);
    }

    public long getRegisteredAt() {
        return registeredAt;
    }
    public void setRegisteredAt(long registeredAt) {
        this.registeredAt = registeredAt;
    }

    /// for bookmark
    public int getBookmarkId() {
        return bookmarkId;
    }
    public void setBookmarkId(int bookmarkId) {
        this.bookmarkId = bookmarkId;
    }
    public String getRegisteredAtText() {
        return DateFormats.formatLocalDate(registeredAt);
    }
    /**
     * Moves an unmoved cursor to the first row, sets the bookmark fields and returns the ucode
     * text. It does not set ucode itself, which leaves the caller to resolve the text.
     */
    public String readFromCursor(Cursor cur) {
        if (cur.getPosition() < 0) {
            cur.moveToFirst();
        }
        bookmarkId = CursorReader.getInt(cur, "bookmark_id");
        registeredAt = CursorReader.getLong(cur, "registered_at");
        return CursorReader.getString(cur, "ucode");
    }
}
