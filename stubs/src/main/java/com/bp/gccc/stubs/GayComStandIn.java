// STAND-IN for the gay.com website and chat server (not the real service), for running and testing gccc here.
package com.bp.gccc.stubs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the gay.com website and chat server, so that gccc can be run and tested on this
 * machine; it is not the real service. It listens on 127.0.0.1: the website over HTTP (port 80)
 * and the chat server's line protocol (port 7514). Members and the room list come from
 * members.txt and rooms.txt beside this class; sessions, chat passwords, channels, buddy and hot
 * lists and private photo grants are kept in memory and follow what the clients send. Pictures
 * are generated images.
 */
public class GayComStandIn
{
	static final String SERVER = "chat.standin.local";

	private final int roomSize;
	private final Map members = new LinkedHashMap();
	private final String roomList;
	private final Map tokens = new HashMap();
	private final Set usedTokens = new HashSet();
	private final Map sessions = new HashMap();
	private final Map channels = new TreeMap();
	private final Map online = new HashMap();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ServerSocket chat;

	/** A member of the site, from members.txt. */
	class Member
	{
		String name, password, gcomId, image;
		boolean paid;
		Set buddy = new LinkedHashSet(), hot = new LinkedHashSet(), unlocked = new HashSet();

		String id()
		{
			return gcomId + "|" + name;
		}

		String irc()
		{
			String irc = name.replace('.', '|');
			return Character.isLetter(irc.charAt(0)) ? irc : "|" + irc;
		}
	}

	/**
	 * @param roomSize how many members one sub-channel holds
	 */
	public GayComStandIn(int roomSize) throws Exception
	{
		this.roomSize = roomSize;
		List lines = readLines("members.txt");
		for (int i = 0; i < lines.size(); i++) {
			String[] words = ((String)lines.get(i)).split("\\s+");
			Member m = new Member();
			m.name = words[0];
			m.password = words[1];
			m.paid = words.length > 2 && words[2].equals("paid");
			m.gcomId = "1_" + (1001 + i);
			m.image = "/images/" + m.name + ".jpg";
			members.put(m.name, m);
		}
		lines = readLines("rooms.txt");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			sb.append(i > 0 ? "|" : "").append(lines.get(i));
		roomList = sb.toString();
	}

	private List readLines(String name) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8"));
		List lines = new ArrayList();
		String line;
		while ((line = in.readLine()) != null)
			if (line.trim().length() > 0 && !line.startsWith("//"))
				lines.add(line.trim());
		in.close();
		return lines;
	}

	public static void main(String[] args) throws Exception
	{
		new GayComStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 20).start(80, 7514);
		System.out.println("stand-in gay.com: website on http://127.0.0.1/, chat on 127.0.0.1:7514");
	}

	public void start(int httpPort, int chatPort) throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange)
			{
				website(exchange);
			}
		});
		http.start();
		chat = new ServerSocket(chatPort, 50, local);
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				while (!chat.isClosed()) {
					try {
						new Thread(new Client(chat.accept())).start();
					} catch (Exception ex) {
					}
				}
			}
		}, "stand-in chat");
		t.setDaemon(true);
		t.start();
	}

	/** Stops listening and drops every chat connection; members, lists and grants stay. */
	public void stop() throws Exception
	{
		http.stop(0);
		chat.close();
		synchronized (this) {
			Iterator it = new ArrayList(online.values()).iterator();
			while (it.hasNext())
				((Client)it.next()).close();
		}
	}

	private synchronized String newToken(Member m)
	{
		String token = Long.toHexString(random.nextLong());
		tokens.put(token, m);
		return token;
	}

	private synchronized Client onlineClient(String name)
	{
		return (Client)online.get(name);
	}

	// ---------------------------------------------------------------- website

	private void website(HttpExchange exchange)
	{
		try {
			Map q = new HashMap();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				String[] pairs = query.split("&");
				for (int i = 0; i < pairs.length; i++) {
					int eq = pairs[i].indexOf('=');
					if (eq > 0)
						q.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
				}
			}
			String path = exchange.getRequestURI().getPath();
			Member me = null;
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.indexOf("session=") >= 0) {
				cookie = cookie.substring(cookie.indexOf("session=") + 8);
				if (cookie.indexOf(';') >= 0)
					cookie = cookie.substring(0, cookie.indexOf(';'));
				synchronized (this) {
					me = (Member)sessions.get(cookie.trim());
				}
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			Member target = (Member)members.get(q.get("name"));

			if (path.equals("/login")) {
				Member m = target;
				if (m == null || !m.password.equals(q.get("password"))) {
					reply(exchange, 403, "wrong member name or password");
					return;
				}
				String session = Long.toHexString(random.nextLong());
				synchronized (this) {
					sessions.put(session, m);
				}
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				reply(exchange, 200, "password=" + newToken(m) + "\nimage=" + m.image + "\n");
			} else if (path.equals("/config")) {
				Properties p = new Properties();
				p.setProperty("roomlist", roomList);
				p.setProperty("view-profile-url", "http://" + host + "/view?name=");
				p.setProperty("mini-profile-panel.thumbnail-prefix", "http://" + host + "/thumbs/");
				p.setProperty("ohm.profile-url", "http://" + host + "/profile");
				StringWriter w = new StringWriter();
				p.store(w, null);
				reply(exchange, 200, w.toString());
			} else if (path.equals("/newpassword")) {
				Member m;
				synchronized (this) {
					m = (Member)tokens.get(q.get("password"));
				}
				if (m == null)
					reply(exchange, 403, "unknown password");
				else
					reply(exchange, 200, newToken(m));
			} else if (path.equals("/profile") && target != null) {
				boolean theirs, mine;
				synchronized (this) {
					theirs = me != null && target.unlocked.contains(me.name);
					mine = me != null && me.unlocked.contains(target.name);
				}
				StringBuffer sb = new StringBuffer();
				sb.append("pictures.count=2\n");
				sb.append("pictures.0.url=/pictures/").append(target.name).append("/1.jpg\n");
				sb.append("pictures.0.public_fl=1\npictures.0.caption=").append(target.name).append(" in public\n");
				sb.append("pictures.0.width=200\npictures.0.height=150\n");
				sb.append("pictures.1.url=/pictures/").append(target.name).append("/2.jpg\n");
				sb.append("pictures.1.public_fl=").append(theirs ? "1" : "0").append("\npictures.1.caption=").append(target.name).append(" in private\n");
				sb.append("pictures.1.width=200\npictures.1.height=150\n");
				sb.append("profhead=").append(target.name).append("\nheadline=Hi, I am ").append(target.name).append("\n");
				sb.append("their-private-pics-unlocked=").append(theirs ? "1" : "0").append("\n");
				sb.append("my-private-pics-unlocked=").append(mine ? "1" : "0").append("\n");
				reply(exchange, 200, sb.toString());
			} else if (path.equals("/view") && target != null) {
				reply(exchange, 200, "<html><body><h1>" + target.name + "</h1><img src=\"" + target.image + "\"></body></html>");
			} else if (path.startsWith("/pictures/") || path.startsWith("/images/") || path.startsWith("/thumbs/")) {
				String[] parts = path.split("/");
				if (path.endsWith("/2.jpg")) {
					Member owner = (Member)members.get(parts[2]);
					synchronized (this) {
						if (owner == null || me == null || (owner != me && !owner.unlocked.contains(me.name))) {
							reply(exchange, 403, "private picture");
							return;
						}
					}
				}
				int size = path.startsWith("/thumbs/") ? 60 : path.startsWith("/images/") ? 120 : 200;
				BufferedImage image = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(new Color(path.hashCode() & 0xFFFFFF));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.dispose();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", bytes);
				exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
				reply(exchange, 200, bytes.toByteArray());
			} else if (path.equals("/privates") && me != null && target != null) {
				String action = (String)q.get("action");
				if (action.equals("unlock") || action.equals("lock")) {
					String word = action.equals("unlock") ? "granted" : "revoked";
					synchronized (this) {
						if (action.equals("unlock"))
							me.unlocked.add(target.name);
						else
							me.unlocked.remove(target.name);
					}
					notice(me, "privatessuccess " + word + " " + target.name);
					notice(target, "privates " + word + " " + me.name);
				}
				reply(exchange, 200, "ok");
			} else if (path.equals("/lists") && me != null && target != null) {
				String list = (String)q.get("list");
				boolean add = "add".equals(q.get("action"));
				Set set = list.equals("hot") ? me.hot : me.buddy;
				synchronized (this) {
					if (add)
						set.add(target.name);
					else
						set.remove(target.name);
				}
				String word = add ? "added" : "removed";
				listNotify(me, word, list, target);
				if (list.equals("hot"))
					listNotify(target, word, "imhot2", me);
				reply(exchange, 200, "ok");
			} else {
				reply(exchange, 404, "not found");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				reply(exchange, 500, ex.toString());
			} catch (Exception ignored) {
			}
		}
	}

	private void reply(HttpExchange exchange, int status, String body) throws Exception
	{
		reply(exchange, status, body.getBytes("UTF-8"));
	}

	private void reply(HttpExchange exchange, int status, byte[] body) throws Exception
	{
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void notice(Member to, String text)
	{
		Client c = onlineClient(to.name);
		if (c != null)
			c.send(":" + SERVER + " NOTICE " + c.nick + " :" + text);
	}

	private void listNotify(Member to, String word, String list, Member who)
	{
		Client c = onlineClient(to.name);
		if (c != null)
			c.send(":" + SERVER + " NOTIFY " + c.nick + " list " + word + " " + list + " :" + who.id());
	}

	// ---------------------------------------------------------------- chat server

	/** One chat connection. */
	class Client implements Runnable
	{
		private final Socket socket;
		private Writer out;
		Member member;
		String nick = "*", pass, info;
		private final Set joined = new LinkedHashSet();

		Client(Socket socket)
		{
			this.socket = socket;
		}

		String prefix()
		{
			return nick + "!" + member.gcomId + "@*";
		}

		public void run()
		{
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null)
					handle(line);
			} catch (Exception ex) {
			}
			close();
		}

		synchronized void send(String line)
		{
			try {
				out.write(line + "\r\n");
				out.flush();
			} catch (Exception ex) {
			}
		}

		private void handle(String line)
		{
			List p = new ArrayList();
			String rest = line;
			while (rest.length() > 0) {
				if (rest.startsWith(":") && p.size() > 0) {
					p.add(rest.substring(1));
					break;
				}
				int space = rest.indexOf(' ');
				p.add(space < 0 ? rest : rest.substring(0, space));
				rest = space < 0 ? "" : rest.substring(space + 1);
			}
			if (p.size() == 0)
				return;
			String command = ((String)p.get(0)).toUpperCase();
			String arg = p.size() > 1 ? (String)p.get(1) : "";
			if (command.equals("PASS"))
				pass = arg;
			else if (command.equals("NICK") && member == null)
				nick = arg;
			else if (command.equals("USER"))
				user((String)p.get(p.size() - 1));
			else if (command.equals("QUIT")) {
				send("ERROR :" + (p.size() > 1 ? arg : "bye!"));
				close();
			} else if (member == null)
				return;
			else if (command.equals("JOIN"))
				join(arg);
			else if (command.equals("PART"))
				part(arg);
			else if (command.equals("PRIVMSG") && p.size() > 2)
				privmsg(arg, (String)p.get(2));
			else if (command.equals("WHO"))
				who(arg);
			else if (command.equals("WHOIS"))
				whois(arg);
			else if (command.equals("LIST"))
				list();
			else if (command.equals("PING"))
				send(":" + SERVER + " PONG " + SERVER + " :" + arg);
		}

		/**
		 * The realname is "image\002bio" from gccc (the bio keeps the \002 that marks a gccc
		 * client) or a plain bio.
		 */
		private void setInfo(String realname)
		{
			int mark = realname.indexOf('\002');
			info = "0:" + (mark >= 0 ? realname.substring(0, mark) : member.image) + "#" + (mark >= 0 ? realname.substring(mark) : realname);
		}

		private void user(String realname)
		{
			synchronized (GayComStandIn.this) {
				if (member != null) {
					setInfo(realname);
					Set told = new HashSet();
					Iterator it = joined.iterator();
					while (it.hasNext()) {
						Iterator c = ((Set)channels.get(it.next())).iterator();
						while (c.hasNext()) {
							Client other = (Client)c.next();
							if (told.add(other))
								other.send(":" + prefix() + " USERINFO " + nick + " :" + info);
						}
					}
					return;
				}
				Member m = (Member)tokens.get(pass);
				if (m == null || usedTokens.contains(pass) || !m.irc().equals(nick)) {
					send(":" + SERVER + " 464 " + nick + " :Password incorrect");
					return;
				}
				usedTokens.add(pass);
				member = m;
				setInfo(realname);
				Client old = (Client)online.put(m.name, this);
				if (old != null)
					old.close();
				send(":" + SERVER + " 001 " + nick + " :Welcome to the stand-in chat, " + m.name);
				Iterator it = m.buddy.iterator();
				while (it.hasNext())
					send(":" + SERVER + " NOTIFY " + nick + " list added buddy :" + ((Member)members.get(it.next())).id());
				it = m.hot.iterator();
				while (it.hasNext())
					send(":" + SERVER + " NOTIFY " + nick + " list added hot :" + ((Member)members.get(it.next())).id());
				it = members.values().iterator();
				while (it.hasNext()) {
					Member o = (Member)it.next();
					if (o.hot.contains(m.name))
						send(":" + SERVER + " NOTIFY " + nick + " list added imhot2 :" + o.id());
				}
				presence("online");
			}
		}

		/** Tells members who list this one that he came or went. */
		private void presence(String word)
		{
			Iterator it = online.values().iterator();
			while (it.hasNext()) {
				Client c = (Client)it.next();
				if (c != this && (c.member.buddy.contains(member.name) || c.member.hot.contains(member.name)))
					c.send(":" + SERVER + " NOTIFY " + c.nick + " " + word + " " + member.id());
			}
		}

		private Set channel(String id)
		{
			Set set = (Set)channels.get(id);
			if (set == null)
				channels.put(id, set = new LinkedHashSet());
			return set;
		}

		private void join(String id)
		{
			synchronized (GayComStandIn.this) {
				if (!id.startsWith("#") || id.indexOf('=') < 0)
					return;
				String base = id.substring(0, id.indexOf('='));
				if (!base.startsWith("#_") && roomList.indexOf(base + "=*") < 0) {
					send(":" + SERVER + " 403 " + nick + " " + id + " :No such channel");
					return;
				}
				if (base.startsWith("#paid_") && !member.paid) {
					send(":" + SERVER + " 696 " + nick + " " + id + " :paid members only");
					return;
				}
				if (joined.size() >= 5) {
					send(":" + SERVER + " 695 " + nick + " " + id + " :too many channels");
					return;
				}
				String target = id;
				if (id.endsWith("=*")) {
					for (int n = 1; channel(target = base + "=" + n).size() >= roomSize && !joined.contains(target); n++)
						;
				} else if (channel(id).size() >= roomSize && !joined.contains(id)) {
					send(":" + SERVER + " 471 " + nick + " " + id + " :full");
					return;
				}
				if (!joined.add(target))
					return;
				channel(target).add(this);
				Iterator it = channel(target).iterator();
				while (it.hasNext())
					((Client)it.next()).send(":" + prefix() + " JOIN " + target + " :" + info);
			}
		}

		private void part(String id)
		{
			synchronized (GayComStandIn.this) {
				if (!joined.remove(id))
					return;
				channel(id).remove(this);
				send(":" + prefix() + " PART " + id);
				Iterator it = channel(id).iterator();
				while (it.hasNext())
					((Client)it.next()).send(":" + prefix() + " PART " + id);
				if (channel(id).isEmpty())
					channels.remove(id);
			}
		}

		private Client byNick(String irc)
		{
			Iterator it = online.values().iterator();
			while (it.hasNext()) {
				Client c = (Client)it.next();
				if (c.nick.equalsIgnoreCase(irc))
					return c;
			}
			return null;
		}

		private void privmsg(String target, String text)
		{
			synchronized (GayComStandIn.this) {
				if (target.startsWith("#")) {
					if (!joined.contains(target))
						return;
					Iterator it = channel(target).iterator();
					while (it.hasNext()) {
						Client c = (Client)it.next();
						if (c != this)
							c.send(":" + prefix() + " PRIVMSG " + target + " :" + text);
					}
				} else {
					Client c = byNick(target);
					if (c == null)
						send(":" + SERVER + " 401 " + nick + " " + target + " :No such nick");
					else
						c.send(":" + prefix() + " PRIVMSG " + c.nick + " :" + text);
				}
			}
		}

		/**
		 * Lists the sub-channel of the room the asker is in, or all of them when he is in none.
		 */
		private void who(String id)
		{
			synchronized (GayComStandIn.this) {
				String base = id.indexOf('=') >= 0 ? id.substring(0, id.indexOf('=') + 1) : id;
				List ids = new ArrayList();
				Iterator it = channels.keySet().iterator();
				while (it.hasNext()) {
					String ch = (String)it.next();
					if (ch.startsWith(base) && joined.contains(ch))
						ids.add(ch);
				}
				if (ids.isEmpty()) {
					it = channels.keySet().iterator();
					while (it.hasNext()) {
						String ch = (String)it.next();
						if (ch.startsWith(base))
							ids.add(ch);
					}
				}
				for (int i = 0; i < ids.size(); i++) {
					it = channel((String)ids.get(i)).iterator();
					while (it.hasNext()) {
						Client c = (Client)it.next();
						send(":" + SERVER + " 352 " + nick + " " + ids.get(i) + " " + c.member.gcomId + " standin.local " + SERVER + " " + c.nick + " H :" + c.info);
					}
				}
				send(":" + SERVER + " 315 " + nick + " " + id + " :End of WHO list");
			}
		}

		private void whois(String irc)
		{
			synchronized (GayComStandIn.this) {
				Client c = byNick(irc);
				if (c == null)
					send(":" + SERVER + " 701 " + nick + " " + irc + " :No such member online");
				else
					send(":" + SERVER + " 311 " + nick + " " + c.nick + " " + c.member.gcomId + " standin.local * :" + c.info);
			}
		}

		private void list()
		{
			synchronized (GayComStandIn.this) {
				send(":" + SERVER + " 321 " + nick + " Channel :Users Name");
				Iterator it = channels.keySet().iterator();
				while (it.hasNext()) {
					String ch = (String)it.next();
					if (ch.startsWith("#_") && !channel(ch).isEmpty())
						send(":" + SERVER + " 322 " + nick + " " + ch + " " + channel(ch).size());
				}
				send(":" + SERVER + " 323 " + nick + " :End of LIST");
			}
		}

		/** Leaves every channel, tells the listers he went offline and closes the socket. */
		void close()
		{
			synchronized (GayComStandIn.this) {
				if (member != null) {
					Iterator it = new ArrayList(joined).iterator();
					while (it.hasNext())
						part((String)it.next());
					if (online.get(member.name) == this) {
						online.remove(member.name);
						presence("offline");
					}
				}
			}
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
	}
}
