/*
 * Gives controllers short helpers that wrap a response body, or no body, in an HTTP 200 response.
 */
package org.gardavan.brackets.controller;

import org.springframework.http.ResponseEntity;

public abstract class BaseController {

    protected <T> ResponseEntity<T> ok(T body) {
        return ResponseEntity.ok(body);
    }

    /**
     * Builds a 200 response with an empty body.
     */
    protected ResponseEntity<Void> v() {
        return ResponseEntity.ok().build();
    }
}
