/*
 * Finds the secure properties file and looks up single values in it, holding the password so the
 * user is asked only once. The path comes from a system property, then an environment variable,
 * then a default in the home directory, and the resulting SecureProperties is kept until reset.
 * The password comes from an environment variable or else a console prompt; a rejected one is
 * dropped so the next lookup asks again.
 */
package com.galdalin.common.cli;

import com.galdalin.cli.cli.helpers.ConsoleHelper;
import com.galdalin.common.cli.utils.FileUtilities;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class SecurePropertiesManager
{
    private final Base base;
    private SecureProperties secureProperties;
    /**
     * Cached after the first prompt or environment read, and reused for later lookups until it is rejected.
     */
    private char[] password;

    SecurePropertiesManager(Base base)
    {
        this.base = base;
    }

    /**
     * Returns a copy, so callers cannot alter the held array; null before any password has been
     * read.
     */
    public char[] getPassword()
    {
        char[] pw = null;
        if (password != null)
        {
            pw = Arrays.copyOf(password, password.length);
        }
        return pw;
    }

    public SecureProperties getSecureProperties()
    {
        if (secureProperties == null)
        {
            String fileName = System.getProperty("ACLI_SECURE_PROPERTIES");
            if (StringUtils.isBlank(fileName))
            {
                fileName = System.getenv("ACLI_SECURE_PROPERTIES");
                if (StringUtils.isBlank(fileName))
                {
                    fileName = "~/.acli.keystore";
                }
            }
            if (FileUtilities.isNulFileName(fileName))
            {
                fileName = "";
            }
            // Built once and reused; reset clears it so the next call reads the property and
            // environment again.
            secureProperties = new SecureProperties(base, fileName.trim());
        }
        return secureProperties;
    }

    /**
     * Returns null when the file does not exist or any error other than a bad password occurs,
     * such as no password being given; those are only logged. A bad password clears the held one
     * and is rethrown as InvalidPasswordException.
     */
    public String getSecureProperty(String key) throws Exceptions.InvalidPasswordException
    {
        String value = null;
        SecureProperties props = getSecureProperties();
        if (props.exists())
        {
            try
            {
                if (password == null)
                {
                    password = readPassword(getConsole());
                }
                value = props.getValue(password, key);
            }
            catch (SecureProperties.SecurePropertiesException e)
            {
                base.getSettings().debugLog9(e);
                if (e instanceof SecureProperties.SecurePropertiesPasswordException)
                {
                    password = null;
                    throw new Exceptions.InvalidPasswordException(e);
                }
            }
        }
        return value;
    }

    /**
     * Only the file object is dropped; the held password stays.
     */
    public void reset()
    {
        this.secureProperties = null;
    }
    
    private ConsoleHelper getConsole()
    {
        return base.getConsoleHelper();
    }

    public static char[] readPassword(ConsoleHelper console) throws SecureProperties.SecurePropertiesException
    {
        return readPassword(console, "Enter secure properties password: ", getPasswordFromEnvironment());
    }

    /**
     * A non-null pw is returned as given and the console is asked only otherwise; a null answer
     * from the console is an error that points to the environment variable.
     */
    public static char[] readPassword(ConsoleHelper console, String prompt, char[] pw) throws SecureProperties.SecurePropertiesException
    {
        if (pw == null)
        {
            pw = console.readPassword(prompt);
            if (pw == null)
            {
                throw new SecureProperties.SecurePropertiesException("No secure properties password provided. " +
                        "When not connected to a tty or when running within the ACLI shell, the password can be " +
                        "provided via the environment variable ACLI_SECURE_PROPERTIES_PASSWORD.");
            }
        }
            
        return pw;
    }

    public static char[] getPasswordFromEnvironment()
    {
        char[] result = null;

        String password = System.getenv("ACLI_SECURE_PROPERTIES_PASSWORD");
        // Blank values count as unset, so a whitespace-only variable falls through to the prompt.
        if (StringUtils.isNotBlank(password))
        {
            result = password.toCharArray();
        }

        return result;
    }
}
