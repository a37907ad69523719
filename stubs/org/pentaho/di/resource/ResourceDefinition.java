// Stand-in for Kettle's ResourceDefinition: a resource that an export writes.
package org.pentaho.di.resource;

public class ResourceDefinition {
}
