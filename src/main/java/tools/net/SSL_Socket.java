/*
 * Opens a client TLS connection by first connecting a plain TCP socket and then layering an
 * SSLSocket over it from the chosen SSLContext. If no context is set, the shared default from
 * SSLContextSelector is used. A handshake that fails with an unrecognized_name alert is retried
 * once on a fresh socket created without a host name. After a successful connect, the remote
 * address and the two streams are kept for getHostip, getInputStream and getOutputStream.
 */
package tools.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.Logger;

import tools.LogWriter;
import tools.sql.Archive;

public class SSL_Socket {
  private Logger logger;
  private InputStream sslis;
  private OutputStream sslos;
  /**
   * Read timeout in milliseconds, applied with setSoTimeout. connecttimeout bounds only the TCP
   * connect.
   */
  private int Timeout = 60000; //1 minute
  private int connecttimeout = 30000; //30s
  private String hostip;
  private boolean keepalive;
  private boolean resuse;
  private boolean tcpnodelay;
  private boolean debug;
  private SSLContext ctx;
  
  public boolean isResuse() {
		return resuse;
	}

	public SSLContext getCtx() {
		return ctx;
	}

	public void setCtx(SSLContext ctx) {
		this.ctx = ctx;
	}
  
  /**
   * Reports the field ctx only. A connect that falls back to the default context does not store
   * it, so this still returns "Not initialized" afterwards.
   */
  public String getSslprotocol() {
		if(ctx!=null){
			return ctx.getProtocol();
		}else{
			return "Not initialized";
		}
	}

	public void setResuse(boolean resuse) {
		this.resuse = resuse;
	}

	public boolean isKeepalive() {
		return keepalive;
	}

	public void setKeepalive(boolean keepalive) {
		this.keepalive = keepalive;
	}

	public void setLogger(Logger logger){
    this.logger=logger;
  }
  
  public void setHostip(String hostip){
  	this.hostip = hostip;
  }
  
  public void setConnecttimeout(int connecttimeout) {
		this.connecttimeout = connecttimeout;
	}
  
  public void setHostip(InetAddress ia){
  	if(ia!=null){
  		hostip = ia.getHostAddress();
  	}
  }
  
  public boolean isTcpnodelay() {
		return tcpnodelay;
	}

	public void setTcpnodelay(boolean tcpnodelay) {
		this.tcpnodelay = tcpnodelay;
	}
	
	public SSL_Socket(boolean ldebug){
    debug = ldebug;
  }

  public void connect(String argHost,int argPort) throws Exception{
  	connect(argHost,argPort,ctx);
  }
  
  public void connect(String argHost,int argPort, SSLContext ctx) throws Exception {
    try{
      // Only the local parameter is replaced, so the field ctx stays as it was.
      if(ctx==null){
      	ctx = SSLContextSelector.getDefaultSSLContext();
      }
      if(debug==true){
        LogWriter.log(LogWriter.loglevel_debug, logger, "SSL Connect timeout ...."+connecttimeout+
      														"\nRead timeout ...."+Timeout+
      														"\nHost ...."+argHost+
      					                  "\nPort ...."+argPort+
      					                  "\nSSL protocol ...."+ctx.getProtocol()+
      					                  "\nConnecting ........");
      }
      // The first attempt uses fixed socket options; the keepalive, resuse and tcpnodelay fields
      // are applied only on the retry path.
      Socket plainSocket = SocketFactory.getDefault().createSocket();
      plainSocket.setKeepAlive(false);
      plainSocket.setReuseAddress(false);
      plainSocket.setSoTimeout(Timeout);
      plainSocket.setTcpNoDelay(true);
      plainSocket.connect(new InetSocketAddress(argHost,argPort),connecttimeout);
      SSLSocketFactory factory = ctx.getSocketFactory();
      
      // Passing the host lets the factory use it for the TLS session. autoClose true means closing
      // the SSL socket also closes plainSocket.
      SSLSocket sslsocket = (SSLSocket)factory.createSocket(plainSocket, 
      																											argHost, 
      																											argPort,
      																											true);
      if(debug==true){
        LogWriter.log(LogWriter.loglevel_debug, logger, "Connected! Start handshaking .....");
      }
      try{
        sslsocket.startHandshake();
      }catch(Exception ex){
      	// Only an exception whose message equals this text, ignoring case and including the double
      	// space, leads to the retry; any other handshake failure is rethrown.
      	if(ex.getMessage().equalsIgnoreCase("handshake alert:  unrecognized_name")){
      		LogWriter.log(LogWriter.loglevel_warn, logger, "Server not support SNI, reconnect by non-SNI.");
      		//retry over a socket created without a host name
            sslsocket = (SSLSocket)factory.createSocket();
            sslsocket.setKeepAlive(keepalive);
    	    sslsocket.setReuseAddress(resuse);
    	    sslsocket.setSoTimeout(Timeout);
    	    sslsocket.setTcpNoDelay(tcpnodelay);
    	    sslsocket.connect(new InetSocketAddress(argHost,argPort),connecttimeout);
    	    
    	    if(debug==true){
    	        LogWriter.log(LogWriter.loglevel_debug, logger, "Connected! Start handshaking .....");
    	    }
    	    sslsocket.startHandshake();
    	    if(debug==true){
    	      LogWriter.log(LogWriter.loglevel_debug, logger, "Handshaking completed!");
    	    }
      	}else{
      		throw ex;
      	}
      }
      if(debug==true){
        LogWriter.log(LogWriter.loglevel_debug, logger, "Handshaking completed!");
      }
      // Records the numeric address the socket actually reached, which can differ from argHost
      // when argHost is a name.
      setHostip(sslsocket.getInetAddress());
      sslis = sslsocket.getInputStream();
      sslos = sslsocket.getOutputStream();
    }catch(Exception ex){
      throw ex;
    }
  }

	public InputStream getInputStream(){
		return sslis;
	}

	public OutputStream getOutputStream(){
		return sslos;
	}

	public void setTimeout(int argTimeout){
		this.Timeout = argTimeout;
	}

  /**
   * Closes only the two streams; the SSLSocket object itself is not kept in a field.
   */
  public void close(){
    Archive.closeNetObject(sslis);
		Archive.closeNetObject(sslos);
  }

	public String getHostip() {
		return hostip;
	}

	public int getConnecttimeout() {
		return connecttimeout;
	}
}
