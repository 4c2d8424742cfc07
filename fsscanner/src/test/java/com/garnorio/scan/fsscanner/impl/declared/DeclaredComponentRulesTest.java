/*
 * Checks how declared components are derived from package metadata: npm version strings are
 * reduced to an exact version or a requested range, and a Bundler lockfile wrapped in an asset
 * becomes one component per entry with a URI, a single external identifier, a requested version
 * and a node version. The last test feeds those components through the default reduction to show
 * that duplicate versions collapse. The helper builds the asset that every Bundler test hands to
 * BundlerDeclaredComponent.fromAsset.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.scan.fsscanner.scan.ruby.Lockfile;
import com.garnorio.scan.fsscanner.scan.ruby.Ruby;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttribute;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeclaredComponentRulesTest {

    /**
     * Builds an asset from exactly two attributes: an HID at a fixed Gemfile.lock path and the
     * lockfile itself under Ruby.GEMFILE_LOCK.
     */
    private static Asset gemfileLock(Lockfile lockfile) {
        return Asset.from(ImmutableList.of(
                AssetAttribute.of(StandardAssetAttributes.HID, HID.from(URI.create("file:/app/Gemfile.lock"))),
                AssetAttribute.of(Ruby.GEMFILE_LOCK, lockfile)));
    }

    @Test
    void npmExactVersionIsOnePlainVersionAndRequestedVersionFollowsTheName() {
        // A single exact version survives once a leading "=" or "v" is dropped, and its prerelease
        // or build suffix is kept unchanged.
        assertEquals("1.2.3", NpmDeclaredComponent.exactVersion("=1.2.3"));
        assertEquals("1.2.3-beta.1", NpmDeclaredComponent.exactVersion("v1.2.3-beta.1"));
        assertEquals("1.2.3+build.5", NpmDeclaredComponent.exactVersion("1.2.3+build.5"));
        // Caret, tilde, partial, wildcard, compound, alternative and tag forms all give the empty
        // string, and so does empty input; the input is passed as the assertion message so a
        // failure names it.
        for (String range : new String[] { "^1.2.3", "~1.2.3", "1.2", "1.2.x", ">=1.0.0 <2", "1.0.0 || 2.0.0", "latest", "" }) {
            assertEquals("", NpmDeclaredComponent.exactVersion(range), range);
        }
        // The version is the text after the "@" that ends the name, so a scoped name's leading "@"
        // is not taken as that separator; the second argument is used only when the first is null.
        assertEquals("^4.17.0", NpmDeclaredComponent.fromVersion("lodash@^4.17.0", "x"));
        assertEquals("1.0.0", NpmDeclaredComponent.fromVersion("@scope/pkg@1.0.0", "x"));
        assertEquals("^2.0.0", NpmDeclaredComponent.fromVersion(null, "^2.0.0"));
    }

    @Test
    void gemComponentsTakeUrisFromTheirRemoteAndIdsFromVersionAndPlatform() {
        // Four entries cover four remote cases: a plain gem server with declared constraints and
        // one transitive dependency, no remote at all on the java platform, a git https URL with a
        // "#v1" ref, and an scp-style git address.
        Lockfile lockfile = new Lockfile.Builder()
                .name("rack-test").version("1.1.0").platform("ruby").remotes(Arrays.asList("https://gems.example/"))
                .declaredVersion(Arrays.asList("~> 1.0", ">= 1.1"))
                .addTransitiveDependency("rack", "2.2.3", "ruby", Arrays.asList("https://gems.example/")).addDependency()
                .name("nokogiri").version("1.10.4").platform("java").remotes(Collections.<String>emptyList()).addDependency()
                .name("gitgem").version("0.1.0").platform("ruby").remotes(Arrays.asList("https://git.example/g.git#v1")).addDependency()
                .name("sshgem").version("0.2.0").platform("ruby").remotes(Arrays.asList("git@git.example:org/s.git#main")).addDependency()
                .build();
        Asset asset = gemfileLock(lockfile);

        List<String> described = new ArrayList<>();
        // toList().toBlocking().single() waits for every component in emission order, so the
        // expected list also checks that order.
        for (DeclaredComponent component : BundlerDeclaredComponent.fromAsset(asset).toList().toBlocking().single()) {
            // getOnlyElement fails unless each component carries exactly one external identifier.
            ExternalIdentifier id = Iterables.getOnlyElement(component.externalIdentifiers());
            described.add(component.toUri() + " " + id.getExternalId() + " " + id.getExternalRepositoryLocation()
                    + " " + component.requestedVersion() + " " + component.toNode().data().get("version"));
        }
        assertEquals(Arrays.asList(
                "https://gems.example/gems/rack-test/versions/1.1.0 rack-test-1.1.0 https://gems.example/ ~> 1.0, >= 1.1 1.1.0",
                "http://rubygems.org/gems/nokogiri/versions/1.10.4 nokogiri-1.10.4-java null null 1.10.4",
                "https://git.example/g.git#v1 gitgem-0.1.0 https://git.example/g.git#v1 null 0.1.0",
                "ssh://git@git.example/org/s.git#main sshgem-0.2.0 git@git.example:org/s.git#main null 0.2.0"), described);
        // The first component emitted is rack-test; its one dependency, rack, takes its URI from
        // its own remote.
        DeclaredComponent rackTest = BundlerDeclaredComponent.fromAsset(asset).toBlocking().first();
        assertEquals("https://gems.example/gems/rack/versions/2.2.3",
                Iterables.getOnlyElement(rackTest.dependencies()).toUri());
    }

    @Test
    void gemsOfOneVersionReduceToTheFirstDeclared() {
        // The first two entries share name and version and differ only in platform; the third is a
        // different version.
        Lockfile lockfile = new Lockfile.Builder()
                .name("nokogiri").version("1.10.4").platform("ruby").addDependency()
                .name("nokogiri").version("1.10.4").platform("java").addDependency()
                .name("nokogiri").version("1.11.0").platform("ruby").addDependency()
                .build();
        Asset asset = gemfileLock(lockfile);

        List<String> ids = new ArrayList<>();
        // defaultReduce returns an observable, which is drained here through toIterable.
        for (DeclaredComponent component : DeclaredComponent.defaultReduce(
                BundlerDeclaredComponent.fromAsset(asset).toList().toBlocking().single()).toBlocking().toIterable()) {
            ids.add(Iterables.getOnlyElement(component.externalIdentifiers()).getExternalId());
        }
        // Sorted because the test does not fix the order in which the reduction emits.
        Collections.sort(ids);
        // The two 1.10.4 entries leave one id, and it carries no "-java" suffix, so the ruby entry
        // declared first is the one kept.
        assertEquals(Arrays.asList("nokogiri-1.10.4", "nokogiri-1.11.0"), ids);
    }
}
