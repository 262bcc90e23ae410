/*
 * Reads bytes from a parallel port through native calls keyed by the port handle and the per-port
 * data block, turning a native result of -2 into an IOException and passing any other result back
 * unchanged. A ReadParallelThread is built with this stream and started as soon as the stream
 * exists, and close stops it. readPort and stopReading are the native entry points that act on the
 * same per-port data. mark, reset and skip leave the port untouched.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This class is a concrete implementation of the InputStream class. This class is retrieved via the getInputStream method in the parent
 * parallel port class.
 * </p>
 *
 */

public class IBMParallelInputStream extends InputStream {

    /**
     * The handle for the memory that is per-port, and was set in the instantiation of this port, while the handle
     * is the native handle for the port.
     */

    private int handle, iPerPortData;

    /**
     * The parallel port that instantiated this class.
     */

    private IBMParallelPort pPort;

    /**
     * The thread that reads from this port.
     */

    private ReadParallelThread rpt;
    private native int _ReadByteParallel(int handle, int iPerPortData);
    private native int _ReadByteArrayParallel(int handle, byte[] b, int offset, int length, int iPerPortData);
    private native int _readPort(int iPerPortData);
    private native int _stopReading(int iPerPortData);
    private native int _ReadParallelAvailable(int iPerPortData);

    /**
     * Constructor for IBMParallelInputStream.
     *
     * @param port The IBMParallelPort port that created the class.
     * @param h The native handle that the port is using.
     * @param perPortData The handle for the memory the port is using.
     */

    public IBMParallelInputStream(IBMParallelPort port, int h, int perPortData) {
	
		super();
		handle = h;
		pPort = port;
		iPerPortData = perPortData;

		// The reader thread starts inside the constructor, so building this stream starts work at
		// once; the port creates this stream only once and caches it.
		rpt = new ReadParallelThread(this);
		rpt.start();
	}

	/**
     * Returns the number of bytes that the Input stream currently holds - and can be safely read without
     * impending I/O impact
     *
     * @return An integer representing the number of bytes that can be read.
     */

	public int available() throws IOException {
	
		// Unlike the read calls, the available count is looked up from the per-port data alone,
		// without the handle.
		int result = _ReadParallelAvailable(iPerPortData);

		if ( result == -2) 
			throw new IOException();

		return result;
	}

    public void close () throws IOException {

		// The thread's stop flag is set before the thread is stopped; the native handle and
		// per-port data are left for the port's own close to release. A second close does nothing.
		if (rpt == null)
			return;
		rpt.setStopFlag();
		rpt.stop();
		rpt = null;
	}

	/**
     * Marks a current place in the buffer so that the reset method can reset the buffer to the
     * starting point. As the Parallel port cannot support this, it does not do anything.
     *
     * @param readAheadLimit An integer specifying the value by which you can reset the buffer
     * of the class.
     */

	public synchronized void mark(int readAheadLimit) {}

	/**
     * Determines whether the parallel port supports the mark and reset methods.
     *
     * @return A boolean that is always false.
     */

    public boolean markSupported() {
		return false;
	}

	/**
     * Returns the next byte of data from the parallel port input stream.
     *
     * @return An integer representing the next available byte.
     *
     * @exception IOException If the reading of the parallel port fails.
     */

	public int read() throws IOException {

		// Only -2 is treated as failure, so any other native result, including -1, is returned to
		// the caller unchanged.
		int result = _ReadByteParallel(handle, iPerPortData);
		
		if ( result == -2) 
			throw new IOException();
		else
			return result;
	}

	/**
     * This method reads some number of bytes from the parallel port, placing them into the buffer
     * referenced through the parameters.
     *
     * @param b An array of byte data that the parallel buffer information will be returned to.
     *
     * @return An integer representing the actual number of bytes read.
     *
     * @exception IOException If the reading of the parallel port fails.
     */

	public int read(byte b[]) throws IOException {

		// Reads into the whole array, from offset 0 for up to b.length bytes. The count returned
		// is whatever the native call reports. A null array fails on b.length before native code
		// is reached.
		int result = _ReadByteArrayParallel(handle, b, 0, (b.length), iPerPortData);
		
		if ( result == -2) 
			throw new IOException();
		else 
			return result;
	}

	/**
     * This method reads some number of bytes (with an offset) from the parallel port, placing them into
     * the array referenced through the parameters.
     *
     * @param b An array of byte data that the parallel buffer information will be returned to.
     * @param off An integer representing where the buffer will begin to be written.
     * @param len An integer representing the bytes required to be in the buffer, for the reading
     * and return of the buffer information.
     *
     * @return An integer representing the actual number of bytes read.
     *
     * @exception IOException If the reading of the parallel port fails.
     */

	public int read(byte b[], int off, int len) throws IOException {

		int result = _ReadByteArrayParallel(handle, b, off, len, iPerPortData);
		
		if ( result == -2) 
			throw new IOException();
		else
			return result;
	}

	public void readPort() {
		// Hands reading over to native code on the per-port data; the native return value is
		// discarded.
		_readPort(iPerPortData);
	}

    /**
     * Resets the passed buffer to the last marked position, but as this class does not support this
     * action, this method does nothing.
     */

	public synchronized void reset() throws IOException {
	}

	public long skip(long nBytes) throws IOException {
		// Always reports zero bytes skipped and consumes nothing from the port.
		return 0;
	}

	public void stopReading() {
		// Native counterpart to readPort, acting on the same per-port data; its result is dropped.
		_stopReading(iPerPortData);
	}

}
