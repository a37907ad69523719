// Stand-in for Kettle's Variables: own values, then the parent's, then the system properties.
package org.pentaho.di.core.variables;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Variables implements VariableSpace {

  private static final Pattern VARIABLE = Pattern.compile( "\\$\\{([^}]+)\\}" );

  private final Map<String, String> values = new HashMap<>();
  private VariableSpace parent;

  public void setParentVariableSpace( VariableSpace parent ) {
    this.parent = parent;
  }

  public void setVariable( String variableName, String value ) {
    values.put( variableName, value );
  }

  public String getVariable( String variableName, String defaultValue ) {
    String value = values.get( variableName );
    if ( value == null && parent != null ) {
      value = parent.getVariable( variableName, null );
    }
    if ( value == null ) {
      value = System.getProperty( variableName );
    }
    return value == null ? defaultValue : value;
  }

  public String environmentSubstitute( String aString ) {
    if ( aString == null ) {
      return null;
    }
    // Only the ${NAME} form is replaced here; Kettle also replaces %%NAME%%, which this stub
    // leaves as written.
    Matcher m = VARIABLE.matcher( aString );
    StringBuilder sb = new StringBuilder();
    while ( m.find() ) {
      m.appendReplacement( sb, Matcher.quoteReplacement( getVariable( m.group( 1 ), m.group() ) ) );
    }
    return m.appendTail( sb ).toString();
  }
}
