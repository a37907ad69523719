package weltevan.stata;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Writes a Stata binary file in a fixed call order: open, writeHeader, writeDescriptors, writeRow
 * for each record, then finaliseOutput. The header counts start as zero placeholders and are
 * filled in later by seeking back once they are known.
 */
public class StataWriter implements Closeable
{
  private static final int TYPE_BYTE   = 251;
  private static final int TYPE_LONG   = 253;
  private static final int TYPE_DOUBLE = 255;

  private static final int MISSING_LONG = 2147483621;
  private static final double MISSING_DOUBLE = 8.989e+307;
  private static final Charset charSet = Charset.forName("UTF-8");

  private static final String ACTION_DATALABEL = "lab";
  private static final String ACTION_VARLABEL  = "var";
  private static final String ACTION_VARVALLABEL = "val";
  private static final String ACTION_VALLABEL = "def";

  public static final int INDEX_ACTION = 0;
  public static final int INDEX_NAME = 1;
  public static final int INDEX_VALUE = 2;
  public static final int INDEX_LABEL = 3;

  private static final long MILLISPERDAY = 24 * 60 * 60 * 1000;

  // Base date from which all dates in Stata are calculated - 1 Jan 1960
  private final Date base = new GregorianCalendar(1960, 0, 1, 0, 0).getTime();
 
  private final LogChannelInterface log;
  private final String stata_file;
  private RandomAccessFile outFile;
  private Long nObsPosition;
  private Long nVarPosition;

  private List<ValueMetaInterface> flds = null;

  private Map<String, String> varValLabelMap = null;
  private Map<String, String> varLabelMap = null;

  // value labels - name/value/label triplets
  private List<StataValueLabel> valLabels = null;
  private StataValueLabel lastValLabel = null;

  private String datasetLabel;

  public StataWriter(LogChannelInterface log, String fileName) throws Exception
  {
    this.log = log;
    log.logBasic("StataWriter created, filename="+fileName);
    this.stata_file = fileName;
  }

  public String getStata_file()
  {
    return stata_file;
  }

  public String getDatasetLabel()
  {
    return this.datasetLabel;
  }

  public void setDatasetLabel(String datasetLabel)
  {
    this.datasetLabel = datasetLabel;
  }

  public void open() throws Exception
  {
    try
    {
      File file = new File(this.stata_file);
      if(file.exists())
        file.delete();
      // RandomAccessFile in "rw" mode keeps an existing file's bytes, and later steps seek to
      // length() to append. The old file is therefore deleted first.
      outFile = new RandomAccessFile(file, "rw");
      varLabelMap = new HashMap<String, String>();
      varValLabelMap = new HashMap<String, String>();
      valLabels = new ArrayList<StataValueLabel>();
    }
    catch(IOException ex)
    {
      close();
      throw new Exception("Error creating file '" + this.stata_file);
    }
  }

  @Override
  public void close() throws IOException
  {
    if(outFile != null)
      outFile.close();
  }

  /**
   * Write the header section
   * @param defaultDatasetLabel label used when no data label has been set
   * @throws IOException
   */
  public void writeHeader(String defaultDatasetLabel) throws IOException
  {
    // 115 1 1 0 
    outFile.writeByte('s');
    outFile.writeByte(1);
    outFile.writeByte(1);
    outFile.writeByte(0); // unused
 
    // write placeholder for number of variables
    nVarPosition = outFile.getFilePointer();
    // Placeholder for the variable count, which writeDescriptors seeks back to and fills in. It is
    // two bytes, so at most 65535 fields fit.
    outFile.writeShort(0);

    // write placeholder for number of observations (records)
    nObsPosition = outFile.getFilePointer();
    // Placeholder for the observation count, which finaliseOutput fills in.
    outFile.writeInt(0);

    // Write data label - replace empty data label with the default label 
    outFile.write(stringToBytes(Const.isEmpty(this.datasetLabel) ? defaultDatasetLabel : this.datasetLabel, 81));

    // Write timestamp (dd MMM yyyy HH:mm) 
    String date = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(new Date());
    // The pattern gives 17 characters, leaving at least one zero byte in the 18-byte field. "HH"
    // is the 24-hour clock and the month names are English, as Stata writes them.
    outFile.write(stringToBytes(date, 18));
  }
  
  /**
   * Write a string to byte array, padding it out to a fixed length
   * @param text
   * @param length
   * @return
   */
  private byte[] stringToBytes(String text, int length)
  {
    // The result is always exactly length bytes: the UTF-8 encoding is cut at length bytes and the
    // rest stays zero. For example, "abc" with length 5 gives 61 62 63 00 00. A value that fills
    // the field has no zero terminator, and null gives all zeros.
    byte[] bytes = new byte[length];
    Arrays.fill(bytes, (byte)0);
    if(text != null)
    {
      byte[] encoded = text.getBytes(charSet);
      System.arraycopy(encoded, 0, bytes, 0, Math.min(encoded.length, length));
    }
    return bytes;
  }

  /**
   * Update meta information with data from meta rows. Labels etc
   * @param data
   * @param infoRow
   * @throws KettleValueException 
   */
  public void processMetaRow(StataOutputData data, Object[] infoRow) throws KettleValueException
  {
    String action = data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_ACTION]);
    if(!Const.isEmpty(action))
    switch(action)
    {
      case ACTION_DATALABEL :
        // Data label - run through environment variable substitution
        setDatasetLabel(data.step.environmentSubstitute(data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_LABEL])));
        break;
      case ACTION_VARLABEL :
        // variable label 
        varLabelMap.put(data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_NAME]),
          data.step.environmentSubstitute(data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_LABEL])));
        break;
      case ACTION_VARVALLABEL :
        // variable to value label map - does not substitute
        varValLabelMap.put(data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_NAME]), 
          data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_LABEL]));
        break;
      case ACTION_VALLABEL :
        // value label definitions - labels are substituted
        String labelName = data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_NAME]);
        // Consecutive definition rows with the same name add to one value label set. A name that
        // reappears after a different one starts a new set with the same name. A null name keeps
        // adding to the previous set.
        if(labelName != null && (lastValLabel == null || !labelName.equals(lastValLabel.getName())))
        {
          lastValLabel = new StataValueLabel(labelName);
          valLabels.add(lastValLabel);
        }
        String label = data.metaRowMeta.getString(infoRow,  data.metaFieldMap[INDEX_LABEL]);
        // A row with an empty label only opens a set. A pair that arrives before any set exists is
        // dropped. A null value is logged and stored as -1 so values and labels stay paired.
        if(!Const.isEmpty(label) && lastValLabel != null)
        {
          label = data.step.environmentSubstitute(label);
          Long value = data.metaRowMeta.getInteger(infoRow,  data.metaFieldMap[INDEX_VALUE]);
          if(value == null)
          {
            log.logError("Value label "+labelName+"."+label+" has null value");
            lastValLabel.addValue(-1);
          } else 
            lastValLabel.addValue(value.intValue());
          lastValLabel.addLabel(label);
        }
        break;
      default:
        // Do nothing
    }
  }

  /**
   * Finish writing records, update record count and write any value labels
   * @param linesWritten
   * @throws IOException
   */
  public void finaliseOutput(long linesWritten) throws IOException
  {
    // Write number of records (observations)
    outFile.seek(nObsPosition);
    // The cast keeps only the low 32 bits of linesWritten.
    outFile.writeInt((int)(linesWritten));
    // Write value labels
    if(valLabels != null)
    {
      // Value labels are appended after the last data record, so this must run after all rows are
      // written.
      outFile.seek(outFile.length());
      writeValLabels();
    }
  }

  /**
   * Append value labels to output file
   * @throws IOException
   */
  private void writeValLabels() throws IOException
  {
    // Each entry is a 4-byte table length (not counting the name or padding), a 33-byte
    // zero-padded name, 3 zero bytes, then the table.
    log.logDetailed("Writing value labels");
    byte[] padding = new byte[3];
    Arrays.fill(padding, (byte)0);

    for(int i = 0; i < valLabels.size(); i++)
    {
      StataValueLabel label = valLabels.get(i);

      byte[] valLabelTable = label.getValueLabelTable();
      int len = valLabelTable.length; // length is written before the name
      outFile.writeInt(len);
      outFile.write(stringToBytes(label.getName(), 33));
      // 3 bytes padding
      outFile.write(padding);
      // label table
      outFile.write(valLabelTable);
    }
  }

  /**
   * Write data set descriptors - deferred until metadata received.
   * @param data
   * @throws KettleException
   */
  public void writeDescriptors(StataOutputData data) throws KettleException
  {
    try
    {
      // move to var count position in header
      outFile.seek(nVarPosition);
      // writeShort keeps only the low 16 bits of the field count.
      outFile.writeShort(data.outputRowMeta.size());
      // move to end of file
      outFile.seek(outFile.length());

      log.logDetailed("  Wrting Type List");
      flds = data.outputRowMeta.getValueMetaList();
      outFile.write(getTyplist(flds));
      log.logDetailed("  Wrting Variable List");
      outFile.write(getVarlist(flds));
      // Write empty sort list
      byte[] buffer = new byte[2 *(data.outputRowMeta.size() + 1)];
      // The sort list is zero-filled: two bytes per field plus a two-byte terminator, so 3 fields
      // give 8 bytes and no sort order.
      Arrays.fill(buffer, (byte)0);
      outFile.write(buffer);

      log.logDetailed("  Wrting Format List");
      outFile.write(getFmtList(flds));
      log.logDetailed("  Wrting Label List");
      outFile.write(getLblList(flds));
      log.logDetailed("  Wrting Variable Label List");
      outFile.write(getVarLblList(flds));
      // Write 5 byte terminator
      buffer = new byte[5];
      Arrays.fill(buffer, (byte)0);
      outFile.write(buffer);
    }
    catch(IOException|KettleException ex)
    {
      throw new KettleException("Error writing descriptors", ex);
    }
  }

  /**
   * Get types list
   * @param fldList
   * @return
   * @throws KettleException
   */
  private byte[] getTyplist(List<ValueMetaInterface> fldList) throws KettleException
  {
    // There is one type byte per field. Numeric codes are unsigned values stored in a signed byte:
    // 255 - 256 = -1 is 0xFF, and 253 - 256 = -3 is 0xFD. For strings the byte is the width
    // itself, so 244 becomes (byte) -12, which is 0xF4. Capping widths at 244 keeps them below the
    // numeric codes, which start at 251.
    byte buffer[] = new byte[fldList.size()];
    for(int i = 0; i < fldList.size(); i++)
    {
      ValueMetaInterface f = fldList.get(i);

      switch(f.getType())
      {
        case ValueMetaInterface.TYPE_NUMBER:
          buffer[i] = TYPE_DOUBLE - 256;
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          buffer[i] = TYPE_LONG - 256;
          break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
            buffer[i] = TYPE_DOUBLE - 256;
            break;
        case ValueMetaInterface.TYPE_BOOLEAN:
          buffer[i] = TYPE_BYTE - 256;
          break;
        case ValueMetaInterface.TYPE_DATE:
          buffer[i] = TYPE_LONG - 256;
          break;
        case ValueMetaInterface.TYPE_STRING:
          int len = f.getLength();
          // An unknown length (-1) maps to the maximum of 244. writeRow applies the same rule, so
          // every record matches the width declared here.
          len = len == -1 ? 244 : len; // to support var size strings
          buffer[i] = (byte) Math.min(len, 244);
          break;
        default :
          throw new KettleException("Unsupported field type: "+f.getTypeDesc()+" in field "+f.getName());
      }
    }
    return buffer;
  }
  
  /**
   * Get field names
   * @param fldList fields whose names are written
   * @return
   */
  private byte[] getVarlist(List<ValueMetaInterface> fldList)
  {
    // Each name takes 33 bytes. Longer names are cut at 33 bytes with no terminator.
    byte[] buffer = new byte[fldList.size() * 33];
    for(int i = 0; i < fldList.size(); i++)
    {
      ValueMetaInterface f = fldList.get(i);
      byte[] fieldBytes = stringToBytes(f.getName(), 33); 
      System.arraycopy(fieldBytes, 0, buffer, i * 33, 33);
    }
    return buffer;
  }

  /**
   * Each field takes 49 bytes holding a format string. The switch must cover the same types as
   * getTyplist.
   */
  private byte[] getFmtList(List<ValueMetaInterface> fldList) throws KettleException
  {
    // init is OK; 49 bytes per format descriptor
    byte[] buffer = new byte[fldList.size() * 49];
    for(int i = 0; i < fldList.size(); i++)
    {
      ValueMetaInterface f = fldList.get(i);
      // TODO: custom formats
      switch(f.getType())
      {
        case ValueMetaInterface.TYPE_INTEGER:
          byte[] fieldBytes = stringToBytes("%12.0g", 49);
          System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
          break;
        case ValueMetaInterface.TYPE_NUMBER:
            fieldBytes = stringToBytes("%10.0g", 49);
            System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
            break;

        case ValueMetaInterface.TYPE_BOOLEAN:
          // Boolean - use fixed format 2.0g
          fieldBytes = stringToBytes("%2.0g", 49);
          System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
          break;
        case ValueMetaInterface.TYPE_DATE:
          // date only
          fieldBytes =stringToBytes("%td", 49); 
          System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
          break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
          // date and time
          fieldBytes = stringToBytes("%tc", 49); 
          System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
          break;
        case ValueMetaInterface.TYPE_STRING:
          Integer len = f.getLength();
          len = (len == -1?244:len);
          fieldBytes = stringToBytes("%-"+len.toString()+"s", 49); 
          System.arraycopy(fieldBytes, 0, buffer, i * 49, 49); 
          break;
        default :
          throw new KettleException("Unsupported field type: "+f.getTypeDesc()+" in field "+f.getName());
      }
    }
    return buffer;
  }

  /**
   * Each field takes 33 bytes naming its value label set. Fields with no entry in varValLabelMap
   * stay all zero.
   */
  private byte[] getLblList(List<ValueMetaInterface>fldList)
  {
    // init is OK
    byte[] buffer = new byte[fldList.size() * 33]; 
    Arrays.fill(buffer, (byte)0);

    if(this.varValLabelMap != null)
      for(int i = 0; i < fldList.size(); i++)
      {
        ValueMetaInterface fld = fldList.get(i);
        if(this.varValLabelMap.containsKey(fld.getName()))
        {
          String label = this.varValLabelMap.get(fld.getName());
          byte[] f = stringToBytes(label, 33);
          System.arraycopy(f, 0, buffer, i * 33, 33); 
        }
      }
    return buffer;
  }

  /**
   * Return array of bytes with null-terminated variable documenatation labels
   * @param fldList
   * @return
   */
  private byte[] getVarLblList(List<ValueMetaInterface> fldList)
  {
    // init is OK
    byte[] buffer = new byte[fldList.size() * 81]; 
    // Each field takes 81 bytes. A map entry with a null label is written as "<null>", and fields
    // without an entry stay zero.
    Arrays.fill(buffer, (byte)0);

    if(this.varLabelMap != null)
      for(int i = 0; i < fldList.size(); i++)
      {
        ValueMetaInterface fld = fldList.get(i);
        // Write variable label if matching entry in map
        if(this.varLabelMap.containsKey(fld.getName()))
        {
          String label = this.varLabelMap.get(fld.getName());
          if(label == null)
            label = "<null>";
          byte[] f = stringToBytes(label, 81);
          System.arraycopy(f, 0, buffer, i * 81, 81); 
        }
      }
    return buffer;
  }

  /**
   * Write a row of data records
   * @param data
   * @param row
   * @throws KettleException
   */
  public void writeRow(StataOutputData data, Object[] row) throws KettleException 
  {
    // The bytes written per field must match getTyplist, or every later record is misaligned. That
    // is 8 for number and timestamp, 4 for integer and date, 1 for boolean, and the capped width
    // for strings.
    List<ValueMetaInterface> fldList = data.outputRowMeta.getValueMetaList();
    for(int i = 0; i < fldList.size() ; i++)
    {
      ValueMetaInterface f = fldList.get(i);
      try
      {
        switch(f.getType())
        {
          case ValueMetaInterface.TYPE_NUMBER:
            Double d = data.outputRowMeta.getNumber(row, i);
            if(d == null)
              outFile.writeDouble(MISSING_DOUBLE);
            else
              outFile.writeDouble(d);
            break;
          case ValueMetaInterface.TYPE_INTEGER:
            // Values outside Stata's long range, -2147483647 to 2147483620, are rejected rather
            // than truncated by writeInt or written as a missing-value code.
            Long value = data.outputRowMeta.getInteger(row, i);
            if(value == null)
              outFile.writeInt(MISSING_LONG);
            else if(value >= MISSING_LONG)
              throw new KettleException("Integer overflow in field "+f.getName());
            else if(value < -Integer.MAX_VALUE)
              throw new KettleException("Integer underflow in field "+f.getName());
            else
              outFile.writeInt(value.intValue());
            break;
          case ValueMetaInterface.TYPE_BOOLEAN:
            Boolean bool = data.outputRowMeta.getBoolean(row, i);
            if(bool == null)
              outFile.writeByte(101); // missing value for byte variables
            else
              outFile.writeByte(bool.booleanValue() ? 1 : 0);
            break;
          case ValueMetaInterface.TYPE_DATE:
            // Days starting from 1 Jan 1960
            Date date = data.outputRowMeta.getDate(row, i);
            if(date == null)
              outFile.writeInt(MISSING_LONG);
            else
            {
              // The base is midnight in the default time zone. Each side's zone offset is added, so
              // the difference is on the wall clock, summer time or not, and 86,400,000 ms after
              // the base is day 1. Division rounds down, so a time partway through a day maps to
              // that day, before 1960 too: -1.5 days gives -2.
              long diff = date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - base.getTime() - TimeZone.getDefault().getOffset(base.getTime());
              long days = Math.floorDiv(diff, MILLISPERDAY);
              outFile.writeInt((int) days);
            }
            break;
          case ValueMetaInterface.TYPE_TIMESTAMP:
            // Milliseconds starting from 1 Jan 1960
            date = data.outputRowMeta.getDate(row, i);
            if(date == null)
              outFile.writeDouble(MISSING_DOUBLE);
            else
            {
              long diff = date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - base.getTime() - TimeZone.getDefault().getOffset(base.getTime());
              // The value is wall-clock milliseconds since the base, as for dates, so one day after
              // it is 86400000.0.
              outFile.writeDouble(diff);
            }
            break;
          case ValueMetaInterface.TYPE_STRING:
            String text = data.outputRowMeta.getString(row, i);
            int len = f.getLength();
            len = len == -1 ? 244 : len; // to support var size strings
            if(text == null)
              outFile.write(stringToBytes("", Math.min(len, 244)));
            else
              outFile.write(stringToBytes(text, Math.min(len, 244)));
            break;
          default:
            break;
        }
      }
      catch(IOException|KettleException ex)
      {
        throw new KettleException("Error: "+(ex.getMessage() == null ? "?" : ex.getMessage())+" writing field "+(f == null ? "?" : (f.getName() == null ? "?" : f.getName())));
      }
    }
  }
}
