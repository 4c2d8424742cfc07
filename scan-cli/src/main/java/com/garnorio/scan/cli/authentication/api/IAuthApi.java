package com.garnorio.scan.cli.authentication.api;

/**
 * An interface to authentication services.
 */
public interface IAuthApi {
	/**
	 * Try to authenticate user with the server.
	 */
	boolean authenticate(String userId, String password);
}
