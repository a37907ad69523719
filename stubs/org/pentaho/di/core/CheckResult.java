// Stand-in for Kettle's CheckResult.
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

public class CheckResult implements CheckResultInterface {

  private final int type;
  private final String text;
  private final StepMeta sourceStep;

  public CheckResult( int type, String text, StepMeta sourceStep ) {
    this.type = type;
    this.text = text;
    this.sourceStep = sourceStep;
  }

  public int getType() {
    return type;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return ( sourceStep == null ? "" : sourceStep.getName() + ": " ) + text;
  }
}
