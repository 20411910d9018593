package tools.threads.hostconn;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * 连上服务器后, 用来接收资料 <br>
 * <br>
 * 范例:<br>
 * <br>
 * 	&nbsp;&nbsp;class InputReceiverImp extends InputReceiver {<br>
 * <br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;public InputReceiverImp() {<br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * <br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;public void analyze() throws Exception {<br>
 *  <br>
 *	&nbsp;&nbsp;&nbsp;&nbsp;byte[] inb = new byte[1024];<br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;int len = is.read(inb);<br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;String msg = new String(inb, 0, len);<br>
 *<br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;System.out.println(msg);<br> 
 *  &nbsp;&nbsp;&nbsp;&nbsp;ReceiveData rd = new ReceiveData(msg);
 *  <br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;setData(rd.getMsgId(), rd);
 *  <br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;System.out.println("InputReceiver");<br>
 *  <br>
 *  &nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * <br>
 *  }<br>
 *  <br>
 */
public abstract class InputReceiver {
	protected InputStream is;
	protected HashMap data;
	private Object syncobj;
	
	private Logger logger;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * data and syncobj must be the same map and lock that the Senders use, or setData wakes
	 * nobody.
	 */
	public void init(InputStream is, HashMap data, Object syncobj) {
		this.is = is;
		this.data = data;
		this.syncobj = syncobj;
	}
	
	/**
	 * 分析从服务器那边回传的讯息
	 * 
	 * 范例请参考类别说明
	 * 
	 * @throws Exception
	 */
	public abstract void analyze() throws Exception;
	
	/**
	 * We can invoke this method to save received data and wakeup the Sender.
	 * @param key
	 * @param value
	 */
	public void setData(Object key, ReceiveData value) {
		// The put happens under the lock and before the notify, so a Sender woken by it already
		// finds its entry in check().
		// 把正常的都唤醒, 避免超过timeout的错过讯息
		synchronized(syncobj) {
			data.put(key, value);
			syncobj.notifyAll();
		}

	}
	
	
}
