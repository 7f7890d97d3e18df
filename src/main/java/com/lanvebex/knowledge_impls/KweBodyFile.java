/*
 * Abstract body source backed by a file path; subclasses supply the expression name. The body is
 * the file text and the timestamp is its modification time. A null path or a missing file gives
 * null and -1.
 */
package com.lanvebex.knowledge_impls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract  class KweBodyFile extends KweBodyPersistence {
  final protected File _file;

  public KweBodyFile(final String filePath){
    if(filePath != null) {
      _file = new File(filePath);
    } else {
      _file = null;
    }
  }

  @Override
  public String getFullBody(final Object context) {
    String result = null;
    if(_file != null && _file.exists()) {
      final StringBuffer buf = new StringBuffer();
      try {
        final BufferedReader strRdr = new BufferedReader(new InputStreamReader(new FileInputStream(_file.getAbsolutePath())));
        // Reads while ready() reports buffered input and adds '\n' after each line; any read error
        // makes the body null.
        while(strRdr.ready()) {
          buf.append(strRdr.readLine());
          buf.append('\n');
        }
        strRdr.close();
        result = buf.toString();
      } catch (final Exception e) {
        result = null;
      }
    }
    return result;
  }

  @Override
  public long getTS(final Object context) {
    long result = -1;
    if(_file != null && _file.exists()) {
      result = _file.lastModified();
    }
    return result;
  }
}
