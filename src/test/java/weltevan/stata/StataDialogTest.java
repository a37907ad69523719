/*
 * Drives each Stata dialog through Example.openDialog against a copy transformation. The simulated
 * user is a task queued with asyncExec, which runs once the dialog's event loop dispatches. It
 * records, edits and submits the dialog's Text and Combo controls in child order, then fires the
 * named button. shown keeps what each field displayed before editing, so each test checks both
 * what getData loaded and what OK or Cancel left in the meta.
 */
package weltevan.stata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

import weltevan.stata.example.Example;

/**
 * Opens the dialogs as Spoon does, under a display (xvfb-run where there is none).
 */
public class StataDialogTest {

  /**
   * JUnit makes a new instance for each test, so each test gets a fresh transformation and an
   * empty shown list.
   */
  private final TransMeta transMeta = Example.copyTransformation( "in.dta", "out.dta" );
  private final List<String> shown = new ArrayList<>();

  /**
   * Opens the step's dialog, notes what its text fields and lists show, sets those that values
   * gives (null leaves one as it is) and presses the button.
   *
   * @return what open() returned
   */
  private String edit( String stepname, String button, String... values ) throws Exception {
    Shell parent = new Shell( Display.getDefault() );
    parent.getDisplay().asyncExec( () -> {
      // The dialog shell is the only child shell of parent, because openDialog opens it with
      // parent as its parent.
      Shell shell = parent.getShells()[0];
      int i = 0;
      Control pressed = null;
      // Children come in creation order: step name, file name, then the combos. The Browse button
      // sits between the two texts, but it is not a field, so values lines up as name, file,
      // combos.
      for ( Control control : shell.getChildren() ) {
        if ( control instanceof Text || control instanceof Combo ) {
          shown.add( control instanceof Text ? ( (Text) control ).getText() : ( (Combo) control ).getText() );
          // values is indexed by field, so it needs at least one entry for each field, and extra
          // entries are ignored. A null entry leaves that field as getData set it.
          if ( values[i] != null && control instanceof Text ) {
            ( (Text) control ).setText( values[i] );
          } else if ( values[i] != null ) {
            ( (Combo) control ).setText( values[i] );
          }
          i++;
        } else if ( control instanceof Button && ( (Button) control ).getText().equals( button ) ) {
          pressed = control;
        }
      }
      // The Selection event runs the dialog's ok or cancel, which disposes the shell and ends the
      // loop in open().
      pressed.notifyListeners( SWT.Selection, null );
    } );
    try {
      return Example.openDialog( parent, transMeta, stepname );
    } finally {
      // Disposing parent also disposes the dialog shell if a failed assertion left it open.
      parent.dispose();
    }
  }

  @Test
  public void inputDialogOkSetsTheStep() throws Exception {
    StataInputMeta input = (StataInputMeta) transMeta.findStep( "Stata Input" ).getStepMetaInterface();
    // The input's targets are swapped: data to "Meta Data" and meta data to "Stata Output". Each
    // step still holds a single target, so handleStreamSelection keeps both.
    assertEquals( "Renamed", edit( "Stata Input", "OK", "Renamed", "new.dta", "Meta Data", "Stata Output" ) );

    assertEquals( List.of( "Stata Input", "in.dta", "Stata Output", "Meta Data" ), shown );
    assertEquals( "new.dta", input.getStataFileName() );
    assertEquals( "Meta Data", input.getStepIOMeta().getTargetStreams().get( StataInputMeta.DATA_INDEX ).getStepname() );
    assertEquals( "Stata Output", input.getStepIOMeta().getTargetStreams().get( StataInputMeta.META_INDEX ).getStepname() );
    assertTrue( input.hasChanged() );
  }

  @Test
  public void outputDialogOkSetsTheStep() throws Exception {
    StataOutputMeta output = (StataOutputMeta) transMeta.findStep( "Stata Output" ).getStepMetaInterface();
    // null keeps the step name, so open() returns the old one; "" picks the empty entry and clears
    // the info stream.
    assertEquals( "Stata Output", edit( "Stata Output", "OK", null, "new.dta", "" ) );

    assertEquals( List.of( "Stata Output", "out.dta", "Meta Data" ), shown );
    assertEquals( "new.dta", output.getStataFileName() );
    assertNull( output.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX ).getStepname() );
    assertTrue( output.hasChanged() );
  }

  @Test
  public void cancelLeavesTheStepAsItWas() throws Exception {
    for ( String stepname : new String[] { "Stata Input", "Stata Output" } ) {
      StepMetaInterface meta = transMeta.findStep( stepname ).getStepMetaInterface();
      String xml = meta.getXML();
      // Four values cover both dialogs; the output dialog has three fields and ignores the fourth.
      assertNull( edit( stepname, "Cancel", "Renamed", "new.dta", "", "" ) );
      assertEquals( xml, meta.getXML() );
      assertFalse( ( (BaseStepMeta) meta ).hasChanged() );
    }
  }
}
