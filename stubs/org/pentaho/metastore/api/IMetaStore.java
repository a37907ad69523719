// Stand-in for the metastore API's IMetaStore: the Stata steps keep nothing there, they only pass
// it on.
package org.pentaho.metastore.api;

public interface IMetaStore {
}
