// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.json;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper.Builder;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.raldefen.common.core.exception.SystemException;

/**
 * JSON through Jackson. Fields are read and written whatever their visibility, transient fields
 * are left out, unknown properties are ignored and dates are ISO-8601 text. Failures are thrown
 * as SystemException.
 */
public class JsonMapper {

	public static final JsonMapper INSTANCE = new JsonMapper();

	private final ObjectMapper mapper;

	private JsonMapper() {
		Builder b = com.fasterxml.jackson.databind.json.JsonMapper.builder()
				.enable(MapperFeature.PROPAGATE_TRANSIENT_MARKER)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
				.visibility(PropertyAccessor.ALL, Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, Visibility.ANY)
				.addModule(new JavaTimeModule());
		mapper = b.build();
	}

	public String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new SystemException("Exception while converting to json " + e.getMessage(), e);
		}
	}

	public String toJsonUnchecked(Object value) {
		return toJson(value);
	}

	public void toJson(File file, Object value) {
		writeFile(file, value);
	}

	@SuppressWarnings("unchecked")
	public <V> Map<String, V> toObject(String json) {
		try {
			return (Map<String, V>) mapper.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json " + e.getMessage(), e);
		}
	}

	public <T> T toObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json into " + type.getName() + ". " + e.getMessage(), e);
		}
	}

	public <T> T toObject(File file, Class<T> type) {
		try {
			return mapper.readValue(file, type);
		} catch (IOException e) {
			throw new SystemException("Exception while reading json file " + file + ". " + e.getMessage(), e);
		}
	}

	public <T> List<T> toList(String json, Class<T> type) {
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, type));
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json list of " + type.getName() + ". " + e.getMessage(), e);
		}
	}

	/** A copy made by writing the object to JSON and reading it back as the same class. */
	@SuppressWarnings("unchecked")
	public <T> T deepClone(T value) {
		if (value == null) {
			return null;
		}
		try {
			return (T) mapper.readValue(mapper.writeValueAsBytes(value), value.getClass());
		} catch (IOException e) {
			throw new SystemException("Exception while cloning " + value.getClass().getName() + ". " + e.getMessage(), e);
		}
	}

	public String prettify(String json) {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.readTree(json));
		} catch (IOException e) {
			throw new SystemException("Exception while formatting json " + e.getMessage(), e);
		}
	}

	public File writeFile(String path, Object value) {
		return writeFile(new File(path), value);
	}

	/** Writes value as indented JSON, creating missing folders. A String is taken as JSON already. */
	public File writeFile(File file, Object value) {
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			if (value instanceof String) {
				java.nio.file.Files.writeString(file.toPath(), (String) value);
			} else {
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, value);
			}
			return file;
		} catch (IOException e) {
			throw new SystemException("Exception while writing json file " + file + ". " + e.getMessage(), e);
		}
	}

	public <T> Optional<T> readFile(String path, Class<T> type) {
		return readFile(new File(path), type);
	}

	/** Empty when the file doesn't exist or holds nothing. */
	public <T> Optional<T> readFile(File file, Class<T> type) {
		if (!file.isFile() || file.length() == 0) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(mapper.readValue(file, type));
		} catch (IOException e) {
			throw new SystemException("Exception while reading json file " + file + ". " + e.getMessage(), e);
		}
	}
}
