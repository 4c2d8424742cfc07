/*
 * Base class for numeric POSIX user and group identities, where id 0 marks the superuser and -1
 * marks an omitted value. The name is optional; when it is absent, the id stands in for it.
 */
package com.garnorio.rxfiles.archive.reader;

import java.security.Principal;
import java.util.Objects;

import javax.annotation.Nullable;

public abstract class PosixPrincipal implements Principal {
    public static final int   SUPERUSER = 0;
    public static final int   OMITTED   = -1;

    private int               id;
    private @Nullable String  name;

    protected PosixPrincipal(int id, @Nullable String name) {
        super();
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return (name != null ? name : String.valueOf(id));
    }

    public int getId() {
        return id;
    }

    /**
     * Treats the id as a 32-bit unsigned value, so OMITTED (-1) gives 4294967295.
     */
    public long getUnsignedId() {
        return ((long) id & 0xffffffffL);
    }

    public boolean isSuperuser() {
        return id == SUPERUSER;
    }

    public boolean isOmitted() {
        return id == OMITTED;
    }

    @Override
    public int hashCode() {
        // Equality needs the same concrete class and the same id, and the name is ignored. A user
        // and a group with id 0 therefore differ, while two users with id 0 and different names
        // are equal.
        return Objects.hash(getClass(), id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PosixPrincipal) {
            return getClass().equals(obj.getClass()) && this.getId() == ((PosixPrincipal) obj).getId();
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints the id, followed by the name in parentheses when there is one, for example
        // 0(root).
        StringBuilder result = new StringBuilder().append(this.id);
        if (this.name != null) {
            result.append('(').append(this.name).append(')');
        }
        return result.toString();
    }
}
