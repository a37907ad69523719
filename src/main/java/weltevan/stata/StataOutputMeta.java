/*
 * Defines the settings of the Stata output step and registers it with the platform through the
 * Step annotation. The settings are the output file name and the name of the step that supplies
 * metadata rows. They are saved to and loaded from XML and a repository under the keys in Tag. The
 * metadata origin lives as the subject of a single info stream in a lazily built StepIOMeta, which
 * clone, readData, readRep and searchInfoAndTargetSteps keep consistent. check validates the file
 * name and, when an info layout is given, the four required metadata fields; getMetaFields
 * describes that same layout for the metadata input.
 */
package weltevan.stata;

import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.resource.ResourceDefinition;
import org.pentaho.di.resource.ResourceNamingInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepIOMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.Stream;
import org.pentaho.di.trans.step.errorhandling.StreamIcon;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "StataOutput", image = "weltevan/stata/stataOut.png",

name = "Stata Output",

description = "Write Stata files",

categoryDescription = "Output"

)
public class StataOutputMeta extends BaseStepMeta implements StepMetaInterface {

	// Our ONLY metadata input stream index.
	//
	public final static int META_INDEX = 0;

	// Metadata input field names
	//
	public static final String FLD_ACTION = "action";
	/**
	 * These names must match fields of the metadata input exactly; StataOutputData.setMetaFieldMap
	 * and check look them up by these strings.
	 */
	public static final String FLD_NAME = "name";
	public static final String FLD_VALUE = "value";
	public static final String FLD_LABEL = "label";

	private String stataFileName;
	/**
	 * Built on first use by getStepIOMeta and nulled in clone so each copy builds its own; always
	 * read through getStepIOMeta, never directly.
	 */
	private StepIOMeta ioMeta;

	public StataOutputMeta() {
		super();
	}

	public String getStataFileName() {
		return stataFileName;
	}

	public void setStataFileName( String stataFileName ) {
		this.stataFileName = stataFileName;
	}

	/**
	 * Each step copy gets a new StataOutput; the runtime state lives in the object from
	 * getStepData.
	 */
	public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
		return new StataOutput( stepMeta, stepDataInterface, copyNr, transMeta, trans );
	}

	public StepDataInterface getStepData() {
		return new StataOutputData();
	}

	public String getDialogClassName() {
		return StataOutputDialog.class.getName();
	}

	/**
	 * Always adds one remark for the file name; the metadata field check runs only when an info
	 * layout is passed in.
	 */
	public void check( List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
		VariableSpace space, Repository repository, IMetaStore metaStore ) {

		CheckResult cr;

		if ( Const.isEmpty( stataFileName ) ) {
			cr = new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "Output filename not specified", stepMeta );
			remarks.add( cr );
		} else {
			cr = new CheckResult( CheckResultInterface.TYPE_RESULT_OK, "Output filename specified", stepMeta );
			remarks.add( cr );
		}

		// At runtime when info was provided
		//
		if ( info != null ) {

			String error_message = "";
			boolean error_found = false;
			int idx;

			// Every missing field is collected before reporting, so one error remark lists them
			// all: an info layout with only action and name yields one error naming value and
			// label.
			idx = info.indexOfValue( FLD_ACTION );
			if ( idx < 0 ) {
				error_message += "\t\t " + FLD_ACTION + Const.CR;
				error_found = true;
			}

			idx = info.indexOfValue( FLD_NAME );
			if ( idx < 0 ) {
				error_message += "\t\t " + FLD_NAME + Const.CR;
				error_found = true;
			}

			idx = info.indexOfValue( FLD_VALUE );
			if ( idx < 0 ) {
				error_message += "\t\t " + FLD_VALUE + Const.CR;
				error_found = true;
			}

			idx = info.indexOfValue( FLD_LABEL );
			if ( idx < 0 ) {
				error_message += "\t\t " + FLD_LABEL + Const.CR;
				error_found = true;
			}

			if ( error_found ) {
				error_message = "Required meta data fields not found" + Const.CR + Const.CR + error_message;
				cr = new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, error_message, stepMeta );
				remarks.add( cr );
			} else {
				cr = new CheckResult( CheckResultInterface.TYPE_RESULT_OK, "Required meta data fields found", stepMeta );
				remarks.add( cr );
			}
		}
	}

	public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
		readData( stepnode );
	}

	private void readData( Node stepnode ) {

		// The metadata origin is stored only as the stream subject, a step name;
		// searchInfoAndTargetSteps later resolves it to a StepMeta.
		stataFileName = XMLHandler.getTagValue( stepnode, Tag.file_name.name() );

		String metaFromStepname = XMLHandler.getTagValue( stepnode, Tag.meta_origin.name() );
		// getStepIOMeta builds the stream list if needed, so index META_INDEX exists even on a
		// freshly constructed meta.
		StreamInterface infoStream = getStepIOMeta().getInfoStreams().get( META_INDEX );
		infoStream.setSubject( metaFromStepname );
	}

	public String getXML() throws KettleException {

		StringBuilder xml = new StringBuilder();

		xml.append( XMLHandler.addTagValue( Tag.file_name.name(), stataFileName ) );

		StreamInterface infoStream = getStepIOMeta().getInfoStreams().get( META_INDEX );
		// Writes an empty tag value when there is no info stream.
		xml.append( XMLHandler.addTagValue( Tag.meta_origin.name(), infoStream != null ? infoStream.getStepname() : "" ) );

		return xml.toString();
	}

	public void readRep( Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases ) throws KettleException {
		try {
			stataFileName = rep.getStepAttributeString( id_step, Tag.file_name.name() );

			StreamInterface infoStream = getStepIOMeta().getInfoStreams().get( META_INDEX );
			// Mirrors readData: the origin is restored as the stream subject, to be resolved to a
			// StepMeta afterwards.
			infoStream.setSubject( rep.getStepAttributeString( id_step, Tag.meta_origin.name() ) );

		} catch ( KettleException e ) {
			throw new KettleException( "Unexpected error reading metaData from repository", e );
		}
	}

	public void saveRep( Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step ) throws KettleException {
		try {

			rep.saveStepAttribute( id_transformation, id_step, Tag.file_name.name(), stataFileName );

			StreamInterface infoStream = getStepIOMeta().getInfoStreams().get( META_INDEX );
			// Stored under the same Tag name as in XML, so both forms hold the same two
			// attributes.
			rep.saveStepAttribute( id_transformation, id_step, Tag.meta_origin.name(), infoStream != null ? infoStream.getStepname() : "" );

		} catch ( KettleException e ) {
			throw new KettleException( "Unable to save step info to repository " + id_step, e );
		}
	}

	@Override
	public Object clone() {
		StataOutputMeta retval = (StataOutputMeta) super.clone();
		// The copy gets an info stream of its own, from the same step, so that changing the origin
		// of one step leaves the other's alone.
		retval.ioMeta = null;
		StreamInterface infoStream = getStepIOMeta().getInfoStreams().get( META_INDEX );
		// Since retval.ioMeta is null, this call builds a fresh StepIOMeta for the copy, whose
		// empty info stream is then filled from this step's stream.
		StreamInterface copy = retval.getStepIOMeta().getInfoStreams().get( META_INDEX );
		copy.setSubject( infoStream.getSubject() );
		copy.setStepMeta( infoStream.getStepMeta() );
		return retval;
	}

	public void setDefault() {
		// Only the file name gets a default; the metadata origin stays unset until chosen.
		stataFileName = "file.dta";
	}

	@Override
	public StepIOMetaInterface getStepIOMeta() {
		// The flags make the main input required, not optional and not dynamic; the single info
		// stream added below is at META_INDEX, which every access here assumes.
		if ( ioMeta == null ) {
			ioMeta = new StepIOMeta(
				true, // Input acceptor
				true, // Output producer
				false, // Input optional
				false, // Sorted data required
				false, // Input dynamic
				false // Output dynamic
				);

			// Add an extra INFO stream ...
			//
			ioMeta.addStream( new Stream( StreamInterface.StreamType.INFO, null, "Meta Data", StreamIcon.INFO, null ) );
		}
		return ioMeta;
	}

	/**
	 * Left empty so the info stream and its subject built in getStepIOMeta are kept.
	 */
	@Override
	public void resetStepIoMeta() {
		// Don't reset!
	}

	@Override
	public void searchInfoAndTargetSteps( List<StepMeta> steps ) {
		for ( StreamInterface stream : getStepIOMeta().getInfoStreams() ) {
			// Turns each stored step-name subject into the matching StepMeta from the given list
			// of steps.
			stream.setStepMeta( StepMeta.findStep( steps, (String) stream.getSubject() ) );
		}
	}

	@Override
	public void handleStreamSelection( StreamInterface stream ) {
	}

	/**
	 * Return true here. We want to wait for the metadata step to complete before processing any data rows.
	 */
	@Override
	public boolean excludeFromRowLayoutVerification() {
		return true;
	}

	/**
	 * Leaves the row layout unchanged, which matches processRow passing each input row on as it
	 * came.
	 */
	@Override
	public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore )
		throws KettleStepException {
		// no fields added.
	}

	/**
	 * @return the metadata input fields that this step needs.
	 */
	public RowMetaInterface getMetaFields() throws KettlePluginException {
		// Same layout with an empty origin step name.
		return getMetaFields( "" );
	}

	/**
	 * Field order matches the FLD constants and setMetaFieldMap: action string of length 3, name
	 * of 32, integer value with no set length, label of 80; the three strings are trimmed on both
	 * sides.
	 */
	public RowMetaInterface getMetaFields( String name ) throws KettlePluginException {

		RowMetaInterface rowMeta = new RowMeta();
		ValueMetaInterface value;

		value = ValueMetaFactory.createValueMeta( FLD_ACTION, ValueMetaInterface.TYPE_STRING );
		value.setLength( 3 );
		value.setComments( "Meta type (var=Variable label, def=Value label definition, val=Variable value label, lab=Dataset label)" );
		value.setOrigin( name );
		value.setTrimType( ValueMetaInterface.TRIM_TYPE_BOTH );
		rowMeta.addValueMeta( value );

		value = ValueMetaFactory.createValueMeta( FLD_NAME, ValueMetaInterface.TYPE_STRING );
		value.setLength( 32 );
		value.setComments( "Variable or label name" );
		value.setOrigin( name );
		value.setTrimType( ValueMetaInterface.TRIM_TYPE_BOTH );
		rowMeta.addValueMeta( value );

		value = ValueMetaFactory.createValueMeta( FLD_VALUE, ValueMetaInterface.TYPE_INTEGER );
		value.setLength( -1 );
		value.setComments( "Value label value" );
		value.setOrigin( name );
		rowMeta.addValueMeta( value );

		value = ValueMetaFactory.createValueMeta( FLD_LABEL, ValueMetaInterface.TYPE_STRING );
		value.setLength( 80 );
		value.setComments( "Label string" );
		value.setOrigin( name );
		value.setTrimType( ValueMetaInterface.TRIM_TYPE_BOTH );
		rowMeta.addValueMeta( value );

		return rowMeta;
	}

	/**
	 * When the resolved file exists, stataFileName is replaced by the name from the naming
	 * interface and returned; otherwise null is returned and the name is left alone. File-system
	 * errors are wrapped in a KettleException.
	 */
	@Override
	public String exportResources( VariableSpace space, Map<String, ResourceDefinition> definitions, ResourceNamingInterface resourceNamingInterface, Repository repository, IMetaStore metaStore )
		throws KettleException {
		try {
			// The object that we're modifying here is a copy of the original!
			// So let's change the filename from relative to absolute by grabbing the file object...
			//
			FileObject fileObject = KettleVFS.getFileObject( space.environmentSubstitute( stataFileName ), space );

			// If the file doesn't exist, forget about this effort too!
			//
			if ( fileObject.exists() ) {
				// Convert it to a relative URI
				//
				stataFileName = resourceNamingInterface.nameResource( fileObject, space, true );
				return stataFileName;
			}
		} catch ( FileSystemException | KettleFileException e ) {
			throw new KettleException( e );
		}
		return null;
	}

	/**
	 * Constant names are used as XML tag names and repository attribute keys, so renaming one
	 * breaks reading of steps saved earlier.
	 */
	public static enum Tag {

		file_name, meta_origin,

	}
}
