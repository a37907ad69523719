// Stand-in for Kettle's StepIOMeta. The stand-in host reads only the streams, not the flags.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface.StreamType;

public class StepIOMeta implements StepIOMetaInterface {

  private final List<StreamInterface> streams = new ArrayList<>();

  /**
   * Every flag is ignored here, unlike Kettle's StepIOMeta, which stores them and returns them
   * from its getters.
   */
  public StepIOMeta( boolean inputAcceptor, boolean outputProducer, boolean inputOptional, boolean sortedDataRequired,
      boolean inputDynamic, boolean outputDynamic ) {
  }

  public void addStream( StreamInterface stream ) {
    streams.add( stream );
  }

  public List<StreamInterface> getInfoStreams() {
    return streamsOfType( StreamType.INFO );
  }

  public List<StreamInterface> getTargetStreams() {
    return streamsOfType( StreamType.TARGET );
  }

  public String[] getInfoStepnames() {
    return getInfoStreams().stream().map( StreamInterface::getStepname ).toArray( String[]::new );
  }

  private List<StreamInterface> streamsOfType( StreamType type ) {
    return streams.stream().filter( s -> s.getStreamType() == type ).collect( Collectors.toList() );
  }
}
