/*
 * Stand-in for the integration server's login, a sign-in service that cannot be had here. It reads
 * the file of its option "file": lines "name = password, permission, ..." and "token.<token> = name".
 */
package de.lanritro.jaas_support;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

/** Logs a user in by name and password, or by a known token. */
public class UsersFileLoginModule implements LoginModule {
  private Subject subject;
  private CallbackHandler handler;
  private String file;
  private final List<Principal> principals = new ArrayList<>();

  @Override
  public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState,
      Map<String, ?> options) {
    this.subject = subject;
    this.handler = handler;
    this.file = (String) options.get("file");
  }

  @Override
  public boolean login() throws LoginException {
    NameCallback name = new NameCallback("name");
    PasswordCallback password = new PasswordCallback("password", false);
    X4TokenCallback token = new X4TokenCallback();
    Properties users = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(file))) {
      handler.handle(new Callback[] {name, password, token});
      users.load(reader);
    } catch (Exception e) {
      throw (LoginException) new LoginException(e.toString()).initCause(e);
    }
    String user = name.getName();
    char[] given = password.getPassword();
    if (user == null || given == null || given.length == 0) {
      user = token.getTokenString() == null ? null : users.getProperty("token." + token.getTokenString());
      given = null;
    }
    String entry = user == null ? null : users.getProperty(user);
    if (entry == null) {
      throw new FailedLoginException("Unknown user or token.");
    }
    List<String> fields = Arrays.asList(entry.split("\\s*,\\s*"));
    if (given != null && !fields.get(0).equals(new String(given))) {
      throw new FailedLoginException("Wrong password.");
    }
    principals.add(new UserPrincipal(user));
    fields.subList(1, fields.size()).forEach(permission -> principals.add(new UserPrincipal(permission)));
    return true;
  }

  @Override
  public boolean commit() {
    subject.getPrincipals().addAll(principals);
    return true;
  }

  @Override
  public boolean abort() {
    principals.clear();
    return true;
  }

  @Override
  public boolean logout() {
    subject.getPrincipals().removeAll(principals);
    principals.clear();
    return true;
  }
}
