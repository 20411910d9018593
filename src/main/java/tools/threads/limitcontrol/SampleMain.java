package tools.threads.limitcontrol;

import java.util.ArrayList;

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
public class SampleMain {
	public static void main(String args[]) {
		// prepare works
		ArrayList works = new ArrayList();
		
		int k = 0;
		while (k < 10) {
			System.out.println("=================================================k==>"+k);
		
			
			for (int i=0; i<3; i++) {
				ProcessInterface process_object = new SampleObject(); 
				Processor p = new Processor("Thread-"+i, process_object);
				works.add(p);
			}
			
			// create thread to process its work
			Assigner a = new Assigner(works, 10);
			
			Object syncobject = a.getSyncobject();
			synchronized(syncobject) {
				// started under the lock, so its notify cannot come before this wait
				a.start();
				try {
					// This returns once the Assigner has started all 3 works. The next round
					// begins while those threads are still sleeping.
					syncobject.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				k++;
			}
		}
		
	}
}
