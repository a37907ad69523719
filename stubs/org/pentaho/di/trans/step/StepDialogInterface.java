// Stand-in for Kettle's StepDialogInterface: how Spoon opens a step's dialog.
package org.pentaho.di.trans.step;

public interface StepDialogInterface {

  /**
   * @return the step's name after OK, or null after Cancel
   */
  String open();
}
