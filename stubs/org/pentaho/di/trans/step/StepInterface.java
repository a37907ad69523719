// Stand-in for Kettle's StepInterface: a running step.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

public interface StepInterface {

  boolean init( StepMetaInterface smi, StepDataInterface sdi );

  /**
   * @return false once the step has no more rows to handle
   */
  boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException;

  void dispose( StepMetaInterface smi, StepDataInterface sdi );

  String getStepname();

  long getLinesInput();

  long getLinesWritten();

  long getErrors();

  void addRowListener( RowListener rowListener );
}
