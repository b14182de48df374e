/*
 * Converts objects to and from JSON with Jackson, using one ObjectMapper per date format, built on
 * first use and kept in a concurrent cache. Every public method resolves its mapper through
 * getMapperByDateFormat, and then reads or writes with a type built from the given classes. The
 * special format "millseconds" writes java.util.Date as epoch milliseconds and reads it back from
 * a number. Any other format is treated as a DateTimeFormatter pattern, applied through
 * CssDateUtils to Date and to the java.sql date, time and timestamp types. Jackson failures are
 * wrapped in CssException.
 */
package com.zaldavan.springframework.utils;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.PackageVersion;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.DateDeserializers;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CssJsonUtils {

	public static String toJson(Object obj) throws CssException {
		// A null format also falls back to the millisecond mode inside getMapperByDateFormat.
		return toJson(obj, defaultDateFormat);
	}

	public static String toJson(Object obj, String dateFormat) {
		// The format only changes how dates are handled; the other mapper settings are the same
		// for every format.
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		try {
			return om.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// Because CssException is thrown here without being declared, it is unchecked, so
			// callers are not forced to catch it.
			throw new CssException("转换对象为json时出错", e);
		}
	}

	public static <T> T toObject(String json, Class<T> cls) throws CssException {
		return toObject(json, cls, defaultDateFormat);
	}

	public static <T> T toObject(String json, Class<T> cls, String dateFormat) throws CssException {
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		try {
			return om.readValue(json, cls);
		} catch (IOException e) {
			throw new CssException("转换json为类型" + cls.getName() + "时出错", e);
		}
	}

	public static <T> T toObject(String json, Type type) throws CssException {
		return toObject(json, type, defaultDateFormat);
	}

	public static <T> T toObject(String json, Type type, String dateFormat) throws CssException {
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		// A java.lang.reflect.Type can carry generic arguments, for example a ParameterizedType
		// for List of some bean, which a plain Class cannot.
		JavaType javaType = om.getTypeFactory().constructType(type);
		try {
			return om.readValue(json, javaType);
		} catch (IOException e) {
			throw new CssException("转换json为类型" + type.getTypeName() + "时出错", e);
		}
	}

	public static <T> List<T> toList(String json, Class<T> cls) throws CssException {
		return toList(json, cls, defaultDateFormat);
	}

	public static <T> List<T> toList(String json, Class<? extends List> listClass, Class<T> cls) throws CssException {
		return toList(json, listClass, cls, defaultDateFormat);
	}

	public static <T> List<T> toList(String json, Class<T> cls, String dateFormat) throws CssException {
		// Defaults the container to ArrayList.
		return toList(json, ArrayList.class, cls, dateFormat);
	}

	public static <T> List<T> toList(String json, Class<? extends List> listClass, Class<T> cls, String dateFormat)
			throws CssException {
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		// The collection-like type makes Jackson create listClass and convert each array element
		// to cls.
		CollectionLikeType type = om.getTypeFactory().constructCollectionLikeType(listClass, cls);
		try {
			return om.readValue(json, type);
		} catch (IOException e) {
			throw new CssException("转换json为List时出错", e);
		}
	}

	public static <T> Set<T> toSet(String json, Class<T> cls) throws CssException {
		return toSet(json, cls, defaultDateFormat);
	}

	public static <T> Set<T> toSet(String json, Class<T> cls, String dateFormat) throws CssException {
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		// The result is a HashSet, so equal elements collapse into one and the JSON order is not
		// kept.
		CollectionType type = om.getTypeFactory().constructCollectionType(HashSet.class, cls);
		try {
			return om.readValue(json, type);
		} catch (IOException e) {
			throw new CssException("转换json为Set时出错", e);
		}
	}

	public static <K, V> Map<K, V> toMap(String json, Class<K> keyType, Class<V> valueType) throws CssException {
		return toMap(json, keyType, valueType, defaultDateFormat);
	}

	public static <K, V> Map<K, V> toMap(String json, Class<K> keyType, Class<V> valueType, String dateFormat)
			throws CssException {
		ObjectMapper om = getMapperByDateFormat(dateFormat);
		// LinkedHashMap keeps the keys in JSON document order, and each key is converted to
		// keyType.
		MapType mapType = om.getTypeFactory().constructMapType(LinkedHashMap.class, keyType, valueType);
		try {
			return om.readValue(json, mapType);
		} catch (IOException e) {
			throw new CssException("转换json为Map时出错", e);
		}
	}

	/**
	 * 将json数组拆分为各元素的json字符串.
	 * 
	 * @param json
	 * @return
	 * @throws CssException
	 */
	public static String[] toJsonArray(String json) throws CssException {
		try {
			// Elements are read untyped as maps, lists and scalars and then written again, so each
			// string is the re-serialized element, not its source text. For example, the input [
			// {"a": 1}, 2 ] gives {"a":1} and 2.
			ObjectMapper om = getMapperByDateFormat("millseconds");
			List<?> list = om.readValue(json, List.class);
			String[] jsonArray = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				jsonArray[i] = om.writeValueAsString(list.get(i));
			}
			return jsonArray;
		} catch (IOException e) {
			throw new CssException("解析json为json数组时出错", e);
		}
	}

	/*
	 * 
	 * INNER
	 * 
	 */
	
	private static final Map<String, ObjectMapper> dateFormatMapperCaches = new ConcurrentHashMap<String, ObjectMapper>(0);
	/**
	 * Reserved key that selects numeric epoch-millisecond dates; every other string is used as a
	 * pattern.
	 */
	private static final String defaultDateFormat = "millseconds";
	
	
	private static ObjectMapper getMapperByDateFormat(String dateFormat) {
		if (dateFormat == null) {
			dateFormat = defaultDateFormat;
		}
		ObjectMapper mapper = dateFormatMapperCaches.get(dateFormat);
		if (mapper == null) {

			// Double-checked creation: the unlocked get serves cached mappers, and the second get
			// under the lock stops two threads from both building and storing a mapper for the
			// same format.
			synchronized (dateFormatMapperCaches) {
				mapper = dateFormatMapperCaches.get(dateFormat);
				if (mapper == null) {
					mapper = new ObjectMapper();
					
					// 过滤不存在的属性
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					// 防止JSON序列化对象的属性为空（无任何属性）时报错
					mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
					// JSON字段忽略大小写
					mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

					// Each mapper gets its own module instance, so date handlers of one format
					// never leak into another format's mapper.
					SimpleModule module = new SimpleModule("SwordCustomDateJsonModule", PackageVersion.VERSION);
					if ("millseconds".equals(dateFormat)) {
						// In this mode only java.util.Date gets custom handlers.
						module.addSerializer(Date.class, new CustomDateMillSecondsSerializer());
						module.addDeserializer(Date.class, new CustomDateMillSecondsDeserializer());
					} else {
						// The pattern is passed through unchecked; an invalid one fails the first
						// time a date is formatted or parsed.
						module.addSerializer(Date.class, new CustomDateSerializer(dateFormat));
						module.addDeserializer(Date.class, new CustomDateDeserializer(dateFormat));
						module.addDeserializer(java.sql.Date.class, new CustomSqlDateDeserializer(dateFormat));
						module.addDeserializer(java.sql.Timestamp.class,
								new CustomSqlTimestampDeserializer(dateFormat));
						module.addDeserializer(java.sql.Time.class, new CustomSqlTimeDeserializer(dateFormat));
					}
					mapper.registerModule(module);
					// The mapper is stored only after all configuration and registration, so
					// readers that skip the lock never get a partly set-up mapper. The cache gains
					// one entry for each distinct format and keeps it.
					dateFormatMapperCaches.put(dateFormat, mapper);
				}
			}
		}
		return mapper;
	}

	private static class CustomDateSerializer extends DateSerializer {

		private static final long serialVersionUID = 1L;

		private final String dateFormat;

		public CustomDateSerializer(String dateFormat) {
			super();
			this.dateFormat = dateFormat;
		}

		@Override
		public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Formats in the default zone captured by CssDateUtils and writes the result as a JSON
			// string.
			gen.writeString(CssDateUtils.format(dateFormat, value));
		}
	}

	private static class CustomDateDeserializer extends DateDeserializers.DateDeserializer {

		private static final long serialVersionUID = 1L;

		private final String dateFormat;

		public CustomDateDeserializer(String dateFormat) {
			super();
			this.dateFormat = dateFormat;
		}

		@Override
		public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// Parses the current token's text with the pattern; see CssDateUtils.toDate for how
			// missing fields and zones are filled in.
			return CssDateUtils.parseDate(dateFormat, p.getText());
		}
	}

	private static class CustomSqlDateDeserializer extends DateDeserializers.SqlDateDeserializer {

		private static final long serialVersionUID = 1L;

		private final String dateFormat;

		public CustomSqlDateDeserializer(String dateFormat) {
			super();
			this.dateFormat = dateFormat;
		}

		@Override
		public java.sql.Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			Date utilDate = CssDateUtils.parseDate(dateFormat, p.getText());
			// The parsed instant carries over through epoch milliseconds.
			return new java.sql.Date(utilDate.getTime());
		}
	}

	private static class CustomSqlTimestampDeserializer extends DateDeserializers.TimestampDeserializer {

		private static final long serialVersionUID = 1L;

		private final String dateFormat;

		public CustomSqlTimestampDeserializer(String dateFormat) {
			super();
			this.dateFormat = dateFormat;
		}

		@Override
		public java.sql.Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			Date utilDate = CssDateUtils.parseDate(dateFormat, p.getText());
			// Goes through a Date, so only millisecond precision survives, even if the pattern
			// parses finer fractions of a second.
			return new java.sql.Timestamp(utilDate.getTime());
		}
	}

	private static class CustomSqlTimeDeserializer extends StdScalarDeserializer<java.sql.Time> {

		private static final long serialVersionUID = 1L;
		private final String dateFormat;

		public CustomSqlTimeDeserializer(String dateFormat) {
			super(java.sql.Time.class);
			this.dateFormat = dateFormat;
		}

		@Override
		public java.sql.Time deserialize(JsonParser p, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {
			Date utilDate = CssDateUtils.parseDate(dateFormat, p.getText());
			// With a time-only pattern the parsed instant falls on 1970-01-01, as resolved by
			// CssDateUtils.
			return new java.sql.Time(utilDate.getTime());
		}
	}

	private static class CustomDateMillSecondsSerializer extends DateSerializer {

		private static final long serialVersionUID = 1L;

		public CustomDateMillSecondsSerializer() {
			super();

		}

		@Override
		public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Writes a JSON number, for example 0 for 1970-01-01T00:00:00Z.
			gen.writeNumber(value.getTime());
		}
	}

	private static class CustomDateMillSecondsDeserializer extends DateDeserializers.DateDeserializer {
		private static final long serialVersionUID = 1L;

		public CustomDateMillSecondsDeserializer() {
			super();
		}

		@Override
		public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// Reads the current token as a long, so this mode expects dates as JSON numbers of
			// epoch milliseconds.
			return new Date(p.getLongValue());
		}

	}
}
