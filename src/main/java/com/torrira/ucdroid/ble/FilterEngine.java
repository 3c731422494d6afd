package com.torrira.ucdroid.ble;

import com.torrira.ucdroid.signal.NoiseLevelMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This is the main filtering engine which takes tag location samples. 
 */
public class FilterEngine {
	public interface InputListener {
		void onInput(byte[] tagData, int rssi, int txPower);
	}
	
	public interface OutputListener {
		void onOutput(byte[] tagData, int oldLevel, int newLevel);
	}
	
	/**
	 * A thread that listens to incoming samples to feed the engine.
	 */
	private class ProcessorThread extends Thread {
		private BlockingQueue<Sample> queue = new LinkedBlockingQueue<Sample>(16);
		
		public void enqueue(Sample sample) {
			queue.offer(sample);
		}
		
		@Override
		public void run() {
			Sample sample;
			try {
				while (true) {
					sample = queue.take();
					process(sample);
				}
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * A timer task which calculates the decay at timer ticks.
	 */
	private class DecayTask extends TimerTask {
		@Override
		public void run() {
			synchronized (FilterEngine.this) {
				// Update all locations.
				int kept = 0;
				for (int i = 0; i < 30; ++i) {
					NoiseLevelMonitor result = cache[i];
					if (result != null) {
						int oldLevel = result.getLevel();
						result.update();
						int newLevel = result.getLevel();
						if (forceUpdate || oldLevel != newLevel) {
							outputListener.onOutput(result.getData(), oldLevel, newLevel);
						}

						// Tags whose baseline exceeds 50 are evicted; the rest are
						// compacted to the front of the cache.
						if (result.getBaseline() > 50.0) {
							cache[i] = null;
						} else {
							if (i != kept) {
								cache[kept] = cache[i];
								cache[i] = null;
							}
							++kept;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sample data model.
	 */
	private static class Sample {
		private Sample(byte[] tagData, int rssi, int txPower) {
			this.tagData = tagData;
			this.rssi = rssi;
			this.txPower = txPower;
		}
		private byte[] tagData;
		private int rssi;
		private int txPower;
	}

	private Map<String, String> filterParams = new HashMap<String, String>();
	
	// Most recently updated tags come first; at most 30 are kept.
	private NoiseLevelMonitor[] cache = new NoiseLevelMonitor[30];
	
	@SuppressWarnings("unused")
	private NoiseLevelMonitor lastSample = null;
	
	// Event timer.
	private Timer timer;
	private DecayTask decayTask;
	
	// Worker thread that processes queued samples.
	private ProcessorThread processor;
	
	// The beacon sample provider.
	private BeaconLocationCache sampleStore;
	
	private OutputListener outputListener;
	private InputListener inputListener;
	
	// Threshold values.
	private double thresholds[];
	
	// Device-specific smoothing value applied to each sample.
	private double smoothing;
	
	// Whether to forward all "update" events, even when the level has not changed. 
	private boolean forceUpdate = false;
	
	// Whether to forward raw data.
	private boolean forwardRaw = false;

	public FilterEngine(BeaconLocationCache sampleStore, OutputListener outputListener, InputListener inputListener) {
		this.sampleStore = sampleStore;
		this.outputListener = outputListener;
		this.inputListener = inputListener;
	}
	
	public void start(double[] values) {
		this.thresholds = values;
		this.timer = new Timer();
		this.decayTask = new DecayTask();
		timer.schedule(decayTask, 0, 100);
		
		this.processor = new ProcessorThread();
		processor.start();
	}
	
	public void stop() {
		timer.cancel();
		processor.interrupt();
	}
	
	public void stopTimer() {
		timer.cancel();
	}
	
	public void startTimer() {
		this.timer = new Timer();
		this.decayTask = new DecayTask();
		timer.schedule(decayTask, 0, 100);
	}
	
	public synchronized void submit(byte[] tagData, int rssi, int txPower) {
		Sample sample = new Sample(tagData, rssi, txPower);
		processor.enqueue(sample);
	}
	
	/**
	 * Returns the current baseline of the given tag, or 0 if it is not cached.
	 */
	public synchronized double getValue(byte[] tagData) {
		for (int i = 0; i < 30; ++i) {
			NoiseLevelMonitor result = cache[i];
			if (result != null && Arrays.equals(result.getData(), tagData)) {
				return result.getBaseline();
			}
		}
		return 0.0;
	}
	
	public synchronized List<byte[]> getKeys() {
		List<byte[]> keys = new ArrayList<byte[]>();
		for (int i = 0; i < 30; ++i) {
			NoiseLevelMonitor result = cache[i];
			if (null != result) {
				keys.add(result.getData());
			}
		}
		return keys;
	}

	private synchronized void process(Sample sample) {
		// Update the data structure
		byte[] tagData = sample.tagData;
		int rssi = sample.rssi;
		
		// Send to the original listener.
		if (forwardRaw) {
			inputListener.onInput(tagData, rssi, sample.txPower);
		}
		
		// Look for the tag in the cache.
		NoiseLevelMonitor result = null;
		for (int i = 0; i < 30; ++i) {
			NoiseLevelMonitor next = cache[i];
			if (next != null && Arrays.equals(next.getData(), tagData)) {
				result = next;
				
				result.recordSample(sample.txPower, rssi, smoothing);
				
				// Move to the 1st
				for (int j = i - 1; j >= 0; --j) {
					cache[j + 1] = cache[j];
				}
				cache[0] = result;
				return;
			}
		}
		
		// Not found. Create a new one.
		NoiseLevelMonitor candidate = sampleStore.resolveTag(tagData);
		if (null == candidate) {
			candidate = new NoiseLevelMonitor(tagData, thresholds);
		}

		result = candidate;
		
		result.recordSample(sample.txPower, rssi, smoothing);
		
		// Move to the 1st.
		for (int i = 28; i >= 0; --i) {
			cache[i + 1] = cache[i];
		}
		cache[0] = result;
	}

	public void setSmoothing(double smoothing) {
		this.smoothing = smoothing;
	}

	void setParams(Map<String, String> params) {
		if (null == params) {
			return;
		}
		this.filterParams = params;
	}
}
