/*
 * Builds a Jackson ObjectMapper that accepts loose input and writes compact output. Each call
 * returns a new mapper. A JsonFactory with field-name canonicalization turned off goes into the
 * builder, which sets the date, enum, inclusion and failure features. The parameter-names and Java
 * time modules are registered last.
 */
package com.jalrenor.topology.server.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMapperUtils {
    /**
     * @return A new instance of ObjectMapper with the main configurations.
     */
    public ObjectMapper createObjectMapper() {
        // With canonicalization off, the parser does not reuse field names from its symbol table.
        JsonFactory jsonFactory = new JsonFactoryBuilder().configure(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES, false).build();
        // NON_ABSENT leaves out null values and empty Optionals, both as properties and as
        // content. Unknown input properties are skipped instead of failing the read.
        ObjectMapper objectMapper = JsonMapper.builder(jsonFactory)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                // ignoring case in enum deserialization
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                // do not fail on unwrapped values that carry type identifiers
                .disable(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS)
                // preventing serialisation of null & absent fields
                .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_ABSENT, JsonInclude.Include.NON_ABSENT))
                // do not fail on empty beans
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .build();
        // PROPERTIES mode binds creator parameters by name from JSON object fields.
        objectMapper.registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));
        // Because timestamps are disabled, java.time values are written as ISO-8601 text.
        objectMapper.registerModule(new JavaTimeModule());
        return objectMapper;
    }
}
