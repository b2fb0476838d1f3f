package com.bp.gccc;

import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class VariableStore {

	//exchangeable Variables
	public static String hostName = "www.gay.com";
	public static int port = 7514;
	
	public static boolean isPublicRelease = true;
	public static String version = "1.15";
	public static String released = "26-07-2006";
	public static String bioLine;
	
	//editable Variables
	public static Properties config;
	public static String filebase = "http://www.downloads.example/gccc_files/";
	public static String scriptbase = null;
	public static HttpCommunicator httpCom;
	public static char actionChar = '\u0001';
	public static String awayMessage = "I'm currently away from the computer.";
	public static String disclaimerMessage = "For supervising purposes this conversation may be recorded. If you do not agree to this please inform the Volunteer you are talking to.";
	public static StringBuffer report = new StringBuffer();
	public static int infoMessageID = -1;
	public static String updateError = null;
	public static boolean updateRequired = false;
	
	public static Image userPicture;
	public static Image userNoPicture;
	public static Image userBlockedPicture;
	public static Image userAllowedPicture;
	public static Image userAllowedNoPicture;
	public static Image userBlockedNoPicture;
	public static Image userPermBlockedPicture;
	public static Image userPermBlockedNoPicture;
	public static Image userOffline;
	
	public static String profileURLPrefix;
	public static String imageURLPrefix;
	public static String profileInfoPrefix;
	
	public static String unblockQuestion = "Send the word 'unblock' to private me.";
	public static String unblockAnswer = "unblock";
	
	//options
	public static boolean focusFix = false;
	public static boolean acceptPrivatePhotoRequests = true;
	public static boolean alwaysBlockPrivates = false;
	public static boolean saveLogToFile = false;
	public static boolean saveChannelLog = false;
	public static boolean localMode = false;
	public static boolean javaLookAndFeel = false;
	public static boolean timestamp = false;
	public static boolean soundEnabled = false;
	public static boolean announceBlocked = true;
	public static boolean downloadProfiles = true;
	public static boolean showThumbnails = false;
	public static boolean showPicOnly = false;
	public static boolean showJoin = true;
	public static boolean showPart = true;
	public static boolean showBio = true;
	public static boolean alwaysJoinFirst = false;
	public static boolean isAway = false;
	public static boolean isNewVersionAvailable = false;
	public static boolean updateBioWildcards = true;
	public static boolean updateMessageWildcards = true;
	public static boolean updateNickWildcards = true;
	public static boolean updateActions = true;
	public static boolean blockBioContainsNick = true;
	public static boolean blockBioIsBlank = true;
	public static int forceSubChannel = 0;
	public static boolean printBio = true;
	
	public static VACUser vacUser;
	public static User myself = null;
	public static Account account;
	public static TreeMap accounts;
	public static TreeMap bios;
	public static TreeMap channels;
	public static ArrayList statements;
	public static ArrayList privateReasons;
	
	public static byte[] soundNewPrivateMessage;
	public static byte[] soundNewPrivate;
	public static String soundNewPrivateMessageFile = "newPrivateMessage.wav";
	public static String soundNewPrivateFile = "newPrivate.wav";
	
	public static String urlRegex = "[w]*[.]?[\\p{Alnum}-_]+[.]{1}[c]{1}[o]{1}[m]?[\\p{Alnum}/_-~.\\?]*";
	
	public static SplashWindow splash = new SplashWindow();
	public static Properties properties;
	public static Vector bioWildcards;
	public static Vector nickWildcards;
	public static Vector msgWildcards;
	public static Vector bioWildcardsUnedited;
	public static Vector nickWildcardsUnedited;
	public static Vector msgWildcardsUnedited;
	public static Vector highlights;
	public static Vector favourites;
	
	public static boolean isConnected = false;
	
	public static ScrollTextPanel blockedMessages;
	
	public static javax.swing.text.Style regularStyle;
	public static javax.swing.text.Style urlStyle;
	public static javax.swing.text.Style userStyle;
	public static javax.swing.text.Style noticeStyle;
	public static javax.swing.text.Style actionStyle;
	
	public static Vector userActions;
	
	public static String receivedFilesDirectory = System.getProperty("user.dir");
	
	public static String externalIP = null;
	
	public static String profileLocation;
	
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	public static int threadsOut = 0;
	public static int threadsIn = 0;
	public static int threadsExternal = 0;
	public static Object threadsSync = new Object();
	
	public static GcomFramework gcom;

	static {
		if(!isPublicRelease)
			filebase = "http://www.downloads.example/outreach_files/";
	}
}
