package app.crawler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * JSON through Gson; `new JsonUtil<T>(){}.fromJson(s)` reads T from the anonymous subclass.
 */
public abstract class JsonUtil<T> {
	private static final Gson GSON = new Gson();

	public static String toJson(Object value) {
		return GSON.toJson(value);
	}

	public T fromJson(String json) {
		Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		return GSON.fromJson(json, type);
	}
}
