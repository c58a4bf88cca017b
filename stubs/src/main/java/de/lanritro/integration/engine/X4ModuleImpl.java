/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

/** The host's older engine module: parameters in, executeAction, result and status out. */
public abstract class X4ModuleImpl implements Serializable {
  private static final long serialVersionUID = 1L;

  protected int status;
  protected Map<String, Object> params = new HashMap<>();
  /** The stand-in host connects no ports. */
  protected List<String> ports;
  protected X4Document input;
  protected X4Document result;
  protected EngineContext engineCTX = new EngineContext(System.getProperty("user.name"));

  public boolean setParameters(Map<String, Object> paramsMap) {
    params = new HashMap<>(paramsMap);
    return true;
  }

  /** The stand-in host has no dynamic parameters. */
  protected void addDynParams() {
  }

  /** The stand-in host has no placeholders. */
  protected String replacePlaceholders(String text) {
    return text;
  }

  public abstract void executeAction() throws iXconException;

  public void setInput(X4Document input) {
    this.input = input;
  }

  public X4Document getResult() {
    return result;
  }

  public int getStatus() {
    return status;
  }

  /** The engine's context of the running action. */
  public static class EngineContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String userId;

    EngineContext(String userId) {
      this.userId = userId;
    }

    public String getUserId() {
      return userId;
    }
  }
}
