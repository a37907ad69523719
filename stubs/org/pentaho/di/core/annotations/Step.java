// Stand-in for Kettle's @Step: how a step plug-in names itself and its image.
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface Step {

  String id();

  String image() default "";

  String name() default "";

  String description() default "";

  String categoryDescription() default "";
}
