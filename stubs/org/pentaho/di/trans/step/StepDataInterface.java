// Stand-in for Kettle's StepDataInterface: the run-time state of one step.
package org.pentaho.di.trans.step;

public interface StepDataInterface {
}
