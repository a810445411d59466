/*
 * Small static helpers: one replaces non-alphanumeric characters with underscores, and one loads a
 * Properties file in a chosen encoding, returning null on any failure. main prints
 * DomainValidator.generate(2000).
 */
package app.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

import nxd.util.DomainValidator;

public class PropertyFiles {

  public static String sanitizeName(String value) {
    return value.replaceAll("[^a-zA-Z0-9]", "_");
  }

  public static Properties loadProperties(String path, String encoding) {
    Properties props = new Properties();
    // The reader decodes bytes with the given charset name; a missing file or an unknown encoding
    // both end in null instead of an exception.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding))) {
      props.load(reader);
    } catch (Exception ex) {
      return null;
    }
    return props;
  }

  public static Properties loadPropertiesDefault(String path) {
    return loadProperties(path, Charset.defaultCharset().toString());
  }

  public static void main(String[] args) {
    System.out.println(DomainValidator.generate(2000));
  }
}
