package org.snmp4j.agent.agentx;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportListener;

/*
 * Stand-in for snmp4j-agentx (see AgentX): takes the AgentX messages a transport reads, hands
 * each Response to the request that waits for it and every other PDU to the command listener.
 */
public interface AgentXMessageDispatcher extends TransportListener {

  /** Sends an encoded PDU and waits up to timeout ms for its Response; null when none came. */
  ByteBuffer send(TransportMapping transport, Address peer, byte[] message, long timeout)
      throws IOException;

  void setCommandListener(TransportListener listener);
}
