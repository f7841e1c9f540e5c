// Stands in for AgentScape: an in-process host that runs agents from their archives on daemon
// threads, keeps their mailboxes and a lookup service of names.
package org.iids.aos.api;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.iids.aos.agent.Agent;
import org.iids.aos.agent.AgentArchive;
import org.iids.aos.exception.AgentUnknownException;
import org.iids.aos.exception.MessageException;
import org.iids.aos.messagecenter.Envelope;
import org.iids.aos.systemservices.communicator.structs.AgentHandle;
import org.iids.aos.systemservices.communicator.structs.AgentInfo;
import org.iids.aos.systemservices.communicator.structs.AgentScapeID;

public class AgentScapeApi {

	private final List<AgentScapeID> locations = new ArrayList<AgentScapeID>();
	private final Map<AgentHandle, LinkedList<Envelope>> boxes = new HashMap<AgentHandle, LinkedList<Envelope>>();
	/** Both handles of every agent that has ended. */
	private final Set<AgentHandle> ended = new HashSet<AgentHandle>();
	private final TreeMap<String, AgentHandle> names = new TreeMap<String, AgentHandle>();

	AgentScapeApi() {
		for (String location : System.getProperty("aos.locations", "location1").split(",")) {
			locations.add(new AgentScapeID(location.trim()));
		}
	}

	public List<AgentScapeID> listLocations() {
		return locations;
	}

	/**
	 * Loads the archive's Main-Class, looking in the archive before the host's own class path, and
	 * runs it on a daemon thread.
	 */
	public AgentInfo startAgent(AgentScapeID location, AgentArchive archive, String... args) throws Exception {
		File jar = File.createTempFile("agent", ".jar");
		jar.deleteOnExit();
		Files.write(jar.toPath(), archive.getJar());
		String mainClass;
		try (JarFile jf = new JarFile(jar)) {
			mainClass = jf.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		}
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					try {
						return c != null ? c : findClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}

			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		final Agent agent = Class.forName(mainClass, true, loader).asSubclass(Agent.class).newInstance();
		final AgentInfo info = new AgentInfo();
		synchronized (this) {
			boxes.put(info.getPrimaryHandle(), new LinkedList<Envelope>());
			boxes.put(info.getOwnerHandle(), new LinkedList<Envelope>());
		}
		agent.init(info.getPrimaryHandle(), location, args, this);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					agent.run();
				} finally {
					ended(info);
				}
			}
		}, mainClass);
		thread.setDaemon(true);
		thread.setContextClassLoader(loader);
		thread.start();
		return info;
	}

	private synchronized void ended(AgentInfo info) {
		ended.add(info.getPrimaryHandle());
		ended.add(info.getOwnerHandle());
		names.values().remove(info.getPrimaryHandle());
		notifyAll();
	}

	public synchronized void sendMessage(Envelope envelope) throws MessageException, RemoteException {
		LinkedList<Envelope> box = boxes.get(envelope.getToHandle());
		if (box == null || ended.contains(envelope.getToHandle())) {
			throw new MessageException("No agent to receive " + envelope.getData());
		}
		box.add(envelope);
		notifyAll();
	}

	/** The next envelope for handle; with block, waits for one while its agent lives. */
	public synchronized Envelope receiveMessage(AgentHandle handle, boolean block) throws AgentUnknownException,
			InterruptedException {
		LinkedList<Envelope> box = boxes.get(handle);
		while (block && box != null && box.isEmpty() && !ended.contains(handle)) {
			wait();
		}
		if (box == null || box.isEmpty() && ended.contains(handle)) {
			throw new AgentUnknownException("No agent behind this handle");
		}
		return box.poll();
	}

	public synchronized void register(String name, AgentHandle handle) {
		names.put(name, handle);
	}

	/** The names that start with prefix, with their handles. */
	public synchronized Map<String, AgentHandle> lookup(String prefix) {
		return new TreeMap<String, AgentHandle>(names.subMap(prefix, prefix + Character.MAX_VALUE));
	}
}
