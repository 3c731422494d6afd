/*
 * Implements the two-tab header of the search screen. Its category and attribute buttons and
 * summary checkbox live in the activity's layout and are looked up in onActivityCreated. A tab
 * click restyles both buttons and calls SearchActivity to flip its list, while SearchActivity
 * calls back to hide the attribute tab and update the checkbox image. categoryTabSelected records
 * the active tab, so a tap on the tab already active does nothing.
 */
package com.torrira.ucdroid.ucapp.ui.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;

public class SearchTabsetFragment extends Fragment {

  /**
   * tabIndex is stored under this key on save and read back when state exists.
   */
  private static final String ARG_TAB_INDEX = "data";

  private int tabIndex;
  private LinearLayout categoryButton;
  private LinearLayout attributeButton;
  private ImageView checkboxImage;

  /**
   * Starts true because SearchActivity opens on the category list.
   */
  private boolean categoryTabSelected = true;

  public SearchTabsetFragment() {}

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(ARG_TAB_INDEX, tabIndex);
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Disable enter/exit animations for this fragment.
    return AnimationUtils.loadAnimation(getActivity(), R.anim.no_animation);
  }

  /**
   * Needs attributeButton, so it must not run before onActivityCreated.
   */
  public void setAttributeTabVisible(boolean visible) {
    attributeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setCheckboxChecked(boolean checked) {
    int imageStatus = checked
     ? R.drawable.search_checkbox1
     : R.drawable.search_checkbox0;
    checkboxImage.setImageResource(imageStatus);
  }

  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);

    if (state != null) {
      tabIndex = state.getInt(ARG_TAB_INDEX);
    }

    Activity activity = getActivity();
    categoryButton = (LinearLayout) activity.findViewById(R.id.button_to_category);
    attributeButton = (LinearLayout) activity.findViewById(R.id.button_to_attribute);
    checkboxImage = (ImageView) activity.findViewById(R.id.imageview_checkbox);

    categoryButton.setOnClickListener(tabClickListener);
    attributeButton.setOnClickListener(tabClickListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    final View rootView = inflater.inflate(
        R.layout.fragment_search_tabset, container, false);
    return rootView;
  }

  /**
   * The local flag shadows the field, and the field is written only after the switch. Tapping the
   * active tab returns early and changes nothing. From the category tab, tapping attribute
   * restyles both buttons, shows the attribute list and stores false. Any other view id throws.
   */
  private View.OnClickListener tabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      final SearchActivity activity = (SearchActivity)getActivity();
      boolean categoryTabSelected = false;
      switch(view.getId()) {
        case R.id.button_to_category:
          if (SearchTabsetFragment.this.categoryTabSelected) {
            return;
          }
          categoryButton.setBackgroundResource(R.drawable.bg_style_search_mock_tabset_on);
          attributeButton.setBackgroundResource(R.drawable.bg_style_search_mock_tabset_off);
          activity.showCategoryList();
          categoryTabSelected = true;
          break;
        case R.id.button_to_attribute:
          if (!SearchTabsetFragment.this.categoryTabSelected) {
            return;
          }
          categoryButton.setBackgroundResource(R.drawable.bg_style_search_mock_tabset_off);
          attributeButton.setBackgroundResource(R.drawable.bg_style_search_mock_tabset_on);
          activity.showAttributeList();
          categoryTabSelected = false;
          break;
        default:
          throw new IllegalStateException("undefined view id.");
      }
      SearchTabsetFragment.this.categoryTabSelected = categoryTabSelected;
    }
  };
}
