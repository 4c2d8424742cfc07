/*
 * Stand-in for the BDIO library's Project, written from its callers: the scanned project node.
 */
package com.garnorio.bdio.model;

public class Project extends AbstractModel {

    public Project() {
        super("Project");
    }

    public void setVersion(String version) {
        put("version", version);
    }
}
