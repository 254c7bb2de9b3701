// Stand-in for the Amazon Maps v2 SDK's MapFragment (not served by any registry): a platform
// fragment whose view is the stand-in map's view and which hands that AmazonMap to its callbacks.
package com.amazon.geo.mapsv2;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private AmazonMap map;
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new AmazonMap(inflater.getContext());
		for (OnMapReadyCallback callback : pendingCallbacks) {
			deliver(callback);
		}
		pendingCallbacks.clear();
		return map.mapView;
	}

	/** Hands the map to the callback on the main thread, once the fragment's view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			pendingCallbacks.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		final AmazonMap readyMap = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(readyMap);
			}
		});
	}
}
