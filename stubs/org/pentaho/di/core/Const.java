// Stand-in for Kettle's Const: the members that the Stata steps call.
package org.pentaho.di.core;

public class Const {

  public static final String CR = System.getProperty( "line.separator" );

  public static boolean isEmpty( String val ) {
    return val == null || val.length() == 0;
  }

  /**
   * @return value, or def when value is null
   */
  public static String NVL( String value, String def ) {
    return value == null ? def : value;
  }

  /**
   * @return the index of lookup in array, or -1 when it isn't there
   */
  public static int indexOfString( String lookup, String[] array ) {
    for ( int i = 0; array != null && i < array.length; i++ ) {
      if ( array[i] != null && array[i].equals( lookup ) ) {
        return i;
      }
    }
    return -1;
  }
}
