// Stand-in for Kettle's ResourceNamingInterface: names a file for an export.
package org.pentaho.di.resource;

import org.apache.commons.vfs2.FileObject;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.variables.VariableSpace;

public interface ResourceNamingInterface {

  String nameResource( FileObject fileObject, VariableSpace space, boolean includeFileName ) throws KettleFileException;
}
