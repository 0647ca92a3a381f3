/*
 * TimerTask whose run(), when the timer fires, runs the Runnable given at construction on the
 * timer's thread.
 */
package com.api.maibu.kitjs;

import java.util.TimerTask;

/**
 * 与JavaScript相关的TimerTask类，执行时运行构造时传入的Runnable。
 */
public class MbTimerTask extends TimerTask {
	private Runnable runnable;
	
	public MbTimerTask(Runnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public void run() {
		runnable.run();
	}

}
