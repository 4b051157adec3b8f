/*
 * Flat array of departments whose tree shape comes from each department's parentId, with parentId
 * 0 marking root departments. Lookups scan the array in order and skip null slots. dump logs each
 * non-null department, and clone copies the array.
 */
package com.milalia.eptt.core.common;

import app.ptt.network.DebugLog;

public class DepartmentList {

    public Department [] departments = null;

    public static class Department {
        public int dId = 0;
        public String name = null;
        public int parentId = 0;
    }

    public DepartmentList(int numDepart) {
        super();
        departments = new Department[numDepart];
    }

    public void dump() {
        if (departments == null) {
            return;
        }
        
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null) {
                DebugLog.debug5(32, "DL: ", departments[i].name, "(", departments[i].dId, "), parent=", departments[i].parentId);
            }
        }
    }

    /**
     * Returns the first department with the given dId, or null when none has it.
     */
    public Department getDepartment(int dId) {
        DebugLog.debug1(8, "DL: getDepartment=", dId);
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null && departments[i].dId == dId) {
                return departments[i];
            }
        }

        return null;
    }

    public Department[] getDepartmentsOf(int parentId) {
        int s = 0;

        // Counts matches first so the result array has no empty slots, and returns null when no
        // child matches; departments with parentIds 0, 2 and 0 give two roots for
        // getDepartmentsOf(0).
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null && departments[i].parentId == parentId) {
                s++;
            }
        }

        if (s == 0) {
            return null;
        }

        Department[] deps = new Department[s];

        s = 0;
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null && departments[i].parentId == parentId) {
                deps[s++] = departments[i];
            }
        }

        return deps;
    }

    public Department[] getRootDepartments() {
        return getDepartmentsOf(0);
    }

    @Override
    public DepartmentList clone() {
        if (departments != null) {
            DepartmentList dl = new DepartmentList(departments.length);
            // Only the array is new: the Department objects are shared with the original, so a
            // change made through the clone shows in both lists.
            System.arraycopy(departments, 0, dl.departments, 0, departments.length);
            return dl;
        }
        // A list whose array is null clones to null.
        return null;
    }
}
