/*
 * Annotation placed on methods to mark them as event receivers, with three optional attributes.
 */
package se.draletro.assembly64.model.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event receiver method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Message {

  String type() default "";
  boolean partOfActiveView() default false;
  boolean fxThread() default false;

}
