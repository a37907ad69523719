// Stand-in for Kettle's StreamInterface: a stream between this step and another one.
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

public interface StreamInterface {

  enum StreamType {
    INFO, TARGET
  }

  StreamType getStreamType();

  /**
   * @return the name of the step at the other end, or null when none is set
   */
  String getStepname();

  StepMeta getStepMeta();

  void setStepMeta( StepMeta stepMeta );

  /**
   * @return what names the other step until searchInfoAndTargetSteps turns it into a StepMeta
   */
  Object getSubject();

  void setSubject( Object subject );
}
