/*
 * Delivers serial port events to one SerialPortEventListener through two native wait loops that
 * share one set of on/off flags and one event mask. run waits for communication events and keeps
 * only bit 0x1, the data-available bit. secondRun waits on the per-port data and keeps every other
 * bit. AddNotify switches an event type on or off by updating its flag and its mask bit, and
 * EventHandler fires an event for each bit whose flag is on. setStopFlag ends the run loop and
 * stops the SecondHandlerThread built in the constructor.
 */
package com.ibm.comm;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * This class deals with the underlying event notification, of the IBMSerialPort class. This thread
 * holds the event mask that is to be used as well as the working handle and the event listener that
 * is to be used when communicating with the serial port.
 *
 */

public class IBMSerialNotifyThread extends Thread {

    /**
     * Main event mask.
     */

	private final int EV_MAIN		=	0x1;

    /**
     * Other event macro.
     */

	private final int EV_OTHER	=	(-2);

    /**
     * EV_RXCHAR event macro.
     */

	private final int EV_RXCHAR	=	0x1;	/* Any Character received */

    /**
     * Receive event macro.
     */

	private final int EV_RXFLAG	=	0x2;	/* Received certain character */

    /**
     * Empty event macro.
     */

	private final int EV_TXEMPTY	=	0x4;	/* Transmitter Empty */

    /**
     * CTS event macro.
     */

	private final int EV_CTS		=	0x8;	/* CTS changed state */

    /**
     * DSR event macro.
     */

	private final int EV_DSR		=	0x10;	/* DSR changed state */

    /**
     * RLSD event macro.
     */

	private final int EV_RLSD		=	0x20;	/* RLSD changed state */

    /**
     * Break event macro.
     */

	private final int EV_BREAK		=	0x40;	/* BREAK received	*/

    /**
     * Error event macro.
     */

	private final int EV_ERR		=	0x80;	/* Line Status Error	*/

    /**
     * Ring event macro.
     */

	private final int EV_RING		=	0x100;	/* Ring signal 		*/

    /**
     * Printer error event macro.
     */

	private final int EV_PERR		=	0x200;	/* Printer Error	*/

    /**
     * 80% receive buffer event macro.
     */

	private final int EV_RX80FULL	=	0x400;	/* Receive buffer is 80 percent full	*/

    /**
     * Event 1 event macro.
     */

	private final int EV_EVENT1	=	0x800;	/* Provider specific event 1			*/

    /**
     * Event 2 event macro.
     */

	private final int EV_EVENT2	=	0x1000;	/* Provider specific event 2			*/

    /**
     * Overrun error event macro.
     */

	private final int ER_Overrun		=	0x00100000;	/* Hardware overrun occurred */

    /**
     * Parity error event macro.
     */

	private final int ER_ParityErr	=	0x00200000;	/* Parity error occurred */

    /**
     * Framing error event macro.
     */

	private final int ER_FrameErr	=	0x00400000;	/* Framing error occurred */

    /**
     * Error mask event macro.
     */

	private final int ER_MASK		=	0x00300000;

    /**
     * CTS on modem status.
     */

	private final int MS_CTS_ON	=	0x0010;	/* complement of GetCommModemStatus */

    /**
     * DSR on modem status.
     */

	private final int MS_DSR_ON	=	0x0020;	/* complement of GetCommModemStatus */

    /**
     * Ring on modem status.
     */

	private final int MS_RING_ON	=	0x0040;	/* complement of GetCommModemStatus */

    /**
     * Received/modem status line detector on modem status.
     */

	private final int MS_RLSD_ON	=   0x0080;	/* complement of GetCommModemStatus */

    /**
     * The event mask that is to be used by the class.
     */

	private volatile int iEventMask;

    /**
     * An integer that represents the number of pending waits for events.
     */

	private volatile int iWaiting;

    /**
     * An integer that represents the per-port handle that will be used by this event thread's event-retrieving method.
     */

	private int iPerPortData;

    /**
     * An integer that represents the SecondHandler event that needs to be handled.
     */

	private int iSecondHandlerEvent;

    /**
     * The SecondHandlerThread, that handles the EV_OTHER secondary events.
     */

	private SecondHandlerThread sht;

    /**
     * The stop event thread flag, set to true if the thread needs to be stopped.
     */

	private volatile boolean bThreadStop;

    /**
     * Will the listener be notified when the serial input buffer has data residing within it.
     */

	private boolean OnDataAvail;

    /**
     * Will the listener be notified when the output buffer has transfered all the
     * data (done when it is empty).
     */

	private boolean OnOutputEmpty;

    /**
     * Will the listener be notified if the break signal is detected when receiving data.
     */

	private boolean OnBreakInt;

    /**
     * Will the listener be notified when the clear-to-send has changed.
     */

	private boolean OnCts;

    /**
     * Will the listener be notified when the data-set-ready has changed - this
     * signals that the communication devices are ready.
     */

	private boolean OnDsr;

    /**
     * Will the listener be notified when ring or cd-indicator has been
     * detected - when they have changed.
     */

	private boolean OnRi, OnCd;

    /**
     * Will the listener be notified when the port suffers an overrun error.
     */

	private boolean OnOverrun;

    /**
     * Will the listener be notified when a parity error occurs.
     */

	private boolean OnParityError;

    /**
     * Will the listener be notified when a frame error occurs.
     */

	private boolean OnFrameError;

	/**
     * The serial port that uses this IBMSerialNotifyThread.
     */

	private IBMSerialPort sPort;

	/**
     * Variable that represents the serial handle.
     */

	private int hFile;

	/**
	 * Set only through setListener; while it is null, events are still matched but none is
	 * delivered.
	 */
	private SerialPortEventListener lsnr;

    /**
     * Constructor for this IBMSerialNotifyThread, supplying the underlying
     * serial port. Sets the class's variables using the parameters of the constructor
     * and starts the second handler thread.
     *
     * @param port The port that uses this class for notification.
     * @param h The handle of the port for use by the class.
     * @param perPortData The per-port memory used by the event thread.
     */

	public IBMSerialNotifyThread(IBMSerialPort port, int h, int perPortData) {

		super();

		sPort = port;
		hFile = h;

		bThreadStop = false;
		iPerPortData = perPortData;

		// The second thread is built with this object and started here, so it exists before run
		// starts; setStopFlag stops it.
		sht = new SecondHandlerThread(this);
		sht.start();
	}
	
    /**
     * Contains all the of the flags for the EventNotification.
     *
     * @param eventType The EventNotification value used to set the data-being-processed flag.
     * @param flag What will the notification be set to for the parameter value eventType.
     */

    public void AddNotify(int eventType, boolean flag) {

		// Each case changes its mask bit only when the flag actually changes, and it sends the
		// mask to native code only while run has a wait pending; otherwise the next wait in run
		// picks up iEventMask. For example, enabling DATA_AVAILABLE and then CTS on an empty mask
		// gives 0x1 and then 0x9.
		switch (eventType) 
		{
			case SerialPortEvent.DATA_AVAILABLE : /* Data Received */
				if (OnDataAvail != flag)
				{
					if ( flag ) {
						iEventMask |= EV_RXCHAR;						
					}
					else {
						iEventMask &= ~EV_RXCHAR;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnDataAvail = flag;
				break;
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				if (OnOutputEmpty != flag)
				{
					if ( flag ) {
						iEventMask |= EV_TXEMPTY;
					}
					else {
						iEventMask &= ~EV_TXEMPTY;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnOutputEmpty = flag;
				break;
			case SerialPortEvent.CTS	: /* Clear to Send */
				if (OnCts != flag)
				{
					if ( flag ) {
						iEventMask |= EV_CTS;						
					}
					else {
						iEventMask &= ~EV_CTS;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnCts = flag;
				break;
			case SerialPortEvent.DSR	: /* Data Set Ready */
				if (OnDsr != flag)
				{
					if ( flag ) { 
						iEventMask |= EV_DSR;						
					}
					else {
						iEventMask &= ~EV_DSR;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnDsr = flag;
				break;
			case SerialPortEvent.RI : /* Ring Indicator */
				if (OnRi != flag)
				{
					if ( flag ) { 
						iEventMask |= EV_RING;						
					}
					else {
						iEventMask &= ~EV_RING;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnRi = flag;
				break;
			case SerialPortEvent.CD :
				if (OnCd != flag)
				{
					if ( flag ) { 
						iEventMask |= EV_RLSD;						
					}
					else {
						iEventMask &= ~EV_RLSD;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnCd = flag;
				break;
			// The error types use bits 0x00100000 and 0x00200000, well above the EV_ bits, so they
			// share the single mask without clashing.
			case SerialPortEvent.OE : /* Overrun Error */
				if (OnOverrun != flag)
				{
					if ( flag ) { 
						iEventMask |= ER_Overrun;						
					}
					else {
						iEventMask &= ~ER_Overrun;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnOverrun = flag;
				break;
			case SerialPortEvent.PE : /* Parity Error */
				if (OnParityError != flag)
				{
					if ( flag ) { 
						iEventMask |= ER_ParityErr;						
					}
					else {
						iEventMask &= ~ER_ParityErr;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnParityError = flag;
				break;
			case SerialPortEvent.FE	:/* Framing Error */
				// Framing errors only set the flag and leave the mask unchanged. EventHandler
				// still reports them whenever a wait result carries the framing bit 0x00400000.
				OnFrameError = flag;
				break;
			case SerialPortEvent.BI	: /* Break Interrupt */
				if (OnBreakInt != flag)
				{
					if ( flag ) { 
						iEventMask |= EV_BREAK;						
					}
					else {
						iEventMask &= ~EV_BREAK;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iPerPortData);
					}
				}
				OnBreakInt = flag;
				break;
		}
	}

   /**
     * Handles the event thread notification system - if the notification event that occurred is
     * found to be notifiable (if the flag for that particular event is set to true), then this
     * method constructs an event object and notifies the listener.
     *
     * @param iEvent The integer that represents the event that occurred.
     */

	public void EventHandler(int iEvent) {

		// run passes results masked to bit 0x1, and secondRun passes results with that bit
		// cleared, so in any one call only one of the two blocks can match. EV_RXCHAR is the same
		// bit as EV_MAIN.
		if ( (iEvent & EV_MAIN) != 0  ) {
			if ( OnDataAvail && ( ( iEvent & EV_RXCHAR) != 0 ) ) {
				constructEvent(SerialPortEvent.DATA_AVAILABLE, false, true);
			}
		}

		// EV_OTHER is -2, which is every bit except bit 0. The checks run in a fixed order: output
		// empty, CTS, DSR, RI, CD, break, overrun, parity, framing. For example, a result of
		// 0x00200004 with OnOutputEmpty and OnParityError on fires OUTPUT_BUFFER_EMPTY and then PE.
		// A line event reads the line states and carries the new one, with its opposite as old.
		if ( (iEvent & EV_OTHER) != 0 ) {
			if ( OnOutputEmpty && ( ( iEvent & EV_TXEMPTY ) != 0  ) ) {			
				constructEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, false, true);				
			}
			if ( OnCts && ( ( iEvent & EV_CTS ) != 0  ) ) {
				boolean state = ( _getCommStatus(hFile, iPerPortData) & MS_CTS_ON ) != 0;
				constructEvent(SerialPortEvent.CTS, !state, state);
			}
			if ( OnDsr && ( ( iEvent & EV_DSR ) != 0  ) ) {
				boolean state = ( _getCommStatus(hFile, iPerPortData) & MS_DSR_ON ) != 0;
				constructEvent(SerialPortEvent.DSR, !state, state);
			}
			if ( OnRi && ( ( iEvent & EV_RING ) != 0  ) ) {
				boolean state = ( _getCommStatus(hFile, iPerPortData) & MS_RING_ON ) != 0;
				constructEvent(SerialPortEvent.RI, !state, state);
			}
			if ( OnCd && ( ( iEvent & EV_RLSD ) != 0  ) ) {
				boolean state = ( _getCommStatus(hFile, iPerPortData) & MS_RLSD_ON ) != 0;
				constructEvent(SerialPortEvent.CD, !state, state);
			}
			if ( OnBreakInt && ( ( iEvent & EV_BREAK ) != 0  ) ) {
				constructEvent(SerialPortEvent.BI, false, true);
			}
			if ( OnOverrun && ( ( iEvent & ER_Overrun ) != 0  ) ) {
				constructEvent(SerialPortEvent.OE, false, true);
			}
			if ( OnParityError && ( ( iEvent & ER_ParityErr) != 0  ) ) {
				constructEvent(SerialPortEvent.PE, false, true);
			}
			if ( OnFrameError && ( ( iEvent & ER_FrameErr) != 0  ) ) {
				constructEvent(SerialPortEvent.FE, false, true);
			}
		}
	}

	/**
     * This method is used to get the communication status of the port.
     *
     * @param hFile The handle of the port.
     * @param iPerPortData Native representation of IBMSerialPort's PortData.
     *
     * @return The native integer representation of the status.
     */

	private native int _getCommStatus(int hFile, int iPerPortData);

    /**
     * This method sets the event mask of this notify thread.
     *
     * @param iMask The event mask that is to be used.
     * @param h The handle of the file that notification is being returned
     * about (for listeners of this port).
     * @param perPortData The per-port memory used by the event thread.
     *
     * @return The native integer representation of the event mask that was set.
     */

	private native int _setEventMask(int iMask, int h, int perPortData);

    /**
     * This method waits for the events that are handled by this IBMSerialNotifyThread.
     *
     * @param iMask The event mask used while waiting for a bit of data.
     * @param h The handle of the file used while waiting for a bit of data.
     * @param perPortData The per-port memory used by the event thread.
     *
     * @return The native integer representation of the mask of the event that actually occurred.
     */

	private native int _waitForCommEvent(int iMask, int h, int perPortData);

    /**
     * This method waits for the events that are handled by the second handler.
     *
     * @param iPort Native representation of IBMSerialPort's PortData.
     *
     * @return The native integer representation of the second handler event mask.
     */

	private native int _waitForSHEvent(int iPort);

	/**
	 * Every call in this class passes old value false and new value true, but the CTS, DSR, RI and
	 * CD events, which pass the line's state and its opposite; the listener is called on whichever
	 * loop thread found the event.
	 */
	private void constructEvent(int type, boolean old, boolean flag) {

		if (lsnr != null) {
			SerialPortEvent event = new SerialPortEvent(sPort, type, old, flag);
			lsnr.serialEvent(event);
		}			
	}

    /**
     * Waits for and handles the main (data available) events until the thread is stopped.
     */

	public void run() {
	
		while ( !bThreadStop ) 
		{
			// iWaiting counts the wait in progress, so AddNotify pushes mask changes to native
			// code at once instead of leaving them for the next loop.
			iWaiting ++;
			int iEvent = _waitForCommEvent(iEventMask, hFile, iPerPortData);
			// Only bit 0x1 survives here, and all other bits from this wait are discarded;
			// secondRun handles the remaining bits from its own wait.
			iEvent = iEvent & EV_MAIN;
			// A zero result, or a stop requested while the wait was blocked, skips dispatch.
			if ( iEvent != 0 && !bThreadStop )
			{
				EventHandler(iEvent);
			}
			// The decrement is guarded because setStopFlag may already have zeroed the count, and
			// this keeps it from going negative.
			if ( iWaiting > 0)
				iWaiting --;
		}
	}

    /**
     * The SecondHandler handler method, that waits for and handles all events other than
     * the main ones until the thread is stopped.
     */

	protected void secondRun() {

		while ( !bThreadStop ) 
		{
			// Unlike run, this wait takes only the per-port data and leaves iWaiting alone, so it
			// never causes AddNotify to push a mask.
			int iEvent = _waitForSHEvent(iPerPortData);
			// Masking with -2 clears bit 0, so a raw result of 0x5 becomes 0x4 and 0x1 becomes
			// zero, which is skipped.
			iEvent = iEvent & EV_OTHER;
			if ( iEvent != 0 && !bThreadStop )
			{
				EventHandler(iEvent);
			}
		}
	}

	protected void setListener(SerialPortEventListener l) {

		// The listener is held here, not by the port, and constructEvent reads it from either
		// loop.
		lsnr = l;
	}

    /**
     * This method sets the flag that indicates that this class is to be stopped. This also is used to
     * make sure that no events are worth waiting for.
     */

	public void setStopFlag() {

		// run tests bThreadStop only between waits, so it ends after its current native wait
		// returns. Zeroing iWaiting stops AddNotify from sending further masks.
		bThreadStop = true;
		iWaiting = 0;

		sht.stop();
	}

}
