/*
 * Builds small transformations around the Stata Input and Stata Output steps in code, runs them,
 * and prints their rows, line counts and result files; the first argument picks the mode. The
 * builders share addStep and addInput, which always put a Dummy "Meta Data" step after Stata
 * Input, and then route the input's data and meta data target streams with setTargets. run creates
 * the step threads with prepareExecution, attaches row listeners to them, and only then starts the
 * threads, so the listeners see every row. Processor shows the User Defined Java Class route,
 * where StataTransForm does the work. openDialog builds a step's dialog reflectively from the
 * class name its meta gives.
 */
package weltevan.stata.example;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;
import org.pentaho.di.trans.steps.userdefinedjavaclass.TransformClassBase;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClass;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassData;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;

import weltevan.stata.CalcValue;
import weltevan.stata.StataInputMeta;
import weltevan.stata.StataOutputMeta;
import weltevan.stata.StataTransForm;

/**
 * Plays the host's part: builds small transformations around the Stata steps as Spoon would, runs
 * them on the stand-in Kettle of stubs/ and prints what comes out.
 */
public class Example {

  public static void main( String[] args ) throws Exception {
    // With no arguments the switch gets "", which falls through to the usage line.
    switch ( args.length == 0 ? "" : args[0] ) {
      case "read":
        // Only the "Data" and "Meta Data" steps get row listeners, so the data rows and the meta
        // data rows are printed with their step name as prefix.
        Trans trans = run( readTransformation( args[1] ), "Data", "Meta Data" );
        printResultFiles( trans );
        break;
      case "copy":
        // No rows are printed here; the counts are read from the run threads, which are found by
        // step name.
        trans = run( copyTransformation( args[1], args[2] ) );
        System.out.println( "Lines read: " + trans.findRunThread( "Stata Input" ).getLinesInput() + ", lines written: "
          + trans.findRunThread( "Stata Output" ).getLinesWritten() );
        printResultFiles( trans );
        break;
      case "udjc":
        // The label argument is optional, and when it is absent null is passed on as the dataLabel
        // parameter.
        trans = run( udjcTransformation( args[1], args[2], args.length > 3 ? args[3] : null ) );
        System.out.println( "Lines written: " + trans.findRunThread( "Write Stata" ).getLinesWritten() );
        printResultFiles( trans );
        break;
      case "calc":
        // Both arguments are parsed with Long.valueOf, so text that is not a number throws
        // NumberFormatException before calc runs.
        System.out.println( new CalcValue().calc( Long.valueOf( args[1] ), Long.valueOf( args[2] ) ) );
        break;
      case "dialog":
        boolean input = args[1].equals( "input" );
        // The dialog mode needs only a transformation that holds the step, so the file names are
        // fixed.
        TransMeta transMeta = input ? readTransformation( "file.dta" ) : copyTransformation( "in.dta", "out.dta" );
        Display display = new Display();
        String stepname = openDialog( new Shell( display ), transMeta, input ? "Stata Input" : "Stata Output" );
        System.out.println( "open() returned " + stepname );
        // The step's XML is printed after open() returns, so after OK it shows the settings the
        // dialog wrote back, and after Cancel the settings as they were.
        System.out.println( transMeta.findStep( input ? "Stata Input" : "Stata Output" ).getStepMetaInterface().getXML() );
        display.dispose();
        break;
      default:
        System.err.println( "Usage: read FILE | copy IN OUT | udjc IN OUT [LABEL] | calc HH MM | dialog input|output" );
    }
  }

  /**
   * Runs the transformation, printing each row that the named steps write.
   */
  public static Trans run( TransMeta transMeta, String... printedSteps ) throws KettleException {
    Trans trans = new Trans( transMeta );
    // prepareExecution creates the step threads that findRunThread looks up, so it must come
    // before any listener is added.
    trans.prepareExecution( null );
    for ( String step : printedSteps ) {
      trans.findRunThread( step ).addRowListener( ( rowMeta, row ) -> System.out.println( step + ": " + format( rowMeta, row ) ) );
    }
    // The error count is checked right after startThreads, and any count above zero becomes a
    // KettleException that names the transformation.
    trans.startThreads();
    if ( trans.getErrors() > 0 ) {
      throw new KettleException( trans.getErrors() + " error(s) in " + transMeta.getName() );
    }
    return trans;
  }

  /**
   * Joins "name=value" pairs with ", ", taking each value from rowMeta.getString. For fields a and
   * b the result is "a=<a as text>, b=<b as text>".
   */
  private static String format( RowMetaInterface rowMeta, Object[] row ) {
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < rowMeta.size(); i++ ) {
      sb.append( i == 0 ? "" : ", " ).append( rowMeta.getValueMeta( i ).getName() ).append( '=' ).append( rowMeta.getString( row, i ) );
    }
    return sb.toString();
  }

  private static void printResultFiles( Trans trans ) {
    // Each file is printed with its URI, the step that added it, and its comment; for Stata Input
    // the tests show that the comment is the file's data label.
    for ( ResultFile file : trans.getResultFiles() ) {
      System.out.println( "Result file: " + file.getFile().getName().getURI() + " from " + file.getOrigin() + " (" + file.getComment() + ")" );
    }
  }

  /**
   * Opens the dialog of the step as Spoon does, by the class name that its meta gives.
   *
   * @return what the dialog's open() returned
   */
  public static String openDialog( Shell parent, TransMeta transMeta, String stepname ) throws ReflectiveOperationException {
    StepMetaInterface meta = transMeta.findStep( stepname ).getStepMetaInterface();
    // Both Stata dialogs have this (Shell, Object, TransMeta, String) constructor. A dialog class
    // without it fails with a ReflectiveOperationException, which the caller receives.
    StepDialogInterface dialog = (StepDialogInterface) Class.forName( meta.getDialogClassName() )
      .getConstructor( Shell.class, Object.class, TransMeta.class, String.class ).newInstance( parent, meta, transMeta, stepname );
    // open() blocks until OK or Cancel disposes the shell. It returns the edited step name after
    // OK, or null after Cancel or closing.
    return dialog.open();
  }

  /**
   * Adds one hop into the new step from each step in from, in the order given; with no from steps,
   * the step stays unconnected.
   */
  public static StepMeta addStep( TransMeta transMeta, String stepname, StepMetaInterface meta, StepMeta... from ) {
    StepMeta stepMeta = new StepMeta( stepname, meta );
    transMeta.addStep( stepMeta );
    for ( StepMeta prev : from ) {
      transMeta.addTransHop( new TransHopMeta( prev, stepMeta ) );
    }
    return stepMeta;
  }

  /**
   * Adds Stata Input, reading fileName, with a Dummy step "Meta Data" after it.
   */
  private static StepMeta addInput( TransMeta transMeta, String fileName ) {
    StataInputMeta input = new StataInputMeta();
    // setDefault runs first so that its defaults cannot overwrite the file name set next.
    input.setDefault();
    input.setStataFileName( fileName );
    StepMeta inputStep = addStep( transMeta, "Stata Input", input );
    // This adds the hop only; the caller decides which target stream points at "Meta Data",
    // through setTargets.
    addStep( transMeta, "Meta Data", new DummyTransMeta(), inputStep );
    return inputStep;
  }

  public static void setTargets( StepMeta input, StepMeta data, StepMeta meta ) {
    // Casts to StataInputMeta, so input must be a Stata Input step. The DATA_INDEX and META_INDEX
    // streams are then pointed at the two given steps.
    List<StreamInterface> targets = ( (StataInputMeta) input.getStepMetaInterface() ).getStepIOMeta().getTargetStreams();
    targets.get( StataInputMeta.DATA_INDEX ).setStepMeta( data );
    targets.get( StataInputMeta.META_INDEX ).setStepMeta( meta );
  }

  /**
   * Stata Input with its Data and Meta Data targets set to two Dummy steps.
   */
  public static TransMeta readTransformation( String fileName ) {
    TransMeta transMeta = new TransMeta();
    transMeta.setName( "read" );
    StepMeta input = addInput( transMeta, fileName );
    // The "Data" Dummy step is created with a hop from input inside the call, and then becomes the
    // data target next to the existing "Meta Data" step.
    setTargets( input, addStep( transMeta, "Data", new DummyTransMeta(), input ), transMeta.findStep( "Meta Data" ) );
    return transMeta;
  }

  /**
   * Stata Input sending its data to Stata Output, and its meta data through a Dummy step to Stata
   * Output's "Meta Data" info stream.
   */
  public static TransMeta copyTransformation( String in, String out ) {
    TransMeta transMeta = new TransMeta();
    transMeta.setName( "copy" );
    StepMeta input = addInput( transMeta, in );
    StataOutputMeta output = new StataOutputMeta();
    output.setDefault();
    output.setStataFileName( out );
    StepMeta meta = transMeta.findStep( "Meta Data" );
    // Stata Output gets hops from both Stata Input and "Meta Data", so it has two incoming steps.
    StepMeta outputStep = addStep( transMeta, "Stata Output", output, input, meta );
    // Naming "Meta Data" as the META_INDEX info stream makes Stata Output take the meta rows as
    // info rows. setTargets then sends the data rows straight to Stata Output.
    output.getStepIOMeta().getInfoStreams().get( StataOutputMeta.META_INDEX ).setStepMeta( meta );
    setTargets( input, outputStep, meta );
    return transMeta;
  }

  /**
   * Stata Input sending its data to a User Defined Java Class step "Write Stata" running
   * {@link Processor}, and its meta data through a Dummy step to the info step tagged "meta".
   */
  public static TransMeta udjcTransformation( String in, String out, String dataLabel ) {
    TransMeta transMeta = new TransMeta();
    transMeta.setName( "udjc" );
    StepMeta input = addInput( transMeta, in );
    StepMeta meta = transMeta.findStep( "Meta Data" );
    UserDefinedJavaClassMeta udjc = new UserDefinedJavaClassMeta();
    udjc.setTransformClass( Processor.class );
    udjc.setParameter( "outputFile", out );
    udjc.setParameter( "dataLabel", dataLabel );
    // The tag "meta" is the name under which Processor, through StataTransForm, reaches the rows
    // of the "Meta Data" info step.
    udjc.addInfoStep( "meta", meta );
    // "Write Stata" has hops from both Stata Input and "Meta Data"; it is the data target and also
    // reads the meta rows as info.
    setTargets( input, addStep( transMeta, "Write Stata", udjc, input, meta ), meta );
    return transMeta;
  }

  /**
   * The class as a user types it into the User Defined Java Class step.
   */
  public static class Processor extends TransformClassBase {

    /**
     * One StataTransForm is made for each Processor and holds the Stata state across init,
     * processRow and dispose.
     */
    private final StataTransForm stata = new StataTransForm( this );

    public Processor( UserDefinedJavaClass parent, UserDefinedJavaClassMeta meta, UserDefinedJavaClassData data ) {
      super( parent, meta, data );
    }

    @Override
    public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
      // Because of the short circuit, initStata runs only when the base init succeeded.
      return super.init( smi, sdi ) && stata.initStata( smi, sdi );
    }

    public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
      // first comes from TransformClassBase. It is cleared after the call, so StataTransForm sees
      // true only on the first row call.
      boolean more = stata.processRow( smi, sdi, first, data );
      first = false;
      return more;
    }

    @Override
    public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
      // StataTransForm is disposed before the base class, while the base class state is still in
      // place.
      stata.dispose( smi, sdi );
      super.dispose( smi, sdi );
    }
  }
}
