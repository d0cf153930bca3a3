/*
 * Abstract SNMP4J request handler for AgentX GET requests. processPdu walks each sub-request,
 * looks its scope up in the MO server, lets the object fill the sub-request's binding, and then
 * asks the subclass's dealWithOid for the value. The array of bindings built here, not the ones
 * filled by mo.get, is written to the AgentXResponsePDU, so dealWithOid decides each answer. A
 * missing object, a null result or an exception yields noSuchObject.
 */
package cn.ac.cyvotra.get.subagentx.client;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.agent.DefaultMOQuery;
import org.snmp4j.agent.MOContextScope;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.RequestHandler;
import org.snmp4j.agent.agentx.AgentXResponsePDU;
import org.snmp4j.agent.agentx.subagent.AgentXRequest;
import org.snmp4j.agent.request.Request;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.agent.request.SubRequestIterator;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public abstract class ExtendGetRequestHandler implements RequestHandler {
	private static Logger log = Logger.getLogger(ExtendGetRequestHandler.class);
	private void initRequestPhase(Request request) {
	    // Only a request still in its initial phase is advanced, so repeat calls don't skip a phase.
	    if (request.getPhase() == Request.PHASE_INIT) {
	      request.nextPhase();
	    }
	  }
	
	// 5: AgentX GET请求
	public boolean isSupported(int pduType) {
	   if (pduType == 5) {
	       return true;
	   }
	   return false;
	}
	
	/*
	* 逻辑处理，获取请求的oid信息对应的value值
		*/
	public void processPdu(Request request, MOServer server) {
		initRequestPhase(request);

	    OID queryOID = new OID();
	    VariableBinding vb = null;
	    SubRequest sreq = null;
	    int size = 0;
	    
	    // Sized to the request up front, and filled in iteration order, so slot i answers the i-th
	    // sub-request; slots the loop never reaches stay null.
	    VariableBinding[] variableBindings = new VariableBinding[request.size()];
	    try {
	    	SubRequestIterator it = (SubRequestIterator) request.iterator();
	    	while(it.hasNext()) {
	    		sreq = it.nextSubRequest();
                vb = sreq.getVariableBinding();
                queryOID = vb.getOid();
       	        log.debug("用户要查询的oid: "+vb.getOid().toString());
                DefaultMOQuery query = new DefaultMOQuery((MOContextScope) sreq.getScope(), false, request);
                ManagedObject mo = server.lookup(query);
                // The default answer, kept when no object matches or when mo.get or dealWithOid
                // throws.
                VariableBinding tmp =  new VariableBinding(queryOID, Null.noSuchObject);
                if (mo == null) {
	            	sreq.getVariableBinding().setVariable(Null.noSuchObject);
	                sreq.getStatus().setPhaseComplete(true);
	            }  else {
	                  try {
	                      // Fills the sub-request's own binding; that value is not copied into the
	                      // response array.
	                      mo.get(sreq);
		                  
		                  tmp = dealWithOid(queryOID);
		                  // A null from the subclass sets noSuchObject on both the sub-request and
		                  // the response slot and marks the sub-request complete.
		                  if(tmp == null){
		                	sreq.getVariableBinding().setVariable(Null.noSuchObject);
		                    sreq.getStatus().setPhaseComplete(true);
		                    tmp =  new VariableBinding(queryOID, Null.noSuchObject);
		                  }
	                
	                 } catch (Exception e) {
	                	 log.error(e.getMessage(), e);
	                      // genErr is set only when no earlier error is recorded, so the first
	                      // error status is kept.
	                      if (sreq.getStatus().getErrorStatus() == PDU.noError) {
	                          sreq.getStatus().setErrorStatus(PDU.genErr);
	                      }
	                      
	                 }
	              }  
	            variableBindings[size++] = tmp;
	    	}
	  
	        // Relies on the request being an AgentXRequest.
	        AgentXResponsePDU agentxRespondPDU = ((AgentXRequest) request).getResponsePDU();
	        agentxRespondPDU.setVariableBindings(variableBindings);  
	       
		    } catch (NoSuchElementException e) {
		    	log.error(e.getMessage(), e);
			    request.setErrorStatus(PDU.genErr);	    	
		    }
	}
	
	/*
	 * 处理业务请求逻辑
	 */
	protected abstract VariableBinding dealWithOid(OID queryOID);
}
