/*
 * Runs an SNMP4J AgentX subagent. The constructor builds the dispatcher, the AgentX engine, the MO
 * server, a subagent using the caller's GET handler, and a first session. run() then instantiates
 * the listed MIB group classes, connects to the master agent and registers regions with this
 * object as the registration callback. After a successful connect it listens to the TCP transport:
 * a remote disconnect, a not-open status or a duplicate registration can each lead to a new
 * session with the next ID and a reconnect. The static isAlreadyConnected flag lets one reconnect
 * thread run at a time, and traps go out through a shared pool of three threads.
 */
package cn.ac.cyvotra.get.subagentx.client;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.agentx.AgentX;
import org.snmp4j.agent.agentx.AgentXMessageDispatcher;
import org.snmp4j.agent.agentx.AgentXMessageDispatcherImpl;
import org.snmp4j.agent.agentx.AgentXSession;
import org.snmp4j.agent.agentx.subagent.AgentXSubagent;
import org.snmp4j.agent.agentx.subagent.RegistrationCallback;
import org.snmp4j.agent.agentx.subagent.test.AgentppTestMib;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.mo.snmp4j.Snmp4jConfigMib;
import org.snmp4j.agent.mo.snmp4j.Snmp4jLogMib;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;
import org.snmp4j.transport.TransportStateEvent;
import org.snmp4j.transport.TransportStateListener;
import org.snmp4j.util.ThreadPool;

/*
 * 处理AgentX代理
 */

//工作流程：开始启动subagent，注册自定义的Mib后连接MasterAgent，
//连接成功后向MasterAgent注册各mib区域。

public class AgentxManage implements Runnable, TransportStateListener,
		RegistrationCallback {
	// 必须先设置日志工厂，再获取LOGGER
	static {
		LogFactory.setLogFactory(new Log4jLogFactory());
	}

	private static final LogAdapter LOGGER = LogFactory.getLogger(AgentxManage.class);
	
	/**
	 * An empty OID passed to the subagent as its identifier, shared by every instance.
	 */
	public static final OID SUBAGENT_ID = new OID();

	//AgentxManage类核心属性	subagent、session、masterAddress、localAddress、dispatcher、agentX、moServer
	private AgentXSubagent subagent;
	private AgentXMessageDispatcher dispatcher;
	private AgentX agentX;
	private Address masterAddress; // 代理连接地址
	private Address localAddress; // 本地地址
	private AgentXSession session;
	/**
	 * Static, so one flag covers all instances: the first remote-close handler that flips it to
	 * true starts the reconnect, and it is cleared only after that reconnect succeeds.
	 */
	public  static AtomicBoolean isAlreadyConnected = new AtomicBoolean();
	/**
	 * Read and pre-incremented only where a new AgentXSession replaces the session field.
	 */
	private int sessionID = 0;
	private MOServer moServer;
	private Snmp4jConfigMib snmp4jConfigMib;
	private Snmp4jLogMib snmp4jLogMib;
	// 功能mib所在的类列表，可以不在该类初始化是传入，后续再动态添加
	private List<String> classNameList =  new ArrayList<String>();
	
	private SNMPv2MIB.SysUpTimeImpl sessionContextUpTime = new SNMPv2MIB.SysUpTimeImpl();
	public AgentXSubagent getSubagent() {
		return subagent;
	}
	public void setSubagent(AgentXSubagent subagent) {
		this.subagent = subagent;
	}
	public AgentXSession getSession() {
		return session;
	}
	public void setSession(AgentXSession session) {
		this.session = session;
	}
	public MOServer getMoServer() {
		return moServer;
	}
	public void setMoServer(MOServer moServer) {
		this.moServer = moServer;
	}
	  
	/**
	 * Nothing connects here; MIB class names must be added through addMibs before run() executes,
	 * because register() reads the list at the start of run().
	 */
	public AgentxManage( final Address masterAddress,
			final Address localAddress,ExtendGetRequestHandler defaultGetRequestHandler){
		this.masterAddress = masterAddress;
		this.localAddress = localAddress;
		// 生成AgentXMessageDispatcherImpl消息分发器
		this.dispatcher = new AgentXMessageDispatcherImpl();
		// 生成AgentX对象，用于处理AgentX通信包
		this.agentX = new AgentX(dispatcher);
		// 生成moServer对象，用于处理MIB节点
		this.moServer = new DefaultMOServer();
		// 生成SubAgent代理对象，用于与AgentX连接进行通信
		this.subagent = new ExtendAgentXSubagent(agentX, SUBAGENT_ID,
				new OctetString("AgentX4J Agent"), defaultGetRequestHandler);
		this.subagent.setThreadPool(ThreadPool.create("AgentxManage", 3));
		// 将moServer挂载到subagent上
		this.subagent.addMOServer(moServer);
		// Session IDs start at 1 and grow by one with every new session built after a link loss or a
		// duplicate registration.
		this.session = new AgentXSession(++sessionID);
		// At JVM exit AgentShutdown closes whichever session the field holds at that moment.
		Runtime.getRuntime().addShutdownHook(new AgentShutdown());
	}
	
	/*
	 * 添加需要注册的mib类名列表。
	 */
	public void addMibs(List<String> classNames) {
		// Null or empty input is only logged, and the list stays unchanged.
		if (null != classNames && classNames.size() > 0) {
			this.classNameList.addAll(classNames);
		} else {
			LOGGER.error("classNames为空，不进行添加");
		}
	}
	
	/**
	 * With a non-null argument it first tries a public constructor taking MOFactory; if that
	 * lookup or call throws, the error is logged and the no-arg constructor is used. Errors from
	 * Class.forName or the no-arg constructor reach the caller.
	 */
	private Object createClass(String name, Object objectParas) throws Exception { 
    	Class myClass = Class.forName(name); 
    	if (objectParas != null) {
    		try{
        		Constructor cons = myClass.getConstructor(MOFactory.class); 
        		return cons.newInstance(objectParas);    
        	} catch(Exception e){     
        		LOGGER.error(e.getMessage());
        		return myClass.newInstance(); 
        	}
    	} else {
    		return myClass.newInstance(); 
    	}
    }
	
	//使用默认的MOFactory实例化各mib类，并注册到moServer
	public void register() {
		MOFactory factory = DefaultMOFactory.getInstance();
		// Each named class must implement MOGroup; a failure for one class is logged and the loop
		// goes on with the next, and registering with a null context uses the default context.
		for(String className:classNameList){
			try {
				MOGroup  moGroup = (MOGroup)createClass(className, factory);
				moGroup.registerMOs(moServer, null);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
			} 
		}
		
	}

	public void run() {
		try {
			LOGGER.debug("AgentxManage线程启动");
			// 向moServer添加自定义mib的mo对象。
			this.register();
			LOGGER.debug("subagent开始连接MasterAgent");
			
			// A non-null first session means the subagent is already connected, so status stays 0,
			// no connect happens and registration runs on the current session field.
			AgentXSession agentXsession = subagent.firstSession();
			int status = 0;
			if (agentXsession == null) {
				try {
					LOGGER.debug("线程启动 建立session连接");
					// The first attempt uses an unbound TcpAddress as the local address; an
					// IOException sets status to -1.
					status = subagent.connect(masterAddress, new TcpAddress(), session);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
					status = -1;
				}
			}
			// Any nonzero status, such as -1 from an IOException, triggers one more connect bound
			// to localAddress; if that also fails, run() ends without registering.
			if (status != 0) {
				status = subagent.connect(masterAddress, localAddress, session);
			}
			LOGGER.debug("连接Master Agent的状态为：" + status);
			if (status == 0) {
				final AgentXSession agentxSessionTmp = this.session;
				// registrationCallback：将所有的注册Mib和其注册情况通知到该对象
				subagent.registerRegions(session, new OctetString(), null, this);
				((ConnectionOrientedTransportMapping)agentxSessionTmp.getPeer().getTransport()).addTransportStateListener(this);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Called by the reconnect thread once the new session is connected: repeats the tail of run(),
	 * registering every region again and listening to the new session's transport, without
	 * instantiating the MIB classes again.
	 */
	public void reRunForlinkDown() {
		LOGGER.debug("session:"+session);
		subagent.registerRegions(session, new OctetString(), null, this);
		((ConnectionOrientedTransportMapping)session.getPeer().getTransport()).addTransportStateListener(this);
	
	}
	
	/**
	 * Each entry that is a ManagedObject is removed from moServer in the default context; other
	 * entries are skipped.
	 */
	protected void unregisterFailed(List failedRegistrations) {
        Iterator it = failedRegistrations.iterator();
        while (it.hasNext()) {
          Object failed = it.next();
          if (failed instanceof ManagedObject) {
              moServer.unregister((ManagedObject)failed, null);
          }
          }
      }
	
	/**
	 * Only remote disconnects are acted on; local closes, including the one from AgentShutdown,
	 * and other state changes are ignored.
	 */
	public void connectionStateChanged(TransportStateEvent change) {
		// 远程断开连接
		if (change.getNewState() == TransportStateEvent.STATE_DISCONNECTED_REMOTELY) {
			connectionClosedEvent(change);
		}
	}
	
	private void connectionClosedEvent(final TransportStateEvent change) {
		LOGGER.error("远程连接断开");
		LOGGER.info("session:"+session);
		// Only the thread that changes the flag from false to true goes on, so a second
		// remote-close event that arrives while a reconnect is running returns here.
		if (!isAlreadyConnected.compareAndSet(false, true)) {
			LOGGER.info("有线程正在连接，当前线程终止");
			return;
		}
		// The new session is built before the thread starts, so the thread connects with a fresh
		// ID: after session 1 is lost, the first reconnect uses session 2.
		session = new AgentXSession(++sessionID);
		Thread t = new Thread(new Runnable(){
			public void run(){
		// 自动重连
				Address addr = change.getPeerAddress();
				while(true) {
				try {
			
					Thread.sleep(5000);
					int status = subagent.connect(addr, localAddress, session);
					if (status == 0) {
						LOGGER.info("session:"+session);
						reRunForlinkDown();
						// Cleared only after reRunForlinkDown returns, so a remote close reported
						// before then is skipped by the check above.
						isAlreadyConnected.set(false);
						break;
					}
				} catch (Exception el) {
					LOGGER.error(el.getMessage(), el);
				}
		     }
			}
	});
	t.setName("connectionStateChanged Thread");
	t.start();
}
	
	/**
	 * Any nonzero status first removes the object from the local MO server in that context, so it
	 * is no longer served. Only the two statuses logged below get recovery; every other status
	 * ends here.
	 */
	public void registrationEvent(OctetString context, ManagedObject mo, int status) {
		if (status != 0) {
			moServer.unregister(mo, context);
			if (status == 263) {
				LOGGER.debug("AGENTX_DUPLICATE_REGISTRATION 重复注册");
				synchronized (session) {
					LOGGER.debug("关闭连接，重新连接");
					try {
						// On duplicate registration the session is closed with reason 1 (other). After
						// 5 s the whole start-up in run() is repeated on a new thread with a fresh
						// session.
						int closeStatus = subagent.close(session, (byte) 1);
						LOGGER.info("close status="+closeStatus);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							LOGGER.error(e.getMessage(), e);
						}
						LOGGER.debug("5秒后重新注册连接");
						session = new AgentXSession(++sessionID);
						// Runs run() again in full on a new thread, so every MIB class is
						// instantiated and registered again before the reconnect.
						new Thread(this).start();
					} catch (IOException e) {
					 LOGGER.error(e.getMessage(), e);
					}
				}
			} else if (status == 257) {
				//未打开
				LOGGER.info("AGENTX_NOT_OPEN not open，重新连接");
				// Builds a remote-close event so the usual reconnect path runs.
				final TransportStateEvent change = new TransportStateEvent(session.getPeer().getTransport(), session.getPeer().getAddress(), TransportStateEvent.STATE_DISCONNECTED_REMOTELY, null);
				// Going through connectionStateChanged applies the isAlreadyConnected check, so a
				// reconnect that is already running absorbs this event.
				connectionStateChanged(change);
			}
		}
	}

	/**
	 * Returns true to ask for a retry only when a failed index allocation in the default context
	 * hits the AgentPP test sparse table with retryCount 0 or 1. The counter n is taken from the
	 * second index sub-identifier minus 48, and the OID from row.getIndex() is rewritten in place
	 * to the sub-index of "[sessionID]n", with n raised until no row uses it; for session 2 and n
	 * 3 it tries "[2]3", then "[2]4". The row is then added again.
	 */
	public boolean tableRegistrationEvent(OctetString context, MOTable mo, 
			MOTableRow row, boolean indexAllocation, int status, int retryCount) {
		if ((status != 0) && (indexAllocation) && 
				((context == null) || (context.length() == 0)) && (retryCount < 2) && 
				(AgentppTestMib.oidAgentppTestSparseEntry.equals(mo.getOID()))) {
			OID failedIndex = row.getIndex();
			int n = failedIndex.get(1) - 48;
			MOTableRow existingRow = mo.removeRow(failedIndex);
			if (existingRow != null) {
				do {
					failedIndex.setValue(new OctetString("[" + 
							this.session.getSessionID() + "]" + n++).toSubIndex(false).getValue());
				} while (mo.getModel().containsRow(failedIndex));
				mo.addRow(row);
				return true;
			}
		}
		return false;
	}

	/**
	 * Unregistration results, like table unregistration results below, are ignored.
	 */
	public void unregistrationEvent(OctetString context, ManagedObject mo, int status) {
		
	}
	
	public void tableUnregistrationEvent(OctetString context, MOTable mo, MOTableRow row, boolean indexAllocation, int status) {
		
	}
	
	/**
	 * The executor is created the first time this holder class is used, normally by the first
	 * sendTrap, and its three threads are shared by all instances.
	 */
	public static class LazyThreadPoolHolder {
		public static final ExecutorService executor = Executors.newFixedThreadPool(3);
	}
	
	/**
	 * Connects only when the subagent has no session, using an unbound local address and the outer
	 * session field; after an IOException nothing is sent. With a session already present, the
	 * notification goes out at once.
	 */
	class SendTrapThread implements Runnable {
		private AgentXSubagent subagent;
		private OID trapOid;
		private VariableBinding[] vbs;
		public SendTrapThread(AgentXSubagent subagent, OID trapOid,VariableBinding[] vbs){
			this.subagent = subagent;
			this.trapOid = trapOid;
			this.vbs = vbs;
		}
		@Override
		public void run() {
			LOGGER.debug("sendTrap");
			AgentXSession agentXsession = subagent.firstSession();
			int status = 0;
			if (agentXsession == null) {
				try {
					LOGGER.debug("sendTrap 建立session连接");
					status = subagent.connect(masterAddress, new TcpAddress(),session);
					agentXsession = session;
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
					status = -1;
				}
			}
			if (status == 0) {
			   subagent.notify(new OctetString("Trap"), trapOid, vbs);
			   LOGGER.debug("连接成功，发送了Trap。agentXsession:"+agentXsession);
			}
		}
	}
	
	/**
	 * Returns right away; the submitted Future is discarded, so a send failure shows only in the
	 * log.
	 */
	public void sendTrap(OID trapOid,VariableBinding[] vbs) {
	  LazyThreadPoolHolder.executor.submit(new SendTrapThread(this.subagent, trapOid,vbs));
	}

	/**
	 * Registered as a JVM shutdown hook in the constructor; an IOException from close is printed
	 * to standard error.
	 */
	class AgentShutdown extends Thread {
		@Override
		public void run() {
			try {
				// 以shutdown原因(5)关闭session
				subagent.close(session, (byte) 5);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
