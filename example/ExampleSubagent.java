import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.agent.example.Snmp4jDemoMib;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.VariableBinding;

import cn.ac.cyvotra.get.subagentx.client.AgentxManage;
import cn.ac.cyvotra.get.subagentx.client.ExtendGetRequestHandler;

/**
 * An example subagent: answers GET for each OID=value pair of its arguments with the value, and
 * sends them once in a trap. Settings: -Dmaster, -Dlocal (TCP addresses), -DtrapOid.
 */
public class ExampleSubagent extends ExtendGetRequestHandler {

  private final Map<OID, VariableBinding> values = new HashMap<OID, VariableBinding>();

  /**
   * Returns null for any OID that was not given as an argument.
   */
  protected VariableBinding dealWithOid(OID queryOID) {
    return values.get(queryOID);
  }

  public static void main(String[] args) throws Exception {
    ExampleSubagent handler = new ExampleSubagent();
    for (String pair : args) {
      // Splits at the first '=': "1.3.6.1.4.1.1.0=a=b" gives OID 1.3.6.1.4.1.1.0 and value "a=b".
      // An argument without '=' makes indexOf return -1, and substring(0, -1) throws.
      OID oid = new OID(pair.substring(0, pair.indexOf('=')));
      handler.values.put(oid, new VariableBinding(oid, new OctetString(pair.substring(pair.indexOf('=') + 1))));
    }
    AgentxManage manage = new AgentxManage(
        new TcpAddress(System.getProperty("master", "127.0.0.1/7705")),
        new TcpAddress(System.getProperty("local", "127.0.0.1/0")), handler);
    manage.addMibs(Arrays.asList(Snmp4jDemoMib.class.getName(),
                                 "org.snmp4j.agent.mo.snmp4j.Snmp4jLogMib"));
    Thread agent = new Thread(manage);
    agent.start();
    // The trap goes out only after run() has returned on the agent thread.
    agent.join();
    manage.sendTrap(new OID(System.getProperty("trapOid", Snmp4jDemoMib.oidSnmp4jDemoEvent.toString())),
                    handler.values.values().toArray(new VariableBinding[0]));
  }
}
