package weltevan.stata;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StataValueLabel {
	
	private String name;
	private List<Integer> values;
	private List<String> labels;
	
	public StataValueLabel(String name) {
		this.setName(name);
		this.labels = new ArrayList<String>();
		this.values = new ArrayList<Integer>();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int size() {
		return Math.max(this.values.size(), this.labels.size());
	}
	
	public List<Integer> getValues() {
		return Collections.unmodifiableList(this.values);
	}

	public void setValues(List<Integer> values) {
		this.values = values;
	}

	public List<String> getLabels() {
		return Collections.unmodifiableList(this.labels);
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	
	public void addValue(int value) {
		this.values.add(value);
	}
	
	public void addLabel(String label) {
		this.labels.add(label);
	}

	public byte[] getValueLabelTable() {
		
		int n = this.size();
		StringBuilder sb = new StringBuilder();
		int[] off = new int[n];                                                       
	    int[] val = new int[n];                                                       
	    for (int i = 0; i < n; ++i) {                                               
	        off[i] = sb.length();                                                   
	        val[i] = values.get(i);                                                 
	        sb.append(labels.get(i));                                               
	        sb.append("\u0000");  // a nul byte follows every label    
	    }                                                                           
	    int txtLen = sb.length();                                                   
	    byte[] b = new byte[8 + 4 * n + 4 * n + txtLen];                            
	    ByteBuffer bb = ByteBuffer.wrap(b);                                         
	    bb.putInt(n);                                                             
	    bb.putInt(txtLen);                                                        
	    for (int i = 0; i < n; ++i) {                                               
	        bb.putInt(off[i]);                                                      
	    }                                                                           
	    for (int i = 0; i < n; ++i) {                                               
	        bb.putInt(val[i]);                                                      
	    }                                                                           
	    bb.put(sb.toString().getBytes(Charset.forName("ISO-8859-1")));
	    
	    return b;
	}	
}
