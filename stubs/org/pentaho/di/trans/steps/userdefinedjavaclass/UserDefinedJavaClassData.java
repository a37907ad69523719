// Stand-in for Kettle's UserDefinedJavaClassData.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class UserDefinedJavaClassData extends BaseStepData implements StepDataInterface {

  /** The tag of each info step, with the step's name. */
  public Map<String, String> infoMap = new HashMap<>();

  public RowMetaInterface outputRowMeta;
}
