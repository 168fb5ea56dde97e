package com.dravodex.jsplus;

import java.lang.instrument.ClassFileTransformer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;

import com.dravodex.tool.CommonTools;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Launcher that installs a runtime agent and writes the bytes of each loaded class whose name
 * matches a regex to disk, then starts the normal console.
 */
public final class MainAgent {
	protected static long mainAgentClassCurrentIndex = 0L;
	protected static String mainAgentClassMatches = null;
	protected static String mainAgentClassExportIndex = null;
	protected static String mainAgentClassExportPath = null;

	public static void main(String[] args) {
		ByteBuddyAgent.install();
		// The "" prefix turns a missing variable into the text "null". That pattern matches only a
		// class named exactly "null", and the index flag then stays off.
		mainAgentClassMatches = ""+System.getenv("MainAgentClassMatches");
		mainAgentClassExportIndex = ""+System.getenv("MainAgentClassExportIndex");
		mainAgentClassExportPath = System.getenv("MainAgentClassExportPath");
		// With no export path set, files go under the jsplus path in "javaClasses". The console sets
		// JS_PLUS_PATH only after the first classes load, so it is resolved here the same way:
		// system property, environment variable, folder of the jar.
		if(mainAgentClassExportPath==null) {
			String jsPlusPath = System.getProperty(ScriptConsole.JS_PLUS_PATH_KEY, System.getenv(ScriptConsole.JS_PLUS_PATH_KEY));
			mainAgentClassExportPath = (jsPlusPath == null ? CommonTools.getJarPath(MainAgent.class) : jsPlusPath) + "/javaClasses/";
		}
		System.out.println("MainAgentClassMatches: "+mainAgentClassMatches);
		System.out.println("MainAgentClassExportIndex: "+mainAgentClassExportIndex);
		System.out.println("MainAgentClassExportPath: "+mainAgentClassExportPath);
		System.out.println("MainAgentClassExportPath using default (e.g. CurrentFolder/javaClasses)");
		ByteBuddyAgent.getInstrumentation().addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain protectionDomain, byte[] classfileBuffer) {
				if(className!=null) {
					// className uses '/' separators, so the regex must match names like
					// "java/lang/String".
					if(className.matches(mainAgentClassMatches)) {
						saveBytecode(className, classfileBuffer);
					}
				}
				// The bytes come back unchanged, so classes are only copied, never altered.
				return classfileBuffer;
			}
			// Classes load on many threads; one save at a time keeps each index unique.
			private synchronized void saveBytecode(String className, byte[] bytes) {
				try {
					String classFileName = URLEncoder.encode(className.replace('/', '.'), StandardCharsets.UTF_8.toString());//URL Encoding to prevent illegal filenames
					// The index prefix keeps load order and stops same-named classes from
					// overwriting each other.
					if(mainAgentClassExportIndex.equals("true")) {
						classFileName = mainAgentClassCurrentIndex+"_"+classFileName;
					}
					Path path = Paths.get(mainAgentClassExportPath, classFileName + ".class");
					Files.createDirectories(path.getParent());
					Files.write(path, bytes);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// The counter advances even when a write fails, so index numbers can have
					// gaps.
					mainAgentClassCurrentIndex++;
				}
			}
		});
		com.dravodex.jsplus.Main.appMain(args);
	}
}
