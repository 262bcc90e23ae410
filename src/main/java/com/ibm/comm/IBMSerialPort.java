/*
 * Implements a javax.comm serial port on top of native driver calls keyed by an integer handle and
 * a per-port data value. Both are obtained in the constructor and handed to the notify thread and
 * to the lazily created input and output streams. Port parameters, flow control and read settings
 * are cached in fields once the driver accepts them, while line states are refreshed from the
 * driver before being read. The receive timeout and threshold settings combine into one
 * minimum-read count. Close releases the notify thread, the native port, the streams and the
 * per-port data in that order.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class IBMSerialPort extends SerialPort{

	/**
	 * Driver handle for the opened port; the constructor treats -1 from the native init as
	 * failure.
	 */
	private int handle = 0;
	private String Portname = "";      //Store the portname, passed to the native close
	private int BaudRate = 0;
	private int Parity = 0;
	private int StopBits = 0;
	private int DataBits = 0;
	/**
	 * -1 means no mode has been accepted yet, so getFlowControlMode asks the driver instead of
	 * using this cache.
	 */
	private int FlowControl = -1;
	/**
	 * The line-state fields are returned by the isXX getters only after a native refresh call on
	 * the handle.
	 */
	private boolean DTR = false;
	private boolean RTS = false;
	private boolean CTS = false;
	private boolean DSR = false;
	private boolean RI = false;
	private boolean CD = false;
	private SerialPortEventListener listener;
	private boolean ReadTimeoutEnabled = false;
	private int ReadTimeoutMill = -1;	//in milliseconds
	private boolean FramingByteEnabled = false;
	/**
	 * Stays -1 until framing is first enabled; disabling framing leaves the last byte in place.
	 */
	private int FramingByte = -1;
	private boolean ThresholdEnabled = false;
	/**
	 * -1 whenever the threshold is disabled.
	 */
	private int ThresholdNumber = -1;

	//When shall this thread return from the read function
	private int MinRead = 1;

	//Map input stream and output stream here
	private IBMSerialInputStream is = null;
	private IBMSerialOutputStream os = null;
	private IBMSerialNotifyThread notifyThread = null;
	/**
	 * Per-port native data fetched before the handle is opened, shared with the notify thread and
	 * both streams, and freed in close.
	 */
	private int iPerPortData;

	//Event types used for notification
	public static final int DATA_AVAIL = 1;
	public static final int OUT_EMPTY = 2;
	public static final int ON_CTS = 3;
	public static final int ON_DSR = 4;
	public static final int ON_RI = 5;
	public static final int ON_CD = 6;
	public static final int ON_OVERRUN = 7;
	public static final int PAR_ERROR = 8;
	public static final int FRAME_ERROR = 9;
	public static final int BREAK_INT = 10;

// declaration of native Methods
	private native int _setFlowControlMode(int handle, int flowcontrol);
	private native int _setPortParams(int handle, int rate, int data, int stopbits, int parity);
	private native int _enableReceiveTimeout(int ReadTimeout, int handle);
	private native int _disableReceiveTimeout(int handle);
	private native int _getFlowControlMode(int handle);
	private native int _getInputBufferSize(int handle);
	private native int _getOutputBufferSize(int handle);
	private native void _setPortValues(int handle);
	private native int _getPerPortData(int kernelhandle, String portname);
	private native int _freePerPortData(int iPerPortData);
	private native int _enableThreshold(int handle);
	private native void _close(int handle, String portname);
	private native void _sendBreak(int handle, int time);
	private native int _setRTS(int handle, boolean state);
	private native int _setDTR(int handle, boolean state);
	private native int _initSerialPort(String portname, int kernelhandle);


	/**
	 * Per-port data is fetched first because it is handed, along with the handle, to the notify
	 * thread built at the end. If the native init returns -1, none of the setup below runs, the
	 * port name is not recorded and no notify thread is created.
	 */
	public IBMSerialPort(String name, int kernelhandle) {
		super(name);
		iPerPortData = _getPerPortData(kernelhandle, name);
		handle = _initSerialPort(name, kernelhandle);

		if(handle != -1) {
			Portname = name;

			//Convert the data
			switch (this.DataBits) {
			case 5:
				this.DataBits = SerialPort.DATABITS_5;
				break;
			case 6:
				this.DataBits = SerialPort.DATABITS_6;
				break;
			case 7:
				this.DataBits = SerialPort.DATABITS_7;
				break;
			case 8:
				this.DataBits = SerialPort.DATABITS_8;
				break;
			default:
				break;
			}

			//Convert stop bit
			switch (this.StopBits) {
			case 0:
				this.StopBits = SerialPort.STOPBITS_1;
				break;
			case 1:
				this.StopBits = SerialPort.STOPBITS_1_5;
				break;
			case 2:
				this.StopBits = SerialPort.STOPBITS_2;
				break;
			default:
				break;
			}

			//Convert parity
			switch (this.Parity) {
			case 0:
				this.Parity = SerialPort.PARITY_NONE;
				break;
			case 1:
				this.Parity = SerialPort.PARITY_ODD;
				break;
			case 2:
				this.Parity = SerialPort.PARITY_EVEN;
				break;
			case 3:
				this.Parity = SerialPort.PARITY_MARK;
				break;
			case 4:
				this.Parity = SerialPort.PARITY_SPACE;
				break;
			default:
				break;
			}

			// Created but not started; addEventListener starts it once a listener is registered.
			notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
		}
	}

	/**
	 * Add a SerialPortEventListener to this SerialPort object.  After a Listener has been
	 * added, events can be generated which trigger the SerialEvent() method of the
	 * Listener object.  The Listener is the object to be triggered when one of the events occurs.
	 *
	 * @param lsnr This parameter Listener specifies which SerialPortEventListener to add.
	 *
	 * @exception TooManyListenersException is a subclass of the standard Exception class.
	 * TooManyListenersException is thrown when a different Listener is already registered.
	 */
	public void addEventListener(SerialPortEventListener lsnr)
	throws TooManyListenersException {
		// Registering the same listener again is a silent no-op; a different one throws while a
		// listener is present.
		if(listener == null) {
			listener = lsnr;
			// Needed when the constructor skipped creating the thread because the native init
			// failed.
			if (notifyThread == null)
				notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
			notifyThread.setListener(lsnr);
			notifyThread.setPriority(Thread.NORM_PRIORITY + 2);
			// A thread can be started only once, which is why removeEventListener replaces it with
			// a fresh instance.
			notifyThread.start();
		}
		else {
			if(listener != lsnr)
				throw new TooManyListenersException();
		}
	}

	/**
	 * Close the serial port.
	 *
	 * The streams are closed and freed. Threads are stopped and freed.
	 * Storge of the Port data (Handle, iPerPortData) is freed.
	 */
	public void close() {
		// Stops the notify thread before the native call closes the handle it was given.
		if(notifyThread != null) {
			notifyThread.setStopFlag();
			notifyThread.stop();
		}
		_close(handle, Portname);
		if (os != null) {
			// Close failures on either stream are swallowed so the per-port data and the
			// superclass close still run; a stream whose close throws keeps its field set.
			try {
				os.close();
				os = null;
			} catch (IOException ex) {
			}
		}

		if(is != null) {
			try {
				is.close();
				is = null;
			} catch(IOException ex) {
			}
		}
		// Per-port data is released after everything it was handed to has been stopped or closed.
		_freePerPortData(iPerPortData);
		super.close();
	}


	/**
	 * Disable receive framing
	 */
	public void disableReceiveFraming() {
		FramingByteEnabled = false;
	}


	/**
	 * Disable receive threshold
	 */
	public void disableReceiveThreshold() {
		ThresholdEnabled = false;
		ThresholdNumber = -1;
		// Rule shared by the four enable and disable methods: an enabled timeout forces MinRead to
		// 0, otherwise an enabled threshold gives its count, otherwise 1. Example: threshold 10
		// without a timeout gives 10, adding a 500 ms timeout drops it to 0, and disabling the
		// timeout restores 10.
		if(ReadTimeoutEnabled)
			MinRead = 0;
		else
			MinRead = 1;
	}

	/**
	 * Disable the receive timeout
	 */
	public void disableReceiveTimeout() {
		// Among these four methods, only this one and enableReceiveTimeout call the driver; the
		// threshold methods change MinRead in Java alone.
		ReadTimeoutEnabled = false;
		ReadTimeoutMill = -1;
		// Falls back to the threshold count, since with no timeout a read must wait for that many
		// bytes.
		if(ThresholdEnabled)
			MinRead = ThresholdNumber;
		else
			MinRead = 1;
		_disableReceiveTimeout(handle);
	}


	/**
	 * Enable receive framing for a single byte.  After
	 * receive framing is enabled, if a byte containing the value of framing
	 * is received, then the framing condition is considered to be satisfied.
	 * This can possibly cause a timeout for th read method to return.
	 *
	 * @param framingByte This parameter is a byte specifying the framing byte value.
	 */
	public void enableReceiveFraming(int framingByte) throws UnsupportedCommOperationException {
		FramingByteEnabled = true;
		
		// For example -1 and 0x1FF both become 255, so the stored byte always lies in 0..255.
		FramingByte = framingByte & 0xff;           //masking framingByte with 0000 0000 0000 0000 0000 0000 1111 1111
	
		//
		//in the read method the comparison is done using (int) byte:
		//if the read byte c >= 0, is compared with (int)byte framingbyte_val:
		//comparing for example  FFFFFFFF with 000000FF will of course return false !!!
		//in Java there is no such thing as "unsigned byte"

	}


	/**
	 * Enable receive threshold.  After threshold is enabled, a read of
	 * the port's input stream will block until the lesser of the number of
	 * bytes in the buffer is equal to the value of threshold or the end of the input
	 * stream has been reached.  This can possibly cause a timeout of the read method to return.
	 *
	 *@param threshold This specifies the threshold value.
	 */
	public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException {
		ThresholdEnabled = true;
		// The count is stored as given; no range check is made here.
		ThresholdNumber = threshold;		
		// With a timeout active the threshold only shows up in getReceiveThreshold, while MinRead
		// stays 0.
		if (ReadTimeoutEnabled)
			MinRead = 0;
		else
			MinRead = ThresholdNumber;
	}

		

	/**
	 * Enable a receive timeout.  This method is used to enable receive timeout, and
	 * to set the threshold value which determines how long a read will block waiting for
	 * new input.  When the input stream uses the read method to read from the port, the read
	 * returns from a blocked state when this threshold value expires (threshold in milliseconds)
	 * , when receive
	 * framing has been enabled and a framing byte is received, when receive threshold
	 * is enabled and the buffer growns to at least the threshold number of bytes, or when
	 * any of a number of exceptions is encountered (such as an I/O exception, an
	 * interrupt exception, or an end of stream).  Once the receive timeout value
	 * has been set, read timeout is enabled.
	 *
	 * @param time This parameter of type int specifies the threshold value, in milliseconds
	 * (1/1000 of a second), when a read will return from blocking, if no other condition is met.
	 */
	public void enableReceiveTimeout(int time) throws UnsupportedCommOperationException {
		ReadTimeoutEnabled = true;
		// The raw value is kept, so getReceiveTimeout reports 0 or a negative number even though
		// the driver was given 30000.
		ReadTimeoutMill = time;
		// a timeout of 0 or less is passed to the driver as 30000 ms
		_enableReceiveTimeout(ReadTimeoutMill <= 0 ? 30000 : ReadTimeoutMill, handle);
		// Set after the driver call, whether or not a threshold is enabled.
		MinRead = 0;
	}


	/**
	 * Get the baud rate of the serial port
	 *
	 * @return This method returns the value of the baud rate at which the port is operating
	 */
	public int getBaudRate() {
		// Cached from the last successful setSerialPortParams, or 0 if there was none.
		return BaudRate;
	}

	/**
	 * Get the number of data bits used when encoding/decoding bytes for the port.
	 *
	 * @return This method returns the number of data bits used in the encoding/decoding of
	 * bytes for the port.
	 */
	public int getDataBits() {
		return DataBits;
	}

	/**
	 * Get the current flow control mode for the port.
	 *
	 * @return This method returns an <tt>int</tt> that indicates the current flow control mode
	 * for the port.
	 */
	public int getFlowControlMode() {
		// After setFlowControlMode succeeds this returns the cached mode without a native call;
		// before that, each call queries the driver.
		if(FlowControl != -1)
			return FlowControl;
		else
			return _getFlowControlMode(handle);
	}

	/**
	 * Exposes the minimum-read count that the timeout and threshold methods keep in step.
	 */
	public int getMinRead()
	{
		return MinRead;
	}

	/**
	 * Get the input buffer size that the device driver will use to create
	 * the input buffer for the port.
	 *
	 * @return This method returns the size, in bytes, of the input buffer that the
	 * device driver will use to create the input buffer for the port.
	 */
	public int getInputBufferSize() {
		return _getInputBufferSize(handle);
	}

	/**
	 * Get an InputStream for this port.
	 *
	 * @return This method returns an InputStream for this port.
	 * @exception IOException This exception is a class of the standard Exception
	 * class indicating an I/O problem.
	 */
	public InputStream getInputStream() throws IOException{
		// Created on the first call and reused afterwards; a successful close clears the field, so
		// a later call would build a new stream.
		if(is == null) {
			is = new IBMSerialInputStream(this, handle, iPerPortData);
		}
		return is;
	}

	/**
	 * Get the output buffer size that the device driver will use to create
	 * the output buffer for the port.
	 *
	 * @return This method returns the size, in bytes, of the output buffer that the
	 * device driver will use to create the output buffer for the port.
	 */
	public int getOutputBufferSize() {
		return _getOutputBufferSize(handle);
	}

	/**
	 * Get an OutputStream for this port.
	 *
	 * @return This method returns an OutputStream for this port.
	 * @exception IOException This exception is a class of the standard Exception
	 * class indicating an I/O problem.
	 */
	public OutputStream getOutputStream() throws IOException{
		if(os == null) {
			// Unlike the input stream, it gets no reference to this port, only the handle and the
			// per-port data.
			os = new IBMSerialOutputStream(handle, iPerPortData);
		}
		return os;
	}

	/**
	 * Get the parity mode used by the port.
	 *
	 * @return This method returns an int indicating the parity mode used by the port.
	 */
	public int getParity() {
		return Parity;
	}

	/**
	 * That method gets the value of the receive framing byte for the port.
	 *
	 * @return This method returns the value of the receive framing byte for the port.
	 */
	public int getReceiveFramingByte() {
		// Returns -1 if framing was never enabled, and still returns the last byte after framing
		// is disabled.
		return FramingByte;
	}

	/**
	 * Get the threshold value of the data accumulated level at which
	 * a blocked read will return from blocking.
	 *
	 * @return This method returns the value of the threshold at which
	 * a blocked read will return from blocking.
	 */
	public int getReceiveThreshold() {
		return ThresholdNumber;
	}

	/**
	 * Get the value of the receive timeout.
	 *
	 * @return This method returns the time, in milliseconds, that is set for the receive timeout.
	 */
	public int getReceiveTimeout() {
		// -1 while the timeout is disabled.
		return ReadTimeoutMill;
	}

	/**
	 * Get the number of stop bits used by the port.
	 *
	 * @return This method returns the number of stop bits used by the port.
	 */
	public int getStopBits() {
		return StopBits;
	}

	/**
	 * Get the CD (Carrier Detect) line state.
	 *
	 * @return This method returns a boolean indicating the state of the CD (Carrier Detect) determining if the port line is high or low.
	 */
	public boolean isCD() {
		// Refreshes line states from the driver before returning the cached field; the other
		// line-state getters follow the same pattern.
		_setPortValues(handle);
		return CD;
	}

	/**
	 * Get the CTS (Clear to Send) line state.
	 *
	 * @return This method returns a boolean indicating the state determining if the port line is high or low.
	 */
	public boolean isCTS() {
		_setPortValues(handle);
		return CTS;
	}

	/**
	 * Get the DSR (Data Set Ready) line state.
	 *
	 * @return This method returns a boolean indicating the state determining if the port line is high or low.
	 */
	public boolean isDSR() {
		_setPortValues(handle);
		return DSR;
	}

	/**
	 * Get the DTR (Data Terminal Ready) line state.
	 *
	 * @return This method returns a boolean indicating the state determining if the port line is high or low.
	 */
	public boolean isDTR() {
		// DTR and RTS are read back the same way, since setDTR and setRTS store nothing in Java.
		_setPortValues(handle);
		return DTR;
	}

	/**
	 * Get the RI (Ring Indicator) line state.
	 *
	 * @return This method returns a boolean indicating the state determining if the port line is high or low.
	 */
	public boolean isRI() {
		_setPortValues(handle);
		return RI;
	}

	/**
	 * Get the RTS (Request to Send) line state.
	 *
	 * @return This method returns a boolean indicating the state determining if the port line is high or low.
	 */
	public boolean isRTS() {
		_setPortValues(handle);
		return RTS;
	}

	/**
	 * Determine if receive framing is enabled.
	 *
	 * @return This method returns a boolean indicating if receive framing is enabled.
	 */
	public boolean isReceiveFramingEnabled() {
		return FramingByteEnabled;
	}

	/**
	 * Determine if receive threshold has been enabled for this port.
	 *
	 * @return This method returns a boolean indicating if receive threshold has been enabled for this port.
	 */
	public boolean isReceiveThresholdEnabled() {
		return ThresholdEnabled;
	}

	/**
	 * Determine if timeout ( threshold) is enabled for the port.
	 *
	 * @return This method returns a boolean indicating if timeout ( threshold) is enabled for the port.
	 */
	public boolean isReceiveTimeoutEnabled() {
		return ReadTimeoutEnabled;
	}


	/************** Event notification **************************************************/
	/**
	 * Enable or disable notification of break interrupts.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnBreakInterrupt(boolean enable) {
		// Silently ignored when no notify thread exists, which happens only if the constructor's
		// init failed and no listener has been added since.
		if (notifyThread != null) 
			notifyThread.AddNotify(BREAK_INT, enable);
	}


	/**
	 * Enable or disable notification of CTS changes.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnCTS(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(ON_CTS, enable);
	}

	/**
	 * Enable or disable notification of carrier detect changes.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnCarrierDetect(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(ON_CD, enable);
	}


	/**
	 * Enable or disable notification of DSR changes.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnDSR(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(ON_DSR, enable);
	}


	/**
	 * Flag to let the Serial thread know that there is data available on the input stream.
	 *
	 * @param enable This parameter is the notification flag.
	 */
	public void notifyOnDataAvailable(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(DATA_AVAIL, enable);
	}

	/**
	 * Enable or disable notification of framing errors.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnFramingError(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(FRAME_ERROR, enable);
	}


	/**
	 * Enable or disable notification of an empty output buffer.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnOutputEmpty(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(OUT_EMPTY, enable);
	}


	/**
	 * Enable or disable notification of overrun errors.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnOverrunError(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(ON_OVERRUN, enable);
	}


	/**
	 * Enable or disable notification of parity errors.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnParityError(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(PAR_ERROR, enable);
	}


	/**
	 * Enable or disable notification of ring indicator changes.
	 *
	 * @param enable true to enable the notification, false to disable it.
	 */
	public void notifyOnRingIndicator(boolean enable) {
		if (notifyThread != null) 
			notifyThread.AddNotify(ON_RI, enable);
	}


	/**
	 * Remove the SerialPortEventListener. 
	 */
	public void removeEventListener() {
		// Clearing the listener first lets addEventListener accept a new one.
		listener = null;
		// If no thread exists nothing is recreated here; addEventListener builds one when needed.
		if (notifyThread != null) {
			notifyThread.setStopFlag();
			notifyThread.stop();
			// Recreate the thread so that another listener can be added
			notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
		}
	}


	/**
	 * Interrupt transmission of data on a serial line for the duration.
    *
    * @param duration This is a parameter indicating the number of milliseconds
    * during which a zero valued framing signal is to be sent on the serial communication
    * line.
	 */
	public void sendBreak(int duration) {
		_sendBreak(handle, duration);
	}


	/**
	 * Set the DTR (Data Terminal Ready) line state.
	 *
	 * @param state This parameter causes the state for DTR to be high or low.
	 */
	public void setDTR(boolean state) {
		_setDTR(handle, state);
	}

	/**
	 * Set the flow control mode for the port.
	 *
	 * @param value an <tt>int</tt> describing the flow control mode.
	 */
	public void setFlowControlMode(int value) throws UnsupportedCommOperationException {
		int result = _setFlowControlMode(handle, value);
		// Only a zero result from the driver updates the cached mode; any other result throws and
		// keeps the previous cache.
		if(result == 0)
			FlowControl = value;
		else
			throw new UnsupportedCommOperationException();
	}

	/**
	 * Set the input buffer size that the device driver will use to create
	 * the input buffer for the port.
	 */
	public void setInputBufferSize(int size) { }

	/**
	 * Set the output buffer size that the device driver will use to create
	 * the output buffer for the port.
	 */
	public void setOutputBufferSize(int size) { }


	/**
	 * This method sets the port values. Used to update Ring Indicator,etc.
	 */
	public void setPortValues() {
		// Public form of the refresh that the line-state getters perform before returning their
		// fields.
		_setPortValues(handle);
	}


	/**
	 * Set the RTS (Request to Send) line state.
	 *
	 * @param state This parameter causes the state for RTS to be high or low.
	 */
	public void setRTS(boolean state) {
		_setRTS(handle, state);
	}

	/**
	 * Set the receive FIFO trigger for the port.
	 */
	public void setRcvFifoTrigger(int trigger) { }


	/**
	 * Set parameters that need to be established for the serial port device
	 * monitored by this SerialPort object.
	 *
	 * @param baudRate This parameter specifies the BaudRate for the port.
	 * @param dataBits This parameter specifies the number of data bits used in the encoding/decoding
	 * of bytes for the port.
	 * @param stopBits This parameter specifies the number of stop bits used by the
	 * port.
	 * @param parity This parameter specifies the parity used by the port.
	 * @exception UnsupportedCommOperationException This exception is a class of the
	 * standard Exception class indicating that this port does not support a requested
	 * operation.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
	throws UnsupportedCommOperationException{
		// Driver codes start at 0 and are overwritten by each switch below.
		byte dataBitsCode = 0;
		byte stopBitsCode = 0;
		byte parityCode = 0;

		switch (dataBits) {
		case SerialPort.DATABITS_5:
			dataBitsCode = 5;
			break;
		case SerialPort.DATABITS_6:
			dataBitsCode = 6;
			break;
		case SerialPort.DATABITS_7:
			dataBitsCode = 7;
			break;
		case SerialPort.DATABITS_8:
			dataBitsCode = 8;
			break;
		default:
			// 99 marks an unrecognised constant; the driver's result decides whether it is
			// rejected.
			dataBitsCode = 99;
			break;
		}
		switch (stopBits) {
		case SerialPort.STOPBITS_1:
			stopBitsCode = 0;
			break;
		case SerialPort.STOPBITS_1_5:
			stopBitsCode = 1;
			break;
		case SerialPort.STOPBITS_2:
			stopBitsCode = 2;
			break;
		default:
			stopBitsCode = 99;
			break;
		}
		switch (parity) {
		case SerialPort.PARITY_NONE:
			parityCode = 0;
			break;
		case SerialPort.PARITY_ODD:
			parityCode = 1;
			break;
		case SerialPort.PARITY_EVEN:
			parityCode = 2;
			break;
		case SerialPort.PARITY_MARK:
			parityCode = 3;
			break;
		case SerialPort.PARITY_SPACE:
			parityCode = 4;
			break;
		default:
			parityCode = 99;
			break;
		}
		// Example: 9600, DATABITS_8, STOPBITS_1, PARITY_NONE reaches the driver as 9600, 8, 0, 0.
		int result = _setPortParams(handle, baudRate, dataBitsCode, stopBitsCode, parityCode);
		// On failure no field changes; on success the SerialPort constants, not the driver codes,
		// are cached, matching what the getters return.
		if(result != 0)
			throw new UnsupportedCommOperationException();
		else {
			this.BaudRate = baudRate;
			this.Parity = parity;
			this.StopBits = stopBits;
			this.DataBits = dataBits;
		}
	}

}
