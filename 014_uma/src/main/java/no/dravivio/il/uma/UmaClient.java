/*
 * Implements a client for a request/response protocol on a network element, where each operation
 * opens a fresh TCP socket and sends a one-byte request code, usually followed by the client's
 * username and password as zero-padded fields. It then reads a response code and an error byte,
 * and closes the socket again. The operations manage users, passwords, trap flags and sessions.
 * Starting a session yields a community string and schedules this object as a recurring heartbeat.
 * The heartbeat either refreshes the session timer or, after a lost connection, ends and restarts
 * the session and passes the new community to the SNMP adapter. User and session lists are cached
 * briefly and expired by delayed tasks, and a static table keyed by element IP holds the
 * registered clients.
 */
package no.dravivio.il.uma;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

/**
 * One instance serves one element address and one login; its public operations are synchronized
 * because they all share the single socket, input and output fields between connect and cleanup.
 */
public class UmaClient implements Runnable
{
  /**
   * Registry of clients keyed by element IP string; only addQualifiedClient puts entries and only
   * removeClient takes them out.
   */
  private static final Hashtable clients = new Hashtable();

  private static final String THREAD_POOL_NAME = "GlobalThreadPool";
  /**
   * Pool used both for the repeating heartbeat (this object as Runnable) and for the delayed tasks
   * that expire the cached lists.
   */
  private AxxThreadPool tp
      = AxxThreadPoolFactory.get(THREAD_POOL_NAME);

  /**
   * Read timeout in milliseconds applied to every protocol socket, so a silent element makes a
   * read fail after 30 seconds instead of blocking the synchronized caller.
   */
  private static final int SOCKET_TIMEOUT = 30000;

  private static Category log = Category.getInstance("il.uma.UmaClient");

  public static final String UMA_PORT = "uma.port";
  public static final String UMA_CONN_PORT = "uma.connection.port";
  private static int DEFAULT_UMA_PORT = 17476;
  private static int DEFAULT_CONN_PORT = 23;
  private static int OUTPUT_STREAM_BFR_SIZE = 200;
  /**
   * Runs once at class load: the system properties named by UMA_PORT and UMA_CONN_PORT override
   * the two default ports, and an unparsable value is logged and the built-in default is kept.
   */
  static
  {
    String UMA_port_str = System.getProperty(UMA_PORT);
    // see if target port for Uma communication has been configured locally for nodebean
    if (UMA_port_str != null)
    {
      try
      {
        DEFAULT_UMA_PORT = Integer.parseInt(UMA_port_str);
      }
      catch (NumberFormatException nfe)
      {
        log.warn("Failed parsing configured Uma port: " + UMA_port_str, nfe);
      }
    }

    // see if target port for Uma conncetion check has been configured locally for nodebean
    String UMA_conn_port_str = System.getProperty(UMA_CONN_PORT);
    if (UMA_conn_port_str != null)
    {
      try
      {
        DEFAULT_CONN_PORT = Integer.parseInt(UMA_conn_port_str);
      }
      catch (NumberFormatException nfe)
      {
        log.warn("Failed parsing configured Uma connection check port: " + UMA_conn_port_str, nfe);
      }
    }

    if(log.isDebugEnabled()) log.debug("Uma is using target port " + DEFAULT_UMA_PORT + ". Connection checked using " + DEFAULT_CONN_PORT);
  }


  /**
   * Delay in milliseconds between heartbeat runs, both for the first run after startSession and
   * for every rescheduling at the end of run.
   */
  private static long heartbeatPeriod = 60 * 1000;

  /**
   * Resource id used by run to look up the SNMP resource whose adapter must receive a restarted
   * session's community; it must be set through setRID before a restart happens.
   */
  private RID rid;

  private final String username;
  private final String ipAddress;
  /**
   * Session object handed to callers; restartSession and getCurrentSession update its fields in
   * place when it exists, so references kept by callers see the new community, timer and trap
   * flag.
   */
  private Session currentSession;

  private InetAddress localAddress = null;
  /**
   * Volatile because the password-change methods replace it while connect reads it on later
   * requests to authenticate.
   */
  private volatile String password;
  /**
   * Both ports are copied from the static defaults at construction, so changing the system
   * properties after class load has no effect.
   */
  private int port = DEFAULT_UMA_PORT;
  private int conn_port = DEFAULT_CONN_PORT;
  /**
   * Cached result of listUsers; null means the next call must fetch from the element, and it is
   * reset by a delayed task and after any user change.
   */
  private List userList;
  /**
   * Cached result of listSessions with the same null-means-refetch rule, expired five seconds
   * after each fetch.
   */
  private List sessionList;
  /**
   * True from a successful startSession until endSession finishes for this client's own user and
   * local address; the heartbeat stops rescheduling work once it is false, and the list and lookup
   * methods throw UmaException code 9 while it is false.
   */
  private volatile boolean sessionActive = false;
  /**
   * Tracks whether the last contact succeeded; run uses it to choose between refreshing the timer
   * and restarting the whole session.
   */
  private volatile boolean isConnected = false;
  /**
   * Socket and streams exist only between a connect call and the cleanup in the caller's finally
   * block, and they are nulled afterwards.
   */
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  /** Inactivity period in seconds before session times out */
  public static final int MAX_INACTIVITY_PERIOD = 60 * 60;

  private static final int MAX_USER_NAME_LENGTH = 20;
  private static final int MAX_PASSWORD_LENGTH = 20;
  private static final int MAX_COMMUNITY_LENGTH = 6;

  public static final byte NO_CATEGORY = 0;
  public static final byte ADMINISTRATOR = 1;
  public static final byte OPERATOR = 2;
  public static final byte MAINTAINER = 3;
  public static final byte OBSERVER = 4;


  /**
   * Request codes are sent as the first byte of each request; every one has a matching response
   * code below that readHeading checks as the first byte of the reply.
   */
  private static final byte ADD_USER_REQUEST = 0x33;
  private static final byte REMOVE_USER_REQUEST = 0x44;
  private static final byte CHANGE_PASSWORD_REQUEST = 0x66;
  private static final byte NEW_CHANGE_PASSWORD_REQUEST = (byte) 0xbe;
  private static final byte REFRESH_TIMER_REQUEST = 0x77;
  private static final byte LIST_USERS_REQUEST = (byte) 0x88;
  private static final byte START_SESSION_REQUEST = (byte) 0x99;
  private static final byte END_SESSION_REQUEST = (byte) 0xAA;
  private static final byte LIST_SESSIONS_REQUEST = (byte) 0xBB;
  private static final byte UPDATE_SESSION_TYPE_REQUEST = (byte) 0xBD;
  private static final byte CHANGE_TRAP_ENABLE_REQUEST = (byte) 0xDD;


  // Response constants
  private static final byte ADD_USER_RESPONSE = 0x066;
  private static final byte REMOVE_USER_RESPONSE = 0x077;
  private static final byte CHANGE_PASSWORD_RESPONSE = (byte) 0x099;
  private static final byte NEW_CHANGE_PASSWORD_RESPONSE = (byte) 0xAB;
  private static final byte REFRESH_TIMER_RESPONSE = (byte) 0xAA;
  private static final byte LIST_USERS_RESPONSE = (byte) 0xBB;
  private static final byte START_SESSION_RESPONSE = (byte) 0xCC;
  private static final byte END_SESSION_RESPONSE = (byte) 0xDD;
  private static final byte LIST_SESSIONS_RESPONSE = (byte) 0xEE;
  private static final byte UPDATE_SESSION_TYPE_RESPONSE = (byte) 0xAC;
  private static final byte CHANGE_TRAP_ENABLE_RESPONSE = (byte) 0x22;

  /**
   * Private so that instances come only from createClient, which reuses a registered client for
   * the same address.
   */
  private UmaClient(final String ipAddress, final String username,
                    final String password)
  {
    this.ipAddress = ipAddress;
    this.username = username;
    this.password = password;
  }


  public void setRID(final RID rid)
  {
    this.rid = rid;
  }

  /**
   * Return the local IP address used in the session.
   *
   * @throws IOException if session not established yet
   * @return the ip address
   */
  public synchronized InetAddress getLocalAddress()
      throws IOException
  {
    // localAddress is only set by a successful connect, so this throws until the first request has
    // reached the element.
    if (localAddress != null)
    {
      return localAddress;
    }
    else
    {
      throw new IOException();
    }
  }

  public synchronized User addUser(final String username,
                                   final String password,
                                   final int category,
                                   final boolean trapsEnabled)
      throws IOException
  {
    try
    {
      // Usernames must be 5 to 20 characters; longer ones would also be rejected by writeString.
      if (null == username || username.length() < 5
          || username.length() > MAX_USER_NAME_LENGTH)
      {
        throw new ApplicationException("Username must be 5 - "
                                       + MAX_USER_NAME_LENGTH
                                       + " characters long.");
      }
      if (null == password)
      {
        throw new ApplicationException("Password is null");
      }
      // flush is false so the header, both credential fields and the body below leave the 200-byte
      // buffer together at the explicit flush.
      connect(ADD_USER_REQUEST, false);
      writeString(username, MAX_USER_NAME_LENGTH);
      writeString(password, MAX_PASSWORD_LENGTH);
      // The category and the trap flag are one byte each, the flag encoded as 1 or 0.
      output.write(category);
      output.write(trapsEnabled ? 1 : 0);
      output.flush();
      readHeading(ADD_USER_RESPONSE);
      // The returned User is built from the arguments; nothing about the new user is read back
      // beyond the status bytes.
      return new User(username, (byte) category, trapsEnabled);
    }
    finally
    {
      // Make sure that the userlist is refreshed before next listUsers is called
      nullUserlist();
      cleanup();
    }
  }

  /**
   * Produces value followed by size - length + 1 zero characters, so "admin" with size 20 becomes
   * 21 characters: five letters and sixteen zeros, the same layout that writeString puts on the
   * wire.
   */
  private String build(final String value, final int size)
  {
    byte[] pad = new byte[size - value.length() + 1];

    return new StringBuffer(value).append(new String(pad)).toString();
  }

  /**
   * Logs the first len bytes as hex separated by colons; Integer.toHexString widens each byte
   * first, so a byte such as 0xCC prints as ffffffcc.
   */
  private void logBuffer(byte[] bfr, int len)
  {
    String s = "";
    for (int n = 0; n < len; n++)
    {
      s = s + Integer.toHexString(bfr[n]) + ":";
    }
    log.info(s);
  }

  /**
   * Writes the request code itself because it is used after the one-argument connect, which sends
   * no header. It then sends six padded fields (caller name, caller password, target user, old,
   * new and confirmed password). Each field is 21 characters, giving 126 characters after the code
   * byte.
   */
  private void sendPwchange(final String userid,
                            final String oldpw,
                            final String newpw,
                            final String confpw)
      throws IOException, UmaException
  {
    String s = build(this.username, MAX_USER_NAME_LENGTH);
    s += build(this.password, MAX_PASSWORD_LENGTH);
    s += build(userid, MAX_USER_NAME_LENGTH);
    s += build(oldpw, MAX_PASSWORD_LENGTH);
    s += build(newpw, MAX_PASSWORD_LENGTH);
    s += build(confpw, MAX_PASSWORD_LENGTH);

    output.write(NEW_CHANGE_PASSWORD_REQUEST);
    output.write(s.getBytes());
    output.flush();
  }

  /**
   * Changes this client's own password through the old/new/confirm request.
   */
  public void changePassword(final String oldpw,
                             final String newpw,
                             final String confpw)
      throws IOException
  {
    changePassword(username, oldpw, newpw, confpw);
  }

  /**
   * Change password.
   *
   *
   * @param userid
   * ID of the user to change password for
   * @param oldpw
   * Old password
   * @param newpw
   * New password
   * @param confpw
   * New password
   * @throws IOException
   */
  public synchronized void changePassword(final String userid,
                                          final String oldpw,
                                          final String newpw,
                                          final String confpw)
      throws IOException, UmaException
  {
    try
    {
      // Guards the field password used for the caller's credentials inside sendPwchange, not the
      // new password argument.
      if (null == password)
      {
        throw new UmaException(11, "Password is null");
      }
      if (newpw.length() > MAX_PASSWORD_LENGTH)
      {
        throw new UmaException(11, "Password must be at most "
                               + MAX_PASSWORD_LENGTH
                               + " characters long.");
      }
      boolean flush = true;
      // This request starts with the bare connect because sendPwchange writes the code and
      // credentials in its own layout.
      connect(NEW_CHANGE_PASSWORD_REQUEST);
      sendPwchange(userid, oldpw, newpw, confpw);
      readHeading(NEW_CHANGE_PASSWORD_RESPONSE);

      // update client password, since this is also used when setting up session
      if (this.username.equals(userid))
      {
        this.password = newpw;
        log.debug("Changed password on current user");
      }
    }
    finally
    {
      cleanup();
    }
  }

  /**
   * Changes this client's own password with the simpler request that sends only the target user
   * and new password.
   */
  public void changePassword(final String password)
      throws IOException
  {
    changePassword(username, password);
  }

  /**
   * Change password.
   *
   * @param userid
   * ID of the user to change password for
   * @param password
   * New password
   * @throws IOException
   */
  public synchronized void changePassword(final String userid,
                                          final String password)
      throws IOException
  {
    try
    {
      // New passwords must be 6 to 20 characters here, and a violation is reported as UmaException
      // code 11 before any socket is opened.
      if (null == password || password.length() < 6
          || password.length() > MAX_PASSWORD_LENGTH)
      {
        throw new UmaException(11, "Password must be 6 - "
                               + MAX_PASSWORD_LENGTH
                               + " characters long.");
      }
      connect(CHANGE_PASSWORD_REQUEST, false);

      // The body is the target user (21 bytes) and the new password (21 bytes) after the header
      // that carries the caller's current credentials.
      writeString(userid, MAX_USER_NAME_LENGTH);
      writeString(password, MAX_PASSWORD_LENGTH);
      output.flush();
      readHeading(CHANGE_PASSWORD_RESPONSE);

      // update client password, since this is also used when setting up session
      if (this.username.equals(userid))
      {
        this.password = password;
      }
    }
    finally
    {
      cleanup();
    }
  }

  /**
   * Sets the trap flag of the given user as a single 1 or 0 byte after the padded user id, then
   * drops the cached user list so the next listUsers sees the new flag.
   */
  public synchronized void changeTrapsEnabled(final String userid,
                                              final boolean enableTraps)
      throws IOException
  {
    try
    {
      connect(CHANGE_TRAP_ENABLE_REQUEST, false);
      writeString(userid, MAX_USER_NAME_LENGTH);
      output.write(enableTraps ? 1 : 0);
      output.flush();
      readHeading(CHANGE_TRAP_ENABLE_RESPONSE);
      nullUserlist();
    }
    finally
    {
      cleanup();
    }
  }

  public synchronized void changeSessionType(final boolean writeAccess)
      throws IOException
  {
    try
    {
      connect(UPDATE_SESSION_TYPE_REQUEST, false);
      // The flag is sent as the ASCII character '1' or '0' (bytes 0x31 or 0x30), unlike the raw 1
      // or 0 used for trap flags elsewhere.
      output.write(writeAccess ? '1' : '0');
      output.flush();
      readHeading(UPDATE_SESSION_TYPE_RESPONSE);
      nullUserlist();
    }
    finally
    {
      cleanup();
    }
  }

  /**
   * Deletes the named account; the body is just the padded username after the header.
   */
  public synchronized void removeUser(final String username)
      throws IOException
  {
    try
    {
      connect(REMOVE_USER_REQUEST, false);
      writeString(username, MAX_USER_NAME_LENGTH);
      output.flush();
      readHeading(REMOVE_USER_RESPONSE);
      // Make sure that the userlist is refreshed before next listUsers is called
      nullUserlist();
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      cleanup();
    }
  }


  public synchronized Session startSession(final boolean trapsEnabled)
      throws IOException
  {
    try
    {
      // If we already have an active session, exit
      if (null != currentSession && sessionActive)
      {
        return currentSession;
      }

      // flush is true because the start request has no body; the reply carries the community as a
      // 7-byte field after the status bytes.
      connect(START_SESSION_REQUEST, true);
      readHeading(START_SESSION_RESPONSE);
      final String community = readString(MAX_COMMUNITY_LENGTH);
      // The session records the local address the element sees this client coming from, and a
      // timer of 0 until a session listing supplies the element's value.
      currentSession = new Session(username, socket.getLocalAddress().getHostAddress(), 0, community, trapsEnabled);

      sessionActive = true;
      // First heartbeat; each run reschedules itself, so the chain continues until sessionActive
      // becomes false.
      tp.invokeLater(this, heartbeatPeriod);
      if (log.isDebugEnabled())
      {
        log.debug("UMA session started, ip=" + ipAddress + ", username=" + username);
      }
    }
    catch (IOException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("UMA session startup failed, ip=" + ipAddress
                  + " username=" + username, e);
      }
      throw e;
    }
    finally
    {
      // The socket is closed even on success; the session lives on at the element, identified by
      // user, IP and community, not by an open connection.
      cleanup();
    }

    return currentSession;
  }

  public String toString()
  {
    return "UmaHeartbeat_" + username + "(" + ipAddress + ")";
  }

  /**
   * Reflects the most recent contact attempt, not the state of a held socket, since none is held
   * between requests.
   */
  public boolean isConnected()
  {
    return isConnected;
  }

  /**
   * This closes any already existing session to release the community string
   * and then starts a new session.
   *
   * @return Session started session.
   * @throws IOException on error.
   */
  private synchronized Session restartSession(boolean trapsEnabled)
      throws IOException
  {
    // Called only from the heartbeat after contact was lost. The end step uses the old community
    // so the element can release it, and a failure there is logged and ignored so the new start is
    // still attempted.
    InetAddress address = null;

    try
    {
      connect(END_SESSION_REQUEST, false);
      // End-session body: username (21 bytes), the raw local IP bytes from the last connect and
      // the community (7 bytes).
      writeString(username, 20);
      address = this.localAddress;
      writeIP(address);
      writeCommunityString(currentSession.community);
      output.flush();
      readHeading(END_SESSION_RESPONSE);
      // Nulling here lets the code below tell whether the old session was ended; if it was not,
      // the existing object is kept and only updated.
      currentSession = null;
    }
    catch (IOException ioe)
    {
      log.warn(ioe.getMessage(), ioe);
    }
    finally
    {
      cleanup();
    }

    // Start a new session
    try
    {
      connect(START_SESSION_REQUEST, true);
      readHeading(START_SESSION_RESPONSE);
      String community = readString(MAX_COMMUNITY_LENGTH);
      final Session newSession = new Session(username,
                                             socket.getLocalAddress()
                                             .getHostAddress(),
                                             0, community, trapsEnabled);

      // When the end step failed, currentSession still refers to the object callers hold, so only
      // its community and timer are replaced and their references stay valid.
      if (null == currentSession)
      {
        currentSession = newSession;
      }
      else
      {
        currentSession.community = community;
        currentSession.timer = newSession.timer;
      }
      if (log.isDebugEnabled())
      {
        log.debug("Uma session restarted, ip=" + ipAddress + ", username="
                  + username);
      }
    }
    catch (IOException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("UMA session restarting failed, ip=" + ipAddress
                  + ", username=" + username, e);
      }
      throw e;
    }
    finally
    {
      cleanup();
    }

    return currentSession;
  }

  /**
   * Forces a fresh listing by clearing sessionList, then searches it for an entry whose user
   * equals this client's username and whose IP equals the local address of the last connect; the
   * first such entry wins.
   */
  public synchronized Session getCurrentSession()
      throws IOException
  {
    if (!sessionActive)
    {
      throw new UmaException(9);
    }
    Session result = null;
    sessionList = null;
    final Iterator iter = listSessions().iterator();
    final String localIp = localAddress.getHostAddress();

    while (iter.hasNext())
    {
      final Session session = (Session) iter.next();
      if (session.getUserId().equals(username))
      {
        if (session.getIp().equals(localIp))
        {
          result = session;
          break;
        }
      }
    }

    // A found entry only updates the trap flag and timer of an existing currentSession; if none
    // matches, currentSession is returned unchanged.
    if (null != result)
    {
      if (null == currentSession)
      {
        currentSession = result;
      }
      else
      {
        currentSession.trapsEnabled = result.trapsEnabled;
        currentSession.timer = result.timer;
      }
    }
    return currentSession;
  }

  /**
   * Ends this client's own session using the local address of the last connect and the current
   * community.
   */
  public synchronized void endSession()
      throws IOException
  {
    try
    {
      endSession(this.username, null, currentSession.getCommunity());
    }
    catch (IOException e)
    {
      // try to end session for this objects username and ip, but only if no disconnect has occurred
      if (isConnected)
      {
        throw e;
      }
    }
  }

  /**
   * Ends any user's session; ip is resolved through InetAddress.getByName when given, and null
   * means this client's own local address.
   */
  public synchronized void endSession(final String user, String ip,
                                      final String community)
      throws IOException
  {
    boolean ended = false;
    InetAddress address = null;
    try
    {
      if (ip != null)
      {
        address = InetAddress.getByName(ip);
      }
      else
      {
        address = localAddress;
      }
      connect(END_SESSION_REQUEST, false);
      writeString(user, 20);
      writeIP(address);
      writeCommunityString(community);
      output.flush();
      readHeading(END_SESSION_RESPONSE);
      ended = true;
      if (log.isDebugEnabled())
      {
        log.debug("UMA session ended, ip=" + ipAddress + ", username="
                  + user + ", local ip=" + address);
      }
    }
    catch (IOException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("UMA session failed ending, ip=" + ipAddress
                  + ", username=" + user + ", local ip=" + address, e);
      }
      throw e;
    }
    finally
    {
      // Runs whether or not the request succeeded: ending this client's own user at its own local
      // address clears both flags, which stops further heartbeat work, while ending other users'
      // sessions leaves them set.
      if (user.equals(this.username) && null != address && address.equals(localAddress))
      {
        sessionActive = false;
        isConnected = false;
      }
      // Dropped so that the next listSessions no longer shows the ended session.
      sessionList = null;
      cleanup();
    }
  }

  /**
   * Returns the listed session matching all three values, or null. The IP must be in the dotted
   * text form produced by readIP, for example 10.0.0.5.
   */
  public Session getSession(String userId, String ipAddress, String community)
      throws IOException
  {
    if (!sessionActive)
    {
      throw new UmaException(9);
    }
    final List sessions = listSessions();
    Session found = null;
    for (Iterator iter = sessions.iterator(); iter.hasNext(); )
    {
      Session s = (Session) iter.next();
      if (s.userId.equals(userId) && s.ip.equals(ipAddress) && s.community.equals(community))
      {
        found = s;
        break;
      }
    }
    return found;
  }

  /**
   * Linear search of the cached or freshly fetched user list by exact id; returns null when no
   * user matches.
   */
  public User getUser(String userId)
      throws IOException, UmaException
  {
    if (!sessionActive)
    {
      throw new UmaException(9);
    }
    final List users = listUsers();
    User found = null;
    for (Iterator iter = users.iterator(); iter.hasNext(); )
    {
      User element = (User) iter.next();
      if (element.id.equals(userId))
      {
        found = element;
        break;
      }
    }
    return found;
  }

  /**
   * Builds a new map from id to User on each call; if ids repeat, the later entry overwrites the
   * earlier one.
   */
  public Map getUserMap()
      throws IOException
  {
    Map result = new HashMap();
    final List users = listUsers();
    for (Iterator iter = users.iterator(); iter.hasNext(); )
    {
      User user = (User) iter.next();
      result.put(user.getId(), user);
    }
    return result;
  }

  public synchronized List listUsers()
      throws IOException
  {
    return listUsers(1);
  }

  /**
   * retries counts attempts: with 1 the loop body runs once, and with 3 it runs up to three times.
   * A failed attempt clears the partial list and tries again, and the last failure nulls the cache
   * and rethrows. With 0 or less no request is sent and an empty list is cached and returned.
   */
  public synchronized List listUsers(int retries)
      throws IOException
  {
    if (!sessionActive)
    {
      throw new UmaException(9);
    }
    if (null == userList)
    {
      userList = new ArrayList();
      while (--retries >= 0)
      {
        try
        {
          connect(LIST_USERS_REQUEST, true);
          readHeading(LIST_USERS_RESPONSE);
          // The count is two unsigned bytes, high first; masking with 0xFF keeps bytes at or above
          // 0x80 positive, so 0x01 and 0x02 give 256 * 1 + 2 = 258 users.
          final byte highSize = readByte();
          final byte lowSize = readByte();
          final int size = 256 * (highSize & 0xFF) + (lowSize & 0xFF);

          // Each user record is a 21-byte padded id, a category byte and a trap byte where only
          // the value 1 means enabled.
          for (int i = 0; i < size; i++)
          {
            final String userid = readString(MAX_USER_NAME_LENGTH);
            final byte category = readByte();
            final boolean trapsEnabled = readByte() == 1;
            final User user = new User(userid, category, trapsEnabled);
            userList.add(user);
          }
          break;
        }
        catch (IOException e)
        {
          userList.clear();
          if (retries <= 0)
          {
            userList = null;
            if (log.isDebugEnabled())
            {
              log.debug("Unable to get userlist from NE", e);
            }
            throw e;
          }
        }
        finally
        {
          cleanup();
        }
      }
      // Scheduled after every fetch, whether it succeeded or returned an empty list, so the cache
      // lives about ten seconds unless a change clears it sooner.
      runExpireUserList(10 * 1000);
    }
    return userList;
  }

  /**
   * Wraps nullUserlist in a Runnable so that the cache is dropped from a pool thread after delay
   * milliseconds, taking this object's lock when it runs.
   */
  private void runExpireUserList(long delay)
  {
    Runnable runable = new Runnable()
    {
      public void run()
      {
        nullUserlist();
      }
    };
    tp.invokeLater(runable, delay);
  }

  private synchronized void nullUserlist()
  {
    userList = null;
  }

  /**
   * Session-list counterpart of runExpireUserList, used with a five-second delay.
   */
  private void runExpireSessionList(long delay)
  {
    Runnable runable = new Runnable()
    {
      public void run()
      {
        nullSessionlist();
      }
    };
    tp.invokeLater(runable, delay);
  }

  private synchronized void nullSessionlist()
  {
    sessionList = null;
  }

  public synchronized List listSessions()
      throws IOException
  {
    return listSessions(1);
  }

  /**
   * Same retry and caching rules as listUsers(int). Each session record is a 21-byte user id, four
   * IP bytes, a trap byte, a four-byte timer and a 7-byte community.
   */
  public synchronized List listSessions(int retries)
      throws IOException
  {
    if (!sessionActive)
    {
      throw new UmaException(9);
    }

    if (null == sessionList)
    {
      sessionList = new ArrayList();
      while (--retries >= 0)
      {
        try
        {
          connect(LIST_SESSIONS_REQUEST, true);
          readHeading(LIST_SESSIONS_RESPONSE);
          // The count bytes are read as ints from read(), which already range 0 to 255, so no mask
          // is needed.
          final int highSize = input.read();
          final int lowSize = input.read();
          final int size = highSize * 256 + lowSize;

          for (int i = 0; i < size; i++)
          {
            final String userid = readString(MAX_USER_NAME_LENGTH);
            final String ip = readIP();
            final boolean trapsEnabled = readByte() == 1;
            final long timer = readInt();
            final String community = readString(MAX_COMMUNITY_LENGTH);
            final Session session = new Session(userid, ip, timer, community, trapsEnabled);
            sessionList.add(session);
          }
          break;
        }
        catch (IOException e)
        {
          sessionList.clear();
          if (retries <= 0)
          {
            sessionList = null;
            if (log.isDebugEnabled())
            {
              log.debug("Unable to get session list from NE", e);
            }
            throw e;
          }
        }
        finally
        {
          cleanup();
        }
      }
      runExpireSessionList(5 * 1000);
    }
    return sessionList;
  }

  /**
   * Keeps the element-side session alive by sending the community after the standard header;
   * called from each heartbeat while the connection is considered up.
   */
  private synchronized void refreshSessionTimer()
      throws IOException
  {
    try
    {
      connect(REFRESH_TIMER_REQUEST, false);
      writeCommunityString(currentSession.getCommunity());
      output.flush();
      readHeading(REFRESH_TIMER_RESPONSE);
      if (log.isDebugEnabled())
      {
        log.debug("Refreshing session timer for " + ipAddress);
      }
    }
    catch (UmaException se)
    {
      // Error code 9 is the same code the session checks throw; marking the connection lost makes
      // the next heartbeat restart the session instead of refreshing it.
      if (se.getErrorCode() == 9)
      {
        isConnected = false;
        log.warn("Session for " + ipAddress + " no longer active, setting session not active: " + se.getMessage());
      }
      throw se;
    }
    catch (SocketException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Failed refreshing session timer for " + ipAddress, e);
      }
      throw e;
    }
    catch (IOException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Failed refreshing session timer for " + ipAddress, e);
      }
      throw e;
    }
    catch (EquipmentCommunicationException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Failed refreshing session timer for " + ipAddress, e);
      }
      throw e;
    }
    finally
    {
      cleanup();
    }
  }

  /**
   * Heartbeat body. It returns without rescheduling once the session is inactive. Otherwise it
   * restarts the session when the connection is marked lost, or refreshes the timer, and then
   * always schedules itself again.
   */
  public void run()
  {
    if (!sessionActive)
    {
      // No session active any more, exit thread
      return;
    }
    try
    {
      if (!isConnected)
      {
        // If session has timed out or not active yet -> restart session
        if (log.isDebugEnabled())
        {
          log.debug("UMA session restart, ip=" + ipAddress + ", username="
                    + username);
        }
        final Session s = restartSession(true);

        // Give the SNMP adapter the community of the new session
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer) locator.lookup("MBeanContainer", true);
        SnmpResource res = (SnmpResource) container.getMResource(rid);
        SnmpAdapter adapter = res.getAdapter();
        adapter.setCommunity(s.getCommunity());
        isConnected = true;

        // Wakes any threads waiting on this client's monitor once the restarted session is usable.
        synchronized (this)
        {
          notifyAll();
        }
      }
      else
      {
        refreshSessionTimer();
      }
    }
    catch (EquipmentCommunicationException e)
    {
      // Marks the connection lost so that the next run takes the restart path; other failures only
      // get logged and keep the current mode.
      isConnected = false;
      if (log.isDebugEnabled())
      {
        log.debug(e, e);
      }
    }
    catch (IOException e)
    {
      if (log.isDebugEnabled())
      {
        log.debug(e, e);
      }
    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
      {
        log.debug(e, e);
      }
    }
    finally
    {
      // invoke new heart beat
      tp.invokeLater(this, heartbeatPeriod);
    }
  }

  /**
   * One row of the element's user list, or the user just added. The category byte is labelled by
   * getCategoryLabel, so toString throws for values outside 0 to 4.
   */
  public static class User
  {
    private String id;
    private byte category;
    private boolean trapsEnabled;

    public User(String id, byte category, boolean trapsEnabled)
    {
      this.id = id;
      this.category = category;
      this.trapsEnabled = trapsEnabled;
    }

    public String toString()
    {
      return id + " (" + getCategoryLabel(category) + ")";
    }

    public byte getCategory()
    {
      return category;
    }

    public String getId()
    {
      return id;
    }

    public boolean getTrapsEnabled()
    {
      return trapsEnabled;
    }

    public void setTrapsEnabled(boolean te)
    {
      trapsEnabled = te;
    }
  }

  /**
   * Inner class so each session keeps a reference to the client that created it, reachable through
   * getUmaClient.
   */
  public class Session
  {
    String userId;
    String ip;
    /**
     * Timer value reported by the element as a four-byte unsigned field, or 0 for sessions built
     * from a start reply.
     */
    long timer;
    String community;
    boolean trapsEnabled;
    /**
     * Free-form per-session storage for callers, through getProperty and setProperty; the protocol
     * code never reads it.
     */
    Map props = new HashMap();


    public Session(String userId, String ip, long timer, String community, boolean trapsEnabled)
    {
      this.userId = userId;
      this.ip = ip;
      this.timer = timer;
      this.community = community;
      this.trapsEnabled = trapsEnabled;
    }

    public UmaClient getUmaClient()
    {
      return UmaClient.this;
    }

    public long getTimer()
    {
      return timer;
    }

    /**
     * Two sessions count as equal when their user ids match, whatever their IP or community.
     */
    public boolean equals(Object obj)
    {
      boolean result = false;
      if (obj instanceof Session)
      {
        result = this.userId.equals(((Session) obj).userId);
      }
      return result;
    }

    public String toString()
    {
      return this.userId + " - " + this.ip + " community=" + community + " timer=" + timer;
    }

    public String getIp()
    {
      return ip;
    }

    public boolean isTrapsEnabled()
    {
      return trapsEnabled;
    }

    public String getUserId()
    {
      return userId;
    }

    public String getCommunity()
    {
      return community;
    }

    /**
     * Method getProperty returns the property with the given key for the session
     *
     * @param key key for the property value
     * @return the property or null
     */
    public Object getProperty(String key)
    {
      return props.get(key);
    }

    /**
     * Method setProperty is utility for clients that want to store stuff at connection level
     *
     * @param key key for the value
     * @param val the value to store
     */
    public void setProperty(String key, Object val)
    {
      props.put(key, val);
    }
  }

  /**
   * Sends the value's bytes followed by size - length + 1 zero bytes, so a field always occupies
   * size + 1 bytes for single-byte characters: a 20-character limit yields 21 bytes. Values longer
   * than size are refused with an IOException before anything is written.
   */
  private void writeString(final String value, int size)
      throws IOException
  {
    if (value.length() > size)
    {
      throw new IOException("Value of length " + value.length()
                            + " exceeds the max size of "
                            + size);
    }
    output.write(value.getBytes());
    byte[] pad = new byte[size - value.length() + 1];
    output.write(pad);
  }

  /**
   * Writes the raw address bytes: four for an IPv4 address, sixteen for IPv6.
   */
  private void writeIP(final InetAddress ip)
      throws IOException
  {
    byte[] value = ip.getAddress();
    output.write(value);
  }

  /**
   * Community fields are 6 characters plus padding, 7 bytes on the wire.
   */
  private void writeCommunityString(final String cs)
      throws IOException
  {
    writeString(cs, MAX_COMMUNITY_LENGTH);
  }

  /**
   * Consumes exactly size + 1 bytes so that the stream stays aligned to the fixed field width,
   * then keeps the characters before the first zero byte. A community field of 7 bytes holding
   * "abc" and four zeros yields "abc".
   */
  private String readString(int size)
      throws IOException
  {
    final byte[] buf = new byte[size + 1];

    readFully(buf);
    int length = 0;

    while (length < size && buf[length] != 0)
    {
      length++;
    }
    return new String(buf, 0, length);
  }

  /**
   * Loops because read may return fewer bytes than asked; a stream end before the buffer is full
   * becomes an IOException.
   */
  private void readFully(final byte[] buf)
      throws IOException
  {
    int off = 0;
    while (off < buf.length)
    {
      final int n = input.read(buf, off, buf.length - off);
      if (n == -1)
      {
        throw new IOException("Unexpected end of stream");
      }
      off += n;
    }
  }

  /**
   * Called in the finally of every operation. A close failure is only logged, and the fields are
   * nulled regardless so the next connect starts clean.
   */
  private void cleanup()
  {
    try
    {
      if (socket != null)
      {
        socket.close();
      }
    }
    catch (IOException ioe)
    {
      log.error("Failed closing  socket", ioe);
    }
    socket = null;
    input = null;
    output = null;
  }


  /**
   * Opens the per-request connection and sends the common header: request code, padded username
   * (21 bytes) and padded password (21 bytes). flush is true only when no body follows; otherwise
   * the caller writes the body and flushes once.
   */
  private void connect(byte requestCode, boolean flush)
      throws IOException
  {
    // The cheap probe comes first, so an unreachable element fails within about two seconds with
    // EquipmentCommunicationException instead of waiting on the protocol port.
    if (!isConnectionOK())
    {
      isConnected = false;
      throw new EquipmentCommunicationException("No connection to " + ipAddress);
    }

    try
    {
      socket = new Socket(ipAddress, port);
      socket.setSoTimeout(SOCKET_TIMEOUT);
      final int bufferSize = socket.getSendBufferSize();
      input = new BufferedInputStream(socket.getInputStream());
      output = new BufferedOutputStream(socket.getOutputStream(),
                                        OUTPUT_STREAM_BFR_SIZE);
      output.write(requestCode);
      writeString(username, MAX_USER_NAME_LENGTH);
      writeString(password, MAX_PASSWORD_LENGTH);
      if (flush)
      {
        output.flush();
      }
      // Recorded after the header is written; end-session requests and session matching rely on
      // this address.
      localAddress = socket.getLocalAddress();
      isConnected = true;
    }
    catch (SocketException e)
    {
      // Only socket-level failures mark the connection lost; other IOExceptions pass through
      // without changing the flag.
      isConnected = false;
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
  }

  /**
   * Same connection setup without any header bytes, for requests such as the new password change
   * that write their own layout.
   */
  private void connect(byte requestCode)
      throws IOException
  {
    if (!isConnectionOK())
    {
      isConnected = false;
      throw new EquipmentCommunicationException("No connection to " + ipAddress);
    }

    try
    {
      socket = new Socket(ipAddress, port);
      socket.setSoTimeout(SOCKET_TIMEOUT);
      input = new BufferedInputStream(socket.getInputStream());
      output = new BufferedOutputStream(socket.getOutputStream(), OUTPUT_STREAM_BFR_SIZE);
      localAddress = socket.getLocalAddress();
      isConnected = true;
    }
    catch (SocketException e)
    {
      isConnected = false;
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
  }

  /*
   * Quick reachability check: opens and closes a plain socket to the
   * connection check port before the Uma socket is used.
   */
  private boolean isConnectionOK()
  {
    // Any I/O failure, including the two-second connect timeout, counts as unreachable and is not
    // propagated.
    boolean connected = false;
    try
    {
      Socket test_socket = new Socket();
      SocketAddress endpoint = new InetSocketAddress(ipAddress, conn_port);
      test_socket.connect(endpoint, 2 * 1000);
      test_socket.close();
      connected = true;
    }
    catch (SocketException e)
    {
      connected = false;
    }
    catch (IOException e)
    {
      connected = false;
    }
    return connected;
  }

  private void readHeading(byte expectedResponse)
      throws IOException
  {
    readHeading(expectedResponse, null);
  }

  /**
   * Every reply starts with a response code byte and an error byte. A wrong code becomes an
   * IOException naming both codes, and a non-zero error byte becomes an UmaException carrying it,
   * with activity as its message when given.
   */
  private void readHeading(byte expectedResponse, String activity)
      throws IOException
  {
    final byte responseCode = readByte();
    if (expectedResponse != responseCode)
    {
      throwResponseCodeMismatch(expectedResponse, responseCode);
    }
    final byte errorCode = readByte();
    if (errorCode != 0)
    {
      if (null == activity)
      {
        throw new UmaException(errorCode);
      }
      else
      {
        throw new UmaException(errorCode, activity);
      }
    }
  }

  private void throwResponseCodeMismatch(byte expectedResponse,
                                                byte actualResponse)
      throws IOException
  {
    // Integer.toHexString widens the byte first, so an expected 0xCC appears as ffffffcc in the
    // message.
    throw new IOException(
        new StringBuilder()
        .append("Expected response code 0x")
        .append(Integer.toHexString(expectedResponse))
        .append(" (")
        .append(UmaException.toString(expectedResponse))
        .append("),\n")
        .append("does not match actual response code 0x")
        .append(Integer.toHexString(actualResponse))
        .append(" (")
        .append(UmaException.toString(actualResponse))
        .append(")")
        .toString()
      );
  }

  /**
   * Converts the end-of-stream marker -1 into an exception, so callers always get a real byte,
   * which may be negative once cast.
   */
  private byte readByte()
      throws IOException
  {
    final int value = input.read();
    if (value == -1)
    {
      throw new IOException("Unexpected end of stream");
    }
    return (byte) value;
  }

  /**
   * Maps the five category constants to labels; any other value throws IllegalArgumentException.
   */
  private static String getCategoryLabel(int category)
  {
    switch (category)
    {
      case NO_CATEGORY:
        return "NO CATEGORY";
      case ADMINISTRATOR:
        return "ADMINISTRATOR";
      case OPERATOR:
        return "OPERATOR";
      case MAINTAINER:
        return "MAINTAINER";
      case OBSERVER:
        return "OBSERVER";
      default:
        throw new IllegalArgumentException("Unknown category " + category);
    }
  }

  /**
   * Big-endian four-byte integer: bytes 00 00 01 2C give 256 + 44 = 300.
   */
  private long readInt()
      throws IOException
  {
    final byte[] bytes = new byte[4];

    readFully(bytes);
    final long result = (0xFF & bytes[0]) << 24 | (0xFF & bytes[1]) << 16 |
                        (0xFF & bytes[2]) << 8 | 0xFF & bytes[3];
    return result;
  }

  /**
   * Reads four bytes as an IPv4 address and returns its dotted text form, for example 0A 00 00 05
   * gives 10.0.0.5.
   */
  private String readIP()
      throws IOException
  {
    byte[] bytes = new byte[4];

    readFully(bytes);
    final InetAddress addr = InetAddress.getByAddress(bytes);
    return addr.getHostAddress();
  }


  /**
   *
   * @param ipAddress
   * @return true if an Uma client is registered for given ip
   */
  public static boolean isClientOf(String ipAddress)
  {
    return clients.containsKey(ipAddress);
  }

  /**
   * Returns a UmaClient
   *
   * @param ipAddress
   *            ipaddress for NE on which client is registered
   * @throws CommunicationException if client not found
   */
  public static UmaClient getClient(String ipAddress)
  {
    // Unregistered addresses raise CommunicationException rather than returning null.
    if (clients.containsKey(ipAddress))
    {
      return (UmaClient) clients.get(ipAddress);
    }
    else
    {
      throw new CommunicationException(
              "No UmaClient registered for ip address " + ipAddress);
    }
  }

  /**
   * @param ipAddress
   *            ipaddress for NE on which client is registered
   * @return newly created client or an already registered client with same ip
   */
  public static UmaClient createClient(String ipAddress, String username, String password)
  {
    // A new client is not put into the table here; it is added only through addQualifiedClient, so
    // two calls before registration produce two separate clients.
    if (clients.containsKey(ipAddress))
    {
      return getClient(ipAddress);
    }
    else
    {
      return new UmaClient(ipAddress, username, password);
    }
  }

  /**
   * Add a UmaClient to the table of qualifed clients. Qualified means that the
   * client has successfully established a session to the NE.
   *
   * @param client
   *            The UmaClient object to add.
   * @param ipAddress
   *            ipaddress for NE on which client will be registered
   */
  public static void addQualifiedClient(UmaClient client, String ipAddress)
  {
    // The first client registered for an address stays; later ones, or null arguments, are ignored
    // without error.
    if (null != client && null != ipAddress && !clients.containsKey(ipAddress))
    {
      clients.put(ipAddress, client);
    }
  }

  /**
   * Remove a UmaClient from the table of clients.
   *
   * @param ipAddress
   *            ipaddress for NE on which client is registered
   */
  public static void removeClient(String ipAddress)
  {
    clients.remove(ipAddress);
  }

  public String getIpAddress()
  {
    return ipAddress;
  }

  /**
   * @return the username
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * @return the password
   */
  public String getPassword()
  {
    return password;
  }
}
