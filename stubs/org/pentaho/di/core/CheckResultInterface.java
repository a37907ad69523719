// Stand-in for Kettle's CheckResultInterface: one remark of a step's check().
package org.pentaho.di.core;

public interface CheckResultInterface {

  int TYPE_RESULT_OK = 1;
  int TYPE_RESULT_ERROR = 4;

  int getType();

  String getText();
}
