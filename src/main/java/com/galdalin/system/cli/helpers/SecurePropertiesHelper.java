package com.galdalin.system.cli.helpers;

import com.galdalin.cli.cli.helpers.ConsoleHelper;
import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.SecureProperties;
import com.galdalin.common.cli.SecureProperties.SecurePropertiesException;
import com.galdalin.common.cli.SecurePropertiesManager;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.FunctionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/** Secure properties management for CLI clients. */
public class SecurePropertiesHelper extends Helper {
  /**
   * The word the user must type to confirm clearing the file or removing a property.
   */
  private final String CONFIRM = "CONFIRM";

  public SecurePropertiesHelper(final AbstractClient client) {
    super(client);
  }

  /**
   * Clear the secure properties file if it exists.
   *
   * @param force if true, do not prompt for confirmation.
   * @return result message for client output.
   * @throws ClientException on input error.
   */
  public String clearValues(final boolean force) throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          SecureProperties props = client.getBase().getSecureProperties();
          final String message;
          if (props.exists()) {
            final String prompt =
                "Enter " + CONFIRM + " to permanently clear all secure properties (CANNOT be undone): ";

            // With force the prompt is skipped. Otherwise the typed text is checked against
            // CONFIRM.
            if (force || getConsole().readConfirmation(prompt, CONFIRM)) {
              props.delete();
              message = "Secure properties cleared.";
            } else {
              message = "Secure properties not cleared. Use --force to clear without confirmation.";
            }
          } else {
            message = "No secure properties found.";
          }
          return message;
        });
  }

  /**
   * Get a secure property value.
   *
   * @param password password of the secure properties file.
   * @param name secure property name.
   * @param outputFormat output format; 2 shows the value.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  public String getValue(char[] password, final String name, final int outputFormat)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          Pair<SecureProperties, char[]> pair = getSecureProperties(password);
          SecureProperties props = pair.getLeft();
          final char[] resolvedPw = pair.getRight();
          final String message;
          if (props.exists()) {
            // A blank stored value is reported the same as a missing key.
            String value = props.getValue(resolvedPw, name);
            String qName = CliUtils.quoteString(name);
            if (StringUtils.isNotBlank(value)) {
              // Only format 2 prints the secret. Other formats only confirm that the key exists.
              if (outputFormat == 2) {
                message = "Value of secure property " + qName + ": " + value;
              } else {
                message = "Secure property " + qName + " exists in the secure properties file.";
              }
            } else {
              message = "No value for key " + qName + " found in secure properties file.";
            }
          } else {
            message = "No secure properties found.";
          }
          return message;
        });
  }

  /**
   * Does a secure property exist. (This method does not send a result message.)
   *
   * @param password password of the secure properties file.
   * @param name secure property name.
   * @return true if it exists.
   * @throws ClientException on secure properties error.
   */
  public boolean hasValue(char[] password, final String name) throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          boolean result = false;
          Pair<SecureProperties, char[]> pair = getSecureProperties(password);
          SecureProperties props = pair.getLeft();
          char[] resolvedPw = pair.getRight();
          if (props.exists()) {
            String value = props.getValue(resolvedPw, name);
            result = StringUtils.isNotBlank(value);
          }
          return result;
        });
  }

  /**
   * List secure properties.
   *
   * @param password password of the secure properties file.
   * @param includes keys to include.
   * @param excludes keys to exclude.
   * @param outputFormat output format; 2 includes the values.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  public String getValueList(
      char[] password, final String[] includes, final String[] excludes, final int outputFormat)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          Pair<SecureProperties, char[]> pair = getSecureProperties(password);
          SecureProperties props = pair.getLeft();
          final char[] resolvedPw = pair.getRight();
          int size = 0;
          StringBuilder builder = new StringBuilder();

          if (props.exists()) {
            Map<String, String> values =
                filterProperties(props.getValues(resolvedPw), includes, excludes);
            size = values.size();
            // The header row is written even when no entries match. The size > 0 flag passed below
            // reflects only data rows.
            appendEntry(builder, outputFormat, "Name", "Value");
            // Entries are sorted by key because filterProperties returns an unordered map.
            values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> appendEntry(builder, outputFormat, entry.getKey(), entry.getValue()));
          }
          String message = size + " secure properties in list";
          return client.standardFinishNew(message, size > 0, builder);
        });
  }

  /**
   * Format 2 writes a two-column quoted row, "name","value". Any other format writes only the
   * quoted name.
   */
  private void appendEntry(StringBuilder builder, int outputFormat, String name, String value) {
    if (outputFormat == 2) {
      CliUtils.appendDoubleQuoteStringWithComma(builder, name);
      CliUtils.appendDoubleQuoteString(builder, value);
    } else {
      CliUtils.appendDoubleQuoteString(builder, name);
    }
    builder.append("\n");
  }

  /**
   * Set a secure property.
   *
   * @param password password of the secure properties file.
   * @param name secure property name.
   * @param value secure property value (use '-' to prompt for value).
   * @param replace if true, overwrite existing value.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  @SuppressWarnings("NullAway") // (value) If this is non-blank, we know this is non-null
  public String setValue(char[] password, final String name, String value, boolean replace)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          String resolved = value;

          if (StringUtils.equals("-", resolved)) {
            // Without a tty the value comes from stdin, so the file password must come from
            // ACLI_SECURE_PROPERTIES_PASSWORD. This check runs even when a password argument is
            // given.
            if (!isPasswordSetInEnvironment() && !getConsole().isTty()) {
              throw new ClientException(
                  "A secure properties password must be set via the environment variable "
                      + "ACLI_SECURE_PROPERTIES_PASSWORD"
                      + " when reading a secure value from stdin.");
            }
            char[] input = getConsole().readPassword("Enter secure value: ");
            resolved = input != null ? new String(input) : null;
          } else if (StringUtils.isNotBlank(resolved) && client.getParentClient() == null) {
            final String warn =
                "Setting secure properties explicitly as a parameter value is not recommended as it may be insecurely retained in shell history or logs. Please use the value '-' to prompt for input (or to read the value from stdin if not connected to a tty).";
            getOut().println(warn);
          }

          // Validation happens before ensureSecureProperties, so a blank or unread value never
          // creates the secure properties file.
          if (StringUtils.isBlank(resolved)) {
            throw new ClientException("Value must not be blank.");
          }

          SecureProperties props = client.getBase().getSecureProperties();
          final char[] resolvedPw = ensureSecureProperties(password, props);

          String qName = CliUtils.quoteString(name);
          final String message;
          String exists =
              "Value for key " + qName + " already exists in secure properties file, use --replace to overwrite.";

          // A false result means the key already exists and replace is false.
          if (props.setValue(resolvedPw, name, resolved, replace)) {
            message = "Value for key " + qName + " set in secure properties file.";
          } else {
            message = exists;
          }
          return message;
        });
  }

  /**
   * Import secure properties.
   *
   * @param password password of the secure properties file.
   * @param fileName inbound file name.
   * @param includes keys to include.
   * @param excludes keys to exclude.
   * @param replace if true, overwrite existing value.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  @SuppressWarnings("NullAway")
  public String importSecureProperties(
      char[] password,
      final String fileName,
      final String[] includes,
      final String[] excludes,
      boolean replace)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          File srcFile = getFileOrThrow(fileName);
          SecureProperties srcProps = new SecureProperties(client.getBase(), srcFile);
          // The inbound password is always read from the console. An explicit or environment
          // password for the client's own file is not used for the inbound file.
          char[] srcPassword = getConsole().readPassword("Enter inbound secure properties password: ");
          if (srcPassword == null) {
            throw new ClientException("Unable to read inbound secure properties file password.");
          }

          // Values are read and filtered before ensureSecureProperties, so an empty import never
          // creates the client's own file.
          Map<String, String> srcValues =
              filterProperties(srcProps.getValues(srcPassword), includes, excludes);
          if (srcValues.isEmpty()) {
            throw new ClientException("No values found in inbound secure properties file.");
          }

          SecureProperties destProps = client.getBase().getSecureProperties();
          final char[] destPw = ensureSecureProperties(password, destProps);
          // A false entry in the result marks a key that was not written, reported as ignored.
          // Example: with keys a, b, c and only c already present without --replace, the output is
          // "Imported 2 secure properties: a,b." and then "Ignored: c. ...".
          Map<String, Boolean> results = destProps.setValues(destPw, srcValues, replace);
          long written = results.entrySet().stream().filter(Map.Entry::getValue).count();
          String imported =
              results.entrySet().stream()
                  .filter(Map.Entry::getValue)
                  .map(Map.Entry::getKey)
                  .sorted()
                  .collect(Collectors.joining(","));
          String message =
              "Imported "
                  + written
                  + " secure "
                  + (written == 1L ? "property" : "properties")
                  + (written > 0L ? ": " + imported : "")
                  + ".";
          if (written < results.size()) {
            String ignored =
                results.entrySet().stream()
                    .filter(e -> !e.getValue())
                    .map(Map.Entry::getKey)
                    .sorted()
                    .collect(Collectors.joining(","));
            final String eol = System.lineSeparator();

            message += eol + "Ignored: " + ignored + ". Use --replace to overwrite existing values.";
          }
          return message;
        });
  }

  /**
   * Export secure properties.
   *
   * @param password password of the secure properties file.
   * @param fileName outbound file name.
   * @param includes keys to include.
   * @param excludes keys to exclude.
   * @param replace if true, overwrite existing value.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  @SuppressWarnings("NullAway")
  public String exportSecureProperties(
      char[] password,
      final String fileName,
      final String[] includes,
      final String[] excludes,
      boolean replace)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          Pair<SecureProperties, char[]> pair = getSecureProperties(password);
          SecureProperties props = pair.getLeft();
          char[] resolvedPw = pair.getRight();

          Map<String, String> values = filterProperties(props.getValues(resolvedPw), includes, excludes);
          // This check runs before the outbound file is touched, so an empty or fully filtered
          // export never creates a new file. The same order applies in import.
          if (values.isEmpty()) {
            throw new ClientException("No values found in secure properties file.");
          }

          File destFile = new File(fileName);
          SecureProperties destProps = new SecureProperties(client.getBase(), destFile);
          // A null password means the outbound file's password is always read separately and is
          // never the source file's password.
          char[] destPassword = ensureSecureProperties(destProps, null, "outbound");
          Map<String, Boolean> results = destProps.setValues(destPassword, values, replace);
          long written = results.entrySet().stream().filter(Map.Entry::getValue).count();
          String exported =
              results.entrySet().stream()
                  .filter(Map.Entry::getValue)
                  .map(Map.Entry::getKey)
                  .sorted()
                  .collect(Collectors.joining(","));
          String message =
              "Exported "
                  + written
                  + " secure "
                  + (written == 1L ? "property" : "properties")
                  + (written > 0L ? ": " + exported : "")
                  + ".";
          if (written < results.size()) {
            String ignored =
                results.entrySet().stream()
                    .filter(e -> !e.getValue())
                    .map(Map.Entry::getKey)
                    .sorted()
                    .collect(Collectors.joining(","));
            final String eol = System.lineSeparator();

            message += eol + "Ignored: " + ignored + ". Use --replace to overwrite existing values.";
          }
          return message;
        });
  }

  /**
   * Remove a secure property.
   *
   * @param password password of the secure properties file.
   * @param name secure property name.
   * @param force if true do not prompt for confirmation.
   * @return result message for client output.
   * @throws ClientException on secure properties error.
   */
  public String removeValue(char[] password, final String name, final boolean force)
      throws ClientException {
    return FunctionUtils.asClientExceptions(
        () -> {
          Pair<SecureProperties, char[]> pair = getSecureProperties(password);
          SecureProperties props = pair.getLeft();
          char[] resolvedPw = pair.getRight();
          String qName = CliUtils.quoteString(name);
          final String prompt = "Enter " + CONFIRM + " to permanently remove the secure property " + qName + ": ";
          String message;
          if (props.exists()) {
            // Passing the password already resolved means hasValue does not prompt a second time.
            if (!hasValue(resolvedPw, name)) {
              message = "No value for key " + qName + " found in secure properties file.";
            } else {
              if (force || getConsole().readConfirmation(prompt, CONFIRM)) {
                boolean removed = props.removeValue(resolvedPw, name);
                if (removed) {
                  message = "Removed value for key " + qName + " from secure properties file.";
                  // if the file is now empty remove it
                  if (props.size(resolvedPw) == 0) {
                    props.delete();
                    message += "\nDeleted empty keystore file.";
                  }
                } else {
                  message = "No value for key " + qName + " found in secure properties file.";
                }
              } else {
                message = "Secure property " + qName + " not removed. Use --force to remove without confirmation.";
              }
            }
          } else {
            message = "No secure properties found.";
          }
          return message;
        });
  }

  // ---------- Utilities ----------

  /**
   * Get the secure properties file and, if it already exists and no password has been provided,
   * prompt for the password.
   *
   * @param password existing password or null.
   * @return {secure properties, password}
   * @throws SecurePropertiesException on secure properties error.
   */
  private Pair<SecureProperties, char[]> getSecureProperties(char[] password)
      throws SecurePropertiesException {
    SecureProperties props = client.getBase().getSecureProperties();
    char[] resolvedPw = password;
    // A password is read only for an existing file. For a missing file it stays as given, possibly
    // null, so callers check exists() before using it.
    if (props.exists() && password == null) {
      resolvedPw = getPassword();
    }
    return Pair.of(props, resolvedPw);
  }

  /**
   * Ensure the secure properties file exists. If it already exists and no password has been
   * provided, prompt for the password; otherwise creates a new secure properties password.
   *
   * @param password existing password or null.
   * @param props secure properties.
   * @return password of the secure properties file.
   * @throws SecurePropertiesException on error.
   */
  private char[] ensureSecureProperties(char[] password, SecureProperties props)
      throws SecurePropertiesException {
    // This overload takes the arguments in the opposite order from the three-argument form.
    return ensureSecureProperties(props, password, "");
  }

  /**
   * The modifier only shapes messages and prompts: "" is the client's own file, and "outbound"
   * becomes "outbound " so that text reads "Outbound secure properties file ...".
   */
  private char[] ensureSecureProperties(
      SecureProperties props, char[] password, String modifier) throws SecurePropertiesException {
    char[] resolvedPw = password;

    final boolean isDefault = modifier.length() == 0;
    modifier = isDefault ? modifier : modifier + " ";

    if (!props.exists()) {
      getOut().println(StringUtils.capitalize(modifier + "secure properties file does not yet exist. Creating..."));
      // A password supplied by the caller creates the file without any confirmation. Only an
      // interactively read password must be non-empty and entered twice.
      if (resolvedPw == null) {
        resolvedPw = getPassword("Enter new " + modifier + "secure properties password: ");

        if (resolvedPw.length == 0) {
          throw new SecurePropertiesException(
              StringUtils.capitalize(modifier + "secure properties password cannot be blank."));
        }
        char[] confirmPw = getPassword("Confirm " + modifier + "secure properties password: ");
        if (!Arrays.equals(resolvedPw, confirmPw)) {
          throw new SecurePropertiesException("Passwords do not match.");
        }
        // The confirmation copy is no longer needed, so it is zeroed. resolvedPw is returned to
        // the caller and is left intact.
        Arrays.fill(confirmPw, (char) 0);
        getOut().println("Remember your password, it cannot be recovered!");
      }
      props.create(resolvedPw);
      getOut().println(StringUtils.capitalize(modifier + "secure properties file created."));
    } else if (resolvedPw == null) {
      // The default file uses the standard password read. Other files get a prompt that names
      // them.
      resolvedPw =
          isDefault
              ? getPassword()
              : getPassword("Enter " + modifier + "secure properties password: ");
    }

    return resolvedPw;
  }

  /**
   * The checks run in this order so that a missing path, a directory and an unreadable file each
   * get their own message.
   */
  private File getFileOrThrow(String fileName) throws ClientException {
    File file = FileUtilities.getFile(fileName);
    if (!file.exists()) {
      throw new ClientException("File " + fileName + " does not exist.");
    }
    if (!file.isFile()) {
      throw new ClientException("File " + fileName + " is not a file.");
    }
    if (!file.canRead()) {
      throw new ClientException("File " + fileName + " is not readable.");
    }
    return file;
  }

  private ConsoleHelper getConsole() {
    return client.getBase().getConsoleHelper();
  }

  private char[] getPassword() throws SecurePropertiesException {
    return SecurePropertiesManager.readPassword(getConsole());
  }

  /**
   * Unlike getPassword(), this variant passes the environment password to readPassword along with
   * the custom prompt.
   */
  private char[] getPassword(String message) throws SecurePropertiesException {
    return SecurePropertiesManager.readPassword(
        getConsole(), message, SecurePropertiesManager.getPasswordFromEnvironment());
  }

  private boolean isPasswordSetInEnvironment() {
    return SecurePropertiesManager.getPasswordFromEnvironment() != null;
  }

  private Map<String, String> filterProperties(
      Map<String, String> entries, final String[] includes, final String[] excludes) {
    // With no filters the caller's map is returned as is. An empty include list alone falls back
    // to ".*" so that only the excludes apply. Neither array may be null.
    if ((includes.length == 0) && (excludes.length == 0)) {
      return entries;
    }
    String[] includePatterns = includes;
    if (includes.length == 0) {
      includePatterns = new String[] {".*"};
    }
    // Set.of rejects duplicate or null patterns, so repeating the same include or exclude pattern
    // throws instead of being ignored. A pattern that is not a valid regex throws
    // PatternSyntaxException.
    Set<Pattern> includeSet = Set.of(includePatterns).stream().map(Pattern::compile).collect(Collectors.toSet());
    Set<Pattern> excludeSet = Set.of(excludes).stream().map(Pattern::compile).collect(Collectors.toSet());

    // find() matches anywhere in the key, so "db" matches "mydb.user"; anchor with ^ and $ for an
    // exact key. An exclude match always wins over an include match, and the result is a HashMap
    // with no key order.
    return entries.entrySet().stream()
        .filter(e -> includeSet.stream().anyMatch(p -> p.matcher(e.getKey()).find()))
        .filter(e -> excludeSet.stream().noneMatch(p -> p.matcher(e.getKey()).find()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
