package org.snmp4j.agent.agentx.subagent;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.agent.agentx.AgentXResponsePDU;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.request.SnmpRequest;
import org.snmp4j.smi.OctetString;

/*
 * Stand-in for snmp4j-agentx (see org.snmp4j.agent.agentx.AgentX): a Get-PDU from the master as
 * a snmp4j-agent request in the PDU's context, one sub-request per search range, and the
 * Response-PDU its handler fills.
 */
public class AgentXRequest extends SnmpRequest {

  private final AgentXResponsePDU responsePDU = new AgentXResponsePDU();

  AgentXRequest(OctetString context, PDU pdu) {
    super(new CommandResponderEvent(new MessageDispatcherImpl(), null, null, 0, 0, null, 0,
                                    null, pdu, 0, null),
          new CoexistenceInfo(context, context, context));
  }

  public AgentXResponsePDU getResponsePDU() {
    return responsePDU;
  }
}
