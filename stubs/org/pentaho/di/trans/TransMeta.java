// Stand-in for Kettle's TransMeta: the steps and hops of a transformation.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.step.StepMeta;

public class TransMeta extends Variables {

  private String name;
  private final List<StepMeta> steps = new ArrayList<>();
  private final List<TransHopMeta> hops = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public void addStep( StepMeta stepMeta ) {
    steps.add( stepMeta );
  }

  public void addTransHop( TransHopMeta hop ) {
    hops.add( hop );
  }

  public List<StepMeta> getSteps() {
    return steps;
  }

  public List<TransHopMeta> getTransHops() {
    return hops;
  }

  public StepMeta findStep( String name ) {
    return StepMeta.findStep( steps, name );
  }

  public List<StepMeta> findPreviousSteps( StepMeta stepMeta ) {
    // Every hop counts here; Kettle's TransMeta passes over disabled hops, and this stub's hops
    // have no way to be disabled.
    return hops.stream().filter( h -> h.getToStep() == stepMeta ).map( TransHopMeta::getFromStep ).collect( Collectors.toList() );
  }

  public List<StepMeta> findNextSteps( StepMeta stepMeta ) {
    return hops.stream().filter( h -> h.getFromStep() == stepMeta ).map( TransHopMeta::getToStep ).collect( Collectors.toList() );
  }

  public String[] getPrevStepNames( StepMeta stepMeta ) {
    return findPreviousSteps( stepMeta ).stream().map( StepMeta::getName ).toArray( String[]::new );
  }

  public String[] getNextStepNames( StepMeta stepMeta ) {
    return findNextSteps( stepMeta ).stream().map( StepMeta::getName ).toArray( String[]::new );
  }

  /**
   * @return the fields that the first previous step, not counting info steps, sends to stepMeta,
   *         as each step on the way lays them out in getFields
   */
  public RowMetaInterface getPrevStepFields( StepMeta stepMeta ) throws KettleStepException {
    String[] infoSteps = stepMeta.getStepMetaInterface().getStepIOMeta().getInfoStepnames();
    for ( StepMeta prev : findPreviousSteps( stepMeta ) ) {
      if ( Const.indexOfString( prev.getName(), infoSteps ) < 0 ) {
        RowMetaInterface row = getPrevStepFields( prev );
        // Info is passed as null, so a getFields that reads its info rows sees none here; Kettle
        // hands it the info steps' fields.
        prev.getStepMetaInterface().getFields( row, prev.getName(), null, stepMeta, this, null, null );
        return row;
      }
    }
    return new RowMeta();
  }
}
