package tools.threads.hostconn;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * 实作定时性处理收发行为, 例如步骤如下
 * <br>
 * 1. 递送资料给服务器<br>
 * 2. 每次被唤醒时察询裡面有没有资料(超时则呼叫timeoutinterrupt())<br>
 * 	a. 有发送对象init(HashMap data, Connector c, Object syncobj, int timeout)<br>
 *  b. 使用以下两个method进行传递
 *   	I. setObject(Object object)  // 让getObject()也可以取得
 *    II. run()执行send()
 * 3. 依不同讯息Type, 实作不同方法<br>
 * <br>
 * 注意, 实际资料处理部分, 建议大家统一由getObject()取得<br>
 * <br>
 * 参考范例程式:<br>
 * <br>
 * class SenderImp extends Sender {<br>
 * <br>
 *  &nbsp;&nbsp;public SenderImp() { } <br>
 * <br>
 *  &nbsp;&nbsp;@Override<br>
 *  &nbsp;&nbsp;public void send() throws Exception {<br>
 *		&nbsp;&nbsp;&nbsp;&nbsp;JSONObject jo = new JSONObject();<br>
 * <br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;// so your task is<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;// here sending<br>
 * <br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;otus = new BufferedOutputStream(c.getOutputstream());<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;otus.write(JSONObject.valueToString(jo).getBytes());<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;otus.flush();<br>
 *  &nbsp;&nbsp;}<br>
 *  <br>
 *  &nbsp;&nbsp;public boolean check() {<br>
	 	&nbsp;&nbsp;&nbsp;&nbsp;boolean isdone = false;<br>
 * <br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;// your works here<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;ReceiveData rd = (ReceiveData)remove(key);
 *  	<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;System.out.println("ok==>"+rd.getData().get("code"));
 *  	<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;isdone = true;
 *  	<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;System.out.println("Sender");
 *  	<br>
 *  	&nbsp;&nbsp;&nbsp;&nbsp;return isdone;
 * 	&nbsp;&nbsp;}<br>
 * <br>
 * 	&nbsp;&nbsp;public void timeoutinterrupt() {<br>
 *  <br>
 *	&nbsp;&nbsp;&nbsp;&nbsp;// your works here <br>
 *	&nbsp;} <br>
 *  <br>
 * }<br>
 * <br>
 */
public abstract class Sender extends Thread {
	private HashMap data;
	protected Object object;
	protected Connector c;
	private Object syncobj;
	/**
	 * The timeout is measured from construction, not from start() or send().
	 */
	private long timecreated = System.currentTimeMillis();
	private int timeout = 300_000;
	
	private Logger logger; 
	

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public int getTimeout() {
		return timeout;
	}

	public long getTimecreated() {
		return timecreated;
	}

	/**
	 * 请诚实呼叫本函式
	 * 
	 * @param data
	 * @param c
	 * @param syncobj
	 * @param timeout
	 */
	protected void init(HashMap data, Connector c, Object syncobj, int timeout) {
		this.data = data;
		this.c = c;
		this.syncobj = syncobj;
		this.timeout = timeout;
	}
	
	public void setObject(Object object) {
		this.object = object;
	}
	
	public Object getObject() {
		return object;
	}

	public abstract void send() throws Exception;
	
	public abstract boolean check();
	
	public abstract void timeoutinterrupt();
	
	/**
	 * This removes from the map shared with the receiver and all other Senders.
	 */
	public Object remove(String key) {
		synchronized(syncobj) {
			return data.remove(key);
		}
	}

	@Override
	public void run() {
		try {
			// A failed send is only logged. The thread still waits for a reply until check
			// succeeds or the timeout passes.
			send();
		} catch (Throwable ex) {
			// log inner
			logger.error("送出資料發生錯誤!", ex);
		}
		
		while(true) {
			try {
				synchronized(syncobj) {
					// check runs before each wait under the lock that setData notifies with, so a
					// reply that came before the wait is taken at once.
					if (check())
						break;
					// This wait has no timeout. Only setData or SenderChecker wakes the thread, so
					// the timeout test below runs only on such a wakeup, at least every checktime
					// ms.
					syncobj.wait();
				}

				// check runs on every wakeup, including those caused by other Senders' replies, so
				// it must return false when its own key is absent.
				if (check())
					break;

				long nowtime = System.currentTimeMillis();
				// For example, with a timeout of 60000 and a wakeup 120000 ms after creation,
				// timeoutinterrupt runs once and the thread ends.
				if ((nowtime-timecreated) >= timeout)  {
					timeoutinterrupt();
					break;
				}
			} catch (Throwable ex) {
				logger.error("Sender執行緒發生錯誤!", ex);
			}
		}
		
	}
	
	
}
