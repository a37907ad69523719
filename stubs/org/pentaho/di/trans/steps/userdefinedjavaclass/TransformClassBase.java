// Stand-in for Kettle's TransformClassBase: what the class written in a User Defined Java Class step
// extends; it hands each call on to its step.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import java.util.Arrays;

import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Forwards each call of the user's class to its owning step and holds that step's meta and data.
 * Reading the first row copies the input layout into data.outputRowMeta, which get(Fields.Out, …)
 * reads. Until a row is read, output fields resolve to null. Info fields are looked up in the row
 * sets of the tagged info steps.
 */
public abstract class TransformClassBase {

  public enum Fields {
    In, Out, Info
  }

  protected boolean first = true;
  protected UserDefinedJavaClass parent;
  protected UserDefinedJavaClassMeta meta;
  protected UserDefinedJavaClassData data;

  public TransformClassBase( UserDefinedJavaClass parent, UserDefinedJavaClassMeta meta, UserDefinedJavaClassData data ) {
    this.parent = parent;
    this.meta = meta;
    this.data = data;
  }

  public abstract boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException;

  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    return parent.initImpl( smi, sdi );
  }

  public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
    parent.disposeImpl( smi, sdi );
  }

  /**
   * @return the next input row; the first one also sets data.outputRowMeta to the input layout
   */
  public Object[] getRow() throws KettleException {
    Object[] row = parent.getRow();
    if ( row != null && data.outputRowMeta == null ) {
      data.outputRowMeta = parent.getInputRowMeta().clone();
    }
    return row;
  }

  public Object[] getRowFrom( RowSet rowSet ) throws KettleStepException {
    return parent.getRowFrom( rowSet );
  }

  /**
   * @return the row set of the info step with that tag
   */
  public RowSet findInfoRowSet( String tag ) throws KettleStepException {
    String stepname = data.infoMap.get( tag );
    if ( stepname == null ) {
      throw new KettleStepException( "No info step tagged " + tag );
    }
    return parent.findInputRowSet( stepname );
  }

  /**
   * @return a helper for the field of that name in the input, output or info rows, or null when
   *         there is no such field
   */
  public FieldHelper get( Fields type, String name ) {
    if ( type != Fields.Info ) {
      return helper( type == Fields.In ? parent.getInputRowMeta() : data.outputRowMeta, name );
    }
    for ( String stepname : data.infoMap.values() ) {
      RowSet rowSet = parent.findInputRowSet( stepname );
      FieldHelper helper = rowSet == null ? null : helper( rowSet.getRowMeta(), name );
      if ( helper != null ) {
        return helper;
      }
    }
    return null;
  }

  private static FieldHelper helper( RowMetaInterface rowMeta, String name ) {
    return rowMeta == null || rowMeta.indexOfValue( name ) < 0 ? null : new FieldHelper( rowMeta, name );
  }

  public Object[] createOutputRow( Object[] inputRow, int outputRowSize ) {
    return Arrays.copyOf( inputRow, outputRowSize );
  }

  public void putRow( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException {
    parent.putRow( rowMeta, row );
  }

  public RowMetaInterface getInputRowMeta() {
    return parent.getInputRowMeta();
  }

  public String getParameter( String tag ) {
    return meta.getParameter( tag );
  }

  public Trans getTrans() {
    return parent.getTrans();
  }

  public String getStepname() {
    return parent.getStepname();
  }

  public void addResultFile( ResultFile resultFile ) {
    parent.addResultFile( resultFile );
  }

  public void setOutputDone() {
    parent.setOutputDone();
  }

  public void incrementLinesOutput() {
    parent.incrementLinesOutput();
  }

  public long getLinesWritten() {
    return parent.getLinesWritten();
  }

  public void setErrors( long errors ) {
    parent.setErrors( errors );
  }

  public void stopAll() {
    parent.stopAll();
  }

  public void logBasic( String message ) {
    parent.logBasic( message );
  }

  public void logDetailed( String message ) {
    parent.logDetailed( message );
  }

  public void logError( String message ) {
    parent.logError( message );
  }
}
