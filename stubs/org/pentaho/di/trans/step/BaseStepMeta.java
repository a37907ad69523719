// Stand-in for Kettle's BaseStepMeta: what a step's settings have unless the step says otherwise.
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.resource.ResourceDefinition;
import org.pentaho.di.resource.ResourceNamingInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public class BaseStepMeta implements Cloneable {

  protected LogChannelInterface log = new LogChannel( getClass().getSimpleName() );

  private StepMeta parentStepMeta;
  private boolean changed;

  public LogChannelInterface getLog() {
    return log;
  }

  public StepMeta getParentStepMeta() {
    return parentStepMeta;
  }

  public void setParentStepMeta( StepMeta parentStepMeta ) {
    this.parentStepMeta = parentStepMeta;
  }

  public void setChanged() {
    changed = true;
  }

  public boolean hasChanged() {
    return changed;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch ( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }

  public void setDefault() {
  }

  /**
   * @return the step's class name with Meta replaced by Dialog
   */
  public String getDialogClassName() {
    return getClass().getName().replaceFirst( "Meta$", "Dialog" );
  }

  public String getXML() throws KettleException {
    return "";
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
  }

  public void readRep( Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases ) throws KettleException {
  }

  public void saveRep( Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep ) throws KettleException {
  }

  public void check( List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
      String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore ) {
  }

  /**
   * By default a step sends on the fields it gets.
   */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space,
      Repository repository, IMetaStore metaStore ) throws KettleStepException {
  }

  /**
   * @return a step with neither info nor target streams
   */
  public StepIOMetaInterface getStepIOMeta() {
    // Builds a new StepIOMeta on every call, so streams added to one are lost by the next; Kettle
    // keeps one per step until resetStepIoMeta, which is empty here, clears it.
    return new StepIOMeta( true, true, true, false, false, false );
  }

  public void resetStepIoMeta() {
  }

  public void searchInfoAndTargetSteps( List<StepMeta> steps ) {
  }

  public void handleStreamSelection( StreamInterface stream ) {
  }

  public boolean excludeFromRowLayoutVerification() {
    return false;
  }

  public boolean excludeFromCopyDistributeVerification() {
    return false;
  }

  public String exportResources( VariableSpace space, Map<String, ResourceDefinition> definitions,
      ResourceNamingInterface resourceNamingInterface, Repository repository, IMetaStore metaStore ) throws KettleException {
    return null;
  }
}
