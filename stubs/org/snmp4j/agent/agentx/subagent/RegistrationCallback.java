package org.snmp4j.agent.agentx.subagent;

import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OctetString;

/*
 * Stand-in for snmp4j-agentx (see org.snmp4j.agent.agentx.AgentX): told the master's answer to
 * each registration of a region; status 0 is success, else the AgentX error.
 */
public interface RegistrationCallback {

  void registrationEvent(OctetString context, ManagedObject mo, int status);

  /** Returns true when the row was changed and its registration should be tried again. */
  boolean tableRegistrationEvent(OctetString context, MOTable mo, MOTableRow row,
                                 boolean indexAllocation, int status, int retryCount);

  void unregistrationEvent(OctetString context, ManagedObject mo, int status);

  void tableUnregistrationEvent(OctetString context, MOTable mo, MOTableRow row,
                                boolean indexAllocation, int status);
}
