/*
 * Keys for the per-file hash values a ScanNode holds in its signature map.
 */
package com.garnorio.scan.api;

public enum ClientSignatureType {
	FILE_SHA1, FILE_MD5, FILE_CLEAN_SHA1
}
