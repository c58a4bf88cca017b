/*
 * Drives an adapter operation through Starter the same way the host would. Raw input bytes become
 * an X4Document, or no document when the input is null, and the parameter strings are turned into
 * Starter's parameter form. The returned Result can then be read back as text, or parsed as XML
 * and read from its root element.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.starter.Starter;
import de.lanritro.integration.starter.Starter.Result;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** Runs an action through the starter, as the host joins an adapter; parameters as name=value. */
public final class Host {
  private Host() {
  }

  public static Result run(Class<?> type, String operation, byte[] input, String... parameters) throws Exception {
    X4Document document = input == null ? null : X4DocumentFactory.createX4Document(input, null, null);
    return Starter.run(type.getName(), operation, Starter.parameters(parameters), document);
  }

  public static Result run(Class<?> type, String operation, String input, String... parameters) throws Exception {
    // Strings are encoded as UTF-8 before delegating; a null string stays null, so the adapter
    // receives no input document at all.
    return run(type, operation, input == null ? null : input.getBytes(StandardCharsets.UTF_8), parameters);
  }

  public static String text(Result result) {
    return result.output.getAsString();
  }

  public static Element root(Result result) throws Exception {
    // Throws when the output is not well-formed XML, so call this only on operations that answer
    // with XML.
    return DocumentHelper.parseText(text(result)).getRootElement();
  }
}
