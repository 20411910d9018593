/*
 * Records each run of a scheduled job as a row in the schedule_monitor table of the settings
 * database, and emails a notice when a run is flagged as failed. The caller sets the logger first,
 * then calls loadConfiguration, which reads the datasource XML, registers the connection pools and
 * loads the serial-number service and mail server settings from the settings table. A run is then
 * recorded either with insertScheduleMonitor at the start and updateScheduleMonitor at the end, or
 * in one step with completeScheduleMonitor. The instance fields carry that state between calls:
 * serialno ties the update to the inserted row, and errorOccurred and message decide what is
 * stored and mailed.
 */
package tools.schedule.monitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import servermodules.client.Maxkey;
import servermodules.client.ServerModules;
import servermodules.client.ServiceConfig;

import tools.sql.DruidConnectionPoolManager;
import tools.Mailer;
import tools.Tools;
import tools.sql.Archive;
import tools.sql.Parameter;

/**
 * 排程監控[時間, 標題, 說明] 
 * 更新排程監控:serialno, apid, apdesc, error_occurred, message, sourcesystem, timecreated, endtime, timemodified 
 * 產生serialno排程流水號 
 * 開始時間starttime， 結束時間endtime， 錯誤信息message,  串接系統sourcesystem 
 * 若執行過程中錯誤，寄發錯誤通知信。
 */
public class ScheduleMonitor {

  /**
   * Key of the settings row whose fieldvalue holds the serial-number service endpoint as
   * host:port.
   */
  public static final String HAPROXY_MAXKEY = "HAProxy_ServerModules_Maxkey";
  public static final String MAILSERVER = "MailServer";
  public static final String DB_SETTINGSDB = "settingsdb";
  public static final String XML_DATASOURCE = "datasource.xml";
  
  /**
   * Values written to the error_occurred column; the Boolean errorOccurred field is mapped to one
   * of these two strings on every write.
   */
  public static final String NOT_ERROR_OCCURRED = "0"; //沒有失敗
  public static final String ERROR_OCCURRED = "1"; //有失敗

  public static final String SYSTEM_ENVIRONMENT_PRODUCTION = "PROD"; // 標頭文字

  public static final String MAIL_FROM = "service@mail.example";
  public static final String MAIL_FROMNAME = "notifyservice"; // 郵件寄件人名稱
  public static final String MAIL_TO = "it@mail.example";
  public static final String MAIL_SUBJECT = "排程錯誤通知_";
  
  /**
   * Set only by loadMaxkey; every insert calls get on it, so a failed or missing settings row
   * leaves insert and complete unable to produce a serial number.
   */
  public Maxkey maxkey; // 流水號
  private Logger logger = null;
  
  private String configPath = null; // 組態檔路徑
  private String datasourceFileName = XML_DATASOURCE; // 資料來源檔案名
  /**
   * Assigned by insertScheduleMonitor and read by updateScheduleMonitor to find the row to update;
   * completeScheduleMonitor does not set it.
   */
  private Long serialno; // 排程監控流水號
  private String apId = null; // 排程名稱 or AP ID
  private String apDesc = null; // 排程說明
  
  /**
   * Starts empty so appendMessage and the 500-character truncation can call methods on it; setting
   * it to null would make those calls throw.
   */
  private String message = ""; // 錯誤信息
  /**
   * Must not be set to null, because every write unboxes it in a conditional expression.
   */
  private Boolean errorOccurred = false;
  
  //排程開始執行與結束的時間
  private Long startTime; // 開始時間
  /**
   * Filled by updateScheduleMonitor as the current time in the yyyyMMddHHmmss form read as a
   * 14-digit number.
   */
  private Long endTime; // 結束時間
  
  private String sourceSystem = null; // 串接系統
    
  /**
   * Defaults to PROD and is replaced only by a non-empty environment attribute in the mail server
   * settings; it is shown in the mail subject and body.
   */
  private String systemEnvironment = SYSTEM_ENVIRONMENT_PRODUCTION; // 環境名稱 (測試正式) (預設正式)  
  
  private String mailHost = null; // 郵件伺服器主機
  /**
   * Zero means not configured; sendMail refuses to send while it is zero.
   */
  private int mailPort = 0; // 郵件伺服器(SMTP)服务埠號
  private String mailUid = null; // 寄件人 mail account
  private String mailPwd = null; // 郵件密碼
  /**
   * The setter lets callers override this default sender, while the subject is always rebuilt by
   * sendMail.
   */
  private String mailFrom = MAIL_FROM; // 寄件人，可由參數蓋過預設值
  private String mailFromName = MAIL_FROMNAME; // 郵件寄件者名稱
  private String mailTo = MAIL_TO; // 收件人
  private String mailSubject = MAIL_SUBJECT; // 郵件主旨

  private Maxkey getMaxkey() {
  	return maxkey;
  }

  private void setMaxkey(Maxkey maxkey) {
  	this.maxkey = maxkey;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }
	
  public Long getSerialno() {
  	return serialno;
  }

  private void setSerialno(Long serialno) {
  	this.serialno = serialno;
  }

	public String getConfigPath() {
  	return configPath;
  }

	public void setConfigPath(String configPath) {
  	this.configPath = configPath;
  }
	
	public String getDatasourceFileName() {
  	return datasourceFileName;
  }

	public void setDatasourceFileName(String datasourceFileName) {
  	this.datasourceFileName = datasourceFileName;
  }

	public String getApId() {
  	return apId;
  }

	public void setApId(String apId) {
  	this.apId = apId;
  }

	public String getApDesc() {
  	return apDesc;
  }

	public void setApDesc(String apDesc) {
  	this.apDesc = apDesc;
  }

	public String getMessage() {
  	return message;
  }

	public void setMessage(String message) {
  	this.message = message;
  }

	/**
	 * Joins the text with no separator, so callers add their own line breaks or punctuation
	 * between messages.
	 */
	public void appendMessage(String message) {
		this.message = new StringBuilder(this.message).append(message).toString();
  }

	public Boolean getErrorOccurred() {
  	return errorOccurred;
  }

	public void setErrorOccurred(Boolean errorOccurred) {
  	this.errorOccurred = errorOccurred;
  }

	public Long getStartTime() {
  	return startTime;
  }

	private void setStartTime(Long startTime) {
  	this.startTime = startTime;
  }

	public Long getEndTime() {
  	return endTime;
  }

	private void setEndTime(Long endTime) {
  	this.endTime = endTime;
  }

	public String getSourceSystem() {
  	return sourceSystem;
  }

	public void setSourceSystem(String sourceSystem) {
  	this.sourceSystem = sourceSystem;
  }

	public String getSystemEnvironment() {
  	return systemEnvironment;
  }

	public void setSystemEnvironment(String systemEnvironment) {
  	this.systemEnvironment = systemEnvironment;
  }

	public String getMailHost() {
  	return mailHost;
  }

	private void setMailHost(String mailHost) {
  	this.mailHost = mailHost;
  }

	public int getMailPort() {
  	return mailPort;
  }

	private void setMailPort(int mailPort) {
  	this.mailPort = mailPort;
  }

	public String getMailUid() {
  	return mailUid;
  }

	private void setMailUid(String mailUid) {
  	this.mailUid = mailUid;
  }

	public String getMailPwd() {
  	return mailPwd;
  }

	private void setMailPwd(String mailPwd) {
  	this.mailPwd = mailPwd;
  }

	public String getMailFrom() {
  	return mailFrom;
  }

	public void setMailFrom(String mailFrom) {
  	this.mailFrom = mailFrom;
  }

	public String getMailFromName() {
  	return mailFromName;
  }

	public void setMailFromName(String mailFromName) {
  	this.mailFromName = mailFromName;
  }

	public String getMailTo() {
  	return mailTo;
  }

	public void setMailTo(String mailTo) {
  	this.mailTo = mailTo;
  }

	private String getMailSubject() {
  	return mailSubject;
  }

	private void setMailSubject(String mailSubject) {
  	this.mailSubject = mailSubject;
  }

	/**
   * 載入資料庫組態檔
   */
	public void loadConfiguration(String configPath) {
    // Held outside the try so the finally block can release the settings connection on every path,
    // including the early return.
    Connection conn = null;
    
    try {
    	// Without a logger nothing is loaded and the only trace is a line on standard output.
    	if (this.getLogger()!=null ) {
        // An empty path stops loading here with an error; no connection has been opened yet.
        if (Tools.isEmpty(configPath)) {
        	this.getLogger().error("configPath not found.");
        	return;
        }
        // Stored so loadDatasource can build the file path from it.
        setConfigPath(configPath);
        //載入程式設定值
        loadDatasource();
        //從資料庫載入設定值
        conn = DruidConnectionPoolManager.getDSConnection(DB_SETTINGSDB);
        // Both loaders share the one settings connection and use the same settings lookup query
        // with different keys.
        loadMaxkey(conn);
        loadMailServer(conn);
      } else {
    	System.out.println("logger not found.");
      }
    } catch(Throwable e) {
    	e.printStackTrace();
    	// Any failure while loading, such as an unreadable file or a malformed settings value,
    	// ends the whole process with status -1 rather than returning.
    	System.exit(-1);
    } finally {
      //釋放資料連線
      Archive.closeDBObject(conn);
    }
  }

	/**
   * 產生key
   * @return
   */
  private String genkey() {
    // Builds the key handed to the pool registration: the UTF-8 bytes of the fixed string are
    // copied into a 32-byte array, then hex-encoded.
    try {
      byte[] key = "CHANGE_ME_DATASOURCE_KEY".getBytes("utf-8");
      byte[] aeskey = new byte[32];
      // Copies at most 32 bytes; a shorter source leaves the remaining bytes of the array at zero,
      // and a longer one is cut to its first 32 bytes.
      System.arraycopy(key, 0, aeskey, 0, key.length>32 ? aeskey.length : key.length);
    	return Tools.ByteToHexString(aeskey);
    } catch (UnsupportedEncodingException e) {
    	e.printStackTrace();
    	return null;
    }
  }
	
	/**
	 * 載入DB位置datasource
	 * @throws Exception
	 */
  private void loadDatasource() throws Exception {
    FileInputStream fis = null;
    
    try {
      // Concatenates the path and the file name with no separator, so the configured path must end
      // with a directory separator; a null path becomes the text "null".
      fis = new FileInputStream(new StringBuilder(String.valueOf(getConfigPath())).append(getDatasourceFileName()).toString());
      // The file is read as UTF-8 and parsed by JDOM; its root element is what the pool manager
      // receives.
      Document doc = new SAXBuilder().build(new InputStreamReader(fis, "utf-8"));
      // Must run before any getDSConnection call, since loadConfiguration opens the
      // settings connection only after this init.
      DruidConnectionPoolManager.register_datasources(doc.getRootElement(), genkey());
      Archive.closeObject(fis);
    } catch (Exception e) {
      throw e;
    } finally {
      if (fis!=null) Archive.closeObject(fis);
    }
  }

  /**
   * 載入maxkey
   * @param conn
   * @throws Exception
   */
  private void loadMaxkey(Connection conn) throws Exception {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    StringBuilder sql = new StringBuilder("select fieldvalue from settings where fieldname=? ");
    String fieldvalue = null;
            
    try {
      ps = conn.prepareStatement(sql.toString());
      parameters.clear();
      parameters.add(new Parameter(Archive.typedef_string, HAPROXY_MAXKEY));
      Archive.fillPreparedStatement(ps, parameters);
      rs = ps.executeQuery();
      
      if ( rs.next() ) {
      	fieldvalue = rs.getString("fieldvalue");
      	// The value is split on colons, so a value such as svc:9000 gives host svc and port 9000;
      	// a value without a colon or with a non-numeric port throws here.
      	String[] fieldvalues = fieldvalue.split(":");
      	// The connection and read timeouts 90000 and 60000 are passed to the service builder as
      	// they stand.
      	ServiceConfig conf = new ServiceConfig.Builder(fieldvalues[0],Integer.parseInt(fieldvalues[1])).connectionTimeout(90000).readTimeout(60000).build();
        setMaxkey((Maxkey) ServerModules.getService(ServerModules.SERVICE_MAXKEY, conf));
      } else {
      	// A missing row is only logged, leaving maxkey null for later inserts.
      	this.getLogger().error(HAPROXY_MAXKEY + " loading error!");
      }
    } catch ( Exception e ) {
    	throw e;
    } finally {
      Archive.closeDBObject(rs);
      Archive.closeDBObject(ps);
    }
  }
  
  /**
   * 載入mailserver
   * @param conn
   * @throws Exception
   */
  private void loadMailServer(Connection conn) throws Exception {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    StringBuilder sql = new StringBuilder("select fieldvalue from settings where fieldname=? ");
    String fieldvalue = null;
            
    try {
      ps = conn.prepareStatement(sql.toString());
      parameters.clear();
      parameters.add(new Parameter(Archive.typedef_string, MAILSERVER));
      Archive.fillPreparedStatement(ps, parameters);
      rs = ps.executeQuery();
      
      if ( rs.next() ) {
        fieldvalue = rs.getString("fieldvalue");
        // The settings value is itself an XML document, encoded to UTF-8 bytes and parsed.
        Document doc = new SAXBuilder().build(new ByteArrayInputStream(fieldvalue.getBytes("utf-8")));
        Element root = doc.getRootElement();
        // Its root must have a child element named MailServer carrying host, port, userid, passwd
        // and environment attributes.
        Element mailServer = root.getChild(MAILSERVER);
         
        setMailHost(Tools.initPara(mailServer.getAttributeValue("host"), true));
        // The port attribute is parsed directly, so a missing or non-numeric value throws and,
        // through loadConfiguration, ends the process.
        setMailPort(Integer.parseInt(mailServer.getAttributeValue("port")));
        setMailUid(Tools.initPara(mailServer.getAttributeValue("userid"), true));
        setMailPwd(Tools.initPara(mailServer.getAttributeValue("passwd"), true));
        // A blank environment attribute keeps the current environment name instead of clearing it.
        String systemEnvironment = Tools.initPara(mailServer.getAttributeValue("environment"), true);
        if(! Tools.isEmpty(systemEnvironment)) {
        	setSystemEnvironment(systemEnvironment);
        }
      } else {
      	this.getLogger().error(MAILSERVER + " loading error!");
      }
    } catch ( Exception e ) {
      throw e;
    } finally {
      Archive.closeObject(rs);
      Archive.closeObject(ps);
    }
  }
  
  /**
   * 完成錯誤資訊的新增
   */
	public void completeScheduleMonitor() {
    // Checks in this order: apId, apDesc, both times and sourceSystem must be present, and each
    // text field is at most 50 characters; the first failure is logged and nothing is written.
    if ( Tools.isEmpty(getApId()) ) {
      this.getLogger().error("apId not found.");
    	return;
    }
    if ( 50 < getApId().length() ) {
    	this.getLogger().error("apId length exceeds the maximum limit(50).");
    	return;
    }
    if ( Tools.isEmpty(getApDesc()) ) {
    	this.getLogger().error("apDesc not found.");
    	return;
    }
    if ( 50 < getApDesc().length() ) {
    	this.getLogger().error("apDesc length exceeds the maximum limit(50).");
    	return;
    }
    // The start and end times are set only by insertScheduleMonitor and updateScheduleMonitor, so
    // one of those must have run on this instance first.
    if ( getStartTime() == null ) {
    	this.getLogger().error("startTime not found.");
    	return;
    }
    if ( getEndTime() == null ) {
    	this.getLogger().error("endTime not found.");
    	return;
    }
    if ( Tools.isEmpty(getSourceSystem()) ) {
    	this.getLogger().error("sourceSystem not found.");
    	return;
    }
    if ( 50 < getSourceSystem().length() ) {
    	this.getLogger().error("sourceSystem length exceeds the maximum limit(50).");
    	return;
    }
    
    Connection conn = null;
    PreparedStatement ps = null;
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    StringBuilder sql = new StringBuilder()
    	.append("insert into schedule_monitor( ")
    	.append("serialno, apid, apdesc, error_occurred, message, ")
    	.append("starttime, endtime, timecreated, sourcesystem ")
    	.append(")values( ")
    	.append("?,?,?,?,?,")
    	.append("?,?,?,? ) "); 

    try {
    	conn = DruidConnectionPoolManager.getDSConnection(DB_SETTINGSDB);
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      ps = conn.prepareStatement(sql.toString());
      parameters.clear();
      // A new serial number is taken for this row but is not kept in serialno.
      parameters.add(new Parameter(Archive.typedef_long, Long.valueOf(getMaxkey().get(DB_SETTINGSDB, "schedule_monitor.serialno"))));
      parameters.add(new Parameter(Archive.typedef_string, getApId()));
      parameters.add(new Parameter(Archive.typedef_string, getApDesc()));
      parameters.add(new Parameter(Archive.typedef_string, getErrorOccurred() ? ERROR_OCCURRED : NOT_ERROR_OCCURRED ));
      // The message is cut to its first 500 characters, so a 620-character message stores
      // characters 0 to 499.
      parameters.add(new Parameter(Archive.typedef_string, getMessage().length() > 500 ? getMessage().substring(0, 500) : getMessage().toString()));
      parameters.add(new Parameter(Archive.typedef_long, getStartTime()));
      parameters.add(new Parameter(Archive.typedef_long, getEndTime()));
      // The creation time is the current clock formatted as yyyyMMddHHmmss and parsed into a long,
      // the same form as the start and end times.
      parameters.add(new Parameter(Archive.typedef_long, Long.valueOf(Long.parseLong(Tools.normalizeDate(new Date(),"yyyyMMddHHmmss")))));
      parameters.add(new Parameter(Archive.typedef_string, getSourceSystem()));
      Archive.fillPreparedStatement(ps, parameters);
      ps.executeUpdate();
    } catch(Throwable e) {
      this.getLogger().error("", e);
    } finally {
      Archive.closeDBObject(ps);
      Archive.closeDBObject(conn);
    }
  }

	/**
   * 新增排程監控
   */
	public void insertScheduleMonitor() {
    // The same presence and 50-character checks as completeScheduleMonitor, except that no times
    // are needed, because this method sets the start time itself.
    if ( Tools.isEmpty(getApId()) ) {
      this.getLogger().error("apId not found.");
    	return;
    }
    if ( 50 < getApId().length() ) {
    	this.getLogger().error("apId length exceeds the maximum limit(50).");
    	return;
    }
    if ( Tools.isEmpty(getApDesc()) ) {
    	this.getLogger().error("apDesc not found.");
    	return;
    }
    if ( 50 < getApDesc().length() ) {
    	this.getLogger().error("apDesc length exceeds the maximum limit(50).");
    	return;
    }
    if ( Tools.isEmpty(getSourceSystem()) ) {
    	this.getLogger().error("sourceSystem not found.");
    	return;
    }
    if ( 50 < getSourceSystem().length() ) {
    	this.getLogger().error("sourceSystem length exceeds the maximum limit(50).");
    	return;
    }

    Connection conn = null;
    PreparedStatement ps = null;
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    StringBuilder sql = new StringBuilder()
    	.append("insert into schedule_monitor( ")
    	.append("serialno, apid, apdesc, error_occurred, sourcesystem, ")
    	.append("starttime, timecreated ")
    	.append(")values( ")
    	.append("?,?,?,?,?,")
    	.append("?,? ) "); 

    try {
    	conn = DruidConnectionPoolManager.getDSConnection(DB_SETTINGSDB);
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      ps = conn.prepareStatement(sql.toString());
      //產生serialno
      setSerialno(getMaxkey().get(DB_SETTINGSDB, "schedule_monitor.serialno"));
      parameters.clear();
      parameters.add(new Parameter(Archive.typedef_long, getSerialno()));
      parameters.add(new Parameter(Archive.typedef_string, getApId()));
      parameters.add(new Parameter(Archive.typedef_string, getApDesc()));
      parameters.add(new Parameter(Archive.typedef_string, getErrorOccurred() ? ERROR_OCCURRED : NOT_ERROR_OCCURRED ));
      parameters.add(new Parameter(Archive.typedef_string, getSourceSystem()));
      // The start time and timecreated each read the clock separately, so they can differ by a
      // second when the insert crosses a second boundary.
      setStartTime(Long.parseLong(Tools.normalizeDate(new Date(),"yyyyMMddHHmmss")));
      parameters.add(new Parameter(Archive.typedef_long, getStartTime()));
      parameters.add(new Parameter(Archive.typedef_long, Long.valueOf(Long.parseLong(Tools.normalizeDate(new Date(),"yyyyMMddHHmmss")))));
      Archive.fillPreparedStatement(ps, parameters);      
      ps.executeUpdate();
    } catch (Throwable e) {
    	// Failures are logged, not thrown, so the caller keeps running; serialno may stay null if
    	// the key service failed.
    	this.getLogger().error("", e);
    } finally {
      Archive.closeDBObject(ps);
      Archive.closeDBObject(conn);
    }
	}

	/**
   * 更新錯誤通知單
   */
	public void updateScheduleMonitor() {
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    StringBuilder sql_select = new StringBuilder()
    	.append("select serialno from schedule_monitor where serialno=? ");
    StringBuilder sql_update = new StringBuilder()
    	.append("update schedule_monitor ")
    	.append("set error_occurred=?, message=?, endtime=?, timemodified=? ")
    	.append("where serialno=? ");
    
    try {
    	conn = DruidConnectionPoolManager.getDSConnection(DB_SETTINGSDB);
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      // Looks up the row recorded by insertScheduleMonitor; with serialno still null, no row
      // matches.
      ps = conn.prepareStatement(sql_select.toString());
      parameters.clear();
      parameters.add(new Parameter(Archive.typedef_long, getSerialno()));
      Archive.fillPreparedStatement(ps, parameters);
      rs = ps.executeQuery();
      
      // When no row exists, insertScheduleMonitor is called with its own connection and assigns a
      // new serialno, which the update below then targets.
      if ( ! rs.next() ) {
      	//沒有的serialno, 新增一筆
      	insertScheduleMonitor();
      }
       
      // The select statement is closed before the variable is reused for the update; the result
      // set stays open until the finally block.
      Archive.closeDBObject(ps);
      ps = conn.prepareStatement(sql_update.toString());
      parameters.clear();
      parameters.add(new Parameter(Archive.typedef_string, getErrorOccurred() ? ERROR_OCCURRED : NOT_ERROR_OCCURRED ));
      parameters.add(new Parameter(Archive.typedef_string, getMessage().length() > 500 ? getMessage().substring(0, 500) : getMessage().toString()));
      // The end time is stamped here, at the moment of the update, and kept on the instance for
      // later use.
      setEndTime(Long.parseLong(Tools.normalizeDate(new Date(),"yyyyMMddHHmmss")));
      parameters.add(new Parameter(Archive.typedef_long, getEndTime()));
      parameters.add(new Parameter(Archive.typedef_long, Long.valueOf(Long.parseLong(Tools.normalizeDate(new Date(),"yyyyMMddHHmmss")))));
      parameters.add(new Parameter(Archive.typedef_long, getSerialno()));
      Archive.fillPreparedStatement(ps, parameters);      
      ps.executeUpdate();
      
      // The notice goes out only after the update has run, so a failed update skips the mail
      // through the catch below.
      if (getErrorOccurred()) {
      	sendMail();
      }
    } catch (Throwable e) {
    	this.getLogger().error("", e);
    } finally {
      Archive.closeDBObject(rs);
      Archive.closeDBObject(ps);
      Archive.closeDBObject(conn);
    }
	}
	
  /**
   * 傳送錯誤通知郵件
   */
  public void sendMail() {
    try {
    	// Mail goes out only when loadMailServer has set a host, a non-zero port and both
    	// credentials; otherwise the missing setup is logged.
    	if (getMailHost()!=null && getMailPort()!=0 && getMailUid()!=null && getMailPwd()!=null) {
        Mailer mailer = null;
        if ( getMailPort() != 0 ) {
          mailer = new Mailer(getMailHost(), getMailPort());
        } else {
          mailer = new Mailer(getMailHost());
        }
  
        if ( getMailUid() != null && getMailPwd() != null ) {
          mailer.setAuthority(getMailUid(), getMailPwd());
        }
  
        // 組出所要的 [郵件主旨]
        StringBuilder mailSubject_sb = new StringBuilder()
        	.append("[").append(getSystemEnvironment()).append("] ")
        	.append(MAIL_SUBJECT).append(getSourceSystem())
        	.append(new StringBuilder("(")
        		.append(Tools.TimeFormat(getStartTime().longValue()).substring(0,10))
        		.append(")").toString() );
         
        // The subject always starts from the MAIL_SUBJECT constant; for environment PROD and
        // source system ERP it reads "[PROD] 排程錯誤通知_ERP(" followed by the first 10 characters of
        // the formatted start time and ")".
        setMailSubject(mailSubject_sb.toString());
         
        // 組出所要的 [郵件內容]
        StringBuilder content_sb = new StringBuilder()
        	.append("環境名稱: ").append(getSystemEnvironment()).append("<br>")
        	.append("服務名稱: ").append(getSourceSystem()).append("<br>")
        	.append("排程名稱: ").append(getApId()).append("<br>")
        	.append("執行時間: ").append(Tools.TimeFormat(getStartTime().longValue())).append("<br>")
        	.append("排程說明: ").append(getApDesc()).append("<br>")
        	.append("錯誤原因: ").append(getMessage()).append("<br>");
        	
        // The sender and recipient come from the fields, which hold the defaults unless the
        // setters changed them.
        mailer.setFrom(getMailFrom(), getMailFromName());
        mailer.setTo(getMailTo(),null,null);
        mailer.setMailcontent(getMailSubject(), content_sb.toString());
        //以執行緒發送郵件，避免呼叫端等待
        MailSenderThread mailSenderThread = new MailSenderThread(mailer, null);
        // Sending runs on its own thread, so this method returns before delivery finishes.
        mailSenderThread.start();
  
        // Logged right after the thread starts, so it records that sending began, not that
        // delivery succeeded.
        this.getLogger().info(new StringBuilder("subject=").append(getMailSubject()).append(", mailto=").append(getMailTo()).toString());
      } else {
        this.getLogger().error("MailServer not set up.");
      }
    } catch (Throwable e) {
      this.getLogger().error("", e);
    }
  }

  /**
   * 以執行緒寄出郵件
   * @see Thread
   */
  private class MailSenderThread extends Thread {

    /**
     * Each thread owns its mailer, which sendMail builds fresh for every notice.
     */
    private Mailer mailer;
    private Object attachment;

    /**
     * MailSenderThread
     * @param mailer
     * @param attachment
     */
    public MailSenderThread(Mailer mailer, Object attachment) throws Exception {
      this.mailer = mailer;
      this.attachment = attachment;
      // Only a non-null attachment is added; sendMail passes null, so its notices carry no
      // attachment.
      if (attachment!=null) {
        mailer.addAttachment(attachment);
      }
    }
    
    @Override
    public void run() {
      try {
        mailer.send();
        // A File attachment is deleted only after a successful send; a failed delete is logged,
        // not thrown.
        if ((attachment!=null) && (attachment instanceof File)) {
          File thefile = (File) attachment;
          boolean b = thefile.delete();
          if (!b) {
            getLogger().error("附件清除失敗!");
          }
        }
        getLogger().info("排程錯誤通知信發送成功!");
      } catch (Exception ex) {
      	// A send failure is logged without the exception, and it does not reach the thread that
      	// called sendMail.
      	getLogger().error("排程錯誤通知信發送錯誤!");
      }
    }
  }
}
