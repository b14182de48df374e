/*
 * A single callback that the background timer thread invokes on each tick.
 */
package com.zaldavan.springframework.core.timer;

/**
 * 后台定时任务，由BackGroundTimerManager每个周期调用一次.
 */
public interface ITimerTask {

	void invoke();
}
