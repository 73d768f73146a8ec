/*
 * Runtime-visible field annotation with a single index element that defaults to -1.
 */
package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TotalSQLField
{	
	int index() default -1;
}
