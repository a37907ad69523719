package weltevan.stata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

import weltevan.stata.example.Example;

/**
 * What the tests share: the files that make_dta.py wrote, the rows in them, and running a
 * transformation as the example does.
 */
class StataFiles {

  static final Object[][] DATA = {
    { 1L, 1.5, "alpha", 0L, 0L, date( "2000-01-02 00:00:00" ), date( "2000-01-02 03:04:05" ) },
    { 2L, null, "beta", 1L, 1L, date( "1959-12-31 00:00:00" ), date( "1960-01-01 00:00:01" ) },
    { -3L, -2.25, null, 0L, 1L, null, null } };

  /** The meta data rows after the lab row. */
  static final Object[][] LABELS = {
    { "var", "id", null, "Identifier" }, { "var", "x", null, "A number" }, { "var", "colour", null, "Colour of it" },
    { "var", "t", null, "When" }, { "val", "colour", null, "colour" }, { "val", "size", null, "size" },
    { "def", "colour", 0L, "red" }, { "def", "colour", 1L, "green" }, { "def", "size", 0L, "small" }, { "def", "size", 1L, "large" } };

  static Date date( String text ) {
    try {
      return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).parse( text );
    } catch ( ParseException e ) {
      throw new IllegalArgumentException( e );
    }
  }

  static String resource( String name ) throws URISyntaxException {
    return new File( StataFiles.class.getResource( "/" + name ).toURI() ).getPath();
  }

  static Trans prepare( TransMeta transMeta ) throws KettleException {
    Trans trans = new Trans( transMeta );
    trans.prepareExecution( null );
    return trans;
  }

  /**
   * @return the list that gets each row the step writes
   */
  static List<Object[]> rows( Trans trans, String stepname ) {
    List<Object[]> rows = new ArrayList<>();
    trans.findRunThread( stepname ).addRowListener( ( rowMeta, row ) -> rows.add( row ) );
    return rows;
  }

  /**
   * Reads the file through Stata Input.
   *
   * @return the data rows, then the meta data rows
   */
  static List<List<Object[]>> read( String file ) throws KettleException {
    Trans trans = prepare( Example.readTransformation( file ) );
    List<List<Object[]>> rows = List.of( rows( trans, "Data" ), rows( trans, "Meta Data" ) );
    trans.startThreads();
    assertEquals( 0, trans.getErrors() );
    return rows;
  }

  /**
   * Runs the transformation.
   *
   * @return what it logged
   */
  static String runLogged( Trans trans ) {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr( new PrintStream( log, true ) );
    try {
      trans.startThreads();
    } finally {
      System.setErr( err );
    }
    return log.toString();
  }

  static void assertRows( Object[][] expected, List<Object[]> actual ) {
    assertEquals( expected.length, actual.size() );
    for ( int i = 0; i < expected.length; i++ ) {
      assertArrayEquals( expected[i], actual.get( i ) );
    }
  }
}
