// Stand-in for Kettle's UserDefinedJavaClassMeta: the user's class, given as a compiled class in
// place of its source, its parameters and its tagged info steps.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepIOMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.Stream;
import org.pentaho.di.trans.step.errorhandling.StreamIcon;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

/**
 * Keeps the user's class, parameters and tagged info steps; getStepIOMeta gives one info stream
 * per tag, in insertion order, with the tag as subject.
 */
public class UserDefinedJavaClassMeta extends BaseStepMeta implements StepMetaInterface {

  private Class<? extends TransformClassBase> transformClass;
  private final Map<String, String> parameters = new HashMap<>();
  private final Map<String, StepMeta> infoSteps = new LinkedHashMap<>();

  public void setTransformClass( Class<? extends TransformClassBase> transformClass ) {
    this.transformClass = transformClass;
  }

  public void setParameter( String tag, String value ) {
    parameters.put( tag, value );
  }

  public String getParameter( String tag ) {
    return parameters.get( tag );
  }

  public void addInfoStep( String tag, StepMeta stepMeta ) {
    infoSteps.put( tag, stepMeta );
  }

  public Map<String, StepMeta> getInfoSteps() {
    return infoSteps;
  }

  @Override
  public StepIOMetaInterface getStepIOMeta() {
    StepIOMeta ioMeta = new StepIOMeta( true, true, true, false, true, true );
    infoSteps.forEach( ( tag, stepMeta ) -> ioMeta.addStream( new Stream( StreamInterface.StreamType.INFO, stepMeta, tag, StreamIcon.INFO, tag ) ) );
    return ioMeta;
  }

  TransformClassBase newChildInstance( UserDefinedJavaClass parent, UserDefinedJavaClassData data ) {
    try {
      // Needs a public constructor of exactly these three types, else step creation throws
      // IllegalStateException.
      return transformClass.getConstructor( UserDefinedJavaClass.class, UserDefinedJavaClassMeta.class, UserDefinedJavaClassData.class )
        .newInstance( parent, this, data );
    } catch ( ReflectiveOperationException e ) {
      throw new IllegalStateException( "Unable to create " + transformClass, e );
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
    return new UserDefinedJavaClass( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public StepDataInterface getStepData() {
    return new UserDefinedJavaClassData();
  }
}
