/*
 * Per-run state shared across StataInput calls: the open reader, the file list and the index of
 * the next file to open, the data and meta row layouts, and the target row sets and step names.
 */
package weltevan.stata;

import org.apache.commons.vfs2.FileObject;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.fileinput.FileInputList;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StataInputData extends BaseStepData implements StepDataInterface {

  public StataReader reader = null;

  public RowMetaInterface outputRowMeta;
  public RowMetaInterface metaRowMeta;
  public int fileNr;
  public FileObject file_stata;
  public FileInputList files;

  public RowSet dataRowSet;
  public RowSet metaRowSet;
  public String dataStepname;
  public String metaStepname;

  public StataInputData() {
  }

  /**
   * A null or empty name means that output is off.
   */
  public boolean hasData() {
    return !Const.isEmpty( dataStepname );
  }

  public boolean hasMeta() {
    return !Const.isEmpty( metaStepname );
  }

}
