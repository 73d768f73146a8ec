/*
 * Runtime-visible field annotation naming one CSV column; the name defaults to empty.
 */
package bme.formats.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CSVColumnName {
	String name() default "";
}
