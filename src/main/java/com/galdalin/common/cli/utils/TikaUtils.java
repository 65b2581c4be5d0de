package com.galdalin.common.cli.utils;

import org.apache.tika.Tika;

/**
 * Chunk of code for identifying mime-type of files
 */
public class TikaUtils {
  protected static Tika tika;

  /**
   * Synchronized so that concurrent first calls create only one Tika instance, which every later
   * call reuses.
   */
  public synchronized static Tika getTika() {
    if (tika == null) {
      tika = new Tika();
    }
    return tika;
  }

  /**
   * Retrieve the mime-type for a file
   *
   * @param fileName File name
   * @return Mime type
   */
  public static String getMimeTypeByFileName(final String fileName) {
    return getTika().detect(fileName);
  }
}
