/*
 * Runs one campaign session step on a background thread: run() dispatches on AdContext.mode to the
 * startup flow, to showing a mid-game or game-over offering, or to a send-to-friend SMS flow.
 * Texts and server paths come from a stored record, application properties or a bundled resource.
 * Campaign headers and offering descriptions arrive as '|'-separated text over HTTP or a raw
 * socket and are parsed into static arrays shared with AdWorker and AdContext. Media is downloaded
 * once and cached in record stores under a "cur_" or "next_" prefix chosen by
 * AdContext.useNextStores. When offline or after a failed report, report lines are appended to
 * record stores and later posted as one '~'-joined batch; blocking UI steps wait on AdContext.lock
 * until notified or timed out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor only resets the result code and loads texts; all network, record-store and UI
 * work happens in run(), which blocks on network I/O and on waits on AdContext.lock.
 */
public final class AdSession implements Runnable {
	/**
	 * saveMaxValues writes the three max* values and loadMaxValues reads them back into peCount,
	 * leCount and scCount. saveUpdateStatus writes bannerCycleCount or emptyCycleCount, and
	 * loadUpdateStatus reads the same two stores into bannerOfflineCount and emptyOfflineCount.
	 */
	private static int maxPageCount, maxLevelCount, maxScoreCount, peCount, leCount, scCount, bannerCycleCount, emptyCycleCount, bannerOfflineCount, emptyOfflineCount;
	/**
	 * Both are read by loadMaxValues. maxValuesOffline records whether the max values were saved
	 * while offline, and its negation is passed as keepSession when the counters are queued as
	 * report lines.
	 */
	private static long maxValuesTime;
	private static boolean maxValuesOffline;
	/**
	 * The socket and its streams persist across socketPost calls so several requests can share one
	 * connection. They are closed only when socketPost opens a new connection or at the end of
	 * processOfferings on the no-wait path.
	 */
	public SocketConnection socket;
	public DataOutputStream socketOut;
	public DataInputStream socketIn;
	public InputStreamReader socketReader;
	/**
	 * When true, the next socketPost closes any existing connection and opens a new one, then sets
	 * this back to false. Setting it false lets the following requests reuse the open socket.
	 */
	private static boolean socketReuse;
	/**
	 * Set by setBaseUrl: hostName is the host part of the first URL and hostPort is host plus ':'
	 * plus AdContext.socketPort, used both to open the socket and in the Host header.
	 */
	private String hostName, hostPort;
	/**
	 * Socket requests are built on baseUrl or mediaBaseUrl, which are paths without a host,
	 * because socketPost writes them straight into the request line. HTTP requests use
	 * serverBaseUrl or AdContext.firstUrl, which keep the full scheme and host.
	 */
	public static String baseUrl, mediaBaseUrl, serverBaseUrl;
	/**
	 * Lets prepareOfferingState load the stored last-offering details only once while offline;
	 * reset to false after a game-over run.
	 */
	private static boolean offeringShown = false;
	/**
	 * startOfferingDetails is the cached start offering (record key 6), offeringDetails is the
	 * offering text parsed in the current run, and campaignStartDetails is the header response
	 * (record key 5).
	 */
	private String startOfferingDetails = "", offeringDetails = "", campaignStartDetails = "";
	/**
	 * "0" when no cached start offering exists; otherwise the first field of the parsed offering.
	 * fetchStartMedia fetches a fresh offering when it is "0".
	 */
	private String campaignId;
	private AdWorker worker = null;
	public static boolean workerStarted = false;
	/**
	 * Set when a coupon phone number has been entered; together with an offline or failed state it
	 * makes processOfferings flush the queued offline report.
	 */
	private boolean hasOfferings = false;
	/**
	 * One entry per offering group. Each entry is a Vector holding a single inner Vector whose
	 * element 0 is the group type as text, followed by that group's tokens.
	 */
	private Vector offeringGroups[];
	/**
	 * Built per run with 30 slots: slot 0 holds the running offering count, later slots hold type
	 * codes, choice indexes and entered numbers. The used slots are joined with '-' and sent as
	 * the ids report.
	 */
	private String offeringIds[];
	/**
	 * Names of extra media items listed after the eight offering fields; filled only when
	 * parseResponse runs with firstTime true.
	 */
	private static String extraMediaNames[];
	private static int offeringSeq;
	/**
	 * Each choice text starts with a one-digit action type, followed by a label and, optionally, a
	 * target beginning at the first "http".
	 */
	private static String offeringChoices[];
	/**
	 * imageBlobs collects downloaded media to cache; loadedBlobs holds pieces read back from the
	 * cache by splitRecords.
	 */
	private static Vector imageBlobs, loadedBlobs;
	/**
	 * Holds the last result of parseHeaderValues: true when the header says to stop or when no
	 * further offering request is needed.
	 */
	private static boolean noMoreOfferings;
	/**
	 * Read cursor for nextToken on this class's side: tokenPos is where the next token starts and
	 * nextSeparatorPos is the '|' that ends it. parseResponse and parseHeaderValues reset both
	 * before reading.
	 */
	private static int nextSeparatorPos, tokenPos;

	/**
	 * Eight header fields from parseHeaderValues. Uses in this class: 0 is sent as "s" and "-1"
	 * there means stop; 1 is the client id; 2 is "0" when phone numbers must be asked for; 3 and 4
	 * are language code and version; 5 "0" means more offerings follow; 6 is compared with "0" in
	 * fetchStartMedia; 7 is the maximum cycle count.
	 */
	public static String configValues[] = new String[8];
	/**
	 * Eight offering fields from parseResponse. Uses here: 0 is the campaign id sent as "ca", 1 is
	 * sent as "oi", 3 is the progress threshold for mode 3, 4 is a message text, 6 is the group
	 * count and 7 the number of extra media names.
	 */
	public static String offeringConfig[] = new String[8];
	/**
	 * Set once an offering has been handled outside mode 1; at the end of processOfferings it
	 * makes the display be released on the no-wait path.
	 */
	private static boolean offlineFlag = false;
	
	/**
	 * storedLanguageVersion is the version in the cached header and languageVersion the one just
	 * received; a difference makes runSession download new texts.
	 */
	private static String storedLanguageVersion, languageVersion, languageCode;
	/**
	 * The raw client id record, sent as "eci" by requestFallbackContent even when it is empty.
	 */
	public static String storedClientId;
	/**
	 * Which stored offering is being processed: 0 start, 1 first, 2 game-over, 3 last. Only state
	 * 0 makes parseResponse also read the extra media names.
	 */
	private static int sessionState;

	public AdSession(){
		AdContext.resultCode = 0;
		loadConfiguration();
	}

	/**
	 * Order of sources: the stored text record first; if there is none, application properties; if
	 * any required property is missing, the bundled resource file. An IA-X-firstURL property is
	 * applied after the texts so it overrides the URL from the list. When every property is
	 * present, params stays null, so no text list is applied and saveLanguageTexts stores nothing,
	 * and the next construction takes this property path again. All exceptions are swallowed,
	 * leaving whatever AdContext fields were set so far.
	 */
	private void loadConfiguration() {
		try {
			String params[];
			if((params = loadLanguageTexts())==null){
				AdContext.disclaimerErrorText = AdContext.midlet.getAppProperty("IA-X-errorInDisclaimerNotice");
				AdContext.disclaimerTitle = AdContext.midlet.getAppProperty("IA-X-disclaimerTitle");
				AdContext.disclaimerText = AdContext.midlet.getAppProperty("IA-X-disclaimerText");
				String cmdOk = AdContext.midlet.getAppProperty("IA-X-cmdOK");
				// Falls back to a plain "OK" or "EXIT" label when the property is absent, so the
				// commands are never built with a null label.
				AdContext.okCommand = (cmdOk!=null)?new Command(cmdOk,Command.OK,1):new Command("OK",Command.OK,1);
				String cmdExit = AdContext.midlet.getAppProperty("IA-X-cmdExit");
				AdContext.exitCommand = (cmdExit!=null)?new Command(cmdExit,Command.EXIT,1):new Command("EXIT",Command.EXIT,1);
				AdContext.offlineReportPage = AdContext.midlet.getAppProperty("IA-X-offlineReportPageStr");
				AdContext.offeringPage = AdContext.midlet.getAppProperty("IA-X-getOfferingPageStr");
				AdContext.mediaPage = AdContext.midlet.getAppProperty("IA-X-mediaPageStr");
				AdContext.updateStatusPage = AdContext.midlet.getAppProperty("IA-X-updateStatusPageStr");
				AdContext.languageFilePage = AdContext.midlet.getAppProperty("IA-X-languageFilePageStr");
				AdContext.socketPort = AdContext.midlet.getAppProperty("IA-X-socketPort");
				String firstUrl = AdContext.midlet.getAppProperty("IA-X-firstURL");
				// A single missing property is enough to replace the whole set with the bundled
				// resource list, which is then also saved as the stored text record.
				if(firstUrl == null || AdContext.disclaimerErrorText == null|| AdContext.disclaimerTitle == null || AdContext.disclaimerText == null ||
						cmdOk == null || cmdExit == null || AdContext.offlineReportPage == null || AdContext.offeringPage == null || AdContext.mediaPage == null|| AdContext.updateStatusPage == null || AdContext.languageFilePage == null || AdContext.socketPort ==null){
					params = loadLanguageFromResource();
					applyConfig(params);
				}
				// Runs after applyConfig, so a property URL wins over the URL at position 24 of
				// the text list.
				if(firstUrl != null)
					setBaseUrl(firstUrl);
				saveLanguageTexts(params);
			}
			else
				applyConfig(params);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Maps the text list by position, so the list needs at least 42 entries; a shorter list throws
	 * ArrayIndexOutOfBoundsException, which every caller catches. Entry 17 is trimmed but not
	 * stored anywhere.
	 */
	private void applyConfig(String params[]){
		AdContext.errorText = trimLine(params[0]);
		AdContext.disclaimerErrorText = trimLine(params[1]);
		AdContext.messageTitle = trimLine(params[2]);
		AdContext.disclaimerTitle = trimLine(params[3]);
		AdContext.disclaimerText = trimLine(params[4]);
		AdContext.ageLabel = trimLine(params[5]);
		AdContext.genderLabel = trimLine(params[6]);
		AdContext.ageFormTitle = trimLine(params[7]);
		AdContext.phoneLabel = trimLine(params[8]);
		AdContext.smsFormTitle = trimLine(params[9]);
		AdContext.smsLabel = trimLine(params[10]);
		AdContext.smsSentText = trimLine(params[11]);
		AdContext.langText12 = trimLine(params[12]);
		AdContext.okCommand = new Command(trimLine(params[13]),Command.OK,1);
		AdContext.exitCommand = new Command(trimLine(params[14]),Command.EXIT,1);
		AdContext.confirmCommand = new Command(trimLine(params[15]),Command.OK,1);
		AdContext.loadingText = trimLine(params[16]);
		trimLine(params[17]);
		AdContext.couponPhoneTitle = trimLine(params[18]);
		AdContext.smsPhoneTitle = trimLine(params[19]);
		AdContext.choiceTexts = new String[2];
		AdContext.choiceTexts[0] = trimLine(params[20]);
		AdContext.choiceTexts[1] = trimLine(params[21]);
		AdContext.pressKeyText = trimLine(params[22]);
		AdContext.langText23 = trimLine(params[23]);
		// Entry 41 is read before entry 24 because setBaseUrl builds hostPort from
		// AdContext.socketPort.
		AdContext.socketPort = trimLine(params[41]);
		setBaseUrl(trimLine(params[24]));
		AdContext.fatalErrorText = trimLine(params[25]);
		AdContext.textDirection = trimLine(params[26]);
		AdContext.rightToLeft = false;
		// Right-to-left is chosen when the direction text merely contains the phrase, so extra
		// words around it still match.
		if(AdContext.textDirection.indexOf("right-to-left") != -1)
			AdContext.rightToLeft = true;
		String mw = trimLine(params[27]);
		// An empty or non-numeric entry leaves maxOfflineCycles at its previous value instead of
		// failing the whole list.
		if(!mw.equals("")) {
			try {
				int value = Integer.valueOf(mw).intValue();
				AdContext.maxOfflineCycles = value;
			} catch(Exception e) {}
		}
		AdContext.langText28 = trimLine(params[28]);
		AdContext.reportErrorTitle = trimLine(params[29]);
		AdContext.reportErrorText = trimLine(params[30]);
		AdContext.langText31 = trimLine(params[31]);
		AdContext.langText32 = trimLine(params[32]);
		String connectionValue = trimLine(params[33]);
		// The text only sets connectionMode when the current value is neither 0 nor 1; a value
		// that does not parse becomes 0. For example, mode -1 with text "1" gives 1, text "x"
		// gives 0, and a mode already at 0 stays 0 whatever the text says.
		if((AdContext.connectionMode == -1 || (AdContext.connectionMode != 0 && AdContext.connectionMode != 1)) && !connectionValue.equals("")){
			try {
				int value = Integer.valueOf(connectionValue).intValue();
				AdContext.connectionMode = value;
			} catch(Exception e) {AdContext.connectionMode = 0;}
		}
		AdContext.langText34 = trimLine(params[34]);
		AdContext.colorScheme = trimLine(params[35]);
		AdContext.inverted = false;
		if(AdContext.colorScheme.indexOf("inverted") != -1)
			AdContext.inverted = true;
		AdContext.offlineReportPage = trimLine(params[36]);
		AdContext.offeringPage = trimLine(params[37]);
		AdContext.mediaPage = trimLine(params[38]);
		AdContext.updateStatusPage = trimLine(params[39]);
		AdContext.languageFilePage = trimLine(params[40]);
	}
	
	private void setBaseUrl(String firstUrl){
		int index = firstUrl.indexOf("?");
		AdContext.firstUrl = firstUrl;
		if (index >= 0)
			AdContext.firstUrl = firstUrl.substring(0, index);
		hostName = AdContext.firstUrl.substring(7);
		int pathIndex = -1;
		if((pathIndex = hostName.indexOf("/"))!=-1){
			hostName = hostName.substring(0, pathIndex);
		}
		hostPort = hostName + ":" + AdContext.socketPort;
		serverBaseUrl = AdContext.firstUrl.substring(0, AdContext.firstUrl.indexOf("ClientStart"));
		mediaBaseUrl = AdContext.firstUrl.substring(7).substring(pathIndex);
		String temp = mediaBaseUrl.substring(1);
		baseUrl = mediaBaseUrl.substring(0, temp.indexOf("/") + 2);
	}
	
	/**
	 * Null and empty both become "". If the value contains '\r' anywhere, the last character is
	 * cut off, which removes the '\r' left at line ends when CRLF text is split on '\n'; for
	 * example "OK\r" becomes "OK".
	 */
	private static String trimLine(String value){
		if(value==null || value.equals(""))
			return "";
		if(value.indexOf("\r")!=-1)
			return value.substring(0, value.length() - 1);
		return  value;
	}

	/**
	 * Startup flow for mode 1: restore status and cached header, show the start screen when
	 * needed, flush stored counters as report lines, obtain a fresh header (live, queued or
	 * fallback), refresh texts if the language version changed, ask for age and gender when a new
	 * header is needed, persist the header and client id, and then process offerings. Any
	 * Throwable shows an error screen and returns the current result code.
	 */
	private byte runSession() {
		try {
			byte[] buf;
			String temp;
			// Forces the first socketPost of this session to open a new connection.
			socketReuse = true;
			loadStatus();
			AdContext.clientId = readClientId();
			// "-1" means no stored client id; such a client cannot use the cache and goes to
			// requestFallbackContent below.
			if (!AdContext.clientId.equals("-1")) {
				AdContext.noCampaign = false;
				// From a status counter of 2 on, the cur_/next_ store set is swapped and saved at
				// once, so the record reads below already use the swapped prefix.
				if(AdContext.statusCounter >= 2){
					AdContext.useNextStores = !AdContext.useNextStores;
					saveStatus();
				}
				campaignStartDetails = readRecordByKey(5);
				if(!(campaignStartDetails == null) && !campaignStartDetails.equals("")){
					// Fills configValues from the cached header; a non-numeric field 7 makes
					// parseInt throw and the outer catch show the error screen.
					noMoreOfferings = parseHeaderValues(campaignStartDetails);
					AdContext.noCampaign = false;
					storedLanguageVersion = configValues[4];
					AdContext.maxCycles = Integer.parseInt(configValues[7]);
					startOfferingDetails = readRecordByKey(6);
					// Parses the cached start offering with firstTime true, refilling
					// offeringConfig and extraMediaNames; an empty cache returns false and leaves
					// offeringConfig as it was, which is why hasStartOffering is decided from the
					// text itself.
					parseResponse(startOfferingDetails,true, false);
					AdContext.hasStartOffering = false;
					campaignId = "0";
					if(!startOfferingDetails.equals("")){
						AdContext.hasStartOffering = true;
						campaignId = offeringConfig[0];
					}
				}else{
					AdContext.noCampaign = true;
					AdContext.hasStartOffering = false;
					AdContext.actionPending = false;
					AdContext.offlineCycles = 0;
					saveStatus();
					campaignId = "0";
				}
			}else{
				AdContext.hasStartOffering = false;
				AdContext.actionPending = false;
				AdContext.offlineCycles = 0;
				saveStatus();
				campaignId = "0";
			}
			// In UI mode 1 the start screen is shown whenever no usable cached offering exists or
			// the offline budget is used up, then the thread blocks until notified. Example:
			// maxCycles 3 and offlineCycles 2 give 3 - 2 - 1 = 0, so the screen appears.
			if(AdContext.uiMode == 1) {
				if(AdContext.noCampaign || !AdContext.hasStartOffering || AdContext.offlineMode || (AdContext.maxCycles - AdContext.offlineCycles - 1) <= 0){
					AdContext.getInstance().showStartScreen();
					AdContext.getInstance().showCurrent();
					AdContext.waitFor(AdContext.lock, -1L);
					// A result code of 1 set while the start screen was up ends the session before
					// any network work.
					if(AdContext.resultCode == 1){
						return AdContext.resultCode;
					}
				}
			}else{
				AdContext.startupPhase = true;
			}
			// Loads stored counters before building the report prefix below, so the prefix carries
			// the last saved progress, score, level and save time.
			loadMaxValues();
			loadUpdateStatus(2);
			loadUpdateStatus(1);
			String upServiceReport = "pe=" + peCount + "&le=" + leCount + "/sc=" + scCount + "/d=" + maxValuesTime;
			// Stored banner and empty-cycle counts become one queued report line each, tagged with
			// the current session value and the count. After zeroing the in-memory count,
			// saveUpdateStatus rewrites that store from the matching cycle counter.
			if (bannerOfflineCount > 0){
				temp = upServiceReport + "/s=" + AdSession.configValues[0] + "/oi=1/n=" + bannerOfflineCount;
				saveOfflineReport(temp, "1-2", false, !maxValuesOffline);
				bannerOfflineCount = 0;
				saveUpdateStatus(2);
			}
			if (emptyOfflineCount > 0){
				temp = upServiceReport + "/s=" + AdSession.configValues[0] + "/oi=1/n=" + emptyOfflineCount;
				saveOfflineReport(temp, "", false, !maxValuesOffline);
				emptyOfflineCount = 0;	
				saveUpdateStatus(1);
			}
			// With a cached offering, a remaining online budget only queues the start request for
			// the next batch and shows the cache; once the budget is spent or the client is in
			// offline mode, the header is fetched live.
			if(!AdContext.noCampaign && AdContext.hasStartOffering){
				String pairs[] = new String[]{"ca",campaignId,"cn",AdContext.campaignName,"w",AdContext.screenWidth,"h",AdContext.screenHeight,"v","18973","po",AdContext.portal,"ci",AdContext.clientId};
				try{
					if(!AdContext.offlineMode && ((AdContext.maxCycles - AdContext.offlineCycles - 1) > 0))
						queueRequest(pairs, false);
					else
						fetchContent(pairs);
				}catch(Exception re){
					// A failed live fetch enters offline state. The cycle count restarts from zero
					// when the client was not already in offline mode, and the fatal screen ends
					// the session when maxOfflineCycles minus offlineCycles is zero or less.
					AdContext.offline = true;
					if(!AdContext.offlineMode) AdContext.offlineCycles = 0;
					if(((AdContext.maxOfflineCycles - AdContext.offlineCycles) <= 0)){
						return showFatalError();
					}
					queueRequest(pairs, true);
				}
			}else{
				// Without a usable cache the header is requested at once; a network failure here
				// is not caught locally and reaches the outer error screen.
				requestFallbackContent();
			}
			// The header's client id replaces the stored one, so a new client receives its id on
			// the first successful header.
			AdContext.clientId = AdSession.configValues[1];
			saveClientId(AdContext.clientId);
			// parseHeaderValues returns true as soon as field 0 is -1, so this pair of conditions
			// means the server asked the client to stop.
			if(noMoreOfferings  && Integer.parseInt(configValues[0])==-1){
				return AdContext.resultCode = 0;
			}
			languageCode = configValues[3];
			languageVersion = configValues[4];
			// Texts are downloaded only when the header's language version differs from the cached
			// one; requestFallbackContent sets the cached one to "-1" so a fallback start normally
			// triggers this download.
			if(!languageVersion.equals(storedLanguageVersion)){				
				String pairs[] = new String[]{"la",languageCode,"sv",languageVersion,"po",AdContext.portal};
				int index = AdContext.firstUrl.indexOf("ClientStart");
				String baseUrl = AdContext.firstUrl.substring(0, index);
				String toUrl = baseUrl + AdContext.languageFilePage + "?";
				InputStreamReader reader = null;
				try {
					// A GET, because the request content is empty; the reader returned is closed
					// in the finally block below.
					reader = openHttpReader(AdContext.getInstance().buildUrl(toUrl, pairs, false), "");
					String params[] = readLinesFrom(reader);
					// Either marker as the first line means the server has no usable text file,
					// and the bundled resource is applied and stored instead. A list that fails in
					// applyConfig falls back the same way, and only a failing resource ends the
					// session with result 1.
					if (!(params[0].equals("FileNotFound") || params[0].equals("InvalidParameters"))) {
						try {
							applyConfig(params);
							saveLanguageTexts(params);
						} catch (Exception e1) {
							params = loadLanguageFromResource();
							applyConfig(params);
							saveLanguageTexts(params);
						}
					} else {
						params = loadLanguageFromResource();
						applyConfig(params);
						saveLanguageTexts(params);
					}
				} catch (Exception ex) {
					try {
						String params[] = loadLanguageFromResource();
						applyConfig(params);
						saveLanguageTexts(params);
					}
					catch (Exception rex) {
						AdContext.resultCode = 1;
						return AdContext.resultCode;
					}
				} finally {
					try {
						if (reader != null)
							reader.close();
					} catch (IOException e) {
					}
				}
			}
			// A fresh header must be requested, which needs age and gender; the application
			// properties are used when valid, then AdContext values, and otherwise the age form is
			// shown.
			if (!(noMoreOfferings)) {
				String pairs[];
				int selected = -1;
				String gender = AdContext.midlet.getAppProperty("IA-X-gender");
				String age = AdContext.midlet.getAppProperty("IA-X-age");
				int ageValue = 0;
				if(!(age == null || gender == null ) && !(age.equals("") || gender.equals(""))
						&& (gender.equals("boy") || gender.equals("girl"))){
					try{
						try
						{
							ageValue = Integer.parseInt(age);
						} catch(Exception e)
						{
							ageValue = 0;
						}
						gender = (	(gender.equals("girl")) || 
								(gender.equals("boy")) ) ? gender : "";
						// An age outside 1..120 discards both property values and asks again
						// through the form.
						if (ageValue <= 0 || ageValue > 120){
							age = "";				
							// selected starts at -1, so the form is shown at least once; it
							// repeats until the age field holds a number in 1..120 and a gender is
							// chosen. Example: entering 150 shows the form again, entering 25 with
							// the first option chosen gives age "25" and gender "boy".
							while (age.equals("") || selected == -1|| ageValue <= 0 || ageValue > 120){
								AdContext.getInstance().showAgeForm();
								AdContext.getInstance().showCurrent();
								AdContext.waitFor(AdContext.lock, -1L);
								age = AdContext.ageField.getString();
								try{
									ageValue = Integer.parseInt(age);
								}catch(Exception e){}
								selected = AdContext.choiceGroup.getSelectedIndex();
							}				
							// Choice index 0 maps to "boy" and any other index to "girl".
							gender = ((selected == 0)? "boy" : "girl");
						}
					}catch(Exception e){}
				}else{
					if(AdContext.age == -1 || AdContext.gender == null || AdContext.gender.equals("")){
						age = "";				
						while (age.equals("") || selected == -1|| ageValue <= 0 || ageValue > 120){
							AdContext.getInstance().showAgeForm();
							AdContext.getInstance().showCurrent();
							AdContext.waitFor(AdContext.lock, -1L);
							age = AdContext.ageField.getString();
							try{
								ageValue = Integer.parseInt(age);
							}catch(Exception e){}
							selected = AdContext.choiceGroup.getSelectedIndex();
						}				
						gender = ((selected == 0)? "boy" : "girl");
					}else{
						gender = AdContext.gender;
						age = String.valueOf(AdContext.age);
					}
				}
				// A missing nickname is replaced by "a" so the "ni" parameter is never empty.
				String nickName = AdContext.midlet.getAppProperty("IA-X-nickName");
				if (nickName == null || nickName.equals(""))
					nickName = "a";
				pairs = new String[] {  "ca","0",
						"w",AdContext.screenWidth,"h",AdContext.screenHeight,
						"v","18973","cn",AdContext.campaignName,
						"ni", nickName, "a",age, "g",gender,
						"s",AdSession.configValues[0],"po",AdContext.portal,
						"ci", AdContext.clientId};
				// The socket request uses the path-only mediaBaseUrl because socketPost writes it
				// into the request line; if it returns null the previous campaignStartDetails is
				// parsed again.
				if(AdContext.connectionMode == 1) {
					buf = socketPost(AdContext.getInstance().buildUrl(mediaBaseUrl, pairs, false), "");
					if (!(buf == null)){
						campaignStartDetails = new String(buf, "UTF-8");
					}
				}else{
					campaignStartDetails = httpGetText(AdContext.getInstance().buildUrl(AdContext.firstUrl, pairs, false));
				}
				noMoreOfferings = parseHeaderValues(campaignStartDetails);
				// A header that needs no further offerings clears offeringReady and moves
				// AdContext to offering state 3 before processing continues.
				if(noMoreOfferings){
					AdContext.offeringReady = false;
					AdContext.getInstance().setOfferingState((byte) 3);
				}
				AdContext.clientId = AdSession.configValues[1];
			}
			// Checked again because the new header may itself carry the stop value.
			if(noMoreOfferings  && Integer.parseInt(configValues[0])==-1){
				return AdContext.resultCode = 0;
			}
			// The header and client id are persisted only when online, so an offline run never
			// overwrites the last good cached header.
			if(!AdContext.offline){
				saveRecordByKey(AdContext.useNextStores, campaignStartDetails, 5);
				saveClientId(AdContext.clientId);	
			}
			AdContext.resultCode = processOfferings();			
			return AdContext.resultCode;
		}catch (Throwable ex) {
			// During startup the disclaimer error text is shown and the result is forced to 1;
			// later failures show the general error text and keep the result code already set.
			if(AdContext.startupPhase){
				AdContext.getInstance().showError(AdContext.disclaimerErrorText);
				AdContext.getInstance().showCurrent();
				AdContext.getInstance().prepareDisplay();
				AdContext.waitFor(AdContext.lock, 4000L);
				AdContext.resultCode = 1;
				return AdContext.resultCode;
			}
			AdContext.getInstance().showError(AdContext.errorText);
			AdContext.getInstance().showCurrent();
			AdContext.getInstance().prepareDisplay();
			AdContext.waitFor(AdContext.lock, 4000L);
		}
		return AdContext.resultCode;	
	}

	/**
	 * Shows the fatal text for up to four seconds and returns 1, which ends the session.
	 */
	private static byte showFatalError() {
		AdContext.getInstance().showError(AdContext.fatalErrorText);
		AdContext.getInstance().showCurrent();
		AdContext.getInstance().prepareDisplay();
		AdContext.waitFor(AdContext.lock, 4000L);
		AdContext.resultCode = 1;
		return AdContext.resultCode;
	}

	/**
	 * Used when no cached start offering exists: the stored raw client id goes out as "eci"
	 * instead of "ci", and the cached language version is reset to "-1" so runSession refreshes
	 * the texts afterwards.
	 */
	private void requestFallbackContent() throws IOException {
		String pairs[] = new String[]{"ca",campaignId,"cn",AdContext.campaignName,"w",AdContext.screenWidth,"h",AdContext.screenHeight,"v","18973","po",AdContext.portal,"eci",storedClientId};
		campaignStartDetails = httpGetText(AdContext.getInstance().buildUrl(AdContext.firstUrl, pairs, false));
		noMoreOfferings = parseHeaderValues(campaignStartDetails);
		AdContext.offline = false;
		storedLanguageVersion = "-1";
	}

	/**
	 * Records a start request instead of sending it. The cycle is counted here and flagged in
	 * cycleCounted so processOfferings does not count it again, and the status is saved first so
	 * the count survives a crash.
	 */
	private void queueRequest(String[] pairs, boolean fromOffline) {
		AdContext.offline = true;
		AdContext.offlineMode = fromOffline;
		AdContext.offlineCycles++;
		AdContext.cycleCounted = true;
		saveStatus();
		String startOfferingDet = readStartReport();
		String toUrl = AdContext.getInstance().buildUrl("ClientStart", pairs, false);
		// Only the first queued start is kept as the start report; later ones add a marker record
		// to the offline report, which readOfflineReport expands with the start report's
		// parameters and the new timestamp.
		if(!startOfferingDet.equals(""))
			saveOfflineReport(toUrl, "", true, false); 
		else
			saveStartReport(toUrl);
	}

	/**
	 * Fetches the header live; a null socket reply leaves campaignStartDetails unchanged. On
	 * success the offline flag is cleared and the offering is reset to state 3 until media is
	 * ready.
	 */
	private void fetchContent(String[] pairs) throws IOException {
		byte buf[];
		if(AdContext.connectionMode == 1) {			
			buf = socketPost(AdContext.getInstance().buildUrl(mediaBaseUrl, pairs, false), "");
			if (!(buf == null))
				campaignStartDetails = new String(buf, "UTF-8");
		}else{
			campaignStartDetails = httpGetText(AdContext.getInstance().buildUrl(AdContext.firstUrl, pairs, false));
		}
		noMoreOfferings = parseHeaderValues(campaignStartDetails);
		AdContext.offline = false;
		AdContext.offeringReady = false;
		AdContext.getInstance().setOfferingState((byte) 3);
	}

	/**
	 * Handles one offering cycle: post queued reports when online in mode 1, pick the offering
	 * text for the mode, parse it, cache and download media, show each group and collect the
	 * user's response ids, then report them or queue them. Exceptions show an error screen only in
	 * mode 1.
	 */
	private byte  processOfferings(){
		try{
			byte[] buf = null;
			String temp = "";
			// Offline, and in modes other than 1, this only allows the existing socket to be
			// reused, and no queued report is sent.
			if((AdContext.offline == true) || (AdContext.mode != 1)) {
				socketReuse = false;
			}
			else {
				String offlineDetails = readStartReport();
				// readOfflineReport prepends the start report, so a non-empty result can hold the
				// queued start request and any number of report lines.
				if (((offlineDetails = readOfflineReport(offlineDetails)) != null) && (!offlineDetails.equals(""))) {
					String pairs[];
					pairs = new String[] { "d", Long.toString(System.currentTimeMillis()), "ci",AdContext.clientId};
					if(AdContext.mode == 1) {	
						try {
							if(AdContext.connectionMode == 1) {							
								buf = socketPost(AdContext.getInstance().buildUrl(baseUrl + AdContext.offlineReportPage, pairs, false), offlineDetails);
							}
							else {
								buf = httpPost(AdContext.getInstance().buildUrl(serverBaseUrl + AdContext.offlineReportPage, pairs, false), offlineDetails);
							}
							// After a successful post, a client that is online with budget left
							// counts this cycle unless queueRequest already counted it. Otherwise
							// the counter and offline mode are reset. Example: maxCycles 3,
							// offlineCycles 1 gives 3 - 1 - 1 = 1, so the count rises to 2; at
							// offlineCycles 2 it drops back to 0.
							if ((!AdContext.offlineMode) && ((AdContext.maxCycles - AdContext.offlineCycles - 1) > 0)) {
								AdContext.offlineMode = false;
								if (!AdContext.cycleCounted) {
									AdContext.offlineCycles++;
								}
								saveStatus();
							}
							else if ((AdContext.offlineCycles != 0) || AdContext.offlineMode) {
								AdContext.offlineCycles = 0;
								AdContext.offlineMode = false;
								saveStatus();
							}
							if (!(buf == null)){
								temp = new String(buf);
								int index = temp.indexOf("offlineReportOK");
								// The stores are cleared only when the reply contains the
								// confirmation text, so any other reply keeps the queued reports
								// for the next attempt.
								if( index != -1){
									clearOfflineStores();
								}
							}
							AdContext.reportFailed = false;
						} catch (Exception re) {
							// A failed post starts a new offline run at 1 when the client was
							// online, or adds one cycle to a run already in progress.
							socketReuse = false;
							AdContext.reportFailed = true;
							if (AdContext.offlineMode == false) {                     
								AdContext.offlineCycles = 0;
							}
							AdContext.offlineMode = true;
							AdContext.offlineCycles++;
							saveStatus();
						}
					}
					else {
						if(AdContext.connectionMode == 1) {
							buf = socketPost(AdContext.getInstance().buildUrl(baseUrl + AdContext.offlineReportPage, pairs, false), offlineDetails);
						}else{
							buf = httpPost(AdContext.getInstance().buildUrl(serverBaseUrl + AdContext.offlineReportPage, pairs, false), offlineDetails);
						}
						AdContext.reportFailed = false;
						if (!(buf == null)) {
							temp = new String(buf);
							int index = temp.indexOf("offlineReportOK");
							if( index != -1){
								clearOfflineStores();
							}
						}
					}
				}
			}
			boolean isLoaded = false;
			// Mode 1 takes the live or cached start offering, mode 3 a stored first or last
			// offering, and mode 4 the stored game-over offering; each step sets sessionState for
			// the parse below.
			switch (AdContext.mode) {
			case 1:
				fetchStartMedia();
				break;
			case 3:
				prepareOfferingState();
				break;
			case 4:
				AdContext.reportFailed = true;
				AdContext.previousScreen = (Display.getDisplay(AdContext.midlet)).getCurrent();
				this.offeringDetails = readRecordByKey(8);
				sessionState = 2;
				break; }
			if(sessionState == 0){
				isLoaded = parseResponse(this.offeringDetails, true,false);
			}else
				isLoaded = parseResponse(this.offeringDetails,false,false);
			if (isLoaded) {
				// Only a freshly fetched start offering is written to key 6, under the active
				// store prefix.
				if ((AdContext.mode == 1) && (!AdContext.offline) && (!AdContext.reportFailed) && ((AdContext.noCampaign) || (!AdContext.hasStartOffering) || (!AdContext.offeringCached))){
					saveRecordByKey(AdContext.useNextStores, this.offeringDetails, 6);
				}
				campaignId= offeringConfig[0];
				// The worker thread is started only online in mode 1; in mode 3 it is started
				// later when the first offering is shown.
				if ((AdContext.mode == 1) && (!AdContext.offline) && (!AdContext.reportFailed)) {					
					worker = new AdWorker(); 
					new Thread(worker).start();
					workerStarted = true;
				}
				// A non-empty message is shown for 2.5 seconds only when offline or after a failed
				// report; without a campaign or cached offering but online, the loading screen is
				// shown instead.
				if ((AdContext.mode == 1) && (!offeringConfig[4].equals("")) && ((AdContext.noCampaign) || (AdContext.offline) || (AdContext.reportFailed))) {
					if (AdContext.offline || AdContext.reportFailed){
						AdContext.getInstance().showMessage(AdContext.messageTitle, offeringConfig[4]);
						AdContext.getInstance().showCurrent();
						AdContext.waitFor(AdContext.lock, 2500L);
						AdContext.getInstance().prepareDisplay();
					}
				}
				else if ((AdContext.mode == 1) && ((AdContext.noCampaign) || (!AdContext.hasStartOffering))){
					AdContext.getInstance().showLoading();
					AdContext.getInstance().showCurrent();
					AdContext.waitFor(AdContext.lock, 2500L);
				}
				AdContext.getInstance().hideLoading();
				// Extra media is downloaded by name whenever the start offering was not served
				// from cache, and all items are saved together as one record.
				if ((AdContext.mode == 1) && ((AdContext.noCampaign) || !AdContext.hasStartOffering || !AdContext.offeringCached)) {
					Vector mediaBuf = new Vector();
					for (int i = 0; i < extraMediaNames.length; i++) {
						String pairs[] = new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], "in", extraMediaNames[i], "w", AdContext.screenWidth, "h", AdContext.screenHeight};
						if(AdContext.connectionMode == 1) {
							buf = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.mediaPage), pairs, false), "");
						}else{
							buf = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.mediaPage), pairs, false), "");
						}
						mediaBuf.insertElementAt(buf, i);
					}
					if(extraMediaNames.length!=0)
						saveImages(mediaBuf, AdContext.useNextStores);
				}
				// Blocks until another thread notifies the lock unless the wait is skipped or the
				// client is offline or failed.
				if (!AdContext.skipWait && !AdContext.offline && !AdContext.reportFailed)
					AdContext.waitFor(AdContext.lock, -1L);
				// Groups are shown in modes 1 and 4 always, and in mode 3 only once progress
				// reaches the threshold in field 3. Example: with threshold "10", progress 12
				// shows the offering and progress 7 goes to the else branch that only records
				// counters.
				if ((AdContext.mode == 1) || ((AdContext.mode == 3) &&  (AdContext.progress >= Integer.parseInt(offeringConfig[3]))) || (AdContext.mode == 4)) {
					int groupCount = Integer.parseInt(offeringConfig[6]);
					if (groupCount > 0) {
						// Mode 4 pre-fills slots 0 and 1 with "1" and "5", so a game-over report
						// always starts with 1-5 ahead of the group entries.
						offeringIds = new String[30];
						for (int i = 0; i < offeringIds.length; i++)
							offeringIds[i] = "";
						offeringSeq = 0;
						if (AdContext.mode == 4) {
							offeringIds[0] = String.valueOf(offeringSeq + 1);
							offeringIds[++offeringSeq] = String.valueOf(5);
						}
					}
					// Slot where the next group writes its type code; mode 4 starts at 2 to keep
					// the pre-filled slot.
					int saveStartIndex = 1;
					for (int i = 0; i < groupCount; i++) {
						if((i == 0) &&(AdContext.mode == 4)){
							saveStartIndex = saveStartIndex + 1;
						}
						int offeringType = 0;
						Vector group = new Vector();
						// The group type is the first element of the group's inner vector; types
						// 1, 2 and 4 are handled, and any other type only advances the slot index.
						switch (offeringType = Integer.valueOf((String)(group = (Vector)offeringGroups[i].elementAt(0)).elementAt(0)).intValue()) {
						case 1: {
							handleMediaSet(i,saveStartIndex,group);
						}
						break;
						case 2: {
							handleImageSet(i,saveStartIndex,group);
						}
						break;
						case 4: {
							AdContext.choiceActive = true;
							AdContext.reportPending = true;
							if ((AdContext.mode == 3) && (!workerStarted) && (!AdContext.offline) && (!AdContext.reportFailed)) {
								worker = new AdWorker();
								new Thread(worker).start();
								workerStarted = true;
							}
							// Splits each choice into label and target: with no "http" the label
							// is everything after the type digit and the target is empty;
							// otherwise the label ends where "http" begins and the target starts
							// there.
							String targets[] = new String[offeringChoices.length];
							String labels[] = new String[offeringChoices.length];
							int delimiter;
							for(int x=0;x<offeringChoices.length;x++){
								if((delimiter = offeringChoices[x].indexOf("http")) == -1){
									labels[x] = offeringChoices[x].substring(1);
									targets[x] = "";
								}else{
									labels[x] = offeringChoices[x].substring(1, delimiter);
									targets[x] = offeringChoices[x].substring(delimiter);
								}
							}
							AdContext.getInstance().showChoices((String)group.elementAt(2), (String)group.elementAt(3),labels);							
							AdContext.getInstance().showCurrent();
							AdContext.waitFor(AdContext.lock, -1L);
							// The leading digit of the selected choice decides the action.
							byte type = Byte.parseByte(offeringChoices[AdContext.choiceGroup.getSelectedIndex()].substring(0, 1));
							// Example in mode 3 with one choice group: the slot index is 1, so
							// slot 0 becomes "1", slot 1 becomes "4" and slot 2 holds the chosen
							// position plus one, giving "1-4-2" when the second option is chosen.
							offeringIds[0] = String.valueOf(++offeringSeq);
							offeringIds[saveStartIndex] = String.valueOf(4);
							offeringIds[++saveStartIndex] = String.valueOf((AdContext.choiceGroup.getSelectedIndex() + 1));
							// Types 1 and 7 append a phone number to the ids; types 6 and 2 report
							// at once and hand the request to the platform, ending this method.
							if ((type != 6) && (type != 2)) {
								if (type == 1)
									saveStartIndex = askSmsPhone(saveStartIndex);
								else if (type == 7)
									saveStartIndex = askCouponPhone(saveStartIndex);
							} else {
								AdContext.actionPending = true;
								StringBuffer idsReport = new StringBuffer();
								idsReport.append(String.valueOf(offeringIds[0]));
								// Unlike the final report below, this join includes the slot at
								// saveStartIndex, which holds the chosen option.
								for (int z = 1; z <= saveStartIndex; z++) {
									idsReport.append('-').append(String.valueOf(offeringIds[z]));
								}							
								if (AdContext.mode == 3)
									AdContext.firstOffering = false;
								if(AdContext.mode == 4)
									AdContext.firstOffering = true;
								if(AdContext.mode == 4)
									offeringShown = false;
								AdContext.getInstance().showLoading();
								AdContext.getInstance().showCurrent();
								AdContext.waitFor(AdContext.lock, 1000L);
								String reportLineUrl;
								String d = String.valueOf(System.currentTimeMillis());
								// Path-style copy of the report parameters used only when building
								// the type 6 address below.
								reportLineUrl = "cn=" + AdContext.campaignName + "/ca=" + offeringConfig[0] + "/oi=" + offeringConfig[1] + "/v=18973/pe=" + AdContext.progress + "/sc=" + AdContext.score + "/le=" + AdContext.level + "/w=" + AdContext.screenWidth + "/h=" + AdContext.screenHeight + "/d=" + d + "/ci=" + AdContext.clientId;
								if(!AdContext.offline)
									reportLineUrl = reportLineUrl + "/s=" + AdSession.configValues[0];
								if ((AdContext.mode == 4) && !(AdContext.nickName == null || AdContext.nickName.equals(""))) {        						
									reportLineUrl += "/ni=" + AdContext.nickName;
								}
								String pairs[] = buildReportParams(d);
								// Sent live when online; otherwise queued, except in mode 3, where
								// nothing is queued.
								if (!AdContext.offline && !AdContext.reportFailed) {
									if(AdContext.connectionMode == 1) {
										buf = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), new String(idsReport));
									}else{
										buf = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), new String(idsReport));
									}
								}else if(AdContext.reportFailed && (AdContext.mode != 3)){
									saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), new String(idsReport), false, true);
								}else if(AdContext.offline && (AdContext.mode != 3)){
									saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), new String(idsReport), false, false);
								}
								offeringIds = null;
								try {
									AdContext.getInstance().releaseDisplay();
									boolean mustExit =true;
									if (!AdContext.skipWait && !AdContext.offline && !AdContext.reportFailed)
										AdContext.waitFor(AdContext.lock, -1L);
									String path;
									// Type 6 opens the status page with the report line and ids
									// appended; type 2 drops the first four characters of the
									// target and dials the rest. A true result from
									// platformRequest restores the display and returns the result
									// code, otherwise 0 is returned.
									if(type == 6) {										
										path = "http://" + hostName + baseUrl + AdContext.updateStatusPage + "/" + reportLineUrl + "/ed=" + idsReport;
										mustExit = AdContext.midlet.platformRequest(path);
									}
									if(type == 2) {										
										path = targets[AdContext.choiceGroup.getSelectedIndex()].substring(4);
										mustExit = AdContext.midlet.platformRequest("tel:" + path);
									}
									if(mustExit){
										AdContext.getInstance().restoreDisplay();
										return AdContext.resultCode;
									}
									return 0;
								}catch(Exception de){}
							}
							if (type == 8) {
								AdContext.choiceActive = false;
							}
							if (AdContext.actionPending) {
								AdContext.actionPending = false;
							}
							// In mode 1 the switch ends here before offlineFlag is set.
							if(((type == 6)&&(type == 2)) || (AdContext.mode == 1)) {
								break;
							}
							offlineFlag = true;
						}
						break;
						}
						// Moves to the slot for the next group; askSmsPhone and askCouponPhone
						// have already advanced it past any number they stored.
						saveStartIndex++;
					}
					if((AdContext.mode == 3) && AdContext.mediaPending && AdContext.choiceActive){
						AdContext.firstOffering = false;
					}
					if(AdContext.mode == 4){
						AdContext.firstOffering = true;						
						offeringShown = false;
					}
					if (AdContext.mode == 4 && (!AdContext.offline && !AdContext.reportFailed)) {
						AdContext.getInstance().showLoading();
						AdContext.getInstance().showCurrent();
						AdContext.waitFor(AdContext.lock, 2500L);
					}
					// The report uses slots 0 up to saveStartIndex - 1. Example: one image group
					// in mode 3 leaves saveStartIndex at 2 with slots "1" and "2", giving "1-2".
					StringBuffer idsReport = new StringBuffer();
					String idsReportStr = null;
					if ((saveStartIndex - 1) > 0) {
						idsReport.append(String.valueOf(offeringIds[0]));
						for (int i = 1; i < saveStartIndex; i++) {
							idsReport.append('-').append(String.valueOf(offeringIds[i]));
						}
						idsReportStr = new String(idsReport);
						// strip trailing '|' characters
						while (idsReportStr.substring(idsReportStr.length() - 1).equals("|"))
							idsReportStr = idsReportStr.substring(0, idsReportStr.length() - 1);
						String entryDate = String.valueOf(System.currentTimeMillis());
						String pairs[] = buildReportParams(entryDate);
						// reportPending is set by media and choice groups; handleImageSet clears
						// it in mode 3, so banner views there are counted through bannerCycleCount
						// instead of being reported here.
						if(AdContext.reportPending){
							if (AdContext.offline){
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), idsReportStr, false, false);
							} else if (AdContext.reportFailed){
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), idsReportStr, false, true);
							}else{
								try {
									if(AdContext.connectionMode == 1) {
										socketPost((AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true)), idsReportStr);
									} else {
										httpPost((AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true)), idsReportStr);
									}
								} catch (Exception re) {
									// A failed live post is queued with keepSession true, so the
									// session parameter stays in the stored line.
									saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true),idsReportStr, false, true);
								}
							}		
							// With a collected coupon number and no live connection, the queue is
							// flushed right away instead of waiting for the next start.
							if((AdContext.offline || AdContext.reportFailed) && hasOfferings){
								flushOfflineReport();
							}
							offeringIds = null;
						}
					}
				} else {
					// Below the progress threshold, an empty ids report is sent, and the current
					// progress, level and score are stored together with one more empty cycle.
					if ((AdContext.mode == 3) && (AdContext.progress < Integer.parseInt(offeringConfig[3]))) {
						String pairs[] = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!AdContext.offline && !AdContext.reportFailed) {
							try {
								if (AdContext.connectionMode == 1){
									socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), "");
								}
								else{
									httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), "");
								}
							} catch (Exception re) {
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "",	false, true);
							}
						}
						maxPageCount = AdContext.progress;
						maxLevelCount = AdContext.level;
						maxScoreCount = AdContext.score;
						saveMaxValues();
						emptyCycleCount++;
						saveUpdateStatus(1);
					} else {
						String pairs[] = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!AdContext.offline && !AdContext.reportFailed) {
							try {
								if (AdContext.connectionMode == 1){
									socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), "1-5");
								}
								else{
									httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), "1-5");
								}
							} catch (Exception re) {
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, true);
							}
						}else{
							if(AdContext.offline){
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, false);
							}else{
								saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, true);
							}
						}
					}
				}
			} else {
				// The offering text was empty or said there are no more offerings: mode 3 records
				// counters as below the threshold, and mode 4 sends the fixed "1-5" report.
				if (AdContext.mode == 3) {
					String pairs[] = buildReportParams(String.valueOf(System.currentTimeMillis()));
					if (!AdContext.offline && !AdContext.reportFailed) {
						try {
							if (AdContext.connectionMode == 1){
								socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), "");
							}
							else{
								httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), "");
							}
						} catch (Exception re) {
							saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "",	false, true);
						}
					}
					maxPageCount = AdContext.progress;
					maxLevelCount = AdContext.level;
					maxScoreCount = AdContext.score;
					saveMaxValues();
					emptyCycleCount++;
					saveUpdateStatus(1);
				}
				else if (AdContext.mode == 4) {
					String pairs[] = buildReportParams(String.valueOf(System.currentTimeMillis()));
					if (!AdContext.offline && !AdContext.reportFailed) {
						try {
							if (AdContext.connectionMode == 1){
								socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), "1-5");
							}
							else{
								httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), "1-5");
							}
						} catch (Exception re) {
							saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, true);
						}
					}else{
						if(AdContext.offline){
							saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, false);
						}else{
							saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), "1-5",	false, true);
						}
					}
				} 
			}
			// On the no-wait path the socket and its streams are closed here, since no later
			// request in this run will use them.
			if (!AdContext.skipWait && !AdContext.offline && !AdContext.reportFailed){
				AdContext.waitFor(AdContext.lock, -1L);
			}else {
				try {
					if (socket != null)
						socket.close();
					if (socketReader != null)
						socketReader.close();
					if (socketIn != null)
						socketIn.close();
					if (socketOut != null)
						socketOut.close();
				} catch (Exception ce) {}
				AdContext.getInstance().onTaskDone(3);
				if(offlineFlag)
					AdContext.getInstance().releaseDisplay();
			}
			return AdContext.resultCode;
		}catch (Exception e) {
			// In mode 1 the error is reported to AdContext and shown, with result 1 during
			// startup; other modes return the current result code silently.
			if (AdContext.mode == 1) {
				AdContext.getInstance().onTaskDone(1);
				if(AdContext.startupPhase){
					AdContext.getInstance().showError(AdContext.disclaimerErrorText);
					AdContext.getInstance().showCurrent();
					AdContext.getInstance().prepareDisplay();
					AdContext.waitFor(AdContext.lock, 4000L);
					AdContext.resultCode = 1;
					return AdContext.resultCode;
				}
				AdContext.getInstance().showError(AdContext.errorText);
				AdContext.getInstance().showCurrent();
				AdContext.getInstance().prepareDisplay();
				AdContext.waitFor(AdContext.lock, 4000L);
			}
			return AdContext.resultCode;		
		}
	}

	/**
	 * Does nothing when no report is queued. Otherwise it appends the stored counters as extra
	 * report lines, re-reads the whole queue, posts it over a new connection and clears the stores
	 * only on the confirmation text. Any failure shows the report error alert for 2.5 seconds and
	 * keeps the queue.
	 */
	private void flushOfflineReport() {
		String reportLine, startOfferingDet;
		if (((reportLine = readOfflineReport(startOfferingDet = readStartReport())).equals(""))){
			return;
		}
		byte buf[] = null;
		try{
			socketReuse = true;			
			loadMaxValues();
			loadUpdateStatus(2);
			loadUpdateStatus(1);
			String upServiceReport = "pe=" + peCount + "&le=" + leCount + "/sc=" + scCount;
			if (bannerOfflineCount > 0){
				String tmp = upServiceReport + "/s=" + AdSession.configValues[0] + "/oi=1/n=" + bannerOfflineCount;
				saveOfflineReport(tmp, "1-2", false, !maxValuesOffline);
			}
			if (emptyOfflineCount > 0){
				String tmp = upServiceReport + "/s=" + AdSession.configValues[0] + "/oi=1/n=" + emptyOfflineCount;
				saveOfflineReport(tmp, "", false, !maxValuesOffline);
			}
			reportLine = readOfflineReport(startOfferingDet);
			String[] pairs = new String[] { "d", Long.toString(System.currentTimeMillis())};
			if(AdContext.connectionMode == 1) {							
				buf = socketPost(AdContext.getInstance().buildUrl(baseUrl + AdContext.offlineReportPage, pairs, false), reportLine);
			}
			else {
				buf = httpPost(AdContext.getInstance().buildUrl(serverBaseUrl + AdContext.offlineReportPage, pairs, false), reportLine);
			}
			if (!(buf == null)) {
				String temp = new String(buf);
				int index = temp.indexOf("offlineReportOK");
				if( index != -1){
					clearOfflineStores();
				}
			} 
		} catch (Exception e) {
			AdContext.getInstance().showAlert(AdContext.reportErrorTitle, AdContext.reportErrorText);
			AdContext.getInstance().showCurrent();
			AdContext.waitFor(AdContext.lock, 2500L);
		}
	}

	/**
	 * Asks for a coupon phone number only when header field 2 is "0"; the loop runs until a number
	 * parses or the user cancels. A valid number is saved under key 1, and a cancel stores "0".
	 * Example: "+4412" parses to 4412 and is accepted, "abc" gives -1 and the form is shown again.
	 */
	private int askCouponPhone(int saveStartIndex) {
		String userInput = "";
		if (Integer.parseInt(AdSession.configValues[2]) == 0) {
			long choiceValue = -1;
			if(!userInput.equals(""))
				choiceValue = parseLongSafe(userInput);
			while ((((userInput.equals("")) || (choiceValue == -1)) && !AdContext.phoneCancelled)) {
				AdContext.getInstance().showPhoneForm(true);

				AdContext.getInstance().showCurrent();
				AdContext.waitFor(AdContext.lock, -1L);
				userInput = AdContext.phoneField.getString();
				choiceValue = parseLongSafe(userInput);
				if ((!userInput.equals("")) && (choiceValue != -1)) {
					saveRecordByKey(AdContext.useNextStores, userInput, 1);
				}
			}
		} else
		{
			userInput = "0";
		}
		if (AdContext.phoneCancelled) {
			userInput = "0";
			AdContext.phoneCancelled = false;
		} else {
			// A completed number marks that offerings were taken, which later allows
			// processOfferings to flush queued reports.
			hasOfferings = true;
			AdContext.phoneRequested = false;
		}
		// The number goes into the slot after the choice index, and the returned index points at
		// it.
		offeringIds[saveStartIndex + 1] = userInput;
		saveStartIndex++;
		return saveStartIndex;
	}

	/**
	 * Same flow as askCouponPhone for the SMS number, saved under key 11; cancel stores "0" and
	 * clears the cancel flag so the next prompt starts fresh.
	 */
	private int askSmsPhone(int saveStartIndex) {
		String userInput = "";
		if (Integer.parseInt(AdSession.configValues[2]) == 0) {
			long choiceValue = -1;
			if (!userInput.equals(""))
				choiceValue = parseLongSafe(userInput);
			while (((userInput.equals("")) || (choiceValue == -1)) && !AdContext.smsCancelled) {
				AdContext.getInstance().showPhoneForm(false);

				AdContext.getInstance().showCurrent();
				AdContext.waitFor(AdContext.lock, -1L);
				userInput = AdContext.phoneField.getString();
				choiceValue = parseLongSafe(userInput);
				if ((!userInput.equals("")) && (choiceValue != -1)) {
					saveRecordByKey(AdContext.useNextStores, userInput, 11);
				}
			}
		} else{
			userInput = "0";
		}
		if (AdContext.smsCancelled) {
			userInput = "0";
			AdContext.smsCancelled = false;
		} else {
			AdContext.smsRequested = false;
		}
		offeringIds[++saveStartIndex] = userInput;
		return saveStartIndex;
	}

	/**
	 * For an image group: in mode 1 without a cached offering the image and, when element 3 is not
	 * "-1", the animation are downloaded and cached; otherwise the pieces are read back from the
	 * store for the current mode. The result code goes 4, then 3 when an animation is requested,
	 * and back to 4 once it arrives.
	 */
	private void handleImageSet(int typeIndex,int saveStartIndex,Vector offeringInfo) throws IOException {
		if ((AdContext.mode == 1)&& ((AdContext.noCampaign) || (!AdContext.hasStartOffering))) {
			AdContext.resultCode = 4;
			String pairs[] = new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], "ii", (String)offeringInfo.elementAt(2), "w", AdContext.screenWidth, "h", AdContext.screenHeight};
			if(AdContext.connectionMode == 1) {
				AdContext.getInstance().imageData = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.mediaPage), pairs, false), "");
			}else{
				AdContext.getInstance().imageData = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.mediaPage), pairs, false), "");
			}
			imageBlobs = new Vector();
			if(!(AdContext.getInstance().imageData==null))
				imageBlobs.addElement(AdContext.getInstance().imageData);
			if(!( ((String)offeringInfo.elementAt(3)).equals("-1"))){
				AdContext.resultCode = 3;
				pairs = new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], "ai", (String)offeringInfo.elementAt(3), "w", AdContext.screenWidth, "h", AdContext.screenHeight};
				if(AdContext.connectionMode == 1) {
					AdContext.animationData = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.mediaPage), pairs, false), "");
				}else{
					AdContext.animationData = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.mediaPage), pairs, false), "");
				}
				AdContext.getInstance().setAnimation(AdContext.animationData);
				if(!(AdContext.animationData==null)){
					imageBlobs.addElement(AdContext.animationData);
					AdContext.resultCode = 4;
				}
			}
			// Group 0 deletes the store first so its record replaces the old set; later groups
			// append another record to the same store.
			if(typeIndex == 0)
				saveOfferingBlobs(AdContext.useNextStores, 0, true, imageBlobs);
			else
				saveOfferingBlobs(AdContext.useNextStores, 0, false, imageBlobs);
		}else{
			loadedBlobs = new Vector();
			switch (AdContext.mode) {
			case 1:
				AdContext.waitFor(AdContext.lock, 2500L);		
				// readOfferingRecords builds the vector, and typeIndex selects which stored record
				// holds this group's pieces.
				loadedBlobs = splitRecords(readOfferingRecords(0),typeIndex);
				break;
			case 3:
				AdContext.reportPending = false;
				AdContext.mediaPending = false;
				if (AdContext.firstOffering) {
					loadedBlobs = splitRecords(readOfferingRecords(1),typeIndex);
				} else {
					loadedBlobs = splitRecords(readOfferingRecords(3),typeIndex);
				}
				if((!workerStarted) && (!AdContext.offline) && (!AdContext.reportFailed)){
					worker = new AdWorker(); 
					new Thread(worker).start();
					workerStarted = true;
				}			
				// Mode 3 banner views are counted locally: progress, level and score are stored
				// with one more banner cycle.
				maxPageCount = AdContext.progress;
				maxLevelCount = AdContext.level;
				maxScoreCount = AdContext.score;
				saveMaxValues();
				bannerCycleCount++;		
				saveUpdateStatus(2);
				break;
			case 4:
				loadedBlobs = splitRecords(readOfferingRecords(2),typeIndex);
				break;
			}
			// The first piece is the image and the second, when present, the animation.
			if(loadedBlobs.size()>0){
				AdContext.getInstance().imageData = ((byte[])loadedBlobs.elementAt(0));
				if(loadedBlobs.size()>1){
					AdContext.animationData = ((byte[])loadedBlobs.elementAt(1));
					AdContext.getInstance().setAnimation(AdContext.animationData);
				}
			}
		}
		AdContext.offeringReady = true;
		// The offering counts as shown only when image data exists; a result code of 3 remains
		// when a requested animation did not arrive.
		if(!(AdContext.getInstance().imageData == null)){
			if((!( ((String)offeringInfo.elementAt(3)).equals("-1"))))
				AdContext.getInstance().startAnimation();
			AdContext.getInstance().setOfferingState((byte) 2);
			if(!(AdContext.resultCode == 3))
				AdContext.resultCode = 0;
		}
		// Keeps the image on screen for up to five seconds unless another thread notifies the lock
		// sooner.
		AdContext.waitFor(AdContext.lock, 5000L);
		offeringIds[0] = String.valueOf(++offeringSeq);
		offeringIds[saveStartIndex] = String.valueOf(2);
		if (!(AdContext.mode == 1))
			offlineFlag = true;
	}

	/**
	 * For a media group: an element 2 of "-1" skips the group and records no ids. Otherwise media
	 * is downloaded or loaded from cache as in handleImageSet, turned into a player by
	 * createMedia, and the offering is marked as state 1. The result code goes 2, then 3 when an
	 * animation is requested, and back to 0 when everything needed arrived.
	 */
	private void handleMediaSet(int typeIndex,int saveStartIndex,Vector offeringInfo) throws IOException {
		byte buf[];	
		AdContext.reportPending = true;
		if(!( ((String)offeringInfo.elementAt(2)).equals("-1"))){
			if ((AdContext.mode == 1)&& ((AdContext.noCampaign) || (!AdContext.hasStartOffering))) {
				AdContext.resultCode = 2;
				String pairs[] = new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], "ii", (String)offeringInfo.elementAt(2), "w", AdContext.screenWidth, "h", AdContext.screenHeight};
				if(AdContext.connectionMode == 1) {
					buf = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.mediaPage), pairs, false), "");
				}else{
					buf = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.mediaPage), pairs, false), "");
				}
				AdContext.mediaData = buf;
				if(!(AdContext.mediaData==null))
					AdContext.getInstance().media = AdContext.getInstance().createMedia(AdContext.mediaData);
				if(!( ((String)offeringInfo.elementAt(3)).equals("-1"))){
					AdContext.resultCode = 3;
					pairs = new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], "ai", (String)offeringInfo.elementAt(3), "w", AdContext.screenWidth, "h", AdContext.screenHeight};
					if(AdContext.connectionMode == 1) {
						AdContext.animationData = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.mediaPage), pairs, false), "");
					}else{
						AdContext.animationData = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.mediaPage), pairs, false), "");
					}
					AdContext.getInstance().setAnimation(AdContext.animationData);
				}
				AdContext.offeringReady = true;
				AdContext.getInstance().prepareDisplay();
				AdContext.getInstance().prepareMedia();
				AdContext.getInstance().showMessage(AdContext.messageTitle, offeringConfig[4]); 
				AdContext.getInstance().showCurrent();
				AdContext.waitFor(AdContext.lock, 2500L);
				if(!(AdContext.getInstance().media==null)){
					AdContext.mediaOwner = AdContext.getInstance();
					if(!(AdContext.mediaData==null && AdContext.animationData==null)){
						imageBlobs = new Vector();
						if(!(AdContext.mediaData==null))
							imageBlobs.addElement(AdContext.mediaData);
						if(!(AdContext.animationData==null))
							imageBlobs.addElement(AdContext.animationData);
						// Result 0 needs the media data and either no requested animation or a
						// received one.
						if((!(AdContext.mediaData==null)
								&& ((!( ((String)offeringInfo.elementAt(3)).equals("-1"))
										&& !(AdContext.animationData==null)) || 
										( ((String)offeringInfo.elementAt(3)).equals("-1") ))))
							AdContext.resultCode = 0;
						// As in handleImageSet, only group 0 replaces the stored set; later groups
						// append.
						if(typeIndex == 0)
							saveOfferingBlobs(AdContext.useNextStores, 0, true, imageBlobs);
						else
							saveOfferingBlobs(AdContext.useNextStores, 0, false, imageBlobs);
					}
					if(!( ((String)offeringInfo.elementAt(3)).equals("-1")))
						AdContext.getInstance().startAnimation();
					AdContext.getInstance().setOfferingState((byte) 1);
				}
			}
			else{
				loadedBlobs = new Vector();
				switch (AdContext.mode) {
				case 1:
					loadedBlobs = splitRecords(readOfferingRecords(0),typeIndex);
					AdContext.offeringReady = true;
					AdContext.getInstance().prepareDisplay();
					AdContext.getInstance().prepareMedia();
					AdContext.getInstance().showMessage(AdContext.messageTitle, offeringConfig[4]);
					AdContext.getInstance().showCurrent();
					AdContext.waitFor(AdContext.lock, 2500L);
					break;
				case 3:
					AdContext.mediaPending = false;
					if (AdContext.firstOffering) {
						loadedBlobs = splitRecords(readOfferingRecords(1),typeIndex);
					} else {
						loadedBlobs = splitRecords(readOfferingRecords(3),typeIndex);
					}
					if((!workerStarted) && (!AdContext.offline) && (!AdContext.reportFailed)){
						worker = new AdWorker(); 
						new Thread(worker).start();
						workerStarted = true;
					}			
					break;
				case 4:
					loadedBlobs = splitRecords(readOfferingRecords(2),typeIndex);
					break;
				}
				if(loadedBlobs.size()>0){
					AdContext.mediaData = ((byte[])loadedBlobs.elementAt(0));
					if(loadedBlobs.size()>1){
						AdContext.animationData = ((byte[])loadedBlobs.elementAt(1));
						AdContext.getInstance().setAnimation(AdContext.animationData);
					}
				}
				// Gives the display up to three seconds before building the player.
				AdContext.waitFor(AdContext.lock, 3000L);
				if(!(AdContext.mediaData==null))
					AdContext.getInstance().media = AdContext.getInstance().createMedia(AdContext.mediaData);
				if(!(AdContext.getInstance().media==null)){
					if(!( ((String)offeringInfo.elementAt(3)).equals("-1")))
						AdContext.getInstance().startAnimation();
					if(!(AdContext.resultCode == 3))
						AdContext.resultCode = 0;		
					AdContext.mediaOwner = AdContext.getInstance();
					AdContext.getInstance().setOfferingState((byte) 1);
				}
			}
			// Cleared so the next group cannot pick up this group's data.
			AdContext.mediaData = null;
			AdContext.animationData = null;
			offeringIds[0] = String.valueOf(++offeringSeq);
			offeringIds[saveStartIndex] = String.valueOf(1);
		}
		if (!(AdContext.mode == 1))
			offlineFlag = true;
	}

	/**
	 * Chooses the stored mode 3 offering and marks the report as failed, so reports from this path
	 * are queued rather than posted live. The first offering uses key 7. Otherwise key 9 is used
	 * whenever online and once while offline, after which the text is blanked so the parse fails
	 * and the cycle takes the no-offering path.
	 */
	private void prepareOfferingState() {
		AdContext.reportFailed = true;
		AdContext.previousScreen = (Display.getDisplay(AdContext.midlet)).getCurrent();
		campaignStartDetails = readRecordByKey(5);
		noMoreOfferings = parseHeaderValues(campaignStartDetails);
		if(AdContext.firstOffering){
			this.offeringDetails = readRecordByKey(7);
			sessionState = 1;
		}
		else {
			if(!AdContext.offline || (AdContext.offline && !offeringShown) || (AdContext.reportFailed && !offeringShown)){
				this.offeringDetails = readRecordByKey(9);
				sessionState = 3;
				offeringShown = true;
				return;
			}
			if((!AdContext.offline && !AdContext.reportFailed) || !offeringShown){
				return;
			}
			this.offeringDetails = "";
			sessionState = 3;
		}
	}

	/**
	 * A fresh start offering is fetched only online with no failed report, and only when there is
	 * no campaign id or header field 6 is "0"; otherwise the cached start offering is used. With
	 * field 6 "0" and a non-zero status counter the result is treated as not cached, and a counter
	 * of exactly 1 swaps the store set.
	 */
	private void fetchStartMedia() throws IOException {
		byte buf[];
		if (!AdContext.offline && !AdContext.reportFailed && ((campaignId.equals("0")) || (AdSession.configValues[6].equals("0")))) {
			String pairs[] = new String[] { "ca", "0", "oi", "0", "w", AdContext.screenWidth, "h", AdContext.screenHeight, "v", "18973", "cn", AdContext.campaignName, "s", AdSession.configValues[0], "ci", AdContext.clientId};
			if(AdContext.connectionMode == 1) {
				buf = socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.offeringPage), pairs, false), "");
			}else{
				buf = httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.offeringPage), pairs, false), "");
			}
			AdContext.reportFailed = false;
			this.offeringDetails = "";
			if(!(buf == null))
				this.offeringDetails = new String(buf, "UTF-8");
			if((AdSession.configValues[6].equals("0")) && (AdContext.statusCounter > 0)){
				AdContext.offeringCached = false;
				if(AdContext.statusCounter == 1){
					AdContext.useNextStores = !AdContext.useNextStores;
					saveStatus();
				}
			}else {
				AdContext.offeringCached = true;
			}
		}else{
			AdContext.offeringCached = true;
			this.offeringDetails = startOfferingDetails;
		}
		sessionState = 0;
		AdContext.startupPhase = false;
	}

	/**
	 * Asks for a recipient number until one parses, or until the UI sets result code 1. It then
	 * sends the SMS and a "1-6-number-" report, queued when offline or when the report is marked
	 * failed, and shows a confirmation or error for up to five seconds.
	 */
	private byte sendToFriend() {
		socketReuse = false;
		AdContext.reportFailed=true;
		AdContext.previousScreen = (Display.getDisplay(AdContext.midlet)).getCurrent();		
		String userInput = "";
		long choiceValue = -1;
		while (((userInput.equals("")) || (choiceValue == -1))) {
			AdContext.getInstance().showSmsForm();
			AdContext.getInstance().showCurrent();
			AdContext.waitFor(AdContext.lock, -1L);
			if(AdContext.resultCode == 1)
				return AdContext.resultCode;
			userInput = AdContext.smsField.getString();
			if((!userInput.equals(""))){
				// A leading '+' is allowed; any parse failure keeps the loop going.
				try{
					if(userInput.startsWith("+"))
						choiceValue = Long.parseLong(userInput.substring(1, userInput.length()));					
					else
						choiceValue = Long.parseLong(userInput);					
				}catch(Exception e){
					choiceValue = -1;
				}
			}
		}
		if (!userInput.equals("")) {
			try{
				AdContext.getInstance().sendSms(userInput);
				String reportLineUrl = "1-6-" + userInput + "-";
				String[] pairs = new String[] { "cn",AdContext.campaignName, "s",AdSession.configValues[0], "ca",offeringConfig[0], "oi",offeringConfig[1], "v","18973", 
						"w",AdContext.screenWidth, "h",AdContext.screenHeight, "d",String.valueOf(System.currentTimeMillis())};
				if(AdContext.offline) {
					saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), reportLineUrl, false, false);
				} else if((AdContext.reportFailed)) {
					saveOfflineReport(AdContext.getInstance().buildUrl("", pairs, true), reportLineUrl, false, true);
				} else {
					if(AdContext.connectionMode == 1)
					{
						socketPost(AdContext.getInstance().buildUrl((baseUrl + AdContext.updateStatusPage), pairs, true), reportLineUrl);
					}
					else
					{
						httpPost(AdContext.getInstance().buildUrl((serverBaseUrl + AdContext.updateStatusPage), pairs, true), reportLineUrl);
					}
				}
				AdContext.getInstance().showSmsConfirmation();
			} catch (Exception me) {
				AdContext.getInstance().showError(AdContext.errorText);
			}
			AdContext.getInstance().showCurrent();
			AdContext.waitFor(AdContext.lock, 5000L);
		}
		AdContext.getInstance().restoreDisplay();
		AdContext.resultCode = 0;
		return AdContext.resultCode;
	}

	/**
	 * Dispatches on mode: 1 runs the startup session and then stops the worker, 3 and 4 process an
	 * offering, and 5 runs the SMS flow. Every handled mode reports completion with onTaskDone(2),
	 * even after a Throwable; any other mode value does nothing.
	 */
	public final void run() {
		try {
			switch (AdContext.mode) {
			case 1:{
				runSession();
				if (worker != null) {
					AdWorker.stop();
					worker = null;
				}
				AdContext.getInstance().onTaskDone(2);				
				break;
			}
			case 3:
				AdContext.resultCode = processOfferings();
				AdContext.getInstance().onTaskDone(2);
				break;
			case 4:
				AdContext.resultCode = processOfferings();
				AdContext.getInstance().onTaskDone(2);
				break;
			case 5:
				sendToFriend();
				AdContext.getInstance().onTaskDone(2);
				break;
			}
		}
		catch (Throwable ex) {
			AdContext.getInstance().onTaskDone(2);
		}
	}

	/**
	 * Reads the stored text record, if any, and splits it on a fixed seven-byte marker into at
	 * most 42 strings, trying UTF-8, then "UTF8", then the default charset. The bytes after the
	 * last marker become the final entry. Returns null when the store does not exist, which makes
	 * loadConfiguration fall back to properties.
	 */
	private synchronized String[] loadLanguageTexts() {
		ByteArrayInputStream is;
		String languageValues[] = null;
		try
		{
			if((is = readRecord("IALanguageTexts"))!=null){
				InputStream input = is;
				byte buffer[] = null;
				byte data[] = new byte[input.available()];
				input.read(data);
				// 42 matches the highest position applyConfig reads, which is 41.
				int langNumbers = 42;
				int i = 0;
				int j = 0;

				languageValues = new String[langNumbers];
				int index = 0;
				while (index < langNumbers && i < data.length) {
					if(data[i] == (byte)36 && ((char)data[i + 1]) == (char)42 
							&& ((char)data[i + 2]) == (char)115 && ((char)data[i + 3]) == (char)101 
							&& ((char)data[i + 4]) == (char)112 && ((char)data[i + 5]) == (char)42 
							&& ((char)data[i + 6]) == (char)36) {
						buffer = new byte[i - j];
						System.arraycopy(data, j, buffer, 0, i - j);
						try {
							languageValues[index] = new String(buffer, "UTF-8");
						} catch (Exception ex) {
							try {
								languageValues[index] = new String(buffer, "UTF8");
							} catch (Exception ex1) {
								languageValues[index] = new String(buffer);
							}
						}
						// Skips the seven marker bytes so the next entry starts right after them.
						i = i + 7;
						j = i;
						index++;
						continue;
					} else {
						i++;
					}
				}
				buffer = new byte[i - j];
				System.arraycopy(data, j, buffer, 0, i - j);
				try {
					languageValues[index] = new String(buffer, "UTF-8");
				} catch (Exception ex) {
					languageValues[index] = new String(buffer, "UTF8");
				}
				buffer = null;
			}
		}catch(Exception e){}
		return languageValues;
	}

	/**
	 * Deletes and recreates the store so it holds exactly one record. Returns 0 on success, or
	 * when the stream is null and nothing is written, and 5 on any record-store failure.
	 */
	private synchronized static byte saveRecord(String storeName,ByteArrayOutputStream byteStream) {
		if (byteStream == null)
			return 0;
		RecordStore recordStore = null;
		try {	
			try{
				RecordStore.deleteRecordStore(storeName);
			}catch(Exception e){}
			recordStore = RecordStore.openRecordStore(storeName, true);			
			byte data[] = byteStream.toByteArray();
			recordStore.addRecord(data, 0, data.length); 
		}catch (Exception  re) {
			return 5;
		}finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception re) {}
		}
		return 0;
	}

	/**
	 * Returns the last record the enumeration yields, or null when the store is missing or empty.
	 */
	private synchronized static ByteArrayInputStream readRecord(String storeName){
		ByteArrayInputStream record = null;		
		RecordStore recordStore = null;
		byte inData[];
		try{		
			recordStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			while(records.hasNextElement()) {  
				inData = records.nextRecord(); 
				record =  new ByteArrayInputStream(inData); 
			} 
		}catch(Exception re) {}
		finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception re) {}
		}
		return record;
	}

	/**
	 * A null id is stored as "-1", which readClientId returns as is and which runSession treats as
	 * no client.
	 */
	private synchronized byte saveClientId(String clientId){
		if (clientId == null)
			clientId = "-1";
		return saveRecordByKey(AdContext.useNextStores, clientId, 0);
	}

	/**
	 * An empty or unreadable record is reported as "-1".
	 */
	private synchronized String readClientId() {
		try {
			storedClientId = readRecordByKey(0);
			if(storedClientId==null || storedClientId.equals(""))
				return "-1";
			return storedClientId;
		} catch (Exception e) {
			return "-1";
		}
	}

	/**
	 * readRecordByKey returns "" when nothing is stored, so the field is never null after this
	 * call.
	 */
	public final synchronized void loadCouponPhone() {
		AdContext.couponPhone = readRecordByKey(1);
	}

	public final synchronized void loadSmsPhone() {
		AdContext.smsPhone = readRecordByKey(11);
	}

	/**
	 * Encodes each text (UTF-8, then "UTF8", else the default charset), sizes one array for the
	 * texts plus a separator between neighbours, and stores it as the single language record.
	 * Example: texts of 2, 0 and 5 bytes need 7 + 2 × 7 = 21 bytes.
	 */
	private synchronized byte saveLanguageTexts(String[] langsToByte){
		if(langsToByte==null)
			return 0;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			int langsSetLen = 0;
			int messageLength = 0;
			byte langs[]= null;
			byte separator[] = "$*sep*$".getBytes();
			for (int i = 0; i < langsToByte.length; i++) {
				langs = langsToByte[i].getBytes();
				try {
					langs = langsToByte[i].getBytes("UTF-8");
				} catch (UnsupportedEncodingException ex) {
					try {
						langs = langsToByte[i].getBytes("UTF8");
					} catch (UnsupportedEncodingException ex1) {}
				}
				messageLength = messageLength + langs.length;										
			}
			langsSetLen = messageLength + ((langsToByte.length - 1) * separator.length);
			byte langsSet[] = new byte[langsSetLen];
			messageLength = 0;
			for (int i = 0; i < langsToByte.length; i++) {
				langs = langsToByte[i].getBytes();
				try {
					langs = langsToByte[i].getBytes("UTF-8");
				} catch (UnsupportedEncodingException ex) {
					try {
						langs = langsToByte[i].getBytes("UTF8");
					} catch (UnsupportedEncodingException ex1) {}
				}
				for (int j = 0; j < langs.length; j++) {
					langsSet[messageLength++] = langs[j];
				}
				if (!(i == langsToByte.length - 1)) {
					for (int k = 0; k < separator.length; k++) {
						langsSet[messageLength++] = separator[k];
					}
				}
			}
			byteStream.write(langsSet);
			return saveRecord("IALanguageTexts", byteStream);
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Joins the images with the separator into one record in the cur_ or next_ store. An empty
	 * vector gives a negative array size, which is caught and returns 5.
	 */
	public final synchronized byte saveImages(Vector imagesToByte, boolean next){
		if(imagesToByte==null)
			return 0;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			int imagesSetLen = 0;
			int messageLength = 0;
			byte separator[] = "$*sep*$".getBytes();
			for (int i = 0; i < imagesToByte.size(); i++) {											
				messageLength = messageLength + ((byte[])imagesToByte.elementAt(i)).length;										
			}
			imagesSetLen = messageLength + ((imagesToByte.size() - 1) * separator.length);
			byte imagesSet[] = new byte[imagesSetLen];
			messageLength = 0;
			for (int i = 0; i < imagesToByte.size(); i++) {
				byte[] temp = (byte[])imagesToByte.elementAt(i); 
				for (int j = 0; j < temp.length; j++) {
					imagesSet[messageLength++] = temp[j];
				}
				if (!(i == imagesToByte.size() - 1)) {
					for (int k = 0; k < separator.length; k++) {
						imagesSet[messageLength++] = separator[k];
					}
				}
			}
			stream.write(imagesSet);
			String key = "cur_";
			if(next)
				key = "next_";
			return saveRecord(key+"IAloadImages", stream);
		}catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Maps a key to a store name; keys 4, 6, 7, 8 and 9 take the prefix chosen by next, the others
	 * are shared by both sets. A null value is stored as "-1" and an unknown key returns -5
	 * without writing.
	 */
	public final synchronized byte saveRecordByKey(boolean next, String objectValue, int key) {
		if (objectValue == null)
			objectValue = "-1";
		byte buffer[] = objectValue.getBytes();
		try {
			buffer = objectValue.getBytes("UTF-8");
		} catch (Exception ex) {
			try {
				buffer = objectValue.getBytes("UTF8");
			} catch (Exception ex1) {}
		}
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			byteStream.write(buffer);
		} catch (IOException e) {
			return 5;
		}
		String st = "cur_";
		if(next)
			st = "next_";
		String storeName = null;
		switch (key) {
		case 0: 
			storeName = "IAClientID";
			break;
		case 1: 
			storeName = "IACouponPhone";
			break;
		case 4:
			storeName = st + "IANoOfConnectionCycle";
			break;       
		case 5:
			storeName = "IACampaignStartDetails";
			break;
		case 6:
			storeName = st + "IAStartOfferingDetails";
			break;
		case 7:
			storeName = st + "IAFirstOfferingDetails";
			break;
		case 8:
			storeName = st + "IAGameOverOfferingDetails";
			break;
		case 9:
			storeName = st + "IALastOfferingDetails";
			break;
		case 10:
			storeName = "IALeftOfflineCampaigns";
			break;
		case 11:
			storeName = "IASMSPhone";
			break;
		default:
			return -5;
		}
		return saveRecord(storeName, byteStream);
	}

	/**
	 * The prefix here comes from AdContext.useNextStores rather than a parameter. A key with no
	 * read case, or a missing store, leaves the stream null; the resulting exception is caught and
	 * "" is returned.
	 */
	private synchronized String readRecordByKey(int key){
		ByteArrayInputStream is = null;
		String value = "";
		byte inData[];
		try{
			String st = "cur_";
			if(AdContext.useNextStores)
				st = "next_";
			String storeName = null;
			switch (key) {
			case 0: 
				storeName = "IAClientID";
				is = readRecord(storeName);
				break;
			case 1: 
				storeName = "IACouponPhone";
				is = readRecord(storeName);
				break;
			case 4:
				storeName = st + "IANoOfConnectionCycle";
				is = readRecord(storeName);
				break;        
			case 5:
				storeName = "IACampaignStartDetails";
				is = readRecord(storeName);
				break;
			case 6:
				storeName = st + "IAStartOfferingDetails";
				is = readRecord(storeName);
				break;
			case 7:
				storeName = st + "IAFirstOfferingDetails";
				is = readRecord(storeName);
				break;
			case 8:
				storeName = st + "IAGameOverOfferingDetails";
				is = readRecord(storeName);
				break;
			case 9:
				storeName = st + "IALastOfferingDetails";
				is = readRecord(storeName);
				break;
			case 11:
				storeName = "IASMSPhone";
				is = readRecord(storeName);
				break;
			}
			inData = new byte[is.available()]; 
			is.read(inData);
			try {
				value = new String(inData, "UTF-8");
			} catch (Exception e) {
				try {
					value = new String(inData, "UTF8");
				} catch (Exception e1) {
					value = new String(inData);
				}
			}
		}catch(Exception e) {}
		return value;
	}

	/**
	 * Reads the whole bundled file, counts the lines as the number of '\n' plus one, then fills
	 * the array; '\r' characters stay in the lines and are removed later by trimLine. Example:
	 * "a\r\nb" gives "a\r" and "b".
	 */
	private synchronized  String[] loadLanguageFromResource() throws IOException{
		System.out.println("!!!!!!!!!!!!getLanguageTextFromFile!!!!!!!!!!!");
		InputStream is = getClass().getResourceAsStream("/Strings.txt");
		byte byteArray[] = new byte[is.available()];
		is.read(byteArray);
		is.close();
		String strValue = new String(byteArray, "UTF-8");
		int count = 0;
		int stringOffset = 0;
		int index = 0;
		while (index != -1) {
			count++;
			index = strValue.indexOf('\n', stringOffset);
			stringOffset = index + 1;
		}
		String lines[] = new String[count];
		stringOffset = 0;
		index = 0;
		count = 0;
		while (index != -1) {
			index = strValue.indexOf('\n', stringOffset);
			if (index == -1) {
				lines[count] = strValue.substring(stringOffset);
			} else {
				lines[count] = strValue.substring(stringOffset, index);
				count++;
				stringOffset = index + 1;
			}
		}
		byteArray = null;
		strValue = null;
		return lines;
	}

	/**
	 * Reads all characters, closes the reader and splits on '\n' exactly like
	 * loadLanguageFromResource; a null reader returns null.
	 */
	private synchronized static String[] readLinesFrom(InputStreamReader reader)
	throws IOException {
		if (reader != null) {
			StringBuffer linesBuffer = new StringBuffer();
			int ch;
			while ((ch = reader.read()) >= 0) {
				linesBuffer.append((char) ch);
			}
			if (reader != null)
				reader.close();
			String strValue = linesBuffer.toString();
			int count = 0;
			int stringOffset = 0;
			int index = 0;
			while (index != -1) {
				count++;
				index = strValue.indexOf('\n', stringOffset);
				stringOffset = index + 1;
			}
			String lines[] = new String[count];
			stringOffset = 0;
			index = 0;
			count = 0;
			while (index != -1) {
				index = strValue.indexOf('\n', stringOffset);
				if (index == -1) {
					lines[count] = strValue.substring(stringOffset);
				} else {
					lines[count] = strValue.substring(stringOffset, index);
					count++;
					stringOffset = index + 1;
				}
			}
			linesBuffer = null;
			strValue = null;
			return lines;
		}
		return null;
	}

	/**
	 * Returns the text between the cursor and the next '|', then moves the cursor past that '|'
	 * and finds the following one. nextPacket chooses AdWorker's cursor instead of this class's.
	 * If no '|' remains, the error screen is shown and the substring call then throws, because the
	 * end position is -1. Example: in "5|abc|" the first call returns "5" and the second "abc".
	 */
	private String nextToken(String nextString,boolean nextPacket){
		String value;
		if (!nextPacket) {
			if (nextString.indexOf('|', tokenPos) == -1) {
				AdContext.getInstance().showError(AdContext.errorText);
				AdContext.getInstance().showCurrent();
				AdContext.waitFor(AdContext.lock, 4000L);
			}
			value = nextString.substring(tokenPos, nextSeparatorPos);
			tokenPos = nextSeparatorPos + 1;
			nextSeparatorPos = findSeparator(nextString, nextPacket);
		} else {
			if (nextString.indexOf('|', AdWorker.tokenPos) == -1) {
				AdContext.getInstance().showError(AdContext.errorText);
				AdContext.getInstance().showCurrent();
				AdContext.waitFor(AdContext.lock, 4000L);
			}
			value = nextString.substring(AdWorker.tokenPos, AdWorker.nextSeparatorPos);
			AdWorker.tokenPos = AdWorker.nextSeparatorPos + 1;
			AdWorker.nextSeparatorPos = findSeparator(nextString, nextPacket);
		}
		return value;
	}

	/**
	 * Looks for the next '|' from the cursor of the side chosen by nextPacket.
	 */
	private static int findSeparator(String nextString, boolean nextPacket){
		if (!nextPacket) {
			return nextString.indexOf('|', tokenPos);
		} else {
			return nextString.indexOf('|', AdWorker.tokenPos);
		}

	}

	/**
	 * Parses eight '|'-terminated fields, where field 6 is a group count followed by the groups;
	 * every token, including the last, must end with '|'. Types 1 and 2 take three tokens, type 4
	 * three tokens plus a choice count and that many choices, and type 7 four tokens. With next
	 * true everything goes into AdWorker's arrays instead. Returns false for empty text or text
	 * containing NoMoreOfferings.
	 */
	public final boolean parseResponse(String response,boolean firstTime, boolean next) {
		if (response.indexOf("NoMoreOfferings") != -1) {
			return false;
		}
		if(response.equals(""))
			return false;
		if (!next) {
			tokenPos = 0;
			nextSeparatorPos = findSeparator(response, next);
			int startIndex = 8;
			int tokenCount;
			int morePairsCount = 0;
			for (int index = 0; index < startIndex; index++) {
				if(index == 6){
					// Example: at field 6 the text "1|2|n|5|-1|" gives one group of type 2 whose
					// vector is "2", "n", "5", "-1"; handleImageSet reads element 2 as the image
					// id and element 3, "-1", as no animation.
					offeringConfig[index] = nextToken(response, next);
					int offeringsCount = Integer.parseInt(offeringConfig[index]); 
					offeringGroups = new Vector[offeringsCount];
					for(int i=0;i<offeringsCount;i++){
						int type = Integer.parseInt(nextToken(response, next));
						Vector pairs = new Vector();
						switch (type) {
						case 1: {
							tokenCount = 3;
							pairs.addElement(Integer.toString(type));
							for (int index1 = 0; index1 < tokenCount; index1++) {
								pairs.addElement(nextToken(response, next));
							}
							offeringGroups[i] = new Vector();
							offeringGroups[i].addElement(pairs);
						}
						break;
						case 2: {
							tokenCount = 3;
							pairs.addElement(Integer.toString(type));
							for (int index1 = 0; index1 < tokenCount; index1++) {
								pairs.addElement(nextToken(response, next));
							}
							offeringGroups[i] = new Vector();
							offeringGroups[i].addElement(pairs);
						}
						break;
						case 4: {
							tokenCount = 4;
							pairs.addElement(Integer.toString(type));							
							morePairsCount = 0;
							for (int index1 = 0; index1 < tokenCount; index1++) {
								if(index1 == 3){ 
									morePairsCount = Integer.parseInt(nextToken(response, next));
									pairs.addElement(Integer.toString(morePairsCount));
								} else {
									pairs.addElement(nextToken(response, next));
								}
							}
							offeringGroups[i] = new Vector();
							offeringGroups[i].addElement(pairs);
							if(morePairsCount > 0){
								offeringChoices = new String[morePairsCount];
								for(int x=0;x<morePairsCount;x++){
									offeringChoices[x] = nextToken(response, next);
								}
							}
						}
						break;
						case 7: {
							tokenCount = 4;
							pairs.addElement(Integer.toString(type));
							for (int index1 = 0; index1 < tokenCount; index1++) {
								pairs.addElement(nextToken(response, next));
							}
							offeringGroups[i] = new Vector();
							offeringGroups[i].addElement(pairs);
						}
						break;
						// An unknown type consumes no tokens and leaves its group slot null, so
						// the tokens that follow are read as the next group.
						default:
							break;
						}
					}
				}else{
					offeringConfig[index] = nextToken(response, next);
				}
			}
			// Only the start offering carries extra media names, whose count is field 7.
			if(firstTime){
				startIndex = Integer.parseInt(offeringConfig[7]);
				extraMediaNames = new String[startIndex];
				for(int index=0;index<startIndex;index++){
					extraMediaNames[index]= nextToken(response, next);
				}
			}
			return true;
		}else{
			// Same format parsed into AdWorker's fields with AdWorker's cursor; type 7 has no case
			// here and falls to default.
			AdWorker.tokenPos = 0;
			AdWorker.nextSeparatorPos = findSeparator(response, next);
			AdWorker.offeringConfig = new String[8];
			int startIndex = AdWorker.offeringConfig.length;
			int tokenCount;
			int morePairsCount = 0;
			for (int index = 0; index < startIndex; index++) {
				if(index == 6){					
					AdWorker.offeringConfig[index] = nextToken(response, next);
					int offeringsCount = Integer.parseInt(AdWorker.offeringConfig[index]); 
					AdWorker.offeringGroups = new Vector[offeringsCount];
					for(int i=0;i<offeringsCount;i++){
						int type = Integer.parseInt(nextToken(response, next));
						Vector pairs = new Vector();
						switch (type) {
						case 1: {
							tokenCount = 3;
							pairs.addElement(Integer.toString(type));
							for (int index1 = 0; index1 < tokenCount; index1++) {
								pairs.addElement(nextToken(response, next));
							}
							AdWorker.offeringGroups[i] = new Vector();
							AdWorker.offeringGroups[i].addElement(pairs);
						}
						break;
						case 2: {
							tokenCount = 3;
							pairs.addElement(Integer.toString(type));
							for (int index1 = 0; index1 < tokenCount; index1++) {
								pairs.addElement(nextToken(response, next));
							}
							AdWorker.offeringGroups[i] = new Vector();
							AdWorker.offeringGroups[i].addElement(pairs);
						}
						break;
						case 4: {
							tokenCount = 4;
							pairs.addElement(Integer.toString(type));							
							morePairsCount = 0;
							for (int index1 = 0; index1 < tokenCount; index1++) {
								if(index1 == 3){ 
									morePairsCount = Integer.parseInt(nextToken(response, next));
									pairs.addElement(Integer.toString(morePairsCount));
								} else {
									pairs.addElement(nextToken(response, next));
								}
							}
							AdWorker.offeringGroups[i] = new Vector();
							AdWorker.offeringGroups[i].addElement(pairs);
							if(morePairsCount > 0){
								AdWorker.offeringChoices = new String[morePairsCount];
								for(int x=0;x<morePairsCount;x++){
									AdWorker.offeringChoices[x] = nextToken(response, next);
								}
							}
						}
						break;
						default:
							break;
						}
					}
				}else{
					AdWorker.offeringConfig[index] = nextToken(response, next);
				}
			}
			if(firstTime){
				startIndex = Integer.parseInt(AdWorker.offeringConfig[7]);
				AdWorker.extraMediaNames = new String[startIndex];
				for(int index=0;index<startIndex;index++){
					AdWorker.extraMediaNames[index]= nextToken(response, next);
				}
			}
			return true;
		}
	}

	/**
	 * Reads eight tokens into configValues and returns true at once when field 0 is -1. Otherwise
	 * it returns false only when field 5 is "0". Example: "-1|" returns true after one token, and
	 * "7|12|0|x|3|0|0|2|" returns false.
	 */
	private boolean parseHeaderValues(String response){
		int startIndex = 0;
		tokenPos = startIndex; 
		nextSeparatorPos = findSeparator(response, false);
		int endIndex = AdSession.configValues.length;
		String value;
		for (int index = startIndex; index < endIndex; index++) {
			value = nextToken(response, false);
			AdSession.configValues[index] = value;
			if(index==0 && Integer.parseInt(value)==-1)
				return true;
		}
		if((AdSession.configValues[5].equals("0"))){
			return false;
		}
		return true;
	}

	/**
	 * Sends a POST with the body when queryString is non-empty, otherwise a GET, and throws
	 * IOException for any status other than 200. With no known length it starts at 10240 bytes and
	 * grows by 10240 until the stream ends. With a known length it grows toward that length; for
	 * example, 25000 reads into 10240, then 20480, then 25000 bytes and stops. The result is
	 * trimmed to the bytes actually read.
	 */
	public static synchronized byte[] httpPost(String toUrl,String queryString) throws IOException {
		HttpConnection cn = null;
		OutputStream os = null;
		InputStream is = null;
		String contentlength = "0";
		byte[] read = null;
		cn = (HttpConnection)Connector.open(toUrl, Connector.READ_WRITE);
		try {
			if (!queryString.equals("")) {
				contentlength = Integer.toString(queryString.length());
				cn.setRequestMethod(HttpConnection.POST);
				cn.setRequestProperty("Content-Length", contentlength);
				os = cn.openOutputStream();
				os.write(queryString.getBytes());
			} else {
				cn.setRequestMethod(HttpConnection.GET);
			}
			int rc = cn.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
			is = cn.openInputStream();
			int length = (int) cn.getLength();
			int chunkSize = 0;
			boolean needResize = false;
			if(length <= 0){
				length = 10240;
				needResize = true;			
			}
			int responseLength = 0;
			read = new byte[needResize ? length : Math.min(length, 10240)];
			while ((responseLength != -1)) {
				responseLength = is.read(read, chunkSize, read.length - chunkSize);
				if (responseLength > 0)
					chunkSize = chunkSize + responseLength;
				if(needResize){
					if(chunkSize == read.length){
						byte[] temp = new byte[read.length + 10240];
						System.arraycopy(read, 0, temp, 0, read.length);
						read = temp;
						temp = null;
						length = 102400;
					}else{
						length = read.length - chunkSize;
					}
				}else{
					if(chunkSize == length)
						responseLength = -1;
					else if(chunkSize == read.length){
						byte[] temp = new byte[Math.min(length, read.length + 10240)];
						System.arraycopy(read, 0, temp, 0, read.length);
						read = temp;
						temp = null;
					}
				}
			}
			if (chunkSize < read.length) {
				byte[] temp = new byte[chunkSize];
				System.arraycopy(read, 0, temp, 0, chunkSize);
				read = temp;
			}
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (cn != null)
				cn.close();
		}
		return read;
	}

	/**
	 * A GET through httpPost, decoded as UTF-8; returns "" only if httpPost returns null.
	 */
	private synchronized String httpGetText(String toUrl)
	throws IOException {
		String text = "";
		byte buf[] = null;
		buf = httpPost(toUrl, "");
		if (!(buf == null))
			text = new String(buf, "utf-8");
		return text;
	}

	/**
	 * Returns a UTF-8 reader on the response body; the connection is closed here only on a non-200
	 * status, and callers close just the reader.
	 */
	private static synchronized InputStreamReader openHttpReader(String toUrl,String requestContent) throws IOException {
		HttpConnection cn = null;
		OutputStream os = null;
		InputStream is = null;
		InputStreamReader result = null;
		cn = (HttpConnection) Connector.open(toUrl);
		if (requestContent == null || requestContent.equals("")) {
			cn.setRequestMethod(HttpConnection.GET);
		} else {
			cn.setRequestMethod(HttpConnection.POST);
			cn.setRequestProperty("Content-Length", Integer.toString(requestContent.length()));
			os = cn.openOutputStream();
			os.write(requestContent.getBytes());
		}
		int rc = cn.getResponseCode();
		if (rc != HttpConnection.HTTP_OK) {
			cn.close();
			throw new IOException("HTTP response code: " + rc);
		}
		is = cn.openInputStream();
		result = new InputStreamReader(is, "UTF-8");
		return result;
	}

	/**
	 * Writes a raw HTTP/1.1 POST with Host and Content-Length headers, then reads the reply one
	 * byte at a time until the blank line that ends the headers. On a 200 status line it returns
	 * exactly Content-Length bytes; otherwise it drains that many bytes and throws IOException. A
	 * missing Content-Length counts as 0, and a stream that ends before the headers finish returns
	 * null.
	 */
	public final synchronized byte[] socketPost(String path,String content) throws IOException {
		try {
			boolean newSocket = socketReuse == true || socket == null;
			if (newSocket) {
				if (socket != null) {
					socket.close();
					if (socketOut != null)
						socketOut.close();
					if (socketIn != null)
						socketIn.close();
				}
				socket = (SocketConnection) Connector.open("socket://"+ hostPort, Connector.READ_WRITE, true);
				socketOut = ((OutputConnection) socket).openDataOutputStream();
			}
			String stringToWrite;
			byte[] byteArray;
			if (content == null && content.equals("")) {
				stringToWrite = "POST " + path + " HTTP/1.1\r\n" + 
				"Host: " + hostPort;
			} else {
				stringToWrite = "POST " + path + " HTTP/1.1\r\n" + 
				"Host: " + hostPort + "\r\n" +
				"Content-Length: " + content.length();
			}	
			stringToWrite = stringToWrite + "\r\n\r\n" + content;
			byteArray = stringToWrite.getBytes();
			socketOut.write(byteArray);
			socketOut.flush();
			// Input streams are opened only for a new connection, and socketReuse is cleared so
			// later calls keep using this socket.
			if (newSocket) {
				socketIn = new DataInputStream(((InputConnection) socket).openInputStream());
				socketReader = new InputStreamReader(socketIn);
				socketReuse = false;  
			}
			int contentLength = 0;
			int c = 0;
			StringBuffer headers = new StringBuffer(150000);
			while(!(c==-1)){
				c = socketIn.read();
				headers.append((char) c);
				String header, temp;
				if( headers.toString().indexOf("\r\n\r\n") > 0 ){
					Vector respHeaders = splitString(headers.toString(),	"\r\n");
					for(int j=0;j<respHeaders.size();j++){
						if (respHeaders.elementAt(j).toString().indexOf("Content-Length") >= 0){
							header = respHeaders.elementAt(j).toString();
							// 15 is the length of "Content-Length:", so the value starts right
							// after the colon and is trimmed before parsing.
							temp = header.substring(header.indexOf("Content-Length:") + 15);
							contentLength = Integer.valueOf(temp.trim()).intValue();
						}
					}
					if ((respHeaders.elementAt(0).toString().indexOf("HTTP") != -1) && (respHeaders.elementAt(0).toString().indexOf("200") != -1)) {
						if (contentLength < 0)
							throw new IOException("Invalid Content-Length: " + contentLength);
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						for(int j=0;j<contentLength;j++){
							body.write(socketIn.readByte());
						}
						return body.toByteArray();
					}
					for(int j=0;j<contentLength;j++)
						socketIn.readByte();
					throw new IOException("HTTP response code: " + respHeaders.elementAt(0));
				}
			}
		} catch (InterruptedIOException e) {
			throw e;
		}
		return null;
	}

	/**
	 * Splits on each occurrence of match but resumes one character after the start of each match.
	 * For the two-character "\r\n" every piece after the first therefore begins with '\n'; for
	 * example "A\r\nB" yields "A" and "\nB". A non-empty tail after the last match is added as a
	 * final piece.
	 */
	private static Vector splitString(String str, String match) {
		Vector result = new Vector();
		if (str != null) {
			int index = 0;
			int to;
			while ( (to = str.indexOf(match, index)) != -1) {
				result.addElement(str.substring(index, to));
				index = to + 1;
			}
			if (index < str.length())
				result.addElement(str.substring(index));
		}
		return result;
	}

	/**
	 * currentOffering selects the prefix, true giving next_, and offeringType the store. The blobs
	 * are joined with the separator into one record. resetOffers deletes the store first,
	 * otherwise the record is appended. Returns 0 on success and 5 on failure.
	 */
	public final synchronized byte saveOfferingBlobs(boolean currentOffering,int offeringType, boolean resetOffers, Vector offering){
		String storeName = offeringStoreName(offeringType, currentOffering);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int imageIndex = 0;
		while (imageIndex < offering.size()) {
			try {
				if (imageIndex > 0)
					byteStream.write("$*sep*$".getBytes("UTF-8"));
				byteStream.write(((byte[])offering.elementAt(imageIndex++)));
			} catch (IOException e) {
				return 5;
			}
		}
		RecordStore recordStore = null;
		try {	
			if(resetOffers){
				try{
					RecordStore.deleteRecordStore(storeName);
				}catch(Exception e){}
			}
			recordStore = RecordStore.openRecordStore(storeName, true);			
			byte data[] = byteStream.toByteArray();
			recordStore.addRecord(data, 0, data.length); 
		}catch (Exception  re) {
			return 5;
		}finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception re) {}
		}
		return 0;
	}

	/**
	 * Inserts each enumerated record at the front, so the vector holds the records in reverse
	 * enumeration order; a missing store gives an empty vector.
	 */
	private synchronized Vector readOfferingRecords(int offeringType) {
		String storeName = offeringStoreName(offeringType, AdContext.useNextStores);
		Vector images = new Vector();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				images.insertElementAt(records.nextRecord(),0);					
			}
		} catch (Exception re) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception re) {
			}
		}
		return images;
	}

	/**
	 * Takes the record at position type and splits it at each separator into pieces; the bytes
	 * after the last separator, or the whole record when none is found, form the last piece. An
	 * out-of-range position returns an empty vector. Example: 3 bytes, separator, 4 bytes (14
	 * bytes in all) gives a 3-byte piece and a 4-byte piece.
	 */
	private static Vector splitRecords(Vector offeringRecords, int type) {
		Vector records = new Vector();
		if(type>=offeringRecords.size())
			return records;
		byte byteArray[] = ((byte[])offeringRecords.elementAt(type));
		int imageIndex = 0;
		int markIndex = 0;
		int recordIndex = 0;
		while (imageIndex < byteArray.length) {
			if (imageIndex + 7 < byteArray.length) {
				if (byteArray[imageIndex] == (byte)36
						&& byteArray[imageIndex + 1] == '*'
						&& byteArray[imageIndex + 2] == 's'
						&& byteArray[imageIndex + 3] == 'e'
						&& byteArray[imageIndex + 4] == 'p'
						&& byteArray[imageIndex + 5] == '*'
						&& byteArray[imageIndex + 6] == '$') {
					byte image[] = new byte[imageIndex - markIndex];
					System.arraycopy(byteArray, markIndex, image, 0, imageIndex - markIndex);
					markIndex = imageIndex + "$*sep*$".length();
					imageIndex = markIndex;
					records.insertElementAt(image, recordIndex++);
				} else {
					imageIndex++;
				}
			} else {
				imageIndex = byteArray.length;
				byte image[] = new byte[imageIndex - markIndex];
				System.arraycopy(byteArray, markIndex, image, 0,imageIndex - markIndex);
				markIndex = imageIndex + "$*sep*$".length();
				imageIndex = markIndex;
				records.insertElementAt(image, recordIndex++);
			}
		}
		return records;
	}

	/**
	 * Types 0 to 3 map to start, first, game-over and last media stores; any other type gives "",
	 * which makes the record store calls fail.
	 */
	private static String offeringStoreName(int offeringType,boolean next){
		String storeName = "";
		String key = "cur_";
		if(next)
			key = "next_";
		switch (offeringType) {
		case 0:
			storeName = key + "IAStartOfferingMedia";
			break;
		case 1:
			storeName = key + "IAFirstOfferingMedia";
			break;
		case 2:
			storeName = key + "IAGameOverOfferingMedia";
			break;
		case 3:
			storeName = key + "IALastOfferingMedia";
			break;
		}
		return storeName;
	}

	/**
	 * Keeps one record: status counter, store-set flag, offline cycle count and offline-mode flag,
	 * in exactly the order loadStatus reads them back.
	 */
	public static synchronized byte saveStatus() {
		RecordStore statusStore = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try {
			try{
				RecordStore.deleteRecordStore("IASDKstatus");
			}catch(Exception e){}
			statusStore = RecordStore.openRecordStore("IASDKstatus", true);	
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			out.writeInt(AdContext.statusCounter);
			out.writeBoolean(AdContext.useNextStores);
			out.writeInt(AdContext.offlineCycles);
			out.writeBoolean(AdContext.offlineMode);
			out.close();
			byte statToByteArray[] = byteStream.toByteArray();
			statusStore.addRecord(statToByteArray, 0,	statToByteArray.length);
		} catch (Exception re) {
			return 5;
		} finally {
			try {
				if (statusStore != null)
					statusStore.closeRecordStore();
			} catch (Exception re) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Reads progress, level, score, the offline flag and the save time in the order saveMaxValues
	 * writes them. A missing store returns 5 and leaves the previous in-memory values.
	 */
	private static synchronized byte loadMaxValues() {
		RecordStore maxValsStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;
		String key = "IAMaxValuesOffReport";
		try {
			maxValsStore = RecordStore.openRecordStore(key, false);
			RecordEnumeration maxValsEnum = (maxValsStore.enumerateRecords(null, null, false));
			byte[] inData;
			while (maxValsEnum.hasNextElement()) {
				inData = maxValsEnum.nextRecord();
				byteStream = new ByteArrayInputStream(inData);
				in = new DataInputStream(byteStream);
				try {
					peCount = in.readInt();
					leCount = in.readInt();
					scCount = in.readInt();
					maxValuesOffline = in.readBoolean();						
					maxValuesTime = in.readLong();

				} catch (Exception re) {
					return 5;
				}
				in.close();
			}
			if (maxValsStore != null)
				maxValsStore.closeRecordStore(); 
		} catch (Exception re) {
			return 5;
		}
		return 0;
	}
	
	/**
	 * Also stores whether the client was offline and the current time, which runSession sends as
	 * "d".
	 */
	private static synchronized byte saveMaxValues() {
		RecordStore maxValsStore = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try {
			String key = "IAMaxValuesOffReport";
			try{
				RecordStore.deleteRecordStore(key);
			}catch(Exception e){}
			maxValsStore = RecordStore.openRecordStore(key, true);	
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			out.writeInt(maxPageCount);
			out.writeInt(maxLevelCount);
			out.writeInt(maxScoreCount);
			out.writeBoolean(AdContext.offline);
			long currentTime = System.currentTimeMillis();  
			out.writeLong(currentTime);
			out.close();
			byte statToByteArray[] = byteStream.toByteArray();
			maxValsStore.addRecord(statToByteArray, 0,	statToByteArray.length);
		} catch (Exception re) {
			return 5;
		} finally {
			try {
				if (maxValsStore != null)
					maxValsStore.closeRecordStore();
			} catch (Exception re) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Type 2 selects the banner store, any other value the empty-cycle store; the matching cycle
	 * counter is written as a single int.
	 */
	private static synchronized byte saveUpdateStatus(int updateType) {
		RecordStore statusStore = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try {
			try{
				if(updateType == 2)
					RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
				else
					RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
			}catch(Exception e){}
			statusStore = RecordStore.openRecordStore((updateType == 2)?"IABannerUpdateStatusOffRep":"IAEmptyUpdateStatusOffRep", true);	
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			out.writeInt((updateType == 2)?bannerCycleCount:emptyCycleCount);
			out.close();
			byte statToByteArray[] = byteStream.toByteArray();
			statusStore.addRecord(statToByteArray, 0,	statToByteArray.length);
		} catch (Exception re) {
			return 5;
		} finally {
			try {
				if (statusStore != null)
					statusStore.closeRecordStore();
			} catch (Exception re) {
				return 5;
			}
		}
		return 0;
	}
	
	/**
	 * Reads the stored int into bannerOfflineCount or emptyOfflineCount; a missing store returns 5
	 * and leaves the count unchanged.
	 */
	private static synchronized byte loadUpdateStatus(int updateType) {
		RecordStore updateStatStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;
		try {
			updateStatStore = RecordStore.openRecordStore((updateType == 2)?"IABannerUpdateStatusOffRep":"IAEmptyUpdateStatusOffRep", false);
			RecordEnumeration statusEnum = (updateStatStore.enumerateRecords(null, null, false));
			byte[] inData;
			while (statusEnum.hasNextElement()) {
				inData = statusEnum.nextRecord();
				byteStream = new ByteArrayInputStream(inData);
				in = new DataInputStream(byteStream);
				try {
					if(updateType == 2)
						bannerOfflineCount = in.readInt();
					else
						emptyOfflineCount = in.readInt();
				} catch (Exception re) {
					return 5;
				}
				in.close();
			}
			if (updateStatStore != null)
				updateStatStore.closeRecordStore(); 
		} catch (Exception re) {
			return 5;
		}
		return 0;
	}

	/**
	 * A missing store returns 5 and leaves the AdContext status fields as they were.
	 */
	private static synchronized byte loadStatus() {		
		RecordStore statusStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;		
		try {
			statusStore = RecordStore.openRecordStore("IASDKstatus", false);
			RecordEnumeration statusEnum = (statusStore.enumerateRecords(null, null, false));
			byte inData[];
			while (statusEnum.hasNextElement()) {
				inData = statusEnum.nextRecord();
				byteStream = new ByteArrayInputStream(inData);
				in = new DataInputStream(byteStream);
				try {
					AdContext.statusCounter = in.readInt();
					AdContext.useNextStores = in.readBoolean();
					AdContext.offlineCycles = in.readInt();
					AdContext.offlineMode = in.readBoolean();
				} catch (Exception re) {
					return 5;
				}
				in.close();
			}
			if (statusStore != null)
				statusStore.closeRecordStore();
		} catch (Exception re) {
			return 5;
		}
		return 0;
	}

	/**
	 * Builds one batch: the start report (if any) followed by '~', then every stored line joined
	 * with '~'. A line starting with the separator marker is a repeated start; the marker is
	 * dropped and the start report's text before "&d" is put in front. Example: start
	 * "U&ed=&d=100" and marker line ending in "&d=200" give "U&ed=&d=100~U&ed=&d=200". Any read
	 * failure returns "".
	 */
	private static synchronized String readOfflineReport(String startOfferingDet) {
		RecordStore reportStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;
		String key = "IAOfflineReport";
		String offlineDetails = "";
		try{			
			reportStore = RecordStore.openRecordStore(key, false);
			RecordEnumeration offReportEnum = (reportStore.enumerateRecords(null, null, false));
			byte[] inData = null;
			int imageIndex = 1;
			String detailStr = "";
			if (!startOfferingDet.equals("")) {
				detailStr = startOfferingDet.substring(0, startOfferingDet.indexOf("&d"));
				offlineDetails = startOfferingDet + "~";
			}
			while (offReportEnum.hasNextElement()) {
				inData = offReportEnum.nextRecord();
				byteStream = new ByteArrayInputStream(inData);
				in = new DataInputStream(byteStream);
				try {
					String recordData = in.readUTF();
					if (imageIndex != 0) {
						imageIndex = 0;
					} else {
						offlineDetails = offlineDetails + "~"; 
					}
					if(recordData.indexOf("$*sep*$")!=-1){
						recordData = recordData.substring("$*sep*$".length());
						offlineDetails = offlineDetails + detailStr + recordData;
					}else{
						offlineDetails = offlineDetails + recordData;
					}
				} catch (Exception re) {
					return"";
				}
				in.close();
			}
			if (reportStore != null)
				reportStore.closeRecordStore();
		}catch(Exception re){
			return "";
		}
		return offlineDetails;
	}

	/**
	 * Appends the start line with an empty "ed" and the current time, which readOfflineReport
	 * later cuts at "&d" to reuse for repeated starts.
	 */
	private static synchronized byte saveStartReport(String reportLineUrl) {
		RecordStore reportStore = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try{
			String key = "IAStartOffReport";
			reportStore = RecordStore.openRecordStore(key, true);			
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			out.writeUTF(reportLineUrl + "&ed=&d=" + System.currentTimeMillis());
			out.close();
			byte reportToByteArray[] = byteStream.toByteArray();
			reportStore.addRecord(reportToByteArray, 0,	reportToByteArray.length);
		}catch(Exception re){
			return 5;
		} finally {
			try {
				if (reportStore != null)
					reportStore.closeRecordStore();
			} catch (Exception re) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Returns the last enumerated record's text, or "" when the store is missing, empty or
	 * unreadable.
	 */
	private static synchronized String readStartReport() {
		RecordStore reportStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;
		String key = "IAStartOffReport";
		try{			
			reportStore = RecordStore.openRecordStore(key, false);
			RecordEnumeration startReportEnum = (reportStore.enumerateRecords(null, null, false));
			byte[] inData = null;
			while (startReportEnum.hasNextElement()) {
				inData = startReportEnum.nextRecord(); 
			}
			byteStream = new ByteArrayInputStream(inData);
			in = new DataInputStream(byteStream);
			try{
				String startRecord = in.readUTF();
				in.close();
				if(reportStore!=null)
					reportStore.closeRecordStore();
				return startRecord;
			}catch(Exception e){
				return "";
			}
		}catch(Exception e){
			return "";
		}		
	}

	/**
	 * Unless this is a start report or keepSession is set, the first "s=" segment is cut out up to
	 * and including its following '/'; for example "cn=x/s=7/ca=1" becomes "cn=x/ca=1". A start
	 * report added when records already exist is stored as a marker plus a new timestamp;
	 * everything else is stored as the line followed by "/ed=" and the ids.
	 */
	private static synchronized byte saveOfflineReport(String reportLineUrl, String idsReport, boolean startReport, boolean keepSession) {
		RecordStore reportStore = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try {
			String key = "IAOfflineReport";
			if(!startReport && !keepSession){
				int startIndex = reportLineUrl.indexOf("s=");
				if(startIndex!=-1){
					String prefix = reportLineUrl.substring(0, startIndex);
					reportLineUrl = reportLineUrl.substring(startIndex);
					startIndex = reportLineUrl.indexOf("/");
					if(startIndex!=-1)
						reportLineUrl = prefix + reportLineUrl.substring(startIndex + 1);
					else
						reportLineUrl = prefix;
				}
			}
			reportStore = RecordStore.openRecordStore(key, true);
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			if(reportStore.getNumRecords() > 0 && startReport){
				out.writeUTF("$*sep*$&d=" + System.currentTimeMillis());
			}else{
				out.writeUTF(reportLineUrl + "/ed=" + idsReport);
			}
			out.close();
			byte reportToByteArray[] = byteStream.toByteArray();
			reportStore.addRecord(reportToByteArray, 0,	reportToByteArray.length);
		} catch (Exception re) {
			return 5;
		} finally {
			try {
				if (reportStore != null)
					reportStore.closeRecordStore();
			} catch (Exception re) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Deletes the five offline-report stores independently, so one missing store does not stop the
	 * others, and then zeroes the in-memory counters loaded from them.
	 */
	private void clearOfflineStores() {
		try{
			RecordStore.deleteRecordStore("IAOfflineReport");
		}catch(Exception ex){
			ex.printStackTrace();    		
		}
		try{
			RecordStore.deleteRecordStore("IAStartOffReport");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			RecordStore.deleteRecordStore("IAMaxValuesOffReport");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		resetCounters();
	}

	/**
	 * Cycle counters and the max* values are left untouched.
	 */
	private static void resetCounters(){
		peCount = 0;
		leCount = 0;
		scCount = 0;
		bannerOfflineCount = 0;
		emptyOfflineCount = 0;
	}

	/**
	 * Accepts an optional leading '+' and returns -1 for anything that does not parse, so callers
	 * treat -1 as invalid input. Example: "+123" gives 123 and "12a" gives -1.
	 */
	private static long parseLongSafe(String value){
		long lValue;
		try {
			if (value.startsWith("+"))
				lValue = Long.parseLong(value.substring(1, value.length()));
			else
				lValue = Long.parseLong(value);
		} catch (Exception me) {
			lValue = -1;
		}
		return lValue;
	}

	/**
	 * The caller passes the timestamp so the same value can appear in other parts of the same
	 * report. In mode 4 a non-empty nickname is added as "ni" just before "d".
	 */
	private static String[] buildReportParams(String d){
		String[] pairs = null;
		if((AdContext.mode == 4) && !(AdContext.nickName == null || AdContext.nickName.equals(""))){
			pairs = new String[] { "cn", AdContext.campaignName, "s", AdSession.configValues[0], "ca", offeringConfig[0], "oi", offeringConfig[1], "v",
				"18973", "pe", Integer.toString(AdContext.progress), "sc", Integer.toString(AdContext.score), "le",
				Integer.toString(AdContext.level), "w", AdContext.screenWidth, "h", AdContext.screenHeight, "ni", AdContext.nickName, "d", d, "ci", AdContext.clientId};
		}else{
			pairs = new String[] { "cn", AdContext.campaignName, "s", AdSession.configValues[0], "ca", offeringConfig[0], "oi", offeringConfig[1], "v",
					"18973", "pe", Integer.toString(AdContext.progress), "sc", Integer.toString(AdContext.score), "le",
					Integer.toString(AdContext.level), "w", AdContext.screenWidth, "h", AdContext.screenHeight, "d", d, "ci", AdContext.clientId};
		}
		return pairs;
	}
}
