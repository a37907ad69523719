// Stand-in for Kettle's StepMetaInterface: the settings of a step, as the host calls them.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;

public interface StepMetaInterface {

  StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans );

  StepDataInterface getStepData();

  String getDialogClassName();

  String getXML() throws KettleException;

  StepIOMetaInterface getStepIOMeta();

  /**
   * Adds to row the fields that this step sends to nextStep.
   */
  void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space,
      Repository repository, IMetaStore metaStore ) throws KettleStepException;

  StepMeta getParentStepMeta();

  void setParentStepMeta( StepMeta parentStepMeta );
}
