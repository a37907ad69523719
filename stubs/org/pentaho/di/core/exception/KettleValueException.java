// Stand-in for Kettle's KettleValueException.
package org.pentaho.di.core.exception;

public class KettleValueException extends KettleException {

  private static final long serialVersionUID = 1L;
}
