// Stand-in for Kettle's KettlePluginException.
package org.pentaho.di.core.exception;

public class KettlePluginException extends KettleException {

  private static final long serialVersionUID = 1L;
}
