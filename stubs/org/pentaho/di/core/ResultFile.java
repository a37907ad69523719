// Stand-in for Kettle's ResultFile: a file that a step made or read, with where it came from.
package org.pentaho.di.core;

import org.apache.commons.vfs2.FileObject;

public class ResultFile {

  public static final int FILE_TYPE_GENERAL = 0;

  private final int type;
  private final FileObject file;
  private final String origin;
  private String comment;

  public ResultFile( int type, FileObject file, String originParent, String origin ) {
    this.type = type;
    this.file = file;
    this.origin = origin;
  }

  public int getType() {
    return type;
  }

  public FileObject getFile() {
    return file;
  }

  public String getOrigin() {
    return origin;
  }

  public String getComment() {
    return comment;
  }

  public void setComment( String comment ) {
    this.comment = comment;
  }
}
