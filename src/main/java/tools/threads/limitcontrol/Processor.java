package tools.threads.limitcontrol;

/**
 * 产生执行绪作为 Do 事件处理机制, 会把进入 Do 事件的机制丢给 ProcessInterface 进行实作.
 * 本类别并且协助通知 Assigner 物件执行的各步骤.
 *
 */
public class Processor extends Thread {
	private Assigner a;
	private ProcessInterface process_object;

	/**
	 * 传入 ProcessInterface  instance
	 * 
	 * @param process_object
	 */
	public Processor(String threadname, ProcessInterface process_object) {
		super(threadname);
		this.process_object = process_object;
	}
	
	protected void setAssigner(Assigner a) {
		this.a = a;
	}
	
	@Override
	public void run() {
		// setAssigner must precede start(). processed() runs even when process() throws.
		try {
			process_object.process();
		} finally {
			if (a.isDebug())
				a.log("["+super.getName()+"] processed!");
			a.processed();
		}
	}
	
}
