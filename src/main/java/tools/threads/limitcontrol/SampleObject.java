/*
 * Demo task that prints its thread name and sleeps a random 5 to 19 seconds.
 */
package tools.threads.limitcontrol;

import java.util.Random;

/**
 * limitcontrol 范例实作类别
 *
 */
public class SampleObject implements ProcessInterface {
	@Override
	public void process() {
		Random r = new Random();
		try {
			// nextInt(15) yields 0 to 14, so adding 5 gives 5 to 19.
			int sleepsecs = r.nextInt(15)+5;
			
			System.out.println("["+Thread.currentThread().getName()+"] running....."+sleepsecs);
			Thread.sleep(sleepsecs*1_000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
}
