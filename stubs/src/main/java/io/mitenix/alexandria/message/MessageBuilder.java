// Stand-in for the alexandria framework's message builder (not available): turns an object's fields into a Message.
package io.mitenix.alexandria.message;

import io.mitenix.alexandria.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class MessageBuilder {

	public static Message toMessage(Object object) {
		Message message = new Message(object.getClass().getSimpleName());
		for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
				try {
					field.setAccessible(true);
					message.set(field.getName(), field.get(object));
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		return message;
	}
}
