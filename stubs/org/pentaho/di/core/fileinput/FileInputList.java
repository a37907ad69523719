// Stand-in for Kettle's FileInputList: the files that a list of names, folders and masks gives.
package org.pentaho.di.core.fileinput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.vfs.KettleVFS;

public class FileInputList {

  private final List<FileObject> files = new ArrayList<>();

  /**
   * A file name gives that file and a folder gives its files sorted by name, those that match
   * fileMask and not excludeFileMask (regular expressions; null matches all). A name that matches
   * nothing adds nothing. fileRequired is not checked.
   */
  public static FileInputList createFileList( VariableSpace space, String[] fileName, String[] fileMask, String[] excludeFileMask,
      String[] fileRequired ) {
    FileInputList list = new FileInputList();
    for ( int i = 0; i < fileName.length; i++ ) {
      String name = space.environmentSubstitute( fileName[i] );
      String mask = space.environmentSubstitute( fileMask[i] );
      String exclude = space.environmentSubstitute( excludeFileMask[i] );
      try {
        FileObject file = Const.isEmpty( name ) ? null : KettleVFS.getFileObject( name );
        if ( file == null || !file.exists() ) {
          continue;
        }
        if ( !file.isFolder() ) {
          list.files.add( file );
          continue;
        }
        FileObject[] children = file.getChildren();
        Arrays.sort( children, Comparator.comparing( ( FileObject f ) -> f.getName().getBaseName() ) );
        for ( FileObject child : children ) {
          String base = child.getName().getBaseName();
          if ( child.isFile() && ( mask == null || base.matches( mask ) ) && ( exclude == null || !base.matches( exclude ) ) ) {
            list.files.add( child );
          }
        }
      } catch ( KettleFileException | FileSystemException e ) {
        // a name that can't be resolved gives no file
      }
    }
    return list;
  }

  public static String[] createFilePathList( VariableSpace space, String[] fileName, String[] fileMask, String[] excludeFileMask,
      String[] fileRequired ) {
    List<FileObject> files = createFileList( space, fileName, fileMask, excludeFileMask, fileRequired ).getFiles();
    return files.stream().map( f -> f.getName().getPath() ).toArray( String[]::new );
  }

  public List<FileObject> getFiles() {
    return files;
  }

  public int nrOfFiles() {
    return files.size();
  }

  public FileObject getFile( int i ) {
    return files.get( i );
  }
}
