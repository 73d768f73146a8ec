/*
 * Reads an annotation's element names and values from the private fields of its proxy invocation
 * handler instead of calling the annotation's methods. The handler's elements array is walked, and
 * each element's name field and validateValue method supply one map entry.
 */
package bme.utils.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class FastAnnotationsReader
{
	private static Field elementsField;
	private static Field nameField;
	private static Method validateValueMethod;

	public static HashMap<String, Object> getElements(Annotation annotation) throws Exception
	{
		HashMap<String, Object> elements = new HashMap();
		InvocationHandler annotationHandler = Proxy.getInvocationHandler(annotation);
		// The Field and Method lookups are cached in static fields on first use and reused for
		// every later annotation, so all handlers are taken to share one class layout.
		if (elementsField == null)
		{
			elementsField = annotationHandler.getClass().getDeclaredField("elements");
			elementsField.setAccessible(true);
		}
		Object[] annotationElements = (Object[]) elementsField.get(annotationHandler);
		for (Object annotationElement : annotationElements)
		{
			if (nameField == null)
			{
				Class annotationElementClass = annotationElement.getClass();
				nameField = annotationElementClass.getDeclaredField("name");
				nameField.setAccessible(true);
				validateValueMethod = annotationElementClass.getDeclaredMethod("validateValue");
				validateValueMethod.setAccessible(true);
			}
			String name = (String) nameField.get(annotationElement);
			Object value = validateValueMethod.invoke(annotationElement);
			elements.put(name, value);
		}
		return elements;
	}
}
