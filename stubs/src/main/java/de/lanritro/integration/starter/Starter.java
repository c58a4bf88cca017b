/*
 * Stand-in for the integration server (the host), which cannot be had here: it does the host's
 * part for one action. It loads an adapter, fills its configuration bean, runs one operation on an
 * input document and reports the output document and the status.
 */
package de.lanritro.integration.starter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanritro.integration.adapter.XadManInterface;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

public final class Starter {
  private static final Logger LOGGER = LoggerFactory.getLogger(Starter.class);
  private static final long ACTION_ID = 1L;

  /** The output document (null when there is none), the final status and an error message. */
  public static final class Result {
    public final X4Document output;
    public final int status;
    public final String error;

    Result(X4Document output, int status, String error) {
      this.output = output;
      this.status = status;
      this.error = error;
    }
  }

  private Starter() {
  }

  /**
   * Arguments: the adapter's class name, the operation (for an Adapter), then name=value
   * parameters. The input document is standard input, read where the operation takes one; an empty
   * one is no input.
   */
  public static void main(String[] args) throws Exception {
    Class<?> type = Class.forName(args[0]);
    int first = Adapter.class.isAssignableFrom(type) ? 2 : 1;
    String operation = first == 2 ? args[1] : null;
    Map<String, String> parameters = parameters(Arrays.copyOfRange(args, first, args.length));
    boolean takesInput = operation == null || findOperation(type, operation).getParameterCount() == 1;
    byte[] bytes = takesInput ? System.in.readAllBytes() : new byte[0];
    X4Document input = bytes.length == 0 ? null : X4DocumentFactory.createX4Document(bytes, null, null);
    Result result = run(args[0], operation, parameters, input);
    if (result.output != null) {
      System.out.write(result.output.getAsByteArray());
      System.out.flush();
    }
    if (result.error != null) {
      System.err.println(result.error);
    }
    System.err.println("status: " + result.status);
  }

  /** The parameters given as name=value. */
  public static Map<String, String> parameters(String... nameValues) {
    Map<String, String> parameters = new LinkedHashMap<>();
    for (String parameter : nameValues) {
      int equals = parameter.indexOf('=');
      parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
    }
    return parameters;
  }

  /** Runs one action as the host does; the operation is null for the older adapter kinds. */
  public static Result run(String className, String operation, Map<String, String> parameters,
      X4Document input) throws Exception {
    Class<?> type = Class.forName(className);
    checkLicense(type);
    MDC.setActionLabel(type.getSimpleName() + (operation == null ? "" : " " + operation));
    Object instance = type.getDeclaredConstructor().newInstance();
    try {
      if (instance instanceof Adapter) {
        return runAdapter((Adapter) instance, operation, parameters, input);
      }
      if (instance instanceof XadManInterface) {
        Hashtable<Object, Object> params = new Hashtable<>(parameters);
        if (input != null) {
          params.put("input", input);
        }
        XadManInterface adapter = (XadManInterface) instance;
        X4Document output = adapter.execute(params);
        return new Result(output, adapter.getStatus(), null);
      }
      X4ModuleImpl module = (X4ModuleImpl) instance;
      module.setParameters(new HashMap<>(parameters));
      module.setInput(input);
      module.executeAction();
      return new Result(module.getResult(), module.getStatus(), null);
    } catch (InvocationTargetException e) {
      return failed(e.getCause());
    } catch (Exception e) {
      return failed(e);
    }
  }

  /** The stand-in host has no licence store: every adapter is unlicensed. */
  private static void checkLicense(Class<?> type) {
    RequiresLicense license = type.getAnnotation(RequiresLicense.class);
    if (license != null && license.violationReaction() == Reaction.Log) {
      LOGGER.warn("{} is not licensed.", type.getName());
    }
  }

  private static Result failed(Throwable error) {
    LOGGER.error("The action failed.", error);
    return new Result(null, -1, error.getMessage());
  }

  private static Result runAdapter(Adapter adapter, String operation,
      Map<String, String> parameters, X4Document input) throws Exception {
    Status status = new Status();
    adapter.init(status, ACTION_ID);
    Object bean = adapter.getConfigurationBean();
    for (Field field : bean.getClass().getDeclaredFields()) {
      AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
      boolean named = parameters.keySet().stream().anyMatch(field.getName()::equalsIgnoreCase);
      if (parameter != null && !parameter.defaultValue().isEmpty() && !named) {
        set(bean, field.getName(), parameter.defaultValue());
      }
    }
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      set(bean, parameter.getKey(), parameter.getValue());
    }
    Method method = findOperation(adapter.getClass(), operation);
    try {
      Object output = method.getParameterCount() == 0 ? method.invoke(adapter) : method.invoke(adapter, input);
      return new Result((X4Document) output, status.getStatus(), null);
    } finally {
      adapter.cleanup();
    }
  }

  /** The method named by @AdapterOperation, or in an adapter without any, the method do + operation. */
  private static Method findOperation(Class<?> type, String operation) throws NoSuchMethodException {
    Method[] methods = type.getMethods();
    boolean annotated = Arrays.stream(methods).anyMatch(m -> m.isAnnotationPresent(AdapterOperation.class));
    for (Method method : methods) {
      AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
      if (annotated ? annotation != null && annotation.name().equals(operation)
          : method.getName().equals("do" + operation)) {
        return method;
      }
    }
    throw new NoSuchMethodException(type.getName() + " has no operation " + operation);
  }

  /** Calls the bean's setter "set" + name, letter case ignored, with the text converted. */
  private static void set(Object bean, String name, String value) throws Exception {
    for (Method method : bean.getClass().getMethods()) {
      if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterCount() == 1) {
        Class<?> type = method.getParameterTypes()[0];
        if (type == int.class || type == Integer.class) {
          method.invoke(bean, Integer.valueOf(value));
        } else if (type == boolean.class || type == Boolean.class) {
          method.invoke(bean, Boolean.valueOf(value));
        } else {
          method.invoke(bean, value);
        }
        return;
      }
    }
    throw new IllegalArgumentException(bean.getClass().getName() + " has no parameter " + name);
  }
}
