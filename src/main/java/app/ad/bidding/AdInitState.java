/*
 * Holds process-wide ad initialization status that AdInitTask sets after each attempt.
 */
package app.ad.bidding;

/**
 * 广告初始化状态
 *
 */
public class AdInitState {
    /*初始化状态：2成功，3失败*/
    public static int initStatus;


    public static int defaultStatus = 1;
}
