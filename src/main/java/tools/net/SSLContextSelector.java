/*
 * Builds SSLContext instances from a keystore file and caches them in static tables. The raw bytes
 * of each keystore file are read once and kept by File, so later contexts built from the same file
 * skip disk I/O. getSSLContext keeps contexts in a four-level table keyed by protocol, cert type,
 * keystore type and file. getDefaultSSLContext lazily builds one TLSv1.2/SunX509/jks context from
 * the runtime's cacerts file. All state is static and shared by every caller.
 */
package tools.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import tools.sql.Archive;

public class SSLContextSelector {
	/**
	 * Nested tables: protocol to cert type to keystore type to CA File to SSLContext.
	 */
	private static Hashtable protocols = new Hashtable();
	/**
	 * Maps a keystore File to its full byte content, filled by initSSLContext.
	 */
	private static Hashtable cafiles = new Hashtable();
	private static SSLContext defaultctx;
	private final static SecureRandom sr = new SecureRandom();
	public static final String protocol_SSLv3 = "SSLv3";
	public static final String protocol_TLSv1 = "TLSv1";
	public static final String protocol_TLSv11 = "TLSv1.1";
	public static final String protocol_TLSv12 = "TLSv1.2";
	public static final String certtype_X509 = "SunX509";
	public static final String keystoretype_jks = "jks";
	public static final String keystoretype_jceks = "jceks";
	public static final String keystoretype_pkcs11 = "pkcs11";
	public static final String keystoretype_pkcs12 = "pkcs12";
	public static final String keystoretype_dks = "dks";
	
	/**
	 * Built on first use with a null keystore password, then returned unchanged on later calls.
	 */
	public static SSLContext getDefaultSSLContext() throws Exception{
		if(defaultctx==null){
			defaultctx = initSSLContext(protocol_TLSv12,
															certtype_X509,
															keystoretype_jks,
															getDefaultCAFile());
		}
		return defaultctx;
	}
	
	/**
	 * Uses a backslash layout when java.home contains no '/'. It checks for lib/security/cacerts
	 * directly under java.home, and if that file is missing it returns the
	 * jre/lib/security/cacerts path without checking that one exists. For java.home "/opt/jdk" the
	 * result is "/opt/jdk/lib/security/cacerts" if present, otherwise
	 * "/opt/jdk/jre/lib/security/cacerts".
	 */
	public static File getDefaultCAFile(){
		String cafile = System.getProperty("java.home");

		File tmp = new File(cafile);
		if(cafile.indexOf("/")==-1){
			tmp = new File(cafile+"\\lib\\security\\cacerts");
			if (!tmp.exists()) {
				cafile += "\\jre\\lib\\security\\cacerts";
			} else {
				cafile += "\\lib\\security\\cacerts";
			}
		} else {
			tmp = new File(cafile+"/lib/security/cacerts");
			if (!tmp.exists()) {
				cafile += "/jre/lib/security/cacerts";
			} else {
				cafile += "/lib/security/cacerts";
			}
		}
		return new File(cafile);
	}
	
	private static SSLContext initSSLContext(String protocol, 
			 																								 String certtype,
			 																								 String keystoretype,
			 																								 File cafile) throws Exception{
		return initSSLContext(protocol, certtype, keystoretype, cafile, null);
	}
	
	private static SSLContext initSSLContext(String protocol, 
			 																								 String certtype,
			 																								 String keystoretype,
			 																								 File cafile,
			 																								 char[] kspasswd) throws Exception{
		SSLContext ctx = null;
		ByteArrayInputStream bais = null;
	 try{
		 // Hashtable rejects a null key, so a null cafile fails here with NullPointerException.
		 if(cafiles.containsKey(cafile)){
			 byte[] filecontent = (byte[])cafiles.get(cafile);
			 bais = new ByteArrayInputStream(filecontent);
		 }else{
			 byte[] filecontent = readfile(cafile);
			 cafiles.put(cafile, filecontent);
			 bais = new ByteArrayInputStream(filecontent);
		 }
		 ctx = SSLContext.getInstance(protocol);
		 KeyManagerFactory kmf = KeyManagerFactory.getInstance(certtype);
		 KeyStore ks = KeyStore.getInstance(keystoretype);
		 // The same loaded KeyStore supplies both the key managers and the trust manager, so one
		 // file serves as both identity store and trust store.
		 ks.load(bais,kspasswd);
		 kmf.init(ks, kspasswd);
		 ctx.init(kmf.getKeyManagers(),
		 					   getTrustManagers(certtype, ks), 
		 					   sr);
	 }finally{
		 if(bais!=null){
			 bais.close();
		 }
	 }
	 return ctx;
	}
	
	/**
	 * Walks the nested tables and creates any missing level together with a new context. The
	 * password is not part of the key, so a later call with the same four values returns the
	 * cached context whatever password is passed.
	 */
	public static SSLContext getSSLContext(String protocol,
			                                   String certtype,
			                                   String keystoretype,
			                                   File cafile,
			                                   char[] kspasswd) throws Exception{
		SSLContext ctx = null;
		Hashtable certtypes = (Hashtable)protocols.get(protocol);
		if(certtypes == null){
			ctx = initSSLContext(protocol, certtype, keystoretype, cafile, kspasswd);
			certtypes = new Hashtable();
			protocols.put(protocol, certtypes);
			
			Hashtable keystoretypes = new Hashtable();
			certtypes.put(certtype,keystoretypes);
			
			// This local table maps CA File to SSLContext and is separate from the static byte
			// cache of the same name.
			Hashtable cafiles = new Hashtable();
			keystoretypes.put(keystoretype, cafiles);
			
			cafiles.put(cafile, ctx);
		}else{
			Hashtable keystoretypes = (Hashtable)certtypes.get(certtype);
			if(keystoretypes == null){
				ctx = initSSLContext(protocol, certtype, keystoretype, cafile, kspasswd);
				keystoretypes = new Hashtable();
				certtypes.put(certtype, keystoretypes);
				
				Hashtable cafiles = new Hashtable();
				keystoretypes.put(keystoretype, cafiles);
				
				cafiles.put(cafile, ctx);
			}else{
				Hashtable cafiles = (Hashtable)keystoretypes.get(keystoretype);
				if(cafiles == null){
					ctx = initSSLContext(protocol, certtype, keystoretype, cafile, kspasswd);
					cafiles = new Hashtable();
					keystoretypes.put(keystoretype, cafiles);
					
					cafiles.put(cafile, ctx);
				}else{
					ctx = (SSLContext)cafiles.get(cafile);
					if(ctx == null){
						ctx = initSSLContext(protocol, certtype, keystoretype, cafile, kspasswd);
						cafiles.put(cafile, ctx);
					}
				}
			}
		}
		return ctx;
	}
	
	/**
	 * Reads the whole file in 256-byte chunks into memory; the stream is closed through
	 * Archive.closeFileObject on every path.
	 */
	private static byte[] readfile(File file) throws Exception{
		FileInputStream fis = null;		
		try{			
			fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int actread = -1;			
			while((actread=fis.read(buffer))!=-1){				
				baos.write(buffer, 0, actread);
			}
			return baos.toByteArray();
		}finally{
			Archive.closeFileObject(fis);
		}
	}
	
	/**
	 * Returns a one-element array wrapping the given algorithm name and keystore.
	 */
	private static X509TrustManager[] getTrustManagers(String algo, KeyStore ks) throws Exception{
		X509TM[] x509tm = new X509TM[1];
		x509tm[0] = new X509TM(algo,ks);
		return x509tm;
	}
}
