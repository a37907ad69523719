// Stand-in for Kettle's RowProducer: hands rows from the caller to a step.
package org.pentaho.di.trans;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.row.RowMetaInterface;

public class RowProducer {

  private final RowSet rowSet;

  public RowProducer( RowSet rowSet ) {
    this.rowSet = rowSet;
  }

  public void putRow( RowMetaInterface rowMeta, Object[] row ) {
    rowSet.putRow( rowMeta, row );
  }
}
