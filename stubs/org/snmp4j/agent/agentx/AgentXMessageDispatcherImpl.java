package org.snmp4j.agent.agentx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportListener;

/*
 * Stand-in for snmp4j-agentx (see AgentX): matches a Response to its request by packet ID.
 */
public class AgentXMessageDispatcherImpl implements AgentXMessageDispatcher {

  private final Map<Integer, CompletableFuture<ByteBuffer>> pending =
      new ConcurrentHashMap<Integer, CompletableFuture<ByteBuffer>>();
  private volatile TransportListener commandListener;

  public void processMessage(TransportMapping transport, Address address, ByteBuffer buf) {
    ByteBuffer message = ByteBuffer.allocate(buf.remaining()).put(buf);
    AgentX.order(message).flip();
    if (message.get(1) == 18) { // a Response-PDU
      CompletableFuture<ByteBuffer> response = pending.get(message.getInt(12));
      if (response != null) {
        response.complete(message);
      }
    } else if (commandListener != null) {
      commandListener.processMessage(transport, address, message);
    }
  }

  public ByteBuffer send(TransportMapping transport, Address peer, byte[] message, long timeout)
      throws IOException {
    int packetID = ByteBuffer.wrap(message).getInt(12);
    CompletableFuture<ByteBuffer> response = new CompletableFuture<ByteBuffer>();
    pending.put(packetID, response);
    try {
      transport.sendMessage(peer, message);
      return response.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      return null;
    } finally {
      pending.remove(packetID);
    }
  }

  public void setCommandListener(TransportListener listener) {
    this.commandListener = listener;
  }
}
