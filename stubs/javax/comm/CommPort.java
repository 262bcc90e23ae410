/*
 * Stand-in for the javax.comm API, which no registry serves: a small working replacement written
 * from the calls that the com.ibm.comm driver and its example make.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

	protected String name;

	protected CommPort(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException;

	public void close() {
	}
}
