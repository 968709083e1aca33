/*
 * Relays every broadcast it receives to the MainActivity of the full or trial package, chosen by
 * build flavor, passing the original intent and the method name checkPhoneState as extras.
 */
package application.gsmdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneStateReceiver extends BroadcastReceiver {

  public void onReceive(Context context, Intent receivedIntent) {

    Intent intent = new Intent();

	if (BuildConfig.FLAVOR.equals("demo"))
		intent.setClassName("application.gsmdroidtrial", "application.gsmdroidtrial.MainActivity");
	else
		intent.setClassName("application.gsmdroid", "application.gsmdroid.MainActivity");

	// Needed because the activity is started from a receiver's context, not from an activity.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("callmethod", "checkPhoneState");	    
	intent.putExtra("intent", receivedIntent);
   
	context.startActivity(intent);
  }
}
