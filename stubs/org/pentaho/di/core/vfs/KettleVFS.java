// Stand-in for Kettle's KettleVFS, over Apache Commons VFS.
package org.pentaho.di.core.vfs;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.variables.VariableSpace;

public class KettleVFS {

  public static FileObject getFileObject( String vfsFilename ) throws KettleFileException {
    try {
      FileSystemManager manager = VFS.getManager();
      // A name without a scheme is a local path, relative to the working folder.
      return vfsFilename.contains( "://" ) ? manager.resolveFile( vfsFilename ) : manager.toFileObject( new File( vfsFilename ) );
    } catch ( FileSystemException e ) {
      throw new KettleFileException( e );
    }
  }

  public static FileObject getFileObject( String vfsFilename, VariableSpace space ) throws KettleFileException {
    return getFileObject( space.environmentSubstitute( vfsFilename ) );
  }

  public static InputStream getInputStream( FileObject fileObject ) throws FileSystemException {
    return fileObject.getContent().getInputStream();
  }
}
