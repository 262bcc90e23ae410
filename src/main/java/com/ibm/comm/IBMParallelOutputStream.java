/*
 * Writes bytes to a parallel port through native calls on one handle, throwing IOException when a
 * call returns -2 and ignoring any other result. close releases nothing; the port's own close
 * frees the native handle.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * This class extends OutputStream. An instance of this class is retrieved through the getOutputStream
 * method in the parent parallel port class.
 * </p> 
 *
 */

public class IBMParallelOutputStream extends OutputStream {

    /**
     * The handle used by the output stream.
     */

	private int handle = 0;

	private native int _WriteByteParallel(int handle, int b);

	private native int _WriteByteArrayParallel(int handle, byte[] b, int offset, int length);

	private native int _WriteParallelFlush(int handle);

    /**
     * IBMParallelOutputStream constructor. Constructs and creates a new instance using the handle passed in.
     *
     * @param h The handle to use when writing to the parallel output.
     */

	public IBMParallelOutputStream(int h) {
		super();
		handle = h;
    }

	public void close () throws IOException {
	}

	public void flush() throws IOException {
		int result = _WriteParallelFlush(handle); 
		if ( result == -2) 
			throw new IOException();
	}

	public void write(int b) throws IOException {

		int result = _WriteByteParallel(handle, b);
		if ( result == -2) 
			throw new IOException();
	}

	public void write(byte b[]) throws IOException {

		// Writes the whole array from offset 0 in one native call, not one call per byte as
		// OutputStream's default would make.
		int result = _WriteByteArrayParallel(handle, b, 0, (b.length) );
		if ( result == -2) 
			throw new IOException();
	}

	public void write(byte b[], int off, int len) throws IOException {

		int result = _WriteByteArrayParallel(handle, b, off, len);
		if ( result == -2) 
			throw new IOException();
	}

}
