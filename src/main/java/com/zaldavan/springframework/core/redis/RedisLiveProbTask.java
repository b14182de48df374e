/*
 * Timer task that probes one Redis entry. Each invoke counts a tick and calls refreshJedisPool on
 * every (liveProbInterval / 5)-th tick, with at least one tick between probes. The first tick
 * always probes.
 */
package com.zaldavan.springframework.core.redis;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.timer.ITimerTask;

public class RedisLiveProbTask
    implements ITimerTask {

    private static final CssLogger log = CssLogger.getLogger(RedisLiveProbTask.class);

    private int liveProbInterval;

    private CssRedisComponent cssRedisComponent;

    private int count = 0;

    private CssRedisProperties config;

    private String name;

    public RedisLiveProbTask(CssRedisComponent cssRedisComponent, String name, CssRedisProperties config,
        int liveProbInterval) {
        this.liveProbInterval = liveProbInterval;
        this.config = config;
        this.name = name;
        this.cssRedisComponent = cssRedisComponent;
    }

    @Override
    public void invoke() {
        // Resets the counter once it reaches Integer.MAX_VALUE, so count++ never overflows.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        }
        //实际执行间隔
        if (count % Math.max(1, liveProbInterval / 5) == 0) {
            // An interval of 30 gives a divisor of 6, so probes run on ticks 0, 6, 12. Any
            // interval under 10 gives a divisor of 1, which probes on every tick.
            cssRedisComponent.refreshJedisPool(name, config);
        }
        count++;
    }

}
