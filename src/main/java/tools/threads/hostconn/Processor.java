/*
 * Keeps one host connection alive: run starts a SenderChecker, then repeatedly connects through
 * the Connector and hands its input stream to the InputReceiver, whose setData stores replies in
 * the shared data map and notifies syncobj. Senders started by process share the same map,
 * connector, lock and timeout, and wait on syncobj until their reply shows up. The checker
 * periodically wakes all waiters and drops stale replies.
 */
package tools.threads.hostconn;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

/**
 * 1. 有一事件且只能处理一件事情, 即是连线, 处理资料收发
 * 2. 连线发生错误时记录错误, 关闭连线後重新连线
 *
 */
public class Processor extends Thread {
	private Connector c;
	private InputReceiver ir;
	private HashMap<String, ReceiveData> data = new HashMap<String, ReceiveData>();
	private Object syncobj = new Object(); // 只使用Sender及SenderChecker update时, 这里忽略
	protected Logger logger;
	private int timeout = 60_000;
	private int checktime = 120_000;
	
	public int getChecktime() {
		return checktime;
	}

	public void setChecktime(int checktime) {
		this.checktime = checktime;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Call this before setConnector and setInputreceiver, since both copy the logger held at that
	 * moment.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * 设定连线处理对象
	 * 
	 * @param c
	 */
	public void setConnector(Connector c) {
		this.c = c;
		this.c.setLogger(logger);
	}
	
	/**
	 * 设置收取讯息处理对象
	 * 
	 * @param ir
	 */
	public void setInputreceiver(InputReceiver ir) {
		this.ir = ir;
		this.ir.setLogger(logger);
	}
	
	@Override
	public void run() {
		SenderChecker sc = new SenderChecker(data, syncobj);
		sc.start();
		
		// Loops forever with no pause: an error is logged, the connector closed, and connect
		// retried at once.
		while(true) {
			try {
				logger.info("連線到 "+c.toString()+" .....");
				c.connect();
				
				logger.info("完成連線");
				
				ir.init(c.getInputstream(), data, syncobj);
				// When analyze returns or throws, finally closes the connector before the next
				// reconnect.
				ir.analyze();
				
			} catch (Throwable ex) {
				logger.error("", ex);
			} finally {
				try {c.close(); } catch (Throwable ex) {}
			}
		}
	}
	
	/**
	 * 把外部需发送讯息处理者司出的对象, init()并启动
	 * 
	 * @param sender
	 */
	public void process(Sender sender) {
		sender.init(data, c, syncobj, timeout);
		sender.setLogger(logger);
		sender.start();
	}
	
	/**
	 * 负责处理过期时间的资料
	 * 
	 *
	 */
	protected class SenderChecker extends Thread {
		private HashMap data;
		private Object syncobj;
		
		public SenderChecker(HashMap data, Object syncobj) {
			this.data = data;
			this.syncobj = syncobj;
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(getChecktime());
					logger.debug("[Processor.SenderChecker] 清除程式啟動.....size="+data.size());

					// 把等待的都唤醒, 以便在超过时间的时候主动离开
					// 缺点是, 在traffic忙碌的时候, 所有对象都会被唤醒, 此时cpu临时负担会比较重
					// 但因为不会很常被触发, 所以暂时这样处理
					synchronized(syncobj) {
						syncobj.notifyAll();
					// The cleanup stays under this lock, which setData and Sender.remove also take.
					logger.debug("[Processor.SenderChecker] 叫醒認領.....size="+data.size());

					Iterator ite = data.keySet().iterator();
					while (ite.hasNext()) {
						String key = (String)ite.next();
						ReceiveData rd = (ReceiveData)data.get(key);
						
						// Example with the defaults: a reply stored just after a check survives
						// until the check after next, up to about 180 seconds.
						if ((System.currentTimeMillis()-rd.getTimecreated()) >= getTimeout()) {
							ite.remove();
						}
					}
					}
					logger.debug("[Processor.SenderChecker] 清除逾時後.....size="+data.size());
				} catch (Throwable ex) {
					logger.error("", ex);
				}
			}
		}
		 
	}
	
}
