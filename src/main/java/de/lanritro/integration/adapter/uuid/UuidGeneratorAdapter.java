/*
 * Generates random UUID strings and either returns them as a new XML document ("Generate") or
 * writes them into elements chosen by an XPath in an input document ("SetUUID"). Both operations
 * read their settings from the shared ConfigurationBean and use setRandomUuid, so the braces
 * option applies to both. The Status handed to init is stored and later used to signal errors, so
 * init has to run before either operation.
 */
package de.lanritro.integration.adapter.uuid;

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
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;

/** Generates random UUIDs, either as a new document or set into selected elements.
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "UUID Generator",
		category = "Security",
		description = "Creates universal unique identifiers based on the given configuration.",
	    configurationBeanClass=UuidGeneratorAdapter.ConfigurationBean.class,
	    version="1.0.0")
public class UuidGeneratorAdapter implements Adapter {
	/**
	 * Assigned only in init; both operations call setError on it, so it must be set before they
	 * run.
	 */
	private Status status;

    /**
     * One bean per adapter instance; the host fills it through the bean's setters, and every
     * operation reads it fresh on each call.
     */
    private final ConfigurationBean config = new ConfigurationBean();

    /**
     * Builds a new document from scratch and needs no input; only count and generateBraces affect
     * it.
     */
    @AdapterOperation(name = "Generate")
    public X4Document doGenerate() {
        DocumentFactory factory = DocumentFactory.getInstance();
        Document doc = factory.createDocument();

        // Zero or negative counts give an error document whose root is a single Error element
        // instead of an empty Data root, and the shared status is flagged as failed.
        if (config.getCount() < 1) {
			status.setError();
			Element error = factory.createElement("Error");
			error.setText("count can not be null or 0");
			doc.setRootElement(error);
		}else {
            // With count 3 the result is a Data root holding three UUID children, each with its
            // own freshly generated value.
            Element data = factory.createElement("Data");
            for (int i = 0; i < config.getCount(); i++) {
				Element uuidElement = factory.createElement("UUID");
				setRandomUuid(uuidElement);
				data.add(uuidElement);
			}
            doc.setRootElement(data);
        }

        // The dom4j document is wrapped as UTF-8 with content type text/xml, on both the error
        // path and the success path.
        return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "text/xml");
    }

	/**
	 * Parses the input, selects targets with the configured XPath and fills one UUID child per
	 * match; xPath and elementName are needed here, count is ignored.
	 */
	@AdapterOperation(name = "SetUUID")
	public X4Document doSetUUID(X4Document input) {
		try {
			Document doc = input.getAsDocument();

			XPath xpath = doc.createXPath(config.getXPath());
			// Every match must be an element, because each node is cast to Element; attribute or
			// text matches fail at this cast.
			List<Element> matches = xpath.selectNodes(doc).stream().map(Element.class::cast).collect(Collectors.toList());
			for (Element match : matches){
				// reuse an existing child element or create it
				Element uuidElement = match.element(config.getElementName());
				// Only the first child with the configured name is reused, so any later children
				// with the same name keep their old text.
				if (uuidElement == null) {
					uuidElement = DocumentFactory.getInstance().createElement(config.getElementName());
					match.add(uuidElement);
				}

				setRandomUuid(uuidElement);
			}

			// The modified input document is returned; no matches means it comes back unchanged.
			return X4DocumentFactory.createX4Document(doc);
		} catch (DocumentException e) {
			// Only parse failures from getAsDocument are caught here; the exception itself is
			// wrapped as the result document.
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
	}

	@Override
	public void cleanup() throws AdapterException {
	}

	@Override
	public ConfigurationBean getConfigurationBean() {
		return config;
	}

	@Override
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

    /**
     * Replaces any existing text of the element with one random (version 4) UUID.
     */
    private void setRandomUuid(Element uuidElement) {
        String uuid = UUID.randomUUID().toString();

        // A plain UUID string has 36 characters; with braces enabled it becomes 38, for example
        // "{" + uuid + "}".
        if (config.isGenerateBraces()) {
            uuidElement.setText("{" + uuid + "}");
		} else {
			uuidElement.setText(uuid);
		}
    }

    /**
     * Settings object that the host fills from the parameter annotations; each field states which
     * operation uses it.
     */
    public static class ConfigurationBean {

        /**
         * Required, and read only by Generate; values below 1 trigger the error document there.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                displayName = "count",
                description = "Choose how many UUIDs you want to create (only necessary for the operation 'Generate')",
                optional= false)
        private int count;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
                displayName = "generateBraces",
                description = "Trigger if the UUIDs are created with surrounding braces {}.",
                optional= false, defaultValue="false")
        private boolean generateBraces;

		/**
		 * Optional, yet SetUUID compiles it without a null check, so that operation depends on it
		 * being set.
		 */
		@AdapterParameter(dataType = AdapterParameterDataType.STRING,
				displayName = "xPath",
				description = "Select where you want to give your UUID (only necessary for the operation 'SetUUID').",
				optional = true)
		private String xPath;

		@AdapterParameter(dataType = AdapterParameterDataType.STRING,
				displayName = "elementName",
				description = "Create a new element for your UUID (only necessary for the operation 'SetUUID').",
				optional = true)
		private String elementName;

        public void setCount(int count) {
			this.count = count;
		}

        public int getCount() {
			return count;
		}

        public void setGenerateBraces(boolean generateBraces) {
			this.generateBraces = generateBraces;
		}

        public boolean isGenerateBraces() {
			return generateBraces;
		}

		public String getXPath() {
			return xPath;
		}

		public void setXPath(String xPath) {
			this.xPath = xPath;
		}

		public String getElementName() {
			return elementName;
		}

		public void setElementName(String elementName) {
			this.elementName = elementName;
		}
	}
}
