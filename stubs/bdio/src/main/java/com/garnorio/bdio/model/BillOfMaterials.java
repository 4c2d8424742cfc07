/*
 * Stand-in for the BDIO library's BillOfMaterials, written from its callers: the document node.
 */
package com.garnorio.bdio.model;

public class BillOfMaterials extends AbstractModel {

    public BillOfMaterials() {
        super("BillOfMaterials");
    }

    public void setSpecVersion(String specVersion) {
        put("specVersion", specVersion);
    }

    public void setCreationInfo(CreationInfo creationInfo) {
        put("creationInfo", creationInfo);
    }
}
