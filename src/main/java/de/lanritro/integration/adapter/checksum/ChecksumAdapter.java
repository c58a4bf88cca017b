/*
 * Walks a configured file or directory and lists its entries in an XML document with a "list"
 * root. Each entry records its last-modified time as formatted text and as a long, its size and
 * whether it is hidden. Files also get a CRC or Adler checksum from ChecksumCounter. The operation
 * first sets the instance field isCRC, then doCount resets the root field and walks the tree, and
 * every recursive call appends to that shared root. The input document is ignored.
 */
package de.lanritro.integration.adapter.checksum;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "Checksum Creator",
    category = "Security",
    description = "Creates checksums for directory files and outputs an XML document containing "
        + "the checksums with the file name and the file properties.",
    configurationBeanClass = ConfigurationBean.class,
    version = "1.0.0")

public class ChecksumAdapter extends BaseAdapter {

  private ConfigurationBean confBean;
  /**
   * Day.month.year hours:minutes:seconds followed by the time zone, used for the
   * lastModifiedAsString attribute.
   */
  private final String
      DATE_PATTERN =
      "dd.MM.yyyy HH:mm:ss z";
  private Element root;
  private boolean
      isCRC =
      false;
  private static final Logger
      LOGGER =
      LoggerFactory.getLogger(ChecksumAdapter.class);
  private static final ResourceBundle
      BUNDLE =
      ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

  public ChecksumAdapter() {
    this.confBean = new ConfigurationBean();
  }

  @Override
  public Object getConfigurationBean() {
    return confBean;
  }

  /**
   * shift is how many leading characters are cut from each file's absolute path. Example: for path
   * /data the shift is 6, so /data/a/b.txt is listed as "a/b.txt". All entries are appended flat
   * under root, not nested by folder.
   */
  public void visitAllFiles(File file, int shift) throws Exception {
    if (file.isDirectory()) {

      SimpleDateFormat
          format =
          new SimpleDateFormat(DATE_PATTERN);

      // A directory is recorded with size "0", its bare name as text and no checksum.
      root.addElement("directory").
          addAttribute("lastModifiedAsString", format.format(new Date(file.lastModified())))
          .addAttribute("lastModifiedAsLong", String.valueOf(file.lastModified()))
          .addAttribute("size", "0")
          .addAttribute("hidden", String.valueOf(file.isHidden()))
          .setText(XML10Support.filterToValidXmlString(file.getName()));
      // Without recursion, a subdirectory is listed but its contents are not visited.
      if (confBean.isUseRecursion()) {
        File[] children = file.listFiles();
        for (File child : children) {
          visitAllFiles(child, shift);
        }
      }
    } else {
      long checksum = 0;
      // isCRC was set by the calling operation before doCount started.
      if (isCRC) {
        checksum = ChecksumCounter.doChecksumCRC(file);
      } else {
        checksum = ChecksumCounter.doChecksumAdler(file);
      }

      SimpleDateFormat
          format =
          new SimpleDateFormat(DATE_PATTERN);
      root.addElement("file").
          addAttribute("lastModifiedAsString", format.format(new Date(file.lastModified())))
          .addAttribute("lastModifiedAsLong", String.valueOf(file.lastModified()))
          .addAttribute("size", String.valueOf(file.length()))
          .addAttribute("hidden", String.valueOf(file.isHidden()))
          .addAttribute("checksum", String.valueOf(checksum))
          .setText(XML10Support.filterToValidXmlString(file.getAbsolutePath().substring(shift)));

    }
  }

  /**
   * A null path skips all work, sets status OK and returns null. When the path is a directory, the
   * directory itself gets no entry; only its children are listed.
   */
  private X4Document doCount() {
    String path = this.confBean.getPath();
    X4Document output = null;
    if (path != null) {
      try {
        Document doc = DOM4jUtils.createDocumentWithRootElement("list");
        root = doc.getRootElement();
        File pathFile = new File(path);
        if (pathFile.isDirectory()) {
          File[] children = pathFile.listFiles();
          for (File child : children) {
            // The extra 1 also removes the separator after the base directory.
            visitAllFiles(child, pathFile.getAbsolutePath().length() + 1);
          }
        } else {
          visitAllFiles(pathFile, 0);
        }

        output = X4DocumentFactory.createX4Document(doc);
      } catch (FileNotFoundException e) {
        LOGGER.error(MessageFormat.format(BUNDLE.getString("general_file_not_found"), MDC.getActionLabel(), path));
        getStatus().setError();
        // A missing file is logged through the resource bundle message with the action label and
        // path. Any other exception is logged generically. Both return the exception text instead
        // of the list.
        return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
      } catch (Exception e) {
        LogHelper.generalError(e);
        getStatus().setError();
        return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
      }
    }
    // Reached only on success or with a null path, because the error branches return earlier.
    getStatus().setOk();
    return output;
  }

  @AdapterOperation(name = "Count CRC")
  public X4Document doCountCRC(X4Document input) {
    isCRC = true;
    return doCount();
  }

  @AdapterOperation(name = "Count Adler")
  public X4Document doCountAdler(X4Document input) {
    isCRC = false;
    return doCount();

  }

}
