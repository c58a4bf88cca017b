/*
 * Stand-in for the integration server's policy decision point, a sign-in service that cannot be
 * had here: it allows an action when the subject holds a principal named "app:action".
 */
package de.lanritro.integration.pdp;

import javax.security.auth.Subject;

import de.lanritro.integration.util.x4documents.X4Document;

public class PDP {

  public enum ResponseType {
    ALLOW, DENY, DECISION_DELAYED, ERROR
  }

  /** Who asks, and for which document. */
  public static class Context {
    private final Subject subject;

    public Context(Subject subject, X4Document document) {
      this.subject = subject;
    }
  }

  public static class Response {
    public final ResponseType type;

    Response(ResponseType type) {
      this.type = type;
    }
  }

  PDP() {
  }

  public Response authorizationRequest(String app, String action, Context context) {
    if (context.subject == null) {
      return new Response(ResponseType.ERROR);
    }
    String permission = app + ":" + action;
    boolean allowed = context.subject.getPrincipals().stream()
        .anyMatch(principal -> permission.equals(principal.getName()));
    return new Response(allowed ? ResponseType.ALLOW : ResponseType.DENY);
  }
}
