package application.gsmdroid;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) and drops their
 * Bundle, while Android calls onCreateDialog(int, Bundle), the one the app overrides; and it keeps
 * managed cursors in a list of its own, so they are never requeried when the activity restarts.
 * This shadow lets Android's own code run for both. It also hands on a started activity's intent
 * as a parcelled copy, as Android's binder does, so that a Message changed after startActivity
 * is not changed in the intent.
 */
@Implements(Activity.class)
public class ShadowManagedActivity extends ShadowActivity {

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Direct
		void startManagingCursor(Cursor c);

		@Direct
		void stopManagingCursor(Cursor c);

		@Direct
		void startActivityForResult(Intent intent, int requestCode, Bundle options);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(Real.class, realActivity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	@Implementation
	protected void startManagingCursor(Cursor c) {
		reflector(Real.class, realActivity).startManagingCursor(c);
	}

	@Implementation
	protected void stopManagingCursor(Cursor c) {
		reflector(Real.class, realActivity).stopManagingCursor(c);
	}

	@Implementation
	protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		reflector(Real.class, realActivity).startActivityForResult(copy, requestCode, options);
	}
}
