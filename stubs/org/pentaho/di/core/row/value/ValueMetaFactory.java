// Stand-in for Kettle's ValueMetaFactory.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaFactory {

  public static ValueMetaInterface createValueMeta( String name, int type ) throws KettlePluginException {
    // Always returns a plain ValueMetaBase and never throws, where Kettle picks the plugin class
    // for the type.
    return new ValueMetaBase( name, type );
  }
}
