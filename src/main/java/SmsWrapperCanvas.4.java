import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener
{
	private static String statusText = "";

	private static Font font = Font.getFont(0, 0, 8);

	public static boolean demoRunning = false;

	public static boolean debugMode = false;

	public static boolean demoMode = false;

	public static boolean debugMode2 = false;

	public static long startTime = 0;

	private static int screenHeight;

	public static final String[] rmsKeyNames = { "rmsSMS", "rmsUnlocked",
			"rmsCode", "rmsLanguage", "rmsTrials", "rmsGlclub", "bill_type" };

	private static boolean arabicLayout = false;

	public static int currentPage = 0;

	public static final String[] languageCodes = { "EN", "IT", "FR", "ES",
			"COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU", "ZH", "ZT",
			"DA", "PL", "SV", "NO", "VS", "ET", "FI", "ID", "CS", "NL" };

	public static String[] languageNames;

	public static String[] languageCodes2 = null;

	public static String[] allLanguages = null;

	public static int buyScreenState = -1;

	public static int lastSelectedIndex = -1;

	public static int countryIndex = -1;

	public static int itemIds[] = null;

	public static int countryLengths[] = null;

	public static String labels[] = null;

	public static String choiceLabels[] = null;

	public static String[][] profileTable = null;

	public static String localizedTexts[] = null;

	public static String currentText = null;

	public static int cachedMenuIndex = -1;

	public static boolean returnToMenu = false;

	private static int touchStartY = -1;

	private static double elapsedSeconds = 0.0D;

	public static String baseTemplate = null;

	public static String fallbackLocale = null;

	public static String currentText2 = null;

	private static final int menuActions[] = { 9, 4, 33, 33, 33, 33, 30, 11,
			24, 29, 12, 13, 15, 12, 14, 14, 14, 14, 35, 30, 20, 24, 26, 4, 36,
			37 };

	private static final int okKeyIndex = WrapperConfig.softKeyMode == 0 ? 2 : WrapperConfig.softKeyMode == 2 ? 3 : 5;

	private static final int[] keyLayoutB = {
			okKeyIndex,
			WrapperConfig.glClubEnabled && WrapperConfig.glClubBuyOption ? 11 : 10,
			18 };

	private static final int[] menuCommandsJ = {
			10,
			okKeyIndex };

	private static final int[] guardValues = { okKeyIndex };

	private static int glclubBuyCommands[] = { 15, 10, 18 };

	private static final int codeOne[] = { 1 };

	private static final int codeZero[] = { 0 };

	private static final int[] codeTwenty = { 20 };
	private static final int codeNineteen[] = { 19 };
	private static final int[] codeTwentyOne = { 21 };

	private static Display display;

	private static Displayable currentDisplayable;

	private static int carrierIndex = -1;

	private static int countryChoice = -1;

	private static String[][] countryTable = null;

	private static int columnCount = -1;

	private static int languageIndex = -1;

	private static int pendingAction = -1;

	private static int cursorColumn = -1;

	private static int currentMenu = -1;

	private static int previousMenu = -1;

	public static boolean canDraw = true;

	private static boolean canSendSms = true;

	private static boolean failed = false;

	private static boolean smsRequested = false;

	public static boolean exitRequested = false;

	public static boolean demoTimeUp = false;

	public static boolean destroyRequested = false;

	public static boolean countrySwapped = false;

	public static boolean countriesFiltered = false;

	protected Object lock = new Object();

	private static int currentItems[];

	private static String currentMenuLabels[] = null;

	private static int cursorPos = 0;

	private static int lineEnd = 0;

	private static int cellPadding = 3;

	private static long demoTimeLimit = 0L;

	private static String smsBody = null;

	private static String clubUrl = null;

	private static String detectedLocale = null;

	private static String pendingWapUrl = null;

	private static int itemIndex;

	private static int digitValues[];

	public static long lastPlayTime = 0L;

	private static String languageOptions[];

	private static boolean wapRequestPending = false;

	private void processKeyAction() {
		if (pendingAction == 0)
			return;
		switch (pendingAction) {
		case 1:
			if (WrapperConfig.navHistoryEnabled) {
				pushNavState();
			}

			previousMenu = currentMenu;

			switch (currentMenu) {
			case 4:
				if (currentMenuLabels[cursorPos].equalsIgnoreCase(languageOptions[29])) {
					countrySwapped = true;
					runStateAction(4, 0);
				}

				else if (currentMenuLabels[cursorPos].equalsIgnoreCase(languageOptions[30])) {
					runStateAction(32, 0);
				}

				else {
					countryChoice = findCountryIndex(currentMenuLabels[cursorPos]);
				}
				return;

			case 5:
			case 6:
				carrierIndex = currentItems[cursorPos];
				return;

			case 7:
				log((new StringBuffer()).append("currentMenuTexts[currentMenuPosition]: ").append(currentMenuLabels[cursorPos]).toString());
				log((new StringBuffer()).append("currentLanguage: ").append(languageIndex).toString());
				languageIndex = findCountryNameIndex(currentMenuLabels[cursorPos]);
				log((new StringBuffer()).append("currentLanguage: ").append(languageIndex).toString());
				saveLanguage();
				return;

			case 27:
				if (currentItems[cursorPos] == 18) {
					destroyRequested = true;
				}

			// Case 27 falls through into case 10 on purpose, so selecting item 18 sets
			// destroyRequested and then runs the case 10 logic with that flag set, which skips the
			// stepwise confirmation.
			case 10:
				if (WrapperConfig.stepwiseConfirm && !destroyRequested && isOperatorAllowed(columnCount)) {
					boolean flag = false;
					// Stepwise confirmation advances itemIndex once per press until it reaches
					// digitValues.length; a further press sets flag, which lets the purchase
					// continue past this block.
					if (itemIndex < digitValues.length)
						itemIndex++;
					else
						flag = true;
					// With a single digit value the final soft key labels show on the first press,
					// and the press after that proceeds to purchase.
					if (itemIndex == digitValues.length || digitValues.length == 1) {
						setSoftKeyLabels(3, 2);
						if (!flag)
							return;
					} else {
						setSoftKeyLabels(3, 1);
						return;
					}
				}

				// Item 11 opens a confirmation screen, except when the operator name in column 1
				// contains "GLClub"; in that case it falls through to the generic menuActions
				// dispatch.
				if (currentItems[cursorPos] == 11 && profileTable[columnCount][1].indexOf("GLClub") == -1) {
					if (WrapperConfig.altConfirmScreen) {
						runStateAction(13, 0);
					} else {
						runStateAction(12, 0);
					}
					return;
				}
				break;

			case 14:
				if (cursorPos == 0) {
					returnToMenu = true;
					runStateAction(20, 0);
				} else if (cursorPos == 1) {
					runStateAction(15, 0);
				} else if (currentItems == glclubBuyCommands && cursorPos == 2) {
					runStateAction(35, 0);
				}
				return;

			case 15:
				if (currentItems != null) {
					if (cursorPos == 0) {
						if (currentItems[cursorPos] == 17) {
							String s = null;
							if (isClubAvailable(columnCount, languageIndex)) {
								if (WrapperConfig.useJadLegalUrl) {
									s = getLegalLink(columnCount, 0);
								} else {
									s = getLegalLink(columnCount, 1);
								}
								openPlatformUrl(s);
							} else {
								runStateAction(16, 0);
							}
						} else if (currentItems[cursorPos] == 15) {
							returnToMenu = true;
							runStateAction(20, 0);
						}
					}
				}
				return;
			}

			// Menus that did not return above fall through to here: the selected item id indexes
			// menuActions, so every id placed in currentItems must be below menuActions.length
			// (26) to avoid an out-of-bounds read.
			cursorColumn = currentItems[cursorPos];
			runStateAction(menuActions[cursorColumn], 0);
			break;

		case 3:
			if (cursorPos > 0) {
				cursorPos--;
				// lineEnd is the index of the first visible row; moving the cursor above it
				// scrolls the window up by one row.
				if (cursorPos < lineEnd) {
					lineEnd--;
					return;
				}
				break;
			}

			if (cursorPos == 0 && WrapperConfig.wrapMenuCursor) {
				cursorPos = currentItems.length - 1;
				// Wrapping to the last item scrolls so that the last cellPadding rows are visible,
				// e.g. 10 items with cellPadding 3 gives lineEnd 7.
				if (cursorPos > (cellPadding - 1) + lineEnd) {
					lineEnd = currentItems.length - cellPadding;
				}
			}
			break;

		case 4:
			if (cursorPos < currentItems.length - 1) {
				cursorPos++;
				// cellPadding is the number of visible rows; the cursor moving past lineEnd +
				// cellPadding - 1 scrolls the window down by one.
				if (cursorPos > (cellPadding - 1) + lineEnd) {
					lineEnd++;
					return;
				}
				break;
			}

			if (cursorPos == currentItems.length - 1 && WrapperConfig.wrapMenuCursor) {
				cursorPos = 0;
				lineEnd = 0;
			}
			break;
		}
	}

	private void startGame() {
		GloftFARM.gameRunning = true;
		unloadImages();
		if (!WrapperConfig.embeddedMode && currentDisplayable != null)
			display.setCurrent(currentDisplayable);
		if (!WrapperConfig.embeddedMode) {
			try {
				if (WrapperConfig.pauseBeforeStart)
					GloftFARM.instance.pauseApp();
				GloftFARM.instance.startApp();
			} catch (MIDletStateChangeException _ex) {
			}
		}

		// A stored trial count of -1 means there is no limit, so the counter is only decremented
		// when a value exists.
		int i = getStoredTrials();
		if (i != -1) {
			writeRecordStore(rmsKeyNames[4], String.valueOf(i - 1));
		}

		log("Wrapped GAME Started!");

		if (WrapperConfig.embeddedMode) {
			debugMode = true;
			demoRunning = false;
			canDraw = true;
			lastPlayTime = 0L;
			startTime = System.currentTimeMillis();
		}

		// Unlocked copies skip the demo countdown entirely.
		if (isUnlockedStored()) {
			return;
		}

		if (!WrapperConfig.embeddedMode || (WrapperConfig.embeddedMode && WrapperConfig.embeddedDemoTimer)) {
			if (WrapperConfig.useThreadedTimer)
				ThreadedDemoTimer.startCountdown(demoTimeLimit);
			else
				DemoTimer.startCountdown(demoTimeLimit);
		}
	}

	public void endDemo() {
		log("Demo Time ended!");
		GloftFARM.gameRunning = false;
		demoTimeUp = true;
		if (WrapperConfig.embeddedMode) {
			debugMode = false;
			demoRunning = true;
			demoMode = false;
		}

		if (false == WrapperConfig.keepResourcesLoaded) {
			loadImages();
			loadFonts();
		}

		runStateAction(23, 0);
		repaint();
		// gameRunning is set to true just for the pauseApp call and then set back to false, so
		// pauseApp sees the game as running while the wrapper stays in control afterwards.
		if (WrapperConfig.pauseOnDemoEnd) {
			GloftFARM.gameRunning = true;
			GloftFARM.instance.pauseApp();
			GloftFARM.gameRunning = false;
		}
	}

	private void launchPurchase() {
		if (columnCount != -1) {
			if (profileTable[columnCount][6].equals("SMS")) {
				// SMS is sent on its own thread only when a locale was detected or the config
				// allows sending without one; otherwise the status is set to failure and sending
				// is enabled again.
				if (detectedLocale != null || WrapperConfig.allowSmsWithoutLocale || WrapperConfig.forceSms) {
					(new SmsSendThread(this)).start();
				} else {
					smsRequested = false;
					failed = false;
					statusText = "SMS sent failed!";
					log(statusText);
					exitRequested = false;
					canSendSms = true;
				}
			} else if (profileTable[columnCount][6].equals("WAP")) {
				log("platformRequest() called on Thread");
				openPlatformUrl(clubUrl);
			}
		} else {
			log("platformRequest() called on Thread");
			openPlatformUrl(clubUrl);
		}
	}

	private void openPlatformUrl(String s) {
		boolean flag = false;
		try {
			// Mode 2 stores the URL so it can be requested later instead of calling
			// platformRequest right away, and it always ends in quit().
			if (WrapperConfig.platformRequestMode == 2) {
				pendingWapUrl = s;
				wapRequestPending = true;
				flag = true;
			} else {
				((MIDlet) GloftFARM.instance).platformRequest(s);
			}

			// Bit 1 of exitAfterRequestFlags quits after a request that succeeded; bit 2 quits
			// after a request that failed. In both failure paths returnFromWap runs first.
			if (hasBit(WrapperConfig.exitAfterRequestFlags, 1)) {
				flag = true;
			}
		} catch (ConnectionNotFoundException _ex) {
			if (hasBit(WrapperConfig.exitAfterRequestFlags, 2)) {
				flag = true;
			}

			returnFromWap();
		} catch (Exception _ex) {
			if (hasBit(WrapperConfig.exitAfterRequestFlags, 2)) {
				flag = true;
			}

			returnFromWap();
		}
		if (flag) {
			quit();
		}
	}

	public void returnFromWap() {
		// Only menu 32 is left this way; from any other menu the call does nothing.
		if (currentMenu == 32) {
			// If the WAP screen was opened from a filtered country list, the country swap is
			// requested again so the list is shown in its swapped form.
			if (previousMenu == 4 && countriesFiltered) {
				countrySwapped = true;
			}
			if (WrapperConfig.navHistoryEnabled) {
				popNavState();
			}

			runStateAction(previousMenu, 0);
		}
	}

	private String getJadProperty(String s) {
		return ((MIDlet) GloftFARM.instance).getAppProperty(s);
	}

	private String buildMenuTitle(int i) {
		String s = profileTable[i][4];
		// profileTable[i][4] must contain "(" or substring throws. s2 is the text from the first
		// "(" onward, e.g. "Farm(R)" gives s1 "Farm" and s2 "(R)", and "(R)" puts column 10 in
		// front of the name.
		String s1 = s.substring(0, s.indexOf("("));
		String s2 = s.substring(s.indexOf(s1) + s1.length(), s.length());
		String s3 = "";
		if (s2.equalsIgnoreCase("(R)"))
			s3 = (new StringBuffer()).append(profileTable[i][10]).append(s1).toString();
		else
			s3 = (new StringBuffer()).append(s1).append(profileTable[i][10]).toString();
		return s3;
	}

	private String replaceAll(String s, String s1, String s2) {
		String s3 = s;
		// Each pass replaces the first remaining match, so if s2 contains s1 the search index only
		// moves forward by one character each time.
		for (int i = s3.indexOf(s1, 0); i != -1; i = s3.indexOf(s1, i + 1))
			s3 = replaceFirst(s3, s1, s2);

		return s3;
	}

	private String replaceFirst(String s, String s1, String s2) {
		return replaceText(s, s1, s2, true);
	}

	private String replaceText(String s, String s1, String s2, boolean flag) {
		String s3 = s;
		int i = s3.indexOf(s1);
		// When flag is set and no exact match is found, a case-insensitive match is tried; the
		// replacement keeps s2 exactly as given.
		if (i == -1 && flag)
			i = s3.toLowerCase().indexOf(s1.toLowerCase());
		if (i != -1)
			s3 = (new StringBuffer()).append(s3.substring(0, i)).append(s2).append(
					s3.substring(i + s1.length(), s3.length())).toString();
		return s3;
	}

	private boolean isTextPresent(int i, int j, String s) {
		boolean flag = false;
		parseProfileLanguageText2(j, s);
		switch (i) {
		case 0:
			flag = localizedTexts.length > 0 && !isEmpty(localizedTexts[0]);
			break;

		case 1:
			flag = localizedTexts.length > 1 && !isEmpty(localizedTexts[1]);
			break;

		case 2:
			flag = localizedTexts.length > 2 && !isEmpty(localizedTexts[2]);
			break;

		case 3:
			flag = localizedTexts.length > 3 && !isEmpty(localizedTexts[3]);
			break;

		case 4:
			flag = localizedTexts.length > 4 && !isEmpty(localizedTexts[4]);
			break;

		case 5:
			flag = localizedTexts.length > 5 && !isEmpty(localizedTexts[5]);
			break;

		default:
			log((new StringBuffer()).append("isTextPresentInLanguage(...): textId ").append(i).append(
					" not valid.").toString());
			break;
		}
		return flag;
	}

	public boolean resourceExists(String s) {
		InputStream inputstream = null;
		boolean flag = true;
		try {
			inputstream = getClass().getResourceAsStream(s);
			flag = inputstream != null;
		} catch (Exception _ex) {
			flag = false;
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception _ex) {
				}
			}
		}
		return flag;
	}

	public String extractBetween(String s, String s1, String s2) {
		String s3 = "";
		String s4 = readResourceText(s);
		if (s4.length() == 0)
			return "";
		int i = s4.indexOf(s1, 0);
		if (i == -1)
			return s3;
		int j = s4.indexOf(s2, i + s1.length());
		if (j == -1)
			return s3;
		else
			return s4.substring(i + s1.length(), j);
	}

	public String readResourceText(String s) {
		if (!resourceExists(s))
			return "";
		InputStream inputstream = null;
		StringBuffer stringbuffer = new StringBuffer("");
		try {
			inputstream = getClass().getResourceAsStream(s);
			boolean flag1;
			// Reads single bytes until end of stream and drops CR and LF, so the result is one
			// line with each byte mapped straight to a char and no charset decoding.
			do {
				int i = inputstream.read();
				flag1 = i == -1;
				if (flag1)
					continue;
				i = (char) i;
				if (i != '\n' && i != '\r') {
					stringbuffer.append((char) i);
					flag1 = false;
				} else {
					flag1 = false;
				}
			} while (!flag1);
		} catch (Exception _ex) {
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception _ex) {
				}
			}
		}
		return stringbuffer.toString();
	}

	public boolean isActionKey(int i) {
		return i != 12 && i != 24 && i != 25 && i != 14 && i != 15 && i != 16 && i != 37;
	}

	public boolean isGlClubItem(int i) {
		return WrapperConfig.glClubEnabled && hasLegalLink(columnCount);
	}

	public boolean isNumericKey(int i) {
		return i == 14 || i == 15 || i == 16;
	}

	public boolean isInAllowedList(int i) {
		if (WrapperConfig.allowedOperatorIds == null || WrapperConfig.allowedOperatorIds.length == 0) {
			return false;
		}
		int j = Integer.parseInt(profileTable[columnCount][0]);
		boolean flag = false;
		for (int k = 0; k < WrapperConfig.allowedOperatorIds.length; k++) {
			if (WrapperConfig.allowedOperatorIds[k] == j) {
				flag = true;
				return flag;
			}
		}

		return flag;
	}

	private boolean isInBlockedList(int i) {
		if (WrapperConfig.blockedOperatorIds == null || WrapperConfig.blockedOperatorIds.length == 0) {
			return false;
		}
		int j = Integer.parseInt(profileTable[columnCount][0]);
		boolean flag = false;
		for (int k = 0; k < WrapperConfig.blockedOperatorIds.length; k++) {
			if (WrapperConfig.blockedOperatorIds[k] == j) {
				flag = true;
				return flag;
			}
		}

		return flag;
	}

	private boolean hasLegalLink(int i) {
		// The link is cached per profile row; a null result is not cached, so a missing link is
		// looked up again on every call.
		if (currentText != null && i == cachedMenuIndex)
			return true;
		String s = null;
		if (WrapperConfig.useJadLegalUrl) {
			s = getLegalLink(i, 0);
		} else {
			s = getLegalLink(i, 1);
		}
		return s != null;
	}

	private String getLegalLink(int i, int j) {
		if (currentText != null && i == cachedMenuIndex) {
			return currentText;
		}
		cachedMenuIndex = i;

		currentText = null;
		String s = WrapperConfig.legalBaseUrl;
		// legalBaseUrl must not be empty, or charAt(-1) throws.
		if (WrapperConfig.legalBaseUrl.charAt(WrapperConfig.legalBaseUrl.length() - 1) != '/') {
			s = s.concat("/");
		}
		switch (j) {
		case 0:
			currentText = getJadProperty("SMS-GLClubLegalUrl");
			if (isEmpty(currentText)) {
				log("getGLClubLegalLink(...): getJadField(SMS-GLClubLegalUrlObject) returned a not valid info.");
				currentText = null;

			}
			break;

		case 1:
			String s1 = profileTable[i][3];
			if (s1 == null)
				break;
			int k = s1.indexOf('(', 0);
			if (k == -1)
				break;
			int i1 = s1.indexOf(')', k);
			if (i1 == -1)
				break;
			// A leading "(r)" group is skipped. After that the link is taken from the second "("
			// that follows; with no "(r)" group, k starts at -1 and the search begins at index 0.
			if (s1.substring(k, i1 + 1).equalsIgnoreCase("(r)"))
				k = i1;
			else
				k = -1;
			k = s1.indexOf('(', k + 1);
			if (k < 0)
				break;
			k = s1.indexOf('(', k + 1);
			if (k < 0)
				break;
			String s2 = s1.substring(k + 1, s1.indexOf(')', k + 1));
			if (isEmpty(s2))
				break;
			// A relative path gets legalBaseUrl added in front; a value that already holds the
			// shop prefix is used as it stands.
			if (s2.indexOf("http://wapshop.publisher.example/", 0) == -1)
				currentText = (new StringBuffer()).append(s).append(s2).toString();
			else
				currentText = s2;
			break;

		default:
			log("getGLClubLegalLink(...): bad searchType param value.");
			break;
		}
		if (currentText != null) {
			// Backslashes become forward slashes so paths from the profile form valid URLs.
			currentText = currentText.replace('\\', '/');
		}
		return currentText;
	}

	private void updateProductName() {
		int j = -1;

		languageOptions[7] = currentText2;

		String s = languageOptions[7];

		String s1 = "";
		String s2 = "";
		// Names shorter than three characters cannot carry a suffix and always take the "(R)"
		// default.
		if (profileTable[columnCount][4].length() >= 3) {
			s1 = profileTable[columnCount][4].substring(profileTable[columnCount][4].length() - 3,
					profileTable[columnCount][4].length());
			s2 = profileTable[columnCount][4].substring(0, profileTable[columnCount][4].length() - 3);
		}

		// Without an explicit (L) or (R) suffix, the name is treated as right-aligned
		if (!s1.equals("(R)") && !s1.equals("(L)")) {
			s1 = "(R)";
			s2 = profileTable[columnCount][4];
		}
		j = s.indexOf("$");
		if (j != -1)
			if (s1.equals("(L)")) {
				// With "(L)" the name comes before column 10 with no space; otherwise column 10
				// comes first, followed by a space and the name.
				s = (new StringBuffer()).append(s.substring(0, j)).append(s2).append(profileTable[columnCount][10]).append(
						s.substring(j + "$".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][10]).append(" ").append(
						s2).append(s.substring(j + "$".length(), s.length())).toString();
			}
		languageOptions[7] = s;
	}

	private void updateTemplateText() {
		int j = -1;

		languageOptions[41] = baseTemplate;

		String s = languageOptions[41];

		String s1 = "";
		String s2 = "";
		if (profileTable[columnCount][4].length() >= 3) {
			s1 = profileTable[columnCount][4].substring(profileTable[columnCount][4].length() - 3,
					profileTable[columnCount][4].length());
			s2 = profileTable[columnCount][4].substring(0, profileTable[columnCount][4].length() - 3);
		}

		if (!s1.equals("(R)") && !s1.equals("(L)")) {
			s1 = "(R)";
			s2 = profileTable[columnCount][4];
		}

		j = s.indexOf("$1");
		if (j != -1) {
			if (s1.equals("(L)")) {
				s = (new StringBuffer()).append(s.substring(0, j)).append(s2).append(profileTable[columnCount][10]).append(
						s.substring(j + "$1".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][10]).append(" ").append(
						s2).append(s.substring(j + "$1".length(), s.length())).toString();
			}

		}

		j = s.indexOf("$2");
		if (j != -1) {
			if (s1.equals("(L)")) {
				// The "(L)" branch inserts the full column 4, suffix included, rather than s2.
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][4]).append(profileTable[columnCount][8]).append(s.substring(j + "$2".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][8]).append(" ").append(s2).append(
						s.substring(j + "$2".length(), s.length())).toString();
			}

		}

		j = s.indexOf("$3");
		if (j != -1) {
			s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][9]).append(s.substring(j + "$3".length(), s.length())).toString();
		}

		j = s.indexOf("$4");
		if (j != -1) {
			s = (new StringBuffer()).append(s.substring(0, j)).append(smsBody).append(s.substring(j + "$4".length(), s.length())).toString();
		}

		languageOptions[41] = s;
	}

	private void updateTimestampText() {
		// The loop body does not depend on i; after the first pass there is no "$" left, so only
		// one replacement is ever made. The limit is shown in whole seconds, e.g. 300000 ms
		// becomes 300.
		for (int i = 0; i < languageCodes.length; i++) {
			int k = -1;
			String s = languageOptions[56];
			k = s.indexOf('$');
			if (k != -1) {
				String s1 = (new StringBuffer()).append(s.substring(0, k)).append(demoTimeLimit / 1000L).append(s.substring(k + 1, s.length())).toString();
				languageOptions[56] = s1;
			}
		}

	}

	// Returns the country table row whose prefix is the longest match for the detected locale
	private int findPageMatch() {
		if (detectedLocale == null)
			return -1;

		int iRet = -1;
		int iPrevLength = -1;

		for (int i = 0; i < countryTable.length; i++) {
			// The comparison starts at offset 1 of detectedLocale, so the first character is
			// ignored.
			if (!detectedLocale.startsWith(countryTable[i][1], 1))
				continue;

			// Strict comparison means that among prefixes of equal length the earliest row wins.
			if (iPrevLength < countryTable[i][1].length()) {
				iPrevLength = countryTable[i][1].length();
				iRet = i;
			}
		}

		return iRet;
	}

}
// ========================== END OF FILE SmsWrapperCanvas.java ==================
