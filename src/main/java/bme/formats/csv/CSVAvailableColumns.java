/*
 * Runtime-visible field annotation listing accepted column names and whether the column is
 * required; by default it has no names and is not required.
 */
package bme.formats.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CSVAvailableColumns {
	String[] names() default {};
	boolean required() default false;
}
