/*
 * Plain stand-in for a network element (a device), not code of the product: the NE's side of
 * UMA, the binary TCP protocol of user and session management that the server's UmaClient
 * (no.dravivio.il.uma) speaks. Written from what that client sends and expects; users and
 * sessions are kept in memory.
 */
package no.dravivio.stubs.ne;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UMA responder of the stand-in NE. One request per TCP connection on the UMA port; the
 * connection check port only accepts and closes connections.
 *
 * <p>A request is the request code (one byte), the requesting user and password, then the fields
 * of the request. A text field of at most N characters takes N + 1 bytes: the text, then NUL
 * bytes (user 20, password 20, community 6). An address is 4 bytes, a flag or category 1 byte, a
 * count 2 bytes and a timer 4 bytes, most significant first. The reply is the response code, an
 * error code (0 for success; see UmaException for the others) and, on success, its fields.
 *
 * <p>Every request but "start session" needs a session of the requesting user from the
 * requesting address (else error 9, user not active). A session ends on request or after
 * {@code timeout} seconds without a request of its user from its address. Only administrators
 * (category 1) add and remove users, change the password or the traps flag of another user and
 * end the session of another user. The community of a session is also a community of the NE's
 * SNMP agent.
 */
public class UmaResponder {

    static final int USER = 20;
    static final int PASSWORD = 20;
    static final int COMMUNITY = 6;

    static final int ADMINISTRATOR = 1;

    private static final int MAX_USERS = 32;
    private static final int MAX_SESSIONS = 16;

    // request code -> response code
    static final int ADD_USER = 0x33, ADD_USER_RESPONSE = 0x66;
    static final int REMOVE_USER = 0x44, REMOVE_USER_RESPONSE = 0x77;
    static final int CHANGE_PASSWORD = 0x66, CHANGE_PASSWORD_RESPONSE = 0x99;
    static final int NEW_CHANGE_PASSWORD = 0xBE, NEW_CHANGE_PASSWORD_RESPONSE = 0xAB;
    static final int REFRESH_TIMER = 0x77, REFRESH_TIMER_RESPONSE = 0xAA;
    static final int LIST_USERS = 0x88, LIST_USERS_RESPONSE = 0xBB;
    static final int START_SESSION = 0x99, START_SESSION_RESPONSE = 0xCC;
    static final int END_SESSION = 0xAA, END_SESSION_RESPONSE = 0xDD;
    static final int LIST_SESSIONS = 0xBB, LIST_SESSIONS_RESPONSE = 0xEE;
    static final int UPDATE_SESSION_TYPE = 0xBD, UPDATE_SESSION_TYPE_RESPONSE = 0xAC;
    static final int CHANGE_TRAP_ENABLE = 0xDD, CHANGE_TRAP_ENABLE_RESPONSE = 0x22;

    // error codes
    static final int OK = 0;
    static final int USER_TABLE_FULL = 1;
    static final int NEW_USER_ALREADY_DEFINED = 3;
    static final int USER_NOT_DEFINED = 4;
    static final int CANNOT_REMOVE_SUPERUSER = 6;
    static final int CANNOT_REMOVE_OWN_USER = 7;
    static final int USER_ACTIVE = 8;
    static final int USER_NOT_ACTIVE = 9;
    static final int SESSION_NOT_FOUND = 10;
    static final int INVALID_PASSWORD = 11;
    static final int USER_NOT_AUTHORISED = 12;
    static final int SESSION_TABLE_FULL = 15;
    static final int NEW_PASSWORD_IDENTICAL = 25;
    static final int OLD_PASSWORD_INVALID = 32;

    private static final String COMMUNITY_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static class User {
        final String id;
        String password;
        int category;
        boolean trapsEnabled;

        User(String id, String password, int category, boolean trapsEnabled) {
            this.id = id;
            this.password = password;
            this.category = category;
            this.trapsEnabled = trapsEnabled;
        }
    }

    private static class Session {
        final String user;
        final InetAddress ip;
        final String community;
        long lastUsed = System.currentTimeMillis();
        boolean writeAccess;

        Session(String user, InetAddress ip, String community) {
            this.user = user;
            this.ip = ip;
            this.community = community;
        }
    }

    private final String superUser;
    private final long timeoutMillis;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final SecureRandom random = new SecureRandom();
    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();

    /**
     * @param superUser the administrator the NE is delivered with; it cannot be removed
     * @param password its password
     * @param timeoutSeconds seconds a session lives without a request
     */
    public UmaResponder(String superUser, String password, int timeoutSeconds) {
        this.superUser = superUser;
        this.timeoutMillis = timeoutSeconds * 1000L;
        users.put(superUser, new User(superUser, password, ADMINISTRATOR, true));
    }

    /**
     * Listens on the UMA port and the connection check port of the address (port 0: a free one).
     *
     * @return the ports listened on, the UMA port first
     */
    public int[] start(InetAddress ip, int umaPort, int connectionPort) throws IOException {
        final ServerSocket uma = new ServerSocket(umaPort, 50, ip);
        final ServerSocket check = new ServerSocket(connectionPort, 50, ip);
        sockets.add(uma);
        sockets.add(check);
        daemon("UMA " + ip.getHostAddress() + ":" + umaPort, new Runnable() {
            public void run() {
                while (!uma.isClosed()) {
                    try (Socket s = uma.accept()) {
                        s.setSoTimeout(10000);
                        serve(s);
                    } catch (IOException e) {
                        if (!uma.isClosed()) {
                            System.err.println("UMA request failed: " + e);
                        }
                    }
                }
            }
        });
        daemon("UMA check " + ip.getHostAddress() + ":" + connectionPort, new Runnable() {
            public void run() {
                while (!check.isClosed()) {
                    try {
                        check.accept().close();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        return new int[] {uma.getLocalPort(), check.getLocalPort()};
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        sockets.clear();
    }

    /**
     * @return true when a session has this community (the SNMP agent accepts it)
     */
    public synchronized boolean isSessionCommunity(String community) {
        expire();
        for (Session s : sessions) {
            if (s.community.equals(community)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the communities of the sessions whose user has traps enabled (the NE sends them its traps)
     */
    public synchronized List<String> trapCommunities() {
        expire();
        List<String> result = new ArrayList<String>();
        for (Session s : sessions) {
            if (users.get(s.user) != null && users.get(s.user).trapsEnabled) {
                result.add(s.community);
            }
        }
        return result;
    }

    /**
     * Ends every session of the user, as the NE does when the user is logged out on it.
     *
     * @return the number of sessions ended
     */
    public synchronized int endSessions(String user) {
        int n = 0;
        for (Iterator<Session> i = sessions.iterator(); i.hasNext();) {
            if (i.next().user.equals(user)) {
                i.remove();
                n++;
            }
        }
        return n;
    }

    // ---- one request

    void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int code = in.read();
        if (code < 0) {
            return;
        }
        String user = readString(in, USER);
        String password = readString(in, PASSWORD);
        Reply reply = handle(code, user, password, socket.getInetAddress(), in);
        if (reply != null) {
            OutputStream out = socket.getOutputStream();
            out.write(reply.bytes());
            out.flush();
        }
    }

    /** The reply of a request: response code, error code, then the fields of a success. */
    private static class Reply {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Reply(int response, int error) {
            buf.write(response);
            buf.write(error);
        }

        Reply string(String value, int size) {
            byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
            buf.write(b, 0, b.length);
            for (int i = b.length; i <= size; i++) {
                buf.write(0);
            }
            return this;
        }

        Reply number(long value, int bytes) {
            for (int i = bytes - 1; i >= 0; i--) {
                buf.write((int) (value >>> (8 * i)));
            }
            return this;
        }

        Reply address(InetAddress ip) {
            byte[] b = ip.getAddress();
            buf.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /**
     * @return the reply, or null for an unknown request code (the connection is closed unanswered)
     */
    private synchronized Reply handle(int code, String login, String password, InetAddress peer, DataInputStream in)
        throws IOException {
        expire();
        int response = responseCode(code);
        if (response < 0) {
            return null;
        }
        // the fields of the request are read before it is checked
        String[] text = new String[4];
        int flag = 0;
        int category = 0;
        InetAddress ip = null;
        switch (code) {
            case ADD_USER:
                text[0] = readString(in, USER);
                text[1] = readString(in, PASSWORD);
                category = readByte(in);
                flag = readByte(in);
                break;
            case REMOVE_USER:
                text[0] = readString(in, USER);
                break;
            case CHANGE_PASSWORD:
                text[0] = readString(in, USER);
                text[1] = readString(in, PASSWORD);
                break;
            case NEW_CHANGE_PASSWORD:
                text[0] = readString(in, USER);
                text[1] = readString(in, PASSWORD);
                text[2] = readString(in, PASSWORD);
                text[3] = readString(in, PASSWORD);
                break;
            case REFRESH_TIMER:
                text[0] = readString(in, COMMUNITY);
                break;
            case END_SESSION:
                text[0] = readString(in, USER);
                byte[] address = new byte[4];
                in.readFully(address);
                ip = InetAddress.getByAddress(address);
                text[1] = readString(in, COMMUNITY);
                break;
            case UPDATE_SESSION_TYPE:
                flag = readByte(in);
                break;
            case CHANGE_TRAP_ENABLE:
                text[0] = readString(in, USER);
                flag = readByte(in);
                break;
            default:
                break;
        }

        User requester = users.get(login);
        if (requester == null) {
            return new Reply(response, USER_NOT_DEFINED);
        }
        if (!requester.password.equals(password)) {
            return new Reply(response, INVALID_PASSWORD);
        }
        if (code == START_SESSION) {
            return startSession(requester, peer);
        }
        List<Session> own = sessionsOf(login, peer);
        if (own.isEmpty()) {
            return new Reply(response, USER_NOT_ACTIVE);
        }
        for (Session s : own) {
            s.lastUsed = System.currentTimeMillis();
        }
        boolean admin = requester.category == ADMINISTRATOR;
        switch (code) {
            case ADD_USER:
                if (!admin) {
                    return new Reply(response, USER_NOT_AUTHORISED);
                }
                if (users.containsKey(text[0])) {
                    return new Reply(response, NEW_USER_ALREADY_DEFINED);
                }
                if (users.size() >= MAX_USERS) {
                    return new Reply(response, USER_TABLE_FULL);
                }
                users.put(text[0], new User(text[0], text[1], category, flag == 1));
                return new Reply(response, OK);
            case REMOVE_USER:
                return removeUser(requester, text[0]);
            case CHANGE_PASSWORD:
                return changePassword(requester, text[0], text[1], response);
            case NEW_CHANGE_PASSWORD:
                return newChangePassword(requester, text);
            case CHANGE_TRAP_ENABLE: {
                User target = users.get(text[0]);
                if (target == null) {
                    return new Reply(response, USER_NOT_DEFINED);
                }
                if (!admin && target != requester) {
                    return new Reply(response, USER_NOT_AUTHORISED);
                }
                target.trapsEnabled = flag == 1;
                return new Reply(response, OK);
            }
            case REFRESH_TIMER:
                for (Session s : own) {
                    if (s.community.equals(text[0])) {
                        return new Reply(response, OK);
                    }
                }
                return new Reply(response, USER_NOT_ACTIVE);
            case END_SESSION:
                if (!admin && !text[0].equals(login)) {
                    return new Reply(response, USER_NOT_AUTHORISED);
                }
                for (Iterator<Session> i = sessions.iterator(); i.hasNext();) {
                    Session s = i.next();
                    if (s.user.equals(text[0]) && s.ip.equals(ip) && s.community.equals(text[1])) {
                        i.remove();
                        return new Reply(response, OK);
                    }
                }
                return new Reply(response, SESSION_NOT_FOUND);
            case UPDATE_SESSION_TYPE:
                for (Session s : own) {
                    s.writeAccess = flag == '1';
                }
                return new Reply(response, OK);
            case LIST_USERS: {
                Reply r = new Reply(response, OK).number(users.size(), 2);
                for (User u : users.values()) {
                    r.string(u.id, USER).number(u.category, 1).number(u.trapsEnabled ? 1 : 0, 1);
                }
                return r;
            }
            case LIST_SESSIONS: {
                Reply r = new Reply(response, OK).number(sessions.size(), 2);
                long now = System.currentTimeMillis();
                for (Session s : sessions) {
                    User u = users.get(s.user);
                    r.string(s.user, USER).address(s.ip).number(u != null && u.trapsEnabled ? 1 : 0, 1)
                        .number(Math.max(0, (timeoutMillis - (now - s.lastUsed)) / 1000), 4).string(s.community, COMMUNITY);
                }
                return r;
            }
            default:
                return null;
        }
    }

    private Reply startSession(User requester, InetAddress peer) {
        // one session per user and address: a new start replaces the old one
        sessions.removeAll(sessionsOf(requester.id, peer));
        if (sessions.size() >= MAX_SESSIONS) {
            return new Reply(START_SESSION_RESPONSE, SESSION_TABLE_FULL);
        }
        Session s = new Session(requester.id, peer, newCommunity());
        sessions.add(s);
        return new Reply(START_SESSION_RESPONSE, OK).string(s.community, COMMUNITY);
    }

    private Reply removeUser(User requester, String id) {
        if (requester.category != ADMINISTRATOR) {
            return new Reply(REMOVE_USER_RESPONSE, USER_NOT_AUTHORISED);
        }
        if (!users.containsKey(id)) {
            return new Reply(REMOVE_USER_RESPONSE, USER_NOT_DEFINED);
        }
        if (id.equals(superUser)) {
            return new Reply(REMOVE_USER_RESPONSE, CANNOT_REMOVE_SUPERUSER);
        }
        if (id.equals(requester.id)) {
            return new Reply(REMOVE_USER_RESPONSE, CANNOT_REMOVE_OWN_USER);
        }
        for (Session s : sessions) {
            if (s.user.equals(id)) {
                return new Reply(REMOVE_USER_RESPONSE, USER_ACTIVE);
            }
        }
        users.remove(id);
        return new Reply(REMOVE_USER_RESPONSE, OK);
    }

    private Reply changePassword(User requester, String id, String newPassword, int response) {
        User target = users.get(id);
        if (target == null) {
            return new Reply(response, USER_NOT_DEFINED);
        }
        if (requester.category != ADMINISTRATOR && target != requester) {
            return new Reply(response, USER_NOT_AUTHORISED);
        }
        target.password = newPassword;
        return new Reply(response, OK);
    }

    /** text: user, old password, new password, confirmation. */
    private Reply newChangePassword(User requester, String[] text) {
        User target = users.get(text[0]);
        if (target == null) {
            return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, USER_NOT_DEFINED);
        }
        if (requester.category != ADMINISTRATOR && target != requester) {
            return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, USER_NOT_AUTHORISED);
        }
        if (!target.password.equals(text[1])) {
            return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, OLD_PASSWORD_INVALID);
        }
        if (!text[2].equals(text[3])) {
            return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, INVALID_PASSWORD);
        }
        if (text[2].equals(text[1])) {
            return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, NEW_PASSWORD_IDENTICAL);
        }
        target.password = text[2];
        return new Reply(NEW_CHANGE_PASSWORD_RESPONSE, OK);
    }

    private static int responseCode(int request) {
        switch (request) {
            case ADD_USER: return ADD_USER_RESPONSE;
            case REMOVE_USER: return REMOVE_USER_RESPONSE;
            case CHANGE_PASSWORD: return CHANGE_PASSWORD_RESPONSE;
            case NEW_CHANGE_PASSWORD: return NEW_CHANGE_PASSWORD_RESPONSE;
            case REFRESH_TIMER: return REFRESH_TIMER_RESPONSE;
            case LIST_USERS: return LIST_USERS_RESPONSE;
            case START_SESSION: return START_SESSION_RESPONSE;
            case END_SESSION: return END_SESSION_RESPONSE;
            case LIST_SESSIONS: return LIST_SESSIONS_RESPONSE;
            case UPDATE_SESSION_TYPE: return UPDATE_SESSION_TYPE_RESPONSE;
            case CHANGE_TRAP_ENABLE: return CHANGE_TRAP_ENABLE_RESPONSE;
            default: return -1;
        }
    }

    private List<Session> sessionsOf(String user, InetAddress ip) {
        List<Session> result = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.user.equals(user) && s.ip.equals(ip)) {
                result.add(s);
            }
        }
        return result;
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Session> i = sessions.iterator(); i.hasNext();) {
            if (now - i.next().lastUsed > timeoutMillis) {
                i.remove();
            }
        }
    }

    private String newCommunity() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < COMMUNITY; i++) {
                sb.append(COMMUNITY_CHARS.charAt(random.nextInt(COMMUNITY_CHARS.length())));
            }
            if (!isSessionCommunity(sb.toString())) {
                return sb.toString();
            }
        }
    }

    /**
     * A field of at most size characters: size + 1 bytes, the text ended by NUL.
     */
    static String readString(DataInputStream in, int size) throws IOException {
        byte[] b = new byte[size + 1];
        in.readFully(b);
        int length = 0;
        while (length < size && b[length] != 0) {
            length++;
        }
        if (b[size] != 0) {
            throw new IOException("Field of " + size + " characters not ended by NUL");
        }
        return new String(b, 0, length, StandardCharsets.ISO_8859_1);
    }

    private static int readByte(DataInputStream in) throws IOException {
        return in.readUnsignedByte();
    }
}
