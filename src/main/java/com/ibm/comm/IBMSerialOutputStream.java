/*
 * Writes bytes to a serial port through native calls, throwing IOException when a call returns -2
 * and ignoring any other result. The single-byte and array writes pass both the port handle and
 * the per-port data, while flush passes only the handle. close does nothing and leaves the handle
 * to the port.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * This class provides output stream functionality through a serial port -again a very simple OOP representation
 * of the serial port operation - specifically the writing and flushing of raw-bytes.
 * </p>
 *
 */

public class IBMSerialOutputStream extends OutputStream {

    /**
     * The handle of the port that is being used.
     */

	private int handle = 0;
	private int iPerPortData = 0;
	private native int _WriteByteSerial(int handle, int b, int iPerPortData);
	private native int _WriteByteArraySerial(int handle, byte[] b, int offset, int length, int iPerPortData);
	private native int _WriteSerialFlush(int handle);

    /**
     * IBMSerialOutputStream's Constructor. Stores the port handle and the per-port data
     * that are used by this stream.
     *
     * @param h The argument representing the handle of the port being handled by this class.
     * @param perPortData The per-port data of the port.
     */

	public IBMSerialOutputStream(int h, int perPortData) {
		
		super();
		handle = h;
		iPerPortData = perPortData;
    }

	public void close () throws IOException {

	}

	public void flush() throws IOException {

		int result = _WriteSerialFlush(handle);
		if ( result == -2 ) 
			throw new IOException();
	}

	public void write(int b) throws IOException {

		// The full int is handed to native code without being masked to its low eight bits.
		int result =  _WriteByteSerial(handle, b, iPerPortData);
		if ( result == -2 ) 
			throw new IOException();
	}

	public void write(byte b[]) throws IOException {

		// Writes the whole array from offset 0 in one native call. A null array fails on b.length
		// before native code is reached.
		int result =  _WriteByteArraySerial(handle, b, 0, (b.length), iPerPortData );
		if ( result == -2 ) 
			throw new IOException();
	}

	public void write(byte b[], int off, int len) throws IOException {

		// The offset and length go to native code unchecked; only a -2 result is reported as an
		// IOException.
		int result =  _WriteByteArraySerial(handle, b, off, len, iPerPortData);
		if ( result == -2 ) 
			throw new IOException();
	}

}
