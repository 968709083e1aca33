/*
 * Binds the scheduler's cursor rows to list items, mapping the device, command, date, time and
 * days columns to their views. The enable checkbox on each row is driven by the itemChecked list,
 * which is filled from the enable column in cursor order. A checkbox click reads the clicked row
 * into a Message, stores the new flag through DatabaseHelper, then asks MainContext to enable or
 * disable that schedule. selectedPos marks one highlighted row, which deleteItem relies on.
 */
package application.gsmdroid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.util.ArrayList;

public class SchedulerCursorAdapter extends SimpleCursorAdapter {

    private Context context;
    private Cursor cursor;
    DatabaseHelper databaseHelper;

    /**
     * Sized to the row count at construction.
     */
    boolean[] checkBoxState;
    private LayoutInflater mInflater;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPos = -1;
    /**
     * One Boolean per cursor row, indexed by list position. getView reads it by position, so it
     * must stay aligned with the cursor after every requery, which is why deleteItem removes the
     * entry at selectedPos.
     */
    private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

    public SchedulerCursorAdapter(Context context, Cursor cursor) {
        super(context, R.layout.scheduler_item, cursor, new String[] {
                "device",
                "cmdname",
                "date",
                "time",
                "days"}, new int[] {
                R.id.device, R.id.command, R.id.date, R.id.time, R.id.days
        });
        this.context = context;
        this.cursor=cursor;
        this.databaseHelper = new DatabaseHelper(context);
        checkBoxState = new boolean[this.cursor.getCount()];
        int index = 0;
        // Rewinding to before the first row lets the loop's moveToNext start at row 0; for
        // example, enable values 1, 0, 2 give [true, false, true].
        this.cursor.moveToPosition(-1);
        while(this.cursor.moveToNext())
        	itemChecked.add(index++, this.cursor.getInt(
    				this.cursor.getColumnIndex("enable")) != 0);
        mInflater = LayoutInflater.from(context);
        if (databaseHelper != null)
			databaseHelper.close();
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
    }

    public void setSelectedPosition(int pos){
        // Notifying makes the list call getView again, which repaints the highlight background.
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPos;
    }

    /**
     * The itemChecked entry removed is at selectedPos, so the selection must be the row of
     * scheduleId before this call. The selection is then cleared.
     */
    public void deleteItem(int scheduleId){
    	 databaseHelper.deleteSchedule(scheduleId);
    	 itemChecked.remove(selectedPos);
         // The itemChecked entry is removed before the requery so the list and the refreshed
         // cursor have the same length.
         cursor.requery();
         setSelectedPosition(-1);
         Toast.makeText(context, R.string.message_item_deleted, Toast.LENGTH_SHORT).show();
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        CheckBox checkbox = (CheckBox) v.findViewById(R.id.enable);
        // The box state comes from itemChecked, not from the recycled view, so a reused row never
        // shows another row's state.
        checkbox.setChecked(itemChecked.get(position));
        checkbox.setOnClickListener(new View.OnClickListener() {
      	  	public void onClick(View v) {
	      	    // Perform action on clicks, depending on whether it's now checked
      	  		View mParent = ((View) v.getParent());	
   	        	ListView list = (ListView) mParent.getParent();
   	        	int position = list.getPositionForView(mParent);
      	  	    Message message = new Message(); 
   	        	// Moves the shared cursor to the clicked row so the reads below come from that
   	        	// schedule.
   	        	cursor.moveToPosition(position);
   	        	CheckBox cb = (CheckBox) v.findViewById(R.id.enable);
 				message.device_sim = cursor.getString(cursor.getColumnIndex("sim"));
 				message.device_name = cursor.getString(cursor.getColumnIndex("device"));
 				message.command_name = cursor.getString(cursor.getColumnIndex("cmdname"));
 				message.command_set = cursor.getString(cursor.getColumnIndex("cmdset"));
 				message.command_text = cursor.getString(cursor.getColumnIndex("cmdtext"));
 				message.schedule_id = cursor.getInt(cursor.getColumnIndex("_id"));
 				message.schedule_date = cursor.getString(cursor.getColumnIndex("date"));
 				message.schedule_time = cursor.getString(cursor.getColumnIndex("time"));
 				message.schedule_days = cursor.getString(cursor.getColumnIndex("days"));
 				// The click has already toggled the box, so this is the new state the user asked
 				// for.
 				message.schedule_enable = cb.isChecked();
      	  		// Dots are stripped so that a days value made only of dots counts as having no
      	  		// repeat days.
      	  		String rDays = message.schedule_days.replace(".", "");
      	  		// A one-time schedule (no repeat days) can only be toggled while its date is valid
      	  		if(!rDays.isEmpty() || GSMDroidApplication.MainContext.checkDate(message.schedule_date, message.schedule_time))
      	  		{
	      	  		if(!databaseHelper.enableSchedule(cb.isChecked(), message.schedule_id))
	         	    {
	         	    	// Not stored: the box goes back and the alarm is left as it is.
	         	    	cb.setChecked(!cb.isChecked());
	         	    	return;
	         	    }		
	      	    	if (cb.isChecked()) {
	      	    		itemChecked.set(position, true);
	      	    		GSMDroidApplication.MainContext.enableSchedule(context, message, true);
	      	    	}
	          	    else {
	          	    	itemChecked.set(position, false);
	          	    	GSMDroidApplication.MainContext.enableSchedule(context, message, false);
	          	    }
	          	    // Refreshes the cursor so later reads see the stored enable flag.
	          	    cursor.requery();
      	      	 }
      	  		else cb.setChecked(false);
           	}
        });
        // Rows are recycled, so each one is set explicitly to either the selected drawable or
        // transparent.
        if (selectedPos == position) v.setBackgroundResource(R.drawable.list_item_bl_selected);
        else v.setBackgroundColor(Color.TRANSPARENT);
        return v;

    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
    	// Inflates with the parent for its layout params without attaching; the base getView calls
    	// this only when there is no view to recycle.
    	return mInflater.inflate(R.layout.scheduler_item, parent, false);
    }
}
