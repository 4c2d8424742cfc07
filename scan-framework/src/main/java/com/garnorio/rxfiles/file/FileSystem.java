package com.garnorio.rxfiles.file;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

import rx.Observable;
import rx.functions.Func1;

/** Reactive {@link Path} system traversal. */
public class FileSystem {

  /** {@link Traversal} configures and executes system/directory traversal. */
  public static final class Traversal {
    private final Observable<Path> roots;
    private boolean followLinks;
    private int maxDepth = Integer.MAX_VALUE;
    /**
     * By default every path is included.
     */
    private PathMatcher filter = new PathMatcher() {
      @Override public boolean matches(Path path) {
        return true;
      }
    };

    Traversal(Observable<Path> roots) {
      this.roots = Preconditions.checkNotNull(roots);
    }

    /** Follows links in the filesystem traversal. */
    public Traversal followingLinks() {
      this.followLinks = true;
      return this;
    }

    /** Does not follow links in the filesystem traversal. */
    public Traversal notFollowingLinks() {
      this.followLinks = false;
      return this;
    }

    /** Sets the maxDepth for the filesystem traversal. */
    public Traversal maxDepth(int maxDepth) {
      // The value is not checked here. A negative depth fails only when a walk's state is created
      // on subscription.
      this.maxDepth = maxDepth;
      return this;
    }

    /** Sets the {@link PathMatcher} to include in the walk. */
    public Traversal including(PathMatcher filter) {
      this.filter = Preconditions.checkNotNull(filter);
      return this;
    }

    /** Gets the paths included in the current traversal configuration. */
    public Observable<Path> getPaths() {
      // The anonymous function reads this Traversal's fields when each root arrives. Settings
      // changed after getPaths() but before subscription still apply.
      return roots.flatMap(new Func1<Path, Observable<Path>>() {
        @Override public Observable<Path> call(Path root) {
          // Each root gets its own walker, and each subscription gets fresh traversal state.
          return Observable.create(new FileSystemWalker(root, followLinks, maxDepth, filter));
        }
      });
    }
  }

  private static final Func1<Path, Path> PATH_NORMALIZER = new Func1<Path, Path>() {
    @Override public Path call(Path path) {
      // Null passes through unchanged rather than failing.
      return path != null ? path.toAbsolutePath().normalize() : null;
    }
  };

  private final Observable<Path> roots;

  /** @see FileSystem */
  private FileSystem(Observable<Path> roots) {
    // Every root is made absolute and normalized before any traversal sees it.
    this.roots = roots.map(PATH_NORMALIZER);
  }

  /** Gets a {@link FileSystem} rooted at the path joined from {@code first} and {@code more}. */
  public static FileSystem from(String first, String... more) {
    return from(Paths.get(first, more));
  }

  /** Gets a {@link FileSystem} rooted at the specified {@code root} path. */
  public static FileSystem from(Path root) {
    // Existence is checked once, at creation. A missing root becomes an observable that fails with
    // NoSuchFileException naming the normalized path.
    return Files.exists(Preconditions.checkNotNull(root))
        ? new FileSystem(Observable.just(root))
        : new FileSystem(Observable.<Path>error(new NoSuchFileException(PATH_NORMALIZER.call(root).toString())));
  }

  /** Gets a {@link FileSystem} from the {@link java.nio.file.FileSystem#getRootDirectories}. */
  public static FileSystem from(java.nio.file.FileSystem fileSystem) {
    // This gives one root per root directory of the given file system.
    return new FileSystem(Observable.from(fileSystem.getRootDirectories()));
  }

  /** Gets the observed roots for {@code this} {@link FileSystem}. */
  public Observable<Path> roots() {
    return roots;
  }

  /** Returns a new {@link Traversal} traversing recursively from this {@link FileSystem}'s root paths. */
  public Traversal walk() {
    return new Traversal(roots());
  }
}
