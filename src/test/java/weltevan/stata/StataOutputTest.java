/*
 * Runs Stata Output in small transformations and reads the written file back through
 * StataFiles.read; the date and empty-file tests also run the example's User Defined Java Class.
 * The result's first list holds the data rows. The second holds the meta rows: its first row
 * carries the data label in its fourth field, and the rest are variable labels, value label links
 * and label definitions. writeRows builds a transformation around one Stata Output step and queues
 * the caller's rows before the threads start, using field layouts made by rowMeta. Every test
 * writes the same temporary file and reads it back at once.
 */
package weltevan.stata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weltevan.stata.StataFiles.DATA;
import static weltevan.stata.StataFiles.LABELS;
import static weltevan.stata.StataFiles.assertRows;
import static weltevan.stata.StataFiles.date;
import static weltevan.stata.StataFiles.prepare;
import static weltevan.stata.StataFiles.read;
import static weltevan.stata.StataFiles.resource;
import static weltevan.stata.StataFiles.rows;
import static weltevan.stata.StataFiles.runLogged;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import com.google.common.primitives.Bytes;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.RowProducer;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;

import weltevan.stata.example.Example;

public class StataOutputTest {

  /**
   * One fixed file in the temporary folder, overwritten by every test of this class.
   */
  private final String out = new File( System.getProperty( "java.io.tmpdir" ), "StataOutputTest.dta" ).getPath();

  @Test
  public void copyKeepsTheDataAndTheLabels() throws Exception {
    Trans trans = prepare( Example.copyTransformation( resource( "stata114.dta" ), out ) );
    trans.startThreads();
    assertEquals( 0, trans.getErrors() );
    assertEquals( 3, trans.findRunThread( "Stata Output" ).getLinesWritten() );

    List<List<Object[]>> rows = read( out );
    assertRows( DATA, rows.get( 0 ) );
    assertEquals( "Test data", rows.get( 1 ).get( 0 )[3] );
    assertRows( LABELS, rows.get( 1 ).subList( 1, rows.get( 1 ).size() ) );
  }

  /**
   * Stata Output fed by the caller, with a Dummy step "Next" after it and, where metaRows are
   * given, a Dummy step "Meta" fed by the caller as its Meta Data origin.
   */
  private Trans writeRows( RowMetaInterface metaRowMeta, Object[][] metaRows, RowMeta rowMeta, Object[]... rows ) throws KettleException {
    TransMeta transMeta = new TransMeta();
    // Meta rows in metaRowsFollowTheirRules use ${WHO}, which this variable turns into Our.
    transMeta.setVariable( "WHO", "Our" );
    StataOutputMeta output = new StataOutputMeta();
    output.setStataFileName( out );
    StepMeta meta = metaRows == null ? null : Example.addStep( transMeta, "Meta", new DummyTransMeta() );
    StepMeta outputStep = Example.addStep( transMeta, "Stata Output", output, meta == null ? new StepMeta[0] : new StepMeta[] { meta } );
    // With metaRows null the info stream gets no step, so the output runs with data rows only.
    output.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX ).setStepMeta( meta );
    Example.addStep( transMeta, "Next", new DummyTransMeta(), outputStep );
    Trans trans = prepare( transMeta );
    for ( int i = 0; metaRows != null && i < metaRows.length; i++ ) {
      // All meta rows are queued before any data row, through the Meta step that feeds the info
      // stream.
      trans.addRowProducer( "Meta", 0 ).putRow( metaRowMeta, metaRows[i] );
    }
    // Data rows go straight into Stata Output, as if from a previous step; none are queued when
    // rows is empty.
    RowProducer producer = trans.addRowProducer( "Stata Output", 0 );
    for ( Object[] row : rows ) {
      producer.putRow( rowMeta, row );
    }
    return trans;
  }

  private static RowMeta rowMeta( String[] names, int... types ) throws KettleException {
    RowMeta rowMeta = new RowMeta();
    // types sets the field count; names must have at least as many entries.
    for ( int i = 0; i < types.length; i++ ) {
      rowMeta.addValueMeta( ValueMetaFactory.createValueMeta( names[i], types[i] ) );
    }
    return rowMeta;
  }

  @Test
  public void writesEachTypeAndNullsAsMissing() throws Exception {
    RowMeta rowMeta = rowMeta( new String[] { "n", "i", "s", "b", "d", "t" }, ValueMetaInterface.TYPE_NUMBER, ValueMetaInterface.TYPE_INTEGER,
      ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TYPE_BOOLEAN, ValueMetaInterface.TYPE_DATE, ValueMetaInterface.TYPE_TIMESTAMP );
    // Length 4 makes the writer cut abcdef to abcd in the file, while the row sent on to Next
    // keeps the full text.
    rowMeta.getValueMeta( 2 ).setLength( 4 );
    Object[] full = { -0.5, -7L, "abcdef", true, date( "1999-12-31 00:00:00" ), date( "2001-02-03 04:05:06" ) };
    // The rows are: all values; all null; zero and false with 1960-01-01, the origin of Stata
    // dates; and nulls with a date half a day before that origin.
    Trans trans = writeRows( null, null, rowMeta, full, new Object[6], new Object[] { 1.0, 0L, "x", false, date( "1960-01-01 00:00:00" ), null },
      new Object[] { null, null, null, null, date( "1959-12-30 12:00:00" ), null } );
    List<Object[]> passed = rows( trans, "Next" );
    trans.startThreads();

    assertEquals( 0, trans.getErrors() );
    assertEquals( 4, passed.size() );
    assertArrayEquals( full, passed.get( 0 ) );
    List<List<Object[]>> rows = read( out );
    // Booleans come back as 1 and 0, and nulls as missing. 1959-12-30 12:00 is day -1.5 from
    // 1960-01-01. It reads back as 1959-12-30, day -2, so the day is rounded down, not toward
    // zero, and the time of a date field is dropped.
    assertRows( new Object[][] { { -0.5, -7L, "abcd", 1L, date( "1999-12-31 00:00:00" ), date( "2001-02-03 04:05:06" ) }, new Object[6],
      { 1.0, 0L, "x", 0L, date( "1960-01-01 00:00:00" ), null }, { null, null, null, null, date( "1959-12-30 00:00:00" ), null } }, rows.get( 0 ) );
    // Without a lab meta row the data label starts with the step's name.
    assertTrue( (String) rows.get( 1 ).get( 0 )[3], ( (String) rows.get( 1 ).get( 0 )[3] ).startsWith( "Stata Output v1" ) );
  }

  @Test
  public void integerPast32BitsFailsTheRow() throws Exception {
    // 1L << 31 is 2147483648, one past Integer.MAX_VALUE, so it does not fit Stata's 4-byte long
    // and the row fails instead of passing to Next.
    Trans trans = writeRows( null, null, rowMeta( new String[] { "i" }, ValueMetaInterface.TYPE_INTEGER ), new Object[] { 1L << 31 } );
    List<Object[]> passed = rows( trans, "Next" );
    trans.startThreads();
    assertEquals( 1, trans.getErrors() );
    assertEquals( 0, passed.size() );
  }

  @Test
  public void metaRowsFollowTheirRules() throws Exception {
    RowMetaInterface metaRowMeta = new StataInputMeta().getMetaFields();
    Object[][] metaRows = { { "lab", "file", null, "${WHO} data" }, { "var", "i", null, "${WHO} count" }, { "val", "i", null, "yesno" },
      { "def", "yesno", 0L, "no" }, { "def", null, 1L, "yes" }, { "def", "yesno", null, "unknown" }, { "def", "empty", 0L, "" }, { "def", "other", 7L, "" },
      { "def", null, 8L, "eight" } };
    Trans trans = writeRows( metaRowMeta, metaRows, rowMeta( new String[] { "i" }, ValueMetaInterface.TYPE_INTEGER ), new Object[] { 1L } );
    trans.startThreads();
    assertEquals( 0, trans.getErrors() );

    List<Object[]> meta = read( out ).get( 1 );
    assertEquals( "Our data", meta.get( 0 )[3] );
    // Traced from metaRows: the lab and var labels get ${WHO} replaced. A def with a null name
    // takes the name of the def before it, so 1 yes joins yesno. A null value becomes -1. Defs
    // with an empty label are dropped, so the set empty vanishes, yet other from the dropped 7 row
    // still names the 8 eight row that follows it.
    assertRows( new Object[][] { { "var", "i", null, "Our count" }, { "val", "i", null, "yesno" }, { "def", "yesno", 0L, "no" },
      { "def", "yesno", 1L, "yes" }, { "def", "yesno", -1L, "unknown" }, { "def", "other", 8L, "eight" } }, meta.subList( 1, meta.size() ) );
  }

  @Test
  public void metaRowsWithoutValueFail() throws Exception {
    RowMeta metaRowMeta = rowMeta( new String[] { "action", "name", "label" }, ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TYPE_STRING,
      ValueMetaInterface.TYPE_STRING );
    // No data rows are given; the meta row alone, which has no value field, makes the step fail.
    Trans trans = writeRows( metaRowMeta, new Object[][] { { "lab", "file", "Label" } }, metaRowMeta );
    String log = runLogged( trans );
    assertEquals( 1, trans.getErrors() );
    assertTrue( log, log.contains( "Meta data input field value not found" ) );
  }

  @Test
  public void datesKeepTheWallClockInSummerTime() throws Exception {
    // resource() loads StataFiles first, so its DATA stays in the machine's zone
    String in = resource( "dates114.dta" );
    TimeZone zone = TimeZone.getDefault();
    // Amsterdam is UTC+2 in July and UTC+1 in January, so both a summer and a winter date are
    // checked, at midnight and at noon.
    TimeZone.setDefault( TimeZone.getTimeZone( "Europe/Amsterdam" ) );
    try {
      // Built after the zone change, so these are Amsterdam wall-clock times; the file read back
      // must give the same times through both the copy path and the User Defined Java Class path.
      Object[][] dates = { { date( "2024-07-01 00:00:00" ), date( "2024-07-01 12:00:00" ) },
        { date( "2024-01-15 00:00:00" ), date( "2024-01-15 12:00:00" ) } };
      assertRows( dates, read( in ).get( 0 ) );
      for ( TransMeta transMeta : new TransMeta[] { Example.copyTransformation( in, out ), Example.udjcTransformation( in, out, null ) } ) {
        Trans trans = prepare( transMeta );
        trans.startThreads();
        assertEquals( 0, trans.getErrors() );
        assertRows( dates, read( out ).get( 0 ) );
      }
    } finally {
      // The default zone is JVM-wide, so it is put back even when an assertion fails.
      TimeZone.setDefault( zone );
    }
  }

  @Test
  public void emptyInputGivesVariablesWithoutObservations() throws Exception {
    String in = resource( "empty114.dta" );
    for ( TransMeta transMeta : new TransMeta[] { Example.copyTransformation( in, out ), Example.udjcTransformation( in, out, null ) } ) {
      // Deleting first keeps a file left by an earlier run from passing the checks.
      Files.deleteIfExists( new File( out ).toPath() );
      Trans trans = prepare( transMeta );
      trans.startThreads();
      assertEquals( 0, trans.getErrors() );

      TransMeta read = Example.readTransformation( out );
      // The file must still declare all seven variables, read through a transformation, though it
      // holds no observations.
      assertArrayEquals( new String[] { "id", "x", "name", "colour", "size", "d", "t" }, read.getPrevStepFields( read.findStep( "Data" ) ).getFieldNames() );
      assertEquals( 0, read( out ).get( 0 ).size() );
    }
  }

  @Test
  public void descriptorsPastTheReadersBufferReadBack() throws Exception {
    // 231 variables put the sort list across the first 8192 bytes
    String[] names = new String[231];
    int[] types = new int[names.length];
    Object[] row = new Object[names.length];
    for ( int i = 0; i < names.length; i++ ) {
      names[i] = "v" + i;
      types[i] = ValueMetaInterface.TYPE_INTEGER;
      row[i] = (long) i;
    }
    writeRows( null, null, rowMeta( names, types ), row ).startThreads();
    assertRows( new Object[][] { row }, read( out ).get( 0 ) );

    // an expansion field longer than the buffer, before the 5-byte terminator of the descriptors
    byte[] file = Files.readAllBytes( Path.of( out ) );
    // With 231 variables this is 111 + 199 × 231 = 46080, the offset at which the field is
    // inserted.
    int end = 111 + 199 * names.length;
    // One byte 1, then a length of 9000 written big-endian as ByteBuffer does by default, then
    // 9000 zero bytes: 9005 bytes in all, more than the 8192 of the buffer.
    ByteBuffer field = ByteBuffer.allocate( 5 + 9000 ).put( (byte) 1 ).putInt( 9000 );
    Files.write( Path.of( out ), Bytes.concat( Arrays.copyOf( file, end ), field.array(), Arrays.copyOfRange( file, end, file.length ) ) );
    // The data must read back the same, so the reader has to skip the inserted field whole.
    assertRows( new Object[][] { row }, read( out ).get( 0 ) );
  }
}
