/*
 * Stand-in for the MaterialDialog library (com.afollestad.materialdialogs), which no registry
 * here serves: a small working dialog on Android's own AlertDialog with only the members the
 * app calls. A button press calls the matching ButtonCallback method and closes the dialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

/**
 * The library's MaterialDialog extends its own Dialog subclass, not AlertDialog; here it is an
 * AlertDialog, so getButton and ShadowAlertDialog work on it.
 */
public class MaterialDialog extends AlertDialog {

	private View mCustomView;

	protected MaterialDialog(final Builder builder) {
		super(builder.mContext);
		setTitle(builder.mTitle);
		if (builder.mContent != null) {
			setMessage(builder.mContent);
		}
		if (builder.mCustomViewRes != 0) {
			mCustomView = LayoutInflater.from(builder.mContext).inflate(builder.mCustomViewRes, null);
			if (builder.mWrapInScrollView) {
				ScrollView scroll = new ScrollView(builder.mContext);
				scroll.addView(mCustomView);
				setView(scroll);
			} else {
				setView(mCustomView);
			}
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (builder.mCallback == null) {
					return;
				}
				if (which == BUTTON_POSITIVE) {
					builder.mCallback.onPositive(MaterialDialog.this);
				} else if (which == BUTTON_NEGATIVE) {
					builder.mCallback.onNegative(MaterialDialog.this);
				} else if (which == BUTTON_NEUTRAL) {
					builder.mCallback.onNeutral(MaterialDialog.this);
				}
			}
		};
		if (builder.mPositiveText != 0) {
			setButton(BUTTON_POSITIVE, builder.mContext.getText(builder.mPositiveText), listener);
		}
		if (builder.mNegativeText != 0) {
			setButton(BUTTON_NEGATIVE, builder.mContext.getText(builder.mNegativeText), listener);
		}
		if (builder.mNeutralText != 0) {
			setButton(BUTTON_NEUTRAL, builder.mContext.getText(builder.mNeutralText), listener);
		}
	}

	public View getCustomView() {
		return mCustomView;
	}

	public static abstract class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}

		public void onNeutral(MaterialDialog dialog) {
		}
	}

	public static class Builder {
		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mContent;
		private int mCustomViewRes;
		private boolean mWrapInScrollView;
		private int mPositiveText;
		private int mNegativeText;
		private int mNeutralText;
		private ButtonCallback mCallback;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder title(int titleRes) {
			return title(mContext.getText(titleRes));
		}

		public Builder title(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder content(CharSequence content) {
			mContent = content;
			return this;
		}

		public Builder customView(int layoutRes, boolean wrapInScrollView) {
			mCustomViewRes = layoutRes;
			mWrapInScrollView = wrapInScrollView;
			return this;
		}

		public Builder positiveText(int textRes) {
			mPositiveText = textRes;
			return this;
		}

		public Builder negativeText(int textRes) {
			mNegativeText = textRes;
			return this;
		}

		public Builder neutralText(int textRes) {
			mNeutralText = textRes;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			mCallback = callback;
			return this;
		}

		public MaterialDialog build() {
			return new MaterialDialog(this);
		}

		public MaterialDialog show() {
			MaterialDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}
}
