package org.snmp4j.agent.agentx.subagent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.PDU;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.MOContextScope;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.RequestHandler;
import org.snmp4j.agent.agentx.AgentX;
import org.snmp4j.agent.agentx.AgentXPeer;
import org.snmp4j.agent.agentx.AgentXSession;
import org.snmp4j.agent.mo.snmp.SysUpTime;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.TransportListener;
import org.snmp4j.transport.TransportStateEvent;
import org.snmp4j.transport.TransportStateListener;
import org.snmp4j.util.ThreadPool;
import org.snmp4j.util.WorkerTask;

/*
 * Stand-in for snmp4j-agentx (see org.snmp4j.agent.agentx.AgentX): an AgentX subagent over TCP.
 * It opens sessions with the master, registers the regions of its MO servers' objects, answers
 * the master's Get-PDUs through requestHandlerGet on its thread pool, and sends Notify and
 * Close. PDUs go out in network byte order, as RFC 2741 lays them out.
 */
public class AgentXSubagent implements TransportListener {

  private static final byte OPEN = 1, CLOSE = 2, REGISTER = 3, GET = 5, NOTIFY = 12, RESPONSE = 18;
  private static final byte NON_DEFAULT_CONTEXT = 0x08;
  /** How long a request waits for the master's Response, in ms. */
  private static final long TIMEOUT = 5000;
  /** The status returned when no Response came within TIMEOUT. */
  private static final int NO_RESPONSE = -1;
  private static final int NOT_OPEN = 257;
  private static final OID SNMP_TRAP_OID = new OID("1.3.6.1.6.3.1.1.4.1.0");

  protected RequestHandler requestHandlerGet;
  private final AgentX agentX;
  private final OID subagentID;
  private final OctetString subagentDescr;
  private final List<MOServer> moServers = new CopyOnWriteArrayList<MOServer>();
  private final List<AgentXSession> sessions = new CopyOnWriteArrayList<AgentXSession>();
  private final AtomicInteger packetID = new AtomicInteger();
  private ThreadPool threadPool;

  public AgentXSubagent(AgentX agentX, OID subagentID, OctetString subagentDescr) {
    this.agentX = agentX;
    this.subagentID = subagentID;
    this.subagentDescr = subagentDescr;
    agentX.getMessageDispatcher().setCommandListener(this);
  }

  public void setThreadPool(ThreadPool threadPool) {
    this.threadPool = threadPool;
  }

  public void addMOServer(MOServer server) {
    moServers.add(server);
  }

  public AgentXSession firstSession() {
    for (AgentXSession session : sessions) {
      if (!session.isClosed()) {
        return session;
      }
    }
    return null;
  }

  /**
   * Opens a TCP connection from local (unspecified: any) to the master and an AgentX session on
   * it. Returns 0 when the master accepted, its error otherwise, or -1 when it did not answer.
   */
  public int connect(Address master, Address local, final AgentXSession session)
      throws IOException {
    TcpAddress tcpLocal = (TcpAddress) local;
    final DefaultTcpTransportMapping transport = (tcpLocal.getInetAddress() == null)
        ? new DefaultTcpTransportMapping() : new DefaultTcpTransportMapping(tcpLocal);
    transport.setServerEnabled(false);
    transport.setConnectionTimeout(0);
    transport.setMessageLengthDecoder(agentX);
    transport.addTransportListener(agentX.getMessageDispatcher());
    transport.addTransportStateListener(new TransportStateListener() {
      public void connectionStateChanged(TransportStateEvent change) {
        if (change.getNewState() == TransportStateEvent.STATE_DISCONNECTED_REMOTELY) {
          session.setClosed(true);
        }
      }
    });
    int status = NO_RESPONSE;
    try {
      transport.listen();
      ByteBuffer open = pdu(OPEN, 0, 0, 0).putInt(0);
      encodeOID(open, subagentID);
      encodeOctets(open, subagentDescr.getValue());
      ByteBuffer response = agentX.getMessageDispatcher().send(transport, master, bytes(open),
                                                               TIMEOUT);
      status = status(response);
      if (status == 0) {
        session.setSessionID(response.getInt(4));
        session.setPeer(new AgentXPeer(transport, master));
        session.setClosed(false);
        sessions.remove(session);
        sessions.add(session);
      }
    } finally {
      if (status != 0) {
        transport.close();
      }
    }
    return status;
  }

  /**
   * Registers the region of each ManagedObject of the MO servers in context (empty: the
   * default) and tells callback the master's answer, with the context the MO is registered
   * under in its server. On a session that is not open, each answer is 257 (notOpen). Stops
   * when a callback has closed the session.
   * sysUpTime is not used: a Register-PDU carries no uptime.
   */
  public void registerRegions(AgentXSession session, OctetString context, SysUpTime sysUpTime,
                              RegistrationCallback callback) {
    List<Map.Entry> registrations = new ArrayList<Map.Entry>();
    for (MOServer server : moServers) {
      for (Iterator it = server.iterator(); it.hasNext();) {
        registrations.add((Map.Entry) it.next());
      }
    }
    boolean open = sessions.contains(session);
    for (Map.Entry registration : registrations) {
      if (open && !sessions.contains(session)) {
        return;
      }
      OctetString moContext = (registration.getKey() instanceof MOContextScope)
          ? ((MOContextScope) registration.getKey()).getContext() : null;
      if (!context.equals((moContext == null) ? new OctetString() : moContext)) {
        continue;
      }
      ManagedObject mo = (ManagedObject) registration.getValue();
      int status = NOT_OPEN;
      if (!session.isClosed()) {
        // timeout 0 (the master's default), priority 127, no range
        ByteBuffer register = withContext(REGISTER, session, context).putInt(0x007f0000);
        encodeOID(register, mo.getScope().getLowerBound());
        status = request(session, register);
      }
      callback.registrationEvent(moContext, mo, status);
    }
  }

  /** Sends snmpTrapOID.0 = trapOid and vbs in a Notify-PDU on the first open session. */
  public int notify(OctetString context, OID trapOid, VariableBinding[] vbs) {
    AgentXSession session = firstSession();
    if (session == null) {
      return NOT_OPEN;
    }
    ByteBuffer notify = withContext(NOTIFY, session, context);
    encodeVariableBinding(notify, new VariableBinding(SNMP_TRAP_OID, trapOid));
    for (VariableBinding vb : vbs) {
      encodeVariableBinding(notify, vb);
    }
    return request(session, notify);
  }

  /** Sends a Close-PDU with reason and closes the session's connection. */
  public int close(AgentXSession session, byte reason) throws IOException {
    if (session.isClosed()) {
      return NOT_OPEN;
    }
    int status = request(session, pdu(CLOSE, 0, session.getSessionID(), 0).putInt(reason << 24));
    session.setClosed(true);
    sessions.remove(session);
    session.getPeer().getTransport().close();
    return status;
  }

  /** Takes a PDU from the master other than a Response and answers it on the thread pool. */
  public void processMessage(final TransportMapping transport, final Address peer,
                             final ByteBuffer message) {
    if (message.get(1) == CLOSE) {
      return;
    }
    threadPool.execute(new WorkerTask() {
      public void run() {
        try {
          transport.sendMessage(peer, bytes(answer(message)));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      public void terminate() {
      }
      public void join() {
      }
      public void interrupt() {
      }
    });
  }

  private ByteBuffer answer(ByteBuffer request) {
    int type = request.get(1);
    ByteBuffer response = pdu(RESPONSE, 0, request.getInt(4), request.getInt(8));
    response.putInt(12, request.getInt(12)).putInt(0);
    request.position(20);
    OctetString context = ((request.get(2) & NON_DEFAULT_CONTEXT) != 0)
        ? new OctetString(decodeOctets(request)) : new OctetString();
    if (type != GET || !requestHandlerGet.isSupported(GET)) {
      return response.putShort((short) PDU.genErr).putShort((short) 0);
    }
    PDU pdu = new PDU();
    while (request.hasRemaining()) {
      pdu.add(new VariableBinding(decodeOID(request)));
      decodeOID(request);
    }
    AgentXRequest agentXRequest = new AgentXRequest(context, pdu);
    requestHandlerGet.processPdu(agentXRequest, moServers.get(0));
    response.putShort((short) agentXRequest.getErrorStatus());
    response.putShort((short) agentXRequest.getErrorIndex());
    for (VariableBinding vb : agentXRequest.getResponsePDU().toArray()) {
      encodeVariableBinding(response, vb);
    }
    return response;
  }

  private int request(AgentXSession session, ByteBuffer pdu) {
    try {
      AgentXPeer peer = session.getPeer();
      return status(agentX.getMessageDispatcher().send(peer.getTransport(), peer.getAddress(),
                                                       bytes(pdu), TIMEOUT));
    } catch (IOException e) {
      e.printStackTrace();
      return NO_RESPONSE;
    }
  }

  private static int status(ByteBuffer response) {
    return (response == null) ? NO_RESPONSE : (response.getShort(24) & 0xffff);
  }

  private ByteBuffer withContext(byte type, AgentXSession session, OctetString context) {
    boolean nonDefault = (context != null) && (context.length() > 0);
    ByteBuffer pdu = pdu(type, nonDefault ? NON_DEFAULT_CONTEXT : 0, session.getSessionID(), 0);
    if (nonDefault) {
      encodeOctets(pdu, context.getValue());
    }
    return pdu;
  }

  /** A PDU with its header, in network byte order; bytes() fills in the payload length. */
  private ByteBuffer pdu(byte type, int flags, int sessionID, int transactionID) {
    return ByteBuffer.allocate(65536).put((byte) 1).put(type).put((byte) (flags | 0x10))
        .put((byte) 0).putInt(sessionID).putInt(transactionID)
        .putInt(packetID.incrementAndGet()).putInt(0);
  }

  private static byte[] bytes(ByteBuffer pdu) {
    pdu.putInt(16, pdu.position() - 20);
    byte[] message = new byte[pdu.position()];
    System.arraycopy(pdu.array(), 0, message, 0, message.length);
    return message;
  }

  private static void encodeOID(ByteBuffer buf, OID oid) {
    buf.put((byte) oid.size()).put((byte) 0).putShort((short) 0);
    for (int i = 0; i < oid.size(); i++) {
      buf.putInt(oid.get(i));
    }
  }

  private static OID decodeOID(ByteBuffer buf) {
    int size = buf.get() & 0xff;
    int prefix = buf.get() & 0xff;
    buf.getShort();
    OID oid = (prefix == 0) ? new OID() : new OID(new int[] { 1, 3, 6, 1, prefix });
    for (int i = 0; i < size; i++) {
      oid.append(buf.getInt());
    }
    return oid;
  }

  private static void encodeOctets(ByteBuffer buf, byte[] value) {
    buf.putInt(value.length).put(value);
    while (buf.position() % 4 != 0) {
      buf.put((byte) 0);
    }
  }

  private static byte[] decodeOctets(ByteBuffer buf) {
    byte[] value = new byte[buf.getInt()];
    buf.get(value);
    buf.position((buf.position() + 3) & ~3);
    return value;
  }

  /** Value types and their codes as in RFC 2741 5.4, which are snmp4j's syntax codes. */
  private static void encodeVariableBinding(ByteBuffer buf, VariableBinding vb) {
    Variable value = vb.getVariable();
    buf.putShort((short) value.getSyntax()).putShort((short) 0);
    encodeOID(buf, vb.getOid());
    switch (value.getSyntax()) {
      case 2: case 65: case 66: case 67:
        buf.putInt((int) value.toLong());
        break;
      case 70:
        buf.putLong(value.toLong());
        break;
      case 4: case 68:
        encodeOctets(buf, ((OctetString) value).getValue());
        break;
      case 64:
        encodeOctets(buf, ((IpAddress) value).getInetAddress().getAddress());
        break;
      case 6:
        encodeOID(buf, (OID) value);
        break;
      default:
    }
  }
}
