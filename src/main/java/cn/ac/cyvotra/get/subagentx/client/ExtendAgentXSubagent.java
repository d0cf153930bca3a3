/*
 * Subclass of AgentXSubagent whose constructor sets the inherited requestHandlerGet field to the
 * caller's ExtendGetRequestHandler, so GET requests go through that handler.
 */
package cn.ac.cyvotra.get.subagentx.client;

import org.snmp4j.agent.agentx.AgentX;
import org.snmp4j.agent.agentx.subagent.AgentXSubagent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class ExtendAgentXSubagent extends AgentXSubagent {
	public ExtendAgentXSubagent(AgentX agentX, OID subagentID,
			OctetString subagentDescr, ExtendGetRequestHandler defaultGetRequestHandler) {
		super(agentX, subagentID, subagentDescr);
		this.requestHandlerGet = defaultGetRequestHandler;
	}
}
