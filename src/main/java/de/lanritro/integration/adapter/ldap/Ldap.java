package de.lanritro.integration.adapter.ldap;

import static com.google.common.base.Strings.isNullOrEmpty;
import static de.lanritro.integration.logging.LogHelper.generalError;
import static de.lanritro.integration.util.XML10Support.filterToValidXmlString;
import static de.lanritro.integration.util.dom4j.DOM4jUtils.attributes;
import static de.lanritro.integration.util.dom4j.DOM4jUtils.elements;
import static de.lanritro.integration.util.dom4j.DOM4jUtils.selectNodes;
import static de.lanritro.integration.util.x4documents.X4DocumentFactory.createX4Document;
import static java.util.Collections.unmodifiableMap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import de.lanritro.integration.adapter.XadManInterface;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
public class Ldap implements XadManInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(Ldap.class);

	/**
	 * COMPARE_TRUE and COMPARE_FALSE are set only by compare; OK and ERROR cover all other
	 * outcomes.
	 */
	public static final int COMPARE_TRUE = 2;
	public static final int COMPARE_FALSE = 3;
	public static final int OK = 1;
	public static final int ERROR = -1;

	private final static Map<String, Integer> CHANGE_OPS;
	static {
		final Map<String, Integer> tempOps = new HashMap<String, Integer>();
		tempOps.put("add", DirContext.ADD_ATTRIBUTE);
		tempOps.put("remove", DirContext.REMOVE_ATTRIBUTE);
		tempOps.put("replace", DirContext.REPLACE_ATTRIBUTE);
		CHANGE_OPS = unmodifiableMap(tempOps);
	}

	private static final Map<String, Integer> SCOPES;
	static {
		final Map<String, Integer> tempOps = new HashMap<String, Integer>();
		tempOps.put("subtree", SearchControls.SUBTREE_SCOPE);
		tempOps.put("object", SearchControls.OBJECT_SCOPE);
		tempOps.put("onelevel", SearchControls.ONELEVEL_SCOPE);
		SCOPES = unmodifiableMap(tempOps);
	}

	private static final String ATTRIBUTES_AS_ELEMENTS_PARAMETER = "attributesAsElements";

	private static final String URL = Context.PROVIDER_URL;

	private int status = OK;

	public boolean Activate() {
		return true;
	}

	public boolean Passivate() {
		return true;
	}

	/**
	 * execute method for the ldap connector (activity call), which does the
	 * following steps: check if SSL should be used have the system properties
	 * set up correctly remove empty parameters read in a <input> element
	 * containing various LDAP operations analayze and handle each of the
	 * operations
	 * 
	 */
	@Override
	public X4Document execute(@SuppressWarnings("rawtypes") Hashtable params) {
		DirContext ctx = null;
		Document result = null;
		boolean useSsl = Pattern.matches("^ldaps://.*", (CharSequence) params.get(URL));
		try {
			LOGGER.debug("Initial params: {}", params);
			// Removed from params before cleaning so this adapter option never reaches
			// InitialDirContext. A missing value becomes the string "null", which parses as false.
			boolean attributesAsElements = Boolean.parseBoolean(String.valueOf(params.remove(ATTRIBUTES_AS_ELEMENTS_PARAMETER)));
			Hashtable<Object, Object> cleanParams = removeEmptyParameters(params);
			if (useSsl) {
				cleanParams.put(Context.SECURITY_PROTOCOL, "ssl");
			}
			Document input = ((X4Document) cleanParams.get("input")).getAsDocument();
			// Reset on every call because status is instance state read later through getStatus.
			status = OK;
			ctx = new InitialDirContext(cleanParams);

			// Every child of the ldap root runs in document order on one context. Each search
			// replaces the previous result, so only the last search is returned.
			List<Node> commands = selectNodes(input, "/ldap/*");
			for (Node node : commands) {
				Element eCmd = (Element) node;
				String operation = eCmd.getName().toLowerCase();
				switch (operation) {
				case "search":
					result = search(ctx, eCmd, attributesAsElements);
					break;
				case "modify":
					modify(ctx, eCmd);
					break;
				case "add":
					add(ctx, eCmd);
					break;
				case "delete":
					delete(ctx, eCmd);
					break;
				case "modifydn-rdn":
					rename(ctx, eCmd);
					break;
				case "compare":
					compare(ctx, eCmd);
					break;
				default:
					status = ERROR;
					LOGGER.error(String.format("unknown operation set: %s", operation));
					// Stops at the first unknown operation; operations earlier in the input stay
					// applied.
					return createX4Document(new IllegalArgumentException("operation not known " + operation), ERROR);
				}
			}

		} catch (NamingException ex) {
			if (useSsl && (isNullOrEmpty(System.getProperty("javax.net.ssl.trustStore")) || isNullOrEmpty(System.getProperty("javax.net.ssl.trustStorePassword")))) {
				LOGGER.error("Your system properties \"javax.net.ssl.trustStore\" and \"javax.net.ssl.trustStorePassword\" are not set. "
								+ "Please config your x4-settings in X4config.xml.");
			}
			generalError(ex);
			status = ERROR;
		} catch (DocumentException e) {
			generalError(e);
			status = ERROR;
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception x) {
					// Close failures are only logged and never change the returned document or
					// status.
					if (x.getMessage() != null) {
						generalError(x);
					}
				}
			}
		}
		if (result != null)
			return createX4Document(result, result.getXMLEncoding(), "text/xml");
		// Returned when no search ran, including for modify, add, delete, rename and compare.
		return createX4Document("No result.", "UTF-8", null);
	}

	public int getStatus() {
		return status;
	}

	public void init(ProjectExplorer projectExplorer) {
	}

	/**
	 * clears the given parameter list from empty parameters.
	 */
	@VisibleForTesting <A, B> Hashtable<A, B> removeEmptyParameters( Hashtable<A, B> params) {
		Hashtable<A, B> clean = new Hashtable<A, B>();
		for (java.util.Map.Entry<A, B> entry : params.entrySet()) {
			// Only values equal to the empty string are dropped; other values, including
			// non-strings, are copied.
			if (!"".equals(params.get(entry.getKey()))) {
				clean.put(entry.getKey(), entry.getValue());
			}
		}
		return clean;
	}

	/**
	 * Sets up the search controls from the given controls element, e.g. scope,
	 * attributes to return, returning count limit and/or milliseconds to wait,
	 * and records them on the root element if one is given.
	 */
	private SearchControls getControls(Element eControls, Element root) {
		SearchControls sc = new SearchControls();

		if (eControls.element("scope") != null) {
			String scope = eControls.elementText("scope");
			sc.setSearchScope(getSearchScope(scope));
			if (root != null) {
				root.addAttribute("scope", filterToValidXmlString(scope));
			}
		}
		if (eControls.element("attributes") != null) {
			String attributes = eControls.elementText("attributes");
			setSearchResultAttributes(sc, attributes);
			if (root != null) {
				root.addAttribute("attributes", filterToValidXmlString(attributes));
			}
		}
		if (eControls.element("countLimit") != null) {
			try {
				// A count limit that doesn't parse is ignored, leaving the SearchControls default
				// of no limit.
				long countLimit = Long.parseLong(eControls.elementText("countLimit"));
				sc.setCountLimit(countLimit);
				if (root != null) {
					root.addAttribute("countLimit", String.valueOf(countLimit));
				}
			} catch (Exception e) {
			}
		}
		if (eControls.element("timeLimit") != null) {
			try {
				int ms = Integer.parseInt(eControls.elementText("timeLimit"));
				sc.setTimeLimit(ms);
				if (root != null) {
					root.addAttribute("timeLimit", String.valueOf(ms));
				}
			} catch (Exception e) {
			}
		}
		return sc;
	}

	private void setSearchResultAttributes(SearchControls sc, final String rawAttributes) {
		final String[] attributes = parseAttributes(rawAttributes);
		if (attributes.length == 0) {
			sc.setReturningAttributes(null);
		} else {
			sc.setReturningAttributes(attributes);
		}
	}

	/**
	 * Determines the kind of search scope to set up.
	 */
	private int getSearchScope(final String scope) {
		// Matched case-insensitively; "OneLevel" gives ONELEVEL_SCOPE, and any unknown scope falls
		// back to subtree.
		Integer ret = SCOPES.get(scope.toLowerCase());
		if (ret != null) {
			return ret;
		}
		return SearchControls.SUBTREE_SCOPE;
	}

	private String[] parseAttributes(final String attributes) {
		// Items are trimmed and empty ones dropped, so "cn, mail" gives ["cn", "mail"] and "" gives [].
		return Iterables.toArray(Splitter.on(",").trimResults().omitEmptyStrings().splitToList(attributes), String.class);
	}

	/**
	 * Executes a search with the given filter and returns the result as a DOM4j
	 * document. If necessary, a name and a filter might be set up as well.
	 * 
	 */
	private Document search(DirContext ctx, Element eCmd, boolean attributesAsElements) throws NamingException {
		Document result = prepareResult();
		String name = "";
		if (eCmd.element("name") != null) {
			name = eCmd.elementText("name");
			result.getRootElement().addAttribute("name", filterToValidXmlString(name));
		}
		String filter = "";
		if (eCmd.element("filter") != null) {
			filter = eCmd.elementText("filter");
			result.getRootElement().addAttribute("filter", filterToValidXmlString(filter));
		}
		// The search command must contain a controls element, since getControls reads it without a
		// null check.
		SearchControls sc = getControls(eCmd.element("controls"), result.getRootElement());
		NamingEnumeration<SearchResult> answer = ctx.search(name, filter, sc);
		try {
			while (answer.hasMore()) {
				SearchResult sr = answer.next();
				Attributes atrs = sr.getAttributes();
				NamingEnumeration<String> neids = atrs.getIDs();
				Element entry = result.getRootElement().addElement("entry");
				// Search results carry names relative to the base name. An empty relative name is
				// the base entry itself; otherwise "cn=a" under "ou=x" gives dn "cn=a,ou=x".
				if (sr.getName().equalsIgnoreCase("")) {
					entry.addAttribute("dn", filterToValidXmlString(name));
				} else {
					entry.addAttribute("dn", filterToValidXmlString(sr.getName() + "," + name));
				}
				while (neids.hasMore()) {
					String attrName = neids.next();
					NamingEnumeration<?> attribValEnum = atrs.get(attrName).getAll();
					while (attribValEnum.hasMoreElements()) {
						// In element mode every value of a multi-valued attribute gets its own
						// element; in attribute mode the values are joined with "|".
						if (attributesAsElements) {
							Element attribute = entry.addElement(attrName);
							attribute.addText(filterToValidXmlString(attribValEnum.nextElement().toString()));
						} else {
							String value = filterToValidXmlString(attribValEnum.nextElement().toString());
							String previous = entry.attributeValue(attrName);
							entry.addAttribute(attrName, previous == null ? value : previous + "|" + value);
						}
					}
				}
			}
		} catch (SizeLimitExceededException e) {
			// could hold additional info in negative status-code
		}
		return result;
	}

	/**
	 * prepares the DOM4j result document for further fill-in of informations.
	 * 
	 */
	private Document prepareResult() {
		return DocumentHelper.createDocument(DocumentHelper.createElement("ldap"));
	}

	/**
	 * LDAP modify operation method. requires the following commands: name
	 * changed attributes changes information.
	 */
	private void modify(DirContext ctx, Element eCmd) throws NamingException {
		String name = eCmd.elementText("name");
		List<ModificationItem> mal = new ArrayList<ModificationItem>();
		Set<String> sAttrs = new HashSet<String>();
		for (Element eMdf : elements(eCmd)) {
			// Children other than add, remove or replace, such as name, are skipped here.
			Integer op = CHANGE_OPS.get(eMdf.getName().toLowerCase());
			if (op != null) {
				buildChangeOps(mal, sAttrs, eMdf, op);
			}
		}
		ModificationItem[] mods = mal.toArray(new ModificationItem[mal.size()]);
		String[] asAttrs = sAttrs.toArray(new String[sAttrs.size()]);

		// The current values of every touched attribute are read before modifying, so a failed
		// modification can be undone by replacing them back. If that restore also fails, its
		// exception propagates and status is not set here.
		Attributes orig = ctx.getAttributes(name, asAttrs);
		try {
			ctx.modifyAttributes(name, mods);
		} catch (NamingException ex) {
			generalError(ex);
			ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, orig);
			status = ERROR;
		}
	}

	/**
	 * builds the changed attributes when modifying entries.
	 */
	private void buildChangeOps(List<ModificationItem> modifications, Set<String> sAttrs, Element eMdf, int modOp) {
		for (Element modificationAttributes : elements(eMdf)) {
			final Object newValue = handleBase64(modificationAttributes);
			// One ModificationItem per child, so repeated children for one attribute each become
			// separate items.
			modifications.add(new ModificationItem(modOp, new BasicAttribute(modificationAttributes.getName(), newValue)));
			sAttrs.add(modificationAttributes.getName());
		}
	}

	/**
	 * returns the element's text, decoded from base64 into bytes if the element
	 * is marked as base64.
	 */
	private Object handleBase64(final Element modificationAttributes) {
		final Object newValue;
		if (isBase64(modificationAttributes)) {
			// Decoded to bytes so binary attribute values can be sent.
			newValue = Base64.getDecoder().decode(modificationAttributes.getText());
		} else {
			newValue = modificationAttributes.getText();
		}
		return newValue;
	}

	/**
	 * checks if the given element carries a base64 attribute set to true
	 */
	@VisibleForTesting boolean isBase64(Element element) {
		// Only a base64 attribute whose value parses as true counts, case-insensitively; any other
		// value leaves the text as is.
		return attributes(element).stream().anyMatch(e -> "base64".equals(e.getName()) && Boolean.parseBoolean(e.getValue()));
	}

	/**
	 * LDAP add operation method. requires the following commands: new entry's
	 * name/path attributes
	 */
	private void add(DirContext ctx, Element eCmd) throws NamingException {
		// Attribute IDs are matched ignoring case, and a later child with the same name replaces
		// the earlier attribute.
		Attributes attrs = new BasicAttributes(true);
		for (Element eAttr : elements(eCmd.element("attributes"))) {
			javax.naming.directory.Attribute attribute = new BasicAttribute(eAttr.getName());
			attribute.add(eAttr.getText());
			attrs.put(attribute);
		}
		ctx.createSubcontext(eCmd.elementText("name"), attrs);
	}

	/**
	 * LDAP delete operation method. requires the following commands: entry's
	 * name/path
	 */
	private void delete(DirContext ctx, Element eCmd) throws NamingException {
		ctx.destroySubcontext(eCmd.elementText("name"));
	}

	/**
	 * LDAP rename operation method. requires the following commands: old name
	 * new name
	 */
	private void rename(DirContext ctx, Element eCmd) throws NamingException {
		String oldName = eCmd.elementText("oldName");
		String newName = eCmd.elementText("newName");
		ctx.rename(oldName, newName);
	}

	/**
	 * LDAP compare operation method. requires the following commands: name
	 * attributes
	 */
	private void compare(DirContext ctx, Element eCmd) throws NamingException {
		// Each attribute child becomes one equality term, so cn=a and sn=b give "(&(cn={0})(sn={1}))"
		// with the arguments a and b, which the search escapes. The outcome is reported only through
		// getStatus.
		StringBuilder filter = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		filter.append("(&");
		for (Element eAttr : elements(eCmd.element("attributes"))) {
			filter.append("(").append(eAttr.getName()).append("=");
			filter.append("{").append(values.size()).append("})");
			values.add(eAttr.getText());
		}
		filter.append(")");
		// A null root means the controls are applied but not recorded anywhere.
		SearchControls sc = getControls(eCmd.element("controls"), null);
		NamingEnumeration<SearchResult> answer = ctx.search(eCmd.elementText("name"), filter.toString(), values.toArray(), sc);
		// Any single matching entry counts as a match.
		if (answer.hasMore())
			status = COMPARE_TRUE;
		else
			status = COMPARE_FALSE;
	}
}
