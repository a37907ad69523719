// Stand-in for Kettle's StepMeta: a named step in a transformation with its settings.
package org.pentaho.di.trans.step;

import java.util.List;

public class StepMeta {

  private final String name;
  private final StepMetaInterface stepMetaInterface;

  public StepMeta( String stepname, StepMetaInterface stepMetaInterface ) {
    this.name = stepname;
    this.stepMetaInterface = stepMetaInterface;
    stepMetaInterface.setParentStepMeta( this );
  }

  public String getName() {
    return name;
  }

  public StepMetaInterface getStepMetaInterface() {
    return stepMetaInterface;
  }

  /**
   * @return the step of that name, or null
   */
  public static StepMeta findStep( List<StepMeta> steps, String stepname ) {
    for ( StepMeta step : steps ) {
      if ( step.getName().equalsIgnoreCase( stepname ) ) {
        return step;
      }
    }
    return null;
  }
}
