/*
 * Represents one open parallel port as a javax.comm ParallelPort, backed by a native handle and a
 * per-port data block fetched in the constructor. The input and output streams are created on
 * first request and then reused. The input stream shares the handle and the per-port data, while
 * the output stream uses only the handle. Printer status and mode queries go straight to native
 * code, while framing, threshold, timeout and mode changes are refused or ignored. close first
 * winds down the notify thread and the streams, then releases the native handle and the per-port
 * data, and finally calls the superclass close.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.ParallelPort;
import javax.comm.ParallelPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * <p>
 * This class extends the abstract class ParallelPort, describing a parallel port and its operations. This class if 
 * obtained through the getPort method of the CommPortIdentifier class. Communication (InputStream and OutputStream
 * classes) must be obtained and received from using the methods of this class. Other methods in this class supply
 * additional information and allow the manipulation of the event notification system.
 * </p>
 *
 */

public class IBMParallelPort extends ParallelPort {

	    /**
     * Event number for ON_BUFFER. This is used to set event for buffer to empty with ParallelPort.
     */

	public static final int ON_BUFFER = 2;

	/**
     * Event number for ON_ERROR. This is used to set event for buffer to error with ParallelPort.
     */

	public static final int ON_ERROR = 1;

	/**
     * The handle that handles the parallel port.
     */

	private int handle;

	/**
     * The storage handle used by this class.
     */

	private int iPerPortData;

	/**
     * The event listener that the parallel port retrieves.
     */

	private ParallelPortEventListener listener;

	/**
     * The name of the port that called this constructor.
     */

	private String Portname;

	/**
     * The Thread notification thread.
     */

	private IBMParallelNotifyThread notifyThread = null;

	/**
     * The InputStream object, used to read the data coming from the communications port.
     */

	private IBMParallelInputStream is = null;

	/**
     * The OutputStream object, used to write data to the communications port.
     */

	private IBMParallelOutputStream os = null;
    private native void _close(int handle, String Portname);
    private native int _freePerPortData(int iPerPortData);
    private native int _getMode(int handle);
    private native int _getPerPortData(int handle, String Portname);
    private native boolean _isPaperOut(int handle);
    private native boolean _isPrinterBusy(int handle);
    private native boolean _isPrinterError(int handle);
    private native boolean _isPrinterSelected(int handle);
    private native boolean _isPrinterTimedOut(int handle);

    /**
     * IBMParallelPort's Constructor. Constructs a port with a name and a handle,
     * and retrieves its per-port data.
     *
     * @param name A String object that is the name of the port.
     * @param h The handle to the port that will be used for communication.
     */

    public IBMParallelPort(String name, int h) {

	super(name);
	Portname = name;
	handle = h;
	// The per-port data is fetched here and freed only in close, so the input stream built from it
	// depends on the port still being open.
	iPerPortData = _getPerPortData(handle, name);
    }

	/**
     * Adds the specified ParallelPortEventListener lsnr to the parallel port to
     * receive ParallelPortEvents from this IBMParallelPort instance.
     *
     * @param lsnr The ParallelPortEventListener for the port.
     *
     * @exception TooManyListenersException The port already has a ParallelPortEventListener and
     * is unable to add another.
     */

    public void addEventListener(ParallelPortEventListener lsnr) throws TooManyListenersException {
	// Adding the listener already held does nothing, while a different listener throws. For
	// example, adding A and then A again succeeds, but adding B after that throws. The first
	// listener also starts the notify thread that notifyOnBuffer and notifyOnError arm.
	if (listener==null) {
		listener = lsnr;
		notifyThread = new IBMParallelNotifyThread(this, handle, lsnr);
		notifyThread.start();
	} else if (listener != lsnr)
		throw new TooManyListenersException();
    }

    /**
     * Closes operation of the parallel port. This stops the notification thread, closes the port's
     * input and output streams and frees the per-port data.
     */

    public void close() {
	
	// The notify thread and the streams are stopped before _close, so they are finished with the
	// handle and the per-port data before those are released.
	if (notifyThread!=null) {
		notifyThread.setStopFlag();
		notifyThread.stop();
	}

	if (os!=null) {
		try {
			// An IOException from closing a stream is swallowed, so the native release below still
			// runs.
			os.close();
			os = null;
		} catch (IOException e) {}		
	}

	if (is!=null) {
		try {
			// Closing the input stream stops its reader thread but does not touch the native
			// handle.
			is.close();
			is = null;
		} catch (IOException e) {}		
	}

	_close(handle, Portname);
	_freePerPortData(iPerPortData);
	super.close();
    }

    /**
     * Disables receive framing.
     */

    public void disableReceiveFraming() {
    }

    /**
     * Disables receive threshold.
     */

    public void disableReceiveThreshold() {
    }

    /**
     * Disables receive timeout.
     */

    public void disableReceiveTimeout() {
    }

    /**
     * Enables RECEIVEFRAMING for the ParallelPort and sets the frame byte
     * (not implemented).
     */

    public void enableReceiveFraming(int f) throws UnsupportedCommOperationException {
	throw new UnsupportedCommOperationException();
    }

    /**
     * Enables the RECEIVETHRESHOLD and sets the threshold value (not implemented).
     */

    public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException {
	throw new UnsupportedCommOperationException();
    }

    /**
     * Enables the RECEIVETIMEOUT and sets the timeout value (not implemented).
     */

    public void enableReceiveTimeout(int time) throws UnsupportedCommOperationException {
	throw new UnsupportedCommOperationException();
    }

    /**
     * Returns the size of the parallel port's input buffer.
     *
     * @return Default parallel input buffer size.
     */

    public int getInputBufferSize() {
	// A fixed value; setInputBufferSize does not change it.
	return 1024;
    }

    /**
     * Returns a new open IBMParallelInputStream.
     *
     * @return The parallel port input stream.
     */

	public InputStream getInputStream() throws IOException { 
	if (is==null)
		is = new IBMParallelInputStream(this, handle, iPerPortData);
	return is;
    }

    /**
     * Returns the communications mode that the parallel port is currently operating in.
     *
     * @return The mode of the parallel port in an integer.
     */

    public int getMode() {
	return _getMode(handle);
    }

    /**
     * Returns the size of the output buffer that is free (not implemented).
     *
     * @return -1 as no buffers can be free.
     */

    public int getOutputBufferFree() {
	// Returns -1 instead of a count.
	return -1;
    }

    /**
     * Returns the size of the output buffer (not implemented).
     *
     * @return The default parallel buffer size.
     */

    public int getOutputBufferSize() {
	return 1024; 
    }

    /**
     * Returns a new open IBMParallelOutputStream for this port.
     *
     * @return The parallel port output stream.
     */

	public OutputStream getOutputStream() throws IOException {
	if (os==null)
		os = new IBMParallelOutputStream(handle);
	return os;
    }

    /**
     * Returns the Receive Framing byte (not implemented).
     *
     * @return -1 as no framing bytes can exist.
     */

    public int getReceiveFramingByte() {
	return -1;
    }

    /**
     * Returns the Receive threshold (not implemented).
     *
     * @return -1 as no thresholds can exist.
     */

    public int getReceiveThreshold() {
	return -1;
    }

    /**
     * Returns the Receive timeout (not implemented).
     *
     * @return -1 as no timeouts can exist.
     */

    public int getReceiveTimeout() {
	return -1;
    }

    /**
     * This method returns the current status of the paper state (true if paper is out).
     *
     * @return The boolean that represents the paper state.
     */

    public boolean isPaperOut() {
	return _isPaperOut(handle);
    }

    /**
     * This method returns the current status of the printer state (true if the printer
     * is busy).
     *
     * @return The boolean that represents the printer's state (busy).
     */

    public boolean isPrinterBusy() {
	return _isPrinterBusy(handle);
    }

    /**
     * This method returns the current status of the printer state (true if
     * there is a printer error).
     *
     * @return The boolean that represents the printer's state (error).
     */

    public boolean isPrinterError() {
	return _isPrinterError(handle);
    }

    /**
     * This method returns the current status of the printer state (true if
     * the printer is selected).
     *
     * @return The boolean that represents the printer's state (selected).
     */

    public boolean isPrinterSelected() {
	return _isPrinterSelected(handle);
    }

    /**
     * This method returns the current status of the printer state (true if
     * the printer has timed out).
     *
     * @return The boolean that represents the printer's state (timed out).
     */

    public boolean isPrinterTimedOut() {
	return _isPrinterTimedOut(handle);
    }

    /**
     * This method returns if the receive framing is enabled or disabled. Again,
     * as this class is not implemented, RECEIVEFRAMING cannot be enabled at all.
     *
     * @return Returns false as this is not implemented.
     */

    public boolean isReceiveFramingEnabled() {
	return false;
    }

    /**
     * This method returns if the receive threshold is enabled or disabled. Again,
     * as this class is not implemented, RECEIVETHRESHOLDING cannot be enabled at all.
     *
     * @return Returns false as this is not implemented.
     */

    public boolean isReceiveThresholdEnabled() {
	return false;
    }

    /**
     * This method returns if the receive timeout is enabled or disabled. Again,
     * as this class is not implemented, RECEIVETIMEOUTing cannot be enabled at all.
     *
     * @return Returns false as this is not implemented.
     */

    public boolean isReceiveTimeoutEnabled() {
	return false;
    }

    /**
     * Allows the event-notification for the buffer to be enabled or disabled.
     *
     * @param enable Whether or not the buffer notification is to be enabled or disabled.
     */

    public void notifyOnBuffer(boolean enable) {

		// Does nothing unless both a notify thread and a listener exist; otherwise the request is
		// dropped without an error.
		if ( ( notifyThread != null) && ( listener != null) ) {
			notifyThread.AddNotify(ON_BUFFER, enable);
		}
	}

    /**
     * Allows the event-notification for an error of the parallel port to be enabled or disabled.
     *
     * @param enable Whether or not the error notification is to be enabled or disabled.
     */

    public void notifyOnError(boolean enable) {

		if ( ( notifyThread != null) && ( listener != null) ) {
			notifyThread.AddNotify(ON_ERROR, enable);
		}
	}

    /**
     * Removes the ParallelPortEventListener from this port and stops
     * the notification thread.
     */

    public void removeEventListener() {
	// The listener is cleared first. Any notify thread is then stopped and dropped, so
	// notifyOnBuffer and notifyOnError do nothing afterwards.
	listener = null;

	if (notifyThread != null)
	{
		notifyThread.setStopFlag();
		notifyThread.stop();
		notifyThread = null;
	}
    }

    /**
     * Restarts the parallel port operation (not implemented).
     */

    public void restart() {
    }

    /**
     * Sets the size of the input buffer (not implemented).
     */

    public void setInputBufferSize(int size) {
    }

    /**
     * Sets the communication mode that the port is to operate in. If this method is used,
     * an UnsupportedCommOperationException is thrown and other modes are NOT accepted.
     *
     * @param mode An integer representing the mode to be used by the parallel port.
     *
     * @exception UnsupportedCommOperationException Always thrown, as no other modes can be used.
     */

    public int setMode(int mode) throws UnsupportedCommOperationException {

	// Refuses every mode, including the one getMode reports.
	throw new UnsupportedCommOperationException();
    }

    /**
     * Sets the size of the output buffer (not implemented).
     */

    public void setOutputBufferSize(int size) {
    }

    /**
     * Suspends the parallel port (not implemented).
     */

    public void suspend() {
    }
}
