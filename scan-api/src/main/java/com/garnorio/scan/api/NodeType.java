/*
 * Kinds of entry a ScanNode can stand for, held in its type field.
 */
package com.garnorio.scan.api;

public enum NodeType {
	FILE,
	DIRECTORY,
	ARCHIVE,
	PLACEHOLDER,
	DECLARED_COMPONENT
}
