package tools.threads.limitcontrol;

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
public interface ProcessInterface {
	/**
	 * A method to be processed, for example, you may implement Runnable Interface as this case
	 * 
	 */
	public void process();
}
