package com.torrira.ucdroid.ucapp.ui.modal;

import android.app.Activity;
import android.graphics.Color;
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
import com.torrira.ucdroid.ucapp.controller.SiteManager;

/**
 * This fragment is for modal-screen-style activities.
 */
public class ModalTitlebarFragment extends Fragment {

    private Activity activity;
    private int savedData;

    /**
     * A zero image resource means no right button is shown.
     */
    public void setTitlebar(int iconResID, int textResID) {
        setTitlebarWithRight(iconResID, textResID, 0);
    }

    /**
     * Views are looked up in the host activity, so the host layout must hold these ids and
     * activity must already be set by onCreateView. A zero imageResID leaves the right container as it is;
     * this method only ever makes it visible.
     */
    public void setTitlebarWithRight(int iconResID, int textResID, int imageResID) {

        ImageButton btnBack = (ImageButton) activity.findViewById(R.id.imagebutton_back);
        btnBack.setImageResource(iconResID);

        TextView tvTitle = (TextView) activity.findViewById(R.id.textview_title);
        tvTitle.setText(textResID);
        // Red title text marks offline mode.
        tvTitle.setTextColor(SiteManager.getInstance().isOfflineMode(activity) ? Color.RED : Color.WHITE);

        if (imageResID != 0) {
            activity.findViewById(R.id.container_right).setVisibility(View.VISIBLE);
            ImageButton btnRight = (ImageButton) activity.findViewById(R.id.imagebutton_right);
            btnRight.setImageResource(imageResID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data", savedData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the fragment is being re-created from a previous saved state, then it can receive the data from
        // Bundle.
        if (savedInstanceState != null) {
            savedData = savedInstanceState.getInt("data");
        }

        // set event listeners.
        activity.findViewById(R.id.imagebutton_back).setOnClickListener(clickListener);

        // Both buttons share one listener that dispatches on the view id.
        activity.findViewById(R.id.imagebutton_right).setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_titlebar_modal, container, false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Every transition loads the same no_animation resource, whatever transit, enter and
        // nextAnim are.
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imagebutton_back) {
                activity.finish();
                return;
            }
            // Host activities other than these two ignore the right button.
            if (id == R.id.imagebutton_right) {
                if (activity instanceof KokosilSelectActivity) {
                    ((KokosilSelectActivity) activity).showSortDialog();
                    return;
                }
                if (activity instanceof EditReviewActivity) {
                    ((EditReviewActivity) activity).clearInputs();
                    return;
                }
                return;
            }
            // Only the two ids above are registered with this listener.
            throw new IllegalStateException("undefined view id.");
        }
    };
}
