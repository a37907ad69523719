// Stand-in for Kettle's ValueMetaInterface: a field's name, type and layout, with Kettle's type
// codes.
package org.pentaho.di.core.row;

import java.util.Date;

public interface ValueMetaInterface extends Cloneable {

  /**
   * Kettle also declares codes for none, big number, serializable and binary, which are left out
   * here.
   */
  int TYPE_NUMBER = 1;
  int TYPE_STRING = 2;
  int TYPE_DATE = 3;
  int TYPE_BOOLEAN = 4;
  int TYPE_INTEGER = 5;
  int TYPE_TIMESTAMP = 9;

  int TRIM_TYPE_BOTH = 3;

  String getName();

  int getType();

  String getTypeDesc();

  int getLength();

  void setLength( int length );

  String getComments();

  void setComments( String comments );

  String getOrigin();

  void setOrigin( String origin );

  void setTrimType( int trimType );

  ValueMetaInterface clone();

  String getString( Object object );

  Long getInteger( Object object );

  Double getNumber( Object object );

  Date getDate( Object object );

  Boolean getBoolean( Object object );
}
