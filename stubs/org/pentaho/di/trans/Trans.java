// Stand-in for Kettle's Trans: runs a transformation as Pan does, one step after another in hop
// order, with row sets that hold every row.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class Trans extends Variables {

  private record Combi( StepMetaInterface meta, StepDataInterface data, BaseStep step ) {
  }

  private final TransMeta transMeta;
  private final Date currentDate = new Date();
  private final List<Combi> steps = new ArrayList<>();
  private final List<ResultFile> resultFiles = new ArrayList<>();
  private boolean stopped;

  public Trans( TransMeta transMeta ) {
    this.transMeta = transMeta;
    setParentVariableSpace( transMeta );
  }

  /**
   * Creates the steps in hop order, joins them with row sets and initialises them all.
   *
   * @throws KettleException naming the steps that failed to initialise
   */
  public void prepareExecution( String[] arguments ) throws KettleException {
    List<StepMeta> todo = new ArrayList<>( transMeta.getSteps() );
    while ( !todo.isEmpty() ) {
      StepMeta stepMeta = todo.stream().filter( s -> transMeta.findPreviousSteps( s ).stream().noneMatch( todo::contains ) )
        .findFirst().orElseThrow( () -> new KettleException( "The hops of " + getName() + " make a loop" ) );
      todo.remove( stepMeta );
      StepMetaInterface meta = stepMeta.getStepMetaInterface();
      StepDataInterface data = meta.getStepData();
      steps.add( new Combi( meta, data, (BaseStep) meta.getStep( stepMeta, data, 0, transMeta, this ) ) );
    }
    for ( TransHopMeta hop : transMeta.getTransHops() ) {
      RowSet rowSet = new RowSet( hop.getFromStep().getName(), hop.getToStep().getName() );
      find( hop.getFromStep().getName() ).getOutputRowSets().add( rowSet );
      find( hop.getToStep().getName() ).getInputRowSets().add( rowSet );
    }
    List<String> failed = new ArrayList<>();
    for ( Combi combi : steps ) {
      if ( !combi.step().init( combi.meta(), combi.data() ) ) {
        failed.add( combi.step().getStepname() );
      }
    }
    if ( !failed.isEmpty() ) {
      dispose();
      throw new KettleException( "Step(s) " + failed + " failed to initialise" );
    }
  }

  /**
   * Runs each step until it has no more rows, stopping at the first error, then disposes them.
   */
  public void startThreads() {
    for ( Combi combi : steps ) {
      try {
        while ( !stopped && combi.step().processRow( combi.meta(), combi.data() ) ) {
          // next row
        }
      } catch ( Exception e ) {
        combi.step().logError( "Unexpected error", e );
        combi.step().setErrors( combi.step().getErrors() + 1 );
        stopAll();
      }
    }
    dispose();
  }

  private void dispose() {
    steps.forEach( combi -> combi.step().dispose( combi.meta(), combi.data() ) );
  }

  public void execute( String[] arguments ) throws KettleException {
    prepareExecution( arguments );
    startThreads();
  }

  /**
   * Call after prepareExecution: the rows put there reach the step as its input.
   */
  public RowProducer addRowProducer( String stepname, int copynr ) {
    RowSet rowSet = new RowSet( "RowProducer", stepname );
    find( stepname ).getInputRowSets().add( rowSet );
    return new RowProducer( rowSet );
  }

  private BaseStep find( String stepname ) {
    return steps.stream().map( Combi::step ).filter( s -> s.getStepname().equals( stepname ) ).findFirst().orElse( null );
  }

  public StepInterface findRunThread( String stepname ) {
    return find( stepname );
  }

  public int getErrors() {
    return (int) steps.stream().mapToLong( combi -> combi.step().getErrors() ).sum();
  }

  public void stopAll() {
    stopped = true;
  }

  public List<ResultFile> getResultFiles() {
    return resultFiles;
  }

  public String getName() {
    return transMeta.getName();
  }

  public TransMeta getTransMeta() {
    return transMeta;
  }

  public Date getCurrentDate() {
    return currentDate;
  }
}
