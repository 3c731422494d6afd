/*
 * Drives the magazine title bar. It sets the title to the name of the current content kind's
 * category, and routes the menu, event-search and list/map buttons through one shared click
 * listener. onCreateView captures the activity. onActivityCreated loads the site, binds the title
 * bar buttons and gives the activity a FlipViewSwitcher over the map/list container. onResume then
 * refreshes the title. The event-search button opens a top-right dialog that cannot be cancelled;
 * it is filled with the site's search areas and categories, and its exit button dismisses it
 * through the same listener.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.map.ItemSelectView;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.ArrayList;
import java.util.List;

/*
 * 全体の枠組みを制御
 */
public class MagazineTitleFragment extends Fragment {
    private MagazineActivity activity;
    /**
     * Loaded in onActivityCreated; updateTitle and the search dialog read its categories and
     * search areas.
     */
    private SiteInfo site;
    /**
     * Stored and restored under "data"; no other code here reads it.
     */
    private int savedPosition;

    /**
     * Set while the event search dialog is shown; dismissDialog nulls it, so a second dismiss does
     * nothing.
     */
    private AppDialogFragment dialogFragment;
    private void dismissDialog() {
        if(dialogFragment!=null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Shared by the title bar and the dialog buttons; any other view id throws, so a new button
     * bound here needs its own case.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch(viewId) {
                case R.id.imagebutton_menu:
                    // メニューの開閉
                    activity.toggleMenu();
                    break;
                case R.id.imagebutton_event_info_search:
                    // event infoの検索
                    showEventInfoSearch();
                    break;

                case R.id.imagebutton_to_list:
                case R.id.imagebutton_to_map:
                    // Both toggle buttons make the same call, so no direction is passed from here.
                    activity.switchView(true);
                    break;

                case R.id.imagebutton_exit:
                    dismissDialog();
                    break;
                case R.id.button_date_start:
                case R.id.button_date_end:
                case R.id.button_reset:
                case R.id.button_do_search:
                    // Listed so these dialog buttons do not fall into the throwing default.
                    break;
                default:
                    throw new IllegalStateException("undefined view id.");
            }
        }
    };

    public MagazineTitleFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; everything is read from the activity and the SiteManager at lifecycle
     * time.
     */
    public static MagazineTitleFragment newInstance() {
        MagazineTitleFragment fragment = new MagazineTitleFragment();
        return fragment;
    }

    /**
     * With no content kind set, the title is left as it is. For "EventInfo" the search button is
     * made visible, and nothing here hides it again.
     */
    private void updateTitle() {
        String currentId = activity.getContentKind();
        if(currentId == null) return;
        if("EventInfo".equals(currentId)) {
            activity.findViewById(R.id.imagebutton_event_info_search).setVisibility(View.VISIBLE);
        }
        // Needs site, so this must run after onActivityCreated; onResume comes later in the
        // lifecycle.
        String title = site.findCategoryByCode(currentId).getName();
        ((TextView)activity.findViewById(R.id.textview_title)).setText(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    /**
     * Saved under "data", the key onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data", savedPosition);
    }

    /**
     * Builds a fresh dialog view on each call and stores the new dialog in dialogFragment,
     * replacing any earlier reference.
     */
    public void showEventInfoSearch() {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_inner_event_info_search, null);
        ImageButton exit = (ImageButton)view.findViewById(R.id.imagebutton_exit);
        Button btnStart = (Button)view.findViewById(R.id.button_date_start);
        Button btnEnd = (Button)view.findViewById(R.id.button_date_end);
        Button btnReset = (Button)view.findViewById(R.id.button_reset);
        Button btnDoSearch = (Button)view.findViewById(R.id.button_do_search);

        exit.setOnClickListener(clickListener);
        btnStart.setOnClickListener(clickListener);
        btnEnd.setOnClickListener(clickListener);
        btnReset.setOnClickListener(clickListener);
        btnDoSearch.setOnClickListener(clickListener);

        ItemSelectView itemSelectView = (ItemSelectView)view.findViewById(R.id.spinner1);
        List<String> items = new ArrayList<String>();
        // Only the map's values are used, in its iteration order; the keys are dropped.
        for (String area: site.getEventSearchAreas().values()) {
            items.add(area);
        }
        itemSelectView.setItems(items);
        itemSelectView.setListener(new ItemSelectView.Listener() {
            @Override
            public void onNamesChanged(List<String> list) {

            }

            @Override
            public void onIndexesChanged(List<Integer> list) {

            }
        });

        // The second spinner lists the site's event search category names.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(site.getEventSearchCategories().values());
        Spinner spinner = (Spinner)view.findViewById(R.id.spinner2);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dialogFragment = AppDialogFragment.newInstance();
        dialogFragment.setCustomView(view);
        // Because it cannot be cancelled, the exit button is the way out, through dismissDialog.
        dialogFragment.setCancelable(false);
        dialogFragment.setGravity(Gravity.RIGHT|Gravity.TOP);
        dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("data");
        }

        // load site
        site = SiteManager.getInstance().getCurrentSite();

        // view type settings
        // FlipViewSwitcher作成

        View viewContainer = activity.findViewById(R.id.container_map_list);
        // These title bar views are looked up in the activity's layout rather than in this
        // fragment's own view.
        ImageButton menuButton = (ImageButton) activity.findViewById(R.id.imagebutton_menu);
        ImageButton eventInfoSearch = (ImageButton) activity.findViewById(R.id.imagebutton_event_info_search);
        ImageButton toList = (ImageButton)activity.findViewById(R.id.imagebutton_to_list);
        ImageButton toMap =  (ImageButton)activity.findViewById(R.id.imagebutton_to_map);
        menuButton.setOnClickListener(clickListener);
        eventInfoSearch.setOnClickListener(clickListener);
        toList.setOnClickListener(clickListener);
        toMap.setOnClickListener(clickListener);
        // Built over the shared container and both toggle buttons, then handed to the activity.
        FlipViewSwitcher switcher = new FlipViewSwitcher(viewContainer, toList, toMap);
        activity.setMapPanel(switcher);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is assigned only here; updateTitle, onActivityCreated and the click handlers all rely on it.
        activity = (MagazineActivity)getActivity();
        return inflater.inflate(R.layout.fragment_titlebar_magazine, container, false);
    }
}
