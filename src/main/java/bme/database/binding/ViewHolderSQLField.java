/*
 * Runtime-visible field annotation that describes how a field is shown: a column index, display
 * flags, an empty-value index, a query, icon settings, a parents table, a child id index and an
 * error text id.
 */
package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewHolderSQLField 
{	
	int index() default 0;
	
	boolean isMoney() default false;
	boolean isBalance() default false;
	boolean isPercent() default false;
	boolean isScale() default false;
	/**
	 * Defaults to true, while every other boolean here defaults to false.
	 */
	boolean hideEmpty() default true;
	
	int emptyIndex() default -1;
	
	String query() default "";
	
	String fixedIcon() default "";
	int icon() default -1;

	boolean isComplex() default false;
	
	String parentsTable() default "";
	int childIdIndex() default 0;
	
	int errorTextId() default -1;
}
