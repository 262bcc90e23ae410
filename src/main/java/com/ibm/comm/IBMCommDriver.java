/*
 * Registers this driver's ports with the javax.comm port registry and builds port objects for
 * them, using native calls from a library loaded once when the class initializes. initialize asks
 * native code for port names and type codes and adds each serial or parallel entry with this
 * driver as its owner. getCommPort later turns a name into a native handle and wraps that handle
 * in a serial or parallel port object.
 */
package com.ibm.comm;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class IBMCommDriver implements CommDriver {

	static {
		// The library load runs inside a privileged block, and a load failure is only printed, so
		// the error shows up later when a native method is first called.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
			try {
				System.loadLibrary("ibmcomm");
			} catch (SecurityException e) {
				System.err.println(e);
			} catch (UnsatisfiedLinkError e) {
				System.err.println(e);
			} catch (NullPointerException e) {
				System.err.println(e);
			}
			
			return null;
        	}});
	}

	private native Object[] _QueryPorts(byte[] ports);
	private native int _getPortHandle(String name);

	public IBMCommDriver() {
	}

	public CommPort getCommPort(final String portName, final int portType) {
		return AccessController.doPrivileged(
			new PrivilegedAction<CommPort>() {
				public CommPort run() {
					int handle;
					CommPort port = null;
		
					// A handle of -1 means the name gave no handle, and null is returned; a port
					// type other than serial or parallel also yields null.
					handle = _getPortHandle(portName);
					if (handle != (-1)) {
						switch (portType) {
						case CommPortIdentifier.PORT_SERIAL:
							port = new IBMSerialPort(portName, handle);
							break;
						case CommPortIdentifier.PORT_PARALLEL:
							port = new IBMParallelPort(portName, handle);
							break;
						}
					}
					return port;
        		}			
		});
	}

	public void initialize() {
		AccessController.doPrivileged(
            new PrivilegedAction<Object>() {
                public Object run() {
			byte[] portTypes = new byte[300];			
			String[] portName = (String[])_QueryPorts(portTypes);
			// Native code fills the type array in step with the returned names; the loop ends at
			// the first type code that is zero or negative, and entries after it are ignored.
			for( int i=0; portTypes[i]>0; i++) {
				if (portTypes[i] == CommPortIdentifier.PORT_SERIAL) {
					CommPortIdentifier.addPortName(portName[i], CommPortIdentifier.PORT_SERIAL, IBMCommDriver.this);	
				} else if ( portTypes[i] == CommPortIdentifier.PORT_PARALLEL ) {
					CommPortIdentifier.addPortName(portName[i], CommPortIdentifier.PORT_PARALLEL, IBMCommDriver.this);
				}		
			}
				return null;
           	}
		});
	}

}
