// Stand-in for Kettle's LogChannel: writes at the basic level to standard error, as Kettle does by
// default; detailed messages are left out.
package org.pentaho.di.core.logging;

public class LogChannel implements LogChannelInterface {

  private final String subject;

  public LogChannel( String subject ) {
    this.subject = subject;
  }

  public void logBasic( String message ) {
    System.err.println( subject + " - " + message );
  }

  public void logDetailed( String message ) {
  }

  public void logError( String message ) {
    System.err.println( subject + " - ERROR: " + message );
  }

  public void logError( String message, Throwable e ) {
    logError( message );
    e.printStackTrace();
  }
}
