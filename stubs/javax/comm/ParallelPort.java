/*
 * Stand-in for the javax.comm API, which no registry serves: a small working replacement written
 * from the calls that the com.ibm.comm driver and its example make.
 */
package javax.comm;

public abstract class ParallelPort extends CommPort {

	public static final int LPT_MODE_ANY = 0;
	public static final int LPT_MODE_SPP = 1;
	public static final int LPT_MODE_PS2 = 2;
	public static final int LPT_MODE_EPP = 3;
	public static final int LPT_MODE_ECP = 4;
	public static final int LPT_MODE_NIBBLE = 5;

	protected ParallelPort(String name) {
		super(name);
	}

	public abstract int getMode();

	public abstract boolean isPaperOut();

	public abstract boolean isPrinterBusy();

	public abstract boolean isPrinterError();

	public abstract boolean isPrinterSelected();

	public abstract boolean isPrinterTimedOut();
}
