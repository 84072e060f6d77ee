/*
 * Copies one object from a source org to a target org through the v3 REST calls, then hands the
 * package file to callGitCmd. main runs a fixed order: getProperties, log file setup, marker file,
 * exportSolution, importSolution, and then the git call. All state lives in static fields that one
 * step writes and a later step reads: session ids, API base URLs, TaskId, and job ids and states.
 * For example, loginIICS_1 fills sourceApiUrl, which lookupJob, exportJob, the status calls and
 * the download all build their URLs from. The marker file exists from start until the target
 * logout succeeds, so it is still on disk after any run that stops earlier.
 */
package ci_cd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds no instance state that the flow uses; every method is static and works on the shared
 * fields below.
 */
public class ExportImport {
	
	// Variables for Source IICS
	static String BASEURL = "";
	static String sourceUsername = "";
    static String sourcePassword = "";
    static String sourceProxyHost = "";
    static String sourceProxyPort = "";
    /**
     * Filled by loginIICS_1 and returned from it; it stays "" until a login reply is parsed, and
     * exportSolution checks for that "".
     */
    static String sourceSessionId = "";
    /**
     * Base URL for every source call after login, taken from the login reply's products list.
     */
    static String sourceApiUrl = "";
    /**
     * Taken from the properties, or from lookupJob when the property is empty; exportJob sends it
     * as the object id and importJob as the only include object.
     */
    static String TaskId = "";
	static String firstTaskName = "";
	static String firstTaskType = "";
	static String sourceOrgName;
	
	// Variables for Target IICS
    static String targetOrgName = "";
	static String targetUsername = "";
    static String targetPassword = "";
    static String targetProxyHost = null;
    static String targetProxyPort = null;        
    /**
     * Starts as "3" but getProperties overwrites it with the property value, which may be null;
     * main then falls back to 3.
     */
    static String RETRYCOUNT = "3";
    static String targetSessionId = "";
    static String targetApiUrl = "";
    
    // Directory for storing files and logs
    static String downloadDir = "C:\\Users\\devuser\\workspace\\CI-CD\\";
    // API call parameters
	static String defaultConflictResolution = "";
	// API call parameters for lookup
	static String lookupPath = "";
	static String lookupType = "";
	// Flag for enabling debug mode
	static Boolean debugFlag = false;
	// Variable for storing the filename for uploading git
	static String gitFileName = ""; 
	// Variable for the git repo to which the file is to be uploaded
	static String gitURL = "";
    /**
     * Created inside each login attempt, so lookupJob, exportJob and the status calls only work
     * after a login has set it.
     */
    static ObjectMapper objectMapper; 
	/**
	 * Number of login attempts; with 0 or a negative value the login loops never run and the
	 * session id stays "".
	 */
	static int retryCount; // Parameter for retrying the login request
    static String logDebug = "debug";
    static String logInfo = "info";
	
	// Parameters
    static int READ_TIMEOUT = 300000; //5 minutes
    /**
     * Written by exportJob and by each getExportStatus call; the export poll loop reads it to
     * decide whether to wait again.
     */
    static String exportJobState = "";
    static String exportJobMessage = "";
    static String exportJobId = "";
    /**
     * Ends the source login retry loop once true and gates the source logout.
     */
    static boolean sourceLoginSuccess = false;
    static String importJobState = "";
    static String importJobMessage = "";
    static String importJobId = "";
    /**
     * Ends the target login retry loop once true and gates the target logout and the marker file
     * deletion.
     */
    static boolean targetLoginSuccess = false; 
    /**
     * Set only by lookupJob, which returns it as the TaskId.
     */
    static String lookupJobId = "";
    
    // Create the Date format to be used in the Log file
    static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Date currentDate = new Date();
    
    // Initialize File to be used as the log file
    static String logFileName = "";
    /**
     * Created in main before the first debug call, because debug appends without a create option
     * and would fail on a missing file.
     */
    static File logFile;
    
    /**
     * Built from the initial downloadDir at class load; getProperties rebuilds it once downloadDir
     * points at the jar's folder.
     */
    static File markerFile = new File(downloadDir + "MarkerFile.txt");
    static OutputStream os;    
    
    
    // The driver class which calls all the other methods
	public static void main(String[] args) throws IOException, URISyntaxException {
		
		// Must run first: it resets downloadDir, and the log file name, marker file and package
		// path all depend on it.
		getProperties();
		// Create a log file
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// A timestamped name such as Log_20240101120000.txt gives each run its own log file.
		logFileName = downloadDir + "Log_" + df.format(new Date()) + ".txt";
		logFile = new File(logFileName);
		// The file has to exist before the first debug call, which opens it in append mode only.
		if (!logFile.exists()){
			logFile.createNewFile();
		}
			
		// An absent RETRYCOUNT key gives null and an empty one gives "", and both fall back to 3;
		// a non-numeric value makes parseInt throw out of main.
		if (RETRYCOUNT != null && RETRYCOUNT.length() > 0) {
			retryCount = Integer.parseInt(RETRYCOUNT);
        } else {
        	retryCount = 3;
        }
		
		debug("logInfo", "Version: 20180622");
		debug("logInfo", "Starting CI-CD utility");
		// Any marker file left by an earlier run is deleted and recreated here.
		markerFileCreation();
		
		// Call the method which exports from the source Org
		exportSolution();
			
		// Call the method which imports into the target Org
		importSolution();
		
		// Call the method for the git commands
		callGitCmd.call(downloadDir, gitFileName, gitURL);		
				
	}
		

	// Read the input parameters from the property file
	private static void getProperties() throws URISyntaxException{
		
		// getProperties reports to the console only, since the log file does not exist yet.
		Properties props = new Properties();
		//Name of the property file
		String inputFileName = "input.properties";
		InputStream propStream;
		
		try {
			// For a jar this is the jar's own path, so its parent folder becomes downloadDir.
			String path = ExportImport.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			// getParentFile returns a File, whose string form has no trailing separator, so one is
			// appended.
			downloadDir = new File(path).getParentFile() + File.separator;
			markerFile = new File(downloadDir + "MarkerFile.txt");
			System.out.println("downloadDir = " + downloadDir);
			// The property file is read from downloadDir, the folder that holds the jar.
			propStream = new FileInputStream(downloadDir+inputFileName);
			// If input.properties is missing, the FileNotFoundException skips everything below;
			// the fields keep their defaults and BASEURL stays "".
			props.load(propStream);
			propStream.close();
			System.out.println("propStream = " + propStream.toString());
			System.out.println("inputFileName = " + downloadDir+inputFileName);
								
			Date now = new Date();
			// Get source IICS details
			if (props.getProperty("BASEURL") != null && !props.getProperty("BASEURL").isEmpty()) {
				// BASEURL is required and is the only key checked here; every other key may be
				// absent and then reads as null.
				BASEURL = props.getProperty("BASEURL");
			}
			else {
				System.out.println("INFO: "+dateFormat.format(now) +" : "+"BASEURL not provided. Exiting... ");
				// Ends the JVM before any log file or marker file is made.
				System.exit(0);
			}	

			// The _1 keys describe the source org and the _2 keys the target org.
			sourceUsername = props.getProperty("USERNAME_1");
			sourcePassword = props.getProperty("PASSWORD_1");
			sourceProxyHost = props.getProperty("PROXYHOST_1");
			sourceProxyPort = props.getProperty("PROXYPORT_1");			
			// TaskId starts as "", so this test passes and TaskId takes the property value, or
			// null if the key is absent.
			if (TaskId != null) {
				TaskId = props.getProperty("TaskId");
			}
			// Used only when TaskId is empty, to find the object by its path and type.
			lookupPath = props.getProperty("lookupPath");
			lookupType = props.getProperty("lookupType");
			// Get target IICS details
			targetUsername = props.getProperty("USERNAME_2");
			targetPassword = props.getProperty("PASSWORD_2");
			targetProxyHost = props.getProperty("PROXYHOST_2");
			targetProxyPort = props.getProperty("PROXYPORT_2");
			
			// Read as a string here; main converts it to retryCount after the log file exists.
			RETRYCOUNT = props.getProperty("RETRYCOUNT");
			
			// Get other parameters for the import API call
			defaultConflictResolution = props.getProperty("defaultConflictResolution");
			// Get the flag which enables debug mode
			debugFlag = Boolean.valueOf(props.getProperty("debugFlag"));
			
			// Names the package file that the download writes, the upload reads, and the git step
			// receives.
			gitFileName = props.getProperty("gitFileName");	
			gitURL = props.getProperty("gitURL");
			
		}
		catch (FileNotFoundException e) {
			// Both catches only print the stack trace, so the run goes on with whatever fields
			// were set before the failure.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}	
	
	}
	
	// Export the job from the source Org
	private static void exportSolution() throws IOException {
		
		// The HTTP calls made through HttpURLConnection read https.proxyHost and https.proxyPort,
		// so setting them as JVM properties routes the source calls through the proxy.
		System.out.println("************************************************************************************************************");
		// Add proxy parameters into the JVM parameters if found
		if (sourceProxyHost != null && !sourceProxyHost.isEmpty() && sourceProxyHost.length() > 0) {
			debug("logDebug", "Proxy settings for first IICS Org: " + sourceProxyHost + ", " + sourceProxyPort);
			// Both values are put without a null check on the port, so a host without PROXYPORT_1
			// puts null.
			System.getProperties().put("https.proxyHost", sourceProxyHost);
			System.getProperties().put("https.proxyPort", sourceProxyPort);
		} else {
			debug("logDebug", "No proxy settings provided for first IICS Org.");
		}
		// Captured before the login so the console line shows when the login began.
		Date loginStart = new Date();	
		
		// Login to the source IICS Org.
		sourceSessionId = loginIICS_1();
		// An empty session id means every login attempt failed.
		if (sourceSessionId != "") {
			System.out.println("INFO: "+dateFormat.format(loginStart) +" : "+"Logging to Org " + sourceOrgName);
			debug("logDebug", "TaskId = " + TaskId);
			// If no TaskId is given in input.properties, run a lookup on lookupPath and lookupType to get the TaskId
			if (TaskId == null || TaskId.length() == 0) {
				// A lookup needs both lookupPath and lookupType; with either one missing, TaskId
				// stays empty and the export is sent with an empty id.
				if(lookupPath != null && !lookupPath.isEmpty() && lookupType != null && !lookupType.isEmpty()){
					TaskId = lookupJob(sourceSessionId, lookupPath, lookupType);
				}
				debug("logDebug", "TaskId = " + TaskId);
			} 
			
			// Each console line prints the time at which its step began.
			Date exportStart = new Date();	
			
			debug("logInfo","Exporting the job");
			System.out.println("INFO: "+dateFormat.format(exportStart) +" : "+"Exporting the job");
			// Call the Export Job API
			String exportJobId = exportJob(sourceSessionId, TaskId); 
			// Check the status of the job
			if(exportJobId != ""){
				// The first check runs right away, and the loop below repeats it only while the
				// state is IN_PROGRESS.
				getExportStatus(sourceSessionId, exportJobId);
				// The export runs on after it is started, so its status is read again each second
				// while it is IN_PROGRESS, for at most READ_TIMEOUT
				for (int waited = 0; exportJobState.equals("IN_PROGRESS") && waited < READ_TIMEOUT; waited += 1000) {
					try {
						// With READ_TIMEOUT at 300000 the loop waits at most 300 times, about five
						// minutes of sleeping plus request time.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Each call overwrites exportJobState, which is what ends the loop once the
					// state changes.
					getExportStatus(sourceSessionId, exportJobId);
				}
			}							
			
			// The download is attempted whatever state the poll ended in.
			Date downloadStart = new Date();	
			
			debug("logInfo", "Downloading the job export");
			System.out.println("INFO: "+dateFormat.format(downloadStart) +" : "+"Downloading the job export");		
			// Call the API to download the export file
			downloadExportFile(sourceSessionId, exportJobId);
			
			// Logout is skipped when the login never succeeded, and downloadExportFile throws
			// before reaching this line if the download fails.
			if (sourceLoginSuccess == true) {
				// Log out of the source IICS Org
				logoutIICS(sourceSessionId, sourceApiUrl);
				Date logoutTime = new Date();
				System.out.println("INFO: "+dateFormat.format(logoutTime) +" : "+"Logged out of Org "+ sourceOrgName);
				
			}

		} else {
			// Without a source login nothing is exported, so the run stops before the import
			// uploads a package left by an earlier run.
			throw new IOException("Login to the source Org failed");
		}
		
    }
	
	// Import the downloaded source file into the target Org
	private static void importSolution() throws IOException {
		
		// Runs only after exportSolution has returned normally, so a package file from this run's
		// download is present.
		System.out.println("************************************************************************************************************");
		// Add proxy parameters into the JVM parameters if found
		if (targetProxyHost != null && !targetProxyHost.isEmpty() && targetProxyHost.length() > 0) {
			debug("logDebug", "Proxy settings for second IICS Org: " + targetProxyHost + ", " + targetProxyPort);
			// Clearing first drops the source proxy values; when no target proxy is given this
			// branch is skipped and the source proxy stays in effect.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.getProperties().put("https.proxyHost", targetProxyHost);
			System.getProperties().put("https.proxyPort", targetProxyPort);
		} else {
			debug("logDebug", "No proxy settings provided for second IICS Org.");
		}
		// Captured before the login so the console line shows when the target login began.
		Date loginStart = new Date();	
		// Login to the target IICS Org.
		targetSessionId = loginIICS_2();
    	// With an empty target session id nothing is uploaded and the marker file is left in
    	// place.
    	if (targetSessionId != "") {	
    		
    		Date uploadStart = new Date();	
    		System.out.println("INFO: "+dateFormat.format(loginStart) +" : "+"Logging to Org " + targetOrgName);
			debug("logInfo", "Uploading the import file");			
			System.out.println("INFO: "+dateFormat.format(uploadStart) +" : "+"Uploading the import file");    		
    		// Call the API to upload the import file
    		String uploadJobId = uploadImportFile(targetSessionId);
    		
    		// uploadImportFile returns "" when the request failed and "error" when the reply
    		// reported an error; the import starts in neither case.
    		if(uploadJobId != "" && !uploadJobId.equals("error")){
    			debug("logInfo", "Starting the import job");
				Date importStart = new Date();
    			System.out.println("INFO: "+dateFormat.format(importStart) +" : "+"Starting the import job");
    			// Call the API to start the import job
    			importJob(targetSessionId, uploadJobId);
    		}
    		
    		// Reads the static importJobId that importJob sets, so it stays "" when the import job
    		// was never started or its call failed.
    		if(importJobId != ""){
    			// Check the status of the import job
    			getImportStatus(targetSessionId, importJobId);
    		}		

    		
    		// The marker file is deleted only after this logout, so its absence marks a run that
    		// got through the target logout.
    		if (targetLoginSuccess == true) {
    			// Log out of the target IICS Org
    			logoutIICS(targetSessionId, targetApiUrl);
				Date logoutTime = new Date();
    			System.out.println("INFO: "+dateFormat.format(logoutTime) +" : "+"Logged out of Org "+ targetOrgName);
    			// The only place in the normal flow where the marker file is removed.
    			markerFileDeletion();
    		}

    	}  		
		
	}	
		
		// Login to the source IICS Org
		public static String loginIICS_1() {
	        // Always true, so the retry block always runs.
	        boolean flagLogin = true;
	        // Set the parameters to be used for the API call
	        String body = "{\"username\": \"" + sourceUsername + "\"," + " \"password\":\"" + sourcePassword + "\"}";
	        // Any failure ends in one of the catches below, and the method still returns whatever
	        // sourceSessionId holds, which is "" if no attempt succeeded.
	        try {
	            if (flagLogin) {
	            	int loginCount = 0;
	            	// Retry logging in for the number of retries mentioned in the input.properties file
	            	while(loginCount < retryCount && sourceLoginSuccess == false){
	            		// Each attempt opens a new connection and sends the full request again.
	            		try {
			                URL url;
			                // Login goes to BASEURL; the later calls go to the API URL that this
			                // reply returns.
			                url = new URL(BASEURL + "/saas/public/core/v3/login");
			                HttpURLConnection uConn;
		            		uConn = (HttpURLConnection) url.openConnection();
			                uConn.setRequestMethod("POST");
			                uConn.setDoInput(true);
			                uConn.setDoOutput(true);
			                uConn.setUseCaches(false);
			                uConn.setRequestProperty("Accept-Charset", "UTF-8");
			                uConn.setRequestProperty("Content-Type", "application/json");
			                uConn.setRequestProperty("Accept", "application/json");
			                uConn.setRequestProperty("Content-Length", "body.length()");
			                // Set the timeout period for the request
			                uConn.setReadTimeout(READ_TIMEOUT);
				            // Start the connection
			                uConn.connect();
				            // The body goes out as single bytes per character through writeBytes,
				            // so non-ASCII characters in the username or password are truncated.
				            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
				            outStream.writeBytes(body);
			                outStream.flush();
			                outStream.close();
			                InputStream inStream;
				            // getInputStream throws on an error status, which counts as a failed
				            // attempt.
				            inStream = new DataInputStream(uConn.getInputStream());
			                objectMapper = new ObjectMapper();
			                JsonNode node;
							node = objectMapper.readTree(inStream);
			                // toString on a JsonNode keeps the JSON quotes, so they are stripped;
			                // a missing field reads as an empty string.
			                sourceSessionId = node.path("userInfo").path("sessionId").toString().replaceAll("\"", "");
				            // Splitting the products JSON on quotes makes every odd index a key or
				            // string value; for [{"name":"A","baseApiUrl":"U"}] index 7 is U.
				            String Products[] = node.path("products").toString().split("\"");
				            sourceOrgName = (node.path("userInfo").path("orgName")).toString().replaceAll("\"", "");
				            // A reply with fewer than eight pieces throws here, and the attempt
				            // counts as failed.
				            sourceApiUrl = Products[7];
				            inStream.close();
			                outStream.close();
					        // Set only after all fields are read, so a failure on any of them
					        // leaves the flag false and the loop retries.
					        sourceLoginSuccess = true;
		        			debug("logDebug", "baseApiUrl_1 = " + sourceApiUrl);
			                // The session id is logged only as asterisks, or as empty when there
			                // is none.
			                debug("logDebug", "icSessionId_1 = " + (sourceSessionId.isEmpty() ? "" : "********"));
			                debug("logDebug", "orgName_1 = " + sourceOrgName);
	            		} catch(Exception e1) {
	            			// Attempt numbers in the log start at 0.
	            			debug("logInfo", "Error while trying to log in. Attempt: " + loginCount);
	       			        sourceLoginSuccess = false;
                          	// With retryCount 3, the failures at counts 0 and 1 print and retry,
                          	// and the failure at count 2 throws.
                          	if(loginCount + 1 < retryCount){
		       			        e1.printStackTrace();
                          	}
                          	else {
                              debug("logInfo", "Login failed after multiple retries.");
                              // This leaves the retry loop; the outer catch prints it and the
                              // method returns the current session id.
                              throw new Exception();
                            }
	     		        } 
   		        	// Runs after a success too, but the loop then stops on the success flag.
   		        	loginCount++;
	            	}
	            }          
	        } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch(Exception e){
				// Catches the exception thrown after the last attempt, so the caller never sees an
				// exception from the login.
				e.printStackTrace();
			}
	        // The caller tells success from failure only by whether this is "".
	        return sourceSessionId;
	    }
	    
		
		
	    // Login to the target IICS Org
		public static String loginIICS_2() throws IOException {
        // loginIICS_2 repeats loginIICS_1 against the same BASEURL, writing the target fields and
        // the target flag instead.
        boolean flagLogin = true;
        // Set the parameters to be used for the API call
        String body = "{\"username\": \"" + targetUsername + "\"," + " \"password\":\"" + targetPassword + "\"}";
        try {
            if (flagLogin) {
            	int loginCount = 0;
            	// Retry logging in for the number of retries mentioned in the input.properties file
            	while(loginCount < retryCount && targetLoginSuccess == false){
            		try {
		                URL url;
		                url = new URL(BASEURL + "/saas/public/core/v3/login");
		                HttpURLConnection uConn;
	            		uConn = (HttpURLConnection) url.openConnection();
		
		                uConn.setRequestMethod("POST");
		                uConn.setDoInput(true);
		                uConn.setDoOutput(true);
		                uConn.setUseCaches(false);
		                uConn.setRequestProperty("Accept-Charset", "UTF-8");
		                uConn.setRequestProperty("Content-Type", "application/json");
		                uConn.setRequestProperty("Accept", "application/json");
		                uConn.setRequestProperty("Content-Length", "body.length()");
		                // Set the timeout period for the request
		                uConn.setReadTimeout(READ_TIMEOUT);
		                
			             // Start the connection
		                uConn.connect();
			            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
			            outStream.writeBytes(body);
		               	outStream.flush();
		                outStream.close();
		                InputStream inStream;
			            inStream = new DataInputStream(uConn.getInputStream());
	
		                objectMapper = new ObjectMapper();
		                JsonNode node;
						node = objectMapper.readTree(inStream);
		                // Kept in the static field as well as returned, so importSolution and the
		                // later calls share one session.
		                targetSessionId = node.path("userInfo").path("sessionId").toString().replaceAll("\"", "");
			            // The same split rule applies: index 7 is the second string after the
			            // first key, which for [{"name":"A","baseApiUrl":"U"}] is U.
			            String Products[] = node.path("products").toString().split("\"");
			            targetApiUrl = Products[7];
			            targetOrgName = (node.path("userInfo").path("orgName")).toString().replaceAll("\"", "");
			            inStream.close();
		                outStream.close();
				        // Also gates the target logout and the marker file deletion in
				        // importSolution.
				        targetLoginSuccess = true;
	        			debug("logDebug", "baseApiUrl_2 = " + targetApiUrl);
		                debug("logDebug", "icSessionId_2 = " + (targetSessionId.isEmpty() ? "" : "********"));
		                debug("logDebug", "orgName_2 = " + targetOrgName);
            		} catch(Exception e1){
            			debug("logInfo", "Error while trying to log in. Attempt: " + loginCount);
       			        targetLoginSuccess = false;
    					// The final failed attempt throws instead of printing, which ends the
    					// loop.
    					if(loginCount + 1 < retryCount){
                          	e1.printStackTrace();
                        }
                      	else {
                          debug("logInfo", "Login failed after multiple retries.");
                          throw new Exception();
                        }
     		        }
		           	loginCount++;
            	}
	                
            }          
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
        // Returns "" when every attempt failed, and importSolution then skips all target calls.
        return targetSessionId;
    }	
	
	// Run a lookup
    // Lookup API call:
    // BASE_API_URL/public/core/v3/lookup
    public static String lookupJob(String in_sessionId_v3, String path, String type) throws IOException {
        // Header params Accept & Content-Type : application/json
        // Authorization: in_sessionId_v3
        // Body params in json format : {"objects":[{"path":"<path>","type":"<type>"}]}
        String body = "{ \"objects\": [ { \"path\": \"" + path + "\", \"type\": \"" + type
                + "\" } ] }";
        // The body is built by concatenation, so a quote in path or type changes the JSON sent.
        debug("logDebug", "Lookup Body = " + body); 
        try {
            // Needs sourceApiUrl and objectMapper from a successful loginIICS_1.
            URL url = new URL(sourceApiUrl + "/public/core/v3/lookup");
            HttpURLConnection uConn;
            uConn = (HttpURLConnection) url.openConnection();
            uConn.setRequestMethod("POST");
            uConn.setDoInput(true);
            uConn.setDoOutput(true);
            uConn.setUseCaches(false);
            uConn.setRequestProperty("Accept-Charset", "UTF-8"); //$NON-NLS-1$
            uConn.setRequestProperty("Content-Type", "application/json");
            uConn.setRequestProperty("Accept", "application/json");
            uConn.setRequestProperty("Content-Length", "body.length()");
            // Every v3 call after login is authorized by this session header.
            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
            uConn.setReadTimeout(READ_TIMEOUT);
            uConn.connect();
            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
            outStream.writeBytes(body);
            outStream.flush();
            outStream.close();
            InputStream inStream;
            inStream = new DataInputStream(uConn.getInputStream());
            JsonNode node;
            // readTree uses the ObjectMapper created during login.
            node = objectMapper.readTree(inStream);
            // The Lookup object contains the Job Id
            String[] objects;
            // For [{"id":"X","path":"P","type":"T",...}] the quote split gives id X at index 3,
            // path P at index 7 and type T at index 11.
            objects = (node.path("objects").toString()).split("\"");
            // The found object's id becomes the TaskId that exportSolution sends to the export.
            lookupJobId = objects[3];
            // lookupPath and lookupType are replaced with the values the reply echoes back.
            lookupPath = objects[7];
            lookupType = objects[11];
            inStream.close();
            outStream.close();
            debug("logDebug", "LookupJobObject = " + (node.path("objects")).toString());
            debug("logDebug", "LookupJobId = " + lookupJobId);
            debug("logDebug", "LookupPath = " + lookupPath);
            debug("logDebug", "LookupType = " + lookupType);
        } catch (Exception e) {
            // On any failure lookupJobId keeps its previous value, "" on the first call, and that
            // becomes the TaskId.
            e.printStackTrace();
        }
        return lookupJobId;
    }	
	
    // Export the job from the source Org
    // Export API call
    public static String exportJob(String in_sessionId_v3, String in_TaskId) throws IOException {
        // Content-Type and Accept header parameters are set as "application/json"
        // The authorization parameter is set as the INFA-SESSION-ID
        // Body parameters are set as {"name":"<ExportName>","objects":[{"id":"<TaskID>"}]}
        String body = "{\"name\": \"export_ \", \"objects\" : [ { \"id\": \"" + in_TaskId + "\"}]}";
        // The export body asks for the single object whose id is the TaskId.
        debug("logDebug", "exportJob Body = " + body);
        try {
            // The export id in the reply keys both the status calls and the package download.
            URL url = new URL(sourceApiUrl + "/public/core/v3/export");
            HttpURLConnection uConn = (HttpURLConnection) url.openConnection();
            uConn.setRequestMethod("POST");
            uConn.setDoInput(true);
            uConn.setDoOutput(true);
            uConn.setUseCaches(false);
            uConn.setRequestProperty("Accept-Charset", "UTF-8"); //$NON-NLS-1$
            uConn.setRequestProperty("Content-Type", "application/json");
            uConn.setRequestProperty("Accept", "application/json");
            uConn.setRequestProperty("Content-Length", "body.length()");
            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
            uConn.setReadTimeout(READ_TIMEOUT);
            uConn.connect();
            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
            outStream.writeBytes(body);
            outStream.flush();
            outStream.close();
            InputStream inStream;
            inStream = new DataInputStream(uConn.getInputStream());
            JsonNode node;
            node = objectMapper.readTree(inStream);
            // Written to the static field, so getExportStatus and the download can use it.
            exportJobId = (node.path("id")).toString().replaceAll("\"", "");
            // The export poll loop in exportSolution reads this starting state.
            exportJobState = (node.path("status").path("state")).toString().replaceAll("\"", "");
            exportJobMessage = (node.path("status").path("message")).toString().replaceAll("\"", "");
            inStream.close();
            outStream.close();
            debug("logDebug", "Export Job Id = " + exportJobId);	           
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the static field, so after a failure the caller gets whatever was last stored
        // there.
        return exportJobId;
    }
    
    // Get the status of the export job using the job Id
    public static void getExportStatus(String in_sessionId_v3, String in_exportJobId) {
       // Failures are only printed, which leaves the state fields as they were; an IN_PROGRESS
       // state then keeps the poll loop waiting until its budget runs out.
       try {
            // The job id is appended to the export path to read that job's status.
            URL url = new URL(sourceApiUrl + "/public/core/v3/export/" + in_exportJobId);
            HttpURLConnection uConn = (HttpURLConnection) url.openConnection();
            uConn.setRequestMethod("GET");
            uConn.setDoOutput(true);
            uConn.setRequestProperty("Content-Type", "application/json");
            uConn.setRequestProperty("Accept", "application/json");
            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
            uConn.connect();
            InputStream inStream = new DataInputStream(uConn.getInputStream());
            JsonNode node;
            node = objectMapper.readTree(inStream);
            // Each status reply rewrites the id, state and message from the server's copy.
            exportJobId = (node.path("id")).toString().replaceAll("\"", "");
            exportJobState = (node.path("status").path("state")).toString().replaceAll("\"", "");
            exportJobMessage = (node.path("status").path("message")).toString().replaceAll("\"", "");
            inStream.close();
            debug("logInfo", "Status of export Job = " + exportJobState);
            debug("logDebug", "Status Message of export Job = " + exportJobMessage);          
 
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    // Download the export file
    // GET method is used so the response is going to be the content of the export file.
    // The auth parameter is the INFA-SESSION-ID(session id from the login call)
    // API Call BASE_API_URL/public/core/v3/export/<JobID>/package
    // Write the content into a file named gitFileName in downloadDir
    // A failed download is logged and thrown on, so the run stops before the import uploads a
    // package left by an earlier run.
    public static void downloadExportFile(String in_sessionId_v3, String in_exportJobId) throws IOException {
        try {
            // The package path appends /package to the status URL of the same job id.
            URL url = new URL(sourceApiUrl + "/public/core/v3/export/" + in_exportJobId + "/package");
            HttpURLConnection uConn = (HttpURLConnection) url.openConnection();
            uConn.setRequestMethod("GET");
            uConn.setDoOutput(true);
            uConn.setRequestProperty("Content-Type", "application/json");
            uConn.setRequestProperty("Accept", "application/json");
            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
            uConn.connect();
            InputStream inStream = uConn.getInputStream();
            // downloadDir already ends with a separator, so this path has two separators in a row.
            String saveFilePath = downloadDir + File.separator + gitFileName;
            // Overwrites any package left by an earlier run at the same path.
            FileOutputStream outputStream = new FileOutputStream(saveFilePath);
            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inStream.close();
            debug("logInfo", "File downloaded");
            inStream.close();
        } catch (Exception e) {
            // The failure is logged before it is thrown on to exportSolution and main.
            debug("logInfo", "Error while trying to download the export file");
            // This rethrows an IOException; only IOExceptions can reach this catch, so the
            // method's throws clause covers it.
            throw e;
        } 
    }
    
    // Log out of an IICS Org
    public static void logoutIICS(String icSessionId, String baseApiUrl) {
        // Used for both orgs; the caller passes the matching session id and API URL.
        URL url;
        try {
            // Logout goes to the API URL from the login reply, not to BASEURL.
            url = new URL(baseApiUrl + "/public/core/v3/logout");
            String body = "";
            HttpURLConnection uConn;
            uConn = (HttpURLConnection) url.openConnection();
            uConn.setRequestMethod("POST");
            uConn.setDoInput(true);
            uConn.setDoOutput(true);
            uConn.setUseCaches(false);
            uConn.setRequestProperty("Accept-Charset", "UTF-8"); //$NON-NLS-1$
            uConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            uConn.setRequestProperty("Accept", "application/json");
            uConn.setRequestProperty("Content-Length", "body.length()");
            // The session here travels in an icSessionId header, not in the INFA-SESSION-ID header
            // that the other calls use.
            uConn.setRequestProperty("icSessionId", icSessionId);
            uConn.setReadTimeout(READ_TIMEOUT);
            uConn.connect();
            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
            outStream.writeBytes(body);
            outStream.flush();
            outStream.close();
            // The reply body is opened and closed without being read; the call only needs a
            // success status.
            InputStream inStream = new DataInputStream(uConn.getInputStream());
            inStream.close();
            outStream.close();
            debug("logInfo", "Session logout done");
        } catch (MalformedURLException e) {
            // Logout failures are only printed, so the run goes on as if logout had succeeded.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Upload the import file to the target Org
    // Post multipart method is used for the upload
    public static String uploadImportFile(String in_sessionId) throws IOException {
        // Needs targetApiUrl from a successful loginIICS_2.
        String url = targetApiUrl + "/public/core/v3/import/package";
        // Stays "" on any exception, which importSolution reads as a failed upload.
        String uploadJobID = "";
        try {
            // This Apache client builds its own connection settings, separate from the
            // HttpURLConnection calls.
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(url);
            // Reads the file that downloadExportFile wrote, built from the same downloadDir and
            // gitFileName.
            File file = new File(downloadDir + gitFileName);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The package file is sent as a multipart part named package.
            builder.addPart("package", new FileBody(file));
            post.setEntity(builder.build());
            post.addHeader("INFA-SESSION-ID", in_sessionId);
            post.addHeader("ACCEPT", "application/json");
            HttpResponse response = client.execute(post);
            // Parsing errors in the reply, such as a reply too short to split, land in the catch
            // below and give "".
            uploadJobID = getUploadJobId(response.getEntity().getContent());
        } catch (ClientProtocolException e) {
        	debug("logInfo","Error while trying to upload the file");
            e.printStackTrace();
        } catch (IOException e) {
        	debug("logInfo","Error while trying to upload the file");
            e.printStackTrace();
        } catch (Exception e) {
        	debug("logInfo","Error while trying to upload the file");
            e.printStackTrace();
        } 
        // Returns a job id, "error", or "".
        return uploadJobID;
    }
    
    // Process the response from the upload import package call
	private static String getUploadJobId(InputStream is) throws FileNotFoundException, IOException {       
        // Reads the whole reply into one string before it is parsed.
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line breaks, so the reply's lines are joined with nothing between
            // them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
        	debug("logInfo","Error while trying to upload the file");
            e.printStackTrace();
        } catch (Exception e) {
        	debug("logInfo","Error while trying to upload the file");
            e.printStackTrace();
        } finally {
            // The reader, and with it the reply stream, is closed even when reading fails.
            if (br != null) {
                try {
					br.close();
				} catch (IOException e) {
		        	debug("logInfo","Error while trying to upload the file");
					e.printStackTrace();
				}catch (Exception e) {
		        	debug("logInfo","Error while trying to upload the file");
		            e.printStackTrace();
		        }
            }
        }
        // Splitting on quotes puts the first key at index 1 and the first string value at index 3;
        // for {"a":"J1",...} those are a and J1.
        String[] uploadParts = sb.toString().split("\"");
        // A reply whose first key is error is treated as a failed upload.
        String statusValue = uploadParts[1];
        // A reply with fewer than four pieces throws here, and the exception reaches
        // uploadImportFile.
        String retUploadJobID = uploadParts[3];
        if(statusValue.equals("error")){
        		debug("logInfo","Error while trying to upload the file");
        	debug("logDebug", sb.toString());
        	// The word error is used as the failure marker that importSolution checks for.
        	retUploadJobID = "error";
        }
        debug("logDebug", "uploadJobID = " + retUploadJobID);
        // Return JobId and use it for polling for status
        return retUploadJobID;
    }
	
	// Start the Import Job
	public static String importJob(String in_sessionId_v3, String uploadJobID) throws IOException {
	        // Header params Accept & Content-Type : application/json
	        // Authorization: in_sessionId
	        // Body params in json format : {"name": "importNAme", "importSpecification" : { "defaultConflictResolution": "OVERWRITE_ALL_CONFLICTS", "includeObjects": [ "taskPathMapName" ]}}' 
	        String body = "{\"name\": \"testImportName_ \", \"importSpecification\" : { \"defaultConflictResolution\": \"" + defaultConflictResolution + "\", " + " \"includeObjects\": [\"" + TaskId + "\" ]}}";
	        // The body names TaskId as the only object to import and takes the conflict rule from
	        // defaultConflictResolution.
	        debug("logDebug", "import body = " + body); 
	        try {
	            // The id from the upload reply goes in the path to start the import of that
	            // package.
	            URL url = new URL(targetApiUrl + "/public/core/v3/import/" + uploadJobID);
	            HttpURLConnection uConn;
	            uConn = (HttpURLConnection) url.openConnection();
	            uConn.setRequestMethod("POST");
	            uConn.setDoInput(true);
	            uConn.setDoOutput(true);
	            uConn.setUseCaches(false);
	            uConn.setRequestProperty("Accept-Charset", "UTF-8"); //$NON-NLS-1$
	            uConn.setRequestProperty("Content-Type", "application/json");
	            uConn.setRequestProperty("Accept", "application/json");
	            uConn.setRequestProperty("Content-Length", "body.length()");
	            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
	            uConn.setReadTimeout(READ_TIMEOUT);
	            uConn.connect();
	            DataOutputStream outStream = new DataOutputStream(uConn.getOutputStream());
	            outStream.writeBytes(body);
	            outStream.flush();
	            outStream.close();
	            InputStream inStream;
	            inStream = new DataInputStream(uConn.getInputStream());
	            JsonNode node = objectMapper.readTree(inStream);
	            // Stored in the static field that importSolution checks before asking for status.
	            importJobId = node.path("id").toString().replaceAll("\"", "");
				importJobState = (node.path("status").path("state")).toString().replaceAll("\"", "");
				importJobMessage = (node.path("status").path("message")).toString().replaceAll("\"", "");
				inStream.close();
				outStream.close();
	            debug("logDebug", "ImportJobId = " + importJobId);
	            debug("logDebug", "ImportJobState = " + importJobState);
	            debug("logDebug", "ImportJobMessage = " + importJobMessage);
	        } catch (Exception e) {
	        	debug("logInfo", "Error while trying to import the file");
	            e.printStackTrace();
	        }
	        // On failure this is still whatever the static field held before, "" in a normal run.
	        return importJobId;
	    }
	
	// Get status of the import Job
	public static void getImportStatus(String in_sessionId_v3, String in_importJobId) throws IOException {
		 // Asks for the status once, with no polling, so the logged state is the state at that
		 // moment.
		 try {
	            // API Call BASE_API_URL/public/core/v3/import/<Job ID>
	            URL url = new URL(targetApiUrl + "/public/core/v3/import/" + in_importJobId);
	            HttpURLConnection uConn = (HttpURLConnection) url.openConnection();
	            uConn.setRequestMethod("GET");
	            uConn.setDoOutput(true);
	            uConn.setRequestProperty("Content-Type", "application/json");
	            uConn.setRequestProperty("Accept", "application/json");
	            uConn.setRequestProperty("INFA-SESSION-ID", in_sessionId_v3);
	            uConn.connect();
	            InputStream inStream = new DataInputStream(uConn.getInputStream());
	            JsonNode node = objectMapper.readTree(inStream);
	            // The reply's id, state and message replace what importJob stored.
	            importJobId = (node.path("id")).toString().replaceAll("\"", "");
	            importJobState = (node.path("status").path("state")).toString().replaceAll("\"", "");
	            importJobMessage = (node.path("status").path("message")).toString().replaceAll("\"", "");
	            inStream.close();
	            debug("logDebug", "UploadJobId = " + importJobId);
	            debug("logDebug", "UploadJobState = " + importJobState);
	            debug("logDebug", "UploadJobMessage = " + importJobMessage);
	            
	        } catch (Exception e) {
	        	debug("logInfo", "Error while trying to check the status of the import");
	            e.printStackTrace();
	        }
	}
	
	// Method to write the date time stamped string into the log file
    public static void debug(String mode, String message) throws IOException
    {
    	// Each line gets the current time in the shared yyyy/MM/dd HH:mm:ss format.
    	Date currentDate = new Date();
    	// Modes are compared ignoring case, and any mode other than logInfo or logDebug writes
    	// nothing.
    	if (mode.equalsIgnoreCase("logInfo")){
    		String data = "INFO: " + dateFormat.format(currentDate)+" : " + message + System.lineSeparator();
    		// APPEND without CREATE makes Files.write throw when the log file does not exist.
    		Files.write(Paths.get(logFileName), data.getBytes(), StandardOpenOption.APPEND);
    	} else if(mode.equalsIgnoreCase("logDebug")){
    		// Debug lines are written only when debugFlag is true, which needs the property value
    		// true, in any case.
    		if(debugFlag == true){
    			String data = "DEBUG: " + dateFormat.format(currentDate)+" : " + message + System.lineSeparator();
    			Files.write(Paths.get(logFileName), data.getBytes(), StandardOpenOption.APPEND);
    		}
    	}
    }
    
	/**
	 * Run once at start so that each run begins with a new marker file.
	 */
	public static void markerFileCreation() throws IOException{
		// A leftover marker file is deleted first, so createNewFile below can make a new one.
		if(markerFile.exists()){
			debug("logDebug","File " + downloadDir + "MarkerFile.txt already exists.");
			markerFileDeletion();
    	}
    	// createNewFile returns false instead of throwing when the file already exists, and then
    	// nothing is logged.
    	if(markerFile.createNewFile()){
    		debug("logDebug","File "+ downloadDir + "MarkerFile.txt created.");
    	}
	}

	/**
	 * Called by markerFileCreation for a leftover file and by importSolution after the target
	 * logout.
	 */
	public static void markerFileDeletion() throws IOException{
		try{
			// File.delete reports failure by returning false rather than throwing, so the catch
			// sees only exceptions such as a security error.
			markerFile.delete();
			// Logged after every delete call, whether the file was actually removed or not.
			debug("logDebug","File "+ downloadDir + "MarkerFile.txt deleted.");
		} catch(Exception e){
			debug("logInfo","Error while deleting the Marker File, " + downloadDir + "MarkerFile.txt");
            e.printStackTrace();
		}
	}
	
}
