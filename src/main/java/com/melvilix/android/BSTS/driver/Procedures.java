/*
 * Shared helpers for the driver app. They build the REST endpoint URLs from a host and fixed path
 * prefixes, send requests carrying Basic credentials through HttpURLConnection or through a
 * hand-written chunked HTTP/1.1 upload over a raw socket, and set up locale-dependent fonts, the
 * title bar and dialogs. The static URL fields stay null until UpdateURLs runs, so it must be
 * called after FIXED_IP is set and before any request that uses them. The request methods block on
 * network I/O, so Android requires them to run off the main thread; on the exceptions and errors
 * they catch, they print the trace and return null.
 */
package com.melvilix.android.BSTS.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.activity.LanguageActivity;
import com.melvilix.android.BSTS.driver.tmp.SpData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.commons.codec.binary.Base64;

/**
 * Mixes static URL state with instance helpers that keep no fields, so a new instance can be
 * created wherever one is needed.
 */
public class Procedures {

    /**
     * Host with an optional ":port", read only by UpdateURLs, so changing it has no effect on the
     * derived URLs until UpdateURLs runs again; the socket uploads take their host as a parameter
     * instead.
     */
    public static String FIXED_IP = "api.bus-tracking.example:101";

    public static String EQRA_IP = "api.bus-tracking.example:101";
    /**
     * Scheme prefix for the derived URLs; the socket uploads do not use it because they connect to
     * the host directly.
     */
    public static final String HTTP_URL = "http://";

    /**
     * Base URLs for the three API areas, each built as scheme + host + fixed path; they are null
     * until UpdateURLs assigns them.
     */
    public static String PARENT_URL;
    public static final String FIXED_PARENT_URL_PATH = "/BSTS/api/parent/v1/";

    public static String DRIVER_URL;
    public static final String FIXED_DRIVER_URL_PATH = "/BSTS/api/driver/v1/";

    public static String SCHOOL_URL;
    public static final String FIXED_SCHOOL_URL_PATH = "/BSTS/api/school/v1/";

    /**
     * Endpoint URLs end in "?" so callers can append query parameters directly; every one is
     * assigned only in UpdateURLs.
     */
    public static String LOGIN_DRIVER_URL;
    public static String GET_GRADES_URL;
    public static String GET_AREAS_URL;
    public static String GET_TIME_PERIOD_URL;

    public static String UPDATE_ASSISTANT_LOCATION_URL;

    public static String GET_PARENT_URL;
    public static String ADD_PARENT_URL;
    public static String UPDATE_PARENT_URL;

    public static String GET_STUDENT_FOR_PARENT_URL;
    public static String GET_STUDENT_FOR_DRIVER_URL;

    public static String ADD_STUDENT_URL;
    public static String ADD_STUDENT_URL_UPLOAD;
    public static String UPDATE_STUDENT_URL;
    public static String UPDATE_STUDENT_URL_UPLOAD;

    public static String SEND_HELP_DRIVER_SMS_URL;
    public static String SEND_SPEED_DRIVER_SMS_URL;
    public static String SEND_TASK_DRIVER_SMS_URL;
    public static String SEND_STUDENTS_LEAVE_SMS_URL;

    public static String SEND_STUDENT_1KM_SMS_URL;
    public static String SEND_STUDENT_ON_BUS_SMS_URL;
    public static String SEND_STUDENT_TRIP_OVER_SMS_URL;
    public static String SEND_STUDENT_AT_HOME_SMS_URL;

    public static String IS_ACTUAL_TIME_URL;

    public static void UpdateURLs() {
        Procedures.SCHOOL_URL = HTTP_URL + FIXED_IP + FIXED_SCHOOL_URL_PATH;
        Procedures.DRIVER_URL = HTTP_URL + FIXED_IP + FIXED_DRIVER_URL_PATH;
        Procedures.PARENT_URL = HTTP_URL + FIXED_IP + FIXED_PARENT_URL_PATH;

        Procedures.LOGIN_DRIVER_URL = Procedures.DRIVER_URL + "LoginDriver?";
        Procedures.GET_GRADES_URL = Procedures.SCHOOL_URL + "GetGrades?";
        Procedures.GET_AREAS_URL = Procedures.SCHOOL_URL + "GetAreas?";
        Procedures.GET_TIME_PERIOD_URL = Procedures.DRIVER_URL + "GetTimePeriod?";

        Procedures.UPDATE_ASSISTANT_LOCATION_URL = Procedures.SCHOOL_URL + "UpdateBusAssistant?";

        Procedures.GET_PARENT_URL = Procedures.SCHOOL_URL + "GetParents?";
        Procedures.ADD_PARENT_URL = Procedures.SCHOOL_URL + "AddParent?";
        Procedures.UPDATE_PARENT_URL = Procedures.SCHOOL_URL + "UpdateParent?";

        Procedures.GET_STUDENT_FOR_PARENT_URL = Procedures.PARENT_URL + "GetStudents?";
        Procedures.GET_STUDENT_FOR_DRIVER_URL = Procedures.DRIVER_URL + "GetStudentsForDriver?";

        Procedures.ADD_STUDENT_URL = Procedures.SCHOOL_URL + "AddStudent?";
        // Holds only the path and query start, with no scheme or host, because the socket upload
        // writes this string as the request target on a connection already opened to the host.
        Procedures.ADD_STUDENT_URL_UPLOAD = FIXED_SCHOOL_URL_PATH + "AddStudent?";

        Procedures.UPDATE_STUDENT_URL = Procedures.SCHOOL_URL + "UpdateStudent?";
        // Same path-only form as the add variant, for the same reason.
        Procedures.UPDATE_STUDENT_URL_UPLOAD = FIXED_SCHOOL_URL_PATH + "UpdateStudent?";

        Procedures.SEND_HELP_DRIVER_SMS_URL = Procedures.DRIVER_URL + "SendHelpDriverSMS?";
        Procedures.SEND_SPEED_DRIVER_SMS_URL = Procedures.DRIVER_URL + "SendSpeedDriverSMS?";
        Procedures.SEND_TASK_DRIVER_SMS_URL = Procedures.DRIVER_URL + "SendTaskDriverSMS?";
        Procedures.SEND_STUDENTS_LEAVE_SMS_URL = Procedures.DRIVER_URL + "SendStudentsLeaveSMS?";

        Procedures.SEND_STUDENT_1KM_SMS_URL = Procedures.DRIVER_URL + "SendStudent1KMSMS?";
        Procedures.SEND_STUDENT_ON_BUS_SMS_URL = Procedures.DRIVER_URL + "SendStudentonBusSMS?";
        Procedures.SEND_STUDENT_TRIP_OVER_SMS_URL = Procedures.DRIVER_URL + "SendTripOverSMS?";
        Procedures.SEND_STUDENT_AT_HOME_SMS_URL = Procedures.DRIVER_URL + "SendStudentatHomeSMS?";

        Procedures.IS_ACTUAL_TIME_URL = Procedures.DRIVER_URL + "IsActualTime?";
    }

    /**
     * findViewById returns null when the activity's layout lacks barMainTitle, or lacks
     * updateLanguageBtnBar when isLanguage is true, and the following calls then throw
     * NullPointerException. When isLanguage is false, the button's visibility is left unchanged.
     */
    public void setBarMainTitle(final Activity activity, String title, boolean isLanguage) {
        final TextView mainTitle = activity.findViewById(R.id.barMainTitle);
        mainTitle.setTypeface(getFont(activity));
        mainTitle.setText(title);
        if (isLanguage) {
            Button languageBtn = activity.findViewById(R.id.updateLanguageBtnBar);
            languageBtn.setVisibility(View.VISIBLE);
            languageBtn.setTypeface(getFont(activity));
            languageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the language screen on top of the current activity without finishing
                    // it.
                    activity.startActivity(new Intent(activity, LanguageActivity.class));
                }
            });
        }
    }

    /**
     * Chooses the labels by the stored locale, with "en" giving English and any other value giving
     * Arabic. Only the exact type "morning" maps to the morning label, and every other value falls
     * to the evening label; a null type throws.
     */
    public String translateTimePeriodType(Context context, String type) {
        String d, s;
        String locale = new SpData(context).getLocale();
        if (locale.equals("en")) {
            d = "Morning";
            s = "Evening";
        } else {
            d = "صباحية";
            s = "مسائية";
        }
        return (type.equals("morning") ? d : s);
    }

    /**
     * Loads a fresh Typeface from the assets on every call, with no caching, so setBarMainTitle
     * reads the font file once for the title and again for the button.
     */
    public Typeface getFont(Context context) {
        Typeface font;
        String locale = new SpData(context).getLocale();
        if (locale.equals("en")) {
            font = Typeface.createFromAsset(context.getAssets(), "font_english.ttf");
        } else {
            font = Typeface.createFromAsset(context.getAssets(), "font_arabic.ttf");
        }
        return font;
    }

    /**
     * Applies form encoding with UTF-8, so a space becomes "+" and "a&b" becomes "a%26b". A
     * failure, such as a null input, is caught and yields "" rather than null.
     */
    public static String encode(String inputString) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(inputString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /* A socket to "host" or "host:port"; port 80 when none is given */
    private static Socket openSocket(String hostname) throws IOException {
        // Splits at the last colon. "h:101" gives host "h" and port 101, while "h" gives host "h"
        // and port 80; a non-numeric port throws NumberFormatException, which the callers catch as
        // Exception.
        int colon = hostname.lastIndexOf(':');
        int port = colon < 0 ? 80 : Integer.parseInt(hostname.substring(colon + 1));
        // This constructor connects at once and has no connect timeout of its own; the read
        // timeout is set only after it returns.
        return new Socket(colon < 0 ? hostname : hostname.substring(0, colon), port);
    }

    /* Closes an upload's socket, whether or not the upload got its answer */
    private static void close(Socket socket) {
        // A null socket means openSocket never succeeded, so there is nothing to close.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* All that the reader gives until its stream ends */
    private static String readAll(Reader reader) throws IOException {
        // Reads up to 1024 chars at a time and stops when read returns -1 at end of stream; an
        // empty stream gives an empty string.
        StringBuffer resultStringBuffer = new StringBuffer();
        char charArray[] = new char[1024];
        int numCharsRead;
        // Each read blocks, so for the socket uploads the 8 s read timeout is what ends a stalled
        // response.
        while ((numCharsRead = reader.read(charArray)) > 0) {
            resultStringBuffer.append(charArray, 0, numCharsRead);
        }
        return resultStringBuffer.toString();
    }

    /**
     * Sends a chunked POST by hand. It builds the credentials, opens the socket, writes the
     * request line and headers, streams the file as chunks, ends with the zero chunk, then reads
     * the whole raw response and keeps only its lines that contain braces. url_params must be a
     * path with its query, and the result is null on failure.
     */
    public String uploadFilePost(String hostname, String url_params, String blobFilePath, String driver_id, String device_token) {
        String result = null;
        Socket socket = null;
        Log.e("@post", "blobFilePath:" + blobFilePath);
        try {
            String oAuth = getOAuth(driver_id, device_token);
            socket = openSocket(hostname);
            // Limits each blocking read on the response to 8 s; when it expires the read throws
            // SocketTimeoutException, which is caught below.
            socket.setSoTimeout(8000);
            OutputStream oStream = socket.getOutputStream();
            InputStream iStream = socket.getInputStream();
            // The reader is created before sending but read only after the body is complete; the
            // response is decoded as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF8"));
            // getBytes() with no argument encodes the header text in the platform's default
            // charset.
            oStream.write(("POST " + url_params + " HTTP/1.1\r\n").getBytes());
            oStream.write(("Authorization: Basic " + oAuth + "\r\n").getBytes());
            // The Host header repeats the hostname parameter as given, port included.
            oStream.write(("Host: " + hostname + "\r\n").getBytes());
            oStream.write(("Connection: close\r\n").getBytes());
            oStream.write(("Transfer-Encoding: chunked\r\n").getBytes());
            // The blank line ends the headers, and the flush puts them on the wire before any body
            // bytes.
            oStream.write("\r\n".getBytes());
            oStream.flush();
            // The literal string "null" counts as no file, just like a null path or a file that
            // does not exist. In all these cases only the terminating chunk is sent, giving an
            // empty body.
            if (blobFilePath != null && !blobFilePath.equals("null") && new File(blobFilePath).exists()) {
                Log.e("@post", " uploading blobFilePath:" + blobFilePath);
                DataInputStream inputStream = new DataInputStream(new FileInputStream(new File(blobFilePath)));
                int bytesRead;
                byte[] buff = new byte[1024];
                while ((bytesRead = inputStream.read(buff)) > 0) {
                    if (bytesRead == 0) {
                        break;
                    }
                    // one chunk: hex size line, data, CRLF
                    oStream.write((Integer.toString(bytesRead, 16) + "\r\n").getBytes());
                    oStream.write(buff, 0, bytesRead);
                    oStream.write(("\r\n").getBytes());
                }
                inputStream.close();
                // The zero-length chunk and blank line end the chunked body; without them the
                // server keeps waiting for data and the read below runs into the timeout.
                oStream.write(("0\r\n\r\n").getBytes());
                Log.e("@post", " uploaded blobFilePath:" + blobFilePath);
            } else {
                Log.e("@post", " can't file blobFilePath:" + blobFilePath);
                oStream.write(("0\r\n\r\n").getBytes());
            }

            // the whole response: read until the server closes, as "Connection: close" asks
            result = readAll(reader);

            Log.e("@post", "result: " + result);

            // keep only the JSON lines of the raw HTTP response
            String resultData = "";
            if (result != null) {
                // For "HTTP/1.1 200 OK\r\nContent-Type: x\r\n\r\n{"ok":1}\r\n" only "{"ok":1}"
                // survives, trimmed of its "\r". The status line, the headers and any chunk-size
                // lines have no braces and are dropped, so a response without braces gives "".
                String resultSplitter[] = result.split("\n");
                for (String line : resultSplitter) {
                    if (line.contains("{") || line.contains("}")) {
                        resultData = resultData + line.trim();
                        Log.e("@post", "line: " + line);
                    }
                }
            }
            return resultData;
        } catch (ConnectException e) {
            e.printStackTrace();
            return null;
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            return null;
        } catch (IOError e) {
            e.printStackTrace();
            return null;
        } finally {
            close(socket);
        }
    }

    /**
     * Identical to uploadFilePost except for the PUT request line, so any change to the framing or
     * the filtering must be made in both.
     */
    public String uploadFilePut(String hostname, String url_params, String blobFilePath, String driver_id, String device_token) {
        String result = null;
        Socket socket = null;
        Log.e("@post", "blobFilePath:" + blobFilePath);
        try {
            String oAuth = getOAuth(driver_id, device_token);
            socket = openSocket(hostname);
            socket.setSoTimeout(8000);
            OutputStream oStream = socket.getOutputStream();
            InputStream iStream = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF8"));
            oStream.write(("PUT " + url_params + " HTTP/1.1\r\n").getBytes());
            oStream.write(("Authorization: Basic " + oAuth + "\r\n").getBytes());
            oStream.write(("Host: " + hostname + "\r\n").getBytes());
            oStream.write(("Connection: close\r\n").getBytes());
            oStream.write(("Transfer-Encoding: chunked\r\n").getBytes());
            oStream.write("\r\n".getBytes());
            oStream.flush();
            // As in the POST upload, a missing file or the string "null" sends an empty chunked
            // body.
            if (blobFilePath != null && !blobFilePath.equals("null") && new File(blobFilePath).exists()) {
                Log.e("@post", " uploading blobFilePath:" + blobFilePath);
                DataInputStream inputStream = new DataInputStream(new FileInputStream(new File(blobFilePath)));
                int bytesRead;
                byte[] buff = new byte[1024];
                while ((bytesRead = inputStream.read(buff)) > 0) {
                    if (bytesRead == 0) {
                        break;
                    }
                    // one chunk: hex size line, data, CRLF
                    oStream.write((Integer.toString(bytesRead, 16) + "\r\n").getBytes());
                    oStream.write(buff, 0, bytesRead);
                    oStream.write(("\r\n").getBytes());
                }
                inputStream.close();
                oStream.write(("0\r\n\r\n").getBytes());
                Log.e("@post", " uploaded blobFilePath:" + blobFilePath);
            } else {
                Log.e("@post", " can't file blobFilePath:" + blobFilePath);
                oStream.write(("0\r\n\r\n").getBytes());
            }

            // the whole response: read until the server closes, as "Connection: close" asks
            result = readAll(reader);

            Log.e("@post", "result: " + result);

            // keep only the JSON lines of the raw HTTP response
            String resultData = "";
            if (result != null) {
                // Keeps only the trimmed lines that contain a brace, so a response without braces
                // gives "".
                String resultSplitter[] = result.split("\n");
                for (String line : resultSplitter) {
                    if (line.contains("{") || line.contains("}")) {
                        resultData = resultData + line.trim();
                        Log.e("@post", "line: " + line);
                    }
                }
            }
            return resultData;
        } catch (ConnectException e) {
            e.printStackTrace();
            return null;
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            return null;
        } catch (IOError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Releases the socket whether the upload returned a result, returned null or threw an
            // error not caught above.
            close(socket);
        }
    }

    /**
     * Asks for both fine and coarse location with request code 1. The answer arrives later in the
     * activity's onRequestPermissionsResult under that code.
     */
    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    /**
     * Sends a POST with no credentials and no body bytes, and returns the response body as text. A
     * 200 reply is read from the input stream and any other status from the error stream, so the
     * returned text alone does not show whether the call succeeded.
     */
    public String postRequest(String url_params) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            Log.e("@post", url_params);
            URL url = new URL(url_params);
            connection = (HttpURLConnection) url.openConnection();
            // Bounds only the connect phase; reading the response has no timeout set here.
            connection.setConnectTimeout(8000);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true); // a streamed POST must say so on the JVM; Android sends it empty either way
            // -1 selects the default chunk length; nothing is ever written, so the body stays
            // empty.
            connection.setChunkedStreamingMode(-1);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();

            InputStream inputStream;
            // getResponseCode sends the request and reads the status line.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                // getErrorStream returns null when the error reply has no body; the
                // InputStreamReader constructor then throws NullPointerException, which is caught
                // and turns into a null result.
                inputStream = connection.getErrorStream();
            }

            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            result = readAll(isr);

            isr.close();
            inputStream.close();

            return result;

        } catch (ConnectException e) {
            e.printStackTrace();
            return null;
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            return null;
        } catch (IOError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path and frees the connection even after a failed read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same flow as the plain postRequest, but adds JSON, no-cache, language and Basic
     * authorization headers built from the driver id and device token. It does not enable output
     * or chunked streaming, and writes no body.
     */
    public String postRequest(String url_params, String driver_id, String device_token) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            Log.e("@post", url_params);
            String oAuth = getOAuth(driver_id, device_token);
            URL url = new URL(url_params);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Authorization", "Basic " + oAuth);
            connection.setRequestProperty("Content-Language", "en-US");
            // Keeps cached responses out, alongside the no-cache header.
            connection.setUseCaches(false);
            connection.connect();

            InputStream inputStream;
            // As in the other requests, a non-200 reply is read from the error stream, and a
            // missing error body ends in a null result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            result = readAll(isr);

            isr.close();
            inputStream.close();
            Log.e("@post", "result: " + result);

            return result;
        } catch (ConnectException e) {
            e.printStackTrace();
            return null;
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            return null;
        } catch (IOError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a PUT with the same headers as the authorized POST plus Keep-Alive, and an empty
     * chunked body. It returns the body text of a 200 reply or of the error stream, or null on
     * failure.
     */
    public String putRequest(String url_params, String driver_id, String device_token) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            Log.e("@put", url_params);
            String oAuth = getOAuth(driver_id, device_token);

            URL url = new URL(url_params);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Output is enabled and chunked, but no bytes are written, so the request carries an
            // empty body.
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(-1);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Authorization", "Basic " + oAuth);
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();

            InputStream inputStream;
            // A 200 reply is read from the input stream and any other status from the error
            // stream.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            result = readAll(isr);

            isr.close();
            inputStream.close();
            Log.e("@post", "result: " + result);

            return result;
        } catch (ConnectException e) {
            e.printStackTrace();
            return null;
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            return null;
        } catch (IOError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, including after a caught failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds "id:token" and Base64-encodes its UTF-8 bytes. Driver id "7" with token "abc" gives
     * "7:abc", which encodes to "NzphYmM=". A null id gives ":abc", and a null token gives "7"
     * with no colon.
     */
    private String getOAuth(String driver_id, String device_token) {
        String oAuth = "";
        if (driver_id != null) {
            oAuth = oAuth + driver_id;
        }
        if (device_token != null) {
            oAuth = oAuth + ":";
            oAuth = oAuth + device_token;
        }
        try {
            // This encoder variant adds no line breaks, so the value fits on the single
            // Authorization header line.
            byte[] bytesEncoded = Base64.encodeBase64(oAuth.getBytes("UTF-8"));
            oAuth = new String(bytesEncoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An encoding failure drops the credentials entirely, so the request goes out with an
            // empty Basic value.
            oAuth = "";
        } catch (Throwable e) {
            // any other failure keeps the credentials as built so far
        }
        return oAuth;
    }

    /**
     * The dialog cannot be cancelled, so Back and outside touches leave it open; only the OK
     * button, whose label comes from the app's string resources, dismisses it.
     */
    public void showDialog(Activity activity, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }
}
