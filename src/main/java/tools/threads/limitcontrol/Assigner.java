package tools.threads.limitcontrol;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * ========================================================================================================
 * limitcontrol 启动产生执行绪机制, 用来走到防止同时间开启大量execute thread 之问题.
 * 
 * 本分简介如何使用 limitcontrol 功能, 避免开启大量 thread 问题.
 * 
 * 1. 设计 SampleObject 为示范Do事件实作类别. 并去实作 ProcessInterface.
 * 2. 产生相关 Processor 物件并放置各Do事件物件进入, 建议给予有意义名称, 以便日後debug辨认.
 * 3. 产生 Assigner 物件并放置 works 及 "同时允许限制数量", 最後并 start() 该物件.
 * ========================================================================================================
 *
 */
public class Assigner extends Thread {
	private ArrayList works;
	private int activecountlimit;
	private int activecount;
	private Object synobj = new Object();
	
	private boolean debug;
	private Logger logger;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 传入一组works及作业限制数量进行产生的thread
	 * 
	 * @param works
	 * @param activecountlimit
	 */
	public Assigner(ArrayList works, int activecountlimit) {
		this.works = works;
		this.activecountlimit = activecountlimit;
	}
	
	/**
	 * 主要透过这类别进行下一次步骤前的判断, 因为在所有works都已启动前, 会先在这synobj wait.
	 * 
	 * 故如杲想对作业完成交接做刑的话, 可呼叫次method.
	 * 
	 * @return syncobj
	 */
	public Object getSyncobject() {
		return synobj;
	}
	
	@Override
	public void run() {
		if (isDebug())
			log("Total "+works.size()+" works to process.....");
		
		// works is consumed: the list is empty once run finishes.
		while (works.size() > 0) {
			Processor p = (Processor)works.remove(0);
			p.setAssigner(this);
			p.start();
			
			// assign counts the processor just started. When the count reaches the limit, this
			// thread blocks until processed() notifies it.
			assign();
		}
		
		if (isDebug())
			log("finally....activecount="+activecount+", works.size()="+works.size());
		
		// notify
		synchronized(synobj) {
			// This signals only that every work has been started. Up to activecountlimit
			// processors may still be running.
			synobj.notify();
		}
	}
	
	protected synchronized void assign() {
		activecount++;
		
		// With a limit of 10, the 10th start makes activecount 10, and no further processor starts
		// until one finishes.
		if (activecount >= activecountlimit) {
			try {
				if (isDebug())
					log("[assign()] activecount="+activecount+" ,wait.....");
				// An interrupt is ignored, and the next work is started regardless of the count.
				wait();
			} catch (InterruptedException ex) {
			}
		} else {
			if (isDebug())
				log("[assign()] activecount="+activecount);
		}
	}
	
	/**
	 * Each Processor thread calls this when done, waking the Assigner if it is blocked in assign.
	 */
	protected synchronized void processed() {
		activecount--;
		
		if (isDebug())
			log("[processed()] activecount="+activecount);
		if (activecount < activecountlimit) {
			// notifyAll: a thread in join() on this Assigner waits on the same monitor
			notifyAll();
		}
	}
	
	protected void log(String message) {
		if (logger != null)
			logger.debug(message);
		else
			System.out.println(message);
	}
	
	protected void log(Throwable ex) {
		if (logger != null)
			logger.error("", ex);
		else
			ex.printStackTrace(System.err);
	}
}
