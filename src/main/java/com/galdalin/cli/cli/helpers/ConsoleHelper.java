/*
 * Reads passwords and confirmation answers from the system console when one exists, and otherwise
 * from the supplied input stream, printing prompts to the supplied print stream.
 * withConsoleOrStdin makes that choice on each call. The stdin path reads bytes up to a line end,
 * and on Windows it also treats CR as a line end.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.common.cli.utils.CliUtils;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ConsoleHelper {
   private final PrintStream out;
   private final InputStream in;
   private final boolean isWindows;

   public ConsoleHelper(final PrintStream out, final InputStream in) {
      this.out = out;
      this.in = in;
      isWindows = CliUtils.isWindows();
   }

   public boolean isTty() {
      return System.console() != null;
   }

   public char[] readPassword(String prompt) {
      return withConsoleOrStdin(console -> console.readPassword(prompt),
           () -> readLineChars(prompt));
   }

   /**
    * Returns true only on an exact match with challenge, and end of input counts as no match. For
    * example, input "yes" with challenge "yes" gives true, while "Yes" gives false.
    */
   public boolean readConfirmation(String prompt, String challenge) {
      return challenge.equals(withConsoleOrStdin(console -> console.readLine(prompt),
           () -> readLine(prompt)));
   }

   private interface ConsoleAction<T> {
      T run(Console console);
   }

   private interface StdinAction<T> {
      T run();
   }

   private <T> T withConsoleOrStdin(final ConsoleAction<T> consoleAction,
                                    final StdinAction<T> stdinAction) {
      Console console = System.console();
      final T result;
      if (console != null) {
         result = consoleAction.run(console);
      } else {
         result = stdinAction.run();
      }
      return result;
   }

   private String readLine(String prompt) {
      out.print(prompt);
      // readLine runs only when no console exists, so the prompt is always followed by a newline
      // here.
      if (!isTty()) {
         out.println();
      }

      try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
         int c = -1;
         boolean done = false;
         while (!done) {
            c = in.read();
            // Returns null only on end of input before any byte; end of input after some bytes
            // returns that partial line.
            if (c == -1 && bytes.size() == 0) {
               return null; // EOF only
            }
            if (c == -1 || c == '\n' || (isWindows && c == '\r')) {
               done = true;
            } else {
               bytes.write(c);
            }
         }
         // For "yes\r\n" on Windows, the loop stops at CR and this step reads the LF, so the next
         // call does not return an empty line.
         if (isWindows && c == '\r' && in.available() > 0) {
            // consume LF in a Win CRLF line terminator
            int lf = in.read();
            if (lf != '\n') {
               throw new IOException("Expected LF after CR");
            }
         }
         // Bytes are decoded with the platform default charset, so multi-byte characters depend on
         // that setting.
         return bytes.toString(Charset.defaultCharset());
      } catch (IOException e) {
         // I/O failures, including a CR not followed by LF, surface as an unchecked exception.
         throw new RuntimeException(e);
      }
   }

   private char[] readLineChars(String prompt) {
      String line = readLine(prompt);
      return line == null ? null : line.toCharArray();
   }
}
