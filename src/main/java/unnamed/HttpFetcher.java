package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import main.GameCanvas;

/**
 * Runs the request on its own thread. Status is 0 while running, 1 once a result is stored and 2
 * when every attempt failed.
 */
public final class HttpFetcher extends Thread {

	private byte status = 0;
	private byte[] result = null;
	private byte[] postBody = null;
	private String url = null;
	private byte mode = 0; // 0 - via the WAP gateway, otherwise direct
	private byte attempts;
	
	/** Responses containing this marker are discarded, default to "<wml>". */
	private String marker = "<wml>";
	private HttpConnection connection = null;
	private String headerName;
	private String headerValue;
	/** The WAP gateway, host:port; the JAD property Gateway replaces it. */
	public static String gateway = "10.0.0.172:80";

	public HttpFetcher(String url) {
		this(url, null, (byte) 0, "<wml>");
	}

	public HttpFetcher(String url, byte[] post, byte mode) {
		this(url, post, mode, "<wml>");
	}

	/** Request contents via HTTP protocol. */
	private HttpFetcher(String url, byte[] post, byte mode, String marker) {
		this.status = 0;
		this.url = url;
		this.mode = mode;
		this.postBody = post;
		this.marker = marker;
	}

	/** Get the status of the connector. */
	public final byte getStatus() { return status; }

	public final byte[] getResult() { return result; }

	public final void setHeader(String header, String value) {
		headerName = header;
		headerValue = value;
	}

	/** Start fetcher and request contents to the connector. */
	public final void startFetch() {
		start();
		GameCanvas.lastRequestTime = System.currentTimeMillis();
	}

	/** Fetch contents, retrying up to three times. */
	public final void run() {
		// Stops after three attempts or once a response without the marker is stored. abort sets
		// attempts to 3 so that no further attempt starts.
		while (attempts < 3 && result == null) {
			try {
				attempts++;
				String url = this.url;
				InputStream in = null;

				/** Connect WAP gateway */
				try {
					StringBuffer temp = new StringBuffer();
					/** Send request via WAP gateway */
					if (mode == 0) {
						temp.append("http://");
						temp.append(gateway);
						url = url.substring(7);
						String host = url;
						// host header
						if (url.indexOf('/') >= 0) {
							host = url.substring(0, url.indexOf('/'));
						}
						// filename
						if (url.indexOf('/') >= 0) {
							url = url.substring(url.indexOf('/'));
						}
						
						temp.append(url);

						connection = (HttpConnection) Connector.open(temp.toString(), Connector.READ_WRITE, true);
						// The gateway learns the real host only from this header.
						connection.setRequestProperty("X-Online-Host",host);
					} else {
						connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
					}

					/** Set additional header property */
					if (headerName != null) 
						connection.setRequestProperty(
								headerName,
								headerValue);
					
					/** Post body data */			
					if (postBody != null) {
						connection.setRequestMethod("POST");
						temp = null;
						OutputStream out = connection.openOutputStream();
						out.write(postBody);
						out.close();
						out = null;
					}

					/** Server response */
					boolean flag = false;
					int code = connection.getResponseCode();
					if (code == HttpConnection.HTTP_OK) { 
						in = connection.openInputStream();

						// getLength is -1 when the server sends no length; then the stream is read
						// to its end. Otherwise at most length bytes are read, fewer if the stream
						// ends early.
						int length = (int) connection.getLength();
						byte[] data;
						if (length == -1) {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							int ch;
							while ((ch = in.read()) != -1)
								os.write(ch);
							data = os.toByteArray();
							os.close(); os = null;
						} else {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							int ch;
							for (int n = 0; n < length && (ch = in.read()) != -1; n++)
								os.write(ch);
							data = os.toByteArray();
							os.close(); os = null;
						}

						// A marker found anywhere in the body leaves result null, so the loop
						// tries again.
						if (marker != null) {
							int end = data.length;
							for (int i = 0; i < end; i++) {
								int n = 0;
								while (n < marker.length() && n + i < end
										&& data[n + i] == marker.charAt(n))
									n++;
								if (n == marker.length())
									flag = true;
							}
						}

						if (!flag) 
							result = data;
					}
				} finally {
					if (in != null) 
						in.close();
					if (connection != null)
						connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Status is set only after the loop, so getResult is meaningful only once status is
		// non-zero.
		if (result == null)
			status = 2;
		else
			status = 1;
	}

	public final void abort() {
		try {
			this.attempts = 3;
			// Closing the connection makes a blocked read in run throw, which ends the current
			// attempt.
			this.connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Pushes the request time ahead, resets the attempt counter and
	 * the result, and closes the current connection.
	 */
	public final void restart() {
		try {
			// Puts lastRequestTime 200000 ms ahead. With attempts at 1, a running loop gets two
			// more attempts after the closed connection fails the current one.
			GameCanvas.lastRequestTime = System.currentTimeMillis() + 200000L;
			attempts = 1;
			result = null;
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
