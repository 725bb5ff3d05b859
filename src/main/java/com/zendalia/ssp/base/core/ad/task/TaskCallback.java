package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.ad.task.exec.RunningTask;

/**
 * 
 * @ClassName: TaskCallback
 * @Description: 任务体状态信息的回调接口
 * 
 */
interface TaskCallback {
    /**
     * Receives the running task; implementations may throw any Exception.
     */
    public void handle(RunningTask runningtask) throws Exception;
    
    void finish();

    public void onError(String msg, int code);
}
