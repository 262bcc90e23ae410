/*
 * Background thread that calls the parallel input stream's readPort repeatedly until setStopFlag
 * sets the flag and stops the stream's reading.
 */
package com.ibm.comm;

class ReadParallelThread extends Thread
{
	IBMParallelInputStream pis;
	volatile boolean iStopFlag;

	public ReadParallelThread(IBMParallelInputStream pis)
	{
		super();
		this.pis = pis;
	}

	public void run() {
		while(!iStopFlag) {
			pis.readPort();
		}
	}

	public void setStopFlag() {
		iStopFlag = true;
		pis.stopReading();
	}
}
