/*
 * Starts a fresh in-memory directory for each test with a base entry, an ou=people branch and
 * alice, and builds JNDI environment parameters that bind as cn=admin. The adapter runs with a
 * null operation, and the XML children of ldap say what to do. The tests cover search output in
 * attribute and element form, add, modify, rename and delete run in order, compare setting the
 * status, and errors.
 */
package de.lanritro.integration.adapter.ldap;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.lanritro.integration.starter.Starter.Result;

import java.net.InetAddress;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs execute against UnboundID's in-memory LDAP server on a free loopback port. */
class LdapTest {
  /**
   * Search names are relative to the base in the provider URL. Requested attributes are
   * comma-separated, and only those come back.
   */
  private static final String ALICE = "<search><name>ou=people</name><filter>(uid=alice)</filter>"
      + "<controls><scope>subtree</scope><attributes>cn, mail</attributes></controls></search>";
  private InMemoryDirectoryServer server;
  /**
   * JNDI environment as name=value parameters; index 3 is the credentials, which the
   * wrong-password test overwrites.
   */
  private String[] jndi;

  @BeforeEach
  void startServer() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    // Port 0 lets the server choose; the real port is known only after startListening.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(config);
    // Parents go in first because an entry can only be added under an existing one.
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
        "sn: Smith", "mail: alice@example.com", "mail: a@example.com");
    server.startListening();
    // Putting dc=example,dc=com in the provider URL makes every name in requests and results
    // relative to it.
    jndi = new String[] {"java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory",
        "java.naming.provider.url=ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com",
        "java.naming.security.principal=cn=admin", "java.naming.security.credentials=secret"};
  }

  @AfterEach
  void stopServer() {
    // Each test gets its own server, so adds, renames and deletes in one test never reach another.
    server.shutDown(true);
  }

  @Test
  void searchGivesAttributesAsAttributesOrElements() throws Exception {
    Result result = run(Ldap.class, null, "<ldap>" + ALICE + "</ldap>", jndi);
    assertEquals(1, result.status);
    Element entry = root(result).element("entry");
    assertEquals("uid=alice,ou=people", entry.attributeValue("dn"));
    assertEquals("Alice", entry.attributeValue("cn"));
    // Several values go into one attribute joined with |, and sn is absent because it was not
    // requested.
    assertEquals("alice@example.com|a@example.com", entry.attributeValue("mail"));
    assertNull(entry.attributeValue("sn"));

    Element asElements = root(run(Ldap.class, null, "<ldap>" + ALICE + "</ldap>", with("attributesAsElements=true")))
        .element("entry");
    assertEquals("Alice", asElements.elementText("cn"));
    // In element form each value has its own element, so the two mail values become two elements.
    assertEquals(2, asElements.elements("mail").size());
  }

  @Test
  void addModifyRenameAndDeleteRunInOrder() throws Exception {
    // The steps must run in document order: the search only finds uid=rob after the add, modify
    // and rename before it.
    String input = "<ldap><add><name>uid=bob,ou=people</name><attributes><objectClass>inetOrgPerson</objectClass>"
        + "<uid>bob</uid><cn>Bob</cn><sn>Jones</sn></attributes></add>"
        + "<modify><name>uid=bob,ou=people</name><add><mail>bob@example.com</mail></add>"
        + "<replace><description base64=\"true\">dGFsbA==</description></replace></modify>"
        + "<modifydn-rdn><oldName>uid=bob,ou=people</oldName><newName>uid=rob,ou=people</newName></modifydn-rdn>"
        + "<search><name>ou=people</name><filter>(uid=rob)</filter><controls/></search></ldap>";
    Element entry = root(run(Ldap.class, null, input, with("attributesAsElements=true"))).element("entry");
    assertEquals("uid=rob,ou=people", entry.attributeValue("dn"));
    assertEquals("bob@example.com", entry.elementText("mail"));
    // base64="true" makes the adapter decode the value before storing it, as the stored
    // description shows.
    assertEquals("tall", entry.elementText("description"));

    Result deleted = run(Ldap.class, null, "<ldap><delete><name>uid=rob,ou=people</name></delete></ldap>", jndi);
    assertEquals(1, deleted.status);
    // Delete yields no entries, so the output is the text No result. even though the status is 1.
    assertEquals("No result.", text(deleted));
    assertNull(server.getEntry("uid=rob,ou=people,dc=example,dc=com"));
  }

  @Test
  void compareSetsTheStatus() throws Exception {
    String compare = "<ldap><compare><name>ou=people</name><attributes><uid>alice</uid><sn>%s</sn></attributes>"
        + "<controls><scope>onelevel</scope></controls></compare></ldap>";
    // Compare reports through the status, not the output; a literal * in a value does not match
    // sn.
    assertEquals(Ldap.COMPARE_TRUE, run(Ldap.class, null, String.format(compare, "Smith"), jndi).status);
    assertEquals(Ldap.COMPARE_FALSE, run(Ldap.class, null, String.format(compare, "Jones"), jndi).status);
    assertEquals(Ldap.COMPARE_FALSE, run(Ldap.class, null, String.format(compare, "*"), jndi).status);
  }

  @Test
  void unknownOperationFailedModifyWrongPasswordAndNoXmlAreErrors() throws Exception {
    assertEquals(Ldap.ERROR, run(Ldap.class, null, "<ldap><drop/></ldap>", jndi).status);
    assertEquals(Ldap.ERROR, run(Ldap.class, null, "no xml", jndi).status);

    String modify = "<ldap><modify><name>uid=alice,ou=people</name><replace><cn>Alicia</cn></replace>"
        + "<remove><description>none</description></remove></modify></ldap>";
    // One failing change, removing a description alice lacks, fails the whole modify; cn staying
    // Alice shows the replace was not applied either.
    assertEquals(Ldap.ERROR, run(Ldap.class, null, modify, jndi).status);
    assertEquals("Alice", server.getEntry("uid=alice,ou=people,dc=example,dc=com").getAttributeValue("cn"));

    // The copy keeps the shared jndi array intact for other calls in this test.
    String[] wrong = jndi.clone();
    wrong[3] = "java.naming.security.credentials=wrong";
    Result denied = run(Ldap.class, null, "<ldap>" + ALICE + "</ldap>", wrong);
    assertEquals(Ldap.ERROR, denied.status);
    assertEquals("No result.", text(denied));
  }

  /**
   * Returns a copy of jndi with one more parameter at the end.
   */
  private String[] with(String parameter) {
    String[] parameters = java.util.Arrays.copyOf(jndi, jndi.length + 1);
    parameters[jndi.length] = parameter;
    return parameters;
  }
}
