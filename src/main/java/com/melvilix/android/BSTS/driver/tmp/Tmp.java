/*
 * Holds lists of students, parents, children and time periods in static fields so screens in the
 * same process can share them without passing them along. Each setter stores the caller's list
 * reference itself, not a copy, so later changes to that list on either side show up on the other.
 * Nothing is persisted: every field is null after a process restart until its setter runs again,
 * and any getter returns null before then.
 */
package com.melvilix.android.BSTS.driver.tmp;

import com.melvilix.android.BSTS.driver.adapters.ChildObject;
import com.melvilix.android.BSTS.driver.objects.ParentObject;
import com.melvilix.android.BSTS.driver.objects.StudentObject;
import com.melvilix.android.BSTS.driver.objects.TimePeriodObject;

import java.util.List;

public class Tmp {
    /**
     * updateStudent writes into this list, so its positions are indexes into whatever list
     * setStudents last stored.
     */
    private static List<StudentObject> students;
    private static List<StudentObject> sendToStudents;
    private static List<StudentObject> studentsForAttendance;
    private static List<TimePeriodObject> periods;

    private static List<ParentObject> parents;
    private static List<ParentObject> parentsForEdit;

    private static List<ChildObject> children;



    public static List<StudentObject> getStudents() {
        return students;
    }

    public static void setStudents(List<StudentObject> students) {
        Tmp.students = students;
    }

    /**
     * Sets the coordinates of the student at pos in place; for example, pos 0 updates the first
     * entry. A null list or a null element raises NullPointerException, which is swallowed, so the
     * call then does nothing. An index outside 0 to size-1 throws IndexOutOfBoundsException, which
     * is not caught.
     */
    public static void updateStudent(int pos, double lat, double lon) {
        try {
            students.get(pos).setLat(lat);
            students.get(pos).setLon(lon);
        } catch (NullPointerException e){

        }
    }

    public static List<TimePeriodObject> getPeriods() {
        return periods;
    }

    public static void setPeriods(List<TimePeriodObject> periods) {
        Tmp.periods = periods;
    }

    public static List<StudentObject> getSendToStudents() {
        return sendToStudents;
    }

    public static void setSendToStudents(List<StudentObject> sendToStudents) {
        Tmp.sendToStudents = sendToStudents;
    }

    public static List<ParentObject> getParents() {
        return parents;
    }

    public static void setParents(List<ParentObject> parents) {
        Tmp.parents = parents;
    }

    public static List<ParentObject> getParentsForEdit() {
        return parentsForEdit;
    }

    public static void setParentsForEdit(List<ParentObject> parentsForEdit) {
        Tmp.parentsForEdit = parentsForEdit;
    }

    public static List<ChildObject> getChildren() {
        return children;
    }

    public static void setChildren(List<ChildObject> children) {
        Tmp.children = children;
    }

    public static List<StudentObject> getStudentsForAttendance() {
        return studentsForAttendance;
    }

    public static void setStudentsForAttendance(List<StudentObject> studentsForAttendance) {
        Tmp.studentsForAttendance = studentsForAttendance;
    }
}
