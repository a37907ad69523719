// Stand-in for Kettle's BaseStep: a running step with the row sets between it and its neighbours,
// its line counters and its log.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

public abstract class BaseStep implements VariableSpace, StepInterface {

  protected boolean first = true;
  protected LogChannelInterface log;

  private final StepMeta stepMeta;
  private final int copyNr;
  private final TransMeta transMeta;
  private final Trans trans;
  private final List<RowSet> inputRowSets = new ArrayList<>();
  private final List<RowSet> outputRowSets = new ArrayList<>();
  private final List<RowListener> rowListeners = new ArrayList<>();
  private RowMetaInterface inputRowMeta;
  private long linesInput;
  private long linesOutput;
  private long linesWritten;
  private long errors;

  public BaseStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
    this.stepMeta = stepMeta;
    this.copyNr = copyNr;
    this.transMeta = transMeta;
    this.trans = trans;
    this.log = new LogChannel( stepMeta.getName() );
  }

  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    return true;
  }

  public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
  }

  public List<RowSet> getInputRowSets() {
    return inputRowSets;
  }

  public List<RowSet> getOutputRowSets() {
    return outputRowSets;
  }

  /**
   * @return the next row of the main input, leaving the info streams alone, or null when all is
   *         read
   */
  public Object[] getRow() throws KettleException {
    List<String> infoSteps = Arrays.asList( stepMeta.getStepMetaInterface().getStepIOMeta().getInfoStepnames() );
    // Empties each row set in list order before moving to the next, where Kettle reads its inputs
    // in turn; no lines-read count goes up.
    for ( RowSet rowSet : inputRowSets ) {
      Object[] row = infoSteps.contains( rowSet.getOriginStepName() ) ? null : rowSet.getRow();
      if ( row != null ) {
        inputRowMeta = rowSet.getRowMeta();
        return row;
      }
    }
    return null;
  }

  public Object[] getRowFrom( RowSet rowSet ) throws KettleStepException {
    return rowSet.getRow();
  }

  public RowMetaInterface getInputRowMeta() {
    return inputRowMeta;
  }

  /**
   * Sends the row to every next step.
   */
  public void putRow( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException {
    // Copies the row to every output row set, as Kettle does only in copy mode; Kettle's default
    // distribute mode sends each row to one of them in turn.
    for ( RowSet rowSet : outputRowSets ) {
      rowSet.putRow( rowMeta, row );
    }
    rowWritten( rowMeta, row );
  }

  public void putRowTo( RowMetaInterface rowMeta, Object[] row, RowSet rowSet ) throws KettleStepException {
    rowSet.putRow( rowMeta, row );
    rowWritten( rowMeta, row );
  }

  private void rowWritten( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException {
    linesWritten++;
    for ( RowListener rowListener : rowListeners ) {
      rowListener.rowWrittenEvent( rowMeta, row );
    }
  }

  public void addRowListener( RowListener rowListener ) {
    rowListeners.add( rowListener );
  }

  public RowSet findInputRowSet( String sourceStep ) {
    return inputRowSets.stream().filter( r -> sourceStep.equals( r.getOriginStepName() ) ).findFirst().orElse( null );
  }

  public RowSet findOutputRowSet( String from, int fromcopy, String to, int tocopy ) {
    // Matches the destination name alone and ignores from and both copy numbers, all of which
    // Kettle also compares.
    return outputRowSets.stream().filter( r -> to.equals( r.getDestinationStepName() ) ).findFirst().orElse( null );
  }

  /**
   * The stand-in host runs a step only once the steps before it have finished, so an empty row set
   * is already a finished one and there is nothing to mark.
   */
  public void setOutputDone() {
  }

  public void incrementLinesInput() {
    linesInput++;
  }

  public void incrementLinesOutput() {
    linesOutput++;
  }

  public long getLinesInput() {
    return linesInput;
  }

  public long getLinesOutput() {
    return linesOutput;
  }

  public long getLinesWritten() {
    return linesWritten;
  }

  public boolean checkFeedback( long lines ) {
    // The size is fixed at 50000 here, which is Kettle's default; Kettle reads the size from the
    // transformation's setting. 100000 gives true, 75000 gives false.
    return lines > 0 && lines % 50000 == 0;
  }

  public long getErrors() {
    return errors;
  }

  public void setErrors( long errors ) {
    this.errors = errors;
  }

  public void stopAll() {
    trans.stopAll();
  }

  public void addResultFile( ResultFile resultFile ) {
    trans.getResultFiles().add( resultFile );
  }

  public String getStepname() {
    return stepMeta.getName();
  }

  public int getCopy() {
    return copyNr;
  }

  public TransMeta getTransMeta() {
    return transMeta;
  }

  public Trans getTrans() {
    return trans;
  }

  public String environmentSubstitute( String aString ) {
    return trans.environmentSubstitute( aString );
  }

  public String getVariable( String variableName, String defaultValue ) {
    return trans.getVariable( variableName, defaultValue );
  }

  public void logBasic( String message ) {
    log.logBasic( message );
  }

  public void logDetailed( String message ) {
    log.logDetailed( message );
  }

  public void logError( String message ) {
    log.logError( message );
  }

  public void logError( String message, Throwable e ) {
    log.logError( message, e );
  }
}
