// Stand-in for Kettle's StreamIcon.
package org.pentaho.di.trans.step.errorhandling;

public enum StreamIcon {
  INFO, OUTPUT, TARGET
}
