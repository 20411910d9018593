/*
 * Gives callers one connect/stream/close interface over either a plain TCP socket or an
 * SSL_Socket, chosen by the IsSSL flag. Timeouts and socket options are stored here and copied
 * onto the underlying socket on each Connect. For SSL, optional settings from setSSLSettings
 * select a cached context through SSLContextSelector; without them SSL_Socket falls back to the
 * default context. The resolved host address and both streams become readable only after Connect
 * succeeds.
 */
package tools.net;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import tools.sql.Archive;

public class SocketConnector{
	private boolean Debug;
	private boolean IsSSL;
	private boolean keepalive;
	private boolean resuse;
	private boolean tcpnodelay;
	private String Host;
	private String hostip;
	private int Port;
	private int Timeout = 60000; //1 minute
	private int connecttimeout = 30000; //30s
	private SSL_Socket s_ssl;
	private Socket s;
	private InputStream is;
	private OutputStream os;
	private String ssl_protocol;
	private String ssl_certtype;
	private String ssl_keystoretype;
	private File ssl_cafile;
	private char[] ssl_kspasswd;
	
	public void setSSLSettings(String sslprotocol, 
			                       String sslcerttype, 
			                       String sslkeystoretype){
		// Uses the runtime default CA file and a null keystore password.
		setSSLSettings(sslprotocol,
				           sslcerttype,
				           sslkeystoretype,
				           null,
				           null);
	}
	
	public void setSSLSettings(String sslprotocol, 
										                 String sslcerttype, 
										                 String sslkeystoretype,
										                 File sslcafile,
										                 char[] sslkspasswd){
		ssl_protocol = sslprotocol;
		ssl_certtype = sslcerttype;
		ssl_keystoretype = sslkeystoretype;
		// A null file is replaced with the runtime cacerts path right away, so the settings never
		// hold a null file.
		if(sslcafile==null){
			ssl_cafile = SSLContextSelector.getDefaultCAFile();
		}else{
			ssl_cafile = sslcafile;
		}
		ssl_kspasswd = sslkspasswd;
	}
	
	public SSL_Socket getS_ssl() {
		return s_ssl;
	}

	public void setS_ssl(SSL_Socket s_ssl) {
		this.s_ssl = s_ssl;
	}
	
	/**
	 * Returns "Socket" until an SSL_Socket exists, even when IsSSL is true.
	 */
	public String getSslprotocol() {
		if(s_ssl!=null){
			return s_ssl.getSslprotocol();
		}else{
			return "Socket";
		}
	}

	public SocketConnector(boolean argIsSSL,String argHost,int argPort){
		IsSSL = argIsSSL;
		Host = argHost;
		Port = argPort;
	}

	public void Connect() throws Exception{
		if(IsSSL==true){
			// The SSL_Socket and its context are created only on the first Connect. Later calls
			// reuse it, so setDebug or setSSLSettings called after that have no effect on it.
			if(s_ssl == null){
				s_ssl = new SSL_Socket(Debug);
				// With no protocol set, no context is attached, and SSL_Socket uses the shared
				// default context when it connects.
				if(ssl_protocol!=null){
					SSLContext sslctx = SSLContextSelector.getSSLContext(ssl_protocol, 
							                                                 ssl_certtype, 
							                                                 ssl_keystoretype, 
							                                                 ssl_cafile, 
							                                                 ssl_kspasswd);
					s_ssl.setCtx(sslctx);
				}
			}
			// Options are copied on every call, so changes made between reconnects take effect.
			s_ssl.setConnecttimeout(connecttimeout);
			s_ssl.setTimeout(Timeout);
			s_ssl.setKeepalive(keepalive);
			s_ssl.setResuse(resuse);
			s_ssl.setTcpnodelay(tcpnodelay);
			s_ssl.connect(Host,Port);
			hostip = s_ssl.getHostip();
			is = s_ssl.getInputStream();
			os = s_ssl.getOutputStream();			
		}else{
			// The host name is resolved when the address object is built, before the socket
			// connects.
			InetSocketAddress isa = new InetSocketAddress(Host, Port);
			s = new Socket();
			s.setSoTimeout(Timeout);
			s.setKeepAlive(keepalive);
			s.setReuseAddress(resuse);
			s.setTcpNoDelay(tcpnodelay);
			s.connect(isa, connecttimeout);
			hostip = isa.getAddress().getHostAddress();
			is = s.getInputStream();
			os = s.getOutputStream();
		}
	}

	public boolean isResuse() {
		return resuse;
	}

	public void setResuse(boolean resuse) {
		this.resuse = resuse;
	}

	public InputStream getInputStream(){
		return is;
	}

	public OutputStream getOutputStream(){
		return os;
	}

	public boolean isKeepalive() {
		return keepalive;
	}

	public void setKeepalive(boolean keepalive) {
		this.keepalive = keepalive;
	}

	public void setTimeout(int argTimeout){
		// Negative values are ignored, so the previous timeout is kept; zero is accepted.
		if(argTimeout>=0){
			this.Timeout = argTimeout;
		}
	}

	public int getTimeout(){
		return this.Timeout;
	}

	public void setDebug(boolean argDebug){
		this.Debug = argDebug;
	}

	public boolean isDebug(){
		return this.Debug;
	}

	/**
	 * Streams are closed first, then the socket. Any Throwable from the socket close is swallowed,
	 * so close never throws.
	 */
	public void close(){
		Archive.closeNetObject(is);

		Archive.closeNetObject(os);
		try{
			if(IsSSL==true){
				if(s_ssl!=null){
					s_ssl.close();
				}
			}else{
				if(s!=null){
					s.close();
				}
			}
		}catch(Throwable e){
		}
	}

	public void setConnecttimeout(int connecttimeout) {
		this.connecttimeout = connecttimeout;
	}

	public String getHostip() {
		return hostip;
	}

	public int getConnecttimeout() {
		return connecttimeout;
	}

	public boolean isTcpnodelay() {
		return tcpnodelay;
	}

	public void setTcpnodelay(boolean tcpnodelay) {
		this.tcpnodelay = tcpnodelay;
	}

	public boolean isIsSSL() {
		return IsSSL;
	}

	public void setIsSSL(boolean isSSL) {
		IsSSL = isSSL;
	}
}
