/*
 * Splits a URL string into protocol, host, port, path, query string and user credentials once,
 * inside the constructor, and exposes each piece through a plain getter. Parse picks the layout by
 * whether "://" occurs. Without it the string is read as the socket form host:port. With it the
 * protocol prefix is taken off and the rest is cut down step by step: query, then path, then
 * credentials, then host and port. Because all parsing finishes before construction returns, the
 * getters can be called in any order.
 */
package tools.net;

import tools.Tools;

/**
 * A URLParser instance can parse the given url string to protocol, host, port, path...
 * <br><br>
 * The supported url format should be: <br>
 * <it><Protocol>://[<UserId>:<Password>@]<Host>[:<Port>][/<Path>][?<QueryString>]</it>
 * <br>
 * or, for the socket protocol,
 * <br>
 * <it><Host>:<Port>[?<QueryString>]</it>
 */
public class URLParser {

	/**
	 * The input exactly as given, never null because the constructor rejects null.
	 */
	private String objURL;
	private String objHost;
	private int objPort;
	private String objPath;
	/**
	 * Query, user ID and password stay null when the URL has no '?' or '@', and path stays null
	 * for the socket form.
	 */
	private String objQueryString; 
	private String objProtocol;
	private String objUserID;
	private String objPassword;
	
	public static final String Protocol_HTTP = "http";
	public static final String Protocol_HTTPS = "https";
	public static final String Protocol_FTP = "ftp";
	public static final String Protocol_TELNET = "telnet";
	public static final String Protocol_SOCKET = "socket";
	
	/**
	 * @param argURL java.lang.String
	 * @exception Exception
	 */
	public URLParser(String argURL) throws Exception
	{
		if (argURL==null) {throw new NullPointerException("The specified url is null.");}
		this.objURL = argURL;
		this.Parse();
	}

	private void Parse() throws Exception
	{
		// Working copy that each step shortens after taking its piece, so later searches see only
		// what is left.
		String varURL = this.objURL;
		int indexs = varURL.indexOf("://");
		if (indexs==-1){
			// No "://" means socket form, so "h:8080?a=1" gives query from "a=1", host "h" and
			// port 8080.
			this.objProtocol = URLParser.Protocol_SOCKET;
			indexs = varURL.indexOf("?");
			if (indexs != -1){
				this.objQueryString = Tools.initPara(varURL.substring(indexs + 1),true);
				varURL = varURL.substring(0,indexs);
			}
			indexs = varURL.indexOf(":");
			if (indexs==-1){
				throw new InvalidFormatException("Format error for \"Socket\" protocol! ':' missed!");
			}else{
				this.objHost = varURL.substring(0,indexs);
				// Everything after the first ':' must be a whole integer, or parseInt throws
				// NumberFormatException, so a second ':' also fails here.
				this.objPort = Integer.parseInt(varURL.substring(indexs + 1));
			}
		}else{
			this.objProtocol = varURL.substring(0,indexs);
			// Moves past the three characters of "://" so the host part starts right after it.
			indexs = indexs + 3;
			// '?' is searched in the full string, so the query is cut off before the path is
			// looked for.
			int indexe = varURL.indexOf("?");
			if (indexe != -1){
				this.objQueryString = Tools.initPara(varURL.substring(indexe + 1),true);
				varURL = varURL.substring(indexs,indexe);
			}else{
				varURL = varURL.substring(indexs);
			}
			indexs = varURL.indexOf("/");	
			if (indexs != -1){	
				// The path keeps its leading '/', so "u:p@h:8080/a/b" gives path "/a/b" and leaves
				// "u:p@h:8080".
				this.objPath = varURL.substring(indexs);
				varURL = varURL.substring(0,indexs);
			}else{
				this.objPath = "/";
			}
			indexs = varURL.indexOf("@");
			if (indexs != -1){
				String temp = varURL.substring(0,indexs);
				varURL = varURL.substring(indexs + 1);
				// Splits at the first ':', so "u:p@" gives user "u" and password "p", and any
				// later ':' stays in the password.
				indexs = temp.indexOf(":");
				if (indexs==-1){throw new InvalidFormatException("Format error for specified protocol! There is '@' but no ':' in front of '@'.");}
				else{
					this.objUserID = Tools.initPara(temp.substring(0,indexs),true);
					this.objPassword = Tools.initPara(temp.substring(indexs + 1),true);
				}
			}
			indexs = varURL.indexOf(":");	
			// Default ports apply only when no port is written, so an unknown protocol with an
			// explicit port is accepted.
			if (indexs==-1){
				if (this.objProtocol.equalsIgnoreCase(URLParser.Protocol_FTP))
					{this.objPort = 21;}
				else if (this.objProtocol.equalsIgnoreCase(URLParser.Protocol_HTTP))
					{this.objPort = 80;}
				else if (this.objProtocol.equalsIgnoreCase(URLParser.Protocol_HTTPS))
					{this.objPort = 443;}
				else if (this.objProtocol.equalsIgnoreCase(URLParser.Protocol_TELNET))
					{this.objPort = 23;}
				else{
					throw new InvalidFormatException("Unsupported protocol! (" + this.objProtocol + ")");
				}
				this.objHost = varURL;
			}else{
				this.objHost = varURL.substring(0,indexs);
				// From "h:8080" this gives host "h" and port 8080.
				this.objPort = Integer.parseInt(varURL.substring(indexs + 1));
			}
		}
	}

	/**
	 * @return java.lang.String
	 */
	public String getURL(){return this.objURL;}

	/**
	 * @return java.lang.String
	 */
	public String getHost(){return this.objHost;}

	/**
	 * @return int
	 */
	public int getPort(){return this.objPort;}

	/**
	 * @return java.lang.String
	 */
	public String getPath(){return this.objPath;}
	
	/**
	 * @return java.lang.String
	 */
	public String getQueryString(){return this.objQueryString;}

	/**
	 * @return java.lang.String
	 */
	public String getProtocol(){return this.objProtocol;}

	/**
	 * @return java.lang.String
	 */
	public String getUserID(){return this.objUserID;}

	/**
	 * @return java.lang.String
	 */
	public String getPassword(){return this.objPassword;}

}
