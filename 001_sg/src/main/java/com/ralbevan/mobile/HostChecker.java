/*
 * Declares one boolean query, isHost, for implementers to answer.
 */
package com.ralbevan.mobile;

public interface HostChecker {
	public boolean isHost();
}
