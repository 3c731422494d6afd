// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, which needs Google Play
// services on a device): a fragment that shows a plain map view and hands its GoogleMap to getMapAsync callers,
// on the main thread, once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StandInMapView view = new StandInMapView(inflater.getContext());
		if (map == null) {
			map = new GoogleMap(view);
		} else {
			map.attachView(view);
		}
		if (!pending.isEmpty()) {
			deliver(new ArrayList<OnMapReadyCallback>(pending));
			pending.clear();
		}
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("getMapAsync() must be called on the main thread");
		}
		if (map != null) {
			List<OnMapReadyCallback> one = new ArrayList<OnMapReadyCallback>();
			one.add(callback);
			deliver(one);
		} else {
			pending.add(callback);
		}
	}

	private void deliver(final List<OnMapReadyCallback> callbacks) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (OnMapReadyCallback callback : callbacks) {
					callback.onMapReady(map);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map != null) map.setResumed(true);
	}

	@Override
	public void onPause() {
		if (map != null) map.setResumed(false);
		super.onPause();
	}
}
