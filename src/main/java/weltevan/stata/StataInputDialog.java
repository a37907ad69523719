package weltevan.stata;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Edits a Stata Input step: the step name, the file to read, and the steps that get the data rows
 * and the meta data rows, chosen among the steps this step has hops to.
 */
public class StataInputDialog extends BaseStepDialog implements StepDialogInterface {

  /** Where the labels end and the fields start, in percent of the width, and the gap between. */
  static final int MIDDLE = 35;
  static final int MARGIN = 4;

  private final StataInputMeta input;

  private Text wFilename;
  private Combo wDataTarget;
  private Combo wMetaTarget;

  public StataInputDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
    super( parent, (BaseStepMeta) in, transMeta, sname );
    input = (StataInputMeta) in;
  }

  @Override
  public String open() {
    shell = createShell( getParent(), "Stata Input" );
    setShellImage( shell, input );

    // Stepname line
    wlStepname = new Label( shell, SWT.RIGHT );
    wlStepname.setText( "Step name" );
    wStepname = new Text( shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER );
    layoutLine( wlStepname, wStepname, null, null );

    wFilename = addFileLine( shell, wStepname, SWT.OPEN );

    // The two targets, among the steps this step has hops to
    String[] nextSteps = transMeta.getNextStepNames( transMeta.findStep( stepname ) );
    wDataTarget = addStepLine( shell, "Send data to step", nextSteps, wFilename );
    wMetaTarget = addStepLine( shell, "Send meta data to step", nextSteps, wDataTarget );

    Button[] buttons = addButtons( shell, wMetaTarget, this::ok, this::cancel );
    wOK = buttons[0];
    wCancel = buttons[1];

    getData();
    run( shell );
    return stepname;
  }

  static Shell createShell( Shell parent, String title ) {
    Shell shell = new Shell( parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX );
    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 5;
    formLayout.marginHeight = 5;
    shell.setLayout( formLayout );
    shell.setText( title );
    return shell;
  }

  /**
   * Adds OK and Cancel below above. Closing the shell is a Cancel.
   *
   * @return the two buttons
   */
  static Button[] addButtons( Shell shell, Control above, Runnable ok, Runnable cancel ) {
    Button wOK = new Button( shell, SWT.PUSH );
    wOK.setText( "OK" );
    Button wCancel = new Button( shell, SWT.PUSH );
    wCancel.setText( "Cancel" );
    setButtonPositions( new Button[] { wOK, wCancel }, MARGIN, above );
    wOK.addListener( SWT.Selection, e -> ok.run() );
    wCancel.addListener( SWT.Selection, e -> cancel.run() );
    shell.addListener( SWT.Close, e -> cancel.run() );
    return new Button[] { wOK, wCancel };
  }

  /**
   * Opens the shell and waits until OK or Cancel disposes it.
   */
  static void run( Shell shell ) {
    shell.pack();
    shell.setSize( Math.max( 500, shell.getSize().x ), shell.getSize().y );
    shell.open();
    Display display = shell.getDisplay();
    while ( !shell.isDisposed() ) {
      if ( !display.readAndDispatch() ) {
        display.sleep();
      }
    }
  }

  /**
   * Adds the file name line below above, with a button that browses for a .dta file in a file
   * dialog of the given style (SWT.OPEN or SWT.SAVE).
   */
  static Text addFileLine( Shell shell, Control above, int style ) {
    Label wlFilename = new Label( shell, SWT.RIGHT );
    wlFilename.setText( "Stata file" );
    Button wbFilename = new Button( shell, SWT.PUSH );
    wbFilename.setText( "Browse..." );
    Text wFilename = new Text( shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER );
    layoutLine( wlFilename, wFilename, wbFilename, above );
    wbFilename.addListener( SWT.Selection, e -> {
      FileDialog dialog = new FileDialog( shell, style );
      dialog.setFilterExtensions( new String[] { "*.dta", "*" } );
      dialog.setFilterNames( new String[] { "Stata files", "All files" } );
      if ( dialog.open() != null ) {
        wFilename.setText( dialog.getFilterPath() + "/" + dialog.getFileName() );
      }
    } );
    return wFilename;
  }

  /**
   * Adds a line below above to choose one of steps, or none.
   */
  static Combo addStepLine( Shell shell, String text, String[] steps, Control above ) {
    Label label = new Label( shell, SWT.RIGHT );
    label.setText( text );
    Combo combo = new Combo( shell, SWT.BORDER | SWT.READ_ONLY );
    layoutLine( label, combo, null, above );
    combo.add( "" );
    for ( String step : steps ) {
      combo.add( step );
    }
    return combo;
  }

  /**
   * Puts label and control on one line below the control above, with the button, if any, at the
   * right.
   */
  static void layoutLine( Label label, Control control, Button button, Control above ) {
    FormData fdl = new FormData();
    fdl.left = new FormAttachment( 0, 0 );
    fdl.right = new FormAttachment( MIDDLE, -MARGIN );
    fdl.top = new FormAttachment( above, MARGIN * 2 );
    label.setLayoutData( fdl );
    FormData fd = new FormData();
    fd.left = new FormAttachment( MIDDLE, 0 );
    fd.right = button == null ? new FormAttachment( 100, 0 ) : new FormAttachment( button, -MARGIN );
    fd.top = new FormAttachment( above, MARGIN );
    control.setLayoutData( fd );
    if ( button != null ) {
      FormData fdb = new FormData();
      fdb.right = new FormAttachment( 100, 0 );
      fdb.top = new FormAttachment( above, MARGIN );
      button.setLayoutData( fdb );
    }
  }

  /**
   * Copies the step's settings into the dialog.
   */
  public void getData() {
    wStepname.setText( stepname );
    wFilename.setText( Const.NVL( input.getStataFileName(), "" ) );
    List<StreamInterface> targetStreams = input.getStepIOMeta().getTargetStreams();
    wDataTarget.setText( Const.NVL( targetStreams.get( StataInputMeta.DATA_INDEX ).getStepname(), "" ) );
    wMetaTarget.setText( Const.NVL( targetStreams.get( StataInputMeta.META_INDEX ).getStepname(), "" ) );
    wStepname.selectAll();
  }

  private void cancel() {
    stepname = null;
    dispose();
  }

  private void ok() {
    if ( Const.isEmpty( wStepname.getText() ) ) {
      return;
    }
    stepname = wStepname.getText();
    input.setStataFileName( wFilename.getText() );

    // One step can't be both targets: handleStreamSelection unsets the other stream then.
    List<StreamInterface> targetStreams = input.getStepIOMeta().getTargetStreams();
    StreamInterface dataStream = targetStreams.get( StataInputMeta.DATA_INDEX );
    dataStream.setStepMeta( transMeta.findStep( wDataTarget.getText() ) );
    input.handleStreamSelection( dataStream );
    StreamInterface metaStream = targetStreams.get( StataInputMeta.META_INDEX );
    metaStream.setStepMeta( transMeta.findStep( wMetaTarget.getText() ) );
    input.handleStreamSelection( metaStream );

    input.setChanged();
    dispose();
  }
}
