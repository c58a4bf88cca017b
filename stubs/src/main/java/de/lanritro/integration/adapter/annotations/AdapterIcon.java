/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterIcon {
  String icon16();

  String icon24();

  String icon32();

  String icon48();
}
