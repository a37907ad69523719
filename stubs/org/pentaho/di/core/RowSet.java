// Stand-in for Kettle's RowSet: the rows that one step sends to another, held in memory.
package org.pentaho.di.core;

import java.util.ArrayDeque;
import java.util.Queue;

import org.pentaho.di.core.row.RowMetaInterface;

public class RowSet {

  private final String originStepName;
  private final String destinationStepName;
  private final Queue<Object[]> rows = new ArrayDeque<>();
  private RowMetaInterface rowMeta;

  public RowSet( String originStepName, String destinationStepName ) {
    this.originStepName = originStepName;
    this.destinationStepName = destinationStepName;
  }

  public boolean putRow( RowMetaInterface rowMeta, Object[] row ) {
    this.rowMeta = rowMeta;
    return rows.add( row );
  }

  /**
   * @return the next row, or null when none is waiting
   */
  public Object[] getRow() {
    return rows.poll();
  }

  public RowMetaInterface getRowMeta() {
    return rowMeta;
  }

  public String getOriginStepName() {
    return originStepName;
  }

  public String getDestinationStepName() {
    return destinationStepName;
  }
}
