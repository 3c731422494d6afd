/*
 * Builds either an alert dialog or a progress dialog from values set on the fragment, and reports
 * button clicks and cancellation to one listener. Callers set text, icons, buttons, theme, gravity
 * or a custom view through the setters. onCreateDialog then picks the dialog kind and passes the
 * same fields to createAlertDialog or createProgressDialog. Those fields are read only when the
 * dialog is built, so they must be set before it is created. The action listener is read at click
 * time instead. Every int field uses -1 to mean unset.
 */
package com.torrira.ucdroid.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.EventListener;

public class AppDialogFragment extends DialogFragment {
	/**
	 * Receives the result of the dialog; every callback is followed by dismiss() inside the
	 * fragment, so an implementation need not close the dialog itself.
	 */
	public interface DialogActionListener extends EventListener {
		public void onNegativeClick();
		public void onPositiveClick();
	}

	/**
	 * For each text slot a resource id wins over a string: if both setTitleResId(id) and
	 * setTitleText("Map") are called, the title comes from id and the string is ignored.
	 */
	private int themeResId = -1;
	private int iconResId = -1;
	private int titleResId = -1;
	private String titleText = null;
	private int messageResId = -1;
	private String messageText = null;
	private int positiveButtonResId = -1;
	private String positiveButtonText = null;
	private int negativeButtonResId = -1;
	private String negativeButtonText = null;
	private DialogActionListener actionListener = null;
	private View customView = null;
	private int gravity = -1;
	private int progressStyle = -1;

	/**
	 * Shared by both buttons. Any other button notifies no listener, but every click still ends
	 * with the dismiss() call.
	 */
	private DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (actionListener != null) {
					actionListener.onPositiveClick();
				}
			} else {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (actionListener != null) {
						actionListener.onNegativeClick();
					}
				}
			}
			dismiss();
		}
	};

	/**
	 * The theme is applied through a ContextThemeWrapper only when themeResId is set. Each slot
	 * left unset is never passed to the builder, so an alert built with no button values has no
	 * buttons.
	 */
	private AlertDialog createAlertDialog(Activity host) {
		AlertDialog.Builder dialog;
		if (themeResId != -1) {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(host, themeResId));
		} else {
			dialog = new AlertDialog.Builder(host);
		}
		if (iconResId != -1) {
			dialog.setIcon(iconResId);
		}
		if (titleResId != -1) {
			dialog.setTitle(titleResId);
		} else {
			if (titleText != null) {
				dialog.setTitle(titleText);
			}
		}
		if (messageResId != -1) {
			dialog.setMessage(messageResId);
		} else {
			if (messageText != null) {
				dialog.setMessage(messageText);
			}
		}
		if (positiveButtonResId != -1) {
			dialog.setPositiveButton(positiveButtonResId, buttonClickListener);
		} else {
			if (positiveButtonText != null) {
				dialog.setPositiveButton(positiveButtonText, buttonClickListener);
			}
		}
		if (negativeButtonResId != -1) {
			dialog.setNegativeButton(negativeButtonResId, buttonClickListener);
		} else {
			if (negativeButtonText != null) {
				dialog.setNegativeButton(negativeButtonText, buttonClickListener);
			}
		}
		if (customView != null) {
			dialog.setView(customView);
		}

		return dialog.create();
	}

	/**
	 * No theme is used here. Message and button ids are first resolved with the fragment's
	 * getString because they go to methods taking text, while the title id goes to setTitle
	 * directly.
	 */
	private ProgressDialog createProgressDialog(Activity host) {
		ProgressDialog dialog = new ProgressDialog(host);
		dialog.setProgressStyle(progressStyle);
		if (iconResId != -1) {
			dialog.setIcon(iconResId);
		}
		if (titleResId != -1) {
			dialog.setTitle(titleResId);
		} else {
			if (titleText != null) {
				dialog.setTitle(titleText);
			}
		}
		if (messageResId != -1) {
			String message = getString(messageResId);
			dialog.setMessage(message);
		} else {
			if (messageText != null) {
				dialog.setMessage(messageText);
			}
		}
		if (positiveButtonResId != -1) {
			String buttonText = getString(positiveButtonResId);
			dialog.setButton(Dialog.BUTTON_POSITIVE, buttonText, buttonClickListener);
		} else {
			if (positiveButtonText != null) {
				dialog.setButton(Dialog.BUTTON_POSITIVE, positiveButtonText, buttonClickListener);
			}
		}
		if (negativeButtonResId != -1) {
			String buttonText = getString(negativeButtonResId);
			dialog.setButton(Dialog.BUTTON_NEGATIVE, buttonText, buttonClickListener);
		} else {
			if (negativeButtonText != null) {
				dialog.setButton(Dialog.BUTTON_NEGATIVE, negativeButtonText, buttonClickListener);
			}
		}
		if (customView != null) {
			dialog.setView(customView);
		}

		return dialog;
	}

	/**
	 * Returns a fragment with every field unset; configure it with the setters before it is shown.
	 */
	public static AppDialogFragment newInstance() {
		return new AppDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity host = getActivity();
		Dialog dialog;
		// Any value other than -1, such as ProgressDialog.STYLE_SPINNER, selects a progress
		// dialog; the alert path never reads progressStyle.
		if (progressStyle != -1) {
			dialog = createProgressDialog(host);
		} else {
			dialog = createAlertDialog(host);
		}
		// Gravity is copied into the window's layout attributes and written back with
		// setAttributes; left at -1, the window keeps its default placement.
		if (gravity != -1) {
			WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
			attributes.gravity = gravity;
			dialog.getWindow().setAttributes(attributes);
		}
		return dialog;
	}

	/**
	 * Read on each click or cancel rather than captured when the dialog is built, so it can be set
	 * or replaced after the dialog is shown.
	 */
	public void setActionListener(DialogActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setNegativeButtonResId(int negativeButtonResId) {
		this.negativeButtonResId = negativeButtonResId;
	}

	public void setNegativeButtonText(String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
	}

	public void setPositiveButtonResId(int positiveButtonResId) {
		this.positiveButtonResId = positiveButtonResId;
	}

	public void setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	/**
	 * Switches onCreateDialog to a progress dialog; setting -1 again before creation brings back
	 * the alert dialog.
	 */
	public void setProgressStyle(int progressStyle) {
		this.progressStyle = progressStyle;
	}

	public void setThemeResId(int themeResId) {
		this.themeResId = themeResId;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	/**
	 * Passed to whichever kind of dialog is built.
	 */
	public void setCustomView(View v) {
		customView = v;
	}

	/**
	 * Cancelling is reported as a negative click, so a listener cannot tell it apart from the
	 * negative button. dismiss() follows, as it does after a button click.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (actionListener != null) {
			actionListener.onNegativeClick();
		}
		dismiss();
	}
}
