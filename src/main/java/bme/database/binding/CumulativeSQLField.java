/*
 * Runtime-visible field annotation holding an index, which defaults to -1, and an integer
 * signFilter, which defaults to 0.
 */
package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CumulativeSQLField
{	
	int index() default -1;
	int signFilter() default 0;
}
