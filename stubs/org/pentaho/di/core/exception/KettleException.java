// Stand-in for Kettle's KettleException.
package org.pentaho.di.core.exception;

/**
 * Unlike Kettle's, getMessage is not overridden here.
 */
public class KettleException extends Exception {

  private static final long serialVersionUID = 1L;

  public KettleException() {
  }

  public KettleException( String message ) {
    super( message );
  }

  public KettleException( Throwable cause ) {
    super( cause );
  }

  public KettleException( String message, Throwable cause ) {
    super( message, cause );
  }
}
