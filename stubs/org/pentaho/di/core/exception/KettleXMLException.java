// Stand-in for Kettle's KettleXMLException.
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {

  private static final long serialVersionUID = 1L;
}
