package com.torrira.ucdroid.util.widget;

import android.content.Context;
import android.util.Pair;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Region;
import com.torrira.ucdroid.core.location.GeoGrid;
import com.torrira.ucdroid.core.location.LocationHub;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/** Singleton class to manage keys and bluetooth devices which have to be scanned.
 * Listeners control the display of UI elements. If scanned keys or devices
 * are still registered, it will be running, else not.
 */
public class ScanManager// registers a page's tile and listeners for scanned keys and devices
{
	public interface ScanListener
	{
		/** Called when scanning keys and/or devices starts or stops. There can be multiple notifications.
		 * @param start true, if scanning has to start, false otherwise.
		 */
		void onRunningChanged(boolean start);

		/** Called when scanning a key finds an instance of a registered key.
		 * @param key the key that was scanned
		 * @param active true, if a change occurs from inactive to active, false otherwise
		 * @param entry the tile for the key
		 */
		void onKeySelected(String key,boolean active,PageEntry entry);

		/** Called when a timed entry is added or removed.
		 * @param key the tag of the entry
		 * @param entry the tile for the key
		 */
		void onKeyRemoved(String key,PageEntry entry);

		/** Called, when a timer schedule is registered for a future {@link Date}.
		 * @param key the key that will be scanned
		 * @param date the {@link Date} for the event
		 * @param entry the tile for the key
		 */
		void onScheduled(String key,Date date,PageEntry entry);

		/** Called, when a registered bluetooth device is notified.
		 * @param uid the {@link UCode} for the device
		 * @param type how the ucode was read: "QR", "NFC" or "BLE"
		 * @param entry the tile for the device
		 */
		void onDeviceNotified(UCode uid,String type,PageEntry entry);
	}

	// get a unique instance of this director
	private final static ScanManager instance=new ScanManager();
	public static ScanManager getInstance(){return instance;}

	private final static LocationHub locationHub=LocationHub.getInstance();

	/**
	 * running is true exactly when any of the three maps is non-empty. The listener is called only
	 * on a change, so repeated calls stay silent. Without a listener (before start() or after
	 * stop()) the state still changes, silently.
	 */
	private synchronized void refreshRunning()
	{
		// running depends on available listeners
		if(0==listenersByDevice.size()+pairsByKey.size()+keysByRegion.size())
		{
			if(!running) return;
		}
		else
		{
			if(running) return;
		}
		running=!running;
		if(null!=listener)
		{
			listener.onRunningChanged(running);
		}
	}

	// local members
	private boolean running=false;
	private Context context=null;
	private ScanListener listener;
	private UCode lastDevice;

	// devices
	private final Map<UCode,Set<PageEntry>> listenersByDevice=new HashMap<>();
	private final Object deviceLock=new Object();// lock for the device listeners
	private Timer bleTimer;

	/**
	 * Each call cancels the pending check, so a burst of addListener calls gives one check 3000 ms
	 * after the last call. That check sends "BLE" for every current beacon while holding
	 * deviceLock.
	 */
	private void scheduleBleCheck()
	{
		if(null!=bleTimer)
		{
			bleTimer.cancel();
		}
		bleTimer=new Timer();
		TimerTask task=new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized(deviceLock)
				{
					// Nothing to notify without a listener: before start() or after stop(), when the
					// location hub may be released.
					if(null==listener) return;
					for(UCode uid:locationHub.getBeacons())
					{
						notifyDevice(uid,"BLE");
					}
				}
			}
		};
		bleTimer.schedule(task,3000L);
	}

	// keys
	private GeoGrid scanSession;

	private final LocationHub.LocationListener scannerListener=new LocationHub.LocationListener()
	{
		@Override
		public void onBeaconsChanged(UCode uid,int fixType,int action){}
		@Override
		public void onFixChanged(LocationFix fix,int provider)
		{
			// Null fixes are ignored. scanSession exists only between start() and stop().
			if(null!=fix)
			{
				synchronized(keyLock)
				{
					scanSession.updateFix(fix);
				}
			}
		}
	};

	private final GeoGrid.GridListener sessionCallback=new GeoGrid.GridListener()
	{
		@Override
		public void onEnter(Region region)
		{
			if(null!=listener)
			{
				String key=keysByRegion.get(region);
				if(null!=key)
				{
					// Entering another region of the current key does not report it again.
					if(null!=currentKey && currentKey.equals(key)) return;
					currentKey=key;
					PageEntry entry=pairsByKey.get(key).second;
					listener.onKeySelected(key,true,entry);
				}
			}
		}

		@Override
		public void onExit(Region region)
		{
			if(null!=listener)
			{
				String key=keysByRegion.get(region);
				// Only leaving the reported key is reported; entering it again is then reported anew.
				if(null!=key && key.equals(currentKey))
				{
					currentKey=null;
					listener.onKeySelected(key,false,pairsByKey.get(key).second);
				}
			}
		}
	};

	// local members
	private final Map<String,Pair<Region,PageEntry>> pairsByKey=new HashMap<>();// pairs of region and page tile per key
	/**
	 * This is the inverse of pairsByKey; both maps must always change together.
	 */
	private final Map<Region,String> keysByRegion=new HashMap<>();// key strings per region <--> pairsByKey
	private final Object keyLock=new Object();
	private Timer syncTimer;
	private String currentKey;

	/**
	 * Debounced like scheduleBleCheck. 3000 ms after the last register, the last known fix is fed
	 * again, so new regions are checked without waiting for a fresh fix.
	 */
	private void scheduleSync()// schedules an update with the last fix
	{
		if(null!=syncTimer)
		{
			syncTimer.cancel();
		}
		syncTimer=new Timer();
		TimerTask task=new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized(keyLock)
				{
					scanSession.updateFix(locationHub.getLastFix());
				}
			}
		};
		syncTimer.schedule(task,3000L);
	}

	public boolean isRunning()
	{
		return running;
	}

	/** Returns false, if the device/beacon was the last one notified by "BLE" or has no listeners.
	 * Listeners can be bound to devices/beacons using {@link #addListener(UCode,PageEntry)}.
	 * @param uid the {@link UCode} for the device or beacon
	 * @param type how the ucode was read: "QR", "NFC" or "BLE"
	 * @return true, if there were listeners for the device, false otherwise
	 */
	public boolean notifyDevice(final UCode uid,String type)
	{
		// Back-to-back "BLE" notifications for the same uid are dropped. Other types always
		// pass and leave lastDevice unchanged. type must not be null.
		synchronized(deviceLock)
		{
			if(type.equals("BLE"))// stop repeated notification for the same beacon
			{
				if(null!=lastDevice && lastDevice.equals(uid)) return false;
				lastDevice=uid;
			}
			Set<PageEntry> listeners=listenersByDevice.get(uid);
			if(null==listeners)
			{
				// Without this reset, a uid that had no listeners would stay blocked after listeners
				// are added.
				lastDevice=null;// allows for notifying later
				return false;
			}
			for(PageEntry entry:listeners)
			{
				if(null!=this.listener)
				{
					this.listener.onDeviceNotified(uid,type,entry);
				}
			}
			return true;
		}
	}

	/** Adds an scheduled event using a tag and a tile for information...
	 * @param tag the tag for the schedule (app specific)
	 * @param date the {@link Date} for the scheduled event
	 * @param entry the tile for display
	 */
	public void addTimed(String tag,Date date,PageEntry entry)
	{
		// onKeyRemoved is always sent first to clear an earlier schedule for the tag. The tag is
		// scheduled again only for a future date, so a past date acts as a plain removal. Nothing
		// happens without a listener.
		if(null!=listener)
		{
			listener.onKeyRemoved(tag,entry);
			if(date.after(new Date()))
			{
				listener.onScheduled(tag,date,entry);
			}
		}
	}

	/** Registers the page's tile and an associated region for a key.
	 * @param key the key string unique for the page
	 * @param region a {@link Region} that is associated with the key, null unregisters the key
	 * @param info the page's tile
	 */
	public void register(String key,Region region,PageEntry info)
	{
		synchronized(keyLock)// replace a possible old entry for the same key
		{
			// Removing first makes re-registering a key with a new region drop the old region from
			// scanSession and keysByRegion. A null region therefore only unregisters.
			unregisterKey(key,info);
			if(null==region) return;
			Pair<Region,PageEntry> pair=Pair.create(region,info);
			scanSession.insert(region);
			keysByRegion.put(region,key);
			pairsByKey.put(key,pair);
			refreshRunning();
			scheduleSync();
		}
	}

	/** Registers the page's tile by using a device {@link UCode}.
	 * @param uid the device {@link UCode}
	 * @param info the page's tile
	 */
	public void addListener(UCode uid,PageEntry info)// adds an information listener for a beacon uid
	{
		synchronized(deviceLock)
		{
			// running can only change when a new uid appears; more entries for a known uid leave
			// it as is.
			if(!listenersByDevice.containsKey(uid))
			{
				listenersByDevice.put(uid,new HashSet<>());
				refreshRunning();
			}
			// Uniqueness follows PageEntry.equals, which compares url and title.
			listenersByDevice.get(uid).add(info);// automatically unique
			scheduleBleCheck();
		}
	}

	/** Call to prepare a new {@link ScanListener} for this instance.
	 * @param ctx a Context
	 * @param listener a listener that controls the user interface
	 */
	public void start(Context ctx,ScanListener listener)
	{
		// Must be called before register or unregisterKey, which use scanSession. Each call
		// creates a new empty GeoGrid, so regions inserted before are not carried over.
		this.context=ctx;
		this.listener=listener;
		locationHub.addListener(scannerListener);
		scanSession=new GeoGrid(sessionCallback);
	}

	/** Removes the current {@link ScanListener} from this instance.
	 */
	public void stop()
	{
		// The maps keep their entries after this. Key registration needs another start() before it
		// can be used again. The pending sync is cancelled, as it would feed the dropped session.
		synchronized(keyLock)
		{
			if(null!=syncTimer)
			{
				syncTimer.cancel();
			}
			scanSession.clear();
			scanSession=null;
		}
		locationHub.removeListener(scannerListener);
		listener=null;
		context=null;
	}

	/**Removes a timed entry.
	 * @param tag the tag of the timed event
	 * @param entry the page entry used for the timed event
	 */
	public void notifyKeyRemoved(String tag,PageEntry entry)// removes a timed entry
	{
		if(null!=listener)
		{
			listener.onKeyRemoved(tag,entry);
		}
	}

	/** Removes a key registration.
	 * @param key the key string unique for the page
	 * @param entry unused, can be null
	 */
	public void unregisterKey(String key,PageEntry entry)
	{
		// Unknown keys are a no-op; entry is never read.
		synchronized(keyLock)
		{
			Pair<Region,PageEntry> old=pairsByKey.get(key);
			if(null==old) return;
			scanSession.remove(old.first);
			keysByRegion.remove(old.first);
			pairsByKey.remove(key);
			refreshRunning();
		}
	}

	public void removeListener(UCode uid,PageEntry info)// removes an information listener for a beacon uid
	{
		synchronized(deviceLock)
		{
			Set<PageEntry> listeners=listenersByDevice.get(uid);
			if(null!=listeners)
			{
				listeners.remove(info);
				// Dropping the empty set lets refreshRunning turn scanning off once the last uid is
				// gone.
				if(0==listeners.size())// no more entries for this beacon? -> remove!
				{
					listenersByDevice.remove(uid);
					refreshRunning();
				}
			}
		}
	}
}
