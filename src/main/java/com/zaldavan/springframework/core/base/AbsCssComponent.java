package com.zaldavan.springframework.core.base;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * @ClassName: AbsCssComponent
 * @Description: Css组件对象抽象类
 *
 */
public abstract class AbsCssComponent implements InitializingBean, DisposableBean {

	private boolean started;

	/**
	 * @Title: start
	 * @Description: 启动组件。
	 * @exception Exception
	 *                任何异常都表明组件启动失败。
	 */
	public abstract void start() throws Exception;

	/**
	 * @Title: stop
	 * @Description: 停止组件。
	 * @exception Exception
	 *                任何异常不影响组件的停止回收行为。
	 */
	public abstract void stop() throws Exception;

	/**
	 * @Title: getName
	 * @Description: 获取组件名字
	 * @return String 返回组件内必须唯一的标识字符串。
	 */
	public abstract String getName();

	/**
	 * @Title: isStarted
	 * @Description: 组件是否已经启动，并完成初始化。
	 * @return boolean
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * @Description: 实现 InitializingBean, 调用 start() 方法完成组件启动。启动一旦失败，则抛出异常，不存在失败状态。
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// start() runs before the flag is set, so if start() throws, isStarted() stays false and
		// the exception aborts bean creation.
		start();
		started = true;
	}

	/**
	 * @Description: 实现 DisposableBean, 调用 stop() 方法完成组件停止。停止不会有失败状态。
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		try {
			stop();
		} finally {
			// Set in finally so the component counts as stopped even when stop() throws.
			started = false;
		}
	}

}
