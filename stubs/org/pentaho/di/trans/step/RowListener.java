// Stand-in for Kettle's RowListener: told of each row that a step writes.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;

public interface RowListener {

  void rowWrittenEvent( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException;
}
