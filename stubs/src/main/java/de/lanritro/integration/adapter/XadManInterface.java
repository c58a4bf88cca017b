/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter;

import java.util.Hashtable;

import de.lanritro.integration.util.x4documents.X4Document;

/** The host's older adapter kind: execute on the action's parameters, then the status. */
public interface XadManInterface {
  X4Document execute(@SuppressWarnings("rawtypes") Hashtable params);

  int getStatus();
}
