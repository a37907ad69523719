// Stand-in for Kettle's XMLHandler: one tag a setting.
package org.pentaho.di.core.xml;

import org.w3c.dom.Node;

public class XMLHandler {

  /**
   * @return the text of the first child element named tag, or null when it is missing or empty
   */
  public static String getTagValue( Node n, String tag ) {
    for ( Node child = n.getFirstChild(); child != null; child = child.getNextSibling() ) {
      if ( tag.equals( child.getNodeName() ) ) {
        String value = child.getTextContent();
        return value.isEmpty() ? null : value;
      }
    }
    return null;
  }

  public static String addTagValue( String tag, String val ) {
    if ( val == null ) {
      return "      <" + tag + "/>\n";
    }
    String escaped = val.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&apos;" );
    return "      <" + tag + ">" + escaped + "</" + tag + ">\n";
  }
}
