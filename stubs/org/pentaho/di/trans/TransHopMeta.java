// Stand-in for Kettle's TransHopMeta: a hop from one step to another.
package org.pentaho.di.trans;

import org.pentaho.di.trans.step.StepMeta;

public class TransHopMeta {

  private final StepMeta fromStep;
  private final StepMeta toStep;

  public TransHopMeta( StepMeta fromStep, StepMeta toStep ) {
    this.fromStep = fromStep;
    this.toStep = toStep;
  }

  public StepMeta getFromStep() {
    return fromStep;
  }

  public StepMeta getToStep() {
    return toStep;
  }
}
