/*
 * Sends HTTP GET and POST requests by writing the request line, Host line and headers as text over
 * the socket from SocketConnector. It then reads the reply byte by byte in parse_response, which
 * splits out the status code, headers and body. When the socket exchange throws an exception whose
 * message matches a fixed alert text, Get and Post retry through HttpURLConnection, and
 * process_native_data fills the same result fields. Callers set encoding, headers, content type
 * and line separator before a request, then read httpcode, responseheader, responsebody and
 * responsedata afterwards; a successful request replaces those results.
 */
package tools.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import tools.LogWriter;
import tools.sql.Archive;

public class HTTPConnector extends SocketConnector {	
	/**
	 * MIME values for content_type, which Post writes as its Content-Type header and Post_Native
	 * sets as a request property.
	 */
	public static final String contenttype_formpost="application/x-www-form-urlencoded";
	public static final String contenttype_json="application/json";
	public static final String contenttype_xml="application/xml";
	
	/**
	 * Ends every line of a request written by Get and Post; parse_response accepts either form
	 * because it splits on '\n' and trims.
	 */
	public final String LineSeparator_DOS="\r\n";
	public final String LineSeparator_UNIX="\n";
	
	private String  httpversion;     
	private String  lineseperator;               
	/**
	 * When true, Post writes one extra separator after the body, which the Content-Length header
	 * does not count.
	 */
	private boolean appendextraemptylinetodata;  
	/**
	 * Text of the latest socket request; Post appends the body only after sending, so the debug
	 * log shows the whole request.
	 */
	private StringBuffer postdata;                         
	/**
	 * Stays -1 until a status line or native response code has been read.
	 */
	private int     httpcode=-1;
	private String  httpmessage;
	private Hashtable requestheader;
	private Hashtable responseheader;
	/**
	 * Status line, headers and body exactly as read, including chunk framing; the native path
	 * stores only the body here.
	 */
	private byte[]  responsedata;
	private byte[]  responsebody;
	private String  content_type;
	/**
	 * Charset for the request text and the POST body bytes, so Content-Length counts encoded
	 * bytes, not characters.
	 */
	private String  encoding;                        
    private Logger  logger;
	private String  urlstr;	
    
	/**
	 * Defaults to HTTP/1.0, CRLF line ends, form-encoded content and big5 text.
	 */
	public HTTPConnector(boolean isssl,String host, int port) {
		super(isssl,host, port);
		httpversion="1.0";
		lineseperator=LineSeparator_DOS;
		appendextraemptylinetodata=false;
		content_type=HTTPConnector.contenttype_formpost;
		encoding="big5";
	}
	public void setEncoding(String encoding){ this.encoding=encoding; }
	public void setLogger(Logger logger){ this.logger=logger; }
	
	public void setHttpversion(String httpversion) {
		this.httpversion = httpversion;
	}

	public void setLineseperator(String lineseperator) {
		this.lineseperator = lineseperator;
	}

	public void setAppendextraemptylinetodata(boolean appendextraemptylinetodata) {
		this.appendextraemptylinetodata = appendextraemptylinetodata;
	}
	public void setPostdata(StringBuffer postdata) {
		this.postdata = postdata;
	}
	public void setHttpcode(int httpcode) {
		this.httpcode = httpcode;
	}
	public void setHttpmessage(String httpmessage) {
		this.httpmessage = httpmessage;
	}
	public void setRequestheader(Hashtable requestheader) {
		this.requestheader = requestheader;
	}	
	/**
	 * The table is created on first use; a repeated key replaces the earlier value, and Hashtable
	 * throws on a null key or value.
	 */
	public void addRequestheader(String key,String value) {
	  if(this.requestheader==null){ requestheader=new java.util.Hashtable(); }
	  requestheader.put(key,value);
	}	
	public void setResponseheader(Hashtable responseheader) {
		this.responseheader = responseheader;
	}
	public void setResponsebody(byte[] responsebody) {
		this.responsebody = responsebody;
	}
	public void setResponsedata(byte[] responsedata) {
		this.responsedata= responsedata;
	}
	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}
	/**
	 * The host argument only fills the Host header; the socket target is the host and port given
	 * to the constructor. Extra headers follow Hashtable enumeration order, not insertion order.
	 */
	public void Get(String host,String apipath) throws Exception {		
		OutputStream os=null;
		InputStream  is=null;
		try{
		  super.Connect();
		  os=super.getOutputStream();
		  is=super.getInputStream();
		  // With apipath "/a?b=1" and the defaults this starts "GET /a?b=1 HTTP/1.0\r\nHost:
		  // h\r\n".
		  postdata=new StringBuffer("GET "+apipath+" HTTP/"+httpversion+lineseperator)
		           .append("Host: "+host+lineseperator);
		  if(requestheader!=null){
		    java.util.Enumeration keys=requestheader.keys();
		    while(keys.hasMoreElements()){
		      String key=(String)keys.nextElement();
		      String value=(String)requestheader.get(key); 
		      postdata.append(key).append(": ").append(value).append(lineseperator);
		    }
		  }
		  // The empty line ends the header block; without it the server keeps waiting for more
		  // headers.
		  postdata.append(lineseperator);
		  os.write(postdata.toString().getBytes(encoding));
		  os.flush();
		  parse_response(is);
		}catch(Exception ex){
			// fall back to HttpsURLConnection when the socket handshake is rejected
			if("Received fatal alert: internal_error".equalsIgnoreCase(ex.getMessage())){
				// The fallback runs before finally, so the socket streams are closed only after
				// Get_Native returns; a null exception message never matches.
				this.Get_Native(host, apipath);
				return;
			}
			throw ex;
		}finally{
			Archive.closeNetObject(os);
			Archive.closeNetObject(is);
			super.close();
		}		
	}
	public void Get_Native(String host,String apipath) throws Exception {		
		StringBuilder urlstr=new StringBuilder();
		urlstr.append((super.isIsSSL()?"https":"http")).append("://").append(host).append(apipath);
		HttpURLConnection https=null;
		try
		{
			URL url=new URL(urlstr.toString());
			https=(HttpURLConnection)url.openConnection();
			https.setConnectTimeout(super.getConnecttimeout());
			https.setReadTimeout(super.getTimeout());
			https.setDoInput(true);
			https.setDoOutput(false);
			https.setUseCaches(false);
			https.setRequestMethod("GET");
			https.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36");
			if(this.requestheader!=null && this.requestheader.size()>0){
				java.util.Enumeration keys=this.requestheader.keys();
				while(keys.hasMoreElements()){
					String key=(String)keys.nextElement();
					String value=(String)this.requestheader.get(key);
					https.setRequestProperty(key, value);
				}
			}			
			https.connect();
			// getInputStream throws IOException for error statuses, which the catch below handles
			// by reading the error stream so the status and body are still recorded.
			this.process_native_data(https.getInputStream(),https);
		}catch(IOException ex){
			if(https==null || https.getErrorStream()==null) throw ex; // no response to read
			this.process_native_data(https.getErrorStream(),https);
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * The url argument is written only as the Host header. Content-Length is the byte count of
	 * data in the chosen encoding, so "a=1&b=2" gives 7.
	 */
	public void Post(String url,String apipath,String data) throws Exception {		
		OutputStream os=null;
		InputStream  is=null;		
		try{
		  Connect();
		  byte[] outputdata=data.getBytes(encoding);
		  postdata=new StringBuffer();
		  postdata.append("POST "+apipath+" HTTP/"+httpversion+lineseperator+
				          "Content-Type: "+content_type+lineseperator+
				          "Host: "+url+lineseperator+
				          "Content-Length: "+outputdata.length+lineseperator);
		  if(requestheader!=null){
		    java.util.Enumeration keys=requestheader.keys();
		    while(keys.hasMoreElements()){ String key=(String)keys.nextElement();
		      postdata.append(key+": "+(String)requestheader.get(key)+lineseperator);
		    }
		  }
		  postdata.append(lineseperator);
		  // Streams are fetched only after the header text is complete, and the headers are
		  // written before the body bytes.
		  os=getOutputStream();
		  is=super.getInputStream();
		  os.write(postdata.toString().getBytes(encoding));
		  os.write(outputdata);
		  if(appendextraemptylinetodata){ os.write(lineseperator.getBytes(encoding)); }
		  os.flush();
		  postdata.append(data);
		  if(appendextraemptylinetodata){ postdata.append(lineseperator);}
		  if(super.isDebug() && logger!=null){ logger.debug("[HTTPConnector] HTTP post data=="+">"+postdata.toString()); }		  
		  parse_response(is);
		}catch(Exception ex){
			// fall back to HttpsURLConnection when the socket handshake is rejected
			if("Received fatal alert: internal_error".equalsIgnoreCase(ex.getMessage())){
				// Same fallback as in Get, passing the POST body on to Post_Native.
				this.Post_Native(url, apipath,data);
				return;
			}
			throw ex;	
		}finally{
			Archive.closeNetObject(os);
			Archive.closeNetObject(is);
			super.close();
		}		
	}
	/**
	 * Content-Type is set before the caller's headers, so a "Content-Type" entry in requestheader
	 * overrides content_type. The body is written in the chosen encoding and the reply is read
	 * like Get_Native, including the error-stream path.
	 */
	public void Post_Native(String host,String apipath,String data) throws Exception {		
		StringBuilder urlstr=new StringBuilder();
		urlstr.append((super.isIsSSL()?"https":"http")).append("://").append(host).append(apipath);
		HttpURLConnection https=null;
		try
		{
			URL url=new URL(urlstr.toString());
			https=(HttpURLConnection)url.openConnection();
			https.setConnectTimeout(super.getConnecttimeout());
			https.setReadTimeout(super.getTimeout());
			https.setDoInput(true);
			https.setDoOutput(true);
			https.setUseCaches(false);
			https.setRequestMethod("POST");
			https.setRequestProperty("Content-Type", this.content_type);
			https.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36");
			if(this.requestheader!=null && this.requestheader.size()>0)
			{
			 java.util.Enumeration keys=this.requestheader.keys();
			 while(keys.hasMoreElements()){
			  String key=(String)keys.nextElement();
			  String value=(String)this.requestheader.get(key);
			  https.setRequestProperty(key, value);
			 }
			}
			OutputStream os=https.getOutputStream();
			os.write(data.getBytes(this.encoding));
			os.flush();
			this.process_native_data(https.getInputStream(),https);
		}catch(IOException ex){
			ex.printStackTrace();
			if(https==null || https.getErrorStream()==null) throw ex; // no response to read
			this.process_native_data(https.getErrorStream(),https);
		}catch(Exception ex){
			throw ex;
		}
	}
	/**
	 * Reads the stream to its end in 1 KB blocks, then takes the status and headers from the
	 * connection. Header names keep the case the connection reports, whereas parse_response
	 * lowercases them, so lookups differ between the two paths.
	 */
	private void process_native_data(InputStream is,HttpURLConnection https) throws Exception{
		try
		{
			int actread=-1;
			byte[] buffer=new byte[1024];
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			while((actread=is.read(buffer))!=-1){
				baos.write(buffer, 0, actread);
			}
			this.httpcode=https.getResponseCode();
			this.httpmessage=https.getResponseMessage();
			this.responseheader=new Hashtable();
			StringBuilder sbvalue=new StringBuilder();
			Map<String,List<String>> resheader= https.getHeaderFields();
			java.util.Iterator<String> ite=resheader.keySet().iterator();
			while(ite.hasNext()){
				String key=ite.next();
				// The null key holds the status line, which is already stored as httpcode and
				// httpmessage.
				if(key==null) continue;
				List<String> values=resheader.get(key);
				sbvalue.delete(0, sbvalue.length());
				// Several values for one name are joined with ';', so two Set-Cookie values "a=1"
				// and "b=2" become "a=1;b=2".
				for(String value:values){
					if(sbvalue.length()>0) sbvalue.append(';');
					sbvalue.append(value);
				}
				this.responseheader.put(key, sbvalue.toString());
			}
			this.responsebody=baos.toByteArray();
			this.responsedata=this.responsebody; // the connection gives no raw status and header bytes
		}catch(Exception ex){
			throw ex;
		}		
	}
	public String getHttpversion() {
		return httpversion;
	}
	public String getLineseperator() {
		return lineseperator;
	}
	public boolean isAppendextraemptylinetodata() {
		return appendextraemptylinetodata;
	}
	public StringBuffer getPostdata() {
		return postdata;
	}
	public int getHttpcode() {
		return httpcode;
	}
	public String getHttpmessage() {
		return httpmessage;
	}
	public Hashtable getRequestheader() {
		return requestheader;
	}
	public Hashtable getResponseheader() {
		return responseheader;
	}
	public byte[] getResponsebody() {
		return responsebody;
	}
	public byte[] getResponsedata() {
		return responsedata;
	}
	public String getContent_type() {
		return content_type;
	}
	public String getEncoding() {
		return encoding;
	}
	/**
	 * Collects each line up to '\n'; trim drops the '\r'. Header names are lowercased and a
	 * repeated name keeps its last value. The body strategy is picked in order: content-length,
	 * chunked, connection close, otherwise reading to end of stream after logging the headers.
	 */
	public void parse_response(InputStream is)throws Exception{				
		ByteArrayOutputStream baosall=new ByteArrayOutputStream();	
		ByteArrayOutputStream baos=new ByteArrayOutputStream();	 
		int actread=-1;byte b;
		boolean isfirstline=true;            		
		Hashtable<String,String> resheaders=new Hashtable();
		while((actread=is.read())!=-1){
			b=(byte)actread;  baosall.write(b); baos.write(b);
		   if(b==(byte)'\n'){
			  // toString decodes with the platform default charset, which is fine for ASCII header
			  // text.
			  String temp=baos.toString().trim();
			  baos.reset();
			  if(isfirstline){
				isfirstline=false;
				// 32 is the space character, so "HTTP/1.1 200 OK" gives code 200 and message "OK".
				int index=temp.indexOf(32);
				int index2=temp.indexOf(32,index+1);
				// A status line without a reason phrase, such as "HTTP/1.1 204", sets only the
				// code and leaves httpmessage as it was.
				if(index2==-1){
					httpcode=Integer.parseInt(temp.substring(index+1));
					continue;
				}
				httpcode=Integer.parseInt(temp.substring(index+1,index2));
				httpmessage=temp.substring(index2+1);
				continue;
			  }
			  // The blank line after the headers ends the loop, so the next byte read is the first
			  // body byte.
			  if(temp.length()==0){baos.reset();break;}
			  int index=temp.indexOf(':');
			  // A header line with no ':' makes indexOf return -1, and substring then throws.
			  resheaders.put(temp.substring(0,index).trim().toLowerCase(), temp.substring(index+1).trim());
		   }
		}
		this.responseheader=resheaders;
		// Content-length is checked first, so it wins when a reply also announces chunked
		// encoding.
		if(resheaders.containsKey("content-length")){
		  int content_len= Integer.parseInt(resheaders.get("content-length"));	
		  baos.reset(); baos.write(this.getHttpbody(is, content_len)); baosall.write(baos.toByteArray());
		} else
		if(resheaders.containsKey("transfer-encoding") && resheaders.get("transfer-encoding").trim().equalsIgnoreCase("chunked")){			
		  Hashtable result=this.getHttpbody_chunked(is);	
		  // "total" keeps the raw framing for responsedata, while "body" holds only the joined
		  // chunk payloads.
		  baos.reset(); baos.write((byte[])result.get("body")); baosall.write((byte[])result.get("total"));
		} else
		if(resheaders.containsKey("connection") && resheaders.get("connection").trim().equalsIgnoreCase("close")){
		   baos.reset(); baos.write(this.getHttpbody_close(is)); baosall.write(baos.toByteArray());
		} else {
		   LogWriter.log(LogWriter.loglevel_error,logger,"Can not retrieve http body, because just support type 'content-length', 'transfer-encoding:chunked' and 'connection:close'.");
		   Enumeration<String> keys=resheaders.keys();
		   while(keys.hasMoreElements()){ 
				      String key=keys.nextElement();
				      String value=resheaders.get(key);
				      LogWriter.log(LogWriter.loglevel_error,logger," key="+key+", value="+value);
				    }		   
		   baos.reset(); baos.write(this.getHttpbody_close(is)); baosall.write(baos.toByteArray());
		}
		// responsedata holds headers plus raw body, while responsebody holds only the decoded
		// payload.
		this.responsedata=baosall.toByteArray();
		this.responsebody=baos.toByteArray();
		baos.reset();
		baosall.reset();
	}
	/**
	 * Reads until at least contentlength bytes are collected, or fewer if the stream ends early.
	 */
	private byte[] getHttpbody(InputStream is,int contentlength) throws Exception{
	  ByteArrayOutputStream baos=new ByteArrayOutputStream();
	  byte[] buffer=new byte[512];
	  int actread=-1;
	  while(baos.size()<contentlength && (actread=is.read(buffer))!=-1){
		  baos.write(buffer, 0, actread);
	  }
	  return baos.toByteArray();
	}
	/**
	 * Used when the server marks the end of the body by closing the connection, so it blocks until
	 * end of stream.
	 */
	private byte[] getHttpbody_close(InputStream is) throws Exception{
      ByteArrayOutputStream baos=new ByteArrayOutputStream();		  
	  byte[] buffer=new byte[512];
	  int actread=-1;	  
	  while((actread=is.read(buffer))!=-1){						
		  baos.write(buffer, 0, actread);
	  }
	  return baos.toByteArray();
	}

	// Reads a chunked body; "total" holds the raw bytes read, "body" only the chunk payloads
	public Hashtable getHttpbody_chunked(InputStream is) throws Exception{
	 // Reads the first size line up to CRLF and parses it as hex, so "1a\r\n" gives 26; a size
	 // line with a ";" extension fails to parse.
	 int len=0;int actread=-1;byte b;
	 boolean is0d=false,is0a=false;		
	 ByteArrayOutputStream baos_total=new ByteArrayOutputStream();
	 ByteArrayOutputStream baosbody=new ByteArrayOutputStream();
	 ByteArrayOutputStream baostmp=new ByteArrayOutputStream();
	 while((actread=is.read())!=-1){ 
	  baos_total.write(actread);
      b=(byte)actread;baostmp.write(actread);
      if(b==(byte)'\r'){is0d=true;continue;}
      if(b==(byte)'\n'){is0a=true;} else{continue;}
      if(is0d && is0a){
    	String lenstr=baostmp.toString(); lenstr=lenstr.substring(0, lenstr.length()-2);
    	len=Integer.parseInt(lenstr,16); baostmp.reset(); break;
      } else{is0d=false;is0a=false;}
     } 
	 while(true){
	  // A size of 0 ends the loop, leaving the final CRLF and any trailers unread in the stream.
	  if(len==0) break; else{ baostmp.reset(); } 
      // Reads exactly len bytes one at a time into both the raw and the payload buffers.
      for( int i=0;i<len;i++){ actread=is.read(); baos_total.write(actread);baostmp.write(actread);  }
      baosbody.write(baostmp.toByteArray()); baostmp.reset();			  
      // Skips the CRLF that follows each chunk's data.
      while(true){
    	 if((actread=is.read())==-1){ break; } 
    	 else { 
			  baos_total.write(actread);
		      b=(byte)actread;	    		
		      if(b==(byte)'\n'){break;}
    	 }
      }
	  // Reads the next size line the same way as the first.
	  while(true){    		
		  if((actread=is.read())==-1){break;}
		  baos_total.write(actread);
		  b=(byte)actread;
		  baostmp.write(actread);
		  if(b==(byte)'\r'){is0d=true;continue;}
		  if(b==(byte)'\n'){is0a=true;} else {continue;}
		  if(is0d && is0a){
			  String lenstr=baostmp.toString(); lenstr=lenstr.substring(0, lenstr.length()-2);
			  len=Integer.parseInt(lenstr,16); baostmp.reset(); break;
		  } else{is0d=false;is0a=false;}
	  }
     }
	 Hashtable result=new Hashtable();
	 result.put("total", baos_total.toByteArray());
	 result.put("body", baosbody.toByteArray());
	 return result;
	}
	public String getUrlstr() {
		return urlstr;
	}
	public void setUrlstr(String urlstr) {
		this.urlstr = urlstr;
	}	
}
