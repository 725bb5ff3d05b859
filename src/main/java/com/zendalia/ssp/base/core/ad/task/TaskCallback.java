package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.HttpResponse;

/**
 * 
 * @ClassName: TaskCallback
 * @Description: 任务体状态信息的回调接口
 * 
 */
public interface TaskCallback {
    /**
     * Receives the response; implementations may throw any Exception.
     */
    public void handle(HttpResponse response) throws Exception;
    
    void finish();

    public void onError(String msg, int code);
}
