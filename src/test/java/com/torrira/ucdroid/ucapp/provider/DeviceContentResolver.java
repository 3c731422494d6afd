package com.torrira.ucdroid.ucapp.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device's ContentService does and Robolectric's resolver leaves out: a change notified on a URI also reaches
 * the observers of the URIs below it (SyncThread notifies .../content; the screens' cursors watch
 * .../content/site/label[/kind]). Use with @Config(shadows = DeviceContentResolver.class).
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
		for (Object entry : entries) {
			Uri watched = ReflectionHelpers.getField(entry, "uri");
			ContentObserver o = ReflectionHelpers.getField(entry, "observer");
			if (o != observer && uri.getAuthority().equals(watched.getAuthority())
					&& watched.getPath().startsWith(uri.getPath() + "/")) {
				o.dispatchChange(false, uri);
			}
		}
	}
}
