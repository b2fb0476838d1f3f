/*
 * Runs the client side of a line-based IRC-style chat connection and turns each line the server
 * sends into calls on a GUIInterface and a GcomFramework. Construction starts a background load of
 * account settings over HTTP, builds the room tree from the "roomlist" property, and then calls
 * connect. connect starts two threads on this Runnable: the first to enter run becomes the network
 * thread, which logs in, reads lines and passes each to decodeServerMessage, and the second
 * becomes a keep-alive pinger. Outgoing commands from any thread go through sendMessage and
 * flushStream, which share the socket's output stream under its own lock. Join requests are queued
 * in channelsToJoin and matched against the server's JOIN replies, and getUser blocks on a whois
 * reply that the network thread reports through whoisUser and whoisResponse.
 */
package com.bp.gccc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class Communicator implements Runnable,ComInterface {

	private BufferedInputStream in;
	private BufferedOutputStream out;
	private Socket socket;
	/**
	 * Read and set under lock in run to decide which of the two threads started by connect becomes
	 * the network thread; disconnect clears it so the next connect elects a network thread again.
	 */
	boolean isDaemonRunning=false;
	private Thread daemonThread;
	private Thread networkThread;
	private boolean connected=false;
	/**
	 * Scratch buffer behind outputStream; sendMessage fills it with writeUTF and resets it after
	 * each line, always while holding the out lock.
	 */
	private ByteArrayOutputStream byteArray;
	private DataOutputStream outputStream;
	/**
	 * CR LF, written after every outgoing line and expected at the end of every incoming one.
	 */
	private byte [] messageTerminator={(byte)0x0D,(byte)0x0A};
	private Object lock;
	/**
	 * Updated on every byte read by readServerMessage; sendAlivePing measures silence from it.
	 */
	private long lastReceivedTime;
	/**
	 * Set after the first reconnect notice so that an outage produces only one notice; cleared
	 * once a login gets a reply.
	 */
	private boolean messageSent=false;
	private DefaultMutableTreeNode rootNode;
	private GUIInterface ui;
	/**
	 * Keeps the network loop and the ping loop going; connect sets it and disconnect clears it.
	 */
	boolean tryConnecting=false;
	/**
	 * whoisResponse and whoisUser carry a whois result from decodeServerMessage on the network
	 * thread to the thread polling in getUser.
	 */
	boolean whoisResponse=false;
	private Vector channelsToJoin; // a Vector: joins are queued on the Swing thread, taken off on the network thread
	private User whoisUser=null;
	private GcomFramework gcom;
	
	/**
	 * Construction starts the settings load, which in turn parses the rooms and, unless in local
	 * mode, connects.
	 */
	public Communicator(GUIInterface u,GcomFramework gcom) {
		ui=u;
		this.gcom=gcom;
		byteArray=new ByteArrayOutputStream(512);
		outputStream=new DataOutputStream(byteArray);
		lock=new Object();
		lastReceivedTime=System.currentTimeMillis();
		loadProperties();
		channelsToJoin=new Vector();
	}
	
	/**
	 * Both threads run this object's run method; the election in run makes one the network thread
	 * and the other the pinger, so a single call yields both.
	 */
	public void connect() {
		tryConnecting=true;
		(new Thread(this)).start();
		(new Thread(this)).start();
	}
	
	/**
	 * QUIT is only sent while connected; the network loop stops reconnecting once tryConnecting is
	 * false and its current read loop has ended.
	 */
	public void disconnect() {
		tryConnecting=false;
		isDaemonRunning=false;
		if (connected) {
			sendMessage("QUIT :bye!");
			flushStream();
			ui.setConnected(false);
			ui.setStatus("disconnected from chat server");
		}
	}
	
	public void requestUserList(Channel channel) {
		sendMessage("WHO "+channel.getID());
		flushStream();
	}
	
	public void sendChannelMessage(Channel channel,String message) {
		sendMessage("PRIVMSG "+channel.getAssignedID()+" :"+message);
		flushStream();
	}
	
	public void sendDirectMessage(String message) {
		sendMessage(message);
		flushStream();
	}
	
	public void sendPrivateMessage(String user,String message) {
		sendMessage("PRIVMSG "+convertNick(user,true)+" :"+message);
		flushStream();
	}
	
	public void partChannel(Channel channel) {
		sendMessage("PART "+channel.getAssignedID());
		flushStream();
	}
	
	/**
	 * Resends the same USER line used at login, with the account image and the bio separated by
	 * the byte 0x02.
	 */
	public void setBio() {
		sendMessage("USER 0 0 0 :"+VariableStore.account.getImage()+'\002'+VariableStore.bioLine);
		flushStream();
	}
	
	public void queryUser(String username) {
		sendMessage("whois "+convertNick(username,true));
		flushStream();
	}
	
	public void getMemberChannels() {
		sendMessage("LIST #_*");
		flushStream();
	}
	
	/**
	 * Sends a whois, then waits on a helper thread that polls whoisResponse every 500 ms for at
	 * most 10 rounds, about 5 seconds, until the 311 or 701 handler in decodeServerMessage sets
	 * it. The method is synchronized, so only one caller waits at a time. If no reply arrives in
	 * that time, the value whoisUser last held is returned.
	 */
	public synchronized User getUser(final String username) {
		Thread t=new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage("whois "+convertNick(username,true));
					flushStream();
					int retryCount=0;
					whoisResponse=false;
					while (retryCount<10 && whoisResponse==false) {
						Thread.sleep(500);
						retryCount+=1;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return whoisUser;
	}
	
	/**
	 * The channel is queued before JOIN is sent so that the server's JOIN reply, matched by
	 * popChannelToJoin on the part before '=', can find it.
	 */
	public void joinChannel(Channel channel) {
		channelsToJoin.add(channel);
		String id=channel.getID();
		// With a forced sub-channel, the text after '=' is replaced: '#room=*' with
		// forceSubChannel 3 becomes '#room=3'. The queued Channel keeps its own ID, which still
		// matches because only the part before '=' is compared.
		if (VariableStore.forceSubChannel>0)
			id=id.substring(0,id.indexOf("="))+"="+VariableStore.forceSubChannel;
		sendMessage("JOIN "+id);
		flushStream();
	}
	
	public void reloadChannels()
	{
	 parseChannelList();
	}

	/**
	 * Runs at the end of loading. In non-local mode the connection starts even when loading
	 * failed, but the room tree is only built after a successful load.
	 */
	private void propertiesLoaded(boolean reload){
		if (reload) parseChannelList();
		if (!VariableStore.localMode) {
			VariableStore.splash.setVisible(false);
			connect();
		}
	}

	/**
	 * Runs on its own thread so the caller is not held up by the HTTP login. Local mode skips the
	 * login and relies on VariableStore.config having been filled beforehand.
	 */
	private void loadProperties() {
		Thread t=new Thread(new Runnable() {
			public void run() {
				VariableStore.splash.setStatus("loading properties...");
				try {
					if (!VariableStore.localMode) {
						VariableStore.splash.setStatus("logging into gay.com website and retrieving settings...");
						HttpCommunicator httpCom=new HttpCommunicator(VariableStore.account.getLogin(),VariableStore.account.getPassword());
						// A null IRC password from the login means the login failed; a connection
						// is still attempted through propertiesLoaded(false).
						if (httpCom.getPassword()==null) {
							ui.showErrorMessage("Could not login to gay.com");
							propertiesLoaded(false);
							return;
						}
						String config=httpCom.getConfig();
						VariableStore.config=new Properties();
						VariableStore.account.setImage(httpCom.getImage());
						VariableStore.account.setIrcPassword(httpCom.getPassword());
						InputStream inputstream=new ByteArrayInputStream(config.getBytes());
						VariableStore.config.load(inputstream);
						inputstream.close();
					}
							
					VariableStore.profileURLPrefix=VariableStore.config.getProperty("view-profile-url");
					VariableStore.imageURLPrefix=VariableStore.config.getProperty("mini-profile-panel.thumbnail-prefix");
					// The image prefix loses one trailing slash, so 'x/' becomes 'x'; the profile
					// info prefix gains '?name=' unless it already ends with it.
					if (VariableStore.imageURLPrefix.endsWith("/"))
						VariableStore.imageURLPrefix=VariableStore.imageURLPrefix.substring(0,VariableStore.imageURLPrefix.length()-1);
					VariableStore.profileInfoPrefix=VariableStore.config.getProperty("ohm.profile-url");
					if (!VariableStore.profileInfoPrefix.endsWith("?name="))
						VariableStore.profileInfoPrefix=VariableStore.profileInfoPrefix+"?name=";
													
					ui.propertiesLoaded();
					propertiesLoaded(true);
					return;
				}
				catch(Exception exception) {
					exception.printStackTrace();
					System.out.println("Error loading properties: "+exception.toString());
					ui.showErrorMessage("An error occured loading properties.");
					propertiesLoaded(false);
					return;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Builds the room tree from the roomlist property, a run of entries that each start with '|'.
	 * An entry starting with '#' is a channel: its ID runs to the first space, then a run of '+'
	 * gives its depth, and the rest up to the next '|' is its name. Any other entry is a group,
	 * made of a '+' run followed by its name. The current group node and its depth, held in node
	 * and level, decide where each entry goes.
	 */
	private void parseChannelList() {
		String rooms=(String)VariableStore.config.get("roomlist");
		int start;
		int end;
		int level;
		int plusses;
		rootNode = new DefaultMutableTreeNode("Australia");
		DefaultMutableTreeNode node=rootNode;
		DefaultMutableTreeNode favNode=new DefaultMutableTreeNode("Favourites");
		rootNode.add(favNode);
		DefaultMutableTreeNode memberNode=new DefaultMutableTreeNode("Member created rooms");
		rootNode.add(memberNode);
		String name;
		String id;
		// Outside local mode, parsing starts at the first occurrence of 'ustralia' and top groups
		// are the ones with two '+'; in local mode, top groups have none.
		if (!VariableStore.localMode) {
			start=rooms.indexOf("ustralia");
			level=2;
		}
		else {
			level=0;
			start=0;
		}
		rooms=rooms.substring(start);
		start=0;
		end=start+1;
		// end starts at 1 so the first search skips position 0; each pass takes the entry from one
		// '|' up to the next one, or to the end of the text.
		while (end>0 && (start=rooms.indexOf("|",end))>=0) {
			end=rooms.indexOf("|",start+1);
			if (end<0)
				end=rooms.length();
			if (rooms.charAt(start+1)=='#') {
				// this is a channel
				id=rooms.substring(start+1,rooms.indexOf(" ",start));
				plusses=0;
				start=rooms.indexOf("+",start);
				while (rooms.charAt(start)=='+') {
					plusses+=1;
					start+=1;
				}
				name=rooms.substring(start,end);
				// Outside local mode, an entry with fewer than two '+' ends the section: setting
				// end to the text length makes the next search for '|' fail, and the loop stops.
				if (!VariableStore.localMode && plusses<2) {
					end=rooms.length();
				}
				else {
					// A channel at the current depth or deeper joins the current group. Its full
					// name comes from that group's path, skipping the root and putting the
					// innermost group first: root > A > B gives 'B < A'.
					if (plusses>=level) {
						level=plusses;
						Channel c=new Channel(name,id);
						node.add(new DefaultMutableTreeNode(c));
						TreeNode nodes[]=node.getPath();
						StringBuffer sb=new StringBuffer();
						for (int k=1;k<nodes.length;k++) {
							if (sb.length()>0)
								sb.insert(0," < ");
							sb.insert(0,((DefaultMutableTreeNode)nodes[k]).getUserObject().toString());
						}
						c.setFullName(sb.toString());
						if (VariableStore.favourites.contains(c.getID()))
							addFavourite(favNode,c);
					}
					else if (plusses<level) {
						// A shallower channel first climbs one parent per missing '+' (level 4
						// with two '+' climbs two groups) and is then added as above.
						for (int x=0;x<level-plusses;x++)
							node=(DefaultMutableTreeNode)node.getParent();
						Channel c=new Channel(name,id);
						node.add(new DefaultMutableTreeNode(c));
						TreeNode nodes[]=node.getPath();
						StringBuffer sb=new StringBuffer();
						for (int k=1;k<nodes.length;k++) {
							if (sb.length()>0)
								sb.insert(0," < ");
							sb.insert(0,((DefaultMutableTreeNode)nodes[k]).getUserObject().toString());
						}
						c.setFullName(sb.toString());
						if (VariableStore.favourites.contains(c.getID()))
							addFavourite(favNode,c);
						level=plusses;
					}
				}
			}
			else {
				// this is not a channel, so its a channel group name
				plusses=0;
				start+=1;
				while (rooms.charAt(start)=='+') {
					plusses+=1;
					start+=1;
				}
				if (!VariableStore.localMode && plusses<2) {
					end=rooms.length();
				}
				else {					
					DefaultMutableTreeNode newNode=new DefaultMutableTreeNode(rooms.substring(start,end));
					// A top-level group hangs on the root, a shallower one climbs like a channel,
					// and any other nests under the current group; in every case it becomes the
					// current group.
					if (VariableStore.localMode && plusses==0 || !VariableStore.localMode && plusses==2)
						rootNode.add(newNode);
					else {
						if (plusses<level) {
							for (int x=0;x<level-plusses;x++)
								node=(DefaultMutableTreeNode)node.getParent();
							node.add(newNode);
						}
						else
							node.add(newNode);
					}
					node=newNode;
					level=plusses;
				}
			}
		}
		// add the member created rooms among the favourites to the favourites area
		Iterator iter=VariableStore.favourites.iterator();
		String chanID;
		while (iter.hasNext()) {
			chanID=(String)iter.next();
			// Member room IDs start with '#_', and the name is the text between that and '=', so
			// '#_my_room=1' gives 'my_room'. An ID without '=' makes substring throw.
			if (chanID.startsWith("#_")) {
				Channel chan=new Channel(chanID.substring(2,chanID.indexOf("=")),chanID);
				chan.setFullName("member created");
				addFavourite(favNode,chan);
			}
		}
		ui.setChannelsList(rootNode);
	}
	
	/**
	 * Inserts at the count of existing favourites whose ID sorts before c's ID, so a list already
	 * in ID order stays in order, and an equal ID goes before the existing one. The inserted entry
	 * holds the Channel returned by getCopy, flagged as favourite, rather than c itself.
	 */
	private void addFavourite(DefaultMutableTreeNode fav,Channel c) {
		// need to add this channel into the fav node in natural order
		Channel newChannel=c.getCopy();
		newChannel.setFavourite(true);
		DefaultMutableTreeNode newNode=new DefaultMutableTreeNode(newChannel);
		Enumeration en=fav.children();
		// find location for node 
		int index=0;
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode n=(DefaultMutableTreeNode)en.nextElement();
			if (c.getID().compareTo(((Channel)n.getUserObject()).getID())>0)
				index+=1;
		}
		fav.insert(newNode,index);
	}
	
	/**
	 * The first thread to take lock finds isDaemonRunning false, sets it and becomes the network
	 * thread; any later one finds it true and becomes the pinger. networkThread is set here before
	 * connectToServer locks on it.
	 */
	public void run() {
		boolean wasRunning;
		synchronized(lock) {
			wasRunning=isDaemonRunning;
			if (!isDaemonRunning)
				isDaemonRunning=true;
		}
		if (wasRunning) {
			System.out.println("starting daemon thread");
			daemonThread=Thread.currentThread();
			daemonThread.setName("Messenger: Daemon");
			sendAlivePing();
		}
		else {
			System.out.println("starting network thread");
			networkThread=Thread.currentThread();
			networkThread.setName("Messenger: Network");
			connectToServer();
		}
	}
	
	/**
	 * Checks every 10 seconds. After more than 5 minutes (300000 ms) with no byte received, it
	 * sends PING at each check until a byte arrives and resets lastReceivedTime.
	 */
	private void sendAlivePing() {
		int waitBetweenPings=5*60*1000;
		while (tryConnecting) {
			try {
				Thread.sleep(10000);
			} catch (Exception e) { }
			if (connected) {
				long newCurrentTime=System.currentTimeMillis();
				if ((newCurrentTime-lastReceivedTime)>waitBetweenPings) {
					sendMessage("PING :"+VariableStore.account.getLogin());
					flushStream();
				}
			}
		}
	}
		
	/**
	 * Encodes with writeUTF, which puts a two-byte length in front of the modified UTF-8 bytes,
	 * and writes only the bytes after that length, followed by CR LF. For 'PING :a', the buffer
	 * holds 0x00 0x07 plus 7 bytes, and bytes 2 to 8 go out. Nothing is flushed here, so callers
	 * call flushStream after one or more lines.
	 */
	private void sendMessage(String message) {
		// a message is a single protocol line: line breaks inside it become spaces
		message=message.replace('\r',' ').replace('\n',' ');
		try {
			// Locking on out keeps lines from different threads from interleaving and guards the
			// shared byteArray. The outer catch handles out being null, before the first
			// connection or after a connection ends, since synchronizing on null throws.
			synchronized(out) {
				try {
					// keep the password out of the console log
					if (message.startsWith("PASS "))
						System.out.println("<-[tx]- PASS ****");
					else
						System.out.println("<-[tx]- "+message);
					ui.outgoing(message);
					outputStream.writeUTF(message);
					out.write(byteArray.toByteArray(),2,byteArray.size()-2);
					out.write(messageTerminator);
				} catch (IOException ioe) {
					System.out.println("Error writing: "+ioe.toString());
				}
				// Runs whether or not the write failed, so the next line never starts with
				// leftover bytes.
				byteArray.reset();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads bytes until CR LF, then decodes them as modified UTF-8 by filling the two reserved
	 * bytes with the length and calling readUTF. For a 9-byte line the frame is 11 bytes, with
	 * frame[0]=0 and frame[1]=9. Holding the in lock keeps each line to one reader.
	 */
	private String readServerMessage() throws IOException,EOFException {
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		buffer.write(0x00); // reserve the first 2 bytes for the length prefix that readUTF expects
		buffer.write(0x00);
		int inChar;
		String line;
		byte[] frame;
		DataInputStream dataIn;
		int payloadLength;
		synchronized(in) {
			while (true) {
				inChar=in.read();
				// Set before the -1 check, so even the end of the stream counts as activity.
				lastReceivedTime=System.currentTimeMillis();
				if (inChar==-1) {
					throw new EOFException();
				}
				// A CR must be followed by LF. End of stream there gives EOFException, and any
				// other byte gives an IOException, which callers treat as a lost connection.
				if (inChar==13) {
					if ((inChar=in.read())==-1) {
						throw new EOFException();
					}
					if (inChar==10) {
						frame=buffer.toByteArray(); 
						buffer.reset();
						payloadLength=frame.length-2;
						frame[0]=(byte)((payloadLength & 0xFF00)>>8);
						frame[1]=(byte)(payloadLength & 0x00FF);
						dataIn=new DataInputStream(new ByteArrayInputStream(frame));
						try {
							line=dataIn.readUTF();
							System.out.println("-[rx]-> "+line);
							ui.incoming(line);
							buffer=null;
							dataIn=null;
							return line;
						}
						catch (IOException ioe) {
							// the line could not be decoded: dump it and return an empty line
							System.out.print(ioe+" reading:\n-> ");
							for (int k=2;k<frame.length;k++)
								System.out.print((char)frame[k]);
							System.out.println("");
							buffer=null;
							dataIn=null;
							return "";
						}
					}
					throw new IOException();
				}
				buffer.write((byte)inChar);
			}
		}
	}
		
	/**
	 * PASS, NICK and USER are sent in that order and flushed once; used at login and again after a
	 * 464 reply.
	 */
	private void sendLoginDetails() {
		// send login details
		sendMessage("PASS "+VariableStore.account.getIrcPassword());
		sendMessage("NICK "+convertNick(VariableStore.account.getLogin(),true));
		sendMessage("USER 0 0 0 :"+VariableStore.account.getImage()+'\002'+VariableStore.bioLine);
		flushStream();
	}
		
	/**
	 * Runs on the network thread until tryConnecting is cleared. Each round opens the socket,
	 * identifies and logs in, and decodes the first reply. A failure there closes the socket,
	 * reports the outage once and retries after 5 seconds, while an unknown host ends the thread.
	 * After a successful login, it reads and decodes lines until the stream ends or fails, then
	 * closes the socket, clears the streams and connected, and starts over.
	 */
	private void connectToServer() {
		String msg;
		while (tryConnecting) {
			synchronized(networkThread) {
				try {
					ui.setStatus("connecting to chat server...");
					// Client identifier plus JVM and OS properties, sent in the CLIENT line; a
					// missing property becomes an empty string.
					String agent="Messenger/20030717-100000";
					agent+=" -- "+System.getProperty("java.vendor","")
									+"/"
									+System.getProperty("java.version","")
									+" API/"
									+System.getProperty("java.class.version","")
									+" ("
									+System.getProperty("os.name","")
									+"/"
									+System.getProperty("os.version","")
									+" "
									+System.getProperty("os.arch","")
									+") "
									+System.getProperty("java.vendor.url","");
					socket=new Socket(VariableStore.hostName,VariableStore.port);
					System.out.println("CONNECTED to: "+VariableStore.hostName);
					in=new BufferedInputStream(socket.getInputStream());
					out=new BufferedOutputStream(socket.getOutputStream());
					// identify the client to the server
					sendMessage("CLIENT "+convertNick(VariableStore.account.getLogin(),true)+" :"+agent);
					sendLoginDetails();
					System.out.println("login details sent");
					msg=readServerMessage();
					System.out.println("server response: "+msg);
					if (msg==null)
						throw new EOFException();
					ui.setStatus("connected to chat server");
					// A reply to the login ends the outage, so a later loss produces a new notice.
					messageSent=false;
					decodeServerMessage(msg);
				}			
				catch (UnknownHostException uhe) {
					uhe.printStackTrace();
					System.out.println(uhe.toString());
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					try {
						// The empty catch also covers a socket that was never opened in this
						// round.
						socket.close(); // an opened socket is closed before the retry
					} catch (Exception ex) {
					}
					if (!messageSent) {
						ui.sendNoticeToChannelWindow("disconnected from chat server - trying to reconnect");
						messageSent=true;
					}
					ui.setStatus("communication to server lost - retry to connect in 5 seconds...");
					System.out.println(ioe.toString()+" -- waiting 5 secs...");
					try {
						Thread.sleep(5000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					continue;
				}
				// Only set after a login reply; sendAlivePing and disconnect check it.
				connected=true;
			}
			try {
				while (true) {
					msg=readServerMessage();
					if (msg==null) {
						throw new EOFException();
					}
					else
						decodeServerMessage(msg);
				}
			}
			catch (EOFException e) {
				// connection closed by the server: close the socket and reconnect
			}
			catch (IOException ex) {
				ex.printStackTrace();
				ui.setStatus("error communicating to server...");
			}
			catch (Exception exception) {
				exception.printStackTrace();
				System.out.println("Error reading: "+exception);
				ui.setStatus("error communicating to server...");
			}

			try {
				socket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			out=null;
			in=null;
			connected=false;
		}
	}
		
	/**
	 * Maps between the displayed name and the server form. Going to the server, every '.' becomes
	 * '|', and a name not starting with an ASCII letter gets a leading '|': 'john.doe' gives
	 * 'john|doe', and '2cool' gives '|2cool'. Coming back, one leading '|' is dropped and the rest
	 * become '.'. Names starting with '#' or '&' pass unchanged, and an empty name throws.
	 */
	public static String convertNick(String name,boolean toIrc) {
		// channel names are left unchanged
		char firstChar=name.charAt(0);
		if (firstChar=='#' || firstChar=='&')
			return name;
		if (toIrc) {
			name=name.replace('.','|');
			char leadChar=name.charAt(0);
			if (!(leadChar>='A' && leadChar<='Z') && !(leadChar>='a' && leadChar<='z'))
				name="|"+name; // names that don't start with a letter get a leading '|'
		}
		else {
			if (name.charAt(0)=='|')
				name=name.substring(1);
			name=name.replace('|','.');
		}
		return name;
	}
	
	/**
	 * Pushes buffered lines to the socket; errors, including a null out, are only printed.
	 */
	private void flushStream() {
		try {
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Private messages starting with GCCC_COMMAND get an automatic private reply: the current date
	 * for TIME, VariableStore.version for VERSION, and a refusal otherwise. Returning true keeps
	 * the message out of the private window.
	 */
	public boolean evaluateCommand(String origin,String message) {
		if (message.startsWith("GCCC_COMMAND")) {
			if (message.equals("GCCC_COMMAND_TIME")) {
				sendPrivateMessage(origin,(new Date()).toString());
			}
			else if (message.equals("GCCC_COMMAND_VERSION")) {
				sendPrivateMessage(origin,VariableStore.version);
			}
			else
				sendPrivateMessage(origin,"command not understood by gccc");
			return true;
		}
		return false;
	}
	
	/**
	 * Removes and returns the first queued channel whose ID matches the assigned ID on the text
	 * before '=', so '#room=*' matches '#room=4'. Both IDs need an '='. Synchronized so that the
	 * search and the removal happen together against other callers of these methods.
	 */
	private synchronized Channel popChannelToJoin(String assignedID) {
		System.out.println("looking for assignedID: "+assignedID);
		for (int i=0;i<channelsToJoin.size();i++) {
			Channel ch=(Channel)channelsToJoin.get(i);
			System.out.println("comparing with id: "+ch.getID());
			if (ch.getID().substring(0,ch.getID().indexOf("=")).equals(assignedID.subSequence(0,assignedID.indexOf("="))))
				return (Channel)channelsToJoin.remove(i);
		}
		return null;
	}
	
	/**
	 * Same match as popChannelToJoin, but the channel stays queued; a 471 uses it to tell whether
	 * the full channel was queued at all.
	 */
	private synchronized Channel getChannelToJoin(String assignedID) {
		System.out.println("looking for assignedID: "+assignedID);
		for (int i=0;i<channelsToJoin.size();i++) {
			Channel ch=(Channel)channelsToJoin.get(i);
			System.out.println("comparing with id: "+ch.getID());
			if (ch.getID().substring(0,ch.getID().indexOf("=")).equals(assignedID.subSequence(0,assignedID.indexOf("="))))
				return (Channel)channelsToJoin.get(i);
		}
		return null;
	}					
	
	/**
	 * Parses one line with MessageProcessor and dispatches on its command, named commands first
	 * and numeric replies last; a line with no command is ignored.
	 */
	public void decodeServerMessage(String msg) {
		// decode server message
		if (msg==null)
			return;
		MessageProcessor processor=new MessageProcessor(msg);
		User originUser;
		String origin;
		String gcomID;
		String assignedID;
		String username;
		String bio;
		String image;
		String errorMessage;
		String command=processor.command;
		if (command==null)
			return;
		
		origin=null;
		gcomID=null;
		originUser=null;
		
		// A prefix 'nick!id@*' gives the origin nick and the ID between '!' and '@*', and the
		// matching User from gcom is marked online and valid; for 'john|doe!123@*', the origin is
		// 'john.doe' and the ID '123'. A '!' without a later '@*' makes substring throw. A prefix
		// without '!' is taken whole as the origin, and originUser stays null.
		if (!processor.isFromServer()) {
			String originString=processor.prefix.trim();
			int bangIndex=originString.indexOf('!');
			if (bangIndex!=-1) {
				origin=originString.substring(0,bangIndex);
				gcomID=originString.substring(bangIndex+1,originString.indexOf("@*"));
				originUser=gcom.getUser(convertNick(origin,false),gcomID,true);
				originUser.setNick(convertNick(origin,false));
				originUser.setGcomID(gcomID);
				originUser.setOnline(true);
				originUser.setValid(true);
			}
			else
				origin=originString;
			origin=convertNick(origin,false);
		}
		else
			origin=null;
		
		if (command.equalsIgnoreCase("PRIVMSG")) {
			if (processor.getParameterCount()==2 && !processor.isFromServer()) {
				String target=processor.getParameter(0).trim();
				String message=processor.getParameter(1);
				// A target equal to our own nick in server form is a private message; anything
				// else is taken as a channel ID.
				if (target.equalsIgnoreCase(convertNick(VariableStore.account.getLogin(),true))) {
					// private message
					boolean commandEvaluated=evaluateCommand(origin,message);
					if (!commandEvaluated) {
						ui.privateMessage(originUser,message);
					}
				}
				else {
					// channel message
					ui.addMessageToChannel(target,origin,message);
				}
			}
		}
		else if (command.equalsIgnoreCase("ERROR")) {
			// Every ERROR branch ends without further action.
			errorMessage=processor.getParameter(0);
			if (errorMessage.indexOf("bye!")!=-1) {
				return;
			}
			else if (errorMessage.indexOf("reconnecting...")!=-1) {
				return;
			}
			else if (errorMessage.indexOf("collision")!=-1) {
				// collisions are ignored
			}
		}
		else if (command.equalsIgnoreCase("JOIN")) {
			if (processor.getParameterCount()!=2)
				return;
			// origin is already converted back to the dotted form, so it compares directly with
			// the login. Our own JOIN carries the server-assigned channel ID; if no queued channel
			// matches, a Channel named 'unknown' with ID '<prefix>=*' is created.
			if (origin.equalsIgnoreCase(VariableStore.account.getLogin())) {
				// assigned channel id
				// this is us joining
				assignedID=processor.getParameter(0);
				Channel channelToJoin=popChannelToJoin(assignedID);
				if (channelToJoin==null) {
					channelToJoin=new Channel("unknown",assignedID.substring(0,assignedID.indexOf("="))+"=*");
				}
				channelToJoin.setAssignedID(assignedID);
				ui.channelJoined(channelToJoin);
			}
			else {
				// add the user to the user list
				originUser.setUserInfo(processor.getParameter(1).substring(processor.getParameter(1).indexOf(":")+1,processor.getParameter(1).indexOf("#")),processor.getParameter(1).substring(processor.getParameter(1).indexOf("#")+1));
				String channelID=processor.getParameter(0);
				// Member room IDs lose '#_' and their last two characters, and '_' is shown as a
				// space: '#_my_room=1' becomes 'my room', followed by parameter 1 in parentheses.
				if (channelID.startsWith("#_")) {
					String channelName=channelID.substring(2);
					channelName=channelName.substring(0,channelName.length()-2);
					channelName=channelName.replace('_',' ')+" ("+processor.getParameter(1)+")";
					originUser.setChannel(new Channel(channelName,channelID));
				}
				else
					originUser.setChannel(GcomUtils.getChannel(processor.getParameter(0)));
				ui.userJoined(processor.getParameter(0),originUser);
			}
		}
		else if (command.equalsIgnoreCase("PART")) {
			if (processor.getParameterCount()!=1)
				return;
			if (!origin.equalsIgnoreCase(VariableStore.account.getLogin()))
				ui.userParted(processor.getParameter(0),originUser);
		}
		else if (command.equalsIgnoreCase("USERINFO")) {
			if (processor.getParameterCount()!=2)
				return;
			String fullBio=processor.getParameter(1);
			// The image runs from the first '/' to '#', and the bio follows '#': 'a:/p/x.jpg#hi'
			// gives '/p/x.jpg' and 'hi'. Without '#' the bio is the whole text; without '/'
			// substring throws and the image is null.
			bio=fullBio.substring(fullBio.indexOf("#")+1);
			try {
				image=fullBio.substring(fullBio.indexOf("/"),fullBio.indexOf("#"));
			}
			catch (Exception ex) {
				image=null;
			}
			originUser.setUserInfo(image,bio);
		}
		else if (command.equalsIgnoreCase("PING")) {
			if (processor.getParameterCount()!=1)
				return;
			// The reply echoes the ping token back to the server.
			sendMessage("PONG "+processor.getParameter(0));
			flushStream();
		}
		else if (command.equalsIgnoreCase("NOTIFY")) {
			System.out.println("parameter count: "+processor.getParameterCount());
			for (int i=0;i<processor.getParameterCount();i++)
				System.out.println(i+": "+processor.getParameter(i));
			// A five-parameter list NOTIFY changes the buddy, hot or imhot2 list: parameter 2
			// 'added' adds, and anything else removes. Parameter 4 is 'id|nick' or a bare nick;
			// the text after '|' is passed as the nick and the text before it as the ID. Only
			// 'buddy' is compared case-sensitively.
			if (processor.getParameterCount()==5) {
				if (processor.getParameter(1).equalsIgnoreCase("list")) {
					String combined=processor.getParameter(4);
					User u;
					if (combined.indexOf("|")>=0)
						u=gcom.getUser(combined.substring(combined.indexOf("|")+1),combined.substring(0,combined.indexOf("|")),false);
					else
						u=gcom.getUser(combined);
					if (processor.getParameter(2).equalsIgnoreCase("added")) {
						if (processor.getParameter(3).equals("buddy")) {
							ui.addUserToBuddyList(u);
						}
						else if (processor.getParameter(3).equalsIgnoreCase("hot")) {
							ui.addUserToHotList(u);
						}
						else if (processor.getParameter(3).equalsIgnoreCase("imhot2")) {
							ui.addUserToIMHotList(u);
						}
					}
					else {
						if (processor.getParameter(3).equals("buddy")) {
							ui.removeUserFromBuddyList(u);
						}
						else if (processor.getParameter(3).equalsIgnoreCase("hot")) {
							ui.removeUserFromHotList(u);
						}
						else if (processor.getParameter(3).equalsIgnoreCase("imhot2")) {
							ui.removeUserFromIMHotList(u);
						}
					}
				}
			}
			else if (processor.getParameterCount()>1) {
				if (processor.getParameter(1).equalsIgnoreCase("online")) {
					String combined=processor.getParameter(2);
					User u;
					if (combined.indexOf("|")>=0)
						u=gcom.getUser(combined.substring(combined.indexOf("|")+1),combined.substring(0,combined.indexOf("|")),false);
					else
						u=gcom.getUser(combined);
					if (u!=null)
						u.setOnline(true);
				}
				else if (processor.getParameter(1).equalsIgnoreCase("offline")) {
					String combined=processor.getParameter(2);
					User u;
					if (combined.indexOf("|")>=0)
						u=gcom.getUser(combined.substring(combined.indexOf("|")+1),combined.substring(0,combined.indexOf("|")),false);
					else
						u=gcom.getUser(combined);
					if (u!=null)
						u.setOnline(false);
				}
			}
		}
		else if (command.equalsIgnoreCase("NOTICE")) {
			System.out.println("parameter count: "+processor.getParameterCount());
			for (int i=0;i<processor.getParameterCount();i++)
				System.out.println(i+": "+processor.getParameter(i));
			if (processor.getParameterCount()==2) {
				String cmd=processor.getParameter(1);
				// A command wrapped in actionChar at both ends is unwrapped first.
				if (cmd.charAt(0)==VariableStore.actionChar && cmd.charAt(cmd.length()-1)==VariableStore.actionChar) {
					// strip start and end action char
					cmd=cmd.substring(1,cmd.length()-1);
				}
				// 'privatessuccess <verb> <nick>' confirms our own change of private photo access
				// for nick: 'revoked' shows locked, any other verb shows unlocked, and the lock
				// icon follows.
				if (cmd.toLowerCase().startsWith("privatessuccess")) {
					cmd=cmd.substring(cmd.indexOf(" ")+1);
					User u=gcom.getUser(cmd.substring(cmd.indexOf(" ")+1));
					ui.privateMessage(u,"*** You have "+((cmd.substring(0,cmd.indexOf(" ")).equalsIgnoreCase("revoked"))?"locked":"unlocked")+" your private photos for "+u.getNick()+"!");
					// update the privates lock icon
					ui.setPrivatePhotosLocked(u,cmd.substring(0,cmd.indexOf(" ")).equalsIgnoreCase("revoked"));
				}
				else if (cmd.toLowerCase().startsWith("privates ")) {
					cmd=cmd.substring(cmd.indexOf(" ")+1);
					User u=gcom.getUser(cmd.substring(cmd.indexOf(" ")+1));
					if (u.getProfile()!=null && !cmd.substring(0,cmd.indexOf(" ")).equalsIgnoreCase("revoked"))
						u.setProfile(null);
					ui.privateMessage(u,"*** "+u.getNick()+" has "+((cmd.substring(0,cmd.indexOf(" ")).equalsIgnoreCase("revoked"))?"locked":"unlocked")+" his private photos!");
				}
			}
		}
		else if (command.equalsIgnoreCase("MODE")) {
			System.out.println("command 'MODE' ignored");
		}
		else {
			try {
				// Numeric replies; a non-numeric unknown command falls to the
				// NumberFormatException handler and is only logged.
				int ircCommand=Integer.parseInt(command);
				switch(ircCommand) {
					// Reply 1 ends the login: clear invisible mode, send AWAY with no text, and
					// mark the UI connected.
					case 1:
						sendMessage("MODE "+convertNick(VariableStore.account.getLogin(),true)+" -i");
						flushStream();
						sendMessage("AWAY");
						flushStream();
						ui.setConnected(true);
						break;
					case 263:
						ui.setStatus("The server load is temporarily too heavy. Please wait a while and try again.");
						break;
					// Whois reply: the nick is in parameter 1, the ID in 2, and the image and bio
					// in 5, split as for USERINFO. whoisResponse is set last, so getUser sees
					// whoisUser already filled.
					case 311:
						if (processor.getParameterCount()!=6)
							return;
						username=convertNick(processor.getParameter(1),false);
						gcomID=processor.getParameter(2);
						bio=processor.getParameter(5).substring(processor.getParameter(5).indexOf("#")+1);
						try {
							image=processor.getParameter(5).substring(processor.getParameter(5).indexOf("/"),processor.getParameter(5).indexOf("#"));
						}
						catch (Exception ex) {
							image=null;
						}
						originUser=gcom.getUser(username,gcomID,true);
						originUser.setNick(username);
						originUser.setGcomID(gcomID);
						originUser.setValid(true);
						originUser.setUserInfo(image,bio);
						originUser.setOnline(true);
						whoisUser=originUser;
						whoisResponse=true;
						break;
					// 315 and 697 both end a WHO listing in the UI.
					case 315:
						ui.whoFinished();
						break;
					// 321 and 323 bracket the LIST replies asked for by getMemberChannels.
					case 321:
						ui.setStatus("Please wait while retrieving member created rooms");
						break;
					// One member room, named as in the JOIN case, with parameter 2 in parentheses.
					case 322:
						String id=processor.getParameter(1);
						String name=id.substring(2);
						name=name.substring(0,name.length()-2);
						name=name.replace('_',' ')+" ("+processor.getParameter(2)+")";
						Channel channel=new Channel(name,id);
						ui.addMemberChannel(channel);
						break;
					case 323:
						ui.setStatus("Finished retrieving member created rooms");
						break;
					// WHO reply: the nick is in parameter 5, the ID in 2 and the info in 7. A nick
					// starting with a positive number and '_' is cut after its first '.', so
					// '12_x.bob' gives 'bob', and is looked up with false as the third argument;
					// other nicks are looked up with true and filled in.
					case 352:
						if (processor.getParameterCount()!=8)
							return;
						username=convertNick(processor.getParameter(5),false);
						gcomID=processor.getParameter(2);
						int sid=0;
						if (username.indexOf("_")>0) {
							String sample=username.substring(0,username.indexOf("_"));
							try {
								sid=Integer.parseInt(sample);
							}
							catch (Exception ex) {
								sid=0;
							}
						}
						User u=null;
						if (sid>0) {
							// this is a gccc user
							username=username.substring(username.indexOf(".")+1);
							u=gcom.getUser(username,gcomID,false);
						}
						else {
							// this is a normal user
							u=gcom.getUser(username,gcomID,true);
							u.setGcomID(gcomID);
							u.setNick(username);
							u.setValid(true);
						}
						try {
							u.setUserInfo(processor.getParameter(7).substring(processor.getParameter(7).indexOf(":")+1,processor.getParameter(7).indexOf("#")),processor.getParameter(7).substring(processor.getParameter(7).indexOf("#")+1));
						}
						catch (Exception ex) {
							// Reached when parameter 7 lacks ':' before '#'; after logging, only
							// the bio after '#' is kept.
							System.out.println("nick: "+u.getNick());
							System.out.println("parameter 7: "+processor.getParameter(7));
							System.out.println("index #: "+processor.getParameter(7).indexOf("#"));
							System.out.println("index :: "+processor.getParameter(7).indexOf(":"));
							u.setUserInfo(null,processor.getParameter(7).substring(processor.getParameter(7).indexOf("#")+1));
						}
						String channelID=processor.getParameter(1);
						if (channelID.startsWith("#_")) {
							String channelName=channelID.substring(2);
							channelName=channelName.substring(0,channelName.length()-2);
							channelName=channelName.replace('_',' ')+" ("+processor.getParameter(2)+")";
							u.setChannel(new Channel(channelName,channelID));
						}
						else
							u.setChannel(GcomUtils.getChannel(processor.getParameter(1)));
						u.setOnline(true);
						ui.whoResponse(u);
						break;
					// No such nick: the user is marked offline and told so in the private window.
					case 401:
						if (processor.getParameterCount()!=3)
							return;
						username=convertNick(processor.getParameter(1),false);
						User us=gcom.getUser(username);
						us.setOnline(false);
						ui.privateMessage(us,"*** user has gone offline ***");
						break;
					case 695:
						ui.maxChannelsJoined();
						break;
					case 696:
						ui.paidMembersChannel();
						break;
					// Both branches take the queued channel off and rejoin it. With forceSubChannel set,
					// joinChannel keeps asking for the same sub-channel until it succeeds or the
					// user cancels.
					case 471:
						// couldn't join channel, try again
						// (a full reply for a join that was never queued is left alone)
						if (getChannelToJoin(processor.getParameter(1))==null)
							break;
						// The check above means popChannelToJoin returns a channel here, which
						// joinChannel needs because it reads the channel's ID.
						if (VariableStore.forceSubChannel>0) {
							ui.setStatus("channel full - retrying to join. right-click the join button to cancel retrying and join any sub-channel. please wait...");
							joinChannel(popChannelToJoin(processor.getParameter(1)));
							
						}
						else {
							joinChannel(popChannelToJoin(processor.getParameter(1))); // rejoin same
						}
						break;
					case 697:
						ui.whoFinished();
						break;
					// Password rejected: a new one is fetched over HTTP from the current one, and
					// the login lines are sent again on the same connection.
					case 464:
						// new password - save info and retry
						ui.setStatus("retrieving password...");
						VariableStore.account.setIrcPassword((new HttpCommunicator()).getNewPassword(VariableStore.account.getIrcPassword()));
						ui.setStatus("authenticating...");
						sendLoginDetails();
						break;
					// A user added to a channel: the nick is in parameter 2, the channel in 1, and
					// the info in 4, split as in JOIN.
					case 690:
						if (processor.getParameterCount()!=5)
								return;
						username=convertNick(processor.getParameter(2),false);
						u=gcom.getUser(username);
						u.setUserInfo(processor.getParameter(4).substring(processor.getParameter(4).indexOf(":")+1,processor.getParameter(4).indexOf("#")),processor.getParameter(4).substring(processor.getParameter(4).indexOf("#")+1));
						channelID=processor.getParameter(1);
						if (channelID.startsWith("#_")) {
							String channelName=channelID.substring(2);
							channelName=channelName.substring(0,channelName.length()-2);
							channelName=channelName.replace('_',' ')+" ("+processor.getParameter(2)+")";
							u.setChannel(new Channel(channelName,channelID));
						}
						else
							u.setChannel(GcomUtils.getChannel(processor.getParameter(1)));
						u.setOnline(true);
						ui.addUserToChannel(processor.getParameter(1),u);
						break;
					case 701:
						// whois found no user
						whoisUser=null;
						// Set after whoisUser is cleared, so getUser returns null for an unknown
						// user.
						whoisResponse=true;
						break;
					default:
						System.out.println("UNHANDLED EVENT: "+ircCommand);
				}
			}
			catch (NumberFormatException ex) {
				ex.printStackTrace();
				System.out.println("UNHANDLED COMMAND: "+command);
			}
		}
	}
}
