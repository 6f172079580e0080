package com.welrelio.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction balloon: an icon and a text, known to the listener by its action id.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;

	/**
	 * Values are kept as given; a null icon makes the item show its text only.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
