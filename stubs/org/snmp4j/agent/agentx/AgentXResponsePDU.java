package org.snmp4j.agent.agentx;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

/*
 * Stand-in for snmp4j-agentx (see AgentX): the variable bindings a subagent sends back in an
 * AgentX Response-PDU.
 */
public class AgentXResponsePDU extends PDU {

  public void setVariableBindings(VariableBinding[] vbs) {
    variableBindings.clear();
    addAll(vbs);
  }
}
