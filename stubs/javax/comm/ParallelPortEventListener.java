/*
 * Stand-in for the javax.comm API, which no registry serves: a small working replacement written
 * from the calls that the com.ibm.comm driver and its example make.
 */
package javax.comm;

import java.util.EventListener;

public interface ParallelPortEventListener extends EventListener {

	void parallelEvent(ParallelPortEvent event);
}
