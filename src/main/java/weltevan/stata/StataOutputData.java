/*
 * Holds the per-run state of the step: the writer, the resolved file name, the row layouts of the
 * data and metadata inputs, and the metadata step name. It also maps the four required metadata
 * fields to their positions in the metadata row, failing when one is absent, so the writer can
 * read them by position.
 */
package weltevan.stata;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StataOutputData extends BaseStepData implements StepDataInterface {

	/**
	 * Created in openFile and set to null once output is finalised; a null here means there is
	 * nothing left to close.
	 */
	public StataWriter writer;
	public String stataFileName;
	public RowMetaInterface outputRowMeta;
	public RowMetaInterface metaRowMeta;
	public RowSet dataRowSet;
	public RowSet metaRowSet;
	public String dataStepname;
	public String metaStepname;
	public int[] metaFieldMap;
	public BaseStep step;

	public StataOutputData() {
		super();
		writer = null;
	}

	/**
	 * True only when a metadata origin step name is set, whether or not a row set for it was
	 * found.
	 */
	public boolean hasMeta() {
		return !Const.isEmpty( metaStepname );
	}

	/**
	 * Requires metaRowMeta to be set first; processMetadata assigns it from the metadata row set
	 * just before this call.
	 */
	public void setMetaFieldMap() throws KettleException {

		if ( metaRowMeta == null ) {
			throw new KettleException( "Meta data input row information not available" );
		}

		// Positions are stored in a fixed order: 0 action, 1 name, 2 value, 3 label; the error
		// message below uses the same order to name the missing field.
		metaFieldMap = new int[4];
		metaFieldMap[0] = metaRowMeta.indexOfValue( StataOutputMeta.FLD_ACTION );
		metaFieldMap[1] = metaRowMeta.indexOfValue( StataOutputMeta.FLD_NAME );
		metaFieldMap[2] = metaRowMeta.indexOfValue( StataOutputMeta.FLD_VALUE );
		metaFieldMap[3] = metaRowMeta.indexOfValue( StataOutputMeta.FLD_LABEL );

		for ( int i = 0; i < metaFieldMap.length; i++ ) {
			if ( metaFieldMap[i] < 0 ) {
				throw new KettleException( "Meta data input field "
					+ ( i == 0 ? StataOutputMeta.FLD_ACTION : i == 1 ? StataOutputMeta.FLD_NAME : i == 2 ? StataOutputMeta.FLD_VALUE
						: StataOutputMeta.FLD_LABEL ) + " not found" );
			}
		}
	}
}
