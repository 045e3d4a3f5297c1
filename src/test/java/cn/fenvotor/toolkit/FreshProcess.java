/*
 * Keeps, per non-final static field of a class, the value seen on the first start and writes it
 * back on every later start. It also clears GameCallbacks.heard.
 */
package cn.fenvotor.toolkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Each test plays a new game process. The toolkit keeps its state in static fields for the process's life,
 * and Robolectric keeps one class loader for many tests: this puts those fields back to their values at load.
 */
final class FreshProcess
{
	private static final Map<Field, Object> AT_LOAD = new HashMap<>();

	private FreshProcess()
	{
	}

	static void start(Class<?> toolkitClass) throws IllegalAccessException
	{
		GameCallbacks.heard.clear();
		for (Field field : toolkitClass.getDeclaredFields())
		{
			int modifiers = field.getModifiers();
			// Final fields are skipped because they cannot have changed, and synthetic ones
			// because they are not the class's own state.
			if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic())
				continue;
			field.setAccessible(true);
			// The first start for a class must come before anything changes its statics. The
			// snapshot holds references, so a collection mutated in place is not restored.
			if (AT_LOAD.containsKey(field))
				field.set(null, AT_LOAD.get(field));
			else
				AT_LOAD.put(field, field.get(null));
		}
	}
}
