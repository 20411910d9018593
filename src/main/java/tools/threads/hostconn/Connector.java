package tools.threads.hostconn;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

import tools.net.SocketConnector;

/**
 * Processor 使用的連線對象, 以 SocketConnector 連線 (一般或 SSL)
 */
public class Connector extends SocketConnector {
	private String host;
	private int port;
	private Logger logger;

	public Connector(boolean isssl, String host, int port) {
		super(isssl, host, port);
		this.host = host;
		this.port = port;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void connect() throws Exception {
		Connect();
	}

	public InputStream getInputstream() {
		return getInputStream();
	}

	public OutputStream getOutputstream() {
		return getOutputStream();
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
