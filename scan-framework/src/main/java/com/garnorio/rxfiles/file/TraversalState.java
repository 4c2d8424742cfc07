package com.garnorio.rxfiles.file;

import com.garnorio.rxfiles.io.CloseableIterator;
import com.garnorio.rxfiles.io.FastPath;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Contains the state of a current {@link Path} traversal, returning traversed paths. Extends {@link Closeable} to
 * allow file-handles to be released in the case of observable unsubscription.
 */
class TraversalState implements Closeable {

  /** Stores a result of a path-traversal. */
  static class PathResult {

    @Nullable private final FastPath result;
    @Nullable private final IOException failure;

    /** Creates a successful {@link PathResult} for the {@code result}. */
    private PathResult(FastPath result) {
      this.result = Preconditions.checkNotNull(result);
      failure = null;
    }

    /** Creates a failed {@link PathResult} for the throwable {@code failure}. */
    private PathResult(IOException failure) {
      this.failure = Preconditions.checkNotNull(failure);
      result = null;
    }

    /** Gets the traversed result or throws a cause-bearing {@link IOException}. */
    public Path get() throws IOException {
      // A successful result has a null failure, and nothing is thrown. A stored IOException is
      // always rethrown.
      Throwables.propagateIfPossible(failure, IOException.class);
      return result;
    }
  }

  /** Maintains state for traversal of a directory. */
  private static class Directory implements Closeable {
    private final FastPath path;
    @Nullable private CloseableIterator<FastPath> children;

    /** Creates a {@link Directory} of the specified {@code path}. */
    private Directory(FastPath path) {
      this.path = Preconditions.checkNotNull(path);
    }

    /** Returns the next child of the {@code path}, or {@code null} when there are no more children. */
    @Nullable
    public FastPath nextChild() throws IOException {
      if (children == null) {
        // The stream is opened lazily, on the first child request, from the real path.
        DirectoryStream<Path> directory = Files.newDirectoryStream(path.getRealPath());
        children = CloseableIterator
            .from(directory)
            .map(FastPath.toFastPath());
      }

      // Returns null once the listing is exhausted.
      return Iterators.getNext(children, null);
    }

    /** @see Closeable#close() */
    @Override public void close() throws IOException {
      if (children != null) {
        children.close();
      }
    }

    @Override
    public String toString() {
      return "Directory{" + path + "}";
    }
  }

  /** Used to manage reuse of {@link TraversalState}. */
  private enum State {
    CREATED,
    STARTED,
    CLOSED
  }

  /**
   * Atomic so start can succeed only once, from CREATED.
   */
  private final AtomicReference<State> state = new AtomicReference<>(State.CREATED);
  private final Deque<Directory> directories;
  private final LinkOption[] linkOptions;
  private final int maxDepth;
  private final PathMatcher filter;

  /** @see TraversalState */
  TraversalState(
      boolean followLinks,
      int maxDepth,
      PathMatcher filter) {
    Preconditions.checkArgument(maxDepth >= 0, "max depth must not be negative: %s", maxDepth);
    // The initial capacity is capped at 16. The deque grows as needed, so a large maxDepth
    // allocates nothing up front.
    this.directories = new ArrayDeque<>(Math.min(maxDepth, 16));

    // An empty option array makes attribute reads follow links.
    this.linkOptions = (followLinks) ? new LinkOption[0] : new LinkOption[] {LinkOption.NOFOLLOW_LINKS};
    this.maxDepth = maxDepth;
    this.filter = Preconditions.checkNotNull(filter);
  }

  /** @see SyncOnSubscribe */
  boolean isStarted() {
    return state.get() == State.STARTED;
  }

  /** Creates a {@link PathResult} for a result or {@code null} if the {@link #filter} does not match the path. */
  @Nullable
  PathResult start(Path root) {
    Preconditions.checkNotNull(root);
    // A second start on the same state throws IllegalStateException.
    Preconditions.checkState(state.compareAndSet(State.CREATED, State.STARTED));

    return walk(FastPath.asFastPath(root));
  }

  /** Creates a {@link PathResult} for the next traversed child or {@code null} if the traversal is complete. */
  @Nullable
  PathResult next() {
    Preconditions.checkState(state.get() == State.STARTED);
    // The top of the stack is the deepest open directory, which gives a depth-first order.
    Directory dir = directories.peek();

    // If current directory has no more children, pop it off:
    while (dir != null) {
      try {
        FastPath path = dir.nextChild();
        if (path == null) {
          // An exhausted directory is removed and its stream closed before the parent resumes.
          directories.pop();
          dir.close();

          dir = directories.peek();
          continue;
        }

        // Walk the child, skipping it if the filter rejects it:
        PathResult result = walk(path);
        // A rejected child pushes nothing, so the loop moves on to the next sibling of the same
        // directory.
        if (result == null) {
          continue;
        }

        return result;
      } catch (IOException e) {
        // The failure is returned as a result and surfaces from PathResult.get().
        return new PathResult(e);

      } catch (DirectoryIteratorException e) {
        // DirectoryIteratorException wraps the IOException raised during iteration, so its cause
        // is unwrapped.
        return new PathResult(e.getCause());
      }
    }

    return null;
  }

  /**
   * Creates a {@link PathResult} for a result. If the {@link #filter} does not match the path, {@link Directory}
   * content is not traversed.
   *
   * @return A {@link PathResult} when the path is returned; {@code null} if the path does not pass the {@link #filter}
   */
  @Nullable
  private PathResult walk(FastPath path) {
    try {
      // The filter sees the real path. A rejected directory is neither emitted nor entered.
      if (!filter.matches(path.getRealPath())) {
        return null;
      }

      // Without following links, a link to a directory does not read as a directory and is never
      // entered.
      if (path.readAttributes(BasicFileAttributes.class, linkOptions).isDirectory()) {
        // Extra check to handle improbable infinite link traversal (without using NOFOLLOW_LINKS):
        if (directories.size() < this.maxDepth && isNewDirectory(path)) {
          directories.push(new Directory(path));
        }
      }

      return new PathResult(path);
    } catch (IOException e) {
      return new PathResult(e);
    }
  }

  private boolean isNewDirectory(FastPath path) {
    for (LinkOption opt: linkOptions) {
      // When links are not followed, no cycle is possible, so the ancestor scan is skipped.
      if (opt == LinkOption.NOFOLLOW_LINKS) {
        return true;
      }
    }

    for (Directory dir: directories) {
      // A directory equal to an open ancestor is still emitted but not entered, which breaks link
      // cycles.
      if (dir.path.isSame(path)) {
        return false;
      }
    }
    return true;
  }

  @Override public void close() {
    // Closing is idempotent, so later calls do nothing.
    if (state.get() != State.CLOSED) {

      // Release open directory streams:
      while (!directories.isEmpty()) {
        try {
          // Popping before closing empties the stack even when a close throws.
          directories.pop().close();

        } catch (IOException e) {

          // Failures while releasing directory streams are ignored.
        }
      }

      state.set(State.CLOSED);
    }
  }
}
