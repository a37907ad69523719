/*
 * Holds and persists the configuration of the Stata input step: a file name and two target
 * streams, one for data rows and one for meta data rows. The settings travel through XML
 * (getXML/readData) and the repository (saveRep/readRep) under the Tag names. Target step names
 * are stored as stream subjects and turned into steps by searchInfoAndTargetSteps. getFields tells
 * the engine what the next step receives by checking which target it is: the fixed four-field
 * layout from getMetaFields for the meta target, or the header of the first input file otherwise.
 * getStep and getStepData create the running step and its state.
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
import org.pentaho.di.core.fileinput.FileInputList;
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

/**
 * Registers the class as a step plugin under the id StataInput in the Input category.
 */
@Step(id = "StataInput", image = "weltevan/stata/stataIn.png", name = "Stata Input", description = "Read Stata files", categoryDescription = "Input")
public class StataInputMeta extends BaseStepMeta implements StepMetaInterface {

  /**
   * Positions in the target stream list, matching the order getStepIOMeta adds them: Data first,
   * Meta Data second. Every stream access here and in StataInput depends on this pairing.
   */
  public static final int DATA_INDEX = 0;
  public static final int META_INDEX = 1;

  /**
   * Constants
   */
  public  enum Tag { file_name, meta_destination, data_destination };

  /**
   * May hold variables; they are resolved when the file list is built or resources are exported.
   */
  private String stataFileName;
  /**
   * Built lazily by getStepIOMeta and kept for the life of this object, so targets set on its
   * streams persist.
   */
  private StepIOMeta ioMeta;

  /**
   * Sets the name of the Stata file to be read.
   * 
   * @param stataFileName The name of the Stata file to be read
   */
  public void setStataFileName( String stataFileName ) {
    this.stataFileName = stataFileName;
  }

  public String getStataFileName() {
    return stataFileName;
  }


  @Override
  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
      Trans trans ) {
    return new StataInput(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

  public StepDataInterface getStepData() {
    return new StataInputData();
  }

  @Override
  public String getDialogClassName() {
    return StataInputDialog.class.getName();
  }

  /**
   * Reports an error when no file name is set, and for each named target that is not among this
   * step's output steps; a target with a null name adds no remark.
   */
  @Override
  public void check( List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
      Repository repository, IMetaStore metaStore ) {
    CheckResult cr;

    // Checks on file Name field
    if (Const.isEmpty(stataFileName) ) {
      cr = new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "Input filename not specified", stepMeta );
      remarks.add( cr );
    } else { 
      cr = new CheckResult( CheckResultInterface.TYPE_RESULT_OK, "Input filename specified", stepMeta );
      remarks.add( cr );
    }


    // Checks on destination Fields
    List<StreamInterface> targetStreams = getStepIOMeta().getTargetStreams();

    if ( targetStreams.get(DATA_INDEX).getStepname() != null ) {
      int dataTargetIdx = Const.indexOfString( targetStreams.get(DATA_INDEX).getStepname(), output );
      if ( dataTargetIdx < 0 ) {
        cr = new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "Data target step invalid: "
            + targetStreams.get(DATA_INDEX).getStepname(), stepMeta );
        remarks.add( cr );
      }
    }

    if ( targetStreams.get(META_INDEX).getStepname() != null ) {
      int metaTargetIdx = Const.indexOfString( targetStreams.get(META_INDEX).getStepname(), output );
      if ( metaTargetIdx < 0 ) {
        cr = new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "Meta data target step invalid: "
            + targetStreams.get(META_INDEX).getStepname(), stepMeta );
        remarks.add( cr );
      }
    }

  }

  /**
   * Reads the same tags getXML writes.
   */
  @Override
  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    readData( stepnode );
  }


  /**
   * This method is used when a step is duplicated in Spoon.
   */

  @Override
  public Object clone() {
    StataInputMeta retval = (StataInputMeta)super.clone();
    // The copy gets target streams of its own, pointing at the same steps, so that changing a
    // target of one step leaves the other's alone.
    retval.ioMeta = null;
    // Copying by index relies on the fresh ioMeta holding the same two streams in the same order.
    List<StreamInterface> targets = getStepIOMeta().getTargetStreams();
    List<StreamInterface> copies = retval.getStepIOMeta().getTargetStreams();
    for ( int i = 0; i < targets.size(); i++ ) {
      copies.get( i ).setSubject( targets.get( i ).getSubject() );
      copies.get( i ).setStepMeta( targets.get( i ).getStepMeta() );
    }
    return retval;
  }

  /**
   * The target names go only into the stream subjects; the streams get their StepMeta later in
   * searchInfoAndTargetSteps.
   */
  private void readData( Node stepnode ) {
    stataFileName = XMLHandler.getTagValue( stepnode, Tag.file_name.name() );

    List<StreamInterface> targetStreams = getStepIOMeta().getTargetStreams();
    targetStreams.get( DATA_INDEX ).setSubject( XMLHandler.getTagValue( stepnode, Tag.data_destination.name() ) );
    targetStreams.get( META_INDEX ).setSubject( XMLHandler.getTagValue( stepnode, Tag.meta_destination.name() ) );

  }

  /**
   * Only the file name gets a default; the targets keep whatever the streams already hold.
   */
  @Override
  public void setDefault() {
    stataFileName = "file.dta";
  }

  /**
   * Creates the two target streams once, both with no subject and no step, in the order DATA_INDEX
   * and META_INDEX expect.
   */
  @Override
  public StepIOMetaInterface getStepIOMeta() {
    if (ioMeta == null) {
      ioMeta = new StepIOMeta(false, true, false, false, false, false);
      ioMeta.addStream( new Stream( StreamInterface.StreamType.TARGET, null, "Data", StreamIcon.OUTPUT, null ) );
      ioMeta.addStream( new Stream( StreamInterface.StreamType.TARGET, null, "Meta Data", StreamIcon.TARGET, null ) );
    }

    return ioMeta;
  }

  /**
   * Left empty so the streams and the targets chosen on them survive calls to this method.
   */
  @Override
  public void resetStepIoMeta() {
    // Don't reset!
  }

  /**
   * Resolves each target by looking up, among the given steps, the step name stored as its
   * subject.
   */
  @Override
  public void searchInfoAndTargetSteps( List<StepMeta> steps ) {
    for ( StreamInterface stream : getStepIOMeta().getTargetStreams() ) {
      stream.setStepMeta( StepMeta.findStep( steps, (String) stream.getSubject() ) );
    }
  }

  /**
   * Keeps one step from being both targets: choosing a step for one stream clears the other stream
   * if it points at the same step. For example, picking step B as Meta Data while Data already
   * targets B leaves Data with no step. A stream not in the list gives index -1 and changes
   * nothing.
   */
  @Override
  public void handleStreamSelection( StreamInterface stream ) {
    // This step targets another step.
    // Make sure that we don't specify the same step for meta data
    //
    List<StreamInterface> targets = getStepIOMeta().getTargetStreams();
    int index = targets.indexOf( stream );
    if ( index == 0 ) {
      // User selected target step 1: make sure to set target step 2 to null
      //
      StepMeta metaStep = targets.get( META_INDEX ).getStepMeta();
      if ( metaStep != null && metaStep.equals( stream.getStepMeta() ) ) {
        targets.get( META_INDEX ).setStepMeta( null );
      }
    }
    if ( index == 1 ) {
      StepMeta dataStep = targets.get( DATA_INDEX ).getStepMeta();
      if ( dataStep != null && dataStep.equals( stream.getStepMeta() ) ) {
        targets.get( DATA_INDEX ).setStepMeta( null );
      }
    }

  }

  /**
   * Returns true so the copy/distribute check is skipped for this step, whose rows StataInput
   * sends to specific targets rather than spreading them over all hops.
   */
  @Override
  public boolean excludeFromCopyDistributeVerification() {
    return true;
  }

  /**
   * Throws when the file name matches no file, even when only the meta layout is needed. The meta
   * layout is returned only when nextStep is the Meta Data target; a null nextStep or any other
   * step gets the data fields.
   */
  @Override
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
      VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {


    FileInputList fileList = getTextFileList(space);

    if (fileList.nrOfFiles() == 0) {
      throw new KettleStepException("No file found to process");
    }

    List<StreamInterface> targets = getStepIOMeta().getTargetStreams();
    if ( nextStep != null && nextStep.equals( targets.get( META_INDEX ).getStepMeta() ) ) {
      // If meta data is written to the next step, we send out the meta data fields...
      //
      try {
        row.addRowMeta( getMetaFields( name ) );
      } catch ( KettlePluginException e ) {
        log.logError( "Unable to add row meta : " + e.toString() );
        throw new KettleStepException( e );
      }
    } else {
      // Otherwise: data is written so we send out the real data...
      //
      row.addRowMeta(getOutputFields( fileList, name ) );
    }
  }

  /**
   * Same layout with an empty origin; StataInput allocates its meta rows from it.
   */
  public RowMetaInterface getMetaFields() throws KettlePluginException {
    return getMetaFields( "" );
  }

  /**
   * Builds four fields in fixed order: action (string, length 3), name (string, 32), value
   * (integer) and label (string, 80), all with origin name and the string fields trimmed on both
   * sides. Meta rows in StataInput are allocated at this field count.
   */
  public RowMetaInterface getMetaFields( String name ) throws KettlePluginException {
    RowMetaInterface rowMeta = new RowMeta();

    ValueMetaInterface value = ValueMetaFactory.createValueMeta( "action", ValueMetaInterface.TYPE_STRING );
    value.setLength( 3 );
    value.setComments("Meta type (var=Variable label, def=Value label definition, val=Variable value label, lab=Dataset label)" );
    value.setOrigin( name );
    value.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
    rowMeta.addValueMeta( value );

    value = ValueMetaFactory.createValueMeta( "name", ValueMetaInterface.TYPE_STRING );
    value.setLength( 32 );
    value.setComments("Variable or label name" );
    value.setOrigin( name );
    value.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
    rowMeta.addValueMeta( value );

    value = ValueMetaFactory.createValueMeta( "value", ValueMetaInterface.TYPE_INTEGER);
    value.setLength( -1 );
    value.setComments("Value label value" );
    value.setOrigin( name );
    rowMeta.addValueMeta( value );

    value = ValueMetaFactory.createValueMeta( "label", ValueMetaInterface.TYPE_STRING );
    value.setLength( 80 );
    value.setComments("Label string" );
    value.setOrigin( name );
    value.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
    rowMeta.addValueMeta( value );

    return rowMeta;
  }

  /**
   * Opens only the first file of the list to read its header fields, tags each field with origin
   * name and closes the reader through try-with-resources. Any failure becomes a
   * KettleStepException carrying the original message.
   */
  public RowMetaInterface getOutputFields( FileInputList files, String name ) throws KettleStepException {
    RowMetaInterface rowMeta = new RowMeta();

    try (StataReader rdr = new StataReader(getLog(), KettleVFS.getInputStream( files.getFile(0))) ) {
      rdr.setStata_file(files.getFile(0).getName().getURI());
      rdr.open();

      RowMetaInterface add = rdr.getFields();
      for ( int i=0;i<add.size();i++) {
        ValueMetaInterface v = add.getValueMeta(i);
        v.setOrigin(name);
      }
      rowMeta.addRowMeta(add);

    } catch (Exception e )  {
      throw new KettleStepException("Unable to read metadata from Stata file: "+e.getMessage() );
    } 

    return rowMeta;
  }


  /**
   * Both methods expand the single configured name against space; getFilePaths returns path
   * strings, and getTextFileList returns the matched files that StataInput reads in order.
   */
  public  String[] getFilePaths(VariableSpace space ) {
    return FileInputList.createFilePathList(
        space,
        new String[] { stataFileName }, 
        new String[] { null },
        new String[] { null },
        new String[] { "N" } );
  }

  public  FileInputList getTextFileList( VariableSpace space) {
    return FileInputList.createFileList(
        space,
        new String[] { stataFileName },
        new String[] { null },
        new String[] { null },
        new String[] { "N" } );
  }

  /**
   * Resolves variables in the file name. When the file exists, the stored name is replaced by the
   * one the naming interface assigns and that name is returned; otherwise the name stays as it is
   * and null is returned.
   */
  @Override
  public String exportResources( VariableSpace space, Map<String, ResourceDefinition> definitions,
      ResourceNamingInterface resourceNamingInterface, Repository repository, IMetaStore metaStore )
      throws KettleException {
    try {
      // Change the filename from relative to absolute by grabbing the file object...
      //
      FileObject fileObject = KettleVFS.getFileObject( space.environmentSubstitute( stataFileName ), space );

      // If the file doesn't exist, forget about this effort too!
      //
      if ( fileObject.exists() ) {
        // Convert to an absolute path...
        //
        stataFileName = resourceNamingInterface.nameResource( fileObject, space, true );

        return stataFileName;
      }
      return null;
    } catch ( FileSystemException | KettleFileException e ) {
      throw new KettleException( e );
    }
  }

  /**
   * This method is called by Spoon when a step needs to serialize its configuration to XML. The expected return value
   * is an XML fragment consisting of one or more XML tags.
   * 
   * Please use org.pentaho.di.core.xml.XMLHandler to conveniently generate the XML.
   * 
   * @return a string containing the XML serialization of this step
   */

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder();
    xml.append( XMLHandler.addTagValue(Tag.file_name.name(), stataFileName) );

    // Destinations are written as the target step names, which readData puts back as stream
    // subjects.
    List<StreamInterface> targetStreams = getStepIOMeta().getTargetStreams();
    xml.append( XMLHandler.addTagValue(Tag.data_destination.name(), targetStreams.get( DATA_INDEX ).getStepname()) );
    xml.append( XMLHandler.addTagValue(Tag.meta_destination.name(), targetStreams.get( META_INDEX ).getStepname()) );

    return xml.toString();
  }

  /**
   * This method is called by PDI when a step needs to load its configuration from a repository. The configuration is
   * stored in the repository object.
   *
   * @param rep Repository containing step configuration
   * @param idStep The step id containing configuration information.
   * @param databases
   *
   * @throws KettleException
   */
  @Override
  public void readRep( Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases )
      throws KettleException {
    try {

      // Uses the same attribute keys as saveRep, taken from the Tag names; renaming a Tag constant
      // changes the key under which saved steps are looked up.
      stataFileName = rep.getStepAttributeString( idStep, Tag.file_name.name() );

      List<StreamInterface> targetStreams = getStepIOMeta().getTargetStreams();
      targetStreams.get( DATA_INDEX ).setSubject( rep.getStepAttributeString( idStep, Tag.data_destination.name() ) );
      targetStreams.get( META_INDEX ).setSubject( rep.getStepAttributeString( idStep, Tag.meta_destination.name() ) );

    } catch ( KettleException e ) {
      throw new KettleException( "Unexpected error reading metaData from repository", e );
    }
  }

  @Override
  public void saveRep( Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep )
      throws KettleException {
    try {

      // Targets are stored by step name; readRep restores them as subjects for
      // searchInfoAndTargetSteps to resolve.
      rep.saveStepAttribute( idTransformation, idStep, Tag.file_name.name(), stataFileName );

      List<StreamInterface> targetStreams = getStepIOMeta().getTargetStreams();
      rep.saveStepAttribute( idTransformation, idStep, Tag.data_destination.name(), targetStreams.get( DATA_INDEX )
          .getStepname() );
      rep.saveStepAttribute( idTransformation, idStep, Tag.meta_destination.name(), targetStreams.get( META_INDEX )
          .getStepname() );

    } catch ( KettleException e ) {
      throw new KettleException( "Unable to save step info to repository " + idStep, e );
    }
  }

} // End of StataInputMeta class

// CHECKSTYLE:Indentation:OFF
