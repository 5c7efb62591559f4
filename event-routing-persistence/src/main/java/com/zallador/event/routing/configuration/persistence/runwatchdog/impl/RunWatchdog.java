package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.eda.common.WaitForCondition;
import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>RunWatchdog</code> class handles notifications of NIO file system modification events. This class internally uses the Java NIO facility java.nio.file.*. 
 * Handlers are registered with <code>add</code>; each of those will be 
 * given a callback which includes all modification events that occurred on files within the folder of interest.
 * 
 * <p>
 * There are many handlers supported. A handler's method <code>init</code> is called to enable the handler to register a WatchKey for the directory it wants
 * to observe. The handler returns the key to this <code>RunWatchdog</code> instance so as to pass along the WatchKey from handler to handler.
 * The WatchKey is a registration token which identifies a particular modification monitoring task.
 * <p>
 * The Java Runtime supplies the file system modification events to the WatchKey instances which the WatchDog handler has returned.
 * The WatchDog calls then the handler callback <code>handleChange</code> and hands over the File System modification events occured,
 * associated with the given WatchKey.
 */
public class RunWatchdog implements Runnable {
	
	/**
	 * Upper bound in milliseconds for waiting on thread start (first handler initialization) and
	 * on thread termination in stop.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * Per-handler flag that records whether init has already been called, so each handler is
	 * initialized at most once while it stays in the handler map.
	 */
	private static class WatchdogHandlerInfo {
		
		boolean isInitialized = false;
		
		public WatchdogHandlerInfo() {
			this.isInitialized = false;
		}

		public boolean isInitialized() {
			return this.isInitialized;
		}
		
		public void setInitialized(boolean isInitialized) {
			this.isInitialized = isInitialized;
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(RunWatchdog.class);
	private static final boolean DEBUG_ENABLED = log.isDebugEnabled();
	/**
	 * Keyed by handler; an add of a handler already present is ignored and keeps its existing
	 * initialized flag.
	 */
	private Map<WatchdogHandler, WatchdogHandlerInfo> handlerMap = new ConcurrentHashMap<WatchdogHandler, WatchdogHandlerInfo>();
	/**
	 * One WatchKey can be shared by several handlers if their init calls return the same key;
	 * every handler in the list is notified for that key's events.
	 */
	private Map<WatchKey, List<WatchdogHandler>> watchKeyMap = new ConcurrentHashMap<WatchKey, List<WatchdogHandler>>();
	private CountDownLatch countDownLatch;
	private Thread thread = null;
	/**
	 * Set by the watchdog thread after its first pass of initHandlers, polled by
	 * waitUntilThreadIsStarted and cleared again by stop.
	 */
	private boolean isFirstInitializationFinished = false;
	/**
	 * Non-null only between the thread creating the service and the service being closed; add uses
	 * this to choose between initializing new handlers in place and starting the thread.
	 */
	private WatchService globalWatchService = null;
	/**
	 * Set by the watchdog thread after each handler pass and cleared by resetInitCalledMarker, so
	 * callers can wait for the next initialization pass.
	 */
	private boolean initCalledMarker;
	private Object initCalledMarkerLock = new Object();
	/**
	 * Set each time take returns and cleared by resetTakeReturnedMarker, so callers can wait for
	 * the next observed key.
	 */
	private boolean takeReturnedMarker;
	private Object takeReturnedMarkerLock = new Object();
		

	/**
	 * Gets called from the thread execution
	 */
	public void run() {
		if (DEBUG_ENABLED)
			log.debug("Watchdog thread started");

		WatchKey watchKey = null;

		try {
			// Create the WatchService instance that will be used for all observer: Constructs a new watch service.
			globalWatchService = FileSystems.getDefault().newWatchService();
			// Releases the latch awaited in waitUntilThreadIsStarted only after the watch service
			// exists, so handlers can register with it.
			this.countDownLatch.countDown();
			// The loop ends when stop interrupts the thread or clears the thread field.
			while (thread != null && !thread.isInterrupted()) {
				// Runs on every pass so handlers added since the last take get their init call;
				// handlers already initialized are skipped.
				initHandlers(globalWatchService);
				
				isFirstInitializationFinished = true;
				
				// Retrieves and removes next watch key; waits if none are present.
				watchKey = globalWatchService.take();	
				
				synchronized(this.takeReturnedMarkerLock) {
					takeReturnedMarker = true;
				}

				List<WatchdogHandler> watchdogHandlerList = watchKeyMap.get(watchKey);

				// A cancelled key is neither polled nor reset, so it is not queued again.
				if (watchKey.isValid()) {
					
					// Retrieves and removes all pending events from this Watchkey.
					List<WatchEvent<?>> pollEvents = watchKey.pollEvents();
		
					// Holding the map lock keeps remove from changing handler lists while the
					// handlers are being notified.
					synchronized(watchKeyMap){
						// notify all handlers registered for this key
						for (WatchdogHandler watchdogHandler : watchdogHandlerList) {
							watchdogHandler.handleChange(pollEvents);
						}
		
						// reset the watchkey; reset fails once the key is no longer valid, for
						// example when its folder was deleted, and then only this key stops
						// delivering events while the other keys are still watched.
						watchKey.reset();
					}
				}
			}
		} catch (InterruptedException e) {
			log.debug("Watchdog thread interrupted");
		} catch (IOException | WatchdogException | ClosedWatchServiceException e) {
			log.error(Messages.getMessage("EDAERCPE0009"), e);
		}finally{
			// Cleanup order: cancel the last key, close the service, empty all handler lists and
			// the handler map, then drop the emptied key entries.
			try {
				if (watchKey != null)
					watchKey.cancel();
				if (globalWatchService != null)
					globalWatchService.close();
				removeHandlersFromWatchKeyMap();
				removeHandlersFromHandlerMap();
				removeUnusedWatchKeys();
				
				// Cleared so that a later add calls start instead of initializing against a closed
				// service.
				globalWatchService = null;

			} catch (IOException e) {
				log.error(Messages.getMessage("EDAERCPE0032"), e);
			}
		}
		if (DEBUG_ENABLED)
			log.debug("Watchdog thread finished");
	}
	
	/**
	 * Empties every key's handler list and cancels each key; the emptied entries are removed
	 * afterwards by removeUnusedWatchKeys.
	 */
	private void removeHandlersFromWatchKeyMap(){
		synchronized(this.watchKeyMap) {
			for (Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry : watchKeyMap.entrySet()) {
				
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
				// drop all handlers of this watch key
				watchdogHandlerList.clear();
				// cancel the key and drain its pending events
				pollEventsFor(watchKeyEntry.getKey());
			}
		}
	}
	
	private void removeHandlersFromHandlerMap(){
		synchronized(handlerMap) {
			handlerMap.clear();
		}
	}

	
	/**
	 * Cancels the key and discards its queued events; a service that is already closed only causes
	 * an info log. The lock is reentrant for callers that already hold it.
	 */
	private void pollEventsFor(WatchKey key){
		synchronized(watchKeyMap){
			try{
				key.cancel();
			}catch(ClosedWatchServiceException e){
				log.info(Messages.getMessage("EDAERCPI0033", key));
			}

			// drain pending events:
			key.pollEvents();
		}
	}

	/**
	 * Called both from the watchdog thread on every loop pass and from add on the caller's thread
	 * once the service exists.
	 */
	private void initHandlers(WatchService watchService) throws WatchdogException{
		if (DEBUG_ENABLED)
			log.debug("Initialize handlers...");
		WatchKey watchKey = null;
		for (Entry<WatchdogHandler, WatchdogHandlerInfo> watchdogHandlerEntry : handlerMap.entrySet()) {
			WatchdogHandler watchdogHandler = watchdogHandlerEntry.getKey();
			WatchdogHandlerInfo watchdogHandlerInfo = watchdogHandlerEntry.getValue();

			if (DEBUG_ENABLED)
				log.debug(watchdogHandler + " : " + (watchdogHandlerInfo.isInitialized() ? "is already" : "is not yet") + " initialized!");
			
			// The flag is checked and set under the handler's info, so a handler is initialized
			// once even when add and the watchdog thread run this pass at the same time.
			boolean initialize;
			synchronized (watchdogHandlerInfo) {
				initialize = !watchdogHandlerInfo.isInitialized();
				// The flag is set before init runs, so a handler whose init throws
				// WatchdogException is not retried; on the watchdog thread that exception ends the
				// thread.
				watchdogHandlerInfo.setInitialized(true);
			}
			if (initialize) {
				if (DEBUG_ENABLED)
					log.debug("Call init of handler " + watchdogHandler);

				// for each handler call init and retrieve the watchKey
				watchKey = watchdogHandler.init(watchService);
				// A handler returning null registers no key and never gets handleChange calls.
				if (watchKey != null) {
					List<WatchdogHandler> valueList = new ArrayList<WatchdogHandler>();
					valueList.add(watchdogHandler);
					// Merges with an existing entry for the same key in one step: previous list [A]
					// plus new handler B gives [B, A].
					watchKeyMap.merge(watchKey, valueList, (previousValueList, newValueList) -> {
						newValueList.addAll(previousValueList);
						return newValueList;
					});
				}
			}

			// Set for every handler in the map, initialized or not, so any pass over a non-empty
			// map sets the marker; an empty map never sets it.
			synchronized(this.initCalledMarkerLock) {
				initCalledMarker = true;	
			}
		}

		if (DEBUG_ENABLED)
			log.debug("Handlers initialized.");

	}

	/**
	 * Adds a handler to watchdog. Shall the watchdog not have been started yet, this method starts it.
	 * The watchdog will then process the handlers init, and the handleChange callbacks.
	 * 
	 * @param watchdogHandlers instances of class WatchdogHandler.
	 */
	public void add(WatchdogHandler... watchdogHandlers) {
		
		for(WatchdogHandler handler: watchdogHandlers){
			if (!handlerMap.containsKey(handler)) {
				//the initialized marker is set automatically false by the constructor of this inner type where this marker is declared
				handlerMap.put(handler, new WatchdogHandlerInfo());
				if (DEBUG_ENABLED)
					log.debug("handler in map added : " + handler);
			}
		}
		
		//In case that the listener is added while the core watchdog thread is already running, call #initHandlers to initialize newly added handlers.
		if(this.globalWatchService != null){
			try {
				initHandlers(this.globalWatchService);
			} catch (WatchdogException e) {
				log.error(Messages.getMessage("EDAERCPE0010"), e);
			}
		}else
			// start the watchService
			start();
	}
	
	/**
	 * Removes a WatchdogHandler. This is only useful if any other WatchdogHandler will be added sooner or later again, as 
	 * removing the last remaining WatchdogHandler will also completely destroy the watchdog thread as thus simply not available anymore.
	 * 
	 * @param watchdogHandler the WatchdogHandler to be removed.
	 */
	public void remove(WatchdogHandler watchdogHandler) {
		if(DEBUG_ENABLED){
			log.debug("Remove watchdogHandler: " + watchdogHandler);
		}
		
		// Order matters: handler out of the map, then out of every key list (cancelling keys left
		// with no handler), then emptied entries dropped.
		handlerMap.remove(watchdogHandler);
		removeFromWatchKeyMap(watchdogHandler);
		removeUnusedWatchKeys();
		
		//Only if the handlerMap is empty the Thread will be interrupted
		if(handlerMap.isEmpty()){
			stop();
			try {
				if(globalWatchService != null)
					globalWatchService.close();
			} catch (IOException e) {
				log.info(e.getMessage());
			}
			globalWatchService = null;
		}
		
		if(DEBUG_ENABLED){
			log.debug("Finished removing of watchdogHandler: " + watchdogHandler);
		}
	}
	
	/**
	 * A key whose list becomes empty is cancelled and drained so it delivers no further events.
	 */
	private void removeFromWatchKeyMap(WatchdogHandler watchdogHandler){
		synchronized(watchKeyMap) {
			
			for (Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry : watchKeyMap.entrySet()) {
				
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
				watchdogHandlerList.remove(watchdogHandler);
				
				if(watchdogHandlerList.isEmpty()){
					pollEventsFor(watchKeyEntry.getKey());
				}
			}
		}
	}
	
	private void removeUnusedWatchKeys(){
		synchronized(watchKeyMap) {
			//remove watchkey entry with empty list automatically
			Iterator<Entry<WatchKey, List<WatchdogHandler>>> iterator = watchKeyMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry = iterator.next();
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
				if(watchdogHandlerList.isEmpty()){
					iterator.remove();
				}	
			}
		}
	}

	/**
	 * Starts the the runwatchdogs watch thread.
	 * 
	 * @return when returning successfully the thread is started and running. 
	 * <code>false</code>if the watching thread could not be started for any reason.
	 */
	public boolean start() {
		// Does nothing and returns true when there are no handlers or a thread is still alive. A
		// thread that ended by itself is replaced.
		if (!handlerMap.isEmpty()) {
			if (thread == null || !thread.isAlive()) {
				this.countDownLatch = new CountDownLatch(1);
				isFirstInitializationFinished = false;

				thread = new Thread(this, "RunWatchdogThread");
				// Daemon thread so the watchdog does not keep the JVM alive.
				thread.setDaemon(true);
				thread.start();

				if(DEBUG_ENABLED){
					log.debug("Start thread: " + thread.getName());
				}

				// wait until the thread is running:
				return waitUntilThreadIsStarted(TIMEOUT);
			}
		}
		return true;
	}
	
	/**
	 * Calling this function enforces the calling thread to wait until the current instance's <code>Thread</code>
	 * has finished execution. If no <code>Thread</code> is available the function returns immediately.
	 * @param interval given wait time in milliseconds.
	 * @return <code>true</code> the threads finished without timeout; <code>false</code> a timeout occured,
	 * where the thread is apparently still alive.
	 */
	public boolean waitUntilThreadFinshed(long interval){
		if (DEBUG_ENABLED)
			log.debug("Start waiting for thread finished...");
		
		if(thread == null)
			return true;
		
		try {
			thread.join(interval);
		} catch (InterruptedException e) {
			if (DEBUG_ENABLED)
				log.debug("Interrupt Exception!");
		}
		
		if (DEBUG_ENABLED)
			log.debug("Thread finished!");

		return !thread.isAlive();
	}

	// Wait until the thread entity of the current instance is running:
	public boolean waitUntilThreadIsStarted(long interval) {
		if (DEBUG_ENABLED)
			log.debug("Start waiting for thread running...");
		
		boolean await = false;

		if(this.countDownLatch != null){
			try {
				await = this.countDownLatch.await(interval, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				if (DEBUG_ENABLED)
					log.debug("Interrupt Exception: countDownLatch = " + this.countDownLatch.getCount());
			}
		}
		
		if (DEBUG_ENABLED)
			if(await)
				log.debug("Thread is running!");
			else
				log.debug("Thread is not running within " + interval + " millis");

		WaitForCondition condition = new WaitForCondition() {

			public boolean isWaitFinished() {
				return isFirstInitializationFinished;
			}

			public String getDescription() {
				return "Runwatchdog thread started and first initialization of the handlers executed.";
			}
		};
		
		return WaitForCondition.wait(100, TIMEOUT, condition);
	}

	/**
	 * Stops the internal Watchdog thread.
	 */
	public synchronized void stop() {
		if(DEBUG_ENABLED)
			log.debug("!!! Stop called; runwatchdog thread will be interrupted !!!");
		
		if (thread != null) {
			thread.interrupt();
			waitUntilThreadIsNotAliveAnymore(thread);
			thread = null;
			isFirstInitializationFinished = false;
		}
	}

	// Waits until the given thread has terminated or the timeout elapsed.
	private boolean waitUntilThreadIsNotAliveAnymore(final Thread thread) {
		WaitForCondition condition = new WaitForCondition() {

			public boolean isWaitFinished() {
				return !thread.isAlive();
			}

			@Override
			public String getDescription() {
				return "RunWatchdog thread not alive";
			}
		};
		
		return WaitForCondition.wait(50, TIMEOUT, condition);
	}

	@Override
	public String toString() {
		return "RunWatchdog [handlerMap=" + handlerMap + "]";
	}

	/** Gets the initialization state of all handlers.
	 * @return true all initialized, false not all of all handlers have been initialized. This is checked by looking up each handler
	 */
	public boolean allHandlersInitialized() {
		// An empty handler map counts as all initialized.
		boolean isInitialized = true;
		for(Entry<WatchdogHandler, WatchdogHandlerInfo> entry : handlerMap.entrySet()){
			WatchdogHandlerInfo value = entry.getValue();
			
			if(!value.isInitialized){
				isInitialized = value.isInitialized;
				break;				
			}
		}
		return isInitialized;
	}
	
	/**
	 * Waits at most <code>timeout</code> milliseconds until all handler of the runwatchdog have been called to get initialized which
	 * indicates that the runwatchdog thread is running and it has registered its watched folder yet; this said, new modification events will be
	 * immediately reported to the runwatchdog handlers. 
	 * 
	 * If this method returns successfully then the runwatchdog's state is such as implementations of the WatchdogHandler#init interface expected it to be.
	 * This ensures soundness of the implementation who should rely on such a state.
	 * 
	 * @param millis how often to check; also the amount of milliseconds which distinguishes the return value <code>true</code> immediately from <code>false</code>.
	 * @param timeout up to how many milliseconds to wait before finally returning with timeout.
	 * 
	 * @return <code>true</code> if the runwatchdog handlers were initialized to be called <code>init</code> at all within the given <code>timeout</code>
	 * Otherwise <code>false</code> (i.e. if there is a fault with the runwatchdog)
	 */
	public boolean waitForAllHandlersInitialized(long millis, long timeout) {
		WaitForCondition condition = new WaitForCondition() {
			
			//returns a boolean value
			@Override
			public boolean isWaitFinished(){
				return allHandlersInitialized();
			}

			//returns a string
			@Override
			public String getDescription(){
				return "All handlers in runwatchdog initialized";
			}
		};
		
		return WaitForCondition.wait(millis, timeout, condition);	
	} 

	
	/**
	 * resets the initCalledMarker
	 */
	public void resetInitCalledMarker(){
		synchronized (this.initCalledMarkerLock) {
			this.initCalledMarker = false;	
		}
	}
	

	/**
	 * resets the takeReturnedMarker
	 */
	public void resetTakeReturnedMarker(){
		synchronized (this.takeReturnedMarkerLock) {
			this.takeReturnedMarker = false;	
		}
	}
	

	/**
	 * Waits at most <code>timeout</code> milliseconds until the init method of the watchdog handlers has been executed at least one time. 
	 * This is necessary to ensure soundness of the watchdog check process under test who should only beginn after the runwatchdog thread is 
	 * running and has registered its watched folder.
	 * 
	 * If this method returns successfully then this indicates that the runwatchdog is running and folder is registered to be watched.
	 * Any incoming file system modification event will be reported immediately to the respective WatchDog handlers.
	 * 
	 * @param millis how often to check; also the amount of milliseconds which distinguishes the return value <code>true</code> immediately from <code>false</code>.
	 * @param timeout up to how many milliseconds to wait before finally returning with timeout.
	 * 
	 * @return <code>true</code> if initialized within the given <code>timeout</code>
	 * Otherwise <code>false</code> (i.e. if there is a fault with the runwatchdog)
	 */
	public boolean waitForInitCalled(long millis, long timeout) {
		WaitForCondition condition = new WaitForCondition() {
			
			//returns an boolean value
			@Override
			public boolean isWaitFinished(){
				return initCalled();
			}

			//returns a string
			@Override
			public String getDescription(){
				return "Initialization of runwatchdog executed";
			}
		};
		
		return WaitForCondition.wait(millis, timeout, condition);	
	} 


	protected boolean initCalled() {
		synchronized (this.initCalledMarkerLock) {
			return this.initCalledMarker;
		}
	}
	

	/**
	 * Waits at most <code>timeout</code> milliseconds until the take method returned. This actually means that the runwatch thread has fetched a watchkey 
	 * to determine a folderchange i.e. that the runwatchdog is running.
	 * 
	 * @param millis how often to check; also the amount of milliseconds which distinguishes the return value <code>true</code> immediately from <code>false</code>.
	 * @param timeout up to how many milliseconds to wait before finally returning with timeout.
	 * 
	 * @return <code>true</code> if initializationwas run within the given <code>timeout</code>
	 * Otherwise <code>false</code> (i.e. if there is a fault with the runwatchdog)
	 */
	public boolean waitForAnyWatchkeyChanged(long millis, long timeout) {
		WaitForCondition condition = new WaitForCondition() {
			//returns an boolean value
			@Override
			public boolean isWaitFinished(){
				return watchkeyChanged();
			}

			//returns a string
			@Override
			public String getDescription(){
				return "Any registered watchkey of runwatchdog activated; so any folder change noticed";
			}
		};
		
		return WaitForCondition.wait(millis, timeout, condition);	
	}


	protected boolean watchkeyChanged() {
		synchronized (this.takeReturnedMarkerLock) {
			return this.takeReturnedMarker;
		}
	}
	

}
