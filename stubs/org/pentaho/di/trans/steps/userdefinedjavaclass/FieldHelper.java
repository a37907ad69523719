// Stand-in for Kettle's FieldHelper: reads one field of a row by its name.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import org.pentaho.di.core.row.RowMetaInterface;

public class FieldHelper {

  private final RowMetaInterface rowMeta;
  private final int index;

  public FieldHelper( RowMetaInterface rowMeta, String fieldName ) {
    this.rowMeta = rowMeta;
    this.index = rowMeta.indexOfValue( fieldName );
  }

  public String getString( Object[] dataRow ) {
    return rowMeta.getString( dataRow, index );
  }

  public Long getInteger( Object[] dataRow ) {
    return rowMeta.getInteger( dataRow, index );
  }
}
