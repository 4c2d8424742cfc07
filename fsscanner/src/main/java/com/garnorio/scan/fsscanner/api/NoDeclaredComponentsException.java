/*
 * A checked exception type with no members of its own.
 */
package com.garnorio.scan.fsscanner.api;

public class NoDeclaredComponentsException extends Exception {

}
