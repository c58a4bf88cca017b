/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

/** The status of one action: 1 until an adapter sets it. */
public class Status {
  private int status = 1;
  private boolean set;

  public void setOk() {
    setStatus(1);
  }

  public void setError() {
    setStatus(-1);
  }

  public void setStatus(int status) {
    this.status = status;
    set = true;
  }

  public int getStatus() {
    return status;
  }

  public boolean hasBeenSet() {
    return set;
  }
}
