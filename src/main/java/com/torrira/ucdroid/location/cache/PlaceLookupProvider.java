/*
 * Turns ucode lookups into location fixes on a background thread. requestLookup puts a request on
 * a bounded queue, and the thread takes requests one at a time and asks the shared PlaceCache for
 * each. When a place has coordinates, the thread reports a fix with accuracy 1.0. Each fix sets
 * state 4 and restarts a 30 s timer that sets state 2 if no further fix arrives. unregister
 * releases the cache and then interrupts the thread, which then exits.
 */
package com.torrira.ucdroid.location.cache;

import android.content.Context;
import android.os.Handler;

import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.location.LocationSource;
import com.torrira.ucdroid.location.cache.PlaceCache.CachedPlace;

import java.util.concurrent.LinkedBlockingQueue;

public class PlaceLookupProvider extends LocationSource
{	
	private final PlaceCache cache = PlaceCache.getInstance();
	private LookupThread lookupThread = null;
	private Handler handler = new Handler();
	
	/**
	 * Two requests are equal when both code and type match; hashCode uses only the code, which
	 * stays consistent with that.
	 */
	private static class LookupRequest {
		private UCode ucode;
		private String type;
		
		public LookupRequest(UCode ucode, String type) {
			this.ucode = ucode;
			this.type = type;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof LookupRequest && ucode.equals(((LookupRequest) other).ucode)
					&& (type == null ? ((LookupRequest) other).type == null : type.equals(((LookupRequest) other).type));
		}

		@Override
		public int hashCode() {
			return ucode.hashCode();
		}
	}
	
	private class LookupThread extends Thread
	{
		protected void enqueue(UCode ucode, String type) {
			// Dismiss if the same request is already in the queue
			LookupRequest request = new LookupRequest(ucode, type);
			
			// Holding the queue lock makes the duplicate check, the trimming and the offer one
			// step against other enqueue calls.
			synchronized (requestQueue) {
				if (requestQueue.contains(request))
					return;

				// When the queue is full, the oldest requests are taken from the head until there
				// is room; with 64 queued, one is dropped before the new one is added.
				while (requestQueue.size() >= LOOKUP_REQUEST_LIMIT) {
					try {
						requestQueue.take();
					} catch (InterruptedException e) {
						return;
					}
				}

				requestQueue.offer(request);
			}
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					// Blocks until a request arrives; the network and database work in lookup then
					// runs here, off the caller's thread.
					LookupRequest req = requestQueue.take();
					CachedPlace place = cache.lookup(req.ucode, req.type);

					if (place != null && place.hasLocation()) {
						CachedPlace.Coordinates coordinates = place.location;
						LocationFix fix = new LocationFix(
								coordinates.longitude, coordinates.latitude, coordinates.floor, 1.0);
						
						updateFix(fix);
					}
				} catch (InterruptedException e) {
					// unregister releases the cache before interrupting, so this interrupt ends
					// the thread; an interrupt while the cache is still initialized is ignored and
					// the loop goes on.
					if (!cache.isInitialized())
						return;
				}
			}
		}
	}
	

	private static final int LOOKUP_REQUEST_LIMIT = 64;
	
	/**
	 * Milliseconds without a new fix before timeoutTask sets state 2.
	 */
	private static final long TIMEOUT_INTERVAL = 30000L;
	
	private LinkedBlockingQueue<LookupRequest> requestQueue =
			new LinkedBlockingQueue<LookupRequest>(LOOKUP_REQUEST_LIMIT);
	
	
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			setState(2);
		}
	};
	

    public PlaceLookupProvider(Context context, SourceListener listener) {
		super(context, listener);
		// Binds the shared singleton cache to this context, replacing any helper set up earlier.
		cache.init(context);
		
		lookupThread = new LookupThread();
		lookupThread.start();
		
		// Posted, so start runs after construction completes, on the handler's looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}
    
    
    @Override
    public void unregister() {
        super.unregister();
        cache.release();
        lookupThread.interrupt();
        handler.removeCallbacks(timeoutTask);
    }
	
	
	@Override
	protected void updateFix(LocationFix fix) {
		setState(4);
		// Removing the pending task first keeps a single timeout, which fires 30 s after the
		// latest fix.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, TIMEOUT_INTERVAL);
		super.updateFix(fix);
	}


	public void requestLookup(UCode ucode, String type) {
		lookupThread.enqueue(ucode, type);
	}

}
