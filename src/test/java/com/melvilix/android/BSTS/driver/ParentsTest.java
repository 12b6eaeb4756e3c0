/*
 * Tests the parent and child management flows from the logged-in home screen: searching parents by
 * name or phone, adding and editing parents, listing, adding and editing children through the
 * area, grade and map pickers, uploading a child's picture, and the map picker on its own. The
 * navigation helpers each start with a fresh login and go through the add parent/student choice
 * screen. forResult and returnResult imitate an activity opened for a result, and they must be
 * called in that order: the first only peeks at the queued request and the second consumes it. A
 * final test runs Procedures' upload calls against a raw ServerSocket on a background thread.
 */
package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.activity.AddChildActivity;
import com.melvilix.android.BSTS.driver.activity.AddParentActivity;
import com.melvilix.android.BSTS.driver.activity.AddParentStudentActivity;
import com.melvilix.android.BSTS.driver.activity.HomeActivity;
import com.melvilix.android.BSTS.driver.activity.ParentViewActivity;
import com.melvilix.android.BSTS.driver.activity.ParentsSearchActivity;
import com.melvilix.android.BSTS.driver.activity.SelectAreaActivity;
import com.melvilix.android.BSTS.driver.activity.SelectGradesActivity;
import com.melvilix.android.BSTS.driver.activity.SelectLocationActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ParentsTest extends AppTestBase {

    /**
     * Each call logs in again, so every helper built on it begins from a new home screen.
     */
    private AddParentStudentActivity choice() {
        HomeActivity home = login();
        click(home, R.id.addStudentBtnHomeActivity);
        return next(home, AddParentStudentActivity.class);
    }

    private AddParentActivity newParentForm() {
        AddParentStudentActivity choice = choice();
        click(choice, R.id.addParentBtnAddParentStudentActivity);
        return next(choice, AddParentActivity.class);
    }

    private ParentsSearchActivity searchScreen() {
        AddParentStudentActivity choice = choice();
        click(choice, R.id.searchForParentsBtnAddParentStudentActivity);
        return next(choice, ParentsSearchActivity.class);
    }

    /**
     * Waits for the result list to fill before returning, so callers can read or click rows at
     * once.
     */
    private ParentsSearchActivity search(String byName) {
        ParentsSearchActivity search = searchScreen();
        type(search, R.id.searchEditParentsSearchActivity, byName);
        click(search, R.id.searchBtnParentsSearchActivity);
        waitForList(search, R.id.parentsListParentsSearchActivity);
        return search;
    }

    /** Omar's page, with his children listed. */
    private ParentViewActivity omar() {
        // Opens the first row for "omar", so it relies on Omar being the first match for that
        // search.
        ParentsSearchActivity search = search("omar");
        clickRow(search.findViewById(R.id.parentsListParentsSearchActivity), 0);
        ParentViewActivity view = next(search, ParentViewActivity.class);
        waitForList(view, R.id.childrenListViewParentViewActivity);
        return view;
    }

    /**
     * Scans the server's rows of one kind for a matching "id" value; it returns null when none
     * matches, so callers that chain .get fail with a NullPointerException.
     */
    private Map<String, String> row(String kind, String id) {
        for (Map<String, String> r : server.rows(kind)) {
            if (r.get("id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads the message text of the most recently shown AlertDialog from the platform's message
     * view id.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the screen that the activity started for a result and gives it. */
    private static <T extends Activity> T forResult(Activity from, Class<T> expected) {
        // Peeks rather than takes, leaving the request queued so returnResult can consume it later
        // with getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // setup() drives the new screen through create, start and resume using the very intent the
        // caller sent.
        return Robolectric.buildActivity(expected, started.intent).setup().get();
    }

    /** Hands the result that the screen finished with back to the one that asked for it. */
    private static void returnResult(Activity from, Activity to) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Passes back the result code and intent that the finished screen set, as if it had
        // returned to the screen that asked.
        shadowOf(from).receiveResult(started.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    @Test
    public void parentsAreFoundByNameOrPhone() {
        ParentsSearchActivity search = searchScreen();
        // Searching with an empty field must only show the search_field_msg toast.
        click(search, R.id.searchBtnParentsSearchActivity);
        assertEquals(search.getString(R.string.search_field_msg), toast());

        type(search, R.id.searchEditParentsSearchActivity, "huda");
        click(search, R.id.searchBtnParentsSearchActivity);
        ListView list = waitForList(search, R.id.parentsListParentsSearchActivity);
        // Each row shows name, email, phone and address, with a blank line after the name.
        assertEquals("Parent: Huda Saleh\n\nEmail: huda@example.com\nPhone: 0550000002\nAddress: 4 Date Road",
                rowText(list, 0, R.id.parentInfoParentsAdapter));

        Spinner by = search.findViewById(R.id.searchBySpinnerParentsSearchActivity);
        by.getOnItemSelectedListener().onItemSelected(by, null, 1, 1);
        type(search, R.id.searchEditParentsSearchActivity, "0550000001");
        click(search, R.id.searchBtnParentsSearchActivity);
        // The same ListView is reused, so this waits until its adapter holds exactly one row and
        // that row is Omar's, not the earlier Huda result.
        waitFor(() -> list.getAdapter().getCount() == 1 && rowText(list, 0, R.id.parentInfoParentsAdapter).contains("Omar"));
        clickRow(list, 0);
        assertEquals("Omar Khalid", text(next(search, ParentViewActivity.class), R.id.barMainTitle));
    }

    @Test
    public void aNewParentIsAddedOnceForAPhone() {
        AddParentActivity form = newParentForm();
        type(form, R.id.nameEditAddParentActivity, "Laila Amin");
        type(form, R.id.phoneEditAddParentActivity, "0550000009");
        type(form, R.id.addressEditAddParentActivity, "7 Oasis Lane");
        type(form, R.id.passwordEditAddParentActivity, "pw");
        type(form, R.id.confirmPasswordEditAddParentActivity, "pw");
        click(form, R.id.submitParentBtnAddParentActivity);
        // The save is asynchronous, so the test waits for its toast before checking the result.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(form.getString(R.string.parent_added), toast());
        next(form, HomeActivity.class);
        // Two parents exist beforehand, so the new one is given id "3".
        Map<String, String> laila = row("parent", "3");
        assertEquals("Laila Amin", laila.get("name"));
        assertEquals("7 Oasis Lane", laila.get("address"));
        // The email field was left blank and is stored as an empty string, not omitted.
        assertEquals("", laila.get("email"));

        // Submitting the same form again with the same phone must be refused and leave the parent
        // count at 3.
        click(form, R.id.submitParentBtnAddParentActivity);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(form.getString(R.string.duplicate_entr_or_missing_data_error), toast());
        assertEquals(3, server.rows("parent").size());
    }

    @Test
    public void theFormsRefuseWhatTheyCannotSend() {
        AddParentActivity parent = newParentForm();
        type(parent, R.id.nameEditAddParentActivity, "Laila Amin");
        type(parent, R.id.passwordEditAddParentActivity, "pw");
        type(parent, R.id.confirmPasswordEditAddParentActivity, "pw");
        click(parent, R.id.submitParentBtnAddParentActivity);
        // With phone and address missing, the fill_blanks dialog is what appears, not a toast.
        assertEquals(parent.getString(R.string.fill_blanks), dialogMessage());
        type(parent, R.id.phoneEditAddParentActivity, "0550000009");
        type(parent, R.id.confirmPasswordEditAddParentActivity, "other");
        click(parent, R.id.submitParentBtnAddParentActivity);
        // The phone is now set but the address is still empty, and the reported error is the
        // password mismatch.
        assertEquals(parent.getString(R.string.pass_no_match), toast());

        // Opens the child form directly by intent, in "Add" mode for parent 1 and grade 1, with no
        // area extras.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddChildActivity.class).putExtra("Type", "Add")
                .putExtra("ParentId", "1").putExtra("GradeId", "1");
        AddChildActivity child = Robolectric.buildActivity(AddChildActivity.class, add).setup().get();
        click(child, R.id.submitStudentBtnAddChildActivity);
        assertEquals(child.getString(R.string.fill_blanks), dialogMessage());
        type(child, R.id.nameEditAddChildActivity, "Abu Bakr");
        click(child, R.id.submitStudentBtnAddChildActivity);
        // A name containing a space, such as "Abu Bakr", is refused with the no_spaces dialog.
        assertEquals(child.getString(R.string.no_spaces), dialogMessage());

        // Runs anything queued for a second, then checks that none of the refused forms reached
        // the server: the counts stay at 2 parents and 3 students.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, server.rows("parent").size());
        assertEquals(3, server.rows("student").size());
    }

    @Test
    public void aParentIsEditedFromTheSearch() {
        ParentsSearchActivity search = search("huda");
        ListView list = search.findViewById(R.id.parentsListParentsSearchActivity);
        // Builds the first row's view from the adapter and clicks its edit button directly instead
        // of tapping the row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.editBtn).performClick();
        AddParentActivity form = next(search, AddParentActivity.class);
        assertEquals("Huda Saleh", text(form, R.id.nameEditAddParentActivity));
        // The edit form is filled from the existing record, including the mother's phone.
        assertEquals("0550000003", text(form, R.id.motherPhoneEditAddParentActivity));

        type(form, R.id.addressEditAddParentActivity, "9 New Road");
        type(form, R.id.passwordEditAddParentActivity, "newpw");
        type(form, R.id.confirmPasswordEditAddParentActivity, "newpw");
        click(form, R.id.submitParentBtnAddParentActivity);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        Map<String, String> huda = row("parent", "2");
        assertEquals("9 New Road", huda.get("address"));
        assertEquals("newpw", huda.get("password"));
        assertEquals("Huda Saleh", huda.get("name"));

        // the password is optional when editing
        AddParentActivity again = Robolectric.buildActivity(AddParentActivity.class, form.getIntent()).setup().get();
        type(again, R.id.nameEditAddParentActivity, "Huda S. Saleh");
        click(again, R.id.submitParentBtnAddParentActivity);
        // The toast count adds up across the test, so the second save is the one that brings it to
        // 2.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Huda S. Saleh", row("parent", "2").get("name"));
        assertEquals("newpw", row("parent", "2").get("password"));
    }

    @Test
    public void aParentsChildrenAreListed() {
        // Omar has two children, Ali and Sara, and both share his address.
        ListView list = omar().findViewById(R.id.childrenListViewParentViewActivity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Student: Ali\n\nAddress: 12 Palm Street", rowText(list, 0, R.id.childInfoChildrenAdapter));
        assertEquals("Student: Sara\n\nAddress: 12 Palm Street", rowText(list, 1, R.id.childInfoChildrenAdapter));
    }

    @Test
    public void aChildIsAddedThroughAreasGradeAndTheMap() {
        // The GPS fix is set before anything opens so that the location picker later returns 24.6,
        // 46.5.
        gpsFix(24.6, 46.5);

        ParentViewActivity omar = omar();
        click(omar, R.id.addChildBtnParentViewActivity);
        // The first area screen picks the morning area; tapping row 0 opens a second
        // SelectAreaActivity for the evening area.
        SelectAreaActivity morning = next(omar, SelectAreaActivity.class);
        clickRow(waitForList(morning, R.id.areasListSelectAreaActivity), 0);
        SelectAreaActivity evening = next(morning, SelectAreaActivity.class);
        assertEquals(evening.getString(R.string.select_area_eve), text(evening, R.id.barMainTitle));
        clickRow(waitForList(evening, R.id.areasListSelectAreaActivity), 1);
        SelectGradesActivity grades = next(evening, SelectGradesActivity.class);
        // The grade screen uses the same list view id as the area screens.
        clickRow(waitForList(grades, R.id.areasListSelectAreaActivity), 1);
        AddChildActivity form = next(grades, AddChildActivity.class);

        type(form, R.id.nameEditAddChildActivity, "Maryam");
        // Only the morning box is ticked, so the row is stored with morning "true" and evening
        // "false".
        click(form, R.id.isRegisteredMorningCheckBoxAddChildActivity);
        click(form, R.id.selectLocationBtnAddChildActivity);
        // The picker is opened for a result; its choice is handed back before submitting so that
        // the form holds 24.6, 46.5.
        SelectLocationActivity picker = forResult(form, SelectLocationActivity.class);
        click(picker, R.id.chooseLocationBtnSelectLocationActivity);
        returnResult(form, picker);
        click(form, R.id.submitStudentBtnAddChildActivity);
        waitFor(form::isFinishing);

        assertEquals(form.getString(R.string.student_added), toast());
        // Three students exist beforehand, so Maryam is given id "4"; the area and grade ids match
        // the rows tapped: morning row 0 is 1, evening row 1 is 2, grade row 1 is 2.
        Map<String, String> maryam = row("student", "4");
        assertEquals("Maryam", maryam.get("name"));
        assertEquals("1", maryam.get("parent_id"));
        assertEquals("1", maryam.get("area_id"));
        assertEquals("2", maryam.get("area_id_second"));
        assertEquals("2", maryam.get("grade_id"));
        assertEquals("true", maryam.get("morning"));
        assertEquals("false", maryam.get("evening"));
        assertEquals("24.6", maryam.get("latitude"));
        assertEquals("46.5", maryam.get("longitude"));

        // Resuming Omar's page by hand reloads its list, which must then show three children.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(omar);
        ListView list = omar.findViewById(R.id.childrenListViewParentViewActivity);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // without a Type, a tap on an area goes nowhere
        SelectAreaActivity untyped = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
        clickRow(waitForList(untyped, R.id.areasListSelectAreaActivity), 0);
        assertFalse(untyped.isFinishing());
    }

    @Test
    public void aChildIsEditedWithANewGrade() {
        ParentViewActivity omar = omar();
        ListView list = omar.findViewById(R.id.childrenListViewParentViewActivity);
        list.getAdapter().getView(1, null, list).findViewById(R.id.editBtn).performClick();
        AddChildActivity form = next(omar, AddChildActivity.class);
        assertEquals("Sara", text(form, R.id.nameEditAddChildActivity));
        // Sara's gender is shown as spinner position 1.
        assertEquals(1, ((Spinner) form.findViewById(R.id.genderSpinnerAddChildActivity)).getSelectedItemPosition());

        click(form, R.id.changeGradeBtnAddChildActivity);
        SelectGradesActivity grades = forResult(form, SelectGradesActivity.class);
        clickRow(waitForList(grades, R.id.areasListSelectAreaActivity), 0);
        // The grade picked in row 0 is returned to the form, which saves grade_id "1".
        returnResult(form, grades);
        type(form, R.id.addressEditAddChildActivity, "3 Well Street");
        click(form, R.id.submitStudentBtnAddChildActivity);
        waitFor(form::isFinishing);

        Map<String, String> sara = row("student", "2");
        assertEquals("1", sara.get("grade_id"));
        assertEquals("3 Well Street", sara.get("address"));
        assertEquals("Sara", sara.get("name"));
        // No new location was picked, so Sara keeps her earlier latitude; the count stays at 3
        // because an edit does not insert a row.
        assertEquals("24.7122", sara.get("latitude"));
        assertEquals(3, server.rows("student").size());
    }

    @Test
    public void aPickedPictureIsUploadedWithTheChild() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An android.resource URI for the launcher icon acts as the picked picture, and its raw
        // bytes are read so the upload can be compared with them.
        Uri picture = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.mipmap.ic_launcher_round);
        byte[] bytes;
        try (InputStream in = app.getResources().openRawResource(R.mipmap.ic_launcher_round)) {
            bytes = in.readAllBytes();
        }

        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddChildActivity.class).putExtra("Type", "Add")
                .putExtra("ParentId", "2").putExtra("AreaIdMor", "2").putExtra("AreaIdEve", "2").putExtra("GradeId", "1");
        login();
        AddChildActivity form = Robolectric.buildActivity(AddChildActivity.class, add).setup().get();
        type(form, R.id.nameEditAddChildActivity, "Hind");
        click(form, R.id.studentImgBtnAddChildActivity);
        // Takes the picker request the image button started and answers it with RESULT_OK and the
        // picture URI.
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        click(form, R.id.submitStudentBtnAddChildActivity);
        waitFor(form::isFinishing);

        String url = row("student", "4").get("picture");
        // The stored picture URL must point at the test server, and fetching it must give back the
        // exact bytes that were picked.
        assertTrue(url.startsWith("http://" + server.address() + "/"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void theMapPickerFollowsTheCameraAndSetsTheMapType() {
        gpsFix(24.6, 46.5);
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.locationMapSelectLocationActivity);
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        // The map starts as hybrid, and the terrain button switches it to terrain.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map[0].getMapType());
        click(picker, R.id.MAP_TERRAINBtnFABLocationActivity);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map[0].getMapType());

        long t = SystemClock.uptimeMillis();
        // A drag from x=100 to x=40 at the same y pans the camera sideways, so the chosen latitude
        // stays 24.6 while the longitude grows past 46.5.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 100, 0));
        click(picker, R.id.chooseLocationBtnSelectLocationActivity);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(24.6, Double.parseDouble(result.getStringExtra("Lat")), 1e-9);
        assertTrue(Double.parseDouble(result.getStringExtra("Lon")) > 46.5);
    }

    @Test
    public void theMapPickerPlacesItsMarkerOnceLocationIsAllowed() {
        // With no GPS fix and no granted permission, choosing a location does nothing and the
        // picker stays open.
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(picker, R.id.chooseLocationBtnSelectLocationActivity);
        assertFalse(picker.isFinishing());

        gpsFix(24.6, 46.5);
        // Grants fine location for request code 1 after setting a fix, after which choosing
        // returns RESULT_OK with latitude "24.6".
        picker.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        click(picker, R.id.chooseLocationBtnSelectLocationActivity);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("24.6", shadowOf(picker).getResultIntent().getStringExtra("Lat"));
    }

    /** Accepts one upload into socket[0], reads it to its last chunk, then runs afterRequest. */
    private static Future<Integer> uploadServer(ServerSocket listener, Callable<Integer> afterRequest, Socket[] socket) {
        FutureTask<Integer> server = new FutureTask<>(() -> {
            socket[0] = listener.accept();
            StringBuilder request = new StringBuilder();
            while (!request.toString().endsWith("0\r\n\r\n")) {
                request.append((char) socket[0].getInputStream().read());
            }
            return afterRequest.call();
        });
        new Thread(server).start();
        return server;
    }

    @Test(timeout = 30000)
    public void anUploadReadsTheAnswerToItsEndAndClosesItsSocket() throws Exception {
        // Port 0 takes any free port; a backlog of 1 on loopback is enough because each server
        // accepts one connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String host = "127.0.0.1:" + listener.getLocalPort();
            Socket[] socket = new Socket[1];
            Future<Integer> closedByApp = uploadServer(listener, () -> {
                // Sends a full reply and shuts down the output so the client sees end of stream;
                // the read that follows returns -1 only once the app has closed its own side.
                socket[0].getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n{\"statusCode\":200}\r\n".getBytes());
                socket[0].shutdownOutput();
                return socket[0].getInputStream().read();
            }, socket);
            // The trailing CRLF that the server wrote after the body is not part of the value
            // uploadFilePost returns.
            assertEquals("{\"statusCode\":200}", new Procedures().uploadFilePost(host, "/x?", null, "1", "key"));
            // Getting -1 within 5 seconds shows that the app closed its socket after reading the
            // answer.
            assertEquals(-1, (int) closedByApp.get(5, TimeUnit.SECONDS));
            socket[0].close();

            // a server that drops the connection without answering
            Future<Integer> dropped = uploadServer(listener, () -> {
                // This server accepts the request and closes without a reply, and uploadFilePut
                // must then return an empty string.
                socket[0].close();
                return 0;
            }, socket);
            assertEquals("", new Procedures().uploadFilePut(host, "/x?", null, "1", "key"));
            // get() waits for the server thread and rethrows any exception it hit.
            dropped.get();
        }
    }
}
