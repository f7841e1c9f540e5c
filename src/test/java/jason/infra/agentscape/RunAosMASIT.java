/*
 * Integration tests that start the built jar with java -jar in another process, wait for it to end
 * and check its exit status and printed lines. The test MAS runs from test-mas.jar, which packs
 * the classes and test-classes folders beside the main jar under the main jar's manifest. Two
 * tests call RunAosMAS.rebuildJar, getBaseName and an AosAg directly instead.
 */
package jason.infra.agentscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jason.mas2j.parser.mas2j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.iids.aos.messagecenter.Envelope;
import org.iids.aos.util.Class2Jar;
import org.junit.Test;

/**
 * Runs the packaged program as a user does, on default.mas2j and on the test MAS.
 */
public class RunAosMASIT {

	/** Runs java -jar jar args in dir, checks the exit status and returns what it printed. */
	static String run(File dir, File jar, int status, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", jar.getAbsolutePath()));
		command.addAll(Arrays.asList(args));
		// Kept beside the jar, for example test-mas.jar.log, and replaced by each run.
		File log = new File(jar.getParentFile(), jar.getName() + ".log");
		// Error output is merged in, so logged warnings are part of the text that is checked.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		// Kills a process that outlived the 120 seconds; on a process that has ended it has no
		// effect.
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()));
		// Checked before the status, since exitValue throws for a process that has not yet ended.
		assertTrue("not ended by itself:\n" + out, ended);
		assertEquals(out, status, p.exitValue());
		return out;
	}

	static File mainJar() throws Exception {
		return Class2Jar.getContainingJar(RunAosMAS.class);
	}

	/** The project's jar with the test MAS (test.mas2j, its .asl files and classes) packed in. */
	static File testMasJar() throws Exception {
		File jar = new File(mainJar().getParentFile(), "test-mas.jar");
		// The main jar's manifest keeps its Main-Class, so java -jar starts the same program.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new JarFile(mainJar()).getManifest())) {
			pack(out, new File(jar.getParentFile(), "classes"), "");
			// A file found under the same path in both folders would make putNextEntry throw for a
			// duplicate entry.
			pack(out, new File(jar.getParentFile(), "test-classes"), "");
		}
		return jar;
	}

	static void pack(JarOutputStream out, File dir, String path) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				pack(out, f, path + f.getName() + "/");
			} else if (!f.getName().equals("MANIFEST.MF")) {
				out.putNextEntry(new JarEntry(path + f.getName()));
				Files.copy(f.toPath(), out);
			}
		}
	}

	static void assertHas(String out, String... lines) {
		for (String line : lines) {
			assertTrue(line + " in:\n" + out, out.contains(line));
		}
	}

	@Test
	public void defaultMasRunsAndEnds() throws Exception {
		String out = run(new File("."), mainJar(), 0);
		assertHas(out, "Injecting Jason agents", "Message from alice: hello", "Confirmed dead: alice",
				"Confirmed dead: bob", "MAS extinction, stop j_env", "Confirmed dead: j_env");
	}

	@Test
	public void badArgumentsExitWithOne() throws Exception {
		// Arguments go host, location, mas2j file, two booleans, then tier classes; location9 is
		// expected to be unknown.
		assertHas(run(new File("."), mainJar(), 1, "localhost", "location9", "default.mas2j"),
				"Location location9 not found");
		// The reserved .invalid domain never resolves, so no client can be found.
		assertHas(run(new File("."), mainJar(), 1, "nohost.invalid", "location1", "default.mas2j"),
				"No AgentScape client found on nohost.invalid");
		assertHas(run(new File("."), mainJar(), 1, "localhost", "location1", "default.mas2j", "false", "false",
				"java.lang.String"), "java.lang.String must be a subclass of jason.infra.agentscape.AosAg");
	}

	@Test
	public void rebuildJarMakesAnAgentArchive() throws Exception {
		// The rebuilt archive must start the given class, include the package folder and
		// default.mas2j with its MAS renamed, and leave out RunAosMAS.
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(RunAosMAS.rebuildJar(AosEnvironment.class, "renamed")));
		assertEquals(AosEnvironment.class.getName(), in.getManifest().getMainAttributes().getValue("Main-Class"));
		List<String> names = new ArrayList<String>();
		for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
			names.add(entry.getName());
			// Parsed straight from the stream, which reads only the current entry.
			if (entry.getName().equals("default.mas2j")) {
				assertEquals("renamed", new mas2j(in).mas().getSocName());
			}
		}
		assertTrue(names.toString(), names.contains("default.mas2j") && names.contains("jason/infra/agentscape/"));
		assertFalse(names.toString(), names.toString().contains("RunAosMAS"));
		assertEquals("a/b/", RunAosMAS.getBaseName("a/b/c.class"));
		// A trailing slash is ignored, so a folder's base is its parent; with no slash the base is
		// empty.
		assertEquals("a/", RunAosMAS.getBaseName("a/b/"));
		assertEquals("", RunAosMAS.getBaseName("c.class"));
	}

	@Test
	public void testMasPerceivesActsAndUsesRuntimeServices() throws Exception {
		File jar = testMasJar();
		String out = run(new File(jar.getParentFile(), "test-classes"), jar, 0, "localhost", "location1", "test.mas2j");
		assertHas(out, "a perceives all", "b perceives all", "a perceives only_a", "good action succeeded",
				"bad action failed", "b woke on the change", "c runs its own program", "names: [a,b,c]",
				"Confirmed dead: b", "Confirmed dead: a", "MAS extinction, stop j_env");
		assertFalse(out, out.contains("b perceives only_a") || out.contains("bad action succeeded"));
	}

	@Test
	public void testMasRunsInSyncMode() throws Exception {
		File jar = testMasJar();
		// The last three arguments name the agent, environment and controller tiers, so j_ctrl is
		// started and must end too.
		String out = run(new File(jar.getParentFile(), "test-classes"), jar, 0, "localhost", "location1", "test.mas2j",
				"true", "true", AosAgArch.class.getName(), AosEnvironment.class.getName(), AosExecutionControl.class.getName());
		assertHas(out, "state of a at cycle 3: 3", "bad action failed", "b woke on the change", "c runs its own program",
				"MAS extinction, stop j_ctrl", "Confirmed dead: j_ctrl", "Confirmed dead: j_env");
	}

	@Test
	public void agentsQtyOfAnEndedAgentIsZero() throws Exception {
		// Never initialised, so api is null and run stops at its first call, then still runs stop
		// and tries to report DEAD.
		AosAg ended = new AosAg("ended") {
			protected void setUp() {}
			protected void handle(Envelope env) {}
			protected void stop() {}
		};
		// With no host, run() fails at once and the agent ends.
		ended.run();
		assertEquals(0, ended.getRuntimeServices().getAgentsQty());
	}
}
