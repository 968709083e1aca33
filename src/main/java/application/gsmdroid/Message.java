/*
 * Holds one device command, the device it goes to and an optional schedule, and can be flattened
 * into a Parcel so it travels between activities as an Intent extra under EXTRA_MSG_INFO. The
 * no-argument constructor and empty() set the same defaults: empty strings, type SMS, id 0 and the
 * schedule disabled. putcmd overwrites only the command fields and putsch only the schedule
 * fields.
 */
package application.gsmdroid;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
	
	public String device_name, device_sim, command_set, command_name, command_text, schedule_date, schedule_time, schedule_days;
	public int command_type, schedule_id;
	public boolean schedule_enable;

	public static final String EXTRA_MSG_INFO = "msgInfo";	
	/**
	 * Codes stored in command_type; SMS is the default.
	 */
	public static final int SMS = 0;
	public static final int DTMF = 1;
	public static final int CALL = 2;
	public static final int GROUP = 3;
	
    public Message() {
    	device_name = "";
    	device_sim = "";
    	command_set = "";
    	command_name = "";
    	command_text = "";
    	command_type = SMS;
    	schedule_id = 0;
    	schedule_date = "";
    	schedule_time = "";
    	schedule_days = "";
    	schedule_enable = false;
    }
    public Message(String dev_name, String dev_sim, String cmd_set, String cmd_name, String cmd_text, int cmd_type, int sch_id, String sch_date, String sch_time, String sch_days, boolean enable) {
    	    device_name = dev_name;
    	    device_sim = dev_sim;
    		command_set = cmd_set;
    		command_name = cmd_name;
    		command_text = cmd_text;
    		command_type = cmd_type;
    		schedule_id = sch_id;
    		schedule_date = sch_date;
    		schedule_time = sch_time;
    		schedule_days = sch_days;
    		schedule_enable = enable;
        }
    
    public void putcmd(String dev_name, String dev_sim, String cmd_set, String cmd_name, String cmd_text, int cmd_type) {
	    device_name = dev_name;
	    device_sim = dev_sim;
		command_set = cmd_set;
		command_name = cmd_name;
		command_text = cmd_text;
		command_type = cmd_type;
    }

    public void putsch(int sch_id, String sch_date, String sch_time, String sch_days, boolean enable) {
	    schedule_id = sch_id;
		schedule_date = sch_date;
		schedule_time = sch_time;
		schedule_days = sch_days;
		schedule_enable = enable;
    }
    
    public void empty() {
    	device_name = "";
    	device_sim = "";
    	command_set = "";
    	command_name = "";
    	command_text = "";
    	command_type = SMS;
    	schedule_id = 0;
    	schedule_date = "";
    	schedule_time = "";
    	schedule_days = "";
    	schedule_enable = false;
    }
    
    public String toString() {
		return null;   
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering or adding a
     * field on only one side shifts and misreads every field after it.
     */
    public Message(Parcel in) {
    	device_name = in.readString();
    	device_sim = in.readString();
        command_set = in.readString();
        command_name = in.readString();
        command_text = in.readString();
        command_type = in.readInt();
        schedule_id = in.readInt();
        schedule_date = in.readString();
        schedule_time = in.readString();
        schedule_days = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        schedule_enable = in.readByte() != 0;
    }

    /**
     * 0 means the contents include no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(device_name);
    	dest.writeString(device_sim);
        dest.writeString(command_set);
        dest.writeString(command_name);
        dest.writeString(command_text);
        dest.writeInt(command_type);
        dest.writeInt(schedule_id);
        dest.writeString(schedule_date);
        dest.writeString(schedule_time);
        dest.writeString(schedule_days);
        dest.writeByte((byte) (schedule_enable ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract so getParcelable can rebuild a Message from its parcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
