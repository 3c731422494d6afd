/*
 * Shows a site's places both as map markers and as items in a horizontal gallery, keeps the two in
 * step, and opens a place's page in a sliding web panel when it is chosen. Places arrive through
 * setSpots, selectSpotWhenReady or showSpotOnLayout and collect in allSpots. fillAdapter copies
 * the ones that pass floorFilter into visibleSpots, the adapter and the markers. A gallery
 * selection schedules a one-second Timer task that posts back to handler and calls focusMarker,
 * and selecting the last item asks the activity for more places. Camera moves and panel state
 * changes drive the floor filter, marker redraws and nearby searches.
 */
package com.torrira.ucdroid.ucapp.ui.spot;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ui.adapter.ContentListAdapter;
import com.torrira.ucdroid.map.BaseMapFragment;
import com.torrira.ucdroid.ui.titlebar.SlidingWebPanel;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.core.location.LocationHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class SpotMapFragment extends BaseMapFragment {
    /**
     * Pin drawable passed to every marker call. It is the bookmark pin in bookmark mode, which
     * also makes scheduleSelect do nothing, and the spot pin otherwise.
     */
    private int pinResource;
    /**
     * Visible map area recorded on the first counted camera move. Later moves whose target lies
     * outside it start a nearby search.
     */
    private LatLngBounds visibleBounds;
    /**
     * Counts reason-0 camera moves while showEmptyPlaceholder is set. setSpots (with reset) and
     * marker clicks set it back to 0, so the next move records visibleBounds again.
     */
    private int cameraMoveCount;
    /**
     * Set by setSpots with reset and cleared by selectSpotWhenReady with reset. While set, an
     * empty list puts one null item in the adapter, hasContent returns true, and camera moves can
     * trigger searches.
     */
    private boolean  showEmptyPlaceholder;
    private SpotActivity hostActivity;
    private SlidingWebPanel webPanel;
    private SiteInfo settings;
    /**
     * Replaced on every scheduleSelect, so only the latest selection's task can still fire. It is
     * cancelled when the view is destroyed.
     */
    private Timer selectTimer = new Timer();
    /**
     * Created in onCreateView. SpotSelectTask posts onto it so that focusMarker runs on that
     * thread, and selectSpotWhenReady polls the map through it.
     */
    Handler handler;
    /**
     * 0 admits every place. Any other value admits only places whose getFloor equals it. It is set
     * from the overlay mode, the location fix's altitude, or a selected place's floor.
     */
    private int floorFilter = 0;
    /**
     * Every place received, whatever its floor; reloadSpots filters from this list.
     */
    private List<Place> allSpots = new ArrayList<Place>();
    /**
     * The filtered places currently in the adapter and on the map, in the same order as the
     * adapter.
     */
    private List<Place> visibleSpots = new ArrayList<Place>();
    /**
     * Set when bookmarks are shown without a place. The next panel change to state 1 then centres
     * on the current location instead of restoring a selection, and clears the flag.
     */
    private boolean isLocating = false;

    private ContentListAdapter spotAdapter;
    private int savedIndex;
    /**
     * Package-visible so that SpotSelectRunnable can read its item count.
     */
    Gallery gallery;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending delayed focus from posting focusMarker after the views are gone.
        selectTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "data", the same key onActivityCreated reads back.
        outState.putInt("data", this.savedIndex);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The host must be a SpotActivity; any other activity makes this cast throw.
        hostActivity = (SpotActivity)getActivity();
        handler = new Handler();
        return inflater.inflate(R.layout.fragment_content_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.savedIndex = savedInstanceState.getInt("data");
        }
        // Fetched once here; every later method reads this same SiteInfo.
        settings = SiteManager.getInstance().getCurrentSite();
        spotAdapter = new ContentListAdapter(this.hostActivity, this.hostActivity.getImageLoader(),
            3);
        initMap(this.hostActivity.getRequestQueue());

        // The gallery is looked up in the activity's layout, not in this fragment's inflated view.
        gallery = (Gallery) this.hostActivity.findViewById(R.id.gallery);
        gallery.setAdapter(spotAdapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(
                AdapterView<?> parent,
                View v,
                int position,
                long id
            ) {
                // Selecting only schedules a delayed focus. Clicking, below, opens the page at
                // once.
                scheduleSelect(position);
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v,
                                    int position,
                                    long id) {
                // The item can be the null placeholder that fillAdapter adds for an empty list, so
                // the null check keeps a click on it from opening anything.
                Place spot = (Place)spotAdapter.getItem(position);
                if (spot != null) {
                    selectSpot(spot);
                }
            }
        });

        webPanel = new SlidingWebPanel(this.hostActivity, getView(),
            mapMainView, new SlidingWebPanel.PanelCallback() {
                // The state seen on the previous call. It lets a return to state 1 from state 2
                // restore the current place's info window.
                private int lastState;

                @Override
                public void onPanelStateChanged(int state) {
                    // State 2 is the one selectSpot sets after loading a page. fillAdapter and
                    // handleBack set state 1.
                    switch (state) {
                        case 1:
                            if (isLocating) {
                                moveToCurrentLocation();
                            } else if (lastState == 2) {
                                resetSelection(hostActivity.getSpotInfo());
                            }
                            break;

                        case 2:
                            focusSpot(hostActivity.getSpotInfo());
                            break;

                        default:
                            break;
                    }
                    lastState = state;
                }

                @Override
                public boolean shouldOpenUrl(String url) {
                    // String.matches needs the whole URL to match the pattern. Only then does this
                    // return false, so only those URLs are kept from opening.
                    return !url.matches(
                        "https://home.sample-venue.*.guide-platform.example/.*/welcome" +
                        ".*?"
                    );
                }

                @Override
                public boolean hasContent() {
                    return showEmptyPlaceholder;
                }

                private void moveToCurrentLocation() {
                    LocationTracker tracker = LocationTracker.getInstance();

                    // With no known position the camera stays put. isLocating is still cleared
                    // below, so this runs once per bookmark load.
                    if (tracker.getPosition() != null) {
                        LatLng centerPosition = tracker.getLatLng();
                        // The floor is the altitude of the last location fix, truncated to an int.
                        // It is then used both as the filter and as the overlay mode.
                        floorFilter = (int) LocationHub.getInstance().getLastFix().getAltitude();
                        CameraUpdate update;
                        float currentZoom = googleMap.getCameraPosition().zoom;
                        float targetZoom = settings.getDefaultZoom();

                        // The camera zooms in to the site's default only when the map is further
                        // out. For example, with a default of 16, a current zoom of 12 becomes 16
                        // while 18 stays 18 and only the centre moves.
                        if (currentZoom < targetZoom) {
                            update = CameraUpdateFactory.newLatLngZoom(centerPosition,targetZoom);
                        } else {
                            update = CameraUpdateFactory.newLatLng(centerPosition);
                        }

                        googleMap.moveCamera(update);
                        setOverlayMode(floorFilter);
                    }
                    isLocating = false;
                }

                private void resetSelection(Place spot) {
                    setOverlayMode(floorFilter);
                    // Redraws every visible marker before looking for the current place's marker,
                    // so its info window opens on a fresh set.
                    replaceMarkers(visibleSpots, 0, pinResource, null);
                    for (
                            Map.Entry<Marker, Place> entry
                            :
                            markerMap.entrySet()
                    ) {
                        Marker marker = entry.getKey();

                        // Stops at the first marker whose place equals the given one. If none
                        // matches, no info window opens.
                        if (entry.getValue().equals(spot)) {
                            marker.showInfoWindow();
                            break;
                        }
                    }
                }

                private void focusSpot(Place spot) {
                    for (
                            Map.Entry<Marker, Place> entry
                            :
                            markerMap.entrySet()
                    ) {
                        Marker marker = entry.getKey();

                        // Only the marker of the activity's current place is handled; the loop
                        // ends after it.
                        if (!entry.getValue().equals(spot)) {
                            continue;
                        }
                        marker.showInfoWindow();
                        LatLng spotPosition = spot.getLatLng();
                        CameraUpdate update;
                        float currentZoom = googleMap.getCameraPosition().zoom;
                        float targetZoom = settings.getDefaultZoom();

                        if (currentZoom < targetZoom) {
                            update = CameraUpdateFactory.newLatLngZoom(spotPosition, targetZoom);
                        } else {
                            update = CameraUpdateFactory.newLatLng(spotPosition);
                        }

                        googleMap.moveCamera(update);
                        final float height = getIconHeight(spot);

                        // After centring on the place, the camera scrolls by the pin icon's height
                        // in pixels toward the top of the screen, so the marker sits that far
                        // below centre.
                        googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, -height));
                        // Only the overlay changes to the place's floor; floorFilter keeps its
                        // value here.
                        setOverlayMode(spot.getFloor());
                        break;
                    }
                }
            }
        );

        // The AR button is made visible and wired only when the site enables location-based AR.
        if (settings.isLocationBasedAr()) {
            ImageButton arButton =
                (ImageButton) this.hostActivity.findViewById(R.id.button_ar);

            arButton.setVisibility(View.VISIBLE);
            arButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openArView();
                    }
                });
        }
    }

    @Override
    public Animation onCreateAnimation(
        int transit, boolean enter, int nextAnim
    ) {
        // Every transition loads the no_animation resource, whatever transit and enter are.
        return AnimationUtils.loadAnimation(
            hostActivity, R.anim.no_animation
        );
    }

    /**
     * Loads the place's page and puts the panel in state 2, which the panel callback handles by
     * focusing the activity's current place. The activity is told which place is shown.
     */
    private void selectSpot(Place spot) {
        String url = spot.getUrl(settings);

        webPanel.loadPage(url);
        webPanel.setPanelState(2);
        hostActivity.showSpotInfo(spot);
    }

    /**
     * Returns the visible places. If there are none, it returns a one-item list holding the
     * activity's current place. It returns null when neither exists, and openArView then does
     * nothing.
     */
    private ArrayList<Place> collectSpots() {
        ArrayList<Place> places = new ArrayList<Place>();

        if (visibleSpots.size() > 0) {
            places.addAll(visibleSpots);
        } else {
            Place spot = hostActivity.getSpotInfo();

            if (spot == null) {
                return null;
            }
            places.add(spot);
        }
        return places;
    }

    private void openEvvivo(ArrayList<Place> places) {
        // The AR activity gets the site's AR world URL and the places as a parcelable list.
        Intent startARIntent = new Intent(hostActivity, EvvivoActivity.class);

        startARIntent.putExtra(
            "ARCHITECT_WORLD_PATH", settings.getLocationBasedArUrl()
        );
        startARIntent.putParcelableArrayListExtra("SPOT_INFO_LIST",
            places);
        startActivity(startARIntent);
    }

    /**
     * Goes through every marker. Those whose place equals the item get showInfoWindow() and the
     * camera, and all others get hideInfoWindow().
     */
    final void focusMarker(int position) {
        // If the item is the null placeholder, no place equals it, so every info window is hidden.
        Place spot = (Place)spotAdapter.getItem(position);

        for (Map.Entry<Marker, Place> entry : markerMap.entrySet()) {
            Marker marker = entry.getKey();

            if (entry.getValue().equals(spot)) {
                marker.showInfoWindow();

                CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());

                // With no title text and zoom below 15, the zoom is first set to 15 and then the
                // camera moves. Otherwise only the move runs, animated.
                if (hostActivity.getTitleText() == null &&
                        googleMap.getCameraPosition().zoom < 15) {
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                    googleMap.moveCamera(update);
                } else {
                    googleMap.animateCamera(update);
                }
            } else {
                marker.hideInfoWindow();
            }
        }
    }

    /**
     * Rebuilds adapter and markers from allSpots under the current floorFilter, replacing the
     * markers instead of adding to them.
     */
    private void reloadSpots(int type) {
        // Clearing both first means the rebuilt adapter holds only allSpots as filtered now. The
        // reload flag makes fillAdapter replace the markers rather than add to them.
        visibleSpots.clear();
        spotAdapter.clear();
        fillAdapter(type, allSpots, true);
    }

    // Focuses the selected item's marker after a delay; at the last item, more spots are loaded.
    private void scheduleSelect(int position) {
        // In bookmark mode a selection neither schedules a focus nor loads more.
        if (pinResource == R.drawable.map_pin_bookmark) {
            return;
        }

        // A cancelled Timer cannot schedule again, so a new one is made. Fast scrolling leaves
        // only the last position's task, which fires 1000 ms later.
        selectTimer.cancel();
        selectTimer = new Timer();
        selectTimer.schedule(new SpotSelectTask(this, position), 1000);

        // A negative page offset skips only the load-more check; the focus stays scheduled.
        if (hostActivity.getPageOffset() < 0) {
            return;
        }

        // Selecting the last item, for example position 9 of 10, cancels the pending focus and
        // asks the activity for more places.
        if (spotAdapter.getCount() == position + 1) {
            selectTimer.cancel();
            hostActivity.loadSpots(true);
        }
    }

    private void fillAdapter(
        int type, List<Place> places, boolean reload
    ) {
        // Holds only what this call adds, so an append draws markers for the new places while
        // visibleSpots keeps the whole set.
        List<Place> incomingSpots = new ArrayList<Place>();

        // With the placeholder on and no places given, the adapter gets a single null item.
        if (showEmptyPlaceholder && places.size() == 0) {
            spotAdapter.add(null);
        } else if (places != null && places.size() > 0) {
            // Filter 0 admits every spot. Any other value admits only spots of that floor.
            if (floorFilter == 0) {
                // addAll is used only from Honeycomb on. Older versions add one at a time with the
                // same result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    spotAdapter.addAll(places);
                } else {
                    for (Place spot : places) {
                        spotAdapter.add(spot);
                    }
                }
                incomingSpots.addAll(places);
            } else {
                for (Place spot : places) {
                    if (spot.getFloor() == floorFilter) {
                        spotAdapter.add(spot);
                        incomingSpots.add(spot);
                    }
                }
            }
        }
        visibleSpots.addAll(incomingSpots);
        // A reload redraws every marker from visibleSpots. An append draws only the incoming ones
        // on top of those already there.
        if (reload) {
            replaceMarkers(visibleSpots, type, pinResource, null);
        } else {
            showMarkers(incomingSpots, type, pinResource, null);
        }

        // At position 0 a focus is scheduled directly. A later position is reset to 0 on reload,
        // or refocused as it is on append. A negative position means nothing is selected, so
        // nothing is scheduled.
        int position = gallery.getSelectedItemPosition();

        if (position == 0) {
            scheduleSelect(0);
        } else if (position > 0) {
            if (reload) {
                gallery.setSelection(0);
            } else {
                scheduleSelect(position);
            }
        }
        // The panel goes back to state 1 after every fill.
        webPanel.setPanelState(1);
    }

    public void showSpotOnLayout(final Place spot, final boolean overlays) {
        // Runs once, at the gallery's next global layout. A null place loads the bookmarked
        // places, overlays shows only this place on its floor, and otherwise only its page opens.
        gallery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (spot == null) {
                    isLocating = true;
                    pinResource = R.drawable.map_pin_bookmark;
                    // Bookmarks are queried only when the site's lowercase ucode is non-null.
                    // Otherwise reloadSpots runs over allSpots as it stands.
                    if (settings.getUcodeLowerCase() != null) {
                        Cursor cursor = ContentHelper.query(
                                ProviderContract.BookmarkTable.bySite(settings.getSiteLabel())
                        );

                         if (cursor.moveToFirst()) {
                             do {
                                 // Inside do-while, continue still reaches moveToNext, so
                                 // "content" rows are skipped without ending the loop. Only "spot"
                                 // rows become places; other types are ignored.
                                 String type = CursorReader.getString(cursor, "type");
                                 if (type.equals("content")) {
                                     continue;
                                 }

                                 if (type.equals("spot")) {
                                     allSpots.add(new Place(cursor));
                                 }
                              } while (cursor.moveToNext());
                         }
                         cursor.close();
                    }
                    reloadSpots(2);
                } else if (overlays) {
                    // The spot's own floor becomes the filter, so the reload lets it through.
                    floorFilter = spot.getFloor();
                    pinResource = R.drawable.map_pin_spot;
                    allSpots.add(spot);
                    reloadSpots(2);
                    selectSpot(spot);
                } else {
                    selectSpot(spot);
                }
                // Removing the listener here keeps later layouts from running this again.
                gallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Returns true when it consumes the back press. In panel state 2 or 3 it finishes the activity
     * if the activity reports a shown place, or else drops the panel to state 1. Every other state
     * returns false.
     */
    public boolean handleBack() {
        int mode = webPanel.getPanelState();

        if (mode == 2 ||
                mode == 3) {
            if (hostActivity.isSpotShown()) {
                hostActivity.finish();
            } else {
                webPanel.setPanelState(1);
            }
            return true;
        } else {
            return false;
        }
    }

    public void jumpToPosition(int position) {
        // Clearing the filter first puts every place in the adapter, so position indexes allSpots
        // directly.
        floorFilter = 0;
        reloadSpots(0);
        gallery.setSelection(position);
    }

    public void openArView() {
        ArrayList<Place> spots = collectSpots();
        if (spots != null) {
            openEvvivo(spots);
        }
    }

    /**
     * With resetBaseLayer, the given list itself becomes allSpots, not a copy, and the
     * placeholder, spot pin and camera tracking are reset. Otherwise the places are appended to
     * allSpots, and only they are filtered into the adapter and markers.
     */
    public void setSpots(List<Place> spots, boolean resetBaseLayer) {
        if (resetBaseLayer) {
            showEmptyPlaceholder = true;
            pinResource = R.drawable.map_pin_spot;
            cameraMoveCount = 0;
            allSpots.clear();
            allSpots = spots;
            reloadSpots(3);
        } else {
            for (Place spot : spots) {
                allSpots.add(spot);
            }
            fillAdapter(0, spots, false);
        }
    }

    public void selectSpotWhenReady(
            final Place spot,
            final boolean resetBaseLayer
    ) {
        // Re-posts itself every 200 ms until isMapReady returns true, with no limit on tries.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isMapReady()) {
                    selectSpotWhenReady(spot, resetBaseLayer);
                    return;
                }

                if (resetBaseLayer) {
                    // Turning the placeholder off before clearing lets showSpotOnLayout show the
                    // place alone on its floor.
                    showEmptyPlaceholder = false;
                    allSpots.clear();
                    spotAdapter.clear();
                    showSpotOnLayout(spot, true);
                } else {
                    // The position in the unfiltered list that jumpToPosition shows.
                    int position = allSpots.indexOf(spot);

                    jumpToPosition(position);
                    showSpotOnLayout(spot, false);
                }
            }
        }, 200);
    }

    @Override
    protected void onCameraMoved(
        CameraPosition position, int reason
    ) {
        switch (reason) {
            case 2:
                // Reason 2 redraws only the current place's marker and returns, so the floor
                // checks below are skipped.
                Place spot = hostActivity.getSpotInfo();
                if (spot != null) {
                    replaceMarkers(
                        Arrays.asList(spot), 0, pinResource, null
                    );
                }
                return;
            case 0:
                // The first move records the visible area; leaving it triggers a new search.
                if (showEmptyPlaceholder) {
                    // The post-increment compares the old count, so the first counted move (count
                    // 0) records the bounds and later moves test against them.
                    if (cameraMoveCount++ == 0) {
                        visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    } else {
                        if (!visibleBounds.contains(position.target)) {
                            hostActivity.searchNearby(position.target);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // While the panel is in state 2, the filter does not follow the overlay.
        if (webPanel.getPanelState() == 2) {
            return;
        }

        int overlayMode = getOverlayMode();
        // When the overlay mode differs from the filter, for example filter 0 and overlay 3, the
        // filter becomes 3 and the list is rebuilt with floor-3 places only.
        if (floorFilter != overlayMode) {
            floorFilter = overlayMode;
            reloadSpots(1);
        }
    }

    @Override
    protected void onMarkerInfoClicked(Place theSpot) {
        selectSpot(theSpot);
    }

    @Override
    protected boolean onMarkerClicked(final Place theSpot) {
        // The clicked place's adapter position selects the gallery item. The move count is reset
        // so the next camera move records new bounds.
        int position = spotAdapter.getPosition(theSpot);

        gallery.setSelection(position);
        cameraMoveCount = 0;
        return false;
    }
}
