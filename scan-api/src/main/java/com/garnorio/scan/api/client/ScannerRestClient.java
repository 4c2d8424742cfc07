/*
 * Implements IScannerClient over HTTP with five RestResourceClient instances, each bound at
 * construction to one service path under a shared scheme, host, port and context path. Each
 * interface method forwards to one of these clients. create and update add a Content-Encoding
 * header when the container carries scan nodes, and importBom sends its stream with a JSON-LD
 * content type. The fields are final and set only in the constructor, so an instance holds no
 * state beyond these endpoint clients.
 */
package com.garnorio.scan.api.client;

import com.garnorio.core.api.client.RestResourceClient;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.util.ContextPathUtil;

import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

/**
 * This class is a wrapper around RestResourceClients to hide the different paths.
 *
 */
public class ScannerRestClient implements IScannerClient {

    /**
     * Content-Type sent with every BOM import request.
     */
    private static final MediaType APPLICATION_JSONLD         = MediaType.valueOf("application/ld+json");

    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    private static final String SCAN_SUMMARY_SERVICE_PATH = "/api/scan-summaries";

    private static final String SCAN_STATUS_SERVICE_PATH = "/api/v1/scanstatus";

    /**
     * Built from SCAN_SERVICE_PATH, so the signature version path is
     * /api/v1/scans/signatureVersion before the context path is prefixed.
     */
    private static final String SCAN_SIGNATURE_VERSION_PATH = SCAN_SERVICE_PATH + "/signatureVersion";

    /**
     * Relative template for single-scan calls; the get and put calls below pass a scan id as their
     * last argument for it.
     */
    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    private static final String BOM_IMPORT_PATH = "/api/bom-import";

    private final RestResourceClient<ScanView> scanClient;

    private final RestResourceClient<ScanSummaryView> scanSummaryClient;

    private final RestResourceClient<ScanView> scanStatusClient;

    private final RestResourceClient<Version> scannerSignatureVersionClient;

    private final RestResourceClient<Void> bomImportClient;

    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final RestOperations restTemplate) {
        // Delegates with a null context, leaving ContextPathUtil to decide what prefix a missing
        // context becomes.
        this(scheme, serviceHost, servicePort, null, restTemplate);
    }

    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final String context, final RestOperations restTemplate) {
        // The fixed-up context is prefixed to every service path, so all five clients share one
        // context root.
        String contextPath = ContextPathUtil.fixUpContextPath(context);
        scanClient = new RestResourceClient<ScanView>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, ScanView.class);
        scanSummaryClient = new RestResourceClient<ScanSummaryView>(scheme, serviceHost, servicePort, contextPath + SCAN_SUMMARY_SERVICE_PATH,
                SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, ScanSummaryView.class);
        scanStatusClient = new RestResourceClient<ScanView>(scheme, serviceHost, servicePort, contextPath + SCAN_STATUS_SERVICE_PATH,
                SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, ScanView.class);
        // No single-item relative path is given for this client or for bomImportClient, since
        // their calls below pass no id.
        scannerSignatureVersionClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SIGNATURE_VERSION_PATH,
                null,
                restTemplate, Version.class);
        // Typed with Void because importBom discards any response.
        bomImportClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + BOM_IMPORT_PATH,
                null,
                restTemplate, Void.class);
    }

    @Override
    public ScanView create(final ScanContainerView scanContainerView) {
        HttpHeaders headers = new HttpHeaders();
        // The header is set only when the scan node list is non-null and non-empty; a container
        // with a null or empty list is posted without it.
        if (scanContainerView.getScanNodeList() != null && !scanContainerView.getScanNodeList().isEmpty()) {
            headers.set("Content-Encoding", "gzip");
        }
        return scanClient.post(null, scanContainerView, headers);
    }

    @Override
    public Optional<ScanView> get(final UUID id) {
        return scanClient.getOptional(null, id);
    }

    @Override
    public Optional<ScanSummaryView> getSummary(final UUID id) {
        return scanSummaryClient.getOptional(null, id);
    }

    @Override
    public Version getSignatureVersion() {
        return scannerSignatureVersionClient.getSingle(null);
    }

    @Override
    public ScanView createScan(final ScanContainerView scanContainerView) {
        // Unlike create, this posts to the same path without ever adding the Content-Encoding
        // header, whatever the node list holds.
        return scanClient.post(null, scanContainerView);
    }

    @Override
    public ScanView update(final ScanContainerView scanContainerView) {
        HttpHeaders headers = new HttpHeaders();
        if (scanContainerView.getScanNodeList() != null && !scanContainerView.getScanNodeList().isEmpty()) {
            headers.set("Content-Encoding", "gzip");
        }
        // The scan id read from the container is passed as the id of the scan to replace, so it
        // must be set before calling.
        return scanClient.putSingle(null, scanContainerView, headers, scanContainerView.getScanId());
    }

    @Override
    public ScanView updateScanStatus(final ScanStatus status) {
        // Goes to the scan status path rather than the scans path, with the status object's own id
        // passed as the target scan.
        return scanStatusClient.putSingle(null, status, status.getId());
    }

    @Override
    public void importBom(final InputStream bomInputstream) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(APPLICATION_JSONLD);
        // The stream is wrapped in an InputStreamResource to serve as the request body of the
        // POST.
        bomImportClient.post(null, new InputStreamResource(bomInputstream), headers);
    }
}
