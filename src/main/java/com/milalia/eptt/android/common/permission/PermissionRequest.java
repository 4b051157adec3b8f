/*
 * Holds a set of permissions with its request code and required flag. The constructor keeps its
 * own copy of the array.
 */
package com.milalia.eptt.android.common.permission;

public class PermissionRequest {
    public String permissions[];
    public int requestCode;
    public boolean required;
    public PermissionRequest(String permissions[], int requestCode, boolean required){
        // A null array leaves permissions null.
        if(permissions!=null){
            this.permissions = new String[permissions.length];
            System.arraycopy(permissions, 0, this.permissions, 0, permissions.length);
        }
        this.requestCode = requestCode;
        this.required = required;
    }
}
