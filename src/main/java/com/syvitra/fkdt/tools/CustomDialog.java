/*
 * Builds a styled dialog from a layout with a title, a message and four button slots. Builder
 * stores each setting, and create() inflates custom_dialog under Theme_CustomDialog. It hides the
 * title or message view whose text is null and passes every button slot through setupButton with
 * the which code its listener will receive. The constructor is private, so instances come only
 * from Builder, and each create() call makes a new dialog from the builder's values at that
 * moment.
 */
package com.syvitra.fkdt.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvitra.fkdt.R;

/**
 * 自定义样式的对话框，通过 {@link Builder} 创建。
 * 最多四个按钮（确定、中间、取消、最后），未设置的按钮不显示。
 */
public class CustomDialog extends Dialog {

	/**
	 * 最后一个按钮点击时传给监听器的 which 值。
	 * DialogInterface 只定义了 BUTTON_POSITIVE(-1)、BUTTON_NEGATIVE(-2)、BUTTON_NEUTRAL(-3)，这里取 -4 以示区别。
	 */
	private static final int BUTTON_LAST = -4;

	private CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		/**
		 * Text fields left null hide their views; every setter returns the builder for chaining.
		 */
		private Context mContext;
		private String mTitle;
		private String mMessage;

		private String mPositiveButtonText;
		private String mNeutralButtonText;
		private String mNegativeButtonText;
		private String mLastButtonText;

		private DialogInterface.OnClickListener mPositiveButtonListener;
		private DialogInterface.OnClickListener mNeutralButtonListener;
		private DialogInterface.OnClickListener mNegativeButtonListener;
		private DialogInterface.OnClickListener mLastButtonListener;

		/**
		 * Defaults to true; create() passes it to Dialog.setCancelable, which decides whether the
		 * back key cancels.
		 */
		private boolean mCancelable = true;
		private DialogInterface.OnKeyListener mOnKeyListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * A null text hides the button whatever the listener; a null listener with text gives a
		 * button that only dismisses.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveButtonText = text;
			mPositiveButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mNeutralButtonText = text;
			mNeutralButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeButtonText = text;
			mNegativeButtonListener = listener;
			return this;
		}

		public Builder setLastButton(String text, DialogInterface.OnClickListener listener) {
			mLastButtonText = text;
			mLastButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			mOnKeyListener = onKeyListener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext, R.style.Theme_CustomDialog);
			// Inflated without a parent, so the root's own layout params are not applied;
			// setContentView below supplies full width and wrapped height.
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);

			TextView title = (TextView) layout.findViewById(R.id.title);
			if (mTitle != null) {
				title.setText(mTitle);
			} else {
				title.setVisibility(View.GONE);
			}

			TextView message = (TextView) layout.findViewById(R.id.message);
			if (mMessage != null) {
				message.setText(mMessage);
			} else {
				message.setVisibility(View.GONE);
			}

			// Each slot is wired separately, so any subset may be shown; the layout decides their
			// order on screen.
			setupButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
					mPositiveButtonText, mPositiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			setupButton(dialog, (Button) layout.findViewById(R.id.neutralButton),
					mNeutralButtonText, mNeutralButtonListener, DialogInterface.BUTTON_NEUTRAL);
			setupButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
					mNegativeButtonText, mNegativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			setupButton(dialog, (Button) layout.findViewById(R.id.lastButton),
					mLastButtonText, mLastButtonListener, BUTTON_LAST);

			dialog.setContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(mCancelable);
			// Only a non-null listener is installed; otherwise the dialog keeps its default key
			// handling.
			if (mOnKeyListener != null) {
				dialog.setOnKeyListener(mOnKeyListener);
			}
			return dialog;
		}

		/**
		 * 没有文字的按钮隐藏；点击时先回调监听器，再关闭对话框
		 */
		private void setupButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The listener runs while the dialog is still showing, then dismiss
						// follows.
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}
	}
}
