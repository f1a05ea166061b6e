package com.welvatro.demo.lib.analytics;

/**
 * Whether any analytics engine of this process reports through VBIv3. Once on, it stays on.
 */
public class AnalyticsMonitor {
  private static final AnalyticsMonitor instance = new AnalyticsMonitor();
  private volatile boolean vbiv3Enabled = false;

  public static AnalyticsMonitor getInstance() {
    return instance;
  }

  public void setVBIv3Enabled() {
    vbiv3Enabled = true;
  }

  public boolean isVBIv3Enabled() {
    return vbiv3Enabled;
  }
}
