/*
 * Serves one accepted client socket on a pool thread. It reads the request line, and for POST
 * reads header lines until the blank line to find Content-Length, then reads exactly that many
 * body bytes. The path and body go to server.router, whose ResponseItem supplies the status,
 * content type and body written after HTTP/1.0 headers. After a request is served without an
 * IOException, server.ready is set and the item's name, if any, goes to the server's listener. The
 * output stream is always closed at the end, which ends the connection.
 */
package net.dratero.photostopc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RequestHandler implements Runnable {

	private Socket socket;
	private final Pattern contentLengthPattern;
	final WebServer server;

	RequestHandler(WebServer server, Socket socket) {
		this.server = server;
		// Matches only the exact header case at the start of a line, e.g. "Content-Length: 42"
		// yields 42.
		contentLengthPattern = Pattern.compile("^Content-Length: +([0-9]+)");
		this.socket = socket;
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		try {
			inputStream = socket.getInputStream();
		} catch (IOException io) {
			Logger.logError(getClass().getName(), "getInputStream IOException", io);
			return;
		}
		OutputStream os = null;
		try {
			os = socket.getOutputStream();
		} catch (IOException io) {
			Logger.logError(getClass().getName(), "getOutputStream IOException", io);
			return;
		}
		DataOutputStream dataOutputStream = new DataOutputStream(os);
		try {
			handleRequest(inputStream, dataOutputStream);
		} finally {
			// Closing the socket's output stream also closes the socket, matching the "Connection:
			// close" header sent.
			try {
				dataOutputStream.close();
			} catch (IOException io) {
				Logger.logError(getClass().getName(), "close IOException", io);
			}
		}
	}

	/**
	 * A line ends only once both a CR and an LF have been seen, in either order, and neither is
	 * kept. Each byte becomes one char, so there is no multibyte decoding. At end of stream it
	 * returns what it has, "" if nothing, which ends the header loop.
	 */
	private String readLine(BufferedInputStream bufferedInputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean gotCR = false;
		boolean gotLF = false;
		int c;
		while (((c = bufferedInputStream.read()) >= 0)) {
			if (c == 0x0a)
				gotLF = true;
			else if (c == 0x0d) {
				gotCR = true;
			} else
				sb.append((char) c);

			if (gotCR && gotLF) {
				break;
			}
		}
		return sb.toString();
	}

	private void handleRequest(InputStream in, DataOutputStream dataOutputStream) {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);

		String headerline = null;
		try {
			headerline = readLine(bufferedInputStream);
		} catch (IOException e1) {
			Logger.logError(getClass().getName(), "readLine IOException", e1);
			return;
		}

		try {
			// Any other method gets a bare 501 with no body.
			if (headerline != null && (headerline.startsWith("GET") || headerline.startsWith("POST"))) {
				String body = null;
				String line;
				boolean finished;
				if (headerline.startsWith("POST")) {
					int contentLength = 0;
					finished = false;
					while (!finished) {
						line = readLine(bufferedInputStream);
						if (line == null)
							finished = true;
						else {
							if (!finished) {
								Matcher m = contentLengthPattern.matcher(line);
								if (m.find())
									contentLength = Integer.parseInt(m.group(1));
							}
							if (line.equals(""))
								finished = true;
						}
					}
					// next bytes are the POST body
					ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
					// The buffer is capped at 8192 bytes; for Content-Length 20000 the reads take
					// 8192, 8192 and 3616 bytes, and for 0 the loop is skipped.
					byte[] buf = new byte[Math.min(contentLength, 8192)];
					int offset = 0;
					while (offset < contentLength) {
						int count = bufferedInputStream.read(buf, 0,
								Math.min(buf.length, contentLength - offset));
						// If the stream ends early, the body is whatever arrived.
						if (count < 0)
							break;
						bodyStream.write(buf, 0, count);
						offset += count;
					}
					// Bytes are decoded with the platform default charset.
					body = new String(bodyStream.toByteArray());
				}
				// Now handle the request for path.
				servePath(extractPath(headerline), body, dataOutputStream);
				// no exceptions - hence yes to green light
				this.server.ready = true;
			} else {
				// Send "Not Implemented" response
				dataOutputStream.writeBytes(buildHeaders(501, "text/html", null, 0, false));
			}

		} catch (IOException e) {
			Logger.logError(getClass().getName(), "servePath IOException", e);
		}
	}

	private void servePath(String path, String requestBody, DataOutputStream dataOutputStream)
			throws IOException {

		Logger.logDebug(getClass().getName(), "Serve Path: %s", path);
		// Headers carry no Content-Length (length 0), so under HTTP/1.0 the client reads the body
		// until the connection closes.
		ResponseItem item = server.router.createItem(path, requestBody);
		dataOutputStream.writeBytes(buildHeaders(item.statusCode, item.contentType,
				item.getDisposition(), 0, false));
		item.writeTo(dataOutputStream);

		// report name of the served item to the listener
		String itemName = item.getItemName();
		// Only items that report a name are passed to the listener.
		if (itemName != null)
			server.notifyPathServed(itemName);
	}

	/*
		Build headers for an HTTP response.
		*/
	private String buildHeaders(int statusCode, String contentType, String dispositionPath,
								int attachmentLength, boolean disableCaching) {
		// The status line comes from WebServer.getStatusText, which turns unknown codes into 501.
		// Both callers pass a length of 0, so Content-Length is never written.
		final StringBuilder buf = new StringBuilder();
		buf.append("HTTP/1.0 ");
		buf.append(WebServer.getStatusText(statusCode) + "\r\n");
		if (attachmentLength > 0)
			buf.append("Content-Length: " + Long.toString(attachmentLength) + "\r\n");

		if (dispositionPath != null)
			buf.append(String.format("Content-Disposition: %s\r\n", dispositionPath));

		// Formatted in the device's default locale and time zone.
		String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").format(new Date());
		buf.append("Date: " + date + "\r\n");

		buf.append("Connection: close\r\n");
		buf.append("Server: " + server.serverName + "\r\n");
		if (disableCaching) {
			buf.append("Expires: Fri, 03 May 2013 06:00:00 GMT\r\n");
			buf.append("Cache-Control: no-store, no-cache, must-revalidate, max-age=0\r\n");
			buf.append("Cache-Control: post-check=0, pre-check=0\r\n");
			buf.append("Pragma: no-cache\r\n");
		}

		if (contentType != null)
			buf.append("Content-Type: " + contentType + "\r\n");

		// This headers must end with an empty line;
		buf.append("\r\n");
		return buf.toString();
	}

	// extract path from request so that it can be served.
	private String extractPath(String firstLine) {
		// Returns the text between the first and second space, e.g. "GET /a.jpg HTTP/1.1" gives
		// "/a.jpg". With one space or none, secondSpace stays 0 and is not greater than
		// firstSpace, or substring(0, 0) is taken, so the result is "".
		int firstSpace = -1;
		int secondSpace = 0;
		int len = firstLine.length();
		for (int i = 0; i < len; i++) {
			if (firstLine.charAt(i) == 0x20) {
				if (firstSpace < 0) {
					firstSpace = i;
				} else {
					secondSpace = i;
					break;
				}
			}
		}
		return secondSpace > firstSpace ? firstLine.substring(firstSpace + 1, secondSpace) : "";
	}

}
