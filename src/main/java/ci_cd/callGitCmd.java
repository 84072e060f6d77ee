package ci_cd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class callGitCmd {

	// The folder every git command runs in
	private File dir;

	public static void call(String Dir, String FileName, String URL) {

		try {
			System.out.println(
					"************************************************************************************************************");
			callGitCmd obj = new callGitCmd();
			obj.dir = new File(Dir);

			
			ExportImport.debug("logDebug", "filename = " + FileName);
			
			// These strings are only log labels and are never executed.
			String initCommand = "git init" + " \"" + Dir + "\"\\";
			String statusCommand = "git status ";
			String remoteCommand = "git remote --v";
			String remoteAddCommand = "git"  +" remote add origin " + URL;
			String addCommand = "git add " + FileName;
			String commitCommand = "git commit -m " + FileName;
			String pushCommand = "git push -u origin master";
			
			// Each command is an argument array run without a shell, so spaces in Dir, URL or
			// FileName stay inside one argument, and "--" makes a value starting with "-" read as
			// a path or name. All of them run in Dir.
			String initOutput = obj.executeCommand(new String[] { "git", "init", "--", Dir });
			String statusOutput = obj.executeCommand(new String[] { "git", "status" });
			String remoteOutput = obj.executeCommand(new String[] { "git", "remote", "--v" });
			String remoteAddOutput = obj.executeCommand(new String[] { "git", "remote", "add", "--", "origin", URL });
			String addOutput = obj.executeCommand(new String[] { "git", "add", "--", FileName });
			String statusAfterAddOutput = obj.executeCommand(new String[] { "git", "status" });
			// The commit message is the file name.
			String commitOutput = obj.executeCommand(new String[] { "git", "commit", "-m", FileName });
			String pushOutput = obj.executeCommand(new String[] { "git", "push", "-u", "origin", "master" });
			
			
			
			
			// All commands have already finished, so these timestamps mark logging time, not when
			// each command ran.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", "-----------" + initCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", initOutput);
			
			ExportImport.debug("logInfo", "-----------" + statusCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", statusOutput);
			
			ExportImport.debug("logInfo", "-----------" + remoteCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", remoteOutput);
			
			ExportImport.debug("logInfo", "-----------" + remoteAddCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", remoteAddOutput);
			
			ExportImport.debug("logInfo", "-----------" + addCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", addOutput);
			
			ExportImport.debug("logInfo", "-----------" + statusCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", statusAfterAddOutput);
			
			ExportImport.debug("logInfo", "-----------" + commitCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", commitOutput);
			
			
			ExportImport.debug("logInfo", "-----------" + pushCommand + "-----------");
			System.out.println("INFO: " + dateFormat.format(new Date()) + " : " + "Session logout done");
			ExportImport.debug("logInfo", pushOutput);

		} catch (Exception e) {
			// Any exception skips the remaining log lines and is not rethrown.
			e.printStackTrace();

		}
	}

	/**
	 * Returns stdout and stderr merged, one "\n" per line, so a failed git command's message is in
	 * the text. The exit code is ignored. The output is read before waiting for the exit, so a
	 * command that writes more than a pipe holds does not block.
	 */
	private String executeCommand(String[] command) {

		StringBuffer output = new StringBuffer();

		try {
			Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			p.getOutputStream().close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}
			reader.close();
			p.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return output.toString();

	}

	/**
	 * The string is split on whitespace, so quotes do not group arguments. Output is read as in the
	 * array form.
	 */
	private String executeCommand(String command) {

		StringBuffer output = new StringBuffer();

		Process p;
		try {
			p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
			p.getOutputStream().close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}
			reader.close();
			p.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return output.toString();

	}
}
