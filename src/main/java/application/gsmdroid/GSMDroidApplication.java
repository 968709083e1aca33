/*
 * Holds process-wide static state: the Application instance, stored in the constructor so
 * getContext works from anywhere, plus a MainActivity reference, an outgoing number and a trial
 * flag that onCreate sets for the demo build type.
 */
package application.gsmdroid;

import android.app.Application;
import android.content.Context;

public class GSMDroidApplication extends Application
{
	private static GSMDroidApplication instance;
	public static MainActivity MainContext;
	public static boolean trial = false;
	public static String outgoingNumber;

	public GSMDroidApplication()
	{
		instance = this;
	}

	public static Context getContext()
	{
		return instance;
	}
	
	public static void setMainActivityContext(MainActivity mainContext)
	{
		MainContext = mainContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		initSingletons();
		
		// turn the trial mode on for demo version of the application
		if (BuildConfig.APPLICATION_TYPE.equals("demo"))
		{ 	
			trial = true;
		} 
	}

	protected void initSingletons()
	{
	}

}
