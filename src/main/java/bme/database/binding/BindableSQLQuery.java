/*
 * Runtime-visible type annotation that carries one query string, which is empty unless set.
 */
package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindableSQLQuery 
{	
	String query() default "";
}
