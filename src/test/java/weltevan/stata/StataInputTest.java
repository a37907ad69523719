/*
 * Tests Stata Input through Example.readTransformation and the StataFiles helpers. Listeners are
 * attached after prepare and before startThreads, so they catch every row of the input step and of
 * its two targets. The tests cover four file releases, a folder named by a variable, field layouts
 * from getFields, failures on missing or broken files, StataReader on a file path and on a stream,
 * and the rule that one step cannot be both targets.
 */
package weltevan.stata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static weltevan.stata.StataFiles.DATA;
import static weltevan.stata.StataFiles.LABELS;
import static weltevan.stata.StataFiles.assertRows;
import static weltevan.stata.StataFiles.prepare;
import static weltevan.stata.StataFiles.resource;
import static weltevan.stata.StataFiles.rows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

import weltevan.stata.example.Example;

public class StataInputTest {

  @Test
  public void readsEachReleaseToItsTargets() throws Exception {
    // Every release must give the same data and label rows.
    for ( String file : new String[] { "stata114.dta", "stata117.dta", "stata118lsf.dta", "stata118msf.dta" } ) {
      Trans trans = prepare( Example.readTransformation( resource( file ) ) );
      // Listening on Stata Input itself gives every row it writes to either target, in the order
      // written.
      List<Object[]> all = rows( trans, "Stata Input" );
      List<Object[]> data = rows( trans, "Data" );
      List<Object[]> meta = rows( trans, "Meta Data" );
      trans.startThreads();

      assertEquals( file, 0, trans.getErrors() );
      assertRows( DATA, data );
      // The first meta data row is "lab", carrying the file's URI and its data label.
      assertArrayEquals( file, new Object[] { "lab", "file://" + resource( file ), null,
        "Test data" }, meta.get( 0 ) );
      assertRows( LABELS, meta.subList( 1, meta.size() ) );
      // lab, var and val rows come before the data, def rows after it
      assertSame( data.get( 0 ), all.get( 7 ) );
      assertSame( meta.get( 7 ), all.get( 10 ) );
      assertEquals( "Test data", trans.getResultFiles().get( 0 ).getComment() );
    }
  }

  @Test
  public void readsEveryFileOfAFolder() throws Exception {
    Path folder = Files.createTempDirectory( "stata" );
    Files.copy( Path.of( resource( "stata114.dta" ) ), folder.resolve( "a.dta" ) );
    Files.copy( Path.of( resource( "stata118msf.dta" ) ), folder.resolve( "b.dta" ) );
    // The file name is a variable that is resolved when the transformation runs, and it names a
    // folder. Each .dta file in the folder is read, with a.dta before b.dta, as the result file
    // order shows.
    TransMeta transMeta = Example.readTransformation( "${FOLDER}" );
    transMeta.setVariable( "FOLDER", folder.toString() );
    Trans trans = prepare( transMeta );
    List<Object[]> data = rows( trans, "Data" );
    trans.startThreads();

    // Two files of three rows each give six data rows in file order.
    assertRows( new Object[][] { DATA[0], DATA[1], DATA[2], DATA[0], DATA[1], DATA[2] }, data );
    assertEquals( 2, trans.getResultFiles().size() );
    assertTrue( trans.getResultFiles().get( 1 ).getFile().getName().getURI().endsWith( "b.dta" ) );
  }

  @Test
  public void getFieldsGivesEachTargetItsLayout() throws Exception {
    TransMeta transMeta = Example.readTransformation( resource( "stata117.dta" ) );
    // getPrevStepFields asks the step for the layout of each target without running anything.
    RowMetaInterface data = transMeta.getPrevStepFields( transMeta.findStep( "Data" ) );
    RowMetaInterface meta = transMeta.getPrevStepFields( transMeta.findStep( "Meta Data" ) );

    assertArrayEquals( new String[] { "id", "x", "name", "colour", "size", "d", "t" }, data.getFieldNames() );
    int[] types = { ValueMetaInterface.TYPE_INTEGER, ValueMetaInterface.TYPE_NUMBER, ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TYPE_INTEGER,
      ValueMetaInterface.TYPE_INTEGER, ValueMetaInterface.TYPE_DATE, ValueMetaInterface.TYPE_TIMESTAMP };
    for ( int i = 0; i < types.length; i++ ) {
      assertEquals( data.getValueMeta( i ).getName(), types[i], data.getValueMeta( i ).getType() );
      // Every data field must name Stata Input as its origin, and the first field carries the
      // variable label "Identifier" as its comment.
      assertEquals( "Stata Input", data.getValueMeta( i ).getOrigin() );
    }
    assertEquals( "Identifier", data.getValueMeta( 0 ).getComments() );
    assertArrayEquals( new String[] { "action", "name", "value", "label" }, meta.getFieldNames() );
  }

  @Test
  public void initFailsWhenNoFileMatches() throws Exception {
    try {
      // A file that does not exist fails the step's init, so prepare throws a KettleException that
      // names the step.
      prepare( Example.readTransformation( resource( "stata114.dta" ) + ".missing" ) );
      fail();
    } catch ( KettleException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( "Stata Input" ) );
    }
  }

  @Test
  public void readerOpensAFileByName() throws Exception {
    // The name is given without ".dta"; the error message below shows that the reader adds the
    // extension itself.
    String name = resource( "stata114.dta" ).replace( ".dta", "" );
    try ( StataReader reader = new StataReader( new LogChannel( "test" ), name ) ) {
      reader.open();
      assertEquals( 3, reader.getNobs() );
      assertEquals( "Test data", reader.getData_label() );
      assertArrayEquals( DATA[0], reader.getRow( reader.getFields() ) );
    }
    try {
      // A missing file fails in the constructor, before open().
      new StataReader( new LogChannel( "test" ), name + "x" );
      fail();
    } catch ( Exception e ) {
      assertTrue( e.getMessage(), e.getMessage().endsWith( "x.dta' does not exist" ) );
    }
    Path file = Files.createTempFile( "release112", ".dta" );
    // A file whose first byte is 112 passes the constructor and then fails in open(), with a cause
    // that names format 112.
    Files.write( file, new byte[] { 112, 2, 1, 0 } );
    try ( StataReader reader = new StataReader( new LogChannel( "test" ), file.toString() ) ) {
      reader.open();
      fail();
    } catch ( KettleException e ) {
      assertTrue( e.getCause().getMessage(), e.getCause().getMessage().contains( "Invalid file format 112" ) );
    }
  }

  @Test
  public void readerOnAStreamReportsABrokenFile() throws Exception {
    // Both streams end early, one of them inside the tagged header, and either way open() reports
    // "Error reading file".
    for ( String text : new String[] { "r\2", "<stata_dta><header>" } ) {
      try ( StataReader reader = new StataReader( new LogChannel( "test" ), new ByteArrayInputStream( text.getBytes( StandardCharsets.US_ASCII ) ) ) ) {
        reader.open();
        fail();
      } catch ( KettleException e ) {
        assertTrue( e.getMessage(), e.getMessage().contains( "Error reading file" ) );
      }
    }
  }

  @Test
  public void handleStreamSelectionKeepsOneStepToOneTarget() throws Exception {
    TransMeta transMeta = Example.readTransformation( "file.dta" );
    StataInputMeta input = (StataInputMeta) transMeta.findStep( "Stata Input" ).getStepMetaInterface();
    var targets = input.getStepIOMeta().getTargetStreams();
    // The Data step already holds the data target, so making it the meta target too clears the
    // data stream.
    targets.get( StataInputMeta.META_INDEX ).setStepMeta( transMeta.findStep( "Data" ) );
    input.handleStreamSelection( targets.get( StataInputMeta.META_INDEX ) );
    assertNull( targets.get( StataInputMeta.DATA_INDEX ).getStepname() );

    targets.get( StataInputMeta.DATA_INDEX ).setStepMeta( transMeta.findStep( "Data" ) );
    // The reverse case: taking Data back as the data target clears the meta stream and keeps Data.
    input.handleStreamSelection( targets.get( StataInputMeta.DATA_INDEX ) );
    assertNull( targets.get( StataInputMeta.META_INDEX ).getStepname() );
    assertEquals( "Data", targets.get( StataInputMeta.DATA_INDEX ).getStepname() );
  }
}
