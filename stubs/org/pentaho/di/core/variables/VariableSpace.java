// Stand-in for Kettle's VariableSpace.
package org.pentaho.di.core.variables;

public interface VariableSpace {

  /**
   * @return aString with each ${NAME} replaced by the variable's value; null stays null
   */
  String environmentSubstitute( String aString );

  String getVariable( String variableName, String defaultValue );
}
