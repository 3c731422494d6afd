/*
 * Wires the spot screen's title bar. It finds the menu, search, title, clear, to-list and to-map
 * views in the host activity's layout, sends all their clicks through one listener, and reloads
 * the title text from the activity on each resume. Search and title taps open SearchActivity.
 * Clear starts SpotActivity only when a title is set. The menu toggles the activity's menu, and
 * both view buttons call the activity's switchView.
 */
package com.torrira.ucdroid.ucapp.ui.spot;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.ucapp.ui.search.SearchActivity;

public class SpotTitleBarFragment extends Fragment {
        public static SpotTitleBarFragment newInstance() {
            SpotTitleBarFragment fragment = new SpotTitleBarFragment();
            return fragment;
        }

    private SpotActivity hostActivity;
    private ImageButton searchButton;
    private TextView titleView;
    private int savedPosition;

    @Override
    public void onResume() {
        super.onResume();
        // The title is reloaded from the activity's current title text every time onResume runs.
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "data", the same key onActivityCreated reads back.
        outState.putInt("data", this.savedPosition);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The host must be a SpotActivity. It is kept here because onActivityCreated and the click
        // listener both use it.
        this.hostActivity = (SpotActivity)getActivity();
        return inflater.inflate(R.layout.fragment_titlebar_spot, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.savedPosition = savedInstanceState.getInt("data");
        }
        // Every view is found in the activity's layout, so that layout must already hold them when
        // onActivityCreated runs.
        View spotContainer = hostActivity.findViewById(R.id.container_map_list);
        ImageButton menuButton = (ImageButton) hostActivity.findViewById(R.id.imagebutton_menu);

        searchButton = (ImageButton) hostActivity.findViewById(R.id.imagebutton_search);
        titleView = (TextView) hostActivity.findViewById(R.id.textview_title);

        ImageButton clearButton =
            (ImageButton) hostActivity.findViewById(R.id.imagebutton_clear);
        ImageButton viewToListButton =
                (ImageButton) hostActivity.findViewById(R.id.imagebutton_to_list);
        ImageButton viewToMapButton =
                (ImageButton) hostActivity.findViewById(R.id.imagebutton_to_map);

        menuButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        viewToListButton.setOnClickListener(clickListener);
        viewToMapButton.setOnClickListener(clickListener);

        // The list and map buttons are also handed to FlipViewSwitcher. The shared listener only
        // switches the view for them.
        this.hostActivity.setMapHelper(
            new FlipViewSwitcher(spotContainer, viewToListButton, viewToMapButton)
        );
    }

    @Override
    public Animation onCreateAnimation(
        int transit, boolean enter, int nextAnim
    ) {
        // Fragment transitions never animate; the same no_animation resource is loaded for every
        // case.
        return AnimationUtils.loadAnimation(
            this.hostActivity, R.anim.no_animation
        );
    }

    private void updateTitle() {
        // A null title from the activity shows as empty text.
        titleView.setText(hostActivity.getTitleText());
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent nextIntent;
            switch (v.getId()) {
                case R.id.imagebutton_search:
                    nextIntent = new Intent(hostActivity, SearchActivity.class);
                    break;

                case R.id.textview_title:
                    // The title tap also marks the search button as pressed, then opens search
                    // just as the button does.
                    searchButton.setPressed(true);
                    nextIntent = new Intent(hostActivity, SearchActivity.class);
                    break;

                case R.id.imagebutton_clear:
                    // With no title, clear does nothing. With a title, it starts SpotActivity with
                    // a plain intent carrying no extras.
                    if (hostActivity.getTitleText() != null) {
                        nextIntent = new Intent(hostActivity, SpotActivity.class);
                    } else {
                        return;
                    }
                    break;

                case R.id.imagebutton_menu:
                    hostActivity.toggleMenu();
                    return;

                case R.id.imagebutton_to_list:
                case R.id.imagebutton_to_map:
                    // Both view buttons pass the same argument.
                    hostActivity.switchView(true);
                    return;

                default:
                    // Only the six views registered in onActivityCreated use this listener, so any
                    // other id counts as an error.
                    throw new IllegalStateException("undefined view id.");
            }
            // Only the search, title and clear cases reach this line; menu and view switching
            // return early.
            startActivity(nextIntent);
        }
    };
}
