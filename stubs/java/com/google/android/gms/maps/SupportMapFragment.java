// Stand-in for Google Maps' SupportMapFragment: the real map needs Google Play services on the
// device, so this fragment shows a plain panel and hands its callers a GoogleMap that keeps what
// they put on it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** Like the real map, the callback runs once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View panel = new View(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(170, 210, 170));
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : new ArrayList<>(pending)) {
            callback.onMapReady(map);
        }
        pending.clear();
    }
}
