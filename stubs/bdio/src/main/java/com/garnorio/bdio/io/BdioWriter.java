/*
 * Stand-in for the BDIO library's BdioWriter, written from its callers: streams the nodes it is
 * given as one JSON-LD document, {"@context": ..., "@graph": [node, ...]}, and close() ends the
 * document and closes the stream.
 */
package com.garnorio.bdio.io;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.bdio.Node;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class BdioWriter implements Closeable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonGenerator generator;

    public BdioWriter(LinkedDataContext context, OutputStream out) throws IOException {
        generator = MAPPER.getFactory().createGenerator(out);
        generator.writeStartObject();
        generator.writeObjectField("@context", context.serialize());
        generator.writeArrayFieldStart("@graph");
    }

    public void write(Node node) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("@id", node.id());
        json.put("@type", node.type());
        json.putAll(node.data());
        generator.writeObject(json);
    }

    @Override
    public void close() throws IOException {
        generator.writeEndArray();
        generator.writeEndObject();
        generator.close();
    }
}
