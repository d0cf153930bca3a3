package org.snmp4j.agent.agentx;

/*
 * Stand-in for snmp4j-agentx (see AgentX): an AgentX session, open from a successful Open-PDU
 * until it is closed or its connection is lost.
 */
public class AgentXSession {

  private volatile int sessionID;
  private volatile AgentXPeer peer;
  private volatile boolean closed = true;

  public AgentXSession(int sessionID) {
    this.sessionID = sessionID;
  }

  public int getSessionID() {
    return sessionID;
  }

  public void setSessionID(int sessionID) {
    this.sessionID = sessionID;
  }

  public AgentXPeer getPeer() {
    return peer;
  }

  public void setPeer(AgentXPeer peer) {
    this.peer = peer;
  }

  public boolean isClosed() {
    return closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  public String toString() {
    return "AgentXSession[id=" + sessionID + ",closed=" + closed + "]";
  }
}
