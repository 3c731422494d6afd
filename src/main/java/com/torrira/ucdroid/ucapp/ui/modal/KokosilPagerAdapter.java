/*
 * Builds one KokosilGridFragment per site category, passing the category key and background color
 * as arguments, and hands them to a pager; refreshAll redraws every page.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torrira.ucdroid.model.Badge;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.ArrayList;
import java.util.List;

public class KokosilPagerAdapter extends FragmentPagerAdapter {

	private List<KokosilGridFragment> fragmentList;

	public KokosilPagerAdapter(FragmentManager fm) {
		super(fm);

		fragmentList = new ArrayList<KokosilGridFragment>();

		SiteManager controller = SiteManager.getInstance();
		List<Badge> categories = controller.getSiteCategories();

		// カテゴリーごとにフラグメントを作成する。
		if (categories.size() == 0) {
			Bundle bundle = new Bundle();

			KokosilGridFragment fragment = new KokosilGridFragment();
			fragment.setArguments(bundle);

			fragmentList.add(fragment);
		}
		else {
			for (Badge providerCategory : categories) {
				Bundle bundle = new Bundle();
				bundle.putString("categoryId", providerCategory.getKey());
				bundle.putInt("bgColor", providerCategory.getBgColor());

				KokosilGridFragment fragment = new KokosilGridFragment();
				fragment.setArguments(bundle);

				fragmentList.add(fragment);
			}
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE marks every page as gone, so notifyDataSetChanged makes the pager rebuild
		// them all.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}

	@Override
	public Fragment getItem(int position) {
		// 配列要素を返します。
		return fragmentList.get(position);
	}

	public void refreshAll() {
		// Fragments whose view has not been created yet return from refreshGrid at once.
		for (KokosilGridFragment fragment : fragmentList) {
			fragment.refreshGrid();
		}
	}
}
