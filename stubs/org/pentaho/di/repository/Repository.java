// Stand-in for Kettle's Repository: keeps step attributes in memory.
package org.pentaho.di.repository;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;

public class Repository {

  private final Map<String, String> stepAttributes = new HashMap<>();

  public void saveStepAttribute( ObjectId idTransformation, ObjectId idStep, String code, String value ) throws KettleException {
    // idTransformation is ignored, so the key is the step id and code alone, such as 7/file_name.
    stepAttributes.put( idStep.getId() + "/" + code, value );
  }

  public String getStepAttributeString( ObjectId idStep, String code ) throws KettleException {
    return stepAttributes.get( idStep.getId() + "/" + code );
  }
}
