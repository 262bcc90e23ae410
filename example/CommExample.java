/*
 * Example: does the host's part of starting the driver, lists its ports, then opens the port
 * named on the command line and uses it as a javax.comm user would.
 *
 *   java CommExample PORT TEXT [BAUD DATABITS STOPBITS PARITY]
 *
 * The serial settings are the javax.comm constant values (default 9600 8 1 0: 8N1).
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;

import com.ibm.comm.IBMCommDriver;

public class CommExample {

	/**
	 * Exits with status 2 when fewer than two arguments are given and with status 1 on any
	 * failure. On success it prints every registered port, then what was sent and received on the
	 * chosen one.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: CommExample PORT TEXT [BAUD DATABITS STOPBITS PARITY]");
			System.exit(2);
		}
		// This must run before the listing, because the enumeration below returns the ports that
		// the driver registered when it initialized.
		new IBMCommDriver().initialize();
		CommPortIdentifier found = null;
		for (CommPortIdentifier id : Collections.list(CommPortIdentifier.getPortIdentifiers())) {
			System.out.println("port " + id.getName() + (id.getPortType() == CommPortIdentifier.PORT_SERIAL ? " serial" : " parallel"));
			// The name must match a listed one exactly, so PORT is given in full as printed above.
			if (id.getName().equals(args[0]))
				found = id;
		}
		// A null from open is reported the same way as an unknown name.
		CommPort port = found == null ? null : found.open("CommExample", 2000);
		if (port == null) {
			System.err.println("error: no port " + args[0]);
			System.exit(1);
		}
		try {
			if (port instanceof SerialPort)
				serial((SerialPort) port, args);
			else
				parallel((ParallelPort) port, args[1]);
		} catch (Exception e) {
			System.err.println("error: " + e);
			System.exit(1);
		} finally {
			port.close();
		}
	}

	private static void serial(SerialPort port, String[] args) throws Exception {
		int[] p = { 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE };
		// Extra arguments replace the defaults in the order baud, data bits, stop bits, parity.
		// For example, "ttyS0 hi 19200 7" gives 19200, 7, 1, 0, and anything past the sixth
		// argument is ignored.
		for (int i = 2; i < args.length && i < 6; i++)
			p[i - 2] = Integer.parseInt(args[i]);
		port.setSerialPortParams(p[0], p[1], p[2], p[3]);
		// Every event other than data available is printed as output empty, since only those two
		// notifications are turned on.
		port.addEventListener(e -> System.out.println("event " + (e.getEventType() == SerialPortEvent.DATA_AVAILABLE ? "data available" : "output empty")));
		port.notifyOnDataAvailable(true);
		port.notifyOnOutputEmpty(true);
		OutputStream out = port.getOutputStream();
		out.write(args[1].getBytes());
		out.flush();
		System.out.println("sent: " + args[1]);
		port.enableReceiveTimeout(1000);
		InputStream in = port.getInputStream();
		byte[] buf = new byte[256];
		StringBuilder got = new StringBuilder();
		// With the receive timeout set, a read that finds nothing gives 0 instead of blocking,
		// which ends this loop.
		for (int n; (n = in.read(buf)) > 0; )
			got.append(new String(buf, 0, n));
		System.out.println("received: " + got.toString().trim());
		System.out.println("DTR " + port.isDTR() + " RTS " + port.isRTS() + " CTS " + port.isCTS()
			+ " DSR " + port.isDSR() + " RI " + port.isRI() + " CD " + port.isCD());
	}

	private static void parallel(ParallelPort port, String text) throws Exception {
		OutputStream out = port.getOutputStream();
		out.write(text.getBytes());
		out.flush();
		System.out.println("printed: " + text);
		System.out.println("mode " + port.getMode() + " paper out " + port.isPaperOut() + " busy " + port.isPrinterBusy()
			+ " error " + port.isPrinterError() + " selected " + port.isPrinterSelected() + " timed out " + port.isPrinterTimedOut());
		InputStream in = port.getInputStream();
		// Waits up to 100 × 10 ms, about one second, for the far end to answer.
		for (int i = 0; i < 100 && in.available() == 0; i++)
			Thread.sleep(10);
		// With nothing available the array has length 0, so read returns 0 and "received: " is
		// printed blank.
		byte[] buf = new byte[in.available()];
		System.out.println("received: " + new String(buf, 0, in.read(buf)).trim());
	}
}
