// Stand-in for Kettle's LogChannelInterface.
package org.pentaho.di.core.logging;

/**
 * Far fewer methods than Kettle's.
 */
public interface LogChannelInterface {

  void logBasic( String message );

  void logDetailed( String message );

  void logError( String message );

  void logError( String message, Throwable e );
}
