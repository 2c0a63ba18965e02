/*
 * Holds request fields as a HashMap and converts between it and JSON text, using a Jackson
 * ObjectMapper kept per instance.
 */
package com.talrora;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
class JsonMap extends HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	ObjectMapper mMapper = new ObjectMapper();

	public JsonMap() {
		super();
	}

	public JsonMap(final Map<?,?> map) {
		super(map);
	}

	/**
	 * Malformed JSON makes readValue throw IOException, so no map is built.
	 */
	public JsonMap(String jsonString) throws IOException {
		Map<?,?> map = mMapper.readValue(jsonString, Map.class);
		putAll(map);
	}

	/**
	 * Serializes the current entries.
	 */
	String toJson() throws IOException {
		return mMapper.writeValueAsString(this);
	}
}
