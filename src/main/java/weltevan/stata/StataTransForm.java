/*
 * Writes the rows of a Kettle user-defined Java class step into a big-endian binary dataset file
 * of format 115. initStata opens the output file. processRow, on its first call, writes the fixed
 * header and reads an optional "meta" info stream of variable and value labels. It then writes the
 * variable descriptors once, and each row after that, while passing every row on unchanged. When
 * input ends, finaliseOutput seeks back to fill in the observation count and appends the
 * value-label tables. The header positions, file handle and label maps are fields shared across
 * these calls, so writeHeader must run before writeDescriptors and finaliseOutput.
 */
package weltevan.stata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.userdefinedjavaclass.FieldHelper;
import org.pentaho.di.trans.steps.userdefinedjavaclass.TransformClassBase;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassData;

public class StataTransForm {
	
	/**
	 * Host step, used for parameters, logging, row I/O and error reporting.
	 */
	private final TransformClassBase parent;
	/**
	 * Open from initStata until finaliseOutput or dispose closes it and sets it to null.
	 */
	private RandomAccessFile outFile = null;
	private RowMetaInterface inputRowMeta;
	/**
	 * File offsets recorded by writeHeader for the observation and variable counts, which are only
	 * known later. When the file starts empty they are 6 and 4.
	 */
	private Long nObsPosition;
	private Long nVarPosition;
	/**
	 * Set once the descriptors have been written, so that they are written exactly once per run.
	 */
	private boolean rowRead;
	private List<ValueMetaInterface> flds = null;
	/**
	 * Maps a variable name to the name of its value-label set, from "val" info rows; null when
	 * there is no meta stream.
	 */
	private Map<String, String> varValLabelMap = null;
	private Map<String, String> varLabelMap = null;
	/**
	 * Value-label sets in the order their "def" rows first appear; non-null only when the meta
	 * stream was read.
	 */
	private List<StataValueLabel> valLabels = null;
	/**
	 * Name of the set that the latest "def" row added to, so that consecutive rows with the same
	 * name extend one set.
	 */
	private String lastValLabel = null;

	public StataTransForm(TransformClassBase parent) {
		this.parent = parent;
	}

	/**
	 * Opens the output file named by the outputFile parameter after variable substitution, and
	 * registers it as a result file of the transformation. On failure it logs the error, flags it
	 * and stops all steps, returning false.
	 */
	public boolean initStata(StepMetaInterface smi, StepDataInterface sdi) {
	
		try {
			String fileName = parent.getTrans().environmentSubstitute(parent.getParameter("outputFile"));
			File file = new File(fileName);
			// A "rw" RandomAccessFile does not truncate, so any old file is removed first;
			// otherwise its bytes would remain past the new data.
			if (file.exists()) {
				file.delete();
			}

			ResultFile resultFile = new ResultFile(ResultFile.FILE_TYPE_GENERAL, 
					KettleVFS.getFileObject(fileName), parent.getTrans().getName(), parent.getStepname());
					
			resultFile.setComment("File was created by STATA User Defined Java Class step");
			parent.addResultFile(resultFile);

			outFile = new RandomAccessFile(file, "rw");
			return true ;

		} catch (FileNotFoundException | KettleFileException e) {
			parent.logError("Error initialising: " + e.getMessage());
			parent.setErrors(1);
			parent.stopAll();
			return false;
		}
	}
	
	/**
	 * Closes the file only if finaliseOutput has not already done so, for example when the run
	 * stopped early.
	 */
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	    if (outFile != null) {
	    	try {
	    		outFile.close();
	    		outFile = null;
	    	} catch (IOException e) {
				parent.logError("Error closing file: " + e.getMessage());
				parent.setErrors(1);
			}
	    }
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi, boolean first, UserDefinedJavaClassData data) throws KettleException {

		// The header must come first because writeHeader records the count offsets that
		// writeDescriptors and finaliseOutput later seek back to.
		if (first) {
			UserDefinedJavaClassData classData = (UserDefinedJavaClassData) sdi;
			rowRead = false;

			try {
				writeHeader();
			}
			catch (IOException e) {
				throw new KettleException("Error writing header", e);
			}

			// Labels are read before any descriptor is built, because getLblList and getVarLblList
			// consult the maps this fills.
			if (classData.infoMap.containsKey("meta")) {
				processMetadata();
			}
		}

		Object[] r = parent.getRow();
		
		if (r == null) {
			// With no input rows the descriptors are written here, which gives a file with
			// variables but no observations.
			if (!rowRead) {
				rowRead = true;
				writeDescriptors();
			}
			finaliseOutput();
			parent.setOutputDone(); 
			// No more input to be expected...
			return false;
		}

		// Descriptors are written once, on the first data row.
		if (!rowRead) {
			rowRead = true;
			writeDescriptors();
		}
		
		writeRow(r, inputRowMeta, flds);
		parent.incrementLinesOutput();
		
		// Output rows carry the same values; createOutputRow only sizes the array to the output
		// layout.
		r = parent.createOutputRow(r, data.outputRowMeta.size());
		// Send the row on to the next step.
		parent.putRow(data.outputRowMeta, r);
		return true; 
	}

	/**
	 * Fills in the variable count at nVarPosition, then appends, in this fixed order, the type
	 * list, names, sort list, formats, value-label names, variable labels and an empty expansion
	 * block. Every list has one entry per field, in field order.
	 */
	private void writeDescriptors() throws KettleException {
		parent.logDetailed("Writing Stata descriptors");
		// Replaces any layout that processMetadata left from the info stream, so that descriptors
		// and rows use the main input's fields.
		inputRowMeta = parent.getInputRowMeta();
		if (inputRowMeta == null) {
			// No row was read, so the layout is the one the previous steps send.
			TransMeta transMeta = parent.getTrans().getTransMeta();
			inputRowMeta = transMeta.getPrevStepFields(transMeta.findStep(parent.getStepname()));
		}
		flds = inputRowMeta.getValueMetaList();
		byte[] bytes;
		
		try {
			outFile.seek(nVarPosition);
			//the number of variables
			outFile.writeShort(inputRowMeta.size());

			// Returns to the end of the file, after the header, so the lists follow it.
			outFile.seek(outFile.length());
			
			parent.logDetailed("  Wrting Type List");
			bytes = getTyplist(flds);
			outFile.write(bytes);
			
			parent.logDetailed("  Wrting Variable List");
			bytes = getVarlist(flds);
			outFile.write(bytes);

			//sortlist, all zeros for us
			bytes = new byte[2*(inputRowMeta.size()+1)];
			Arrays.fill(bytes, (byte) 0);
			outFile.write(bytes);
			
			parent.logDetailed("  Wrting Format List");
			bytes = getFmtList(flds);
			outFile.write(bytes);
			
			parent.logDetailed("  Wrting Label List");
			bytes = getLblList(flds);
			outFile.write(bytes);
			
			parent.logDetailed("  Wrting Variable Label List");
			bytes = getVarLblList(flds);
			outFile.write(bytes);
			
			// expansion fields not supported, for pandas load this is 
			// a byte(0) followed by an int(0) for the length
			bytes = new byte[5];
			Arrays.fill(bytes, (byte) 0);
			outFile.write(bytes);

		} catch (IOException | KettleException e) {
			throw new KettleException("Error writing descriptors", e);
		}
	}
	
	/**
	 * Runs once, at end of input. It overwrites the placeholder count with the step's written-line
	 * counter, cast to int, which is meant to equal the number of rows writeRow produced.
	 */
	private void finaliseOutput() throws KettleException {
		try {
			outFile.seek(nObsPosition);
			//the number of observations
			outFile.writeInt((int) parent.getLinesWritten());
			
			// Wrie the value labels, found after the data
			if (valLabels != null) {
				outFile.seek(outFile.length());
				writeValLabels(outFile);
			}
			
			outFile.close();
			outFile = null;
		} catch (IOException e) {
			throw new KettleException("Error writing number of observations", e);
		}
	}
	
	/**
	 * Reads every row of the "meta" info stream. Action "var" records a variable label, and "val"
	 * records which value-label set a variable uses. Action "def" adds a label and integer value
	 * to a set. Rows with other or null actions are skipped, and for repeated "var" or "val" names
	 * the last row wins.
	 */
	private void processMetadata() throws KettleException, KettleStepException {
		
		RowSet infoStream = parent.findInfoRowSet("meta");
		if (infoStream != null) {
			
			Object[] infoRow = parent.getRowFrom(infoStream);
			int infoRowCount = 0;
			inputRowMeta = infoStream.getRowMeta();
			flds = inputRowMeta.getValueMetaList();
			varValLabelMap = new HashMap<String, String>();
			varLabelMap = new HashMap<String, String>();
			valLabels = new ArrayList<StataValueLabel>();
			StataValueLabel label = null;
			
			while (infoRow != null) {
				String action = readInfoStr(infoRow, "action");
				if (null != action) switch (action) {
					case "var" : 
						varLabelMap.put(readInfoStr(infoRow, "name"), readInfoStr(infoRow, "label"));
						break;
					case "val" : 
						varValLabelMap.put(readInfoStr(infoRow, "name"), readInfoStr(infoRow, "label"));
						break;
					case "def" : 
						String labelName = readInfoStr(infoRow, "name");
						// A set continues only while consecutive "def" rows share a name. A name
						// that comes back after another one starts a second set with the same
						// name.
						if ((labelName != null) && (!labelName.equals(lastValLabel))) {
							lastValLabel = labelName;
							label = new StataValueLabel(labelName);
							valLabels.add(label);
						}
						label.addLabel(readInfoStr(infoRow, "label"));
						label.addValue(readInteger(infoRow, "value"));
						break;
				}
				
				infoRow = parent.getRowFrom(infoStream);
				++infoRowCount;
			}
			parent.logBasic("Info rows read : " + Integer.toString(infoRowCount));
		}
	}

	/**
	 * Writes the fixed part of the header: four format bytes, two placeholder counts, an 81-byte
	 * data label and an 18-byte timestamp.
	 */
	private void writeHeader() throws IOException {
		parent.logDetailed("Writing Stata file header");

	    outFile.writeByte(0x73); // file format 115
		outFile.writeByte(1); // byte order: big-endian
		outFile.writeByte(1); // filetype:1
		outFile.writeByte(0); // unused:0

		// the number of variables, to be set later
		nVarPosition = outFile.getFilePointer();
		outFile.writeShort(0);

		// the number of obs, to be set later, signed int (4)
		nObsPosition = outFile.getFilePointer();
		outFile.writeInt(0);
		
		// data label, length of label must not be greater than 80
		
		String name = parent.getTrans().environmentSubstitute(parent.getParameter("dataLabel"));
		// Without a dataLabel parameter the step name is used as the label.
		if (name == null) {
			name =  parent.getStepname();
		}
		
		String version = parent.getTrans().getVariable("Version", "v1");
		int strLen = name.length()+version.length()+1;		
		// The label and version, joined by a space, must fit 80 characters. With version "v1", an
		// 85-character name gives 88, so it becomes the first 74 characters plus "... v1", exactly
		// 80 characters. The 81-byte field then keeps a trailing nul.
		if (strLen > 80)
		{
			name = name.substring(0, 80-version.length()-4);
			name = name.concat("... ").concat(version);
		}else{
			name = name.concat(" ").concat(version);
		}
		outFile.write(strToByte(name, 81));
		
		// timestamp, 18 bytes
		// hour is 00 to 23
	    String date = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(parent.getTrans().getCurrentDate());
	    outFile.write(strToByte(date, 18));
	    
	}

	/**
	 * Each set is written as the byte length of its table, the 33-byte set name, 3 zero padding
	 * bytes and then the table itself. Sets are written in the order they were first defined.
	 */
	private void writeValLabels(RandomAccessFile ofile) throws IOException {
		parent.logDetailed("Writing value labels");
		StataValueLabel label;
		byte[] valLabelTable;
		byte[] padding = new byte[3];
		Arrays.fill(padding, (byte) 0);
		
		for (int i=0; i<valLabels.size(); i++) {
			label = valLabels.get(i);
			valLabelTable = label.getValueLabelTable();
			int len = valLabelTable.length;
			ofile.writeInt(len);
			ofile.write(strToByte(label.getName(), 33));
			ofile.write(padding);
			ofile.write(valLabelTable);
		}
	}

	
	/**
	 * Both a null value and a value outside the int range are rejected with an exception rather
	 * than being truncated.
	 */
	private int readInteger(Object[] infoRow, String fldName) throws KettleException {
		FieldHelper infoField = parent.get(TransformClassBase.Fields.Info, fldName);
		if (infoField == null) {
			throw new KettleException("Error: '".concat(fldName).concat("' field not found in info stream"));
		}		
		Long value = infoField.getInteger(infoRow);
		if (value == null || value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
			throw new KettleException("Error: '".concat(fldName).concat("' out of range"));
		}		
		return value.intValue();		
	}
	
	/**
	 * The field must exist in the info stream's layout. A null value is returned as is, which
	 * processMetadata treats as an unknown action or name.
	 */
	private String readInfoStr(Object[] infoRow, String fldName) throws KettleException {
		FieldHelper infoField = parent.get(TransformClassBase.Fields.Info, fldName);
		if (infoField == null) {
			throw new KettleException("Error '".concat(fldName).concat("' field not found in info stream"));
		}		
		return infoField.getString(infoRow);		
	}
	
	/**
	 * Writes one observation as the concatenated big-endian values of the fields in fldList order.
	 * Each case must match the width given to that type in getTyplist: 4-byte int for dates and
	 * integers, 8-byte double for numbers and timestamps, 1 byte for booleans, and the padded
	 * length for strings. Any failure is rethrown with the field name.
	 */
	private void writeRow(Object[] row,RowMetaInterface rowMeta, List<ValueMetaInterface> fldList) throws KettleException {
		
		for (int i = 0; i < fldList.size(); i++) {
			ValueMetaInterface field = fldList.get(i);
			//stream are big endien
			try {
				switch (field.getType()) {
					case ValueMetaInterface.TYPE_DATE:
						Date date = rowMeta.getDate(row, i) ;
						if (date == null) {
							// This value is written in place of a null date.
							outFile.writeInt(2147483621);
						}
						else {
							// The epoch is built in the default time zone, and each side's zone
							// offset is added so that the difference is on the wall clock, summer
							// time or not. Division rounds down, so 1960-01-02 12:00 gives day 1
							// and 1959-12-30 12:00 gives day -2.
							Date epoch = new GregorianCalendar(1960, Calendar.JANUARY , 1, 0 ,0).getTime();
							long diff = date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - epoch.getTime() - TimeZone.getDefault().getOffset(epoch.getTime());
							Long days = Math.floorDiv(diff, 24 * 60 * 60 * 1000);
							outFile.writeInt(days.intValue());
						}
						break;
					// Timestamps use the same wall-clock difference as dates, so 1960-01-01
					// 00:00:01 gives 1000.0.
					case ValueMetaInterface.TYPE_TIMESTAMP:
						date = rowMeta.getDate(row, i) ;
						if (date == null) {
							outFile.writeDouble(8.989E307);
						}
						else {
							Date epoch = new GregorianCalendar(1960, Calendar.JANUARY , 1, 0 ,0).getTime();
							long diff = date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - epoch.getTime() - TimeZone.getDefault().getOffset(epoch.getTime());
							// The value is wall-clock milliseconds since the 1960 epoch, as for
							// dates, stored as a double to match the %tc format.
							outFile.writeDouble(diff);
						}
						break;
					case ValueMetaInterface.TYPE_INTEGER:
						Long integer = rowMeta.getInteger(row, i);
						if (integer == null) {
							// This value is written in place of a null integer.
							outFile.writeInt(2147483621);
						}
						else if (integer > 2147483620) {
							throw new KettleException("Integer overflow in field ".concat(field.getName()));							
						}
						else if (integer < -Integer.MAX_VALUE) {
							throw new KettleException("Integer underflow in field ".concat(field.getName()));							
						}
						else {
							outFile.writeInt(integer.intValue());
						}
						break;

					case ValueMetaInterface.TYPE_NUMBER:
						Double number = rowMeta.getNumber(row, i);
						if (number == null) {
							// This value is written in place of a null number.
							outFile.writeDouble(8.989E307);
						}
						else {
							outFile.writeDouble(number);
						}
						break;

					case ValueMetaInterface.TYPE_STRING:
						String text = rowMeta.getString(row, i);
						int len = field.getLength();
						// A length of -1 means none was set and becomes 244. Any length is capped
						// at 244, as in getTyplist, so every row has the declared width. A null
						// string is written as all zeros.
						len = (len == -1) ? 244 : len;
						if (text == null) {
							outFile.write(strToByte("", Math.min(len, 244)));
						}
						else {
							outFile.write(strToByte(text, Math.min(len, 244)));
						}
						break;

					case ValueMetaInterface.TYPE_BOOLEAN:
						Boolean flag = rowMeta.getBoolean(row, i);
						if (flag == null) {
							// This byte is written in place of a null boolean; true and false
							// become 1 and 0.
							outFile.writeByte(0x65); //byte 101
						}
						else {
							outFile.writeByte((flag == true) ? 1 : 0);
						}
						break;

					default:
						break;
				}
				
			} catch (IOException | KettleException e) {
				throw new KettleException(  
						"Error: ".concat((e.getMessage() == null) ? "?" : e.getMessage())
						.concat(" writing field ")
						.concat((field == null) ? "?" : ((field.getName() == null) ? "?" : field.getName()))); 
			}
		}
	}

	/**
	 * Builds the 81-byte-per-variable label block. Variables without a "var" row stay all zeros,
	 * while a "var" row with a null label shows as "<null>".
	 */
	private byte[] getVarLblList(List<ValueMetaInterface> fldList) {
		byte[] bytes = new byte[fldList.size()*81];
		Arrays.fill(bytes, (byte) 0);
		
		if (varLabelMap != null) {
			byte[] labelBytes;
			int i;
			for (i=0; i<fldList.size(); i++) {
				ValueMetaInterface fld = fldList.get(i);
				if (varLabelMap.containsKey(fld.getName())) {
					String label = varLabelMap.get(fld.getName());
					if (label == null) {
						label = "<null>";
					}
					labelBytes = strToByte(label, 81);
					System.arraycopy(labelBytes, 0, bytes, i*81, 81);
				}
			}
		}
		return bytes;
	}

	/**
	 * Builds the 33-byte-per-variable block naming each variable's value-label set. Variables
	 * without a "val" row, or whose label is null, stay all zeros.
	 */
	private byte[] getLblList(List<ValueMetaInterface> fldList) {
		byte[] bytes = new byte[fldList.size()*33];
		Arrays.fill(bytes, (byte) 0);
		
		if (varValLabelMap != null) {
			byte[] labelBytes;
			int i;
			for (i=0; i<fldList.size(); i++) {
				ValueMetaInterface fld = fldList.get(i);
				if (varValLabelMap.containsKey(fld.getName())) {
					String label = varValLabelMap.get(fld.getName());
					labelBytes = strToByte(label, 33);
					System.arraycopy(labelBytes, 0, bytes, i*33, 33);
				}
			}
		}
		return bytes;
	}

	/**
	 * Builds 49-byte display formats, one per field, chosen by Kettle type. For example, a string
	 * of length 20 gives "%-20s". Any other type stops the run with an exception.
	 */
	private byte[] getFmtList(List<ValueMetaInterface> fldList) throws KettleException {
		byte[] bytes = new byte[fldList.size()*49];

		for (int i=0; i<fldList.size(); i++) {
			ValueMetaInterface field = fldList.get(i);
			byte[] fmtBytes;
			switch (field.getType()) {
				case ValueMetaInterface.TYPE_NUMBER:
					fmtBytes = strToByte("%10.0g", 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;
					
				case ValueMetaInterface.TYPE_STRING:
					Integer len = field.getLength();
					len = (len == -1) ? 244 : len;
					fmtBytes = strToByte("%-".concat(len.toString()).concat("s"), 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;
					
				case ValueMetaInterface.TYPE_INTEGER:
					fmtBytes = strToByte("%12.0g", 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;

				case ValueMetaInterface.TYPE_BOOLEAN:
					fmtBytes = strToByte("%2.0g", 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;
					
				case ValueMetaInterface.TYPE_DATE:
					fmtBytes = strToByte("%td", 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;

				case ValueMetaInterface.TYPE_TIMESTAMP:
					fmtBytes = strToByte("%tc", 49);
					System.arraycopy(fmtBytes, 0, bytes, i*49, 49);
					break;
						
				default : 
					throw new KettleException("Unsupported field type: ".concat(field.getTypeDesc()).concat(" in field ").concat(field.getName()));
			}
		}
		return bytes;
	}

	/**
	 * Names longer than 32 ISO-8859-1 bytes are cut, and those of 33 bytes or more lose the
	 * terminating nul; no check for duplicates is made.
	 */
	private byte[] getVarlist(List<ValueMetaInterface> fldList) {
		byte[] bytes = new byte[fldList.size()*33];

		for (int i=0; i<fldList.size(); i++) {
			ValueMetaInterface field = fldList.get(i);
			byte[] nameBytes = strToByte(field.getName(), 33);
			System.arraycopy(nameBytes, 0, bytes, i*33, 33);
		}
		return bytes;
	}

	/**
	 * Builds one type byte per field. Integers and dates share the same 4-byte code, and numbers
	 * and timestamps share the 8-byte code. A string's byte is its width, 1 to 244. Unsupported
	 * types fail before any descriptor is written.
	 */
	private byte[] getTyplist(List<ValueMetaInterface> fldList) throws KettleException {
		byte[] bytes = new byte[fldList.size()];
		
		for (int i=0; i<fldList.size(); i++) {
			ValueMetaInterface field = fldList.get(i);
			switch (field.getType()) {
				case ValueMetaInterface.TYPE_BOOLEAN:
					bytes[i] =  (byte) 0xFB; //byte -5
					break;
					
				case ValueMetaInterface.TYPE_DATE:
					bytes[i] = (byte) 0xFD; //byte -3
					break;

				case ValueMetaInterface.TYPE_INTEGER:
					bytes[i] = (byte) 0xFD; //byte -3
					break;
					
				case ValueMetaInterface.TYPE_NUMBER:
					bytes[i] = (byte) 0xFF; //byte -1
					break;

				case ValueMetaInterface.TYPE_TIMESTAMP:
					bytes[i] = (byte) 0xFF; //byte -1
					break;
					
				case ValueMetaInterface.TYPE_STRING:
					int len = field.getLength();
					len = (len == -1) ? 244 : len;
					bytes[i] = (byte) Math.min(len, 244);
					break;
						
				default : 
					throw new KettleException("Unsupported field type: ".concat(field.getTypeDesc()).concat(" in field ").concat(field.getName()));
			}
		}
		return bytes;
	}

	/**
	 * Returns a new array of exactly length bytes; a null string yields all zeros.
	 */
	private byte[] strToByte(final String str, final int length) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) 0);
		if (str != null) {
			// The field is always exactly length bytes and zero-padded. Characters outside
			// ISO-8859-1 are replaced during encoding, a surrogate pair by a single '?', so the
			// encoded length is the one copied. When the text fills the field there is no
			// terminating nul, so "abc" in 5 bytes gives a, b, c, 0, 0.
			byte[] encoded = str.getBytes(Charset.forName("ISO-8859-1"));
			System.arraycopy(encoded, 0, bytes, 0, Math.min(encoded.length, length));
		}
		return bytes;
	}

}
