// Stand-in for Kettle's UserDefinedJavaClass step: creates the user's class and hands init,
// processRow and dispose to it.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Fills data.infoMap from the tagged info steps, builds the user's class on construction and hands
 * it init, processRow and dispose; initImpl and disposeImpl reach BaseStep's versions.
 */
public class UserDefinedJavaClass extends BaseStep implements StepInterface {

  private final TransformClassBase child;

  public UserDefinedJavaClass( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
    super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    UserDefinedJavaClassMeta meta = (UserDefinedJavaClassMeta) stepMeta.getStepMetaInterface();
    UserDefinedJavaClassData data = (UserDefinedJavaClassData) stepDataInterface;
    meta.getInfoSteps().forEach( ( tag, infoStep ) -> data.infoMap.put( tag, infoStep.getName() ) );
    child = meta.newChildInstance( this, data );
  }

  @Override
  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    return child.init( smi, sdi );
  }

  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    return child.processRow( smi, sdi );
  }

  @Override
  public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
    child.dispose( smi, sdi );
  }

  boolean initImpl( StepMetaInterface smi, StepDataInterface sdi ) {
    return super.init( smi, sdi );
  }

  void disposeImpl( StepMetaInterface smi, StepDataInterface sdi ) {
    super.dispose( smi, sdi );
  }
}
