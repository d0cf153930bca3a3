package org.snmp4j.agent.agentx.subagent.test;

import org.snmp4j.smi.OID;

/*
 * Stand-in for snmp4j-agentx's test MIB (see org.snmp4j.agent.agentx.AgentX): only the OID of
 * its sparse table's entry, which callers compare a table's OID with. The value is this
 * stand-in's own.
 */
public class AgentppTestMib {

  public static final OID oidAgentppTestSparseEntry = new OID("1.3.6.1.4.1.4976.10.1.1.99.3.1");
}
