/*
 * Adapts TraversalState to RxJava's SyncOnSubscribe so that a directory walk yields one path per
 * downstream request. Each subscription gets its own state from generateState; the first next call
 * starts at the root, later calls advance through the directory stack, a null result completes the
 * stream, and unsubscribing closes any open directory streams.
 */
package com.garnorio.rxfiles.file;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

import rx.Observer;
import rx.observables.SyncOnSubscribe;

/**
 * Traverses a file system on demand, emitting each crawled {@link Path}.
 */
class FileSystemWalker extends SyncOnSubscribe<TraversalState, Path> {
  private final Path root;
  private final boolean followLinks;
  private final int maxDepth;
  private final PathMatcher filter;

  /** @see FileSystemWalker */
  FileSystemWalker(Path root, boolean followLinks, int maxDepth, PathMatcher filter) {
    this.root = Preconditions.checkNotNull(root);
    this.followLinks = followLinks;
    this.maxDepth = maxDepth;
    this.filter = Preconditions.checkNotNull(filter);
  }

  @Override
  protected TraversalState generateState() {
    return new TraversalState(followLinks, maxDepth, filter);
  }

  @Override
  protected TraversalState next(TraversalState state, Observer<? super Path> observer) {
    // A null result ends the walk, either because the filter rejects the root or because every
    // directory is exhausted.
    TraversalState.PathResult next =
        state.isStarted()
            ? state.next()
            : state.start(root);

    if (next != null) {
      try {
        // get rethrows a failure stored during traversal, which turns it into onError instead of
        // an emitted path.
        observer.onNext(next.get());
      } catch (IOException e) {
        observer.onError(e);
      }
    } else {
      observer.onCompleted();
    }

    return state;
  }

  @Override
  protected void onUnsubscribe(TraversalState state) {
    state.close();
  }
}
