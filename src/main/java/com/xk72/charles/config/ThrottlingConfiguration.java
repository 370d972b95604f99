package com.xk72.charles.config;

/**
 * Slows connections to servers down, as a slower network would: each connection waits the latency
 * once it is made, and reads no faster than the bandwidth.
 */
public class ThrottlingConfiguration implements Configuration {
  private boolean enabled;
  private int bandwidth;
  private int latency;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * In kilobits per second; 0 leaves the bandwidth alone.
   */
  public int getBandwidth() {
    return bandwidth;
  }

  public void setBandwidth(int bandwidth) {
    this.bandwidth = bandwidth;
  }

  /**
   * In milliseconds.
   */
  public int getLatency() {
    return latency;
  }

  public void setLatency(int latency) {
    this.latency = latency;
  }
}
