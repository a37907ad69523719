// Stand-in for Kettle's KettleFileException.
package org.pentaho.di.core.exception;

public class KettleFileException extends KettleException {

  private static final long serialVersionUID = 1L;

  /**
   * Kettle's also accepts messages.
   */
  public KettleFileException( Throwable cause ) {
    super( cause );
  }
}
