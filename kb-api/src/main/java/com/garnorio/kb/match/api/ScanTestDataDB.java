/*
 * Holds one scan test case as IMatchApi.getTestData returns it, built by Jackson and exposing its
 * values both as public final fields and through the IScanTestData getters.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ScanTestDataDB implements IScanTestData {
    final public String dir, scanArtifact, scanArtifactPath;
    final public long files, dirs, archives, matchCount;
    final public String[] expectedMatches;

    @JsonCreator
    public ScanTestDataDB(@JsonProperty("dir") final String dir,
            @JsonProperty("scanArtifact") final String scanArtifact,
            @JsonProperty("files") final long files,
            @JsonProperty("dirs") final long dirs,
            @JsonProperty("archives") final long archives,
            @JsonProperty("matchCount") final long matchCount,
            @JsonProperty("expectedMatches") final String... expectedMatches) {
        this.dir = dir;
        this.scanArtifact = scanArtifact;
        this.matchCount = matchCount;
        // Plain concatenation with no separator inserted, so dir must end with one: "data/" and
        // "a.zip" give "data/a.zip", while "data" gives "dataa.zip".
        scanArtifactPath = dir + scanArtifact;
        this.files = files;
        this.dirs = dirs;
        this.archives = archives;
        // The varargs array is stored as passed, not copied, so changes through getExpectedMatches
        // show in this object.
        this.expectedMatches = expectedMatches;
    }

    @Override
    public String getDir() {
        return dir;
    }

    @Override
    public String getScanArtifact() {
        return scanArtifact;
    }

    @Override
    public String getScanArtifactPath() {
        return scanArtifactPath;
    }

    @Override
    public long getFiles() {
        return files;
    }

    @Override
    public long getDirs() {
        return dirs;
    }

    @Override
    public long getArchives() {
        return archives;
    }

    @Override
    public long getMatchCount() {
        return matchCount;
    }

    @Override
    public String[] getExpectedMatches() {
        return expectedMatches;
    }
}
