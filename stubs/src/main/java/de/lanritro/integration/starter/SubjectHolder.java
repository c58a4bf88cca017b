/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.starter;

import javax.security.auth.Subject;

/** The subject of the running request, which the host sets; none unless set. */
public final class SubjectHolder {
  private static final ThreadLocal<Subject> SUBJECT = new ThreadLocal<>();

  private SubjectHolder() {
  }

  public static Subject getSubject() {
    return SUBJECT.get();
  }

  public static void setSubject(Subject subject) {
    SUBJECT.set(subject);
  }
}
