package com.garnorio.kb.match.api;

import com.garnorio.core.version.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public interface IMatchApi {
    /**
     * Finds the best matched nodes for the given node signatures.
     */
    Map<String, MatchHolder> getMatches(@NotNull Version version, @NotNull Collection<NodeSignature> fsRoot);

    /**
     * Given a specific project evidence set, get a list of the most likely versions.
     */
    List<VersionSigEvidence> getBestMatches(@NotNull Version version, @NotNull ProjectDescriptor projectDescription);

    ScanTestDataDB getTestData(Version version, String scanArtifact);
}
