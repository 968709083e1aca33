/*
 * Shows the menu items as a grid in a PopupWindow at the bottom of the anchor's window, and hands
 * a clicked item to the listener. show builds a new popup on every call, splitting menuItems into
 * rows whose length depends on the current orientation. itemView attaches the click handler that
 * calls the listener and then, when hideOnSelect is set, hide. isShowing guards the shared
 * popupWindow, so the items can be replaced only between hide and the next show.
 */
package application.gsmdroid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu drawn at the bottom of the screen: its items, icon over caption, in rows of the count set
 * for the current orientation. A click on an item is reported to the listener.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private Context context;
	private OnMenuItemSelectedListener listener;
	private LayoutInflater layoutInflater;
	private ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
	/**
	 * Null until the first show, then replaced on each show and kept after dismiss, so isShowing
	 * checks both null and the window's own state.
	 */
	private PopupWindow popupWindow;
	private boolean hideOnSelect = true;
	/**
	 * Both counts serve as divisors in show, so they must be at least 1.
	 */
	private int itemsPerLinePortrait = 4;
	private int itemsPerLineLandscape = 8;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater layoutInflater) {
		this.context = context;
		this.listener = listener;
		this.layoutInflater = layoutInflater;
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		this.hideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		itemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		itemsPerLineLandscape = count;
	}

	/**
	 * The items can't change while the menu shows: hide it first.
	 */
	public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (isShowing()) {
			throw new Exception("The menu can't change while it is showing.");
		}
		// The caller's list is kept as given, so later changes to it appear at the next show.
		menuItems = items;
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public void show(View anchor) {
		// Returns without acting when the menu already shows or has no items, so a repeated show
		// neither stacks a second popup nor shows an empty bar.
		if (isShowing() || menuItems.isEmpty()) {
			return;
		}
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int perLine = landscape ? itemsPerLineLandscape : itemsPerLinePortrait;

		LinearLayout table = new LinearLayout(layoutInflater.getContext());
		table.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < menuItems.size(); i++) {
			// A new row starts at every multiple of perLine: with 10 items and 4 per line, the
			// rows get items 0-3, 4-7 and 8-9.
			if (i % perLine == 0) {
				row = new LinearLayout(table.getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setWeightSum(perLine);
				table.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// Width 0 with weight 1, against a weight sum of perLine, gives each item 1/perLine of
			// the row, so the two items of a short last row still take a quarter each.
			row.addView(itemView(menuItems.get(i)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		popupWindow = new PopupWindow(table, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void hide() {
		if (isShowing()) {
			popupWindow.dismiss();
		}
	}

	private View itemView(final CustomMenuItem item) {
		LinearLayout view = new LinearLayout(layoutInflater.getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setPadding(4, 8, 4, 8);

		ImageView icon = new ImageView(view.getContext());
		icon.setImageResource(item.getImageResourceId());
		view.addView(icon);

		TextView caption = new TextView(view.getContext());
		caption.setText(item.getCaption());
		caption.setTextColor(Color.WHITE);
		caption.setGravity(Gravity.CENTER);
		view.addView(caption);

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before hide, so the menu still counts as showing inside it and
				// a call to setMenuItems there throws.
				listener.MenuItemSelectedEvent(item);
				if (hideOnSelect) {
					hide();
				}
			}
		});
		return view;
	}
}
