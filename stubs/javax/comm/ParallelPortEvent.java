/*
 * Stand-in for the javax.comm API, which no registry serves: a small working replacement written
 * from the calls that the com.ibm.comm driver and its example make.
 */
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {

	public static final int PAR_EV_ERROR = 1;
	public static final int PAR_EV_BUFFER = 2;

	private int eventType;
	private boolean oldValue;
	private boolean newValue;

	public ParallelPortEvent(ParallelPort source, int eventType, boolean oldValue, boolean newValue) {
		super(source);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean getOldValue() {
		return oldValue;
	}

	public boolean getNewValue() {
		return newValue;
	}
}
