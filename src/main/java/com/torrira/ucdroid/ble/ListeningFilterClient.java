/*
 * Extends FilterClient with direct reads of the engine's tag cache, a way to pass filter
 * parameters, and ValueListeners that are told of each device value applied as smoothing. It calls
 * the two-argument parent constructor, so no device value is fetched when it is built.
 */
package com.torrira.ucdroid.ble;

import android.annotation.TargetApi;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(11)
public class ListeningFilterClient extends FilterClient {
	public interface RawDataListener {
		void onRawData(byte[] tagData, int rssi, int txPower);
	}
	
	public interface ValueListener {
		void onValue(double value);
	}
	
	private final Set<RawDataListener> rawListeners = new HashSet<RawDataListener>();
	private final Set<ValueListener> valueListeners = new HashSet<ValueListener>();
	
	public ListeningFilterClient(Context context, String endpoint) {
		super(context, endpoint);
	}
	
	/**
	 * The engine receives the value first, then each ValueListener is called on whatever thread
	 * applied it.
	 */
	@Override
	protected void applyDeviceValue(double value) {
		super.applyDeviceValue(value);
		for (ValueListener listener : valueListeners) {
			listener.onValue(value);
		}
	}
	
	public double getValue(byte[] data) {
		return engine.getValue(data);
	}
	
	public List<byte[]> getKeys() {
		return engine.getKeys();
	}
	
	public void setParams(Map<String, String> params) {
		engine.setParams(params);
	}
	
	/**
	 * Re-posts each raw sample onto the handler's thread before notifying the RawDataListeners.
	 */
	protected FilterEngine.InputListener dataForwarder = new FilterEngine.InputListener() {
		@Override
		public void onInput(final byte[] tagData, final int rssi, final int txPower) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (RawDataListener listener : rawListeners) {
						listener.onRawData(tagData, rssi, txPower);
					}
				}
			});
		}
	};
}
