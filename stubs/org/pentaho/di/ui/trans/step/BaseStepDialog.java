// Stand-in for Kettle's BaseStepDialog: what the step dialogs share, for SWT.
package org.pentaho.di.ui.trans.step;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class BaseStepDialog extends Dialog {

  protected Shell shell;
  protected String stepname;
  protected TransMeta transMeta;
  protected BaseStepMeta baseStepMeta;

  protected Label wlStepname;
  protected Text wStepname;
  protected Button wOK;
  protected Button wCancel;

  public BaseStepDialog( Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname ) {
    super( parent, SWT.NONE );
    this.baseStepMeta = baseStepMeta;
    this.transMeta = transMeta;
    this.stepname = stepname;
  }

  /**
   * Shows the image that the step's @Step annotation names.
   */
  public void setShellImage( Shell shell, StepMetaInterface stepMetaInterface ) {
    Step step = stepMetaInterface.getClass().getAnnotation( Step.class );
    try ( InputStream in = stepMetaInterface.getClass().getClassLoader().getResourceAsStream( step.image() ) ) {
      Image image = new Image( shell.getDisplay(), in );
      shell.setImage( image );
      shell.addDisposeListener( e -> image.dispose() );
    } catch ( IOException e ) {
      throw new IllegalStateException( "Unable to read " + step.image(), e );
    }
  }

  /**
   * Puts the buttons side by side, centred below lastControl.
   */
  public static void setButtonPositions( Button[] buttons, int margin, Control lastControl ) {
    for ( int i = 0; i < buttons.length; i++ ) {
      FormData fd = new FormData();
      fd.top = new FormAttachment( lastControl, margin * 3 );
      fd.left = i == 0 ? new FormAttachment( 50, -buttons.length * 45 ) : new FormAttachment( buttons[i - 1], margin );
      fd.width = 90 - margin;
      buttons[i].setLayoutData( fd );
    }
  }

  /**
   * Only closes the shell, whereas Kettle's dialog saves the window size and position first.
   */
  public void dispose() {
    shell.dispose();
  }
}
