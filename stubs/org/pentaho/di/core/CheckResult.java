// Stand-in for Kettle's CheckResult.
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

public class CheckResult implements CheckResultInterface {

  private final int type;
  private final String text;

  /**
   * sourceStep is dropped here; Kettle's CheckResult keeps it.
   */
  public CheckResult( int type, String text, StepMeta sourceStep ) {
    this.type = type;
    this.text = text;
  }

  public int getType() {
    return type;
  }

  public String getText() {
    return text;
  }
}
