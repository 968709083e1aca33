/*
 * Fills sms_list_item rows from an SMS cursor. SimpleCursorAdapter maps the "content" column to
 * the message body, and bindView adds the sender, an in/out icon and a reformatted timestamp.
 * readBitmap loads an image from the assets folder.
 */
package application.gsmdroid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class SmsSimpleCursorAdapter extends SimpleCursorAdapter
{
	private Context context;

	public SmsSimpleCursorAdapter(Context context, Cursor c)
	{
		super(context, R.layout.sms_list_item, c, new String[]
		{ "content" }, new int[] 
		{ R.id.message_body });

		this.context = context;
	}

	public void bindView(View view, Context context, Cursor c) 
	{
		super.bindView(view, context, c);

		/*Show the sender if the cursor provides it, otherwise hide the field.*/
		TextView sender = ((TextView) view.findViewById(R.id.message_sender));
		// getColumnIndex returns -1 when the query has no "sender" column, and then the field is
		// hidden.
		if(c.getColumnIndex("sender") >= 0)
			sender.setText(c.getString(c.getColumnIndex("sender")));
		else
			sender.setVisibility(View.GONE);
			
		ImageView icon = (ImageView) view.findViewById(R.id.message_image);
		// A value of 1 shows the incoming icon; any other value shows the outgoing one.
		boolean isin = c.getInt(c.getColumnIndex("received")) == 1;
		if(isin)
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.sms_in));
		else
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.sms_out));
		
		String eventDate = c.getString(c.getColumnIndex("timestamp"));
		// The timestamp needs at least 10 characters, with the year at 0–3, the month at 5–6 and
		// the day at 8–9. For example, "yyyy-MM-dd HH:mm:ss" becomes "dd-MM-yyyy HH:mm:ss", and
		// the time keeps its leading space. A shorter string throws
		// StringIndexOutOfBoundsException.
		String year = eventDate.substring(0, 4);
		String month = eventDate.substring(5, 7);
		String day = eventDate.substring(8, 10);
		String time = eventDate.substring(10);
		TextView timestamp = ((TextView) view.findViewById(R.id.message_date_created));
		timestamp.setText(day + "-" + month + "-" + year + time);
	}

	/**
	 * Read bitmap from assets folder
	 * 
	 * @param nomeImmagine - Path of the image to read, starting from assets folder
	 * @return Bitmap object or null if operation failed
	 */
	private Bitmap readBitmap(String nomeImmagine)
	{
		InputStream is = null;
		Bitmap bitmap = null;

		try
		{
			is = context.getAssets().open(nomeImmagine);
			// decodeStream can return null for data it cannot decode, so callers must handle null
			// even without an exception.
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (IOException e)
		{
			// The finally block still runs after this return, so an opened stream is closed either
			// way.
			return null;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return bitmap;
	}
}
