/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.x4.server.project;

/** The host's view of its projects; no member is called. */
public class ProjectExplorer {
}
