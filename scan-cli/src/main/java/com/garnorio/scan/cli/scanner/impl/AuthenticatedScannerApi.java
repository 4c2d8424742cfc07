/*
 * Wraps another scanner client so that calls which create or change scans, or import a BOM, first
 * authenticate with the stored username and password through the auth API, then delegate. The
 * private ensureAuthenticated check is the shared gate: it throws ScanCliException on failure, so
 * the wrapped client is not reached. getSignatureVersion and getSummary pass straight through
 * without authenticating. Credentials are fixed at construction, and authentication runs again on
 * every guarded call.
 */
package com.garnorio.scan.cli.scanner.impl;

import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;

import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedScannerApi implements IScannerClient {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final IScannerClient scannerApi;
    private final IAuthApi authApi;
    private final String username;
    private final String password;

    /**
     * The username and password are kept for the object's lifetime and sent again on each guarded
     * call; nothing here remembers an earlier successful login.
     */
    public AuthenticatedScannerApi(final IScannerClient scannerApi, final IAuthApi authApi, final String username, final String password) {
        this.scannerApi = scannerApi;
        this.authApi = authApi;
        this.username = username;
        this.password = password;
    }

    @Override
    public ScanView create(final ScanContainerView part) {
        ensureAuthenticated("create(ScanContainer)", part);
        return scannerApi.create(part);
    }

    @Override
    public Version getSignatureVersion() {
        return scannerApi.getSignatureVersion();
    }

    @Override
    public ScanView createScan(final ScanContainerView part) {
        ensureAuthenticated("createScan(ScanContainer)", part);
        return scannerApi.createScan(part);
    }

    @Override
    public ScanView update(final ScanContainerView part) {
        ensureAuthenticated("update(ScanContainer)", part);
        return scannerApi.update(part);
    }

    @Override
    public ScanView updateScanStatus(final ScanStatus part) {
        ensureAuthenticated("updateScanStatus(scanStatus)", part);
        return scannerApi.updateScanStatus(part);
    }

    /**
     * Runs before delegating: if authentication fails it throws, so the wrapped client is never
     * called. methodDesc labels the debug log lines, and context goes to the logger only as an
     * extra argument.
     */
    private void ensureAuthenticated(final String methodDesc, final Object context) {
        logger.debug("{}...", methodDesc, context);
        if (!authApi.authenticate(username, password)) {
            logger.debug("{} - failed AUTH...", methodDesc, context);
            throw ScanCliException.authorizationFailure(username);
        } else {
            logger.debug("{} - AUTH OK...", methodDesc, context);
        }
    }

    public Optional<ScanView> get(final UUID id) {
        return null;
    }

    @Override
    public Optional<ScanSummaryView> getSummary(final UUID uuid) {
        return scannerApi.getSummary(uuid);
    }

    @Override
    public void importBom(final InputStream bdio) {
        // A stream import has no container to log, so the context is null; it only reaches the
        // logger.
        ensureAuthenticated("importBom(inputStream)", null);
        scannerApi.importBom(bdio);
    }

}
