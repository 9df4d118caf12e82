/*
 * Base class for every response producer. Subclasses set the content type, file name and optional
 * disposition, and writeTo writes the body. The defaults are status 200, contentLength -1, and a
 * null name and disposition.
 */
package net.dratero.photostopc;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ResponseItem {

	public abstract void writeTo(DataOutputStream outStream) throws IOException;

	public String getItemName() {
		return null;
	}

	public String getDisposition() {
		return null;
	}

	public ResponseItem(final RequestRouter router) {
		this.router = router;
		contentLength = -1;
		statusCode = 200;
	}

	public long contentLength;
	public String contentType;
	public String fileName;
	public int statusCode;
	final RequestRouter router;
}
