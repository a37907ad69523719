// Stand-in for Kettle's Stream.
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

/**
 * Drops the description and icon arguments, which Kettle's Stream stores with getters.
 */
public class Stream implements StreamInterface {

  private final StreamType streamType;
  private StepMeta stepMeta;
  private Object subject;

  public Stream( StreamType streamType, StepMeta stepMeta, String description, StreamIcon streamIcon, Object subject ) {
    this.streamType = streamType;
    this.stepMeta = stepMeta;
    this.subject = subject;
  }

  public StreamType getStreamType() {
    return streamType;
  }

  public String getStepname() {
    return stepMeta == null ? null : stepMeta.getName();
  }

  public StepMeta getStepMeta() {
    return stepMeta;
  }

  public void setStepMeta( StepMeta stepMeta ) {
    this.stepMeta = stepMeta;
  }

  public Object getSubject() {
    return subject;
  }

  public void setSubject( Object subject ) {
    this.subject = subject;
  }
}
