package application.gsmdroid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter that highlights the row at the selected position; -1 selects none.
 */
public class SelectedAdapter extends SimpleCursorAdapter {
	private int selectedPos = -1;

	public SelectedAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Rows are reused, so every row other than the selected one is reset.
		if (selectedPos == position) v.setBackgroundResource(R.drawable.list_item_bl_selected);
		else v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}
}
