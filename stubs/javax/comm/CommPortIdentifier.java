/*
 * Stand-in for the javax.comm API, which no registry serves: a small working replacement written
 * from the calls that the com.ibm.comm driver and its example make.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private static final Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();

	private String name;
	private int portType;
	private CommDriver driver;

	private CommPortIdentifier(String name, int portType, CommDriver driver) {
		this.name = name;
		this.portType = portType;
		this.driver = driver;
	}

	public static void addPortName(String portName, int portType, CommDriver driver) {
		// A name already registered keeps its first entry, so a driver that initializes twice
		// lists each port once.
		for (CommPortIdentifier id : ports)
			if (id.name.equals(portName))
				return;
		ports.addElement(new CommPortIdentifier(portName, portType, driver));
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return portType;
	}

	public CommPort open(String owner, int timeout) {
		return driver.getCommPort(name, portType);
	}
}
