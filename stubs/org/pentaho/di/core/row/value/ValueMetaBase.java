// Stand-in for Kettle's ValueMetaBase: a field of any type, giving its value in the type asked for.
package org.pentaho.di.core.row.value;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaBase implements ValueMetaInterface {

  private static final String[] TYPE_DESCS =
    { "None", "Number", "String", "Date", "Boolean", "Integer", "BigNumber", "Serializable", "Binary", "Timestamp" };

  private final String name;
  private final int type;
  private int length = -1;
  private String comments;
  private String origin;

  public ValueMetaBase( String name, int type ) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public String getTypeDesc() {
    return type >= 0 && type < TYPE_DESCS.length ? TYPE_DESCS[type] : "Unknown";
  }

  public int getLength() {
    return length;
  }

  public void setLength( int length ) {
    this.length = length;
  }

  public String getComments() {
    return comments;
  }

  public void setComments( String comments ) {
    this.comments = comments;
  }

  public String getOrigin() {
    return origin;
  }

  public void setOrigin( String origin ) {
    this.origin = origin;
  }

  /**
   * Trimming applies where text is read into a field, which the stand-in host never does.
   */
  public void setTrimType( int trimType ) {
  }

  @Override
  public ValueMetaBase clone() {
    try {
      return (ValueMetaBase) super.clone();
    } catch ( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }

  public String getString( Object object ) {
    if ( object instanceof Date ) {
      return new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS" ).format( (Date) object );
    }
    return object == null ? null : object.toString();
  }

  /**
   * This stub ignores the field's type and conversion mask, which Kettle converts by, and goes by
   * the value's class instead: a Double 2.5 gives 3, and a String is parsed by Long.valueOf.
   */
  public Long getInteger( Object object ) {
    if ( object instanceof Long ) {
      return (Long) object;
    }
    if ( object instanceof Number ) {
      return Math.round( ( (Number) object ).doubleValue() );
    }
    return object == null ? null : Long.valueOf( object.toString().trim() );
  }

  public Double getNumber( Object object ) {
    if ( object instanceof Number ) {
      return ( (Number) object ).doubleValue();
    }
    return object == null ? null : Double.valueOf( object.toString().trim() );
  }

  /**
   * This method and getBoolean are bare casts here, so a String throws ClassCastException where
   * Kettle would parse it.
   */
  public Date getDate( Object object ) {
    return (Date) object;
  }

  public Boolean getBoolean( Object object ) {
    return (Boolean) object;
  }
}
