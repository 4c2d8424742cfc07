/*
 * Builds each request address from the fixed scheme, host, port and base path, then sends POST,
 * GET or PUT through the given RestOperations and converts the response body to the result type.
 * Every public call goes through uri for the address and through exchange for the call, and
 * exchange turns HttpStatusCodeException into RestException. getOptional wraps getSingle and
 * catches only the 404 case.
 */
package com.garnorio.core.api.client;

import com.garnorio.core.rest.exception.RestException;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A REST client for one kind of resource: its collection lives at the base path, and a single item at
 * the base path followed by the relative path template (such as "{scanId}") filled with the item's
 * identifiers. Each call may add query parameters and request headers. A 404 on getOptional gives an
 * empty result; any other HTTP error is thrown as a RestException.
 */
public class RestResourceClient<T> {

    private final String scheme;

    private final String host;

    private final int port;

    private final String basePath;

    /**
     * When null, single-item calls go to the base path itself, and the ids can only fill
     * placeholders written in the base path.
     */
    @Nullable
    private final String relativePathTemplate;

    private final RestOperations restOperations;

    private final Class<T> resultType;

    public RestResourceClient(String scheme, String host, int port, String basePath, @Nullable String relativePathTemplate,
            RestOperations restOperations, Class<T> resultType) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.basePath = basePath;
        this.relativePathTemplate = relativePathTemplate;
        this.restOperations = restOperations;
        this.resultType = resultType;
    }

    public T post(@Nullable Map<String, ?> query, Object body) {
        return post(query, body, new HttpHeaders());
    }

    public T post(@Nullable Map<String, ?> query, Object body, HttpHeaders headers) {
        // Passes single as false, so the relative template is skipped and the body goes to the
        // collection address.
        return exchange(HttpMethod.POST, uri(query, false), new HttpEntity<>(body, headers));
    }

    public T getSingle(@Nullable Map<String, ?> query, Object... ids) {
        // With no ids the template is skipped and the collection is addressed. With template
        // "{id}" and id "a1", the address is the base path followed by "/a1".
        return exchange(HttpMethod.GET, uri(query, ids.length > 0, ids), null);
    }

    public Optional<T> getOptional(@Nullable Map<String, ?> query, Object... ids) {
        try {
            // ofNullable because getBody gives null when the response has no body.
            return Optional.ofNullable(getSingle(query, ids));
        } catch (RestException e) {
            // Only 404 turns into an empty result; any other status, such as 500, is rethrown
            // unchanged.
            if (e.getHttpStatus() == HttpStatus.NOT_FOUND) {
                return Optional.empty();
            }
            throw e;
        }
    }

    public T putSingle(@Nullable Map<String, ?> query, Object body, Object... ids) {
        return putSingle(query, body, new HttpHeaders(), ids);
    }

    public T putSingle(@Nullable Map<String, ?> query, Object body, HttpHeaders headers, Object... ids) {
        // Always passes single as true, so the template is appended even when no ids are given.
        return exchange(HttpMethod.PUT, uri(query, true, ids), new HttpEntity<>(body, headers));
    }

    private URI uri(@Nullable Map<String, ?> query, boolean single, Object... ids) {
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port).path(basePath);
        if (single && relativePathTemplate != null) {
            // pathSegment puts a slash between the two parts, so "/ctx/api/items" and "{id}"
            // become "/ctx/api/items/{id}".
            builder.pathSegment(relativePathTemplate);
        }
        if (query != null) {
            for (Map.Entry<String, ?> entry : query.entrySet()) {
                builder.queryParam(entry.getKey(), entry.getValue());
            }
        }
        // Ids fill the placeholders by position before encode runs, so raw id text is encoded
        // afterwards by each component's own rules.
        return builder.buildAndExpand(ids).encode().toUri();
    }

    private T exchange(HttpMethod method, URI uri, @Nullable HttpEntity<?> entity) {
        try {
            return restOperations.exchange(uri, method, entity, resultType).getBody();
        } catch (HttpStatusCodeException e) {
            // Only HTTP status failures are translated; other RestOperations failures, such as a
            // refused connection, pass through as they are.
            throw RestException.valueOf(e);
        }
    }
}
