// Stand-in for Kettle's DatabaseMeta: the Stata steps use no database, they only pass the type on.
package org.pentaho.di.core.database;

public class DatabaseMeta {
}
