/*
 * Wraps an annotation and, on API level P or lower, copies its element names and values into
 * mAnnotationElements by reflection; on later levels, or if reading fails, the map stays empty.
 */
package bme.utils.annotations;

import android.os.Build;

import java.lang.annotation.Annotation;
import java.util.HashMap;

public class FastAnnotation<T extends Annotation>
{
	protected final T mAnnotation;
	protected HashMap<String, Object> mAnnotationElements;

	public FastAnnotation(T annotation)
	{
		mAnnotation = annotation;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
		{
			try
			{
				mAnnotationElements = FastAnnotationsReader.getElements(mAnnotation);
			} catch (Exception e) {
				e.printStackTrace();
				mAnnotationElements = new HashMap<>();
			}
		}
		else
			mAnnotationElements = new HashMap<>();
	}
}
