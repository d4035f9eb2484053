package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Handles HTTP communication with the game server.
 * Sends the player data via HTTP POST and receives the response.
 * Parses the server response for values like position, serial, login and help info.
 * Runs in its own thread so the HTTP call doesn't block the UI.
 * Supports cancellation while waiting for the response.
 */
public final class ServerRequest implements Runnable {
    private Thread thread;
    private String requestBody;
    public static String serverUrl;
    public static String userAgent;
    public HttpConnection connection;
    public DataOutputStream output;
    public ByteArrayOutputStream buffer;
    public DataOutputStream secondaryOutput;
    public boolean cancelled;
    public BlackjackScreen listener;

    public static final String[] requestKeys = new String[] {
            "v=", "srl=", "m=", "gn=", "gv=", "ng=",
            "usr=", "pwd=", "lang=", "n", "l", "d", "s", "key=", "pos=", "infLogin=", "infHelp=", "infMore="
    };
    public static final int[] digitMap = new int[] { 8, 9, 0, 1, 2, 3, 4, 5, 6, 7 };

    private static String response;
    public static int responseCode;
    public static String position;
    public static String serial;
    public static String loginInfo;
    public static String helpInfo;

    public ServerRequest(BlackjackScreen listener) {
        connection = null;
        this.listener = listener;
    }

    public final void run() {
        // Send the request in this thread.

        OutputStream out = null;
        cancelled = false;
        try {
            connection = (HttpConnection) Connector.open(ServerRequest.serverUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("User-Agent", ServerRequest.userAgent);
            connection.setRequestProperty("Content-Language", GameData.lines[54]);
            out = ((OutputConnection) connection).openOutputStream();

            // Write the content using UTF-8 encoding.
            output = new DataOutputStream(out);
            String payload = new String(requestBody.getBytes("UTF-8"), "UTF-8");
            output.writeUTF(payload);
            output.close();
            output = null;
        } catch (Exception exc) {
            if (cancelled) {
                listener.showResult(2);
                return;
            }
            try {
                if (out != null) {
                    out.close();
                }
                connection.close();
            } catch (Exception exc2) {
            }
            if (cancelled) {
                listener.showResult(2);
                return;
            }
            listener.showResult(-1);
            return;
        }

        if (cancelled) {
            listener.showResult(2);
            return;
        }

        // Read the response from the server.
        InputStream in = null;
        try {
            in = ((InputConnection) connection).openInputStream();
            responseCode = connection.getResponseCode();

            StringBuffer strBuffer = new StringBuffer();
            long numberToRead = 0L;
            int data = 0;
            if ((numberToRead = ((ContentConnection) connection).getLength()) != -1L) { // Length is known.
                for (int n = 0; n < numberToRead; n++) {
                    if ((data = in.read()) != -1) {
                        strBuffer.append((char) data);
                    }
                }
            } else { // Length is unknown.
                while ((data = in.read()) != -1) {
                    in.available();
                    strBuffer.append((char) data);
                }
            }

            // Each char holds one byte, so ISO-8859-1 gives the bytes back unchanged.
            response = new String(strBuffer.toString().getBytes("ISO-8859-1"), "UTF-8");
            in.close();
            connection.close();

            if (responseCode == 200) {
                // Parse response values.
                position = findValue("pos=");
                serial = findValue("srl=");
                loginInfo = findValue("infLogin=");
                helpInfo = findValue("infHelp=");
            }
        } catch (Exception excResponse) {
            try {
                if (in != null) {
                    in.close();
                }
                connection.close();
            } catch (Exception exc2) {
            }
            if (cancelled) {
                listener.showResult(2);
                return;
            }
            listener.showResult(-1);
            return;
        }

        listener.showResult(0);
    }

    private static String findValue(String key) {
        int start = response.indexOf(key);
        int end = response.indexOf(12, start);

        if (start == -1) {
            return null;
        }
        if (end == -1) {
            end = response.length();
        }
        return response.substring(start + key.length(), end);
    }

    public final void send(Vector activeSeats, String playerName, String password, String language) {
        requestBody = buildRequestBody(activeSeats, playerName, password, language);
        thread = new Thread(this);
        thread.start();
    }

    public final void cancel() {
        cancelled = true;
        try {
            if (connection != null) {
                ((Connection) connection).close();
                connection = null;
                if (output != null) {
                    output.close();
                    output = null;
                }
                if (secondaryOutput != null) {
                    secondaryOutput.close();
                    secondaryOutput = null;
                }
                if (buffer != null) {
                    buffer.close();
                    buffer = null;
                }
            }
        } catch (Exception e) {
        }
    }

    private static String buildRequestBody(Vector seats, String username, String pwd, String lang) {
        Seat seat;
        StringBuffer body = new StringBuffer();
        
        // Counts the leading seats that have a positive score.
        int activeCount = 0;
        for (int i = 0; i < seats.size(); i++) {
            seat = (Seat) seats.elementAt(i);
            if (seat.score <= 0) {
                break;
            }
            activeCount++;
        }

        body.append(requestKeys[0]);
        body.append(11);
        body.append((char) 12);
        if (serial != null) {
            body.append(requestKeys[1]);
            body.append(serial);
        } else {
            body.append("srl=\u0000");
        }
        body.append((char) 12);
        body.append(requestKeys[2]);
        body.append(GameData.phoneModel);
        body.append((char) 12);
        body.append(requestKeys[3]);
        body.append(GameData.gameName);
        body.append((char) 12);
        body.append(requestKeys[4]);
        body.append(GameData.gameVersion);
        body.append((char) 12);
        body.append(requestKeys[5]);
        body.append(activeCount);
        body.append((char) 12);
        body.append(requestKeys[6]);
        body.append(username);
        body.append((char) 12);
        body.append(requestKeys[7]);
        body.append(pwd);
        body.append((char) 12);
        body.append(requestKeys[8]);
        body.append(lang);
        body.append((char) 12);

        for (int i = 0; i < activeCount; i++) {
            seat = (Seat) seats.elementAt(i);
            body.append(requestKeys[9]);
            body.append(i);
            body.append("=");
            String name = seat.playerName;
            if (name.length() == 0) {
                name = "   ";
            }
            body.append(name);
            body.append((char) 12);
            body.append(requestKeys[11]);
            body.append(i);
            body.append("=");
            if (seat.ties != -1) {
                body.append(seat.ties);
            } else {
                body.append("-99");
            }
            body.append((char) 12);
            body.append(requestKeys[10]);
            body.append(i);
            body.append("=");
            if (seat.losses != -1) {
                body.append(seat.losses);
            } else {
                body.append(0);
            }
            body.append((char) 12);
            body.append(requestKeys[12]);
            body.append(i);
            body.append("=");
            body.append(seat.score);
            body.append((char) 12);
        }

        String checksum = computeChecksum(body.toString(), 11);
        body.append(requestKeys[13]);
        body.append(checksum);
        body.append((char) 12);
        return body.toString();
    }

    private static String computeChecksum(String data, int seed) {
        int total = 0;
        for (char ch : data.toCharArray()) {
            total += ch;
        }

        char[] digits = Integer.toString(total).toCharArray();
        StringBuffer sb = new StringBuffer();
        int sum = 0;

        for (int i = 0; i < digits.length; i++) {
            int digit = digits[i] - 48; // 48 is '0'
            sb.append(digitMap[digit]);
            sum += digitMap[digit];
            sb.append(digits[i]);
            sum += digit;
        }

        sb.insert(0, sum);
        if (sum < 100) {
            sb.insert(0, '0');
        }

        if (seed == 12) {
            if (sum % 2 == 0) {
                sb.insert(0, '1');
            } else {
                sb.insert(0, '0');
            }
        }
        return sb.toString();
    }
}
