/*
 * Tests the driver's parallel port lp0. Each test opens the port fresh, along with a reader and a
 * writer on its far end. Writes are checked by reading the far end, reads by writing into it, and
 * events through a queue that the listener fills. The devices and driver stay up across tests, and
 * each test closes its own port and streams afterwards.
 */
package com.ibm.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParallelPortTest {

	private IBMParallelPort lp;
	private FileInputStream farIn;
	private FileOutputStream farOut;

	@BeforeEach
	void openPortAndFarEnd() throws Exception {
		StandInDevices.start();
		lp = (IBMParallelPort) StandInDevices.open("lp0");
		// The far end is the path DIR followed by ".printer", a sibling of the device folder (for
		// example /tmp/dev.printer for /tmp/dev).
		farIn = new FileInputStream(StandInDevices.DIR + ".printer");
		farOut = new FileOutputStream(StandInDevices.DIR + ".printer");
	}

	@AfterEach
	void close() throws Exception {
		lp.close();
		farIn.close();
		farOut.close();
	}

	@Test
	void driverStartListsLp0AsParallel() {
		assertEquals(CommPortIdentifier.PORT_PARALLEL, StandInDevices.id("lp0").getPortType());
	}

	@Test
	void writtenAndFlushedBytesArriveAtTheFarEnd() throws Exception {
		OutputStream out = lp.getOutputStream();
		out.write("print me".getBytes());
		out.write('!');
		out.flush();
		// readAll waits for nine bytes, so the single byte written after the array must arrive
		// too.
		assertEquals("print me!", StandInDevices.readAll(farIn, 9));
	}

	@Test
	void bytesFromTheFarEndAreRead() throws Exception {
		farOut.write("status".getBytes());
		assertEquals("status", StandInDevices.readAll(lp.getInputStream(), 6));
		farOut.write('?');
		assertEquals('?', lp.getInputStream().read());
	}

	@Test
	void bufferEventFollowsAWrite() throws Exception {
		LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		lp.addEventListener(e -> events.add(e.getEventType()));
		lp.notifyOnBuffer(true);
		lp.getOutputStream().write('x');
		// poll gives null after two seconds, so a missing buffer event fails the test instead of
		// hanging it.
		assertEquals(ParallelPortEvent.PAR_EV_BUFFER, events.poll(2, TimeUnit.SECONDS));
		assertEquals("x", StandInDevices.readAll(farIn, 1));
	}

	@Test
	void closeEndsTheReaderAndNotifyThreads() throws Exception {
		Set<Thread> before = StandInDevices.driverThreads();
		ParallelPort port = (ParallelPort) StandInDevices.open("lp0");
		port.getInputStream();
		((IBMParallelPort) port).addEventListener(e -> { });
		Set<Thread> started = new HashSet<>(StandInDevices.driverThreads());
		started.removeAll(before);
		// Calling getInputStream and addEventListener together must start exactly two new threads
		// in the driver's package.
		assertEquals(2, started.size());
		port.close();
		assertTrue(StandInDevices.allEnded(started));
	}

	@Test
	void statusCallsAnswerOnADeviceWithoutPrinterStatus() {
		// A device with no printer status must still answer: SPP mode and false for every status
		// call.
		assertEquals(ParallelPort.LPT_MODE_SPP, lp.getMode());
		assertFalse(lp.isPaperOut());
		assertFalse(lp.isPrinterBusy());
		assertFalse(lp.isPrinterError());
		assertFalse(lp.isPrinterSelected());
		assertFalse(lp.isPrinterTimedOut());
	}
}
