/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

/** An adapter: the host calls init, takes the configuration bean to fill, runs an operation, then cleanup. */
public interface Adapter {
  void init(Status status, long actionId) throws AdapterException;

  Object getConfigurationBean();

  void cleanup() throws AdapterException;
}
