/*
 * Builds the Stata Output dialog from StataInputDialog's static helpers, fills it from the meta
 * with getData, and blocks in StataInputDialog.run until OK or Cancel disposes the shell. OK
 * writes the file name and the source step of the meta data info stream back to the meta and marks
 * it changed. Cancel, or closing the shell, leaves the meta untouched and makes open() return
 * null.
 */
package weltevan.stata;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
 * Edits a Stata Output step: the step name, the file to write, and the step that sends the meta
 * data rows, chosen among the steps with hops into this one. The layout is StataInputDialog's.
 */
public class StataOutputDialog extends BaseStepDialog implements StepDialogInterface {

	private final StataOutputMeta input;

	private Text wFilename;
	private Combo wMetaOrigin;

	public StataOutputDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
		super( parent, (BaseStepMeta) in, transMeta, sname );
		input = (StataOutputMeta) in;
	}

	@Override
	public String open() {
		shell = StataInputDialog.createShell( getParent(), "Stata Output" );
		setShellImage( shell, input );

		// Stepname line
		wlStepname = new Label( shell, SWT.RIGHT );
		wlStepname.setText( "Step name" );
		wStepname = new Text( shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER );
		StataInputDialog.layoutLine( wlStepname, wStepname, null, null );

		// The SAVE style makes Browse show a save dialog, because this step writes the file.
		wFilename = StataInputDialog.addFileLine( shell, wStepname, SWT.SAVE );
		// The choices are the steps with hops into this step; addStepLine puts an empty entry
		// first, which stands for none.
		String[] prevSteps = transMeta.getPrevStepNames( transMeta.findStep( stepname ) );
		wMetaOrigin = StataInputDialog.addStepLine( shell, "Read meta data from step", prevSteps, wFilename );

		Button[] buttons = StataInputDialog.addButtons( shell, wMetaOrigin, this::ok, this::cancel );
		wOK = buttons[0];
		wCancel = buttons[1];

		getData();
		StataInputDialog.run( shell );
		return stepname;
	}

	/**
	 * Copies the step's settings into the dialog.
	 */
	public void getData() {
		wStepname.setText( stepname );
		wFilename.setText( Const.NVL( input.getStataFileName(), "" ) );
		StreamInterface infoStream = input.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX );
		// An unset info stream shows as the empty entry.
		wMetaOrigin.setText( Const.NVL( infoStream.getStepname(), "" ) );
		wStepname.selectAll();
	}

	private void cancel() {
		stepname = null;
		dispose();
	}

	private void ok() {
		// With an empty step name, OK does nothing and the dialog stays open.
		if ( Const.isEmpty( wStepname.getText() ) ) {
			return;
		}
		stepname = wStepname.getText();
		input.setStataFileName( wFilename.getText() );
		StreamInterface infoStream = input.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX );
		// The empty entry finds no step, which leaves the info stream without a step name, as
		// outputDialogOkSetsTheStep checks.
		infoStream.setStepMeta( transMeta.findStep( wMetaOrigin.getText() ) );
		input.setChanged();
		dispose();
	}
}
