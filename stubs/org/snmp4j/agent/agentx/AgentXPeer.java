package org.snmp4j.agent.agentx;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;

/*
 * Stand-in for snmp4j-agentx (see AgentX): the master of a session, its address and the
 * transport that reaches it.
 */
public class AgentXPeer {

  private final TransportMapping transport;
  private final Address address;

  public AgentXPeer(TransportMapping transport, Address address) {
    this.transport = transport;
    this.address = address;
  }

  public TransportMapping getTransport() {
    return transport;
  }

  public Address getAddress() {
    return address;
  }
}
