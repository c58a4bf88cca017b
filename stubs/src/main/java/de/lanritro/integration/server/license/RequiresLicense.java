/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {
  Reaction violationReaction();
}
