/*
 * Reads one or more Stata files, sending their records to a data target step and their label
 * information to a meta data target step. init takes the file list and target names from
 * StataInputMeta. Each processRow call then passes on one record, with openNextFile moving through
 * the files in list order as each runs dry. Dataset, variable and value labels are sent on the
 * first call, and the rows from getLabelRow after the last record. StataInputData keeps the
 * reader, file position and row sets between calls, and dispose closes the reader still open.
 */
package weltevan.stata;

import java.io.IOException;
import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class StataInput extends BaseStep implements StepInterface {
  private StataInputMeta meta;
  private StataInputData data;

  public StataInput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
    super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

  /**
   * Fails when the configured name matches no file. The target names are cached so hasData and
   * hasMeta can later tell which outputs are wanted.
   */
  @Override
  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
    meta = (StataInputMeta) smi;
    data = (StataInputData) sdi;
    if (super.init(smi, sdi)) {
      data.files = meta.getTextFileList(this);
      data.fileNr = 0;
      if (data.files.nrOfFiles() == 0) {
        logError("No input file specified");
        return false;
      }
      try {
        data.metaRowMeta = meta.getMetaFields();
        List<StreamInterface> targetStreams = meta.getStepIOMeta().getTargetStreams();
        data.dataStepname = targetStreams.get( StataInputMeta.DATA_INDEX ).getStepname();
        data.metaStepname = targetStreams.get( StataInputMeta.META_INDEX ).getStepname();
        data.metaRowMeta = meta.getMetaFields();
        return true;
      } catch (KettlePluginException e) {
        log.logError("Unable to initialise : " + e.toString());
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns true while records remain; before returning false it has sent the closing meta rows
   * and marked output done.
   */
  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
    meta = (StataInputMeta) smi;
    data = (StataInputData) sdi;
    Object[] row;
    if (first) {
      first = false;
      // Opened before meta part 1, whose labels come from this first file's reader; later files
      // add no part 1 rows.
      openNextFile();
      List<StreamInterface> targetStreams = meta.getStepIOMeta().getTargetStreams();

      // cache the position of the RowSet for the output.
      //
      if (!Const.isEmpty(targetStreams.get( StataInputMeta.DATA_INDEX ).getStepname())) {
        // A named target with no row set from this step copy stops the step; an unnamed one leaves
        // the row set null.
        data.dataRowSet = findOutputRowSet(getStepname(), getCopy(), targetStreams.get( StataInputMeta.DATA_INDEX ).getStepname(), 0);
        if (data.dataRowSet == null) {
          throw new KettleException("Data target step invalid: " + targetStreams.get( StataInputMeta.DATA_INDEX ).getStepname());
        }
      } else {
        data.dataRowSet = null;
      }
      if (!Const.isEmpty(targetStreams.get( StataInputMeta.META_INDEX ).getStepname())) {
        data.metaRowSet = findOutputRowSet(getStepname(), getCopy(), targetStreams.get( StataInputMeta.META_INDEX ).getStepname(), 0);
        if (data.metaRowSet == null) {
          throw new KettleException("Meta data target step invalid: " + targetStreams.get( StataInputMeta.META_INDEX ).getStepname());
        }
      } else {
        data.metaRowSet = null;
      }

      if (data.hasMeta()) {
        writeMetaDataPart1();
      }
    }

    // 1) output stata data
    // get row
    row = data.reader.getRow(RowDataUtil.allocateRowData(data.outputRowMeta.size()));

    // A file that yields no record is closed and the next one opened, so empty files are skipped;
    // the row buffer is sized from the new file's fields.
    while (row == null && data.fileNr < data.files.nrOfFiles()) {
      openNextFile();
      row = data.reader.getRow(RowDataUtil.allocateRowData(data.outputRowMeta.size()));
    }

    // Every file is exhausted here; part 2 reads from the last file's reader, which is still open.
    if (row == null) {
      // 2) output meta data
      if (data.hasMeta()) {
        writeMetaDataPart2();
      }

      setOutputDone();
      return false;
    }

    incrementLinesInput();

    // Records are counted even when there is no data target.
    if (data.hasData()) {
      if(data.dataRowSet!=null) {
        putRowTo(data.outputRowMeta,row, data.dataRowSet);
      }
    }
    if (checkFeedback(getLinesInput())) {
      logBasic("Line Nr: " + getLinesInput());
    }
    return true;
  }

  /**
   * Sends each row getLabelRow returns until it returns null; errors are only logged, so the step
   * still ends normally.
   */
  private void writeMetaDataPart2() {
    try {
      Object[] row;
      row = data.reader.getLabelRow(RowDataUtil.allocateRowData(data.metaRowMeta.size()));
      while (row != null) {
        putRowTo(data.metaRowMeta,row, data.metaRowSet);
        row = data.reader.getLabelRow(RowDataUtil.allocateRowData(data.metaRowMeta.size()));
      }
    } catch (IOException | KettleStepException e) {
      log.logError("Error writing meta data part 2", e);
    }
  }

  /**
   * Sends the dataset label row, then one pass over all variables for variable labels and another
   * for value labels. Each row is a new row passed through dataLabelRecord first, null results are
   * skipped and errors are only logged.
   */
  private void writeMetaDataPart1() {
    // meta data
    try {
      Object[] row;
      row = data.reader.dataLabelRecord(RowDataUtil.allocateRowData(data.metaRowMeta.size()));
      if (row != null) {
        putRowTo(data.metaRowMeta,row, data.metaRowSet);
      }

      // variable labels
      for (int i = 0; i < data.reader.getNvar(); i++) {
        row = data.reader.dataLabelRecord(RowDataUtil.allocateRowData(data.metaRowMeta.size()));
        row = data.reader.variableLabelRecord(row, i);
        if (row != null) {
          putRowTo(data.metaRowMeta,row, data.metaRowSet);
        }
      }

      // variable value labels
      for (int i = 0; i < data.reader.getNvar(); i++) {
        row = data.reader.dataLabelRecord(RowDataUtil.allocateRowData(data.metaRowMeta.size()));
        row = data.reader.variableValueLabelRecord(row, i);
        if (row != null) {
          putRowTo(data.metaRowMeta,row, data.metaRowSet);
        }
      }

    } catch (KettleException e) {
      log.logError("Error writing meta data part 1", e);
    }
  }

  /**
   * Closes the previous reader, takes the file at fileNr and advances it, and replaces
   * outputRowMeta with the new file's fields, so files may differ in layout. Each file is also
   * added as a result file with its data label as comment.
   */
  private void openNextFile() throws KettleException {
    log.logBasic("Opening next file...");

    if (data.reader != null) {
      logBasic("Finished Reading Records");
      try {
        data.reader.close();
      } catch (IOException e) {
        throw new KettleException("Error closing Stata file reader: " + e.getMessage());
      }
    }

    data.file_stata = data.files.getFile(data.fileNr);
    data.fileNr++;

    try {
      data.reader = new StataReader(log,  KettleVFS.getInputStream(data.file_stata));
      data.reader.setStata_file(data.file_stata.getName().getURI());
      data.reader.open();
      log.logDetailed("Stata file '" + data.reader.getStata_file() + "' opened");

      data.outputRowMeta = data.reader.getFields();

      ResultFile resultFile = new ResultFile(ResultFile.FILE_TYPE_GENERAL, data.file_stata, getTransMeta().getName(), getStepname());
      resultFile.setComment(data.reader.getData_label());
      addResultFile(resultFile);
    } catch (FileSystemException | KettleException e) {
      logError("Could not open Stata file" + data.file_stata + " Error: " + e.getMessage());
      throw new KettleException(e);
    }
  } 


  /**
   * The reader is null when no file was ever opened.
   */
  @Override
  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
    closeLastFile();
    super.dispose(smi, sdi);
  }

  private void closeLastFile() {
    logBasic("Finished reading records");
    if (data.reader != null) {
      try {
        data.reader.close();
      } catch (IOException e) {
        logError("Error closing Stata file" + data.file_stata + " Error: " + e.getMessage());
      }
    }
  }
}

//CHECKSTYLE:Indentation:OFF
