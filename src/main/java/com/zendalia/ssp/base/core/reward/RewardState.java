package com.zendalia.ssp.base.core.reward;

public final class RewardState {
  public boolean adReady;

  public boolean closed;

  /**
   * This flag and dialogShown start true; the others start false.
   */
  public boolean closeVisible = true;

  boolean dialogShown = true;

  boolean pendingFlag;

  /** Set on the AdManager.show* path: the ad is shown as soon as it arrives. */
  public boolean isRefresh;
}
