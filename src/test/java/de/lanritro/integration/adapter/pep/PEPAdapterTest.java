/*
 * Tests the policy enforcement adapter: FilterXML drops elements the logged-in user may not
 * access, and Abac passes or refuses the whole input. Login is by username and password, by token,
 * or through a subject held in SubjectHolder, and Abac refuses with negative HTTP-like codes when
 * no one is logged in or access is denied.
 */
package de.lanritro.integration.adapter.pep;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.security.auth.UserPrincipal;

import de.lanritro.integration.starter.Starter.Result;
import de.lanritro.integration.starter.SubjectHolder;

import javax.security.auth.Subject;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Logs in through stubs/jaas.conf: bob may read orders, alice may also write them. */
class PEPAdapterTest {
  /**
   * The namespaced pepApp and pepAction mark protected elements. open has none, other carries them
   * without the namespace, and half has only the app.
   */
  private static final String ORDERS = "<orders xmlns:p=\"namespace_x4pep\"><open>1</open>"
      + "<read p:pepApp=\"orders\" p:pepAction=\"read\">2</read><write p:pepApp=\"orders\" p:pepAction=\"write\">3</write>"
      + "<other pepApp=\"orders\" pepAction=\"delete\">4</other><half p:pepApp=\"orders\">5</half></orders>";

  @Test
  void filterXmlKeepsWhatTheUserMayAccess() throws Exception {
    Result result = run(PEPAdapter.class, "FilterXML", ORDERS, "username=bob", "password=builder");
    Element orders = root(result);
    assertEquals(1, result.status);
    // Bob keeps open, read and other; write, which needs write access, and half, which has no
    // action, are dropped.
    assertEquals("[open, read, other]", orders.elements().stream().map(Element::getName).toList().toString());
    assertEquals(0, orders.element("read").attributeCount());
    // Kept protected elements lose their namespaced pep attributes, while other keeps its two
    // unprefixed ones, showing these are not treated as markers.
    assertEquals(2, orders.element("other").attributeCount());

    Element anonymous = root(run(PEPAdapter.class, "FilterXML", ORDERS));
    // Without credentials only the elements without namespaced markers remain.
    assertEquals("[open, other]", anonymous.elements().stream().map(Element::getName).toList().toString());

    Result deniedRoot = run(PEPAdapter.class, "FilterXML", ORDERS.replace("<orders ", "<orders p:pepApp=\"orders\" p:pepAction=\"write\" "),
        "username=bob", "password=builder");
    // A denied root removes the whole document from the output, yet the status still reports
    // success.
    assertEquals(1, deniedRoot.status);
    assertFalse(text(deniedRoot).contains("orders"), text(deniedRoot));
  }

  @Test
  void abacPassesTheInputOnlyWhenAllowed() throws Exception {
    Result allowed = run(PEPAdapter.class, "Abac", ORDERS, "username=alice", "password=wonderland", "pepApp=orders",
        "pepAction=write");
    assertEquals(1, allowed.status);
    // An allowed request passes the input through byte for byte.
    assertEquals(ORDERS, text(allowed));

    Result denied = run(PEPAdapter.class, "Abac", ORDERS, "username=bob", "password=builder", "pepApp=orders",
        "pepAction=write");
    // A denial gives -403 and no output; positiveErrorCode=true turns it into 403.
    assertEquals(-403, denied.status);
    assertNull(denied.output);
    assertEquals(403, run(PEPAdapter.class, "Abac", ORDERS, "username=bob", "password=builder", "pepApp=orders",
        "pepAction=write", "positiveErrorCode=true").status);
  }

  @Test
  void loginByTokenHeldSubjectOrNotAtAll() throws Exception {
    assertEquals(1, run(PEPAdapter.class, "Abac", ORDERS, "x4Token=bob-token-42", "pepApp=orders", "pepAction=read").status);
    // A failed password login ends in -401 even though a valid token is also given.
    assertEquals(-401, run(PEPAdapter.class, "Abac", ORDERS, "username=bob", "password=wrong", "x4Token=bob-token-42",
        "pepApp=orders", "pepAction=read").status);
    // Abac without any credentials is refused with -401, while FilterXML without credentials still
    // returned output.
    assertEquals(-401, run(PEPAdapter.class, "Abac", ORDERS, "pepApp=orders", "pepAction=read").status);

    // A subject held in SubjectHolder is used without logging in; its principal is named
    // orders:read.
    Subject held = new Subject();
    held.getPrincipals().add(new UserPrincipal("orders:read"));
    SubjectHolder.setSubject(held);
    try {
      assertEquals(1, run(PEPAdapter.class, "Abac", ORDERS, "pepApp=orders", "pepAction=read").status);
    } finally {
      // Cleared in finally so the held subject cannot leak into later tests.
      SubjectHolder.setSubject(null);
    }
  }
}
