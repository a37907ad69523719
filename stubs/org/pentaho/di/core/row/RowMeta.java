// Stand-in for Kettle's RowMeta.
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RowMeta implements RowMetaInterface {

  private final List<ValueMetaInterface> valueMetaList = new ArrayList<>();

  public int size() {
    return valueMetaList.size();
  }

  /**
   * An index out of range throws here, where Kettle's RowMeta gives null.
   */
  public ValueMetaInterface getValueMeta( int index ) {
    return valueMetaList.get( index );
  }

  public List<ValueMetaInterface> getValueMetaList() {
    return valueMetaList;
  }

  public int indexOfValue( String valueName ) {
    for ( int i = 0; i < valueMetaList.size(); i++ ) {
      if ( valueMetaList.get( i ).getName().equalsIgnoreCase( valueName ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Adds null and duplicate names as given, where Kettle renames a duplicate and skips null.
   */
  public void addValueMeta( ValueMetaInterface meta ) {
    valueMetaList.add( meta );
  }

  public void addRowMeta( RowMetaInterface rowMeta ) {
    valueMetaList.addAll( rowMeta.getValueMetaList() );
  }

  public String[] getFieldNames() {
    return valueMetaList.stream().map( ValueMetaInterface::getName ).toArray( String[]::new );
  }

  @Override
  public RowMeta clone() {
    RowMeta copy = new RowMeta();
    valueMetaList.forEach( v -> copy.addValueMeta( v.clone() ) );
    return copy;
  }

  public String getString( Object[] dataRow, int index ) {
    return getValueMeta( index ).getString( dataRow[index] );
  }

  public Long getInteger( Object[] dataRow, int index ) {
    return getValueMeta( index ).getInteger( dataRow[index] );
  }

  public Double getNumber( Object[] dataRow, int index ) {
    return getValueMeta( index ).getNumber( dataRow[index] );
  }

  public Date getDate( Object[] dataRow, int index ) {
    return getValueMeta( index ).getDate( dataRow[index] );
  }

  public Boolean getBoolean( Object[] dataRow, int index ) {
    return getValueMeta( index ).getBoolean( dataRow[index] );
  }
}
