package org.snmp4j.agent.agentx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.snmp4j.transport.MessageLength;
import org.snmp4j.transport.MessageLengthDecoder;

/*
 * Stand-in for snmp4j-agentx, which no registry serves: written from this project's callers and
 * RFC 2741. The AgentX protocol entity: it holds the message dispatcher and tells the TCP
 * transport where an AgentX message ends (a 20-byte header whose last 4 bytes give the payload
 * length, in the byte order its NETWORK_BYTE_ORDER flag names).
 */
public class AgentX implements MessageLengthDecoder {

  private final AgentXMessageDispatcher dispatcher;

  public AgentX(AgentXMessageDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public AgentXMessageDispatcher getMessageDispatcher() {
    return dispatcher;
  }

  public int getMinHeaderLength() {
    return 20;
  }

  public MessageLength getMessageLength(ByteBuffer buf) {
    return new MessageLength(20, order(buf.slice()).getInt(16));
  }

  /** Sets the byte order that the header's NETWORK_BYTE_ORDER flag (0x10) names. */
  public static ByteBuffer order(ByteBuffer buf) {
    return buf.order((buf.get(2) & 0x10) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }
}
