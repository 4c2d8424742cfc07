/*
 * Declares the calls a client makes to the scan service: creating and updating scans from a
 * ScanContainerView, reading a scan or its summary by id, reading the signature version, changing
 * a scan's status from a ScanStatus, and importing a BOM from a stream.
 */
package com.garnorio.scan.api.client;

import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;

import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;

/**
 * Contract for scanner-specific client operations.
 */
public interface IScannerClient {

    public ScanView create(ScanContainerView scanContainerView);

    public Optional<ScanView> get(UUID id);

    public Optional<ScanSummaryView> getSummary(UUID id);

    public Version getSignatureVersion();

    public ScanView createScan(ScanContainerView scanContainerView);

    public ScanView update(ScanContainerView scanContainerView);

    public ScanView updateScanStatus(ScanStatus status);

    public void importBom(InputStream bomInputStream);

}
