/*
 * Watches declared components as they pass through unchanged and, when the subscription ends,
 * gives the callback at most one npm hint: either run npm install, or the npm version is unknown.
 * Observable.using gives each subscription its own sniffer, doOnNext records flags from every npm
 * component, and dispose picks the hint from the collected flags.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scanframework.HID;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class DeclaredComponentSniffer {

	/**
	 * Flags gathered from npm components over the whole stream.
	 */
	private enum State {

		NPM_PACKAGE_FILE,

		NPM_SHRINKWRAP_FILE,

		NPM_REPOSITORY_CONTENT,

		NPM_EMPTY_VERSION;
	}

	private final BdioCallback bdioCallback;
	/**
	 * Flags are only ever added, never cleared, for the life of one subscription.
	 */
	private final Set<State> state = EnumSet.noneOf(State.class);

	private DeclaredComponentSniffer(BdioCallback bdioCallback) {
		this.bdioCallback = Objects.requireNonNull(bdioCallback);
	}

	public static Observable.Transformer<DeclaredComponent, DeclaredComponent> sniff(final BdioCallback bdioCallback) {
		return new Observable.Transformer<DeclaredComponent, DeclaredComponent>() {
			@Override
			public Observable<DeclaredComponent> call(final Observable<DeclaredComponent> declaredComponents) {
				// using makes a fresh sniffer per subscription and calls dispose when that
				// subscription ends, so the hint reflects the components seen up to that point.
				return Observable.using(new Func0<DeclaredComponentSniffer>() {
					@Override
					public DeclaredComponentSniffer call() {
						return new DeclaredComponentSniffer(bdioCallback);
					}
				}, new Func1<DeclaredComponentSniffer, Observable<DeclaredComponent>>() {
					@Override
					public Observable<DeclaredComponent> call(final DeclaredComponentSniffer sniffer) {
						return declaredComponents.doOnNext(new Action1<DeclaredComponent>() {
							@Override
							public void call(DeclaredComponent declaredComponent) {
								sniffer.doOnNext(declaredComponent);
							}
						});
					}
				}, new Action1<DeclaredComponentSniffer>() {
					@Override
					public void call(DeclaredComponentSniffer sniffer) {
						sniffer.dispose();
					}
				});
			}
		};
	}

	public void doOnNext(DeclaredComponent declaredComponent) {
		if (declaredComponent instanceof NpmDeclaredComponent) {
			for (HID declaredBy : declaredComponent.declaredBy()) {
				// The checks are ordered, so a HID matching several predicates sets only the first
				// matching flag.
				if (NpmDeclaredComponent.REPOSITORY_CONTENT.apply(declaredBy)) {
					state.add(State.NPM_REPOSITORY_CONTENT);
				} else if (NpmDeclaredComponent.PACKAGE_FILE.apply(declaredBy)) {
					state.add(State.NPM_PACKAGE_FILE);
				} else if (NpmDeclaredComponent.SHRINKWRAP_FILE.apply(declaredBy)) {
					state.add(State.NPM_SHRINKWRAP_FILE);
				}
			}
			// Any single npm component with an empty version is enough to set this flag.
			if (declaredComponent.version().isEmpty()) {
				state.add(State.NPM_EMPTY_VERSION);
			}
		}
	}

	public void dispose() {
		// The install hint wins over the version hint; e.g. flags {PACKAGE_FILE, EMPTY_VERSION}
		// call only pleaseRunNpmInstall, while adding SHRINKWRAP_FILE to them calls
		// unknownNpmVersion instead.
		if (state.contains(State.NPM_PACKAGE_FILE) && !state.contains(State.NPM_REPOSITORY_CONTENT) && !state.contains(State.NPM_SHRINKWRAP_FILE)) {
			bdioCallback.pleaseRunNpmInstall();
		} else if (state.contains(State.NPM_EMPTY_VERSION)) {
			bdioCallback.unknownNpmVersion();
		}
	}

}
