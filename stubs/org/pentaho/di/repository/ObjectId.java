// Stand-in for Kettle's ObjectId: the id of an object in a repository.
package org.pentaho.di.repository;

public interface ObjectId {

  String getId();
}
