/*
 * Scans an input document's bytes with a ClamAV server and reports the outcome as XML. The single
 * operation builds a client from the configured host and port, pings the server, skips empty
 * input, and otherwise sends the bytes and reads the reply. It writes its results into the Status
 * handed over by init, so init must run before doScan. The Status is changed only when the ping
 * fails, the input is empty, a virus is found or an IOException occurs; a clean reply leaves it as
 * it was.
 */
package de.lanritro.integration.adapter.antivirus;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import fi.solita.clamav.ClamAVClient;

import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "Antivirus",
    category = "Security",
    description = "Scan a file for viruses",
    configurationBeanClass = AntiVirusAdapter.ConfigurationBean.class,
    version = "1.0.0"
)
public class AntiVirusAdapter implements Adapter {
  private static final String SCANRESULT = "ScanResult";
  private static final String VIRUSFOUND = "VirusFound";
  /**
   * Status code written when the server's reply is not a clean reply.
   */
  private static final int VIRUSFOUNDSTATUS = 400;
  /**
   * Logged as the error when the ping returns false, which includes a ping that threw an
   * IOException.
   */
  private static final String CONNECTIONERROR = "Pinging ClamAV Server Request time out.";
  private static final Logger LOGGER = LoggerFactory.getLogger(AntiVirusAdapter.class);

  private Status status;
  private final ConfigurationBean config;

  public AntiVirusAdapter() {
    this.config = new ConfigurationBean();
  }

  @AdapterOperation(name = "Scan")
  public X4Document doScan(X4Document input) {
    boolean foundVirus = false;
    try {
      ClamAVClient clamAv = new ClamAVClient(config.getHost(), config.getPort());
      if (!isConnectedToClamAV(clamAv)) {
        setErrorStatus(CONNECTIONERROR);
        // The input is returned unchanged rather than a ScanResult document.
        return input;
      }
      if (isEmptyInput(input)) {
        status.setOk();
        return input;
      }
      foundVirus = scanForVirus(input, clamAv);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      setErrorStatus(e.getMessage());
      // The output here is the exception's toString text in UTF-8, not XML, so callers cannot
      // assume a ScanResult root.
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }
    return X4DocumentFactory.createX4Document(createOutputDocument(foundVirus));
  }

  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
  }

  @Override
  public void cleanup() throws AdapterException {
    //Do nothing
  }

  @Override
  public Object getConfigurationBean() {
    return config;
  }

  private void setErrorStatus(String message) {
    LOGGER.error(message);
    status.setError();
  }

  private boolean scanForVirus(X4Document input, ClamAVClient clamAv) throws IOException {
    byte[] reply = clamAv.scan(input.getAsByteArray());
    // Any reply that isClean rejects counts as a find, including unexpected replies.
    boolean foundVirus = !ClamAVClient.isCleanReply(reply);
    if (foundVirus) {
      status.setStatus(VIRUSFOUNDSTATUS);
    }
    return foundVirus;
  }

  private boolean isConnectedToClamAV(ClamAVClient clamAv) {
    try {
      return clamAv.ping();
    } catch (IOException io) {
      LOGGER.error(io.getMessage(), io);
      return false;
    }
  }

  private Document createOutputDocument(boolean foundVirus) {
    Document doc = DocumentFactory.getInstance().createDocument();
    Element returnElement = DocumentFactory.getInstance().createElement(SCANRESULT);
    returnElement.addElement(VIRUSFOUND).setText(String.valueOf(foundVirus));
    doc.add(returnElement);
    return doc;
  }

  private boolean isEmptyInput(X4Document input) {
    // Null and zero-length input are both treated as empty.
    return input == null || input.getAsByteArray().length == 0;
  }

  /**
   * The Java fields start as null and 0; the localhost and 3310 values appear only in the
   * annotations.
   */
  public static class ConfigurationBean {
    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "host",
        description = "ClamAV server host",
        optional = false,
        defaultValue = "localhost"
    )
    private String host;

    @AdapterParameter(
        dataType = AdapterParameterDataType.INTEGER,
        displayName = "port",
        description = "ClamAV server Port",
        optional = false,
        defaultValue = "3310"
    )
    private int port;

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public int getPort() {
      return port;
    }

    public void setPort(int port) {
      this.port = port;
    }
  }
}
