/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

/** An adapter that keeps the Status handed to init. */
public abstract class BaseAdapter implements Adapter {
  private Status status;

  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }

  @Override
  public void cleanup() throws AdapterException {
  }
}
