/*
 * Launches a Jason MAS on an AgentScape host and then watches it until its agents are gone. main
 * parses the mas2j project from the classpath and injects an environment agent. It waits for that
 * agent's LOADED reply, then queues one Jason agent per declared instance for the AgentInjector
 * thread, adding a controller agent only when sync is forced. Every injected agent runs from a jar
 * rebuilt out of the runner's own jar. The static agents map links the threads: injection adds
 * entries, and the main loop removes them on DEAD messages (collected by InboxMonitor) or failed
 * pings.
 */
package jason.infra.agentscape;

import jason.mas2j.AgentParameters;
import jason.mas2j.MAS2JProject;
import jason.mas2j.parser.ParseException;
import jason.mas2j.parser.mas2j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.iids.aos.agent.AgentArchive;
import org.iids.aos.api.AgentScapeApi;
import org.iids.aos.api.AgentScapeClient;
import org.iids.aos.exception.AgentUnknownException;
import org.iids.aos.exception.MessageException;
import org.iids.aos.messagecenter.Envelope;
import org.iids.aos.systemservices.communicator.structs.AgentHandle;
import org.iids.aos.systemservices.communicator.structs.AgentInfo;
import org.iids.aos.systemservices.communicator.structs.AgentScapeID;
import org.iids.aos.util.Class2Jar;

public class RunAosMAS {

	/**
	 * Written into the Class-Path of every rebuilt manifest.
	 */
	private static final String JASON_JAR = "jason-1.4.2.jar";
	
	public static final String JASON_PROJECT= "j-project";
	public static final String JASON_HANDLE = "JasonHANDLE";
	public static final String JASON_AG     = "JasonAGENT";
	public static final String JASON_MAS    = "JasonMAS";
	
	/**
	 * Keys in agents for the controller and environment; the monitor loop never removes them on a
	 * failed ping and stops them last.
	 */
	public static final String CONTROLLER  = "j_ctrl";
	public static final String ENVIRONMENT = "j_env";
	public static final String OWNER       = "j_owner";
	
	/**
	 * Message payloads: LOADED comes from the environment once it is ready. DEAD on its own
	 * announces a death, and DEAD followed by an agent name asks the runner to stop that agent.
	 */
	public static final String LOADED    = "loaded";
	public static final String GET_PERCEPTS = "getPercepts";
	public static final String DEAD     = "RIP";
	public static final String NOTHING_NEW = "nothing_new";
	public static final String AGENT_STATE = "agentState";
	public static final String PERFORM_CYCLE = "performCycle";
	public static final String ENV_CHANGED = "environmentChanged";
	
	private static Logger log = Logger.getLogger(RunAosMAS.class.getName());
	
	/**
	 * Directory entries already written to the jar being rebuilt; cleared at the start of each
	 * rebuild.
	 */
	private static final Set<String> directories = new HashSet<String>();
	
	/**
	 * Name to AgentInfo for every injected agent, in injection order; when it becomes empty, both
	 * the main loop and InboxMonitor stop.
	 */
	private static final Map<String, AgentInfo> agents = Collections.synchronizedMap(new LinkedHashMap<String, AgentInfo>());
		
	public static void main(String[] args) {
			
		String host = "localhost";
		String location = "location1";
		String mas2jFile = "default.mas2j";
		
		Boolean forceSync = false;
		Boolean debug = false;
		
		Class<? extends AosAg> agArchTierClass  = AosAgArch.class,
		                          envTierClass  = AosEnvironment.class,
		                         ctrlTierClass  = AosExecutionControl.class;

		// With fewer than three arguments, all given arguments are dropped and defaults are used,
		// so "hostA" alone still runs "localhost location1 default.mas2j".
		if (args.length < 3) {
			log.info("Usage: " + log.getName() + " <as-client-host> <as-location>" +
					" <mas2j-file> [<sync> [<debug> [<agArchTierClass>]]]");
			args = new String[] {host, location, mas2jFile};
		}
		
		host =       args[0];
		location =   args[1];
		mas2jFile =  args[2];
		
		if (args.length > 3) forceSync =  Boolean.parseBoolean(args[3]);
		if (args.length > 4) debug =      Boolean.parseBoolean(args[4]);
		
		// Optional tier classes must subclass AosAg; a bad name exits the JVM with status 1.
		if (args.length > 5) {
			try {
				agArchTierClass = Class.forName(args[5]).asSubclass(AosAg.class);
			} catch (Exception e) {
				log.severe(args[5] + " must be a subclass of " + AosAg.class.getName());
				System.exit(1);
			}
		}

		if (args.length > 6) {
			try {
				envTierClass = Class.forName(args[6]).asSubclass(AosAg.class);
			} catch (Exception e) {
				log.severe(args[6] + " must be a subclass of " + AosAg.class.getName());
				System.exit(1);
			}
		}

		if (args.length > 7) {
			try {
				ctrlTierClass = Class.forName(args[7]).asSubclass(AosAg.class);
			} catch (Exception e) {
				log.severe(args[7] + " must be a subclass of " + AosAg.class.getName());
				System.exit(1);
			}
		}

		log.info("Params: " + host + " " + location + " " + mas2jFile + " " + 
				forceSync + " " + debug + " " + agArchTierClass.getCanonicalName());
				
		AgentScapeApi api = AgentScapeClient.getAgentScapeClient(host);
		if (api == null) {
			log.severe("No AgentScape client found on " + host + ", exiting...");
			agents.clear();
			System.exit(1);
		}
		
		mas2j parser;
		MAS2JProject project;
		
		AgentInjector inject = null;
		String masName = "";
		InboxMonitor im = null;
		
		try {
			AgentScapeID target = new AgentScapeID(location);
			if (! api.listLocations().contains(target)) {
				log.severe("Location " + target + " not found, exiting...");
				System.exit(1);
			}
			// The mas2j file is read as a resource from the classpath root.
			parser = new mas2j(RunAosMAS.class.getResourceAsStream("/" + mas2jFile));
			project = parser.mas();
			// The society name gets the current time in milliseconds as a suffix, e.g. "room"
			// becomes "room_" followed by the millis; rebuilt jars use this name.
			masName = project.getSocName() + "_" + System.currentTimeMillis();
			
			// The injector builds the agent-architecture jar once and reuses it for every Jason
			// agent.
			inject = new AgentInjector(api, target, masName, agArchTierClass);

			// Must come before start(): run() loops only while ENVIRONMENT is in agents, and this
			// sets ownerAddress, the handle later agents are told to report to.
			inject.initEnvironment(envTierClass, JASON_PROJECT, mas2jFile);
			inject.start();
			
			try {
				// Blocks on the owner handle until the environment replies.
				Envelope env = api.receiveMessage(inject.ownerAddress, true);
				// Barrier to wait until environment is created.
				if (! env.getData().equals(LOADED)) {
					log.info("Unexpected reply from environment: " + env.getData());
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "Problem with environment, exiting", e);
				System.exit(1);
			}
			
			im = new InboxMonitor(api, inject.ownerAddress);

			log.info("Injecting Jason agents...");
			for (AgentParameters ap : project.getAgents()) {
				for (int cAg = 0; cAg < ap.getNbInstances(); cAg++) {
					String agName = ap.name;
					// Several instances are numbered from 1: "bob" with 3 instances gives bob1,
					// bob2, bob3; a single instance keeps "bob".
					if (ap.getNbInstances() > 1) {
						agName += (cAg+1);
					}
					// Agent arguments, in order: project key, mas2j file, declared name, instance
					// name, sync flag, debug flag.
					inject.add(agName, JASON_PROJECT, mas2jFile, ap.name, agName, forceSync.toString(), debug.toString());
				}
			}
			if (forceSync)
				inject.initController(ctrlTierClass, JASON_PROJECT, mas2jFile);
			log.info("Done creating MAS: " + project.getSocName());
			// Lets the injector drain whatever is still queued and then stop.
			inject.finish();
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Problem creating MAS", e);
		}
		
		try {
			im.start();
			
			String[] agNames;
			log.info("Awaiting messages...");
			while (agents.size() > 0) {
				// Waits in 5-second slices while the monitor runs and nothing is queued; each
				// empty slice triggers a liveness sweep of all agents.
				while (im.isAlive() && im.inbox.isEmpty()) {
					synchronized (im.inbox) {
						try {
							im.inbox.wait(5000);
						} catch (InterruptedException ignore) {
						};
					}
					if (im.inbox.isEmpty()) {
						log.info("No message, confirming " + agents.size() + " agents alive: " + agents.keySet());
						// A snapshot of the names, because the sweep removes entries from the map.
						agNames = agents.keySet().toArray(new String[0]);
						for (String agName : agNames) {
							if (! isAlive(api, agents.get(agName))) {
								if (agName.equals(CONTROLLER) || agName.equals(ENVIRONMENT)) {
									log.info("Unexpected death of " + agName);
								} else {
									agents.remove(agName);
									log.info("Removed " + agName + ", " + agents.size() + " agents remaining: " + agents.keySet());
								}
							}
						}
						// With forced sync, two remaining entries should be controller and
						// environment, so the controller is stopped first. Once its DEAD message
						// removes it, one entry remains and the environment is stopped. Example:
						// env, ctrl, bob; bob dies; size 2 stops ctrl.
						if (agents.size() == 2 && forceSync) {
							if (agents.containsKey(CONTROLLER)) {
								log.info("MAS extinction, stop " + CONTROLLER);
								murderAgent(api, agents.get(CONTROLLER));
							} else {
								log.info("Unexpected agents remaining: " + agents.keySet());
							}
						} else if (agents.size() == 1) {
							if (agents.containsKey(ENVIRONMENT)) {
								log.info("MAS extinction, stop " + ENVIRONMENT);
								murderAgent(api, agents.get(ENVIRONMENT));
							}
							else {
								log.info("Unexpected agent remaining: " + agents.keySet());
							}
						}
					}
				}

				// Reached when woken with an empty inbox, meaning the monitor thread has ended.
				if (! im.isAlive()) {
					// InboxMonitor dead
					return;
				}
					
				// Message at head of queue
				Envelope env = im.inbox.remove(0);
				// The head of the inbox is taken first, so messages are handled in arrival order.
				String data = (String)env.getData();
				
				// A bare DEAD comes from the dying agent itself; its name is found by matching its
				// primary handle.
				if (data.equals(DEAD)) {
					// Jason agent death message received.
					String agName = getAgentName(env.getFromHandle());
					if (agName == null) {
						log.info("Can't bury unknown agent: " + agName);
						continue;
					}
					agents.remove(agName);
					log.info("Confirmed dead: " + agName + ", " + agents.size() + " agents remaining.");
				}
				else if (data.startsWith(DEAD)) {
					// E.g. "RIPbob" gives "bob". The agent is sent DEAD and stays in the map until
					// its own DEAD reply arrives.
					String agName = data.substring(DEAD.length());
					AgentInfo ai = agents.get(agName);
					if (ai == null) {
						log.info("Already removed: " + agName);
						continue;
					}
					murderAgent(api, ai);
				}
				else if (data.equals(LOADED)) {
					// Environment load confirmation, checked in MAS creation.
				}
				else {
					log.info("Received unknown message: " + env.getData());
				}
			}
		} catch (ConnectException e) {
			// Clearing the map also ends InboxMonitor's loop.
			agents.clear();
			log.info("AOS host connection down.");
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Problem monitoring MAS", e);
		}
	}

	/**
	 * Ping an agent; a failed delivery means it is gone.
	 * @param agent
	 */
	private static boolean isAlive(AgentScapeApi api, AgentInfo agent) {
		// Only a delivery failure (MessageException) counts as dead; a RemoteException counts as
		// alive, so a connection error alone removes no agent.
		try {
			api.sendMessage(new Envelope(agent.getPrimaryHandle(), 
					agent.getOwnerHandle(), "PING"));
			return true;
		}
		catch (MessageException ignore) {
			return false;
		}
		catch (RemoteException ignore) {
			return true;
		}
	}

	/**
	 * Get name given handle.
	 * @param sender
	 * @return the agent name, or null if unknown
	 */
	private static String getAgentName(AgentHandle sender) {
		String agName = null;
		// Iterating a synchronizedMap's entry set requires holding the map's own lock.
		synchronized (agents) {
			for (Map.Entry<String, AgentInfo> entry : agents.entrySet()) {
				if (entry.getValue().getPrimaryHandle().equals(sender)) {
					agName = entry.getKey();
					break;
				}
			}
		}
		return agName;
	}
	
	/**
	 * Asks an agent to stop by sending it DEAD from its owner handle; send errors propagate to the
	 * caller.
	 */
	private static void murderAgent(AgentScapeApi api, AgentInfo agent) throws Exception {
		api.sendMessage(new Envelope(agent.getPrimaryHandle(), agent.getOwnerHandle(), DEAD));
	}
	
	/**
	 * Starts queued agents on the target location on its own thread, so main can keep queuing
	 * while earlier agents start.
	 */
	private static class AgentInjector extends Thread {
		
		/**
		 * Agent name to start arguments, in insertion order; adding a name that is already pending
		 * replaces its arguments.
		 */
		Map<String, String[]> queue = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
		
		AgentScapeApi api;
		AgentScapeID target;
		AgentHandle ownerAddress;
		String masName;
		byte[] agArchJar;
		
		volatile boolean done;
				
		public AgentInjector(AgentScapeApi api, AgentScapeID target, String masName,
				Class<? extends AosAg> agArchTierClass) {
			this.api = api;
			this.target = target;
			this.masName = masName;
			done = false;
			
			try {
				agArchJar = rebuildJar(agArchTierClass, masName);
			} catch (IOException e) {
				log.log(Level.SEVERE, "Unable to construct MAS tier jar", e);
			}
			
			this.setName("MAS runner - " + this.getClass().getSimpleName());
		}
		
		/**
		 * Registers the agent before messaging it. The message data is the handle to report to:
		 * ownerAddress once the environment exists, otherwise the agent's own owner handle, which
		 * is the case for the environment itself.
		 */
		public AgentInfo inject(String name, byte[] jar, String... args) throws Exception {
			AgentInfo info = api.startAgent(target, AgentArchive.fromJar(jar), args);
			agents.put(name, info);
			
			// Send the new agent the owner handle it should report to.
			api.sendMessage(new Envelope(info.getPrimaryHandle(), info.getOwnerHandle(), 
					ownerAddress == null ? info.getOwnerHandle() : ownerAddress)); 
			return info;
		}
		
		public AgentHandle initEnvironment(Class<? extends AosAg> tierClass, String... args) throws Exception {
			AgentInfo info = inject(RunAosMAS.ENVIRONMENT, rebuildJar(tierClass, masName), args);
			ownerAddress = info.getOwnerHandle();
			return ownerAddress;
		}
		
		public void initController(Class<? extends AosAg> tierClass, String... args) throws Exception {
			inject(RunAosMAS.CONTROLLER, rebuildJar(tierClass, masName), args);
		}
		
		/**
		 * The entry is added before notifyAll, and notification happens under the queue's lock so
		 * that the waiting run() wakes and sees it.
		 */
		public void add(String agName, String... args) {
			queue.put(agName, args);
			synchronized (queue) {
				queue.notifyAll();
			}
		}

		public void run() {
			String[] agNames;
			// Runs until finish() is called and the queue is empty, and stops early once the
			// environment is no longer registered.
			while ((!done || !queue.isEmpty()) && agents.containsKey(RunAosMAS.ENVIRONMENT)) {
				synchronized (queue) {
					while (queue.isEmpty() && !done) {
						// Waiting stops once something is queued or finish() sets done.
						try {queue.wait(1000);
						} catch (InterruptedException ignore) {};
					}
				}
				// Each name is taken off the queue before injection; the first failed injection
				// ends the thread and leaves the rest queued.
				agNames = queue.keySet().toArray(new String[0]);
				try {
					for (String agName : agNames) {
						String[] args = queue.remove(agName);
						inject(agName, this.agArchJar, args);
					}
				} catch (Exception e) {
					break;
				}
			}
			log.info("Agent injector died.");
		}
		public void finish() {
			log.info("Finish injecting, " + queue.size() + " agents pending...");
			// The loop still injects the entries that are queued, then stops.
			done = true;
		}
	}
	
	private static class InboxMonitor extends Thread {
		
		AgentScapeApi api;
		AgentHandle to;
		/**
		 * Shared with main, which waits on this list's monitor for new envelopes.
		 */
		List<Envelope> inbox;
				
		public InboxMonitor(AgentScapeApi api, AgentHandle to) {
			this.api = api;
			this.to = to;
			inbox = Collections.synchronizedList(new ArrayList<Envelope>());
			
			this.setName("MAS runner - " + this.getClass().getSimpleName());
		}

		public void run() {
			// AgentUnknownException is retried; any other exception ends the thread, and the final
			// notifyAll wakes main so it can notice.
			while (agents.size() > 0) {
				try {
					Envelope env = api.receiveMessage(to, true);
					inbox.add(env);
					synchronized(inbox) {inbox.notifyAll();}
				} catch (AgentUnknownException ignore) {
					// Keep receiving.
				} catch (Exception e) {
					break;
				}
			}
			log.info("Inbox monitor died");
			synchronized(inbox) {inbox.notifyAll();}
		}
	}
	
	/**
	 * Copies every file of the jar that contains this class into a new in-memory jar. It writes a
	 * fresh manifest naming agentClass as Main-Class, leaves out entries whose name contains this
	 * class's simple name, and sets masName as the society name in each .mas2j file. Returns null
	 * if finishing the zip fails.
	 */
	public static synchronized byte[] rebuildJar(Class<? extends AosAg> agentClass, String masName) throws IOException {
		File jar = Class2Jar.getContainingJar(RunAosMAS.class);
		// The directory set is shared and static, so it is reset for each jar; rebuilds are
		// synchronized so that they do not interfere.
		directories.clear();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);			

		StringBuffer mf = new StringBuffer();
		mf.append("Manifest-Version: 1.0").append("\n");
		mf.append("Main-Class: ").append(agentClass.getName()).append("\n");
		mf.append("Class-Path: ").append(JASON_JAR).append("\n");
				
		RunAosMAS.putFile(zip, "META-INF/MANIFEST.MF", mf.toString().getBytes());
				
		InputStream in;
		JarFile jarfile = new JarFile(jar);
		Enumeration<JarEntry> en = jarfile.entries();
		while (en.hasMoreElements()) {
			
			JarEntry je = en.nextElement();
			if (je.isDirectory()) continue;
			
			String name = je.getName();
			// The name test also drops nested classes such as RunAosMAS$AgentInjector.class.
			if (name.equals("META-INF/MANIFEST.MF") || 
					name.contains(RunAosMAS.class.getSimpleName())) {
				// Skip the old manifest (a fresh one was written above) and the runner's own classes.
				continue;
			}

			in = jarfile.getInputStream(je);
			if (name.endsWith(".mas2j")) {
				mas2j parser = new mas2j(in);
				try {
					MAS2JProject project = parser.mas();
					project.setSocName(masName);
					in = new ByteArrayInputStream(project.toString().getBytes());
				} catch (ParseException e) {
					RunAosMAS.log.log(Level.SEVERE, "Problem parsing " + name, e);
					// Copy the entry unchanged, from its start.
					in = jarfile.getInputStream(je);
				}
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The first pass writes zero bytes, then reads continue until read() returns -1.
			for (int len = 0; len >= 0; len = in.read(buf , 0, buf.length)) {
				bo.write(buf, 0, len);
			}
			bo.flush();
			byte[] data = bo.toByteArray();
			bo.close();
			RunAosMAS.putFile(zip, name, data);
		}
		// Closing the jar also closes the entry streams it opened.
		jarfile.close();
		
		try {
			zip.flush();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			RunAosMAS.log.log(Level.SEVERE, "Problem wrapping up jar file!", e);
		}
		return null;
	}
	
	/**
	 * Parent directories are written first; null or empty data gives an empty entry, which is how
	 * directory entries are written.
	 */
	private static void putFile(ZipOutputStream zip, String name, byte[] data) throws IOException {
		putDirectory(zip, getBaseName(name));
		zip.putNextEntry(new ZipEntry(name));
		if (data != null && data.length > 0) {
			zip.write(data);
		}
		zip.closeEntry();
	}
	
	/**
	 * Recurses to the top before writing, so "a/b/" writes "a/" then "a/b/". Only names ending in
	 * '/' are recorded and written.
	 */
	private static void putDirectory(ZipOutputStream zip, String name) throws IOException {
		if (directories.contains(name)) {
			// Directories have already been written if file added.
			return;
		}
		String base = getBaseName(name);
		if (base.length() > 0) {
			putDirectory(zip, base);
		}
		if (name.length() > 0 && name.charAt(name.length() - 1) == '/') {
			directories.add(name);
			putFile(zip, name, null);
		}
	}
	
	/**
	 * Strips trailing slashes, then the last path segment, keeping its separator: "a/b/c.class"
	 * gives "a/b/", "a/b/" gives "a/", and "x.txt" gives "".
	 */
	public static String getBaseName(String name) {
		// Jar file separator should be FORWARD SLASH!
		char separator = '/';
		StringBuffer buf = new StringBuffer(name);
		while (buf.length() > 0 && buf.charAt(buf.length() - 1) == separator) {
			buf.deleteCharAt(buf.length() - 1);
		}
		while (buf.length() > 0 && buf.charAt(buf.length() - 1) != separator) {
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}

}
