// Stand-in for Kettle's RowMetaInterface: the layout of a row.
package org.pentaho.di.core.row;

import java.util.Date;
import java.util.List;

public interface RowMetaInterface extends Cloneable {

  int size();

  ValueMetaInterface getValueMeta( int index );

  List<ValueMetaInterface> getValueMetaList();

  /**
   * @return the index of the field with that name, or -1
   */
  int indexOfValue( String valueName );

  void addValueMeta( ValueMetaInterface meta );

  void addRowMeta( RowMetaInterface rowMeta );

  String[] getFieldNames();

  RowMetaInterface clone();

  String getString( Object[] dataRow, int index );

  Long getInteger( Object[] dataRow, int index );

  Double getNumber( Object[] dataRow, int index );

  Date getDate( Object[] dataRow, int index );

  Boolean getBoolean( Object[] dataRow, int index );
}
