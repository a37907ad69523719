// Stand-in for Kettle's BaseStepData.
package org.pentaho.di.trans.step;

public class BaseStepData implements StepDataInterface {
}
