/*
 * Builds a small popup whose content is a single LinearLayout of TextViews, one per ActionItem,
 * each showing the item's icon to the left of its title. Items are appended in call order, and the
 * index at which an item was added is the position reported to the listener. A tap reports the
 * item and then closes the popup, and show anchors the popup to a given view as a drop-down.
 */
package com.welrelio.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A balloon of icon-and-text items shown next to a view, used for tips. Orientation 0 lays the
 * items out side by side, 1 one above the other. Tapping an item tells the listener its position
 * and action id.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout track;
	private final PopupWindow window;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		// Any orientation other than 0 gives a vertical stack.
		track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		track.setBackgroundColor(Color.parseColor("#FFF8E1"));
		track.setPadding(12, 12, 12, 12);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setOutsideTouchable(false);
	}

	public void addActionItem(final ActionItem item) {
		// Captured before adding, so the first item reports position 0 and the third reports 2.
		final int pos = items.size();
		items.add(item);
		TextView text = new TextView(context);
		text.setText(item.getTitle());
		text.setTextColor(Color.BLACK);
		text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		text.setCompoundDrawablePadding(8);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setPadding(8, 8, 8, 8);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after items were added still gets
				// taps; with none set, the tap only dismisses.
				if (listener != null) listener.onItemClick(QuickAction.this, pos, item.getActionId());
				dismiss();
			}
		});
		track.addView(text);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
