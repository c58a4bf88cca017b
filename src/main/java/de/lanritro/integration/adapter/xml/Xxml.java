/*
 * Reads a file from, or writes a file to, the user's repository, with the choice of action coming
 * from the first input port or the "action" parameter. executeAction validates the parameters,
 * turns the file name into a repository path, and then either parses the file as XML (or passes
 * binary bytes straight through) or streams the input document into the repository. Every outcome
 * is reported through the inherited status and result fields, with 1 for success and -1 for
 * failure.
 */
package de.lanritro.integration.adapter.xml;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.FSUtils;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.XstoreURLHelper;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License violations do not stop execution here.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Xxml extends X4ModuleImpl {
  private static final long serialVersionUID = -8220267354132111043L;
  private static final Logger LOGGER = LoggerFactory.getLogger(Xxml.class);
  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance(
      "de/lanritro/integration/general_bundle");
  /**
   * These three fields are filled in during executeAction from params and are not passed in any
   * other way.
   */
  private String action = null;
  private String doc_name = null;
  /**
   * Set to true only when the binary parameter equals "true", ignoring case; nothing in this class
   * sets it back to false.
   */
  private boolean isBinary = false;


  /**
   * Stores the map through the superclass and always reports success; validation is deferred to
   * executeAction.
   */
  @Override
  public boolean setParameters(Map paramsMap) {
    super.setParameters(paramsMap);
    return true;
  }

  public void executeAction() throws iXconException {

    // Starts out as success; each failure branch below sets it to -1 and writes a text result
    // describing the error.
    status = 1;
    try {
      if (ports != null && ports.get(0) != null) {
        // the first port overrides the action parameter
        params.put("action", ports.get(0));
      }

      // check parameters
      addDynParams();
      // An action that is missing or only whitespace stops the run with a localized error before
      // any repository access happens.
      if (!params.containsKey("action") || ((String) params.get("action")).trim().length() <= 0) {
        status = -1;
        String error = MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
            MDC.getActionLabel(), "action");
        LOGGER.error(error);
        result = X4DocumentFactory.createX4Document(error, StandardCharsets.UTF_8.name(), "text");
        return;
      }
      action = (String) params.get("action");

      if (params.containsKey("binary") && ((String) params.get("binary")).equalsIgnoreCase("true")) {
        isBinary = true;
      }

      // The file name is checked the same way as the action, and the error message names
      // setParameters as its source.
      if (!params.containsKey("file_name") || ((String) params.get("file_name")).trim().length()
          <= 0) {
        status = -1;
        String error = MessageFormat.format(BUNDLE.getString("general_missing_parameter"),
            "setParameters",
            "file_name");
        LOGGER.error(error);
        result = X4DocumentFactory.createX4Document(error, StandardCharsets.UTF_8.name(), "text");
        return;
      }
      doc_name = (String) params.get("file_name");
      // resolve placeholders in the file path
      doc_name = replacePlaceholders(doc_name);

      // Splits on both / and \, so "proj/data/in.xml" gives ["proj","data","in.xml"]: "proj"
      // becomes the first path element and ["data","in.xml"] the remaining segments.
      final String[] pathSegments = doc_name.split("[/\\\\]");
      // The repository is looked up for the user of the current engine context, which ties every
      // read and write to that user.
      final Repository repository = RepositoryRegistry.getInstance()
                                                             .getRepository(engineCTX.getUserId());
      final RepositoryPath repositoryPath = new RepositoryPath(engineCTX.getUserId(),
                                                               pathSegments[0],
                                                               false,
                                                               Arrays.copyOfRange(
                                                                   pathSegments,
                                                                   1,
                                                                   pathSegments.length));

      // read
      if (action.equalsIgnoreCase("read")) {
        LOGGER.debug("Reading document: " + doc_name);
        // Try-with-resources closes the repository stream on every path, including a parse
        // failure.
        try (final InputStream is = repository.read(repositoryPath)) {
          if (!isBinary) {
            // system id is the folder of the document
            final String systemId = getSystemId(doc_name);
            LOGGER.debug("SystemId: " + systemId);
            // read xml document from inputstream and set systemId
            final SAXReader reader = X4XMLReaderFactory.createSAXReader();
            // The system id lets relative references inside the XML resolve against the document's
            // folder.
            Document doc = reader.read(is, systemId);
            // get xml encoding from xml document
            String encoding = doc.getXMLEncoding();
            LOGGER.debug("Document encoding: " + encoding);
            // default: UTF-8
            if (encoding == null) {
              encoding = StandardCharsets.UTF_8.name();
            }
            result = X4DocumentFactory.createX4Document(doc, encoding, FSUtils.getMimeType(doc_name));
          } else {
            // Binary mode skips parsing and wraps the raw stream with a UTF-8 label and a MIME
            // type derived from the file name.
            result = X4DocumentFactory.createX4Document(is, StandardCharsets.UTF_8.name(), FSUtils.getMimeType(doc_name));
          }
        } catch (final Exception e) {
          LogHelper.generalError(e);
          status = -1;
          result = X4DocumentFactory.createX4Document(e.getMessage(),
                                                      StandardCharsets.UTF_8.name(),
                                                      "text");
        }
      }

      // write
      if (action.equalsIgnoreCase("write")) {
        LOGGER.debug("Writing document: " + doc_name);
        // A write with no input document is reported as an error instead of creating an empty
        // file.
        if (input != null) {
          try (InputStream inputStream = input.getAsInputStream()) {
            repository.write(repositoryPath, inputStream);
            // On success the input is echoed back as the result, so later steps still receive the
            // same document.
            result = input;
          }
        } else {
          LOGGER.error(BUNDLE.getString("general_no_input"));
          status = -1;
          result = X4DocumentFactory.createX4Document(BUNDLE.getString("general_no_input"),
                                                      StandardCharsets.UTF_8.name(),
                                                      "text");
        }
      }
    } catch (final Exception e) {
      LogHelper.generalError(e);
      status = -1;
      result = X4DocumentFactory.createX4Document(e.getMessage(), StandardCharsets.UTF_8.name(),
                                                  "text");
      throw new iXconException(e.getMessage(), e);
    }
  }


  /**
   * Keeps everything up to and including the last '/', so "proj/data/in.xml" yields "proj/data/",
   * which is then encoded as a repository URL; backslashes are not searched for.
   */
  private String getSystemId(final String doc_name) {
    String filePath = doc_name.substring(0, doc_name.lastIndexOf('/') + 1);
    LOGGER.debug("filePath: " + filePath);
    return XstoreURLHelper.encodeXstoreUrl(filePath);
  }

  /**
   * These lifecycle hooks perform no work; Activate and Passivate always report success.
   */
  public boolean Activate() {
    return true;
  }

  public boolean Passivate() {
    return true;
  }

  public void cleanUp() {

  }

}
