/*
 * Stand-in for the outside service client's settings: host, port and the two timeouts.
 */
package servermodules.client;

public class ServiceConfig {
	final String host;
	final int port;
	final int connectionTimeout;
	final int readTimeout;

	private ServiceConfig(Builder b) {
		host = b.host;
		port = b.port;
		connectionTimeout = b.connectionTimeout;
		readTimeout = b.readTimeout;
	}

	public static class Builder {
		private String host;
		private int port;
		private int connectionTimeout;
		private int readTimeout;

		public Builder(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public Builder connectionTimeout(int ms) {
			connectionTimeout = ms;
			return this;
		}

		public Builder readTimeout(int ms) {
			readTimeout = ms;
			return this;
		}

		public ServiceConfig build() {
			return new ServiceConfig(this);
		}
	}
}
