/*
 * Builds a subclass's HttpRequest in start(), attaches this task as its callback, and submits it
 * to the TaskManager if one is set, else to a thread pool chosen by task type.
 */
package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.task.TaskManager;
import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.base.core.download.DownloadTask;
import com.zendalia.ssp.base.core.ad.request2.AdLoader;
import com.zendalia.ssp.base.util.Logger;

/**
 * @ClassName: AdTask
 * @Description: 抽象任务，子类需要实现prepareTask
 * 
 */
public abstract class AdTask implements TaskCallback {
	// 设置后由其提交任务
	private TaskManager listener = null;

	/**
	 * Only takes effect if set before start().
	 */
	public final void setListener(TaskManager listener) {
		this.listener = listener;
	}

	/**
	 * 实现类需要实现准备任务
	 * 
	 * @return
	 */
	protected abstract HttpRequest prepareTask();

	/**
	 * 开始任务
	 * 
	 */
	public void start() {
		// A null from prepareTask fails here with NullPointerException.
		HttpRequest task = prepareTask();
		Logger.debug(task.getName() + "  start process");
		// Attached before submission, so the callback is set before any thread runs the request.
		task.attach(this);
		if (listener != null) {
			listener.submit(task);
		} else {
			// 没有设置TaskManager时，按任务类型交给对应线程池执行
			if (this instanceof DownloadTask) {
				// 下载任务由io线程池执行
				Logger.debug("当前任务是下载任务");
				ThreadPools.getIoPool().execute(task);
			} else if (this instanceof AdLoader) {
				// 请求广告任务由工作线程池执行
				Logger.debug("当前任务是请求广告");
				ThreadPools.getWorkPool().execute(task);
			} else {
				ThreadPools.getCachedPool().execute(task);
			}
		}
	}
}
