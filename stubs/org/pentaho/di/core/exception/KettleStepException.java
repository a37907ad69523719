// Stand-in for Kettle's KettleStepException.
package org.pentaho.di.core.exception;

public class KettleStepException extends KettleException {

  private static final long serialVersionUID = 1L;

  /**
   * Kettle's also takes message and cause.
   */
  public KettleStepException( String message ) {
    super( message );
  }

  public KettleStepException( Throwable cause ) {
    super( cause );
  }
}
