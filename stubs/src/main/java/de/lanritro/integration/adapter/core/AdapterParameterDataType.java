/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
  STRING, PASSWORD, INTEGER, BOOLEAN, ARRAY
}
