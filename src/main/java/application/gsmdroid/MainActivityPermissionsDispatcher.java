/*
 * Gates four MainActivity actions (sending a message, sending an SMS, checking phone state and
 * backing up the database) behind runtime permissions. Each *WithCheck method runs its action at
 * once if the permissions are already held. Otherwise it parks the call's arguments in a static
 * pending slot and asks the system, using a request code from 0 to 3. The activity must forward
 * its permission result to onRequestPermissionsResult. That method picks the slot by request code,
 * replays the stored call through grant() when permission was given, and clears the slot. Only one
 * request per action can wait at a time.
 */
package application.gsmdroid;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Each action has its own permission array, a request code unique within this class and one
     * static pending slot; results are matched to the action only through that code.
     */
    private static final String[] PERMISSION_SENDMESSAGE = new String[]{"android.permission.CALL_PHONE"};
    private static final int REQUEST_SENDMESSAGE = 0;
    /**
     * Static, so it is shared by every MainActivity instance, and a second call made before the
     * answer arrives replaces the first request.
     */
    private static GrantableRequest PENDING_SENDMESSAGE;

    private MainActivityPermissionsDispatcher() {
    }

    /**
     * Holds the arguments of one deferred sendMessage call so it can be replayed once the
     * permission arrives.
     */
    private final static class SendMessagePermissionRequest implements GrantableRequest {
        /**
         * Weak, so a request left waiting does not keep a finished activity alive; each callback
         * checks for null and does nothing if the activity is gone.
         */
        private final WeakReference<MainActivity> weakTarget;
        private final Context context;
        private final Message message;

        private SendMessagePermissionRequest(MainActivity target, Context context, Message message) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.context = context;
            this.message = message;
        }

        /**
         * Asks the system again with the same code, so the answer comes back through
         * onRequestPermissionsResult.
         */
        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_SENDMESSAGE, REQUEST_SENDMESSAGE);
            }

        }

        /**
         * Left empty because nothing ran before the permission, so there is nothing to undo.
         */
        public void cancel() {
        }

        /**
         * Replays the stored call with the captured arguments, but only while the activity still
         * exists.
         */
        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.sendMessage(this.context, this.message);
            }

        }
    }


    /**
     * The arguments are parked in the slot before the request because the system answers
     * asynchronously, and only the slot carries them to the result callback.
     */
    static void sendMessageWithCheck(MainActivity target, Context context, Message message) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDMESSAGE)) {
            target.sendMessage(context, message);
        } else {
            PENDING_SENDMESSAGE = new SendMessagePermissionRequest(target, context, message);
            ActivityCompat.requestPermissions(target, PERMISSION_SENDMESSAGE, REQUEST_SENDMESSAGE);
        }
    }



    /**
     * Same pattern as the message path, under code 1, keeping the SIM and text to send.
     */
    private static final String[] PERMISSION_SENDSMS = new String[]{"android.permission.SEND_SMS"};
    private static final int REQUEST_SENDSMS = 1;
    private static GrantableRequest PENDING_SENDSMS;

    private final static class SendSMSPermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final String msg;
        private final String sim;

        private SendSMSPermissionRequest(MainActivity target, String sim, String msg) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.sim = sim;
            this.msg = msg;
        }

        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_SENDSMS, REQUEST_SENDSMS);
            }

        }

        public void cancel() {
        }

        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.sendSMS(this.sim, this.msg);
            }

        }
    }

    static void sendSMSWithCheck(MainActivity target, String sim, String msg) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDSMS)) {
            target.sendSMS(sim, msg);
        } else {
            PENDING_SENDSMS = new SendSMSPermissionRequest(target, sim, msg);
            ActivityCompat.requestPermissions(target, PERMISSION_SENDSMS, REQUEST_SENDSMS);
        }
    }


    /**
     * The fast path needs both permissions to be held, and the request asks for the pair under
     * code 2.
     */
    private static final String[] PERMISSION_CHECKPHONESTATE = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"};
    private static final int REQUEST_CHECKPHONESTATE = 2;
    private static GrantableRequest PENDING_CHECKPHONESTATE;

    private final static class CheckPhoneStatePermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final Context context;
        private final Intent intent;

        private CheckPhoneStatePermissionRequest(MainActivity target, Context context, Intent intent) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.context = context;
            this.intent = intent;
        }

        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKPHONESTATE, REQUEST_CHECKPHONESTATE);
            }

        }

        public void cancel() {
        }

        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.checkPhoneState(this.context, this.intent);
            }

        }
    }

    /**
     * Same check-or-park flow for a received phone-state intent; the context and intent are kept
     * until the answer arrives.
     */
    static void checkPhoneStateWithCheck(MainActivity target, Context context, Intent intent) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPHONESTATE)) {
            target.checkPhoneState(context, intent);
        } else {
            PENDING_CHECKPHONESTATE = new CheckPhoneStatePermissionRequest(target, context, intent);
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKPHONESTATE, REQUEST_CHECKPHONESTATE);
        }
    }

    /**
     * Code 3 gates the database backup; the path is kept so the backup can be replayed.
     */
    private static final String[] PERMISSION_BACKUPDATABASE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_BACKUPDATABASE = 3;
    private static GrantableRequest PENDING_BACKUPDATABASE;

    private final static class BackupDatabasePermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final Context context;
        private final String path;

        private BackupDatabasePermissionRequest(MainActivity target, Context context, String path) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.context = context;
            this.path = path;
        }

        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_BACKUPDATABASE, REQUEST_BACKUPDATABASE);
            }

        }

        public void cancel() {
        }

        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.BackupDatabase(this.context, this.path);
            }

        }
    }

    static void BackupDatabaseWithCheck(MainActivity target, Context context, String path) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BACKUPDATABASE)) {
            target.BackupDatabase(context, path);
        } else {
            PENDING_BACKUPDATABASE = new BackupDatabasePermissionRequest(target, context, path);
            ActivityCompat.requestPermissions(target, PERMISSION_BACKUPDATABASE, REQUEST_BACKUPDATABASE);
        }
    }


    /**
     * Must be called from the activity's own result callback with the code it received; codes
     * other than 0 to 3 match no case and are ignored.
     */
    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SENDMESSAGE:
                // If the app targets SDK 23 or later, the reported results are used. For older
                // targets the case goes on only if the permission is held right now. Example: with
                // targetSdk 22 and no CALL_PHONE, the whole block is skipped and the slot stays as
                // it is.
                if (PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDMESSAGE)) {
                    // The stored call runs only when the results show a grant and a request is
                    // waiting; a denial simply drops it.
                    if (PermissionUtils.verifyPermissions(grantResults) && PENDING_SENDMESSAGE != null) {
                        PENDING_SENDMESSAGE.grant();
                    }

                    // Cleared whether the permission was granted or denied, so a later answer with
                    // the same code cannot replay an old call.
                    PENDING_SENDMESSAGE = null;
                }
                break;
            case REQUEST_SENDSMS:
                if (PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDSMS)) {
                    if (PermissionUtils.verifyPermissions(grantResults) && PENDING_SENDSMS != null) {
                        PENDING_SENDSMS.grant();
                    }

                    PENDING_SENDSMS = null;
                }
                break;
            case REQUEST_CHECKPHONESTATE:
                if (PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPHONESTATE)) {
                    if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CHECKPHONESTATE != null) {
                        PENDING_CHECKPHONESTATE.grant();
                    }

                    PENDING_CHECKPHONESTATE = null;
                }
                break;
            case REQUEST_BACKUPDATABASE:
                // Same handling for the backup request; as the last case it needs no break.
                if (PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_BACKUPDATABASE)) {
                    if (PermissionUtils.verifyPermissions(grantResults) && PENDING_BACKUPDATABASE != null) {
                        PENDING_BACKUPDATABASE.grant();
                    }

                    PENDING_BACKUPDATABASE = null;
                }
        }

    }
}
