/*
 * Thread whose run hands control to the notify thread's secondRun, running that work on a separate
 * thread.
 */
package com.ibm.comm;

class SecondHandlerThread extends Thread {
	
	IBMSerialNotifyThread mainThread;

	public SecondHandlerThread(IBMSerialNotifyThread mainThread) {
		super();
		this.mainThread = mainThread;
	}

	public void run() {
		mainThread.secondRun();			
	}
}
