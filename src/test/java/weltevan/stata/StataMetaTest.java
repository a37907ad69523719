/*
 * Checks the settings objects of the Stata Input and Stata Output steps of the example copy
 * transformation. Their XML must come back unchanged after a reload from XML and from a
 * repository. check() must report a missing file name, a missing data target and missing meta
 * fields as errors. clone() must copy the stream settings rather than share them. exportResources
 * must rename only a file that exists. JUnit builds a new instance for each test, so the fields
 * below are fresh every time and a setter in one test never reaches another.
 */
package weltevan.stata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static weltevan.stata.StataFiles.resource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.xml.sax.InputSource;

import weltevan.stata.example.Example;

/**
 * The settings of both steps, as Spoon keeps, checks and exports them.
 */
public class StataMetaTest {

  /**
   * The input file name holds &, < and >, so the XML round trip also has to escape and unescape
   * them.
   */
  private final TransMeta transMeta = Example.copyTransformation( "in & <out>.dta", "out.dta" );
  private final StepMeta inputStep = transMeta.findStep( "Stata Input" );
  private final StepMeta outputStep = transMeta.findStep( "Stata Output" );
  private final StataInputMeta input = (StataInputMeta) inputStep.getStepMetaInterface();
  private final StataOutputMeta output = (StataOutputMeta) outputStep.getStepMetaInterface();

  @Test
  public void settingsRoundTripThroughXmlAndRepository() throws Exception {
    for ( StepMeta step : new StepMeta[] { inputStep, outputStep } ) {
      String xml = step.getStepMetaInterface().getXML();
      // A new object of the same class, made through its public no-argument constructor, so one
      // loop covers both step types.
      BaseStepMeta fromXml = (BaseStepMeta) step.getStepMetaInterface().getClass().getConstructor().newInstance();
      // getXML gives a run of elements without a root, so it is wrapped in a step element to parse
      // as one document; repository and metastore are passed as null.
      fromXml.loadXML( DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse( new InputSource( new StringReader( "<step>" + xml + "</step>" ) ) ).getDocumentElement(), null, null );
      // Loaded settings name their stream steps only by text; this links them to the steps of
      // transMeta, as after a real load, before the XML is compared.
      fromXml.searchInfoAndTargetSteps( transMeta.getSteps() );
      assertEquals( xml, ( (StepMetaInterface) fromXml ).getXML() );

      Repository repository = new Repository();
      ( (BaseStepMeta) step.getStepMetaInterface() ).saveRep( repository, null, () -> "trans", () -> "step" );
      BaseStepMeta fromRep = (BaseStepMeta) step.getStepMetaInterface().getClass().getConstructor().newInstance();
      // Reads back under the step id "step" that saveRep wrote with.
      fromRep.readRep( repository, null, () -> "step", null );
      fromRep.searchInfoAndTargetSteps( transMeta.getSteps() );
      assertEquals( xml, ( (StepMetaInterface) fromRep ).getXML() );
    }
  }

  @Test
  public void checkReportsMissingSettings() throws Exception {
    List<CheckResultInterface> remarks = new ArrayList<>();
    input.setStataFileName( null );
    // Only "Meta Data" is given as a following step, so the data target "Stata Output" is not
    // among them and gives the second remark.
    input.check( remarks, transMeta, inputStep, null, null, new String[] { "Meta Data" }, null, transMeta, null, null );
    output.setStataFileName( "" );
    RowMeta info = new RowMeta();
    // The info row has action and label but not name and value, the two fields the last remark
    // lists, each on its own line.
    info.addValueMeta( ValueMetaFactory.createValueMeta( "action", ValueMetaInterface.TYPE_STRING ) );
    info.addValueMeta( ValueMetaFactory.createValueMeta( "label", ValueMetaInterface.TYPE_STRING ) );
    output.check( remarks, transMeta, outputStep, null, null, null, info, transMeta, null, null );

    String[] texts = { "Input filename not specified", "Data target step invalid: Stata Output", "Output filename not specified",
      "Required meta data fields not found" + Const.CR + Const.CR + "\t\t name" + Const.CR + "\t\t value" + Const.CR };
    // Exactly four remarks, all errors, in this order; any extra remark, even an OK one, fails the
    // count.
    assertEquals( texts.length, remarks.size() );
    for ( int i = 0; i < texts.length; i++ ) {
      assertEquals( CheckResultInterface.TYPE_RESULT_ERROR, remarks.get( i ).getType() );
      assertEquals( texts[i], remarks.get( i ).getText() );
    }
  }

  @Test
  public void aDuplicatedStepKeepsItsOwnStreams() throws Exception {
    StataInputMeta inputCopy = (StataInputMeta) input.clone();
    StataOutputMeta outputCopy = (StataOutputMeta) output.clone();
    assertEquals( input.getXML(), inputCopy.getXML() );
    assertEquals( output.getXML(), outputCopy.getXML() );

    // Clearing the step of a stream in each copy must leave the original still naming its step,
    // which holds only if clone copies the stream objects instead of sharing them.
    inputCopy.getStepIOMeta().getTargetStreams().get( StataInputMeta.DATA_INDEX ).setStepMeta( null );
    outputCopy.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX ).setStepMeta( null );
    assertEquals( "Stata Output", input.getStepIOMeta().getTargetStreams().get( StataInputMeta.DATA_INDEX ).getStepname() );
    assertEquals( "Meta Data", output.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX ).getStepname() );
  }

  @Test
  public void exportResourcesRenamesOnlyExistingFiles() throws Exception {
    input.setStataFileName( resource( "stata114.dta" ) );
    // The naming lambda maps the existing stata114.dta to exported/stata114.dta; the new name is
    // both returned and stored as the file name.
    assertEquals( "exported/stata114.dta", input.exportResources( transMeta, null, ( file, space, include ) -> "exported/"
      + file.getName().getBaseName(), null, null ) );
    assertEquals( "exported/stata114.dta", input.getStataFileName() );

    output.setStataFileName( "missing/out.dta" );
    // missing/out.dta does not exist, so exportResources gives null and the file name stays as it
    // was.
    assertNull( output.exportResources( transMeta, null, ( file, space, include ) -> "exported", null, null ) );
    assertEquals( "missing/out.dta", output.getStataFileName() );
  }
}
