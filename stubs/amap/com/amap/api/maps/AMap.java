// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
// Java, not Kotlin: callers override OnCameraChangeListener with both CameraPosition and
// CameraPosition?, which only a Java (platform-typed) interface accepts.
package com.amap.api.maps;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import java.util.ArrayList;
import java.util.List;

/** The map of a TextureMapView: markers, camera, listeners and settings, all kept in memory. */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMapTouchListener { void onTouch(MotionEvent event); }
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 3f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean mapText = true;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener locationReceiver = location -> myLocation = location;
    private boolean loadedReported;
    // Package-private so TextureMapView can deliver taps and touches.
    OnMapClickListener clickListener;
    OnMapLongClickListener longClickListener;
    OnMapTouchListener touchListener;
    private OnMapLoadedListener loadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnCameraChangeListener cameraListener;

    AMap(View view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public void showMapText(boolean show) { mapText = show; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** While enabled, the location source is activated with a receiver that keeps the last fix. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) locationSource.activate(locationReceiver); else locationSource.deactivate();
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) locationSource.deactivate();
        locationSource = source;
        if (source != null && myLocationEnabled) source.activate(locationReceiver);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }
    /** The stand-in draws no location overlay, so both forms drop every marker. */
    public void clear(boolean keepMyLocation) { markers.clear(); }

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(camera, view.getWidth(), view.getHeight()); }

    /** Moves at once, then tells the camera listener the move has started and finished. */
    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera, view.getWidth(), view.getHeight());
        OnCameraChangeListener listener = cameraListener;
        if (listener != null) {
            listener.onCameraChange(camera);
            listener.onCameraChangeFinish(camera);
        }
    }
    /** There is no animation: same as moveCamera. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { longClickListener = listener; }
    public void setOnMapTouchListener(OnMapTouchListener listener) { touchListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }

    /** Nothing has to load, so the first listener set hears at once that the map is loaded. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
        if (listener != null && !loadedReported) {
            loadedReported = true;
            listener.onMapLoaded();
        }
    }
}
