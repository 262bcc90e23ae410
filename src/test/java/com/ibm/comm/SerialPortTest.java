/*
 * Tests the driver's serial ports ttyS0 and ttyS1, which act as the two ends of one link, so bytes
 * written on a come out of b and the other way round. Each test opens both ports fresh and closes
 * them afterwards, while the devices and driver stay up for the whole run. Settings are checked
 * both through the port's getters and through stty's view of the device. Events are checked
 * through a blocking queue polled with a time limit, so a missing event fails instead of hanging.
 */
package com.ibm.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SerialPortTest {

	private IBMSerialPort a, b;

	@BeforeEach
	void openBothEnds() throws Exception {
		StandInDevices.start();
		a = (IBMSerialPort) StandInDevices.open("ttyS0");
		b = (IBMSerialPort) StandInDevices.open("ttyS1");
	}

	@AfterEach
	void closeBothEnds() {
		a.close();
		b.close();
	}

	@Test
	void driverStartListsBothSerialPorts() {
		assertEquals(CommPortIdentifier.PORT_SERIAL, StandInDevices.id("ttyS0").getPortType());
		assertEquals(CommPortIdentifier.PORT_SERIAL, StandInDevices.id("ttyS1").getPortType());
	}

	@Test
	void openGivesASerialPortInRawMode() {
		// The port name is the full device path, which is the form that stty -F needs below.
		assertEquals(StandInDevices.DIR + "/ttyS0", a.getName());
		assertEquals(SerialPort.DATABITS_8, a.getDataBits());
		assertEquals(SerialPort.PARITY_NONE, a.getParity());
	}

	@Test
	void portParametersAreSet() throws Exception {
		// A pseudo-terminal keeps eight data bits and no parity.
		a.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		assertEquals(19200, a.getBaudRate());
		assertEquals(SerialPort.STOPBITS_2, a.getStopBits());
		// stty reports the device's real speed, so this checks that the driver reached the device
		// rather than only storing the value.
		assertTrue(stty().contains("speed 19200 baud"));
		assertTrue(stty().contains(" cstopb"));
	}

	@Test
	void flowControlIsSetOnTheDevice() throws Exception {
		// The mode is 1|2|8 = 11. stty should show crtscts for RTS/CTS, ixon for XON/XOFF out, and
		// -ixoff because XON/XOFF in is not set.
		int mode = SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT | SerialPort.FLOWCONTROL_XONXOFF_OUT;
		a.setFlowControlMode(mode);
		assertEquals(mode, a.getFlowControlMode());
		assertTrue(stty().contains(" crtscts") && stty().contains(" ixon") && stty().contains(" -ixoff"));
		// Set back to none so flow control is not left set on the device.
		a.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	}

	private String stty() throws Exception {
		// Runs stty against the device and returns its standard output. The exit status is not
		// checked, so a failing stty just yields text that fails the contains checks.
		return new String(new ProcessBuilder("stty", "-F", a.getName(), "-a").start().getInputStream().readAllBytes());
	}

	@Test
	void thresholdReadWaitsForAllBytes() throws Exception {
		// With a threshold of 4, the read must block across the 200 ms gap until both "ab" and
		// "cd" have arrived. A read returning 2 after the first write fails the test.
		b.enableReceiveThreshold(4);
		OutputStream out = a.getOutputStream();
		new Thread(() -> {
			try {
				out.write("ab".getBytes());
				Thread.sleep(200);
				out.write("cd".getBytes());
			} catch (Exception e) {
			}
		}).start();
		byte[] buf = new byte[10];
		assertEquals(4, b.getInputStream().read(buf));
		assertEquals("abcd", new String(buf, 0, 4));
	}

	@Test
	void writeOnOneEndIsReadOnTheOther() throws Exception {
		a.getOutputStream().write("hello".getBytes());
		a.getOutputStream().flush();
		assertEquals("hello", StandInDevices.readAll(b.getInputStream(), 5));
		// Nothing beyond the five bytes may be delivered, so an echo or a duplicate would show up
		// here.
		assertEquals(0, b.getInputStream().available());
	}

	@Test
	void dataAvailableAndOutputEmptyReachTheListener() throws Exception {
		LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		b.addEventListener(e -> events.add(e.getEventType()));
		b.notifyOnDataAvailable(true);
		b.notifyOnOutputEmpty(true);
		a.getOutputStream().write('x');
		// Events must arrive in order: data available on b first, then output empty after b itself
		// writes.
		assertEquals(SerialPortEvent.DATA_AVAILABLE, events.poll(2, TimeUnit.SECONDS));
		assertEquals("x", StandInDevices.readAll(b.getInputStream(), 1));
		b.getOutputStream().write('y');
		assertEquals(SerialPortEvent.OUTPUT_BUFFER_EMPTY, events.poll(2, TimeUnit.SECONDS));
		assertEquals("y", StandInDevices.readAll(a.getInputStream(), 1));
	}

	@Test
	void ctsBitReachesTheListenerWithTheLineState() throws Exception {
		LinkedBlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<>();
		b.addEventListener(events::add);
		b.notifyOnCTS(true);
		Field field = IBMSerialPort.class.getDeclaredField("notifyThread");
		field.setAccessible(true);
		((IBMSerialNotifyThread) field.get(b)).EventHandler(0x8);
		SerialPortEvent event = events.poll(2, TimeUnit.SECONDS);
		assertEquals(SerialPortEvent.CTS, event.getEventType());
		// The event carries the line state: its new value equals what isCTS reads now, and its old
		// value is the opposite.
		assertEquals(b.isCTS(), event.getNewValue());
		assertEquals(!b.isCTS(), event.getOldValue());
	}

	@Test
	void listenerCanBeRemovedAndAnotherAdded() throws Exception {
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		b.addEventListener(e -> events.add("first"));
		b.removeEventListener();
		b.addEventListener(e -> events.add("second"));
		b.notifyOnDataAvailable(true);
		a.getOutputStream().write('z');
		assertEquals("second", events.poll(2, TimeUnit.SECONDS));
		assertEquals("z", StandInDevices.readAll(b.getInputStream(), 1));
		// After the single event, 200 ms with no further event shows that the removed listener is
		// not called.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void closeEndsTheNotifyThreads() throws Exception {
		Set<Thread> before = StandInDevices.driverThreads();
		SerialPort port = (SerialPort) StandInDevices.open("ttyS0");
		port.addEventListener(e -> { });
		Set<Thread> started = new HashSet<>(StandInDevices.driverThreads());
		started.removeAll(before);
		// Opening the port and adding a listener must start exactly two threads in the driver's
		// package, and close must end both, with up to two seconds allowed for each.
		assertEquals(2, started.size());
		port.close();
		assertTrue(StandInDevices.allEnded(started));
	}

	@Test
	void refusedParametersKeepTheOldSettings() throws Exception {
		a.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		// Nine data bits and a baud rate of 12345 are refused by the driver itself.
		assertThrows(UnsupportedCommOperationException.class,
			() -> a.setSerialPortParams(9600, 9, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
		assertThrows(UnsupportedCommOperationException.class,
			() -> a.setSerialPortParams(12345, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
		// Taken by the driver but refused by the device, which goes back to 9600.
		assertThrows(UnsupportedCommOperationException.class,
			() -> a.setSerialPortParams(19200, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD));
		// After the refusals the device is still at 9600, and the getters still show 8 data bits
		// and no parity.
		assertTrue(stty().contains("speed 9600 baud"));
		assertEquals(9600, a.getBaudRate());
		assertEquals(SerialPort.DATABITS_8, a.getDataBits());
		assertEquals(SerialPort.PARITY_NONE, a.getParity());
		a.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		// 0x100 lies outside the four flow-control bits 1, 2, 4 and 8, so it is refused and the
		// mode stays none.
		assertThrows(UnsupportedCommOperationException.class, () -> a.setFlowControlMode(0x100));
		assertEquals(SerialPort.FLOWCONTROL_NONE, a.getFlowControlMode());
	}

	@Test
	void readWithTimeoutAndNoDataReturns() throws Exception {
		a.enableReceiveTimeout(300);
		InputStream in = a.getInputStream();
		long start = System.currentTimeMillis();
		// Each read waits out the 300 ms timeout: the array read returns 0 and the single-byte
		// read returns -1. Together they take at least 600 ms, which is above the 500 ms checked.
		assertEquals(0, in.read(new byte[8]));
		assertEquals(-1, in.read());
		assertTrue(System.currentTimeMillis() - start >= 500);
	}
}
