/*
 * Runs a loop that waits in native code for events on a parallel port handle and forwards the ones
 * the caller has switched on to a single ParallelPortEvent listener. AddNotify keeps a bit mask
 * and two on/off flags in step, and it pushes the new mask to native code only while a wait is
 * pending. run allocates native memory before its first wait and frees it once setStopFlag ends
 * the loop. EventHandler checks each flag against the event bits, buffer first and then error.
 */
package com.ibm.comm;

import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;

/**
 * This class is a wait thread that enables the parallel port event notification. The listener class,
 * retrieved through the parallel port, is set; the working handle that the port is using, is set along with
 * the per-port memory. Error events and buffer status events can be retrieved through this class.
 *
 */

public class IBMParallelNotifyThread extends Thread {

    private final int EV_TXEMPTY	=	0x4;	/* Transmitter Empty */

	private final int EV_ERR		=	0x80;	/* Line Status Error	*/

    /**
     * The event mask that is to be used by the class.
     */
    private volatile int iEventMask;    

    /**
     * An integer that represents the number of pending waits for events.
     */

    private volatile int iWaiting;    

    /**
     * An integer that represents the memory handle that will be used by this event thread.
     */

    private int iMemory;


    /**
     * The stop event thread flag, set to true if the thread needs to be stopped.
     */

    private volatile boolean bThreadStop;

	private ParallelPortEventListener lsnr;

	private int hFile;

	private IBMParallelPort pPort;

	private boolean OnBuffer;

	private boolean OnError;

	public IBMParallelNotifyThread(IBMParallelPort port, int h, ParallelPortEventListener listener) {

		super();
		pPort = port;
		hFile = h;
		lsnr = listener;
		bThreadStop = false;
	}

    public void AddNotify(int eventType, boolean flag) {

		// The mask changes only when a flag actually changes. For example, turning errors on with
		// a mask of 0x4 gives 0x84, and turning them off again clears 0x80, leaving 0x4.
		switch (eventType) 
		{
			case IBMParallelPort.ON_ERROR: 
				if (OnError != flag)
				{
					if ( flag ) {
						iEventMask |= EV_ERR;						
					}
					else {
						iEventMask &= ~EV_ERR;
					}

					// With no wait pending the new mask is not sent; run passes iEventMask to its
					// next wait itself.
					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iMemory);
					}
				}
				OnError = flag;
				break;
			case IBMParallelPort.ON_BUFFER:
				if (OnBuffer != flag)
				{
					if ( flag ) {
						iEventMask |= EV_TXEMPTY;
					}
					else {
						iEventMask &= ~EV_TXEMPTY;
					}

					if ( iWaiting > 0) {
						_setEventMask(iEventMask, hFile, iMemory);
					}
				}
				OnBuffer = flag;
		}
	}

	public void EventHandler(int iEvent) {

		 if ( OnBuffer ) {
			if ( ( iEvent & EV_TXEMPTY) != 0  ) {
				constructEvent(IBMParallelPort.ON_BUFFER, false, true);
			}
		}

		if ( OnError ) {
			if ( ( iEvent & EV_ERR) != 0  ) {
				constructEvent(IBMParallelPort.ON_ERROR, false, true);
			}
		}	
	}

    private native int _freeTheMemory(int iMemory);

    private native int _getMemory();

    private native int _setEventMask(int iMask, int hFile, int iMemory);

    private native int _waitForCommEvent(int iMask, int hFile, int iMemory);

	private void constructEvent(int type, boolean oldvalue, boolean newValue) {

			if (lsnr!=null) {
				ParallelPortEvent event = new ParallelPortEvent(pPort, type, oldvalue, newValue);
				lsnr.parallelEvent(event);
			}			
	}

	public void run() {

		// The memory is obtained on this thread before the first wait, so iMemory stays zero until
		// run starts.
		iMemory = _getMemory();

		while ( !bThreadStop ) 
		{
			iWaiting ++;
			// iWaiting is raised around the blocking wait so AddNotify knows a wait is in
			// progress. A zero event, or a stop requested during the wait, skips dispatch.
			int iEvent = _waitForCommEvent(iEventMask, hFile, iMemory);
			if ( iEvent != 0 && !bThreadStop )
			{
				EventHandler(iEvent);
			}
			if ( iWaiting > 0)
				iWaiting --;
		}
		_freeTheMemory(iMemory);
		iMemory = 0;
	}

	public void setStopFlag() {

		bThreadStop = true;
		// Zeroing iWaiting stops AddNotify from sending masks once stopping has begun; the
		// decrement in run is guarded so the count never drops below zero.
		iWaiting = 0;
	}

}
