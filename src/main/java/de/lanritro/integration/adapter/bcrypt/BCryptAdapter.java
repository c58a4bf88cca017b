/*
 * Creates and checks bcrypt hashes using only the values in the configuration bean; the operations
 * take no input document. Each operation builds one XML document whose root is Hash, Ok,
 * NewPassword or Error, returned as UTF-8 text/xml. All failure paths go through setErrorStatus,
 * which builds the Error element and picks its message by re-checking the parameters in
 * errorMessages. Status comes from init and is used by Verify, VerifyAndReplace and any error
 * path, so init must run before them.
 */
package de.lanritro.integration.adapter.bcrypt;

import com.google.common.base.Strings;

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

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.mindrot.jbcrypt.BCrypt;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "BCrypt Calculator",
    category = "Security",
    description = "Creates and verifies salted bcrypt hashes.",
    configurationBeanClass = BCryptAdapter.ConfigurationBean.class,
    version = "1.0.0"
)
public class BCryptAdapter implements Adapter {

  private Status status;
  private final ConfigurationBean config;

  public BCryptAdapter() {
    this.config = new ConfigurationBean();
  }

  /**
   * gensalt makes a fresh random salt on each call, so hashing the same clear text twice gives
   * different strings. Results must be compared with checkpw, not string equality.
   */
  @AdapterOperation(name = "GenerateHash")
  public X4Document doGenerateHash() {
    DocumentFactory factory = DocumentFactory.getInstance();
    Document doc = factory.createDocument();
    // Only clearText is needed here; bcryptHash and newClearText are ignored.
    boolean parametersAreNullOrEmpty = Strings.isNullOrEmpty(config.getClearText());
    if (parametersAreNullOrEmpty) {
      setErrorStatus(factory, doc);
    } else {
      Element hash = factory.createElement("Hash");
      String bCryptHash = BCrypt.hashpw(config.getClearText(), BCrypt.gensalt());
      hash.setText(bCryptHash);
      doc.setRootElement(hash);
    }
    return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "text/xml");
  }

  @AdapterOperation(name = "Verify")
  public X4Document doVerify() {
    DocumentFactory factory = DocumentFactory.getInstance();
    Document doc = factory.createDocument();
    // Both values must be non-empty before checkpw runs, since the comparison needs a clear text
    // and a stored hash.
    boolean parametersAreNullOrEmpty = Strings.isNullOrEmpty(config.getClearText())
        || Strings.isNullOrEmpty(config.getBCryptHash());
    if (parametersAreNullOrEmpty) {
      setErrorStatus(factory, doc);
    } else {
      boolean checkPassword  = BCrypt.checkpw(config.getClearText(), config.getBCryptHash());
      if (checkPassword) {
        status.setOk();
        Element verify = factory.createElement("Ok");
        verify.setText("The cleartext string matches the hash.");
        doc.setRootElement(verify);
      } else {
        // Writing status 0 first means the setError inside setErrorStatus runs only if hasBeenSet
        // still reports false, so a mismatch is not marked through that call.
        status.setStatus(0);
        setErrorStatus(factory, doc);
      }
    }
    return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "text/xml");
  }

  @AdapterOperation(name = "VerifyAndReplace")
  public X4Document doVerifyAndReplace() {
    DocumentFactory factory = DocumentFactory.getInstance();
    Document doc = factory.createDocument();
    boolean parametersAreNullOrEmpty = Strings.isNullOrEmpty(config.getClearText())
        || Strings.isNullOrEmpty(config.getBCryptHash())
        || Strings.isNullOrEmpty(config.getNewClearText());
    if (parametersAreNullOrEmpty) {
      setErrorStatus(factory, doc);
    } else {
      boolean checkPassword = BCrypt.checkpw(config.getClearText(), config.getBCryptHash());
      if (checkPassword) {
        Element verifyAndReplace = factory.createElement("NewPassword");
        String bCryptPassword = BCrypt.hashpw(config.getNewClearText(), BCrypt.gensalt());
        verifyAndReplace.setText(bCryptPassword);
        doc.setRootElement(verifyAndReplace);
      } else {
        status.setStatus(0);
        setErrorStatus(factory, doc);
      }

    }
    return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "text/xml");
  }

  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
  }

  @Override
  public void cleanup() throws AdapterException {
    // no implementation needed
  }

  @Override
  public ConfigurationBean getConfigurationBean() {
    return config;
  }

  /**
   * Only changes the status when nothing has set it yet, so a status written by the caller just
   * before is kept.
   */
  private void setErrorStatus(DocumentFactory factory, Document doc) {
    if (!status.hasBeenSet()) {
      status.setError();
    }
    Element error = factory.createElement("Error");
    errorMessages(error);
    doc.setRootElement(error);
  }

  /**
   * Checks run in a fixed order and only the first failing one sets the text. A mismatch therefore
   * hides an empty newClearText. If every check passes, the Error element is left without text.
   * The checkpw call repeats the full bcrypt comparison.
   */
  private void errorMessages(Element error) {
    // Empty parameters are reported before comparing, since the comparison needs both values
    if (Strings.isNullOrEmpty(config.getClearText())) {
      error.setText("The parameter 'clearText' is empty.");
    } else if (Strings.isNullOrEmpty(config.getBCryptHash())) {
      error.setText("The parameter 'bcryptHash' is empty.");
    } else if (!BCrypt.checkpw(config.getClearText(), config.getBCryptHash())){
      error.setText("The cleartext string does not match the hash.");
    } else if (Strings.isNullOrEmpty(config.getNewClearText())) {
      error.setText("The parameter 'newClearText' is empty.");
    }
  }

  public static class ConfigurationBean {
    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "clearText",
        description = "The text to be hashed.",
        optional = false
    )
    private String clearText;

    @AdapterParameter(
        dataType = AdapterParameterDataType.PASSWORD,
        displayName = "bcryptHash",
        description = "The bcrypt hash which is used for comparison by 'Verify' and 'VerifyAndReplace'.",
        optional = true
    )
    private String bcryptHash;

    @AdapterParameter(
        dataType = AdapterParameterDataType.STRING,
        displayName = "newClearText",
        description = "The new text to be hashed by 'VerifyAndReplace'.",
        optional = true
    )
    private String newClearText;

    public String getClearText() {
      return clearText;
    }

    public void setClearText(String clearText) {
      this.clearText = clearText;
    }

    public String getBCryptHash() {
      return bcryptHash;
    }

    public void setBCryptHash(String bcryptHash) {
      this.bcryptHash = bcryptHash;
    }

    public String getNewClearText() {
      return newClearText;
    }

    public void setNewClearText(String newClearText) {
      this.newClearText = newClearText;
    }
  }
}
