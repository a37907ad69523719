// Stand-in for Kettle's StepIOMetaInterface: the streams into and out of a step.
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public interface StepIOMetaInterface {

  List<StreamInterface> getInfoStreams();

  List<StreamInterface> getTargetStreams();

  /**
   * @return the names of the steps that the info streams come from
   */
  String[] getInfoStepnames();
}
