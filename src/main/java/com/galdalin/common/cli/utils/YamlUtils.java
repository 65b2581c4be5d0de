package com.galdalin.common.cli.utils;

import com.galdalin.bitbucketcloud.cli.objects.RemotePath;
import com.galdalin.common.cli.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;

public class YamlUtils {
  /**
   * Attempt to load yaml from a file and then return a JsonObject
   *
   * @param yamlFile YAML file
   * @return YAML file contents
   * @throws FileNotFoundException Exception if YAML file is not found
   * @throws Exceptions.ClientException Exception if YAML file cannot be resolved to JSON
   */
  public static JSONObject toJson(final File yamlFile) throws FileNotFoundException, Exceptions.ClientException {
    FileInputStream inputStream = new FileInputStream(yamlFile);
    JSONObject json;
    try {
      json = toJson(inputStream);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        // Nothing useful to do if closing a read-only stream fails.
      }
    }
    if (json == null) {
      // Null here means the YAML parsed but its top level is not a map, such as a list, a scalar
      // or an empty document.
      throw new Exceptions.ClientException(getFailedToLoadMessage(yamlFile.getAbsolutePath(), getFailedToLoadMessageDetails()));
    }
    return json;
  }

  /**
   * Attempt to load yaml from a RemotePath and then return a JsonObject
   *
   * @param yamlPath Remote YAML path
   * @return YAML file contents
   * @throws FileNotFoundException Declared for consistency with the file variant
   * @throws Exceptions.ClientException Exception if YAML file cannot be resolved to JSON
   */
  public static JSONObject toJson(final RemotePath yamlPath) throws FileNotFoundException, Exceptions.ClientException {
    // Encode as UTF-8, which the YAML reader assumes when no byte order mark is present.
    JSONObject json = toJson(new ByteArrayInputStream(yamlPath.getData().getBytes(StandardCharsets.UTF_8)));
    if (json == null) {
      throw new Exceptions.ClientException(getFailedToLoadMessage(yamlPath.getPath(), getFailedToLoadMessageDetails()));
    }
    return json;
  }

  /**
   * Retrieve failed-to-load path message
   *
   * @param path Failed YAML path
   * @param details Details on failed YAML
   * @return Failed-to-load YAML message
   */
  public static String getFailedToLoadMessage(final String path, final String details) {
    return "Failed to load automation from " + CliUtils.quoteString(path) + ". " + details;
  }

  /**
   * Retrieve failed-to-load message details
   *
   * @return Message details for invalid YAML file
   */
  public static String getFailedToLoadMessageDetails() {
    return "File data is not valid as an automation definition.";
  }

  /**
   * Attempt to load yaml from an InputStream and then return a JsonObject
   *
   * @param inputStream Input stream of YAML file content
   * @return YAML file contents, or null if the YAML is not a map
   * @throws MarkedYAMLException Messed up YAML file
   */
  public static JSONObject toJson(final InputStream inputStream) throws MarkedYAMLException {
    JSONObject json = null;
    // SafeConstructor builds only standard YAML types such as maps, lists and scalars, never
    // classes named by tags. Syntax errors surface as MarkedYAMLException.
    Object yamlObj = new Yaml(new SafeConstructor()).load(inputStream);
    // An empty document loads as null and, like a list or a scalar, leaves the result null.
    if (yamlObj instanceof Map) {
      json = new JSONObject((Map) yamlObj);
    }
    return json;
  }
}
