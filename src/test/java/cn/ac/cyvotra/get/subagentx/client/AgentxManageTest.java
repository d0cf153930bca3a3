/*
 * Runs the subagent library against a live snmpd child process, which acts as AgentX master on TCP
 * 7705 and answers SNMP on UDP 1161. One shared manager Snmp on UDP 1162 sends the GETs and
 * receives the traps. Each test builds its own AgentxManage whose Handler puts a tag into every
 * answer, so a reply shows which subagent served it. snmpd and snmp are static and shared by every
 * test, and the restart test replaces snmpd with a new process.
 */
package cn.ac.cyvotra.get.subagentx.client;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.agent.DefaultMOContextScope;
import org.snmp4j.agent.DefaultMOQuery;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.agentx.subagent.test.AgentppTestMib;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.DefaultMOTableRow;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The library's jobs against a real snmpd started from example/snmpd.conf. */
public class AgentxManageTest {
  static final String SCALAR = "1.3.6.1.4.1.4976.10.1.1.20.1.1.0";
  static final String LOG_SCALAR = "1.3.6.1.4.1.4976.10.1.1.1.1.1.1.0";
  static final String CELL = "1.3.6.1.4.1.4976.10.1.1.20.1.2.1.3.1";
  static final String THROWS = "1.3.6.1.4.1.4976.10.1.1.20.1.2.1.4.1";
  /**
   * Replaced by startSnmpd, so stopMaster destroys whichever process was started last.
   */
  static Process snmpd;
  static Snmp snmp;

  /** Answers "tag:oid"; null for CELL; throws for THROWS. */
  static class Handler extends ExtendGetRequestHandler {
    final String tag;
    Handler(String tag) {
      this.tag = tag;
    }
    protected VariableBinding dealWithOid(OID oid) {
      // Checked before CELL; answersGetThroughTheMaster expects this exception to come back as a
      // genErr error status.
      if (oid.equals(new OID(THROWS))) {
        throw new IllegalStateException("fails");
      }
      // The null for CELL is expected to reach the manager as noSuchObject.
      return oid.equals(new OID(CELL)) ? null : new VariableBinding(oid, new OctetString(tag + ":" + oid));
    }
  }

  @BeforeClass
  public static void startMaster() throws Exception {
    // One socket both sends the GETs and receives traps; listen() must run before any response or
    // trap can be read.
    snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/1162")));
    snmp.listen();
    startSnmpd();
  }

  @AfterClass
  public static void stopMaster() throws Exception {
    snmpd.destroy();
    snmp.close();
  }

  static void startSnmpd() throws Exception {
    // -f keeps snmpd in the foreground so this Process tracks it, -C skips the default config
    // files, -c reads only example/snmpd.conf, and -Lo logs to stdout, which goes with stderr into
    // target/snmpd.log.
    snmpd = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c", "example/snmpd.conf")
        .redirectErrorStream(true).redirectOutput(new File("target/snmpd.log")).start();
    // Polls port 7705 up to 100 times, 100 ms apart, about 10 s in all; the sleep runs only after
    // a failed try. If all tries fail it returns without error, and the tests fail later.
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      // A successful connect proves the master listens; try-with-resources closes the probe socket
      // at once.
      try (Socket s = new Socket("127.0.0.1", 7705)) {
        return;
      } catch (Exception e) {
        // not listening yet
      }
    }
  }

  static AgentxManage manage(String tag) {
    AgentxManage manage = new AgentxManage(new TcpAddress("127.0.0.1/7705"),
                                           new TcpAddress("127.0.0.1/0"), new Handler(tag));
    // registersEachLoadableMibClass expects both loadable classes to be registered, so the
    // unloadable "no.such.Mib" must not stop the others.
    manage.addMibs(Arrays.asList("org.snmp4j.agent.example.Snmp4jDemoMib",
                                 "org.snmp4j.agent.mo.snmp4j.Snmp4jLogMib", "no.such.Mib"));
    return manage;
  }

  static AgentxManage started(String tag) {
    AgentxManage manage = manage(tag);
    // run() executes on the calling thread, and the test expects it to return with a session
    // already open.
    manage.run();
    assertNotNull(manage.getSubagent().firstSession());
    return manage;
  }

  static void close(AgentxManage manage) throws Exception {
    manage.getSubagent().close(manage.getSession(), (byte) 5);
  }

  static ManagedObject lookup(AgentxManage manage, String oid) {
    OID o = new OID(oid);
    // A scope from o to o, both bounds inclusive, in no context; the tests expect null once no
    // registered object covers o.
    return manage.getMoServer().lookup(new DefaultMOQuery(new DefaultMOContextScope(null, o, true, o, true)));
  }

  static PDU get(String... oids) throws Exception {
    PDU pdu = new PDU();
    for (String oid : oids) {
      pdu.add(new VariableBinding(new OID(oid)));
    }
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/1161"), new OctetString("public"));
    target.setVersion(SnmpConstants.version2c);
    target.setTimeout(3000);
    // On a 3 s timeout getResponse() is null, so the callers' get(0) throws and the test fails.
    return snmp.get(pdu, target).getResponse();
  }

  static Variable getUntil(String oid, String expected) throws Exception {
    Variable value = null;
    // Up to 40 tries, 500 ms apart, so about 20 s; value starts null, so at least one GET is
    // always sent. Returning the last value lets assertEquals show what came instead.
    for (int i = 0; i < 40 && !new OctetString(expected).equals(value); i++, Thread.sleep(500)) {
      value = get(oid).get(0).getVariable();
    }
    return value;
  }

  @Test
  public void registersEachLoadableMibClass() {
    AgentxManage manage = manage("register");
    // A null list and an empty list must both leave the two MIB classes already added in place.
    manage.addMibs(null);
    manage.addMibs(Arrays.<String>asList());
    // Registers into the local MO server only; no run() means no master connection.
    manage.register();
    assertNotNull(lookup(manage, SCALAR));
    assertNotNull(lookup(manage, LOG_SCALAR));
  }

  @Test
  public void answersGetThroughTheMaster() throws Exception {
    AgentxManage manage = started("get");
    PDU response = get(SCALAR, LOG_SCALAR);
    assertEquals(new OctetString("get:" + SCALAR), response.get(0).getVariable());
    assertEquals(new OctetString("get:" + LOG_SCALAR), response.get(1).getVariable());
    assertEquals(Null.noSuchObject, get(CELL).get(0).getVariable());
    assertEquals(PDU.genErr, get(THROWS).getErrorStatus());
    close(manage);
  }

  @Test
  public void sendsTrapThroughTheMaster() throws Exception {
    // Capacity 1 and offer() keep only the first PDU. The responder is never removed, so it stays
    // on the shared snmp for later tests.
    final BlockingQueue<PDU> traps = new ArrayBlockingQueue<PDU>(1);
    snmp.addCommandResponder(new CommandResponder() {
      public void processPdu(CommandResponderEvent event) {
        traps.offer(event.getPDU());
      }
    });
    // Never run here, so the test expects sendTrap to work without a prior run().
    AgentxManage manage = manage("trap");
    VariableBinding[] vbs = { new VariableBinding(new OID(SCALAR), new OctetString("a")),
                              new VariableBinding(new OID(LOG_SCALAR), new Integer32(7)) };
    manage.sendTrap(new OID("1.3.6.1.4.1.4976.10.1.1.20.2.0.1"), vbs);
    PDU trap = traps.poll(10, TimeUnit.SECONDS);
    // An SNMPv2 trap carries sysUpTime.0 first and snmpTrapOID.0 second, so the given bindings
    // start at index 2.
    assertEquals(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.4976.10.1.1.20.2.0.1")), trap.get(1));
    assertEquals(vbs[0], trap.get(2));
    assertEquals(vbs[1], trap.get(3));
    close(manage);
  }

  @Test
  public void registersAgainAfterTheMasterRestarts() throws Exception {
    AgentxManage manage = started("restart");
    snmpd.destroy();
    // waitFor makes sure the old process is gone before a new one binds 7705.
    snmpd.waitFor();
    startSnmpd();
    // Polls because the subagent must notice the lost connection and register again after an
    // unknown delay.
    assertEquals(new OctetString("restart:" + SCALAR), getUntil(SCALAR, "restart:" + SCALAR));
    close(manage);
  }

  @Test
  public void retriesDuplicateRegistrationAndDropsRefusedObjects() throws Exception {
    AgentxManage first = started("first");
    AgentxManage second = manage("second");
    Thread secondRun = new Thread(second);
    secondRun.start();
    // refused, it runs again on a new thread: no run nests in this one while first holds
    secondRun.join(7000);
    // Expects the second subagent's thread to end within 7 s although its registrations were
    // refused.
    assertFalse(secondRun.isAlive());
    close(first);
    // the refused object (the first registered) is built again by the rerun
    assertEquals(new OctetString("second:" + LOG_SCALAR), getUntil(LOG_SCALAR, "second:" + LOG_SCALAR));
    assertEquals(new OctetString("second:" + SCALAR), getUntil(SCALAR, "second:" + SCALAR));
    close(second);

    ManagedObject refused = lookup(second, SCALAR);
    // A non-zero status for a plain object is expected to remove it from the subagent's own MO
    // server.
    second.registrationEvent(null, refused, 267);
    assertNull(lookup(second, SCALAR));
  }

  @Test
  public void keepsObjectsWhenTheMasterCannotBeReached() {
    // a connect to the broadcast address fails at once with an IOException
    AgentxManage manage = new AgentxManage(new TcpAddress("255.255.255.255/7705"),
                                           new TcpAddress("127.0.0.1/0"), new Handler("unreachable"));
    manage.addMibs(Arrays.asList("org.snmp4j.agent.mo.snmp4j.Snmp4jLogMib"));
    manage.run();
    assertNull(manage.getSubagent().firstSession());
    assertNotNull(lookup(manage, LOG_SCALAR));
  }

  @Test
  public void reallocatesOnlySparseTableIndexes() {
    AgentxManage manage = manage("sparse");
    for (OID oid : new OID[] { AgentppTestMib.oidAgentppTestSparseEntry, new OID("1.3.6.1.4.1.4976.99.1") }) {
      DefaultMOTable table = new DefaultMOTable(oid, new MOTableIndex(new MOTableSubIndex[] {
          new MOTableSubIndex(4) }), new MOColumn[] { new MOColumn(1, 2) });
      MOTableRow row = new DefaultMOTableRow(new OctetString("3").toSubIndex(false), new Variable[] { new Integer32(1) });
      table.addRow(row);
      boolean sparse = oid.equals(AgentppTestMib.oidAgentppTestSparseEntry);
      // With index allocation and status 259, true (register again) is expected only for the
      // sparse table's OID.
      assertEquals(sparse, manage.tableRegistrationEvent(null, table, row, true, 259, 0));
      // For the sparse table the row is expected under "[sessionID]3": with session ID 12 that is
      // sub-index 5.91.49.50.93.51.
      OID index = new OctetString(sparse ? "[" + manage.getSession().getSessionID() + "]3" : "3").toSubIndex(false);
      // assertSame checks that the same row object was moved to the new index, not copied.
      assertSame(row, table.getModel().getRow(index));
    }
  }

  @Test
  public void unregistersOnlyFailedManagedObjects() {
    AgentxManage manage = manage("unregister");
    manage.register();
    ManagedObject failed = lookup(manage, SCALAR);
    // Entries that are not ManagedObjects, such as the String here, must be skipped; only the
    // listed object leaves the MO server.
    manage.unregisterFailed(Arrays.asList(failed, "not a managed object"));
    assertNull(lookup(manage, SCALAR));
    assertNotNull(lookup(manage, LOG_SCALAR));
  }

  @Test
  public void closesTheSessionOnShutdown() throws Exception {
    AgentxManage manage = started("shutdown");
    // Running the inner AgentShutdown directly should close the session, after which the master no
    // longer knows SCALAR.
    manage.new AgentShutdown().run();
    assertNull(manage.getSubagent().firstSession());
    assertEquals(Null.noSuchObject, get(SCALAR).get(0).getVariable());
  }
}
