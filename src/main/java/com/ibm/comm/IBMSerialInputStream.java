/*
 * Reads bytes from a serial port through native calls that take the port handle and the per-port
 * data, throwing IOException when a call returns -2 and returning any other result unchanged. The
 * array reads also pass a minimum read count, taken from the owning IBMSerialPort at each call, so
 * a change on the port applies to the next read. mark, reset and close do nothing, and skip always
 * returns zero.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This class provides input stream functionality through a serial port - a very simple OOP representation
 * of the serial port operation specifically the reading raw-bytes, as well as the counting of the number of
 * available bytes to be read.
 * </p>
 *
 */

public class IBMSerialInputStream extends InputStream {

    /**
     * The IBMSerialPort that created the stream.
     */

	private IBMSerialPort sPort;

    /**
     * The handle of the port that is being used, and its per-port data.
     */

	private int handle, iPerPortData;
	private native int _ReadByteSerial(int handle, int iPerPortData);
	private native int _ReadByteArraySerial(int handle, byte[] b, int offset, int length, int minRead, int iPerPortData);
	private native int _ReadSerialAvailable(int handle, int iPerPortData);

    /**
     * IBMSerialInputStream's Constructor. Stores the port, the port handle and the per-port data
     * that are used by this stream.
     *
     * @param port The owner of this IBMSerialInputStream class.
     * @param h The argument representing the handle of the port being handled by this class.
     * @param perPortData The per-port data of the port.
     */

	public IBMSerialInputStream(IBMSerialPort port, int h, int perPortData) {
	
		super();
		handle = h;
		sPort = port;
		iPerPortData = perPortData;
	}

	public int available() throws IOException {

		// Unlike the parallel stream, the available count is asked for with both the handle and
		// the per-port data.
		int result = _ReadSerialAvailable(handle, iPerPortData);

		if ( result == -2) 
			throw new IOException();

		return result;
	}

	public void close () throws IOException {

	}

	private int getMinRead() {
		return sPort.getMinRead();
	}

	public synchronized void mark(int readAheadLimit) {
	}

	public boolean markSupported() {
		return false;
	}

	public int read() throws IOException {

		// Only -2 is treated as failure, so any other native result, including -1, is returned as
		// is.
		int result = _ReadByteSerial(handle, iPerPortData);
		
		if ( result == -2 ) {
			throw new IOException();
		}
		else
			return result;
	}

	public int read(byte b[]) throws IOException {

		// Fills from offset 0 up to b.length bytes. An empty array still makes the native call,
		// and a null array fails on b.length before native code is reached.
		int result = _ReadByteArraySerial(handle, b, 0, (b.length), sPort.getMinRead(),iPerPortData);

		if ( result == -2)
			throw new IOException();
		else
			return result;
	}

	public int read(byte b[], int off, int len) throws IOException {

		// The offset and length are passed to native code unchecked.
		int result = _ReadByteArraySerial(handle, b, off, len, sPort.getMinRead(),iPerPortData);

		if ( result == -2) 
			throw new IOException();
		else
			return result;
	}

	public synchronized void reset() throws IOException {

	}

	public long skip(long nBytes) throws IOException {

		return 0;
	}

}
