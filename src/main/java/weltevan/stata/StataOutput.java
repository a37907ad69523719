/*
 * Writes incoming rows to a Stata file through a StataWriter held in the step's data object, and
 * passes each row on downstream unchanged. init resolves the file name and opens the writer. On
 * its first call, processRow reads every metadata row from the info stream and writes the header.
 * The column descriptors are written once, before the first data row, or at end of input if no
 * data row arrived. After that each row is written, and at end of input the writer is finalised
 * and closed. dispose closes the writer only if that end-of-input path did not already release it.
 */
package weltevan.stata;

import java.io.IOException;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class StataOutput extends BaseStep implements StepInterface {

	private StataOutputMeta meta;
	private StataOutputData data;
	/**
	 * Set once the column descriptors have been written, so writeDescriptors runs exactly once per
	 * run, whether data rows arrive or not.
	 */
	private boolean rowRead;
	/**
	 * Kept so the end-of-input path can ask for the previous step's fields when no input row, and
	 * so no input row meta, is available.
	 */
	private final TransMeta transMeta;

	public StataOutput( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
		super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
		this.transMeta = transMeta;
	}

	/**
	 * The file is opened here rather than on the first row, so a file that cannot be opened makes
	 * init return false and the step fails before any rows flow.
	 */
	@Override
	public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {

		meta = (StataOutputMeta) smi;
		data = (StataOutputData) sdi;

		if ( super.init( smi, sdi ) ) {
			data.step = this;
			data.stataFileName = environmentSubstitute( meta.getStataFileName() );

			// Determine input step for metadata
			//
			List<StreamInterface> infoStreams = meta.getStepIOMeta().getInfoStreams();
			data.metaStepname = infoStreams.get( StataOutputMeta.META_INDEX ).getStepname();

			// We need to open the file

			try {
				openFile();
			} catch ( KettleException e ) {
				log.logError( "Error opening input file", e );
				return false;
			}

			return true;
		}
		return false;
	}

	public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {

		meta = (StataOutputMeta) smi;
		data = (StataOutputData) sdi;

		if ( first ) {

			StreamInterface infoStream = meta.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX );
			data.metaStepname = infoStream.getStepname();

			// if meta data is available, read it.
			if ( !Const.isEmpty( data.metaStepname ) ) {
				// findInputRowSet can return null, and then metadata processing is skipped; the
				// header is still written.
				data.metaRowSet = findInputRowSet( data.metaStepname );
				if ( data.metaRowSet != null ) {
					processMetadata();
				}
			} else {
				data.metaRowSet = null;
			}

			// Write out the header.
			try {
				writeHeader();
			} catch ( IOException e ) {
				throw new KettleException( "Error writing header", e );
			}

			// Cleared here so the descriptors are written lazily below, after metadata and header,
			// whatever the outcome of this block.
			rowRead = false;

			first = false;
		}

		Object[] r = getRow();

		// Check if we're at end of file (allow for meta only file).
		//
		if ( r == null ) {

			if ( !rowRead ) {
				rowRead = true;
				// No data row means getInputRowMeta is not usable, so the layout comes from the
				// fields the previous step declares; the file then has descriptors but no
				// observations.
				data.outputRowMeta = transMeta.getPrevStepFields( meta.getParentStepMeta() ); // we need data structure
				data.writer.writeDescriptors( data );

			}
			// Finalising before setOutputDone gives the writer the final lines-written count
			// before the step reports it is done.
			finaliseOutput();
			setOutputDone();
			return false;
		}

		if ( !rowRead ) {
			rowRead = true;
			// Cloned from the first row's layout, so later changes to the input meta do not alter
			// the layout the descriptors were built from.
			data.outputRowMeta = getInputRowMeta().clone();
			data.writer.writeDescriptors( data );
		}
		data.writer.writeRow( data, r );
		incrementLinesOutput();

		putRow( data.outputRowMeta, r );

		return true;
	}

	/**
	 * Nulls the writer after closing it, so closeLastFile in dispose does not close it a second
	 * time.
	 */
	private void finaliseOutput() throws KettleException {

		try {
			data.writer.finaliseOutput( getLinesWritten() );
			data.writer.close();
			data.writer = null;
		} catch ( IOException e ) {
			throw new KettleException( "Error writing number of observations", e );
		}
	}

	private void processMetadata() throws KettleException {

		// See if we can read "extra" metadata to add to the file.
		//
		Object[] infoRow = getRowFrom( data.metaRowSet );
		int infoRowCount = 0;
		data.metaRowMeta = data.metaRowSet.getRowMeta();
		// Called before the loop so a missing action, name, value or label field throws before any
		// metadata row reaches the writer.
		data.setMetaFieldMap();

		// Reads the info stream to the end, until getRowFrom returns null, so all metadata is
		// handled before the header and any data row.
		while ( infoRow != null ) {

			data.writer.processMetaRow( data, infoRow );

			infoRowCount++;

			infoRow = getRowFrom( data.metaRowSet );
		}

		logBasic( "Info rows read : " + Integer.toString( infoRowCount ) );
	}

	private void writeHeader() throws IOException {
		logDetailed( "Writing Stata file header" );

		String name = getStepname();
		String version = getTrans().getVariable( "Version", "v1" );

		// Caps the header text at 80 characters: a 100-character step name with version "v1" gives
		// 103, so the name is cut to 74 characters, then "... v1" is added, 80 in all; "Stata
		// Output" gives "Stata Output v1".
		int strLen = name.length() + version.length() + 1;
		if ( strLen > 80 ) {
			name = name.substring( 0, 80 - version.length() - 4 );
			name = name.concat( "... " ).concat( version );
		} else {
			name = name.concat( " " ).concat( version );
		}

		data.writer.writeHeader( name );
	}

	private void openFile() throws KettleException {

		try {
			data.writer = new StataWriter( log, data.stataFileName );
			data.writer.open();

			logDetailed( "Stata file '".concat( data.writer.getStata_file() ).concat( "' opened" ) );

			// Registers the output as a result file of the transformation, named after the
			// transformation and this step.
			ResultFile resultFile = new ResultFile( ResultFile.FILE_TYPE_GENERAL, KettleVFS.getFileObject( data.stataFileName ), getTransMeta()
				.getName(), getStepname() );
			resultFile.setComment( "Created by Stata Output step" );
			addResultFile( resultFile );
		} catch ( Exception e ) {
			logError( "Could not open Stata file" + data.stataFileName + " Error: " + e.getMessage() );
			throw new KettleException( e );
		}
	}

	@Override
	public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
		closeLastFile();
		super.dispose( smi, sdi );
	}

	private void closeLastFile() {
		logBasic( "Finished reading records" );
		// The writer is still non-null only when finaliseOutput did not run or failed before
		// nulling it; close errors are logged, not thrown, so dispose always reaches
		// super.dispose.
		if ( data.writer != null ) {
			try {
				data.writer.close();
			} catch ( IOException e ) {
				logError( "Error closing Stata file" + data.stataFileName + " Error: " + e.getMessage() );
			}
		}
	}
}
