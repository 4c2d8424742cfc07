/*
 * Receives a scan's BDIO output as bytes, or notice of one of three conditions.
 */
package com.garnorio.scan.fsscanner.api;

import com.google.common.io.ByteSource;

public interface BdioCallback {

    void onComplete(ByteSource bdio);

    void pleaseRunNpmInstall();

    void unknownNpmVersion();

    void noDeclaredComponentsFound();
}
