// Stand-in for the host's API: turns the page model, maps, lists and arrays into JSON-ready values.
package com.valbevan.fusionreactor.plugin.template.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class SerializeJson {

	private SerializeJson() {
	}

	/**
	 * A map becomes a JsonLinkedHashMap (whose toString is its JSON), a collection or array a list,
	 * an enum its name; page model parts give their JSON form; other values stay as they are.
	 */
	public static Object serialize(Object value) {
		if (value instanceof IJson) {
			return serialize(((IJson) value).toJson());
		}
		if (value instanceof Map) {
			return new JsonLinkedHashMap((Map) value, true);
		}
		if (value instanceof Collection) {
			final List<Object> list = new ArrayList<>();
			for (Object item : (Collection) value) {
				list.add(serialize(item));
			}
			return list;
		}
		if (value != null && value.getClass().isArray()) {
			final List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(serialize(Array.get(value, i)));
			}
			return list;
		}
		if (value instanceof Enum) {
			return ((Enum) value).name();
		}
		return value;
	}
}
