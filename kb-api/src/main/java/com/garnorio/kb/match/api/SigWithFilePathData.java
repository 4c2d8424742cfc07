/*
 * Holds one signature with the release and version count it was first recorded under, plus the
 * file paths seen for it. Each new path is split into lowercase components, and each kept
 * component is stored alongside the path and, as a SHA-1 hex string, in a hash set that
 * ProjectDescriptor.doPathComponentHashes tallies.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

public class SigWithFilePathData {
    /**
     * Tested with String.contains against this whole text, so a component is skipped when it
     * appears anywhere inside it.
     */
    final private static String COMPONENTS_TO_SKIP = "org,com,edu,gov,io,data,apache,www";
    /**
     * A regular expression splitting on either a hyphen or an underscore.
     */
    final private static String DELIMETER_SET = "-|_";

    final private SignaturePair signaturePair;
    final private Set<String> filePathComponentSigSet = new HashSet<>();
    final private Set<String> filePathSet = new HashSet<>();
    final private UUID releaseId;
    final private Long versionCount;

    public SigWithFilePathData(@NotNull @JsonProperty("signaturePair") SignaturePair signaturePair,
            @NotNull @JsonProperty("releaseId") UUID releaseId,
            @NotNull @JsonProperty("versionCount") Long versionCount) {
        this.signaturePair = signaturePair;
        this.releaseId = releaseId;
        this.versionCount = versionCount;
    }

    public boolean addFilePath(String path) {
        // Null paths and repeated paths return false; Set.add both records a new path and reports
        // whether it was new.
        if (path != null && filePathSet.add(path)) {
            // A path of one character or less is recorded but yields no components.
            if (path.length() <= 1) {
                return false;
            }
            ArrayList<String> pathComponents = new ArrayList<String>();
            // Splits on the platform file separator, quoted so a backslash is matched literally;
            // the last piece is then split again on the delimiters. Example with "/":
            // "lib/commons-io_2.jar" gives lib, commons-io_2.jar, commons, io and 2.jar, of which
            // io is dropped as too short.
            pathComponents.addAll(Arrays.asList(path.toLowerCase().split(Pattern.quote(File.separator))));
            pathComponents.addAll(Arrays
                    .asList(pathComponents.get(pathComponents.size() - 1).toLowerCase().split(DELIMETER_SET)));
            for (String component : pathComponents) {
                if (!COMPONENTS_TO_SKIP.contains(component) && component.length() > 2) {
                    filePathSet.add(component);
                    filePathComponentSigSet.add(makeSha1(component));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the 40-character hex SHA-1 of the component's UTF-8 bytes.
     */
    private String makeSha1(String component) {
        byte[] byteArray = Hashing.sha1().hashString(component, Charset.forName("UTF-8")).asBytes();

        StringBuilder stringBuilder = new StringBuilder();

        // two lowercase hex digits per byte, keeping leading zeros
        for (byte value : byteArray) {
            String result = Integer.toString((value & 0xff) + 0x100, 16).substring(1);
            stringBuilder.append(result);
        }

        return stringBuilder.toString();
    }

    public SignaturePair getSignature() {
        return signaturePair;
    }

    public Set<String> getFilePathComponentSigSet() {
        return filePathComponentSigSet;
    }

    public Set<String> getFilePathSet() {
        return filePathSet;
    }

    public Long getVersionCount() {
        return versionCount;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    private static String toString(Set<?> theSet) {
        StringBuilder retVal = new StringBuilder();
        for (Object obj : theSet) {
            retVal.append(obj.toString()).append(",");
        }
        return retVal.toString();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues()
                .add("releaseId", releaseId)
                .add("versionCount", versionCount)
                .add("signaturePair", signaturePair)
                .add("filePathComponentSigSet", toString(filePathComponentSigSet))
                .add("filePathSet", toString(filePathSet))
                .toString();
    }
}
