/*
 * Tests the trip screens reached from the home screen's time periods list: each trip loads its own
 * students, attendance reports absentees and then leaves, server refusals show as toasts, and a
 * student's home can be moved to the bus position. The tests share state through Tmp's static
 * lists, which the screens fill and the assertions read.
 */
package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.melvilix.android.BSTS.driver.activity.AttendanceActivity;
import com.melvilix.android.BSTS.driver.activity.HomeActivity;
import com.melvilix.android.BSTS.driver.activity.MapActivity;
import com.melvilix.android.BSTS.driver.activity.StudentListActivity;
import com.melvilix.android.BSTS.driver.objects.StudentObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripTest extends AppTestBase {

    /**
     * Waits until Tmp holds a student list, since the map screen loads it asynchronously after it
     * opens.
     */
    private MapActivity openTrip(HomeActivity home, int position) {
        clickRow(waitForList(home, R.id.timePeriodsListHomeActivity), position);
        MapActivity map = next(home, MapActivity.class);
        waitFor(() -> Tmp.getStudents() != null);
        return map;
    }

    /**
     * Reduces students to their names so a list can be compared as one string such as "[Ali,
     * Sara]".
     */
    private static List<String> names(List<StudentObject> students) {
        List<String> names = new ArrayList<>();
        for (StudentObject s : students) {
            names.add(s.getName());
        }
        return names;
    }

    @Test
    public void tripMapLoadsEachTripsOwnStudents() {
        HomeActivity home = login();
        MapActivity map = openTrip(home, 0);
        assertEquals("North mornings", text(map, R.id.barMainTitle));
        // Opening period 0 stores its trip id, "11", in SpData.
        assertEquals("11", new SpData(map).getTripId());
        assertEquals("[Ali, Sara]", names(Tmp.getStudents()).toString());
        assertEquals(24.7122, Tmp.getStudents().get(1).getLat(), 1e-9);

        openTrip(home, 1);
        // The second trip shares Ali but has Yusuf in place of Sara.
        assertEquals("[Ali, Yusuf]", names(Tmp.getStudentsForAttendance()).toString());
    }

    @Test
    public void attendanceSendsTheAbsentStudentsAndReturnsToTheMap() {
        MapActivity map = openTrip(login(), 0);
        click(map, R.id.attendanceBtnMapActivity);
        AttendanceActivity attendance = next(map, AttendanceActivity.class);
        ListView list = waitForList(attendance, R.id.studentsListStudentsListActivity);

        // Select all marks everyone present; clicking row 1 then unmarks Sara, which leaves Ali
        // (row 0) present.
        click(attendance, R.id.selectAllCheckBoxBar);
        clickRow(list, 1);
        assertTrue(Tmp.getStudentsForAttendance().get(0).isPresent());
        click(attendance, R.id.submitBtnAttendanceActivity);
        // Waits until the screen has started its next activity, which happens once the submit has
        // finished.
        waitFor(() -> nextIntent(attendance) != null);

        List<Map<String, String>> messages = server.rows("message");
        assertEquals(1, messages.size());
        // Only absent students are sent: one message for Sara (student 2, parent 1) on trip 11.
        assertEquals("2", messages.get(0).get("student_id"));
        assertEquals("1", messages.get(0).get("parent_id"));
        assertEquals("11", messages.get(0).get("trip_id"));
        assertTrue(attendance.isFinishing());
    }

    @Test
    public void attendanceShowsTheServersRefusals() {
        MapActivity map = openTrip(login(), 0);
        click(map, R.id.attendanceBtnMapActivity);
        AttendanceActivity attendance = next(map, AttendanceActivity.class);

        // Changing the trip id in the shared period to "13" makes the server answer with a data
        // error.
        Tmp.getPeriods().get(0).setTripId("13");
        click(attendance, R.id.submitBtnAttendanceActivity);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(attendance.getString(R.string.data_error), toast());

        // A wrong secret key is answered as unauthorized, and neither refused submit may store any
        // message.
        new SpData(attendance).setSecretKey("stale");
        click(attendance, R.id.submitBtnAttendanceActivity);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(attendance.getString(R.string.unauthorized_error), toast());
        assertEquals(0, server.rows("message").size());
    }

    @Test
    public void aStudentsHomeTakesTheBusPositionWhenConfirmed() {
        // The bus position used for the update is 24.8, 46.9.
        gpsFix(24.8, 46.9);

        MapActivity map = openTrip(login(), 0);
        click(map, R.id.studentsBtnMapActivity);
        StudentListActivity students = next(map, StudentListActivity.class);
        ListView list = waitForList(students, R.id.studentsListStudentsListActivity);
        Map<String, String> sara = server.rows("student").get(1);

        // The first tap is cancelled with the negative button; only the second, confirmed with the
        // positive button, sends the update.
        clickRow(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        clickRow(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(students.getString(R.string.location_updated), toast());
        assertEquals("24.8", sara.get("latitude"));
        assertEquals("46.9", sara.get("longitude"));
        // Besides the server row, the cached student in Tmp also takes the new latitude, while the
        // name is left unchanged.
        assertEquals(24.8, Tmp.getStudents().get(1).getLat(), 1e-9);
        assertEquals("Sara", sara.get("name"));
    }
}
