/*
 * Reads Stata .dta data sets, both the binary layout of releases 113 to 115 and the tagged layout
 * whose file begins with '<', and hands their contents to Kettle as rows. open() reads the header
 * and the variable descriptors into fields that the later calls share. getFields() must then build
 * the row metadata and the record size before getRow() decodes one fixed-size observation per call
 * into typed values, giving null for missing values. Once every observation has been returned, the
 * stream stands at the value label tables, which getLabelRow() walks one value/label pair at a
 * time; dataLabelRecord() and the variable label methods build similar four-cell rows from the
 * descriptors. All reading is sequential on one buffered stream, so this order of calls must be
 * kept.
 */
package weltevan.stata;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.time.DateUtils;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;

/*
 *  Stata file layout as read by this class
 *  ================================
 *
 *  Binary formats (ds_format 113 - 115)
 *
  -------+---------------------------------
  offset | contents
 --------+---------------------------------
       0 | ds_format (byte)
       1 | byteorder (byte: 1 -> HILO, otherwise LOHI)
       2 | filetype (byte)
       3 | unused (byte)
       4 | nvar (2-byte unsigned integer)
       6 | nobs (4-byte unsigned integer)
      10 | data_label (char*81)
      91 | time_stamp (char*18)
     109 | <descriptors> <variable_labels> <expansion_fields>
 --------+---------------------------------
      <descriptors> =
      <typlist><varlist><srtlist><fmtlist><lbllist>
 -------+-------------------------------------------------
        | typlist = array of <nvar> variable types (bytes)
        |
        |   bytes     datatype
        |   ------------------------------------
        |   1-244     Char array of length N
        |   251       byte
        |   252       int (2-byte)
        |   253       long (4-byte)
        |   254       float
        |   255       double
 -------+----------------------------------------------------
        | 33 byte variable names (null-terminated)
 -------+----------------------------------------------------
        | 2*(nvar+1) byte sort list
 -------+----------------------------------------------------
        | format list (12 bytes each for 113, 49 bytes otherwise)
 -------+----------------------------------------------------
        | 33 byte value label names
        | 81 byte variable labels
 -------+----------------------------------------------------
        | <expansion_fields> = field_hdr, field ... field_hdr, field
        |   1 byte  type of field
        |   4 byte  length of field (byteorder order)
        | a length of 0 ends the <expansion_fields>
 --------------------------------------------------------
        | <data> = nobs records of the variables in typlist order
 --------------------------------------------------------
        | <value_labels> = per table:
        |   4-byte int       length of table
        |   33 bytes         name of table
        |   3 bytes          padding
        |   4-byte int       number of entries (n)
        |   4-byte int       length of text (txtlen)
        |   4-byte int       offset(i) for i = 1 ... n
        |   4-byte int       value(i)  for i = 1 ... n
        |   txtlen bytes     text
 *
 *  Tagged formats (ds_format 117 and later) wrap the same sections in
 *  <stata_dta>, <header>, <map>, <variable_types>, ... tags.
 */
public class StataReader implements Closeable {

  /**
   * Types
   */

  // Byte
  private static final int TYPE_BYTE = 251;
  // Int (2-byte)
  private static final int TYPE_INT = 252;
  // Long (4-byte)
  private static final int TYPE_LONG = 253;
  // Float
  private static final int TYPE_FLOAT = 254;
  // Double
  private static final int TYPE_DOUBLE = 255;

  /**
   * Two-byte type codes of the tagged layout, read from <variable_types>. getFieldsInternalNew and
   * the read methods match them next to the one-byte codes above, and string columns there use the
   * code itself as their width, from 1 to 2045.
   */
  private static final int TYPEN_BYTE = 0xfffa;//65530
  private static final int TYPEN_INT = 0xfff9;//65529
  private static final int TYPEN_LONG = 0xfff8;//65528
  private static final int TYPEN_FLOAT = 0xfff7;//65527
  private static final int TYPEN_DOUBLE = 0xfff6;//65526
  /**
   * A strL cell takes 8 bytes in a record; its text is not looked up, so the column always reads
   * as null.
   */
  private static final int TYPEN_STRL = 0x8000;//32768

  // Valid data limits
  // Bytes
  private static final int NONMISSING_BYTE = 100;
  // Ints (2-byte)
  private static final short NONMISSING_INT = 32740;

  // Longs (4-byte)
  private static final int NONMISSING_LONG = 2147483620;
  // Floats
  private static final float NONMISSING_FLOAT = 1.701e+38f;
  // Doubles
  private static final double NONMISSING_DOUBLE = 8.988e+307;

  // Character set of the strings in the file
  private static final Charset charSet;

  static {
    // Every name, label, format and string cell in both layouts is decoded with UTF-8.
    charSet = Charset.forName( "UTF-8" );
  }

  /**
   * First cell of each four-cell row built by dataLabelRecord, variableLabelRecord,
   * variableValueLabelRecord and getLabelRow, telling the caller which kind of label the row
   * carries.
   */
  private static final String ACTION_DATALABEL = "lab";
  private static final String ACTION_VARLABEL = "var";
  private static final String ACTION_VARVALLABEL = "val";
  private static final String ACTION_VALLABEL = "def";
  /**
   * Cell positions in those rows, so an array passed to them needs at least four cells;
   * dataLabelRecord and the variable label methods leave INDEX_VALUE as it was.
   */
  private static final int INDEX_ACTION = 0;
  private static final int INDEX_NAME = 1;
  private static final int INDEX_VALUE = 2;
  private static final int INDEX_LABEL = 3;

  /**
   * Header of a binary value label table: a 4-byte length, a 33-byte name and 3 bytes of padding,
   * 4 + 33 + 3 = 40.
   */
  private static final int SIZE_HDR = 40;

  private final LogChannelInterface log;

  /**
   * Path of the data set; set only by the file-name constructor or setStata_file, and used by
   * open() when no stream was given and by dataLabelRecord.
   */
  private String stata_file;
  private InputStream inputStream;
  private BufferedInputStream rdr;
  private int ds_format;
  /**
   * 1 means big-endian, anything else little-endian; every ByteBuffer built from file bytes takes
   * its order from this field.
   */
  private int byteorder = 1;
  private int nvar;
  /**
   * Count of observations, read as unsigned: 4 bytes in the binary layout and release 117, 8 bytes
   * above.
   */
  private long nobs;
  /**
   * Observations returned so far; open() sets it to 0 and each getRow call raises it by one before
   * comparing it with nobs.
   */
  private int cobs; // counter of obs
  private String data_label;
  private String time_stamp;
  /**
   * Bytes in one observation, summed by getFields from the column types; each getRow reads exactly
   * this many bytes.
   */
  private int rowSize;
  /**
   * Type code per variable: the unsigned one-byte codes of the binary layout or the two-byte codes
   * of the tagged one.
   */
  private int[] typlist; // data types
  private List<String> variableNames;
  private List<String> variableFormats;
  private int[] sortedList;
  private List<String> variableValueLabels;
  private List<String> variableLabels;
  /**
   * Built once by getFields and then reused; getRow decodes cell i by the type of value meta i, so
   * it must exist before the first getRow.
   */
  private RowMetaInterface rowMeta = null;
  /**
   * Iteration state of getLabelRow: the table being returned and the index of its next value/label
   * pair.
   */
  private StataValueLabel currentLabel;
  private int lastLabelValue;

  // section offsets from the <map> chunk
  private long pos_hdr;
  private long pos_map;
  private long pos_types;
  private long pos_varnames;
  private long pos_srtlist;
  private long pos_fmts;
  private long pos_vlblnames;
  private long pos_varlabs;
  /**
   * Only two differences of these offsets are used, pos_data - pos_chars and pos_vallabs -
   * pos_strls, as byte counts to skip; the other offsets are only stored or logged.
   */
  private long pos_chars;
  private long pos_data;
  private long pos_strls;
  private long pos_vallabs;
  private long pos_tlr;
  private long pos_bot;

  /**
   * Only checks that the file exists, adding the .dta extension when the name has none, e.g.
   * "survey" becomes "survey.dta"; the stream itself is opened by open().
   */
  public StataReader( LogChannelInterface log, String fileName ) throws Exception {
    this.log = log;

    String ext = Files.getFileExtension( fileName );

    if ( Const.isEmpty( ext ) ) {
      fileName += ".dta";
    }

    stata_file = fileName;
    File file = new File( fileName );
    if ( !file.exists() ) {
      throw new Exception( "File '".concat( stata_file ).concat( "' does not exist" ) );
    }
    inputStream = null;
    rdr = null;
    currentLabel = null;
  }

  /**
   * Reads from the given stream instead of a file. No name is kept, so stata_file stays null
   * unless setStata_file is called, and open() wraps this stream.
   */
  public StataReader( LogChannelInterface log, InputStream inputStream ) {
    this.log = log;
    this.inputStream = inputStream;
    rdr = null;
    currentLabel = null;
  }

  /**
   * Must be called once before anything else. The first byte picks the layout: 60, the code of
   * '<', starts the tagged layout, 113 to 115 are the binary releases, and anything else fails. On
   * any read or format error the buffered reader is closed and the error is wrapped in a
   * KettleException.
   */
  public void open() throws KettleException {
    try {
      if ( inputStream == null ) {
        inputStream = new FileInputStream( stata_file );
      }
      rdr = new BufferedInputStream( inputStream );
    } catch ( FileNotFoundException e ) {
      throw new KettleException( "File '".concat( stata_file ).concat( "' not found" ) );
    }

    try {
      // Remembers this position so openNewFormat can step back and read the '<' again as part of
      // the <stata_dta> tag.
      rdr.mark( 10 );
      this.ds_format = rdr.read();
      if ( ds_format == 60 ) {
        log.logBasic( "Option Chosen openNewFormat(), ds_format = " + ds_format );
        openNewFormat();
      } else {
        if ( ds_format > 115 || ds_format < 113 ) {
          throw new IOException( "Invalid file format " + ds_format );
        }
        log.logBasic( "Option Chosen openOldFormat(), ds_format = " + ds_format );
        if ( ds_format > 115 ) {
          openNewFormat();
        } else {
          openOldFormat();
        }
      }

      log.logDetailed( "Stata file format is " + ds_format );
      // Counting starts once the header and descriptors are read, so getRow's comparison with nobs
      // begins from 0.
      cobs = 0;

    } catch ( IOException | KettleException e ) {
      closeReader();
      throw new KettleException( "Error reading file '" + stata_file, e );
    }
  }

  /**
   * Binary layout: the three steps follow the file order, header, then descriptors, then expansion
   * fields, and leave the stream at the first observation.
   */
  private void openOldFormat() throws IOException {
    readHeader();
    readDescriptors();
    readExpansionFields();
  }

  /**
   * Tagged layout: rewinds to the first byte, checks <stata_dta>, then reads the header, the map
   * and the descriptors, which leave the stream just after <data>. ds_format is replaced by the
   * release found in the header, e.g. 118, and later calls use it to pick field widths.
   */
  private void openNewFormat() throws KettleException {
    try {
      rdr.reset();

      log.logBasic( "Before <stata_dta> Tag" );
      String tag = readTag( "<stata_dta>".length() );
      log.logBasic( "After <stata_dta> Tag" );
      if ( !tag.equals( "stata_dta" ) ) {
        throw new KettleException( "Invalid file format: no stata_dta tag" );
      }

      log.logBasic( "charSet.displayName() = " + charSet.displayName() );
      log.logBasic( "charSet.name() = " + charSet.name() );
      log.logBasic( "charSet.toString() = " + charSet.toString() );

      readHeaderNew();
      readDescriptorsNew();

    } catch ( IOException | KettleException e ) {
      log.logError( "Error reading file " + stata_file, e );
      throw new KettleException( "Error reading file " + stata_file, e );
    }
  }

  /**
   * Widens a byte without sign, e.g. byte -5 gives 251, which is TYPE_BYTE.
   */
  private static int getUnsignedByte( byte b ) {
    return b & 0xFF;
  }

  /**
   * Reads the descriptor chunks in their file order, each through readTagBytes, which checks the
   * opening and closing tags around a fixed number of bytes. Widths grow above release 117: names
   * and value label names take 129 bytes instead of 33, formats 57 instead of 49, variable labels
   * 321 instead of 81.
   */
  private void readDescriptorsNew() throws IOException, KettleException {
    log.logBasic( "Entered into the readDescriptorsNew() method" );

    ByteBuffer bytes = readTagBytes( "variable_types", nvar * 2 );

    typlist = new int[nvar];
    for ( int i = 0; i < nvar; i++ ) {
      // getChar reads an unsigned 16-bit code in the file's byte order, so a code such as 0xfffa
      // stays positive and matches TYPEN_BYTE.
      typlist[i] = bytes.getChar();
    }

    //	varnames

    if ( ds_format > 117 ) {

      bytes = readTagBytes( "varnames", nvar * 129 );

      // Variable Names

      variableNames = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        // Each name fills 129 bytes whatever its length; readString always consumes the whole
        // width, so the next name starts at the right place.
        variableNames.add( readString( bytes, 129 ) );
      }

    } else {

      bytes = readTagBytes( "varnames", nvar * 33 );

      // Variable Names

      variableNames = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableNames.add( readString( bytes, 33 ) );
      }
    }

    //	sortlist (read and ignored)

    bytes = readTagBytes( "sortlist", ( nvar + 1 ) * 2 );

    //	fmtlist

    if ( ds_format > 117 ) {
      // The sort list above is checked and consumed only to reach the formats; its contents are
      // dropped.
      bytes = readTagBytes( "formats", nvar * 57 );

      variableFormats = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableFormats.add( readString( bytes, 57 ) );
      }
    } else {
      bytes = readTagBytes( "formats", nvar * 49 );
      variableFormats = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableFormats.add( readString( bytes, 49 ) );
      }
    }

    if ( ds_format > 117 ) {
      bytes = readTagBytes( "value_label_names", nvar * 129 );

      variableValueLabels = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableValueLabels.add( readString( bytes, 129 ) );
      }
    } else {
      bytes = readTagBytes( "value_label_names", nvar * 33 );
      variableValueLabels = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableValueLabels.add( readString( bytes, 33 ) );
      }
    }

    if ( ds_format > 117 ) {
      bytes = readTagBytes( "variable_labels", nvar * 321 );
      variableLabels = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableLabels.add( readString( bytes, 321 ) );
      }
    } else {
      bytes = readTagBytes( "variable_labels", nvar * 81 );
      variableLabels = new ArrayList<>();
      for ( int i = 0; i < nvar; i++ ) {
        variableLabels.add( readString( bytes, 81 ) );
      }
    }
    /*chunk <data>*/
    long bytesToSkip = pos_data - pos_chars;
    // Skips the characteristics section byte by byte without parsing it. The map gives its size as
    // pos_data - pos_chars, e.g. 1020 - 1000 = 20 bytes, and the stream must stand at pos_chars
    // after </variable_labels>.
    for ( int i = 0; i < bytesToSkip; i++ ) {
      this.rdr.read();
    }

    // After the skip the next tag must be <data>, which leaves the stream at the first
    // observation.
    String tag = readTag( "<data>".length() );
    if ( !tag.equals( "data" ) ) {
      throw new KettleException( "Data tag not found" );
    }

    log.logBasic( "At the end of reading file description!" );
  }

  /**
   * Reads the <header> chunk and the <map> that follows it. byteorder is set before any number is
   * read, because readTagBytes applies it to every buffer it returns.
   */
  private void readHeaderNew() throws IOException, KettleException {

    log.logBasic( "Before <header> Tag" );
    String tag = readTag( "<header>".length() );
    log.logBasic( "After <header> Tag" );
    if ( !tag.equals( "header" ) ) {
      throw new KettleException( "Invalid file format: no header tag" );
    }

    // Format Release

    log.logBasic( "ds_format release Tag = " + tag );

    ByteBuffer bytes = readTagBytes( "release", 3 );
    log.logBasic( "Before (bytes) = " + bytes.toString() );
    // The release is read as decimal text, e.g. "118" becomes 118, replacing the 60 read by
    // open().
    ds_format = Integer.parseInt( readString( bytes, 3 ) );
    log.logBasic( "ds_format (Integer) = " + ds_format );

    // Byte Order

    bytes = readTagBytes( "byteorder", 3 );
    String bo = readString( bytes, 3 );
    // MSF selects big-endian (1); any other text, such as LSF, selects little-endian (2).
    this.byteorder = bo.equals( "MSF" ) ? 1 : 2;
    log.logBasic( "byteorder (MSF) bytes  = " + byteorder );

    //Nr of variables,K

    bytes = readTagBytes( "K", 2 );
    // The variable count K is an unsigned 2-byte value, from 0 to 65535.
    this.nvar = bytes.getChar();
    log.logBasic( "nvar (K) bytes = " + nvar );

    //Nr of observations,N

    if ( ds_format > 117 ) {
      bytes = readTagBytes( "N", 8 );
    } else {
      bytes = readTagBytes( "N", 4 );
    }
    // The 4-byte count of 117 is widened without sign, so 0xFFFFFFFF gives 4294967295 rather than
    // -1.
    this.nobs = ds_format > 117 ? bytes.getLong() : getUnsignedInt( bytes.getInt() );
    log.logBasic( "nobs (N) bytes = " + nobs );

    //Data Label,label

    bytes = readTagByteLength( "label" );
    // The length comes from the prefix read by readTagByteLength; an empty label gives null from
    // readString.
    this.data_label = readString( bytes, bytes.limit() );
    log.logBasic( "data_label (label) bytes = " + data_label );

    //Time Stamp,timestamp

    bytes = readTagByteLength( "timestamp" );
    this.time_stamp = readString( bytes, bytes.limit() );
    log.logBasic( "time_stamp (timestamp) bytes = " + time_stamp );

    log.logBasic( "Before </header> Tag = " + tag );
    tag = readTag( "</header>".length() );
    if ( !tag.equals( "/header" ) ) {
      throw new KettleException( "Invalid file format: header tag not closed" );
    }

    // Map,map

    log.logBasic( "Before 'map' Tag = " + tag );
    // The map holds 14 eight-byte offsets, 14 * 8 = 112 bytes, read below in the order they are
    // stored.
    bytes = readTagBytes( "map", 112 );

    this.pos_hdr = bytes.getLong();
    log.logBasic( "pos_hdr = " + pos_hdr );
    this.pos_map = bytes.getLong();
    log.logBasic( "pos_map = " + pos_map );
    this.pos_types = bytes.getLong();
    log.logBasic( "pos_types = " + pos_types );
    this.pos_varnames = bytes.getLong();
    log.logBasic( "pos_varnames = " + pos_varnames );
    this.pos_srtlist = bytes.getLong();
    log.logBasic( "pos_srtlist = " + pos_srtlist );
    this.pos_fmts = bytes.getLong();
    log.logBasic( "pos_fmts = " + pos_fmts );
    this.pos_vlblnames = bytes.getLong();
    log.logBasic( "pos_vlblnames = " + pos_vlblnames );
    this.pos_varlabs = bytes.getLong();
    log.logBasic( "pos_varlabs = " + pos_varlabs );
    this.pos_chars = bytes.getLong();
    log.logBasic( "pos_chars = " + pos_chars );
    this.pos_data = bytes.getLong();
    log.logBasic( "pos_data = " + pos_data );
    this.pos_strls = bytes.getLong();
    log.logBasic( "pos_strls = " + pos_strls );
    this.pos_vallabs = bytes.getLong();
    log.logBasic( "pos_vallabs = " + pos_vallabs );
    this.pos_tlr = bytes.getLong();
    log.logBasic( "pos_tlr = " + pos_tlr );
    this.pos_bot = bytes.getLong();

    log.logBasic( "Data: " + data_label + " - " + time_stamp );
    log.logBasic( "Number of variables: " + nvar + " Observations: " + nobs );
  }

  /**
   * Reads <tag>, exactly numBytes bytes and </tag>, and returns the bytes in a buffer ordered by
   * byteorder, positioned at 0. A short read is reported as end of file, a wrong name at either
   * end as a format error. E.g. readTagBytes("K", 2) expects "<K>", 2 bytes, then "</K>".
   */
  private ByteBuffer readTagBytes( String tag, int numBytes ) throws IOException, KettleException {
    byte[] buffer;
    int bytesRead;

    log.logBasic( "Tag = " + tag );

    // The limit allows two characters beyond the name, and surrounding white space is trimmed
    // before the comparison.
    String s = readTag( tag.length() + 2 ).trim();
    log.logBasic( "readTagBytes, tag = " + s );
    if ( !tag.equals( s ) ) {
      log.logBasic( "readTagBytes just before KettleException, tag = " + s );
      throw new KettleException( "Invalid file format: no '" + tag + "' tag" );
    }

    buffer = new byte[numBytes];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < numBytes ) {
      throw new IOException( "Unexpected end of file" );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    // The closing tag has one more character, the slash, and the limit leaves two to spare.
    s = readTag( tag.length() + 3 );

    if ( !( "/" + tag ).equals( s ) ) {
      throw new KettleException( "Invalid file format: '" + tag + "' tag not closed" );
    }

    return bytes;
  }

  /**
   * Like readTagBytes, but the number of bytes follows the opening tag as a length prefix instead
   * of being known beforehand; used for the header's label and timestamp.
   */
  private ByteBuffer readTagByteLength( String tag ) throws KettleException, IOException {
    int numBytes;
    byte[] buffer;
    int bytesRead;

    String s = null;

    if ( tag.equals( "label" ) && ds_format > 117 ) {
      s = readTag( tag.length() + 2 );
      log.logBasic( ds_format + ", s = readTag(tag.length() + 2) = " + s );
    } else {
      s = readTag( tag.length() + 2 );
      log.logBasic( ds_format + ", s = readTag(tag.length() + 2) = " + s );
    }

    if ( !tag.equals( s ) ) {
      throw new KettleException( "Invalid file format: no '" + tag + "' tag" );
    }

    // The length prefix is a single unsigned byte, so the text is 0 to 255 bytes long; the label
    // above release 117 has two bytes in the file's byte order.
    if ( tag.equals( "label" ) && ds_format > 117 ) {
      // Fewer than 2 bytes becomes -1, so the end-of-file check below covers both prefix sizes;
      // getChar reads the two bytes as unsigned, 0 to 65535.
      byte[] length = new byte[2];
      numBytes = this.rdr.read( length ) < 2 ? -1 : ByteBuffer.wrap( length ).order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN ).getChar();
    } else {
      // read() gives 0 to 255, or -1 at the end of the stream.
      numBytes = this.rdr.read();
    }
    log.logBasic( ds_format + ", Number of bytes read = " + numBytes );
    if ( numBytes == -1 ) {
      throw new IOException( "Unexpected end of file" );
    }

    // A zero length gives an empty buffer, which readString turns into null.
    buffer = new byte[numBytes];
    bytesRead = this.rdr.read( buffer );
    log.logBasic( ds_format + ", Bytes Read = " + bytesRead );
    if ( bytesRead < numBytes ) {
      throw new IOException( "Unexpected end of file" );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    log.logBasic( "numBytes = " + numBytes + ", bytes.toString() = " + bytes.toString() );

    s = readTag( tag.length() + 3 );
    log.logBasic( ds_format + ", s = readTag(tag.length() + 3) = " + s );

    if ( !( "/" + tag ).equals( s ) ) {
      throw new KettleException( "Invalid file format: '" + tag + "' tag not closed" );
    }

    return bytes;
  }

  /**
   * Reads one tag and returns what lies between '<' and '>', e.g. "header" or "/header"; nothing
   * past the '>' is consumed. Each byte becomes one char with no charset decoding. The first byte
   * must be '<', and if maxLength characters pass without a '>' the tag is rejected, so callers
   * pass at least the length of the name they expect.
   */
  private String readTag( int maxLength ) throws IOException {
    StringBuilder sb = new StringBuilder();

    int nextByte = this.rdr.read();
    if ( nextByte < 0 ) {
      throw new IOException( "Unexpected end of file" );
    }

    char nextChar = (char) nextByte;
    log.logBasic( "First char of each tag: " + nextChar );
    if ( nextChar != '<' ) {
      log.logBasic( "Before IOException (Invalid tag start), nextChar = " + nextChar + ", sb = " + sb.toString() + "" );
      throw new IOException( "Invalid tag start" );
    }

    while ( sb.length() < maxLength ) {
      nextByte = this.rdr.read();
      if ( nextByte < 0 ) {
        throw new IOException( "Unexpected end of file" );
      }
      nextChar = (char) nextByte;
      if ( ( nextChar ) == '>' ) {
        log.logBasic( "After closing >, nextChar = " + nextChar + ", sb = " + sb.toString() );
        return sb.toString();
      }
      sb.append( nextChar );
    }

    throw new IOException( "Tag content exceeded maximum length: " + sb.toString() );
  }

  /**
   * Each field is read past unused. The list ends at the first header whose length is 0 or less.
   */
  private void readExpansionFields() throws IOException {
    int len;
    len = getExpansionFldHdr();
    while ( len > 0 ) {
      // skip stops at the end of the reader's buffer, so the field is read past in full instead.
      long bytesRead = readBytes( len ).length;
      if ( bytesRead < len ) {
        throw new IOException( "Unexpected end of file whilst reading expansion fields" );
      }
      len = getExpansionFldHdr();
    }
  }

  /**
   * Reads one 5-byte expansion field header: a type byte, which is skipped, and a 4-byte length in
   * byteorder, returned as a signed int, so a length with its top bit set comes back negative and
   * ends readExpansionFields.
   */
  private int getExpansionFldHdr() throws IOException {
    byte[] buffer = new byte[5];
    int bytesRead = this.rdr.read( buffer );
    if ( bytesRead < 5 ) {
      throw new IOException( "Unexpected end of file whilst reading expansion field header" );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );
    bytes.position( 1 );

    return bytes.getInt();
  }

  /**
   * Reads the binary descriptors in file order, each block sized by nvar: type bytes, 33-byte
   * names, the sort list, formats, 33-byte value label names and 81-byte labels. For nvar = 3 in
   * release 114 that is 3 + 99 + 8 + 147 + 99 + 243 bytes.
   */
  private void readDescriptors() throws IOException {
    byte[] buffer;
    int formatLength, bytesRead;
    ByteBuffer bytes;

    byte[] typlist_b = new byte[nvar];
    typlist = new int[nvar];

    // A short read is treated as end of file; the same check follows each block below.
    bytesRead = this.rdr.read( typlist_b );
    if ( bytesRead < nvar ) {
      throw new IOException( "Unexpected end of file whilst reading type list" );
    }

    // Converts all type codes to unsigned values
    for ( int i = 0; i < typlist_b.length; i++ ) {
      typlist[i] = getUnsignedByte( typlist_b[i] );
    }

    // Variable Names
    buffer = new byte[33 * nvar];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < 33 * nvar ) {
      throw new IOException( "Unexpected end of file whilst reading variable names" );
    }
    bytes = ByteBuffer.wrap( buffer );

    variableNames = new ArrayList<>();
    for ( int i = 0; i < nvar; i++ ) {
      variableNames.add( readString( bytes, 33 ) );
    }

    // Now read and ignore the sort list, all of it: skip stops at the end of the reader's buffer.
    readBytes( 2 * ( nvar + 1 ) );

    // Variable Format List
    formatLength = ( ds_format == 113 ) ? 12 : 49;
    // Release 113 stores 12-byte formats, 114 and 115 store 49-byte ones.
    buffer = new byte[( formatLength * nvar )];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < formatLength * nvar ) {
      throw new IOException( "Unexpected end of file whilst reading variable formats" );
    }
    bytes = ByteBuffer.wrap( buffer );

    variableFormats = new ArrayList<>();
    for ( int i = 0; i < nvar; i++ ) {
      variableFormats.add( readString( bytes, formatLength ) );
    }

    // Variable Value Label names
    buffer = new byte[33 * nvar];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < 33 * nvar ) {
      throw new IOException( "Unexpected end of file whilst reading variable value label names" );
    }
    bytes = ByteBuffer.wrap( buffer );
    variableValueLabels = new ArrayList<>();
    for ( int i = 0; i < nvar; i++ ) {
      variableValueLabels.add( readString( bytes, 33 ) );
    }

    // Variable Labels
    buffer = new byte[81 * nvar];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < 81 * nvar ) {
      throw new IOException( "Unexpected end of file whilst reading variable labels" );
    }
    bytes = ByteBuffer.wrap( buffer );
    variableLabels = new ArrayList<>();
    for ( int i = 0; i < nvar; i++ ) {
      variableLabels.add( readString( bytes, 81 ) );
    }
  }

  /**
   * Closes the buffered reader after a failed open, ignoring any error so the caller sees the
   * exception that caused the failure.
   */
  private void closeReader() {
    if ( rdr != null ) {
      try {
        rdr.close();
      } catch ( IOException e ) { // ignore
      }
    }
  }

  /**
   * Reads bytes 1 to 108 of a binary file; byte 0, the release, was already taken by open(). The
   * 107-byte block holds filetype, an unused byte, nvar, nobs, the 81-byte label and the 18-byte
   * timestamp: 1 + 1 + 2 + 4 + 81 + 18 = 107.
   */
  private void readHeader() throws IOException {
    byte[] buffer;
    int bytesRead;

    // Byte order comes first so the rest of the header is decoded with it; 1 means big-endian.
    byteorder = this.rdr.read();
    log.logDetailed( "Byte order is " + ( byteorder == 1 ? "HILO" : "LOHI" ) );
    log.logBasic( "Byte order is " + ( byteorder == 1 ? "HILO" : "LOHI" ) );

    buffer = new byte[107];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < 107 ) {
      throw new IOException( "Unexpected end of file whilst reading file header" );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );
    bytes.position( 2 ); // skip filetype & unused
    // nvar is unsigned 16-bit and nobs unsigned 32-bit, e.g. bytes FF FF FF FF give 4294967295
    // observations.
    nvar = bytes.getChar();
    nobs = getUnsignedInt( bytes.getInt() );
    data_label = readString( bytes, 81 );
    time_stamp = readString( bytes, 18 );

    log.logBasic( "Data: " + data_label + " - " + time_stamp );
    log.logBasic( "Number of variables: " + nvar + " Observations: " + nobs );
  }

  /**
   * Keeps the low 32 bits as a non-negative long, e.g. -1 gives 4294967295 and 5 stays 5.
   */
  private long getUnsignedInt( int anInt ) {
    return anInt & 0xFFFFFFFFL;
  }

  /**
   * Drops all descriptor and label state and closes the buffered stream, which also closes the
   * stream it wraps.
   */
  @Override
  public void close() throws IOException {
    rowMeta = null;
    nvar = 0;
    nobs = 0;
    data_label = null;
    time_stamp = null;
    typlist = null;
    variableNames = null;
    variableFormats = null;
    variableValueLabels = null;
    variableLabels = null;
    currentLabel = null;
    if ( rdr != null ) {
      rdr.close();
    }
    rdr = null;
    inputStream = null;
  }

  /**
   * Consumes exactly length bytes from data, so the next field starts after them, and returns the
   * text before the first zero byte. A field whose first byte is zero gives null rather than an
   * empty string. E.g. a 33-byte field holding "age" and 30 zero bytes gives "age" and advances 33
   * bytes.
   */
  private String readString( ByteBuffer data, int length ) {
    byte[] str = new byte[length];
    data.get( str );
    int i;
    for ( i = 0; i < str.length; i++ ) {
      if ( str[i] == 0 ) {
        break;
      }
    }
    return i == 0 ? null : new String( str, 0, i, charSet );
  }

  /**
   * True when the display format starts with %t or %d, with an optional '-' after the %, e.g.
   * "%td", "%-tc" or "%d"; only the start of the format is tested. getFields uses it to give
   * numeric columns a date or timestamp type.
   */
  private boolean isDate( int index ) {
    boolean foundMatch = false;
    try {
      Pattern regex = Pattern.compile( "\\A%-?[td][cdC]?" );
      Matcher regexMatcher = regex.matcher( variableFormats.get( index ) );
      foundMatch = regexMatcher.find();
    } catch ( PatternSyntaxException ex ) {
      // Syntax error in the regular expression
    }
    return foundMatch;
  }

  /**
   * True for formats starting %tc or %tC, optionally %-tc; such a numeric column becomes a
   * timestamp, read as milliseconds by readTimeStamp, rather than a date in days.
   */
  private boolean isDateTime( int index ) {
    boolean foundMatch = false;
    try {
      Pattern regex = Pattern.compile( "\\A%-?[t][cC]" );
      Matcher regexMatcher = regex.matcher( variableFormats.get( index ) );
      foundMatch = regexMatcher.find();
    } catch ( PatternSyntaxException ex ) {
      // Syntax error in the regular expression
    }
    return foundMatch;
  }

  /**
   * Returns the cached row metadata, building it on the first call. Building also fixes rowSize,
   * so this call must come after open() and before the first getRow. Releases below 117 use the
   * one-byte codes, later ones the two-byte codes.
   */
  public RowMetaInterface getFields() throws KettlePluginException {
    if ( rowMeta != null ) {
      return rowMeta;
    }
    return ( ds_format < 117 ) ? getFieldsInternal() : getFieldsInternalNew();
  }

  /**
   * Builds one value meta per variable from the two-byte codes, named after the variable with its
   * label as comment, and adds each column's byte width to rowSize. Numeric columns with a date
   * format become DATE or TIMESTAMP with length -1. E.g. a byte, a 2-byte int with "%td", a double
   * and a 10-character string give INTEGER, DATE, NUMBER, STRING and rowSize 1 + 2 + 8 + 10 = 21.
   */
  private RowMetaInterface getFieldsInternalNew() throws KettlePluginException {

    rowMeta = new RowMeta();
    rowSize = 0;
    for ( int i = 0; i < nvar; i++ ) {
      ValueMetaInterface value = null;

      switch ( typlist[i] ) {
        case TYPEN_BYTE:
          // signed byte
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), ValueMetaInterface.TYPE_INTEGER );
          // Lengths are digit widths of the largest valid values: 3 for a byte, 5 for a 2-byte
          // int, 10 for a 4-byte int.
          value.setLength( 3 );
          value.setComments( variableLabels.get( i ) );
          rowSize++;
          break;
        case TYPEN_INT:
          // signed integer (2-byte)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_INTEGER );
          value.setLength( isDate( i ) ? -1 : 5 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 2;
          break;
        case TYPEN_LONG:
          // signed integer (4-byte)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_INTEGER );
          value.setLength( isDate( i ) ? -1 : 10 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 4;
          break;
        case TYPEN_FLOAT:
          // 4-byte floating point (single-precision)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_NUMBER );
          value.setLength( isDate( i ) ? -1 : 9 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 4;
          break;
        case TYPEN_DOUBLE:
          // 8-byte double floating point (double-precision)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_NUMBER );
          value.setLength( isDate( i ) ? -1 : 10 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 8;
          break;
        case TYPEN_STRL:
          // 8 bytes for a strL
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), ValueMetaInterface.TYPE_STRING );
          value.setLength( -1 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 8;
          break;
        default:
          // 1-2045 indicates a string of that length
          if ( typlist[i] <= 2045 ) {
            // For string codes the code itself is the fixed width in bytes, e.g. code 10 gives a
            // 10-byte column.
            value = ValueMetaFactory.createValueMeta( variableNames.get( i ), ValueMetaInterface.TYPE_STRING );
            value.setLength( typlist[i] );
            value.setComments( variableLabels.get( i ) );
            rowSize += typlist[i];
          } else {
            System.out.println( "Unknown Datatype" + typlist[i] );
          }
      }

      // A column with an unknown code adds nothing to rowMeta and nothing to rowSize.
      if ( value != null ) {
        rowMeta.addValueMeta( value );
      }
    }

    return rowMeta;
  }

  /**
   * Same mapping for the binary releases, using the one-byte codes 251 to 255 and string widths 1
   * to 244.
   */
  private RowMetaInterface getFieldsInternal() throws KettlePluginException {
    rowMeta = new RowMeta();

    rowSize = 0;
    for ( int i = 0; i < nvar; i++ ) {
      ValueMetaInterface value = null;

      switch ( typlist[i] ) {
        case TYPE_BYTE:
          // signed byte
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), ValueMetaInterface.TYPE_INTEGER );
          value.setLength( 3 );
          value.setComments( variableLabels.get( i ) );
          rowSize++;
          break;
        case TYPE_INT:
          // signed integer (2-byte)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_INTEGER );
          value.setLength( isDate( i ) ? -1 : 5 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 2;
          break;
        case TYPE_LONG:
          // signed integer (4-byte)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_INTEGER );
          value.setLength( isDate( i ) ? -1 : 10 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 4;
          break;
        case TYPE_FLOAT:
          // 4-byte floating point (single-precision)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_NUMBER );
          value.setLength( isDate( i ) ? -1 : 9 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 4;
          break;
        case TYPE_DOUBLE:
          // 8-byte double floating point (double-precision)
          value = ValueMetaFactory.createValueMeta( variableNames.get( i ), isDate( i ) ? ( isDateTime( i ) ? ValueMetaInterface.TYPE_TIMESTAMP : ValueMetaInterface.TYPE_DATE ) : ValueMetaInterface.TYPE_NUMBER );
          value.setLength( isDate( i ) ? -1 : 10 );
          value.setComments( variableLabels.get( i ) );
          rowSize += 8;
          break;
        default:
          // 1-244 indicates a string of that length
          if ( typlist[i] <= 244 ) {
            value = ValueMetaFactory.createValueMeta( variableNames.get( i ), ValueMetaInterface.TYPE_STRING );
            value.setLength( typlist[i] );
            value.setComments( variableLabels.get( i ) );
            rowSize += typlist[i];
          } else {
            System.out.println( "Unknown Datatype" + typlist[i] );
          }
      }

      if ( value != null ) {
        rowMeta.addValueMeta( value );
      }
    }

    return rowMeta;
  }

  public String getStata_file() {
    return stata_file;
  }

  public void setStata_file( String stata_file ) {
    this.stata_file = stata_file;
  }

  public int getNvar() {
    return nvar;
  }

  public long getNobs() {
    return nobs;
  }

  public String getData_label() {
    return data_label;
  }

  public Object[] getRow( RowMetaInterface fields ) throws KettleException {
    // Allocates a fresh row sized for the given fields and fills it.
    return getRow( RowDataUtil.allocateRowData( fields.size() ) );
  }

  /**
   * Fills r with the next observation, or returns null once all nobs have been read; r needs at
   * least nvar cells. Releases above 115 use the tagged layout, where reaching the end of the data
   * also moves the stream on to the value labels.
   */
  public Object[] getRow( Object[] r ) throws KettleException {
    try {
      return ds_format > 115 ? nextRecordNew( r ) : nextRecord( r );
    } catch ( IOException e ) {
      log.logError( "Unable to read row : " + e.toString() );
      throw new KettleException( "Unable to read row from Stata file", e );
    }
  }

  private Object[] nextRecordNew( Object[] r ) throws IOException {

    ++cobs;
    // Past the last observation the stream is moved to the value labels: </data> is checked, the
    // strL section is skipped by its size from the map, pos_vallabs - pos_strls, and
    // <value_labels> is consumed, leaving nextValueLabelNew at the first <lbl>.
    if ( cobs > nobs ) {

      String tag = readTag( "</data>".length() );
      if ( !tag.equals( "/data" ) ) {
        throw new IOException( "Invalid file format: data tag not closed" );
      }

      long bytesToSkip = pos_vallabs - pos_strls;
      for ( int i = 0; i < bytesToSkip; i++ ) {
        this.rdr.read();
      }

      tag = readTag( "<value_labels>".length() );
      if ( !( "value_labels".equals( tag ) ) ) {
        throw new IOException( "Invalid file format: value_labels tag not found" );
      }

      return null;
    }

    // The whole observation is read at once, and each cell then takes its width from the buffer in
    // column order; those widths sum to rowSize, so the buffer ends exactly after the last cell.
    byte[] buffer = new byte[rowSize];

    int bytesRead = this.rdr.read( buffer );
    if ( bytesRead < rowSize ) {
      throw new IOException( "Unexpected end of file whilst reading observation " + cobs );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    // Decoding follows the type in rowMeta while the byte width comes from typlist, e.g. a DATE
    // column stored as a 4-byte int is read by readDate with TYPEN_LONG.
    for ( int i = 0; i < nvar; i++ ) {
      switch ( rowMeta.getValueMeta( i ).getType() ) {
        case ValueMetaInterface.TYPE_STRING:
          // A strL cell takes 8 bytes as two 4-byte values, which are read only to keep the
          // following fields aligned.
          if ( typlist[i] == TYPEN_STRL ) {
            getUnsignedInt( bytes.getInt() ); //v
            getUnsignedInt( bytes.getInt() ); //o
            r[i] = null; // strL values are not resolved
          } else {
            // The type code is the fixed width of the string cell.
            r[i] = readString( bytes, typlist[i] );
          }
          break;
        case ValueMetaInterface.TYPE_NUMBER:
          r[i] = readNumber( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          r[i] = readInteger( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_DATE:
          r[i] = readDate( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
          r[i] = readTimeStamp( bytes, typlist[i] );
          break;
        default:
          break;
      }
    }

    return r;
  }

  private Object[] nextRecord( Object[] r ) throws IOException {
    int bytesRead;
    byte[] buffer;

    // Once cobs passes nobs, e.g. on the fourth call for nobs = 3, null is returned and the stream
    // stands at the first value label table, which follows the data in the binary layout.
    if ( ++cobs > nobs ) {
      return null;
    }

    buffer = new byte[rowSize];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < rowSize ) {
      throw new IOException( "Unexpected end of file whilst reading observation " + cobs );
    }

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    // Cells are decoded as in nextRecordNew, without the strL branch, since one-byte codes cannot
    // hold TYPEN_STRL.
    for ( int i = 0; i < nvar; i++ ) {
      switch ( rowMeta.getValueMeta( i ).getType() ) {
        case ValueMetaInterface.TYPE_STRING:
          r[i] = readString( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_NUMBER:
          r[i] = readNumber( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          r[i] = readInteger( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_DATE:
          r[i] = readDate( bytes, typlist[i] );
          break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
          r[i] = readTimeStamp( bytes, typlist[i] );
          break;
        default:
          break;
      }
    }

    return r;
  }

  /**
   * Reads the next binary value label table as a name with parallel lists of values and labels, or
   * returns null when fewer than 40 header bytes remain, which is how the end of the file ends the
   * list.
   */
  public StataValueLabel nextValueLabel() throws IOException {
    StataValueLabel label = null;
    byte[] buffer;
    int bytesRead;

    buffer = new byte[SIZE_HDR];
    bytesRead = this.rdr.read( buffer );
    if ( bytesRead < SIZE_HDR ) {
      return label;
    }
    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    // len counts the table body after this header: n, txtlen, the offsets, the values and the
    // text.
    int len = bytes.getInt();
    label = new StataValueLabel( readString( bytes, 33 ) );

    // Fewer than 8 bytes cannot hold n and txtlen.
    if ( len < 8 ) {
      throw new IOException( "Invalid value label table length for " + label.getName() );
    }
    buffer = readBytes( len );
    if ( buffer.length < len ) {
      throw new IOException( "Unexpected end of file whilst reading value label table for " + label.getName() );
    }
    bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    int n = bytes.getInt();
    int txtlen = bytes.getInt();
    // Rejects counts that do not fit in len before any array is sized by n.
    checkValueLabelTable( len, n, txtlen, label.getName() );

    int[] off = new int[n];
    for ( int i = 0; i < n; i++ ) {
      off[i] = bytes.getInt();
    }

    for ( int i = 0; i < n; i++ ) {
      label.addValue( bytes.getInt() );
    }

    // Labels are read one after another from the start of the text; each offset only sets a
    // length, the next offset minus this one, and the last label runs to txtlen. E.g. offsets 0
    // and 5 with txtlen 12 give labels of 5 and 7 bytes.
    for ( int i = 0; i < n; i++ ) {
      int pos = ( i < ( n - 1 ) ) ? off[i + 1] : txtlen;
      if ( off[i] < 0 || pos < off[i] || pos > txtlen ) {
        throw new IOException( "Invalid value label offsets for " + label.getName() );
      }
      label.addLabel( readString( bytes, pos - off[i] ) );
    }
    return label;
  }

  /**
   * Each entry takes an offset and a value, 8 bytes, after the 8 bytes of n and txtlen, so n may
   * be at most (len - 8) / 8 and the text at most len - 8 - 8n bytes. E.g. len 40 allows n up to
   * 4; with n = 2 the text may take up to 16 bytes.
   */
  private void checkValueLabelTable( int len, int n, int txtlen, String name ) throws IOException {
    if ( n < 0 || n > ( len - 8 ) / 8 || txtlen < 0 || txtlen > len - 8 - 8 * n ) {
      throw new IOException( "Invalid value label table for " + name );
    }
  }

  /**
   * Reads up to length bytes in 8192-byte chunks and stops early at the end of the stream, so the
   * result may be shorter; callers compare its length with what they asked for. It loops because
   * one read can return fewer bytes than requested before the end. length must not be negative,
   * since it also sizes the initial capacity.
   */
  private byte[] readBytes( int length ) throws IOException {
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( length, chunk.length ) );
    int remaining = length;
    while ( remaining > 0 ) {
      int count = this.rdr.read( chunk, 0, Math.min( remaining, chunk.length ) );
      if ( count < 0 ) {
        break;
      }
      out.write( chunk, 0, count );
      remaining -= count;
    }
    return out.toByteArray();
  }

  /**
   * Tagged counterpart of nextValueLabel, reading one <lbl> chunk. The first tag is read with room
   * for "/value_labels", so the closing </value_labels>, or any tag other than lbl, ends the list
   * with null. The header holds a 129-byte name above release 117 and a 33-byte name otherwise,
   * 136 or 40 bytes in all.
   */
  public StataValueLabel nextValueLabelNew() throws IOException {
    String tag = readTag( "</value_labels>".length() );
    log.logBasic( "Before opening <lb> tag: " + tag );

    if ( !tag.equals( "lbl" ) ) {
      return null;
    }

    log.logBasic( "After opening <lb> tag: " + tag );
    byte[] buffer;
    int bytesRead;

    StataValueLabel label = null;

    // 4-byte length + name + 3 bytes padding: 40 as in binary files, with a 129-byte name above
    // release 117.
    int nameLength = ds_format > 117 ? 129 : 33;
    int bufferLength = 4 + nameLength + 3;
    log.logBasic( "StataReader.SIZE_HDR = " + SIZE_HDR );

    buffer = new byte[bufferLength];
    bytesRead = this.rdr.read( buffer );
    log.logBasic( "bytesRead = " + bytesRead );

    // A short header also ends the list with null.
    if ( bytesRead < bufferLength ) {
      return label;
    }
    log.logBasic( "bufferLength = " + bufferLength );

    ByteBuffer bytes = ByteBuffer.wrap( buffer );
    log.logBasic( "bytes.array().length = " + bytes.array().length );

    log.logBasic( "ByteBuffer, bytes = " + new String( bytes.array(), Charset.forName( "ASCII" ) ) );

    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    // Length first, then the name; the padding bytes stay unread in the buffer.
    int len = bytes.getInt();
    log.logBasic( "bytes.getInt() = " + len );

    String valueLabelText = readString( bytes, nameLength );
    log.logBasic( "valueLabelText = " + valueLabelText );

    log.logBasic( "Just Before: new StataValueLabel(valueLabelText)" );
    label = new StataValueLabel( valueLabelText );
    log.logBasic( "Just Before: label.getLabels().get(1)" );
    log.logBasic( "Just After: label.getLabels().get(1)" );

    if ( len < 8 ) {
      throw new IOException( "Invalid value label table length for " + label.getName() );
    }
    buffer = readBytes( len );
    if ( buffer.length < len ) {
      throw new IOException( "Unexpected end of file whilst reading value label table for " + label.getName() );
    }

    bytes = ByteBuffer.wrap( buffer );
    bytes.order( byteorder == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

    int n = bytes.getInt();
    log.logBasic( "The value of n = " + n );
    int txtlen = bytes.getInt();
    log.logBasic( "The value of txtlen = " + txtlen );
    checkValueLabelTable( len, n, txtlen, label.getName() );

    int[] off = new int[n];
    for ( int i = 0; i < n; i++ ) {
      off[i] = bytes.getInt();
    }

    for ( int i = 0; i < n; i++ ) {
      label.addValue( bytes.getInt() );
    }

    for ( int i = 0; i < n; i++ ) {
      int pos = ( i < ( n - 1 ) ) ? off[i + 1] : txtlen;
      if ( off[i] < 0 || pos < off[i] || pos > txtlen ) {
        throw new IOException( "Invalid value label offsets for " + label.getName() );
      }
      label.addLabel( readString( bytes, pos - off[i] ) );
    }

    log.logBasic( "Before opening </lb> tag: " + tag );
    // Each table must be followed by </lbl> before the next one is read.
    tag = readTag( "</lbl>".length() );
    log.logBasic( "After opening </lb> tag: " + tag );
    if ( !tag.equals( "/lbl" ) ) {
      throw new IOException( "Invalid file format: lbl tag not closed" );
    }

    return label;
  }

  /**
   * Returns one value label row per call across all tables: the action for value labels, the table
   * name, the value as Long and the label. currentLabel and lastLabelValue carry the position
   * between calls, and null comes back once no table is left. It must be called after getRow has
   * returned null, since only then is the stream at the value labels. E.g. a table sex with 1 Male
   * and 2 Female gives two rows, and the third call loads the next table.
   */
  public Object[] getLabelRow( Object[] r ) throws IOException {
    if ( currentLabel == null ) {
      // A table without entries gives no rows, so the next table is loaded in its place.
      do {
        // Releases above 115 read the tagged <lbl> chunks.
        currentLabel = ds_format > 115 ? nextValueLabelNew() : nextValueLabel();
      } while ( currentLabel != null && currentLabel.size() == 0 );
      // Each new table starts at its first pair.
      lastLabelValue = 0;
    }
    if ( currentLabel != null ) {
      r[INDEX_ACTION] = ACTION_VALLABEL;
      r[INDEX_NAME] = currentLabel.getName();
      r[INDEX_VALUE] = new Long( currentLabel.getValues().get( lastLabelValue ) ); //Long value
      r[INDEX_LABEL] = currentLabel.getLabels().get( lastLabelValue++ );
      // After the last pair the table is dropped so the next call loads another.
      if ( lastLabelValue >= currentLabel.size() ) {
        currentLabel = null;
      }
      return r;
    } else {
      return null;
    }
  }

  /**
   * Fills a row for the data set's label, named by the file path; the label is null when the file
   * has none.
   */
  public Object[] dataLabelRecord( Object[] r ) {
    r[INDEX_ACTION] = ACTION_DATALABEL;
    r[INDEX_NAME] = stata_file;
    r[INDEX_LABEL] = data_label;
    return r;
  }

  /**
   * Returns a row for the label of variable index, or null when no descriptors are loaded or the
   * variable has no label, so a caller can loop over 0 to nvar - 1 and skip the nulls.
   */
  public Object[] variableLabelRecord( Object[] r, int index ) {
    if ( variableLabels != null ) {
      String label = variableLabels.get( index );
      if ( !Const.isEmpty( label ) ) {
        r[INDEX_ACTION] = ACTION_VARLABEL;
        r[INDEX_NAME] = variableNames.get( index );
        r[INDEX_LABEL] = label;
      } else {
        r = null;
      }
    } else {
      r = null;
    }
    return r;

  }

  /**
   * Same, for the name of the value label table attached to the variable; null when it has none.
   */
  public Object[] variableValueLabelRecord( Object[] r, int index ) {
    if ( variableLabels != null ) {
      String label = variableValueLabels.get( index );
      if ( !Const.isEmpty( label ) ) {
        r[INDEX_ACTION] = ACTION_VARVALLABEL;
        r[INDEX_NAME] = variableNames.get( index );
        r[INDEX_LABEL] = label;
      } else {
        r = null;
      }
    } else {
      r = null;
    }
    return r;

  }

  /**
   * Decodes a float or double cell. Values above the thresholds give null, and so does NaN, since
   * any comparison with it is false. Other type codes consume nothing and give null.
   */
  private Double readNumber( ByteBuffer bytes, int format ) {
    Double value;
    switch ( format ) {
      case TYPE_FLOAT:
      case TYPEN_FLOAT:
        float f = bytes.getFloat();
        value = ( f <= NONMISSING_FLOAT ) ? new Double( f ) : null;
        break;
      case TYPE_DOUBLE:
      case TYPEN_DOUBLE:
        double d = bytes.getDouble();
        value = ( d <= NONMISSING_DOUBLE ) ? new Double( d ) : null;
        break;
      default:
        value = null;
    }
    return value;
  }

  /**
   * Decodes a byte, 2-byte or 4-byte cell as a signed Long; values above the thresholds give null,
   * e.g. a byte of 101 is null while -5 stays -5. Other type codes consume nothing.
   */
  private Long readInteger( ByteBuffer bytes, int format ) {
    Long value;
    switch ( format ) {
      case TYPE_BYTE:
      case TYPEN_BYTE:
        byte by = bytes.get();
        value = ( by <= NONMISSING_BYTE ) ? new Long( by ) : null;
        break;
      case TYPE_INT:
      case TYPEN_INT:
        short s = bytes.getShort();
        value = ( s <= NONMISSING_INT ) ? new Long( s ) : null;
        break;
      case TYPE_LONG:
      case TYPEN_LONG:
        int i = bytes.getInt();
        value = ( i <= NONMISSING_LONG ) ? new Long( i ) : null;
        break;
      default:
        value = null;
    }
    return value;
  }

  /**
   * Same epoch as readDate, but the integer and float values are added as milliseconds. They are
   * wall-clock milliseconds, so the change in the zone's offset since the epoch (summer time) is
   * taken off the result.
   */
  private Date readTimeStamp( ByteBuffer bytes, int format ) {
    Date date;
    // The epoch is midnight of 1 Jan 1960 in the default time zone.
    Calendar cal = Calendar.getInstance();
    cal.set( Calendar.YEAR, 1960 );
    cal.set( Calendar.MONTH, Calendar.JANUARY );
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    Date epoch = cal.getTime();
    switch ( format ) {
      case TYPE_BYTE:
      case TYPEN_BYTE:
        byte by = bytes.get();
        date = ( by <= NONMISSING_BYTE ) ? DateUtils.addMilliseconds( epoch, by ) : null;
        break;
      case TYPE_INT:
      case TYPEN_INT:
        short s = bytes.getShort();
        date = ( s <= NONMISSING_INT ) ? DateUtils.addMilliseconds( epoch, s ) : null;
        break;
      case TYPE_LONG:
      case TYPEN_LONG:
        int i = bytes.getInt();
        date = ( i <= NONMISSING_LONG ) ? DateUtils.addMilliseconds( epoch, i ) : null;
        break;
      case TYPE_FLOAT:
      case TYPEN_FLOAT:
        float f = bytes.getFloat();
        // Float values are rounded to whole milliseconds.
        date = ( f <= NONMISSING_FLOAT ) ? DateUtils.addMilliseconds( epoch, Math.round( f ) ) : null;
        break;
      case TYPE_DOUBLE:
      case TYPEN_DOUBLE:
        double d = bytes.getDouble();
        if ( d <= NONMISSING_DOUBLE ) {
          // The double path adds the rounded milliseconds as a long, so values beyond the int
          // range are kept.
          long millis = cal.getTimeInMillis() + Math.round( d ); // answer should be in milliseconds
          cal.setTimeInMillis( millis );
          date = cal.getTime();
        } else {
          date = null;
        }
        break;
      default:
        date = null;
    }
    if ( date != null ) {
      // E.g. in a zone one hour ahead of UTC in January and two in July, a July value has one hour
      // taken off, so the result shows the wall-clock time the value encodes.
      date = new Date( date.getTime() + TimeZone.getDefault().getOffset( epoch.getTime() ) - TimeZone.getDefault().getOffset( date.getTime() ) );
    }
    return date;
  }

  /**
   * Values count days from 1 Jan 1960 in the default time zone. For example 366 gives 1 Jan 1961,
   * because 1960 is a leap year.
   */
  private Date readDate( ByteBuffer bytes, int format ) {
    Date date;
    // Midnight of 1 Jan 1960 in the default zone; addDays moves by calendar days, so summer time
    // does not shift the hour.
    Calendar cal = Calendar.getInstance();
    cal.set( Calendar.YEAR, 1960 );
    cal.set( Calendar.MONTH, Calendar.JANUARY );
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    Date epoch = cal.getTime();
    switch ( format ) {
      case TYPE_BYTE:
      case TYPEN_BYTE:
        byte by = bytes.get();
        // Negative counts go back before 1960, e.g. -1 gives 31 Dec 1959.
        date = ( by <= NONMISSING_BYTE ) ? DateUtils.addDays( epoch, by ) : null;
        break;
      case TYPE_INT:
      case TYPEN_INT:
        short s = bytes.getShort();
        date = ( s <= NONMISSING_INT ) ? DateUtils.addDays( epoch, s ) : null;
        break;
      case TYPE_LONG:
      case TYPEN_LONG:
        int i = bytes.getInt();
        date = ( i <= NONMISSING_LONG ) ? DateUtils.addDays( epoch, i ) : null;
        break;
      case TYPE_FLOAT:
      case TYPEN_FLOAT:
        float f = bytes.getFloat();
        // Float and double counts are rounded to whole days, e.g. 2.6 rounds to 3 and gives 4 Jan
        // 1960.
        date = ( f <= NONMISSING_FLOAT ) ? DateUtils.addDays( epoch, Math.round( f ) ) : null;
        break;
      case TYPE_DOUBLE:
      case TYPEN_DOUBLE:
        double d = bytes.getDouble();
        // The rounded long is cast to int for addDays.
        date = ( d <= NONMISSING_DOUBLE ) ? DateUtils.addDays( epoch, (int) Math.round( d ) ) : null;
        break;
      default:
        date = null;
    }
    return date;
  }

}
