/*
 * Keeps an application event log in a local SQLite table and tells listeners about events as they
 * arrive. start opens the database, creates the events table if needed and launches a writer
 * thread. log and enqueue push events onto the writer's queue; the writer takes them one at a
 * time, hands each to a snapshot of the listeners, inserts it and prunes old rows as it goes. stop
 * queues a sentinel event that ends the thread once everything ahead of it is written.
 * getRecentEvents reads back the newest rows on the caller's thread over its own connection.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import logging.AppLogger;
import logging.DebugLog;

public class EventDatabase {

	public static final EventDatabase instance = new EventDatabase();
	private Context context;
	
	public interface EventListener {
		public void onEventLogged(Event event);
	}
	
	private EventWriter writer = new EventWriter();
	private Thread writerThread = null;
	private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
	
	public enum EventType {
		Application(0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		Unspecified(404);
		
		private final int code;
		 
	    EventType(int c) {
	        code = c;
	    }
	 
	    public int getCode() {
	        return code;
	    }
	    
	    /**
	     * Maps a stored code back to its type; any code outside 0 to 8, including 404 itself,
	     * gives Unspecified.
	     */
	    public static EventType fromCode(int code) {
	    	EventType t = Unspecified;
	    	switch(code) {
	    		case 0 : t=Application; break;
	    		case 1 : t=Connectivity; break;
	    		case 2 : t=Phone; break;
	    		case 3 : t=User; break;
	    		case 4 : t=Creation; break;
	    		case 5 : t=VoipOut; break;
	    		case 6 : t=P2P; break;
	    		case 7 : t=C2DM; break;
	    		case 8 : t=VCCB; break;
	    		default: t=Unspecified;
	    	}
	    	return t;
	    }
	    
	    public String getAbbreviation() {
	    	String abbreviation = "???";
	    	switch(code) {
				case 0 : abbreviation = "APP"; break;
				case 1 : abbreviation = "CON"; break;
				case 2 : abbreviation = "PHN"; break;
				case 3 : abbreviation = "USR"; break;
				case 4 : abbreviation = "CRT"; break;
				case 5 : abbreviation = "VOP"; break;
				case 6 : abbreviation = "P2P"; break;
				case 7 : abbreviation = "C2D"; break;
				case 8 : abbreviation = "VCB"; break;
				default: abbreviation = "???";
			}
	    	
	    	return abbreviation;
	    }
	}
	
	/**
	 * Copies the list under its lock, so the writer thread can call listeners while other threads
	 * add or remove them, without a concurrent modification error.
	 */
	private EventListener[] copyListeners() {
		synchronized (this.listeners) {	
			EventListener[] ls = new EventListener[this.listeners.size()];
			return this.listeners.toArray(ls);
		}
	}
	
	
	// persists queued events and periodically prunes old rows
	private class EventWriter implements Runnable {
		private LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
		private boolean running = true;
		/**
		 * Recognised by identity in run, so no real event, even one with equal fields, can stop
		 * the writer.
		 */
		public final Event poisonPill;
		{
			poisonPill = new Event(null, 0, null);
		}
		public void enqueue(Event e) {
			// Once running turns false, after the sentinel or after a failure, further events are
			// dropped instead of queued.
			if (e != null && this.running) {
				queue.add(e);
			}
		}
		
		public void stop() {
			queue.add(this.poisonPill);
		}
		
		@Override
		public void run() {
			SQLiteDatabase dbs = null;
			long maxId = 0;
			long firstKeptId = 0;
			int insertsSincePrune = 0;
			int deleted = 0;
			try {
				dbs = openDatabase();
				running = true;
				while(running) {
					Event e = queue.take();
										
					if (e == poisonPill) {
						running = false;
					} else {
						
						CLock.getInstance().myLock();
						try {
							DebugLog.debug(this, "run - %s, %s, %s", 
								new Object[] {DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US)
										.format(e.date), e.type, e.info});
						} finally {
							CLock.getInstance().myUnlock();
						}
						
						// Listeners hear of each event on this writer thread, before its row is
						// inserted.
						EventListener[] ls = copyListeners();
						for(EventListener l : ls) {
							l.onEventLogged(e);	
						}
						
						ContentValues values = new ContentValues();
						values.put("whn", e.date.getTime());
						values.put("type", e.type.getCode());
						values.put("info", e.info);
						
						maxId = dbs.insert("events", null, values);
						insertsSincePrune++;
						
						// Prunes on every 51st insert. Example: if that insert got rowid 151,
						// firstKeptId is 51, so rows 1 to 50 are deleted and the newest 101
						// remain; id is declared INTEGER PRIMARY KEY, so SQLite uses it as the
						// rowid.
						if (insertsSincePrune > 50) {
							firstKeptId = maxId - 100;
							
							deleted = dbs.delete("events", "rowid < " + Long.toString(firstKeptId), null);
							insertsSincePrune = 0;
							
							CLock.getInstance().myLock();
							try {
								DebugLog.debug(this, "run - deleting %d logs old than %d", new Object[] {deleted, firstKeptId});
							} finally {
								CLock.getInstance().myUnlock();
							}
						}
					}
				}
			} catch (Throwable t) {
				
				// Any failure, from the database or from a listener, ends the loop; the connection
				// is still closed below, and enqueue drops later events.
				AppLogger.error("MobileVoip", "", t);
				running = false;
			} finally {
				if (dbs != null) {
					dbs.close();
				}
			}
		}
	};
	
	private SQLiteDatabase openDatabase() {
		return this.context.openOrCreateDatabase("scydoDbs", SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, null);
	}
	
	public void enqueue(Event e) {
		// Events logged before start, or after stop, are discarded here.
		if (writerThread != null) {
			writer.enqueue(e);
		}
	}
	
	public void log(EventType type, String info) {
		AppLogger.log("EVENTDBS", "[EventDbs::Add] info: " + info);
		
		enqueue(new Event(type, info));
	}
	
	public void addListener(EventListener listener) {
		synchronized (this.listeners) {	
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Returns at most numberOfLastEvents events, newest first by id: an empty list when the table
	 * is empty, null on any failure. The ORDER BY and LIMIT ride on the table name, because query
	 * builds SELECT * FROM followed by that name.
	 */
	public ArrayList<Event> getRecentEvents(int numberOfLastEvents) {
		ArrayList<Event> events = new ArrayList<Event>();
		SQLiteDatabase dbs = null;
		try {
			dbs = openDatabase();
			Cursor c = dbs.query("events ORDER BY id desc LIMIT " + Integer.toString(numberOfLastEvents) + ";", null, null, null, null, null, null);
			
			int idIndex = c.getColumnIndex("id");
			int whnIndex = c.getColumnIndex("whn");
			int typeIndex = c.getColumnIndex("type");
			int infoIndex = c.getColumnIndex("info");
			
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(idIndex);
					long whn = c.getLong(whnIndex);
					int code = c.getInt(typeIndex);
					String info = c.getString(infoIndex);
					Event e = new Event(id, new Date(whn), code, info);
					events.add(e);
				} while (c.moveToNext());
			}
			c.close();
			
		} catch (Throwable t) {
			AppLogger.error("MobileVoip", "", t);
			return null;
		} finally {
			if (dbs != null) {
				dbs.close();
			}			
		}
		
		return events;
	}
	
	public void removeListener(EventListener listener) {
		synchronized (this.listeners) {	
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * Only a call made while no writer exists takes effect; the context is kept for every later
	 * openDatabase, and the writer thread starts even if creating the table failed.
	 */
	public void start(Context context) {
		if (writerThread == null) {
			this.context = context;
			SQLiteDatabase dbs = null;
			try {
				dbs = openDatabase();
				dbs.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
			} catch (Throwable t) {
				AppLogger.error("MobileVoip", "", t);
			} finally {
				if (dbs != null) {
					try { 
						dbs.close();
					} catch (Throwable t) {
						AppLogger.error("MobileVoip", "", t);
					}
				}			
			}
			
			writerThread = new Thread(writer);
			writerThread.start();
		}
	}
	
	/**
	 * Clearing writerThread makes enqueue discard new events at once, while events already ahead
	 * of the sentinel are still written; a later start makes a new thread around the same writer.
	 */
	public void stop() {
		writer.stop();
		writerThread = null;
	}
	
	public class Event {
		public Date date;
		public EventType type;
		public String info;
		
		public Event(EventType type, String info) {
			init(-1, new Date(), type, info);
		}
		
		private void init(int id, Date d, EventType t, String info) {
			this.date = d;
			this.type = t;
			this.info = info;
		}
		
		public Event(int id, Date d, int code, String info) {
			EventType t = EventType.fromCode(code);
			init(id, d, t, info);
		}
		
		public Event(Date d, int code, String i) {
			EventType t = EventType.fromCode(code);
			init(-1, d, t, i);
		}
		
		
	}
}
