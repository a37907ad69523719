// Stand-in for Kettle's RowDataUtil.
package org.pentaho.di.core.row;

public class RowDataUtil {

  public static Object[] allocateRowData( int size ) {
    return new Object[size];
  }
}
