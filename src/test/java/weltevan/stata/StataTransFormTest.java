/*
 * Runs the example's Processor class in a User Defined Java Class step named Write Stata and
 * checks the Stata file it writes, read back through StataFiles.read. Rows come either from a
 * Stata Input step reading stata114.dta or stata117.dta, or straight from a row producer. When
 * meta field names are given, prepareWithMeta adds an info step tagged meta and queues one def row
 * through it. The tests cover the data label with and without a given label, a run without a meta
 * step, early dates, a character outside the Basic Plane, and a failing meta row.
 */
package weltevan.stata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weltevan.stata.StataFiles.DATA;
import static weltevan.stata.StataFiles.LABELS;
import static weltevan.stata.StataFiles.assertRows;
import static weltevan.stata.StataFiles.date;
import static weltevan.stata.StataFiles.prepare;
import static weltevan.stata.StataFiles.read;
import static weltevan.stata.StataFiles.resource;
import static weltevan.stata.StataFiles.runLogged;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;

import weltevan.stata.example.Example;

/**
 * StataTransForm in a User Defined Java Class step, running the example's class.
 */
public class StataTransFormTest {

  private final String out = new File( System.getProperty( "java.io.tmpdir" ), "StataTransFormTest.dta" ).getPath();

  @Test
  public void writesTheRowsAndTheMetaRows() throws Exception {
    // With a null label the written label is the step name plus " v1", Write Stata v1; with a
    // given label it is My data v1.
    for ( String dataLabel : new String[] { "My data", null } ) {
      Trans trans = prepare( Example.udjcTransformation( resource( "stata117.dta" ), out, dataLabel ) );
      trans.startThreads();
      assertEquals( 0, trans.getErrors() );
      // The step writes three rows, which must equal DATA.
      assertEquals( 3, trans.findRunThread( "Write Stata" ).getLinesWritten() );

      List<List<Object[]>> rows = read( out );
      assertRows( DATA, rows.get( 0 ) );
      assertEquals( dataLabel == null ? "Write Stata v1" : "My data v1", rows.get( 1 ).get( 0 )[3] );
      assertRows( LABELS, rows.get( 1 ).subList( 1, rows.get( 1 ).size() ) );
    }
  }

  /**
   * Stata Input sending its data to the User Defined Java Class step, which has the info step
   * "Meta" tagged "meta" when metaFields are given.
   */
  private Trans prepareWithMeta( String... metaFields ) throws Exception {
    TransMeta transMeta = new TransMeta();
    StataInputMeta input = new StataInputMeta();
    input.setStataFileName( resource( "stata114.dta" ) );
    StepMeta inputStep = Example.addStep( transMeta, "Stata Input", input );
    UserDefinedJavaClassMeta udjc = new UserDefinedJavaClassMeta();
    udjc.setTransformClass( Example.Processor.class );
    udjc.setParameter( "outputFile", out );
    StepMeta udjcStep = Example.addStep( transMeta, "Write Stata", udjc, inputStep );
    Example.setTargets( inputStep, udjcStep, null );
    // No meta fields means no Meta step at all, the case that withoutMetaStepWritesAPlainFile
    // runs.
    if ( metaFields.length == 0 ) {
      return prepare( transMeta );
    }
    StepMeta meta = Example.addStep( transMeta, "Meta", new DummyTransMeta() );
    transMeta.addTransHop( new TransHopMeta( meta, udjcStep ) );
    // Besides the hop, registers Meta as an info step under the tag meta.
    udjc.addInfoStep( "meta", meta );
    Trans trans = prepare( transMeta );
    RowMeta rowMeta = new RowMeta();
    for ( String field : metaFields ) {
      rowMeta.addValueMeta( ValueMetaFactory.createValueMeta( field, ValueMetaInterface.TYPE_STRING ) );
    }
    // The row always has three values, def, colour and red; with the fields action, name and label
    // there is no value field, which metaRowsWithoutValueFail relies on.
    trans.addRowProducer( "Meta", 0 ).putRow( rowMeta, new Object[] { "def", "colour", "red" } );
    return trans;
  }

  @Test
  public void withoutMetaStepWritesAPlainFile() throws Exception {
    Trans trans = prepareWithMeta();
    trans.startThreads();
    assertEquals( 0, trans.getErrors() );

    List<List<Object[]>> rows = read( out );
    assertRows( DATA, rows.get( 0 ) );
    // Only the label row is present: with no Meta step no label definitions reach the file, and
    // the default label is the step name plus v1.
    assertEquals( 1, rows.get( 1 ).size() );
    assertEquals( "Write Stata v1", rows.get( 1 ).get( 0 )[3] );
  }

  @Test
  public void writesDaysBefore1960AndCharactersOutsideTheBasicPlane() throws Exception {
    TransMeta transMeta = new TransMeta();
    UserDefinedJavaClassMeta udjc = new UserDefinedJavaClassMeta();
    udjc.setTransformClass( Example.Processor.class );
    udjc.setParameter( "outputFile", out );
    // No previous step: rows come only from the producer added below.
    Example.addStep( transMeta, "Write Stata", udjc );
    Trans trans = prepare( transMeta );
    RowMeta rowMeta = new RowMeta();
    rowMeta.addValueMeta( ValueMetaFactory.createValueMeta( "s", ValueMetaInterface.TYPE_STRING ) );
    rowMeta.getValueMeta( 0 ).setLength( 4 );
    rowMeta.addValueMeta( ValueMetaFactory.createValueMeta( "d", ValueMetaInterface.TYPE_DATE ) );
    // The string is a, then one character outside the Basic Plane as a surrogate pair, then b:
    // four UTF-16 units, within length 4.
    trans.addRowProducer( "Write Stata", 0 ).putRow( rowMeta, new Object[] { "a\uD83D\uDE00b", date( "1959-12-30 12:00:00" ) } );
    trans.startThreads();
    assertEquals( 0, trans.getErrors() );

    // The supplementary character comes back as a single ?, and the noon before 1960 rounds down
    // to its own day, as in the Stata Output test.
    assertRows( new Object[][] { { "a?b", date( "1959-12-30 00:00:00" ) } }, read( out ).get( 0 ) );
  }

  @Test
  public void metaRowsWithoutValueFail() throws Exception {
    Trans trans = prepareWithMeta( "action", "name", "label" );
    String log = runLogged( trans );
    assertEquals( 1, trans.getErrors() );
    // This message differs from the one Stata Output logs for the same case, since the example
    // class reports its own text.
    assertTrue( log, log.contains( "Error: 'value' field not found in info stream" ) );
  }
}
