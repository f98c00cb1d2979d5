import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Canvas of the SMS unlock screens.
 */
public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener
{
	private static Font font 			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static boolean debugMode = false;
    public static boolean demoMode = false;
	public static boolean debugMode2 = false;
	

	private static int screenWidth, screenHeight;  

	// Record store keys
	public static final String[] rmsKeyNames =
	{
		"rmsSMS",			//0
		"rmsUnlocked",		//1
		"rmsCode",			//2
		"rmsLanguage",		//3
		"rmsTrials",		//4
		"rmsGlclub",		//5
		"bill_type",		//6
	};
	
	public static int currentPage = 0;

	public static final String[] languageCodes =
	{
		"EN",
		"IT",
		"FR",
		"ES",
		"COLUMBIAN SPANISH",
		"BR",
		"PT",
		"DE",
		"TR",
		"RU",
		"ZH",
		"ZT",
		"DA",
		"PL",
		"SV",
		"NO",
		"VS",
		"ET",
		"FI",
		"ID",
		"CS",
		"NL",
	};

	// Language codes and their display names
	public static String[] languageNames;
	public static String[] languageNames2;

	public static int countryIndex = -1;
	public static int profileMode = -1;

	public static int[] itemIds = null;

	public static int[] countryLengths = null;

	public static String[] labels = null;
	public static String[] choiceLabels = null;
	public static int[] groupMap = null;
	public static boolean hasSavedLanguage = false;
	public static boolean hasExtendedInfo = false;
	public static boolean languageSelectable = false;
	public static String[][] profileTable = null;

	// Texts of the last parsed profile
	public static String[] localizedTexts = null;
	public static int lastState;

	public static String currentText = null;
	public static int cachedMenuIndex = -1;
	
	public static int lineHeightMode = 1;

	public static final String altMarker = new String("\u00A4");
	public static final String altRedEndMarker = new String("\u00ac");

	private static double elapsedSeconds = 0.0;

	private static final int[] guardValues =
	{
		FIRST_MENU_ITEM
	};
	private static final int[] menuCommandsL =
	{
		FIRST_MENU_ITEM,
		Settings.swapSoftkeys ? 14 : 11,
		Settings.swapSoftkeys ? 11 : 14,
		18,
	};

	// Instance of the class
	public static SmsWrapperCanvas instance;

	private static Display display;
	private static Displayable currentDisplayable;
	private static Graphics graphics;

	private static int autoDetectedIndex = -1;
	private static int detectedProfile = -1;


	private static int carrierIndex = -1;
	private static String[] carrierNames = null;

	private static int countryChoice = -1;
	
	private static String[][] countryTable = null;

	private static int columnCount = -1;

	private static int languageIndex = -1;

	private static int currentMenu = -1;
	public static Thread mainThread = null;

	private static boolean highDetailUi = false;

	protected Object lock = new Object();

	private static int[]				currentItems;
	private static int					cellSpacing;
	public static int[] menuWidths;
	public static int countryTextWidth = 0;
	public static int buttonWidth = 0;

	private static String				inputBuffer			= "";

	private static String[][]			keypadLabels;

	private Image backgroundImage = null;

	/* ***************************************************
	 * [0-1]: left (normal, selected)
	 * [2-3]: right (normal, selected)
	 * [4-5]: center (normal, selected)
	 */
	private Image[] buttonImages = new Image[12];

	private Image[] buttonImages2 = new Image[8];

	// Commands for menus
	private static Command okCommand;

	// Used to auto-detect the country
	private static String detectedLocale = null;

	// Code the unlock input is checked against
	private static String unlockCode = "";

	private static short[] shortBuffer = new short[1000];
	private static byte[] byteBuffer;
	
	private String[][] listCountries()
	{
		Vector vector = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			String c = profileTable[i][2];
			boolean duplicate = false;
			for(int j = 0; !duplicate && j < vector.size(); j++)
			{
				if(c.equalsIgnoreCase((String) vector.elementAt(j)))
					duplicate = true;
			}
			if(!duplicate)
				vector.addElement(profileTable[i][2]);
		}

		String[] c = new String[vector.size()];
		vector.copyInto(c);
		String[][] countriesConfig = new String[c.length][2];
		int maxlen = 0;

		log("Countries: ");
		for(int i = 0; i < c.length; i++)
		{
			// Entries look like Name(code:...) or Name(code)
			String e = c[i];
			int start = e.indexOf('(');
			if(start != -1)
			{
				countriesConfig[i][0] = e.substring(0, start);
				log("    countriesConfig[" + i + "][COUNTRY_NAME]: " + countriesConfig[i][0]);
				start += 1;
				int end = e.indexOf(':', start);
				if(end == -1)
					end = e.indexOf(')', start);
				if(end != -1)
				{
					countriesConfig[i][1] = e.substring(start, end);
					log("    countriesConfig[" + i + "][COUNTRY_CODE]: " + countriesConfig[i][1]);
					// The longest matching code wins
					if(detectedLocale != null && detectedLocale.startsWith(countriesConfig[i][1], 1) && maxlen < end - start)
					{
						maxlen = end - start;
						autoDetectedIndex = i;
					}
				}
			}
			else
				countriesConfig[i][0] = e;
		}

		log("    Auto-detected: " + (autoDetectedIndex == -1 ? "NONE" : countriesConfig[autoDetectedIndex][0]));

		return countriesConfig;
	}

	// Find index of a specific country in the roster
	private int findCountryIndex(String name)
	{
		if(countryTable == null || countryTable.length == 0)
			return -1;
		for(int i = 0; i < countryTable.length; i++)
		{
			if(countryTable[i][0].indexOf(name) != -1)
				return i;
		}

		return -1;
	}

	// Find index of a language by its display name
	private int findCountryNameIndex(String name)
	{
		for(int i = 0; i < languageNames2.length; i++)
		{
			if(name.equalsIgnoreCase(languageNames2[i]))
				return i;
		}
		return -1;
	}

	// Returns the carrier names of a country in countryTable, or null when none should be listed.
	private String[] getCarrierNames(int index)
	{
		if(profileMode > 0 && !hasSavedLanguage)
		{
			int pi = itemIds[index];
			String[] profiles = loadProfiles(pi, countryLengths[pi]);
			localizedTexts = null;
			if(!loadProfileConfiguration2(choiceLabels, labels, profiles))
			{
				return null;
			}
		}
		return (getCarriersForCountry(countryTable[index][0]));
	}

	private String[] getCarriersForCountry(String country)
	{
		String mnc = SmsWrapperCanvas.getMnc();
		if(mnc != null && mnc.length() == 0)
			mnc = null;
		Vector vector = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1 || (Settings.clubProfilesOnly && profileTable[i][1].indexOf("GLClub") == -1))
				continue;
			String c = profileTable[i][3];
			if(c == null)
				continue;
			int start = c.indexOf('(');
			if(start == -1)
				vector.addElement(c);
			else
				vector.addElement(c.substring(0, start));
			// Carrier entries look like Name(mnc1|mnc2...)
			do
			{
				if(start == -1 || mnc == null)
					break;
				start++;
				int end = c.indexOf('|', start);
				if(end == -1)
					end = c.indexOf(')', start);
				if(end == -1)
					break;
				if(mnc.equals(c.substring(start, end)))
				{
					detectedProfile = i;
					// Carrier detected from the MNC
					return (null);
				}
				start = end;
			}
			while(true);
		}
			if(Settings.clubProfilesOnly)
			{
				for(int i = 0; i < profileTable.length; i++)
				{
					if(profileTable[i][2].indexOf(country) == -1 )
						continue;
					
					String c = profileTable[i][3];
					if(c == null)
						continue;
					String ccn ="";	
					int start = c.indexOf('(');
					if(start == -1)
						ccn = c;
					else
						ccn = c.substring(0, start);
					
					do
					{
						if(start == -1 || mnc == null)
							break;
						start++;
						int end = c.indexOf('|', start);
						if(end == -1)
							end = c.indexOf(')', start);
						if(end == -1)
							break;
						if(mnc.equals(c.substring(start, end)))
						{
							detectedProfile = i;
							// Carrier detected from the MNC
							return (null);
						}
						start = end;
					}
					while(true);
					if(!vector.contains(ccn))
						vector.addElement(ccn);
				}	
			}
		String[] carrierNames = new String[vector.size()];
		vector.copyInto(carrierNames);
		return (carrierNames);
	}

	private int[] getProfileIndexes(String country)
	{
		Vector indexes = new Vector();
		Vector carriers = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1 || (Settings.clubProfilesOnly && profileTable[i][1].indexOf("GLClub") == -1))
				continue;
			String c = profileTable[i][3];
			if(c == null)
				continue;
			indexes.addElement(new Integer(i));
			int start = c.indexOf('(');
			if(start == -1)
				carriers.addElement(c);
			else
				carriers.addElement(c.substring(0, start));
		}
		if(Settings.clubProfilesOnly)
		{
			for(int i = 0; i < profileTable.length; i++)
			{
				if(profileTable[i][2].indexOf(country) == -1 )
					continue;
				
				String c = profileTable[i][3];
				if(c == null)
					continue;
				
				int start = c.indexOf('(');
				if(start != -1)
					c=c.substring(0, start);
				
				if(!carriers.contains(c))
					indexes.addElement(new Integer(i));
			}		
		}
		int[] indexesArray = new int[indexes.size()];
		for(int i = 0; i < indexesArray.length; i++)
			indexesArray[i] = ((Integer) indexes.elementAt(i)).intValue();
		return (indexesArray);
	}

	private String[] splitSemicolons(String s)
	{
		String[] ret = null;
		Vector v = new Vector();
		for(int i = 0; i < s.length();)
		{
			int next = s.indexOf(';', i);
			if(next == -1)
			{
				i = s.length();
			}
			else
			{
				v.addElement(s.substring(i, next));
				i = next + 1;
			}
		}
		ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	private int getProfileIndex2()
	{
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(countryTable[countryChoice][0]) != -1 && profileTable[i][3].indexOf(carrierNames[carrierIndex]) != -1)
				return i;
		}
		log("getProfileIndex(): Error: no match for currentCountry and currentCarrier");
		return -1;
	}

	private String[] getCountryLanguageCodes(int index)
	{
		String country = countryTable[index][0];
		Vector v = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1)
				continue;
			String l = profileTable[i][14];
			for(int j = 0; j < l.length();)
			{
				int start = l.indexOf('[', j);
				if(start != -1)
				{
					String lcode = l.substring(start + 1, l.indexOf("]", start));
					boolean duplicate = false;
					for(int k = 0; !duplicate && k < v.size(); k++)
					{
						if(lcode.equalsIgnoreCase((String) v.elementAt(k)))
							duplicate = true;
					}
					if(!duplicate)
						v.addElement(lcode);
					j = start + 1;
					continue;
				}
				j = l.length();
			}
		}
		String[] countryLanguageCodes = new String[v.size()];
		v.copyInto(countryLanguageCodes);

		log("Languages for " + country + " are");
		for(int i = 0; i < countryLanguageCodes.length; i++)
			log("    countryLanguageCodes[" + i + "]: " + countryLanguageCodes[i]);

		return (countryLanguageCodes);
	}

	// Detect system locale
	private String detectLocaleCountry()
	{
		String match = "";
		String s = normalizeLocale(System.getProperty("microedition.locale"));
		String[] names = languageNames;
		if(names == null || names.length == 0)
			names = languageCodes;
		if(s != null)
		{
			s = s.toUpperCase();
			for(int i = 0; i < names.length; i++)
			{
				if(s.indexOf(names[i]) != -1)
				{
					match = names[i];
					break;
				}
			}
			if(match.equals(""))
				for(int i = 0; i < names.length; i++)
				{
					String paired = getPairedLanguage(names[i]);
					if(!paired.equals("") && s.indexOf(paired) != -1)
						return names[i];
				}
		}
		return match;
	}

	public static String normalizeLocale(String s)
	{
		if(s == null)
			return null;
		if(s.equalsIgnoreCase("zh-CN"))
			return "ZH";
		if(s.equalsIgnoreCase("zh-HK"))
			return "ZT";
		if(s.equalsIgnoreCase("zh-TW"))
			return "ZT";
		if(s.equalsIgnoreCase("BP"))
			return "BR";
		return (s);
	}

	
	private String[] mapCodesToNames(String[] codes)
	{
		String[] names = new String[codes.length];
		for(int i = 0; i < codes.length; i++)
		{
			for(int j = 0; j < languageNames.length; j++)
			{
				if(codes[i].equals(languageNames[j]))
					names[i] = languageNames2[j];
			}
		}
		return names;
	}

	private String getStoredLanguage()
	{
		String language = readRecordStore(rmsKeyNames[3]);
		if(language != null)
			return (language);
		return ("");
	}

	private int getStoredTrials()
	{
		String trials = readRecordStore(rmsKeyNames[4]);
		if(trials != null)
		{
			return (Integer.parseInt(trials));
		}
		return (-1);
	}

	// Returns one of the profile's texts in the given language, or "" if unavailable.
	private String getProfileText(int textId, int profileIndex, String language)
	{
		String text = "";
		parseProfileLanguageText2(profileIndex, language);
		if(!hasProfileText(textId, profileIndex, language))
			return text;
		switch(textId)
		{
			case 0:
				text = localizedTexts[0];
				break;
			case 1:
				text = localizedTexts[1];
				break;
			case 2:
				text = localizedTexts[2];
				break;
			case 3:
				text = localizedTexts[3];
				break;
			case 4:
				text = localizedTexts[4];
				break;
			case 5:
				text = localizedTexts[5];
				break;
			default:
				log("getProfileLanguageText(...): textId " + textId + " not valid.");
				break;
		}
		return text;
	}

	/* ************************************
	 * Splits the profile's texts for the given
	 * language into localizedTexts.
	 * ************************************/
	private void parseProfileLanguageText2(int profileIndex, String language)
	{
		int start, end;
		log("parseProfileLanguageText(" + profileIndex + ", " + language + "):");

		// Texts are stored as [XX]Text1||Text2||..., one block per language.
		String lang = new StringBuffer().append("[").append(language).append("]").toString();

		// Texts are cached by profile index, not by language.
		if(localizedTexts != null && profileIndex == lastState)
		{
			log("already parsed, returning ...");
			return;
		}
		
		if(localizedTexts != null)
		{
			for(int t = 0; t < localizedTexts.length; t++)
				localizedTexts[t] = null;

			localizedTexts = null;
		}
		
		int left = 0, right = 0;
		left = profileTable[profileIndex][14].indexOf(lang);

		// Falls back to the first language block
		if(left == -1)
		{
			left = profileTable[profileIndex][14].indexOf(']');
			left += 1;
		}
		else
			left += lang.length();

		right = profileTable[profileIndex][14].indexOf('[', left);
		if(right == -1)
			right = profileTable[profileIndex][14].length();

		String textStr = profileTable[profileIndex][14].substring(left, right);

		if(textStr == null)
		{
			return;
		}

		log("Full language property text: " + textStr);

		// Count the texts, which are separated by "||".
		int textTokenCount = 1;
		start = textStr.indexOf("||");
		while(start != -1)
		{
			textTokenCount += 1;
			start = textStr.indexOf("||", start + "||".length());
		}

		log("textTokenCount: " + textTokenCount);
		localizedTexts = new String[textTokenCount];

		int i = 0,pos = 0;
		do
		{
			end = textStr.indexOf("||", pos);
			if(end != -1)
			{
			localizedTexts[i++] = textStr.substring(pos, end);
			pos = end + "||".length();
			}
			else
			{
				int p = textStr.length();
				if(pos < p && i < localizedTexts.length)
					localizedTexts[i] = textStr.substring(pos, p);
				break;
			}
		}
		while(true);

		// Replace the space placeholder
		for(int t = 0; t < localizedTexts.length; t++)
			localizedTexts[t] = replaceAll(localizedTexts[t], "(SPACE)", altRedEndMarker);
		lastState = profileIndex;
	}

	private String getStoredCode()
	{
		String code = readRecordStore(rmsKeyNames[2]);
		if(code != null)
			return (code);
		return ("");
	}

	private String randomInRange(int lower, int upper)
	{
		int t = (int) ((upper - lower + 1) * new Random().nextDouble() + lower);
		return String.valueOf(t);
	}

	public static boolean isUnlocked()
	{
		return (isUnlockedStored() || GloftFARM.fullVersion);
	}

	private static boolean isUnlockedStored()
	{
		String b = readRecordStore(rmsKeyNames[1]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}

	public String getClubTextPath(int profileIndex)
	{
		return "/" + profileTable[profileIndex][0] + "_GLClubText";
	}

	public String getClubLogoName(int profileIndex)
	{
		return profileTable[profileIndex][0] + "_GLClubLogo.png";
	}

	public boolean isClubAvailable(int profileIndex, int currentLanguageIndex)
	{
		if (Settings.clubAlwaysAvailable) 
		{		   
			return true;
		}		
		
		if(resourceExists(getClubTextPath(columnCount)))
			return false;
		
		String clubText = getProfileText(5, profileIndex, languageNames[currentLanguageIndex]);
		
		if(!isEmpty(clubText))
		{
			return false;
		}	
		
		return true;
	}

	private static boolean isGlclubEnabled()
	{
		String b = readRecordStore(rmsKeyNames[5]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}

	private boolean verifyCode()
	{
		int code = Integer.parseInt(unlockCode);

		// The expected input is the code XOR-ed with a fixed mask, unless unmasked
		if(inputBuffer.equals(String.valueOf(code ^ (Settings.unmaskedUnlockCode ? 0 : 53412))))
		{
			writeRecordStore(rmsKeyNames[1], "1");
			return true;
		}
		else
			return false;
	}

	private boolean isSmsEnabled()
	{
		String b = readRecordStore(rmsKeyNames[0]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}
	
	private boolean isBillTypeMo()
	{
		String b = readRecordStore(rmsKeyNames[6]);
		if(b != null && b.equals("MO"))
			return true;
		else
			return false;
	}

	private void drawGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2)
	{
		int r1, g1, b1;
		int r2, g2, b2;

		r1 = color1 >> 16;
		g1 = (color1 >> 8) & 0xff;
		b1 = (color1) & 0xff;

		r2 = color2 >> 16;
		g2 = (color2 >> 8) & 0xff;
		b2 = (color2) & 0xff;

		if(y + height > screenHeight)
			height = screenHeight - y;
		if(x + width > screenWidth)
			width = screenWidth - x;
		int drg = r2 - r1;
		int dgg = g2 - g1;
		int dbg = b2 - b1;

		r2 = r1;
		g2 = g1;
		b2 = b1;
		// Fades towards color2 at mid-screen, then back
		for(int i = y; i < y + height; i++)
		{
			int relative = 0;
			if(i < (screenHeight >> 1))
				relative = i;
			else if(i == (screenHeight >> 1))
			{
				relative = 0;
				r2 = r2 + drg;
				g2 = g2 + dgg;
				b2 = b2 + dbg;
			}
			else
				relative = (screenHeight >> 1) - i;
			g.setColor(r2 + (drg * relative) / (screenHeight >> 1), g2 + (dgg * relative) / (screenHeight >> 1), b2 + (dbg * relative) / (screenHeight >> 1));
			g.drawLine(x, i, x + width, i);
		}
	}

	private void drawButtonRow(int centerX, int centerY, int width, boolean selected)
	{
		drawButtonBar(centerX, centerY, width, selected, 0);
	}

	private void drawButtonBar(int centerX, int centerY, int width, boolean selected, int visualFormatting)
	{
		int h = buttonImages[ 0 ].getHeight();
		int leftWidth = buttonImages[ 0 ].getWidth();
		int rightWidth = buttonImages[ 2 ].getWidth();
		int centerWidth = buttonImages[ 4 ].getWidth();

		int rete = width - leftWidth - rightWidth;
		int n = rete / centerWidth;
		int p0 = centerX - (rete >> 1);

		int offset = (selected ? 1 : 0) + visualFormatting;

		graphics.drawImage(buttonImages[ 0 + offset ], p0, centerY, 10);
		for(int i = 0; i < n; i++)
		{
			graphics.drawImage(buttonImages[ 4 + offset ], p0, centerY, 6);
			p0 += centerWidth;
		}

		// Clipped piece for the remaining width
		int extraWidth = rete - (centerWidth * n);
		if(extraWidth > 0)
		{
			graphics.setClip(p0, centerY - (h >> 1), extraWidth, h);
			graphics.drawImage(buttonImages[ 4 + offset ], p0, centerY, 6);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			p0 += extraWidth;
		}

		graphics.drawImage(buttonImages[ 2 + offset ], p0, centerY, 6);
	}

	private void drawText(String string, int centerX, int centerY, boolean selected)
	{
		drawTextLine(string, centerX, centerY, selected, 0);
	}

	private void drawTextLine(String string, int centerX, int centerY, boolean selected, int visualFormatting)
	{
		// Get button width for display
		if(highDetailUi)
		{
			int w = screenWidth - 10;
			if(currentMenu == 4 )
			{
				w = countryTextWidth;
			}
			else if (currentMenu == 5 || currentMenu == 6)	
				w = buttonWidth;
			else if(currentMenu == 10 && currentItems == menuCommandsL)
			{
				if( isInAllowedList( columnCount ) )
				{
					int tempW = getTextWidth(string, true);
					w = (languageIndex != -1) ? menuWidths[languageIndex] : menuWidths[currentPage];
					if (tempW > w)
						w = tempW;
				}
			}
			else		
				w = (languageIndex != -1) ? menuWidths[languageIndex] : menuWidths[currentPage];
			// CLIP THE SIZE!					
			int t = screenWidth - 10;
			w = (w < t) ? w : t;

			drawButtonBar(screenWidth >> 1, centerY, w + (selected ? 10 : 0), selected, visualFormatting);
		}
		else
		{

			if(visualFormatting == 6)
			{
				graphics.setColor( 0xFF0000 );
				graphics.fillRect(0 , centerY - (cellSpacing >> 1), screenWidth, cellSpacing );
			}

			if(selected)
			{
				graphics.setColor( 0xFF6D20 );
				graphics.fillRect(0 , centerY - (cellSpacing >> 1), screenWidth, cellSpacing );
			}

		}

			if(Settings.upperCaseMenus)
			{
					string = string.toUpperCase();
					
					if( languageIndex >= 0 && languageNames[ languageIndex ].equalsIgnoreCase("FR") )
						string = stripAccents( string );
			 }
		drawStringWrapped(string, graphics , screenWidth, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER,1,1);
	}
}
