/*
 * Checks a caller's permissions with a policy decision point (PDP) in one of two ways. Filter XML
 * deletes marked elements the caller may not see. Abac passes the whole input through or stops it
 * with an error status. Both operations first resolve a JAAS Subject through getSubject(), from a
 * login with the configured credentials or from SubjectHolder. They then build a PDP.Context from
 * that subject and the input. init must run before either operation, because both write their
 * outcome to the Status it stores.
 */
package de.lanritro.integration.adapter.pep;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.pdp.PDP;
import de.lanritro.integration.pdp.PDPFactory;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.starter.SubjectHolder;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.jaas_support.X4TokenCallback;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Adapter with two operations that share the configuration bean, the Status from init and one
 * static PDP.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")

@AdapterDescription(
    displayName = "PEP Adapter",
    category = "Security",
    description = "Checks whether the user has the required permissions. "
    + "In case he has the required permissions, the input document is passed back to the process and the process continues. "
    + "Otherwise, the adapter returns a negative state and an empty document.",
    configurationBeanClass = PEPAdapter.Configuration.class,
    version = "1.0.0")
public class PEPAdapter implements Adapter {

  /**
   * The one configuration instance handed out by getConfigurationBean; the operations and the
   * login code read their settings from it.
   */
  private final Configuration cbean = new Configuration();
  /**
   * Null until init runs; every error path writes to it.
   */
  private Status status;

  /**
   * Null, so every denied or failed Abac call returns no document.
   */
  private static final X4Document emptyOutput = null;

  /**
   * Fetched once when the class loads and shared by every instance and call.
   */
  private static final PDP pdp = PDPFactory.get();

  /**
   * Bound to the prefix "ns" in the XPath, so the attribute tests match this namespace URI.
   */
  private static final String PEP_NAMESPACE = "namespace_x4pep";
  // Denies every protected element; used when no login is available.
  private static final BiFunction<String, String, Boolean> REMOVE_XML_ELEMENT = (pepApp, pepAction) -> false;

  @Override
  public void init(final Status status, final long actionId) throws AdapterException {
    this.status = status;
  }

  @Override
  public Configuration getConfigurationBean() {
    return cbean;
  }

  @Override
  public void cleanup() throws AdapterException {

  }

  @AdapterOperation(
      name = "FilterXML")
  public X4Document doFilterXML(X4Document input) {
    // A null input is returned as is, and the status is left untouched.
    if (input == null) {
      return input;
    }

    try {
      final var document = input.getAsDocument();
      // The matches are copied into a list before anything is detached, so removing nodes cannot
      // disturb the selection.
      final var protectedElements = selectElementsWithPepAttributes(document);

      try {
        // If getSubject throws here, no element has been changed yet, and the catch below removes
        // every matched element.
        PDP.Context metadata = new PDP.Context(getSubject(), input);
        final var authorizationRequest = createAuthorizationRequest(metadata);

        // Each element sends its own PDP request with the same context. A marked element nested in
        // one already removed still gets a request, though it has already left the document.
        protectedElements.forEach(element -> filter(element, authorizationRequest));
      } catch (LoginException e) {
        protectedElements.forEach(element -> filter(element, REMOVE_XML_ELEMENT));
      }

      return X4DocumentFactory.createX4Document(document);
    } catch (DocumentException e) {
      // A parse failure marks the status as an error and returns a document built from the
      // exception instead of the input.
      status.setError();
      return X4DocumentFactory.createX4Document(e);
    }
  }

  /**
   * If the element carries both PEP attributes and the condition returns true, the element stays
   * and loses both PEP attributes. Otherwise the element and its whole subtree are removed from the
   * parent, or from the document when it is the root.
   */
  private void filter(Element e, BiFunction<String, String, Boolean> condition) {
    final var pepAction = e.attribute("pepAction");
    final var pepApp = e.attribute("pepApp");

    if (pepAction != null && pepApp != null && condition.apply(pepApp.getStringValue(), pepAction.getStringValue())) {
      e.remove(pepAction);
      e.remove(pepApp);
    } else {
      e.detach();
    }
  }

  /**
   * Only an ALLOW response keeps an element; DENY, DECISION_DELAYED and ERROR all lead filter to
   * detach it.
   */
  private BiFunction<String, String, Boolean> createAuthorizationRequest(PDP.Context metadata) {
    return (pepApp, pepAction) -> {
      final var response = pdp.authorizationRequest(pepApp, pepAction, metadata);

      return PDP.ResponseType.ALLOW.equals(response.type);
    };
  }

  private List<Element> selectElementsWithPepAttributes(Document document) {
    // Matches elements that carry either namespaced attribute, so an element with only one of them
    // is also selected, and filter then removes it.
    final var xpath = DocumentHelper.createXPath("//*[@ns:pepAction or @ns:pepApp]");
    xpath.setNamespaceURIs(Collections.singletonMap("ns", PEP_NAMESPACE));

    // The cast holds because the expression selects only elements (*).
    return xpath.selectNodes(document).stream().map(Element.class::cast).collect(Collectors.toList());
  }

  @AdapterOperation(
      name = "Abac")
  public X4Document doAbac(X4Document input) {
    Subject subject;
    
    // With no login available, the call ends with 401 before the PDP is asked.
    try {
      subject = getSubject();
    } catch (LoginException e) {
      setErrorStatus(401);
      return emptyOutput;
    }

    PDP.Context metadata = new PDP.Context(subject, input);
    // Both values come from the configuration and default to empty strings.
    PDP.Response resp = pdp.authorizationRequest(cbean.pepApp, cbean.pepAction, metadata);

    // Each response type other than ALLOW sets an HTTP-like status and returns the null
    // emptyOutput.
    switch (resp.type) {
      case DENY:
        setErrorStatus(403);
        return emptyOutput;
      case DECISION_DELAYED:
        setErrorStatus(503);
        return emptyOutput;
      case ERROR:
        setErrorStatus(500);
        return emptyOutput;
      // ALLOW, and any type not listed, returns the input and leaves the status untouched.
      default:
        return input;
    }
  }

  /**
   * Gives the code the sign that positiveErrorCode asks for. With it false, 403 becomes -403 and a
   * code that is already negative stays as it is; with it true, 403 and -403 both become 403.
   */
  private void setErrorStatus(int statusCode) {
    final int errorStatusCode;
    if (cbean.isPositiveErrorCode()) {
      errorStatusCode = Math.abs(statusCode);
    } else if (statusCode < 0) {
      errorStatusCode = statusCode;
    } else {
      errorStatusCode = -statusCode;
    }
    
    status.setStatus(errorStatusCode);
  }
  
  private Subject getSubject() throws LoginException {
    // Explicit credentials win over SubjectHolder. A login runs if both username and password are
    // set, or if a token is set. For example, a username with an empty password and no token skips
    // the login and falls back to the holder's subject.
    if ((!cbean.username.isEmpty() && !cbean.password.isEmpty()) || !cbean.x4Token.isEmpty()) {
      LoginContext context = new LoginContext(cbean.getRealm(), getCallbackHandler());
      context.login();

      return context.getSubject();
    } else if (SubjectHolder.getSubject() != null) {
      return SubjectHolder.getSubject();
    } else {
      throw new LoginException("No user login available.");
    }
  }

  private CallbackHandler getCallbackHandler() {
    // Answers each callback the login module asks for from the configuration bean and ignores
    // callback types it does not know.
    return callbacks -> {
      for (Callback c : callbacks) {
        if (c instanceof NameCallback) {
          ((NameCallback) c).setName(cbean.username.isEmpty() ? null : cbean.username);
        } else if (c instanceof PasswordCallback) {
          ((PasswordCallback) c).setPassword(cbean.password.toCharArray());
        } else if (c instanceof X4TokenCallback) {
          ((X4TokenCallback) c).setTokenString(cbean.x4Token);
        }
      }
    };
  }

  /**
   * Settings for one adapter instance. Each field defaults to an empty string or false, so the
   * emptiness checks in getSubject never meet null unless a setter stores it.
   */
  @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
  public static class Configuration {

    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "realm",
        description = "Realm to be used for login.",
        optional = true)
    private String realm = "";

    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "username",
        description = "The user's login name. If no user is specified, the context is automatically determined (e.g. from the HTTP request).",
        optional = true)
    private String username = "";

    @AdapterParameter(
        dataType = AdapterParameterDataType.PASSWORD,
        displayName = "password",
        description = "Password for the login.",
        optional = true)
    private String password = "";

    /**
     * The callback handler still hands this token to the login module when a username and password
     * are also set.
     */
    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "x4Token",
        description = "X4 token for the login, if no user name and password are set. "
        + "If user name and password are set, the token is ignored, even if the login may be incorrect.",
        optional = true)
    private String x4Token = "";

    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "pepApp",
        description = "Application context in which the action is to be executed and checked.",
        optional = true)
    private String pepApp = "";

    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "pepAction",
        description = "Action to be executed and checked.",
        optional = true)
    private String pepAction = "";

    /**
     * Read only by setErrorStatus, so it changes the sign of Abac's status codes and nothing else.
     */
    @AdapterParameter(
        dataType = AdapterParameterDataType.BOOLEAN,
        displayName = "positiveErrorCode",
        description = "Defines whether the adapter returns positive or negative status codes in case of an authentication or authorization error.",
        optional = true,
        defaultValue = "false")
    private boolean positiveErrorCode = false;

    public String getRealm() {
      return realm;
    }

    public void setRealm(String realm) {
      this.realm = realm;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getX4Token() {
      return x4Token;
    }

    public void setX4Token(String x4Token) {
      this.x4Token = x4Token;
    }

    public String getPepApp() {
      return pepApp;
    }

    public void setPepApp(String pepApp) {
      this.pepApp = pepApp;
    }

    public String getPepAction() {
      return pepAction;
    }

    public void setPepAction(String pepAction) {
      this.pepAction = pepAction;
    }

    public boolean isPositiveErrorCode() {
      return positiveErrorCode;
    }

    public void setPositiveErrorCode(boolean positiveErrorCode) {
      this.positiveErrorCode = positiveErrorCode;
    }

  }

}
