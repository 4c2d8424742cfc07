/*
 * Read-only view of one scan test case: artifact location, expected counts and expected matches.
 */
package com.garnorio.kb.match.api;

public interface IScanTestData {
    String getDir();

    String getScanArtifact();

    String getScanArtifactPath();

    long getFiles();

    long getDirs();

    long getArchives();

    long getMatchCount();

    String[] getExpectedMatches();
}
