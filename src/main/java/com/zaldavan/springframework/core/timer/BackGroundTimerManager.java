/*
 * Runs registered ITimerTask instances on one daemon Timer thread, first after 5 seconds and then
 * every 5 seconds, in list order. Callers add tasks through getTasks, and the copy-on-write list
 * lets them do so while a tick is iterating it.
 */
package com.zaldavan.springframework.core.timer;

import com.zaldavan.springframework.core.common.CssLogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * 后台定时器：每5秒调用一次所有任务的invoke()，单个任务出错不影响其它任务.
 */
@Component
public class BackGroundTimerManager implements DisposableBean {

	private static final CssLogger log = CssLogger.getLogger(BackGroundTimerManager.class);

	/**
	 * 定时器周期，毫秒
	 */
	private static final long PERIOD = 5000;

	private final List<ITimerTask> tasks = new CopyOnWriteArrayList<>();

	private Timer timer;

	public List<ITimerTask> getTasks() {
		return tasks;
	}

	/**
	 * 启动定时器，可重复调用，只启动一次.
	 */
	public synchronized void start() {
		if (timer != null) {
			return;
		}
		// A daemon thread, so it does not keep the JVM alive.
		timer = new Timer("css-background-timer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (ITimerTask task : tasks) {
					try {
						task.invoke();
					} catch (Throwable e) {
						log.error(e, "后台任务" + task + "执行出错");
					}
				}
			}
		}, PERIOD, PERIOD);
	}

	@Override
	public synchronized void destroy() {
		if (timer != null) {
			timer.cancel();
			// Reset to null so that a later start builds a new Timer, since a cancelled Timer
			// cannot be scheduled again.
			timer = null;
		}
	}
}
