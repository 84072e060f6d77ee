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
			String Commmnd_1 = "git init" + " \"" + Dir + "\"\\";
			String Commmnd_2 = "git status ";
			String Commmnd_3 = "git remote --v";
			String Commmnd_4 = "git"  +" remote add origin " + URL;
			String Commmnd_5 = "git add " + FileName;
			String Commmnd_6 = "git commit -m " + FileName;
			String Commmnd_7 = "git push -u origin master";
			
			// Each command is an argument array run without a shell, so spaces in Dir, URL or
			// FileName stay inside one argument, and "--" makes a value starting with "-" read as
			// a path or name. All of them run in Dir.
			String op7 = op7 = obj.executeCommand(new String[] { "git", "init", "--", Dir });
			String op6 = obj.executeCommand(new String[] { "git", "status" });
			String op5 = obj.executeCommand(new String[] { "git", "remote", "--v" });
			String op4 = obj.executeCommand(new String[] { "git", "remote", "add", "--", "origin", URL });
			String op3 = obj.executeCommand(new String[] { "git", "add", "--", FileName });
			String op6b = obj.executeCommand(new String[] { "git", "status" });
			// The commit message is the file name.
			String op2 = obj.executeCommand(new String[] { "git", "commit", "-m", FileName });
			String op = obj.executeCommand(new String[] { "git", "push", "-u", "origin", "master" });
			
			
			
			
			// All commands have already finished, so these timestamps mark logging time, not when
			// each command ran.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date_init_1 = new Date();
			Date date_init_2 = new Date();
			Date date_init_3 = new Date();
			Date date_init_4 = new Date();
			Date date_init_5 = new Date();
			Date date_init_6 = new Date();
			Date date_init_7 = new Date();
			Date date_init_8 = new Date();
			Date date_init_9 = new Date();
			System.out.println("INFO: " + dateFormat.format(date_init_1) + " : " + "Session logout done");
			ExportImport.debug("logInfo", "-----------" + Commmnd_1 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_2) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op7);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_2 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_3) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op6);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_3 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_4) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op5);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_4 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_5) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op4);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_5 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_6) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op3);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_2 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_7) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op6b);
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_6 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_8) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op2);
			
			
			ExportImport.debug("logInfo", "-----------" + Commmnd_7 + "-----------");
			System.out.println("INFO: " + dateFormat.format(date_init_9) + " : " + "Session logout done");
			ExportImport.debug("logInfo", op);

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
