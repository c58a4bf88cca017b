/*
 * Builds random integers as XML: either a new Data document, or numbers written into elements of
 * an input document. The range, the amount, the target XPath and the element name come from the
 * nested Configuration bean. Both operations first reject a count below 1 through errorNoCount,
 * then call randomNumber once for each element they produce. The Status passed to init is the
 * error flag that the failure paths set, so init has to run before an operation reports an error.
 */
package de.lanritro.integration.adapter.randomNumberGenerator;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.XPath;

/**
 * configurationBeanClass names the nested Configuration, which is the type of the single instance
 * that getConfigurationBean hands out.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Random Number Generator",
        category = "Security",
        description = "Creates random numbers based on the given configuration",
        configurationBeanClass = RandomNumberGenerator.Configuration.class,
        version = "1.0.0"
)
public class RandomNumberGenerator
        implements Adapter {

    /**
     * Created once and never replaced, so the values set on the bean from getConfigurationBean are
     * the ones the operations read when they run.
     */
    private final Configuration configuration = new Configuration();
    /**
     * Assigned only in init, and read by errorNoCount and by the catch in doSetRandomNumbers.
     */
    private Status status;

    public void init(final Status status,
                     final long actionId)
            throws AdapterException {
        this.status = status;
    }

    @Override
    public Configuration getConfigurationBean() {
        return configuration;
    }

    public void cleanup()
            throws AdapterException {
    }

    @AdapterOperation(name = "Generate")
    public X4Document doGenerate() {
        // A count of zero or below stops here with an Error document instead of producing an empty
        // Data root.
        if (configuration.getCount() < 1) {
            return errorNoCount();
        }

        DocumentFactory factory = DocumentFactory.getInstance();

        Document doc = factory.createDocument();
        Element root = factory.createElement("Data");
        doc.setRootElement(root);

        // One child per count, each with its own draw; for example, count 3 and no element name
        // gives three Random children under Data.
        for (int i = 0; i < configuration.getCount(); i++) {
            addRandomElement(factory, root);
        }

        return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "text/xml");
    }

    @AdapterOperation(name = "SetRandomNumbers")
    public X4Document doSetRandomNumbers(X4Document input) {
        if (configuration.getCount() < 1) {
            return errorNoCount();
        }

        try {
            Document doc = input.getAsDocument();

            String xpathString = configuration.getXPath();

            XPath xpath = doc.createXPath(xpathString);
            List<Element> matches =
                    xpath.selectNodes(doc).stream()
                                                      .map(Element.class::cast)
                                                      .collect(Collectors.toList());

            // Each match is handled on its own: its existing children with that name get fresh
            // numbers, then new ones are appended until it holds count of them.
            for (Element match : matches) {
                // The element name, with the "Random" fallback, is evaluated as an XPath relative to
                // each match, so a plain name selects the direct children with that name.
                XPath eName = match.createXPath(determineElementName());
                List<Element> nameElements =
                        eName.selectNodes(match).stream()
                                .map(Element.class::cast)
                                .collect(Collectors.toList());

                // Every existing child is rewritten, even when there are more than count; five
                // existing children with count 3 are all rewritten and none is added.
                for (Element numberElement : nameElements) {
                    numberElement.setText(randomNumber());
                }

                // Tops the children up to count, so count 3 with one existing child rewrites that
                // child and appends two; each append grows the list, which ends the loop.
                while (nameElements.size() < configuration.getCount()) {
                    Element numberElement = DocumentFactory.getInstance().createElement(determineElementName());
                    match.add(numberElement);
                    numberElement.setText(randomNumber());
                    // Only an empty list is swapped for a new ArrayList before the first add; a
                    // non-empty list from the collector is appended to directly.
                    if (nameElements.isEmpty()) {
                        nameElements = new ArrayList<>();
                    }
                    nameElements.add(numberElement);
                }
            }

            // The input document is changed in place and returned, with no charset or MIME type
            // given, unlike doGenerate.
            return X4DocumentFactory.createX4Document(doc);
        } catch (DocumentException | InvalidXPathException e) {
            // A failure to read the input as XML, or an XPath that does not parse (an unset one
            // too), sets the error status and returns a document built from the exception.
            status.setError();
            return X4DocumentFactory.createX4Document(e);
        }
    }

    private String randomNumber() {
        // Reads min and max on every call, so each element gets its own draw from the current
        // configuration.
        return Integer.toString(rangedRandomNumber(configuration.getMin(), configuration.getMax()));
    }

    private String determineElementName() {
        String elementName = configuration.getElementName();
        // Null and empty both fall back to Random, and the same name serves as the XPath lookup
        // and as the name of created elements.
        if (Strings.isNullOrEmpty(elementName)) {
            elementName = "Random";
        }
        return elementName;
    }

    private void addRandomElement(final DocumentFactory factory,
                                  final Element root) {
        final Element random = factory.createElement(determineElementName());
        random.setText(randomNumber());
        root.add(random);
    }

    private int rangedRandomNumber(int min,
                                   int max) {
        // nextInt excludes its upper bound, so max + 1 makes max reachable: min 1 and max 6 yield
        // 1 to 6, min equal to max always yields that value, and min above max makes nextInt throw
        // IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * Sets the error status and returns a document whose root Error element holds a fixed message;
     * status must already have been set by init.
     */
    private X4Document errorNoCount() {
        DocumentFactory factory = DocumentFactory.getInstance();
        Document document = factory.createDocument();

        status.setError();
        Element error = DocumentFactory.getInstance().createElement("Error");
        error.setText("count can not be null or 0");
        document.setRootElement(error);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * min and count default to 1 and max has no default; xPath is read only by SetRandomNumbers,
     * while elementName is read by both operations.
     */
    public static class Configuration {
        @AdapterParameter(
                dataType = AdapterParameterDataType.INTEGER,
                displayName = "min",
                description = "Declares the Minimum of the random numbers that should be created",
                optional = false,
                defaultValue = "1")
        private int min;

        @AdapterParameter(
                dataType = AdapterParameterDataType.INTEGER,
                displayName = "max",
                description = "Declares the Maximum of the random numbers that should be created",
                optional = false)
        private int max;

        @AdapterParameter(
                dataType = AdapterParameterDataType.INTEGER,
                displayName = "count",
                description = "Declares how many random numbers should be created",
                optional = false,
                defaultValue = "1")
        private int count;

        @AdapterParameterIdOverride("XPath")
        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "XPath",
                description = "Path to the XML File where the random numbers should be appended",
                optional = true)
        private String xPath;

        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "elementName",
                description = "XML File where the random numbers should be appended",
                optional = true)
        private String elementName;

        public void setMin(final int min) {
            this.min = min;
        }

        public int getMin() {
            return min;
        }

        public void setMax(final int max) {
            this.max = max;
        }

        public int getMax() {
            return max;
        }

        public void setCount(final int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setXPath(final String xPath) {
            this.xPath = xPath;
        }

        public String getXPath() {
            return xPath;
        }

        public void setElementName(final String elementName) {
            this.elementName = elementName;
        }

        public String getElementName() {
            return elementName;
        }
    }

}
