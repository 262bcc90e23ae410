/*
 * Shared test support that brings up the devices and driver once per JVM, finds and opens ports by
 * short name, and supplies helpers that wait for data and for driver threads. Port names are full
 * paths under DIR, so id adds the folder itself. Reads wait by polling available, and thread
 * checks pick out threads whose class lies in the driver's package.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/** Starts stubs/devices.sh once in IBMCOMM_DEVDIR and the driver on it, as the host would. */
final class StandInDevices {

	/**
	 * Null when IBMCOMM_DEVDIR is unset, and every path below is built from it.
	 */
	static final String DIR = System.getenv("IBMCOMM_DEVDIR");
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started)
			return;
		run("start");
		// The stop runs at JVM exit, and any failure it has is ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				run("stop");
			} catch (Exception e) {
			}
		}));
		new IBMCommDriver().initialize();
		// Set last, so a start that threw is tried again by the next caller.
		started = true;
	}

	private static void run(String cmd) throws Exception {
		if (new ProcessBuilder("sh", "stubs/devices.sh", cmd, DIR).inheritIO().start().waitFor() != 0)
			throw new IOException("devices.sh " + cmd + " failed");
	}

	static CommPortIdentifier id(String name) {
		for (CommPortIdentifier id : Collections.list(CommPortIdentifier.getPortIdentifiers()))
			if (id.getName().equals(DIR + "/" + name))
				return id;
		// Returns null for an unknown name, which makes open throw NullPointerException.
		return null;
	}

	static CommPort open(String name) {
		return id(name).open("test", 2000);
	}

	/** Reads n bytes, waiting at most two seconds for them. */
	static String readAll(InputStream in, int n) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		while (in.available() < n && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// After two seconds it reads whatever is there, which may be fewer or more than n bytes.
		// Callers compare the whole string, which catches both cases.
		byte[] b = new byte[in.available()];
		return new String(b, 0, in.read(b));
	}

	/** The driver's notify and reader threads alive now. */
	static Set<Thread> driverThreads() {
		return Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getClass().getPackageName().equals("com.ibm.comm"))
			.collect(Collectors.toSet());
	}

	static boolean allEnded(Set<Thread> threads) throws InterruptedException {
		for (Thread t : threads)
			t.join(2000);
		return threads.stream().noneMatch(Thread::isAlive);
	}
}
