package com.torrira.ucdroid.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner-like field for choosing several items. A tap opens a multi-choice dialog over the
 * items; OK keeps the new choice, shows the chosen names joined with ", " and reports the names
 * and their indexes to the listener. Cancel keeps the previous choice.
 */
public class ItemSelectView extends TextView {
	public interface Listener {
		public void onNamesChanged(List<String> list);
		public void onIndexesChanged(List<Integer> list);
	}

	private List<String> items = new ArrayList<String>();
	private boolean[] checked = new boolean[0];
	private Listener listener;

	public ItemSelectView(Context context) {
		super(context);
		init();
	}

	public ItemSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoices();
			}
		});
	}

	/**
	 * Replaces the items. The previous choice is cleared and the listener is not called.
	 */
	public void setItems(List<String> items) {
		this.items = new ArrayList<String>(items);
		this.checked = new boolean[this.items.size()];
		updateText();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private List<String> getSelectedNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				names.add(items.get(i));
			}
		}
		return names;
	}

	private List<Integer> getSelectedIndexes() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				indexes.add(i);
			}
		}
		return indexes;
	}

	private void updateText() {
		setText(TextUtils.join(", ", getSelectedNames()));
	}

	private void showChoices() {
		// The dialog edits a copy, so Cancel leaves the current choice untouched.
		final boolean[] pending = checked.clone();
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), pending,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								pending[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checked = pending;
						updateText();
						if (listener != null) {
							listener.onNamesChanged(getSelectedNames());
							listener.onIndexesChanged(getSelectedIndexes());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
